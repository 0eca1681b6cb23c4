package com.fendanor.ghostsoundsoffline;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plays a screen's playlist.
 */
public class AudioService {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * Playlists the playlist managers loaded, by id, for a play request that names a list the
     * service doesn't hold.
     */
    private static final Map<String, Playlist> loadedPlaylists = new ConcurrentHashMap<>();

    /**
     * Called by a playlist manager's worker thread when it has loaded a list.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        loadedPlaylists.put(playlist.id, playlist);
    }

    /**
     * Called by a playlist manager's worker thread when it has expanded the given list anew: a
     * loaded copy of it is out of date.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        loadedPlaylists.remove(playlist.id);
    }
}
