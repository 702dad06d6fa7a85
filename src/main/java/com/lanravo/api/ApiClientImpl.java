package com.lanravo.api;

import com.lanravo.LanravoApplicationDelegate;

import javax.inject.Inject;

/**
 * The ApiClient Dagger builds: ApiCommon does the work, this class adds the Dagger wiring and
 * the payment client.
 */
public class ApiClientImpl extends ApiCommon implements ApiClient {

    @Inject
    ApiTransactions mApiTransactions;

    public ApiClientImpl() {
    }

    @Override
    public void inject(LanravoApplicationDelegate.AppComponent appComponent, ApiClient apiClient) {
        appComponent
                .apiClientBuilder()
                .apiClient(apiClient)
                .clientModule(new ApiClient.ClientModule())
                .build()
                .inject(this);
    }

    /**
     * The payment client is set up first: apiSetup leaves the instance it ran on in statics
     * (ApiCommon.getInstance() and the interceptor's back reference), and those must end up
     * pointing at this client, whose user() and progression() APIs exist.
     */
    @Override
    public void init() {
        mApiTransactions.refreshServerUrl();
        apiSetup(DEFAULT_CLIENT_TYPE);
    }

    @Override
    public void refreshAuth() {
        checkAuth();
    }

    @Override
    public ApiTransactions transactions() {
        return mApiTransactions;
    }

    /**
     * Rebuilds the adapters against the server URL now stored in the preferences.
     */
    @Override
    public void refreshServerUrl() {
        apiSetup(DEFAULT_CLIENT_TYPE);
    }
}
