/*
 * Callback that receives the tags read for one track.
 */
package com.evrarex.swae.lee.aslamdev;

interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
