/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be obtained,
 * using the owner as the toast's context.
 */
package com.evrarex.swae.lee.aslamdev;

import android.widget.Toast;

final class AudioplayerUnableToastTask implements Runnable {
    final Audioplayer_1612934787_7111bca3ed owner;

    AudioplayerUnableToastTask(Audioplayer_1612934787_7111bca3ed owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
    }
}
