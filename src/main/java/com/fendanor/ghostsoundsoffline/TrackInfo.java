package com.fendanor.ghostsoundsoffline;

/**
 * The tags of an audio file; a tag the file lacks is null.
 */
public class TrackInfo {

    public String title;
    public String artist;
    public String album;
    public String year;

    /**
     * Only code in this package can create one; its fields stay writable by anyone.
     */
    TrackInfo(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
