package com.evrarex.swae.lee.aslamdev;

/**
 * Where the PlaylistManagers hand each playlist they load or expand. It keeps the latest one; no
 * job of the app plays audio yet.
 */
final class AudioService {
    private static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
