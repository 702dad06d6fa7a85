package com.lanravo.sso.LanravoAccount;

/**
 * A Lanravo account stored on this device. Only the name is exposed; its credential stays with
 * AccountAuthController.
 */
public class LanravoAccount {
    private final String mName;

    public LanravoAccount(String name) {
        mName = name;
    }

    /**
     * The account's username.
     */
    public String getName() {
        return mName;
    }

    @Override
    public String toString() {
        return mName;
    }
}
