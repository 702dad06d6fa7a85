/*
 * Sends URL requests one at a time on a dedicated HandlerThread, resending the same request after
 * a backoff delay when the response is retryable. enqueue posts message 1 from any thread; the
 * handler adds the request to its queue and, if no drain is running, posts message 2. Each message
 * 2 sends the queue head, and handleResponse either removes it and schedules the next drain, or
 * keeps it and schedules a delayed retry. The queue and the busy flag are touched only from
 * handleMessage on the looper thread, so they need no locking.
 */
package unnamed;

import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.milalor.mobile.sdk.MilalorSettings;
import com.milalor.mobile.sdk.utils.MilalorLogger;

import java.io.DataOutputStream;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

public final class NetworkManager {
    protected MilalorLogger.TaggedLogger logger = MilalorLogger.withTag("MilalorNetworkModule");
    protected final RetryPolicy settings;
    protected final RequestHandler handler;

    public NetworkManager(RetryPolicy settings) {
        this.settings = settings;
        HandlerThread thread = new HandlerThread("NetworkManagerThread", 5);
        thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                logger.errorMessage("NetworkManager", "Thread = %s", t.getName());
                logger.error("NetworkManager", e);
            }
        });
        thread.start();
        // The thread must be started before getLooper is called; getLooper then waits until the
        // looper exists.
        handler = new RequestHandler(thread.getLooper(), settings);
    }

    private final class RequestHandler extends android.os.Handler {
        private final Queue<RetryableRequest> queue = new ArrayDeque<>();
        private final RetryPolicy settings;
        /**
         * True while a drain chain is pending or running; it keeps a second message 2 chain from
         * starting when more requests arrive.
         */
        private boolean busy = false;

        public RequestHandler(Looper looper, RetryPolicy settings) {
            super(looper);
            this.settings = settings;
        }

        protected final void handleResponse(int responseCode, RetryableRequest request) {
            try {
                logger.debug("handleRespond", "Response Code = %d", responseCode);
                // 0 is what executeRequest returns when no response code was obtained, so network
                // failures are retried like 502, 503 and 504; every other code, success or client
                // error alike, removes the request.
                switch (responseCode) {
                    case 0:
                    case 502:
                    case 503:
                    case 504:
                        // When isReadyForRetry reports true the request is dropped; otherwise its
                        // backoff advances and the same head is sent again after getNextDelay
                        // milliseconds, with busy still true so no other drain starts.
                        if (request.isReadyForRetry()) {
                            dequeueCurrent();
                            logger.debug("handleRespond", "Message reached deadline!");
                        } else {
                            request.advanceBackoff();
                            scheduleQueueDrain(NetworkManager.this, request.getNextDelay());
                        }
                        break;
                    default:
                        dequeueCurrent();
                }
            } catch (Exception e) {
                logger.error("handleRespond", e);
                // Dropping the head on an unexpected error keeps one failing request from stalling
                // the queue.
                dequeueCurrent();
            }
        }

        @Override
        public final void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    case 1:  // Add URL to queue.
                        logger.debug("handleMessage", "ADD");
                        RetryableRequest payload = (RetryableRequest) msg.obj;
                        // The queue is capped at settings.maxRetries entries: with a cap of 3 and
                        // three waiting, a fourth request is dropped with a warning.
                        if (queue.size() >= (settings.maxRetries)) {
                            logger.warn("handleMessage", "Limit Reached - Package won't be added to queue.");
                        } else {
                            queue.add(payload);
                            if (!busy) {
                                busy = true;
                                scheduleQueueDrain(NetworkManager.this, 0);
                            }
                        }
                        break;
                    case 2:  // Process URL queue.
                        // peek, not poll: the head stays queued until handleResponse decides to
                        // remove it, so a retry resends the same object.
                        RetryableRequest req = queue.peek();
                        if (req != null) {
                            // The first attempt records its time, a retry carries its count
                            if (req.getRetryCount() == 0) {
                                req.recordAttemptTime();
                            } else {
                                req.setRetryNum(String.valueOf(req.getRetryCount()));
                            }
                            logger.debug("handleMessage", "SEND");
                            int resp = executeRequest(req);
                            handleResponse(resp, req);
                        }
                        break;
                    default:
                        logger.errorMessage("handleMessage", "Unknown msg.what = %d", msg.what);
                        break;
                }
            } catch (Exception e) {
                logger.error("handleMessage", e);
            }
        }

        /**
         * Removes the head and, if requests remain, schedules the next drain at once, so the
         * following request goes out without delay.
         */
        protected final void dequeueCurrent() {
            queue.poll();
            busy = !queue.isEmpty();
            if (busy) {
                scheduleQueueDrain(NetworkManager.this, 0);
            }
        }

        protected final int executeRequest(RetryableRequest request) {
            DataOutputStream outputStream = null;
            HttpsURLConnection urlConnection;
            int responseCode = 0;
            try {
                Map<String, String> headers = request.getHeaders();
                String payload = request.getUrl();
                if (MilalorLogger.isLoggable(MilalorSettings.LogLevel.DEBUG.priority)) {
                    logger.debug("execute", "Url = %s", request.url);
                    logger.debug("execute", "Headers = ");
                    for (Map.Entry<String, String> header : headers.entrySet()) {
                        logger.debug("execute", "\t[%s, %s]", header.getKey(), header.getValue());
                    }
                    logger.debug("execute", "Payload = %s", payload);
                }

                URL url;
                url = new URL(request.url);

                // The cast fails for a non-https URL; the outer catch logs it and the method
                // returns 0, which handleResponse treats as retryable.
                urlConnection = (HttpsURLConnection) url.openConnection();
                try {
                    urlConnection.setRequestMethod(request.method);
                    //Set defaults
                    urlConnection.setRequestProperty("Content-Type", "application/json");
                    // Always overwrite defaults with user defined
                    for (Map.Entry<String, String> header : headers.entrySet()) {
                        urlConnection.setRequestProperty(header.getKey(), header.getValue());
                    }
                    final int nTimeoutMs = (int) TimeUnit.MINUTES.toMillis(1);
                    urlConnection.setConnectTimeout(nTimeoutMs);
                    urlConnection.setReadTimeout(nTimeoutMs);
                    urlConnection.setUseCaches(request.isSecure);
                    // The response code is read below, which is input: java.net refuses it with doInput false.
                    urlConnection.setDoInput(true);
                    // A request body is written only when shouldRetry is set; otherwise the
                    // request carries no body.
                    urlConnection.setDoOutput(request.shouldRetry);
                    if (request.shouldRetry) {
                        outputStream = new DataOutputStream(urlConnection.getOutputStream());
                        outputStream.writeBytes(payload);
                    }
                    // The finally below still runs after this return, closing the stream and
                    // disconnecting; an exception from close would replace the returned code and
                    // reach the outer catch, giving 0.
                    return urlConnection.getResponseCode();
                } catch (Exception e) {
                    logger.error("executeRequest-1", e);
                } finally {
                    if (outputStream != null) {
                        outputStream.close();
                    }
                    urlConnection.disconnect();
                }
            } catch (Exception e) {
                logger.error("executeRequest-2", e);
            }
            // Stays 0 on every failure path, since the only non-zero result is returned from
            // inside the inner try.
            return responseCode;
        }
    }

    /**
     * Callable from any thread: it only posts message 1 carrying a new UrlRequest, and all queue
     * work happens later on the handler thread.
     */
    public final void enqueue(String url) {
        RetryableRequest request = new UrlRequest(settings, url);
        handler.sendMessage(handler.obtainMessage(1, request));
    }

    /**
     * Posts message 2 after nDelay milliseconds; a delay of 0 still goes through the message
     * queue, so the send happens after the current message finishes.
     */
    static void scheduleQueueDrain(NetworkManager manager, long nDelay) {
        manager.handler.sendMessageDelayed(
                manager.handler.obtainMessage(2),
                nDelay
        );
    }
}
