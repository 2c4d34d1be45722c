package com.galrara.ritmo957cubaton;

/**
 * One track in the audio cache, under its source address: where its copy is kept, how big it
 * is, whether the copy is complete, and what is happening to it.
 */
public class CacheItem {

    public enum CacheState {
        /**
         * Holds both cache steps (QUEUED to READY) and playback steps (PLAYING to STOPPED), so one
         * field follows an item through either.
         */
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /** The source address of the track, the item's key. */
    public final String file;
    public String path = "";
    public int size;
    public boolean finished;
    /**
     * Every new item starts at NONE.
     */
    public CacheState state = CacheState.NONE;

    public CacheItem(String file) {
        this.file = file;
    }

    public static CacheItem empty() {
        return new CacheItem("");
    }
}
