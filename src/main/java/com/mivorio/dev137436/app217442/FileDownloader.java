/*
 * Downloads one URL per queued intent to a local file on the IntentService worker thread and
 * reports each stage as a local broadcast. onHandleIntent reads the extras. downloadFile resolves
 * the destination, holds a wifi lock and streams the body through HttpUtils. The send methods copy
 * the request's extras into DOWNLOADING, PROGRESS, DOWNLOADED, ERROR or CANCELLED broadcasts.
 * Cancel intents are handled on the main thread in onStartCommand, which shares the volatile
 * cancelled, fromUri, timestamp and progress fields with the worker. The current ProgressCallback
 * returns its cancelled flag to HttpUtils on each progress call.
 */
package com.mivorio.dev137436.app217442;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Set in onCreate. Every send method depends on it.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Replaced for each download. It is volatile because onStartCommand and onDestroy set its flag
     * from the main thread while the worker is using it.
     */
    volatile ProgressCallback progress;

    /**
     * These describe the download now running. onStartCommand compares a cancel request against
     * fromUri and timestamp.
     */
    private volatile boolean cancelled;
    private volatile String fromUri;
    private volatile long timestamp;

    public FileDownloader() {
        // The name is used for the worker thread.
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent source) {
        // A CANCEL was dealt with in onStartCommand; it is queued only so that the service still
        // stops once its work is done.
        if (ACTION_CANCEL.equals(source.getAction()))
            return;
        // A cancel of an earlier download must not mark this one as cancelled.
        cancelled = false;
        fromUri = source.getStringExtra(EXTRA_FROM_URI);
        // A missing timestamp reads as 0, which turns off the staleness check in onStartCommand.
        timestamp = source.getLongExtra(EXTRA_TIMESTAMP, 0);
        final String toPath = source.getStringExtra(EXTRA_TO_PATH);

        final String acceptHeader = source.getStringExtra(EXTRA_ACCEPT_HEADER);
        final ArrayList<String> unacceptableMimeTypes = source.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // If the extra is absent, an existing file is overwritten.
        final boolean overwrite = source.getBooleanExtra(EXTRA_OVERWRITE, true);

        // When fromUri itself is null, the error broadcast carries a null FROM_URI.
        if (fromUri == null || toPath == null) {
            sendError(fromUri, getString(R.string.error_invalid_parameters), source);
            return;
        }

        // This might take a while, so a wifi lock is held during the download
        File downloadedFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, source);


        // Cancellation takes precedence even if a file was returned. A null file with no cancel
        // means downloadFile has already broadcast the error.
        if (cancelled) {
            sendCancelled(fromUri, source);
        } else if (downloadedFile != null) {
            sendDownloaded(fromUri, downloadedFile.getAbsolutePath(), source);
        }
    }

    @Override
    public void onDestroy() {
        // Flags both the service and any running callback, so the next onProgress call returns
        // true.
        cancelled = true;
        if (progress != null)
            progress.cancelled = true;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                final String requestUri = intent.getStringExtra(EXTRA_FROM_URI);
                final long requestTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // Ignores a cancel that is older than the current download when both timestamps
                // are set. For example, a request stamped 1500 against a current 2000 gives true
                // and is skipped. If either timestamp is 0, it gives false.
                final boolean timestampCompBad = requestTimestamp != 0 && timestamp != 0 && requestTimestamp < timestamp;
                // A null URI cancels whatever is running. Otherwise the URI must equal the current
                // fromUri and not be stale. An empty string never cancels.
                if (requestUri == null || (requestUri.length() > 0 && requestUri.equals(fromUri) && !timestampCompBad)) {
                    cancelled = true;
                    if (progress != null)
                        progress.cancelled = true;
                    sendCancelled(fromUri, intent);
                }
            }
        }
        // The cancel intent is still queued, and onHandleIntent returns early for it.
        return super.onStartCommand(intent, flags, startId);
    }

    private File downloadFile(String fromUri, String toPath,
                                     String acceptHeader,
                                     Collection<String> unacceptableContentTypes,
                                     boolean overwrite,
                                     Intent source) {
        if (fromUri == null || toPath == null)
            return null;

        File destFile = new File(toPath);
        // When toPath is an existing directory, the file name is guessed from the URL. The
        // IllegalArgumentException is not an IOException, so it escapes the catch below and
        // onHandleIntent.
        if (destFile.isDirectory()) {
            String guessedFilename = URLUtil.guessFileName(fromUri, null, null);
            if (guessedFilename != null)
                destFile = new File(destFile, guessedFilename);
            else
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
        }
        // The existing file is returned without any DOWNLOADING broadcast, and onHandleIntent then
        // reports it as downloaded.
        if (!overwrite && destFile.exists())
            return destFile;
        WifiManager.WifiLock lock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if (lock != null) {
                // Without reference counting, a single release frees the lock however often it was
                // acquired.
                lock.setReferenceCounted(false);
                try {
                    // If acquiring fails, the trace is printed and the download proceeds without
                    // the lock.
                    lock.acquire();
                } catch (UnsupportedOperationException lockSystemError) {
                    lockSystemError.printStackTrace();
                }
            }
            final String toPathAbsolute = destFile.getAbsolutePath();
            // Sent before connecting, with the resolved absolute path rather than the requested
            // one.
            sendDownloading(fromUri, toPathAbsolute, source);
            HttpURLConnection connection = null;
            // The callback gets a copy of the request intent so that its extras ride along on
            // every progress broadcast.
            progress = new ProgressCallback(fromUri, new Intent(source));
            connection = HttpUtils.connect(fromUri, acceptHeader, null, 30000, 60000);
            if (connection != null) {
                if (unacceptableContentTypes != null && HttpUtils.isUnacceptable(connection, unacceptableContentTypes))
                {
                    // FileNotFoundException is an IOException, so the catch below turns this into
                    // an ERROR broadcast.
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                HttpUtils.download(connection, destFile, progress);
            }
            return destFile;
        } catch (IOException ex) {
            ex.printStackTrace();
            // The exception message may be null, in which case the broadcast carries a null
            // message.
            sendError(fromUri, ex.getMessage(), source);
            return null;
        } finally {
            // Runs on every exit path, including a thrown IllegalArgumentException, so the lock is
            // never left held.
            if (lock != null && lock.isHeld()) {
                lock.release();
            }
        }
    }

    private void sendDownloading(String fromUri, String toPath, Intent source) {
        Intent update = new Intent();
        update.setAction(BROADCAST_DOWNLOADING);
        update.addCategory(Intent.CATEGORY_DEFAULT);
        if (source != null)
            update.putExtras(source);
        // These puts come after putExtras, so the resolved values replace the request's own
        // FROM_URI and TO_PATH. This matters when TO_PATH named a directory.
        update.putExtra(EXTRA_FROM_URI, fromUri);
        update.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(update);
    }

    /**
     * Receivers get the absolute path of the file on disk.
     */
    private void sendDownloaded(String fromUri, String toPath, Intent source) {
        Intent update = new Intent();
        update.setAction(BROADCAST_DOWNLOADED);
        update.addCategory(Intent.CATEGORY_DEFAULT);
        if (source != null)
            update.putExtras(source);
        update.putExtra(EXTRA_FROM_URI, fromUri);
        update.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(update);
    }

    /**
     * The message comes either from a string resource or from the caught exception.
     */
    private void sendError(String fromUri, String message, Intent source) {
        Intent update = new Intent();
        update.setAction(BROADCAST_ERROR);
        update.addCategory(Intent.CATEGORY_DEFAULT);
        if (source != null)
            update.putExtras(source);
        update.putExtra(EXTRA_FROM_URI, fromUri);
        update.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(update);
    }

    /**
     * When called from onStartCommand, fromUri is whatever the worker last stored, which is null
     * if no download has started yet.
     */
    private void sendCancelled(String fromUri, Intent source) {
        Intent update = new Intent();
        update.setAction(BROADCAST_CANCELLED);
        update.addCategory(Intent.CATEGORY_DEFAULT);
        if (source != null)
            update.putExtras(source);
        update.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(update);
    }

    /**
     * Bridges HttpUtils progress reports to PROGRESS broadcasts for one download and lets the main
     * thread stop it through the cancelled flag.
     */
    private final class ProgressCallback implements HttpUtils.ProgressListener {

        /**
         * Stays 0 until HttpUtils calls setTotalBytes.
         */
        private long totalBytes;

        volatile boolean cancelled;
        private String fromUri;
        private Intent sourceIntent;

        ProgressCallback(String fromUri, Intent source) {
            this.fromUri = fromUri;
            this.sourceIntent = source;
        }

        @Override
        public final void setTotalBytes(long total) {
            totalBytes = total;
        }

        @Override
        public final boolean onProgress(long completedBytes) {
            // Progress broadcasts stop as soon as the flag is set. The same flag is returned to
            // HttpUtils.
            if (!cancelled)
                sendProgress(fromUri, completedBytes, totalBytes, sourceIntent);
            return cancelled;
        }

        @Override
        public final int getChunkSize() {
            // Takes the larger of 5% of the total and 2 MiB. A 100 MiB file gives 5 MiB. A 10 MiB
            // file gives 0.5 MiB, so 2097152 bytes is used. An unknown total of 0 also gives 2
            // MiB.
            return (int) Math.max(totalBytes * 0.05, 2 * 1048576);
        }
    }

    private void sendProgress(String fromUri, long bytesDownloaded, long bytesTotal, Intent source) {
        Intent update = new Intent();
        update.setAction(BROADCAST_PROGRESS);
        update.addCategory(Intent.CATEGORY_DEFAULT);
        if (source != null)
            update.putExtras(source);
        update.putExtra(EXTRA_FROM_URI, fromUri);
        update.putExtra(EXTRA_PROGRESS_BYTES, bytesDownloaded);
        update.putExtra(EXTRA_TOTAL_BYTES, bytesTotal);
        broadcastManager.sendBroadcast(update);
    }

    /**
     * These keys are read from request intents and written into broadcasts. Since the request
     * extras are copied into every broadcast, receivers also see keys such as TIMESTAMP.
     */
    public static final String EXTRA_FROM_URI = "com.mivorio.dev137436.app217442.extra.FROM_URI";
    public static final String EXTRA_TIMESTAMP = "com.mivorio.dev137436.app217442.extra.TIMESTAMP";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev137436.app217442.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev137436.app217442.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev137436.app217442.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev137436.app217442.extra.OVERWRITE";
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev137436.app217442.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev137436.app217442.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev137436.app217442.extra.ERROR_MESSAGE";

    public static final String ACTION_CANCEL = "com.mivorio.dev137436.app217442.FileDownloader.action.CANCEL";

    /**
     * All five broadcasts go through LocalBroadcastManager with CATEGORY_DEFAULT, so they reach
     * receivers only within this process.
     */
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev137436.app217442.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev137436.app217442.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_PROGRESS = "com.mivorio.dev137436.app217442.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_ERROR = "com.mivorio.dev137436.app217442.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev137436.app217442.FileDownloader.broadcast.CANCELLED";
}
