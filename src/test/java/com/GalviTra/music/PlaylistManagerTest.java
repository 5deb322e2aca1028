/*
 * Exercises Audio587217_PlaylistManager through intents: SAVE writes the static current playlist
 * to a file, LOAD reads one back into it, EXPAND fills it from string-array resources and may then
 * save it, and CANCEL stops a load. setUp installs a one-track playlist with id mine and listens
 * for the manager's five broadcasts. send starts an intent and returns the short action of the
 * reply. status reads the state the manager keeps in its preferences. Actions and broadcasts carry
 * a prefix with the activity name, while extras use a shorter one.
 */
package com.GalviTra.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String ACTION = "com.ExampleVendor.music.Audio587217.PlaylistManager.action.";
    private static final String BROADCAST = "com.ExampleVendor.music.Audio587217.PlaylistManager.broadcast.";
    private static final String EXTRA = "com.ExampleVendor.music.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceHost host;
    private List<Intent> received;

    @Before
    public void setUp() {
        host = new ServiceHost();
        received = host.listen(BROADCAST + "PLAYLIST_LOADED", BROADCAST + "PLAYLIST_NOT_LOADED",
                BROADCAST + "PLAYLIST_EXPANDED", BROADCAST + "PLAYLIST_SAVED", BROADCAST + "ERROR");
        Audio587217_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("mine", "Mine")
                .addTracks(new String[] {"http://a/1.mp3"}, new String[] {"One"}, new String[] {"first"}, new String[] {"audio/mpeg"}).build());
    }

    private Intent intent(String action, String filename) {
        return new Intent(ACTION + action, null, app, Audio587217_PlaylistManager.class).putExtra(EXTRA + "FILENAME", filename);
    }

    /** Starts the intent and waits for the reply, the last broadcast, whose action it returns. */
    private String send(Intent intent) throws InterruptedException {
        // Counts before starting, so only a new broadcast ends the wait.
        int before = received.size();
        host.start(intent);
        host.runUntil(() -> received.size() > before);
        // Strips the prefix, so a reply of the PLAYLIST_SAVED broadcast yields PLAYLIST_SAVED.
        return received.get(received.size() - 1).getAction().substring(BROADCAST.length());
    }

    private PlaylistStatus status() {
        return Audio587217_PlaylistManager.readStatus(app);
    }

    @Test
    public void savedPlaylistLoadsBack() throws Exception {
        assertEquals("PLAYLIST_SAVED", send(intent("SAVE", "saved")));
        assertEquals(PlaylistStatus.SAVED, status());
        // Cleared, so the playlist that follows can only come from the file.
        Audio587217_PlaylistManager.setCurrentPlaylist(null);

        assertEquals("PLAYLIST_LOADED", send(Audio587217_PlaylistManager.createLoadIntent(app, "saved")));
        Intent loaded = received.get(received.size() - 1);
        assertEquals("saved", loaded.getStringExtra(EXTRA + "FILENAME"));
        // The reply names the file and the id of the playlist it held.
        assertEquals("mine", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, status());
        Playlist playlist = Audio587217_PlaylistManager.getCurrentPlaylist();
        assertEquals("Mine", playlist.name);
        assertEquals("http://a/1.mp3", playlist.tracks.get(0).url);
        // The description survives the round trip through the file.
        assertEquals("first", playlist.tracks.get(0).description);
    }

    @Test
    public void loadReportsMissingStaleAndForeignFiles() throws Exception {
        assertEquals("PLAYLIST_NOT_LOADED", send(Audio587217_PlaylistManager.createLoadIntent(app, "missing")));
        // This is the test's first broadcast, so index zero is the reply; its STATUS extra holds
        // the enum's name.
        assertEquals(PlaylistStatus.NOT_FOUND.name(), received.get(0).getStringExtra(EXTRA + "STATUS"));

        send(intent("SAVE", "old"));
        Thread.sleep(20L);
        // The file is at least 20 ms old against an allowed 10 ms, so the load is refused as
        // STALE.
        assertEquals("PLAYLIST_NOT_LOADED", send(intent("LOAD", "old").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L)));
        assertEquals(PlaylistStatus.STALE, status());

        try (java.io.FileOutputStream out = app.openFileOutput("foreign", 0)) {
            out.write("not a playlist".getBytes());
        }
        assertEquals("PLAYLIST_NOT_LOADED", send(Audio587217_PlaylistManager.createLoadIntent(app, "foreign")));
        // Text that is not a playlist file makes the load fail with ERROR_LOADING rather than
        // NOT_FOUND.
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
        assertFalse(Audio587217_PlaylistManager.isLoadingOrExpanding(app));
        // Once each request has finished, no flag is left claiming work is still running.
        assertFalse(Audio587217_PlaylistManager.isSavingOrExpanding(app) || Audio587217_PlaylistManager.isExpanding(app));
    }

    @Test
    public void expandFillsTheCurrentPlaylistAndSavesIt() throws Exception {
        // Each extra holds an array resource id; track i takes index i of the four arrays.
        Intent expand = intent("EXPAND", "expanded").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_urls).putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions).putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_types);
        host.start(expand);
        // Expanding with the save flag gives two replies in order: PLAYLIST_EXPANDED, then
        // PLAYLIST_SAVED.
        host.runUntil(() -> received.size() == 2);
        assertEquals(BROADCAST + "PLAYLIST_EXPANDED", received.get(0).getAction());
        assertEquals(BROADCAST + "PLAYLIST_SAVED", received.get(1).getAction());
        assertEquals(PlaylistStatus.SAVED, status());
        Playlist expanded = Audio587217_PlaylistManager.getCurrentPlaylist();
        assertEquals("mine", expanded.id);
        // Expanding keeps the playlist's id and name and replaces its tracks.
        assertEquals("Mine", expanded.name);
        // The very same object is given to AudioService's static playlist.
        assertSame(expanded, AudioService.playlist);
        String[] titles = app.getResources().getStringArray(R.array.playlist_titles);
        // One track per title entry.
        assertEquals(titles.length, expanded.tracks.size());
        assertEquals(titles[1], expanded.tracks.get(1).title);
        assertEquals(app.getResources().getStringArray(R.array.playlist_types)[2], expanded.tracks.get(2).type);

        assertEquals("PLAYLIST_LOADED", send(Audio587217_PlaylistManager.createLoadIntent(app, "expanded")));
        // The file written after expanding loads back with the expanded tracks.
        assertEquals(titles[2], Audio587217_PlaylistManager.getCurrentPlaylist().tracks.get(2).title);
    }

    @Test
    public void errorsAreReportedWithTheirStatus() throws Exception {
        // An empty filename makes SAVE fail, with ERROR as the reply and ERROR_SAVING as the
        // status.
        assertEquals("ERROR", send(intent("SAVE", "")));
        assertEquals(PlaylistStatus.ERROR_SAVING, status());

        Audio587217_PlaylistManager.setCurrentPlaylist(null);
        assertEquals("ERROR", send(intent("EXPAND", "")));
        // The save's ERROR is reply zero, so the expand's is at index one.
        assertEquals(PlaylistStatus.ERROR_EXPANDING.name(), received.get(1).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
    }

    @Test
    public void cancelStopsALoad() throws Exception {
        send(intent("SAVE", "saved"));
        Audio587217_PlaylistManager.setCurrentPlaylist(null);
        // The worker is held so that the CANCEL comes while the LOAD is under way.
        ShadowLooper worker = shadowOf((Looper) ReflectionHelpers.getField(host.service(Audio587217_PlaylistManager.class), "mServiceLooper"));
        worker.pause();
        host.start(Audio587217_PlaylistManager.createLoadIntent(app, "saved"));
        host.start(intent("CANCEL", null));
        // Both intents are queued by now, so when the worker resumes, the load runs with the
        // cancel already requested.
        worker.unPause();
        host.runUntil(() -> received.size() > 1);
        assertEquals(BROADCAST + "ERROR", received.get(1).getAction());
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        // The save's reply is at index zero; the cancelled load replies with ERROR, sets
        // CANCELLED_LOADING and leaves no current playlist.
        assertNull(Audio587217_PlaylistManager.getCurrentPlaylist());
    }
}
