/*
 * Builds the Lanravo app's object graph with the Dagger library. A builder takes the application
 * delegate and its module, checks that both are present and creates one root component. The root
 * wires its providers once, at construction, and most of them are wrapped so that each type is
 * created on first use and then shared app-wide. Nested component builders, reached from the root,
 * keep a reference to it. They inject the root's shared objects into activities, React modules,
 * preference managers and the API client, and a few add providers scoped to one built component.
 * Build the root first, then call inject or a builder method; nothing is created until a get() or
 * an inject runs.
 */
package com.lanravo;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import com.facebook.react.bridge.ReactContext;
import com.google.gson.Gson;
import com.lanravo.activity.AppDisabledActivity;
import com.lanravo.activity.AppDisabledActivity_MembersInjector;
import com.lanravo.activity.DeepLinkDispatcherActivity;
import com.lanravo.activity.DeepLinkDispatcherActivity_MembersInjector;
import com.lanravo.activity.FederatedAuthenticationActivity;
import com.lanravo.activity.LoadingActivity;
import com.lanravo.activity.LoadingActivity_MembersInjector;
import com.lanravo.activity.LanravoInternalActivity_MembersInjector;
import com.lanravo.activity.WelcomeActivity;
import com.lanravo.activity.WelcomeActivity_MembersInjector;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.activity.home.HomeActivityControllerImpl_Factory;
import com.lanravo.activity.home.HomeActivity_MembersInjector;
import com.lanravo.api.ApiClient;
import com.lanravo.api.ApiClientImpl;
import com.lanravo.api.ApiClientImpl_MembersInjector;
import com.lanravo.api.ApiCommon_MembersInjector;
import com.lanravo.api.ApiTransactions;
import com.lanravo.api.ApiTransactions_Factory;
import com.lanravo.api.LanravoApi;
import com.lanravo.api.LanravoInterceptor;
import com.lanravo.api.LanravoInterceptor_ETagInterceptor_Factory;
import com.lanravo.api.UserApi;
import com.lanravo.react.LanravoOTAPackage_Factory;
import com.lanravo.react.LanravoReactBridge;
import com.lanravo.react.LanravoReactBridge_Factory;
import com.lanravo.react.LanravoReactBridge_PackageLoader_Factory;
import com.lanravo.react.LanravoReactNativeController;
import com.lanravo.react.LanravoReactNativeControllerImpl;
import com.lanravo.react.LanravoReactNativeControllerImpl_MembersInjector;
import com.lanravo.react.LanravoReactNativeControllerImpl_ReactEmitterImpl_Factory;
import com.lanravo.react.LanravoReactNativeController_ControllerModule_ProvideReactContextFactory;
import com.lanravo.react.modules.ReactVersusManagerModule;
import com.lanravo.react.modules.ReactVersusManagerModule_MembersInjector;
import com.lanravo.react.modules.LanravoModule;
import com.lanravo.react.modules.LanravoModule_MembersInjector;
import com.lanravo.react.modules.LanravoModule_ProviderModule_ProvideConnectivityManagerFactory;
import com.lanravo.security.ReportScoreManager;
import com.lanravo.security.ReportScoreManager_Factory;
import com.lanravo.storage.PreferencesManager;
import com.lanravo.storage.PreferencesManagerImpl;
import com.lanravo.storage.PreferencesManagerImpl_DefaultManagerImpl_MembersInjector;
import com.lanravo.storage.PreferencesManagerImpl_LanravoManagerImpl_MembersInjector;
import com.lanravo.storage.PreferencesManagerImpl_UserManagerImpl_MembersInjector;
import com.lanravo.storage.PreferencesManager_DefaultManager_ManagerModule_ProvideDefaultPreferencesFactory;
import com.lanravo.storage.PreferencesManager_LanravoManager_ManagerModule_ProvideLanravoPreferencesFactory;
import com.lanravo.storage.PreferencesManager_UserManager_ManagerModule_ProvideUserPreferencesFactory;
import com.lanravo.storage.LanravoAssetManager;
import com.lanravo.storage.LanravoAssetManagerImpl;
import com.lanravo.storage.LanravoAssetManagerImpl_MembersInjector;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.sync.NetworkConnectivityManager;
import com.lanravo.sync.NetworkConnectivityManager_Factory;
import com.lanravo.tracking.CognitoTrackManager;
import com.lanravo.tracking.EventIngestionService;
import com.lanravo.util.ConcurrencyUtil;
import com.lanravo.util.ConcurrencyUtil_Factory;
import com.lanravo.util.CrashlyticsUtils;
import com.lanravo.util.DeviceUtils;
import com.lanravo.util.DeviceUtils_Factory;
import com.lanravo.util.ImagePrefetcher;
import com.lanravo.util.ImagePrefetcher_Factory;
import com.lanravo.util.ImageUtils;
import com.lanravo.util.ImageUtils_Factory;
import com.lanravo.util.IntegrationVerification;
import com.lanravo.util.IntegrationVerification_Factory;
import com.lanravo.util.LocationUtils;
import com.lanravo.util.LocationUtils_Factory;
import com.lanravo.util.PermissionUtils;
import com.lanravo.util.PermissionUtils_Factory;
import com.lanravo.util.XmlParseHelper_Factory;
import com.lanravo.util.deeplink.DeepLinkUtil;
import com.lanravo.util.deeplink.DeepLinkUtil_Factory;

import dagger.internal.DoubleCheck;
import dagger.internal.InstanceFactory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

/**
 * Holds no state and cannot be instantiated. The static builder() method is its only entry point,
 * and all other behaviour lives in the nested classes.
 */
public final class DaggerLanravoApplicationDelegate_AppComponent {
  private DaggerLanravoApplicationDelegate_AppComponent() {
  }

  /**
   * Returns a new Builder on each call. Each builder chain ends in its own independent
   * AppComponentImpl with its own scoped instances, so two roots created this way share no
   * objects.
   */
  public static LanravoApplicationDelegate.AppComponent.Builder builder() {
    return new Builder();
  }

  /**
   * Collects the two required inputs. A setter may be called again to replace its value, and the
   * last call made before build() is the one that counts.
   */
  private static final class Builder implements LanravoApplicationDelegate.AppComponent.Builder {
    /**
     * Passed into every module-backed factory during wiring. The root builder has no default for
     * it, so it must be set explicitly before build().
     */
    private LanravoApplicationDelegate.LanravoApplicationModule lanravoApplicationModule;

    private LanravoApplicationDelegate application;

    private Builder() {
    }

    @Override
    public Builder lanravoApplicationModule(
        LanravoApplicationDelegate.LanravoApplicationModule lanravoApplicationModule) {
      // checkNotNull throws NullPointerException here, at the setter, so a null module fails at
      // this call rather than later in build().
      this.lanravoApplicationModule = Preconditions.checkNotNull(lanravoApplicationModule);
      return this;
    }

    @Override
    public Builder application(LanravoApplicationDelegate application) {
      this.application = Preconditions.checkNotNull(application);
      return this;
    }

    /**
     * Checks the delegate before the module, so when both are missing the IllegalStateException
     * names LanravoApplicationDelegate. Calling build() twice creates two separate roots that
     * share no scoped objects.
     */
    @Override
    public LanravoApplicationDelegate.AppComponent build() {
      Preconditions.checkBuilderRequirement(application, LanravoApplicationDelegate.class);
      Preconditions.checkBuilderRequirement(lanravoApplicationModule, LanravoApplicationDelegate.LanravoApplicationModule.class);
      return new AppComponentImpl(lanravoApplicationModule, application);
    }
  }

  /**
   * The root component. It holds a set of provider fields filled once during construction, an
   * inject method for the delegate, and one builder method per child component. Each child builder
   * receives this instance, so children read the same provider fields and therefore the same
   * scoped objects.
   */
  private static final class AppComponentImpl implements LanravoApplicationDelegate.AppComponent {
    /**
     * Self-reference handed to InstanceFactory and to every child builder. Field initializers run
     * before the constructor body, so this is already set when wiring starts.
     */
    private final AppComponentImpl appComponentImpl = this;

    /**
     * Wraps this component itself so that module factories can take it as an input. The
     * InstanceFactory hands back this exact instance on every get().
     */
    private Provider<LanravoApplicationDelegate.AppComponent> provideLanravoApplicationComponentProvider;

    private Provider<CrashlyticsUtils> provideCrashlyticsUtilsProvider;

    private Provider<PreferencesManager.LanravoManager> provideLanravoPreferencesProvider;

    /**
     * Not wrapped in DoubleCheck, so every get() asks the module again instead of caching the
     * first HomeActivity it returned.
     */
    private Provider<HomeActivity> provideHomeActivityProvider;

    private Provider<LanravoActionManager> lanravoActionManagerProvider;

    private Provider<LanravoReactNativeController> lanravoReactNativeControllerProvider;

    /**
     * Also left unscoped. Only the React bridge factory in the React Native controller component
     * reads it.
     */
    private Provider<Application> provideApplicationProvider;

    private Provider<LanravoAssetManager> provideAssetManagerProvider;

    private Provider<PreferencesManager.DefaultManager> provideDefaultPreferencesProvider;

    private Provider<Context> provideContextProvider;

    private Provider<PreferencesManager.UserManager> provideUserPreferencesProvider;

    private Provider<ApiClient> provideApiClientProvider;

    private Provider<UserApi> provideUserApiProvider;

    private Provider<LanravoApi> provideLanravoApiProvider;

    private Provider<DeviceUtils> provideDeviceUtilsProvider;

    private Provider<LocationUtils> provideLocationUtilsProvider;

    private Provider<CognitoTrackManager> provideCognitoTrackerProvider;

    private Provider<EventIngestionService> provideEventIngestionServiceProvider;

    private Provider<LanravoInterceptor.ETagInterceptor> eTagInterceptorProvider;

    private Provider<OkHttpClient> provideOkHttpClientProvider;

    private Provider<HomeActivity.CognitoLifecycleOwner> provideCognitoLifecycleOwnerProvider;

    /**
     * Unscoped: each get() calls the module's current-activity method again. A holder of this
     * provider therefore sees whatever Activity the module returns at the moment of the call, not
     * the one present at first use.
     */
    private Provider<Activity> provideCurrentActivityProvider;

    private Provider<PermissionUtils> permissionUtilsProvider;

    private Provider<ImageUtils> imageUtilsProvider;

    private Provider<ReportScoreManager> reportScoreManagerProvider;

    private Provider<DeepLinkUtil> deepLinkUtilProvider;

    private Provider<com.lanravo.util.DeepLinkUtil> deepLinkUtilProvider2;

    private Provider<IntegrationVerification> integrationVerificationProvider;

    private Provider<LanravoControlCenter> provideControlCenterProvider;

    /**
     * Declared with a raw type, so the value read from it during HomeActivity injection needs an
     * explicit cast.
     */
    private Provider homeActivityControllerImplProvider;

    private Provider<ImagePrefetcher> imagePrefetcherProvider;

    private Provider<ConcurrencyUtil> concurrencyUtilProvider;

    private Provider<Gson> provideGsonProvider;

    /**
     * Builder.build() is the only caller, and it has already checked both arguments for null
     * before this runs.
     */
    private AppComponentImpl(
        LanravoApplicationDelegate.LanravoApplicationModule lanravoApplicationModuleParam,
        LanravoApplicationDelegate lanravoApplicationDelegate) {
      initialize(lanravoApplicationModuleParam, lanravoApplicationDelegate);

    }

    /**
     * Only wires providers; no object is created here. Each DoubleCheck defers creation to its
     * first get(), then returns that same instance on every later call, under a lock. Order rule:
     * a field must be assigned before any factory that takes it, because create() copies the
     * field's value at that moment. For example, the PermissionUtils wiring takes the
     * current-activity, context and Lanravo preference providers. Moving it above the
     * current-activity or context wiring would hand its factory null, and the failure would show
     * only on the first get().
     */
    @SuppressWarnings("unchecked")
    private void initialize(
        final LanravoApplicationDelegate.LanravoApplicationModule lanravoApplicationModuleParam,
        final LanravoApplicationDelegate lanravoApplicationDelegate) {

      // Must be assigned first. The React controller, asset manager, preference manager and
      // ApiClient factories below all take this provider. InstanceFactory needs no lock because
      // the instance already exists.
      this.provideLanravoApplicationComponentProvider = InstanceFactory.create(appComponentImpl);

      // A scoped single React Native controller. The delegate, the control center, LanravoModule,
      // the home activity controller, and the home, loading, dispatcher and app-disabled
      // activities all reuse this one instance.
      this.lanravoReactNativeControllerProvider = DoubleCheck.provider(LanravoApplicationDelegate_LanravoApplicationModule_ProvideReactControllerFactory.create(lanravoApplicationModuleParam, provideLanravoApplicationComponentProvider));

      // A single asset manager per root. The delegate, the ETag interceptor,
      // IntegrationVerification and the OTA package in the React controller component all read it.
      this.provideAssetManagerProvider = DoubleCheck.provider(LanravoApplicationDelegate_LanravoApplicationModule_ProvideAssetManagerFactory.create(lanravoApplicationModuleParam, provideLanravoApplicationComponentProvider));

      // The default, Lanravo and user preference managers follow one pattern: the module builds
      // each from this component, and DoubleCheck keeps one instance of each per root.
      this.provideDefaultPreferencesProvider = DoubleCheck.provider(LanravoApplicationDelegate_LanravoApplicationModule_ProvideDefaultPreferencesManagerFactory.create(lanravoApplicationModuleParam, provideLanravoApplicationComponentProvider));

      this.provideLanravoPreferencesProvider = DoubleCheck.provider(LanravoApplicationDelegate_LanravoApplicationModule_ProvideLanravoPreferencesManagerFactory.create(lanravoApplicationModuleParam, provideLanravoApplicationComponentProvider));

      this.provideUserPreferencesProvider = DoubleCheck.provider(LanravoApplicationDelegate_LanravoApplicationModule_ProvideUserPreferencesManagerFactory.create(lanravoApplicationModuleParam, provideLanravoApplicationComponentProvider));

      // Assigned ahead of PermissionUtils, ImageUtils and DeviceUtils because their factories take
      // it.
      this.provideCurrentActivityProvider = LanravoApplicationDelegate_LanravoApplicationModule_ProvideCurrentActivityFactory.create(lanravoApplicationModuleParam);

      // Context is scoped and needs only the module. Many later factories take it, from
      // PermissionUtils through the Cognito lifecycle owner, so it must stay near the top.
      this.provideContextProvider = DoubleCheck.provider(LanravoApplicationDelegate_LanravoApplicationModule_ProvideContextFactory.create(lanravoApplicationModuleParam));

      // Both preference arguments are the same scoped provider, so the factory receives one shared
      // LanravoManager for both.
      this.permissionUtilsProvider = DoubleCheck.provider(PermissionUtils_Factory.create(provideCurrentActivityProvider, provideContextProvider, provideLanravoPreferencesProvider, provideLanravoPreferencesProvider));

      // Its only input is the unscoped current-activity provider assigned above. It is read by the
      // delegate alone.
      this.imageUtilsProvider = DoubleCheck.provider(ImageUtils_Factory.create(provideCurrentActivityProvider));

      // One ApiClient shared app-wide. UserApi and LanravoApi are both derived from it, so they sit
      // on the same client.
      this.provideApiClientProvider = DoubleCheck.provider(LanravoApplicationDelegate_LanravoApplicationModule_ProvideApiClientFactory.create(lanravoApplicationModuleParam, provideLanravoApplicationComponentProvider));

      this.provideUserApiProvider = DoubleCheck.provider(LanravoApplicationDelegate_LanravoApplicationModule_ProvideUserApiFactory.create(lanravoApplicationModuleParam, provideApiClientProvider));

      // DeviceUtils takes Context, the current activity and the Lanravo preferences. It must stay
      // above ReportScoreManager and the three tracking factories, and the ApiClient child
      // component also reads it.
      this.provideDeviceUtilsProvider = DoubleCheck.provider(DeviceUtils_Factory.create(provideContextProvider, provideCurrentActivityProvider, provideLanravoPreferencesProvider));

      // Takes the UserApi, DeviceUtils and Lanravo preference providers, so all three must already
      // be assigned above.
      this.reportScoreManagerProvider = DoubleCheck.provider(ReportScoreManager_Factory.create(provideUserApiProvider, provideDeviceUtilsProvider, provideLanravoPreferencesProvider));

      // LocationUtils needs PermissionUtils, which is one reason the permission wiring sits high
      // up. The Cognito tracker, event ingestion and the Cognito lifecycle owner all take
      // LocationUtils in turn.
      this.provideLocationUtilsProvider = DoubleCheck.provider(LocationUtils_Factory.create(provideContextProvider, provideLanravoPreferencesProvider, permissionUtilsProvider));

      // The Cognito tracker, event ingestion and the Cognito lifecycle owner each get the same
      // five providers in the same order: Context, LocationUtils, Lanravo preferences, user
      // preferences and DeviceUtils. Each one is still a separate scoped instance.
      this.provideCognitoTrackerProvider = DoubleCheck.provider(LanravoApplicationDelegate_LanravoApplicationModule_ProvideCognitoManagerFactory.create(lanravoApplicationModuleParam, provideContextProvider, provideLocationUtilsProvider, provideLanravoPreferencesProvider, provideUserPreferencesProvider, provideDeviceUtilsProvider));

      this.provideEventIngestionServiceProvider = DoubleCheck.provider(LanravoApplicationDelegate_LanravoApplicationModule_ProvideEventIngestionServiceFactory.create(lanravoApplicationModuleParam, provideContextProvider, provideLocationUtilsProvider, provideLanravoPreferencesProvider, provideUserPreferencesProvider, provideDeviceUtilsProvider));

      // The ETag interceptor reads the Lanravo preferences and the asset manager. The OkHttp
      // wiring below takes this provider, so this line must stay above it.
      this.eTagInterceptorProvider = DoubleCheck.provider(LanravoInterceptor_ETagInterceptor_Factory.create(provideLanravoPreferencesProvider, provideAssetManagerProvider));

      // One OkHttpClient per root, produced by the module with Context and the ETag interceptor
      // provider as inputs. The delegate receives it during inject().
      this.provideOkHttpClientProvider = DoubleCheck.provider(LanravoApplicationDelegate_LanravoApplicationModule_ProvideOkHttpClientFactory.create(lanravoApplicationModuleParam, provideContextProvider, eTagInterceptorProvider));

      this.provideCrashlyticsUtilsProvider = DoubleCheck.provider(LanravoApplicationDelegate_LanravoApplicationModule_ProvideCrashlyticsUtilsFactory.create(lanravoApplicationModuleParam));

      // Placed ahead of the deeplink-package DeepLinkUtil because that factory takes it. Like the
      // current-activity provider it stays unscoped.
      this.provideHomeActivityProvider = LanravoApplicationDelegate_LanravoApplicationModule_ProvideHomeActivityFactory.create(lanravoApplicationModuleParam);

      // Takes the home-activity, Context, Lanravo preference and user preference providers.
      // Besides the consumers named at the dispatcher injection, the delegate also receives this
      // instance.
      this.deepLinkUtilProvider = DoubleCheck.provider(DeepLinkUtil_Factory.create(provideHomeActivityProvider, provideContextProvider, provideLanravoPreferencesProvider, provideUserPreferencesProvider));

      this.provideLanravoApiProvider = DoubleCheck.provider(LanravoApplicationDelegate_LanravoApplicationModule_ProvideLanravoApiFactory.create(lanravoApplicationModuleParam, provideApiClientProvider));

      // IntegrationVerification is read only by the control center component, which injects it as
      // mIntegration.
      this.integrationVerificationProvider = DoubleCheck.provider(IntegrationVerification_Factory.create(provideContextProvider, provideAssetManagerProvider));

      // The module builds the control center from Context alone. Every activity component injects
      // this one instance through the base-class injector, and the React bridge factory takes it
      // as well.
      this.provideControlCenterProvider = DoubleCheck.provider(LanravoApplicationDelegate_LanravoApplicationModule_ProvideControlCenterFactory.create(lanravoApplicationModuleParam, provideContextProvider));

      // Takes only the React controller provider, so it must follow the controller wiring at the
      // top.
      this.homeActivityControllerImplProvider = DoubleCheck.provider(HomeActivityControllerImpl_Factory.create(lanravoReactNativeControllerProvider));

      // HomeActivity is the only consumer of this lifecycle owner.
      this.provideCognitoLifecycleOwnerProvider = DoubleCheck.provider(LanravoApplicationDelegate_LanravoApplicationModule_ProvideCognitoLifecycleFactory.create(lanravoApplicationModuleParam, provideContextProvider, provideLocationUtilsProvider, provideLanravoPreferencesProvider, provideUserPreferencesProvider, provideDeviceUtilsProvider));

      // Its factory takes no dependencies. DoubleCheck still makes it a single instance, seen by
      // ApiTransactions, ApiCommon, LanravoModule, AppDisabledActivity and HomeActivity alike.
      this.lanravoActionManagerProvider = DoubleCheck.provider(LanravoActionManager_Factory.create());

      // ImagePrefetcher has no inputs. Only the loading and deep-link dispatcher injections read
      // it.
      this.imagePrefetcherProvider = DoubleCheck.provider(ImagePrefetcher_Factory.create());

      // A second DeepLinkUtil type, from com.lanravo.util, separate from the
      // com.lanravo.util.deeplink one above. Only DeepLinkDispatcherActivity receives this one.
      this.deepLinkUtilProvider2 = DoubleCheck.provider(com.lanravo.util.DeepLinkUtil_Factory.create());

      // ConcurrencyUtil has no inputs and reaches only LanravoModule.
      this.concurrencyUtilProvider = DoubleCheck.provider(ConcurrencyUtil_Factory.create());

      // Unscoped and assigned late. Its only reader is the React Native controller component,
      // which can be built only after this constructor returns, so the field is always set by
      // then.
      this.provideApplicationProvider = LanravoApplicationDelegate_LanravoApplicationModule_ProvideApplicationFactory.create(lanravoApplicationModuleParam);

      // A single Gson per root. In this component code the React bridge factory is its only
      // reader.
      this.provideGsonProvider = DoubleCheck.provider(LanravoApplicationDelegate_LanravoApplicationModule_ProvideGsonFactory.create(lanravoApplicationModuleParam));
    }

    /**
     * Fills the delegate's fields from the root providers. The helper returns the instance, but
     * the value is dropped here.
     */
    @Override
    public void inject(LanravoApplicationDelegate lanravoApplicationDelegate) {
      injectLanravoApplicationDelegate(lanravoApplicationDelegate);
    }

    /**
     * The members are set in a fixed order. Because each scoped get() may create its object on
     * first use, the first inject() also fixes construction order: the React controller is built
     * before the asset manager, and so on down the list. A later inject() reuses every scoped
     * instance except the PreLaunchManager.
     */
    private LanravoApplicationDelegate injectLanravoApplicationDelegate(
        LanravoApplicationDelegate instance) {
      LanravoApplicationDelegate_MembersInjector.injectMLanravoReactNativeController(instance, lanravoReactNativeControllerProvider.get());
      LanravoApplicationDelegate_MembersInjector.injectMLanravoAssetManager(instance, provideAssetManagerProvider.get());
      LanravoApplicationDelegate_MembersInjector.injectMDefaultPreferencesManager(instance, provideDefaultPreferencesProvider.get());
      LanravoApplicationDelegate_MembersInjector.injectMLanravoPreferencesManager(instance, provideLanravoPreferencesProvider.get());
      LanravoApplicationDelegate_MembersInjector.injectMUserPreferencesManager(instance, provideUserPreferencesProvider.get());
      LanravoApplicationDelegate_MembersInjector.injectMPermissionUtils(instance, permissionUtilsProvider.get());
      LanravoApplicationDelegate_MembersInjector.injectMImageUtils(instance, imageUtilsProvider.get());
      LanravoApplicationDelegate_MembersInjector.injectMReportScoreManager(instance, reportScoreManagerProvider.get());
      LanravoApplicationDelegate_MembersInjector.injectMCognitoTrackManager(instance, provideCognitoTrackerProvider.get());
      LanravoApplicationDelegate_MembersInjector.injectMEventIngestionService(instance, provideEventIngestionServiceProvider.get());
      LanravoApplicationDelegate_MembersInjector.injectMApiClient(instance, provideApiClientProvider.get());
      LanravoApplicationDelegate_MembersInjector.injectMOkHttpClient(instance, provideOkHttpClientProvider.get());
      LanravoApplicationDelegate_MembersInjector.injectMCrashlyticsUtils(instance, provideCrashlyticsUtilsProvider.get());
      LanravoApplicationDelegate_MembersInjector.injectMDeviceUtils(instance, provideDeviceUtilsProvider.get());
      LanravoApplicationDelegate_MembersInjector.injectMDeepLinkUtil(instance, deepLinkUtilProvider.get());
      LanravoApplicationDelegate_MembersInjector.injectMLocationUtils(instance, provideLocationUtilsProvider.get());
      // preLaunchManager() is not scoped, so each inject() of a delegate receives a newly
      // constructed PreLaunchManager.
      LanravoApplicationDelegate_MembersInjector.injectMPreLaunchManager(instance, preLaunchManager());
      return instance;
    }

    /**
     * Each builder method here returns a new child builder bound to this root. Every child built
     * from it shares the root's scoped objects, but not the objects scoped to another child.
     */
    @Override
    public ApiClient.Component.Builder apiClientBuilder() {
      return new AC_ComponentBuilder(appComponentImpl);
    }

    @Override
    public AppDisabledActivity.Component.Builder appDisabledActivityBuilder() {
      return new ADA_ComponentBuilder(appComponentImpl);
    }

    @Override
    public LanravoAssetManager.Component.Builder assetManagerBuilder() {
      return new SAM_ComponentBuilder(appComponentImpl);
    }

    @Override
    public LanravoControlCenter.Component.Builder controlCenterBuilder() {
      return new SCC_ComponentBuilder(appComponentImpl);
    }

    @Override
    public DeepLinkDispatcherActivity.Component.Builder deepLinkActivityBuilder() {
      return new DLDA_ComponentBuilder(appComponentImpl);
    }

    @Override
    public PreferencesManager.DefaultManager.Component.Builder defaultPreferencesManagerBuilder() {
      return new DM_ComponentBuilder(appComponentImpl);
    }

    @Override
    public FederatedAuthenticationActivity.Component.Builder federatedAuthActivityBuilder() {
      return new FAA_ComponentBuilder(appComponentImpl);
    }

    @Override
    public HomeActivity.Component.Builder homeActivityBuilder() {
      return new HA_ComponentBuilder(appComponentImpl);
    }

    @Override
    public LoadingActivity.Component.Builder loadingActivityBuilder() {
      return new LA_ComponentBuilder(appComponentImpl);
    }

    @Override
    public ReactVersusManagerModule.Component.Builder reactVersusModuleBuilder() {
      return new RVMM_ComponentBuilder(appComponentImpl);
    }

    @Override
    public LanravoModule.Component.Builder lanravoModuleBuilder() {
      return new SM_ComponentBuilder(appComponentImpl);
    }

    @Override
    public PreferencesManager.LanravoManager.Component.Builder lanravoPreferencesManagerBuilder() {
      return new SM2_ComponentBuilder(appComponentImpl);
    }

    @Override
    public LanravoReactNativeController.Component.Builder lanravoReactNativeBuilder() {
      return new SRNC_ComponentBuilder(appComponentImpl);
    }

    @Override
    public LanravoAssetManager.ThemeManager.Component.Builder themeBuilder() {
      return new TM_ComponentBuilder(appComponentImpl);
    }

    @Override
    public PreferencesManager.UserManager.Component.Builder userPreferencesManagerBuilder() {
      return new UM_ComponentBuilder(appComponentImpl);
    }

    @Override
    public WelcomeActivity.Component.Builder welcomeActivityBuilder() {
      return new WA_ComponentBuilder(appComponentImpl);
    }

    /**
     * Builds a PreLaunchManager directly through its constructor, from the shared Context,
     * ApiClient, LanravoApi and UserApi. The two APIs are derived from the same client, so all
     * three network inputs rest on one ApiClient.
     */
    private PreLaunchManager preLaunchManager() {
      return new PreLaunchManager(provideContextProvider.get(), provideApiClientProvider.get(), provideLanravoApiProvider.get(), provideUserApiProvider.get());
    }

    /**
     * Child component for the control center. It adds no providers of its own and reads every
     * member from the root.
     */
    private static final class SCC_ComponentImpl implements LanravoControlCenter.Component {
      private final AppComponentImpl appComponentImpl;

      private final SCC_ComponentImpl sCC_ComponentImpl = this;

      private SCC_ComponentImpl(AppComponentImpl appComponentImpl,
          LanravoControlCenter lanravoControlCenterParam) {
        this.appComponentImpl = appComponentImpl;

      }

      @Override
      public void inject(LanravoControlCenter lanravoControlCenter) {
        injectLanravoControlCenter(lanravoControlCenter);
      }

      /**
       * Injects eight members, all of them root singletons. Because nothing is scoped to this
       * child, two built control center components inject identical instances.
       */
      private LanravoControlCenter injectLanravoControlCenter(LanravoControlCenter instance) {
        // Passes the provider itself rather than a value. The control center can call get() later
        // and, since the provider is unscoped, receive the module's current activity at that time
        // instead of a copy fixed at injection.
        LanravoControlCenter_MembersInjector.injectMActivity(instance, appComponentImpl.provideCurrentActivityProvider);
        LanravoControlCenter_MembersInjector.injectMIntegration(instance, appComponentImpl.integrationVerificationProvider.get());
        LanravoControlCenter_MembersInjector.injectMReactController(instance, appComponentImpl.lanravoReactNativeControllerProvider.get());
        LanravoControlCenter_MembersInjector.injectMLanravoPreferences(instance, appComponentImpl.provideLanravoPreferencesProvider.get());
        LanravoControlCenter_MembersInjector.injectMDeviceUtils(instance, appComponentImpl.provideDeviceUtilsProvider.get());
        LanravoControlCenter_MembersInjector.injectMReportScoreManager(instance, appComponentImpl.reportScoreManagerProvider.get());
        LanravoControlCenter_MembersInjector.injectMLanravoApi(instance, appComponentImpl.provideLanravoApiProvider.get());
        LanravoControlCenter_MembersInjector.injectMDeepLinkUtil(instance, appComponentImpl.deepLinkUtilProvider.get());
        return instance;
      }
    }

    /**
     * Only the control center itself is required. build() throws IllegalStateException naming
     * LanravoControlCenter if it was never set.
     */
    private static final class SCC_ComponentBuilder implements LanravoControlCenter.Component.Builder {
      private final AppComponentImpl appComponentImpl;

      private LanravoControlCenter lanravoControlCenter;

      private SCC_ComponentBuilder(AppComponentImpl appComponentImpl) {
        this.appComponentImpl = appComponentImpl;
      }

      @Override
      public SCC_ComponentBuilder controlCenter(LanravoControlCenter lanravoControlCenter) {
        this.lanravoControlCenter = Preconditions.checkNotNull(lanravoControlCenter);
        return this;
      }

      /**
       * Throws on null and returns the builder, but does not keep the module, and build() does not
       * require this call.
       */
      @Override
      @Deprecated
      public SCC_ComponentBuilder controlModule(
          LanravoControlCenter.ControlModule controlModule) {
        Preconditions.checkNotNull(controlModule);
        return this;
      }

      @Override
      public LanravoControlCenter.Component build() {
        Preconditions.checkBuilderRequirement(lanravoControlCenter, LanravoControlCenter.class);
        return new SCC_ComponentImpl(appComponentImpl, lanravoControlCenter);
      }
    }

    /**
     * Child component for ApiClientImpl. Unlike most children it owns a scoped ApiTransactions,
     * wired when the component is constructed.
     */
    private static final class AC_ComponentImpl implements ApiClient.Component {
      private final AppComponentImpl appComponentImpl;

      private final AC_ComponentImpl aC_ComponentImpl = this;

      /**
       * One ApiTransactions per built ApiClient component, created on the first inject and reused
       * by later injects through the same component.
       */
      private Provider<ApiTransactions> apiTransactionsProvider;

      private AC_ComponentImpl(AppComponentImpl appComponentImpl, ApiClient apiClientParam,
          ApiClient.ClientModule clientModuleParam) {
        this.appComponentImpl = appComponentImpl;

        initialize(apiClientParam, clientModuleParam);

      }

      @SuppressWarnings("unchecked")
      private void initialize(final ApiClient apiClientParam,
          final ApiClient.ClientModule clientModuleParam) {
        // Takes the same four root providers that the ApiCommon members receive below.
        // ApiTransactions and the client therefore see the same Context, DeviceUtils,
        // LocationUtils and action manager instances.
        this.apiTransactionsProvider = DoubleCheck.provider(ApiTransactions_Factory.create(appComponentImpl.provideContextProvider, appComponentImpl.provideDeviceUtilsProvider, appComponentImpl.provideLocationUtilsProvider, appComponentImpl.lanravoActionManagerProvider));
      }

      @Override
      public void inject(ApiClientImpl apiClient) {
        injectApiClientImpl(apiClient);
      }

      /**
       * Sets the ApiCommon base members first, then the ApiClientImpl-specific ApiTransactions.
       * Injecting twice through this component gives the same ApiTransactions both times.
       */
      private ApiClientImpl injectApiClientImpl(ApiClientImpl instance) {
        ApiCommon_MembersInjector.injectMContext(instance, appComponentImpl.provideContextProvider.get());
        ApiCommon_MembersInjector.injectMDeviceUtils(instance, appComponentImpl.provideDeviceUtilsProvider.get());
        ApiCommon_MembersInjector.injectMLocationUtils(instance, appComponentImpl.provideLocationUtilsProvider.get());
        ApiCommon_MembersInjector.injectMActionManager(instance, appComponentImpl.lanravoActionManagerProvider.get());
        ApiClientImpl_MembersInjector.injectMApiTransactions(instance, apiTransactionsProvider.get());
        return instance;
      }
    }

    /**
     * Requires both the ApiClient and a ClientModule. If either is missing, build() throws
     * IllegalStateException; the client is checked first.
     */
    private static final class AC_ComponentBuilder implements ApiClient.Component.Builder {
      private final AppComponentImpl appComponentImpl;

      private ApiClient apiClient;

      private ApiClient.ClientModule clientModule;

      private AC_ComponentBuilder(AppComponentImpl appComponentImpl) {
        this.appComponentImpl = appComponentImpl;
      }

      @Override
      public AC_ComponentBuilder apiClient(ApiClient apiClient) {
        this.apiClient = Preconditions.checkNotNull(apiClient);
        return this;
      }

      @Override
      public AC_ComponentBuilder clientModule(ApiClient.ClientModule clientModule) {
        this.clientModule = Preconditions.checkNotNull(clientModule);
        return this;
      }

      @Override
      public ApiClient.Component build() {
        Preconditions.checkBuilderRequirement(apiClient, ApiClient.class);
        Preconditions.checkBuilderRequirement(clientModule, ApiClient.ClientModule.class);
        return new AC_ComponentImpl(appComponentImpl, apiClient, clientModule);
      }
    }

    /**
     * Child component for the React versus manager module. It holds no providers and injects five
     * root singletons.
     */
    private static final class RVMM_ComponentImpl implements ReactVersusManagerModule.Component {
      private final AppComponentImpl appComponentImpl;

      private final RVMM_ComponentImpl rVMM_ComponentImpl = this;

      private RVMM_ComponentImpl(AppComponentImpl appComponentImpl,
          ReactVersusManagerModule reactVersusManagerModuleParam) {
        this.appComponentImpl = appComponentImpl;

      }

      @Override
      public void inject(ReactVersusManagerModule reactVersusManagerModule) {
        injectReactVersusManagerModule(reactVersusManagerModule);
      }

      private ReactVersusManagerModule injectReactVersusManagerModule(
          ReactVersusManagerModule instance) {
        ReactVersusManagerModule_MembersInjector.injectMContext(instance, appComponentImpl.provideContextProvider.get());
        ReactVersusManagerModule_MembersInjector.injectMLocationUtils(instance, appComponentImpl.provideLocationUtilsProvider.get());
        ReactVersusManagerModule_MembersInjector.injectMPermissionUtils(instance, appComponentImpl.permissionUtilsProvider.get());
        ReactVersusManagerModule_MembersInjector.injectMReportScoreManager(instance, appComponentImpl.reportScoreManagerProvider.get());
        ReactVersusManagerModule_MembersInjector.injectMLanravoPreferences(instance, appComponentImpl.provideLanravoPreferencesProvider.get());
        return instance;
      }
    }

    /**
     * Requires only the React module instance. The ProviderModule setter rejects null and keeps
     * nothing.
     */
    private static final class RVMM_ComponentBuilder implements ReactVersusManagerModule.Component.Builder {
      private final AppComponentImpl appComponentImpl;

      private ReactVersusManagerModule reactVersusManagerModule;

      private RVMM_ComponentBuilder(AppComponentImpl appComponentImpl) {
        this.appComponentImpl = appComponentImpl;
      }

      @Override
      @Deprecated
      public RVMM_ComponentBuilder providerModule(
          ReactVersusManagerModule.ProviderModule providerModule) {
        Preconditions.checkNotNull(providerModule);
        return this;
      }

      @Override
      public RVMM_ComponentBuilder ReactVersusModule(
          ReactVersusManagerModule reactVersusManagerModule) {
        this.reactVersusManagerModule = Preconditions.checkNotNull(reactVersusManagerModule);
        return this;
      }

      @Override
      public ReactVersusManagerModule.Component build() {
        Preconditions.checkBuilderRequirement(reactVersusManagerModule, ReactVersusManagerModule.class);
        return new RVMM_ComponentImpl(appComponentImpl, reactVersusManagerModule);
      }
    }

    /**
     * The ConnectivityManager and NetworkConnectivityManager are scoped here. A new LanravoModule
     * component yields new ones, while all other members stay app-wide.
     */
    private static final class SM_ComponentImpl implements LanravoModule.Component {
      /**
       * Root reference used for every app-wide member. It also supplies the Context and
       * preferences passed into this component's own factories.
       */
      private final AppComponentImpl appComponentImpl;

      private final SM_ComponentImpl sM_ComponentImpl = this;

      /**
       * Built by the stored ProviderModule from the root Context. It is scoped to this child, so
       * it is created at most once per built component.
       */
      private Provider<ConnectivityManager> provideConnectivityManagerProvider;

      private Provider<NetworkConnectivityManager> networkConnectivityManagerProvider;

      private SM_ComponentImpl(AppComponentImpl appComponentImpl,
          LanravoModule.ProviderModule providerModuleParam, LanravoModule lanravoModuleParam) {
        this.appComponentImpl = appComponentImpl;

        initialize(providerModuleParam, lanravoModuleParam);

      }

      @SuppressWarnings("unchecked")
      private void initialize(final LanravoModule.ProviderModule providerModuleParam,
          final LanravoModule lanravoModuleParam) {
        this.provideConnectivityManagerProvider = DoubleCheck.provider(LanravoModule_ProviderModule_ProvideConnectivityManagerFactory.create(providerModuleParam, appComponentImpl.provideContextProvider));
        // The connectivity provider must already be assigned on the line above, because this
        // factory takes it along with the root Lanravo preferences.
        this.networkConnectivityManagerProvider = DoubleCheck.provider(NetworkConnectivityManager_Factory.create(provideConnectivityManagerProvider, appComponentImpl.provideLanravoPreferencesProvider));
      }

      @Override
      public void inject(LanravoModule lanravoModule) {
        injectLanravoModule(lanravoModule);
      }

      /**
       * Sets eleven members. Ten come from the root and only the NetworkConnectivityManager is
       * local, so LanravoModule instances injected by two built components share everything except
       * that manager and its ConnectivityManager.
       */
      private LanravoModule injectLanravoModule(LanravoModule instance) {
        LanravoModule_MembersInjector.injectMUserApi(instance, appComponentImpl.provideUserApiProvider.get());
        LanravoModule_MembersInjector.injectMReactController(instance, appComponentImpl.lanravoReactNativeControllerProvider.get());
        LanravoModule_MembersInjector.injectMCrashlyticsUtils(instance, appComponentImpl.provideCrashlyticsUtilsProvider.get());
        LanravoModule_MembersInjector.injectMLocationUtils(instance, appComponentImpl.provideLocationUtilsProvider.get());
        LanravoModule_MembersInjector.injectMDeviceUtils(instance, appComponentImpl.provideDeviceUtilsProvider.get());
        LanravoModule_MembersInjector.injectMReportScoreManager(instance, appComponentImpl.reportScoreManagerProvider.get());
        LanravoModule_MembersInjector.injectMNetworkConnectivityManager(instance, networkConnectivityManagerProvider.get());
        LanravoModule_MembersInjector.injectMConcurrencyUtil(instance, appComponentImpl.concurrencyUtilProvider.get());
        LanravoModule_MembersInjector.injectMDeepLinkUtil(instance, appComponentImpl.deepLinkUtilProvider.get());
        LanravoModule_MembersInjector.injectMLanravoPreferences(instance, appComponentImpl.provideLanravoPreferencesProvider.get());
        LanravoModule_MembersInjector.injectMLanravoActionManager(instance, appComponentImpl.lanravoActionManagerProvider.get());
        return instance;
      }
    }

    private static final class SM_ComponentBuilder implements LanravoModule.Component.Builder {
      private final AppComponentImpl appComponentImpl;

      /**
       * Unlike the module setters elsewhere that only reject null, this ProviderModule is stored
       * and passed on to the child, where it supplies the ConnectivityManager.
       */
      private LanravoModule.ProviderModule providerModule;

      private LanravoModule lanravoModule;

      private SM_ComponentBuilder(AppComponentImpl appComponentImpl) {
        this.appComponentImpl = appComponentImpl;
      }

      @Override
      public SM_ComponentBuilder providerModule(LanravoModule.ProviderModule providerModule) {
        this.providerModule = Preconditions.checkNotNull(providerModule);
        return this;
      }

      @Override
      public SM_ComponentBuilder lanravoModule(LanravoModule lanravoModule) {
        this.lanravoModule = Preconditions.checkNotNull(lanravoModule);
        return this;
      }

      /**
       * Requires both the LanravoModule and its ProviderModule; either one missing throws
       * IllegalStateException.
       */
      @Override
      public LanravoModule.Component build() {
        Preconditions.checkBuilderRequirement(lanravoModule, LanravoModule.class);
        Preconditions.checkBuilderRequirement(providerModule, LanravoModule.ProviderModule.class);
        return new SM_ComponentImpl(appComponentImpl, providerModule, lanravoModule);
      }
    }

    /**
     * Theme manager child component, reached through themeBuilder(). It keeps only the root
     * reference.
     */
    private static final class TM_ComponentImpl implements LanravoAssetManager.ThemeManager.Component {
      private final AppComponentImpl appComponentImpl;

      private final TM_ComponentImpl tM_ComponentImpl = this;

      private TM_ComponentImpl(AppComponentImpl appComponentImpl,
          LanravoAssetManager.ThemeManager themeManagerParam,
          LanravoAssetManager.ThemeManager.ManagerModule managerModuleParam) {
        this.appComponentImpl = appComponentImpl;

      }

      @Override
      public void inject(LanravoAssetManagerImpl.ThemeManagerImpl themeManager) {
      }

    }

    /**
     * Requires both the theme manager and its ManagerModule. build() checks the theme manager
     * first.
     */
    private static final class TM_ComponentBuilder implements LanravoAssetManager.ThemeManager.Component.Builder {
      private final AppComponentImpl appComponentImpl;

      private LanravoAssetManager.ThemeManager themeManager;

      private LanravoAssetManager.ThemeManager.ManagerModule managerModule;

      private TM_ComponentBuilder(AppComponentImpl appComponentImpl) {
        this.appComponentImpl = appComponentImpl;
      }

      @Override
      public TM_ComponentBuilder managerModule(
          LanravoAssetManager.ThemeManager.ManagerModule managerModule) {
        this.managerModule = Preconditions.checkNotNull(managerModule);
        return this;
      }

      @Override
      public TM_ComponentBuilder themeManager(LanravoAssetManager.ThemeManager themeManager) {
        this.themeManager = Preconditions.checkNotNull(themeManager);
        return this;
      }

      @Override
      public LanravoAssetManager.ThemeManager.Component build() {
        Preconditions.checkBuilderRequirement(themeManager, LanravoAssetManager.ThemeManager.class);
        Preconditions.checkBuilderRequirement(managerModule, LanravoAssetManager.ThemeManager.ManagerModule.class);
        return new TM_ComponentImpl(appComponentImpl, themeManager, managerModule);
      }
    }

    /**
     * The bridge, package loader, OTA package and emitter are all scoped to one built component,
     * not app-wide. A second LanravoReactNativeController.Component gets a second bridge.
     */
    private static final class SRNC_ComponentImpl implements LanravoReactNativeController.Component {
      /**
       * Root reference supplying the preferences, Context, activity, asset manager, control
       * center, Gson and tracking providers for this component's factories.
       */
      private final AppComponentImpl appComponentImpl;

      private final SRNC_ComponentImpl sRNC_ComponentImpl = this;

      /**
       * Raw-typed provider for the package loader. It is scoped to this child and fed into the
       * bridge factory.
       */
      private Provider packageLoaderProvider;

      private Provider<LanravoReactBridge> lanravoReactBridgeProvider;

      /**
       * Raw-typed, child-scoped provider for the OTA package, which the controller receives as
       * mPackage.
       */
      private Provider lanravoOTAPackageProvider;

      private Provider<LanravoReactNativeControllerImpl.ReactEmitterImpl> reactEmitterImplProvider;

      /**
       * Not wrapped in DoubleCheck. Each get() calls the controller module again with the scoped
       * bridge provider instead of caching a first result.
       */
      private Provider<ReactContext> provideReactContextProvider;

      private SRNC_ComponentImpl(AppComponentImpl appComponentImpl,
          LanravoReactNativeController.ControllerModule controllerModuleParam,
          LanravoReactNativeController lanravoReactNativeControllerParam,
          LanravoReactNativeController.ControllerModule controllerModuleParam2) {
        this.appComponentImpl = appComponentImpl;

        initialize(controllerModuleParam, lanravoReactNativeControllerParam, controllerModuleParam2);

      }

      @SuppressWarnings("unchecked")
      private void initialize(
          final LanravoReactNativeController.ControllerModule controllerModuleParam,
          final LanravoReactNativeController lanravoReactNativeControllerParam,
          final LanravoReactNativeController.ControllerModule controllerModuleParam2) {
        // Wired first because the bridge factory below takes it. It reads Context, the Lanravo
        // preferences and the unscoped current-activity provider from the root.
        this.packageLoaderProvider = DoubleCheck.provider(LanravoReactBridge_PackageLoader_Factory.create(appComponentImpl.provideContextProvider, appComponentImpl.provideLanravoPreferencesProvider, appComponentImpl.provideCurrentActivityProvider));
        // The bridge takes eight inputs: seven root providers plus this child's package loader.
        // Being scoped here, there is one bridge per built controller component, not one per app.
        this.lanravoReactBridgeProvider = DoubleCheck.provider(LanravoReactBridge_Factory.create(appComponentImpl.provideApplicationProvider, appComponentImpl.provideControlCenterProvider, appComponentImpl.provideCurrentActivityProvider, appComponentImpl.provideDefaultPreferencesProvider, appComponentImpl.provideLanravoPreferencesProvider, appComponentImpl.provideUserPreferencesProvider, packageLoaderProvider, appComponentImpl.provideGsonProvider));
        // The OTA package reads five root providers and nothing local, so its position relative to
        // the bridge has no effect.
        this.lanravoOTAPackageProvider = DoubleCheck.provider(LanravoOTAPackage_Factory.create(appComponentImpl.provideLanravoPreferencesProvider, appComponentImpl.provideCurrentActivityProvider, appComponentImpl.provideContextProvider, appComponentImpl.provideAssetManagerProvider, appComponentImpl.provideCognitoTrackerProvider));
        // Assigns the React context provider inside the argument list, so the emitter factory
        // receives it in the same step. It uses controllerModuleParam, the fresh module created in
        // build(), together with the bridge provider assigned above, which must therefore come
        // first.
        this.reactEmitterImplProvider = DoubleCheck.provider(LanravoReactNativeControllerImpl_ReactEmitterImpl_Factory.create(provideReactContextProvider = LanravoReactNativeController_ControllerModule_ProvideReactContextFactory.create(controllerModuleParam, lanravoReactBridgeProvider)));

      }

      @Override
      public void inject(LanravoReactNativeControllerImpl lanravoReactNativeController) {
        injectLanravoReactNativeControllerImpl(lanravoReactNativeController);
      }

      /**
       * The bridge, OTA package and emitter are local to this component, while the Lanravo
       * preferences come from the root. Repeated injects through one component receive the same
       * local instances.
       */
      private LanravoReactNativeControllerImpl injectLanravoReactNativeControllerImpl(
          LanravoReactNativeControllerImpl instance) {
        LanravoReactNativeControllerImpl_MembersInjector.injectMReactBridge(instance, lanravoReactBridgeProvider.get());
        LanravoReactNativeControllerImpl_MembersInjector.injectMPackage(instance, lanravoOTAPackageProvider.get());
        LanravoReactNativeControllerImpl_MembersInjector.injectMLanravoPreferences(instance, appComponentImpl.provideLanravoPreferencesProvider.get());
        LanravoReactNativeControllerImpl_MembersInjector.injectMReactEmitter(instance, reactEmitterImplProvider.get());
        return instance;
      }
    }

    /**
     * Requires both the controller and a ControllerModule. build() checks the controller first and
     * throws IllegalStateException for whichever is missing.
     */
    private static final class SRNC_ComponentBuilder implements LanravoReactNativeController.Component.Builder {
      private final AppComponentImpl appComponentImpl;

      private LanravoReactNativeController.ControllerModule controllerModule;

      private LanravoReactNativeController lanravoReactNativeController;

      private SRNC_ComponentBuilder(AppComponentImpl appComponentImpl) {
        this.appComponentImpl = appComponentImpl;
      }

      @Override
      public SRNC_ComponentBuilder controllerModule(
          LanravoReactNativeController.ControllerModule controllerModule) {
        this.controllerModule = Preconditions.checkNotNull(controllerModule);
        return this;
      }

      @Override
      public SRNC_ComponentBuilder lanravoReactNativeController(
          LanravoReactNativeController lanravoReactNativeController) {
        this.lanravoReactNativeController = Preconditions.checkNotNull(lanravoReactNativeController);
        return this;
      }

      @Override
      public LanravoReactNativeController.Component build() {
        Preconditions.checkBuilderRequirement(lanravoReactNativeController, LanravoReactNativeController.class);
        Preconditions.checkBuilderRequirement(controllerModule, LanravoReactNativeController.ControllerModule.class);
        // the component's provisions use a fresh module instance
        return new SRNC_ComponentImpl(appComponentImpl, new LanravoReactNativeController.ControllerModule(), lanravoReactNativeController, controllerModule);
      }
    }

    /**
     * Holds one LanravoUserPreferences provider, scoped to this subcomponent. Each build() gives a
     * separate instance, built with the app Context.
     */
    private static final class UM_ComponentImpl implements PreferencesManager.UserManager.Component {
      private final AppComponentImpl appComponentImpl;

      private final UM_ComponentImpl uM_ComponentImpl = this;

      /**
       * One LanravoUserPreferences per built component, created on the first inject and reused by
       * later injects through that component.
       */
      private Provider<LanravoUserPreferences> provideUserPreferencesProvider;

      private UM_ComponentImpl(AppComponentImpl appComponentImpl,
          PreferencesManager.UserManager.ManagerModule managerModuleParam,
          PreferencesManager.UserManager userManagerParam,
          PreferencesManager.UserManager.ManagerModule managerModuleParam2) {
        this.appComponentImpl = appComponentImpl;

        initialize(managerModuleParam, userManagerParam, managerModuleParam2);

      }

      @SuppressWarnings("unchecked")
      private void initialize(final PreferencesManager.UserManager.ManagerModule managerModuleParam,
          final PreferencesManager.UserManager userManagerParam,
          final PreferencesManager.UserManager.ManagerModule managerModuleParam2) {
        // managerModuleParam is the module that build() creates, not the one the caller set; it is
        // paired with the root Context.
        this.provideUserPreferencesProvider = DoubleCheck.provider(PreferencesManager_UserManager_ManagerModule_ProvideUserPreferencesFactory.create(managerModuleParam, appComponentImpl.provideContextProvider));
      }

      @Override
      public void inject(PreferencesManagerImpl.UserManagerImpl userManager) {
        injectUserManagerImpl(userManager);
      }

      private PreferencesManagerImpl.UserManagerImpl injectUserManagerImpl(
          PreferencesManagerImpl.UserManagerImpl instance) {
        PreferencesManagerImpl_UserManagerImpl_MembersInjector.injectMUserPreferences(instance, provideUserPreferencesProvider.get());
        return instance;
      }
    }

    /**
     * Requires the UserManager and a ManagerModule, checked in that order. Either one missing
     * makes build() throw IllegalStateException.
     */
    private static final class UM_ComponentBuilder implements PreferencesManager.UserManager.Component.Builder {
      private final AppComponentImpl appComponentImpl;

      private PreferencesManager.UserManager.ManagerModule managerModule;

      private PreferencesManager.UserManager userManager;

      private UM_ComponentBuilder(AppComponentImpl appComponentImpl) {
        this.appComponentImpl = appComponentImpl;
      }

      @Override
      public UM_ComponentBuilder managerModule(
          PreferencesManager.UserManager.ManagerModule managerModule) {
        this.managerModule = Preconditions.checkNotNull(managerModule);
        return this;
      }

      @Override
      public UM_ComponentBuilder userManager(PreferencesManager.UserManager userManager) {
        this.userManager = Preconditions.checkNotNull(userManager);
        return this;
      }

      @Override
      public PreferencesManager.UserManager.Component build() {
        Preconditions.checkBuilderRequirement(userManager, PreferencesManager.UserManager.class);
        Preconditions.checkBuilderRequirement(managerModule, PreferencesManager.UserManager.ManagerModule.class);
        // the component's provisions use a fresh module instance
        return new UM_ComponentImpl(appComponentImpl, new PreferencesManager.UserManager.ManagerModule(), userManager, managerModule);
      }
    }

    /**
     * Federated authentication child. It injects only the three base-class members.
     */
    private static final class FAA_ComponentImpl implements FederatedAuthenticationActivity.Component {
      private final AppComponentImpl appComponentImpl;

      private final FAA_ComponentImpl fAA_ComponentImpl = this;

      private FAA_ComponentImpl(AppComponentImpl appComponentImpl,
          FederatedAuthenticationActivity federatedAuthenticationActivityParam) {
        this.appComponentImpl = appComponentImpl;

      }

      @Override
      public void inject(FederatedAuthenticationActivity federatedAuthenticationActivity) {
        injectFederatedAuthenticationActivity(federatedAuthenticationActivity);
      }

      private FederatedAuthenticationActivity injectFederatedAuthenticationActivity(
          FederatedAuthenticationActivity instance) {
        // These base members come through the LanravoInternalActivity injector: PermissionUtils,
        // the control center and the Lanravo preference manager, all app-wide. Every activity
        // component here sets these three first.
        LanravoInternalActivity_MembersInjector.injectMPermissions(instance, appComponentImpl.permissionUtilsProvider.get());
        LanravoInternalActivity_MembersInjector.injectMControlCenter(instance, appComponentImpl.provideControlCenterProvider.get());
        LanravoInternalActivity_MembersInjector.injectMLanravoPreferencesManager(instance, appComponentImpl.provideLanravoPreferencesProvider.get());
        return instance;
      }
    }

    /**
     * Requires only the activity. Otherwise build() throws IllegalStateException naming
     * FederatedAuthenticationActivity.
     */
    private static final class FAA_ComponentBuilder implements FederatedAuthenticationActivity.Component.Builder {
      private final AppComponentImpl appComponentImpl;

      private FederatedAuthenticationActivity federatedAuthActivity;

      private FAA_ComponentBuilder(AppComponentImpl appComponentImpl) {
        this.appComponentImpl = appComponentImpl;
      }

      @Override
      @Deprecated
      public FAA_ComponentBuilder activityModule(
          FederatedAuthenticationActivity.ActivityModule activityModule) {
        Preconditions.checkNotNull(activityModule);
        return this;
      }

      @Override
      public FAA_ComponentBuilder federatedAuthActivity(
          FederatedAuthenticationActivity federatedAuthActivity) {
        this.federatedAuthActivity = Preconditions.checkNotNull(federatedAuthActivity);
        return this;
      }

      @Override
      public FederatedAuthenticationActivity.Component build() {
        Preconditions.checkBuilderRequirement(federatedAuthActivity, FederatedAuthenticationActivity.class);
        return new FAA_ComponentImpl(appComponentImpl, federatedAuthActivity);
      }
    }

    /**
     * Welcome screen child. It sets the base members, then CrashlyticsUtils.
     */
    private static final class WA_ComponentImpl implements WelcomeActivity.Component {
      private final AppComponentImpl appComponentImpl;

      private final WA_ComponentImpl wA_ComponentImpl = this;

      private WA_ComponentImpl(AppComponentImpl appComponentImpl,
          WelcomeActivity welcomeActivityParam) {
        this.appComponentImpl = appComponentImpl;

      }

      @Override
      public void inject(WelcomeActivity welcomeActivity) {
        injectWelcomeActivity(welcomeActivity);
      }

      private WelcomeActivity injectWelcomeActivity(WelcomeActivity instance) {
        LanravoInternalActivity_MembersInjector.injectMPermissions(instance, appComponentImpl.permissionUtilsProvider.get());
        LanravoInternalActivity_MembersInjector.injectMControlCenter(instance, appComponentImpl.provideControlCenterProvider.get());
        LanravoInternalActivity_MembersInjector.injectMLanravoPreferencesManager(instance, appComponentImpl.provideLanravoPreferencesProvider.get());
        // The same CrashlyticsUtils singleton that the delegate, LanravoModule and HomeActivity
        // receive.
        WelcomeActivity_MembersInjector.injectMCrashlyticsUtils(instance, appComponentImpl.provideCrashlyticsUtilsProvider.get());
        return instance;
      }
    }

    private static final class WA_ComponentBuilder implements WelcomeActivity.Component.Builder {
      private final AppComponentImpl appComponentImpl;

      private WelcomeActivity welcomeActivity;

      private WA_ComponentBuilder(AppComponentImpl appComponentImpl) {
        this.appComponentImpl = appComponentImpl;
      }

      @Override
      @Deprecated
      public WA_ComponentBuilder activityModule(
          WelcomeActivity.ActivityModule activityModule) {
        Preconditions.checkNotNull(activityModule);
        return this;
      }

      @Override
      public WA_ComponentBuilder welcomeActivity(WelcomeActivity welcomeActivity) {
        this.welcomeActivity = Preconditions.checkNotNull(welcomeActivity);
        return this;
      }

      @Override
      public WelcomeActivity.Component build() {
        Preconditions.checkBuilderRequirement(welcomeActivity, WelcomeActivity.class);
        return new WA_ComponentImpl(appComponentImpl, welcomeActivity);
      }
    }

    /**
     * App-disabled screen child. It sets the base members, then the React controller and the
     * shared action manager.
     */
    private static final class ADA_ComponentImpl implements AppDisabledActivity.Component {
      private final AppComponentImpl appComponentImpl;

      private final ADA_ComponentImpl aDA_ComponentImpl = this;

      private ADA_ComponentImpl(AppComponentImpl appComponentImpl,
          AppDisabledActivity appDisabledActivityParam) {
        this.appComponentImpl = appComponentImpl;

      }

      @Override
      public void inject(AppDisabledActivity appDisabledActivity) {
        injectAppDisabledActivity(appDisabledActivity);
      }

      private AppDisabledActivity injectAppDisabledActivity(AppDisabledActivity instance) {
        LanravoInternalActivity_MembersInjector.injectMPermissions(instance, appComponentImpl.permissionUtilsProvider.get());
        LanravoInternalActivity_MembersInjector.injectMControlCenter(instance, appComponentImpl.provideControlCenterProvider.get());
        LanravoInternalActivity_MembersInjector.injectMLanravoPreferencesManager(instance, appComponentImpl.provideLanravoPreferencesProvider.get());
        AppDisabledActivity_MembersInjector.injectReactController(instance, appComponentImpl.lanravoReactNativeControllerProvider.get());
        AppDisabledActivity_MembersInjector.injectLanravoActionManager(instance, appComponentImpl.lanravoActionManagerProvider.get());
        return instance;
      }
    }

    private static final class ADA_ComponentBuilder implements AppDisabledActivity.Component.Builder {
      private final AppComponentImpl appComponentImpl;

      private AppDisabledActivity appDisabledActivity;

      private ADA_ComponentBuilder(AppComponentImpl appComponentImpl) {
        this.appComponentImpl = appComponentImpl;
      }

      @Override
      public ADA_ComponentBuilder appDisabledActivity(
          AppDisabledActivity appDisabledActivity) {
        this.appDisabledActivity = Preconditions.checkNotNull(appDisabledActivity);
        return this;
      }

      @Override
      public AppDisabledActivity.Component build() {
        Preconditions.checkBuilderRequirement(appDisabledActivity, AppDisabledActivity.class);
        return new ADA_ComponentImpl(appComponentImpl, appDisabledActivity);
      }
    }

    /**
     * Asset manager child. It gives LanravoAssetManagerImpl the root Context and an
     * XmlParseHelper.
     */
    private static final class SAM_ComponentImpl implements LanravoAssetManager.Component {
      private final AppComponentImpl appComponentImpl;

      private final SAM_ComponentImpl sAM_ComponentImpl = this;

      private SAM_ComponentImpl(AppComponentImpl appComponentImpl,
          LanravoAssetManager lanravoAssetManagerParam,
          LanravoAssetManager.ManagerModule managerModuleParam) {
        this.appComponentImpl = appComponentImpl;

      }

      @Override
      public void inject(LanravoAssetManagerImpl lanravoAssetManager) {
        injectLanravoAssetManagerImpl(lanravoAssetManager);
      }

      private LanravoAssetManagerImpl injectLanravoAssetManagerImpl(LanravoAssetManagerImpl instance) {
        LanravoAssetManagerImpl_MembersInjector.injectMContext(instance, appComponentImpl.provideContextProvider.get());
        // Created directly with newInstance() instead of through a provider, so every inject
        // receives a new helper.
        LanravoAssetManagerImpl_MembersInjector.injectMXmlParseHelper(instance, XmlParseHelper_Factory.newInstance());
        return instance;
      }
    }

    /**
     * Requires the asset manager and its ManagerModule. build() checks the asset manager first.
     */
    private static final class SAM_ComponentBuilder implements LanravoAssetManager.Component.Builder {
      private final AppComponentImpl appComponentImpl;

      private LanravoAssetManager.ManagerModule managerModule;

      private LanravoAssetManager lanravoAssetManager;

      private SAM_ComponentBuilder(AppComponentImpl appComponentImpl) {
        this.appComponentImpl = appComponentImpl;
      }

      @Override
      public SAM_ComponentBuilder managerModule(LanravoAssetManager.ManagerModule managerModule) {
        this.managerModule = Preconditions.checkNotNull(managerModule);
        return this;
      }

      @Override
      public SAM_ComponentBuilder lanravoAssetManager(LanravoAssetManager lanravoAssetManager) {
        this.lanravoAssetManager = Preconditions.checkNotNull(lanravoAssetManager);
        return this;
      }

      @Override
      public LanravoAssetManager.Component build() {
        Preconditions.checkBuilderRequirement(lanravoAssetManager, LanravoAssetManager.class);
        Preconditions.checkBuilderRequirement(managerModule, LanravoAssetManager.ManagerModule.class);
        return new SAM_ComponentImpl(appComponentImpl, lanravoAssetManager, managerModule);
      }
    }

    /**
     * Holds one LanravoPreferences provider, scoped to this subcomponent and built from the
     * app-wide Context. Every build() yields a separate LanravoPreferences.
     */
    private static final class SM2_ComponentImpl implements PreferencesManager.LanravoManager.Component {
      private final AppComponentImpl appComponentImpl;

      private final SM2_ComponentImpl sM2_ComponentImpl = this;

      /**
       * One LanravoPreferences per built component, created on the first inject.
       */
      private Provider<LanravoPreferences> provideLanravoPreferencesProvider;

      private SM2_ComponentImpl(AppComponentImpl appComponentImpl,
          PreferencesManager.LanravoManager.ManagerModule managerModuleParam,
          PreferencesManager.LanravoManager lanravoManagerParam,
          PreferencesManager.LanravoManager.ManagerModule managerModuleParam2) {
        this.appComponentImpl = appComponentImpl;

        initialize(managerModuleParam, lanravoManagerParam, managerModuleParam2);

      }

      @SuppressWarnings("unchecked")
      private void initialize(final PreferencesManager.LanravoManager.ManagerModule managerModuleParam,
          final PreferencesManager.LanravoManager lanravoManagerParam,
          final PreferencesManager.LanravoManager.ManagerModule managerModuleParam2) {
        // Follows the same fresh-module rule as the user preference child: managerModuleParam is
        // the module that build() creates, paired with the root Context.
        this.provideLanravoPreferencesProvider = DoubleCheck.provider(PreferencesManager_LanravoManager_ManagerModule_ProvideLanravoPreferencesFactory.create(managerModuleParam, appComponentImpl.provideContextProvider));
      }

      @Override
      public void inject(PreferencesManagerImpl.LanravoManagerImpl lanravoManager) {
        injectLanravoManagerImpl(lanravoManager);
      }

      private PreferencesManagerImpl.LanravoManagerImpl injectLanravoManagerImpl(
          PreferencesManagerImpl.LanravoManagerImpl instance) {
        PreferencesManagerImpl_LanravoManagerImpl_MembersInjector.injectMLanravoPreferences(instance, provideLanravoPreferencesProvider.get());
        return instance;
      }
    }

    private static final class SM2_ComponentBuilder implements PreferencesManager.LanravoManager.Component.Builder {
      private final AppComponentImpl appComponentImpl;

      private PreferencesManager.LanravoManager.ManagerModule managerModule;

      private PreferencesManager.LanravoManager lanravoManager;

      private SM2_ComponentBuilder(AppComponentImpl appComponentImpl) {
        this.appComponentImpl = appComponentImpl;
      }

      @Override
      public SM2_ComponentBuilder managerModule(
          PreferencesManager.LanravoManager.ManagerModule managerModule) {
        this.managerModule = Preconditions.checkNotNull(managerModule);
        return this;
      }

      @Override
      public SM2_ComponentBuilder lanravoManager(PreferencesManager.LanravoManager lanravoManager) {
        this.lanravoManager = Preconditions.checkNotNull(lanravoManager);
        return this;
      }

      /**
       * Both the Lanravo manager and a ManagerModule must be set before build() succeeds.
       */
      @Override
      public PreferencesManager.LanravoManager.Component build() {
        Preconditions.checkBuilderRequirement(lanravoManager, PreferencesManager.LanravoManager.class);
        Preconditions.checkBuilderRequirement(managerModule, PreferencesManager.LanravoManager.ManagerModule.class);
        // the component's provisions use a fresh module instance
        return new SM2_ComponentImpl(appComponentImpl, new PreferencesManager.LanravoManager.ManagerModule(), lanravoManager, managerModule);
      }
    }

    /**
     * Loading screen child. It has no local providers, and all seven injected members come from
     * the root.
     */
    private static final class LA_ComponentImpl implements LoadingActivity.Component {
      private final AppComponentImpl appComponentImpl;

      private final LA_ComponentImpl lA_ComponentImpl = this;

      private LA_ComponentImpl(AppComponentImpl appComponentImpl,
          LoadingActivity loadingActivityParam) {
        this.appComponentImpl = appComponentImpl;

      }

      @Override
      public void inject(LoadingActivity loadingActivity) {
        injectLoadingActivity(loadingActivity);
      }

      /**
       * The base members first, then the React controller, image prefetcher, LanravoApi and
       * ApiClient. All of these are app-wide.
       */
      private LoadingActivity injectLoadingActivity(LoadingActivity instance) {
        LanravoInternalActivity_MembersInjector.injectMPermissions(instance, appComponentImpl.permissionUtilsProvider.get());
        LanravoInternalActivity_MembersInjector.injectMControlCenter(instance, appComponentImpl.provideControlCenterProvider.get());
        LanravoInternalActivity_MembersInjector.injectMLanravoPreferencesManager(instance, appComponentImpl.provideLanravoPreferencesProvider.get());
        LoadingActivity_MembersInjector.injectMLanravoReactNativeController(instance, appComponentImpl.lanravoReactNativeControllerProvider.get());
        LoadingActivity_MembersInjector.injectMImagePrefetcher(instance, appComponentImpl.imagePrefetcherProvider.get());
        LoadingActivity_MembersInjector.injectMLanravoApi(instance, appComponentImpl.provideLanravoApiProvider.get());
        LoadingActivity_MembersInjector.injectMApiClient(instance, appComponentImpl.provideApiClientProvider.get());
        return instance;
      }
    }

    /**
     * Requires only the loading activity. The ActivityModule setter rejects null and keeps
     * nothing.
     */
    private static final class LA_ComponentBuilder implements LoadingActivity.Component.Builder {
      private final AppComponentImpl appComponentImpl;

      private LoadingActivity loadingActivity;

      private LA_ComponentBuilder(AppComponentImpl appComponentImpl) {
        this.appComponentImpl = appComponentImpl;
      }

      @Override
      @Deprecated
      public LA_ComponentBuilder activityModule(LoadingActivity.ActivityModule activityModule) {
        Preconditions.checkNotNull(activityModule);
        return this;
      }

      @Override
      public LA_ComponentBuilder loadingActivity(LoadingActivity loadingActivity) {
        this.loadingActivity = Preconditions.checkNotNull(loadingActivity);
        return this;
      }

      @Override
      public LoadingActivity.Component build() {
        Preconditions.checkBuilderRequirement(loadingActivity, LoadingActivity.class);
        return new LA_ComponentImpl(appComponentImpl, loadingActivity);
      }
    }

    /**
     * Default-preferences child holding one scoped SharedPreferences provider.
     */
    private static final class DM_ComponentImpl implements PreferencesManager.DefaultManager.Component {
      private final AppComponentImpl appComponentImpl;

      private final DM_ComponentImpl dM_ComponentImpl = this;

      /**
       * SharedPreferences from the ManagerModule and the root Context. There is one per built
       * component, created on the first inject.
       */
      private Provider<SharedPreferences> provideDefaultPreferencesProvider;

      private DM_ComponentImpl(AppComponentImpl appComponentImpl,
          PreferencesManager.DefaultManager.ManagerModule managerModuleParam,
          PreferencesManager.DefaultManager defaultManagerParam,
          PreferencesManager.DefaultManager.ManagerModule managerModuleParam2) {
        this.appComponentImpl = appComponentImpl;

        initialize(managerModuleParam, defaultManagerParam, managerModuleParam2);

      }

      @SuppressWarnings("unchecked")
      private void initialize(final PreferencesManager.DefaultManager.ManagerModule managerModuleParam,
          final PreferencesManager.DefaultManager defaultManagerParam,
          final PreferencesManager.DefaultManager.ManagerModule managerModuleParam2) {
        // managerModuleParam is again the fresh module that build() creates, as in the user and
        // Lanravo preference children.
        this.provideDefaultPreferencesProvider = DoubleCheck.provider(PreferencesManager_DefaultManager_ManagerModule_ProvideDefaultPreferencesFactory.create(managerModuleParam, appComponentImpl.provideContextProvider));
      }

      @Override
      public void inject(PreferencesManagerImpl.DefaultManagerImpl defaultManager) {
        injectDefaultManagerImpl(defaultManager);
      }

      private PreferencesManagerImpl.DefaultManagerImpl injectDefaultManagerImpl(
          PreferencesManagerImpl.DefaultManagerImpl instance) {
        PreferencesManagerImpl_DefaultManagerImpl_MembersInjector.injectMDefaultPreferences(instance, provideDefaultPreferencesProvider.get());
        return instance;
      }
    }

    /**
     * Requires the DefaultManager and a ManagerModule, checked in that order. Either one missing
     * makes build() throw IllegalStateException.
     */
    private static final class DM_ComponentBuilder implements PreferencesManager.DefaultManager.Component.Builder {
      private final AppComponentImpl appComponentImpl;

      private PreferencesManager.DefaultManager.ManagerModule managerModule;

      private PreferencesManager.DefaultManager defaultManager;

      private DM_ComponentBuilder(AppComponentImpl appComponentImpl) {
        this.appComponentImpl = appComponentImpl;
      }

      @Override
      public DM_ComponentBuilder managerModule(
          PreferencesManager.DefaultManager.ManagerModule managerModule) {
        this.managerModule = Preconditions.checkNotNull(managerModule);
        return this;
      }

      @Override
      public DM_ComponentBuilder defaultManager(PreferencesManager.DefaultManager defaultManager) {
        this.defaultManager = Preconditions.checkNotNull(defaultManager);
        return this;
      }

      @Override
      public PreferencesManager.DefaultManager.Component build() {
        Preconditions.checkBuilderRequirement(defaultManager, PreferencesManager.DefaultManager.class);
        Preconditions.checkBuilderRequirement(managerModule, PreferencesManager.DefaultManager.ManagerModule.class);
        // the component's provisions use a fresh module instance
        return new DM_ComponentImpl(appComponentImpl, new PreferencesManager.DefaultManager.ManagerModule(), defaultManager, managerModule);
      }
    }

    /**
     * Deep-link dispatcher child. It sets the base members, the four members the loading screen
     * gets, and a DeepLinkUtil of its own type.
     */
    private static final class DLDA_ComponentImpl implements DeepLinkDispatcherActivity.Component {
      private final AppComponentImpl appComponentImpl;

      private final DLDA_ComponentImpl dLDA_ComponentImpl = this;

      private DLDA_ComponentImpl(AppComponentImpl appComponentImpl,
          DeepLinkDispatcherActivity deepLinkDispatcherActivityParam) {
        this.appComponentImpl = appComponentImpl;

      }

      @Override
      public void inject(DeepLinkDispatcherActivity deepLinkDispatcherActivity) {
        injectDeepLinkDispatcherActivity(deepLinkDispatcherActivity);
      }

      private DeepLinkDispatcherActivity injectDeepLinkDispatcherActivity(
          DeepLinkDispatcherActivity instance) {
        LanravoInternalActivity_MembersInjector.injectMPermissions(instance, appComponentImpl.permissionUtilsProvider.get());
        LanravoInternalActivity_MembersInjector.injectMControlCenter(instance, appComponentImpl.provideControlCenterProvider.get());
        LanravoInternalActivity_MembersInjector.injectMLanravoPreferencesManager(instance, appComponentImpl.provideLanravoPreferencesProvider.get());
        // Set through LoadingActivity's injector methods. This activity therefore receives the
        // same React controller, image prefetcher, LanravoApi and ApiClient as the loading screen.
        LoadingActivity_MembersInjector.injectMLanravoReactNativeController(instance, appComponentImpl.lanravoReactNativeControllerProvider.get());
        LoadingActivity_MembersInjector.injectMImagePrefetcher(instance, appComponentImpl.imagePrefetcherProvider.get());
        LoadingActivity_MembersInjector.injectMLanravoApi(instance, appComponentImpl.provideLanravoApiProvider.get());
        LoadingActivity_MembersInjector.injectMApiClient(instance, appComponentImpl.provideApiClientProvider.get());
        // Gets the com.lanravo.util DeepLinkUtil, not the deeplink-package one that HomeActivity,
        // LanravoModule and the control center receive.
        DeepLinkDispatcherActivity_MembersInjector.injectMDeepLinkUtil(instance, appComponentImpl.deepLinkUtilProvider2.get());
        return instance;
      }
    }

    /**
     * Requires only the dispatcher activity. build() throws IllegalStateException naming
     * DeepLinkDispatcherActivity when it is missing.
     */
    private static final class DLDA_ComponentBuilder implements DeepLinkDispatcherActivity.Component.Builder {
      private final AppComponentImpl appComponentImpl;

      private DeepLinkDispatcherActivity deepLinkDispatcherActivity;

      private DLDA_ComponentBuilder(AppComponentImpl appComponentImpl) {
        this.appComponentImpl = appComponentImpl;
      }

      @Override
      @Deprecated
      public DLDA_ComponentBuilder activityModule(
          DeepLinkDispatcherActivity.ActivityModule activityModule) {
        Preconditions.checkNotNull(activityModule);
        return this;
      }

      @Override
      public DLDA_ComponentBuilder deepLinkActivity(
          DeepLinkDispatcherActivity deepLinkDispatcherActivity) {
        this.deepLinkDispatcherActivity = Preconditions.checkNotNull(deepLinkDispatcherActivity);
        return this;
      }

      @Override
      public DeepLinkDispatcherActivity.Component build() {
        Preconditions.checkBuilderRequirement(deepLinkDispatcherActivity, DeepLinkDispatcherActivity.class);
        return new DLDA_ComponentImpl(appComponentImpl, deepLinkDispatcherActivity);
      }
    }

    /**
     * Home screen child with no local providers. Its injection sets fourteen members, the most of
     * any activity component here.
     */
    private static final class HA_ComponentImpl implements HomeActivity.Component {
      private final AppComponentImpl appComponentImpl;

      private final HA_ComponentImpl hA_ComponentImpl = this;

      private HA_ComponentImpl(AppComponentImpl appComponentImpl,
          HomeActivity homeActivityParam) {
        this.appComponentImpl = appComponentImpl;

      }

      @Override
      public void inject(HomeActivity homeActivity) {
        injectHomeActivity(homeActivity);
      }

      private HomeActivity injectHomeActivity(HomeActivity instance) {
        LanravoInternalActivity_MembersInjector.injectMPermissions(instance, appComponentImpl.permissionUtilsProvider.get());
        LanravoInternalActivity_MembersInjector.injectMControlCenter(instance, appComponentImpl.provideControlCenterProvider.get());
        LanravoInternalActivity_MembersInjector.injectMLanravoPreferencesManager(instance, appComponentImpl.provideLanravoPreferencesProvider.get());
        // The controller is the root's singleton HomeActivityControllerImpl. The cast is written
        // out because the provider field is raw-typed.
        HomeActivity_MembersInjector.injectMController(instance, (HomeActivity.Controller) appComponentImpl.homeActivityControllerImplProvider.get());
        HomeActivity_MembersInjector.injectMUserApi(instance, appComponentImpl.provideUserApiProvider.get());
        HomeActivity_MembersInjector.injectMLanravoApi(instance, appComponentImpl.provideLanravoApiProvider.get());
        // The same LanravoManager instance already assigned through the base-class member above.
        HomeActivity_MembersInjector.injectMLanravoPreferences(instance, appComponentImpl.provideLanravoPreferencesProvider.get());
        HomeActivity_MembersInjector.injectMCognitoLifecycleOwner(instance, appComponentImpl.provideCognitoLifecycleOwnerProvider.get());
        HomeActivity_MembersInjector.injectMCrashlyticsUtils(instance, appComponentImpl.provideCrashlyticsUtilsProvider.get());
        HomeActivity_MembersInjector.injectMLanravoActionManager(instance, appComponentImpl.lanravoActionManagerProvider.get());
        HomeActivity_MembersInjector.injectMDeepLinkUtil(instance, appComponentImpl.deepLinkUtilProvider.get());
        HomeActivity_MembersInjector.injectMReactController(instance, appComponentImpl.lanravoReactNativeControllerProvider.get());
        // PermissionUtils is assigned under two member names, once by the base injector above and
        // once here. Both receive the same scoped instance.
        HomeActivity_MembersInjector.injectPermissionUtils(instance, appComponentImpl.permissionUtilsProvider.get());
        HomeActivity_MembersInjector.injectMLocationUtils(instance, appComponentImpl.provideLocationUtilsProvider.get());
        return instance;
      }
    }

    /**
     * Requires only the home activity. The built component shares all of its instances with the
     * root.
     */
    private static final class HA_ComponentBuilder implements HomeActivity.Component.Builder {
      private final AppComponentImpl appComponentImpl;

      private HomeActivity homeActivity;

      private HA_ComponentBuilder(AppComponentImpl appComponentImpl) {
        this.appComponentImpl = appComponentImpl;
      }

      @Override
      @Deprecated
      public HA_ComponentBuilder activityModule(HomeActivity.ActivityModule activityModule) {
        Preconditions.checkNotNull(activityModule);
        return this;
      }

      @Override
      public HA_ComponentBuilder homeActivity(HomeActivity homeActivity) {
        this.homeActivity = Preconditions.checkNotNull(homeActivity);
        return this;
      }

      @Override
      public HomeActivity.Component build() {
        Preconditions.checkBuilderRequirement(homeActivity, HomeActivity.class);
        return new HA_ComponentImpl(appComponentImpl, homeActivity);
      }
    }
  }
}
