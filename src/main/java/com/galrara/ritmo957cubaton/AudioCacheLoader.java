/*
 * Loads a saved audio cache map from the app's files on a worker thread and makes it reachable
 * through AudioCacheService under the file name it came from. When a map is already registered
 * under that name, the loaded items are merged into it, and the registered map's own items keep
 * their values.
 */
package com.galrara.ritmo957cubaton;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a saved audio cache map and registers it with AudioCacheService under its file name,
 * then answers LOADED, FILE_NOT_FOUND or ERROR with the request's extras.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.galrara.ritmo957cubaton.extra.FILENAME");
        // The result stays LOADED unless reading throws; a missing file is reported apart from
        // other read failures because FileNotFoundException is caught before its supertype
        // IOException.
        String result = "LOADED";
        try {
            AudioCacheMap loaded = AudioCacheMap.read(this, fileName);
            AudioCacheMap registered = AudioCacheService.getCache(fileName);
            if (registered != null) {
                registered.merge(loaded);
            } else {
                AudioCacheService.registerCache(fileName, loaded);
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(AudioCacheSaver.answer("AudioCacheLoader", result, intent));
    }
}
