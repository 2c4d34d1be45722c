/*
 * Records a finished download in the audio cache named by the request and writes that cache back
 * to the same file. If the cache is not registered with AudioCacheService, it is read from disk,
 * and a new one is started when no file exists yet. The service runs in the foreground while it
 * works, and any action other than SET_DOWNLOADED answers ERROR.
 */
package com.galrara.ritmo957cubaton;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a download finished in an audio cache that is not the current one, and saves that cache;
 * it answers SAVED, or ERROR, with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioCacheSaver.startInForeground(this);
        String result = "ERROR";
        if ("com.galrara.ritmo957cubaton.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            String fileName = intent.getStringExtra("com.galrara.ritmo957cubaton.extra.AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra("com.galrara.ritmo957cubaton.extra.KEY");
            try {
                AudioCacheMap map = AudioCacheService.getCache(fileName);
                if (map == null) {
                    try {
                        map = AudioCacheMap.read(this, fileName);
                    } catch (FileNotFoundException e) {
                        // A map created here is written to the file but is not registered with
                        // AudioCacheService.
                        map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                    }
                }
                // Path, finished flag and DOWNLOADED state are all set before the write, so the
                // saved file holds all three; a failure at any step answers ERROR.
                map.setPath(key, intent.getStringExtra("com.galrara.ritmo957cubaton.extra.PATH"));
                map.setFinished(key, true);
                map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                map.write(this, fileName);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(AudioCacheSaver.answer("AudioCacheUpdater", result, intent));
    }
}
