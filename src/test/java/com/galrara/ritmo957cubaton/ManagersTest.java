/*
 * Tests the per-station playlist manager services by sending them intents and recording the
 * broadcasts they answer with. drive runs one fixed sequence for a manager: it makes AudioService
 * wait for a playlist id, then sends an expand that also saves, then a load into a cleared current
 * list, then a save without a file name, then a cancel before a load and a cancel before an
 * expand. Static setters and getters on each manager expose its current playlist between steps.
 * Most managers are reached by reflection, because they name these members differently. Every
 * drive call registers its own receiver, and that receiver's filter matches only its manager's
 * prefix.
 */
package com.galrara.ritmo957cubaton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * The playlist services whose station screens are not in the source, driven through the intents
 * they answer: expand (then save), load, save and cancel, with the broadcasts they send back.
 */
@RunWith(RobolectricTestRunner.class)
public class ManagersTest {
    /**
     * Extra keys, including the STATUS read from answers, share this one prefix across all
     * managers.
     */
    private static final String EXTRA = "com.galrara.ritmo957cubaton.PlaylistManager.extra.";

    private final Context app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    /**
     * Each answer is the action with the manager's prefix removed, a space, and the STATUS extra,
     * e.g. "broadcast.ERROR ERROR_SAVING".
     */
    private final List<String> answers = new ArrayList<>();

    /** Delivers one intent to the manager and returns the broadcast actions it answered with. */
    private List<String> ask(Intent request) {
        // Cleared first, so only this request's answers are returned.
        answers.clear();
        host.deliver(request);
        // Local broadcasts are delivered from the main looper, so it is idled after the service
        // has handled the intent.
        shadowOf(Looper.getMainLooper()).idle();
        // A copy, so the next ask's clear does not empty a list a caller still holds.
        return new ArrayList<>(answers);
    }

    /** Asks the manager to expand its list from Radio222205's tracks and save it. */
    private Intent expandIntent(Class<? extends Service> manager, String prefix) {
        Intent expand = new Intent(prefix + "action.EXPAND", null, app, manager);
        expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Radio222205_track_files);
        expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio222205_track_titles);
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio222205_track_descriptions);
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio222205_track_types);
        expand.putExtra(EXTRA + "FILENAME", "managed.json");
        // Saving after the expand makes the manager answer twice: first PLAYLIST_EXPANDED, then
        // PLAYLIST_SAVED.
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return expand;
    }

    /**
     * Runs the full request sequence against one manager, given its class, its action prefix, its
     * current-playlist accessors and its load intent.
     */
    private void drive(Class<? extends Service> manager, String prefix, Consumer<Playlist> setCurrent,
            Supplier<Playlist> getCurrent, Intent load) {
        IntentFilter filter = new IntentFilter();
        for (String answer : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
            filter.addAction(prefix + "broadcast." + answer);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent.getAction().substring(prefix.length()) + " " + intent.getStringExtra(EXTRA + "STATUS"));
            }
        }, filter);

        String id = prefix + "radio_playlist";
        // The current list has only an id and a title, so the expand fills it from Radio222205's
        // track arrays.
        setCurrent.accept(new Playlist.PlaylistExpander(id, "Radio").build());
        // AudioService waits for this list, as after a play request that its manager answers.
        host.deliver(new Intent(AudioService.ACTION_PREFIX + "PLAY", null, app, AudioService.class)
                .putExtra(AudioService.EXTRA_PREFIX + "PLAYLIST_ID", id));
        Intent expand = expandIntent(manager, prefix);
        List<String> expanded = ask(expand);
        assertTrue(expanded.toString(), expanded.get(0).startsWith("broadcast.PLAYLIST_EXPANDED"));
        assertTrue(expanded.toString(), expanded.get(1).startsWith("broadcast.PLAYLIST_SAVED"));
        // Index 1 is the second track, so this checks that titles come from the titles array.
        assertEquals("Radio 222205 jingle", getCurrent.get().getItem(1).title);
        // Lets AudioService take the expanded list it was waiting for; the list has two items.
        host.run();
        assertEquals(2, host.service(AudioService.class).getPlaylist().size());

        // Cleared, so the load must be what fills the current list again.
        setCurrent.accept(null);
        assertTrue(ask(load).get(0).startsWith("broadcast.PLAYLIST_LOADED"));
        assertEquals(2, getCurrent.get().size());

        Intent save = new Intent(prefix + "action.SAVE", null, app, manager);
        // A save that names no file is expected to answer only with ERROR_SAVING.
        assertEquals("broadcast.ERROR ERROR_SAVING", ask(save).get(0));

        // A cancel sent while idle still affects the next request: the load that follows answers
        // CANCELLED_LOADING.
        ask(new Intent(prefix + "action.CANCEL", null, app, manager));
        List<String> afterCancel = ask(load);
        assertTrue(afterCancel.toString(), afterCancel.get(0).startsWith("broadcast.ERROR CANCELLED_LOADING"));
        ask(new Intent(prefix + "action.CANCEL", null, app, manager));
        // An expand after a cancel answers just once, with CANCELLED_EXPANDING, and does not save.
        assertEquals(Arrays.asList("broadcast.ERROR CANCELLED_EXPANDING"), ask(expand));
    }

    @Test
    public void radio222212Manager() {
        drive(Radio222212_PlaylistManager.class, Radio222212_PlaylistManager.getActionPrefix(),
                Radio222212_PlaylistManager::setCurrentPlaylist, Radio222212_PlaylistManager::getCurrentPlaylist,
                Radio222212_PlaylistManager.createLoadIntent(app, "managed.json"));
    }

    @Test
    public void radio222221Manager() {
        drive(Radio222221_PlaylistManager.class, Radio222221_PlaylistManager.getActionPrefix(),
                Radio222221_PlaylistManager::setCurrentPlaylist, Radio222221_PlaylistManager::getCurrentPlaylist,
                Radio222221_PlaylistManager.createLoadIntent(app, "managed.json"));
    }

    @Test
    public void radio222224Manager() {
        // This manager names its prefix getter getPrefix, not getActionPrefix.
        drive(Radio222224_PlaylistManager.class, Radio222224_PlaylistManager.getPrefix(),
                Radio222224_PlaylistManager::setCurrentPlaylist, Radio222224_PlaylistManager::getCurrentPlaylist,
                Radio222224_PlaylistManager.createLoadIntent(app, "managed.json"));
    }

    /** Radio222214 hands its manager a list in the order it plays; the expanded list keeps it. */
    @Test
    public void radio222214ExpandingKeepsTheListsOrder() {
        Playlist shuffled = new Playlist.PlaylistExpander("Radio222214/radio_playlist_16", "Radio 222214").build();
        // Shuffle order is set before the expand, so the test can check that the expanded list
        // still has it.
        shuffled.order = Playlist.PlaylistOrder.SHUFFLE;
        Radio222214_PlaylistManager.setLoadedPlaylist(shuffled);
        host.deliver(expandIntent(Radio222214_PlaylistManager.class, "com.galrara.ritmo957cubaton.Radio222214.PlaylistManager."));
        assertEquals(2, Radio222214_PlaylistManager.getLoadedPlaylist().size());
        assertEquals(Playlist.PlaylistOrder.SHUFFLE, Radio222214_PlaylistManager.getLoadedPlaylist().order);
        // Deletes the file the expand saved, so later tests start without it.
        app.deleteFile("managed.json");
    }

    /** Finds a manager's static member by its form, as each manager names it in its own way. */
    private static java.lang.reflect.Method find(Class<?> manager, Class<?> returns, Class<?>... params) {
        // Returns the first static method, in getDeclaredMethods order, whose return type and
        // exact parameter types match. Synthetic methods, such as lambda bodies, are skipped.
        for (java.lang.reflect.Method method : manager.getDeclaredMethods()) {
            if (java.lang.reflect.Modifier.isStatic(method.getModifiers()) && method.getReturnType() == returns
                    && java.util.Arrays.equals(method.getParameterTypes(), params) && !method.isSynthetic()) {
                // Lets private members be invoked as well.
                method.setAccessible(true);
                return method;
            }
        }
        throw new AssertionError(manager.getSimpleName() + " has no static " + returns.getSimpleName());
    }

    /** Every station's own manager, driven the same way through its own static members. */
    @Test
    public void everyStationsManagerAnswersItsIntents() throws Exception {
        // Station ids whose manager class and action prefix both follow the RadioNNNNNN pattern
        // used below.
        for (String name : new String[] { "222203", "222204", "222205", "222206", "222207", "222208", "222210", "222211",
                "222213", "222214", "222215", "222216", "222217", "222218", "222219", "222220", "222222", "222223",
                "222225", "222226", "222227", "222228", "222229", "222230", "222231", "222232", "222233", "222234",
                "222235", "222236", "222237", "222238", "227552", "242338", "265090" }) {
            Class<? extends Service> manager = Class.forName("com.galrara.ritmo957cubaton.Radio" + name + "_PlaylistManager")
                    .asSubclass(Service.class);
            // The setter takes a Playlist and returns void. The getter takes no parameters and
            // returns a Playlist.
            java.lang.reflect.Method set = find(manager, void.class, Playlist.class);
            java.lang.reflect.Method get = find(manager, Playlist.class);
            // The load factory takes a Context and a file name and returns the load Intent.
            Intent load = (Intent) find(manager, Intent.class, Context.class, String.class).invoke(null, app, "managed.json");
            String prefix = "com.galrara.ritmo957cubaton.Radio" + name + ".PlaylistManager.";
            try {
                // Wraps each reflective call, so drive can use it as a Consumer or a Supplier.
                drive(manager, prefix, playlist -> {
                    try {
                        set.invoke(null, playlist);
                    } catch (ReflectiveOperationException e) {
                        throw new AssertionError(e);
                    }
                }, () -> {
                    try {
                        return (Playlist) get.invoke(null);
                    } catch (ReflectiveOperationException e) {
                        throw new AssertionError(e);
                    }
                }, load);
            } catch (AssertionError | RuntimeException e) {
                // Adds the manager's name to the failure, so a loop over many stations shows which
                // one broke.
                throw new AssertionError(manager.getSimpleName() + ": " + e, e);
            }
            // Removes the saved list, so the next manager's load cannot read this one's file.
            app.deleteFile("managed.json");
        }
    }
}
