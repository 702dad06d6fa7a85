/*
 * Fills the injected fields of a DeepLinkUtil built elsewhere. The constructor or create keeps
 * four providers. injectMembers reads three of them and passes the results, with the HomeActivity
 * provider itself, to static setters that assign the fields directly.
 */
package com.lanravo.util.deeplink;

import android.content.Context;

import com.lanravo.activity.home.HomeActivity;
import com.lanravo.storage.PreferencesManager;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Sets the four injected fields on an existing DeepLinkUtil instance.
 */
public final class DeepLinkUtil_MembersInjector implements MembersInjector<DeepLinkUtil> {
  private final Provider<HomeActivity> mHomeActivityProvider;

  private final Provider<Context> mContextProvider;

  private final Provider<PreferencesManager.LanravoManager> mLanravoPreferencesProvider;

  private final Provider<PreferencesManager.UserManager> mUserPreferencesProvider;

  /**
   * Nothing is fetched here; the providers are only stored until injectMembers runs.
   */
  public DeepLinkUtil_MembersInjector(Provider<HomeActivity> mHomeActivityProvider,
      Provider<Context> mContextProvider,
      Provider<PreferencesManager.LanravoManager> mLanravoPreferencesProvider,
      Provider<PreferencesManager.UserManager> mUserPreferencesProvider) {
    this.mHomeActivityProvider = mHomeActivityProvider;
    this.mContextProvider = mContextProvider;
    this.mLanravoPreferencesProvider = mLanravoPreferencesProvider;
    this.mUserPreferencesProvider = mUserPreferencesProvider;
  }

  /**
   * Static entry point equal to the constructor, returning the MembersInjector interface type.
   */
  public static MembersInjector<DeepLinkUtil> create(Provider<HomeActivity> mHomeActivityProvider,
      Provider<Context> mContextProvider,
      Provider<PreferencesManager.LanravoManager> mLanravoPreferencesProvider,
      Provider<PreferencesManager.UserManager> mUserPreferencesProvider) {
    return new DeepLinkUtil_MembersInjector(mHomeActivityProvider, mContextProvider, mLanravoPreferencesProvider, mUserPreferencesProvider);
  }

  @Override
  public void injectMembers(DeepLinkUtil instance) {
    // The HomeActivity Provider itself is stored, so the activity is resolved only when used; the
    // other three are fetched once, here.
    injectMHomeActivity(instance, mHomeActivityProvider);
    // These get calls run again on every injectMembers call, so injecting the same instance twice
    // reads the providers a second time.
    injectMContext(instance, mContextProvider.get());
    injectMLanravoPreferences(instance, mLanravoPreferencesProvider.get());
    injectMUserPreferences(instance, mUserPreferencesProvider.get());
  }

  /**
   * The setters write DeepLinkUtil's fields directly, so those fields must be visible from this
   * package. Each setter can also be called alone to set one field.
   */
  public static void injectMHomeActivity(DeepLinkUtil instance,
      Provider<HomeActivity> mHomeActivity) {
    instance.mHomeActivity = mHomeActivity;
  }

  public static void injectMContext(DeepLinkUtil instance, Context mContext) {
    instance.mContext = mContext;
  }

  public static void injectMLanravoPreferences(DeepLinkUtil instance,
      PreferencesManager.LanravoManager mLanravoPreferences) {
    instance.mLanravoPreferences = mLanravoPreferences;
  }

  public static void injectMUserPreferences(DeepLinkUtil instance,
      PreferencesManager.UserManager mUserPreferences) {
    instance.mUserPreferences = mUserPreferences;
  }
}
