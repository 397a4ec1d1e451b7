/*
 * Fetches a stream server's status page in the background and turns it into a DownloadResult for a
 * listener. doInBackground builds the status url from the stream url, reads the body and hands it
 * to parse. It records a code in errorCode whenever it returns null. onPostExecute then runs on
 * the main thread, reports the error when there is one, and always delivers a result, using
 * DownloadResult.empty() on failure. The url and errorCode fields carry state from the background
 * step to the main-thread step of the same run, so an instance serves one execution.
 */
package ae.mivotro.AnashedSaadElGhamidi;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Reads the status page (/7.html) of a live stream's server: a line of
 * "currentlisteners,status,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle".
 */
public class StreamInfoTask extends TrackInfoTask<String, DownloadResult> {

    /**
     * Told the result once. On failure it is first told the stream url and a code: -1 when the answer is not a
     * status page or the url is unusable, -3 when there is no answer, else the HTTP status; then the empty result.
     */
    public interface DownloadListener {
        void onDownloadResult(DownloadResult result);

        void onDownloadError(String url, int code);
    }

    private final DownloadListener listener;
    /**
     * Written in doInBackground and read in onPostExecute; AsyncTask's hand-off makes the
     * background writes visible there.
     */
    private String url;
    private int errorCode;

    public StreamInfoTask(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected DownloadResult doInBackground(String... params) {
        // Only the first parameter is used.
        url = params[0];
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(url);
            // Keeps protocol, host and port but drops the stream's path and query, e.g.
            // ".../stream?x" on port 8000 becomes "/7.html" on port 8000; getPort() is -1 when
            // none was given, which keeps the default port.
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) statusUrl.openConnection();
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Both timeouts are 15 s, so a silent server ends as IOException and code -3 rather
            // than hanging.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                errorCode = responseCode;
                return null;
            }
            // A 200 answer that parse rejects still counts as unusable, code -1.
            DownloadResult result = parse(read(connection.getInputStream()));
            if (result == null) {
                errorCode = -1;
            }
            return result;
        } catch (MalformedURLException | IllegalArgumentException | ClassCastException e) {
            errorCode = -1;
        } catch (IOException e) {
            errorCode = -3;
        } finally {
            // Runs on every path, including the early returns above.
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /** The status line without its tags, or null when the body is not one. */
    private static DownloadResult parse(String body) {
        // Tags are stripped and the split is limited to 7 so commas in the title survive:
        // "<body>12,1,40,500,10,128,A, B</body>" gives six numbers and the title "A, B".
        String[] fields = body.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < 6; i++) {
                // Any non-integer among the first six fields rejects the whole page.
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        // Html.fromHtml decodes entities left in the title after the tags were removed.
        return new DownloadResult(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5],
                Html.fromHtml(fields[6]).toString());
    }

    @Override
    protected void onPostExecute(DownloadResult result) {
        // The error comes before the empty result, matching the order the listener's contract
        // states.
        if (result == null) {
            listener.onDownloadError(url, errorCode);
            result = DownloadResult.empty();
        }
        listener.onDownloadResult(result);
    }
}
