package com.fendanor.ghostsoundsoffline;

/**
 * The status a SHOUTcast server gives of a live stream. Tracks without such a status get the
 * shared {@link #empty()} instance, which callers recognise by identity.
 */
public class TrackMetadata {

    /**
     * All zeros and an empty title. Callers test for it with ==, so an equal instance built
     * elsewhere does not count as empty.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

    /** Non-zero when the stream is on the air. */
    public final int status;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    /** In kbit/s. */
    public final int bitrate;
    private final String songTitle;

    /**
     * The parameters come in the status page's order (current, status, peak, max, unique, bitrate,
     * title), not the fields' order. Two swapped ints still compile.
     */
    TrackMetadata(int currentListeners, int status, int peakListeners, int maxListeners,
                  int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * Always the same instance.
     */
    public static TrackMetadata empty() {
        return EMPTY;
    }

    /**
     * The song on the air, "" when the server names none.
     */
    public String getSongTitle() {
        return songTitle;
    }
}
