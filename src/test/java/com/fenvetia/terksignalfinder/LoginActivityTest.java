/*
 * Robolectric tests of the login screen. Each test types an email and a model into the form,
 * clicks the login button, then checks three things: the message the login dialog ends on, the
 * requests StubServer recorded, and which screen starts next. Before each test the server is
 * started and its request log cleared, and a new activity is built, so every test begins with an
 * empty log. The after hook stops the server and resets the static prefix-matching switch. Results
 * come from background work, so they are awaited through Flow rather than read at once.
 */
package com.fenvetia.terksignalfinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import config.AppSettings;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * Built in the before hook, after the server is started and its log cleared, so the tests
     * always see a new activity.
     */
    private LoginActivity login;

    @Before
    public void startServer() {
        StubServer.start();
        // Some tests assert that an endpoint got no request, so requests left over from an earlier
        // test would break them.
        StubServer.clearReceived();
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    @After
    public void stopServer() {
        StubServer.stop();
        // matchModelPrefix is a static switch that one test turns on; resetting it keeps that test
        // from changing how later tests match models.
        AppSettings.matchModelPrefix = false;
    }

    /**
     * Only fills the form and clicks. The outcome arrives later, as a dialog or a started screen,
     * so callers follow with message() or Flow.started.
     */
    private void logIn(String email, String model) {
        ((EditText) login.findViewById(R.id.loginMail)).setText(email);
        ((EditText) login.findViewById(R.id.loginModel)).setText(model);
        login.findViewById(R.id.loginBtn).performClick();
    }

    /** The login dialog's message once it shows one (it shows progress while the list downloads). */
    private String message() throws InterruptedException {
        // Waiting until the confirm row is shown means the progress text is never read by mistake.
        Flow.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.confirm_ll).isShown());
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString();
    }

    @Test
    public void listedModelPostsTheSubscriptionSavesTheLoginAndOpensTheTutorial() throws Exception {
        logIn("jo.doe@mail.example.com", "ant-100x"); // longer than a listed model and starting with it

        assertEquals(TutorialActivity.class, Flow.started(login));
        JSONObject posted = new JSONObject(StubServer.received("https://api.example/prod/subsid").get(0));
        assertEquals("jo.doe@mail.example.com", posted.getString("email"));
        // The posted model is expected in upper case, while the saved preference below keeps the
        // case as typed.
        assertEquals("ANT-100X", posted.getString("model"));
        assertEquals("Android 1.0", posted.getString("ver"));
        // This file name and key are what a second launch reads back, as the lines below check.
        SharedPreferences prefs = login.getSharedPreferences("RCA_SHARED_DATA", 0);
        assertEquals("ant-100x", prefs.getString("rca_model", ""));

        // With the login saved, a new launch goes straight to PrepareActivity instead of showing
        // the form.
        LoginActivity next = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(PrepareActivity.class, Flow.started(next));
    }

    @Test
    public void formErrorsEachGiveTheirDialog() throws Exception {
        // All three errors are checked on one activity in order. Each click leaves a newer dialog,
        // which message() reads as the latest.
        logIn("", "ANT-100");
        assertEquals(login.getString(R.string.loginErrorMailEmpty), message());
        logIn("jo@doe", "ANT-100");
        assertEquals(login.getString(R.string.loginErrorMailFormat), message());
        logIn("jo@doe.com", "");
        assertEquals(login.getString(R.string.loginErrorModelEmpty), message());
        // Every case fails validation before the model list is fetched, so no list request is
        // recorded.
        assertTrue(StubServer.received("https://files.example/models/models.txt").isEmpty());
    }

    @Test
    public void unknownModelGivesTheMismatchDialog() throws Exception {
        logIn("jo@doe.com", "ANT"); // a prefix of listed models is not a model
        assertEquals(login.getString(R.string.loginErrorModelDismatch), message());
        // A mismatch must stop before the subscription post, and no next screen may start.
        assertTrue(StubServer.received("https://api.example/prod/subsid").isEmpty());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void unreachableModelListGivesTheNoDataDialog() throws Exception {
        // With the server stopped before the click, the model list download fails, which gives the
        // no-data message.
        StubServer.stop();
        logIn("jo@doe.com", "ANT-100");
        assertEquals(login.getString(R.string.loginErrorModelNoData), message());
    }

    @Test
    public void failedSubscriptionPostClosesTheProgressDialog() throws Exception {
        logIn("jo@doe.com", "ANT-100");
        // The first idle runs the dialog's own posted work. The loop then sleeps while the looper
        // has nothing queued, so it ends as soon as the downloaded list is posted back.
        shadowOf(Looper.getMainLooper()).idle(); // the progress dialog's own work
        while (shadowOf(Looper.getMainLooper()).isIdle()) { // until the downloaded list is handed over
            Thread.sleep(20);
        }
        // The server is stopped after the list has arrived but before the hand-over runs, so only
        // the subscription post that follows fails.
        StubServer.stop();
        // waitFor idles the looper, which runs the hand-over and its failing post; the dialog must
        // then close.
        Flow.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(StubServer.received("https://api.example/prod/subsid").isEmpty());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void prefixMatchingComparesTheFirstFourCharactersAndPassesShortListEntries() throws Exception {
        // The rule under test is the one the test name states.
        AppSettings.matchModelPrefix = true;
        logIn("jo@doe.com", "hdtv-999");
        assertEquals(TutorialActivity.class, Flow.started(login));
    }

    @Test
    public void emailFormatTakesPlusHyphensOneLetterNamesAndLongTopLevelDomains() {
        // Accepted cases: a one-letter local part, a plus sign, a hyphenated domain and a long
        // top-level domain.
        for (String email : new String[] {"j@doe.com", "jo+tv@mail.example.com", "jo@my-mail.info", "jo.doe@mail.museum"}) {
            assertTrue(email, LoginActivity.isValidEmail(email));
        }
        // Rejected cases: a domain without a dot, a space in the local part, an empty local part
        // and a digit in the top-level domain.
        for (String email : new String[] {"jo@doe", "jo doe@mail.com", "@mail.com", "jo@mail.c0m"}) {
            assertFalse(email, LoginActivity.isValidEmail(email));
        }
    }

    @Test
    public void opensOnADeviceWithoutAMobileRadio() {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Removing the mobile network info stands for a device with no mobile radio. The activity
        // must still build and show its login button.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        LoginActivity tablet = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(tablet.findViewById(R.id.loginBtn).isShown());
    }
}
