package com.galrara.ritmo957cubaton;

/**
 * Something that keeps the state of playlist tracks and tells listeners when a track's state
 * changes, as the audio cache does.
 */
public interface PlaylistLoader {

    /**
     * Called with the track's file name and its new cache state.
     */
    interface StatusListener {
        void onStatusChanged(String fileName, CacheItem.CacheState status);
    }
}
