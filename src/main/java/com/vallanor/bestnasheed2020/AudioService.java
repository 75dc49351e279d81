package com.vallanor.bestnasheed2020;

/**
 * The audio player, as far as the playlist manager reaches it: it keeps the playlist it is given
 * as the one it plays.
 */
public final class AudioService {
    static volatile Playlist playlist;

    private AudioService() {}

    static void onPlaylistLoaded(Playlist p) {
        playlist = p;
    }

    static void onPlaylistExpanded(Playlist p) {
        playlist = p;
    }
}
