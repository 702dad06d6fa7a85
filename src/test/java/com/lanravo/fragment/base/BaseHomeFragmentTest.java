/*
 * Checks navigation for home screens using support messages: gotoDestination places the fragment
 * in home's contents container with its menu title, and home's back handling removes it. The home
 * activity comes from the HomeScreens base class.
 */
package com.lanravo.fragment.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.lanravo.R;
import com.lanravo.fragment.SupportMessagesFragment;
import com.lanravo.testing.HomeScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseHomeFragmentTest extends HomeScreens {
    /** A home screen (support messages) is pushed into home's contents; Back takes it off again. */
    @Test
    public void aHomeScreenIsNavigatedToAndBackLeavesIt() {
        home.gotoDestination("SupportMessages", null, null);
        SupportMessagesFragment screen = HomeScreens.shown(home, SupportMessagesFragment.class);
        // assertSame requires the very fragment in the contents container, not merely one of the
        // same class.
        assertSame(screen, home.getSupportFragmentManager().findFragmentById(R.id.contents_container));
        assertEquals(home.getString(R.string.skz_menu_support_messages), screen.getTitle());

        home.onBackPressed();

        HomeScreens.gone(home, SupportMessagesFragment.class);
    }
}
