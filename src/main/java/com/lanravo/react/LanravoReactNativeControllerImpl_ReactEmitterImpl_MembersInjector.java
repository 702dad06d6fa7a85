/*
 * Dagger members injector for ReactEmitterImpl: create builds it around a ReactContext provider,
 * and injectMembers stores that provider in the emitter's mReactContext field.
 */
package com.lanravo.react;

import com.facebook.react.bridge.ReactContext;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Injects the context provider itself, not a context, so each emit resolves the current context.
 */
public final class LanravoReactNativeControllerImpl_ReactEmitterImpl_MembersInjector implements MembersInjector<LanravoReactNativeControllerImpl.ReactEmitterImpl> {
  private final Provider<ReactContext> mReactContextProvider;

  public LanravoReactNativeControllerImpl_ReactEmitterImpl_MembersInjector(
      Provider<ReactContext> mReactContextProvider) {
    this.mReactContextProvider = mReactContextProvider;
  }

  public static MembersInjector<LanravoReactNativeControllerImpl.ReactEmitterImpl> create(
      Provider<ReactContext> mReactContextProvider) {
    return new LanravoReactNativeControllerImpl_ReactEmitterImpl_MembersInjector(mReactContextProvider);
  }

  @Override
  public void injectMembers(LanravoReactNativeControllerImpl.ReactEmitterImpl instance) {
    // The provider object is handed over as is; its get() is never called here.
    injectMReactContext(instance, mReactContextProvider);
  }

  /**
   * Static so the field can be set without an injector; anything but a ReactEmitterImpl fails the
   * cast with ClassCastException.
   */
  public static void injectMReactContext(Object instance,
      Provider<ReactContext> mReactContext) {
    ((LanravoReactNativeControllerImpl.ReactEmitterImpl) instance).mReactContext = mReactContext;
  }
}
