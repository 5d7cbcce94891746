/*
 * Checks the About screen: its action bar shows, the two buttons start an email to support and a
 * web page, and the home arrow closes it.
 */
package com.allebex.tempo_utility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void buttonsContactSupportAndHomeArrowFinishes() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertTrue(about.getActionBar().isShowing());

        about.findViewById(R.id.email_button).performClick();
        // Each click is expected to start exactly one activity, which is read back in order from
        // the shadow's queue.
        Intent email = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, email.getAction());
        // The recipient goes as an array extra, as ACTION_SEND expects.
        assertArrayEquals(new String[]{"support@vendor.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("App Contact", email.getStringExtra(Intent.EXTRA_SUBJECT));

        about.findViewById(R.id.select_website_button).performClick();
        Intent website = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, website.getAction());
        assertEquals(Uri.parse("https://www.vendor.example/support-and-resources/"), website.getData());

        // Clicking home through the shadow menu should finish the activity rather than start
        // another.
        shadowOf(about).clickMenuItem(android.R.id.home);
        assertTrue(about.isFinishing());
    }
}
