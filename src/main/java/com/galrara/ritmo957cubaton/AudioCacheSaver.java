package com.galrara.ritmo957cubaton;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the audio cache map registered under a file name to that file, as a foreground service,
 * and answers SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Done before any work: a service started with startForegroundService has to go to the
        // foreground.
        startInForeground(this);
        String fileName = intent.getStringExtra("com.galrara.ritmo957cubaton.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        // Stays ERROR when nothing is registered under the name, so nothing is written then.
        String result = "ERROR";
        if (map != null) {
            try {
                map.write(this, fileName);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer("AudioCacheSaver", result, intent));
    }

    /** A service started with startForegroundService shows the audio cache's notification. */
    static void startInForeground(Service service) {
        Notification notification = new Notification.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build();
        service.startForeground(R.id.audio_download_notification, notification);
    }

    /** The broadcast of a cache service's result, carrying the request's extras. */
    static Intent answer(String service, String result, Intent request) {
        // For example service "AudioCacheSaver" and result "SAVED" give
        // "com.galrara.ritmo957cubaton.AudioCacheSaver.broadcast.SAVED".
        Intent intent = new Intent("com.galrara.ritmo957cubaton." + service + ".broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (request.getExtras() != null) {
            intent.putExtras(request.getExtras());
        }
        return intent;
    }
}
