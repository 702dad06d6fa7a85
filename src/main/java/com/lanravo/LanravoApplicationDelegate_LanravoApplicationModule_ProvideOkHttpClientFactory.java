/*
 * Supplies an OkHttpClient built by the module from a Context and a
 * LanravoInterceptor.ETagInterceptor, each taken from its own Provider. get() resolves the Context
 * first and the interceptor second. It then hands both to the static provideOkHttpClient, which
 * rejects a null client with NullPointerException.
 */
package com.lanravo;

import android.content.Context;

import com.lanravo.LanravoApplicationDelegate.LanravoApplicationModule;
import com.lanravo.api.LanravoInterceptor;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

public final class LanravoApplicationDelegate_LanravoApplicationModule_ProvideOkHttpClientFactory
        implements Factory<OkHttpClient> {
  private final LanravoApplicationModule module;
  private final Provider<Context> contextProvider;
  private final Provider<LanravoInterceptor.ETagInterceptor> interceptorProvider;

  public LanravoApplicationDelegate_LanravoApplicationModule_ProvideOkHttpClientFactory(
          LanravoApplicationModule module,
          Provider<Context> contextProvider,
          Provider<LanravoInterceptor.ETagInterceptor> interceptorProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.interceptorProvider = interceptorProvider;
  }

  @Override
  public OkHttpClient get() {
    // Both providers are queried on every call and nothing is cached, so each get() asks the
    // module for a new client. An exception from the context provider stops the interceptor from
    // being fetched at all.
    return provideOkHttpClient(module, contextProvider.get(), interceptorProvider.get());
  }

  public static LanravoApplicationDelegate_LanravoApplicationModule_ProvideOkHttpClientFactory create(
          LanravoApplicationModule module,
          Provider<Context> contextProvider,
          Provider<LanravoInterceptor.ETagInterceptor> interceptorProvider) {
    return new LanravoApplicationDelegate_LanravoApplicationModule_ProvideOkHttpClientFactory(
            module, contextProvider, interceptorProvider);
  }

  public static OkHttpClient provideOkHttpClient(
          LanravoApplicationModule module, Context context, LanravoInterceptor.ETagInterceptor interceptor) {
    return Preconditions.checkNotNullFromProvides(module.provideOkHttpClient(context, interceptor));
  }
}
