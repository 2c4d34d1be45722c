package com.galrara.ritmo957cubaton;

import java.util.HashMap;

/**
 * Reads the tags of an audio file at a web address.
 */
public class HtmlInfoTask extends TrackInfoTask<String> {

    public HtmlInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected StreamInfo doInBackground(final String... uris) {
        // Passes an empty header map, and reads only the first address given.
        return readTags(retriever -> retriever.setDataSource(uris[0], new HashMap<String, String>()));
    }
}
