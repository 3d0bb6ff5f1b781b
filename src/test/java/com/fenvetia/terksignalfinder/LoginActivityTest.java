package com.fenvetia.terksignalfinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private LoginActivity login;

    @Before
    public void startServer() {
        StubServer.start();
        StubServer.clearReceived();
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    @After
    public void stopServer() {
        StubServer.stop();
    }

    private void logIn(String email, String model) {
        ((EditText) login.findViewById(R.id.loginMail)).setText(email);
        ((EditText) login.findViewById(R.id.loginModel)).setText(model);
        login.findViewById(R.id.loginBtn).performClick();
    }

    /** The login dialog's message once it shows one (it shows progress while the list downloads). */
    private String message() throws InterruptedException {
        Flow.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.confirm_ll).isShown());
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString();
    }

    @Test
    public void listedModelPostsTheSubscriptionSavesTheLoginAndOpensTheTutorial() throws Exception {
        logIn("jo.doe@mail.example.com", "ant-100x"); // longer than a listed model and starting with it

        assertEquals(TutorialActivity.class, Flow.started(login));
        JSONObject posted = new JSONObject(StubServer.received("https://api.example/prod/subsid").get(0));
        assertEquals("jo.doe@mail.example.com", posted.getString("email"));
        assertEquals("ANT-100X", posted.getString("model"));
        assertEquals("Android 1.0", posted.getString("ver"));
        SharedPreferences prefs = login.getSharedPreferences("RCA_SHARED_DATA", 0);
        assertEquals("ant-100x", prefs.getString("rca_model", ""));

        LoginActivity next = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(PrepareActivity.class, Flow.started(next));
    }

    @Test
    public void formErrorsEachGiveTheirDialog() throws Exception {
        logIn("", "ANT-100");
        assertEquals(login.getString(R.string.loginErrorMailEmpty), message());
        logIn("jo@doe", "ANT-100");
        assertEquals(login.getString(R.string.loginErrorMailFormat), message());
        logIn("jo@doe.com", "");
        assertEquals(login.getString(R.string.loginErrorModelEmpty), message());
        assertTrue(StubServer.received("https://files.example/models/models.txt").isEmpty());
    }

    @Test
    public void unknownModelGivesTheMismatchDialog() throws Exception {
        logIn("jo@doe.com", "ANT"); // a prefix of listed models is not a model
        assertEquals(login.getString(R.string.loginErrorModelDismatch), message());
        assertTrue(StubServer.received("https://api.example/prod/subsid").isEmpty());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void unreachableModelListGivesTheNoDataDialog() throws Exception {
        StubServer.stop();
        logIn("jo@doe.com", "ANT-100");
        assertEquals(login.getString(R.string.loginErrorModelNoData), message());
    }
}
