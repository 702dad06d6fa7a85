/*
 * Sets the "Default" SharedPreferences field of a DefaultManagerImpl for Dagger. injectMembers
 * asks the provider for a value on each call and passes it to the static setter, which writes the
 * field directly.
 */
package com.lanravo.storage;

import android.content.SharedPreferences;

import dagger.MembersInjector;

import javax.inject.Named;
import javax.inject.Provider;

public final class PreferencesManagerImpl_DefaultManagerImpl_MembersInjector implements MembersInjector<PreferencesManagerImpl.DefaultManagerImpl> {
    private final Provider<SharedPreferences> mDefaultPreferencesProvider;

    public PreferencesManagerImpl_DefaultManagerImpl_MembersInjector(Provider<SharedPreferences> mDefaultPreferencesProvider) {
        this.mDefaultPreferencesProvider = mDefaultPreferencesProvider;
    }

    public static MembersInjector<PreferencesManagerImpl.DefaultManagerImpl> create(Provider<SharedPreferences> mDefaultPreferencesProvider) {
        return new PreferencesManagerImpl_DefaultManagerImpl_MembersInjector(mDefaultPreferencesProvider);
    }

    @Override
    public void injectMembers(PreferencesManagerImpl.DefaultManagerImpl instance) {
        // The provider is queried on every call, so whether instances are shared depends on the
        // scope behind it.
        injectMDefaultPreferences(instance, mDefaultPreferencesProvider.get());
    }

    @Named("Default")
    public static void injectMDefaultPreferences(PreferencesManagerImpl.DefaultManagerImpl instance, SharedPreferences mDefaultPreferences) {
        // Writes the package-private field directly, with no null check.
        instance.mDefaultPreferences = mDefaultPreferences;
    }
}
