/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. A LOAD reads a stored playlist with
 * Playlist.PlaylistLoader, accepts it only if it is young enough, and keeps it in the static
 * loadedPlaylist. An EXPAND builds a new playlist from that one plus four string-array resources
 * and may save it. A SAVE writes loadedPlaylist to a file. Each step records a PlaylistStatus both
 * in a field and in private shared preferences, which the static is...() helpers read; a CANCEL
 * intent is acted on in onStartCommand so it can flag the loader or expander already running.
 */
package com.galrara.ritmo957cubaton;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio222232_PlaylistManager extends IntentService {

   /**
    * Action strings and extra keys shared with callers; the broadcast actions below are what
    * receivers registered with LocalBroadcastManager listen for.
    */
   public final static String ACTION_PREFIX = "com.galrara.ritmo957cubaton.Radio222232.PlaylistManager.";
   public final static String EXTRA_PREFIX = "com.galrara.ritmo957cubaton.PlaylistManager.extra.";
   public final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
   public final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
   public final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
   public final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
   public final static String FILENAME = EXTRA_PREFIX + "FILENAME";
   public final static String MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
   public final static String PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
   public final static String STATUS = EXTRA_PREFIX + "STATUS";
   public final static String FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
   public final static String TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
   public final static String DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
   public final static String TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
   public final static String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
   public final static String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
   public final static String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
   public final static String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
   public final static String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
   public final static String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
   public final static String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

   /**
    * Preferences file and key where setStatus stores the current status by enum name, so
    * readStatus can report it without a service instance.
    */
   private final static String PREFERENCES_NAME = "com.galrara.ritmo957cubaton.Radio222232.PlaylistManager";
   private final static String STATUS_KEY = "STATUS";

   /**
    * Static so the last loaded or expanded playlist outlives this service instance; it is set by a
    * successful LOAD or EXPAND and by setLoadedPlaylist, and read by EXPAND, SAVE and
    * getLoadedPlaylist.
    */
   private static Playlist loadedPlaylist = null;
   /**
    * Volatile because onStartCommand on the main thread marks these cancelled while onHandleIntent
    * uses them on the worker thread.
    */
   private volatile Playlist.PlaylistLoader store;
   private volatile Playlist.PlaylistExpander expander;
   private volatile boolean cancelled;
   /**
    * In-memory copy of the stored status; broadcastError and the not-loaded broadcast send its
    * name.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   private LocalBroadcastManager broadcastManager;

   public Radio222232_PlaylistManager() {
      super("Radio222232_PlaylistManager");
   }

   /**
    * Builds a LOAD intent with a maximum age of 0, which loadPlaylist treats as no age limit,
    * unlike the default used when the extra is absent.
    */
   static Intent newLoadIntent(Context context, String filename) {
      Intent ret = new Intent(ACTION_LOAD, null, context, Radio222232_PlaylistManager.class);
      ret.putExtra(FILENAME, filename);
      ret.putExtra(MAX_AGE_MILLISECS, 0L);
      return ret;
   }

   /**
    * Returns the playlist only when the loader finished without cancel or failure and the data is
    * fresh enough; otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING, or
    * with the status left at LOADING when the loader was cancelled.
    */
   private Playlist loadPlaylist(String playlistFilename, long maxAgeMilliSeconds) {
      Playlist ret = null;

      store = new Playlist.PlaylistLoader();
      if (store != null) {
         try {
            // now is taken before load, so the time spent loading does not count toward the age.
            long now = System.currentTimeMillis();

            store.load(this, playlistFilename);

            if (!store.isCancelled() && !store.isFailed()) {
               // Age is measured from the stored timestamp. Example: a limit of 86,400,000 ms and
               // a timestamp 7,200,000 ms before now gives an age of 7,200,000, which passes; a
               // timestamp after now gives a negative age and is STALE unless the limit is 0 or
               // less.
               long age = now - store.timestamp;
               if (maxAgeMilliSeconds <= 0L || (age >= 0L && age <= maxAgeMilliSeconds)) {
                  ret = store.createPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);
                  // The audio service gets the playlist as soon as it is accepted, before
                  // onHandleIntent sends the LOADED broadcast.
                  AudioService.onPlaylistLoaded(ret);
               } else {
                  setStatus(PlaylistStatus.STALE);
               }
            } else if (store.isFailed()) {
               setStatus(PlaylistStatus.ERROR_LOADING);
            }
         } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return ret;
   }

   /**
    * Maps the stored name back to the enum; the result is UNKNOWN when the key has never been
    * written.
    */
   static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
      PlaylistStatus ret = PlaylistStatus.UNKNOWN;
      SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

      if (sharedPreferences != null && sharedPreferences.contains(STATUS_KEY)) {
         ret = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
      }

      return ret;
   }

   public static String getActionPrefix() {
      return ACTION_PREFIX;
   }

   static void setLoadedPlaylist(Playlist playlist) {
      loadedPlaylist = playlist;
   }

   /**
    * A null playlist or a null or empty filename skips saving and falls through to ERROR_SAVING
    * with an error broadcast, as does an IOException; only a completed save returns early after
    * the SAVED broadcast.
    */
   private void savePlaylist(Playlist playlist, String playlistFilename) {
      if (playlist != null && playlistFilename != null && !"".equals(playlistFilename)) {
         setStatus(PlaylistStatus.SAVING);
         store = new Playlist.PlaylistLoader(playlist);
         if (store == null) {
            return;
         }
         try {
            store.save(this, playlistFilename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(playlistFilename);
            return;
         } catch (IOException e) {
            e.printStackTrace();
         }
      }
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(playlistFilename, /* id */ null);
   }

   /**
    * Updates the field and commits to preferences synchronously, so readStatus called from another
    * component sees the new value once this returns.
    */
   private void setStatus(PlaylistStatus status) {
      this.status = status;
      putStatus(STATUS_KEY, status);
   }

   private void broadcastPlaylistSaved(String filename) {
      Intent intent = new Intent();

      intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(FILENAME, filename);
      broadcastManager.sendBroadcast(intent);
   }

   private void putStatus(String id, PlaylistStatus status) {
      SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();

         if (editor != null) {
            editor.putString(id, status.name());
            editor.commit();
         }
      }
   }

   /**
    * STATUS carries the current status name so receivers can tell which operation failed; the
    * filename and id are added only when known.
    */
   private void broadcastError(String filename, String playlistId) {
      Intent intent = new Intent();

      intent.setAction(BROADCAST_ACTION_ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(STATUS, status.name());
      if (filename != null) {
         intent.putExtra(FILENAME, filename);
      }
      if (playlistId != null) {
         intent.putExtra(PLAYLIST_ID, playlistId);
      }
      broadcastManager.sendBroadcast(intent);
   }

   static Playlist getLoadedPlaylist() {
      return loadedPlaylist;
   }

   /**
    * These helpers read only the stored status, so they work from any ContextWrapper without a
    * running service.
    */
   static boolean isExpanding(ContextWrapper contextWrapper) {
      return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
   }

   static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
      PlaylistStatus status = readStatus(contextWrapper);
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }

   static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
      PlaylistStatus status = readStatus(contextWrapper);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      // Every send path uses this manager, and onCreate runs before any intent is handled, so it
      // is set before onHandleIntent needs it.
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // A loader in the middle of a save is left running; otherwise pending or running load and
      // expand work is flagged cancelled when the service goes away.
      if (status != PlaylistStatus.SAVING && store != null) {
         if (store.isPending() || store.isRunning()) {
            store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }
      }

      if (expander != null) {
         if (expander.isPending() || expander.isRunning()) {
            expander.cancel();
         }
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      Resources res;

      if (intent != null) {
         final String action = intent.getAction();

         if (ACTION_LOAD.equals(action)) {
            // LOADING is stored before the filename is validated, so isLoadingOrExpanding reports
            // true while the request runs.
            setStatus(PlaylistStatus.LOADING);
            final String playlistFilename = intent.getStringExtra(FILENAME);
            // A missing extra falls back to this limit, while newLoadIntent passes 0 to disable
            // it.
            final long maxAgeMilliSeconds = intent.getLongExtra(MAX_AGE_MILLISECS, 86400000L); // 24 hours
            Playlist playlist = null;

            if (playlistFilename == null || "".equals(playlistFilename)) {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(playlistFilename, /* id */ null);
            } else {
               playlist = loadPlaylist(playlistFilename, maxAgeMilliSeconds);
               // Cancellation is checked after the load returns, so a cancelled load reports
               // CANCELLED_LOADING even if a playlist came back.
               if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(playlistFilename, /* id */ null);
               } else if (playlist != null) {
                  if (playlist != null) {
                     Intent responseIntent = new Intent();

                     responseIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                     responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     // loadedPlaylist is replaced only on success, so a failed load keeps the
                     // previous playlist available to EXPAND and SAVE.
                     loadedPlaylist = playlist;
                     responseIntent.putExtra(FILENAME, playlistFilename);
                     responseIntent.putExtra(PLAYLIST_ID, playlist.id);
                     broadcastManager.sendBroadcast(responseIntent);
                  }
               } else {
                  Intent responseIntent = new Intent();

                  // Covers STALE, NOT_FOUND and ERROR_LOADING; the STATUS extra tells receivers
                  // which one applies.
                  responseIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                  responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  responseIntent.putExtra(STATUS, status.name());
                  responseIntent.putExtra(FILENAME, playlistFilename);
                  broadcastManager.sendBroadcast(responseIntent);
               }
            }
         } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            if (loadedPlaylist == null) {
               // No playlist was loaded to expand.
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(/* filename */ null, /* id */ null);
            } else {
               String id = loadedPlaylist.id;
               // Each resource id defaults to 0, and Resources.getStringArray throws
               // Resources.NotFoundException for an id that does not exist, so callers must supply
               // all four.
               final int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
               final int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
               final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
               final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
               final String playlistFilename = intent.getStringExtra(FILENAME);
               // Saving is requested only when SAVE_AFTER_EXPANDING is true and the filename is
               // not empty; a null filename still passes this test, and savePlaylist then reports
               // ERROR_SAVING.
               final boolean saveAfterExpanding = !"".equals(playlistFilename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
               Playlist playlist = null;

               if (cancelled) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(/* filename */ null, id);
                  return;
               } else if (loadedPlaylist != null && (res = getResources()) != null) {
                  // The expander starts from the loaded playlist's id and title and copies its
                  // extras, options, flags and mode, so the expanded playlist keeps those
                  // settings.
                  expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
                  if (expander != null) {
                     String[] files = res.getStringArray(filesResId);
                     String[] titles = res.getStringArray(titlesResId);
                     String[] descriptions = res.getStringArray(descriptionsResId);
                     String[] trackTypes = res.getStringArray(trackTypesResId);

                     expander.extras = loadedPlaylist.extras;
                     expander.options = loadedPlaylist.options;
                     expander.flags = loadedPlaylist.flags;
                     expander.mode = loadedPlaylist.mode;

                     playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                  }
               }

               // A cancel that arrived during expansion takes precedence over a playlist that was
               // built.
               if (expander != null && expander.isCancelled()) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(/* filename */ null, id);
               } else if (playlist != null) {
                  setStatus(PlaylistStatus.EXPANDED);
                  // The audio service is told of the expanded playlist, which replaces
                  // loadedPlaylist only below.
                  AudioService.onPlaylistExpanded(playlist);

                  if (playlist != null) {
                     Intent responseIntent = new Intent();

                     responseIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                     responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     loadedPlaylist = playlist;
                     responseIntent.putExtra(PLAYLIST_ID, playlist.id);
                     broadcastManager.sendBroadcast(responseIntent);
                  }

                  // Saving runs after the EXPANDED broadcast, so receivers see EXPANDED and then
                  // SAVED or ERROR_SAVING, and the stored status ends as the outcome of the save.
                  if (saveAfterExpanding) {
                     savePlaylist(playlist, playlistFilename);
                  }
               } else {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(/* filename */ null, id);
               }
            }
         } else if (ACTION_SAVE.equals(action)) {
            // The status is SAVING before the filename is checked; a null loadedPlaylist or an
            // empty filename ends in ERROR_SAVING with an error broadcast.
            setStatus(PlaylistStatus.SAVING);
            final String playlistFilename = intent.getStringExtra(FILENAME);
            savePlaylist(loadedPlaylist, playlistFilename);
         } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand().
         }
      }
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      if (intent != null) {
         final String action = intent.getAction();

         if (ACTION_CANCEL.equals(action)) {
            cancelled = true;
            if (store != null) {
               store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
               expander.cancel();
            }
            stopSelf();
         }
      }
      return super.onStartCommand(intent, flags, startId);
   }

}
