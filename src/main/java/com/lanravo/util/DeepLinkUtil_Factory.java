/*
 * Dagger factory that builds a new DeepLinkUtil on each get(); create() returns one shared
 * factory, built on first use through the holder class.
 */
package com.lanravo.util;

import dagger.internal.Factory;

public final class DeepLinkUtil_Factory implements Factory<DeepLinkUtil> {
  @Override
  public DeepLinkUtil get() {
    return newInstance();
  }

  public static DeepLinkUtil_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static DeepLinkUtil newInstance() {
    return new DeepLinkUtil();
  }

  private static final class InstanceHolder {
    private static final DeepLinkUtil_Factory INSTANCE = new DeepLinkUtil_Factory();
  }
}
