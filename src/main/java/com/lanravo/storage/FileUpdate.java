/*
 * Runs file downloads that JobScheduler starts. UpdateJobService starts one UpdateTask per job on
 * the thread-pool executor and keeps it under its job id, so onStopJob and onDestroy can cancel
 * it. The task reads the URL, the path and the package-type name from the job extras. It fetches
 * with an HTTP client built fresh on each call and hands the response to
 * FileUpdateResponseHandler, which writes the file. The status code, or -1 for bad extras or a
 * failure, is reported to the asset manager when the extras carry a request code.
 */
package com.lanravo.storage;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;

import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.util.AdHocHttpClient;

import java.lang.ref.WeakReference;
import java.util.Locale;

import okhttp3.Response;

class FileUpdate {

    // Fetched per update: a job may run before the app component (and its client) exists.
    static AdHocHttpClient httpClient() {
        return new AdHocHttpClient(LanravoApplicationDelegate.getOkHttpClient());
    }

    public static class UpdateJobService extends JobService {

        private static final String TAG = "FILE_UPDATE.JOB";

        /**
         * Holds only the most recently started task; mUpdateTasks is the per-job map used for
         * cancellation.
         */
        UpdateTask mUpdateTask;
        private final SparseArray<UpdateTask> mUpdateTasks = new SparseArray<>();

        @Override
        public boolean onStartJob(final JobParameters params) {
            FileUpdate.log(TAG, "d", "UpdateJobService: lazyUpdate received");
            // Copies the job's PersistableBundle into the Bundle type that UpdateTask reads.
            Bundle startBundle = new Bundle(params.getExtras());

            mUpdateTask = new UpdateTask(startBundle, UpdateJobService.this.getBaseContext())
            {
                @Override
                protected void onPostExecute(Integer aBoolean) {
                    super.onPostExecute(aBoolean);
                    // Removes the entry only if it still maps to this task, so a newer task put
                    // under the same job id is not dropped.
                    if (mUpdateTasks.get(params.getJobId()) == this) {
                        mUpdateTasks.remove(params.getJobId());
                    }
                    // false means no reschedule, so a failed download is not retried by the
                    // scheduler.
                    jobFinished(params,false);
                }
            };

            mUpdateTasks.put(params.getJobId(), mUpdateTask);
            mUpdateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            // true tells JobScheduler that work continues on another thread until jobFinished is
            // called.
            return true;
        }

        @Override
        public boolean onStopJob(JobParameters params) {
            UpdateTask task = mUpdateTasks.get(params.getJobId());
            if (task != null) {
                // cancel(true) interrupts the worker thread; a cancelled AsyncTask gets
                // onCancelled rather than onPostExecute, so jobFinished is not called for it.
                task.cancel(true);
                mUpdateTasks.remove(params.getJobId());
            }
            // true asks the scheduler to reschedule the stopped job.
            return true;
        }

        @Override
        public void onDestroy() {
            for (int i = 0; i < mUpdateTasks.size(); i++) {
                mUpdateTasks.valueAt(i).cancel(true);
            }
            mUpdateTasks.clear();
            super.onDestroy();
        }
    }

    static class UpdateTask extends AsyncTask<Void, Void, Integer> {

        private static final String TAG = "FILE_UPDATE.UPDATE_TASK";
        private static final String RESOURCE_NOT_FOUND = "Resource not found";

        Bundle mBundle;
        /**
         * A weak reference, so the task does not keep the service alive; get() may yield null, and
         * that null is passed on to the handler.
         */
        WeakReference<Context> mContext;

        UpdateTask(Bundle bundle, Context context) {
            mBundle = bundle;
            mContext = new WeakReference<>(context);
        }

        /**
         * Requires three extras to be present and to be Strings; the request code is optional
         * here.
         */
        private boolean isBundleValid()
        {
            return (mBundle != null)
                    && (mBundle.containsKey(FileUpdateIntentService.EXTRA_REMOTE_URL))
                    && (mBundle.containsKey(FileUpdateIntentService.EXTRA_LOCAL_PATH))
                    && (mBundle.containsKey(FileUpdateIntentService.EXTRA_OTA_PACKAGE_TYPE))
                    && (mBundle.get(FileUpdateIntentService.EXTRA_REMOTE_URL) instanceof String)
                    && (mBundle.get(FileUpdateIntentService.EXTRA_LOCAL_PATH) instanceof String)
                    && (mBundle.get(FileUpdateIntentService.EXTRA_OTA_PACKAGE_TYPE) instanceof String);
        }

        private int update(String remoteUrl, String localPath, OtaPackageType packageType) {

            // A null URL gets a default response built with RESOURCE_NOT_FOUND instead of a
            // request, so the handler still has a Response to classify.
            try (Response remoteUrlResponse = (remoteUrl != null)? FileUpdate.httpClient().get(remoteUrl) : FileUpdate.httpClient().defaultResponse(RESOURCE_NOT_FOUND)) {
                return new FileUpdateResponseHandler(LanravoApplicationDelegate.getLanravoPreferencesManager()).handleResponseAndPersistFile(mContext.get(), remoteUrlResponse, localPath, packageType);
            } catch (FileUpdateFailedException e) {
                FileUpdate.log(TAG, "e", e.getMessage());
            }
            return -1;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            if (isBundleValid())
            {
                String url = mBundle.getString(FileUpdateIntentService.EXTRA_REMOTE_URL);
                String path = mBundle.getString(FileUpdateIntentService.EXTRA_LOCAL_PATH);
                // valueOf throws IllegalArgumentException if the string names no OtaPackageType
                // constant; isBundleValid checks only the type, not the value.
                OtaPackageType packageType = OtaPackageType.valueOf(mBundle.getString(FileUpdateIntentService.EXTRA_OTA_PACKAGE_TYPE));

                FileUpdate.log(TAG, "d", String.format(Locale.getDefault(), "doInBackground: url: %s, path: %s, type: %s",url, path, packageType));

                return update(url, path, packageType);
            } else {
                return -1;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            FileUpdate.log(TAG, "d","doInBackground: update COMPLETE: " +  result);

            // Jobs from startUpdateOnBackground always carry a request code; the result is dropped
            // when no asset manager exists.
            if (mBundle.containsKey(FileUpdateIntentService.EXTRA_REQUEST_CODE))
            {
                LanravoAssetManager manager = LanravoApplicationDelegate.getAssetManager();
                if (manager != null)
                {
                    manager.onFileUpdateResult(mBundle.getInt(FileUpdateIntentService.EXTRA_REQUEST_CODE), result);
                }
            }
        }
    }


    // Only error-level messages are written out
    private static void log(String tag, String level, String message)
    {
        if (level.equals("e"))
        {
            Log.e(tag, message);
        }
    }
}
