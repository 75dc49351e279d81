package com.vallanor.bestnasheed2020;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that app file. It is started with
 * startForegroundService, so it goes into the foreground at once.
 */
public class AudioCacheSaver extends IntentService {
    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Puts the service into the foreground on the "audio_cache" channel that AudioCacheService
     * creates.
     */
    static void startForeground(Service service, int id) {
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String filename = intent.getStringExtra("com.vallanor.bestnasheed2020.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getMap(filename);
        String result = "ERROR";
        if (map != null) {
            try {
                map.write(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        FileDownloader.broadcast(this, "com.vallanor.bestnasheed2020.AudioCacheSaver.broadcast." + result, intent);
    }
}
