/*
 * Runs a tutorial that the user pages through by swiping. With usePagerLayout false, as it is
 * initialised, one of ten drawables is shown as the main layout's background. onTouchEvent moves a
 * page index on horizontal swipes and swaps the background to match. On the last page a blinking
 * hint is replaced by a blinking finish button, which opens MainActivity and closes the tutorial.
 * A pager-based path sits behind the same flag: it inflates eight page layouts and toggles the
 * finish button from scroll callbacks.
 */
package com.fenvetia.terksignalfinder;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import config.AppSettings;

import java.io.InputStream;
import java.util.ArrayList;

public class TutorialActivity extends AppCompatActivity {

    /**
     * Finishing here means Back from MainActivity does not return to the tutorial.
     */
    private void openMainActivity()
    {
        Intent intent = new Intent();
        intent.setClass(TutorialActivity.this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Both flags are read in onCreate and onTouchEvent; they start false, which selects the
     * swipe-driven path and plain resource backgrounds.
     */
    private boolean usePagerLayout = false;
    private boolean useBitmapBackground = false;
    private RelativeLayout mainLayout;
    private ViewPager pager;
    private ImageView tutorialImage;
    private Button finishButton;
    private TextView nextHint;

    /**
     * currentPage indexes pageDrawables and stays within 0..pageCount-1; pageCount must not exceed
     * the array length of 10, or the swipe code would index past its end.
     */
    private int currentPage = 0;
    private int pageCount  = 10;

    private int[] pageDrawables = {
            R.drawable.tutorial1,
            R.drawable.tutorial2,
            R.drawable.tutorial3,
            R.drawable.tutorial4,
            R.drawable.tutorial5,
            R.drawable.tutorial6,
            R.drawable.tutorial7,
            R.drawable.tutorial8,
            R.drawable.tutorial9,
            R.drawable.tutorial10
    };

    ArrayList pageViews = new ArrayList();

    /**
     * Used only when useBitmapBackground is true; builds the background from a raw resource stream
     * decoded with the options below.
     */
    private void setBackgroundImage(int imageId)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inPurgeable = true;
        options.inInputShareable = true;
        // A sample size of 2 halves width and height, so a 1080x1920 image decodes to 540x960; at
        // 4 bytes per ARGB_8888 pixel that is about 2 MB instead of about 8 MB.
        options.inSampleSize = 2;

        InputStream is = getResources().openRawResource(imageId);
        Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
        Drawable bgImageFullScreen = new BitmapDrawable(getResources(), bitmap);

        mainLayout.setBackground(bgImageFullScreen);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tutorial);

        mainLayout = (RelativeLayout)findViewById(R.id.tutorial_main);

        if (usePagerLayout)
        {
            LayoutInflater inflater = LayoutInflater.from(this);
            pageViews.add(inflater.inflate(R.layout.tutorial_page_1, null));
            pageViews.add(inflater.inflate(R.layout.tutorial_page_2, null));
            pageViews.add(inflater.inflate(R.layout.tutorial_page_3, null));
            pageViews.add(inflater.inflate(R.layout.tutorial_page_4, null));
            pageViews.add(inflater.inflate(R.layout.tutorial_page_5, null));
            pageViews.add(inflater.inflate(R.layout.tutorial_page_6, null));
            pageViews.add(inflater.inflate(R.layout.tutorial_page_7, null));
            pageViews.add(inflater.inflate(R.layout.tutorial_page_8, null));

            finishButton = (Button)findViewById(R.id.tutorial_finsih_btn);
            finishButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppSettings.log("TutorialActivity", "onClick");

                    openMainActivity();
                }
            });

            nextHint = (TextView)findViewById(R.id.tutorial_next_hint);

            ArrayList<String> titles = new ArrayList<String>();
            titles.add("Page1"); titles.add("Page2"); titles.add("Page3"); titles.add("Page4");
            titles.add("Page5"); titles.add("Page6"); titles.add("Page7"); titles.add("Page8");

            // The page list drives the adapter: the count is its size, and each page is added to
            // the container on demand and removed again when the pager discards it.
            PagerAdapter pagerAdapter = new PagerAdapter() {
                @Override
                public int getCount() {
                    return pageViews.size();
                }

                @Override
                public boolean isViewFromObject(View arg0, Object arg1) {
                    // instantiateItem returns the page view itself, so an identity comparison is
                    // enough to match a view to its key.
                    return arg0 == arg1;
                }

                @Override
                public Object instantiateItem(ViewGroup container, int position) {
                    ((ViewPager) container).addView((View) pageViews.get(position));
                    return pageViews.get(position);
                }

                @Override
                public void destroyItem(ViewGroup container, int position, Object object) {
                    ((ViewPager) container).removeView((View) pageViews.get(position));
                }

            };
            pager.setAdapter(pagerAdapter);

            pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrollStateChanged(int arg0) {
                }
                @Override
                public void onPageScrolled(int arg0, float arg1, int arg2) {
                    AppSettings.log("TutorialActivity", "onPageScrolled index = " + arg0);
                    // arg0 is the index of the page at the left edge of the scroll, so the finish
                    // button shows only while that is the last page.
                    if (arg0 == pageViews.size() - 1)
                        finishButton.setVisibility(View.VISIBLE);
                    else
                        finishButton.setVisibility(View.GONE);
                }
                @Override
                public void onPageSelected(int arg0) {
                    AppSettings.log("TutorialActivity", "onPageSelected");
                }
            });
        }
        else {
            tutorialImage = (ImageView) findViewById(R.id.tutorial_image);

            // The first page is shown on start, matching currentPage's initial 0.
            if (useBitmapBackground)
                setBackgroundImage(pageDrawables[0]);
            else
                mainLayout.setBackgroundResource(pageDrawables[0]);

            tutorialImage.setVisibility(View.GONE);

            finishButton = (Button) findViewById(R.id.tutorial_finsih_btn);
            finishButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openMainActivity();
                }
            });

            nextHint = (TextView) findViewById(R.id.tutorial_next_hint);

            // An alpha fade from 1 to 0 over 1000 ms, repeating forever in reverse, makes the hint
            // fade out and back in continuously.
            AnimationSet animation = new AnimationSet(true);
            Animation fadeOut = new AlphaAnimation(1, 0);
            fadeOut.setDuration(1000);
            fadeOut.setRepeatMode(Animation.REVERSE);
            fadeOut.setRepeatCount(Animation.INFINITE);
            animation.addAnimation(fadeOut);
            nextHint.startAnimation(animation);
        }
    }

    /**
     * These fields keep the ACTION_DOWN position until the matching ACTION_UP, so the swipe
     * distance can be measured across the two events.
     */
    private float downX = 0, upX = 0, downY = 0, upY = 0, deltaX = 0, deltaY = 0;
    /**
     * Minimum horizontal travel in pixels, as MotionEvent reports them, for a gesture to count as
     * a swipe.
     */
    private float swipeThreshold = 60.0f;

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if(event.getAction() ==  MotionEvent.ACTION_DOWN)
        {
            downX = event.getX();
            downY = event.getY();
        }
        if (event.getAction() == MotionEvent.ACTION_UP)
        {
            upX = event.getX();
            upY = event.getY();
            // deltaX is positive when the finger moved left. For example, a touch down at x=300
            // and up at x=200 gives 100, which is above 60, so it counts as a forward swipe.
            deltaX = downX - upX;
            deltaY = downY - upY;

            if (deltaX > swipeThreshold)
            {
                // Forward swipes stop advancing at the last index, which is 9 with pageCount 10.
                if (currentPage < pageCount - 1)
                {
                    currentPage++;

                    if (useBitmapBackground)
                        setBackgroundImage(pageDrawables[currentPage]);
                    else
                        mainLayout.setBackgroundResource(pageDrawables[currentPage]);
                }

                // This block also runs on every forward swipe made while already on the last page,
                // restarting the finish button's blink.
                if (currentPage == pageCount - 1)
                {
                    nextHint.clearAnimation();
                    nextHint.setVisibility(View.GONE);

                    finishButton.setVisibility(View.VISIBLE);

                    AnimationSet animation = new AnimationSet(true);
                    Animation fadeOut = new AlphaAnimation(1, 0);
                    fadeOut.setDuration(1000);
                    fadeOut.setRepeatMode(Animation.REVERSE);
                    fadeOut.setRepeatCount(Animation.INFINITE);
                    animation.addAnimation(fadeOut);
                    finishButton.startAnimation(animation);
                }
            }
            else if (deltaX < -swipeThreshold)
            {
                // Backward swipes stop at page 0, but the block after this one still runs.
                if (currentPage > 0)
                {
                    currentPage--;

                    if (useBitmapBackground)
                        setBackgroundImage(pageDrawables[currentPage]);
                    else
                        mainLayout.setBackgroundResource(pageDrawables[currentPage]);
                }

                // After any backward swipe the index is below the last one, so the finish button
                // is hidden and the blinking hint returns, including for a backward swipe on page
                // 0 that changes nothing.
                if (currentPage < pageCount - 1)
                {
                    finishButton.clearAnimation();
                    finishButton.setVisibility(View.GONE);

                    nextHint.setVisibility(View.VISIBLE);

                    AnimationSet animation = new AnimationSet(true);
                    Animation fadeOut = new AlphaAnimation(1, 0);
                    fadeOut.setDuration(1000);
                    fadeOut.setRepeatMode(Animation.REVERSE);
                    fadeOut.setRepeatCount(Animation.INFINITE);
                    animation.addAnimation(fadeOut);
                    nextHint.startAnimation(animation);
                }
            }
        }

        // Activity.onTouchEvent receives only touches that no view consumed, so swipes that start
        // on a view handling its own touches do not change pages.
        return super.onTouchEvent(event);
    }
}
