/*
 * Checks StreamInfo.parse: a body of six numbers and a title inside HTML body tags gives its
 * fields, and short, non-numeric, unwrapped or null input gives null.
 */
package com.galrara.ritmo957cubaton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The 7.html parser that live track info rests on. */
public class StreamInfoTest {

    @Test
    public void parsesTheSevenFieldsWithCommasInTheTitle() {
        // The tags are upper case here, so parse must accept upper-case tags.
        StreamInfo info = StreamInfo.parse("<HTML><BODY>3,1,9,100,5,128,Artist, Song</BODY></HTML>");
        assertEquals(3, info.currentListeners);
        assertEquals(1, info.online);
        assertEquals(9, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(5, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        // All text after the sixth comma is the title, with its commas kept.
        assertEquals("Artist, Song", info.getStreamTitle());
    }

    @Test
    public void rejectsShortOrMalformedBodies() {
        assertNull(StreamInfo.parse("<html><body>3,1,9</body></html>"));
        assertNull(StreamInfo.parse("<html><body>x,1,9,100,5,128,Song</body></html>"));
        assertNull(StreamInfo.parse("3,1,9,100,5,128,Song"));
        assertNull(StreamInfo.parse(null));
    }
}
