/*
 * Wraps a service in a binder that holds it only weakly; serviceRef.get() returns null once the
 * service is collected, so callers must check it.
 */
package ae.mivotro.AnashedSaadElGhamidi;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound service to its clients. The reference is weak, so a client that keeps the binder
 * does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
