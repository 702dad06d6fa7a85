package com.lanravo.fragment.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.lanravo.R;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.fragment.SupportMessagesFragment;
import com.lanravo.testing.HomeScreens;
import com.lanravo.testing.SdkSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseHomeFragmentTest {
    private SdkSession session;

    @Before
    public void setUp() throws Exception {
        session = HomeScreens.open();
    }

    @After
    public void tearDown() {
        if (session != null) {
            session.stop();
        }
    }

    /** A home screen (support messages) is pushed into home's contents; Back takes it off again. */
    @Test
    public void aHomeScreenIsNavigatedToAndBackLeavesIt() {
        HomeActivity home = HomeScreens.home(session);
        home.gotoDestination("SupportMessages", null, null);
        SupportMessagesFragment screen = HomeScreens.shown(home, SupportMessagesFragment.class);
        assertSame(screen, home.getSupportFragmentManager().findFragmentById(R.id.contents_container));
        assertEquals(home.getString(R.string.skz_menu_support_messages), screen.getTitle());

        home.onBackPressed();

        HomeScreens.gone(home, SupportMessagesFragment.class);
    }
}
