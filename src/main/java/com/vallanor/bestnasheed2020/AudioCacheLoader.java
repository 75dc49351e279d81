package com.vallanor.bestnasheed2020;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app file FILENAME into a new map and registers it under that name. The reply carries
 * the request's extras back, MERGE_AND_DELETE among them.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String filename = intent.getStringExtra("com.vallanor.bestnasheed2020.extra.FILENAME");
        String result;
        try {
            AudioCacheService.registerMap(filename, AudioCacheMap.read(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        FileDownloader.broadcast(this, "com.vallanor.bestnasheed2020.AudioCacheLoader.broadcast." + result, intent);
    }
}
