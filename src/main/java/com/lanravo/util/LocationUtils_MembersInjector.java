/*
 * Dagger members injector for LocationUtils: it holds one PermissionUtils provider, and each
 * injectMembers call takes a value from it and assigns it to the instance's mPermissions field.
 */
package com.lanravo.util;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class LocationUtils_MembersInjector implements MembersInjector<LocationUtils> {
  private final Provider<PermissionUtils> mPermissionsProvider;

  public LocationUtils_MembersInjector(Provider<PermissionUtils> mPermissionsProvider) {
    this.mPermissionsProvider = mPermissionsProvider;
  }

  public static MembersInjector<LocationUtils> create(
      Provider<PermissionUtils> mPermissionsProvider) {
    return new LocationUtils_MembersInjector(mPermissionsProvider);
  }

  @Override
  public void injectMembers(LocationUtils instance) {
    // A fresh get() runs per injection; the provider decides whether instances share one value.
    injectMPermissions(instance, mPermissionsProvider.get());
  }

  public static void injectMPermissions(LocationUtils instance, PermissionUtils mPermissions) {
    instance.mPermissions = mPermissions;
  }
}
