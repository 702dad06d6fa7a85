/*
 * Checks that the invalid-device-time screen keeps the server's message in its prompt after
 * Android re-creates the activity. The test starts the screen from an intent with the mode and the
 * message, re-creates it, and then reads the text of each prompt the fragment manager holds. Setup
 * gives each test a fresh SDK process, and teardown destroys the screen and stops that process.
 */
package com.lanravo.fragment.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lanravo.activity.AppDisabledActivity;
import com.lanravo.testing.SdkSession;
import com.lanravo.util.LanravoConstants;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SystemTimeErrorDialogTest {
    private SdkSession session;
    private ActivityController<AppDisabledActivity> screen;

    @Before
    public void setUp() throws Exception {
        session = SdkSession.newProcess();
    }

    @After
    public void tearDown() {
        // The screen is null when a test fails before building it, and it must be destroyed before
        // the session stops so the SDK does not still see it as presented.
        if (screen != null) {
            // the screen counts as presented until destroyed
            screen.pause().stop().destroy();
        }
        if (session != null) {
            session.stop();
        }
    }

    /**
     * The device-time prompt (the screen the SDK opens when the server refuses the device's clock)
     * still shows the server's words after Android re-creates the screen, e.g. on rotation.
     */
    @Test
    public void theDeviceTimePromptOutlivesTheScreensRecreation() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppDisabledActivity.class)
                .putExtra(AppDisabledActivity.EXTRA_MODE, LanravoConstants.AppDisabledMode.INVALID_DEVICE_TIME.name())
                .putExtra(AppDisabledActivity.EXTRA_SERVER_ERROR_MESSAGE, "The device clock is 2 hours off");
        // setup() drives the activity through create, start and resume, so the prompt is showing
        // before the re-creation.
        screen = Robolectric.buildActivity(AppDisabledActivity.class, intent).setup();

        // Recreation saves the instance state and builds a new activity, which is the same path
        // Android takes on rotation.
        screen.recreate();

        List<SystemTimeErrorDialog> prompts = new ArrayList<>();
        // Each prompt in the re-created manager is collected rather than only the first. If a
        // restored prompt and a newly shown one sit side by side, both must carry the server's
        // text.
        for (Fragment f : screen.get().getSupportFragmentManager().getFragments()) {
            if (f instanceof SystemTimeErrorDialog) {
                prompts.add((SystemTimeErrorDialog) f);
            }
        }
        assertFalse(prompts.isEmpty());
        for (SystemTimeErrorDialog prompt : prompts) {
            // The prompt is an alert dialog, so its message sits in the platform's
            // android.R.id.message view.
            TextView message = prompt.getDialog().findViewById(android.R.id.message);
            assertEquals("The device clock is 2 hours off", message.getText().toString());
        }
    }
}
