/*
 * Dagger factory for XmlParseHelper: each get builds a new helper through its no-arg constructor.
 */
package com.lanravo.util;

import dagger.internal.Factory;

public final class XmlParseHelper_Factory implements Factory<XmlParseHelper> {
  @Override
  public XmlParseHelper get() {
    return newInstance();
  }

  public static XmlParseHelper_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static XmlParseHelper newInstance() {
    return new XmlParseHelper();
  }

  /**
   * Loaded on the first create call, so the single shared factory is built lazily.
   */
  private static final class InstanceHolder {
    private static final XmlParseHelper_Factory INSTANCE = new XmlParseHelper_Factory();
  }
}
