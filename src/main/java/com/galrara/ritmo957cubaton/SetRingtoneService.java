/*
 * Handles one request per intent on the IntentService worker thread. It inserts a new audio entry
 * in the media store, under the folder that matches the ringtone type, copies the track's bytes
 * into it and makes it the default sound of that type. Any IOException or RuntimeException becomes
 * an ERROR answer with the exception's message, and both kinds of answer carry the item and type
 * back.
 */
package com.galrara.ritmo957cubaton;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track, from the assets or its address, into the media store's ringtones, notifications
 * or alarms folder and makes it the device's default sound of that type. It answers RINGTONE_SET or
 * ERROR, with ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {
    static final String PREFIX = "com.galrara.ritmo957cubaton.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Types other than notification and alarm fall through to the ringtones folder and
        // IS_RINGTONE.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent answer;
        try {
            String directory = (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
                    : (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, Uri.parse(item.uri).getLastPathSegment());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (sound == null) {
                // A refused insert leaves no entry to write into, so it is turned into the error
                // answer.
                throw new IOException("The media store did not take " + item.uri);
            }
            // For assets, AUDIO_FOLDER, when set, is put before the item's address to form the
            // asset path.
            String asset = (folder != null && folder.length() > 0) ? folder + "/" + item.uri : item.uri;
            try (InputStream in = item.isAsset() ? getAssets().open(asset) : new URL(item.uri).openStream();
                 OutputStream out = getContentResolver().openOutputStream(sound)) {
                byte[] buffer = new byte[8192];
                // read returns -1 at the end of the stream, which ends the copy.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            } catch (IOException | RuntimeException e) {
                // The new entry is removed when the copy fails, so no partial sound is left in the
                // media store, and the exception goes on to the outer catch.
                getContentResolver().delete(sound, null, null);
                throw e;
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
            answer = new Intent(PREFIX + "RINGTONE_SET");
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            answer = new Intent(PREFIX + "ERROR");
            answer.putExtra(PREFIX + "ERROR_MESSAGE", e.getMessage());
        }
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra(PREFIX + "AUDIO_ITEM", item);
        answer.putExtra(PREFIX + "RINGTONE_TYPE", type);
        // The answer echoes the item and type so a receiver can match it to its request.
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
