package com.galrara.ritmo957cubaton;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Reads the tags of an audio file in the app's assets.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected StreamInfo doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor is read.
        final AssetFileDescriptor file = files[0];
        try {
            return readTags(retriever -> retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength()));
        } finally {
            // The descriptor is closed whether or not reading the tags succeeds.
            try {
                file.close();
            } catch (IOException e) {
                // The descriptor is gone already.
            }
        }
    }
}
