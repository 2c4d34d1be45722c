package com.galrara.ritmo957cubaton;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements PlaylistLoader {

    /**
     * This map is static, so registered maps outlive a single service instance and are shared
     * across them. It is created on first registerCache and is a ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> audioCacheMaps; // Keep the state of audio cache maps to speed up switching between them.

    /**
     * This is the capacity given to new AudioCacheMap instances. The literal 1024 used elsewhere
     * in this class matches it.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    private int activeDownloads;
    LocalBroadcastManager broadcastManager;
    private AudioCacheLoaderReceiver loaderReceiver;
    private long lastSaveTime;
    private AudioCacheMap currentCache;
    private AudioCacheSaverReceiver saverReceiver;
    private String loadingFileName;
    private long lastChangeTime;
    private FileDownloaderReceiver downloaderReceiver;
    private String queuedFileName;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private PlaylistLoader.StatusListener externalListener;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private String savingFileName;
    private String currentFileName = "";
    private Set<String> pendingDownloads;

    /**
     * Creates a new AudioCacheService instance.
     */
    public AudioCacheService() {
        // An empty name means no load is queued. The saver receiver tests for a non-empty name
        // before loading.
        queuedFileName = "";
        currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
    }

    /**
     * Adds a source URI to the set of pending downloads.
     *
     * @param fromUri the source URI of the file to download.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Broadcasts that a file is already in cache.
     *
     * @param fromUri the file URI.
     * @param toPath the file path.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.galrara.ritmo957cubaton.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galrara.ritmo957cubaton.extra.FROM_URI", fromUri);
        intent.putExtra("com.galrara.ritmo957cubaton.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Verifies if this service has unsaved changes in its audio cache map.
     *
     * @return true if this service has unsaved changes.
     */
    private boolean hasUnsavedChanges() {
        boolean changed = false;
        // Both values are wall-clock milliseconds. Changes are stamped by statusListener and by
        // the loader receiver, and saves are stamped only when SAVED arrives. Equal values count
        // as saved.
        if (lastChangeTime > lastSaveTime) {
            changed = true;
        }
        return changed;
    }

    /**
     * The builder is created once and reused, so each progress update changes the same
     * notification. Its channel id "audio_cache" must match the channel created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    this.getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory("service")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Saves the current audio cache map to disk.
     *
     * @param fileName the name of the file that contains or is to contain the current audio cache map.
     */
    private void saveCache(String fileName) {
        startSaving(fileName, currentCache);
    }

    /**
     * Shows a foreground notification for the current download.
     *
     * @param notification the notification to show.
     */
    private void showForegroundNotification(Notification notification) {
        // Each call counts one more active download. The receivers subtract one per finished,
        // cancelled or failed download, and leave the foreground state when the count reaches
        // zero.
        activeDownloads += 1;
        // startForeground is called with the same id each time, so there is only ever one download
        // notification.
        startForeground(R.id.audio_download_notification, notification);
    }

    private void startSaving(String fileName, AudioCacheMap audioCacheMap) {
        if (fileName != null && fileName.length() > 0 && audioCacheMap != null) {
            // Only one save per file name runs at a time. A second request for the file currently
            // being saved is dropped, not queued.
            if (!fileName.equals(savingFileName)) {
                Intent serviceIntent = new Intent(this, AudioCacheSaver.class);
                // The map is registered before the saver starts, so that AudioCacheSaver, which
                // gets only the file name, can look the map up through getCache.
                registerCache(fileName, audioCacheMap);
                serviceIntent.putExtra("com.galrara.ritmo957cubaton.extra.FILENAME", fileName);
                savingFileName = fileName;
                // The saver is started as a foreground service, so it can run while the app is in
                // the background on Android O and later.
                ContextCompat.startForegroundService(this, serviceIntent);
            }
        }
    }

    private void saveCurrentCache() {
        if (hasUnsavedChanges()) {
            long now = System.currentTimeMillis();
            startSaving(currentFileName, currentCache);
        }
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.galrara.ritmo957cubaton.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galrara.ritmo957cubaton.extra.FROM_URI", fromUri);
        intent.putExtra("com.galrara.ritmo957cubaton.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fileName, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.galrara.ritmo957cubaton.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galrara.ritmo957cubaton.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.galrara.ritmo957cubaton.extra.FILE", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * This listener is attached to every map that becomes current, so deletions reported by the
     * map are turned into DELETED or ERROR broadcasts.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onItemDeleted(String fromUri, String toPath, boolean success) {
            if (success) {
                broadcastDeleted(fromUri, toPath);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * Verifies if a download for the specified source URI is pending.
     *
     * @return true if the download is pending.
     */
    final boolean isPendingDownload(String fromUri) {
        boolean pending = false;
        if (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri)) {
            pending = true;
        }
        return pending;
    }

    /**
     * Every item status change stamps lastChangeTime, which is what hasUnsavedChanges compares
     * against the last save. It also rebroadcasts the change locally and forwards it to
     * externalListener when one is set.
     */
    private PlaylistLoader.StatusListener statusListener = new PlaylistLoader.StatusListener() {
        @Override
        public void onStatusChanged(String fileName, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.galrara.ritmo957cubaton.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.galrara.ritmo957cubaton.extra.STATUS", status.name());
            intent.putExtra("com.galrara.ritmo957cubaton.extra.FILE", fileName);
            broadcastManager.sendBroadcast(intent);
            if (externalListener != null) {
                externalListener.onStatusChanged(fileName, status);
            }
        }
    };

    /**
     * This makes the map for fileName current. A map that is already registered is reused, and its
     * listeners are rebound to this service. When loadFromPlaylist is true, the previous current
     * map is merged into it. With no registered map, an empty one is registered and a disk load is
     * started, and its LOADED result later calls back here.
     */
    private void selectCache(String fileName, boolean loadFromPlaylist) {
        AudioCacheMap audioCacheMap = AudioCacheService.getCache(fileName);
        if (audioCacheMap != null) {
            // Link the current cache map listeners to the new audio cache map.
            audioCacheMap.deleteListener = deleteListener;
            audioCacheMap.statusListener = statusListener;
            // If there was a current cache map before, merge it into the new cache map.
            if ((loadFromPlaylist) && (currentCache != null) && (audioCacheMap != currentCache)) {
                audioCacheMap.merge(currentCache);
            }
            // Set the cache map.
            currentCache = audioCacheMap;
        } else { // There is no cache map for the file name.
            // Create a new cache map and load it from disk.
            currentCache = new AudioCacheMap(1024, deleteListener);
            currentCache.statusListener = statusListener;
            // The map is registered before loadCache, so that the loader result can find it
            // through getCache when LOADED arrives.
            registerCache(fileName, currentCache);
            loadCache(fileName);
        }
        // Set the current file name.
        currentFileName = fileName;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Called by the system when the service is first created.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. Earlier versions ignore the channel id
        // given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // The channel has low importance, no lights, no vibration and no badge, and is hidden
            // on the lock screen, so progress updates stay quiet.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // The constructor already makes a map, but onDestroy sets currentCache to null. This
        // guards that state and the EMPTY marker.
        if ((currentCache == null) || (currentCache == AudioCacheMap.EMPTY)) {
            currentCache = new AudioCacheMap(1024, deleteListener);
        }
        currentCache.statusListener = statusListener;
        if (downloaderReceiver == null) {
            IntentFilter downloaderReceiverFilter = new IntentFilter("com.galrara.ritmo957cubaton.FileDownloader.broadcast.DOWNLOADED");
            downloaderReceiverFilter.addAction("com.galrara.ritmo957cubaton.FileDownloader.broadcast.DOWNLOADING");
            downloaderReceiverFilter.addAction("com.galrara.ritmo957cubaton.FileDownloader.broadcast.PROGRESS");
            downloaderReceiverFilter.addAction("com.galrara.ritmo957cubaton.FileDownloader.broadcast.CANCELLED");
            downloaderReceiverFilter.addAction("com.galrara.ritmo957cubaton.FileDownloader.broadcast.ERROR");
            downloaderReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new AudioCacheService.FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderReceiverFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter saverReceiverFilter = new IntentFilter("com.galrara.ritmo957cubaton.AudioCacheSaver.broadcast.SAVED");
            saverReceiverFilter.addAction("com.galrara.ritmo957cubaton.AudioCacheSaver.broadcast.CANCELLED");
            saverReceiverFilter.addAction("com.galrara.ritmo957cubaton.AudioCacheSaver.broadcast.ERROR");
            saverReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheService.AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverReceiverFilter);
                // savingFileName is reset here because startSaving compares against it, and a
                // stale name would block saving that file.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loaderReceiverFilter = new IntentFilter("com.galrara.ritmo957cubaton.AudioCacheLoader.broadcast.LOADED");
            loaderReceiverFilter.addAction("com.galrara.ritmo957cubaton.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderReceiverFilter.addAction("com.galrara.ritmo957cubaton.AudioCacheLoader.broadcast.CANCELLED");
            loaderReceiverFilter.addAction("com.galrara.ritmo957cubaton.AudioCacheLoader.broadcast.ERROR");
            loaderReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheService.AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderReceiverFilter);
                // loadingFileName is reset here because loadCache drops requests for the name
                // stored in it.
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter updaterReceiverFilter = new IntentFilter("com.galrara.ritmo957cubaton.AudioCacheUpdater.broadcast.SAVED");
            updaterReceiverFilter.addAction("com.galrara.ritmo957cubaton.AudioCacheUpdater.broadcast.CANCELLED");
            updaterReceiverFilter.addAction("com.galrara.ritmo957cubaton.AudioCacheUpdater.broadcast.ERROR");
            updaterReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheService.AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterReceiverFilter);
            }
        }
    }

    /**
     * Called by the system to notify a Service that it is no longer used and is being removed.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Any unsaved changes are saved after the receivers are unregistered. Because of that, no
        // SAVED result reaches this instance, and lastSaveTime is not updated.
        saveCurrentCache();
        if (currentCache != null) {
            // The listeners are detached because the map can stay registered in the static map
            // after this service is gone.
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    /**
     * Called by the system when the overall system is running low on memory.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Called by the system when a component starts the service by calling Context.startService(),
     * providing the arguments it supplied and a unique integer token representing the start request.
     *
     * @param intent  The Intent supplied to Context.startService(Intent), including the desired action and other
     *                optional data.
     * @param flags   Additional data about this start request. Currently either 0,
     *                START_FLAG_REDELIVERY, or START_FLAG_RETRY.
     * @param startId A unique integer representing this specific request to start.
     * @return START_NOT_STICKY.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start intent is expected to carry an action. A null intent or action would throw
        // here.
        String action = intent.getAction();
        if (action.equals("com.galrara.ritmo957cubaton.AudioCache.action.START")) {
            // Nothing to do.
        } else if (action.equals("com.galrara.ritmo957cubaton.AudioCache.action.SAVE_CACHE")) {
            // File name may be in the intent, but we can only save the current cache.
            String fileName = intent.getStringExtra("com.galrara.ritmo957cubaton.extra.FILENAME");
            // Without a file name in the intent, the current file name is used. If both are empty,
            // saveCache does nothing.
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.galrara.ritmo957cubaton.extra.ONLY_IF_CHANGED", false);
            // When ONLY_IF_CHANGED is true, the save is skipped unless a change is newer than the
            // last completed save.
            if ((!onlyIfChanged) || (hasUnsavedChanges())) {
                saveCache(fileName);
            }
        } else if (action.equals("com.galrara.ritmo957cubaton.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.galrara.ritmo957cubaton.extra.FILENAME");
            if ((fileName == null) || (fileName.length() == 0)) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            loadCache(fileName);
        } else if (action.equals("com.galrara.ritmo957cubaton.AudioCache.action.SET_ITEM")) {
            // Nothing to do.
        } else if (action.equals("com.galrara.ritmo957cubaton.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.galrara.ritmo957cubaton.extra.FROM_URI");
            this.downloadItem(
                    fromUri,
                    intent.getBooleanExtra("com.galrara.ritmo957cubaton.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.galrara.ritmo957cubaton.extra.AUTOPLAY", false),
                    (PendingIntent) intent.getParcelableExtra("com.galrara.ritmo957cubaton.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.galrara.ritmo957cubaton.AudioCache.action.DELETE")) {
            this.deleteItem(
                    intent.getStringExtra("com.galrara.ritmo957cubaton.extra.FROM_URI")
            );
        }
        // START_NOT_STICKY means the service is not restarted with a null intent after being
        // killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    /**
     * Loads the audio cache from disk.
     *
     */
    final void loadCache(String fileName) {
        if ((fileName != null) && (fileName.length() > 0)) {
            // A load for the file name already loading is dropped. loadingFileName is cleared by
            // the loader receiver when the load ends.
            if ((!fileName.equals(loadingFileName))) {
                Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
                serviceIntent.putExtra("com.galrara.ritmo957cubaton.extra.FILENAME", fileName);
                loadingFileName = fileName;
                startService(serviceIntent);
                // Starting the queued file directly means the save receivers must not load it
                // again.
                if (fileName.equals(queuedFileName)) {
                    queuedFileName = "";
                }
            }
        }
    }

    /**
     * Sets the size for the cache item with the specified URI.
     *
     * @param fromUri the source URI of the item.
     * @param size    the new size.
     */
    public final void setItemSize(String fromUri, int size) {
        if (currentCache != null) {
            currentCache.setSize(fromUri, size);
        }
    }

    /**
     * Sets the size and status for the cache item with the specified URI.
     *
     * @param fromUri the source URI of the item.
     * @param status  the new status.
     * @param size    the new size.
     */
    public final void setItemSizeAndStatus(String fromUri, int size, CacheItem.CacheState status) {
        if (currentCache != null) {
            currentCache.setSizeAndStatus(fromUri, size, status);
        }
    }

    /**
     * Broadcasts that a file has been downloaded.
     *
     * @param fromUri the file URI.
     * @param toPath  the file path.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.galrara.ritmo957cubaton.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galrara.ritmo957cubaton.extra.FROM_URI", fromUri);
        intent.putExtra("com.galrara.ritmo957cubaton.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sets the status for the cache item with the specified URI.
     *
     * @param fromUri       the source URI of the item.
     */
    public final void setItemStatus(String fromUri, CacheItem.CacheState status) {
        if (currentCache != null) {
            currentCache.setStatus(fromUri, status);
        }
    }

    /**
     * Sets the finished state for the cache item with the specified URI.
     *
     * @param fromUri       the source URI of the item.
     */
    public final void setItemFinished(String fromUri, boolean finished) {
        if (currentCache != null) {
            currentCache.setFinished(fromUri, finished);
        }
    }

    /**
     * Downloads a file with the specified source URI.
     *
     * @param fromUri    the source URI of the file to download.
     */
    public final boolean downloadItem(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Download is pending?
        if (isPendingDownload(fromUri)) {
            return true;
        }
        // Valid cache and parameters?
        if ((currentCache != null) && (fromUri != null) && (fromUri.length() > 0)) {
            // No overwrite and in cache?
            if (((!overwrite) && (currentCache.isCached(fromUri)))) {
                String toPath = currentCache.getPath(fromUri);
                File file = new File(toPath);
                // File exists?
                if (file.exists()) {
                    // Finished!
                    currentCache.setStatus(fromUri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(fromUri, toPath);
                    return true;
                }
            }
            // Connected?
            if (NetworkState.isConnected()) {
                // Show a foreground notification.
                showForegroundNotification(getNotificationBuilder().setContentText("").build());
                currentCache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
                // Ensure the cache directory exists.
                new File(currentCache.getDirectory()).mkdirs();
                // Start downloading the file.
                String toPath = currentCache.createPath(fromUri);
                currentCache.setPath(fromUri, toPath);
                Intent serviceIntent = new Intent(this, FileDownloader.class);
                serviceIntent.putExtra("com.galrara.ritmo957cubaton.extra.FROM_URI", fromUri);
                serviceIntent.putExtra("com.galrara.ritmo957cubaton.extra.TO_PATH", currentCache.getPath(fromUri));
                serviceIntent.putExtra("com.galrara.ritmo957cubaton.extra.ACCEPT_HEADER", "audio/*");
                // Include autoplay parameters for broadcast to receiver.
                serviceIntent.putExtra("com.galrara.ritmo957cubaton.extra.AUTOPLAY", autoplay);
                // Include auxiliar parameters for broadcast to receiver.
                serviceIntent.putExtra("com.galrara.ritmo957cubaton.extra.AUDIO_CACHE_FILENAME", currentFileName);
                serviceIntent.putExtra("com.galrara.ritmo957cubaton.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    serviceIntent.putExtra("com.galrara.ritmo957cubaton.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The downloader is always told not to overwrite.
                serviceIntent.putExtra("com.galrara.ritmo957cubaton.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                // The downloader is told to reject "text/html" responses, such as an error page
                // returned instead of audio.
                unacceptableMimeTypes.add("text/html");
                serviceIntent.putStringArrayListExtra("com.galrara.ritmo957cubaton.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(serviceIntent);
                // This download is pending!
                addPendingDownload(fromUri);
                return true;
            }
        }
        return false;
    }

    public final String getCacheDirectory() {
        if (currentCache != null) {
            return currentCache.getDirectory();
        } else {
            return "";
        }
    }

    /**
     * The FILE extra is an empty string, which marks an error not tied to any file.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.galrara.ritmo957cubaton.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galrara.ritmo957cubaton.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Requests loading the audio cache file with the specified name to merge it with the current cache.
     *
     * @param fileName the name of the audio cache file that has to be loaded.
     */
    public final void requestCacheLoad(String fileName) {
        // fileName must not be null, since length is called on it directly.
        if (fileName.length() > 0) {
            // Avoid trying to load the cache again if the cache file was not found before.
            boolean fileNotFound = false;
            SharedPreferences prefs = null;
            if (fileName.length() > 0) {
                prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    String key = "notfound_" + fileName;
                    fileNotFound = prefs.getBoolean(key, false);
                }
            }
            // A file flagged as not found is never requested again. The flag is set by
            // markNotFound and never cleared in this class.
            if (!fileNotFound) {
                // Load the file to merge it with the current cache.
                if (!fileName.equals(currentFileName)) {
                    Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
                    serviceIntent.putExtra("com.galrara.ritmo957cubaton.extra.FILENAME", fileName);
                    serviceIntent.putExtra("com.galrara.ritmo957cubaton.extra.MERGE_AND_DELETE", true);
                    startService(serviceIntent);
                }
            }
        }
    }

    /**
     * Sets the current audio cache file name, saving the previous current cache first.
     */
    public final void setCurrentFile(String currentFileName) {
        // currentFileName must not be null. An empty name does nothing.
        if (currentFileName.length() > 0) {
            if (currentCache != null) {
                if (currentFileName.equals(this.currentFileName)) { // Already is the current file name?
                    return;
                } else {
                    // The previous file's map is registered and saved before switching, so it can
                    // be reused from the static map later.
                    if ((this.currentFileName != null) && (this.currentFileName.length() > 0)) {
                        registerCache(this.currentFileName, currentCache);
                        saveCache(this.currentFileName);
                    } else {
                        // With no previous file name, the in-memory map is merged into the new
                        // file's map, so items added before any file was set are kept.
                        selectCache(currentFileName, true);
                        return;
                    }
                }
            }
            selectCache(currentFileName, false);
        }
    }

    /**
     * Broadcasts that loading or saving an audio cache file has been cancelled.
     *
     * @param fileName the name of the audio cache file.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.galrara.ritmo957cubaton.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galrara.ritmo957cubaton.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Downloads the cache item with the specified URI.
     *
     * @return true if the item is already in the cache, pending or queued for download.
     */
    public final boolean download(String fromUri) {
        return downloadItem(fromUri, false, false, null);
    }

    /**
     * Cancels the download of the cache item with the specified URI.
     */
    public final void cancelDownload(String fromUri) {
        if ((currentCache != null) && (fromUri != null) && (fromUri.length() > 0)) {
            CacheItem.CacheState status = currentCache.getStatus(fromUri);
            // Is downloading non empty file URI?
            if ((status == CacheItem.CacheState.QUEUED) || (status == CacheItem.CacheState.DOWNLOADING)) {
                Intent intent = new Intent("com.galrara.ritmo957cubaton.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.galrara.ritmo957cubaton.extra.FROM_URI", fromUri);
                intent.putExtra("com.galrara.ritmo957cubaton.extra.TIMESTAMP", System.currentTimeMillis());
                // Include auxiliar parameters for broadcast to receiver.
                intent.putExtra("com.galrara.ritmo957cubaton.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Deletes a file with the specified source URI.
     *
     * @param fromUri    the source URI of the file to delete.
     */
    public final boolean deleteItem(final String fromUri) {
        boolean result = false;
        if ((currentCache != null) && (fromUri != null) && (fromUri.length() > 0)) {
            // Connected?
            if (NetworkState.isConnected()) {
                // In cache?
                if (currentCache.isCached(fromUri)) {
                    // This returns true as soon as the item is cached, before the background
                    // delete has finished.
                    result = true;
                    final String filePath = currentCache.getPath(fromUri);
                    // Delete the file in disk.
                    if ((filePath != null) && (filePath.length() > 0)) {
                        File file = new File(filePath);
                        // Delete the file in the background.
                        if (file.exists()) {
                            FileDeleter fileDeleter = new FileDeleter(new FileDeleter.DeleteCallback() {

                                @Override
                                public void onDeleteFinished(boolean result) {
                                    if (result) {
                                        // Update the cache item.
                                        currentCache.setFinished(fromUri, false);
                                        currentCache.setStatus(fromUri, CacheItem.CacheState.READY);
                                        broadcastDeleted(fromUri, filePath);
                                    } else {
                                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
                                    }
                                }

                            });
                            fileDeleter.execute(filePath);
                        } else {
                            // Update the cache item.
                            currentCache.setFinished(fromUri, false);
                            currentCache.setStatus(fromUri, CacheItem.CacheState.READY);
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns the cache item for the specified source URI, or an empty item if there is no current cache.
     *
     * @param fromUri the source URI of the item to return.
     * @return the item for the source URI in the audio cache.
     */
    public final CacheItem getItem(String fromUri) {
        CacheItem item;
        if (currentCache != null) {
            item = currentCache.getItem(fromUri);
        } else {
            item = CacheItem.empty();
        }
        return item;
    }

    /**
     * Verifies if the current audio cache contains an item for the source URI.
     *
     * @param fromUri the source URI of the item that is to be verified.
     * @return true if the item for the source URI is in the current audio cache.
     */
    public final boolean containsItem(String fromUri) {
        boolean contains = false;
        if (currentCache != null) {
            contains = currentCache.contains(fromUri);
        }
        return contains;
    }

    /**
     * Verifies if a file is in the current audio cache.
     *
     * @param fromUri the URI of the queue item that is to be verified.
     * @return true if the item for the URI is in the audio cache.
     */
    public final boolean isCached(String fromUri) {
        if (currentCache != null) {
            return currentCache.isCached(fromUri);
        } else {
            return false;
        }
    }

    /**
     * Returns the path to the disk file associated with the source URI of a song.
     *
     * @param fromUri the URI of the queue item.
     * @return the path to the item for the URI is in the current audio cache.
     */
    public final String getItemPath(String fromUri) {
        if (currentCache != null) {
            return currentCache.getPath(fromUri);
        } else {
            return "";
        }
    }

    /**
     * Returns the file name associated with a source URI of a song.
     *
     * @param fromUri the URI of the queue item.
     * @return the file name of the item for the URI.
     */
    public final String getItemFileName(String fromUri) {
        if (currentCache != null) {
            return currentCache.getFileName(fromUri);
        } else {
            return "";
        }
    }

    /**
     * Broadcasts that an audio cache file has been loaded.
     *
     * @param fileName the name of the audio cache file.
     */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.galrara.ritmo957cubaton.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galrara.ritmo957cubaton.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The key is "notfound_" plus the cache file name, so a file named "a.cache" is stored as
     * "notfound_a.cache". apply() writes asynchronously.
     */
    private static void markNotFound(Context context, String fileName) {
        if ((fileName != null) && (fileName.length() > 0)) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    String key = "notfound_" + fileName;
                    editor.putBoolean(key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Registers an audio cache map for the specified file name, or unregisters it if the map is null.
     *
     * @param fileName the name of the file that stores or that will store the audio cache map on disk.
     * @param audioCacheMap the audio cache map that is going to be registered.
     */
    public static void registerCache(String fileName, AudioCacheMap audioCacheMap) {
        // An empty or null file name is ignored. A null map removes that name's entry.
        if ((fileName != null) && (fileName.length() > 0)) {
            if (audioCacheMaps == null) {
                audioCacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (audioCacheMaps != null) {
                if (audioCacheMap != null) {
                    audioCacheMaps.put(fileName, audioCacheMap);
                } else {
                    audioCacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns the audio cache map associated with the specified file name if it has been registered before.
     *
     * @param fileName the name of the file that is to be loaded in the audio cache map.
     * @return the audio cache map for the file name.
     */
    public static AudioCacheMap getCache(String fileName) {
        AudioCacheMap audioCacheMap = null;
        // This returns null for an empty or null name, or a name never registered.
        if ((fileName != null) && (fileName.length() > 0)) {
            if (audioCacheMaps != null) {
                audioCacheMap = audioCacheMaps.get(fileName);
            }
        }
        return audioCacheMap;
    }

    /**
     * Receiver for the AudioCacheUpdater service.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        public AudioCacheUpdaterReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // SAVED action received?
            if ("com.galrara.ritmo957cubaton.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.galrara.ritmo957cubaton.extra.KEY");
                // Valid item source URI?
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    String path = intent.getStringExtra("com.galrara.ritmo957cubaton.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.galrara.ritmo957cubaton.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.galrara.ritmo957cubaton.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // A SAVED result for a download started by this service releases its pending
                    // slot and active count. Results for other downloads are only broadcast.
                    if (isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            // An empty pending set is dropped and created again on the next
                            // addPendingDownload.
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, path);
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, path);
                    }
                }
            } else if ("com.galrara.ritmo957cubaton.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.galrara.ritmo957cubaton.extra.KEY");
                // Valid item source URI?
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.galrara.ritmo957cubaton.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.galrara.ritmo957cubaton.extra.KEY");
                // Valid item source URI?
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Receiver for the FileDownloader service.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String targetFileName = intent.getStringExtra("com.galrara.ritmo957cubaton.extra.AUDIO_CACHE_FILENAME");
            // This is true only when the download was started for the cache file that is current
            // now. Broadcasts for other files are still handled for items the current map
            // contains.
            boolean isCurrentFileCache = ((targetFileName != null) && (targetFileName.equals(currentFileName)));
            // DOWNLOADING action received?
            if ("com.galrara.ritmo957cubaton.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.galrara.ritmo957cubaton.extra.FROM_URI");
                // Valid item source URI?
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    // Also, exists in the current audio cache disk file?
                    if ((isCurrentFileCache) || (currentCache.contains(fromUri))) {
                        String toPath = intent.getStringExtra("com.galrara.ritmo957cubaton.extra.TO_PATH");
                        currentCache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        // This download is pending until it is finished.
                        addPendingDownload(fromUri);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.galrara.ritmo957cubaton.AudioCache.broadcast.DOWNLOADING");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.galrara.ritmo957cubaton.extra.FROM_URI", fromUri);
                        broadcastIntent.putExtra("com.galrara.ritmo957cubaton.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
            // DOWNLOADED action received?
            if ("com.galrara.ritmo957cubaton.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.galrara.ritmo957cubaton.extra.FROM_URI");
                // Valid item source URI?
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    // Also, exists in the current audio cache disk file?
                    if ((isCurrentFileCache) || (currentCache.contains(fromUri))) {
                        String toPath = intent.getStringExtra("com.galrara.ritmo957cubaton.extra.TO_PATH");
                        // First set the finished state.
                        currentCache.setFinished(fromUri, true);
                        // Now set the downloaded state.
                        currentCache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.galrara.ritmo957cubaton.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.galrara.ritmo957cubaton.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Is the current cache downloading in AudioCacheService's watch?
                        boolean isCurrent = true;
                        // A download that belongs to another cache file is counted here only if
                        // this service started it and it is still in pendingDownloads. Otherwise
                        // this broadcast must not release a slot or change activeDownloads.
                        if (!isCurrentFileCache) {
                            isCurrent = isPendingDownload(fromUri);
                        }
                        // Release download slot if it was pending.
                        if (isCurrent) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (isCurrent) {
                            // activeDownloads goes up once per foreground notification shown by
                            // downloadItem, so each finished, cancelled or failed download takes
                            // one back. The foreground notification is removed and the cache saved
                            // only when the count reaches zero, and a negative count is clamped to
                            // zero.
                            activeDownloads -= 1;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                    // Is the downloading cache different from the current cache?
                    if (!isCurrentFileCache) {
                        String fileName = intent.getStringExtra("com.galrara.ritmo957cubaton.extra.AUDIO_CACHE_FILENAME");
                        String path = intent.getStringExtra("com.galrara.ritmo957cubaton.extra.TO_PATH");
                        if ((fileName != null) && (!fileName.isEmpty())) {
                            if ((fromUri != null) && (!fromUri.isEmpty())) {
                                if ((path != null) && (!path.isEmpty())) {
                                    Intent serviceIntent = new Intent("com.galrara.ritmo957cubaton.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                            AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                                    // Include the intent extras, so that the updater receiver also receives them, and can use them to start the autoplay intent.
                                    if (intent != null) {
                                        // The original extras are copied first so that the three
                                        // putExtra calls below overwrite any entries with the same
                                        // keys.
                                        serviceIntent.putExtras(intent.getExtras());
                                    }
                                    // Add the required extras.
                                    serviceIntent.putExtra("com.galrara.ritmo957cubaton.extra.AUDIO_CACHE_FILENAME", fileName);
                                    serviceIntent.putExtra("com.galrara.ritmo957cubaton.extra.KEY", fromUri);
                                    serviceIntent.putExtra("com.galrara.ritmo957cubaton.extra.PATH", path);
                                    // Update the other cache in a separate service.
                                    ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                                }
                            }
                        }
                    }
                }
            }
            // PROGRESS action received?
            if ("com.galrara.ritmo957cubaton.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.galrara.ritmo957cubaton.extra.FROM_URI");
                // Valid item source URI?
                if ((fromUri != null) && (fromUri.length() > 0) && ((isCurrentFileCache) || (currentCache.contains(fromUri)))) {
                    long progress = intent.getLongExtra("com.galrara.ritmo957cubaton.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.galrara.ritmo957cubaton.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.galrara.ritmo957cubaton.extra.TO_PATH");
                    String fileName = "";
                    if (toPath != null) {
                        fileName = toPath;
                        // The file name is everything after the last '/' or, when there is none,
                        // after the last '\'. For example, "/cache/a/song.mp3" gives "song.mp3". A
                        // path with neither separator is shown whole.
                        int separator = fileName.lastIndexOf('/');
                        if (separator < 0) {
                            separator = fileName.lastIndexOf('\\');
                        }
                        if (separator >= 0) {
                            fileName = fileName.substring(separator + 1);
                        }
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int)total, (int)progress, false)
                            .build();
                    // This reuses the id passed to startForeground, so the foreground notification
                    // is updated in place instead of a second one being posted.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            // CANCELLED action received?
            if ("com.galrara.ritmo957cubaton.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.galrara.ritmo957cubaton.extra.FROM_URI");
                // Valid item source URI?
                if ((fromUri != null) && (fromUri.length() > 0) && ((isCurrentFileCache) || (currentCache.contains(fromUri)))) {
                    currentCache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                    // Is the current cache downloading in AudioCacheService's watch?
                    boolean isCurrent = true;
                    if (!isCurrentFileCache) {
                        isCurrent = isPendingDownload(fromUri);
                    }
                    // Release download slot if it was pending.
                    if (isCurrent) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
            // ERROR action received?
            if ("com.galrara.ritmo957cubaton.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.galrara.ritmo957cubaton.extra.FROM_URI");
                // Valid item source URI?
                if ((fromUri != null) && (fromUri.length() > 0) && ((isCurrentFileCache) || (currentCache.contains(fromUri)))) {
                    currentCache.setStatus(fromUri, CacheItem.CacheState.ERROR);
                    String errorMessage = intent.getStringExtra("com.galrara.ritmo957cubaton.extra.ERROR_MESSAGE");
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.galrara.ritmo957cubaton.AudioCache.broadcast.ERROR");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The error message is sent under the ERROR_MESSAGE extra, the key that
                        // receivers of this ERROR action read for the message.
                        broadcastIntent.putExtra("com.galrara.ritmo957cubaton.extra.ERROR_MESSAGE", errorMessage);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        // Informs the UI about a generic download error.
                        broadcastError();
                    }
                    // Is the current cache downloading in AudioCacheService's watch?
                    boolean isCurrent = true;
                    if (!isCurrentFileCache) {
                        isCurrent = isPendingDownload(fromUri);
                    }
                    // Release download slot if it was pending.
                    if (isCurrent) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Receiver for the AudioCacheLoader service.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        public AudioCacheLoaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // LOADED action received?
            if ("com.galrara.ritmo957cubaton.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.galrara.ritmo957cubaton.extra.FILENAME");
                // Valid file name?
                if ((fileName != null) && (fileName.length() > 0)) {
                    // Just merge and delete?
                    boolean mergeAndDelete = intent.getBooleanExtra("com.galrara.ritmo957cubaton.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean merged = false;
                        // The file name is not for the current cache?
                        if (fileName.length() > 0 && !fileName.equals(currentFileName)) {
                            AudioCacheMap audioCacheMap = AudioCacheService.getCache(fileName);
                            if (audioCacheMap != null) {
                                merged = true;
                                // Link the current cache map listeners to the new audio cache map.
                                if (audioCacheMap != null) {
                                    audioCacheMap.deleteListener = deleteListener;
                                    audioCacheMap.statusListener = statusListener;
                                    // If there was a current cache map before, merge it into the new cache map.
                                    if ((audioCacheMap != currentCache) && (currentCache != null)) {
                                        // The old current map's items are merged into the
                                        // registered map for fileName, which then becomes the
                                        // current map.
                                        audioCacheMap.merge(currentCache);
                                    }
                                    // Set the cache map.
                                    currentCache = audioCacheMap;
                                    // The merged map is registered under the current file name,
                                    // because it now holds the current cache. Its old key,
                                    // fileName, is dropped a few lines below.
                                    AudioCacheService.registerCache(currentFileName, currentCache);
                                }
                                File audioCacheFile = getFileStreamPath(fileName);
                                // Delete the file in disk.
                                final String filePath = audioCacheFile.getAbsolutePath();
                                if (audioCacheFile.exists()) {
                                    final FileDeleter fileDeleter = new FileDeleter(new FileDeleter.DeleteCallback() {

                                        @Override
                                        public void onDeleteFinished(boolean result) {
                                            // Nothing to do when finished.
                                        }

                                    });
                                    fileDeleter.execute(filePath);
                                }
                                // Flag the cache file as not found, so it is not merged again.
                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName.length() > 0) {
                                    if (audioCacheMaps != null) {
                                        audioCacheMaps.remove(fileName);
                                    }
                                }
                            }
                        }
                        // A merge marks the cache as changed, so the next saveCurrentCache or
                        // ONLY_IF_CHANGED save writes it out.
                        if (merged) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else { // Regular loading.
                        // A regular load result is applied only if its file is still the current
                        // one. A load that finishes after the current file changed is ignored, and
                        // in that case loadingFileName is left set.
                        if (fileName.equals(currentFileName)) {
                            // Can use this cache map for the current file.
                            selectCache(fileName, true);
                            if (fileName.equals(queuedFileName)) {
                                queuedFileName = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            // Clearing loadingFileName lets loadCache start a new load for the
                            // same name. Until then, repeated requests for that name are dropped.
                            loadingFileName = "";//For another load.
                        }
                    }
                }
            } else if ("com.galrara.ritmo957cubaton.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.galrara.ritmo957cubaton.extra.FILENAME");
                // Valid file name?
                if ((fileName != null) && (fileName.equals(loadingFileName))) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";//For another load.
                }
            } else if ("com.galrara.ritmo957cubaton.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.galrara.ritmo957cubaton.extra.FILENAME");
                // Just merge and delete?
                boolean mergeAndDelete = intent.getBooleanExtra("com.galrara.ritmo957cubaton.extra.MERGE_AND_DELETE", false);
                // A missing file during merge-and-delete is not an error to report. It is only
                // remembered, so requestCacheLoad skips the file next time.
                if (mergeAndDelete) {
                    // Remember that the file was not found.
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    // Valid file name?
                    if ((fileName != null) && (fileName.equals(loadingFileName))) {
                        broadcastError();
                        loadingFileName = "";//For another load.
                    }
                }
            } else if ("com.galrara.ritmo957cubaton.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.galrara.ritmo957cubaton.extra.FILENAME");
                // Just merge and delete?
                boolean mergeAndDelete = intent.getBooleanExtra("com.galrara.ritmo957cubaton.extra.MERGE_AND_DELETE", false);
                // Errors during merge-and-delete loads are silent. Only a failure of the load this
                // service is tracking is reported.
                if (!mergeAndDelete) {
                    // Valid file name?
                    if ((fileName != null) && (fileName.equals(loadingFileName))) {
                        broadcastError();
                        loadingFileName = "";//For another load.
                    }
                }
            }
        }
    }

    /**
     * Receiver for the AudioCacheSaver service.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        public AudioCacheSaverReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // SAVED action received?
            if ("com.galrara.ritmo957cubaton.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.galrara.ritmo957cubaton.extra.FILENAME");
                // Valid file name?
                if ((fileName != null) && (fileName.equals(savingFileName))) {
                    // The save time is stamped here, after the save finished, so hasUnsavedChanges
                    // stays true while a save is running.
                    lastSaveTime = System.currentTimeMillis();
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.galrara.ritmo957cubaton.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.galrara.ritmo957cubaton.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    // Clearing savingFileName lets startSaving start another save for the same
                    // name.
                    savingFileName = "";//For another save.
                    // Is there a queued audio cache?
                    if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            // CANCELLED action received?
            if ("com.galrara.ritmo957cubaton.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.galrara.ritmo957cubaton.extra.FILENAME");
                // Valid file name?
                if ((fileName != null) && (fileName.equals(savingFileName))) {
                    broadcastCancelled(fileName);
                    savingFileName = "";//For another save.
                    // Is there a queued audio cache?
                    if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            // ERROR action received?
            if ("com.galrara.ritmo957cubaton.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.galrara.ritmo957cubaton.extra.FILENAME");
                // Valid file name?
                if ((fileName != null) && (fileName.equals(savingFileName))) {
                    broadcastError();
                    savingFileName = "";//For another save.
                    // Is there a queued audio cache?
                    if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }
    
}
