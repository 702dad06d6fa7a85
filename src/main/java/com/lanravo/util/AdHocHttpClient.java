package com.lanravo.util;

import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Singleton;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Http client used for ad hoc GET calls.
 */
@Singleton
public class AdHocHttpClient {
	static final String RANDOM_DEFAULT_URL = "http://random.default.com/";

	@Inject OkHttpClient mClient;

	@Inject
	AdHocHttpClient() {
	}

	public AdHocHttpClient(OkHttpClient client) {
		mClient = client;
	}

	/**
	 * @return HTTP 0 error response with given message
	 */
	public Response defaultResponse(String message) {
		// The response builder needs a request, so a placeholder URL is used when none was built.
		Request request = new Request.Builder().url(RANDOM_DEFAULT_URL).build();
		return defaultResponse(request, message);
	}

	/**
	 * Use when server cannot be reached but caller still needs a non-null response object.
	 * Such a response is convenient for displaying errors in a UI element.
	 */
	private Response defaultResponse(Request request, String message) {
		ResponseBody body = ResponseBody.create(MediaType.parse("application/json"), "Unable to contact server, please try again");
		// The response builder rejects a null message, so null becomes empty.
		if (message == null) {
			message = "";
		}
		// Code 0 means no HTTP exchange took place. The body text stays the same whatever the
		// message.
		return new Response.Builder()
				.code(0)
				.message(message)
				.body(body)
				.request(request)
				.protocol(Protocol.HTTP_2)
				.build();
	}

	/**
	 * Get to given URL
	 */
	public Response get(String url) {
		Request request = null;

		try {
			request = new Request.Builder()
					.url(url)
					.build();

			// Null when built through the package constructor without injection. A default client
			// is then created once and kept.
			if (mClient == null) {
				mClient = new OkHttpClient();
			}

			return mClient.newCall(request).execute();
		} catch (IOException e) {
			return defaultResponse(request, e.getMessage());
		} catch (IllegalArgumentException e) {
			// Request.Builder.url throws this for a malformed URL. The request is still null here,
			// so the placeholder overload is used.
			return defaultResponse(e.getMessage());
		}
	}
}
