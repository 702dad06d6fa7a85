package com.lanravo.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.soloader.SoLoader;
import com.lanravo.activity.LoadingActivity;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.testing.SdkTestEnv;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

/**
 * Plays the example game on a Robolectric phone against the backend stand-in: the player opens the
 * game, presses its button, the SDK's loading screen signs a new player in and downloads what it
 * needs, and the SDK's home screen comes up (hosting React Native, whose JS runtime cannot run
 * here). Each screen is printed (activity, visible texts) and saved as a PNG under
 * target/example/ (or ${lanravo.build.dir}/example/). Run on demand (README, "Start"):
 * mvn -B test -Dtest=ExampleRun -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ExampleRun {
    /**
     * Created on first use by mkdirs in show, so the directory only appears once a screen is
     * saved.
     */
    private final File mOut = new File(System.getProperty("lanravo.build.dir", "target"), "example");
    /**
     * Incremented before use, so the first screen is 1-ExampleGameActivity.png, the second
     * 2-LoadingActivity.png and the third 3-HomeActivity.png.
     */
    private int mScreen;

    @Test
    public void play() throws Exception {
        // Set before any activity is built, so React Native's native-library loader is already in
        // test mode when the home screen starts.
        SoLoader.setInTestMode();
        // Stopped in the finally block, so the server is shut down even when a screen step throws.
        StandInServer server = new StandInServer().start();
        try {
            System.out.println("backend stand-in at " + server.url());
            // the game's manifest meta-data (lanravo_game_id, lanravo_server_url, ...) on this phone
            SdkTestEnv.installHostGame(server.url(), ExampleGameActivity.class);

            // setup() takes the activity through create, start and resume, and the short idle lets
            // work posted during that run before the screen is captured.
            ActivityController<ExampleGameActivity> game = Robolectric.buildActivity(ExampleGameActivity.class).setup();
            idle(Duration.ofMillis(500));
            show(game.get(), game.get().findViewById(ExampleGameActivity.PLAY_BUTTON_ID).getRootView());

            System.out.println("> the player presses \"Play for prizes\"");
            game.get().findViewById(ExampleGameActivity.PLAY_BUTTON_ID).performClick();
            // Lanravo.launch must have used startActivityForResult; otherwise this queue is empty
            // and reading .intent throws a NullPointerException. Taking the Intent removes it from
            // the queue.
            Intent toLoading = shadowOf(game.get()).getNextStartedActivityForResult().intent;
            // Pausing the game matches what the system does when the loading screen comes on top
            // of it.
            game.pause();

            // Built from the exact Intent the game started, so any extras it carries reach the
            // loading screen.
            ActivityController<LoadingActivity> loading = Robolectric.buildActivity(LoadingActivity.class, toLoading).setup();
            idle(Duration.ofMillis(400));
            show(loading.get(), null);
            Intent toHome = untilNextScreen(loading);

            ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, toHome).setup();
            // The home screen gets a longer idle than the others, two seconds instead of 400 or
            // 500 ms.
            idle(Duration.ofSeconds(2));
            show(home.get(), null);

            // users() counts created players and grants() counts sign-ins, and every recorded
            // request follows in the order returned.
            System.out.println("server: " + server.users().size() + " player(s) created, "
                    + server.grants().size() + " sign-in(s); requests:");
            for (StandInServer.RecordedRequest request : server.requests()) {
                System.out.println("  " + request);
            }
        } finally {
            server.stop();
        }
    }

    /**
     * Lets the loading screen work until it starts the next screen; a permission dialog on the
     * way is answered "Allow", as a player would.
     */
    private Intent untilNextScreen(ActivityController<LoadingActivity> loading) {
        ShadowActivity shadow = shadowOf(loading.get());
        // Allows at most five permission requests in a row; a sixth round never starts and the
        // AssertionError below is thrown instead.
        for (int dialogs = 0; dialogs < 5; dialogs++) {
            // peek leaves the Intent in the queue, so the next line can take it; each round waits
            // up to 90 seconds.
            SdkTestEnv.runUntil(() -> shadow.peekNextStartedActivityForResult() != null, Duration.ofSeconds(90));
            Intent next = shadow.getNextStartedActivityForResult().intent;
            // A permission request shows up as a started activity with ACTION_REQUEST_PERMISSIONS;
            // any other action is taken to be the next screen.
            if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
                return next;
            }
            // true answers Allow; the returned permission names are only printed.
            String[] permissions = SdkTestEnv.answerPermissionDialog(loading, next, true);
            System.out.println("> permission dialog " + Arrays.toString(permissions) + ": the player taps Allow");
        }
        throw new AssertionError("the loading screen keeps asking for permissions");
    }

    private static void idle(Duration duration) {
        // The deadline is wall-clock time, so idle always waits the full duration whatever the
        // looper does.
        long end = System.currentTimeMillis() + duration.toMillis();
        // The limit handed to runUntil is the duration plus five seconds, e.g. 5.5 s for a 500 ms
        // idle, so it expires only after the deadline has already been met.
        SdkTestEnv.runUntil(() -> System.currentTimeMillis() >= end, duration.plusSeconds(5));
    }

    /** Prints the screen (activity, visible texts, progress) and saves it as a PNG. */
    private void show(Activity activity, View root) throws IOException {
        // With no root given, the whole window is captured through its decor view.
        if (root == null) {
            root = activity.getWindow().getDecorView();
        }
        // Runs queued main-thread tasks first, so the texts and image reflect them.
        shadowOf(Looper.getMainLooper()).idle();
        DisplayMetrics display = activity.getResources().getDisplayMetrics();
        // A view never laid out has width 0; it is then measured and laid out at the display size,
        // e.g. 720 x 1280 px for w360dp-h640dp at xhdpi, which is twice the dp values.
        if (root.getWidth() == 0) {
            root.measure(View.MeasureSpec.makeMeasureSpec(display.widthPixels, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(display.heightPixels, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, display.widthPixels, display.heightPixels);
        }
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        mScreen++;
        System.out.println("screen " + mScreen + ": " + activity.getClass().getSimpleName());
        for (String text : texts) {
            System.out.println("  " + text);
        }
        // Only the most recent dialog is checked, and only when it is still showing and belongs to
        // this activity.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.getOwnerActivity() == activity) {
            List<String> dialogTexts = new ArrayList<>();
            collect(dialog.getWindow().getDecorView(), dialogTexts);
            System.out.println("  dialog on top: " + String.join(" ", dialogTexts));
        }

        // The bitmap takes the root's laid-out size; a width or height of 0 would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        mOut.mkdirs();
        File png = new File(mOut, mScreen + "-" + activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  (saved " + png.getPath() + ")");
    }

    private static void collect(View view, List<String> texts) {
        // A hidden or fully transparent view is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE || view.getAlpha() == 0f) {
            return;
        }
        // Buttons are TextViews, so their labels are listed too; an empty TextView adds nothing
        // here but its children are still walked.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add("\"" + ((TextView) view).getText().toString().replace('\n', ' ') + "\"");
        } else if (view instanceof ProgressBar && !((ProgressBar) view).isIndeterminate()) {
            texts.add("[progress " + ((ProgressBar) view).getProgress() + "/" + ((ProgressBar) view).getMax() + "]");
        } else if (view.getClass().getName().endsWith("ReactRootView")) {
            texts.add("[" + view.getClass().getSimpleName() + ", " + ((ViewGroup) view).getChildCount() + " child view(s)]");
        }
        // Depth-first in child order, so texts come out in view-tree order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
