/*
 * Drives SmartTVView against a GeofenceService bound through ServiceHost and checks the tracking
 * path end to end. Setup adds one geofence and the event-end alarm. A simulated network fix is
 * turned by the service into a started intent, which the activity posts to a local TestServer and
 * answers with a directions dialog. The alarm's stop intent turns the service off, and a boot
 * broadcast registers the alarm again. Steps of SmartTVView that are not reachable from outside
 * are called by reflection through call, and setUp binds a fresh service before each test.
 */
package com.fenlazo.geofence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.briredex.smarttv.BootBroadcastReceiver;
import com.briredex.smarttv.EventEndBroadcastReceiver;
import com.briredex.smarttv.SmartTVView;
import com.briredex.smarttv.TestServer;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** SmartTVView with a bound GeofenceService. What the event window guards is called directly. */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
    /**
     * Wall-clock trigger time, in epoch milliseconds, that the event-end alarm is expected to
     * carry.
     */
    private static final long DECEMBER_THIRTYFIRST = 1293796800000L;
    private Application app;
    private LocationManager lm;
    private GeofenceService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The bound service is the same instance the activity reaches through bindService, so the
        // tests can inspect its geofences and enabled state directly.
        service = ServiceHost.bind(app);
    }

    /**
     * Chooses the method signature from the argument count: no arguments looks up a no-parameter
     * method, and any arguments look up a method taking exactly one Bundle. A call with more than
     * one argument therefore fails the lookup.
     */
    private static void call(SmartTVView activity, String name, Object... args) throws Exception {
        Method method = SmartTVView.class.getDeclaredMethod(name,
                args.length == 0 ? new Class<?>[0] : new Class<?>[] { Bundle.class });
        // Lets the lookup reach methods that are not public; exceptions they throw come back
        // wrapped by invoke.
        method.setAccessible(true);
        method.invoke(activity, args);
    }

    /**
     * setup() runs the full activity lifecycle first, then the two tracking steps are invoked
     * directly so the tests do not depend on the event window.
     */
    private ActivityController<SmartTVView> trackingSetUp() throws Exception {
        ActivityController<SmartTVView> controller = Robolectric.buildActivity(SmartTVView.class).setup();
        call(controller.get(), "doAddGeofence");
        call(controller.get(), "registerEventEndAlarm");
        return controller;
    }

    /**
     * Expects an RTC alarm, which runs on wall-clock time and does not wake the device, at the
     * fixed end time, whose PendingIntent targets EventEndBroadcastReceiver.
     */
    private void assertEventEndAlarm() {
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ScheduledAlarm end = shadowOf(am).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, end.type);
        assertEquals(DECEMBER_THIRTYFIRST, end.triggerAtTime);
        assertEquals(EventEndBroadcastReceiver.class.getName(),
                shadowOf(end.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void trackingSetUpLeavesOneGeofenceAndTheEventEndAlarm() throws Exception {
        SmartTVView activity = trackingSetUp().get();
        // A second doAddGeofence after setup must not leave a duplicate: the count below still has
        // to be one.
        call(activity, "doAddGeofence");
        assertEquals(1, service.getAllGeofences().size());
        Geofence geofence = service.getAllGeofences().get(0);
        CircularGeofenceSpec spec = (CircularGeofenceSpec) geofence.getSpec();
        assertEquals(GeofenceServiceTest.LAT, spec.getLatitude(), 0);
        assertEquals(GeofenceServiceTest.LON, spec.getLongitude(), 0);
        assertEquals(500f, spec.getRadius(), 0);
        assertEquals(Geofence.CROSSING_TYPE_ENTER, spec.getCrossingTypes());
        assertEquals(SmartTVView.GEOFENCE_FIRED, geofence.getAction());
        assertEquals(SmartTVView.class.getName(), geofence.getComponent().getClassName());
        assertTrue(service.isEnabled());
        // Tracking is live only if the service registered a PendingIntent for network-provider
        // updates.
        assertFalse(shadowOf(lm).getLocationUpdatePendingIntents(LocationManager.NETWORK_PROVIDER).isEmpty());

        assertEventEndAlarm();
    }

    @Test
    public void geofenceFiredPostsTheVisitorAndOffersDirections() throws Exception {
        // Later read back as the uniqueID field of the trigger post.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("uniqueID", "u-9").commit();
        // Sets a last known location that differs from the fix below. The post must carry these
        // coordinates, 40.7502 and -73.9934, and not the geofence centre.
        ServiceHost.knownLocation(app, 40.7502, -73.9934);
        SmartTVView activity = trackingSetUp().get();
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(GeofenceServiceTest.LAT);
        fix.setLongitude(GeofenceServiceTest.LON);
        // The shadow LocationManager fires the registered PendingIntent, which queues a service
        // start. deliver then feeds that start to onStart, and the service starts the activity
        // intent taken next.
        shadowOf(lm).simulateLocation(fix);
        ServiceHost.deliver(app, service);
        Intent fired = shadowOf(app).getNextStartedActivity();

        Map<String, String> post;
        try (TestServer server = new TestServer()) {
            // With the server holding its answer, answered() staying false after geofenceFired
            // returns shows the post did not block the calling thread.
            server.hold();
            call(activity, "geofenceFired", fired.getExtras());
            assertFalse("the post held up the main thread", server.answered());
            server.release();
            post = server.nextPost();
        }
        assertEquals("/TriggerHandler.ashx", post.get("path"));
        assertEquals("u-9", post.get("uniqueID"));
        assertEquals("40.7502", post.get("latitude"));
        assertEquals("-73.9934", post.get("longitude"));
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("You're really close to the smart TV interactive event!  Would you like directions?",
                shadowOf(offer).getMessage().toString());
        // The positive button only posts its work, so the main looper must be idled before the
        // directions intent appears.
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent directions = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, directions.getAction());
        assertTrue(directions.getDataString().contains("daddr=40.75037808986,-73.9932847023"));
    }

    @Test
    public void geofenceFiredWithoutAKnownLocationOffersDirectionsOnly() throws Exception {
        // Runs AsyncTasks inline on the calling thread, so any post would already have reached the
        // server when nothingPosted is checked.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        SmartTVView activity = trackingSetUp().get();
        // Extras are built by hand instead of coming from a simulated fix, and no last known
        // location is set.
        Bundle extras = new Bundle();
        extras.putParcelable(Geofence.EXTRA_GEOFENCE, service.getAllGeofences().get(0));
        extras.putParcelable(BorderEvent.EXTRA_BORDER_EVENT,
                new BorderEvent(GeofenceServiceTest.LAT, GeofenceServiceTest.LON, 10, new Date(), Geofence.CROSSING_TYPE_ENTER, false));
        try (TestServer server = new TestServer()) {
            call(activity, "geofenceFired", extras);
            assertTrue(server.nothingPosted());
        }
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("You're really close"));
    }

    @Test
    public void eventEndAlarmStopsTracking() throws Exception {
        ActivityController<SmartTVView> running = trackingSetUp();
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // peek leaves the alarm scheduled while firing it. The receiver's startActivity needs the
        // idle looper below to be recorded.
        shadowOf(am).fireAlarm(shadowOf(am).peekNextScheduledAlarm());
        ShadowLooper.idleMainLooper();
        Intent stop = shadowOf(app).getNextStartedActivity();
        assertEquals(SmartTVView.STOP_TRACKING, stop.getAction());
        assertEquals(SmartTVView.class.getName(), stop.getComponent().getClassName());

        // A fresh activity built from the stop intent must turn the service off and finish itself.
        SmartTVView started = Robolectric.buildActivity(SmartTVView.class, stop).setup().get();
        assertFalse(service.isEnabled());
        assertTrue(started.isFinishing());

        // Re-enabling and sending the same intent to the already running activity checks that the
        // new-intent path also turns tracking off.
        service.enable();
        running.newIntent(stop);
        assertFalse(service.isEnabled());
    }

    @Test
    public void bootRegistersTheEventEndAlarmAgain() {
        // First checks that the manifest declares BootBroadcastReceiver for this action, since the
        // receiver is otherwise never reached on a device.
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        boolean registered = app.getPackageManager().queryBroadcastReceivers(boot, 0).stream()
                .anyMatch(r -> BootBroadcastReceiver.class.getName().equals(r.activityInfo.name));
        assertTrue(registered);

        new BootBroadcastReceiver().onReceive(app, boot);
        Intent start = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_BOOT_COMPLETED, start.getAction());
        assertEquals(SmartTVView.class.getName(),
                start.resolveActivity(app.getPackageManager()).getClassName());

        // Only create() is run. Registering the alarm and finishing must both already happen
        // there.
        SmartTVView started = Robolectric.buildActivity(SmartTVView.class, start).create().get();
        assertEventEndAlarm();
        assertTrue(started.isFinishing());
    }
}
