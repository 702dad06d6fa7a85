package com.lanravo.sso;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.lanravo.model.User;
import com.lanravo.security.CryptoUtil;
import com.lanravo.sso.LanravoAccount.LanravoAccount;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.util.ContraUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The Lanravo accounts used on this device, with their credentials, so a player can be signed in
 * again (account picker on first start, fallback login when a token refresh fails). Accounts are
 * kept in the app's private storage in the order they were added; credentials are stored only
 * encrypted, keyed on the package name like the other stored secrets.
 *
 * The "pending" account is the anonymous user created on first start: its generated password is
 * kept until the player either saves that account (commitPendingAccount) or signs in to another
 * one (clearPendingAccount). It is not counted as a stored account.
 */
public class AccountAuthController {
    private static final String TAG = "AccountAuthController";
    private static final String PREFS_FILE_NAME = "lanravo_accounts";
    private static final String KEY_ACCOUNTS = "accounts";
    private static final String KEY_PENDING_USERNAME = "pending_username";
    private static final String KEY_PENDING_CREDENTIAL = "pending_credential";

    private static AccountAuthController sInstance;

    private final SharedPreferences mPrefs;
    private final CryptoUtil mCrypto;
    private final String mKey;
    /**
     * Keeps accounts whose credential is null (Gson drops null map values by default).
     */
    private final Gson mGson = new GsonBuilder().serializeNulls().create();

    /**
     * Username to encrypted credential, in the order the accounts were added.
     */
    private LinkedHashMap<String, String> mAccounts = new LinkedHashMap<>();

    private AccountAuthController(Context context) {
        Context appContext = context.getApplicationContext();
        mPrefs = appContext.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        mCrypto = new CryptoUtil();
        mKey = appContext.getPackageName();
        loadAccounts();
    }

    /**
     * A null context only finds the existing instance (null if none was created yet).
     */
    public static AccountAuthController getInstance(Context context) {
        return getInstance(context, false);
    }

    /**
     * @param refresh re-read the stored accounts before returning an existing instance
     */
    public static synchronized AccountAuthController getInstance(Context context, boolean refresh) {
        if (sInstance == null) {
            if (context == null) {
                return null;
            }
            sInstance = new AccountAuthController(context);
        } else if (refresh) {
            sInstance.loadAccounts();
        }
        return sInstance;
    }

    public synchronized int getAccountCount() {
        return mAccounts.size();
    }

    public synchronized List<LanravoAccount> getLanravoAccounts() {
        List<LanravoAccount> accounts = new ArrayList<>();
        for (String name : mAccounts.keySet()) {
            accounts.add(new LanravoAccount(name));
        }
        return accounts;
    }

    /**
     * The stored password of the account, or of the pending account with that name; null when
     * there is none.
     */
    public synchronized String getUserCredential(String accountName) {
        if (accountName == null) {
            return null;
        }
        if (mAccounts.containsKey(accountName)) {
            return decrypt(mAccounts.get(accountName));
        }
        if (accountName.equals(mPrefs.getString(KEY_PENDING_USERNAME, null))) {
            return decrypt(mPrefs.getString(KEY_PENDING_CREDENTIAL, null));
        }
        return null;
    }

    /**
     * Stores the signed-in user's account, replacing the credential of an account with the same
     * name.
     */
    public synchronized void addAccount(User user, String password) {
        if (user == null || user.getUsername() == null) {
            ContraUtils.log(TAG, "w", "addAccount without a username, nothing stored");
            return;
        }
        mAccounts.put(user.getUsername(), encrypt(password));
        saveAccounts();
    }

    public synchronized boolean isAccountValid(String username) {
        return username != null && mAccounts.containsKey(username);
    }

    public synchronized void updateAccountPassword(String username, String password) {
        if (username == null) {
            return;
        }
        if (mAccounts.containsKey(username)) {
            mAccounts.put(username, encrypt(password));
            saveAccounts();
        } else if (username.equals(mPrefs.getString(KEY_PENDING_USERNAME, null))) {
            mPrefs.edit().putString(KEY_PENDING_CREDENTIAL, encrypt(password)).apply();
        }
    }

    /**
     * Renames the account (and the pending account) in place; its credential and position stay.
     */
    public synchronized void updateUserName(String oldName, String newName) {
        if (oldName == null || newName == null || oldName.equals(newName)) {
            return;
        }
        if (mAccounts.containsKey(oldName)) {
            LinkedHashMap<String, String> renamed = new LinkedHashMap<>();
            for (Map.Entry<String, String> entry : mAccounts.entrySet()) {
                if (entry.getKey().equals(oldName)) {
                    renamed.put(newName, entry.getValue());
                } else if (!entry.getKey().equals(newName)) {
                    renamed.put(entry.getKey(), entry.getValue());
                }
            }
            mAccounts = renamed;
            saveAccounts();
        }
        if (oldName.equals(mPrefs.getString(KEY_PENDING_USERNAME, null))) {
            mPrefs.edit().putString(KEY_PENDING_USERNAME, newName).apply();
        }
    }

    public synchronized void deleteAccount(String username) {
        if (username == null) {
            return;
        }
        if (mAccounts.remove(username) != null) {
            saveAccounts();
        }
        if (username.equals(mPrefs.getString(KEY_PENDING_USERNAME, null))) {
            clearPending();
        }
    }

    /**
     * Keeps the generated password of the anonymous user just created on this device. The user is
     * already stored in the user preferences, which give its name.
     */
    public synchronized void setPendingAccount(String password, FragmentActivity activity) {
        String username = LanravoUserPreferences.instance(activity).getUsername();
        mPrefs.edit()
                .putString(KEY_PENDING_USERNAME, username)
                .putString(KEY_PENDING_CREDENTIAL, encrypt(password))
                .apply();
    }

    /**
     * Forgets the pending anonymous account, after the player signed in to another one.
     */
    public synchronized void clearPendingAccount(Context context) {
        clearPending();
    }

    /**
     * Stores the account the player saved (username and password chosen in the save-account flow)
     * and forgets the pending one it came from.
     */
    public synchronized void commitPendingAccount(String username, String password, Activity activity) {
        if (username == null) {
            ContraUtils.log(TAG, "w", "commitPendingAccount without a username, nothing stored");
            return;
        }
        mAccounts.put(username, encrypt(password));
        saveAccounts();
        clearPending();
    }

    private void clearPending() {
        mPrefs.edit()
                .remove(KEY_PENDING_USERNAME)
                .remove(KEY_PENDING_CREDENTIAL)
                .apply();
    }

    private synchronized void loadAccounts() {
        String json = mPrefs.getString(KEY_ACCOUNTS, null);
        LinkedHashMap<String, String> accounts = null;
        if (json != null) {
            try {
                Type type = new TypeToken<LinkedHashMap<String, String>>() {}.getType();
                accounts = mGson.fromJson(json, type);
            } catch (Exception e) {
                ContraUtils.log(TAG, "e", e, "Stored accounts could not be read");
            }
        }
        mAccounts = accounts != null ? accounts : new LinkedHashMap<String, String>();
    }

    private void saveAccounts() {
        mPrefs.edit().putString(KEY_ACCOUNTS, mGson.toJson(mAccounts)).apply();
    }

    /**
     * Null when the value is null or cannot be encrypted: a credential is never stored in plain
     * text.
     */
    private String encrypt(String value) {
        if (value == null) {
            return null;
        }
        try {
            return mCrypto.encryptPassword(value, mKey);
        } catch (Exception e) {
            ContraUtils.log(TAG, "e", e, "Credential could not be encrypted and is not stored");
            return null;
        }
    }

    private String decrypt(String value) {
        if (value == null) {
            return null;
        }
        try {
            return mCrypto.decryptPassword(value, mKey);
        } catch (Exception e) {
            ContraUtils.log(TAG, "e", e, "Stored credential could not be decrypted");
            return null;
        }
    }
}
