/*
 * Checks navigation in the main activity. The logo menu on each page reaches About, Contact, Route
 * and Favorites in turn, and back retraces that history. Choosing Home from the menu moves Home to
 * the top of the history, and back from Home finishes the activity. It also checks that the terms
 * and contact links on Home start a browser intent and a mail intent.
 */
package com.dalbetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import app.about.AboutFragment;
import app.contact.ContactFragment;
import app.favorites2.FavoritesFragment;
import app.search.route.RouteFragment;
import pages.home.HomeFragment;

@RunWith(StandInRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class PagesTest {

    private static void back(MainActivity activity) {
        // Presses back on the main thread through App.run.
        App.run(activity::onBackPressed);
    }

    @Test
    public void menuReachesEveryPageAndBackRetracesThem() {
        MainActivity activity = App.startAtHome();
        App.menu(activity, R.id.pages_home_logo, R.id.dialogs_menu_aboutus);
        App.awaitPage(activity, AboutFragment.class, 20000);
        App.menu(activity, R.id.pages_aboutus_logo, R.id.dialogs_menu_contactus);
        App.awaitPage(activity, ContactFragment.class, 20000);
        App.menu(activity, R.id.pages_contactus_logo, R.id.dialogs_menu_route);
        App.awaitPage(activity, RouteFragment.class, 20000);
        App.menu(activity, R.id.pages_route_logo, R.id.dialogs_menu_favorites);
        App.awaitPage(activity, FavoritesFragment.class, 20000);

        back(activity);
        App.awaitPage(activity, RouteFragment.class, 20000);
        back(activity);
        App.awaitPage(activity, ContactFragment.class, 20000);
        // Home is already in the history from startup, so choosing it here reorders the history
        // rather than adding a page.
        App.menu(activity, R.id.pages_contactus_logo, R.id.dialogs_menu_home);
        App.awaitPage(activity, HomeFragment.class, 20000);
        // Home came off the top of the history; Contact, About and Home are left under it.
        assertEquals(3, App.main(() -> activity.history.size()).intValue());
        back(activity);
        // isFinishing is read on the main thread through App.main.
        assertTrue("back from Home leaves the app", App.main(activity::isFinishing));
    }

    @Test
    public void termsAndContactLinksOpenTheBrowserAndTheMailApp() {
        MainActivity activity = App.startAtHome();
        assertEquals("https://fuelstation.example/terms", follow(activity, R.id.pages_home_terms_and_conditions).getDataString());
        assertEquals("mailto:support@fuelstation.example", follow(activity, R.id.pages_home_contact_us).getDataString());
    }

    /**
     * Clicks the first URLSpan in the link's text as a tap would, then returns the next activity
     * intent the application recorded. It fails with a cast or index error if the text is not
     * spanned or holds no URL span.
     */
    private static Intent follow(MainActivity activity, int id) {
        TextView link = (TextView) App.find(activity, id);
        App.run(() -> ((Spanned) link.getText()).getSpans(0, link.length(), URLSpan.class)[0].onClick(link));
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
