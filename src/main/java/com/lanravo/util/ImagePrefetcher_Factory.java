/*
 * Dagger factory for ImagePrefetcher: create returns one shared factory held lazily in
 * InstanceHolder, and each get builds a new ImagePrefetcher with the no-argument constructor.
 */
package com.lanravo.util;

import dagger.internal.Factory;

public final class ImagePrefetcher_Factory implements Factory<ImagePrefetcher> {
  @Override
  public ImagePrefetcher get() {
    return newInstance();
  }

  public static ImagePrefetcher_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static ImagePrefetcher newInstance() {
    return new ImagePrefetcher();
  }

  private static final class InstanceHolder {
    private static final ImagePrefetcher_Factory INSTANCE = new ImagePrefetcher_Factory();
  }
}
