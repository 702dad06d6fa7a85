/*
 * Sets the LanravoPreferences field of PreferencesManagerImpl.LanravoManagerImpl for Dagger.
 * create wraps a provider in an injector, and injectMembers takes one value from that provider and
 * assigns it through the static setter.
 */
package com.lanravo.storage;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class PreferencesManagerImpl_LanravoManagerImpl_MembersInjector implements MembersInjector<PreferencesManagerImpl.LanravoManagerImpl> {
    private final Provider<LanravoPreferences> mLanravoPreferencesProvider;

    public PreferencesManagerImpl_LanravoManagerImpl_MembersInjector(Provider<LanravoPreferences> mLanravoPreferencesProvider) {
        this.mLanravoPreferencesProvider = mLanravoPreferencesProvider;
    }

    public static MembersInjector<PreferencesManagerImpl.LanravoManagerImpl> create(Provider<LanravoPreferences> mLanravoPreferencesProvider) {
        return new PreferencesManagerImpl_LanravoManagerImpl_MembersInjector(mLanravoPreferencesProvider);
    }

    @Override
    public void injectMembers(PreferencesManagerImpl.LanravoManagerImpl instance) {
        injectMLanravoPreferences(instance, mLanravoPreferencesProvider.get());
    }

    public static void injectMLanravoPreferences(PreferencesManagerImpl.LanravoManagerImpl instance, LanravoPreferences mLanravoPreferences) {
        // Writes the package-private field directly, so the field must stay non-private and in
        // this package for this assignment to compile.
        instance.mLanravoPreferences = mLanravoPreferences;
    }
}
