/*
 * Checks AtomicFileManager. The boolean constructor argument picks the directory: false gave the
 * no-backup files dir, true the files dir. Data written through the manager is readable at the
 * base file once try-with-resources has closed it.
 */
package com.lanravo.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import okio.Buffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AtomicFileManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void downloadedBodyLandsInTheNoBackupFile() throws Exception {
        byte[] body = "bundle-v2".getBytes(StandardCharsets.UTF_8);
        File file;
        try (AtomicFileManager manager = new AtomicFileManager("bundle.js", false, context)) {
            // An okio Buffer serves as the source, standing for a downloaded response body.
            manager.updateFileFromSource(new Buffer().write(body));
            // The file is captured inside the block so it can be checked after close.
            file = manager.getBaseFile();
        }
        assertTrue(file.getPath().startsWith(context.getNoBackupFilesDir().getPath()));
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void updateIsOnlyVisibleOnceClosed() throws Exception {
        byte[] data = {1, 2, 3};
        File file;
        try (AtomicFileManager manager = new AtomicFileManager("theme.zip", true, context)) {
            manager.updateFile(data);
            file = manager.getBaseFile();
            // Before close, the base file does not exist yet: the written bytes appear there only
            // once the manager is closed.
            assertFalse(file.exists());
        }
        // With true the file lands under the ordinary files dir instead.
        assertTrue(file.getPath().startsWith(context.getFilesDir().getPath()));
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));
    }
}
