package com.mivorio.dev230101.app214349;

/**
 * Stand-in for the audio side of the app: no player is in this code, so it only records the
 * playlist that the playlist manager last handed it.
 */
final class AudioService {
    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
