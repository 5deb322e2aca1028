/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one queued
 * request at a time, and reports each result as a local broadcast. The working playlist sits in a
 * static field that LOAD and EXPAND replace on success and that SAVE and EXPAND read, so a LOAD or
 * setCurrentPlaylist must come first. Every status change is stored in the in-memory field and in
 * SharedPreferences, so other components can poll it through readStatus and the is… helpers.
 * CANCEL is handled in onStartCommand on the main thread, which flags the file or builder in use
 * so the worker reports a cancelled status.
 */
package com.GalviTra.music;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio587217_PlaylistManager extends IntentService {
	
	
	 private android.support.v4.content.LocalBroadcastManager broadcastManager;
	    /**
	     * Volatile because the worker thread writes it while onDestroy reads it on the main
	     * thread.
	     */
	    private volatile PlaylistStatus status;
	    /**
	     * The file and builder of the running operation are kept in fields so onStartCommand and
	     * onDestroy can cancel them from the main thread.
	     */
	    private volatile Playlist.PlaylistFile playlistFile;
	    private volatile Playlist.PlaylistBuilder playlistExpander;
	    /**
	     * Set only by a CANCEL request and checked by the worker after loading or before
	     * expanding.
	     */
	    private volatile boolean cancelled;
	    /**
	     * Static, so it outlives this service instance and is shared with callers through
	     * getCurrentPlaylist and setCurrentPlaylist.
	     */
	    private static Playlist currentPlaylist;

	    public Audio587217_PlaylistManager() {
	        super("Audio587217_PlaylistManager");
	        this.status = PlaylistStatus.UNKNOWN;
	    }

	    static Intent createLoadIntent(Context context, String filename)
	    {
	      Intent intent = new Intent("com.ExampleVendor.music.Audio587217.PlaylistManager.action.LOAD", null, context, Audio587217_PlaylistManager.class);
	      intent.putExtra("com.ExampleVendor.music.PlaylistManager.extra.FILENAME", filename);
	      // A max age of 0 turns off the staleness check in loadPlaylist, while a LOAD intent
	      // without this extra defaults to one day.
	      intent.putExtra("com.ExampleVendor.music.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
	      return intent;
	    }

	    /**
	     * Returns null when the file is missing, unreadable, stale, cancelled or failed. In the
	     * cancelled case no status is set here, so the caller's LOADING remains.
	     */
	    private Playlist loadPlaylist(String filename, long maxAgeMillis)
	    {
	     
	        Playlist loadedPlaylist = null;

	        this.playlistFile = new Playlist.PlaylistFile();
	        try {
	            // The time is taken before reading, so the file's age is measured from the start
	            // of the request.
	            long nowMillis = System.currentTimeMillis();
	            this.playlistFile.load(this, filename);
	            if (!(this.playlistFile.isCancelled()) && !(playlistFile.state == Playlist.PlaylistFile.State.FAILED)) {
	                long fileAgeMillis = nowMillis - playlistFile.timestampMillis;

	                // Stale when the file is older than maxAgeMillis or its timestamp lies in the
	                // future. Example: max age one day, timestamp 25 hours ago gives STALE and a
	                // null result.
	                if (maxAgeMillis > 0 && (fileAgeMillis < 0 || fileAgeMillis > maxAgeMillis)) {
	                    setStatus(PlaylistStatus.STALE);
	                } else {
	                    loadedPlaylist = new Playlist(this.playlistFile, this);
	                    setStatus(PlaylistStatus.FRESH);
	                    // AudioService hears of the playlist before onHandleIntent sends the
	                    // PLAYLIST_LOADED broadcast.
	                    AudioService.notifyPlaylistLoaded(loadedPlaylist);
	                }
	            } else if (playlistFile.state == Playlist.PlaylistFile.State.FAILED) {
	                setStatus(PlaylistStatus.ERROR_LOADING);
	            }
	        } catch (FileNotFoundException exFileNotFound) {
	            setStatus(PlaylistStatus.NOT_FOUND);
	        } catch (IOException exIO) {
	            exIO.printStackTrace();
	            setStatus(PlaylistStatus.ERROR_LOADING);
	        }
	        return loadedPlaylist;
	    }

	    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	    {
	      SharedPreferences prefs = contextWrapper.getSharedPreferences("com.ExampleVendor.music.Audio587217.PlaylistManager", Context.MODE_PRIVATE);
	      PlaylistStatus result = PlaylistStatus.UNKNOWN;
	      if ((prefs != null) && (prefs.contains("STATUS"))) {
	        // valueOf throws IllegalArgumentException if the stored text matches no PlaylistStatus
	        // name; without a stored value UNKNOWN is returned.
	        result = PlaylistStatus.valueOf(prefs.getString("STATUS", result.name()));
	      }
	      return result;
	    }

	    public static String getActionPrefix()
	    {
	      return "com.ExampleVendor.music.Audio587217.PlaylistManager.";
	    }

	    static void setCurrentPlaylist(Playlist playlist)
	    {
	      currentPlaylist = playlist;
	    }

	    private void savePlaylist(Playlist playlist, String filename)
	    {
	  
	     
	        // A missing playlist or an empty name is reported as ERROR_SAVING with an error
	        // broadcast, and nothing is written.
	        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
	            setStatus(PlaylistStatus.ERROR_SAVING);
	            broadcastError(filename, null);
	            return;
	        }

	        // Indicate saving
	        setStatus(PlaylistStatus.SAVING);
	        
	        playlistFile = new Playlist.PlaylistFile(playlist);

	        DataOutputStream writer = null;

	        try {
	            // The inner try marks the file FAILED and rethrows, so the outer catch can report
	            // ERROR_SAVING. The finally block flushes and then closes even when writing
	            // failed, and the nested finally closes the stream even if flush throws.
	            try {
	                playlistFile.state = Playlist.PlaylistFile.State.WRITING;

	                writer = new DataOutputStream(new BufferedOutputStream(this.openFileOutput(filename, Context.MODE_PRIVATE)));
	                playlistFile.write(writer);

	                playlistFile.state = Playlist.PlaylistFile.State.DONE;
	            } catch (IOException exIO) {
	                playlistFile.state = Playlist.PlaylistFile.State.FAILED;
	                throw exIO;
	            } finally {
	                if (writer != null) {
	                    try {
	                        writer.flush();
	                    } finally {
	                        writer.close();
	                    }
	                }
	            }

	            // Reached only when writing, flushing and closing all succeeded; any IOException
	            // skips to the error path below.
	            setStatus(PlaylistStatus.SAVED);

	            Intent broadcast = new Intent();
	            broadcast.setAction("com.ExampleVendor.music.Audio587217.PlaylistManager.broadcast.PLAYLIST_SAVED");
	            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	            broadcast.putExtra("com.ExampleVendor.music.PlaylistManager.extra.FILENAME", filename);
	            broadcastManager.sendBroadcast(broadcast);
	            // Returning here keeps the success path from falling into the ERROR_SAVING report
	            // after the catch.
	            return;
	        } catch (IOException exIO) {
	            exIO.printStackTrace();
	        }

	        setStatus(PlaylistStatus.ERROR_SAVING);
	        broadcastError(filename, null);
	    }

	    private void setStatus(PlaylistStatus newStatus)
	    {
	      this.status = newStatus;
	      SharedPreferences prefs = getSharedPreferences("com.ExampleVendor.music.Audio587217.PlaylistManager", Context.MODE_PRIVATE);
	      if (prefs != null)
	      {
	        SharedPreferences.Editor editor = prefs.edit();
	        if (editor != null)
	        {
	          editor.putString("STATUS", newStatus.name());
	          // commit writes synchronously, so the new status can be read through readStatus
	          // before the broadcast that usually follows is sent.
	          editor.commit();
	        }
	      }
	    }

	    private void broadcastError(String filename, String playlistId)
	    {
	    
	      Intent intent = new Intent();
	      intent.setAction("com.ExampleVendor.music.Audio587217.PlaylistManager.broadcast.ERROR");
	      intent.addCategory(Intent.CATEGORY_DEFAULT);
	      // The broadcast carries the current status, so callers call setStatus before this method
	      // to report the right reason.
	      intent.putExtra("com.ExampleVendor.music.PlaylistManager.extra.STATUS", this.status.name());
	      if (filename != null) {
	        intent.putExtra("com.ExampleVendor.music.PlaylistManager.extra.FILENAME", filename);
	      }
	      if (playlistId != null) {
	        intent.putExtra("com.ExampleVendor.music.PlaylistManager.extra.PLAYLIST_ID", playlistId);
	      }
	      broadcastManager.sendBroadcast(intent);
	    }

	    static Playlist getCurrentPlaylist()
	    {
	      return currentPlaylist;
	    }

	    static boolean isExpanding(ContextWrapper contextWrapper)
	    {
	      // These helpers read the stored status, not the in-memory field, so any component with a
	      // ContextWrapper can use them.
	      return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	    }

	    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	    {
	      PlaylistStatus playlistStatus = readStatus(contextWrapper);
	      return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
	    }

	    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	    {
	      PlaylistStatus playlistStatus = readStatus(contextWrapper);
	      return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
	    }
	    
	    @Override public void onCreate() {
	        super.onCreate();

	        // onCreate runs before any intent is handled, so the broadcast manager exists before
	        // every send.
	        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	    }

	    @Override public void onDestroy() {
	        // mark an unfinished read or write as cancelled, and stop any expansion in progress
	        if ((this.status != PlaylistStatus.SAVING) &&
	                (this.playlistFile != null) &&
	                ((playlistFile.state == Playlist.PlaylistFile.State.READING) || (playlistFile.state == Playlist.PlaylistFile.State.WRITING))) {
	            // While the status is SAVING, the file state is left unchanged.
	            playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
	        }
	        if ((this.playlistExpander != null) &&
	                ((playlistExpander.mode == Playlist.PlaylistBuilder.PlaylistBuilderMode.READY) || (playlistExpander.mode == Playlist.PlaylistBuilder.PlaylistBuilderMode.BUILDING))) {
	            playlistExpander.cancel();
	        }
	        super.onDestroy();
	    }

	 @Override protected void onHandleIntent(Intent intent) {
	      if (intent != null) {
	          final String action = intent.getAction();
	          if ("com.ExampleVendor.music.Audio587217.PlaylistManager.action.LOAD".equals(action)) {
	              // LOADING is stored first, so isLoadingOrExpanding reports true for the whole
	              // load.
	              setStatus(PlaylistStatus.LOADING);
	              final String playlistFilename = intent.getStringExtra("com.ExampleVendor.music.PlaylistManager.extra.FILENAME");
	              final long maxAge = intent.getLongExtra("com.ExampleVendor.music.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

	              if ((playlistFilename == null) || ("".equals(playlistFilename))) {
	                  setStatus(PlaylistStatus.ERROR_LOADING);
	                  broadcastError(playlistFilename, null);
	                  return;
	              }

	              // A null result means the status already holds the reason from loadPlaylist.
	              Playlist pl = this.loadPlaylist(playlistFilename, maxAge);

	      
	              // Checked after loading, so a cancel that arrived during the read is reported as
	              // CANCELLED_LOADING, not as a result.
	              if (this.cancelled || (this.playlistFile != null && this.playlistFile.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
	                  setStatus(PlaylistStatus.CANCELLED_LOADING);
	                  broadcastError(playlistFilename, null);
	              } else if (pl != null) {
	                  Intent broadcast = new Intent();
	                  broadcast.setAction("com.ExampleVendor.music.Audio587217.PlaylistManager.broadcast.PLAYLIST_LOADED");
	                  broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                  // The static playlist is replaced only on a successful load.
	                  Audio587217_PlaylistManager.currentPlaylist = pl;
	                  broadcast.putExtra("com.ExampleVendor.music.PlaylistManager.extra.FILENAME", playlistFilename);
	                  broadcast.putExtra("com.ExampleVendor.music.PlaylistManager.extra.PLAYLIST_ID", pl.id);
	                  broadcastManager.sendBroadcast(broadcast);
	              } else {
	                  Intent broadcast = new Intent();
	                  broadcast.setAction("com.ExampleVendor.music.Audio587217.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	                  broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                  // The status extra tells receivers why nothing loaded, for example STALE,
	                  // NOT_FOUND or ERROR_LOADING.
	                  broadcast.putExtra("com.ExampleVendor.music.PlaylistManager.extra.STATUS", status.name());
	                  broadcast.putExtra("com.ExampleVendor.music.PlaylistManager.extra.FILENAME", playlistFilename);
	                  broadcastManager.sendBroadcast(broadcast);
	              }
	          } else if ("com.ExampleVendor.music.Audio587217.PlaylistManager.action.EXPAND".equals(action)) {
	                setStatus(PlaylistStatus.EXPANDING);
	                // A local copy keeps one playlist for the whole expansion even if the static
	                // field is replaced meanwhile.
	                Playlist currentPlaylist = Audio587217_PlaylistManager.currentPlaylist;
	                if (currentPlaylist != null) {
	                    String currentPlaylistId = currentPlaylist.id;
	                    int filesResId = intent.getIntExtra("com.ExampleVendor.music.PlaylistManager.extra.FILES_RES_ID", 0);
	                    int titlesResId = intent.getIntExtra("com.ExampleVendor.music.PlaylistManager.extra.TITLES_RES_ID", 0);
	                    int descriptionsResId = intent.getIntExtra("com.ExampleVendor.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	                    int typesResId = intent.getIntExtra("com.ExampleVendor.music.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	                    String newFilename = intent.getStringExtra("com.ExampleVendor.music.PlaylistManager.extra.FILENAME");
	                    // An empty filename turns auto-save off; a null filename with the flag set
	                    // reaches savePlaylist, which reports ERROR_SAVING.
	                    boolean autoSave = (("".equals(newFilename)) ? false : intent.getBooleanExtra("com.ExampleVendor.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

	                    Playlist newPlaylist = null;

	                    if (this.cancelled) {
	                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                        broadcastError(null, currentPlaylist.id);
	                    } else {
	                        Resources rs = this.getResources();
	                        if (rs != null) {
	                            // The builder starts from the current playlist's id and name, and
	                            // the lines below copy its source, description, category and image
	                            // URL.
	                            this.playlistExpander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
	                            String[] urls = rs.getStringArray(filesResId);
	                            String[] titles = rs.getStringArray(titlesResId);
	                            String[] descriptions = rs.getStringArray(descriptionsResId);
	                            String[] trackTypes = rs.getStringArray(typesResId);
	                            playlistExpander.source = currentPlaylist.source;
	                            playlistExpander.description =  currentPlaylist.description;
	                            playlistExpander.category = currentPlaylist.category;
	                            playlistExpander.imageUrl = currentPlaylist.imageUrl;
	                            // The four resource arrays are passed together as parallel lists
	                            // of track data.
	                            newPlaylist = playlistExpander.addTracks(urls, titles, descriptions, trackTypes).build();
	                        }
	                    }

	                    // A cancel that reached the builder during the build takes precedence over
	                    // its result.
	                    if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())) {
	                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                        broadcastError(null, currentPlaylistId);
	                    } else if (newPlaylist != null) {
	                        setStatus(PlaylistStatus.EXPANDED);
	                        AudioService.notifyPlaylistExpanded(newPlaylist);
	                        Intent broadcast = new Intent();
	                        broadcast.setAction("com.ExampleVendor.music.Audio587217.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                        // The static playlist is replaced before the broadcast, so receivers
	                        // that call getCurrentPlaylist see the expanded one.
	                        Audio587217_PlaylistManager.currentPlaylist = newPlaylist;
	                        broadcast.putExtra("com.ExampleVendor.music.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
	                        broadcastManager.sendBroadcast(broadcast);
	                        if (autoSave) {
	                            // Saving happens after the expanded broadcast and sends its own
	                            // PLAYLIST_SAVED or error broadcast.
	                            savePlaylist(newPlaylist, newFilename);
	                        }
	                    } else {
	                        setStatus(PlaylistStatus.ERROR_EXPANDING);
	                        broadcastError(null, currentPlaylistId);
	                    }
	                } else {
	                    setStatus(PlaylistStatus.ERROR_EXPANDING);
	                    broadcastError(null, null);
	                }
	            } else if ("com.ExampleVendor.music.Audio587217.PlaylistManager.action.SAVE".equals(action)) {
	                setStatus(PlaylistStatus.SAVING);
	                final String playlistFilename = intent.getStringExtra("com.ExampleVendor.music.PlaylistManager.extra.FILENAME");
	                // Saves the static playlist; when none is set, savePlaylist reports
	                // ERROR_SAVING.
	                savePlaylist(currentPlaylist, playlistFilename);
	            } else if ("com.ExampleVendor.music.Audio587217.PlaylistManager.action.CANCEL".equals(action)) {
	                // handled in onStartCommand
	            }
	        }
	    }

	    @Override public int onStartCommand(Intent intent, int flags, int startId) {
	        // onStartCommand runs on the main thread before the intent is queued, so CANCEL
	        // reaches a running load or expansion without waiting for the worker.
	        if ((intent != null) && ("com.ExampleVendor.music.Audio587217.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
	            this.cancelled = true;

	            if (this.playlistFile != null) {
	                playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
	            }
	            if (this.playlistExpander != null) {
	                playlistExpander.cancel();
	            }

	            // After flagging the running work, the service asks to stop, and onDestroy then
	            // marks any unfinished read or write as cancelled.
	            this.stopSelf();
	        }
	        // The CANCEL intent is still passed to IntentService, so it is queued like any other
	        // request.
	        return super.onStartCommand(intent, flags, startId);
	    }

}
