package com.lanravo.storage;

import com.lanravo.LanravoApplicationDelegate;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

/**
 * Http client for GET calls whose response body reports how much of it has been read.
 * Sibling of {@link com.lanravo.util.AdHocHttpClient}; it uses the same app-wide OkHttpClient, so
 * the ETag interceptor and the cache apply to its calls too.
 */
public class DownloadProgressHttpClient {

    /**
     * Told after every read of the response body.
     */
    public interface ProgressListener {
        void update(long bytesRead, long contentLength, boolean done);
    }

    private final ProgressListener mProgressListener;
    private OkHttpClient mClient;

    public DownloadProgressHttpClient(ProgressListener progressListener) {
        mProgressListener = progressListener;
        mClient = LanravoApplicationDelegate.getOkHttpClient();
    }

    /**
     * Get to given URL. The returned response must be closed by the caller.
     */
    public Response get(String url) throws IOException {
        Request request = new Request.Builder()
                .url(url)
                .build();

        // Null before the app component exists; a default client is then created once and kept.
        if (mClient == null) {
            mClient = new OkHttpClient();
        }

        Response response = mClient.newCall(request).execute();
        if (response.body() == null) {
            return response;
        }
        return response.newBuilder()
                .body(new ProgressResponseBody(response.body(), mProgressListener))
                .build();
    }

    /**
     * Wraps a response body and counts the bytes read from it.
     */
    private static class ProgressResponseBody extends ResponseBody {

        private final ResponseBody mResponseBody;
        private final ProgressListener mProgressListener;
        private BufferedSource mBufferedSource;

        ProgressResponseBody(ResponseBody responseBody, ProgressListener progressListener) {
            mResponseBody = responseBody;
            mProgressListener = progressListener;
        }

        @Override
        public MediaType contentType() {
            return mResponseBody.contentType();
        }

        @Override
        public long contentLength() {
            return mResponseBody.contentLength();
        }

        @Override
        public BufferedSource source() {
            if (mBufferedSource == null) {
                mBufferedSource = Okio.buffer(source(mResponseBody.source()));
            }
            return mBufferedSource;
        }

        private Source source(Source source) {
            return new ForwardingSource(source) {
                long totalBytesRead = 0L;

                @Override
                public long read(Buffer sink, long byteCount) throws IOException {
                    long bytesRead = super.read(sink, byteCount);
                    // read() returns -1 once the body is exhausted.
                    totalBytesRead += bytesRead != -1 ? bytesRead : 0;
                    mProgressListener.update(totalBytesRead, mResponseBody.contentLength(), bytesRead == -1);
                    return bytesRead;
                }
            };
        }
    }
}
