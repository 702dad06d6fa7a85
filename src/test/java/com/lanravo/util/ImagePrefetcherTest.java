/*
 * Tests image prefetching two ways. One is end to end through the loading screen, with server
 * settings that enable image loading and a published image list. The other starts two overlapping
 * prefetches directly on one ImagePrefetcher. The first test drives the loading screen until it
 * starts its next activity, then checks that the list and the listed image were both requested
 * under the CDN path. The second counts each callback's completions until both have fired.
 */
package com.lanravo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import com.lanravo.Lanravo;
import com.lanravo.activity.LoadingActivity;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.example.ExampleGameActivity;
import com.lanravo.testing.SdkSession;
import com.lanravo.testing.SdkTestEnv;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The loading screen's image step: the image list the CDN publishes is downloaded and its images prefetched. */
@RunWith(RobolectricTestRunner.class)
public class ImagePrefetcherTest {
    private SdkSession sdk;

    @After
    public void tearDown() {
        sdk.stop();
    }

    @Test
    public void imagesTheCdnListsArePrefetchedBeforeTheHomeScreenOpens() throws Exception {
        sdk = SdkSession.newProcess();
        String cdn = sdk.server.url() + "/cdn";
        // ota.load.images turns the image step on; theme.base.url points the CDN at the server's
        // /cdn path, under which the list and assets/source_images/ are published.
        sdk.server.settings().put("ota.load.images", "true");
        sdk.server.settings().put("theme.base.url", cdn);
        sdk.server.publishFile("/cdn/image-prefetch-list.json",
                "[\"lobby.png\"]".getBytes(StandardCharsets.UTF_8), "application/json");
        // A few bytes served as image/png are enough; only the request for the image is checked.
        sdk.server.publishFile("/cdn/assets/source_images/lobby.png", new byte[]{(byte) 0x89, 'P', 'N', 'G'}, "image/png");

        ExampleGameActivity game = Robolectric.buildActivity(ExampleGameActivity.class).setup().get();
        Lanravo.launch(game);
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class,
                shadowOf(game).getNextStartedActivityForResult().intent).setup().get();
        ShadowActivity shadowLoading = shadowOf(loading);
        // Each poll runs the download service the loading screen's asset manager started, since
        // Robolectric does not run a started service by itself; the loop ends once the loading
        // screen starts its next activity, within 60 seconds.
        SdkTestEnv.runUntil(() -> {
            // Android runs the download service the asset manager starts
            SdkTestEnv.runStartedDownloadService();
            return shadowLoading.peekNextStartedActivityForResult() != null;
        }, Duration.ofSeconds(60));

        // The next screen must be the home screen, and both GET requests must have been recorded
        // by then.
        assertEquals(HomeActivity.class.getName(), shadowLoading.getNextStartedActivityForResult().intent.getComponent().getClassName());
        assertFalse(sdk.server.requests("GET", "/cdn/image-prefetch-list.json").isEmpty());
        assertFalse(sdk.server.requests("GET", "/cdn/assets/source_images/lobby.png").isEmpty());
    }

    /** A second prefetch starts before the first ends: each one still reports its completion. */
    @Test
    public void overlappingPrefetchesEachComplete() throws Exception {
        sdk = SdkSession.newProcess();
        sdk.server.settings().put("theme.base.url", sdk.server.url() + "/cdn");
        for (String image : new String[]{"a.png", "b.png"}) {
            sdk.server.publishFile("/cdn/assets/source_images/" + image, new byte[]{(byte) 0x89, 'P', 'N', 'G'}, "image/png");
        }
        sdk.startGame();
        ExampleGameActivity game = Robolectric.buildActivity(ExampleGameActivity.class).setup().get();
        // One counter per batch, indexed by the final copy of the loop variable that the anonymous
        // callback captures.
        int[] completions = new int[2];
        ImagePrefetcher prefetcher = new ImagePrefetcher();
        for (int batch = 0; batch < 2; batch++) {
            final int index = batch;
            // Both batches list a.png (the second adds b.png), so the second asks for an image the
            // first may still be fetching.
            prefetcher.prefetchImages(batch == 0 ? "[\"a.png\"]" : "[\"a.png\",\"b.png\"]", game, new ImagePrefetcher.Callback() {
                @Override public void onInitialize(int max) {}
                @Override public void onImageDownloaded() {}
                @Override public void onCompletion() { completions[index]++; }
                @Override public void onError(Exception exception) {}
            });
        }

        // The wait ends only when each batch's onCompletion has run exactly once, within 30
        // seconds.
        SdkTestEnv.runUntil(() -> completions[0] == 1 && completions[1] == 1, Duration.ofSeconds(30));
    }
}
