/*
 * Checks that CustomCheckboxPreference lets a long title wrap. It inflates the preference's own
 * layout under the support PreferenceThemeOverlay, binds the layout through a test view holder and
 * expects the title view to allow more than one line.
 */
package com.evrarex.swae.lee.aslamdev;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v7.preference.PreferenceViewHolder;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {
    @Test
    public void longTitleWraps() {
        Context ctx = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
                android.support.v7.preference.R.style.PreferenceThemeOverlay);
        CustomCheckboxPreference pref = new CustomCheckboxPreference(ctx);
        pref.setTitle("A long title that does not fit on one line of a narrow preference screen");
        View view = LayoutInflater.from(ctx).inflate(pref.getLayoutResource(), null);
        pref.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(view));
        TextView title = (TextView) view.findViewById(android.R.id.title);
        // Only more than one line is required, not a particular count.
        assertTrue(title.getMaxLines() > 1);
    }
}
