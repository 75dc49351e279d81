package com.vallanor.bestnasheed2020;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in another cache file: item KEY of the map of
 * AUDIO_CACHE_FILENAME (the registered one, else the one read from its file) gets PATH, the flag
 * and DOWNLOADED, and the file is saved. The reply carries the request's extras back.
 */
public class AudioCacheUpdater extends IntentService {
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startForeground(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !"com.vallanor.bestnasheed2020.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
        String filename = intent.getStringExtra("com.vallanor.bestnasheed2020.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.vallanor.bestnasheed2020.extra.KEY");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.read(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            map.setPath(key, intent.getStringExtra("com.vallanor.bestnasheed2020.extra.PATH"));
            map.setFlag(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.write(this, filename);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        FileDownloader.broadcast(this, "com.vallanor.bestnasheed2020.AudioCacheUpdater.broadcast." + result, intent);
    }
}
