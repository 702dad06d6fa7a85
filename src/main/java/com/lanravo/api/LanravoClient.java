/*
 * Static helpers that wire Retrofit 1 RestAdapter builders. setup and setupTransactions point a
 * builder at the game or payment URL from preferences, setupReactNetworkingInterceptor gives it an
 * OkHttp client shared with React Native networking, and the get*Instance methods create service
 * proxies from a built adapter. Builders must be configured before the adapter is built, since the
 * proxies are bound to that adapter's endpoint and client.
 */
package com.lanravo.api;

import android.content.Context;

import com.facebook.react.modules.network.OkHttpClientFactory;
import com.facebook.react.modules.network.OkHttpClientProvider;
import com.facebook.react.modules.network.ReactCookieJarContainer;
import com.jakewharton.retrofit.Ok3Client;
import com.lanravo.storage.LanravoPreferences;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit.RestAdapter;

public class LanravoClient {

    /**
     * Read and written only inside the synchronized method, so the factory is registered once per
     * process.
     */
    private static volatile boolean sInitializedHTTPCientFactory;

    /**
     * Throwing blocks even reflective instantiation.
     */
    private LanravoClient() {
        throw new RuntimeException("LanravoClient should only be used statically");
    }

    public static LanravoApi getApiInstance(RestAdapter restAdapter) {
        return restAdapter.create(LanravoApi.class);
    }

    public static ProgressionApi getProgressionApiInstance(RestAdapter restAdapter) {
        return restAdapter.create(ProgressionApi.class);
    }

    public static UserApi getUserApiInstance(RestAdapter restAdapter) {
        return restAdapter.create(UserApi.class);
    }

    /**
     * The URL is read once, at call time; a later preference change reaches requests only after a
     * builder is set up and built again.
     */
    public static void setup(RestAdapter.Builder builder, LanravoPreferences preferences, Context context) {
        String serverUrl = preferences.getLanravoGameUrl();
        builder.setEndpoint(serverUrl);
    }

    public static synchronized void setupReactNetworkingInterceptor(RestAdapter.Builder restBuilder,
                                                                    ApiCommon apiCommon,
                                                                    LanravoPreferences preferences) {
        // Only the first call registers the factory; later calls skip this block, so its
        // interceptor and timeouts cannot be changed by calling again.
        if(!sInitializedHTTPCientFactory){
            // Shared OkHttp setup for the React Native networking module
            final OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.cookieJar(new ReactCookieJarContainer());
            builder.interceptors().add(new LanravoInterceptor.Creator().create());
            // A failed connection is reported to the caller instead of being retried silently by
            // OkHttp.
            builder.retryOnConnectionFailure(false);
            builder.connectTimeout(30, TimeUnit.SECONDS);
            builder.readTimeout(30, TimeUnit.SECONDS);
            builder.writeTimeout(30, TimeUnit.SECONDS);

            // The factory closes over one builder, so every client it builds shares the same
            // cookie jar instance, interceptor and 30-second timeouts.
            OkHttpClientProvider.setOkHttpClientFactory(new OkHttpClientFactory() {
                @Override
                public OkHttpClient createNewNetworkModuleClient() {
                    return builder.build();
                }
            });
            sInitializedHTTPCientFactory = true;
        }
        // Runs on every call: createClient asks the registered factory, so the Retrofit adapter
        // gets a client with the same settings as the React Native module.
        Ok3Client client = new Ok3Client(OkHttpClientProvider.createClient());
        restBuilder.setClient(client);
    }

    public static void setupTransactions(RestAdapter.Builder builder, LanravoPreferences preferences, Context context) {
        String serverUrl = preferences.getLanravoPaymentUrl();
        builder.setEndpoint(serverUrl);
    }

}
