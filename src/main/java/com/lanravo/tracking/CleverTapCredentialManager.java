/*
 * Keeps a CleverTap account ID and token in a private SharedPreferences file, each encrypted
 * through CryptoUtil with the app's package name as the second argument. One lazily created
 * instance serves the process. storeCredentials writes both values, getCredentials decrypts them
 * back and yields null if either is missing or decryption throws, and clearCredentials empties the
 * file.
 */
package com.lanravo.tracking;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.lanravo.security.CryptoUtil;

/**
 * Manages encrypted storage of CleverTap credentials using CryptoUtil.
 */
public class CleverTapCredentialManager {
    private static final String TAG = "CTCredentialManager";
    private static final String PREF_FILE_NAME = "lanravo_ct_credentials";
    private static final String KEY_ACCOUNT_ID = "ct_account_id";
    private static final String KEY_TOKEN = "ct_token";
    
    /**
     * volatile so the double-checked locking in getInstance hands other threads a fully
     * constructed instance.
     */
    private static volatile CleverTapCredentialManager sInstance;
    private final SharedPreferences mPrefs;
    private final CryptoUtil mCrypto;
    private final String mPackageName;
    
    /**
     * Get singleton instance
     */
    public static CleverTapCredentialManager getInstance(Context context) {
        if (sInstance == null) {
            synchronized (CleverTapCredentialManager.class) {
                // Checked again under the lock so two threads racing past the first check build
                // only one instance.
                if (sInstance == null) {
                    // Only the first caller's context is used; contexts passed later are ignored.
                    sInstance = new CleverTapCredentialManager(context);
                }
            }
        }
        return sInstance;
    }
    
    private CleverTapCredentialManager(Context context) {
        mPrefs = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        mCrypto = new CryptoUtil();
        mPackageName = context.getPackageName();
    }
    
    /**
     * Clear stored credentials
     */
    public void clearCredentials() {
        // Removes every key in this file, which holds only the two entries written here; apply()
        // saves in the background.
        mPrefs.edit()
                .clear()
                .apply();
    }
    
    /**
     * Get stored credentials
     * @return Credentials object or null if not found
     */
    public Credentials getCredentials() {
        try {
            String encryptedAccountId = mPrefs.getString(KEY_ACCOUNT_ID, null);
            String encryptedToken = mPrefs.getString(KEY_TOKEN, null);
            
            // Both values must be present; a lone account ID or token counts as no credentials.
            if (encryptedAccountId == null || encryptedToken == null) {
                return null;
            }
            
            String accountId = mCrypto.decryptPassword(encryptedAccountId, mPackageName);
            String token = mCrypto.decryptPassword(encryptedToken, mPackageName);
            
            return new Credentials(accountId, token);
        } catch (Exception e) {
            Log.e(TAG, "Failed to retrieve credentials", e);
            return null;
        }
    }
    
    /**
     * Store CleverTap credentials in encrypted preferences
     * @param accountId CleverTap account ID
     * @param token CleverTap token
     */
    public void storeCredentials(String accountId, String token) {
        try {
            // Both values are encrypted before the editor opens, so a failure on either writes
            // nothing; the exception is logged and not passed to the caller.
            String encryptedAccountId = mCrypto.encryptPassword(accountId, mPackageName);
            String encryptedToken = mCrypto.encryptPassword(token, mPackageName);
            
            mPrefs.edit()
                    .putString(KEY_ACCOUNT_ID, encryptedAccountId)
                    .putString(KEY_TOKEN, encryptedToken)
                    .apply();
        } catch (Exception e) {
            Log.e(TAG, "Failed to store credentials", e);
        }
    }
    
    /**
     * Credentials holder class
     */
    public static class Credentials {
        public final String accountId;
        public final String token;
        
        Credentials(String accountId, String token) {
            this.accountId = accountId;
            this.token = token;
        }
    }
}
