package com.galrara.ritmo957cubaton;

/**
 * What a SHOUTcast server tells of its stream on its status page /7.html, whose body is
 * CURRENTLISTENERS,STATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 * A file track's tags give only the song title.
 */
public final class StreamInfo {
    /**
     * The same shared instance comes back from every empty() call.
     */
    private static final StreamInfo EMPTY = new StreamInfo();

    public int currentListeners;
    /**
     * The STATUS field, the second in the body.
     */
    public int online;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String streamTitle = "";
    /** A file's album, artist and year tags, empty when it has none. */
    public String album = "";
    public String artist = "";
    public String year = "";

    public static StreamInfo empty() {
        return EMPTY;
    }

    static StreamInfo withTitle(String title) {
        StreamInfo info = new StreamInfo();
        info.streamTitle = (title != null) ? title : "";
        return info;
    }

    public String getStreamTitle() {
        return streamTitle;
    }

    /**
     * Parses a 7.html page; returns null when its body does not hold the seven fields. The song
     * title is the rest of the body, so it may hold commas.
     */
    static StreamInfo parse(String html) {
        if (html == null) {
            return null;
        }
        // Searched in lower case, so <BODY> and <Body> match as well.
        int start = html.toLowerCase().indexOf("<body>");
        int end = html.toLowerCase().indexOf("</body>");
        if (start < 0 || end < start) {
            return null;
        }
        // 6 is the length of "<body>". The limit of 7 leaves commas in the title:
        // "5,1,9,100,4,128,Song, Live" gives the title "Song, Live".
        String[] fields = html.substring(start + 6, end).split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        StreamInfo info = new StreamInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.online = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        info.streamTitle = fields[6].trim();
        return info;
    }
}
