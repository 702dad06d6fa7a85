/*
 * Opens Friends on the home screen and waits for the server's reward to fill in. Invite must then
 * start a chooser wrapping a SEND intent. The intent's text is built from the fake server's url
 * and the player's username.
 */
package com.lanravo.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.testing.HomeScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FriendsFragmentTest extends HomeScreens {
    /** Friends: the server's invitation and reward; Invite shares the invitation text. */
    @Test
    public void invitingAFriendSharesTheServersInvitation() {
        home.gotoDestination("Friends", null, null);
        FriendsFragment screen = HomeScreens.shown(home, FriendsFragment.class);
        TextView reward = screen.getView().findViewById(R.id.rewardValue);
        // The reward is filled in later, so the test polls until the text is non-empty before
        // comparing it.
        HomeScreens.until(() -> reward.getText().length() > 0);
        assertEquals("$.00", reward.getText().toString());

        HomeScreens.tap(screen.getView().findViewById(R.id.inviteButton));

        // getNextStartedActivity consumes the intent, so this reads only what Invite started.
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // For example, with username u the text is "Play with me: " + server url + "/invite/u".
        assertEquals("Play with me: " + session.server.url() + "/invite/" + HomeScreens.player(session).get("username").getAsString(),
                send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
