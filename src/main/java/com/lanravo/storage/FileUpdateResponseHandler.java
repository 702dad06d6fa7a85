/*
 * Classifies an HTTP response for an OTA file. On 200 it writes the body atomically into the
 * no-backup files directory and checks it according to the package type. A 304 leaves the local
 * file as it is. Any other code, a null body, an I/O error or a failed check goes through
 * cleanETagAndThrowError, which drops the stored ETag for the request URL and throws
 * FileUpdateFailedException. So handleResponseAndPersistFile returns only 200 or 304.
 */
package com.lanravo.storage;

import android.content.Context;

import com.lanravo.security.SecurityUtil;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.MemoryLogger;

import java.io.IOException;
import java.net.HttpURLConnection;

import okhttp3.Request;
import okhttp3.Response;

public class FileUpdateResponseHandler {
    private static final String TAG = "FileUpdateResponseHandler";

    private final PreferencesManager.LanravoManager mPreferencesManager;

    public FileUpdateResponseHandler(PreferencesManager.LanravoManager preferencesManager) {
        mPreferencesManager = preferencesManager;
    }

    /**
     * Always throws; with no response or request, the URL becomes the string "null" (also the key
     * passed to removeETag) and the code becomes -1.
     */
    private void cleanETagAndThrowError(String message, Response httpResponse, Exception inner) throws FileUpdateFailedException
    {
        final Request request = (httpResponse != null) ? httpResponse.request() : null;
        final String url = ((request != null) && (request.url() != null)) ? request.url().toString() : "null";

        if (mPreferencesManager != null)
        {
            mPreferencesManager.removeETag(url);
        }

        int responseCode = (httpResponse != null) ? httpResponse.code() : -1;
        throw new FileUpdateFailedException(message, url, responseCode, inner);
    }

    private void handleResourceUpdate(Context context, Response remoteResponse, String localPath, OtaPackageType listType) throws FileUpdateFailedException
    {
        if (remoteResponse.body() == null) {
            cleanETagAndThrowError("Null Response Body for " + listType.name(), remoteResponse, null);
        }

        // false selects the no-backup directory; the closing in try-with-resources commits nothing
        // here because updateFileFromSource already finished the write.
        try (AtomicFileManager fileManager = new AtomicFileManager(localPath, false, context)) {
            fileManager.updateFileFromSource(remoteResponse.body().source());
            remoteResponse.body().close();

            MemoryLogger.logFileSize("FileUpdate " + listType.name(), fileManager.getBaseFile());

            // Starts false so that package types not listed in the switch are rejected.
            boolean hasValidSignature = false;
            switch (listType)
            {
                case JsBundle:
                    hasValidSignature = SecurityUtil.verifyJsBundleSignature(fileManager.getBaseFile());
                    break;
                case Theme:
                case ImagePrefetchList:
                    // These types get no signature check and are accepted as downloaded.
                    hasValidSignature = true;
                    break;
                default:
                    break;
            }

            if (!hasValidSignature)
            {
                if (listType == OtaPackageType.JsBundle)
                {
                    // if we have downloaded an invalid jsbundle, delete it immediately
                    if (fileManager.getBaseFile().exists()) {
                        // The file was already committed by updateFileFromSource, so an unsigned
                        // JsBundle is deleted here; files of other rejected types stay on disk.
                        fileManager.getBaseFile().delete();
                    }
                }
                cleanETagAndThrowError("Invalid bundle for " + listType.name(), remoteResponse, null);
            }
        } catch (IOException e) {
            // I/O failures while writing are rethrown as FileUpdateFailedException with the cause
            // attached, after the ETag is dropped.
            cleanETagAndThrowError(e.getMessage(), remoteResponse, e);
        }
    }

    public int handleResponseAndPersistFile(Context context, Response response, String localPath, OtaPackageType listType) throws FileUpdateFailedException
    {
        switch (response.code())
        {
            case HttpURLConnection.HTTP_OK:
                ContraUtils.log(TAG, "d", "update: RemoteUrl Request SUCCESS: " + response.request().url());
                handleResourceUpdate(context, response, localPath, listType);
                break;
            case HttpURLConnection.HTTP_NOT_MODIFIED:
                ContraUtils.log(TAG, "d", "update: RemoteUrl Resource Not-Modified");
                break;
            default:
                cleanETagAndThrowError("Unhandled Response: " + response.code(), response, null);
        }
        return response.code();
    }
}
