/*
 * Runs downloads of audio files into a per-list cache and keeps that cache's state in memory while
 * it is saved to and loaded from disk. startDownload marks an item QUEUED, records its target
 * path, starts the FileDownloader service and keeps a foreground notification while
 * activeDownloads is above zero. The downloader's broadcasts come back through
 * FileDownloaderReceiver, which updates item status, clears pendingDownloads and, when the count
 * reaches zero, saves if anything changed and leaves the foreground. Saving and loading run in the
 * AudioCacheSaver and AudioCacheLoader services, tracked one at a time by savingFile and
 * loadingFile, with their results arriving through their own receivers. Downloads stamped with a
 * cache name that is no longer current go to AudioCacheUpdater, whose results finish the same
 * bookkeeping. onCreate must register the receivers and broadcastManager before any other call,
 * and onDestroy unregisters them before it drops the cache.
 */
package com.cyrezo.newsongs;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service for downloading and managing cache of files.
 */
@SuppressWarnings({"WeakerAccess"})
public class AudioCacheService extends Service implements AudioCacheApi
{
    public AudioCacheService()
    {
        super();
    }
    
    //--------------
    // Member Data
    //--------------
    
    private Set<String> pendingDownloads;
    // Name of the cache file whose map is held in cache, or "" when none is open. Each download
    // intent is stamped with it, and the receivers compare the stamp against it to decide whether
    // a result belongs to the current map.
    String currentFile = "";
    // Receivers are created and registered in onCreate and set back to null in onDestroy. The null
    // checks in onCreate keep one instance from being registered twice.
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    // Set in onCreate and used by every broadcast helper and receiver, so none of them may run
    // before onCreate.
    LocalBroadcastManager broadcastManager;
    // Stamped by every status change and every completed load. hasChanged compares it with
    // lastSaveTime.
    private long lastUpdateTime;
    // Stamped only when the saver reports SAVED for the file named in savingFile.
    private long lastSaveTime;
    // Name of the save in flight, or "" when there is none. It blocks a second save of the same
    // name, makes the saver receiver ignore results for other names, and keeps closeCache from
    // unregistering a map that is still being written.
    private String savingFile;
    // Name of the load in flight, or "" when there is none. loadFile skips a repeat request for
    // it, and the loader receiver accepts non-merge results only for this name or for currentFile.
    private String loadingFile;
    // Count of downloads started by startDownload that have not yet seen a terminal broadcast. The
    // foreground notification is kept while it is above zero.
    private int activeDownloads;
    // Name to load once the current save finishes. The saver receiver reads it, and loadFile
    // clears it when that name is loaded directly.
    private String queuedFile = "";
    private NotificationManager notificationManager;
    // Built once by getNotificationBuilder and reused, so progress updates change the same
    // notification instead of building a new one.
    private NotificationCompat.Builder notificationBuilder;
    
    /**
     * Registered caches for application-specific filenames.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    
    //----------------
    // Listener
    //----------------
    
    private AudioCacheMap.Listener cacheListener = new AudioCacheMap.Listener()
    {
        // Reports a deletion carried out by the map. On success it sends DELETED with the key and
        // path; on failure it sends ERROR with a localized message that names the path.
        @Override
        public final void onFileDeleted(String key, String path, boolean ok)
        {
            if (ok) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    
    /**
     * Cache listener for receiving status change events from the cache map.
     */
    private AudioCacheApi.StatusListener serviceListener = new AudioCacheApi.StatusListener()
    {
        // Attached to the active map as its status listener. Stamping lastUpdateTime first makes
        // hasChanged true, so the next saveIfChanged writes the change. The status is then
        // broadcast by its enum name and finally forwarded to the optional delegate.
        @Override
        public final void onStatusChanged(String item, CacheItem.Status status)
        {
            lastUpdateTime = System.currentTimeMillis();
            broadcastManager.sendBroadcast(new Intent()
                .setAction("com.example.newsongs.AudioCache.broadcast.STATUS_CHANGE")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.example.newsongs.extra.STATUS", status.name())
                .putExtra("com.example.newsongs.extra.FILE", item));
            
            // Call delegate.
            if (statusListener != null) {
                statusListener.onStatusChanged(item, status);
            }
        }
    };
    
    //--------------------
    // AudioCacheApi impl
    //--------------------
    
    /**
     * The currently-active map of files.
     */
    AudioCacheMap cache = new AudioCacheMap(cacheListener);
    
    // Optional delegate that receives each status change after the local broadcast. When it is
    // null, only the broadcast is sent.
    private AudioCacheApi.StatusListener statusListener;
    
    // Queries.
    @Override public final boolean isCached(String item) { return cache != null && cache.isCached(item); }
    // Each query falls back to false, "" or CacheItem.empty() when cache is null, which is the
    // case after onDestroy.
    @Override public final boolean hasFile(String item) { return cache != null && cache.hasFile(item); }
    @Override public final String getPath(String item) { return cache != null ? cache.getPath(item) : ""; }
    @Override public final CacheItem getItem(String item) { return cache != null ? cache.getItem(item) : CacheItem.empty(); }
    
    // Modifications.
    @Override public final void setCached(String item, boolean cached) { if (cache != null) { cache.setCached(item, cached); } }
    // Modifications are dropped without notice when cache is null.
    @Override public final void setStatus(String item, CacheItem.Status state) { if (cache != null) { cache.setStatus(item, state); } }
    @Override public final void setProgress(String item, int progress) { if (cache != null) { cache.setProgress(item, progress); } }
    // Shorthand for a plain download: no overwrite, no autoplay and no autoplay intent.
    @Override public final boolean downloadFile(String item) { return startDownload(item, false, false, null); }
    // Returns false when there is no cache, the key is empty, the network check fails or the map
    // has no file for the key. Otherwise it returns true, including the cases where nothing is
    // deleted because the path is empty or the file is already gone from disk. The actual deletion
    // runs in a FileDeleteTask, and its outcome arrives only as a DELETED or ERROR broadcast.
    @Override public final boolean deleteFile(final String item)
    {
        // Check state.
        if (cache == null || item == null || item.length() <= 0 || !NetworkUtils.isAvailable() || !cache.hasFile(item)) {
            return false;
        }
        
        // Verify path.
        final String path = cache.getPath(item);
        if (path == null || path.length() <= 0) {
            // An empty recorded path counts as success and leaves the item state unchanged.
            return true;
        } else {
            if (!(new File(path)).exists()) {
                // The file vanished from disk, so the entry is reset to uncached and READY to
                // match the disk. This is done synchronously, with no DELETED broadcast.
                cache.setCached(item, false);
                cache.setStatus(item, CacheItem.Status.READY);
                return true;
            }
        }
        
        // Delete.
        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteListener()
        {
            // The callback uses the service's guarded setCached and setStatus, so it does nothing
            // to state if the cache has been dropped in the meantime, but it still broadcasts.
            @Override
            public void onResult(boolean success)
            {
                if (success) {
                    setCached(item, false);
                    setStatus(item, CacheItem.Status.READY);
                    broadcastDeleted(item, path);
                } else {
                    broadcastErrorMessage(item, getString(R.string.unable_to_delete_file, path));
                }
            }
        });
        // Returns at once; the true below only means the deletion was started.
        task.execute(path);
        
        // Done.
        return true;
    }
    
    // Returns true when the URL is already pending, when its file is already on disk (sending
    // ALREADY_IN_CACHE), or when a new download has started. Returns false on a null or empty URL,
    // when there is no cache, or when the network check fails. For example, a second call with a
    // pending URL returns true without starting a second download, so activeDownloads is not
    // raised twice.
    @Override public final boolean startDownload(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        // Checked before the parameter check; isPending itself returns false for a null URL.
        if (isPending(url)) {
            // Item is already pending.
            return true;
        }
        
        // Check parameters.
        if (cache == null || url == null || url.length() <= 0) {
            return false;
        }
        
        // Check to see if file is cached.
        if (!overwrite && cache.hasFile(url)) {
            
            String path = cache.getPath(url);
            // If the recorded file was removed from disk, control falls through and the file is
            // downloaded again into a newly created path.
            if ((new File(path)).exists()) {
                // Alert.
                cache.setStatus(url, CacheItem.Status.READY);
                Intent outData = new Intent();
                outData.setAction("com.example.newsongs.AudioCache.broadcast.ALREADY_IN_CACHE");
                outData.addCategory(Intent.CATEGORY_DEFAULT);
                outData.putExtra("com.example.newsongs.extra.FROM_URI", url);
                outData.putExtra("com.example.newsongs.extra.TO_PATH", path);
                broadcastManager.sendBroadcast(outData);
                
                return true;
            }
        }
        
        // Verify network availability.
        if (!NetworkUtils.isAvailable()) {
            return false;
        }
        
        // Start notification.
        Notification notification = getNotificationBuilder().setContentText("").build();
        // Every download started here raises this count. Terminal broadcasts from
        // the downloader or the updater lower it again.
        activeDownloads++;
        // Uses the same id as the progress updates, so those updates replace this notification and
        // stopForeground(true) removes it.
        startForeground(R.id.audio_download_notification, notification);
        
        // Update status.
        cache.setStatus(url, CacheItem.Status.QUEUED);
        
        // Set file path.
        File saveDir = new File(cache.getDirectory());
        // Makes sure the cache directory exists before the downloader writes into it; a directory
        // that already exists is left alone.
        saveDir.mkdirs();
        String saveFile = cache.createPath(url);
        // The new path is stored in the map first and then read back for TO_PATH, so hasFile and
        // getPath see the destination while the download is still running.
        cache.setPath(url, saveFile);
        
        // Start download.
        Intent downloader = new Intent(this, FileDownloader.class);
        downloader.putExtra("com.example.newsongs.extra.FROM_URI", url);
        downloader.putExtra("com.example.newsongs.extra.TO_PATH", cache.getPath(url));
        downloader.putExtra("com.example.newsongs.extra.ACCEPT_HEADER", "audio/*");
        downloader.putExtra("com.example.newsongs.extra.AUTOPLAY", autoplay);
        // If the current map changes before the download ends, this stamp no longer matches
        // currentFile and the result is routed to AudioCacheUpdater.
        downloader.putExtra("com.example.newsongs.extra.AUDIO_CACHE_FILENAME", currentFile);
        
        // Add timestamp.
        downloader.putExtra("com.example.newsongs.extra.TIMESTAMP", System.currentTimeMillis());
        
        // Add the intent to autoplay.
        if (autoplayIntent != null) {
            downloader.putExtra("com.example.newsongs.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        
        // Do not overwrite existing.
        downloader.putExtra("com.example.newsongs.extra.OVERWRITE", false);
        
        // Add mime-type filters.
        ArrayList<String> filters = new ArrayList<>();
        filters.add("text/html");
        downloader.putStringArrayListExtra("com.example.newsongs.extra.UNACCEPTABLE_MIME_TYPES", filters);
        
        // Start downloader.
        startService(downloader);
        
        // Add to pending downloads.
        addPending(url);
        
        // Done.
        return true;
    }
    
    // File handling.
    final void setCurrentFile(String filename, boolean lazy)
    {
        // With no registered map, a fresh empty map becomes current at once, is registered under
        // the name and a load is started to fill it. A registered map gets this service's
        // listeners and, when lazy is set and it is not already current, takes in the current
        // map's entries through mergeFrom before replacing it.
        AudioCacheMap oldMap = getRegisteredMap(filename);
        if (oldMap == null) {
            // The map that was current until now stays reachable only if it is registered under
            // its own name.
            cache = new AudioCacheMap(cacheListener);
            cache.statusListener = serviceListener;
            registerMap(filename, cache);
            
            // Begin loading file.
            loadFile(filename);
        } else {
            // Set listeners, etc.
            oldMap.cacheListener = cacheListener;
            // Attaching the status listener here means status changes on the reused map are
            // broadcast and stamp lastUpdateTime.
            oldMap.statusListener = serviceListener;
            
            // Lazy!
            if (lazy && cache != null && oldMap != cache) {
                // Merge in old map.
                oldMap.mergeFrom(cache);
            }
            
            // Done.
            cache = oldMap;
        }
        
        // Update our tracking thing.
        currentFile = filename;
    }
    
    // Saves whatever map is current under the given name, even if that name differs from
    // currentFile.
    final void saveFile(String filename)
    {
        startSave(filename, cache);
    }
    
    // Detaches the named map from this service. A map whose save is pending stays registered, as
    // the saver finds it there by name.
    final void closeCache(String filename)
    {
        // Listeners are detached only when the named map is the active one, so a different map
        // with that name keeps its listeners.
        AudioCacheMap map = getRegisteredMap(filename);
        if (map != null && map == cache) {
            map.statusListener = null;
            map.cacheListener = null;
        }
        if (!filename.equals(savingFile)) {
            registerMap(filename, null);
        }
        // Once this is cleared, new downloads are stamped with "" and their results are no longer
        // treated as current.
        if (filename.equals(currentFile)) {
            currentFile = "";
        }
    }
    
    // The full path of a cached file's name in the cache directory.
    final String getFilePath(String filename)
    {
        // Joins the name to the cache directory; with no cache the parent is the empty string.
        return new File(cache != null ? cache.getDirectory() : "", filename).getPath();
    }
    
    // Helpers.
    final boolean isPending(String url) { return pendingDownloads != null && url != null && pendingDownloads.contains(url); }
    // The set is created on first use and the receivers set it back to null when it empties, which
    // is why isPending checks for null.
    private void addPending(String url) { if (pendingDownloads == null) { pendingDownloads = new android.support.v4.util.ArraySet<>(); } pendingDownloads.add(url); }
    // Saves under currentFile; when that is "" startSave returns without doing anything.
    private void saveIfChanged() { if (hasChanged()) { startSave(currentFile, cache); } }
    // For example, a status change at time 1000 after a save at 900 gives true; a SAVED result at
    // 1200 makes it false until the next change.
    private boolean hasChanged() { return lastUpdateTime > lastSaveTime; }
    // Registers the map under the name in the static registry before starting AudioCacheSaver,
    // which receives only the name. Only one save per name runs at a time.
    private void startSave(String filename, AudioCacheMap map)
    {
        // Check params.
        if (filename == null || filename.length() <= 0 || map == null) {
            return;
        }
        
        // Duplicate request?
        if (filename.equals(savingFile)) {
            // A request for a different name is not blocked. It replaces savingFile, so the
            // earlier save's result no longer matches and the saver receiver ignores it.
            return;
        }
        
        // Make intent for starting save.
        Intent intent = new Intent(this, AudioCacheSaver.class);
        
        // Register map now.
        registerMap(filename, map);
        
        // Set params.
        intent.putExtra("com.example.newsongs.extra.FILENAME", filename);
        // Set before the service starts so that a repeat request made meanwhile is caught by the
        // check above.
        savingFile = filename;
        
        // Start service.
        ContextCompat.startForegroundService(this, intent);
    }
    // Only starts AudioCacheLoader with the name. The map becomes current later, when the LOADED
    // broadcast reaches the loader receiver.
    final void loadFile(String filename)
    {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        
        // Duplicate request?
        if (filename.equals(loadingFile)) {
            return;
        }
        
        // Make intent for starting load.
        Intent intent = new Intent(this, AudioCacheLoader.class);
        
        // Set params.
        intent.putExtra("com.example.newsongs.extra.FILENAME", filename);
        // The loader receiver compares results against this name and resets it to "" when the load
        // ends.
        loadingFile = filename;
        
        // Start service.
        startService(intent);
        
        // Is this the queued item?
        if (filename.equals(queuedFile)) {
            queuedFile = "";
        }
    }
    
    // Registry.
    public static void registerMap(String filename, AudioCacheMap map)
    {
        // An empty or null name is ignored. A null map removes the entry, because
        // ConcurrentHashMap does not accept null values.
        if (filename != null && filename.length() > 0) {
            // Make sure we don't break things.
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            
            // Do we have a registry?
            if (cacheMaps != null) {
                // Do we have a map?
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }
    
    // Returns null for an empty name, when no registry has been created yet, or when nothing is
    // registered under the name.
    public static AudioCacheMap getRegisteredMap(String filename)
    {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                return cacheMaps.get(filename);
            }
        }
        
        return null;
    }
    
    // The preferences file holding one "notfound_<name>" flag for each cache file name.
    private static final String PREFS_NAME = "AudioCacheService";
    
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    static boolean isNotFound(Context ctx, String filename)
    {
        boolean notFound = false;
        if (filename.length() > 0) {
            SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return notFound;
    }
    
    // Writes the flag as true; apply updates memory at once and writes to disk in the background.
    private static void markNotFound(Context ctx, String filename)
    {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }
    
    // Android
    private NotificationCompat.Builder getNotificationBuilder()
    {
        // The channel id matches the channel created in onCreate. Being ongoing and alerting only
        // once keeps repeated progress updates quiet and prevents the user from dismissing the
        // notification.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }
    
    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind returns a new binder that wraps this service instance.
        return new ServiceBinder<>(this);
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        
        // Broadcasts.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        
        // Notification manager.
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26 onward; on older versions NotificationCompat ignores the
        // channel id. Low importance, no lights, no vibration and a secret lockscreen setting keep
        // the notification quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create notification channel.
            NotificationChannel channel = new NotificationChannel(
                "audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        
        // Copy of current.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(cacheListener);
        }
        cache.statusListener = serviceListener;
        
        // Register for downloader broadcasts.
        if (downloaderReceiver == null) {
            // The filter takes five downloader actions with the default category, matching the
            // category that the service's own broadcasts add.
            IntentFilter downloadFilter = new IntentFilter("com.example.newsongs.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction("com.example.newsongs.FileDownloader.broadcast.DOWNLOADING");
            downloadFilter.addAction("com.example.newsongs.FileDownloader.broadcast.PROGRESS");
            downloadFilter.addAction("com.example.newsongs.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("com.example.newsongs.FileDownloader.broadcast.ERROR");
            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloadFilter);
            }
        }
        
        // Register for saver broadcasts.
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.example.newsongs.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.example.newsongs.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.example.newsongs.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Each new instance starts with no save in flight.
                savingFile = "";
            }
        }
        
        // Register for loader broadcasts.
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.example.newsongs.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.example.newsongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.example.newsongs.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.example.newsongs.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // Each new instance starts with no load in flight.
                loadingFile = "";
            }
        }
    
        // Register for updater broadcasts.
        if (updaterReceiver == null) {
            // Carries results for downloads routed to AudioCacheUpdater after their map stopped
            // being current.
            IntentFilter updaterFilter = new IntentFilter("com.example.newsongs.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.example.newsongs.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.example.newsongs.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Dispatches on the action; an action that matches none of the branches, like SET_ITEM,
        // does nothing. intent and its action are read without null checks.
        final String action = intent.getAction();
        if (action.equals("com.example.newsongs.AudioCache.action.START")) {
            // Nothing to do.
            
        } else if (action.equals("com.example.newsongs.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.example.newsongs.extra.FILENAME");
            // With no FILENAME extra, falls back to currentFile. If both are empty, startSave
            // receives an empty or null name and returns.
            if ((filename == null || filename.length() == 0) && (currentFile != null && currentFile.length() > 0)) {
                filename = currentFile;
            }
            
            // Lazy!
            boolean changedOnly = intent.getBooleanExtra("com.example.newsongs.extra.ONLY_IF_CHANGED", false);
            // ONLY_IF_CHANGED set to true limits the save to times when hasChanged is true;
            // without it the save always runs.
            if (!changedOnly || hasChanged()) {
                saveFile(filename);
            }
        } else if (action.equals("com.example.newsongs.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.example.newsongs.extra.FILENAME");
            // Same fallback to currentFile as for saving; an empty result makes loadFile return.
            if ((filename == null || filename.length() == 0) && (currentFile != null && currentFile.length() > 0)) {
                filename = currentFile;
            }
            
            // Set current.
            loadFile(filename);
        } else if (action.equals("com.example.newsongs.AudioCache.action.SET_ITEM")) {
            
        } else if (action.equals("com.example.newsongs.AudioCache.action.DOWNLOAD")) {
            // The extras map one-to-one onto startDownload's arguments, with overwrite and
            // autoplay defaulting to false.
            String url = intent.getStringExtra("com.example.newsongs.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.newsongs.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.example.newsongs.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.example.newsongs.extra.AUTOPLAY_INTENT");
            startDownload(url, overwrite, autoplay, pendingIntent);
        } else if (action.equals("com.example.newsongs.AudioCache.action.DELETE")) {
            // Delete.
            String url = intent.getStringExtra("com.example.newsongs.extra.FROM_URI");
            // The key comes from FROM_URI, the same key that downloads are stored under.
            deleteFile(url);
        }
        
        // After killing the service, the system does not recreate it until a new start or bind
        // request arrives.
        return START_NOT_STICKY;
    }
    
    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes the system call onRebind when a client binds again later.
        return true;
    }
    
    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }
    
    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }
    
    @Override
    public void onDestroy()
    {
        // Unregister.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing the in-flight names means a later instance will not mistake an old save or
            // load for one still running.
            savingFile = "";
        }
        
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        
        // Save if changed.
        saveIfChanged();
        
        // Unset model.
        if (cache != null) {
            // saveIfChanged above must run before this, as it needs cache and currentFile. The map
            // may stay in the static registry after the service is gone, so its listeners are
            // detached from this instance.
            cache.statusListener = null;
            cache.cacheListener = null;
        }
        
        // Done.
        cache = null;
        super.onDestroy();
    }
    
    // Broadcasts
    final void broadcastDownloaded(String url, String path)
    {
        // Sent for every completed download of a current or cached item, and by the updater
        // receiver for downloads that were forwarded.
        Intent out = new Intent();
        out.setAction("com.example.newsongs.AudioCache.broadcast.DOWNLOADED");
        out.addCategory(Intent.CATEGORY_DEFAULT);
        out.putExtra("com.example.newsongs.extra.FROM_URI", url);
        out.putExtra("com.example.newsongs.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(out);
    }
    
    final void broadcastError()
    {
        // A generic error: it carries an empty FILE extra and no message.
        Intent out = new Intent();
        out.setAction("com.example.newsongs.AudioCache.broadcast.ERROR");
        out.addCategory(Intent.CATEGORY_DEFAULT);
        out.putExtra("com.example.newsongs.extra.FILE", "");
        broadcastManager.sendBroadcast(out);
    }
    
    final void broadcastErrorMessage(String url, String error)
    {
        // The key goes in FILE, the same extra that STATUS_CHANGE uses.
        Intent out = new Intent();
        out.setAction("com.example.newsongs.AudioCache.broadcast.ERROR");
        out.addCategory(Intent.CATEGORY_DEFAULT);
        out.putExtra("com.example.newsongs.extra.ERROR_MESSAGE", error);
        out.putExtra("com.example.newsongs.extra.FILE", url);
        broadcastManager.sendBroadcast(out);
    }
    
    final void broadcastDeleted(String url, String path)
    {
        // Sent both by the map's delete listener and by the FileDeleteTask callback in deleteFile.
        Intent out = new Intent();
        out.setAction("com.example.newsongs.AudioCache.broadcast.DELETED");
        out.addCategory(Intent.CATEGORY_DEFAULT);
        out.putExtra("com.example.newsongs.extra.FROM_URI", url);
        out.putExtra("com.example.newsongs.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(out);
    }
    
    final void broadcastCancelled(String filename)
    {
        // Used for cancelled saves and cancelled loads; the name identifies which file was
        // affected.
        Intent out = new Intent();
        out.setAction("com.example.newsongs.AudioCache.broadcast.CANCELLED");
        out.addCategory(Intent.CATEGORY_DEFAULT);
        out.putExtra("com.example.newsongs.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(out);
    }
    
    final void broadcastLoaded(String filename)
    {
        // Sent after a normal load and after a merge-and-delete load.
        Intent out = new Intent();
        out.setAction("com.example.newsongs.AudioCache.broadcast.LOADED");
        out.addCategory(Intent.CATEGORY_DEFAULT);
        out.putExtra("com.example.newsongs.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(out);
    }
    
    // Handles the five downloader actions. Each result first checks whether it belongs to the
    // current map or to an item the current map holds as cached, and only then changes state.
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        public FileDownloaderReceiver() { }
        
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            final String cacheFileName = intent.getStringExtra("com.example.newsongs.extra.AUDIO_CACHE_FILENAME");
            // true when the download was started while the present map was already current.
            final boolean isCurrent = cacheFileName != null && cacheFileName.equals(currentFile);
    
            // Once this block ends, control goes on to the later checks, none of which match
            // DOWNLOADING.
            if ("com.example.newsongs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.example.newsongs.extra.FROM_URI");
                if (url == null || url.length() <= 0) {
                    // Invalid file.
                    return;
                }
                // cache is assumed to be non-null here, because onDestroy unregisters this
                // receiver before it drops the map.
                if (!isCurrent && !cache.isCached(url)) {
                    // Not an item we're downloading.
                    return;
                }
        
                // Get path.
                String path = intent.getStringExtra("com.example.newsongs.extra.TO_PATH");
        
                // Set item.
                cache.setStatus(url, CacheItem.Status.DOWNLOADING);
                // Puts the URL back into the pending set so the terminal broadcast for it passes
                // the isPending checks below; activeDownloads is not changed here.
                addPending(url);
        
                // Broadcast status.
                broadcastManager.sendBroadcast(new Intent()
                    .setAction("com.example.newsongs.AudioCache.broadcast.DOWNLOADING")
                    .addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtra("com.example.newsongs.extra.FROM_URI", url)
                    .putExtra("com.example.newsongs.extra.TO_PATH", path));
            }
            // A current download is finished here. A download stamped with another map's name is
            // also sent on to AudioCacheUpdater. When the URL is cached in the current map, both
            // parts run.
            if ("com.example.newsongs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // Fetch basics from extras.
                String url = intent.getStringExtra("com.example.newsongs.extra.FROM_URI");
                if (url == null || url.length() <= 0) {
                    // Invalid file.
                    return;
                }
                
                // Marks whether this result closes a download counted in activeDownloads.
                boolean fromCache = false;
                
                // Validate.
                if (isCurrent || cache.isCached(url)) {
    
                    // Get path from item.
                    String path = intent.getStringExtra("com.example.newsongs.extra.TO_PATH");
        
                    // Set item.
                    cache.setCached(url, true);
                    cache.setStatus(url, CacheItem.Status.DOWNLOADED);
        
                    // See if we should autoplay.
                    if (intent.getBooleanExtra("com.example.newsongs.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.newsongs.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) { }
                        }
                    }
        
                    // Broadcast status.
                    boolean hasPending = isPending(url);
                    // For example, two downloads started give a count of 2. The first DOWNLOADED
                    // lowers it to 1 and the notification stays. The second lowers it to 0, which
                    // saves if changed and leaves the foreground.
                    if (isCurrent || hasPending) {
                        fromCache = true;
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                    }
        
                    // Trigger our listener.
                    broadcastDownloaded(url, path);
        
                    // A result that is neither current nor pending is broadcast but does not touch
                    // the count.
                    if (fromCache) {
                        activeDownloads--;
                        // Clamping at zero keeps extra terminal broadcasts from driving the count
                        // negative.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();  // Free.
                            stopForeground(true);
                        }
                    }
                }
                
                // The result belongs to a map that is no longer current. The updater is given that
                // map's name, the key and the path so it can record the download there.
                if (!isCurrent) {
                    // Get path from item.
                    String path = intent.getStringExtra("com.example.newsongs.extra.TO_PATH");
                    
                    // Sanity check.
                    if (cacheFileName == null || cacheFileName.isEmpty()
                        || url == null || url.isEmpty()
                        || path == null || path.isEmpty()) {
                        // Without a map name, key and path the updater has nothing to record, so
                        // the result is dropped.
                        return;
                    }
                    
                    // Create intent for updating caches.
                    Intent updater = new Intent("com.example.newsongs.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                        getApplicationContext(), AudioCacheUpdater.class);
                    if (intent != null) {
                        // Copies all of the downloader's extras, including the autoplay flag and
                        // intent, onto the updater intent before the explicit keys below are set.
                        updater.putExtras(intent.getExtras());
                    }
                    updater.putExtra("com.example.newsongs.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                    updater.putExtra("com.example.newsongs.extra.KEY", url);
                    updater.putExtra("com.example.newsongs.extra.PATH", path);
                    
                    // Start updater.
                    ContextCompat.startForegroundService(AudioCacheService.this, updater);
                    
                    // Done.
                    return;
                }

                return;
            }
            // Only updates the notification; item status is left alone. For example, TO_PATH
            // "/music/cache/a.mp3" shows "a.mp3", and a path with no separators is shown whole.
            if ("com.example.newsongs.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Verify.
                String url = intent.getStringExtra("com.example.newsongs.extra.FROM_URI");
                if (url == null || url.length() <= 0) {
                    return;
                }
        
                if (isCurrent || cache.isCached(url)) {
                    // Grab data.
                    long curBytes = intent.getLongExtra("com.example.newsongs.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.example.newsongs.extra.TOTAL_BYTES", 0);
                    String filename = intent.getStringExtra("com.example.newsongs.extra.TO_PATH");
                    String filepart = "";
                    if (filename != null) {
                        filepart = filename;
                        int pos = filename.lastIndexOf('/');
                        if (pos < 0) {
                            pos = filename.lastIndexOf('\\');
                        }
                        if (pos >= 0) {
                            filepart = filename.substring(pos + 1);
                        }
                    }
            
                    // Set progress on notification.
                    Notification notification = getNotificationBuilder().setContentText(filepart)
                        .setProgress((int)totalBytes, (int)curBytes, false).build();
                    // The same id as startForeground, so this replaces the foreground
                    // notification. When TOTAL_BYTES is missing, both values are 0 and the
                    // progress bar is removed.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
        
                return;
            }
            // Marks the item CANCELLED and sends no broadcast of its own beyond the status change.
            // The count is lowered only for current or pending downloads.
            if ("com.example.newsongs.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Verify.
                String url = intent.getStringExtra("com.example.newsongs.extra.FROM_URI");
                if (url == null || url.length() <= 0) {
                    return;
                }
        
                if (isCurrent || cache.isCached(url)) {
                    // Unset the value.
                    cache.setStatus(url, CacheItem.Status.CANCELLED);
                    
                    // Broadcast?
                    if (isCurrent || isPending(url)) {
                        // Remove pending files.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
    
                        // Toggle notification?
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();  // Free.
                            stopForeground(true);
                        }
                    }
                }
        
                return;
            }
            // Marks the item ERROR and reports the downloader's message when there is one,
            // otherwise a generic error.
            if ("com.example.newsongs.FileDownloader.broadcast.ERROR".equals(action)) {
                // Verify.
                String url = intent.getStringExtra("com.example.newsongs.extra.FROM_URI");
                if (url == null || url.length() <= 0) {
                    return;
                }
        
                if (isCurrent || cache.isCached(url)) {
                    // Unset the value.
                    cache.setStatus(url, CacheItem.Status.ERROR);
        
                    // Trigger error.
                    String error = intent.getStringExtra("com.example.newsongs.extra.ERROR_MESSAGE");
                    if (error != null && error.length() > 0) {
                        broadcastManager.sendBroadcast(new Intent()
                            .setAction("com.example.newsongs.AudioCache.broadcast.ERROR")
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtra("com.example.newsongs.extra.ERROR_MESSAGE", error)
                            .putExtra("com.example.newsongs.extra.FILE", url));
                    } else {
                        // With no message, listeners get an ERROR broadcast whose FILE extra is
                        // empty.
                        broadcastError();
                    }
                    
                    // Unset?
                    if (isCurrent || isPending(url)) {
                        // Remove pending files.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
    
                        // Toggle notification?
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();  // Free.
                            stopForeground(true);
                        }
                    }
                }
        
                return;
            }
        }
    }
    
    // Accepts a result only for the name held in savingFile; results for any other name, such as a
    // replaced save, are ignored.
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        public AudioCacheSaverReceiver() { }
        
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.example.newsongs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // Verify.
                String filename = intent.getStringExtra("com.example.newsongs.extra.FILENAME");
                if (filename == null || !filename.equals(savingFile)) {
                    return;
                }
        
                // Save time for updates.
                lastSaveTime = System.currentTimeMillis();
        
                // Trigger save alert.
                Intent out = new Intent();
                // lastSaveTime has just been stamped, so hasChanged is false until the next status
                // change.
                out.setAction("com.example.newsongs.AudioCache.broadcast.SAVED");
                out.addCategory(Intent.CATEGORY_DEFAULT);
                out.putExtra("com.example.newsongs.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(out);
                // Cleared before the queued load starts, so a later save of the same name is not
                // seen as a duplicate.
                savingFile = "";
        
                // Is there another file we must load?
                if (queuedFile != null && queuedFile.length() > 0) {
                    // Load new item.
                    loadFile(queuedFile);
            
                    // Free memory.
                    queuedFile = "";
                }
        
                return;
            }
            // lastSaveTime is not updated, so hasChanged stays true and a later saveIfChanged
            // tries again.
            if ("com.example.newsongs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // Verify.
                String filename = intent.getStringExtra("com.example.newsongs.extra.FILENAME");
                if (filename == null || !filename.equals(savingFile)) {
                    return;
                }
        
                // Trigger cancel alert.
                broadcastCancelled(filename);
                // Clearing savingFile lets closeCache unregister this name again.
                savingFile = "";
        
                // Is there another file we must load?
                if (queuedFile != null && queuedFile.length() > 0) {
                    // Load new item.
                    loadFile(queuedFile);
            
                    // Free memory.
                    queuedFile = "";
                }
        
                return;
            }
            // Like a cancellation, an error leaves hasChanged true and starts any queued load.
            if ("com.example.newsongs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // Verify.
                String filename = intent.getStringExtra("com.example.newsongs.extra.FILENAME");
                if (filename == null || !filename.equals(savingFile)) {
                    return;
                }
        
                // Trigger error alert.
                broadcastError();
                savingFile = "";
        
                // Is there another file we must load?
                if (queuedFile != null && queuedFile.length() > 0) {
                    // Load new item.
                    loadFile(queuedFile);
            
                    // Free memory.
                    queuedFile = "";
                }
            }
        }
    }
    
    // Handles loader results. MERGE_AND_DELETE results fold another file into the current map;
    // plain results make the loaded map current.
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        public AudioCacheLoaderReceiver() { }
        
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            // Non-merge results are accepted only for currentFile or loadingFile; others are
            // ignored without a broadcast.
            if ("com.example.newsongs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                // Verify.
                String filename = intent.getStringExtra("com.example.newsongs.extra.FILENAME");
                if (filename == null || filename.length() <= 0) {
                    return;
                }
                
                // Merge?
                boolean merge = intent.getBooleanExtra("com.example.newsongs.extra.MERGE_AND_DELETE", false);
                // The map registered under filename takes in the current map's entries, becomes
                // current and is registered under currentFile. The source file is then deleted,
                // flagged as not found and dropped from the registry.
                if (merge) {
                    // Merging.
                    boolean merged = false;
                    // Nothing happens, and nothing is broadcast, when the name is the current file
                    // or no map is registered under it.
                    if (filename.length() > 0 && !filename.equals(currentFile)) {
                        AudioCacheMap oldMap = getRegisteredMap(filename);
                        if (oldMap != null) {
                            // Set listeners, etc.
                            oldMap.cacheListener = cacheListener;
                            oldMap.statusListener = serviceListener;
        
                            // Lazy?
                            if (oldMap != cache && cache != null) {
                                // Merge in old map.
                                oldMap.mergeFrom(cache);
                            }
        
                            // Done.
                            cache = oldMap;
                            // When currentFile is "", registerMap ignores the call and the merged
                            // map is not registered.
                            registerMap(currentFile, cache);
                            
                            // Delete map.
                            File possibleFile = getFileStreamPath(filename);
                            // getFileStreamPath resolves the name inside the app's private files
                            // directory.
                            String possiblePath = possibleFile.getAbsolutePath();
                            if (possibleFile.exists()) {
                                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteListener()
                                {
                                    @Override
                                    public void onResult(boolean success)
                                    {
                                        // Result is ignored.
                                    }
                                });
                                task.execute(possiblePath);
                            }
                            // Afterwards isNotFound reports true for this name, even if the delete
                            // task fails.
                            markNotFound(AudioCacheService.this, filename);
                            if (cacheMaps != null) {
                                cacheMaps.remove(filename);
                            }
                            merged = true;
                        }
                    }
    
                    // Do we have an object to descend upon?
                    if (merged) {
                        // Notify.
                        lastUpdateTime = System.currentTimeMillis();
                        // Stamping lastUpdateTime makes hasChanged true, so the next saveIfChanged
                        // writes the merged map under currentFile.
                        broadcastLoaded(filename);
                    }
                    
                    return;
                } else if (filename.equals(currentFile) || filename.equals(loadingFile)) {
                    // Trigger load alert.
                    setCurrentFile(filename, true);
        
                    // Is this the queued item?
                    if (filename.equals(queuedFile)) {
                        queuedFile = "";
                    }
        
                    // Notify.
                    lastUpdateTime = System.currentTimeMillis();
                    // setCurrentFile(filename, true) above made the loaded map current, taking in
                    // the entries of the map that was current before. The new stamp marks the
                    // merged state as unsaved.
                    broadcastLoaded(filename);
                    loadingFile = "";
                }
        
                return;
            }
            // Accepted only for the load in flight; a cancelled load leaves the map from
            // setCurrentFile as it is.
            if ("com.example.newsongs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.newsongs.extra.FILENAME");
                if (filename == null || !filename.equals(loadingFile)) {
                    return;
                }
                broadcastCancelled(filename);
                loadingFile = "";
                return;
            }
            // A missing merge source is only flagged in preferences. For a normal load an error is
            // broadcast, and the empty map created by setCurrentFile stays current.
            if ("com.example.newsongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.example.newsongs.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.example.newsongs.extra.MERGE_AND_DELETE", false);
                if (merge) {
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }
                if (filename == null || !filename.equals(loadingFile)) {
                    return;
                }
        
                // Alert.
                broadcastError();
                loadingFile = "";
                return;
            }
            // Errors in merge loads are dropped without notice; only an error for the load in
            // flight is reported.
            if ("com.example.newsongs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.newsongs.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.example.newsongs.extra.MERGE_AND_DELETE", false);
                if (merge) {
                    // Don't broadcast.
                    return;
                }
                if (filename == null || !filename.equals(loadingFile)) {
                    return;
                }
                
                // Alert.
                broadcastError();
                loadingFile = "";
            }
        }
    }
    
    // Finishes downloads forwarded to AudioCacheUpdater, using the KEY and PATH extras. The
    // current map's item status is not changed here.
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        public AudioCacheUpdaterReceiver() { }
    
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            // Autoplay fires whether or not the key is pending. A pending key also closes its slot
            // in activeDownloads, while any other key only gets the DOWNLOADED broadcast.
            if ("com.example.newsongs.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // Verify.
                String url = intent.getStringExtra("com.example.newsongs.extra.KEY");
                if (url == null || url.length() <= 0) {
                    // Invalid file.
                    return;
                }
    
                // Get path from item.
                String path = intent.getStringExtra("com.example.newsongs.extra.PATH");
    
                // See if we should autoplay.
                if (intent.getBooleanExtra("com.example.newsongs.extra.AUTOPLAY", false)) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.newsongs.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException ignored) { }
                    }
                }
    
                // Broadcast status.
                boolean hasPending = isPending(url);
                if (hasPending) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(url);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    
                    // Trigger our listener.
                    broadcastDownloaded(url, path);
    
                    // Clean up.
                    activeDownloads--;
                    // Same countdown as in the downloader receiver: at zero the cache is saved if
                    // changed and the notification is removed.
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();  // Free.
                        stopForeground(true);
                    }
                } else {
                    // Broadcast anyway.
                    broadcastDownloaded(url, path);
                }
        
                // Done.
                return;
            }
            // Only a pending key is counted down; no broadcast is sent and no status is set.
            if ("com.example.newsongs.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Verify.
                String url = intent.getStringExtra("com.example.newsongs.extra.KEY");
                if (url == null || url.length() <= 0 || !isPending(url)) {
                    return;
                }
                
                // Unset?
                if (isPending(url)) {
                    // Remove pending files.
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(url);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
    
                    // Toggle notification?
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();  // Free.
                        stopForeground(true);
                    }
                }
    
                return;
            }
            // An updater error closes the pending slot just like a cancellation, with no error
            // broadcast.
            if ("com.example.newsongs.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Verify.
                String url = intent.getStringExtra("com.example.newsongs.extra.KEY");
                if (url == null || url.length() <= 0 || !isPending(url)) {
                    return;
                }
    
                // Unset?
                if (isPending(url)) {
                    // Remove pending files.
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(url);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
        
                    // Toggle notification?
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();  // Free.
                        stopForeground(true);
                    }
                }
        
                return;
            }
        }
    }
    
}
