/*
 * Builds a new ConcurrencyUtil on every get(), while the factory itself is one shared instance
 * created lazily through its holder class.
 */
package com.lanravo.util;

import dagger.internal.Factory;

public final class ConcurrencyUtil_Factory implements Factory<ConcurrencyUtil> {
  @Override
  public ConcurrencyUtil get() {
    return newInstance();
  }

  public static ConcurrencyUtil_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static ConcurrencyUtil newInstance() {
    return new ConcurrencyUtil();
  }

  private static final class InstanceHolder {
    private static final ConcurrencyUtil_Factory INSTANCE = new ConcurrencyUtil_Factory();
  }
}
