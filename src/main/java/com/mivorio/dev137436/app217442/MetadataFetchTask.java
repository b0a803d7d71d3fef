package com.mivorio.dev137436.app217442;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * Fetches the Shoutcast status page (7.html) of the server of a stream and reads it into a
 * ShoutcastInfo. Executed with the stream's URI; the listener hears on the UI thread.
 */
public class MetadataFetchTask extends AsyncTask<String, Void, ShoutcastInfo> implements TrackInfoTask {

    /**
     * Gets the result of a MetadataFetchTask. After a failure onError comes first, then
     * onResult(null), so a page always gets its result.
     */
    public interface ResultListener {

        /** info is null when the lookup failed. */
        void onResult(ShoutcastInfo info);

        /**
         * uri is the stream's URI. The codes: -1 the URI has no status page (it names no web
         * server or the server answers without one), -2 the server could not be reached or read,
         * -3 the server sent a page that is no 7.html. -1 and -3 stay so: a page need not ask again.
         */
        default void onError(String uri, int code) {
        }
    }

    /**
     * Codes passed to onError. An error of 0 means none was set.
     */
    static final int NO_PAGE = -1;
    static final int NOT_REACHED = -2;
    static final int BAD_PAGE = -3;

    private final ResultListener listener;
    private String uri;
    /**
     * Set on the worker thread and read in onPostExecute. AsyncTask makes the write visible on the
     * UI thread.
     */
    private int error;

    public MetadataFetchTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... uris) {
        uri = uris[0];
        HttpURLConnection connection = null;
        try {
            // The page sits at the root of the server that serves the stream.
            URI stream = new URI(uri);
            URL page = new URL(stream.getScheme(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            // A Shoutcast server sends the stream itself, not the page, to a client that is no browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any status other than 200 counts as no page.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                error = NO_PAGE;
                return null;
            }
            StringBuilder text = new StringBuilder();
            // The body is always decoded as UTF-8, whatever charset the server declares.
            Reader in = new InputStreamReader(connection.getInputStream(), "UTF-8");
            try {
                char[] buffer = new char[1024];
                for (int n; (n = in.read(buffer)) > 0;) {
                    text.append(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            ShoutcastInfo info = parse(text.toString());
            if (info == null) {
                // A 200 answer that does not parse is a bad page, not an unreachable server.
                error = BAD_PAGE;
            }
            return info;
        } catch (URISyntaxException | MalformedURLException e) {
            // A URI that cannot be parsed, or whose scheme URL does not know, has no page to ask
            // for.
            error = NO_PAGE;
        } catch (IOException e) {
            error = NOT_REACHED;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        // onError runs before onResult, so the page learns the cause before it receives the null.
        if (error != 0) {
            listener.onError(uri, error);
        }
        listener.onResult(info);
    }

    /**
     * Reads the body of a 7.html page, CURRENTLISTENERS,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE,
     * where the title is the rest of the line, commas and all. Null when the page is not that.
     */
    static ShoutcastInfo parse(String page) {
        // Tags are stripped and the text is split into at most 7 fields, so commas in the title
        // stay in the last one. Example: "<body>5,1,10,100,4,128,A, B</body>" gives
        // 5,1,10,100,4,128 and "A, B".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < 6; i++) {
                // Any non-number in the first six fields means the page is not a 7.html.
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new ShoutcastInfo(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5],
                fields[6]);
    }
}
