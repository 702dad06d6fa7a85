package com.lanravo.shoutout;

import com.lanravo.model.Shoutout;

/**
 * Between the shoutout list and the screen that hosts it: a tapped row, and a shoutout that
 * became the user's active one (bought through the purchase dialog, whose target fragment this
 * is, or activated).
 */
public interface ShoutoutListener {
    void onShoutoutClicked(Shoutout shoutout);

    void onShoutoutPicked(Shoutout shoutout);
}
