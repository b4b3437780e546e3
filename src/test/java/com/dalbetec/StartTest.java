/*
 * Two tests check the launch message on the loading page. The first shows the message and checks
 * that it holds the loading page until App.skipAlertTime lets Home appear. The second shows that
 * Open fires a VIEW intent for the message link and Close hides the body and lets Home come. A
 * second launch then fetches the message again but leaves getLastAlert null, so a closed message
 * is not shown again.
 */
package com.dalbetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import app.pages.loading.LoadingPageFragment;
import pages.home.HomeFragment;

@RunWith(StandInRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class StartTest {
    private static final String MESSAGE = "Winter driving: chains may be required on mountain passes this week.";

    @Test
    public void loadingPageShowsTheLaunchMessageForTenSecondsThenHome() throws Exception {
        MainActivity activity = App.launch().get();
        assertTrue(App.main(() -> App.page(activity) instanceof LoadingPageFragment));
        View body = App.find(activity, R.id.pages_loading_alert_body);
        App.await("the launch message", () -> body.getVisibility() == View.VISIBLE, 20000);
        assertEquals(MESSAGE, App.main(() -> ((TextView) body.findViewById(R.id.pages_loading_alert_message)).getText().toString()));

        // Waits until the task fragment has started its location search, so the check after the
        // sleep tests the message's hold rather than an early moment of loading.
        App.await("the searches", () -> activity.taskFragment.locationSearch != null, 20000);
        Thread.sleep(500);
        assertTrue("the message stays ten seconds", App.main(() -> App.page(activity) instanceof LoadingPageFragment));
        // Skips the rest of the message's ten seconds instead of sleeping through them.
        App.skipAlertTime();
        App.awaitPage(activity, HomeFragment.class, 20000);
    }

    @Test
    public void openFollowsTheLinkAndCloseKeepsTheMessageAwayNextTime() {
        MainActivity activity = App.launch().get();
        View body = App.find(activity, R.id.pages_loading_alert_body);
        App.await("the launch message", () -> body.getVisibility() == View.VISIBLE, 20000);

        App.click(App.find(activity, R.id.pages_loading_alert_open));
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://fuelstation.example/news/winter", browser.getDataString());

        App.click(App.find(activity, R.id.pages_loading_alert_close));
        // Close makes the body INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, (int) App.main(body::getVisibility));
        // Closed, the message no longer holds the loading page for its ten seconds.
        App.awaitPage(activity, HomeFragment.class, 20000);

        MainActivity again = App.launch().get();
        // Waits until the loader holds the fetched message, so the null from getLastAlert means it
        // was withheld, not yet unloaded.
        App.await("the message fetch", () -> again.taskFragment.alertLoader.alert != null, 20000);
        assertNull(App.main(again::getLastAlert));
        App.awaitPage(again, HomeFragment.class, 20000);
    }
}
