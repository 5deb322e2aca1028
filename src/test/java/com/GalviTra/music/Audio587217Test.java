/*
 * Drives the Audio587217 activity under Robolectric, with TrackServer serving tracks over HTTP and
 * ServiceHost running the services the activity starts. The first launch saves and lists the
 * built-in playlist, and a later launch loads it from the file. A tap downloads a track and reads
 * its tags, and a long press shows track info. launchWithServedTracks first saves, through the
 * playlist manager, a two-track playlist that points at the test server, so the activity loads
 * that instead of the built-in list. trackInfo long-presses a row and returns the dialog that
 * replaces the progress dialog.
 */
package com.GalviTra.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.widget.ListView;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio587217Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private TrackServer server;
    private ServiceHost host;

    @Before
    public void setUp() throws Exception {
        server = new TrackServer();
        host = new ServiceHost();
        Audio587217_PlaylistManager.setCurrentPlaylist(null);
        // Both are static, so clearing them keeps one test's playlist or cache map from reaching
        // the next.
        AudioCacheService.putCache(Audio587217.CACHE_FILE, null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Audio587217 launch(int tracks) throws InterruptedException {
        Audio587217 activity = Robolectric.buildActivity(Audio587217.class).setup().get();
        // The wait also covers the cache map, so later steps that read the cache do not run before
        // it exists.
        host.runUntil(() -> activity.getListView().getCount() == tracks && AudioCacheService.getCache(Audio587217.CACHE_FILE) != null);
        return activity;
    }

    /** Saves a playlist of two tracks on the test server as the activity's playlist file. */
    private Audio587217 launchWithServedTracks() throws InterruptedException {
        Audio587217_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("served", "Served")
                .addTracks(new String[] {server.url("one.mp3"), server.url("two.mp3")}, new String[] {"One", "Two"},
                        new String[] {"The first", "The second"}, new String[] {"audio/mpeg", "audio/mpeg"}).build());
        // Saving under the activity's own PLAYLIST_FILE name means the launch below finds this
        // playlist rather than the built-in one.
        host.start(new Intent(Audio587217_PlaylistManager.getActionPrefix() + "action.SAVE", null, app, Audio587217_PlaylistManager.class)
                .putExtra("com.ExampleVendor.music.PlaylistManager.extra.FILENAME", Audio587217.PLAYLIST_FILE));
        host.runUntil(() -> Audio587217_PlaylistManager.readStatus(app) == PlaylistStatus.SAVED);
        // Clears the in-memory playlist, so the activity must read the saved file.
        Audio587217_PlaylistManager.setCurrentPlaylist(null);
        return launch(2);
    }

    private Dialog trackInfo(Audio587217 activity, int position) throws InterruptedException {
        ListView list = activity.getListView();
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        // A progress dialog shows first, while the details are read; the wait below ends when the
        // info dialog replaces it.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        host.runUntil(() -> activity.showingTrackInfo);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void firstStartSavesTheBuiltInPlaylistAndTheNextLoadsIt() throws Exception {
        Audio587217 first = launch(3);
        assertEquals("Music", first.getTitle().toString());
        assertEquals("Morning Walk", first.getListView().getItemAtPosition(0));
        // The save finishes after the list appears, so it needs its own wait before the second
        // launch.
        host.runUntil(() -> Audio587217_PlaylistManager.readStatus(app) == PlaylistStatus.SAVED);

        Audio587217_PlaylistManager.setCurrentPlaylist(null);
        Audio587217 next = launch(3);
        // The second launch reads the file the first one wrote, so the status is FRESH rather than
        // SAVED.
        assertEquals(PlaylistStatus.FRESH, Audio587217_PlaylistManager.readStatus(app));
        assertEquals("Night Drive", next.getListView().getItemAtPosition(2));
    }

    @Test
    public void tapDownloadsTheTrackAndShowsItsArtistAndTitle() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(server.url("one.mp3"), MediaMetadataRetriever.METADATA_KEY_TITLE, "Song One");
        ShadowMediaMetadataRetriever.addMetadata(server.url("one.mp3"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        // IllegalArgumentException is the failure TrackMetadataLoader reports with code -1, so
        // tapping the second track must end with that URL in lastBadUrl.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(server.url("two.mp3")), new IllegalArgumentException("refused"));
        Audio587217 activity = launchWithServedTracks();
        // Listens before the tap, so the SAVED broadcast from the download cannot be missed.
        List<Intent> saved = host.listen("com.example.music.AudioCache.broadcast.SAVED");

        shadowOf(activity.getListView()).performItemClick(0);
        // The title takes the form artist, a dash, then title, from the tags set above.
        host.runUntil(() -> !saved.isEmpty() && "The Band - Song One".equals(activity.getTitle().toString()));
        // Loads the map from storage rather than memory, which shows the download was saved.
        assertTrue(AudioCacheMap.load(app, Audio587217.CACHE_FILE, null).isCached(server.url("one.mp3")));

        shadowOf(activity.getListView()).performItemClick(1);
        host.runUntil(() -> server.url("two.mp3").equals(activity.lastBadUrl));
    }

    @Test
    public void trackInfoShowsTheDetailsThatCanBeRead() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(server.url("one.mp3"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(server.url("one.mp3"), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Firsts");
        ShadowMediaMetadataRetriever.addMetadata(server.url("one.mp3"), MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        Audio587217 activity = launchWithServedTracks();

        AlertDialog details = (AlertDialog) trackInfo(activity, 0);
        assertEquals("One", shadowOf(details).getTitle().toString());
        // The message lists artist, album and year in that order, then the playlist's description;
        // the dialog title is the playlist's track title, not a tag.
        assertEquals("Artist: The Band\nAlbum: Firsts\nYear: 1999\nThe first", shadowOf(details).getMessage().toString());

        details.dismiss();
        // The first dialog must be gone before the second long press, or the wait in trackInfo
        // would end at once.
        host.runUntil(() -> !activity.showingTrackInfo);
        // The second track has no tags, so only its description is shown.
        assertEquals("The second", shadowOf((AlertDialog) trackInfo(activity, 1)).getMessage().toString());
    }

    @Test
    public void trackInfoTimesOutWithoutDetails() throws Exception {
        Audio587217 activity = launchWithServedTracks();
        // The details request never runs, so only the timeout can answer.
        ShadowPausedAsyncTask.overrideExecutor(command -> { });
        ListView list = activity.getListView();
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        // Advances the main looper by six seconds of fake time, which covers the timeout, so the
        // dialog shows the description alone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(activity.showingTrackInfo);
        assertEquals("The second", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }
}
