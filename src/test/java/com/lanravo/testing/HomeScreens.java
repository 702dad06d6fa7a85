package com.lanravo.testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.storage.LanravoUserPreferences;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/**
 * Test helper for the home screen's native screens: the SDK launched to its home screen
 * (SdkSession.launchToHome, a new player signed in on a fresh stand-in), and the screens and
 * dialogs HomeActivity shows, found by type as they appear. A test of these screens extends it
 * to have the home screen opened before each test (session, home) and the stand-in stopped after.
 */
public abstract class HomeScreens {
    private static final Duration WAIT = Duration.ofSeconds(20);

    protected SdkSession session;
    protected HomeActivity home;

    protected HomeScreens() {
    }

    @Before
    public void openHome() throws Exception {
        session = open();
        home = home(session);
    }

    @After
    public void closeHome() {
        if (session != null) {
            session.stop();
        }
    }

    /** The home screen, a new player signed in on a fresh stand-in. */
    public static SdkSession open() throws Exception {
        return SdkSession.launchToHome();
    }

    /** The signed-in player's id. */
    public static String userId() {
        return LanravoUserPreferences.instance(RuntimeEnvironment.getApplication()).getUser().getId();
    }

    /** The stand-in's record of the signed-in player, for the data the backend would hold. */
    public static JsonObject player(SdkSession session) {
        return session.server.userRecord(userId());
    }

    /** Waits until a fragment of this type is added and resumed in the activity, and returns it. */
    public static <T extends Fragment> T shown(FragmentActivity activity, Class<T> type) {
        AtomicReference<T> found = new AtomicReference<>();
        SdkTestEnv.runUntil(() -> {
            found.set(find(activity.getSupportFragmentManager(), type));
            return found.get() != null && found.get().isResumed();
        }, WAIT);
        return found.get();
    }

    /** The fragment of this type in the manager or in a child manager, or null. */
    public static <T extends Fragment> T find(FragmentManager manager, Class<T> type) {
        for (Fragment f : manager.getFragments()) {
            if (type.isInstance(f) && f.isAdded()) {
                return type.cast(f);
            }
            T child = f.isAdded() ? find(f.getChildFragmentManager(), type) : null;
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    /** Waits until no fragment of this type is left in the activity. */
    public static void gone(FragmentActivity activity, Class<? extends Fragment> type) {
        SdkTestEnv.runUntil(() -> find(activity.getSupportFragmentManager(), type) == null, WAIT);
    }

    /** Runs the main looper until the condition holds (network replies, Picasso loads). */
    public static void until(java.util.function.BooleanSupplier condition) {
        SdkTestEnv.runUntil(condition, WAIT);
    }

    /** Runs the main looper past the home screen's start-up, whose timer closes any progress overlay after 6 s. */
    public static void pastStartUp() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
    }

    /** Taps the view and lets the main looper run what the tap posted. */
    public static void tap(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger's tap (down, then up) on the list's row at this position. */
    public static void touch(RecyclerView list, int position) {
        until(() -> list.findViewHolderForAdapterPosition(position) != null);
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static HomeActivity home(SdkSession session) {
        return session.home.get();
    }
}
