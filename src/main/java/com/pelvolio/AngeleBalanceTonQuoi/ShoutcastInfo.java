/*
 * Holds one status snapshot: ShoutcastInfoTask builds it with the song title and then fills the
 * public counters, while the shared EMPTY instance stands for no data.
 */
package com.pelvolio.AngeleBalanceTonQuoi;

/**
 * The figures a Shoutcast server publishes about its stream on its status page.
 */
public class ShoutcastInfo {
    /** Shared "no info" value; callers compare against it by reference. */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo("");

    /** Non-zero when the source is connected to the server. */
    public int serverStatus;
    /**
     * The counters stay 0 until the parser sets them.
     */
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbit/s. */
    public int bitrate;

    private final String songTitle;

    ShoutcastInfo(String songTitle) {
        // A null title becomes "", so getSongTitle never returns null.
        this.songTitle = (songTitle != null) ? songTitle : "";
    }

    /** The song now playing, "" when unknown. */
    public String getSongTitle() {
        return songTitle;
    }

    public static ShoutcastInfo empty() {
        return EMPTY;
    }
}
