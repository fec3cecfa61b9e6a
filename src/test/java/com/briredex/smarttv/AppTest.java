/*
 * Robolectric tests of the app's screens: the launcher splash handing over to SmartTVView, the
 * main screen's layout switching on the stored "registered" flag, and the buttons that open web
 * pages, directions and sharing sites. Activities are built in-process and nothing is really
 * launched. Each click's result is read back as the next started intent from the activity's
 * shadow. ServiceHost.bind runs before every test, ahead of any activity.
 */
package com.briredex.smarttv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.fenlazo.geofence.ServiceHost;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ServiceHost.bind(app);
    }

    /**
     * Builds a fresh main screen through create, start and resume on each call, so it reflects
     * whatever preferences are stored at that moment.
     */
    private SmartTVView mainScreen() {
        return Robolectric.buildActivity(SmartTVView.class).setup().get();
    }

    /**
     * Each call pops one intent from the shadow's queue, so a loop over buttons sees only the
     * intent its own click started; null means the click started nothing.
     */
    private Intent clickAndGetStarted(SmartTVView activity, int buttonId) {
        activity.findViewById(buttonId).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Waits for the splash screens' timer threads to end. */
    private static void joinSplashThreads() throws InterruptedException {
        // Joins, for up to 5 s each, every live thread whose class is declared inside
        // SplashActivity, so any late timer work has run before the test checks what it started.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getEnclosingClass() == SplashActivity.class) thread.join(5000);
        }
    }

    @Test
    public void launcherShowsSplashThenOpensMainScreen() throws Exception {
        Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> uncaught = new CopyOnWriteArrayList<>();
        // Uncaught exceptions on background threads would not fail the test by themselves, so they
        // are collected here and must form an empty list at the end.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        Intent next = null;
        // Polls every 100 ms, up to 50 times (5 s), for the splash timer to start the next screen.
        for (int i = 0; i < 50 && next == null; i++) {
            Thread.sleep(100);
            next = shadowOf(splash).getNextStartedActivity();
        }
        assertEquals(SmartTVView.class.getName(), next.getComponent().getClassName());

        SplashActivity touched = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        touched.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        Intent byTouch = shadowOf(touched).getNextStartedActivity();
        // Resolved through the package manager so the check holds however the started intent names
        // its target.
        assertEquals(SmartTVView.class.getName(),
                app.getPackageManager().resolveActivity(byTouch, 0).activityInfo.name);
        assertTrue(touched.isFinishing());
        joinSplashThreads();
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
        // Once the touched splash has finished and its timer threads have ended, no second start
        // of the main screen may follow.
        assertNull("the timer opened the main screen again", shadowOf(touched).getNextStartedActivity());
        assertEquals(List.of(), uncaught);
    }

    @Test
    public void mainScreenFollowsRegistration() {
        SmartTVView unregistered = mainScreen();
        assertEquals(View.VISIBLE, unregistered.findViewById(R.id.setupButton).getVisibility());
        assertEquals(View.INVISIBLE, unregistered.findViewById(R.id.setupButton1).getVisibility());
        // Without registration the sign-up button shows, setupButton1 keeps its space while
        // hidden, and the here row takes no space at all.
        assertEquals(View.GONE, unregistered.findViewById(R.id.hereTableRow).getVisibility());
        assertTrue(((TextView) unregistered.findViewById(R.id.personalized_text))
                .getText().toString().contains("Penn Station Rotunda"));

        // commit writes synchronously, so the next screen built below already sees the flag.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("registered", true).commit();
        SmartTVView registered = mainScreen();
        assertEquals(View.GONE, registered.findViewById(R.id.topText).getVisibility());
        assertEquals(View.GONE, registered.findViewById(R.id.personalized_text).getVisibility());
        assertEquals(View.GONE, registered.findViewById(R.id.setupButton).getVisibility());
        assertEquals(View.VISIBLE, registered.findViewById(R.id.hereTableRow).getVisibility());
    }

    @Test
    public void eventAndProductPagesLoadTheirAssets() throws Exception {
        SmartTVView activity = mainScreen();
        int[] buttons = { R.id.event_button, R.id.product_button };
        String[] pages = { "eventDetails.html", "productDetails.html" };
        for (int i = 0; i < buttons.length; i++) {
            Intent web = clickAndGetStarted(activity, buttons[i]);
            assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
            WebActivity page = Robolectric.buildActivity(WebActivity.class, web).setup().get();
            WebView wv = (WebView) page.findViewById(R.id.wv);
            assertEquals("file:///android_asset/" + pages[i], shadowOf(wv).getLastLoadedUrl());
            // Opening the asset proves the page file exists; it throws IOException if the file is
            // missing.
            app.getAssets().open(pages[i]).close();
        }
        // With an html extra the page loads the given markup as data instead of an asset URL.
        Intent withHtml = new Intent(app, WebActivity.class).putExtra("html", "<p>hi</p>");
        WebActivity page = Robolectric.buildActivity(WebActivity.class, withHtml).setup().get();
        assertEquals("<p>hi</p>", shadowOf((WebView) page.findViewById(R.id.wv)).getLastLoadData().data);
    }

    @Test
    public void directionsLeadToPennStationFromTheLastLocation() {
        SmartTVView activity = mainScreen();
        Intent first = clickAndGetStarted(activity, R.id.directions_button);
        assertEquals(Intent.ACTION_VIEW, first.getAction());
        // The destination is the fixed point that GeofenceServiceTest also uses as the geofence
        // centre; no start address is sent while no location is known.
        assertEquals("40.75037808986,-73.9932847023", first.getData().getQueryParameter("daddr"));
        assertNull(first.getData().getQueryParameter("saddr"));

        Location here = new Location("network");
        here.setLatitude(40.7);
        here.setLongitude(-74.0);
        // Calling onLocationChanged directly records the fix; the next directions intent then
        // sends it as "latitude,longitude", here 40.7 and -74.0.
        activity.onLocationChanged(here);
        Intent second = clickAndGetStarted(activity, R.id.directions_button);
        assertEquals("40.7,-74.0", second.getData().getQueryParameter("saddr"));
    }

    @Test
    public void shareButtonsOpenTheirSites() {
        SmartTVView activity = mainScreen();
        int[] buttons = { R.id.facebook_button, R.id.youtube_button, R.id.twitter_button };
        String[] hosts = { "m.facebook.com", "m.youtube.com", "twitter.com" };
        for (int i = 0; i < buttons.length; i++) {
            Intent view = clickAndGetStarted(activity, buttons[i]);
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertNotNull(view.getData());
            assertEquals(hosts[i], view.getData().getHost());
        }
    }
}
