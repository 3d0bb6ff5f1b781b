/*
 * Checks that each of PrepareActivity's two buttons leads to its own screen: clicking the tutorial
 * button must make Flow.started give TutorialActivity, and clicking the signal-finder button must
 * give MainActivity.
 */
package com.fenvetia.terksignalfinder;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrepareActivityTest {

    @Test
    public void buttonsOpenTutorialAndMain() throws Exception {
        PrepareActivity prepare = Robolectric.buildActivity(PrepareActivity.class).setup().get();
        prepare.findViewById(R.id.tutorial_btn).performClick();
        assertEquals(TutorialActivity.class, Flow.started(prepare));

        // A second instance is built and set up, so the signal-finder check starts from an
        // untouched screen rather than one whose tutorial button was already clicked.
        prepare = Robolectric.buildActivity(PrepareActivity.class).setup().get();
        prepare.findViewById(R.id.signalFinder_btn).performClick();
        assertEquals(MainActivity.class, Flow.started(prepare));
    }
}
