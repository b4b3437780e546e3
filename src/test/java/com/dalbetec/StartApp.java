/*
 * Walks the app through its start screens and, when the place property is set, through one search
 * as well, saving a screenshot and printing the texts at each stop. The search branch ticks a card
 * in the filter dialog before pressing Go, because no card is preselected in this run. The show
 * method renders the window inside App.run and lists its texts through App.main.
 */
package com.dalbetec;

import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.io.File;

import app.dialog.FilterDialog;
import app.pages.PagesResultsFragment;
import pages.home.HomeFragment;

/**
 * The README's start command: MainActivity under Robolectric with the stand-in server, through the
 * loading page to Home; with -Dplace=... it types that place and presses Go. Each screen it reaches
 * is written to target/screen-*.png and its texts are printed.
 */
@RunWith(StandInRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        MainActivity activity = App.launch().get();
        // Waits for either the launch alert or Home, so the "loading" shot shows whichever came
        // first.
        App.await("the launch message or Home", () -> activity.getLastAlert() != null || App.page(activity) instanceof HomeFragment, 30000);
        show(activity, "loading");
        // Home is given up to 60 seconds because a launch message can hold the loading page for a
        // while first.
        App.awaitPage(activity, HomeFragment.class, 60000);
        show(activity, "home");
        String place = System.getProperty("place");
        if (place != null) {
            View home = App.page(activity).getView();
            // A search needs a card: tick the first one in the filters, as a user would.
            App.click(home.findViewById(R.id.pages_home_filter));
            App.await("the filter dialog", () -> ((HomeFragment) App.page(activity)).dialog instanceof FilterDialog, 10000);
            FilterDialog filters = (FilterDialog) ((HomeFragment) App.page(activity)).dialog;
            // Ticks the first option of the first filter group directly. The Apply click below is
            // what commits it.
            App.run(() -> filters.filterAdapter.groups.get(0).options.get(0).checked = true);
            show(filters.getWindow().getDecorView(), "filters");
            App.click(filters.findViewById(R.id.dialogs_filter_apply));
            App.run(() -> ((EditText) home.findViewById(R.id.pages_home_location)).setText(place));
            App.click(home.findViewById(R.id.pages_home_go));
            // First waits to leave Home, then for the text count to pass six as the sign that
            // results are drawn, then for the fitted map bounds. The results shot is taken only
            // after all three.
            App.await("the search to end", () -> !(App.page(activity) instanceof HomeFragment), 30000);
            App.await("the results", () -> App.texts(activity.getWindow().getDecorView()).size() > 6, 30000);
            App.await("the map bounds", () -> ((PagesResultsFragment) App.page(activity)).googleMap.cameraBounds != null, 30000);
            show(activity, "results");
        }
    }

    private static void show(MainActivity activity, String name) throws Exception {
        show(activity.getWindow().getDecorView(), name);
    }

    private static void show(View window, String name) throws Exception {
        File file = new File("target/screen-" + name + ".png");
        // The screenshot call can throw checked exceptions that the Runnable can't, so they are
        // rethrown as RuntimeException.
        App.run(() -> {
            try {
                App.screenshot(window, file);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        System.out.println("== " + name + " (" + file + ")");
        for (String text : App.main(() -> App.texts(window))) {
            // Newlines become " / " so each text prints on one line.
            System.out.println("   " + text.replace("\n", " / "));
        }
    }
}
