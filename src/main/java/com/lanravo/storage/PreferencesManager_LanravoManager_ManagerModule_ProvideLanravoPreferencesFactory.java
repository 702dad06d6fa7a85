package com.lanravo.storage;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Builds LanravoPreferences from the module and a freshly requested Context on each get(). Any
 * sharing of instances depends on the surrounding scope.
 */
public final class PreferencesManager_LanravoManager_ManagerModule_ProvideLanravoPreferencesFactory implements Factory<LanravoPreferences> {
    private final PreferencesManager.LanravoManager.ManagerModule module;
    private final Provider<Context> contextProvider;

    public PreferencesManager_LanravoManager_ManagerModule_ProvideLanravoPreferencesFactory(PreferencesManager.LanravoManager.ManagerModule module,
                                                                                          Provider<Context> contextProvider) {
        this.module = module;
        this.contextProvider = contextProvider;
    }

    @Override
    public LanravoPreferences get() {
        return provideLanravoPreferences(module, contextProvider.get());
    }

    public static PreferencesManager_LanravoManager_ManagerModule_ProvideLanravoPreferencesFactory create(PreferencesManager.LanravoManager.ManagerModule module, Provider<Context>
            contextProvider) {
        return new PreferencesManager_LanravoManager_ManagerModule_ProvideLanravoPreferencesFactory(module, contextProvider);
    }

    public static LanravoPreferences provideLanravoPreferences(PreferencesManager.LanravoManager.ManagerModule module,
                                                             Context context) {
        // A null result from provideLanravoPreferences fails here with NullPointerException instead
        // of reaching an injected field.
        return Preconditions.checkNotNullFromProvides(module.provideLanravoPreferences(context));
    }
}
