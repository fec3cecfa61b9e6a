package com.briredex.smarttv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import com.fenlazo.geofence.ServiceHost;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        ServiceHost.bind(app);
    }

    /**
     * The start intent may be null; the refused-case tests build SetupActivity without one.
     */
    private SetupActivity fillIn(Intent start, String name, String email) {
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class, start).setup().get();
        ((EditText) setup.findViewById(R.id.nameText)).setText(name);
        ((EditText) setup.findViewById(R.id.emailText)).setText(email);
        return setup;
    }

    /**
     * Idling the main looper runs work the click posted, so a dialog it shows is on screen before
     * the latest one is read.
     */
    private AlertDialog enter(SetupActivity setup) {
        setup.findViewById(R.id.enterButton).performClick();
        ShadowLooper.idleMainLooper();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private int toggleImage(SetupActivity setup, int id) {
        return shadowOf(((ImageButton) setup.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void registrationPostsAndSwitchesTheMainScreen() throws Exception {
        SmartTVView main = Robolectric.buildActivity(SmartTVView.class).setup().get();
        main.findViewById(R.id.setupButton).performClick();
        Intent setupIntent = shadowOf(main).getNextStartedActivity();
        SetupActivity setup = fillIn(setupIntent, "Ann Lee", "ann@example.com");
        assertEquals(R.drawable.no_toggle, toggleImage(setup, R.id.sportsButton));
        // Music is clicked twice, so it ends off, while sports and food, clicked once each, end
        // on.
        for (int id : new int[] { R.id.sportsButton, R.id.foodButton, R.id.musicButton, R.id.musicButton }) {
            setup.findViewById(id).performClick();
        }
        assertEquals(R.drawable.yes_toggle, toggleImage(setup, R.id.sportsButton));
        assertEquals(R.drawable.no_toggle, toggleImage(setup, R.id.musicButton));
        assertEquals("Ann Lee", prefs.getString("First Name & Last Initial", ""));
        assertEquals("ann@example.com", prefs.getString("Email", ""));
        assertTrue(prefs.getBoolean("Sports", false));
        assertTrue(prefs.getBoolean("Food", false));
        assertFalse(prefs.getBoolean("Music", true));

        Map<String, String> post;
        // The server only lives for the click; nextPost waits up to 5 s for the form and gives
        // null if none arrives.
        try (TestServer server = new TestServer()) {
            setup.findViewById(R.id.enterButton).performClick();
            post = server.nextPost();
        }
        assertEquals("/Register.ashx", post.get("path"));
        assertEquals("https", post.get("scheme"));
        // The entered name is split into a first name and the initial of the surname.
        assertEquals("Ann", post.get("firstName"));
        assertEquals("L", post.get("lastInitial"));
        assertEquals("ann@example.com", post.get("emailAddress"));
        String[] likes = { "likesSports", "likesComedies", "likesMovies", "likesMusic", "likesTV", "likesFood" };
        // Interests go as "1" or "0" in this order, and only sports and food were chosen; each key
        // is passed as the failure message.
        String[] expected = { "1", "0", "0", "0", "0", "1" };
        for (int i = 0; i < likes.length; i++) {
            assertEquals(likes[i], expected[i], post.get(likes[i]));
        }
        assertTrue(post.containsKey("deviceID"));
        // The stored id is the uniqueID in TestServer's default answer body.
        assertEquals("u-1", prefs.getString("uniqueID", ""));
        assertTrue(prefs.getBoolean("registered", false));

        Intent doneIntent = shadowOf(setup).getNextStartedActivity();
        assertEquals(AllDoneActivity.class.getName(), doneIntent.getComponent().getClassName());
        AllDoneActivity done = Robolectric.buildActivity(AllDoneActivity.class, doneIntent).setup().get();
        done.findViewById(R.id.moreButton).performClick();
        // The more button ends AllDoneActivity with RESULT_OK; the result is then handed back by
        // hand, first to setup, which passes it on and finishes, then to the main screen, which
        // switches to the registered layout.
        assertEquals(Activity.RESULT_OK, shadowOf(done).getResultCode());
        assertTrue(done.isFinishing());
        shadowOf(setup).receiveResult(doneIntent, Activity.RESULT_OK, null);
        assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());
        assertTrue(setup.isFinishing());
        shadowOf(main).receiveResult(setupIntent, Activity.RESULT_OK, null);
        assertEquals(View.GONE, main.findViewById(R.id.topText).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.personalized_text).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.setupButton).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.setupButton1).getVisibility());
    }

    @Test
    public void refusedRegistrationsStoreNothing() throws Exception {
        // One server spans every refused case, so the nothingPosted check covers all the
        // validation failures above it.
        try (TestServer server = new TestServer()) {
            // An email missing its @, or missing a dot after it, is refused before anything is
            // sent.
            for (String email : new String[] { "ann.example.com", "ann@example" }) {
                assertEquals("Invalid Email", shadowOf(enter(fillIn(null, "Ann Lee", email))).getTitle());
            }
            assertEquals("Name required", shadowOf(enter(fillIn(null, "", "ann@example.com"))).getTitle());
            assertTrue(server.nothingPosted());

            // A 500 status fails even with a full body, and a 200 answer without uniqueID fails
            // too; the last attempt, made after the server is closed, fails on the connection.
            server.answer(500, "{\"method\":\"Register\",\"success\":\"true\",\"uniqueID\":\"u-1\"}");
            assertRegistrationFails();
            server.answer(200, "{\"method\":\"Register\",\"success\":\"true\"}");
            assertRegistrationFails();
        }
        assertRegistrationFails();
    }

    /**
     * Each failed attempt must leave no uniqueID and no registered flag behind, and the dialog's
     * neutral button finishes the setup screen.
     */
    private void assertRegistrationFails() {
        SetupActivity setup = fillIn(null, "Ann Lee", "ann@example.com");
        AlertDialog failed = enter(setup);
        assertEquals("Registration failed", shadowOf(failed).getTitle());
        assertFalse(prefs.contains("uniqueID"));
        assertFalse(prefs.getBoolean("registered", false));
        failed.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(setup.isFinishing());
    }

    @Test
    public void privacyButtonOpensThePolicy() {
        // Built without a start intent; the privacy button sends a view intent for the policy
        // page.
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
        setup.findViewById(R.id.setup_privacy_button).performClick();
        Intent view = shadowOf(setup).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://www.sponsor.example/privacy/privacy.htm", view.getDataString());
    }

    @Test
    public void imHerePostsTheVisitorAndLocation() throws Exception {
        // Stored as already registered with id u-7, so the screen shows the here row and posts
        // under that id.
        prefs.edit().putBoolean("registered", true).putString("uniqueID", "u-7").commit();
        SmartTVView main = Robolectric.buildActivity(SmartTVView.class).setup().get();
        try (TestServer server = new TestServer()) {
            main.triggerUser();
            assertTrue("posted with no location known", server.nothingPosted());
        }
        ServiceHost.knownLocation(app, 40.7504, -73.9933);

        main.findViewById(R.id.here_button).performClick();
        // The here button first asks for confirmation; only its positive button sends the trigger.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you in the Penn Station Rotunda?", shadowOf(ask).getMessage().toString());
        try (TestServer server = new TestServer()) {
            ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // The click's queued work is run by idling the main looper before the form is awaited.
            ShadowLooper.idleMainLooper();
            Map<String, String> post = server.nextPost();
            assertEquals("/TriggerHandler.ashx", post.get("path"));
            assertEquals("u-7", post.get("uniqueID"));
            assertEquals("40.7504", post.get("latitude"));
            assertEquals("-73.9933", post.get("longitude"));
        }
    }
}
