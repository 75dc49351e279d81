/*
 * Robolectric tests of the playlist manager service, driven only through intents. Commands are
 * actions under the manager's prefix, with extras under the PlaylistManager.extra prefix. Results
 * come back as local broadcasts whose STATUS extra is checked. setUp makes a fresh Platform
 * listening for the five status actions and clears the static current playlist, which every test
 * reads. The tests cover expand-then-save with a reload, the reasons a load is refused, errors
 * when no playlist is set, and cancelling queued work.
 */
package com.vallanor.bestnasheed2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String P = "com.vallanor.bestnasheed2020.";
    /**
     * These strings must equal the service's actions exactly, or the receiver never matches and
     * waitFor times out.
     */
    private static final String MANAGER = P + "Audioplayer_1577760302_e969583952_166df7b045.PlaylistManager.";
    private static final String EXTRA = P + "PlaylistManager.extra.";
    private static final String LOADED = MANAGER + "broadcast.PLAYLIST_LOADED";
    private static final String NOT_LOADED = MANAGER + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String EXPANDED = MANAGER + "broadcast.PLAYLIST_EXPANDED";
    private static final String SAVED = MANAGER + "broadcast.PLAYLIST_SAVED";
    private static final String ERROR = MANAGER + "broadcast.ERROR";

    private Platform platform;

    @Before
    public void setUp() {
        platform = new Platform(LOADED, NOT_LOADED, EXPANDED, SAVED, ERROR);
        // The current playlist is static, so it is cleared to keep a playlist from an earlier test
        // from reaching save or expand.
        Audioplayer_1577760302_e969583952_166df7b045_PlaylistManager.setCurrentPlaylist(null);
    }

    private Intent command(String action) {
        // setClass makes the intent explicit, which start and runStartedServices need to resolve
        // the service class.
        return new Intent(MANAGER + "action." + action).setClass(platform.app, Audioplayer_1577760302_e969583952_166df7b045_PlaylistManager.class);
    }

    private Intent expand(String filename) {
        // One command carries four array resource ids, the file name and the save flag, so
        // expanding also writes the file.
        return command("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** Sends one command and returns the status broadcast with the given action. */
    private String run(Intent command, String action) throws Exception {
        // Clearing first stops waitForBroadcast's first-match lookup from returning a broadcast
        // from an earlier command in the same test.
        platform.received.clear();
        platform.start(Audioplayer_1577760302_e969583952_166df7b045_PlaylistManager.class, command);
        return platform.waitForBroadcast(action).getStringExtra(EXTRA + "STATUS");
    }

    private void expandAndSave(String filename) throws Exception {
        // The builder sets only the id, title and author; the test expects expanding to keep the
        // author and add tracks from the resource arrays.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("best", "Best Nasheed");
        builder.author = "Vallanor";
        Audioplayer_1577760302_e969583952_166df7b045_PlaylistManager.setCurrentPlaylist(builder.build());
        platform.start(Audioplayer_1577760302_e969583952_166df7b045_PlaylistManager.class, expand(filename));
        // Only SAVED is awaited, and received is not cleared here, so the caller can still find
        // the EXPANDED broadcast afterwards.
        platform.waitForBroadcast(SAVED);
    }

    @Test
    public void expandedPlaylistIsSavedAndLoadedBack() throws Exception {
        expandAndSave("playlist.json");
        assertEquals("best", platform.find(EXPANDED).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist expanded = Audioplayer_1577760302_e969583952_166df7b045_PlaylistManager.getCurrentPlaylist();
        assertEquals(2, expanded.tracks.size());
        // assertSame requires the manager to hand the audio service the very same instance, not a
        // copy.
        assertSame(expanded, AudioService.playlist);
        assertEquals("Vallanor", expanded.author);
        assertTrue(platform.app.getFileStreamPath("playlist.json").exists());

        // Clearing the playlist forces the load to supply one read back from the file.
        Audioplayer_1577760302_e969583952_166df7b045_PlaylistManager.setCurrentPlaylist(null);
        run(Audioplayer_1577760302_e969583952_166df7b045_PlaylistManager.createLoadIntent(platform.app, "playlist.json"), LOADED);
        Playlist loaded = Audioplayer_1577760302_e969583952_166df7b045_PlaylistManager.getCurrentPlaylist();
        assertSame(loaded, AudioService.playlist);
        assertEquals("Best Nasheed", loaded.title);
        assertEquals("Vallanor", loaded.author);
        assertEquals(2, loaded.tracks.size());
        assertEquals("nasheed_2.mp3", loaded.tracks.get(1).file);
        assertEquals("Nasheed 2", loaded.tracks.get(1).title);
        // After a successful load the status is FRESH and the manager reports no work in progress.
        assertEquals(LoadStatus.FRESH, Audioplayer_1577760302_e969583952_166df7b045_PlaylistManager.getStatus(platform.app));
        assertFalse(Audioplayer_1577760302_e969583952_166df7b045_PlaylistManager.isLoadingOrExpanding(platform.app));
    }

    @Test
    public void loadReportsWhyAPlaylistIsNotLoaded() throws Exception {
        expandAndSave("old.json");
        // The file is at least 20 ms old when the next load runs, and the load allows 10 ms, so
        // age exceeds the limit and the status is STALE.
        Thread.sleep(20);
        Intent tooOld = Audioplayer_1577760302_e969583952_166df7b045_PlaylistManager.createLoadIntent(platform.app, "old.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L);
        assertEquals("STALE", run(tooOld, NOT_LOADED));
        // A missing file is still a NOT_LOADED broadcast, with status NOT_FOUND.
        assertEquals("NOT_FOUND", run(Audioplayer_1577760302_e969583952_166df7b045_PlaylistManager.createLoadIntent(platform.app, "none.json"), NOT_LOADED));
        try (OutputStream out = new FileOutputStream(platform.app.getFileStreamPath("broken.json"))) {
            out.write("no playlist".getBytes());
        }
        // A file that is no playlist leaves the status as it was set for the load.
        assertEquals("LOADING", run(Audioplayer_1577760302_e969583952_166df7b045_PlaylistManager.createLoadIntent(platform.app, "broken.json"), NOT_LOADED));
        // An empty file name produces an ERROR broadcast rather than NOT_LOADED.
        assertEquals("ERROR_LOADING", run(Audioplayer_1577760302_e969583952_166df7b045_PlaylistManager.createLoadIntent(platform.app, ""), ERROR));
    }

    @Test
    public void saveOrExpandWithoutAPlaylistIsAnError() throws Exception {
        // setUp left no current playlist, so both save and expand broadcast ERROR and write no
        // file.
        assertEquals("ERROR_SAVING", run(command("SAVE").putExtra(EXTRA + "FILENAME", "none.json"), ERROR));
        assertEquals("ERROR_EXPANDING", run(expand("none.json"), ERROR));
        assertFalse(platform.app.getFileStreamPath("none.json").exists());
    }

    @Test
    public void cancelStopsTheWorkInHand() throws Exception {
        Audioplayer_1577760302_e969583952_166df7b045_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("best", "Best").build());
        ServiceController<Audioplayer_1577760302_e969583952_166df7b045_PlaylistManager> controller =
                Robolectric.buildService(Audioplayer_1577760302_e969583952_166df7b045_PlaylistManager.class).create();
        // The service is created but not started, and its worker looper is read by field name and
        // paused. All three commands are therefore queued before any of them runs.
        Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
        shadowOf(worker).pause();
        controller.withIntent(Audioplayer_1577760302_e969583952_166df7b045_PlaylistManager.createLoadIntent(platform.app, "any.json")).startCommand(0, 1);
        controller.withIntent(expand("any.json")).startCommand(0, 2);
        controller.withIntent(command("CANCEL")).startCommand(0, 3);
        shadowOf(worker).unPause();

        // The queued load and expand are each expected to broadcast a cancelled status in order,
        // and CANCEL itself is expected to broadcast nothing.
        platform.waitFor(() -> platform.received.size() == 2);
        // The extra sleep and looper drain give a late third broadcast the chance to arrive, so
        // the count check below is meaningful.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, platform.received.size());
        assertEquals("CANCELLED_LOADING", platform.received.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals("CANCELLED_EXPANDING", platform.received.get(1).getStringExtra(EXTRA + "STATUS"));
        // The stored status ends as the last cancelled operation.
        assertEquals(LoadStatus.CANCELLED_EXPANDING, Audioplayer_1577760302_e969583952_166df7b045_PlaylistManager.getStatus(platform.app));
        // The cancelled expand never saved, so no file exists.
        assertFalse(platform.app.getFileStreamPath("any.json").exists());
    }
}
