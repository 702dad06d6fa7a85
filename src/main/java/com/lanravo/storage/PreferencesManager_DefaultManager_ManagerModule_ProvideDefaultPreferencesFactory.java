/*
 * Supplies the default SharedPreferences by calling the module's provideDefaultPreferences with a
 * Context. get() obtains a new Context from the provider and calls the module again each time. The
 * static provideDefaultPreferences lets callers skip the factory instance.
 */
package com.lanravo.storage;

import android.content.Context;
import android.content.SharedPreferences;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class PreferencesManager_DefaultManager_ManagerModule_ProvideDefaultPreferencesFactory implements Factory<SharedPreferences> {
    private final PreferencesManager.DefaultManager.ManagerModule module;
    private final Provider<Context> contextProvider;

    public PreferencesManager_DefaultManager_ManagerModule_ProvideDefaultPreferencesFactory(PreferencesManager.DefaultManager.ManagerModule module,
                                                                                            Provider<Context> contextProvider) {
        this.module = module;
        this.contextProvider = contextProvider;
    }

    @Override
    public SharedPreferences get() {
        // The module is called on every get(), with no caching in this class.
        return provideDefaultPreferences(module, contextProvider.get());
    }

    public static PreferencesManager_DefaultManager_ManagerModule_ProvideDefaultPreferencesFactory create(PreferencesManager.DefaultManager.ManagerModule module,
                                                                                                          Provider<Context> contextProvider) {
        return new PreferencesManager_DefaultManager_ManagerModule_ProvideDefaultPreferencesFactory(module, contextProvider);
    }

    public static SharedPreferences provideDefaultPreferences(PreferencesManager.DefaultManager.ManagerModule module,
                                                              Context context) {
        // checkNotNullFromProvides throws NullPointerException if the module returns null, so the
        // injected field never receives null from this path.
        return Preconditions.checkNotNullFromProvides(module.provideDefaultPreferences(context));
    }
}
