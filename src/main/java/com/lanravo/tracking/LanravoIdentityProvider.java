/*
 * Supplies the Cognito identity id and token for the signed-in user by asking the Lanravo API
 * client for the identities of the user id stored in LanravoUserPreferences. getIdentityId and
 * getToken fetch lazily, only while their own value is still null. One fetch fills both values, so
 * whichever is called first usually serves the other. refresh clears the token, fetches again and
 * passes the new pair to update in the base class.
 */
package com.lanravo.tracking;

import android.content.Context;
import android.os.AsyncTask;

import com.amazonaws.auth.AWSAbstractCognitoDeveloperIdentityProvider;
import com.amazonaws.regions.Regions;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.model.CognitoIdentity;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.util.ContraUtils;

/**
 * LanravoIdentityProvider is an extension of AWSAbstractCognitoDeveloperIdentityProvider. It supplies
 * the Cognito identity id and token for the current Lanravo user.
 */
public class LanravoIdentityProvider extends AWSAbstractCognitoDeveloperIdentityProvider {

    private static final String developerProvider = "lanravo";
    private Context context;
    private AsyncTask task;
    private String identityPoolId;
    private CognitoIdentity cognitoIdentity;

    public LanravoIdentityProvider(Context context, String accountId, String cognitoPoolId, Regions region) {
        super(accountId, cognitoPoolId, region);
        this.context = context;
        this.identityPoolId = cognitoPoolId;
    }

    /**
     * Blocks the caller until the API request returns, and only the first returned identity is
     * used. On an exception or a null result, the previous identityId and token stay as they were.
     */
    private void fetchUserCredentials() {
        try {
            // Fetch the user's credentials synchronously
            CognitoIdentity[] cognitoIdentities = LanravoApplicationDelegate.getApiClient().user().getUserIdentity(
                    LanravoUserPreferences.instance(context).getUser().getId()
            );
            if (null != cognitoIdentities) {
                cognitoIdentity = cognitoIdentities[0];
                identityId = cognitoIdentity.getId();
                token = cognitoIdentity.getToken();
            }
        } catch(Exception ex) {
            ContraUtils.log("LanravoIdentityProvider", "d", "Error fetching user credentials: " + ex.getMessage());
        }
    }

    @Override
    public String getIdentityId() {
        if (identityId == null) {
            fetchUserCredentials();
        }
        return identityId;
    }

    @Override
    public String getIdentityPoolId() { return identityPoolId; }

    @Override
    public String getProviderName() {
        return developerProvider;
    }

    @Override
    public String getToken() {
        if (token == null) {
            fetchUserCredentials();
        }
        return token;
    }

    @Override
    public String refresh() {
        // Because the token is cleared first, a failed fetch leaves it null, so refresh returns
        // null and update receives a null token.
        setToken(null);
        fetchUserCredentials();
        update(identityId, token);
        return token;
    }
}
