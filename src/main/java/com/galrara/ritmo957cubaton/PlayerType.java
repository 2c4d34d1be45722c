package com.galrara.ritmo957cubaton;

/**
 * How the player gets its audio: streamed from the track's address.
 */
public enum PlayerType {
    /**
     * The only value, so every player streams from the track's address.
     */
    STREAM
}
