/*
 * Walks from splash to Home, through the menu dialog, to About Us. It then reads the hits the
 * app's tracker queued and checks that the four screens were sent as screen views under the
 * configured tracking id.
 */
package com.dalbetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.analytics.HitRequest;
import com.google.android.gms.analytics.Tracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.LooperMode;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(StandInRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class AnalyticsTest {

    @Test
    public void eachPageAndDialogSendsItsScreenView() {
        MainActivity activity = App.startAtHome();
        App.menu(activity, R.id.pages_home_logo, R.id.dialogs_menu_aboutus);
        App.awaitPage(activity, app.about.AboutFragment.class, 20000);
        Tracker tracker = ((DalbeTecApplication) activity.getApplication()).tracker;
        // The hit list is copied inside App.main, so it is read on the main thread and the later
        // checks work on a fixed snapshot.
        List<HitRequest> hits = App.main(() -> new java.util.ArrayList<>(tracker.getDispatcher().hits));
        List<String> screens = hits.stream().map(h -> h.params.get("cd")).collect(Collectors.toList());
        // containsAll also passes when extra screens were sent.
        assertTrue(screens.toString(), screens.containsAll(java.util.Arrays.asList("Splash", "Home", "Menu Dialog", "About Us")));
        for (HitRequest hit : hits) {
            assertEquals("screenview", hit.params.get("t"));
            assertEquals("UA-00000000-0", hit.trackingId);
        }
        // The hit counter went up once per screen view.
        assertEquals(String.valueOf(hits.size()), tracker.params.get("&a"));
    }
}
