/*
 * Holds a station's ordered tracks, with a cursor into them and the settings that steer how
 * advance and playPrevious move that cursor. PlaylistExpander builds a Playlist from string
 * arrays, downloading each PLAYLIST-typed entry and splitting it into live streams, and build
 * hands out a result only when its state is neither FAILED nor CANCELLED. PlaylistLoader writes
 * every field and track of a Playlist as one JSON object in app-private storage and reads it back;
 * load must run before createPlaylist, which reads the JSON that load parsed. Expander and loader
 * share the LoaderState enum, each keeping it in a volatile field so another thread can set
 * CANCELLED.
 */
package com.galrara.ritmo957cubaton;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A station's list of tracks with its cursor, order and repeat mode. Playlists are built from a
 * station's four track arrays by a PlaylistExpander, and saved to and loaded from a JSON file by a
 * PlaylistLoader.
 */
public class Playlist {

    public enum PlaylistOrder { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Why the cursor moves on: a user's request, or the end of the track that played. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    /** Where the list came from: the station's own arrays, or a user. */
    public enum PlaylistSource { AUTOMATIC, USER }

    /**
     * Created lazily by init and then shared by every shuffled playlist; it stays null until init
     * runs, which is why advance calls init before using it.
     */
    private static Random random;

    public String id = "";
    public String title = "";
    public String folder = "";
    public String ownerClass = "";
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    public int options;
    public int flags;
    public int mode;
    public String extras = "";
    /**
     * Private, so only this class, its expander and its loader can fill it; callers reach tracks
     * through getItem and the index methods.
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * -1 means no track is selected. setCurrentIndex does not range-check, so getCurrentItem
     * returns null for any index outside the list.
     */
    private int currentIndex = -1;

    /** Sets up the random order that shuffled playlists share. */
    public static synchronized void init() {
        // The method is synchronized, so two threads calling it first cannot both create a
        // generator; once one exists, later calls do nothing.
        if (random == null) {
            random = new Random();
        }
    }

    /** True when the station's tracks hold a remote playlist, which only the manager can expand. */
    public static boolean wasExpanded(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        // Stops at the shorter of the two arrays, so a type with no matching file is ignored, and
        // a PLAYLIST entry whose file is empty does not count.
        for (int i = 0; i < types.length && i < files.length; ++i) {
            if (AudioItem.Type.of(types[i]) == AudioItem.Type.PLAYLIST && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean canSelect(int index) {
        return isValidIndex(index);
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getFileName(int index) {
        return isValidIndex(index) ? items.get(index).uri : "";
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Returns the first match, so a later duplicate of a track is never found; -1 when nothing
     * matches.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); ++i) {
            if (AudioItem.areSame(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Compares addresses exactly, case included; the first match wins and -1 means none.
     */
    public int indexOfFile(String uri) {
        for (int i = 0; i < items.size(); ++i) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same station's list, whatever its tracks. */
    public boolean isSameAs(Playlist other) {
        // Compares ids only, so two lists built under the same key count as the same even when
        // their tracks differ.
        return other != null && id.equals(other.id);
    }

    /** The same station's list with the same tracks. */
    public boolean matches(Playlist other) {
        // The size check comes first so the loop below can index other.items without running past
        // its end.
        if (!isSameAs(other) || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); ++i) {
            if (!AudioItem.areSame(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Moves the cursor to the track that plays next; returns false when the list has ended. A
     * track that ends repeats under ONE_TRACK; the list wraps round under ALL_TRACKS.
     */
    public boolean advance(AdvanceReason reason) {
        // An empty list never moves the cursor, whatever the repeat mode.
        if (items.isEmpty()) {
            return false;
        }
        // Only a track that ended repeats: a manual skip under ONE_TRACK still moves on, and with
        // no valid current track the cursor moves as though repeat were off.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // Shuffle picks any index uniformly, the current one included, and always returns true, so
        // a shuffled list never ends; repeat mode matters here only through the ONE_TRACK case
        // above.
        if (order == PlaylistOrder.SHUFFLE) {
            init();
            currentIndex = random.nextInt(items.size());
            return true;
        }
        // From -1 this moves to track 0. With 3 tracks, index 1 becomes 2, while index 2 falls
        // through to the wrap or end check.
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
            return true;
        }
        // When the list ends under OFF, or under ONE_TRACK after a manual skip, the cursor stays
        // on the last track.
        return false;
    }

    /** Moves the cursor back one track, to the last one from the first under ALL_TRACKS. */
    public void playPrevious() {
        // With 3 tracks, index 2 goes to 1; index 0 goes to 2 under ALL_TRACKS and stays at 0
        // otherwise. Index -1 lands on 2 or 0 the same way, and an empty list is left unchanged.
        if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            currentIndex = items.size() - 1;
        } else if (!items.isEmpty()) {
            currentIndex = 0;
        }
    }

    /** Builds playlists from a station's track arrays, fetching the remote playlists among them. */
    public static class PlaylistExpander {
        /**
         * Becomes the built playlist's id, so it decides what isSameAs treats as the same list.
         */
        public String key;
        public String title;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
        public RepeatMode repeat = RepeatMode.OFF;
        public String ownerClass = "";
        public int options;
        public int flags;
        public int mode;
        public String extras = "";
        /**
         * Filled by addTracks and expand and copied by build, so both may run on one expander and
         * their tracks pile up in call order.
         */
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile so that a cancel from another thread is seen by expand's loop between tracks.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        public PlaylistExpander(Context context) {
            // With no key given, the built playlist has no station id, and the app name serves as
            // its title.
            this("", context.getString(R.string.app_name));
        }

        public PlaylistExpander(String key, String title) {
            this.key = key;
            this.title = title;
        }

        /** Adds the station's tracks as they are; a remote playlist stays one track. */
        public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] types = resources.getStringArray(typesResId);
            // Iterates over files; entry reads a missing title, description or type as an empty
            // string, so shorter arrays are tolerated.
            for (int i = 0; i < files.length; ++i) {
                items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), AudioItem.Type.of(entry(types, i))));
            }
            return this;
        }

        /**
         * Adds the station's tracks, replacing each remote playlist (.m3u or .pls) by the streams
         * that it lists. A playlist that can't be fetched makes the expansion fail.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A cancel arriving between tracks stops the loop, and the state then stays CANCELLED
            // rather than turning FINISHED.
            state = PlaylistLoader.LoaderState.RUNNING;
            for (int i = 0; i < files.length && !isCancelled(); ++i) {
                AudioItem.Type type = AudioItem.Type.of(entry(types, i));
                if (type != AudioItem.Type.PLAYLIST) {
                    items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), type));
                    continue;
                }
                try {
                    for (String[] stream : fetchStreams(files[i])) {
                        // A stream with no title of its own takes the station entry's title.
                        String streamTitle = (stream[1] != null) ? stream[1] : entry(titles, i);
                        // Every stream from a remote list is stored as LIVE_STREAM, whatever the
                        // list entry's type was.
                        items.add(new AudioItem(stream[0], streamTitle, entry(descriptions, i), AudioItem.Type.LIVE_STREAM));
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // Tracks added before the failure stay in items, but build returns null in
                    // FAILED state, so they are never handed out.
                    state = PlaylistLoader.LoaderState.FAILED;
                    return this;
                }
            }
            if (!isCancelled()) {
                state = PlaylistLoader.LoaderState.FINISHED;
            }
            return this;
        }

        /** The playlist, or null when the expansion failed or was cancelled. */
        public Playlist build() {
            // Only FAILED and CANCELLED block the build. After addTracks alone the state is still
            // PENDING, and the build goes ahead.
            if (state == PlaylistLoader.LoaderState.FAILED || isCancelled()) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = key;
            playlist.title = title;
            playlist.source = source;
            playlist.order = order;
            playlist.repeatMode = repeat;
            playlist.ownerClass = ownerClass;
            playlist.options = options;
            playlist.flags = flags;
            playlist.mode = mode;
            playlist.extras = extras;
            // Copies the item references into the new playlist's own list, so later additions to
            // the expander do not reach it.
            playlist.items.addAll(items);
            return playlist;
        }

        public void cancel() {
            // Takes effect at expand's next check between tracks; a fetch already under way runs
            // to its end or its timeout first.
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        private static String entry(String[] values, int index) {
            // Guards against null or short arrays, so one missing column does not stop the whole
            // station.
            return (values != null && index < values.length) ? values[index] : "";
        }

        /** The address and title (null when none is given) of each stream in an m3u or pls list. */
        static List<String[]> fetchStreams(String playlistUri) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(playlistUri).openConnection();
            // Both timeouts reuse the stream-info limit, so a slow server fails the fetch with an
            // IOException instead of stalling the expansion.
            connection.setConnectTimeout(StreamInfoTask.TIMEOUT_MILLIS);
            connection.setReadTimeout(StreamInfoTask.TIMEOUT_MILLIS);
            List<String[]> streams = new ArrayList<String[]>();
            // Decodes as UTF-8, whatever charset the server declares.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                String title = null;
                for (String line; (line = reader.readLine()) != null; ) {
                    line = line.trim();
                    // An m3u #EXTINF line holds the title after its first comma, kept for the next
                    // address line; for example, "#EXTINF:-1,Radio" gives "Radio".
                    if (line.startsWith("#EXTINF:") && line.indexOf(',') > 0) {
                        title = line.substring(line.indexOf(',') + 1).trim();
                    } else if (line.matches("(?i)file\\d+=.*")) {
                        streams.add(new String[] { line.substring(line.indexOf('=') + 1).trim(), null });
                    } else if (line.matches("(?i)title\\d+=.*") && !streams.isEmpty()) {
                        streams.get(streams.size() - 1)[1] = line.substring(line.indexOf('=') + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#") && !line.startsWith("[") && !line.matches("\\w+=.*")) {
                        streams.add(new String[] { line, title });
                        title = null;
                    }
                }
            } finally {
                connection.disconnect();
            }
            // A list with no usable line fails like an unreachable one, so expand marks the whole
            // expansion FAILED.
            if (streams.isEmpty()) {
                throw new IOException("No stream in " + playlistUri);
            }
            return streams;
        }
    }

    /** Saves a playlist to a JSON file in the app's files, and loads it back. */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Setting this to CANCELLED during load keeps load from reaching FINISHED.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded file was saved, in milliseconds since the epoch. */
        public long timestamp;
        /**
         * Set only by the one-argument constructor and read only by save.
         */
        private Playlist playlist;
        /**
         * Parsed by load and read by createPlaylist; null until a load succeeds.
         */
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        /** Reads the file; a missing one throws FileNotFoundException, a malformed one IOException. */
        public void load(Context context, String fileName) throws IOException {
            state = LoaderState.RUNNING;
            try {
                json = new JSONObject(readFile(context, fileName));
                // A file without a timestamp counts as malformed, because getLong throws.
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                // FAILED is set before the throw so that code polling state sees the failure as
                // well as the caller.
                throw new IOException(e);
            }
            if (!isCancelled()) {
                state = LoaderState.FINISHED;
            }
        }

        /** The text of a file in the app's files; a missing one throws FileNotFoundException. */
        static String readFile(Context context, String fileName) throws IOException {
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(fileName)) {
                byte[] buffer = new byte[8192];
                // Reads in 8 KB chunks until read reports the end of the file.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    text.write(buffer, 0, n);
                }
            }
            // Decodes once, at the end, so a multi-byte character split across two chunks is not
            // broken.
            return text.toString("UTF-8");
        }

        /** The playlist of the file that load read. */
        public Playlist createPlaylist(Context context) throws IOException {
            try {
                Playlist loaded = new Playlist();
                // Every key is required: a missing one makes getString or getInt throw, and the
                // call fails rather than giving a partial playlist.
                loaded.id = json.getString("id");
                loaded.title = json.getString("title");
                loaded.folder = json.getString("folder");
                loaded.ownerClass = json.getString("ownerClass");
                // valueOf throws IllegalArgumentException on a name matching no constant; the
                // catch below turns that into an IOException as well.
                loaded.source = PlaylistSource.valueOf(json.getString("source"));
                loaded.order = PlaylistOrder.valueOf(json.getString("order"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.options = json.getInt("options");
                loaded.flags = json.getInt("flags");
                loaded.mode = json.getInt("mode");
                loaded.extras = json.getString("extras");
                // The saved cursor is restored as it is, without being checked against the number
                // of tracks.
                loaded.currentIndex = json.getInt("currentIndex");
                JSONArray tracks = json.getJSONArray("items");
                for (int i = 0; i < tracks.length(); ++i) {
                    JSONObject track = tracks.getJSONObject(i);
                    loaded.items.add(new AudioItem(track.getString("uri"), track.getString("title"),
                            track.getString("description"), AudioItem.Type.valueOf(track.getString("type"))));
                }
                return loaded;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
        }

        /** Writes the loader's playlist, stamped with the time of saving. */
        public void save(Context context, String fileName) throws IOException {
            state = LoaderState.RUNNING;
            try {
                JSONObject out = new JSONObject();
                // load reads this back into the loader's timestamp field.
                out.put("timestamp", System.currentTimeMillis());
                out.put("id", playlist.id);
                out.put("title", playlist.title);
                out.put("folder", playlist.folder);
                out.put("ownerClass", playlist.ownerClass);
                out.put("source", playlist.source.name());
                out.put("order", playlist.order.name());
                out.put("repeatMode", playlist.repeatMode.name());
                out.put("options", playlist.options);
                out.put("flags", playlist.flags);
                out.put("mode", playlist.mode);
                out.put("extras", playlist.extras);
                // Saving the cursor lets a reloaded list resume at the same track.
                out.put("currentIndex", playlist.currentIndex);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name()));
                }
                out.put("items", tracks);
                // MODE_PRIVATE replaces any earlier file of this name. The JSON is built in full
                // before the file is opened, so a JSONException leaves the old file as it was.
                try (OutputStream file = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                    file.write(out.toString().getBytes(StandardCharsets.UTF_8));
                }
                state = LoaderState.FINISHED;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
        }
    }
}
