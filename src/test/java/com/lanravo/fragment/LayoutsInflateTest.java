/*
 * Inflates every file in src/main/res/layout under the SDK's fullscreen theme. Each file name is
 * turned into its R.layout id. Inflation failures are collected rather than thrown, so one run
 * reports every broken layout at once.
 */
package com.lanravo.fragment;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ContextThemeWrapper;
import android.widget.FrameLayout;

import com.lanravo.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LayoutsInflateTest {

    /** Every file in src/main/res/layout inflates under the theme the SDK's screens use. */
    @Test
    public void everyLayoutInflatesUnderTheSdkTheme() {
        Context app = RuntimeEnvironment.getApplication();
        Context themed = new ContextThemeWrapper(app, R.style.Theme_Lanravo_Fullscreen);
        LayoutInflater inflater = LayoutInflater.from(themed);
        // The path is relative to the working directory; listFiles returns null when the folder is
        // missing, which the next assert reports.
        File[] files = new File("src/main/res/layout").listFiles();
        assertNotNull("run from the project folder", files);
        List<String> failed = new ArrayList<>();
        for (File file : files) {
            // Strips only a trailing ".xml", e.g. "menu.xml" becomes "menu".
            String name = file.getName().replaceFirst("\\.xml$", "");
            // getIdentifier returns 0 for an unknown name, and the assert below then fails at once
            // instead of collecting.
            int id = app.getResources().getIdentifier(name, "layout", app.getPackageName());
            assertNotEquals("no R.layout." + name, 0, id);
            try {
                // A themed parent with attachToRoot false lets layout params resolve without
                // attaching the view.
                assertNotNull(inflater.inflate(id, new FrameLayout(themed), false));
            } catch (RuntimeException e) {
                // Only RuntimeExceptions are collected; a null inflation fails the assertNotNull
                // above immediately.
                failed.add(name + ": " + e);
            }
        }
        assertTrue(failed.toString(), failed.isEmpty());
    }
}
