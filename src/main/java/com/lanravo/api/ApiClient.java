/*
 * Declares the contract for the component that exposes the REST service interfaces and runs the
 * sign-in flows, and plugs it into the application's component setup as an initializer over
 * AppComponent. Callers get the service interfaces through the accessor methods, and start
 * credential checks, logins and user creation through methods that report back via
 * LanravoCallback. A nested Dagger subcomponent, scoped by ApiClientScope, injects ApiClientImpl
 * and is built with the client and a ClientModule bound as instances.
 */
package com.lanravo.api;

import androidx.fragment.app.FragmentActivity;

import com.lanravo.LanravoApplicationDelegate;

import dagger.BindsInstance;
import dagger.Module;
import dagger.Subcomponent;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.inject.Scope;

public interface ApiClient extends LanravoApplicationDelegate.LanravoComponentInitializer<LanravoApplicationDelegate.AppComponent, ApiClient> {

    LanravoApi api();

    ProgressionApi progression();

    OAuthApi oauth();

    UserApi user();

    ApiTransactions transactions();

    void refreshServerUrl();

    void verifyCredentials(String username, String password, LanravoCallback lanravoCallback);

    void verifyCredentialsWithFedToken(String fedToken, String fedTokenType, LanravoCallback lanravoCallback);

    void createUserIfRequiredAndLogIn(LanravoCallback lanravoCallback, FragmentActivity fragmentActivity);

    void createUserAndLogIn(LanravoCallback lanravoCallback, FragmentActivity fragmentActivity);

    void init();

    void loginWithEmail(String email, String password, LanravoCallback lanravoCallback, boolean saveCredentials);

    void loginWithPhoneNumber(String phone_number,String password,LanravoCallback lanravoCallback, boolean saveCredentials);

    void loginWithFederatedToken(String fedToken, String tokenType, LanravoCallback lanravoCallback, boolean saveCredentials);

    void login(String username, String password, LanravoCallback lanravoCallback);

    void login(String username, String password, LanravoCallback lanravoCallback, boolean saveCredentials);

    void refreshAuth();

    @Subcomponent(modules = ApiClient.ClientModule.class)
    @ApiClientScope
    interface Component {
        /**
         * Dagger generates members injection for ApiClientImpl, so calling this fills that
         * object's injected fields from the subcomponent's bindings.
         */
        void inject(ApiClientImpl object);

        @Subcomponent.Builder
        interface Builder {
            @BindsInstance
            Builder apiClient(ApiClient apiClient);

            @BindsInstance
            Builder clientModule(ClientModule module);

            Component build();
        }
    }

    /**
     * Bindings marked with this scope yield one object per built Component rather than one per
     * injection.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Documented
    @Scope
    @interface ApiClientScope {
    }


    /**
     * Declares no bindings of its own; it reaches the graph only as an instance handed to the
     * builder.
     */
    @Module
    class ClientModule {

    }


}
