/*
 * Builds SplashActivity through Robolectric's full setup and, without advancing any clock, checks
 * that the top and bottom version labels both read "Version 1.0", that LoginActivity is the class
 * Flow.started gives and that the splash is finishing.
 */
package com.fenvetia.terksignalfinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashShowsTheVersionTwiceThenOpensLogin() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        assertEquals("Version 1.0", ((TextView) splash.findViewById(R.id.versionTextTop)).getText().toString());
        assertEquals("Version 1.0", ((TextView) splash.findViewById(R.id.versionTextBottom)).getText().toString());
        // Nothing in the test runs the looper or moves time forward, so the hand-over to login
        // must already have happened by the end of setup().
        assertEquals(LoginActivity.class, Flow.started(splash));
        assertTrue(splash.isFinishing());
    }
}
