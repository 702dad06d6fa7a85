/*
 * Creates the LanravoUserPreferences that UserManagerImpl receives. The factory stores the module
 * and a Context provider, and its instance get() passes the module and the Context to the static
 * provideUserPreferences. Callers can use either the instance created through create() or the
 * static method directly.
 */
package com.lanravo.storage;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Produces LanravoUserPreferences for the user manager. Each get() asks the Context provider again
 * and calls the module anew.
 */
public final class PreferencesManager_UserManager_ManagerModule_ProvideUserPreferencesFactory implements Factory<LanravoUserPreferences> {
    private final PreferencesManager.UserManager.ManagerModule module;
    /**
     * Queried on every get(), so the Context passed to the module can differ between calls if the
     * provider returns new values.
     */
    private final Provider<Context> contextProvider;

    public PreferencesManager_UserManager_ManagerModule_ProvideUserPreferencesFactory(PreferencesManager.UserManager.ManagerModule module,
                                                                                      Provider<Context> contextProvider) {
        this.module = module;
        this.contextProvider = contextProvider;
    }

    @Override
    public LanravoUserPreferences get() {
        return provideUserPreferences(module, contextProvider.get());
    }

    /**
     * Same as calling the constructor directly; the method adds no checks or caching.
     */
    public static PreferencesManager_UserManager_ManagerModule_ProvideUserPreferencesFactory create(PreferencesManager.UserManager.ManagerModule module,
                                                                                                    Provider<Context> contextProvider) {
        return new PreferencesManager_UserManager_ManagerModule_ProvideUserPreferencesFactory(module, contextProvider);
    }

    public static LanravoUserPreferences provideUserPreferences(PreferencesManager.UserManager.ManagerModule module,
                                                               Context context) {
        // Rejects a null LanravoUserPreferences with NullPointerException, so UserManagerImpl never
        // receives null through this path.
        return Preconditions.checkNotNullFromProvides(module.provideUserPreferences(context));
    }
}
