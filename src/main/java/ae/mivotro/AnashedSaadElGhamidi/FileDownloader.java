/*
 * Serves download requests one at a time on the IntentService worker thread. Cancels are recorded
 * in a url-to-timestamp map when they arrive in onStartCommand on the main thread, and they raise
 * a volatile flag when they hit the running request. onHandleIntent checks the map before
 * starting; download polls the flag between reads. Every outcome is sent as a local broadcast that
 * copies the request's extras, so receivers can tell which request it is about.
 */
package ae.mivotro.AnashedSaadElGhamidi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one url at a time into TO_PATH (through TO_PATH + ".part") and broadcasts DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR, each carrying the request's extras. A CANCEL is handled on
 * the main thread as it arrives: it stops the running or a queued download of its url that was
 * requested at or before the cancel's TIMESTAMP.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "ae.mivotro.AnashedSaadElGhamidi.";
    private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
    private static final String EXTRA_TIMESTAMP = PREFIX + "extra.TIMESTAMP";
    private static final long PROGRESS_INTERVAL_MS = 250;

    /**
     * Url to the latest cancel timestamp. Written on the main thread, read on the worker, and
     * entries are never removed.
     */
    private final Map<String, Long> cancels = new ConcurrentHashMap<String, Long>();
    /**
     * The request being downloaded, or null while idle. onStartCommand reads it to decide whether
     * a cancel hits the running download.
     */
    private volatile Intent current;
    /**
     * Polled by the read loop in download. It is reset for each request in onHandleIntent.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            // A cancel without TIMESTAMP counts as made now, so it covers every request of its url
            // made before it.
            long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
            if (fromUri != null) {
                Long earlier = cancels.get(fromUri);
                // Keeps the larger timestamp, so an older cancel arriving late can't narrow a
                // newer one. Example: cancels at 100 and then 50 leave 100, and requests with
                // TIMESTAMP up to 100 stay cancelled.
                cancels.put(fromUri, earlier != null ? Math.max(earlier, timestamp) : timestamp);
                Intent running = current;
                // Only the running request is flagged here. Queued ones are checked against the
                // map when onHandleIntent reaches them.
                if (running != null && isCancelled(running)) {
                    cancelled = true;
                }
            }
        }
        // The CANCEL is still queued, and then ignored, so the service stops after its last start.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(Intent request) {
        Long cancel = cancels.get(request.getStringExtra(EXTRA_FROM_URI));
        // A request without TIMESTAMP reads 0, so any cancel of its url covers it. A request made
        // after the cancel proceeds: TIMESTAMP 200 against cancel 100 is not cancelled.
        return cancel != null && request.getLongExtra(EXTRA_TIMESTAMP, 0L) <= cancel;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // CANCEL intents come through this queue too; they already did their work in
        // onStartCommand.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // The flag is reset before current is published. A cancel that arrives earlier is still
        // caught by the map check below, and one that arrives later sees current and sets the
        // flag.
        cancelled = false;
        current = intent;
        // The partial file sits next to the target, so the target only appears once the download
        // is complete.
        File part = new File(intent.getStringExtra(PREFIX + "extra.TO_PATH") + ".part");
        try {
            if (isCancelled(intent)) {
                broadcast(intent, "CANCELLED");
                return;
            }
            broadcast(intent, "DOWNLOADING");
            String error = download(intent, part);
            // A cancel wins over an error. A success needs nothing more here, because download
            // already broadcast DOWNLOADED.
            if (cancelled) {
                part.delete();
                broadcast(intent, "CANCELLED");
            } else if (error != null) {
                part.delete();
                Intent failed = broadcastIntent(intent, "ERROR");
                failed.putExtra(PREFIX + "extra.ERROR_MESSAGE", error);
                LocalBroadcastManager.getInstance(this).sendBroadcast(failed);
            }
        } finally {
            // While idle, cancels only update the map and don't touch the flag.
            current = null;
        }
    }

    /** Returns null when the file is in place (or the download was cancelled), else the error message. */
    private String download(Intent request, File part) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.getStringExtra(EXTRA_FROM_URI)).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            String accept = request.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Only 200 is accepted. For example, a 404 returns "HTTP 404 Not Found" as the error.
            if (code != HttpURLConnection.HTTP_OK) {
                return "HTTP " + code + " " + connection.getResponseMessage();
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null) {
                // Drops parameters and lower-cases the type: "Audio/MPEG; charset=x" becomes
                // "audio/mpeg". Entries in the list must therefore be lower-case to match.
                String mediaType = type.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptable.contains(mediaType)) {
                    return "Unacceptable content type: " + mediaType;
                }
            }
            long total = 0;
            try {
                // A missing header makes parseLong(null) throw NumberFormatException, and a
                // negative length is clamped. Either way TOTAL_BYTES is 0, meaning unknown.
                total = Math.max(0, Long.parseLong(connection.getHeaderField("Content-Length")));
            } catch (NumberFormatException e) {
                total = 0;
            }
            long done = 0;
            // Starting the clock now means the first PROGRESS goes out only after 250 ms of
            // reading.
            long lastProgress = System.currentTimeMillis();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                int n;
                // The flag is checked before each read, so a cancel takes effect after the current
                // read returns, which can take up to the 15 s read timeout.
                while (!cancelled && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    done += n;
                    if (System.currentTimeMillis() - lastProgress >= PROGRESS_INTERVAL_MS) {
                        lastProgress = System.currentTimeMillis();
                        progress(request, done, total);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // The caller sees the flag and deletes the partial file.
            if (cancelled) {
                return null;
            }
            // A final PROGRESS with the full byte count, since the throttle may have skipped the
            // last chunks.
            progress(request, done, total);
            File target = new File(request.getStringExtra(PREFIX + "extra.TO_PATH"));
            // Moves the .part file onto TO_PATH. If the rename fails, the caller deletes the .part
            // file and reports ERROR.
            if (!part.renameTo(target)) {
                return "Unable to rename " + part.getPath();
            }
            broadcast(request, "DOWNLOADED");
            return null;
        } catch (IOException e) {
            return e.getMessage();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void progress(Intent request, long done, long total) {
        Intent intent = broadcastIntent(request, "PROGRESS");
        intent.putExtra(PREFIX + "extra.PROGRESS_BYTES", done);
        intent.putExtra(PREFIX + "extra.TOTAL_BYTES", total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcast(Intent request, String what) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent(request, what));
    }

    private static Intent broadcastIntent(Intent request, String what) {
        // The action is the fixed prefix plus the outcome name, e.g.
        // ...FileDownloader.broadcast.DOWNLOADED.
        Intent intent = new Intent(PREFIX + "FileDownloader.broadcast." + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request.getExtras());
        return intent;
    }
}
