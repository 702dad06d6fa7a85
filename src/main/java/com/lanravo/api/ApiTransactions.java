package com.lanravo.api;

/**
 * The REST client for the payment host (LanravoPreferences.getLanravoPaymentUrl()). Built and
 * injected by ApiTransactions_Factory; set up by ApiClientImpl.init().
 */
public class ApiTransactions extends ApiCommon {

    public ApiTransactions() {
    }

    /**
     * Rebuilds the adapters against the payment URL now stored in the preferences. This also
     * points ApiCommon.getInstance() at this client, so ApiClientImpl sets itself up afterwards.
     */
    public void refreshServerUrl() {
        apiSetup(TRANSACTION_CLIENT_TYPE);
    }
}
