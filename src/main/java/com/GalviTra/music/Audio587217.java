/*
 * Drives the main screen: a list of the current playlist's track titles and the dialogs around it.
 * onCreate registers playlistReceiver for the playlist manager's local broadcasts, starts and
 * binds AudioCacheService, then asks the manager to load the saved playlist. Each answer either
 * refills tracks and the adapter or starts the expansion. A tap queues a download through the
 * bound service and loads metadata for the title bar. A long press shows progress dialog 3, then
 * races a details request against a timeout; whichever finishes first cancels the other through
 * cancelTrackInfoRequest, fills the trackInfo fields and rebuilds and shows dialog 2.
 */
package com.GalviTra.music;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The app's start: lists the current playlist's tracks by title. A tap downloads a track and shows
 * its artist and title in the title bar; a long press shows its track info.
 */
public class Audio587217 extends ListActivity {
    /**
     * Name under which the playlist is loaded, expanded and saved, and also the built-in
     * playlist's name.
     */
    static final String PLAYLIST_FILE = "playlist";
    /**
     * Cache file made current on the bound AudioCacheService as soon as it connects.
     */
    static final String CACHE_FILE = "audio_cache";
    /**
     * Prefix for extra keys: STATUS is read from playlist broadcasts, and FILES_RES_ID and the
     * others are put on the expand request.
     */
    private static final String PLAYLIST_EXTRA = "com.ExampleVendor.music.PlaylistManager.extra.";
    /** How long track info waits for the track's details. */
    private static final long TRACK_INFO_TIMEOUT_MILLIS = 5000L;

    String lastBadUrl;
    /**
     * Filled by TrackInfoListener or TrackInfoTimeout just before makeTrackInfoText runs:
     * trackInfoTitle becomes dialog 2's title and the rest become its lines, in field order.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Set true just before dialog 2 is shown and set false by that dialog's dismiss listener.
     */
    boolean showingTrackInfo;

    /**
     * Dialog 2's message as built by makeTrackInfoText; empty until the first track info.
     */
    private String trackInfoText = "";
    /**
     * Replaced by showPlaylist; list positions index straight into it, so it must match the
     * adapter's titles one for one.
     */
    private List<AudioItem> tracks = Collections.emptyList();
    /**
     * Null until onServiceConnected and again after onServiceDisconnected, so callers check it
     * first.
     */
    private AudioCacheService cacheService;
    /**
     * Created on the main thread, so the posted timeout and unavailable runnables run there too.
     */
    private final Handler handler = new Handler();
    /**
     * Handles of the latest long press's pending timeout and details request;
     * cancelTrackInfoRequest clears both to null.
     */
    private Runnable trackInfoTimeout;
    private TrackMetadataLoader trackDetailsRequest;

    /**
     * Keeps cacheService in step with the binding made in onCreate.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is taken to be a ServiceBinder that hands out the AudioCacheService
            // instance; the cast is unchecked.
            cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
            cacheService.setCurrentFile(CACHE_FILE, false);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    /** PLAYLIST_LOADED or PLAYLIST_EXPANDED show the playlist; a first start expands the built-in one. */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Under this filter any action not ending in PLAYLIST_NOT_LOADED is LOADED or EXPANDED
            // and redraws the list; a not-loaded broadcast with any status other than NOT_FOUND,
            // or none, is ignored.
            if (!intent.getAction().endsWith(".PLAYLIST_NOT_LOADED")) {
                showPlaylist();
            } else if (PlaylistStatus.NOT_FOUND.name().equals(intent.getStringExtra(PLAYLIST_EXTRA + "STATUS"))) {
                expandBuiltInPlaylist();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All three actions are built from the manager's prefix, so they follow whatever prefix it
        // reports.
        String broadcast = Audio587217_PlaylistManager.getActionPrefix() + "broadcast.";
        IntentFilter filter = new IntentFilter(broadcast + "PLAYLIST_LOADED");
        filter.addAction(broadcast + "PLAYLIST_EXPANDED");
        filter.addAction(broadcast + "PLAYLIST_NOT_LOADED");
        // An intent's categories must all appear in the filter, so broadcasts sent with
        // CATEGORY_DEFAULT, as reply sends them, would not match a filter without it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load request below, so the load's answer cannot arrive unheard.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        // Started as well as bound, so the service keeps running after this activity unbinds.
        startService(new Intent("com.example.music.AudioCache.action.START", null, this, AudioCacheService.class));
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        // The manager's answer arrives through playlistReceiver.
        startService(Audio587217_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));

        // Returning true consumes the long press, so onListItemClick does not also run for it.
        getListView().setOnItemLongClickListener((parent, view, position, id) -> {
            showTrackInfo(tracks.get(position));
            return true;
        });
    }

    @Override
    protected void onDestroy() {
        // Undoes onCreate's registration and binding, then drops any pending timeout and details
        // request so neither reaches a destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        cancelTrackInfoRequest(this);
        super.onDestroy();
    }

    private void showPlaylist() {
        // With nothing current yet, the list is left as it was.
        Playlist playlist = Audio587217_PlaylistManager.getCurrentPlaylist();
        if (playlist == null) {
            return;
        }
        tracks = playlist.tracks;
        List<String> titles = new ArrayList<>();
        for (AudioItem item : tracks) {
            titles.add(item.title);
        }
        // Titles are added in track order, so adapter position n shows tracks.get(n).
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
    }

    /** Makes the built-in playlist current and has the manager fill and save it. */
    private void expandBuiltInPlaylist() {
        // Made current before the expand request goes out, named PLAYLIST_FILE and titled with the
        // app name.
        Audio587217_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder(PLAYLIST_FILE, getString(R.string.app_name)).build());
        Intent expand = new Intent(Audio587217_PlaylistManager.getActionPrefix() + "action.EXPAND", null, this, Audio587217_PlaylistManager.class);
        // Resource ids are passed, not array contents; the manager reads the URL, title,
        // description and type arrays itself.
        expand.putExtra(PLAYLIST_EXTRA + "FILES_RES_ID", R.array.playlist_urls);
        expand.putExtra(PLAYLIST_EXTRA + "TITLES_RES_ID", R.array.playlist_titles);
        expand.putExtra(PLAYLIST_EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
        expand.putExtra(PLAYLIST_EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_types);
        expand.putExtra(PLAYLIST_EXTRA + "FILENAME", PLAYLIST_FILE);
        // Asks for the expanded playlist to be written to FILENAME once filled.
        expand.putExtra(PLAYLIST_EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(expand);
    }

    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        AudioItem item = tracks.get(position);
        // Without a bound service the download is skipped, but the title still loads.
        if (cacheService != null) {
            cacheService.downloadDefault(item.url);
        }
        // A new loader for every tap; its listener keeps the item so the title can fall back to
        // item.title.
        new TrackMetadataLoader(new TrackTitleListener(this, item)).execute(item.url);
    }

    /** Shows dialog 3 until the details arrive, the timeout passes, or at once with no network. */
    private void showTrackInfo(AudioItem item) {
        // The progress dialog shows on every path, so each outcome starts by removing dialog 3.
        showDialog(3);
        if (!NetworkCheck.isAvailable()) {
            // Posted rather than run inline, so the removal and toast happen in a later
            // main-thread turn, after showDialog(3) returns.
            handler.post(new TrackInfoUnavailable(this));
            return;
        }
        trackDetailsRequest = new TrackMetadataLoader(new TrackInfoListener(this, item));
        trackDetailsRequest.execute(item.url);
        // The timeout is posted only once the request is under way; whichever of the two finishes
        // first cancels the other.
        trackInfoTimeout = new TrackInfoTimeout(this, item);
        handler.postDelayed(trackInfoTimeout, TRACK_INFO_TIMEOUT_MILLIS);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Id 3 is the waiting progress dialog.
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            return progress;
        }
        if (id == 2) {
            // Title and message are read only when the dialog is built, and showDialog reuses a
            // built dialog, which is why removeTrackInfoDialog runs before every showDialog(2).
            AlertDialog trackInfo = new AlertDialog.Builder(this).setTitle(trackInfoTitle).setMessage(trackInfoText).create();
            trackInfo.setOnDismissListener(dialog -> showingTrackInfo = false);
            return trackInfo;
        }
        return super.onCreateDialog(id);
    }

    /** Shows the loaded artist and title in the title bar. */
    static void showTrackTitle(Audio587217 activity, AudioItem item, TrackMetadata metadata) {
        // Example: artist "A" and title "T" give "A - T"; a null artist and a null title give
        // item.title alone.
        String title = metadata.title != null ? metadata.title : item.title;
        activity.setTitle(metadata.artist != null ? metadata.artist + " - " + title : title);
    }

    /** Makes dialog 2's text from the track-info fields, leaving out the empty ones. */
    static void makeTrackInfoText(Audio587217 activity) {
        // Example: artist "A", an empty album, a null year and description "D" give the formatted
        // artist line, a newline, then D.
        StringBuilder text = new StringBuilder();
        appendLine(text, activity, R.string.track_info_artist, activity.trackInfoArtist);
        appendLine(text, activity, R.string.track_info_album, activity.trackInfoAlbum);
        appendLine(text, activity, R.string.track_info_year, activity.trackInfoYear);
        appendLine(text, activity, R.string.track_info_shoutcast, activity.trackInfoShoutcast);
        // Id 0 means the description is appended as is, with no format string.
        appendLine(text, activity, 0, activity.trackInfoDescription);
        activity.trackInfoText = text.toString();
    }

    private static void appendLine(StringBuilder text, Context context, int formatId, String value) {
        // Null and empty values add nothing, and a newline goes only between lines, never first or
        // last.
        if (value != null && value.length() > 0) {
            if (text.length() > 0) {
                text.append('\n');
            }
            // The value is the format string's single argument.
            text.append(formatId != 0 ? context.getString(formatId, value) : value);
        }
    }

    /** Cancels the pending timeout and details request, so that only the first outcome shows. */
    static void cancelTrackInfoRequest(Audio587217 activity) {
        if (activity.trackInfoTimeout != null) {
            // removeCallbacks only affects a timeout that has not run yet.
            activity.handler.removeCallbacks(activity.trackInfoTimeout);
            activity.trackInfoTimeout = null;
        }
        if (activity.trackDetailsRequest != null) {
            // Passes false, so a request that is already running is not interrupted.
            activity.trackDetailsRequest.cancel(false);
            activity.trackDetailsRequest = null;
        }
    }

    /** Removes the old dialog 2, so that it is built again with the new text. */
    static void removeTrackInfoDialog(Audio587217 activity) {
        activity.removeDialog(2);
    }

    /**
     * Listener for a tap's metadata load; keeps the activity and item until the load ends.
     */
    static final class TrackTitleListener implements TrackMetadataLoader.Listener {
        final Audio587217 outer;
        final AudioItem item;
        TrackTitleListener(Audio587217 activity, AudioItem audioItem) {
            outer = activity;
            item = audioItem;
        }

        @Override
        public final void onMetadataLoaded(TrackMetadata metadata) {
            Audio587217.showTrackTitle(outer, item, metadata);
        }

        /**
         * Only error codes -3 and -1 record the URL in lastBadUrl. Every other code is ignored.
         */
        @Override
        public final void onMetadataError(String url, int code) {
            switch (code) {
            case -3: 
            case -1: 
                outer.lastBadUrl = url;
                break;
            }
        }
    }

    /**
     * Listener for a long press's details request.
     */
    static final class TrackInfoListener implements TrackDetailsListener {
        final Audio587217 outer;
        final AudioItem item;
        TrackInfoListener(Audio587217 activity, AudioItem audioItem) {
            outer = activity;
            item = audioItem;
        }

        /**
         * Removes dialog 3, fills the track-info fields and only then shows dialog 2. When details are
         * null, artist, album and year become empty strings rather than null.
         */
        @Override
        public final void onTrackDetails(TrackDetails details) {
            outer.removeDialog(3);
            // Dialog 3 goes and the timeout is cancelled first, so the timeout cannot show a
            // second dialog 2.
            Audio587217.cancelTrackInfoRequest(outer);
            outer.trackInfoTitle = item.title;
            if (details != null) {
                outer.trackInfoArtist = details.artist;
                outer.trackInfoAlbum = details.album;
                outer.trackInfoYear = details.year;
            } else {
                outer.trackInfoArtist = "";
                outer.trackInfoAlbum = "";
                outer.trackInfoYear = "";
            }
            outer.trackInfoShoutcast = "";
            // Every field is set before makeTrackInfoText reads them.
            outer.trackInfoDescription = item.description;
            Audio587217.makeTrackInfoText(outer);
            outer.showingTrackInfo = true;
            // Removing dialog 2 before showing it forces a rebuild with this text, rather than
            // reuse of the old one.
            Audio587217.removeTrackInfoDialog(outer);
            outer.showDialog(2);
        }
    }

    /**
     * Posted by showTrackInfo to fire after TRACK_INFO_TIMEOUT_MILLIS unless the details arrive
     * first.
     */
    static final class TrackInfoTimeout implements Runnable {
        final Audio587217 outer;
        final AudioItem item;
        TrackInfoTimeout(Audio587217 activity, AudioItem audioItem) {
            outer = activity;
            item = audioItem;
        }

        @Override
        public final void run() {
            // Same result as a details callback with no details, except that removeTrackInfoDialog
            // runs here before the fields are assigned.
            outer.removeDialog(3);
            // Clears both pending handles and cancels the details request that is still
            // outstanding.
            Audio587217.cancelTrackInfoRequest(outer);
            Audio587217.removeTrackInfoDialog(outer);
            outer.trackInfoTitle = item.title;
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            Audio587217.makeTrackInfoText(outer);
            outer.showingTrackInfo = true;
            outer.showDialog(2);
        }
    }

    /**
     * Runs when no network is found; no request or timeout was started, so there is nothing to
     * cancel.
     */
    static final class TrackInfoUnavailable implements Runnable {
        final Audio587217 outer;
        TrackInfoUnavailable(Audio587217 activity) {
            outer = activity;
        }

        @Override
        public final void run() {
            outer.removeDialog(3);
            // Removes dialog 3 and shows a toast.
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
