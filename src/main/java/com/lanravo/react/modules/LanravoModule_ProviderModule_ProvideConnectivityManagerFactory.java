/*
 * Lets Dagger obtain a ConnectivityManager on demand. get() fetches a Context from its provider
 * and passes it, with the stored ProviderModule, to the static provideConnectivityManager, which
 * forwards to the module's method.
 */
package com.lanravo.react.modules;

import android.content.Context;
import android.net.ConnectivityManager;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Produces the ConnectivityManager through LanravoModule.ProviderModule for a Context. It keeps no
 * instance of its own.
 */
public final class LanravoModule_ProviderModule_ProvideConnectivityManagerFactory implements Factory<ConnectivityManager> {
  private final LanravoModule.ProviderModule module;

  private final Provider<Context> contextProvider;

  public LanravoModule_ProviderModule_ProvideConnectivityManagerFactory(LanravoModule.ProviderModule module,
      Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public ConnectivityManager get() {
    // contextProvider.get() runs on every request, so the Context used follows that provider's
    // binding.
    return provideConnectivityManager(module, contextProvider.get());
  }

  public static LanravoModule_ProviderModule_ProvideConnectivityManagerFactory create(
      LanravoModule.ProviderModule module, Provider<Context> contextProvider) {
    return new LanravoModule_ProviderModule_ProvideConnectivityManagerFactory(module, contextProvider);
  }

  public static ConnectivityManager provideConnectivityManager(LanravoModule.ProviderModule instance,
      Context context) {
    // Whatever the module method returns is passed back unchanged; no check is added here.
    return instance.provideConnectivityManager(context);
  }
}
