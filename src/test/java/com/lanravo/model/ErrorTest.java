/*
 * Checks Error.fromResponse on hand-built OkHttp responses. From a JSON array of errors it reads
 * only the first, and it gives null for a plain-text body or an empty array. In every case the
 * body must still be readable afterwards, because the interceptor passes the same response on.
 */
package com.lanravo.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** LanravoInterceptor reads the error of a response with Error.fromResponse and then hands the response on. */
@RunWith(RobolectricTestRunner.class)
public class ErrorTest {

    private static Response response(int code, String body) {
        // OkHttp's builder refuses to build without a request, protocol, code and message, so each
        // one is set even though only the code and body matter here.
        return new Response.Builder()
                .request(new Request.Builder().url("http://127.0.0.1/v1/settings").build())
                .protocol(Protocol.HTTP_1_1)
                .code(code)
                .message("status " + code)
                .body(ResponseBody.create(body, MediaType.get("application/json")))
                .build();
    }

    @Test
    public void firstErrorIsReadAndTheBodyStaysReadable() throws Exception {
        String body = "[{\"name\":\"INVALID_DEVICE_TIME\",\"message\":\"Set the clock\",\"param\":\"time\"},"
                + "{\"name\":\"OTHER\",\"message\":\"second\",\"param\":null}]";
        Response response = response(403, body);

        Error error = Error.fromResponse(response);

        assertEquals("INVALID_DEVICE_TIME", error.name);
        assertEquals("Set the clock", error.message);
        assertEquals("time", error.param);
        // Reading the whole body a second time proves that fromResponse left it intact for whoever
        // gets the response next.
        assertEquals(body, response.body().string());
    }

    @Test
    public void bodyWithoutAnErrorArrayGivesNullAndStaysReadable() throws Exception {
        // One body is not JSON at all and the other is an array with no entries; both must give
        // null rather than throw.
        for (String body : new String[]{"Unable to contact server, please try again", "[]"}) {
            Response response = response(500, body);

            assertNull(Error.fromResponse(response));
            assertEquals(body, response.body().string());
        }
    }
}
