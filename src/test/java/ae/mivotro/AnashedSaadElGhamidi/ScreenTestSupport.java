/*
 * Prepares the application for screen tests. It mounts external storage, registers a playable
 * 5-second media entry for every track url of every podcast in PODCASTS, and creates AudioService
 * and AudioCacheService once, handing their binders to any bindService that uses their start
 * actions. Screens are opened with launch, start or startNext. Services the screens start wait in
 * the shadow queue until runStarted delivers them: the bound pair receives onStartCommand
 * directly, and any other service is built fresh. Every controller is remembered so close can tear
 * them down, and waitFor polls the main looper for results produced on worker threads.
 */
package ae.mivotro.AnashedSaadElGhamidi;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.util.DataSource.toDataSource;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * What the screen tests share: storage mounted, the real AudioService and AudioCacheService bound to whatever
 * binds them, screens started as the launcher starts them, and the services they start run as Android runs them.
 */
final class ScreenTestSupport implements AutoCloseable {

    /**
     * Package prefix of the services' start actions.
     */
    static final String X = "ae.mivotro.AnashedSaadElGhamidi.";
    static final String[] PODCASTS = {"Podcast28685", "Podcast28686", "Podcast28687", "Podcast28688", "Podcast28689"};

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audio;
    final AudioCacheService cache;
    /** The commands AudioService was started with, in order. */
    final List<Intent> audioCommands = new ArrayList<>();
    /** Started intents of services that have no class here (none expected). */
    final List<Intent> unknown = new ArrayList<>();
    private final List<ServiceController<?>> services = new ArrayList<>();
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * One counter shared by all delivered commands, so each onStartCommand gets a distinct,
     * increasing start id.
     */
    private int startId;

    ScreenTestSupport() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (String podcast : PODCASTS) {
            // The array is looked up by name at run time, so each podcast needs a string array
            // named "<podcast>_track_files". A missing array gives identifier 0, and
            // getStringArray then throws Resources.NotFoundException.
            for (String url : app.getResources().getStringArray(
                    app.getResources().getIdentifier(podcast + "_track_files", "array", app.getPackageName()))) {
                media(url);
            }
        }
        // The services are bound here so that screens created later find both already in place.
        // The intent's action and class must match the ones the app binds with.
        audio = bind(X + "audio.action.START", AudioService.class);
        cache = bind(X + "AudioCache.action.START", AudioCacheService.class);
    }

    /** MediaPlayer can play the url (5 s long). */
    static void media(String url) {
        // A duration of 5000 ms and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(toDataSource(url), new MediaInfo(5000, 0));
    }

    private <T extends Service> T bind(String action, Class<T> type) {
        // Only create is run on the service. Its binder is taken once from onBind and registered
        // with the shadow application for binds that use this exact intent.
        ServiceController<T> controller = Robolectric.buildService(type).create();
        services.add(controller);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, type),
                new ComponentName(app, type), controller.get().onBind(null));
        return controller.get();
    }

    /** The manifest's MAIN/LAUNCHER intent for the screen, as the launcher sends it. */
    Intent launcherIntent(Class<? extends Activity> screen) {
        // setPackage restricts the query to this app's own activities.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0)) {
            if (info.activityInfo.name.equals(screen.getName())) {
                // The flags are the ones a launcher adds. If no MAIN/LAUNCHER entry names the
                // class, the loop ends and an AssertionError is thrown.
                return main.setClassName(info.activityInfo.packageName, info.activityInfo.name)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            }
        }
        throw new AssertionError(screen.getSimpleName() + " is no launcher entry");
    }

    /** Starts the screen from the launcher and lets the service connections arrive. */
    <T extends Activity> T launch(Class<T> screen) {
        return start(screen, launcherIntent(screen));
    }

    /** Starts the screen with the intent (e.g. one a screen started) up to resumed. */
    <T extends Activity> T start(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        // Binds complete through the main looper, so idling after setup delivers the service
        // connections the screen asked for.
        idle();
        return controller.get();
    }

    /** Starts the activity that a screen started last, which must be of the given class. */
    <T extends Activity> T startNext(Class<T> screen) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        // An empty queue also fails here, with the message "started null".
        if (intent == null || !screen.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("started " + intent + ", not " + screen.getSimpleName());
        }
        return start(screen, intent);
    }

    /**
     * Runs the services started so far, as Android would: commands for AudioService and AudioCacheService go
     * to the bound instances, every other service (playlist manager, downloader, cache loader or saver) is
     * created and runs its intent on its own worker thread.
     */
    @SuppressWarnings("unchecked")
    void runStarted() {
        Intent intent;
        // The queue is drained until empty, so services started by commands delivered in this loop
        // are run as well.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                audioCommands.add(intent);
                // Each AudioService command is recorded in the order it arrives, before it is
                // delivered.
                audio.onStartCommand(intent, 0, ++startId);
            } else if (name.equals(AudioCacheService.class.getName())) {
                cache.onStartCommand(intent, 0, ++startId);
            } else {
                try {
                    ServiceController<?> controller =
                            Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                    services.add(controller);
                    controller.startCommand(0, ++startId);
                } catch (ClassNotFoundException e) {
                    unknown.add(intent);
                }
            }
        }
        idle();
    }

    /** Downloads the url into the cache through AudioCacheService and its downloader. */
    void download(String url) {
        // The downloader is itself started as a service, so each polling round runs started
        // services. Polling ends when the map reports the url available and its file exists on
        // disk, or fails after 20 s.
        cache.startDownload(url, false, false, null);
        waitFor(() -> {
            runStarted();
            return cache.isAvailable(url) && new File(cache.getFilePath(url)).exists();
        });
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds: workers and lookups run on their own threads. */
    static void waitFor(BooleanSupplier condition) {
        // The condition is checked right after each idle, so one that already holds returns
        // without sleeping. Otherwise it is checked about every 10 ms until 20000 ms have passed.
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lays out the screen's list and returns its rows. */
    static List<View> rows(Activity screen) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // With an exact 480 by 2000 size, the list lays out only the rows that fit in that height;
        // rows further down are not returned.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    /** The titles the list shows, in order. */
    static List<String> titles(Activity screen) {
        List<String> titles = new ArrayList<>();
        for (View row : rows(screen)) {
            titles.add(text(row, R.id.row_title));
        }
        return titles;
    }

    /** The row showing the title. */
    static View row(Activity screen, String title) {
        for (View row : rows(screen)) {
            if (title.equals(text(row, R.id.row_title))) {
                return row;
            }
        }
        throw new AssertionError("no row " + title);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    /** Clears every SharedPreferences file, e.g. a manager's stored status or the play mode. */
    void clearPrefs() {
        // listFiles returns null when the folder does not exist yet, for example before any
        // preference was written. That case is treated as no files.
        File[] files = new File(app.getApplicationInfo().dataDir, "shared_prefs").listFiles();
        for (File file : files == null ? new File[0] : files) {
            // The file name minus its .xml suffix is the name the preferences were opened with.
            String name = file.getName().replaceFirst("\\.xml$", "");
            // commit writes synchronously, so the cleared values are gone before the caller goes
            // on.
            app.getSharedPreferences(name, 0).edit().clear().commit();
        }
    }

    @Override
    public void close() {
        // Only screens not yet destroyed are taken through pause, stop and destroy.
        for (ActivityController<?> controller : screens) {
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        // Services are destroyed after every screen has been torn down.
        for (ServiceController<?> controller : services) {
            controller.destroy();
        }
    }
}
