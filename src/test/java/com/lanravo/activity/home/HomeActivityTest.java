package com.lanravo.activity.home;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.react.ReactRootView;
import com.lanravo.R;
import com.lanravo.react.modules.LanravoModule;
import com.lanravo.testing.SdkSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    private SdkSession session;

    @Before
    public void setUp() throws Exception {
        session = SdkSession.launch();
        // a player past the tutorials, whose React view would otherwise be rebuilt anyway
        LanravoModule.disableTutorialsForLogin(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        if (session != null) {
            session.stop();
        }
    }

    /** A home screen opened after the previous one was closed starts React Native afresh. */
    @Test
    public void aHomeScreenOpenedAfterTheLastOneClosedRebuildsTheReactView() {
        ActivityController<HomeActivity> first = Robolectric.buildActivity(HomeActivity.class, new Intent(session.toHome)).setup();
        View firstRoot = ((ViewGroup) first.get().findViewById(R.id.react_container)).getChildAt(0);
        assertTrue(firstRoot instanceof ReactRootView);
        first.pause().stop().destroy();

        ActivityController<HomeActivity> second = Robolectric.buildActivity(HomeActivity.class, new Intent(session.toHome)).setup();
        ViewGroup secondContainer = second.get().findViewById(R.id.react_container);
        View secondRoot = secondContainer.getChildAt(0);
        assertTrue(secondRoot instanceof ReactRootView);
        assertNotSame(firstRoot, secondRoot);

        // back from the background, the same home screen keeps its React view
        second.pause().stop().restart().start().resume();
        assertSame(secondRoot, secondContainer.getChildAt(0));
    }
}
