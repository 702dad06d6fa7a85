/*
 * Offers two ways to download an OTA file to local storage. startUpdateOnBackground schedules a
 * JobScheduler job handled by FileUpdate.UpdateJobService. startUpdateWithProgress starts this
 * IntentService with the same extras plus an optional ResultReceiver. onHandleIntent checks the
 * extras and runs handleUpdateWithProgress on the worker thread. That method downloads through a
 * progress-reporting client, persists the file via FileUpdateResponseHandler, and sends result
 * codes: 1 for progress, 2 for success, 3 for not modified and -1 for failure. lastSentProgress is
 * instance state shared by the progress callback and the finally block that resets it.
 */
package com.lanravo.storage;

import android.app.IntentService;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.os.ResultReceiver;

import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.util.ContraUtils;

import java.io.IOException;

import okhttp3.Response;

public class FileUpdateIntentService extends IntentService {
    public static final String ACTION_UPDATE_WITH_PROGRESS = "com.lanravo.storage.action.UPDATE_WITH_PROGRESS";

    /**
     * Extra keys also read by FileUpdate.UpdateTask from the job bundle, so both paths share one
     * set of names.
     */
    public static final String EXTRA_REQUEST_CODE = "com.lanravo.storage.extra.REQUEST_CODE";
    public static final String EXTRA_OTA_PACKAGE_TYPE = "com.lanravo.storage.extra.OTA_PACKAGE_TYPE";
    public static final String EXTRA_REMOTE_URL = "com.lanravo.storage.extra.REMOTE_URL";
    public static final String EXTRA_LOCAL_PATH = "com.lanravo.storage.extra.LOCAL_PATH";
    public static final String EXTRA_UPDATE_PROGRESS_RECEIVER = "com.lanravo.storage.extra.UPDATE_PROGRESS_RECEIVER";

    private static final String TAG = "FileUpdateIntentService";

    /**
     * Highest percentage already sent for the current download; -1 lets the first percentage
     * through. It is reset after each intent, since IntentService handles intents one at a time.
     */
    private int lastSentProgress = -1;

    public FileUpdateIntentService() {
        super("FileUpdateIntentService");
    }

    /**
     * Schedules a background job that downloads the file with the given parameters.
     */
    public static void startUpdateOnBackground(Context context, int requestCode, String remoteUrl, String localPath, OtaPackageType packageType)
    {
        ComponentName mServiceComponent = new ComponentName(context, FileUpdate.UpdateJobService.class);
        PersistableBundle extras = new PersistableBundle();
        extras.putInt(EXTRA_REQUEST_CODE, requestCode);
        extras.putString(EXTRA_REMOTE_URL, remoteUrl);
        extras.putString(EXTRA_LOCAL_PATH, localPath);
        // The type is stored by name() so that OtaPackageType.valueOf can rebuild it on the
        // receiving side.
        extras.putString(EXTRA_OTA_PACKAGE_TYPE, packageType.name());
        // The request code doubles as the job id, so scheduling again with the same code replaces
        // a pending job with that id. The override deadline lets the job run within an hour even
        // if the network constraint is unmet.
        JobInfo.Builder builder = new JobInfo.Builder(requestCode, mServiceComponent)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setOverrideDeadline(60 * 60 * 1000) // 1 hour max delay...
                .setRequiresDeviceIdle(false)
                .setExtras(extras);


        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // If no JobScheduler is returned, nothing is scheduled and no error reaches the caller.
        if (jobScheduler != null) {
            jobScheduler.schedule(builder.build());
        }
    }

    /**
     * Starts this service to perform action Update with the given parameters. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     *
     * Downloads the file in the background
     *    RequestCode - identifier for the request
     *    RemoteUrl - endpoint for the file
     *    Local Path - Where to save the data on the local fileset
     *    Update Progress Receiver - Download progress, Success, or failure
     */
    public static void startUpdateWithProgress(Context context,
                                               int requestCode,
                                               String remoteUrl,
                                               String localPath,
                                               OtaPackageType packageType,
                                               FileUpdateProgressReceiver receiver) {

        Intent intent = new Intent(context, FileUpdateIntentService.class);
        intent.setAction(ACTION_UPDATE_WITH_PROGRESS);
        intent.putExtra(EXTRA_REQUEST_CODE, requestCode);
        intent.putExtra(EXTRA_REMOTE_URL, remoteUrl);
        intent.putExtra(EXTRA_LOCAL_PATH, localPath);
        intent.putExtra(EXTRA_OTA_PACKAGE_TYPE, packageType.name());

        if (receiver != null)
        {
            // Left out when null, so onHandleIntent's hasExtra check yields a null receiver.
            intent.putExtra(EXTRA_UPDATE_PROGRESS_RECEIVER, receiver);
        }

        // IntentService queues intents and handles them in order on a single worker thread.
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // The request code is not required; a missing one is read as -1.
            if (ACTION_UPDATE_WITH_PROGRESS.equals(action)
                    && intent.hasExtra(EXTRA_REMOTE_URL)
                    && intent.hasExtra(EXTRA_LOCAL_PATH)
                    && intent.hasExtra(EXTRA_OTA_PACKAGE_TYPE))
            {
                final String remoteUrl = intent.getStringExtra(EXTRA_REMOTE_URL);
                final String localPath = intent.getStringExtra(EXTRA_LOCAL_PATH);
                final int requestCode = intent.getIntExtra(EXTRA_REQUEST_CODE, -1);
                // valueOf throws for a name that matches no OtaPackageType constant.
                final OtaPackageType packageType = OtaPackageType.valueOf(intent.getStringExtra(EXTRA_OTA_PACKAGE_TYPE));
                final ResultReceiver receiver = (intent.hasExtra(EXTRA_UPDATE_PROGRESS_RECEIVER))
                        ? (ResultReceiver) intent.getParcelableExtra(EXTRA_UPDATE_PROGRESS_RECEIVER) : null;

                handleUpdateWithProgress(requestCode, remoteUrl, localPath, packageType, receiver);
            } else {
                ContraUtils.log(TAG, "e", "File Update Service started without all intent extras");
            }
        }
    }

    /**
     * handle the Update Action in the provided background thread
     */
    private void handleUpdateWithProgress(final int requestCode,
                                          final String remoteUrl,
                                          final String localPath,
                                          final OtaPackageType updateType,
                                          final ResultReceiver updateProgressResult)
    {
        DownloadProgressHttpClient dpClient = new DownloadProgressHttpClient((bytesRead, contentLength, done) -> {
            if (updateProgressResult == null) {
                return;
            }

            // Done and zero-byte callbacks are skipped; completion is reported by the status codes
            // below.
            if (!done && bytesRead > 0)
            {
                Bundle progressBundle = new Bundle();
                // Multiplies as long before the cast; for example 512 of 2048 bytes gives
                // 100*512/2048 = 25.
                int progress = (int)(100 * bytesRead / contentLength);

                // Sends only strictly rising percentages, so at most one message per percentage
                // point instead of one per chunk.
                if (progress > lastSentProgress) {
                    lastSentProgress = progress;
                    progressBundle.putInt("com.lanravo.storage.param.Progress", progress);
                    updateProgressResult.send(1, progressBundle);
                }
            }
        });

        // try-with-resources closes the response even when the handler throws.
        try (Response response = dpClient.get(remoteUrl)) {

            int status = new FileUpdateResponseHandler(LanravoApplicationDelegate.getLanravoPreferencesManager()).handleResponseAndPersistFile(getApplicationContext(), response, localPath, updateType);

            if (updateProgressResult != null)
            {
                // The handler returns only 200 or 304; every other code arrives as
                // FileUpdateFailedException.
                switch (status) {
                    case 200:
                        updateProgressResult.send(2, new Bundle());
                        break;
                    case 304:
                        updateProgressResult.send(3, new Bundle());
                        break;
                    default:
                        break;
                }
            }

        } catch (FileUpdateFailedException e) {
            if (updateProgressResult != null) {
                Bundle resultData = new Bundle();
                // The handler's exception is passed on unchanged under the Exception key with
                // result code -1.
                resultData.putSerializable("com.lanravo.storage.param.Exception", e);
                updateProgressResult.send(-1, resultData);
            }
        } catch (IOException ioe) {
            if (updateProgressResult != null) {
                Bundle resultData = new Bundle();
                // A network IOException is wrapped as a FileUpdateFailedException with code 500
                // and an empty URL, so the receiver handles a single exception type.
                FileUpdateFailedException fe = new FileUpdateFailedException("Network error", "", 500, ioe);
                resultData.putSerializable("com.lanravo.storage.param.Exception", fe);
                updateProgressResult.send(-1, resultData);
            }
        } finally {
            // Reset so that the next intent's download reports progress from the start.
            lastSentProgress = -1;
        }
    }
}
