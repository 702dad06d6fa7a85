/*
 * Sets the LanravoUserPreferences field of PreferencesManagerImpl.UserManagerImpl. injectMembers
 * asks the provider for a value on each call and passes it to the static setter, which can also be
 * called on its own.
 */
package com.lanravo.storage;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class PreferencesManagerImpl_UserManagerImpl_MembersInjector implements MembersInjector<PreferencesManagerImpl.UserManagerImpl> {
    private final Provider<LanravoUserPreferences> mUserPreferencesProvider;

    public PreferencesManagerImpl_UserManagerImpl_MembersInjector(Provider<LanravoUserPreferences> mUserPreferencesProvider) {
        this.mUserPreferencesProvider = mUserPreferencesProvider;
    }

    public static MembersInjector<PreferencesManagerImpl.UserManagerImpl> create(Provider<LanravoUserPreferences> mUserPreferencesProvider) {
        return new PreferencesManagerImpl_UserManagerImpl_MembersInjector(mUserPreferencesProvider);
    }

    @Override
    public void injectMembers(PreferencesManagerImpl.UserManagerImpl instance) {
        // The provider is read when injection runs, not in the constructor, so the instance keeps
        // whatever the provider returns at that moment.
        injectMUserPreferences(instance, mUserPreferencesProvider.get());
    }

    public static void injectMUserPreferences(PreferencesManagerImpl.UserManagerImpl instance, LanravoUserPreferences mUserPreferences) {
        instance.mUserPreferences = mUserPreferences;
    }
}
