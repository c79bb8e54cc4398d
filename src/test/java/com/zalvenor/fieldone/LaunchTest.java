/*
 * Launches MainLauncher and checks where it sends the user: the URL a link carried, or else the
 * app's launch URL. It also checks that a paired launch fetches the status the widgets draw from.
 */
package com.zalvenor.fieldone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LaunchTest extends AppTest {

    @Test public void opensTheIntentUrlElseTheLaunchUrl() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/attendance"))
                .setClass(app, MainLauncher.class);
        MainLauncher a = Robolectric.buildActivity(MainLauncher.class, link).setup().get();
        assertEquals("https://app.example/attendance", shadowOf(a).getNextStartedActivity().getDataString());
        assertTrue(a.isFinishing());

        // Built with no intent data, so the launcher must fall back to its configured launch URL.
        a = Robolectric.buildActivity(MainLauncher.class).setup().get();
        Intent opened = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://app.example/", opened.getDataString());
    }

    @Test public void pairedLaunchRefreshesTheWidgetStatus() throws Exception {
        pair();
        // pair() stored a token, so the launch alone fetches and caches the status; the test
        // expects state off and default site pg.
        Robolectric.buildActivity(MainLauncher.class).setup();
        await(() -> Store.status(app) != null);
        assertEquals("off", Store.status(app).optString("state"));
        assertEquals("pg", Store.status(app).optString("default_site_id"));
    }
}
