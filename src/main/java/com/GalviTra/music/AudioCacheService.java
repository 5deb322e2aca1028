/*
 * Runs an Android service that keeps per-URI audio cache entries in an AudioCacheMap, starts
 * downloads, deletions, loads and saves through helper services, and reports each change as a
 * local broadcast. Callers either send action intents to onStartCommand or bind and call the
 * public methods. The helpers FileDownloader, AudioCacheLoader, AudioCacheSaver and
 * AudioCacheUpdater reply with local broadcasts, which four inner receivers registered in onCreate
 * turn back into cache updates. A static map hands caches between the service and those helpers by
 * file name, and a pending set plus a counter keep the service in the foreground while downloads
 * run. A save starts when recorded activity is newer than the last save: when the download count
 * drains to zero, and in onDestroy.
 */
package com.GalviTra.music;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Also serves as the CacheCallbacks target, so helpers can set progress and state on the current
 * cache.
 */
public class AudioCacheService extends Service
implements CacheCallbacks {
   /**
    * Shared by every instance and looked up by cache file name. It stays null until the first
    * putCache with a non-empty name.
    */
   private static Map<String, AudioCacheMap> cacheMap;
   /**
    * Set in onCreate. Every broadcast helper below dereferences it, so none of them may run before
    * onCreate.
    */
   LocalBroadcastManager broadcastManager;
   /**
    * The cache for currentFile. Replaced by setCurrentFile and mergeAndDelete, and set to null in
    * onDestroy, which turns the delegating getters into their empty defaults.
    */
   AudioCacheMap cache;
   /**
    * Compared with the AUDIO_CACHE_FILENAME extra of downloader broadcasts to decide whether a
    * result belongs to the current cache. Empty means no file has been chosen yet.
    */
   String currentFile="";
   private AudioCacheLoaderReceiver loaderReceiver;
   private AudioCacheMap.CacheEventListener cacheEventListener;
   private CacheListener cacheListener;
   private AudioCacheSaverReceiver saverReceiver;
   /**
    * Raised once per download started by download(). Receivers lower it for each finished,
    * cancelled or failed download and clamp it at 0. Reaching 0 triggers saveIfChanged and
    * stopForeground.
    */
   private int activeDownloads;
   private AudioCacheUpdaterReceiver updaterReceiver;
   private FileDownloaderReceiver downloaderReceiver;
   /**
    * URIs with a download in flight. Every receiver sets it back to null when the last entry is
    * removed, so each use checks for null first.
    */
   private Set<String> pendingDownloads;
   private NotificationCompat.Builder notificationBuilder;
   private NotificationManager notificationManager;
   /**
    * Name of the save in progress, or empty. A second save of the same name is refused until the
    * saver replies.
    */
   private String pendingSaveFile;
   /**
    * Name of the load in progress, or empty. It blocks a repeated loadFile for the same name until
    * the loader replies.
    */
   private String pendingLoadFile;
   /**
    * A file waiting to be loaded after the pending save ends. The saver receiver loads it on
    * SAVED, CANCELLED or ERROR, and loadFile clears it when it starts that same name.
    */
   private String queuedFile;
   private CacheListener externalListener;
   /**
    * Stamped by every status change and every successful load. hasChanged compares it with
    * lastSaveTime.
    */
   private long lastActivityTime;
   /**
    * Stamped when the saver reports SAVED for the pending name. For example, activity at 5000 and
    * a save at 4000 counts as changed, while a later save at 6000 does not.
    */
   private long lastSaveTime;

   /**
    * The listeners are built before the cache because AudioCacheMap takes the event listener in
    * its constructor. cacheListener is attached to this.cache only in onCreate.
    */
   public AudioCacheService() {
      super();
      this.cache = null;
      this.externalListener = null;
      this.activeDownloads = 0;
      this.queuedFile = "";
      this.pendingDownloads = null;
      this.notificationBuilder = null;
      this.notificationManager = null;
      this.pendingSaveFile = "";
      this.pendingLoadFile = "";
      this.lastActivityTime = 0L;
      this.lastSaveTime = 0L;
      // Turns a deletion reported by the cache map into a DELETED broadcast, or into an ERROR
      // broadcast carrying the formatted path.
      this.cacheEventListener = new AudioCacheMap.CacheEventListener() {
         @Override
         public final void onFileDeleted(String fileName, String path, boolean deleted) {
            if(deleted) {
               AudioCacheService.this.broadcastDeleted(fileName, path);
            } else {
               AudioCacheService.this.broadcastErrorFor(fileName, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
         }
      };
      // Every state change stamps lastActivityTime, so the next hasChanged check sees unsaved
      // work. It then broadcasts STATUS_CHANGE with the enum name and forwards the change to
      // externalListener when one is set.
      this.cacheListener = new CacheListener() {
         @Override
         public final void onStatusChanged(String fileName, CacheItem.CacheState state) {
            AudioCacheService.this.lastActivityTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.example.music.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.example.music.extra.STATUS", state.name());
            intent.putExtra("com.example.music.extra.FILE", fileName);
            AudioCacheService.this.broadcastManager.sendBroadcast(intent);
            if(AudioCacheService.this.externalListener != null) {
               AudioCacheService.this.externalListener.onStatusChanged(fileName, state);
            }

         }
      };
      this.cache = new AudioCacheMap(this.cacheEventListener);
   }

   /**
    * A null or empty name is ignored. A null cache removes the entry for that name instead of
    * storing null, which ConcurrentHashMap would reject.
    */
   public static void putCache(String fileName, AudioCacheMap cache) {
      if(fileName != null && fileName.length() > 0) {
         if(cacheMap == null) {
            cacheMap = new ConcurrentHashMap<>();
         }

         if(cache != null) {
            cacheMap.put(fileName, cache);
         } else {
            cacheMap.remove(fileName);
         }
      }

   }

   /**
    * Reads the flag markNotFound writes under "notfound_" plus the name. An empty name, or one
    * never marked, gives false.
    */
   static boolean isMarkedNotFound(Context context, String fileName) {
      boolean notFound = false;
      if(fileName.length() > 0) {
         SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
         if(prefs != null) {
            notFound = prefs.getBoolean("notfound_" + fileName, false);
         }
      }

      return notFound;
   }

   /**
    * Runs only when activity is newer than the last save. It is called when the download count
    * reaches 0 and from onDestroy.
    */
   private void saveIfChanged() {
      if(this.hasChanged()) {
         this.startSave(this.currentFile, this.cache);
      }

   }

   /**
    * Refused for an empty name, a null cache, or a name that is already saving. The cache is put
    * in the static map before the saver starts, so the saver can find it by the FILENAME extra.
    * ContextCompat uses startForegroundService on API 26 and later.
    */
   private void startSave(String fileName, AudioCacheMap cache) {
      if(fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(this.pendingSaveFile)) {
         Intent savIntent = new Intent(this, AudioCacheSaver.class);
         putCache(fileName, cache);
         savIntent.putExtra("com.example.music.extra.FILENAME", fileName);
         this.pendingSaveFile = fileName;
         ContextCompat.startForegroundService(this, savIntent);
      }

   }

   /**
    * Returns null for a null or empty id, and before any cache has been stored.
    */
   public static AudioCacheMap getCache(String cacheId) {
      return cacheId != null && cacheId.length() > 0 && cacheMap != null?cacheMap.get(cacheId):null;
   }

   /**
    * Written with apply(), which commits in the background. isMarkedNotFound reads the same
    * "notfound_" key.
    */
   private static void markNotFound(Context context, String fileName) {
      if(fileName != null && fileName.length() > 0) {
         SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
         if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
               editor.putBoolean("notfound_" + fileName, true);
               editor.apply();
            }
         }
      }

   }

   /**
    * A strict comparison of currentTimeMillis stamps. Equal values, including both 0 at start,
    * mean no change.
    */
   private boolean hasChanged() {
      return this.lastActivityTime > this.lastSaveTime;
   }

   /**
    * Built once and reused, so progress updates edit the same notification on the "audio_cache"
    * channel created in onCreate. setOnlyAlertOnce stops repeated notify calls from alerting
    * again.
    */
   private NotificationCompat.Builder getNotificationBuilder() {
      if(this.notificationBuilder == null) {
         this.notificationBuilder = (new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")).setContentTitle(this.getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
      }

      return this.notificationBuilder;
   }

   /**
    * A set, so tracking the same URI again from a DOWNLOADING broadcast adds nothing.
    */
   private void trackPending(String fileName) {
      if(this.pendingDownloads == null) {
         this.pendingDownloads = new ArraySet<>();
      }

      this.pendingDownloads.add(fileName);
   }

   /**
    * A generic ERROR broadcast with an empty FILE and no message. It is used when a helper failed
    * without text.
    */
   final void broadcastError() {
      Intent intent = new Intent();
      intent.setAction("com.example.music.AudioCache.broadcast.ERROR");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.example.music.extra.FILE", "");
      this.broadcastManager.sendBroadcast(intent);
   }

   /**
    * Always saves this.cache, even when fileName names another cache file.
    */
   final void saveFile(String fileName) {
      this.startSave(fileName, this.cache);
   }

   /**
    * Ignored once onDestroy has cleared the cache.
    */
   public final void setProgress(String fromUri, int progress) {
      if(this.cache != null) {
         this.cache.setProgress(fromUri, progress);
      }

   }

   /**
    * Ignored after onDestroy. A real state change reaches cacheListener, which stamps activity and
    * broadcasts STATUS_CHANGE.
    */
   public final void setStatus(String fromUri, CacheItem.CacheState state) {
      if(this.cache != null) {
         this.cache.setState(fromUri, state);
      }

   }

   /**
    * Sent for both direct and updater-recorded downloads, with the source URI and the destination
    * path.
    */
   final void broadcastDownloaded(String fromUri, String to) {
      Intent intent = new Intent();
      intent.setAction("com.example.music.AudioCache.broadcast.DOWNLOADED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.example.music.extra.FROM_URI", fromUri);
      intent.putExtra("com.example.music.extra.TO_PATH", to);
      this.broadcastManager.sendBroadcast(intent);
   }

   /**
    * When no cache is registered under the name, an empty map is created, registered and handed to
    * the loader. When the loader later reports LOADED for the current file, its receiver calls
    * this again with merge true. That call finds the registered map, re-attaches both listeners
    * and merges the previous cache into it when the two differ.
    */
   final void setCurrentFile(String fileName, boolean merge) {
      AudioCacheMap src = this.cache;
      AudioCacheMap cache = getCache(fileName);
      if(cache == null) {
         cache = new AudioCacheMap(this.cacheEventListener);
         cache.cacheListener = this.cacheListener;
         putCache(fileName, cache);
         this.loadFile(fileName);
      } else {
         cache.eventListener = this.cacheEventListener;
         cache.cacheListener = this.cacheListener;
         if(merge && src != null && cache != src) {
            cache.merge(src);
         }
      }

      // currentFile changes only here and after the load request. Downloader results tagged with
      // the old name then count as not current.
      this.cache = cache;
      this.currentFile = fileName;
   }

   /**
    * Returns true when the name is already pending, already on disk, or its download was started.
    * Returns false when there is no map, the name is null or empty, or the network is unavailable.
    * Each download started raises activeDownloads and enters the foreground.
    */
   public final boolean download(String fileName, boolean overwrite, boolean autoPlay, PendingIntent autoPlayPendingIntent) {
      // Checked first, so a repeated request for a URI already downloading returns true without
      // starting a second download.
      if(this.isPending(fileName)) {
         return true;
      } else {
         if(this.cache != null && fileName != null && fileName.length() > 0) {
            // A cached entry whose file is missing on disk falls through to a fresh download. When
            // the file exists, the entry is marked READY and ALREADY_IN_CACHE is broadcast
            // instead.
            if(!overwrite && this.cache.isCached(fileName)) {
               String inFile = this.cache.getFilePath(fileName);
               if((new File(inFile)).exists()) {
                  this.cache.setState(fileName, CacheItem.CacheState.READY);
                  Intent intent = new Intent();
                  intent.setAction("com.example.music.AudioCache.broadcast.ALREADY_IN_CACHE");
                  intent.addCategory(Intent.CATEGORY_DEFAULT);
                  intent.putExtra("com.example.music.extra.FROM_URI", fileName);
                  intent.putExtra("com.example.music.extra.TO_PATH", inFile);
                  this.broadcastManager.sendBroadcast(intent);
                  return true;
               }
            }

            // When the network is unavailable nothing changes and the method returns false.
            if(NetworkCheck.isAvailable()) {
               this.cache.setState(fileName, CacheItem.CacheState.QUEUED);
               (new File(this.cache.getDirectory())).mkdirs();
               // A new destination name is made and stored before the intent is built, so
               // getFilePath below returns the new path.
               String toPath = this.cache.makeFileName(fileName);
               this.cache.setFileName(fileName, toPath);
               Intent downloadIntent = new Intent(this, FileDownloader.class);
               downloadIntent.putExtra("com.example.music.extra.FROM_URI", fileName);
               downloadIntent.putExtra("com.example.music.extra.TO_PATH", this.cache.getFilePath(fileName));
               downloadIntent.putExtra("com.example.music.extra.ACCEPT_HEADER", "audio/*");
               downloadIntent.putExtra("com.example.music.extra.AUTOPLAY", autoPlay);
               // Tags the download with the cache file that was current at start. If currentFile
               // changes before it finishes, the DOWNLOADED handler forwards the result to
               // AudioCacheUpdater.
               downloadIntent.putExtra("com.example.music.extra.AUDIO_CACHE_FILENAME", this.currentFile);
               downloadIntent.putExtra("com.example.music.extra.TIMESTAMP", System.currentTimeMillis());
               if(autoPlayPendingIntent != null) {
                  downloadIntent.putExtra("com.example.music.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
               }

               // The downloader always receives OVERWRITE false. The overwrite argument only
               // decides whether the cached-copy check above is skipped.
               downloadIntent.putExtra("com.example.music.extra.OVERWRITE", false);
               ArrayList<String> unacceptableTypes = new ArrayList<>();
               unacceptableTypes.add("text/html");
               downloadIntent.putStringArrayListExtra("com.example.music.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
               Notification notification = this.getNotificationBuilder().setContentText("").build();
               // The counter is raised and the foreground notification posted before the
               // downloader starts. Each finishing broadcast lowers the counter by one.
               ++this.activeDownloads;
               this.startForeground(R.id.audio_download_notification, notification);
               this.startService(downloadIntent);
               this.trackPending(fileName);
               return true;
            }
         }

         return false;
      }
   }

   /**
    * A request for the name already loading is ignored. The load is started with startService, not
    * as a foreground service.
    */
   final void loadFile(String fileName) {
      if(fileName != null && fileName.length() > 0 && !fileName.equals(this.pendingLoadFile)) {
         Intent loadIntent = new Intent(this, AudioCacheLoader.class);
         loadIntent.putExtra("com.example.music.extra.FILENAME", fileName);
         this.pendingLoadFile = fileName;
         this.startService(loadIntent);
         if(fileName.equals(this.queuedFile)) {
            this.queuedFile = "";
         }
      }

   }

   /**
    * Used both by the cache map's deletion listener and by deleteDownload's callback.
    */
   final void broadcastDeleted(String fromUri, String to) {
      Intent intent = new Intent();
      intent.setAction("com.example.music.AudioCache.broadcast.DELETED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.example.music.extra.FROM_URI", fromUri);
      intent.putExtra("com.example.music.extra.TO_PATH", to);
      this.broadcastManager.sendBroadcast(intent);
   }

   /**
    * Sets the entry's cached flag to the given value.
    */
   public final void setKeep(String fromUri, boolean keep) {
      if(this.cache != null) {
         this.cache.setCached(fromUri, keep);
      }

   }

   /**
    * An ERROR broadcast that names the affected file and carries a message.
    */
   final void broadcastErrorFor(String from, String error) {
      Intent intent = new Intent();
      intent.setAction("com.example.music.AudioCache.broadcast.ERROR");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.example.music.extra.ERROR_MESSAGE", error);
      intent.putExtra("com.example.music.extra.FILE", from);
      this.broadcastManager.sendBroadcast(intent);
   }

   final boolean isPending(String fromUri) {
      return this.pendingDownloads != null && fromUri != null && this.pendingDownloads.contains(fromUri);
   }

   /**
    * Downloads without overwrite, without autoplay and without a PendingIntent.
    */
   public final boolean downloadDefault(String fileName) {
      return this.download(fileName, false, false, null);
   }

   /**
    * Returns false when there is no cache, the name is empty, the network is unavailable or the
    * entry is not cached. Otherwise it returns true. A missing file clears the flag at once with
    * no broadcast. An existing file is deleted in the background, and the callback updates the
    * entry and broadcasts DELETED or ERROR. An empty stored path changes nothing.
    */
   public final boolean deleteDownload(String fileName) {
      if(this.cache != null && fileName != null && fileName.length() > 0 && NetworkCheck.isAvailable() && this.cache.isCached(fileName)) {
         final String deletePath = this.cache.getFilePath(fileName);
         if(deletePath != null && deletePath.length() > 0) {
            File deleteFile = new File(deletePath);
            if(deleteFile.exists()) {
               FileDeleter fileDeleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                  @Override
                  public final void onDeleted(boolean result) {
                     if(result) {
                        AudioCacheService.this.cache.setCached(fileName, false);
                        AudioCacheService.this.cache.setState(fileName, CacheItem.CacheState.READY);
                        AudioCacheService.this.broadcastDeleted(fileName, deletePath);
                     } else {
                        AudioCacheService.this.broadcastErrorFor(fileName, AudioCacheService.this.getString(R.string.unable_to_delete_file, deletePath));
                     }

                  }
               });
               fileDeleter.execute(deletePath);
               return true;
            } else {
               this.cache.setCached(fileName, false);
               this.cache.setState(fileName, CacheItem.CacheState.READY);
            }
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * Without a cache it returns CacheItem.empty() rather than null.
    */
   public final CacheItem getItem(String fromUri) {
      return this.cache != null?this.cache.getItem(fromUri):CacheItem.empty();
   }

   public final boolean hasEntry(String fromUri) {
      return this.cache != null && this.cache.hasEntry(fromUri);
   }

   public final boolean isCached(String fromUri) {
      return this.cache != null && this.cache.isCached(fromUri);
   }

   /**
    * Without a cache it returns an empty string.
    */
   public final String getFilePath(String fromUri) {
      return this.cache != null?this.cache.getFilePath(fromUri):"";
   }

   /**
    * Broadcasts LOADED after a normal load of the current file or after a merge-and-delete.
    */
   final void broadcastLoaded(String fileName) {
      Intent intent = new Intent();
      intent.setAction("com.example.music.AudioCache.broadcast.LOADED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.example.music.extra.FILENAME", fileName);
      this.broadcastManager.sendBroadcast(intent);
   }

   /**
    * Shared by cancelled loads and cancelled saves.
    */
   final void broadcastCancelled(String fileName) {
      Intent intent = new Intent();
      intent.setAction("com.example.music.AudioCache.broadcast.CANCELLED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.example.music.extra.FILENAME", fileName);
      this.broadcastManager.sendBroadcast(intent);
   }

   @Override
   public IBinder onBind(Intent intent) {
      // A new ServiceBinder wraps this service on each bind.
      return new ServiceBinder<>(this);
   }

   @Override
   public void onCreate() {
      super.onCreate();
      // Obtained before anything can broadcast and before the receivers are registered with it.
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
      this.notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
      // NotificationChannel exists only from API 26. The download notification is quiet and hidden
      // on the lock screen.
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
         NotificationChannel channel = new NotificationChannel("audio_cache", this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
         channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
         channel.setShowBadge(false);
         channel.enableLights(false);
         channel.enableVibration(false);
         this.notificationManager.createNotificationChannel(channel);
      }

      // A missing cache or the EMPTY sentinel is replaced with a fresh map. cacheListener is
      // attached in both cases because the constructor did not attach it.
      if(this.cache == null || this.cache == AudioCacheMap.EMPTY) {
         this.cache = new AudioCacheMap(this.cacheEventListener);
      }

      this.cache.cacheListener = this.cacheListener;
      IntentFilter filter;
      // Each receiver is registered once, guarded by null. Registering the saver and loader
      // receivers also resets their pending names, so no stale name blocks a new request.
      if(this.downloaderReceiver == null) {
         filter = new IntentFilter("com.example.music.FileDownloader.broadcast.DOWNLOADED");
         filter.addAction("com.example.music.FileDownloader.broadcast.DOWNLOADING");
         filter.addAction("com.example.music.FileDownloader.broadcast.PROGRESS");
         filter.addAction("com.example.music.FileDownloader.broadcast.CANCELLED");
         filter.addAction("com.example.music.FileDownloader.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         this.downloaderReceiver = new FileDownloaderReceiver();
         this.broadcastManager.registerReceiver(this.downloaderReceiver, filter);
      }

      if(this.saverReceiver == null) {
         filter = new IntentFilter("com.example.music.AudioCacheSaver.broadcast.SAVED");
         filter.addAction("com.example.music.AudioCacheSaver.broadcast.CANCELLED");
         filter.addAction("com.example.music.AudioCacheSaver.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         this.saverReceiver = new AudioCacheSaverReceiver();
         this.broadcastManager.registerReceiver(this.saverReceiver, filter);
         this.pendingSaveFile = "";
      }

      if(this.loaderReceiver == null) {
         filter = new IntentFilter("com.example.music.AudioCacheLoader.broadcast.LOADED");
         filter.addAction("com.example.music.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
         filter.addAction("com.example.music.AudioCacheLoader.broadcast.CANCELLED");
         filter.addAction("com.example.music.AudioCacheLoader.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         this.loaderReceiver = new AudioCacheLoaderReceiver();
         this.broadcastManager.registerReceiver(this.loaderReceiver, filter);
         this.pendingLoadFile = "";
      }

      if(this.updaterReceiver == null) {
         filter = new IntentFilter("com.example.music.AudioCacheUpdater.broadcast.SAVED");
         filter.addAction("com.example.music.AudioCacheUpdater.broadcast.CANCELLED");
         filter.addAction("com.example.music.AudioCacheUpdater.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         this.updaterReceiver = new AudioCacheUpdaterReceiver();
         this.broadcastManager.registerReceiver(this.updaterReceiver, filter);
      }

   }

   @Override
   public void onDestroy() {
      // The receivers are unregistered before the final save. Replies from that save, including
      // SAVED, no longer reach this service.
      if(this.downloaderReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
         this.downloaderReceiver = null;
      }

      if(this.saverReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.saverReceiver);
         this.saverReceiver = null;
         this.pendingSaveFile = "";
      }

      if(this.loaderReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.loaderReceiver);
         this.loaderReceiver = null;
         this.pendingLoadFile = "";
      }

      if(this.updaterReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.updaterReceiver);
         this.updaterReceiver = null;
      }

      // Any cache handed to the saver stays in the static map. Detaching its listeners afterwards
      // stops that cache from calling into this destroyed service.
      this.saveIfChanged();
      if(this.cache != null) {
         this.cache.cacheListener = null;
         this.cache.eventListener = null;
      }

      this.cache = null;
      super.onDestroy();
   }

   @Override
   public void onLowMemory() {
      super.onLowMemory();
   }

   /**
    * Returns START_NOT_STICKY: the system does not restart the service after killing it. START
    * and SET_ITEM only start the service; unknown actions are ignored.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      String action = intent.getAction();
      String fileName;
      // START and SET_ITEM fall through every branch. Only the other four actions do any work.
      if(!action.equals("com.example.music.AudioCache.action.START")) {
         if(action.equals("com.example.music.AudioCache.action.SAVE_CACHE")) {
            fileName = intent.getStringExtra("com.example.music.extra.FILENAME");
            // A SAVE_CACHE request without a name falls back to the current file.
            if((fileName == null || fileName.length() == 0) && this.currentFile != null && this.currentFile.length() > 0) {
               fileName = this.currentFile;
            }

            // With ONLY_IF_CHANGED set, the save runs only when there is activity newer than the
            // last save. Without it, the save always runs.
            if(!intent.getBooleanExtra("com.example.music.extra.ONLY_IF_CHANGED", false) || this.hasChanged()) {
               this.saveFile(fileName);
            }
         } else if(action.equals("com.example.music.AudioCache.action.LOAD_CACHE")) {
            fileName = intent.getStringExtra("com.example.music.extra.FILENAME");
            // A LOAD_CACHE request without a name falls back to the current file.
            if((fileName == null || fileName.length() == 0) && this.currentFile != null && this.currentFile.length() > 0) {
               fileName = this.currentFile;
            }

            this.loadFile(fileName);
         } else if(!action.equals("com.example.music.AudioCache.action.SET_ITEM")) {
            if(action.equals("com.example.music.AudioCache.action.DOWNLOAD")) {
               // The DOWNLOAD extras map directly onto download's arguments. Missing booleans
               // default to false and a missing PendingIntent to null.
               this.download(intent.getStringExtra("com.example.music.extra.FROM_URI"), intent.getBooleanExtra("com.example.music.extra.OVERWRITE", false), intent.getBooleanExtra("com.example.music.extra.AUTOPLAY", false), intent.getParcelableExtra("com.example.music.extra.AUTOPLAY_INTENT"));
            } else if(action.equals("com.example.music.AudioCache.action.DELETE")) {
               this.deleteDownload(intent.getStringExtra("com.example.music.extra.FROM_URI"));
            }
         }
      }

      // The result of each action is reported by broadcast, not by the return value.
      return START_NOT_STICKY;
   }

   @Override
   public void onTaskRemoved(Intent rootIntent) {
      super.onTaskRemoved(rootIntent);
   }

   @Override
   public boolean onUnbind(Intent intent) {
      // Returning true makes the system call onRebind, not onBind, when clients bind again.
      return true;
   }

   /**
    * Handles replies from AudioCacheUpdater, which records downloads into a cache file other than
    * the current one. KEY is the source URI and PATH is the saved file.
    */
   public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if("com.example.music.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
            String key = intent.getStringExtra("com.example.music.extra.KEY");
            if(key != null && key.length() > 0) {
               String path = intent.getStringExtra("com.example.music.extra.PATH");
               // Autoplay is fired here for downloads that were routed to the updater. A
               // PendingIntent that was cancelled is ignored.
               if(intent.getBooleanExtra("com.example.music.extra.AUTOPLAY", false)) {
                  PendingIntent autoPlayPendingIntent = intent.getParcelableExtra("com.example.music.extra.AUTOPLAY_INTENT");
                  if(autoPlayPendingIntent != null) {
                     try {
                        autoPlayPendingIntent.send();
                     } catch (PendingIntent.CanceledException ignored) {
                     }
                  }
               }

               // Only keys this service still tracks lower the count. Others just get a DOWNLOADED
               // broadcast.
               if(AudioCacheService.this.isPending(key)) {
                  if(AudioCacheService.this.pendingDownloads != null) {
                     AudioCacheService.this.pendingDownloads.remove(key);
                     if(AudioCacheService.this.pendingDownloads.isEmpty()) {
                        AudioCacheService.this.pendingDownloads = null;
                     }
                  }

                  AudioCacheService.this.broadcastDownloaded(key, path);
                  --AudioCacheService.this.activeDownloads;
                  // Clamping at 0 absorbs extra decrements. At 0, pending changes are saved and
                  // stopForeground(true) removes the notification.
                  if(AudioCacheService.this.activeDownloads <= 0) {
                     AudioCacheService.this.activeDownloads = 0;
                     AudioCacheService.this.saveIfChanged();
                     AudioCacheService.this.stopForeground(true);
                  }
               } else {
                  AudioCacheService.this.broadcastDownloaded(key, path);
               }
            }

         } else {
            String key;
            // Cancellations and errors from the updater send no broadcast of their own. They only
            // release the pending slot and the count.
            if("com.example.music.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
               key = intent.getStringExtra("com.example.music.extra.KEY");
               if(key != null && key.length() > 0) {
                  if(AudioCacheService.this.isPending(key)) {
                     if(AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if(AudioCacheService.this.pendingDownloads.isEmpty()) {
                           AudioCacheService.this.pendingDownloads = null;
                        }
                     }

                     --AudioCacheService.this.activeDownloads;
                     if(AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                     }
                  }
               }

            } else if("com.example.music.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
               key = intent.getStringExtra("com.example.music.extra.KEY");
               if(key != null && key.length() > 0) {
                  if(AudioCacheService.this.isPending(key)) {
                     if(AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if(AudioCacheService.this.pendingDownloads.isEmpty()) {
                           AudioCacheService.this.pendingDownloads = null;
                        }
                     }

                     --AudioCacheService.this.activeDownloads;
                     if(AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                     }
                  }
               }
            }

         }
      }
   }

   /**
    * Handles FileDownloader progress and results. A broadcast is processed when it is tagged with
    * the current cache file, or when its URI already has an entry in the current cache.
    */
   public class FileDownloaderReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         String cacheFileName = intent.getStringExtra("com.example.music.extra.AUDIO_CACHE_FILENAME");
         // Computed once per broadcast from the tag set in download(). A null tag counts as not
         // current.
         boolean current = cacheFileName != null && cacheFileName.equals(AudioCacheService.this.currentFile);
         if("com.example.music.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            String fromUri = intent.getStringExtra("com.example.music.extra.FROM_URI");
            if(fromUri != null && fromUri.length() > 0 && (current || AudioCacheService.this.cache.hasEntry(fromUri))) {
               String toPath = intent.getStringExtra("com.example.music.extra.TO_PATH");
               AudioCacheService.this.cache.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
               // Tracks URIs again in case a download was started elsewhere. The set ignores
               // duplicates.
               AudioCacheService.this.trackPending(fromUri);
               Intent downloadingIntent = new Intent();
               downloadingIntent.setAction("com.example.music.AudioCache.broadcast.DOWNLOADING");
               downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
               downloadingIntent.putExtra("com.example.music.extra.FROM_URI", fromUri);
               downloadingIntent.putExtra("com.example.music.extra.TO_PATH", toPath);
               AudioCacheService.this.broadcastManager.sendBroadcast(downloadingIntent);
            }
         }

         String fromUri;
         if("com.example.music.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            fromUri = intent.getStringExtra("com.example.music.extra.FROM_URI");
            if(fromUri != null && fromUri.length() > 0) {
               if(current || AudioCacheService.this.cache.hasEntry(fromUri)) {
                  // The cached flag is set before the state change. The change stamps activity, so
                  // the save at count 0 includes this entry.
                  AudioCacheService.this.cache.setCached(fromUri, true);
                  AudioCacheService.this.cache.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                  if(intent.getBooleanExtra("com.example.music.extra.AUTOPLAY", false)) {
                     PendingIntent autoPlayPendingIntent = intent.getParcelableExtra("com.example.music.extra.AUTOPLAY_INTENT");
                     if(autoPlayPendingIntent != null) {
                        try {
                           autoPlayPendingIntent.send();
                        } catch (PendingIntent.CanceledException ignored) {
                        }
                     }
                  }

                  // Evaluated before the URI is removed from the set. A current-file result counts
                  // as pending even when the URI was never tracked.
                  boolean wasPending = current || AudioCacheService.this.isPending(fromUri);
                  if(AudioCacheService.this.pendingDownloads != null) {
                     AudioCacheService.this.pendingDownloads.remove(fromUri);
                     if(AudioCacheService.this.pendingDownloads.isEmpty()) {
                        AudioCacheService.this.pendingDownloads = null;
                     }
                  }

                  String path = intent.getStringExtra("com.example.music.extra.TO_PATH");
                  AudioCacheService.this.broadcastDownloaded(fromUri, path);
                  // For example, with two downloads running the count is 2. The first DOWNLOADED
                  // lowers it to 1 with no save, and the second reaches 0, saves and leaves the
                  // foreground.
                  if(wasPending) {
                     --AudioCacheService.this.activeDownloads;
                     if(AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                     }
                  }
               }

               // The download belongs to another cache file: let the updater record it there.
               if(!current) {
                  String path = intent.getStringExtra("com.example.music.extra.TO_PATH");
                  if(cacheFileName != null && cacheFileName.length() > 0 && fromUri != null && fromUri.length() > 0 && path != null && path.length() > 0) {
                     // Passes on all the downloader's extras plus the cache file name, KEY and
                     // PATH. The updater's reply is handled by AudioCacheUpdaterReceiver. When the
                     // URI also had an entry here, both this branch and the one above run.
                     Intent updateIntent = new Intent("com.example.music.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                     updateIntent.putExtras(intent.getExtras());

                     updateIntent.putExtra("com.example.music.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                     updateIntent.putExtra("com.example.music.extra.KEY", fromUri);
                     updateIntent.putExtra("com.example.music.extra.PATH", path);
                     ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                  }
               }
            }

         } else if("com.example.music.FileDownloader.broadcast.PROGRESS".equals(action)) {
            fromUri = intent.getStringExtra("com.example.music.extra.FROM_URI");
            if(fromUri != null && fromUri.length() > 0 && (current || AudioCacheService.this.cache.hasEntry(fromUri))) {
               long progressBytes = intent.getLongExtra("com.example.music.extra.PROGRESS_BYTES", 0L);
               long totalBytes = intent.getLongExtra("com.example.music.extra.TOTAL_BYTES", 0L);
               String toPath = intent.getStringExtra("com.example.music.extra.TO_PATH");
               String contentText = "";
               int sep;
               // The notification shows only the last path segment, split on '/' or else on '\\'.
               // For example, "/data/music/song.mp3" shows "song.mp3", and a path with no
               // separator is shown whole.
               if(toPath != null) {
                  sep = toPath.lastIndexOf('/');
                  if(sep < 0) {
                     sep = toPath.lastIndexOf('\\');
                  }

                  contentText = sep >= 0?toPath.substring(sep + 1):toPath;
               }

               NotificationCompat.Builder builder = AudioCacheService.this.getNotificationBuilder();
               builder = builder.setContentText(contentText).setProgress((int)totalBytes, (int)progressBytes, false);
               Notification notification = builder.build();
               // Posting with the same id used by startForeground replaces the download
               // notification rather than adding a new one.
               AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
            }

         } else if("com.example.music.FileDownloader.broadcast.CANCELLED".equals(action)) {
            fromUri = intent.getStringExtra("com.example.music.extra.FROM_URI");
            if(fromUri != null && fromUri.length() > 0 && (current || AudioCacheService.this.cache.hasEntry(fromUri))) {
               // Marking the entry CANCELLED makes cacheListener broadcast STATUS_CHANGE. No
               // separate cancellation broadcast is sent.
               AudioCacheService.this.cache.setState(fromUri, CacheItem.CacheState.CANCELLED);
               if(current || AudioCacheService.this.isPending(fromUri)) {
                  if(AudioCacheService.this.pendingDownloads != null) {
                     AudioCacheService.this.pendingDownloads.remove(fromUri);
                     if(AudioCacheService.this.pendingDownloads.isEmpty()) {
                        AudioCacheService.this.pendingDownloads = null;
                     }
                  }

                  --AudioCacheService.this.activeDownloads;
                  if(AudioCacheService.this.activeDownloads <= 0) {
                     AudioCacheService.this.activeDownloads = 0;
                     AudioCacheService.this.saveIfChanged();
                     AudioCacheService.this.stopForeground(true);
                  }
               }
            }

         } else if("com.example.music.FileDownloader.broadcast.ERROR".equals(action)) {
            fromUri = intent.getStringExtra("com.example.music.extra.FROM_URI");
            if(fromUri != null && fromUri.length() > 0 && (current || AudioCacheService.this.cache.hasEntry(fromUri))) {
               AudioCacheService.this.cache.setState(fromUri, CacheItem.CacheState.ERROR);
               String errorMessage = intent.getStringExtra("com.example.music.extra.ERROR_MESSAGE");
               // A downloader message is relayed with the URI. Without a message, the generic
               // ERROR is sent.
               if(errorMessage != null && errorMessage.length() > 0) {
                  Intent errorIntent = new Intent();
                  errorIntent.setAction("com.example.music.AudioCache.broadcast.ERROR");
                  errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  errorIntent.putExtra("com.example.music.extra.ERROR_MESSAGE", errorMessage);
                  errorIntent.putExtra("com.example.music.extra.FILE", fromUri);
                  AudioCacheService.this.broadcastManager.sendBroadcast(errorIntent);
               } else {
                  AudioCacheService.this.broadcastError();
               }

               if(current || AudioCacheService.this.isPending(fromUri)) {
                  if(AudioCacheService.this.pendingDownloads != null) {
                     AudioCacheService.this.pendingDownloads.remove(fromUri);
                     if(AudioCacheService.this.pendingDownloads.isEmpty()) {
                        AudioCacheService.this.pendingDownloads = null;
                     }
                  }

                  --AudioCacheService.this.activeDownloads;
                  if(AudioCacheService.this.activeDownloads <= 0) {
                     AudioCacheService.this.activeDownloads = 0;
                     AudioCacheService.this.saveIfChanged();
                     AudioCacheService.this.stopForeground(true);
                  }
               }
            }
         }

      }
   }

   /**
    * Handles AudioCacheLoader replies. Replies carrying MERGE_AND_DELETE concern a cache file
    * being folded into the current one, not a normal load.
    */
   public class AudioCacheLoaderReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         String fileName;
         if("com.example.music.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            fileName = intent.getStringExtra("com.example.music.extra.FILENAME");
            if(fileName != null && fileName.length() > 0) {
               // When mergeAndDelete returns false, nothing is broadcast and pendingLoadFile stays
               // set.
               if(intent.getBooleanExtra("com.example.music.extra.MERGE_AND_DELETE", false)) {
                  if(this.mergeAndDelete(fileName)) {
                     AudioCacheService.this.lastActivityTime = System.currentTimeMillis();
                     AudioCacheService.this.broadcastLoaded(fileName);
                     return;
                  }
               } else if(fileName.equals(AudioCacheService.this.currentFile)) {
                  AudioCacheService.this.setCurrentFile(fileName, true);
                  if(fileName.equals(AudioCacheService.this.queuedFile)) {
                     AudioCacheService.this.queuedFile = "";
                  }

                  AudioCacheService.this.lastActivityTime = System.currentTimeMillis();
                  AudioCacheService.this.broadcastLoaded(fileName);
                  AudioCacheService.this.pendingLoadFile = "";
               }
            }

         } else if("com.example.music.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
            fileName = intent.getStringExtra("com.example.music.extra.FILENAME");
            if(fileName != null && fileName.equals(AudioCacheService.this.pendingLoadFile)) {
               AudioCacheService.this.broadcastCancelled(fileName);
               AudioCacheService.this.pendingLoadFile = "";
            }

         } else if("com.example.music.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
            fileName = intent.getStringExtra("com.example.music.extra.FILENAME");
            // For a merge-source file that does not exist, it is marked not found so
            // isMarkedNotFound reports it. No error is broadcast.
            if(intent.getBooleanExtra("com.example.music.extra.MERGE_AND_DELETE", false)) {
               AudioCacheService.markNotFound(AudioCacheService.this, fileName);
            } else if(fileName != null && fileName.equals(AudioCacheService.this.pendingLoadFile)) {
               AudioCacheService.this.broadcastError();
               AudioCacheService.this.pendingLoadFile = "";
            }

         } else if("com.example.music.AudioCacheLoader.broadcast.ERROR".equals(action)) {
            fileName = intent.getStringExtra("com.example.music.extra.FILENAME");
            // Loader errors for merge-and-delete requests are ignored.
            if(!intent.getBooleanExtra("com.example.music.extra.MERGE_AND_DELETE", false) && fileName != null && fileName.equals(AudioCacheService.this.pendingLoadFile)) {
               AudioCacheService.this.broadcastError();
               AudioCacheService.this.pendingLoadFile = "";
            }
         }

      }

      // Merges the loaded cache file into the current cache, then deletes that file and marks it as not found.
      private boolean mergeAndDelete(String fileName) {
         boolean merged = false;
         // The current file is never merged into itself or deleted.
         if(fileName != null && fileName.length() > 0 && !fileName.equals(AudioCacheService.this.currentFile)) {
            AudioCacheMap loaded;
            if((loaded = AudioCacheService.getCache(fileName)) != null) {
               loaded.eventListener = AudioCacheService.this.cacheEventListener;
               loaded.cacheListener = AudioCacheService.this.cacheListener;
               // Entries from the current cache are merged into the loaded map, and the loaded map
               // then becomes the current cache under the current file's name.
               if(loaded != AudioCacheService.this.cache && AudioCacheService.this.cache != null) {
                  loaded.merge(AudioCacheService.this.cache);
               }

               AudioCacheService.this.cache = loaded;
               AudioCacheService.putCache(AudioCacheService.this.currentFile, AudioCacheService.this.cache);

               // getFileStreamPath resolves the name inside the app's private files directory. The
               // deletion runs in the background and its result is ignored.
               File file = AudioCacheService.this.getFileStreamPath(fileName);
               final String path = file.getAbsolutePath();
               if(file.exists()) {
                  FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                     @Override
                     public final void onDeleted(boolean ok) {
                     }
                  });
                  deleter.execute(path);
               }

               AudioCacheService.markNotFound(AudioCacheService.this, fileName);
               // Dropping the old name from the static map means a later getCache for it returns
               // null.
               if(fileName != null && fileName.length() > 0 && AudioCacheService.cacheMap != null) {
                  AudioCacheService.cacheMap.remove(fileName);
               }

               merged = true;
            }
         }

         return merged;
      }
   }

   /**
    * Handles AudioCacheSaver replies. Only a reply naming the pending save is acted on, and each
    * such outcome clears pendingSaveFile and loads any queued file.
    */
   public class AudioCacheSaverReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         String fileName;
         if("com.example.music.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            fileName = intent.getStringExtra("com.example.music.extra.FILENAME");
            if(fileName != null && fileName.equals(AudioCacheService.this.pendingSaveFile)) {
               // Stamping the save time makes hasChanged false until the next status change or
               // load.
               AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
               Intent savedIntent = new Intent();
               savedIntent.setAction("com.example.music.AudioCache.broadcast.SAVED");
               savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
               savedIntent.putExtra("com.example.music.extra.FILENAME", fileName);
               AudioCacheService.this.broadcastManager.sendBroadcast(savedIntent);
               AudioCacheService.this.pendingSaveFile = "";
               if(AudioCacheService.this.queuedFile != null && AudioCacheService.this.queuedFile.length() > 0) {
                  AudioCacheService.this.loadFile(AudioCacheService.this.queuedFile);
                  // loadFile already clears queuedFile when it starts that name. Clearing it here
                  // also covers the case where loadFile skipped a name that was already loading.
                  AudioCacheService.this.queuedFile = "";
               }
            }

         } else if("com.example.music.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
            fileName = intent.getStringExtra("com.example.music.extra.FILENAME");
            if(fileName != null && fileName.equals(AudioCacheService.this.pendingSaveFile)) {
               AudioCacheService.this.broadcastCancelled(fileName);
               AudioCacheService.this.pendingSaveFile = "";
               if(AudioCacheService.this.queuedFile != null && AudioCacheService.this.queuedFile.length() > 0) {
                  AudioCacheService.this.loadFile(AudioCacheService.this.queuedFile);
                  AudioCacheService.this.queuedFile = "";
               }
            }

         } else if("com.example.music.AudioCacheSaver.broadcast.ERROR".equals(action)) {
            fileName = intent.getStringExtra("com.example.music.extra.FILENAME");
            if(fileName != null && fileName.equals(AudioCacheService.this.pendingSaveFile)) {
               // A failed save sends the generic ERROR, and the activity stamp stays newer than
               // the save stamp, so a later saveIfChanged tries again.
               AudioCacheService.this.broadcastError();
               AudioCacheService.this.pendingSaveFile = "";
               if(AudioCacheService.this.queuedFile != null && AudioCacheService.this.queuedFile.length() > 0) {
                  AudioCacheService.this.loadFile(AudioCacheService.this.queuedFile);
                  AudioCacheService.this.queuedFile = "";
               }
            }
         }

      }
   }
}
