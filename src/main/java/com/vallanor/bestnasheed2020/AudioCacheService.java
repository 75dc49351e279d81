/*
 * Keeps the in-memory audio cache map for the current cache file and drives separate downloader,
 * saver, loader and updater services through intents. It reacts to their local broadcasts and
 * re-announces the results as AudioCache broadcasts. Download events update item status in the
 * map. A counter of foreground slots, together with a set of pending download keys, decides when
 * the foreground notification is dropped and a save is attempted. Each status change stamps
 * saveRequestTime and each finished save stamps saveCompleteTime, so comparing the two tells
 * whether the map needs saving. Pending save and load names suppress duplicate requests, and a
 * static registry maps cache file names to maps so workers and merges can find a map by name.
 */
package com.vallanor.bestnasheed2020;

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
 * The map itself lives in the cache field; the public accessors further down forward to it and
 * fall back to neutral values once onDestroy has cleared it.
 */
public class AudioCacheService extends Service implements CacheHost {

    /**
     * Handles FileDownloader broadcasts. An event changes the map only when its
     * AUDIO_CACHE_FILENAME matches currentFileName or the map already has the source URL. A
     * DOWNLOADED event for another cache file is also forwarded to the updater service.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String fName = intent.getStringExtra("com.vallanor.bestnasheed2020.extra.AUDIO_CACHE_FILENAME");
            // Compared with the cache file name that startDownload stamps into each request. A
            // null extra never counts as current, even when currentFileName is empty.
            boolean isCurrentFile = fName != null && fName.equals(currentFileName);
            if ("com.vallanor.bestnasheed2020.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String sourceUrl = intent.getStringExtra("com.vallanor.bestnasheed2020.extra.FROM_URI");
                if (sourceUrl != null && sourceUrl.length() > 0) {
                    // Only respond to downloads for the current cache file or for items this
                    // cache already knows about.
                    if (isCurrentFile || cache.hasItem(sourceUrl)) {
                        String targetPath = intent.getStringExtra("com.vallanor.bestnasheed2020.extra.TO_PATH");
                        cache.setStatus(sourceUrl, CacheItem.Status.DOWNLOADING);

                        // A download first seen here also takes a foreground slot and is tracked,
                        // so its later DOWNLOADED, CANCELLED or ERROR releases that slot.
                        if (!isPendingDownload(sourceUrl)) {
                            startForegroundNotification(getNotificationBuilder().setContentText("").build());
                        }
                        addPendingDownload(sourceUrl);

                        // Re-announces the state as an AudioCache DOWNLOADING broadcast with the
                        // same URL and target path, so listeners of this service need not watch
                        // the downloader themselves.
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.vallanor.bestnasheed2020.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.vallanor.bestnasheed2020.extra.FROM_URI", sourceUrl);
                        downloadingIntent.putExtra("com.vallanor.bestnasheed2020.extra.TO_PATH", targetPath);
                        broadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            if ("com.vallanor.bestnasheed2020.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String sourceUrl = intent.getStringExtra("com.vallanor.bestnasheed2020.extra.FROM_URI");
                if (sourceUrl != null && sourceUrl.length() > 0) {
                    // Only respond to downloads for the current cache file or for items this
                    // cache already knows about.
                    if (isCurrentFile || cache.hasItem(sourceUrl)) {
                        String targetPath = intent.getStringExtra("com.vallanor.bestnasheed2020.extra.TO_PATH");
                        // The flag is set before the status, so listeners woken by the DOWNLOADED
                        // status change already find the flag set.
                        cache.setFlag(sourceUrl, true);
                        cache.setStatus(sourceUrl, CacheItem.Status.DOWNLOADED);

                        // If autoplay is requested, fire it immediately
                        if (intent.getBooleanExtra("com.vallanor.bestnasheed2020.extra.AUTOPLAY", false)) {
                            // The PendingIntent is sent exactly as received on the downloader's
                            // broadcast; send() throws CanceledException when its creator has
                            // cancelled it.
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.vallanor.bestnasheed2020.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException cex) {
                                    // A cancelled autoplay target is ignored
                                }
                            }
                        }

                        // The download stops holding the foreground state if it belongs to the
                        // current file or is one of our pending downloads.
                        boolean dropDownload = (isCurrentFile || isPendingDownload(sourceUrl));

                        // dropDownload was computed before this removal; testing isPendingDownload
                        // after it would give false and the slot would never be released. Emptying
                        // the set stores null, keeping the rule that an empty set is held as null.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(sourceUrl);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(sourceUrl, targetPath);

                        // Worked case: startDownload took one slot (count 1) and DOWNLOADING found
                        // the key already pending, so it took none. Here the count drops to 0, a
                        // save runs if the map is stale, and the notification is removed. The
                        // clamp at 0 keeps the count from going negative.
                        if (dropDownload) {
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Runs whether or not the map knows the URL. A download that belongs to
                    // another, non-empty cache file name and has a target path is handed to the
                    // updater as a foreground service, with all original extras plus the file
                    // name, key and path.
                    if (!isCurrentFile) {
                        String targetPath = intent.getStringExtra("com.vallanor.bestnasheed2020.extra.TO_PATH");
                        if (fName != null && !fName.isEmpty() &&
                                targetPath != null && !targetPath.isEmpty()) {
                            Intent downloadedIntent = new Intent("com.vallanor.bestnasheed2020.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            downloadedIntent.putExtras(intent.getExtras());
                            downloadedIntent.putExtra("com.vallanor.bestnasheed2020.extra.AUDIO_CACHE_FILENAME", fName);
                            downloadedIntent.putExtra("com.vallanor.bestnasheed2020.extra.KEY", sourceUrl);
                            downloadedIntent.putExtra("com.vallanor.bestnasheed2020.extra.PATH", targetPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, downloadedIntent);
                        }
                    }
                }
            } else if ("com.vallanor.bestnasheed2020.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String sourceUrl = intent.getStringExtra("com.vallanor.bestnasheed2020.extra.FROM_URI");
                if (sourceUrl != null && sourceUrl.length() > 0) {
                    if (isCurrentFile || cache.hasItem(sourceUrl)) {
                        // Missing extras default to 0. The byte counts are cast to int because
                        // setProgress takes int values; for example, 500 of 2000 bytes shows a bar
                        // one quarter full.
                        long progressSoFar = intent.getLongExtra("com.vallanor.bestnasheed2020.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.vallanor.bestnasheed2020.extra.TOTAL_BYTES", 0);

                        String targetPath = intent.getStringExtra("com.vallanor.bestnasheed2020.extra.TO_PATH");
                        // Only the last path segment, from baseName, is shown. The text stays
                        // empty when no target path was sent.
                        String filename = "";
                        if (targetPath != null) {
                            filename = baseName(targetPath);
                        }

                        Notification notification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int) totalBytes, (int) progressSoFar, false)
                                .build();

                        // Posting under the same id that startForeground used replaces the
                        // foreground notification in place instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.vallanor.bestnasheed2020.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String sourceUrl = intent.getStringExtra("com.vallanor.bestnasheed2020.extra.FROM_URI");
                if (sourceUrl != null && sourceUrl.length() > 0) {
                    // Only respond to downloads for the current cache file or for items this
                    // cache already knows about.
                    if (isCurrentFile || cache.hasItem(sourceUrl)) {
                        // The status is updated for any matched download, but the slot below is
                        // released only for the current file or a tracked key, as in the
                        // DOWNLOADED branch.
                        cache.setStatus(sourceUrl, CacheItem.Status.CANCELLED);

                        if (isCurrentFile || isPendingDownload(sourceUrl)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(sourceUrl);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.vallanor.bestnasheed2020.FileDownloader.broadcast.ERROR".equals(action))
            {
                String sourceUrl = intent.getStringExtra("com.vallanor.bestnasheed2020.extra.FROM_URI");
                if (sourceUrl != null && sourceUrl.length() > 0) {
                    // Only respond to downloads for the current cache file or for items this
                    // cache already knows about.
                    if (isCurrentFile || cache.hasItem(sourceUrl)) {
                        cache.setStatus(sourceUrl, CacheItem.Status.ERROR);
                        // A non-empty message is passed on as the FILE extra of the AudioCache
                        // ERROR broadcast. Otherwise broadcastError sends the same action with an
                        // empty FILE.
                        String errorMessage = intent.getStringExtra("com.vallanor.bestnasheed2020.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.vallanor.bestnasheed2020.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.vallanor.bestnasheed2020.extra.FILE", errorMessage);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }

                        if (isCurrentFile || isPendingDownload(sourceUrl)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(sourceUrl);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles replies from the updater service, which is started for downloads belonging to other
     * cache files. Only keys still in pendingDownloads release a foreground slot. CANCELLED and
     * ERROR for any other key are ignored and send no broadcast.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.vallanor.bestnasheed2020.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                // KEY is read as the download URL, the same value this service puts in KEY when it
                // forwards a DOWNLOADED event to the updater.
                String key = intent.getStringExtra("com.vallanor.bestnasheed2020.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.vallanor.bestnasheed2020.extra.PATH");

                    // If autoplay is requested, fire it immediately
                    if (intent.getBooleanExtra("com.vallanor.bestnasheed2020.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.vallanor.bestnasheed2020.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException cex) {
                                // A cancelled autoplay target is ignored
                            }
                        }
                    }

                    // The download stops holding the foreground state if it is one of our
                    // pending downloads.
                    boolean dropDownload = false;
                    if (isPendingDownload(key)) {
                        dropDownload = true;
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                    }

                    // DOWNLOADED is broadcast and autoplay is fired even when the key was not
                    // pending; only the slot release depends on it.
                    broadcastDownloaded(key, path);

                    if (dropDownload) {
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.vallanor.bestnasheed2020.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.vallanor.bestnasheed2020.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.vallanor.bestnasheed2020.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.vallanor.bestnasheed2020.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles replies from the saver service. Only a reply naming pendingSaveName is acted on.
     * Each of the three outcomes clears that name, so the next startSaver for it is accepted.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.vallanor.bestnasheed2020.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("com.vallanor.bestnasheed2020.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveName)) {
                    // Only a successful save stamps saveCompleteTime. After CANCELLED or ERROR the
                    // map stays stale, so the next saveIfChanged tries again. For example, a
                    // change stamped at 1000 and a save finishing at 1200 make isSaveStale false
                    // until the next change.
                    saveCompleteTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.vallanor.bestnasheed2020.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.vallanor.bestnasheed2020.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(savedIntent);
                    pendingSaveName = "";

                    // If there's a pending load request, submit it now that the save is done.
                    if (queuedLoadName != null && queuedLoadName.length() > 0) {
                        // startLoader already clears queuedLoadName when it starts that name. The
                        // assignment after it also covers a name that startLoader skipped because
                        // it equals pendingLoadName.
                        startLoader(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
            }
            else if ("com.vallanor.bestnasheed2020.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.vallanor.bestnasheed2020.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveName)) {
                    broadcastCancelled(filename);
                    pendingSaveName = "";

                    // If there's a pending load request, submit it now that the save is done.
                    if (queuedLoadName != null && queuedLoadName.length() > 0) {
                        startLoader(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
            }
            else if ("com.vallanor.bestnasheed2020.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.vallanor.bestnasheed2020.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveName)) {
                    broadcastError();
                    pendingSaveName = "";

                    // If there's a pending load request, submit it now that the save is done.
                    if (queuedLoadName != null && queuedLoadName.length() > 0) {
                        startLoader(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles replies from the loader service. A LOADED reply either merges another cache file
     * into the current map (MERGE_AND_DELETE) or switches to the loaded file. Failure replies are
     * reported only for the name in pendingLoadName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.vallanor.bestnasheed2020.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.vallanor.bestnasheed2020.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // A merge-and-delete load folds a different cache file into the current one. A
                    // plain load is applied when it is for the current file name or is the load
                    // this service started, and loads for any other name are ignored.
                    if (intent.getBooleanExtra("com.vallanor.bestnasheed2020.extra.MERGE_AND_DELETE", false)) {
                        // mergeCacheFile returns false for an empty name, for the current file
                        // name, or for a name with no registered map, and nothing is broadcast
                        // then.
                        if (mergeCacheFile(filename)) {
                            // Mark the cache as changed
                            saveRequestTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFileName) || filename.equals(pendingLoadName)) {
                        // With persist true, switchToFile calls mergeFrom on the registered map,
                        // passing the map it replaces, then adopts it. If no map is registered
                        // under this name, it installs an empty map and starts another load
                        // instead.
                        switchToFile(filename, true);
                        if (filename.equals(queuedLoadName)) {
                            queuedLoadName = "";
                        }

                        // Mark the cache as changed
                        saveRequestTime = System.currentTimeMillis();

                        broadcastLoaded(filename);

                        // The load completed successfully
                        pendingLoadName = "";
                    }
                }
            }
            else if ("com.vallanor.bestnasheed2020.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.vallanor.bestnasheed2020.extra.FILENAME");

                // Only send a status if we are supposed to expect a load from that filename.
                if (filename != null && filename.equals(pendingLoadName)) {
                    broadcastCancelled(filename);
                    pendingLoadName = "";
                }
            }
            else if ("com.vallanor.bestnasheed2020.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra("com.vallanor.bestnasheed2020.extra.FILENAME");
                // For a merge-and-delete request, a missing file is only recorded in
                // SharedPreferences, and pendingLoadName is left as it was.
                if (intent.getBooleanExtra("com.vallanor.bestnasheed2020.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    // Only send a status if we are supposed to expect a load from that filename.
                    if (filename != null && filename.equals(pendingLoadName)) {
                        broadcastError();
                        pendingLoadName = "";
                    }
                }
            }
            else if ("com.vallanor.bestnasheed2020.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.vallanor.bestnasheed2020.extra.FILENAME");

                // Errors from merge-and-delete loads are dropped without a broadcast or a
                // preference entry.
                if (!intent.getBooleanExtra("com.vallanor.bestnasheed2020.extra.MERGE_AND_DELETE", false)) {
                    // Only send a status if we are supposed to expect a load from that filename.

                    if (filename != null && filename.equals(pendingLoadName)) {
                        broadcastError();
                        pendingLoadName = "";
                    }
                }
            }
        }
    }

    /**
     * In-process broadcast channel, used both to receive worker replies and to announce AudioCache
     * events. It is set in onCreate and used by every broadcast helper.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Name of the cache file the map belongs to; empty means none. With an empty name,
     * saveIfChanged has nothing to save under and startDownload stamps an empty
     * AUDIO_CACHE_FILENAME.
     */
    String currentFileName = "";

    /**
     * Name of the save in progress, or empty. startSaver skips a request for the same name until a
     * saver reply clears it.
     */
    private String pendingSaveName;
    /**
     * Time of the last change to the map, stamped by status changes, loads and merges. isSaveStale
     * compares it with saveCompleteTime.
     */
    private long saveRequestTime;
    private long saveCompleteTime;
    /**
     * Name of the load in progress, or empty. It decides which loader failure replies are
     * reported, and lets a LOADED reply for a name other than currentFileName be applied.
     */
    private String pendingLoadName;
    /**
     * A load waiting for the running save to end. Each saver reply for the pending save starts it,
     * then resets it to empty.
     */
    private String queuedLoadName = "";

    /**
     * URLs whose downloads hold a foreground slot. The set is stored as null rather than empty, so
     * every reader goes through isPendingDownload or a null check.
     */
    private Set<String> pendingDownloads;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Number of foreground slots taken by startForegroundNotification. It is decremented once per
     * finished tracked download and clamped at 0. Reaching 0 triggers saveIfChanged, and
     * stopForeground(true) removes the notification.
     */
    private int foregroundCount;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Turns the map's delete results into DELETED broadcasts, or into ERROR broadcasts carrying a
     * localized message with the file path.
     */
    private AudioCacheMap.DeleteListener cacheListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onFileDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Created with the instance. onCreate replaces it when it is null or EMPTY and attaches the
     * status listener; onDestroy sets it to null.
     */
    AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), cacheListener);

    /**
     * Each status change marks the map dirty by stamping saveRequestTime. It then broadcasts
     * STATUS_CHANGE with the status name and key before calling the optional extra listener.
     */
    private CacheHost.StatusListener cacheStatusListener = new CacheHost.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status) {
            saveRequestTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.vallanor.bestnasheed2020.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.vallanor.bestnasheed2020.extra.STATUS", status.name());
            intent.putExtra("com.vallanor.bestnasheed2020.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);
            if (statusListener != null) statusListener.onStatusChanged(key, status);
        }
    };

    /** statusListener - Additional status change listener */
    private CacheHost.StatusListener statusListener;

    /**
     * Static, so the name-to-map entries outlive a single service instance and are shared with the
     * saver and with merges in the same process. ConcurrentHashMap rejects null keys and values,
     * and registerMap's checks avoid passing them.
     */
    private static Map<String,AudioCacheMap> cacheRegistry;

    @Override
    public void onCreate() {
        super.onCreate();

        // Must come first, because every receiver registration and broadcast helper below uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist from Android O onward. The builder posts to this
        // "audio_cache" channel, and low importance keeps the download notice silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // EMPTY is compared by identity, so only that shared instance is replaced.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(defaultCacheSize(), cacheListener);
        }
        cache.statusListener = cacheStatusListener;

        // Each receiver is registered only once. The null checks pair with onDestroy, which
        // unregisters the receivers and clears these fields.
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.vallanor.bestnasheed2020.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.vallanor.bestnasheed2020.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.vallanor.bestnasheed2020.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.vallanor.bestnasheed2020.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.vallanor.bestnasheed2020.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.vallanor.bestnasheed2020.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.vallanor.bestnasheed2020.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.vallanor.bestnasheed2020.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, saverFilter);

            // Clear the pending save name
            pendingSaveName = "";
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.vallanor.bestnasheed2020.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.vallanor.bestnasheed2020.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.vallanor.bestnasheed2020.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.vallanor.bestnasheed2020.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, loaderFilter);

            // Clear the pending load name
            pendingLoadName = "";
        }

        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.vallanor.bestnasheed2020.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.vallanor.bestnasheed2020.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.vallanor.bestnasheed2020.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each command is dispatched on its action string; an action not listed here does nothing.
        String action = intent.getAction();

        if (action.equals("com.vallanor.bestnasheed2020.AudioCache.action.START")) {

            // Do nothing; starting the service is enough.
        }
        else if (action.equals("com.vallanor.bestnasheed2020.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.vallanor.bestnasheed2020.extra.FILENAME");
            // An empty or missing FILENAME falls back to currentFileName. When both are empty,
            // startSaver ignores the request.
            if ((filename == null || filename.length() == 0) &&
                    (currentFileName != null && currentFileName.length() > 0)) {
                filename = currentFileName;
            }

            boolean onlyIfChanged = intent.getBooleanExtra("com.vallanor.bestnasheed2020.extra.ONLY_IF_CHANGED", false);
            // ONLY_IF_CHANGED skips the save when no change is newer than the last completed save.
            if (!onlyIfChanged || isSaveStale()) {
                saveCache(filename);
            }
        } else if (action.equals("com.vallanor.bestnasheed2020.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.vallanor.bestnasheed2020.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                    (currentFileName != null && currentFileName.length() > 0)) {
                filename = currentFileName;
            }
            startLoader(filename);
        } else if (action.equals("com.vallanor.bestnasheed2020.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        } else if (action.equals("com.vallanor.bestnasheed2020.AudioCache.action.DOWNLOAD")) {
            // The AUTOPLAY flag and the PendingIntent go into the downloader request. The
            // DOWNLOADED receiver later fires a PendingIntent found on the downloader's broadcast.
            String url = intent.getStringExtra("com.vallanor.bestnasheed2020.extra.FROM_URI");
            boolean shouldOverwrite = intent.getBooleanExtra("com.vallanor.bestnasheed2020.extra.OVERWRITE", false);
            boolean shouldAutoplay = intent.getBooleanExtra("com.vallanor.bestnasheed2020.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.vallanor.bestnasheed2020.extra.AUTOPLAY_INTENT");
            startDownload(url, shouldOverwrite, shouldAutoplay, autoplayIntent);
        } else if (action.equals("com.vallanor.bestnasheed2020.AudioCache.action.DELETE")) {
            // DELETE reads the cache key from FROM_URI, the same key that DOWNLOAD uses.
            String filename = intent.getStringExtra("com.vallanor.bestnasheed2020.extra.FROM_URI");
            deleteCachedFile(filename);
        }

        // The service is not restarted if it gets killed
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered before cache is set to null below, since their handlers
        // call methods on cache directly.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveName = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            pendingLoadName = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The save must run while cache is still set, because startSaver skips a null map.
        // startSaver also registers the map under its name, so the saver can reach it after this
        // instance is gone.
        saveIfChanged();

        if (cache != null) {
            // Detaching the listeners keeps a map still held in the static registry from calling
            // back into this destroyed service.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    // Lazily built notification shown while files are downloading
    private NotificationCompat.Builder getNotificationBuilder() {
        // One builder is kept and reused, so values such as progress set by one caller stay on it
        // for the next build unless overwritten. Each caller sets the content text itself.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void startForegroundNotification(Notification notification) {
        // Each call takes one slot and calls startForeground again with the same id, which
        // replaces the notification being shown.
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    // Download service kicker
    public final boolean download(String url)
    {
        // Short form with no overwrite and no autoplay.
        return startDownload(url, false, false, null);
    }

    public final boolean startDownload(String url, boolean shouldOverwrite, boolean shouldAutoplay, PendingIntent autoplayIntent)
    {
        // A key that is already pending returns true at once and takes no extra slot, so the count
        // stays at one slot per tracked download.
        if (isPendingDownload(url)) {
            // A duplicate download was requested.  Just ignore it.
            return true;
        }

        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // The foreground slot is taken before any check. The matching decrement comes from a
        // terminal downloader or updater event for a tracked download, or below when no download
        // starts.
        startForegroundNotification(notification);

        if (cache != null && url != null && url.length() > 0) {
            // Without overwrite, an item whose file is still on disk is reported as already cached
            // and its slot is released at once. With overwrite, the check is skipped and a new
            // temporary path is always used.
            if (!shouldOverwrite && cache.containsItem(url)) {
                String existingPath = cache.getFilePath(url);
                File existingFile = new File(existingPath);
                if (existingFile.exists()) {
                    // The file exists.  Assume the status is accurate in this case.
                    cache.setStatus(url, CacheItem.Status.READY);

                    broadcastAlreadyCached(url, existingPath);
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                    return true;
                }
            }

            // When offline, or when cache or url is missing, control falls through to the release
            // below and false is returned.
            if (ConnectivityUtils.isOnline()) {
                cache.setStatus(url, CacheItem.Status.QUEUED);

                // Start a download for it
                String toDir = cache.getDirectory();
                File toDirFile = new File(toDir);
                toDirFile.mkdirs();
                // The item's path is replaced by a fresh temporary path, and TO_PATH is read back
                // from the map after setPath.
                String targetFileName = cache.createTempPath(url);
                cache.setPath(url, targetFileName);

                Intent downloaderIntent = new Intent(this, FileDownloader.class);
                downloaderIntent.putExtra("com.vallanor.bestnasheed2020.extra.FROM_URI", url);
                downloaderIntent.putExtra("com.vallanor.bestnasheed2020.extra.TO_PATH", cache.getFilePath(url));
                downloaderIntent.putExtra("com.vallanor.bestnasheed2020.extra.ACCEPT_HEADER", "audio/*");
                downloaderIntent.putExtra("com.vallanor.bestnasheed2020.extra.AUTOPLAY", shouldAutoplay);
                // Stamping the current cache file name lets the receiver tell, through
                // isCurrentFile, whether later broadcasts belong to this map or must go to the
                // updater.
                downloaderIntent.putExtra("com.vallanor.bestnasheed2020.extra.AUDIO_CACHE_FILENAME", currentFileName);
                downloaderIntent.putExtra("com.vallanor.bestnasheed2020.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) downloaderIntent.putExtra("com.vallanor.bestnasheed2020.extra.AUTOPLAY_INTENT", autoplayIntent);
                downloaderIntent.putExtra("com.vallanor.bestnasheed2020.extra.OVERWRITE", false);  // We always download to a new file (don't overwrite the old)

                // Reject HTML responses
                ArrayList<String> unacceptableTypes = new ArrayList<>();
                unacceptableTypes.add("text/html");
                downloaderIntent.putStringArrayListExtra("com.vallanor.bestnasheed2020.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);

                startService(downloaderIntent);

                // Tracking the key makes the later DOWNLOADING broadcast skip a second slot and
                // lets the terminal event release this one.
                addPendingDownload(url);
                return true;
            }
        }
        // Releases the slot taken above when no download was started.
        foregroundCount--;
        if (foregroundCount <= 0) {
            foregroundCount = 0;
            saveIfChanged();
            stopForeground(true);
        }
        return false;
    }

    /**
     * Returns true whenever the device is online and the key is in the map, even if there was no
     * path or no file to delete. Returns false offline, or for a null cache, an empty key or an
     * unknown key.
     */
    public final boolean deleteCachedFile(final String key) {
        if (cache != null && key != null && key.length() > 0) {
            // Deleting from the cache requires connectivity.
            if (ConnectivityUtils.isOnline()) {
                if (cache.containsItem(key)) {
                    String filename = cache.getFilePath(key);
                    if (filename != null && filename.length() > 0) {

                        File f = new File(filename);
                        // An existing file is deleted through FileDeleteTask, and the outcome is
                        // reported from its callback. A missing file only resets the flag and
                        // status, with no DELETED broadcast.
                        if (f.exists()) {
                            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.Callback() {
                                @Override
                                public void onDeleted(boolean success) {
                                    if (success) {
                                        // The service's own setters, as the cache is null once
                                        // onDestroy has run.
                                        setFlag(key, false);
                                        setStatus(key, CacheItem.Status.READY);
                                        broadcastDeleted(key, filename);
                                    } else {
                                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filename));
                                    }
                                }
                            });
                            task.execute(filename);
                        } else {
                            cache.setFlag(key, false);
                            cache.setStatus(key, CacheItem.Status.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Accessors from here down forward to the current map. After onDestroy clears it, they return
     * "", false or CacheItem.empty(), and the setters do nothing.
     */
    public final String getDirectory() {
        if (cache != null) {
            return cache.getDirectory();
        }
        return "";
    }

    public final CacheItem getItem(String key) {
        if (cache != null) {
            return cache.getItem(key);
        }
        return CacheItem.empty();
    }

    public final boolean hasItem(String key) {
        if (cache != null) {
            return cache.hasItem(key);
        }
        return false;
    }

    public final boolean containsItem(String key) {
        if (cache != null) {
            return cache.containsItem(key);
        }
        return false;
    }

    public final void setFlag(String key, boolean flag) {
        if (cache != null) {
            cache.setFlag(key, flag);
        }
    }

    public final void setProgress(String key, int progress) {
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }

    public final void setStatus(String key, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    public final void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        if (cache != null) {
            cache.setProgressAndStatus(key, progress, status);
        }
    }

    public final String getFilePath(String key) {
        if (cache != null) {
            return cache.getFilePath(key);
        }
        return "";
    }

    public final String getFileName(String key) {
        if (cache != null) {
            return cache.getFileName(key);
        }
        return "";
    }

    /**
     * Saves even when nothing changed; onStartCommand applies the ONLY_IF_CHANGED check before
     * calling it.
     */
    final void saveCache(String filename) {
        startSaver(filename, cache);
    }

    /**
     * Saves under currentFileName only when stale. It is called whenever the foreground count
     * reaches zero, and on destroy.
     */
    private void saveIfChanged() {
        if (isSaveStale()) {
            startSaver(currentFileName, cache);
        }
    }

    /**
     * Ignores an empty name or a null map. The map is registered under the name before the saver
     * starts, because the request carries only FILENAME.
     */
    private void startSaver(String filename, AudioCacheMap saveCache) {
        if (filename != null && filename.length() > 0 && saveCache != null) {
            // If we're already saving to this filename, ignore the duplicate.
            if (!filename.equals(pendingSaveName)) {
                Intent saverIntent = new Intent(this, AudioCacheSaver.class);

                // Register the map under the filename so the saver can look it up.
                registerMap(filename, saveCache);

                saverIntent.putExtra("com.vallanor.bestnasheed2020.extra.FILENAME", filename);

                pendingSaveName = filename;
                ContextCompat.startForegroundService(this, saverIntent);
            }
        }
    }

    /**
     * Only a name different from pendingLoadName starts a loader. Setting pendingLoadName before
     * startService lets the replies be matched to this request.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0) {
            // If we're already loading this filename, ignore the duplicate.
            if (!filename.equals(pendingLoadName)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.vallanor.bestnasheed2020.extra.FILENAME", filename);

                pendingLoadName = filename;
                startService(loaderIntent);

                // Remove the filename from the queued load
                if (filename.equals(queuedLoadName)) {
                    queuedLoadName = "";
                }
            }
        }
    }

    /**
     * Records in the private "AudioCacheService" preferences that a cache file is gone. For
     * example, the name "x" stores true under "notfound_x". apply() writes in the background.
     */
    private static void markNotFound(Context context, String cacheName) {
        if (cacheName != null && cacheName.length() > 0) {
            // The key is "notfound_" followed by the cache name.
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + cacheName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Adopts the map registered under another file name as the current map. Our map is passed to
     * its mergeFrom, it takes over our listeners, and it is registered under currentFileName.
     * Rejecting currentFileName keeps the current file from being deleted below.
     */
    private boolean mergeCacheFile(String filename) {
        if (filename == null || filename.length() == 0 || filename.equals(currentFileName)) return false;

        // Make sure we actually have the cache available
        AudioCacheMap other = getMap(filename);
        if (other != null) {
            // Set all its status/delete listeners to our listeners, then point our references
            // to the other cache.
            other.deleteListener = cacheListener;
            other.statusListener = cacheStatusListener;
            if (other != cache && cache != null) {
                other.mergeFrom(cache);
            }
            cache = other;

            // Register the merged cache for the current file name.
            registerMap(currentFileName, cache);

            // Delete the file since it has merged into the main cache
            File oldFile = getFileStreamPath(filename);
            // getFileStreamPath resolves the name inside the app's private files directory.
            String oldFilePath = oldFile.getAbsolutePath();
            if (oldFile.exists()) {

                // Automatically delete the file, since it is not needed any longer
                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.Callback() {
                    @Override
                    public void onDeleted(boolean success) {

                    }
                });
                // The delete result is not used.
                task.execute(oldFilePath);
            }

            // Mark it NOT FOUND in SharedPrefs
            markNotFound(this, filename);

            // Remove it from the registry. The merged map stays reachable under currentFileName;
            // only the old name's entry is dropped.
            cacheRegistry.remove(filename);
            // Reached only after getMap found the map, so cacheRegistry was non-null for the
            // removal just above.
            return true;
        }
        return false;
    }

    /**
     * Makes filename the current cache file. A registered map takes over our listeners and becomes
     * current, first merging from the old map when persist is true. With no registered map, an
     * empty one is installed and registered, and a loader is started to fill it. currentFileName
     * changes in both cases.
     */
    final void switchToFile(String filename, boolean persist) {
        AudioCacheMap map = getMap(filename);
        if (map == null) {
            cache = new AudioCacheMap(defaultCacheSize(), cacheListener);
            cache.statusListener = cacheStatusListener;
            registerMap(filename, cache);

            // Kick off a loader to read this file.
            startLoader(filename);
        } else {
            // Set all its status/delete listeners to our listeners, then point our references
            // to the other cache.
            map.deleteListener = cacheListener;
            map.statusListener = cacheStatusListener;
            if (persist) {
                if (cache != null && map != cache) {
                    map.mergeFrom(cache);
                }
            }
            cache = map;
        }
        // Save that current file name
        currentFileName = filename;
    }

    /**
     * Stale means a change was stamped after the last completed save; for example, a change at
     * 1500 and a save at 1200 give true. Both fields start at 0, so a fresh service is not stale.
     */
    private boolean isSaveStale() {
        return saveRequestTime > saveCompleteTime;
    }

    /**
     * ArraySet keeps small sets compact. The set is created on first use because removals store
     * null once it empties.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);
    }

    final boolean isPendingDownload(String key) {
        return pendingDownloads != null &&
                key != null &&
                pendingDownloads.contains(key);
    }

    // Lookup services
    public static void registerMap(String filename, AudioCacheMap map) {
        // Empty names are ignored. A null map removes the entry, since ConcurrentHashMap cannot
        // hold null values.
        if (filename != null && filename.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }

            if (map != null) {
                cacheRegistry.put(filename, map);
            } else {
                cacheRegistry.remove(filename);
            }
        }
    }

    /**
     * Returns null for an empty name, or before any map has been registered.
     */
    public static AudioCacheMap getMap(String filename) {
        return filename != null && filename.length() > 0 && cacheRegistry != null ? cacheRegistry.get(filename) : null;
    }

    /**
     * Announces a finished download with its URL and file path. It is sent for the current map's
     * downloads and for updater SAVED replies.
     */
    final void broadcastDownloaded(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.vallanor.bestnasheed2020.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.vallanor.bestnasheed2020.extra.FROM_URI", url);
        intent.putExtra("com.vallanor.bestnasheed2020.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The parameter holds the cache file name and goes out as FILENAME.
     */
    final void broadcastLoaded(String path) {
        Intent intent = new Intent();
        intent.setAction("com.vallanor.bestnasheed2020.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.vallanor.bestnasheed2020.extra.FILENAME", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by startDownload in place of a download when the item's file is already on disk.
     */
    private void broadcastAlreadyCached(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.vallanor.bestnasheed2020.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.vallanor.bestnasheed2020.extra.FROM_URI", url);
        intent.putExtra("com.vallanor.bestnasheed2020.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String path) {
        Intent intent = new Intent();
        intent.setAction("com.vallanor.bestnasheed2020.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.vallanor.bestnasheed2020.extra.FILENAME", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.vallanor.bestnasheed2020.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.vallanor.bestnasheed2020.extra.FROM_URI", url);
        intent.putExtra("com.vallanor.bestnasheed2020.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses the same ERROR action as broadcastErrorMessage, but with no ERROR_MESSAGE extra and an
     * empty FILE.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.vallanor.bestnasheed2020.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.vallanor.bestnasheed2020.extra.FILE", "");  // No file for this error
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Both callers pass the item key as filename, so FILE carries a key here.
     */
    final void broadcastErrorMessage(String filename, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.vallanor.bestnasheed2020.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.vallanor.bestnasheed2020.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.vallanor.bestnasheed2020.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Size argument passed to each AudioCacheMap constructor in this class.
     */
    static int defaultCacheSize() { return 1024; }

    /**
     * Returns the text after the last '/', or after the last '\\' only when there is no '/'. For
     * example, "/a/b/song.mp3" gives "song.mp3", "dir/" gives "", and a name with no separator
     * comes back unchanged.
     */
    static String baseName(String path) {
        if (path == null) return "";
        int slashPos = path.lastIndexOf('/');
        if (slashPos < 0) {
            slashPos = path.lastIndexOf('\\');
        }
        if (slashPos >= 0) {
            return path.substring(slashPos+1);
        }
        return path;
    }
}
