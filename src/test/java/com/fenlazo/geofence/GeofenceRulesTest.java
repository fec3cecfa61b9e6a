/*
 * Checks the geofence rules directly, with no service running. It covers how CircularGeofenceSpec
 * classes a fix against its radius and accuracy, which BorderEvent Geofence.eventForLocation
 * derives from a change of state, how MutableGeofence consumes events and filters repeated
 * locates, and that a Geofence survives a parcel round trip. Every fix lies due north of (0, 0),
 * so its distance from each circle's centre is set in metres through GeofenceServiceTest.METRE.
 */
package com.fenlazo.geofence;

import static com.fenlazo.geofence.Geofence.CROSSING_TYPE_ENTER;
import static com.fenlazo.geofence.Geofence.CROSSING_TYPE_EXIT;
import static com.fenlazo.geofence.Geofence.CROSSING_TYPE_ON_BORDER;
import static com.fenlazo.geofence.Geofence.LOCATION_STATE_INSIDE_SPEC;
import static com.fenlazo.geofence.Geofence.LOCATION_STATE_OUTSIDE_SPEC;
import static com.fenlazo.geofence.Geofence.LOCATION_STATE_UNKNOWN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.os.Parcel;

import com.briredex.smarttv.SmartTVView;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GeofenceRulesTest {
    private static final ComponentName TARGET = new ComponentName("com.briredex.smarttv", SmartTVView.class.getName());

    /** A fix about metresNorth north of (0, 0). */
    private static Location north(double metresNorth, float accuracy) {
        Location fix = new Location("network");
        // Only the latitude moves, at about 1/111000 degree per metre; every fix carries the same
        // time of 5000.
        fix.setLatitude(metresNorth * GeofenceServiceTest.METRE);
        fix.setLongitude(0);
        fix.setAccuracy(accuracy);
        fix.setTime(5000);
        return fix;
    }

    private static CircularGeofenceSpec circle(float radius) {
        return new CircularGeofenceSpec(0, 0, radius, CROSSING_TYPE_ENTER);
    }

    private static Geofence fence(int state) {
        // Id 1, a 100 m circle, no last event, and action "A" aimed at SmartTVView.
        return new Geofence(1, circle(100), null, state, "A", TARGET);
    }

    private static BorderEvent event(int crossingType) {
        return new BorderEvent(1, 2, 3, new Date(4), crossingType, false);
    }

    @Test
    public void leavingUsesTheRadiusWidenedByTenPercentOrFiftyMetres() {
        CircularGeofenceSpec small = circle(100);
        // For 100 m, 10% is only 10 m, so the 50 m widening wins: a fix that was inside stays
        // inside up to 150 m, so 140 m is still inside and 160 m is out.
        assertEquals(LOCATION_STATE_INSIDE_SPEC, small.locationStateForLocation(north(140, 0), LOCATION_STATE_INSIDE_SPEC));
        assertEquals(LOCATION_STATE_OUTSIDE_SPEC, small.locationStateForLocation(north(160, 0), LOCATION_STATE_INSIDE_SPEC));
        // The widened radius applies only when leaving; from outside or unknown, the same 140 m
        // counts as outside.
        assertEquals(LOCATION_STATE_OUTSIDE_SPEC, small.locationStateForLocation(north(140, 0), LOCATION_STATE_OUTSIDE_SPEC));
        assertEquals(LOCATION_STATE_OUTSIDE_SPEC, small.locationStateForLocation(north(140, 0), LOCATION_STATE_UNKNOWN));
        CircularGeofenceSpec large = circle(1000);
        // For 1000 m, 10% is 100 m, more than 50 m, so the exit radius is 1100 m: 1090 stays
        // inside and 1110 leaves.
        assertEquals(LOCATION_STATE_INSIDE_SPEC, large.locationStateForLocation(north(1090, 0), LOCATION_STATE_INSIDE_SPEC));
        assertEquals(LOCATION_STATE_OUTSIDE_SPEC, large.locationStateForLocation(north(1110, 0), LOCATION_STATE_INSIDE_SPEC));
    }

    @Test
    public void accuracyAcrossTheBorderIsUnknownAndTheBorderItselfIsOutside() {
        CircularGeofenceSpec spec = circle(100);
        // At 90 m, 20 m of error spans 70 to 110 m and crosses the 100 m border, giving unknown; 5
        // m of error spans 85 to 95 m, wholly inside.
        assertEquals(LOCATION_STATE_UNKNOWN, spec.locationStateForLocation(north(90, 20), LOCATION_STATE_OUTSIDE_SPEC));
        assertEquals(LOCATION_STATE_INSIDE_SPEC, spec.locationStateForLocation(north(90, 5), LOCATION_STATE_OUTSIDE_SPEC));
        Location onBorder = north(90, 0);
        float[] distance = new float[1];
        Location.distanceBetween(onBorder.getLatitude(), 0, 0, 0, distance);
        // The radius is set to the exact computed distance rather than METRE's approximation, so
        // the fix sits on the border, which counts as outside.
        assertEquals(LOCATION_STATE_OUTSIDE_SPEC, circle(distance[0]).locationStateForLocation(onBorder, LOCATION_STATE_UNKNOWN));
    }

    @Test
    public void eventForLocationReportsOnlyChanges() {
        // From unknown, the first state found is reported as an entry marked as the initial state.
        BorderEvent first = fence(LOCATION_STATE_UNKNOWN).eventForLocation(north(50, 10), false);
        assertEquals(CROSSING_TYPE_ENTER, first.getCrossingType());
        assertTrue(first.isInitialState());
        assertNull(fence(LOCATION_STATE_INSIDE_SPEC).eventForLocation(north(50, 10), false));
        BorderEvent left = fence(LOCATION_STATE_INSIDE_SPEC).eventForLocation(north(300, 10), false);
        assertEquals(CROSSING_TYPE_EXIT, left.getCrossingType());
        assertFalse(left.isInitialState());
        // 95 m with 100 m of error straddles the border, unless a high-trust fix under 129 m counts as exact.
        assertEquals(CROSSING_TYPE_ON_BORDER, fence(LOCATION_STATE_OUTSIDE_SPEC).eventForLocation(north(95, 100), false).getCrossingType());
        BorderEvent trusted = fence(LOCATION_STATE_OUTSIDE_SPEC).eventForLocation(north(95, 100), true);
        assertEquals(CROSSING_TYPE_ENTER, trusted.getCrossingType());
        assertEquals(100f, trusted.getAccuracy(), 0);
        assertEquals(CROSSING_TYPE_ON_BORDER, fence(LOCATION_STATE_OUTSIDE_SPEC).eventForLocation(north(95, 129), true).getCrossingType());
    }

    @Test
    public void consumeEventChangesStateAndFiresOnlyTheCrossingsListenedTo() {
        Application app = RuntimeEnvironment.getApplication();
        MutableGeofence mg = new MutableGeofence(1, circle(100), null, LOCATION_STATE_UNKNOWN, 0, "A", TARGET);
        // A null event and an on-border event are both refused and leave the state unknown.
        assertFalse(mg.consumeEvent(app, null));
        assertFalse(mg.consumeEvent(app, event(CROSSING_TYPE_ON_BORDER)));
        assertEquals(LOCATION_STATE_UNKNOWN, mg.getCurrentState());
        // An exit is taken and moves the state outside, but it is not kept as the last event and
        // starts nothing, since the spec listens for entries only.
        assertTrue(mg.consumeEvent(app, event(CROSSING_TYPE_EXIT)));
        assertEquals(LOCATION_STATE_OUTSIDE_SPEC, mg.getCurrentState());
        assertNull(mg.getLastBorderEvent());
        assertNull(shadowOf(app).getNextStartedActivity());

        BorderEvent enter = event(CROSSING_TYPE_ENTER);
        // An entry is kept and starts the target activity in a new task, with action "A" and the
        // event attached.
        assertTrue(mg.consumeEvent(app, enter));
        assertEquals(enter, mg.getLastBorderEvent());
        Intent fired = shadowOf(app).getNextStartedActivity();
        assertEquals("A", fired.getAction());
        assertEquals(TARGET, fired.getComponent());
        assertTrue((fired.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals(enter, fired.getParcelableExtra(BorderEvent.EXTRA_BORDER_EVENT));
        assertFalse(mg.consumeEvent(app, event(CROSSING_TYPE_ENTER)));
    }

    @Test
    public void onlyTheFirstOfRepeatedNetworkBorderLocatesIsProcessed() {
        MutableGeofence mg = new MutableGeofence(1, circle(100), null, LOCATION_STATE_UNKNOWN, 0, "A", TARGET);
        Location fix = north(0, 0);
        BorderEvent border = event(CROSSING_TYPE_ON_BORDER);
        // The calls return true, false, true, false, false, true: a network locate with a border
        // event passes once and an identical repeat is refused; one with the second argument true
        // passes but does not lift that block; only a locate with no event lets the next border
        // locate pass again.
        assertTrue(mg.onNewLocate(fix, false, border));
        assertFalse(mg.onNewLocate(fix, false, border));
        assertTrue(mg.onNewLocate(fix, true, border));
        assertFalse(mg.onNewLocate(fix, false, border));
        assertFalse(mg.onNewLocate(fix, false, null));
        assertTrue(mg.onNewLocate(fix, false, border));
    }

    @Test
    public void parcelRoundTripKeepsGeofenceSpecAndEvent() {
        BorderEvent event = new BorderEvent(40.5, -73.5, 12.5f, new Date(123456789L), CROSSING_TYPE_EXIT, true);
        // The data position must be rewound to 0 before reading back what was written.
        Parcel parcel = Parcel.obtain();
        new Geofence(7, circle(100), event, LOCATION_STATE_INSIDE_SPEC, "A", TARGET).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Geofence copy = Geofence.CREATOR.createFromParcel(parcel);
        assertEquals(7, copy.getId());
        assertEquals(event, copy.getLastBorderEvent());
        assertTrue(copy.getLastBorderEvent().isInitialState());
        assertEquals(LOCATION_STATE_INSIDE_SPEC, copy.getCurrentState());
        assertEquals("A", copy.getAction());
        assertEquals(TARGET, copy.getComponent());
        CircularGeofenceSpec spec = (CircularGeofenceSpec) copy.getSpec();
        assertEquals(100f, spec.getRadius(), 0);
        assertEquals(CROSSING_TYPE_ENTER, spec.getCrossingTypes());
        // The exit radius is rebuilt from the radius.
        assertEquals(LOCATION_STATE_INSIDE_SPEC, spec.locationStateForLocation(north(140, 0), LOCATION_STATE_INSIDE_SPEC));
    }
}
