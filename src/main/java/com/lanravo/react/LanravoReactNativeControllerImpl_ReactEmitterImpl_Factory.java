/*
 * Builds ReactEmitterImpl instances for Dagger. get creates an emitter with its no-argument
 * constructor and then sets its ReactContext provider field through the members injector, so each
 * call returns a new emitter that holds the provider, not a context. create wraps a given
 * provider, and newInstance returns an emitter whose field is still unset.
 */
package com.lanravo.react;

import com.facebook.react.bridge.ReactContext;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class LanravoReactNativeControllerImpl_ReactEmitterImpl_Factory
        implements Factory<LanravoReactNativeControllerImpl.ReactEmitterImpl> {
  private final Provider<ReactContext> mReactContextProvider;

  public LanravoReactNativeControllerImpl_ReactEmitterImpl_Factory(
      Provider<ReactContext> mReactContextProvider) {
    this.mReactContextProvider = mReactContextProvider;
  }

  @Override
  public LanravoReactNativeControllerImpl.ReactEmitterImpl get() {
    LanravoReactNativeControllerImpl.ReactEmitterImpl instance = newInstance();
    // The provider is set after construction because ReactEmitterImpl receives it as an @Inject
    // field, not as a constructor argument.
    LanravoReactNativeControllerImpl_ReactEmitterImpl_MembersInjector.injectMReactContext(
        instance, mReactContextProvider);
    return instance;
  }

  public static LanravoReactNativeControllerImpl_ReactEmitterImpl_Factory create(
      Provider<ReactContext> mReactContextProvider) {
    return new LanravoReactNativeControllerImpl_ReactEmitterImpl_Factory(mReactContextProvider);
  }

  public static LanravoReactNativeControllerImpl.ReactEmitterImpl newInstance() {
    return new LanravoReactNativeControllerImpl.ReactEmitterImpl();
  }
}
