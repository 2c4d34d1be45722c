package com.galrara.ritmo957cubaton;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Downloads files in the background and broadcasts the status of the download
 * operation.
 */
public class FileDownloader extends IntentService {

    /**
     * The action constant for a cancel operation.
     */
    private static final String ACTION_CANCEL = "com.galrara.ritmo957cubaton.FileDownloader.action.CANCEL";

    /**
     * The extra field name for the source URI.
     */
    private static final String EXTRA_FROM_URI = "com.galrara.ritmo957cubaton.extra.FROM_URI";

    /**
     * The extra field name for the destination path.
     */
    private static final String EXTRA_TO_PATH = "com.galrara.ritmo957cubaton.extra.TO_PATH";

    /**
     * The extra field name for the accept string in the HTTP headers.
     */
    private static final String EXTRA_ACCEPT_HEADER = "com.galrara.ritmo957cubaton.extra.ACCEPT_HEADER";

    /**
     * The extra field name the list of unacceptable content types for the
     * server response.
     */
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.galrara.ritmo957cubaton.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * The extra field name for the overwrite behavior (if the destination file
     * already exists).
     * <p>
     * Possible values: {@code true} = overwrite existing file(s),
     * {@code false} = do not overwrite existing files.
     */
    private static final String EXTRA_OVERWRITE = "com.galrara.ritmo957cubaton.extra.OVERWRITE";

    /**
     * The extra field name for the timestamp of a download or cancel request.
     */
    private static final String EXTRA_TIMESTAMP = "com.galrara.ritmo957cubaton.extra.TIMESTAMP";

    /**
     * The timestamp of the current download. A CANCEL operation is not processed
     * if its timestamp is earlier than this one.
     */
    private volatile long timestamp = 0;

    /**
     * Whether the current download has been cancelled.
     */
    private volatile boolean cancelled = false;

    /**
     * The source URI of the file to download.
     */
    private volatile String sourceUri = null;

    /**
     * The progress listener while downloading is underway.
     */
    ProgressListener progressListener = null;

    /**
     * The extra field name for the number of bytes downloaded so far.
     */
    private static final String EXTRA_PROGRESS_BYTES = "com.galrara.ritmo957cubaton.extra.PROGRESS_BYTES";

    /**
     * The extra field name for the total expected size of the download file
     */
    private static final String EXTRA_TOTAL_BYTES = "com.galrara.ritmo957cubaton.extra.TOTAL_BYTES";

    /**
     * The extra field name for an error message.
     */
    private static final String EXTRA_ERROR_MESSAGE = "com.galrara.ritmo957cubaton.extra.ERROR_MESSAGE";

    /**
     * The downloading broadcast action constant.
     */
    private static final String ACTION_DOWNLOADING = "com.galrara.ritmo957cubaton.FileDownloader.broadcast.DOWNLOADING";

    /**
     * The downloaded broadcast action constant.
     */
    private static final String ACTION_DOWNLOADED = "com.galrara.ritmo957cubaton.FileDownloader.broadcast.DOWNLOADED";

    /**
     * The error broadcast action constant.
     */
    private static final String ACTION_ERROR = "com.galrara.ritmo957cubaton.FileDownloader.broadcast.ERROR";

    /**
     * The cancelled broadcast action constant.
     */
    private static final String ACTION_CANCELLED = "com.galrara.ritmo957cubaton.FileDownloader.broadcast.CANCELLED";

    /**
     * The progress broadcast action constant.
     */
    private static final String ACTION_PROGRESS = "com.galrara.ritmo957cubaton.FileDownloader.broadcast.PROGRESS";

    /**
     * The broadcast manager instance for sending status updates via {@code Intents}.
     */
    LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Both flags are set so that a download still running on the worker thread stops at its
        // next progress report instead of writing on after the service is gone.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was done in onStartCommand; the downloads queued after the cancelled one still
        // run.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        cancelled = false;
        sourceUri = intent.getStringExtra(EXTRA_FROM_URI);
        // A missing timestamp reads as 0, and 0 turns off the stale-cancel check in
        // onStartCommand.
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String destinationPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwriting is the default when the caller gives no value.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        // verify the parameters
        if (sourceUri == null || destinationPath == null) {
            broadcastError(sourceUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File file = download(sourceUri, destinationPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Cancellation is checked before the result, because a cancelled transfer can still return
        // a partly written file.
        if (cancelled) {
            broadcastCancelled(sourceUri, intent);
            return;
        }
        // A null file means the error was already broadcast inside download, so nothing more is
        // sent here.
        if (file != null) {
            broadcastDownloaded(sourceUri, file.getAbsolutePath(), intent);
        }
    }

    /**
     * Runs on the main thread before the intent is queued, which lets a CANCEL act on the download
     * that onHandleIntent is processing right now. The cancel intent is still handed to super
     * afterwards, so that the service stops once the requests queued before it are done.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // check if this is a CANCEL request
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String cancelSourceUri = intent.getStringExtra(EXTRA_FROM_URI);
                long cancelTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A cancel is dropped only when both timestamps are set and the cancel is older.
                // For example, cancel 100 against download 200 is ignored, while a cancel with 0
                // always matches.
                boolean cancelTimestampValid = !(cancelTimestamp != 0 && timestamp != 0 && cancelTimestamp < timestamp);

                // check that this is targeted at our current download
                if (cancelSourceUri == null || (cancelSourceUri.length() > 0 && cancelSourceUri.equals(sourceUri) && cancelTimestampValid)) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    broadcastCancelled(sourceUri, intent);
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Downloads the file from the source URI to the destination path.
     *
     * @param sourceUri             The source URI of the file to download.
     * @param destinationPath       The destination path where the file is to be saved.
     * @param acceptHeader          The accept string in the HTTP header (can be {@code null}).
     * @param unacceptableMimeTypes The list of unacceptable content types for the
     *                              server response (can be {@code null}).
     * @param overwrite             <code>true</code> = overwrite existing file(s),
     *                              <code>false</code> = do not overwrite existing files.
     * @return The destination {@code File} or {@code null} if download was unsuccessful.
     */
    private File download(String sourceUri, String destinationPath, String acceptHeader,
                          Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        if (sourceUri == null || destinationPath == null) {
            return null;
        }

        File dstFile = new File(destinationPath);
        // When the destination is a directory, a file name is guessed from the source URI.
        if (dstFile.isDirectory()) {
            String fileName = URLUtil.guessFileName(sourceUri, null, null);
            if (fileName == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            dstFile = new File(dstFile, fileName);
        }
        // With overwrite off, an existing file counts as success and is returned without any
        // network access.
        if (!overwrite && dstFile.exists()) {
            return dstFile;
        }

        // acquire a Wi-Fi lock
        Context context = getApplicationContext();
        WifiManager.WifiLock wifiLock = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).createWifiLock(
                WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            if (wifiLock != null) {
                // Without reference counting, a single release frees the lock however many times
                // acquire ran.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            broadcastDownloading(sourceUri, dstFile.getAbsolutePath(), intent);
            // The listener gets a copy of the intent, so its progress broadcasts carry the
            // caller's extras. Keeping it in the field lets the cancel paths reach it.
            progressListener = new ProgressListener(sourceUri, new Intent(intent));
            ProgressListener listener = progressListener;
            if (sourceUri == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }
            // The numbers are presumably the connect and read timeouts in milliseconds, 30 s and
            // 60 s.
            HttpURLConnection connection = DownloadHelper.openConnection(sourceUri, acceptHeader, null, 30000, 60000);
            // When no connection is opened, the destination file is still returned as if the
            // download had succeeded.
            if (connection != null) {
                if (unacceptableMimeTypes != null && DownloadHelper.isContentTypeUnacceptable(connection, unacceptableMimeTypes)) {
                    // Thrown as an IOException, so it ends up as a normal error broadcast in the
                    // catch below.
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                DownloadHelper.saveToFile(connection, dstFile, listener);
            }
            return dstFile;

        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(sourceUri, e.getMessage(), intent);

        } finally {
            // release the Wi-Fi lock
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return null;
    }

    /**
     * Broadcasts that a download has started.
     *
     * @param sourceUri      The source URI of the file being downloaded.
     * @param downloadedPath The absolute path of the destination file.
     * @param originalIntent The original intent that was passed to the service.
     */
    private void broadcastDownloading(String sourceUri, String downloadedPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            // The caller's extras are copied first, so the source and destination values set next
            // win over any of the same name.
            Bundle extras = originalIntent.getExtras();
            if (extras != null) {
                intent.putExtras(extras);
            }
        }
        intent.putExtra(EXTRA_FROM_URI, sourceUri);
        intent.putExtra(EXTRA_TO_PATH, downloadedPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts that a file has been downloaded.
     *
     * @param sourceUri      The source URI of the downloaded file.
     * @param downloadedPath The absolute path of the downloaded file.
     * @param originalIntent The original intent that was passed to the service.
     */
    private void broadcastDownloaded(String sourceUri, String downloadedPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            // The caller's extras are copied first, so the source and destination values set next
            // win over any of the same name.
            Bundle extras = originalIntent.getExtras();
            if (extras != null) {
                intent.putExtras(extras);
            }
        }
        intent.putExtra(EXTRA_FROM_URI, sourceUri);
        intent.putExtra(EXTRA_TO_PATH, downloadedPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts a download error condition.
     *
     * @param sourceUri    The source URL of the file being downloaded.
     * @param errorMessage The error message.
     * @param originalIntent The original intent that was passed to the service.
     */
    private void broadcastError(String sourceUri, String errorMessage, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            // The caller's extras are copied first, so the source URI and error message set next
            // win over any of the same name.
            Bundle extras = originalIntent.getExtras();
            if (extras != null) {
                intent.putExtras(extras);
            }
        }
        intent.putExtra(EXTRA_FROM_URI, sourceUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts that a download has been cancelled.
     *
     * @param sourceUri    The source URL of the file being downloaded.
     * @param originalIntent The original intent that was passed to the service.
     */
    private void broadcastCancelled(String sourceUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            // The caller's extras are copied first, so the source URI set next wins over any of
            // the same name.
            Bundle extras = originalIntent.getExtras();
            if (extras != null) {
                intent.putExtras(extras);
            }
        }
        intent.putExtra(EXTRA_FROM_URI, sourceUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Implements the {@code DownloadCallback} to report progress in bytes
     * to the broadcast receiver.
     */
    final class ProgressListener implements DownloadHelper.DownloadCallback {

        boolean cancelled = false;
        private String uri = null;
        private long totalBytes = 0;
        private Intent originalIntent = null;

        ProgressListener(String uri, Intent originalIntent) {
            this.uri = uri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getBufferSize() {
            // Uses 5% of the total size, with 2 MiB as the lowest value. For 100 MB that gives 5
            // MB, while for an unknown size (0) it gives 2,097,152 bytes.
            return Math.max((int) (0.05 * totalBytes), 2048 * 1024);
        }

        @Override
        public final boolean reportProgress(long progressBytes) {
            if (!cancelled) {
                broadcastProgress(uri, progressBytes, totalBytes, originalIntent);
            }
            // Returning true tells the download loop to stop. No progress broadcast is sent once
            // the listener has been cancelled.
            return cancelled;
        }

        /**
         * Broadcasts the download progress.
         *
         * @param sourceUri     The source URL of the file being downloaded.
         * @param progressBytes The progress in bytes.
         * @param totalBytes    The total expected file length in bytes.
         * @param originalIntent The original intent that was passed to the service.
         */
        private void broadcastProgress(String sourceUri, long progressBytes, long totalBytes, Intent originalIntent) {
            Intent intent = new Intent();
            intent.setAction(ACTION_PROGRESS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            if (originalIntent != null) {
                Bundle extras = originalIntent.getExtras();
                if (extras != null) {
                    intent.putExtras(extras);
                }
            }
            intent.putExtra(EXTRA_FROM_URI, sourceUri);
            intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
            intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
            FileDownloader.this.broadcastManager.sendBroadcast(intent);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }
}
