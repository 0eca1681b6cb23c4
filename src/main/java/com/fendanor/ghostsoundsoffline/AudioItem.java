package com.fendanor.ghostsoundsoffline;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * One sound of a playlist: a file in the assets, a remote file, a live stream, or a playlist file
 * that the playlist manager expands into the sounds it names.
 */
public class AudioItem implements Parcelable {

    /**
     * Kinds of entries, as the {@code *_track_types} arrays name them: asset, file, stream,
     * playlist.
     */
    public enum TrackType {
        /**
         * Unknown names make parse and valueOf throw IllegalArgumentException.
         */
        ASSET, FILE, STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        public static TrackType parse(String value) {
            // Trims and upper-cases with Locale.US, so " stream " gives STREAM in any device
            // locale.
            return valueOf(value.trim().toUpperCase(Locale.US));
        }
    }

    /**
     * Shared by every caller with public mutable fields, so it must never be changed.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String genre;
    public String venue;
    public String city;
    public String region;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * The shared placeholder for "no item".
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * True when both are null, or both name the same track.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // areSame(EMPTY, EMPTY) is true through a == b, even though isSameAs gives false for the
        // placeholder.
        return a == b || (a != null && a.isSameAs(b));
    }

    /**
     * True when the other item is the same track; the placeholder matches nothing.
     */
    public boolean isSameAs(AudioItem other) {
        // uri must be non-null; title is compared null-safely. Description and the other tags do
        // not count.
        return other != null && this != EMPTY && other != EMPTY
                && uri.equals(other.uri) && type == other.type
                && (title == null ? other.title == null : title.equals(other.title));
    }

    /**
     * True for an http or https address, which sharing can pass on.
     */
    public boolean isRemote() {
        String lower = uri.toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /**
     * True for a remote file that the audio cache can keep for offline use.
     */
    public boolean isDownloadable() {
        // A stream with an http address is remote but not downloadable.
        return type == TrackType.FILE && isRemote();
    }

    /**
     * True when the sound is played from the app's assets.
     */
    public boolean isAsset() {
        // Anything without an http or https prefix is treated as an asset, whatever its scheme.
        return !isRemote();
    }

    JSONObject toJson() throws JSONException {
        // JSONObject.put with a null value leaves the key out; fromJson reads such keys back as
        // null.
        return new JSONObject().put("uri", uri).put("title", title).put("description", description)
                .put("type", type.name()).put("artist", artist).put("album", album)
                .put("year", year).put("genre", genre).put("venue", venue).put("city", city)
                .put("region", region);
    }

    static AudioItem fromJson(JSONObject json) throws JSONException {
        // uri and type are required and throw JSONException when absent; type must be the exact
        // enum name, since parse is not used here.
        AudioItem item = new AudioItem(json.getString("uri"), json.optString("title", null),
                json.optString("description", null), TrackType.valueOf(json.getString("type")));
        item.artist = json.optString("artist", null);
        item.album = json.optString("album", null);
        item.year = json.optString("year", null);
        item.genre = json.optString("genre", null);
        item.venue = json.optString("venue", null);
        item.city = json.optString("city", null);
        item.region = json.optString("region", null);
        return item;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the read order in createFromParcel exactly.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(genre);
        out.writeString(venue);
        out.writeString(city);
        out.writeString(region);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the three reads fill uri, title and
            // description in write order.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.genre = in.readString();
            item.venue = in.readString();
            item.city = in.readString();
            item.region = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
