package com.dalbetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.nio.file.Files;

import app.pages.PagesResultsFragment;
import standin.StandInServer;

@RunWith(StandInRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class ImagesTest {

    /**
     * Counts logged GET requests for this uid's map image by exact string match, so requests for
     * another uid or with another method are not counted.
     */
    private static long gets(String uid) {
        return App.requests().stream().filter(r -> r.equals("GET fuelsites.example/maps/" + uid + ".png")).count();
    }

    private static long heads(String uid) {
        return App.requests().stream().filter(r -> r.equals("HEAD fuelsites.example/maps/" + uid + ".png")).count();
    }

    @Test
    public void mapImagesAreFetchedOnceKeptOnDiskAndFetchedAgainWhenNewer() throws Exception {
        App.preselect("trucker");
        MainActivity activity = App.startAtHome();
        // Baselines for both counters, so later checks compare increases rather than absolute
        // totals.
        long before = gets("1004");
        long headsBefore = heads("1004");
        SearchTest.search(activity, "Albany");
        App.awaitPage(activity, PagesResultsFragment.class, 20000);
        App.await("the first map image", () -> gets("1004") == before + 1, 10000);
        File config = RuntimeEnvironment.getApplication().getFileStreamPath("search_result_image_1004_config");
        App.await("the image on disk", () -> config.exists(), 10000);
        // The config file is JSON, and its hasimage flag must be true once the image is stored.
        assertTrue(new JSONObject(new String(Files.readAllBytes(config.toPath()))).getBoolean("hasimage"));
        assertTrue(RuntimeEnvironment.getApplication().getFileStreamPath("search_result_image_1004").exists());
        PagesResultsFragment results = (PagesResultsFragment) App.main(() -> App.page(activity));
        ImageView map = (ImageView) App.find(activity, R.id.pages_results_main_group_map);
        // The row's drawable must be a decoded bitmap 32 pixels wide before the test moves on.
        App.await("the row's map image", () -> map.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) map.getDrawable()).getBitmap().getWidth() == 32, 10000);

        // Searching again only asks whether the image changed.
        App.run(() -> activity.onBackPressed());
        App.awaitPage(activity, pages.home.HomeFragment.class, 20000);
        SearchTest.search(activity, "Albany");
        App.awaitPage(activity, PagesResultsFragment.class, 20000);
        // One more HEAD and the same single GET: an unchanged image is checked, not downloaded
        // again.
        App.await("the check", () -> heads("1004") == headsBefore + 1, 20000);
        assertEquals(before + 1, gets("1004"));

        // Sets map 1004's modification time a day ahead (86400000 ms), so the stored copy is older
        // and the next search has to download it.
        StandInServer.start().mapModified.put("1004", System.currentTimeMillis() + 86400000L);
        App.run(() -> activity.onBackPressed());
        App.awaitPage(activity, pages.home.HomeFragment.class, 20000);
        SearchTest.search(activity, "Albany");
        App.await("the newer image", () -> gets("1004") == before + 2, 20000);
        // The results fragment kept from the first visit must still load an image for its first
        // group.
        assertNotNull(App.main(() -> results.imageLoader.load((app.search.filter.Site) results.resultsAdapter.getGroup(0))));
    }
}
