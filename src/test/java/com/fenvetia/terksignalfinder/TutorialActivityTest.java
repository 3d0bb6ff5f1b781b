/*
 * Drives TutorialActivity with synthetic horizontal swipes and reads the page from its background
 * drawable. A left swipe (x falling) moves forward and a right swipe moves back. Both stop at the
 * first and tenth page, and a short swipe does nothing. The finish button is shown only on page
 * ten, and clicking it starts MainActivity.
 */
package com.fenvetia.terksignalfinder;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
public class TutorialActivityTest {

    private TutorialActivity tutorial;

    /**
     * Feeds one down at fromX and one up at toX, 100 ms later and both at y = 100, straight into
     * onTouchEvent, with no move events in between. The activity must therefore judge the swipe
     * from those two points alone.
     */
    private void swipe(float fromX, float toX) {
        long now = SystemClock.uptimeMillis();
        tutorial.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        tutorial.onTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, toX, 100, 0));
    }

    /**
     * The page is identified by the resource id that tutorial_main's background drawable was
     * created from, as recorded by Robolectric's shadow, for example R.drawable.tutorial1 on the
     * first page.
     */
    private int page() {
        return shadowOf(tutorial.findViewById(R.id.tutorial_main).getBackground()).getCreatedFromResId();
    }

    @Test
    public void swipesPageThroughTenPagesAndFinishOpensMain() throws Exception {
        ShadowChoreographer.setPaused(true); // the hint blinks forever: frames run only as time passes
        tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        View finish = tutorial.findViewById(R.id.tutorial_finsih_btn);
        assertEquals(R.drawable.tutorial1, page());

        swipe(100, 300); // right swipe on the first page stays there
        assertEquals(R.drawable.tutorial1, page());
        // Nine left swipes of 200 px take page 1 to page 10; before each one the finish button
        // must still be gone.
        for (int i = 0; i < 9; i++) {
            assertEquals(View.GONE, finish.getVisibility());
            swipe(300, 100);
        }
        assertEquals(R.drawable.tutorial10, page());
        assertEquals(View.VISIBLE, finish.getVisibility());

        swipe(300, 100); // stays on the last page
        assertEquals(R.drawable.tutorial10, page());
        swipe(100, 300);
        assertEquals(R.drawable.tutorial9, page());
        assertEquals(View.GONE, finish.getVisibility());
        // A 200 px swipe turns the page but this 50 px one does not, so the threshold lies
        // somewhere between 50 and 200 px.
        swipe(300, 250); // under the threshold: no page turn
        assertEquals(R.drawable.tutorial9, page());

        // This returns to page 10, where the finish button is visible again before it is clicked.
        swipe(300, 100);
        finish.performClick();
        assertEquals(MainActivity.class, Flow.started(tutorial));
    }
}
