package com.evrarex.swae.lee.aslamdev;

/**
 * What one fetch found: tags (trackInfo), no tags (trackInfo null), or a failure.
 */
final class TrackResult {
    final TrackInfo trackInfo;
    final boolean failed;

    TrackResult(TrackInfo trackInfo, boolean failed) {
        this.trackInfo = trackInfo;
        this.failed = failed;
    }
}
