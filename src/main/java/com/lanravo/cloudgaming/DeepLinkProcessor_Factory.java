/*
 * Supplies new DeepLinkProcessor objects for Dagger through get() or newInstance(), while create()
 * always returns one shared factory.
 */
package com.lanravo.cloudgaming;

import dagger.internal.Factory;

public final class DeepLinkProcessor_Factory implements Factory<DeepLinkProcessor> {
  @Override
  public DeepLinkProcessor get() {
    return newInstance();
  }

  public static DeepLinkProcessor_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static DeepLinkProcessor newInstance() {
    return new DeepLinkProcessor();
  }

  /**
   * The nested class defers building that shared factory until create() first reads it.
   */
  private static final class InstanceHolder {
    private static final DeepLinkProcessor_Factory INSTANCE = new DeepLinkProcessor_Factory();
  }
}
