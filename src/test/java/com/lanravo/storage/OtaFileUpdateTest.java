package com.lanravo.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ClipData;
import android.net.Network;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PersistableBundle;

import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.testing.SdkTestEnv;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import standin.StandInServer;

/**
 * OTA files as LanravoOTAPackage fetches them through the asset manager: a forced update with
 * progress (FileUpdateIntentService) and a background update (FileUpdate.UpdateJobService job),
 * each started the way Android starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class OtaFileUpdateTest {
    /**
     * The local path keeps the suffix after the name, while the served URL does not.
     */
    private static final String PATH = "ota/custom_theme.json-2026.0.14.0";
    /**
     * The quotes belong to the entity tag; the file server compares If-None-Match with this exact
     * string.
     */
    private static final String ETAG = "\"theme-v1\"";

    private StandInServer server;
    private HttpServer fileServer;
    /**
     * Synchronized because the HttpServer handler thread appends while the test thread reads.
     */
    private final List<String> ifNoneMatch = Collections.synchronizedList(new ArrayList<>());
    private Application app;
    private Activity activity;
    private LanravoAssetManager assetManager;

    // what the receiver / observer was told
    private final List<Integer> progress = new ArrayList<>();
    /**
     * Null until onCompleted runs; tests wait for this or error to become non-null.
     */
    private Boolean completed;
    private Exception error;
    /**
     * Status codes passed to update callbacks, in call order.
     */
    private final List<Integer> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = new StandInServer().start();
        app = RuntimeEnvironment.getApplication();
        SdkTestEnv.installHostGame(server.url(), Activity.class);
        // the SDK's singletons of an earlier test in this JVM hold that test's application
        ReflectionHelpers.setStaticField(LanravoApplicationDelegate.class, "mLanravoApplicationDelegate", null);
        // The preferences singleton is cleared as well, so it binds to this test's application.
        LanravoPreferences.clearInstance();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // initDagger builds the delegate for this activity, and the asset manager is taken from
        // it.
        LanravoApplicationDelegate.initDagger(activity);
        assetManager = LanravoApplicationDelegate.getAssetManager();
    }

    @After
    public void tearDown() {
        server.stop();
        // Only tests that call startFileServer create this server.
        if (fileServer != null) {
            fileServer.stop(0);
        }
    }

    @Test
    public void forcedUpdateDownloadsTheFileWithProgress() throws Exception {
        // 64 KiB of 'a', a body the test expects to produce more than one progress report.
        byte[] theme = new byte[64 * 1024];
        Arrays.fill(theme, (byte) 'a');
        server.publishFile("/ota/custom_theme.json", theme, "application/json");

        // getFileUpdateId derives the id from the local path.
        assetManager.forceUpdateLocalFile(assetManager.getFileUpdateId(PATH), server.url() + "/ota/custom_theme.json",
                PATH, OtaPackageType.Theme, receiver());
        runStartedService();
        await(() -> completed != null || error != null);

        assertNull(error);
        assertEquals(Boolean.TRUE, completed);
        // Progress must rise strictly and end at or below 100; for example 25, 50, 100 passes,
        // while 50, 50 fails the loop.
        assertTrue(progress.toString(), progress.size() > 1 && progress.get(progress.size() - 1) <= 100);
        for (int i = 1; i < progress.size(); i++) {
            assertTrue(progress.toString(), progress.get(i) > progress.get(i - 1));
        }
        // US_ASCII decoding is exact here because every byte is 'a'.
        assertEquals(new String(theme, StandardCharsets.US_ASCII), assetManager.getLocalFileDataString(PATH));
    }

    @Test
    public void updatesStoreTheETagAndKeepTheFileOnNotModified() throws Exception {
        String url = startFileServer("{\"theme\":1}");
        int id = assetManager.getFileUpdateId(PATH);

        assetManager.updateLocalFile(id, url, PATH, (updateId, result) -> results.add(result), false, OtaPackageType.Theme);
        runPendingJob();
        // The first fetch sends no If-None-Match, gets 200, and stores the ETag keyed by the URL.
        assertEquals(Integer.valueOf(200), results.get(0));
        assertEquals(ETAG, LanravoApplicationDelegate.getLanravoPreferencesManager().getETag(url));

        assetManager.updateLocalFile(id, url, PATH, (updateId, result) -> results.add(result), false, OtaPackageType.Theme);
        runPendingJob();
        // The first request carried no condition and the second carried the stored ETag, so the
        // server answered 304.
        assertEquals(Arrays.asList(null, ETAG), ifNoneMatch);
        assertEquals(Integer.valueOf(304), results.get(1));
        // On 304 the stored file is kept unchanged.
        assertEquals("{\"theme\":1}", assetManager.getLocalFileDataString(PATH));

        // a forced update of an unchanged file tells the receiver that nothing changed
        assetManager.forceUpdateLocalFile(id, url, PATH, OtaPackageType.Theme, receiver());
        // The forced update sends the same ETag, so the server again answers 304.
        runStartedService();
        await(() -> completed != null || error != null);
        // onCompleted(false) means the receiver saw no change.
        assertEquals(Boolean.FALSE, completed);
        assertEquals("{\"theme\":1}", assetManager.getLocalFileDataString(PATH));
    }

    @Test
    public void jobRunBeforeTheSdkStartedLeavesLaterUpdatesOnTheSdkClient() throws Exception {
        String url = startFileServer("{\"theme\":1}");
        // Android may run a scheduled job in a new process before the game has started the SDK
        FileUpdateIntentService.startUpdateOnBackground(app, 1, url, PATH, OtaPackageType.Theme);
        ReflectionHelpers.setStaticField(LanravoApplicationDelegate.class, "mLanravoApplicationDelegate", null);
        runPendingJob();
        // The job still writes the file without a delegate.
        assertTrue(assetManager.existsLocalFile(PATH));

        // After re-initialising, a normal update stores the ETag through the new delegate's
        // preferences.
        LanravoApplicationDelegate.initDagger(activity);
        assetManager = LanravoApplicationDelegate.getAssetManager();
        assetManager.updateLocalFile(1, url, PATH, (updateId, result) -> results.add(result), false, OtaPackageType.Theme);
        runPendingJob();
        assertEquals(ETAG, LanravoApplicationDelegate.getLanravoPreferencesManager().getETag(url));
    }

    @Test
    public void failedDownloadsAreReportedAndLeaveNoBadFile() throws Exception {
        // a URL the server does not have: the old file stays, its ETag is dropped
        String missing = startFileServer("{}").replace("custom_theme.json", "missing.json");
        Files.write(localFile(PATH).toPath(), "old".getBytes(StandardCharsets.UTF_8));
        // A stale ETag is planted first so the test can check that the failure drops it.
        LanravoApplicationDelegate.getLanravoPreferencesManager().updateETag(missing, ETAG);
        assetManager.forceUpdateLocalFile(2, missing, PATH, OtaPackageType.Theme, receiver());
        runStartedService();
        await(() -> error != null);
        // The error must be a FileUpdateFailedException carrying the HTTP status.
        assertEquals(404, ((FileUpdateFailedException) error).getCode());
        assertFalse(LanravoApplicationDelegate.getLanravoPreferencesManager().hasETag(missing));
        assertEquals("old", assetManager.getLocalFileDataString(PATH));

        // an unsigned JS bundle is refused and removed
        error = null;
        String bundlePath = "ota/index.android.bundle-2026.0.14.0";
        // 4096 zero bytes carry no signature section, so bundle verification must fail.
        server.publishFile("/ota/index.android.bundle", new byte[4096], "application/javascript");
        assetManager.forceUpdateLocalFile(3, server.url() + "/ota/index.android.bundle", bundlePath, OtaPackageType.JsBundle, receiver());
        runStartedService();
        await(() -> error != null);
        assertTrue(error instanceof FileUpdateFailedException);
        // The refused bundle is not left at its local path.
        assertFalse(assetManager.existsLocalFile(bundlePath));
    }

    private FileUpdateProgressReceiver receiver() {
        // Each callback only records what it was told; the test thread reads these fields after
        // await.
        return new FileUpdateProgressReceiver(new FileUpdateProgressReceiver.Callback() {
            @Override
            public void onProgress(int percent) {
                progress.add(percent);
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

    /** Serves body with an ETag and answers a matching If-None-Match with 304. */
    private String startFileServer(String body) throws Exception {
        // Port 0 lets the system pick a free port on loopback; backlog 0 uses the system default.
        fileServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        fileServer.createContext("/ota/custom_theme.json", exchange -> {
            String condition = exchange.getRequestHeaders().getFirst("If-None-Match");
            ifNoneMatch.add(condition);
            exchange.getResponseHeaders().set("ETag", ETAG);
            if (ETAG.equals(condition)) {
                // 304 with length -1 sends headers only, with no body.
                exchange.sendResponseHeaders(304, -1);
            } else {
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                // The exact byte length is sent, since the body's size is known in advance.
                exchange.sendResponseHeaders(200, bytes.length);
                exchange.getResponseBody().write(bytes);
            }
            // Closing the exchange ends the response, so the client sees it complete.
            exchange.close();
        });
        fileServer.start();
        InetSocketAddress address = fileServer.getAddress();
        // The URL is built from the address actually bound, including the chosen port.
        return "http://" + address.getHostString() + ":" + address.getPort() + "/ota/custom_theme.json";
    }

    private File localFile(String path) {
        File file = new File(app.getNoBackupFilesDir(), path);
        // The path has an "ota" subdirectory, which must exist before the file is written.
        file.getParentFile().mkdirs();
        return file;
    }

    /** Android runs the intent the asset manager started. */
    private void runStartedService() {
        // getNextStartedService takes the intent the asset manager started, and startCommand
        // delivers it with flags 0 and start id 1.
        Robolectric.buildService(FileUpdateIntentService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    /** The JobScheduler runs the job the asset manager scheduled, until the job reports it finished. */
    private void runPendingJob() {
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        // Takes the first pending job; cancelling it removes it, so the next call finds the job
        // scheduled after it.
        JobInfo job = scheduler.getAllPendingJobs().get(0);
        scheduler.cancel(job.getId());
        // JobParameters has no public constructor; reflection passes the job's id and extras, with
        // nulls and defaults for the rest, in the constructor's parameter order.
        JobParameters params = ReflectionHelpers.callConstructor(JobParameters.class,
                ClassParameter.from(IBinder.class, null), ClassParameter.from(String.class, null),
                ClassParameter.from(int.class, job.getId()), ClassParameter.from(PersistableBundle.class, job.getExtras()),
                ClassParameter.from(Bundle.class, null), ClassParameter.from(ClipData.class, null),
                ClassParameter.from(int.class, 0), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(Uri[].class, null), ClassParameter.from(String[].class, null),
                ClassParameter.from(Network.class, null));
        FileUpdate.UpdateJobService service = Robolectric.buildService(FileUpdate.UpdateJobService.class).create().get();
        // onStartJob starts the work, and the test waits until the service reports the job
        // finished.
        service.onStartJob(params);
        await(() -> shadowOf(service).getIsJobFinished());
    }

    /** The download runs on the service's own thread; its results arrive on the main looper. */
    private static void await(BooleanSupplier done) {
        // Each wait is bounded at 10 seconds.
        SdkTestEnv.runUntil(done, Duration.ofSeconds(10));
    }
}
