package com.lanravo.react;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.R;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.storage.FileUpdateIntentService;
import com.lanravo.storage.FileUpdateProgressReceiver;
import com.lanravo.storage.LanravoAssetManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * OTA updates of the JS bundle and the theme: downloaded through the asset manager from the
 * server's base package URL (setting theme.base.url), used only when they pass SecurityUtil's
 * signature check, which no test can pass (no key is made for it).
 */
@RunWith(RobolectricTestRunner.class)
public class LanravoOTAPackageTest {
    /**
     * Local paths of the OTA files: folder, file name and the version suffix both constants share;
     * the Arabic-digit test checks that getFormattedFilePath builds exactly BUNDLE.
     */
    private static final String BUNDLE = "ota/index.android.bundle-2026.0.14.0";
    private static final String THEME = "ota/theme.json-2026.0.14.0";

    private ReactBridgeHarness bridge;
    private LanravoReactNativeControllerImpl controller;
    private LanravoAssetManager assets;
    /**
     * Boxed so that null means the callback has not run yet; runDownload polls this and error.
     */
    private Boolean completed;
    private Exception error;

    @Before
    public void setUp() throws Exception {
        // The harness runs this lambda before launching the SDK, so the setting is on the server
        // from the first request.
        bridge = ReactBridgeHarness.signIn(server -> server.settings().put("theme.base.url", server.url() + "/ota"));
        // Cast to the implementation because the tests read its mPackage field and its Source
        // getters.
        controller = (LanravoReactNativeControllerImpl) LanravoApplicationDelegate.getReactController();
        assets = LanravoApplicationDelegate.getAssetManager();
    }

    @After
    public void tearDown() {
        bridge.stop();
    }

    /**
     * A payload of size copies of one byte, e.g. filled(10, 'o') gives ten bytes of 0x6F.
     */
    private static byte[] filled(int size, char c) {
        byte[] data = new byte[size];
        Arrays.fill(data, (byte) c);
        return data;
    }

    private FileUpdateProgressReceiver receiver() {
        return new FileUpdateProgressReceiver(new FileUpdateProgressReceiver.Callback() {
            @Override
            public void onProgress(int percent) {
            }

            @Override
            public void onCompleted(boolean updateOccurred) {
                completed = updateOccurred;
            }

            @Override
            public void onError(Exception exception) {
                error = exception;
            }
        });
    }

    /** Android starts the download service the asset manager asked for. */
    private void runDownload() {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric only records a started service, so the recorded intent is popped and the
        // service is built and given one start command (flags 0, start id 1); without this no
        // download runs.
        Robolectric.buildService(FileUpdateIntentService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // Waits up to the harness's 20 seconds for either callback outcome.
        ReactBridgeHarness.runUntil(() -> completed != null || error != null);
    }

    private File localFile(String path) throws Exception {
        File file = new File(assets.getFileAbsolutePath(path));
        // Creates the ota folder first, since Files.write does not create parent directories.
        file.getParentFile().mkdirs();
        return file;
    }

    @Test
    public void unsignedBundleDownloadedFromTheBaseUrlIsRejectedAndThePackagedOneStays() {
        bridge.server.publishFile("/ota/index.android.bundle", filled(4_100_000, 'a'), "application/javascript");

        controller.updateOtaPackageWithProgress(receiver());
        runDownload();

        // Exactly one GET proves the bundle came from the base URL and was not retried.
        assertEquals(1, bridge.server.requests("GET", "/ota/index.android.bundle").size());
        assertNotNull(error);
        // A rejected download leaves no versioned bundle file behind.
        assertFalse(assets.existsLocalFile(BUNDLE));
        assertEquals("assets://index_android_bundle", controller.mPackage.getJsBundlePath());
        assertEquals(LanravoReactNativeControllerImpl.Source.ASSETS, controller.getJsBundleSource());
    }

    @Test
    public void downloadedThemeThatFailsItsSignatureGivesWayToThePackagedTheme() throws Exception {
        // A theme document whose signature cannot verify, so it may be stored but not used.
        String theme = "{\"payload\":\"" + new String(filled(6000, 'e'), StandardCharsets.US_ASCII) + "\",\"signature\":\"c2ln\"}";
        bridge.server.publishFile("/ota/theme.json", theme.getBytes(StandardCharsets.US_ASCII), "application/json");

        controller.updateThemeWithProgress(receiver());
        runDownload();

        assertEquals(Boolean.TRUE, completed);
        // The downloaded file is kept byte for byte; the signature is checked only when the theme
        // is read.
        assertEquals(theme, assets.getLocalFileDataString(THEME));
        assertEquals(assets.getResourceFileDataString(R.raw.theme), controller.getThemeJsonString());
        assertEquals(LanravoReactNativeControllerImpl.Source.RAW, controller.getThemeSource());
    }

    @Test
    public void bundleOnDiskThatFailsItsSignatureIsDeletedAndTheScreenBlocked() throws Exception {
        Files.write(localFile(BUNDLE).toPath(), filled(4_100_000, 'b'));
        // Called for its side effect: resolving the path sets the source checked next.
        controller.mPackage.getJsBundlePath();
        assertEquals(LanravoReactNativeControllerImpl.Source.OTA, controller.getJsBundleSource());

        controller.mPackage.handleJsBundleFileAuthentication();
        // the SDK's screen (an AppCompatActivity) shows the dialog that can only close it
        ReactBridgeHarness.runUntil(this::blockingDialogShown);

        // Failing authentication removes the file, so the next lookup falls back to the packaged
        // asset.
        assertFalse(assets.existsLocalFile(BUNDLE));
        assertEquals("assets://index_android_bundle", controller.mPackage.getJsBundlePath());
    }

    @Test
    public void staleAssetsOfOlderSdkVersionsAreReleased() throws Exception {
        // Only the bundle whose suffix differs from the current one is stale; the current theme
        // and a file with no suffix must survive.
        Files.write(localFile("ota/index.android.bundle-2025.9.1.0").toPath(), filled(10, 'o'));
        Files.write(localFile("ota/theme.json-2026.0.14.0").toPath(), filled(10, 't'));
        Files.write(localFile("ota/README").toPath(), filled(10, 'r'));

        controller.releaseStaleAssets();

        assertFalse(assets.existsLocalFile("ota/index.android.bundle-2025.9.1.0"));
        assertTrue(assets.existsLocalFile("ota/theme.json-2026.0.14.0"));
        assertTrue(assets.existsLocalFile("ota/README"));
    }

    /** A device whose language writes other digits (Arabic) still names and finds its bundle by the SDK version. */
    @Test
    public void bundleOnDiskIsFoundOnADeviceWritingArabicDigits() throws Exception {
        Locale device = Locale.getDefault();
        // Changed globally for this test, so the finally block restores it for later tests in the
        // same JVM.
        Locale.setDefault(Locale.forLanguageTag("ar-EG"));
        try {
            String path = controller.mPackage.getFormattedFilePath(LanravoOTAPackage.INDEX_ANDROID_BUNDLE);
            Files.write(localFile(path).toPath(), filled(4_100_000, 'b'));
            controller.mPackage.getJsBundlePath();

            assertEquals(BUNDLE, path);
            assertEquals(LanravoReactNativeControllerImpl.Source.OTA, controller.getJsBundleSource());
        } finally {
            Locale.setDefault(device);
        }
    }

    private boolean blockingDialogShown() {
        // The harness activity here is the loading screen; the dialog counts as shown once any
        // fragment of its support manager is a GeneralAlertDialog.
        for (Fragment fragment : ((FragmentActivity) bridge.activity).getSupportFragmentManager().getFragments()) {
            if (fragment instanceof GeneralAlertDialog) {
                return true;
            }
        }
        return false;
    }
}
