/*
 * Tests AudioCacheService, FileDownloader and AudioCacheLoader through intents under Robolectric,
 * with TrackServer serving files and ServiceHost running services and collecting broadcasts. setUp
 * listens for every cache broadcast before any service starts, so received holds all of them in
 * arrival order. last, states and await all read that list, and clearing it starts a new phase.
 * startCache makes a new cache file current and waits for the ERROR its load sends for a missing
 * file before clearing, so later waits see only what the test caused. The tests cover download
 * order, cache hits, refusals, reload by a new service, merging another map file, and downloads
 * that outlive a file switch or their downloader.
 */
package com.GalviTra.music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String BROADCAST = "com.example.music.AudioCache.broadcast.";
    private static final String EXTRA = "com.example.music.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private TrackServer server;
    private ServiceHost host;
    private List<Intent> received;

    @Before
    public void setUp() throws Exception {
        server = new TrackServer();
        host = new ServiceHost();
        String[] actions = {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED", "CANCELLED"};
        for (int i = 0; i < actions.length; i++) {
            actions[i] = BROADCAST + actions[i];
        }
        // The listener is registered once, before any test action, so no early broadcast is lost.
        received = host.listen(actions);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The last broadcast of the action received, or null. */
    private Intent last(String action) {
        Intent last = null;
        for (Intent intent : received) {
            if (intent.getAction().equals(BROADCAST + action)) {
                // Keeps overwriting, so the latest match wins; when none matches, null is
                // returned.
                last = intent;
            }
        }
        return last;
    }

    private void await(String action) throws InterruptedException {
        // Polls the received list while the host runs work, ending as soon as one broadcast of the
        // action has arrived.
        host.runUntil(() -> last(action) != null);
    }

    /** The states that STATUS_CHANGE broadcast for one URL, in order. */
    private List<String> states(String url) {
        List<String> states = new ArrayList<>();
        for (Intent intent : received) {
            // Only STATUS_CHANGE broadcasts whose FILE extra equals the URL count, kept in arrival
            // order, for example QUEUED, DOWNLOADING, DOWNLOADED.
            if (intent.getAction().equals(BROADCAST + "STATUS_CHANGE") && url.equals(intent.getStringExtra(EXTRA + "FILE"))) {
                states.add(intent.getStringExtra(EXTRA + "STATUS"));
            }
        }
        return states;
    }

    /** The started service with a new cache file current, once its load found no file. */
    private AudioCacheService startCache(String cacheFile) throws InterruptedException {
        host.start(new Intent("com.example.music.AudioCache.action.START", null, app, AudioCacheService.class));
        AudioCacheService service = host.service(AudioCacheService.class);
        service.setCurrentFile(cacheFile, false);
        // A fresh name has no file, so the load ends in ERROR, which marks the empty map as in
        // place.
        await("ERROR");
        received.clear();
        return service;
    }

    private void download(String url) {
        // The URL travels in the FROM_URI extra; each call is a separate start command.
        host.start(new Intent("com.example.music.AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", url));
    }

    @Test
    public void boundClientDownloadsTwoTracksAndTheMapIsSaved() throws Exception {
        host.start(new Intent("com.example.music.AudioCache.action.START", null, app, AudioCacheService.class));
        IBinder[] bound = new IBinder[1];
        app.bindService(new Intent(app, AudioCacheService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                bound[0] = binder;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        host.runUntil(() -> bound[0] != null);
        @SuppressWarnings("unchecked")
        CacheCallbacks client = ((ServiceBinder<AudioCacheService>) bound[0]).getService();
        ((AudioCacheService) client).setCurrentFile("two", false);

        String first = server.url("first.mp3");
        String second = server.url("second.mp3");
        download(first);
        download(second);
        // One SAVED is awaited for the two downloads together.
        await("SAVED");
        for (String url : new String[] {first, second}) {
            // Each URL went through exactly these three states and no others.
            assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), states(url));
            assertTrue(client.isCached(url));
            assertEquals(CacheItem.CacheState.DOWNLOADED, client.getItem(url).state);
            // The stored file must match the served bytes exactly.
            assertArrayEquals(TrackServer.TRACK, Files.readAllBytes(new File(client.getFilePath(url)).toPath()));
        }
        // The second download was the last to finish.
        assertEquals(second, last("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals("two", last("SAVED").getStringExtra(EXTRA + "FILENAME"));
        // Reading the map back from storage shows the save included the last download.
        assertTrue(AudioCacheMap.load(app, "two", null).isCached(second));

        // An empty URL starts nothing, so the call returns false.
        assertFalse(client.downloadDefault(""));
    }

    @Test
    public void cachedTrackIsServedAgainThenDeleted() throws Exception {
        AudioCacheService service = startCache("cached");
        String track = server.url("track.mp3");
        download(track);
        await("DOWNLOADED");
        // SAVED follows DOWNLOADED, so the map on disk holds the track before the repeat request.
        await("SAVED");
        File file = new File(service.getFilePath(track));

        download(track);
        await("ALREADY_IN_CACHE");
        // A repeat request for a cached URL answers with the stored file's path in TO_PATH instead
        // of downloading again.
        assertEquals(file.getPath(), last("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));

        // The call that started no download holds no download slot: the next download's end saves.
        received.clear();
        download(server.url("next.mp3"));
        await("SAVED");
        // After the only running download ends, the service leaves the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());

        host.start(new Intent("com.example.music.AudioCache.action.DELETE", null, app, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", track));
        await("DELETED");
        assertFalse(file.exists());
        assertFalse(service.isCached(track));
        // Deleting removes the file and the cached flag, but the entry stays, back in state READY.
        assertEquals(CacheItem.CacheState.READY, service.getItem(track).state);
    }

    @Test
    public void refusedDownloadsEndInErrorWithNoFile() throws Exception {
        AudioCacheService service = startCache("refused");
        // Two refusals: a missing file and an HTML page; the last ERROR_MESSAGE must name the
        // page's text/html type.
        for (String track : new String[] {server.url("missing.mp3"), server.url("page.html")}) {
            received.clear();
            download(track);
            await("ERROR");
            assertEquals(CacheItem.CacheState.ERROR, service.getItem(track).state);
            // A refused download leaves no file behind.
            assertFalse(new File(service.getFilePath(track)).exists());
        }
        assertTrue(last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
    }

    @Test
    public void savedMapIsLoadedByANewService() throws Exception {
        AudioCacheService service = startCache("kept");
        service.setKeep("http://host/kept.mp3", true);
        // Sets an entry directly, with no download, so the URL needs no server.
        service.setStatus("http://host/kept.mp3", CacheItem.CacheState.DOWNLOADED);
        host.start(new Intent("com.example.music.AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class));
        await("SAVED");
        service.onDestroy();
        // Destroying the service and dropping the static map forces the next service to read the
        // file instead of reusing memory.
        AudioCacheService.putCache("kept", null);

        AudioCacheService next = Robolectric.buildService(AudioCacheService.class).create().get();
        next.setCurrentFile("kept", false);
        // The file now exists, so the load ends in LOADED rather than the ERROR that startCache
        // waits for.
        await("LOADED");
        assertTrue(next.isCached("http://host/kept.mp3"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, next.getItem("http://host/kept.mp3").state);
    }

    @Test
    public void mergeAndDeleteFoldsAnotherFileIn() throws Exception {
        AudioCacheMap other = new AudioCacheMap(null);
        other.setCached("http://host/other.mp3", true);
        // Writes another map file directly, with one cached URL, for the loader to merge in.
        other.save(app, "other");
        AudioCacheService service = startCache("merged");

        host.start(new Intent(app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "other").putExtra(EXTRA + "MERGE_AND_DELETE", true));
        await("LOADED");
        assertTrue(service.isCached("http://host/other.mp3"));
        // The merged file is marked not found at once, but its deletion may come later, hence the
        // wait that follows.
        assertTrue(AudioCacheService.isMarkedNotFound(app, "other"));
        host.runUntil(() -> !app.getFileStreamPath("other").exists());
    }

    @Test
    public void downloadForAnEarlierCacheFileIsRecordedThere() throws Exception {
        AudioCacheService service = startCache("earlier");
        // A slow URL is paired with server.release below, so the download can only finish after
        // the cache file has been switched.
        String track = server.url("slow/late.mp3");
        download(track);
        await("DOWNLOADING");
        // Switches the current file while the download is still running.
        service.setCurrentFile("later", false);
        server.release();
        await("DOWNLOADED");
        assertTrue(AudioCacheService.getCache("earlier").isCached(track));
        // The finished download is recorded in the map that was current when it began, and the new
        // current map gets no entry.
        assertFalse(service.hasEntry(track));
        AudioCacheService.putCache("earlier", null);
        AudioCacheMap earlier = AudioCacheMap.load(app, "earlier", null);
        assertTrue(earlier.isCached(track));
        // Dropping the in-memory map and loading from storage shows the record and the file both
        // reached the earlier cache.
        assertArrayEquals(TrackServer.TRACK, Files.readAllBytes(new File(earlier.getFilePath(track)).toPath()));
    }

    @Test
    public void destroyedDownloaderLeavesNoPartialFile() throws Exception {
        AudioCacheService service = startCache("stopped");
        String track = server.url("slow/stopped.mp3");
        download(track);
        File file = new File(service.getFilePath(track));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Progress counts bytes against the track's length as maximum, so reaching 1000 means a
        // partial file is on disk.
        host.runUntil(() -> shadowOf(notifications).getNotification(R.id.audio_download_notification).extras.getInt(Notification.EXTRA_PROGRESS) == 1000);
        assertEquals(TrackServer.TRACK.length, shadowOf(notifications).getNotification(R.id.audio_download_notification).extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertTrue(file.exists());

        host.service(FileDownloader.class).onDestroy();
        // The downloader is destroyed mid-transfer, then the server is let go, so the pending read
        // can end.
        server.release();
        host.runUntil(() -> service.getItem(track).state == CacheItem.CacheState.CANCELLED);
        // Cancelling leaves the item CANCELLED and removes the partial file.
        assertFalse(file.exists());
    }
}
