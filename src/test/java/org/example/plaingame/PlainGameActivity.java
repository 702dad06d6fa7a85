package org.example.plaingame;

import android.app.Activity;

/**
 * Test helper: a host game whose activity extends Activity itself instead of a Lanravo activity
 * (an integration mistake the SDK checks for at start-up).
 */
public class PlainGameActivity extends Activity {
}
