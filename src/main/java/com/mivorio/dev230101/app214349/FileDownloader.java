/*
 * Runs queued download requests on the IntentService worker thread. onHandleIntent reads the
 * request's extras, and downloadFile resolves the target file, holds a Wi-Fi lock and hands the
 * transfer to UrlDownloader with a DownloadCallback. Each stage is reported through local
 * broadcasts that also carry the request's own extras. Cancel intents are matched in
 * onStartCommand against the fromUri and timestamp fields of the current request and set volatile
 * flags that the callback reports from onProgress; onHandleIntent then sends the cancelled
 * broadcast.
 */
package com.mivorio.dev230101.app214349;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    LocalBroadcastManager broadcastManager;

    /**
     * Set from onStartCommand or onDestroy and read on the worker thread after downloadFile
     * returns, so it is volatile for cross-thread visibility.
     */
    private volatile boolean cancelled;
    private volatile String fromUri;  // Saved to match cancel requests in onStartCommand
    /**
     * The EXTRA_TIMESTAMP of the request being handled, or 0 when the request has none; cancel
     * intents are compared against it.
     */
    private volatile long timestamp;
    /**
     * The callback of the current download, replaced for each request, so that a cancel can set
     * that callback's own flag.
     */
    DownloadCallback callback;

    /**
     * Binds progress reports to one request's URI and intent; its own cancelled flag means each
     * new download starts uncancelled.
     */
    final class DownloadCallback implements UrlDownloader.ProgressListener {
        private String fromUri;
        private long totalBytes;
        private Intent sourceIntent;
        boolean cancelled;

        DownloadCallback(String fromUri, Intent sourceIntent) {
            this.fromUri = fromUri;
            this.sourceIntent = sourceIntent;
        }

        @Override
        public final int getBufferSize() {
            // Uses 5% of the total size but at least 2 MiB: 100,000,000 bytes gives 5,000,000,
            // while 10,000,000 bytes gives 500,000 and so 2,097,152; before setTotalBytes runs,
            // totalBytes is 0 and the result is 2 MiB.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long bytes) {
            // Progress broadcasts stop once cancelled, and a true return tells the downloader that
            // cancellation was requested.
            if (!cancelled)
                broadcastProgress(fromUri, bytes, totalBytes, sourceIntent);

            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            // Feeds both the buffer size and the total in progress broadcasts; it stays 0 until
            // this is called.
            this.totalBytes = totalBytes;
        }
    }

    public FileDownloader() {
        super("FileDownloader");
    }

    private Intent createBroadcastIntent(String action, Intent sourceIntent) {
        Intent i = new Intent();
        i.setAction(action);
        i.addCategory(Intent.CATEGORY_DEFAULT);

        // Copies the request's extras, if it has any, so every status broadcast carries them
        // alongside the fields added here.
        if (sourceIntent != null)
            i.putExtras(sourceIntent);

        return i;
    }

    private void broadcastError(String fromUri, String message, Intent sourceIntent) {
        Intent i = createBroadcastIntent(BROADCAST_ERROR, sourceIntent);
        i.putExtra(EXTRA_FROM_URI, fromUri);
        i.putExtra(EXTRA_ERROR_MESSAGE, message);

        broadcastManager.sendBroadcast(i);
    }

    private void broadcastCancelled(String fromUri, Intent sourceIntent) {
        Intent i = createBroadcastIntent(BROADCAST_CANCELLED, sourceIntent);
        i.putExtra(EXTRA_FROM_URI, fromUri);

        broadcastManager.sendBroadcast(i);
    }

    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent sourceIntent) {
        Intent i = createBroadcastIntent(BROADCAST_PROGRESS, sourceIntent);
        i.putExtra(EXTRA_FROM_URI, fromUri);
        i.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        i.putExtra(EXTRA_TOTAL_BYTES, totalBytes);

        broadcastManager.sendBroadcast(i);
    }

    /**
     * Returns the file on success, or an existing file left alone when overwrite is false; returns
     * null for null arguments or after an IOException has been broadcast as an error.
     */
    private File downloadFile(String fromUri, String toPath, String accept, Collection<String> skipTypes, boolean overwrite, Intent sourceIntent) {
        if (fromUri != null && toPath != null) {
            File output = new File(toPath);

            if (output.isDirectory()) {
                // When toPath is a directory, the file name is guessed from the URL; an
                // IllegalArgumentException here propagates out of onHandleIntent.
                String filename = URLUtil.guessFileName(fromUri, null, null);
                if (filename == null)
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));

                output = new File(output, filename);
            }

            // Skips the download and the downloading broadcast, yet the caller still broadcasts
            // the existing file as downloaded.
            if (!overwrite && output.exists())
                return output;

            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiManager.WifiLock wl = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

            try {
                if (wl != null) {
                    // Not reference-counted, so the single release in finally frees the lock
                    // however it was acquired.
                    wl.setReferenceCounted(false);

                    try {
                        wl.acquire();
                    } catch (UnsupportedOperationException uoe) {
                        uoe.printStackTrace();
                    }
                }

                String path = output.getAbsolutePath();
                broadcastManager.sendBroadcast(createBroadcastIntent(BROADCAST_DOWNLOADING, sourceIntent)
                        .putExtra(EXTRA_FROM_URI, fromUri)
                        .putExtra(EXTRA_TO_PATH, path));

                // Gets a copy of the request intent so progress broadcasts carry its extras; it is
                // stored in the field before the download starts so a cancel can reach it.
                callback = new DownloadCallback(fromUri, new Intent(sourceIntent));
                UrlDownloader.download(fromUri, output, accept, skipTypes, callback);

                return output;
            } catch (IOException e) {
                e.printStackTrace();
                broadcastError(fromUri, e.getMessage(), sourceIntent);
            } finally {
                // Checking isHeld also covers the case where acquire threw.
                if (wl != null && wl.isHeld()) {
                    wl.release();
                }
            }
        }

        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast helper uses this manager, so it must be set before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks the service and the running callback as cancelled so the download in progress
        // stops when the service is destroyed.
        this.cancelled = true;
        if (callback != null)
            callback.cancelled = true;

        // The cancelled broadcast is sent from onHandleIntent()

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel is handled in onStartCommand and is no download.
        if (ACTION_CANCEL.equals(intent.getAction()))
            return;

        // Stored in fields before the download starts so onStartCommand can match cancel requests
        // against them.
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> rejectTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Without the extra, an existing file is downloaded again.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (fromUri != null && toPath != null) {
            File output = downloadFile(fromUri, toPath, accept, rejectTypes, overwrite, intent);

            // Checked before the output, so a cancelled request reports cancelled rather than
            // downloaded even if a file was returned.
            if (cancelled) {
                broadcastCancelled(fromUri, intent);
                return;
            }

            if (output != null)
                broadcastDownloaded(fromUri, output, intent);
        } else {
            // Sent when either the URI or the path is missing; fromUri may be null in this
            // broadcast.
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    private void broadcastDownloaded(String fromUri, File output, Intent sourceIntent) {
        broadcastDownloaded(fromUri, output.getAbsolutePath(), sourceIntent);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent sourceIntent) {
        broadcastManager.sendBroadcast(createBroadcastIntent(BROADCAST_DOWNLOADED, sourceIntent)
                .putExtra(EXTRA_FROM_URI, fromUri)
                .putExtra(EXTRA_TO_PATH, toPath));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if (action != null && action.equals(ACTION_CANCEL)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A timestamp of 0 on either side matches anything; otherwise the cancel must not
                // be older than the current request. With the current request at 400, a cancel at
                // 500 matches but one at 300 does not.
                boolean matches = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;

                // A cancel without a URI stops whatever is running regardless of timestamp, an
                // empty URI never matches, and any other URI must equal the current one.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && matches)) {
                    cancelled = true;
                    if (callback != null)
                        callback.cancelled = true;

                    // The cancelled broadcast is sent from onHandleIntent() once the download stops
                    stopSelf();
                }
            }
        }

        // Every intent, cancel intents included, is passed on so IntentService queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    public static final String ACTION_CANCEL = "com.mivorio.dev230101.app214349.FileDownloader.action.CANCEL";

    public static final String BROADCAST_CANCELLED = "com.mivorio.dev230101.app214349.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev230101.app214349.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev230101.app214349.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev230101.app214349.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_PROGRESS = "com.mivorio.dev230101.app214349.FileDownloader.broadcast.PROGRESS";

    // The following is data specific for broadcast messages
    public static final String EXTRA_FROM_URI = "com.mivorio.dev230101.app214349.extra.FROM_URI";
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev230101.app214349.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev230101.app214349.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev230101.app214349.extra.ERROR_MESSAGE";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev230101.app214349.extra.TO_PATH";

    /**
     * These request-only extras are read by onHandleIntent and not sent back in status broadcasts
     * except as copied request extras.
     */
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev230101.app214349.extra.ACCEPT_HEADER";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev230101.app214349.extra.OVERWRITE";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev230101.app214349.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_TIMESTAMP = "com.mivorio.dev230101.app214349.extra.TIMESTAMP";
}
