/*
 * Drives the home page's locate button under Robolectric. The activity must request coarse and
 * fine location together, and the test hands back an answer as the system would. With permission
 * granted, the search has to be sent near a fresh GPS fix rather than an older network fix. With
 * permission refused, an alert explains why.
 */
package com.dalbetec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;

import app.pages.PagesResultsFragment;

@RunWith(StandInRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class LocateTest {
    /**
     * Order matters, because assertArrayEquals compares the requested array element by element.
     */
    private static final String[] BOTH = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};

    /** Asks for both permissions, then hands the user's answer back the way the system does. */
    private static void locate(MainActivity activity, int answer) {
        App.click(App.find(activity, R.id.pages_home_locate));
        // Robolectric records the request instead of showing a prompt; its request code is passed
        // back so the activity can match the answer to it.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(BOTH, request.requestedPermissions);
        // Granting in the shadow application makes later permission checks pass, while a denial
        // only needs the result array.
        if (answer == PackageManager.PERMISSION_GRANTED) {
            shadowOf(activity.getApplication()).grantPermissions(BOTH);
        }
        // Both result entries carry the same answer, one for each permission in BOTH.
        App.run(() -> activity.onRequestPermissionsResult(request.requestCode, BOTH, new int[] {answer, answer}));
    }

    @Test
    public void grantedPermissionSearchesNearTheDevicesFix() throws Exception {
        App.preselect("fleet");
        MainActivity activity = App.startAtHome();
        ShadowLocationManager locations = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
        // The network provider still holds an older fix from elsewhere.
        Location stale = new Location(LocationManager.NETWORK_PROVIDER);
        stale.setLatitude(45.52);
        stale.setLongitude(-122.68);
        // Providers and the old fix are set up before locating starts, so the network provider's
        // fix already exists when the app looks.
        App.run(() -> {
            locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
            locations.simulateLocation(stale);
        });
        locate(activity, PackageManager.PERMISSION_GRANTED);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(44.05);
        fix.setLongitude(-123.09);
        // Stamped with the current time, unlike the stale fix, whose time is left unset.
        fix.setTime(System.currentTimeMillis());
        // The receiver reports fixes until the results show.
        App.await("the results", () -> {
            // Sent again on every poll of the wait, so a listener registered at any point during
            // it still receives the fix.
            locations.simulateLocation(fix);
            return App.page(activity) instanceof PagesResultsFragment;
        }, 20000);
        // Coordinates go out with six decimals: 44.05 becomes 44.050000.
        assertTrue(App.requests().stream().anyMatch(r -> r.contains("search/?location=44.050000,-123.090000")));
    }

    @Test
    public void refusedPermissionShowsItsError() {
        // No preselect here, unlike the granted case; the denial path is reached before any
        // search.
        MainActivity activity = App.startAtHome();
        locate(activity, PackageManager.PERMISSION_DENIED);
        assertEquals("Location permission is needed to search near you.", App.message(App.awaitDialog(activity, AlertDialog.class)));
    }
}
