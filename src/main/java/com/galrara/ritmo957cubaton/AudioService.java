/*
 * Owns one MediaPlayer at a time and drives it through Stopped, Preparing, Playing and Paused
 * while it works through the current playlist. When a start command names a playlist other than
 * the one held, the service records it as pending and fires the caller's load PendingIntent. The
 * static onPlaylistLoaded hook later reaches the service through instance, sets that playlist and
 * plays it on the main thread. Each state change is mirrored into the playlist and broadcast
 * locally, a repeating runnable broadcasts the position every second while playing, and remote
 * tracks play from a finished copy in the stations' audio cache when one exists.
 */
package com.galrara.ritmo957cubaton;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a station's playlist with the device's media player. Stations bind to it to read its
 * state and start it with PLAY, PAUSE, STOP, PREV and NEXT intents; it answers with local
 * broadcasts of its state, position, now playing text and errors.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * play moves to Preparing, onPrepared to Playing, pause and resume switch between Playing and
     * Paused, and stopPlayback or an error returns to Stopped.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    static final String ACTION_PREFIX = "com.galrara.ritmo957cubaton.audio.action.";
    static final String EXTRA_PREFIX = "com.galrara.ritmo957cubaton.extra.";
    static final String BROADCAST_PREFIX = "com.galrara.ritmo957cubaton.broadcast.";
    static final long POSITION_INTERVAL_MILLIS = 1000;
    /** The audio cache file that the stations make current. */
    static final String AUDIO_CACHE_FILE = "audio_cache.dat";

    /** The running service, told by the playlist managers of the playlists they load. */
    private static AudioService instance;

    /**
     * Sent with every state broadcast; a start command without the extra keeps the previous value.
     */
    public int playerType;
    private Playlist playlist;
    private boolean autoStart;
    private PlaybackState state = PlaybackState.Stopped;
    private MediaPlayer player;
    private String pendingPlaylistId;
    /**
     * -1 means no particular track, so play keeps the playlist's current index.
     */
    private int pendingTrackIndex = -1;
    private LocalBroadcastManager broadcastManager;
    /**
     * Tied to the main looper, so position updates and the runnables posted by onPlaylistLoaded
     * run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // The runnable reschedules itself only while Playing, so pausing or stopping ends the
            // loop at its next run; releasePlayer also removes it.
            if (state == PlaybackState.Playing) {
                Intent intent = broadcast("POSITION_CHANGED");
                intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", getPosition());
                broadcastManager.sendBroadcast(intent);
                handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Lets the static onPlaylistLoaded reach the running service.
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public void onDestroy() {
        stopPlayback();
        // Cleared only if it still points to this service.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or one without an action does nothing.
        String action = (intent != null) ? intent.getAction() : null;
        if (action == null) {
            return START_NOT_STICKY;
        }
        playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
        if (action.equals(getPlayAction())) {
            int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
            // A later request overwrites the pending id and index, so only the last request is
            // played once its playlist loads.
            if (playlistId != null && (playlist == null || !playlist.id.equals(playlistId))) {
                // The playlist is not here yet: its manager loads it and onPlaylistLoaded plays it.
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                sendLoadIntent((PendingIntent) intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT"));
            } else if (state == PlaybackState.Paused && (index == -1 || index == playlist.getCurrentIndex())) {
                // Paused with no track named (-1), or with the current one, continues from the
                // paused position instead of preparing the track again.
                resume();
            } else {
                // Every other case, including Stopped, Playing and Preparing, prepares the
                // requested track from its start; with no playlist, play returns at once.
                play(index);
            }
        } else if (action.equals(getPauseAction())) {
            pause();
        } else if (action.equals(getStopAction())) {
            stopPlayback();
        } else if (action.equals(getPrevAction())) {
            if (playlist != null) {
                // PREV restarts playback at whatever index playPrevious leaves, while NEXT plays
                // only when advance reports a next track.
                playlist.playPrevious();
                play(playlist.getCurrentIndex());
            }
        } else if (action.equals(getNextAction())) {
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * With a null or cancelled intent the playlist stays pending, so nothing plays until a
     * matching onPlaylistLoaded arrives.
     */
    private static void sendLoadIntent(PendingIntent loadIntent) {
        if (loadIntent != null) {
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        }
    }

    /** Called by a playlist manager, on its worker thread, when it has loaded a playlist. */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // instance is read once, so the posted runnable works on the service that was running at
        // call time.
        final AudioService service = instance;
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // A playlist whose id is not pending is ignored, and equals(null) is false
                    // when nothing is pending; the id is cleared first, so a second load of the
                    // same playlist does not restart it.
                    if (loaded.id.equals(service.pendingPlaylistId)) {
                        service.pendingPlaylistId = null;
                        service.setPlaylist(loaded);
                        service.play(service.pendingTrackIndex);
                    }
                }
            });
        }
    }

    /** Called by a playlist manager, on its worker thread, when it has expanded a playlist. */
    public static void onPlaylistExpanded(Playlist expanded) {
        // An expanded playlist takes the same path, so it plays only while its id is still
        // pending.
        onPlaylistLoaded(expanded);
    }

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getPrevAction() {
        return ACTION_PREFIX + "PREV";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Hands the service a playlist; with auto start on, its current track starts playing. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // The new playlist gets the current state at once, because setState updates only the
            // playlist held at that time.
            playlist.playerState = state;
            // Auto start plays only from Stopped, so a playlist handed over while something
            // prepares or plays does not interrupt it.
            if (autoStart && state == PlaybackState.Stopped) {
                play(playlist.getCurrentIndex());
            }
        }
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.PlaylistOrder getPlaylistOrder() {
        return (playlist != null) ? playlist.order : Playlist.PlaylistOrder.SEQUENTIAL;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPreparing() {
        return state == PlaybackState.Preparing;
    }

    public boolean isActive() {
        return state != PlaybackState.Stopped;
    }

    /** Whether a live stream is what plays. */
    public boolean isStreaming() {
        AudioItem item = getCurrentItem();
        return isPlaying() && item != null && item.type.isLiveStream();
    }

    public AudioItem getCurrentItem() {
        return (playlist != null) ? playlist.getCurrentItem() : null;
    }

    public String getCurrentTitle() {
        AudioItem item = getCurrentItem();
        if (item == null) {
            return "";
        }
        // An item with an empty title shows its address instead.
        return (item.title.length() > 0) ? item.title : item.uri;
    }

    /** The position in milliseconds, or -1 while nothing is prepared. */
    public int getPosition() {
        // Only Playing and Paused report a position; Preparing and Stopped give -1.
        if (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)) {
            return player.getCurrentPosition();
        }
        return -1;
    }

    /** Starts the current track again from its beginning. */
    public void resetPlayback() {
        if (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)) {
            player.seekTo(0);
        }
    }

    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // When isValidIndex rejects the index, the current index is kept, raised to 0 if it is
        // negative.
        playlist.setCurrentIndex(playlist.isValidIndex(index) ? index : Math.max(0, playlist.getCurrentIndex()));
        AudioItem item = playlist.getCurrentItem();
        // The old player is released and the position loop cancelled before a new player is made,
        // so at most one player exists.
        releasePlayer();
        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build());
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Asset tracks are opened under the playlist's folder when it has one; for
                // example, folder music and uri a.mp3 open music/a.mp3.
                String folder = playlist.folder;
                String file = (folder != null && folder.length() > 0) ? folder + "/" + item.uri : item.uri;
                // try-with-resources closes the asset descriptor as soon as the data source is
                // set.
                try (AssetFileDescriptor asset = getAssets().openFd(file)) {
                    player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                }
            } else {
                player.setDataSource(cachedCopy(item));
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return;
        }
        broadcastManager.sendBroadcast(broadcast("TRACK_CHANGED"));
        setState(PlaybackState.Preparing);
    }

    /** The complete downloaded copy of the track in the stations' audio cache, else its address. */
    private static String cachedCopy(AudioItem item) {
        // Only the cache registered under AUDIO_CACHE_FILE is consulted, and only a finished item
        // whose file still exists is used; otherwise the track streams from its address.
        AudioCacheMap cache = AudioCacheService.getCache(AUDIO_CACHE_FILE);
        if (cache != null && cache.isCached(item.uri) && new File(cache.getPath(item.uri)).exists()) {
            return cache.getPath(item.uri);
        }
        return item.uri;
    }

    private void pause() {
        // A pause in any other state is ignored.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void resume() {
        // onPrepared also calls this to start a freshly prepared player; the first position
        // broadcast comes one interval later.
        player.start();
        setState(PlaybackState.Playing);
        handler.postDelayed(positionUpdater, POSITION_INTERVAL_MILLIS);
    }

    public void stopPlayback() {
        releasePlayer();
        // No STATE_CHANGED is broadcast when playback is already stopped.
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
    }

    private void releasePlayer() {
        handler.removeCallbacks(positionUpdater);
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        resume();
        Intent intent = broadcast("NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getCurrentTitle());
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // When advance reports no next track after one ends, playback stops.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
            play(playlist.getCurrentIndex());
        } else {
            stopPlayback();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // The ERROR broadcast goes out after the Stopped state broadcast, and returning true marks
        // the error handled, so MediaPlayer does not also call onCompletion.
        Intent intent = broadcast("ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.error_playing_track, getCurrentTitle()));
        stopPlayback();
        broadcastManager.sendBroadcast(intent);
        return true;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = broadcast("STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent broadcast(String name) {
        // Every broadcast carries the DEFAULT category, so a receiver's filter must list that
        // category to match.
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
