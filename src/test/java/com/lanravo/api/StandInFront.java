/*
 * Runs a loopback HTTP server on a free port that records "METHOD /path" for every request. While
 * drops remain, it closes the exchange without an answer. Otherwise it replies with a scripted
 * status and body, or forwards the request through OkHttp to the target and copies back the
 * status, body and Content-Type. Handlers run on a cached thread pool, so the scripted answers,
 * drop counter and request log are held in concurrent types. start must come before url and stop.
 */
package com.lanravo.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Test support: sits between the SDK and the backend stand-in and passes every request on, except
 * that a test can have it answer a request itself (a status the stand-in never gives) or drop the
 * connection without an answer (a network error).
 */
public final class StandInFront {
    private final String mTarget;
    /**
     * Without retries, each forwarded request reaches the target once, so the server's own records
     * match the front's.
     */
    private final OkHttpClient mClient = new OkHttpClient.Builder().retryOnConnectionFailure(false).build();
    /**
     * Keyed by "METHOD /path"; each value is {Integer status, String body}.
     */
    private final Map<String, Object[]> mAnswers = new ConcurrentHashMap<>();
    private final AtomicInteger mDrops = new AtomicInteger();
    private final List<String> mSeen = new CopyOnWriteArrayList<>();
    private HttpServer mServer;

    public StandInFront(String target) {
        mTarget = target;
    }

    public StandInFront start() throws IOException {
        // Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.setExecutor(Executors.newCachedThreadPool());
        mServer.createContext("/", this::handle);
        mServer.start();
        return this;
    }

    public void stop() {
        mServer.stop(0);
    }

    public String url() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + mServer.getAddress().getPort();
    }

    /** Answers every later "METHOD /path" request with this status and body. */
    void answer(String request, int status, String body) {
        // A later call for the same key replaces the earlier answer. The key holds the path only,
        // so query strings do not matter.
        mAnswers.put(request, new Object[]{status, body});
    }

    /** Drops the next count connections without an answer. */
    public void drop(int count) {
        // Replaces any remaining count rather than adding to it.
        mDrops.set(count);
    }

    /** How many "METHOD /path" requests arrived, dropped ones included. */
    int count(String request) {
        int n = 0;
        for (String seen : mSeen) {
            // Exact match on the recorded line, for example "GET /v1/settings".
            n += seen.equals(request) ? 1 : 0;
        }
        return n;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String request = method + " " + exchange.getRequestURI().getPath();
        // Recorded before the drop check, so dropped requests are counted too.
        mSeen.add(request);
        byte[] body = exchange.getRequestBody().readAllBytes();
        // Returns the previous count and decrements it, never below zero. With drop(1), the first
        // request sees 1 and is closed unanswered, and the next sees 0 and is handled.
        if (mDrops.getAndUpdate(n -> Math.max(0, n - 1)) > 0) {
            exchange.close();
            return;
        }
        int status;
        byte[] reply;
        Object[] answer = mAnswers.get(request);
        if (answer != null) {
            status = (Integer) answer[0];
            reply = ((String) answer[1]).getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "application/json");
        } else {
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            // OkHttp rejects POST, PUT and PATCH without a body, so those get one even when it is
            // empty.
            boolean needsBody = body.length > 0 || method.equals("POST") || method.equals("PUT") || method.equals("PATCH");
            Request.Builder forward = new Request.Builder()
                    .url(mTarget + exchange.getRequestURI())
                    .method(method, needsBody ? RequestBody.create(body, type == null ? null : MediaType.parse(type)) : null);
            for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
                String name = header.getKey();
                // Host, length and connection headers are left out so OkHttp sets them for its own
                // connection to the target.
                if (!name.equalsIgnoreCase("Host") && !name.equalsIgnoreCase("Content-Length")
                        && !name.equalsIgnoreCase("Connection") && !name.equalsIgnoreCase("Transfer-Encoding")) {
                    for (String value : header.getValue()) {
                        forward.addHeader(name, value);
                    }
                }
            }
            // The response is closed after its body is read; an IOException from the forward
            // propagates out of the handler.
            try (Response response = mClient.newCall(forward.build()).execute()) {
                status = response.code();
                reply = response.body().bytes();
                String replyType = response.header("Content-Type");
                if (replyType != null) {
                    exchange.getResponseHeaders().set("Content-Type", replyType);
                }
            }
        }
        // A length of -1 tells HttpExchange there is no body, as with an empty reply.
        exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
        if (reply.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        }
        exchange.close();
    }
}
