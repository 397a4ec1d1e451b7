/*
 * Abstract content provider base that holds a Boolean flag kept separately for each thread.
 */
package ae.mivotro.AnashedSaadElGhamidi;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
