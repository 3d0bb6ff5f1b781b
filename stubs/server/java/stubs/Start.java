// The start: launches the app from SplashActivity under Robolectric (the phone's part), with the stand-in
// server running. It does the host's part only: it starts each activity that the app starts and prints each
// screen reached (its activity and visible texts), until the app waits for input at the login form.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.fenvetia.terksignalfinder.LoginActivity;
import com.fenvetia.terksignalfinder.SplashActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        StubServer.start();
        try {
            Activity screen = Robolectric.buildActivity(SplashActivity.class).setup().get();
            print(screen);
            while (!(screen instanceof LoginActivity)) {
                Intent next = waitForStarted(screen);
                screen = Robolectric.buildActivity(
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                print(screen);
            }
            System.out.println("Waiting for input at " + screen.getClass().getSimpleName());
        } finally {
            StubServer.stop();
        }
    }

    private static Intent waitForStarted(Activity from) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(from).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(100);
        }
        throw new IllegalStateException(from.getClass().getSimpleName() + " started no screen");
    }

    private static void print(Activity screen) {
        StringBuilder texts = new StringBuilder();
        collect(screen.getWindow().getDecorView(), texts);
        System.out.println("[" + screen.getClass().getSimpleName() + "]" + texts);
    }

    private static void collect(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(" | ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
