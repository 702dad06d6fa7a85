/*
 * Handles the redirect at the end of a federated sign-in. It reads the code query parameter from
 * the intent's data URI and passes it to ReactViewAuthenticationModule to settle a pending
 * promise, or rejects that promise through resolveErrorPromise when reading the URI throws. The
 * activity builds its own Dagger subcomponent before super.onCreate, and every path through the
 * try block ends in finish(), so it never stays on screen.
 */
package com.lanravo.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.lanravo.Lanravo;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.react.modules.ReactViewAuthenticationModule;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;

import dagger.BindsInstance;
import dagger.Subcomponent;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.inject.Scope;

public class FederatedAuthenticationActivity extends PassThroughActivity
        implements LanravoApplicationDelegate.LanravoComponentInitializer<LanravoApplicationDelegate
        .AppComponent, FederatedAuthenticationActivity> {

    /** Container to store a reference to the user preferences */
    private LanravoUserPreferences mPrefs;

    private LanravoPreferences preferences;

    /** Component needed by DI to resolve member injections */
    private Component mFederatedAuthenticationActivityComponent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Init dagger
        LanravoApplicationDelegate.initDagger(this);
        inject(LanravoApplicationDelegate.getComponent(), this);

        super.onCreate(savedInstanceState);

        mPrefs = LanravoUserPreferences.instance(this);
        preferences = LanravoPreferences.instance(this);
        Intent intent = null;
        try {
            intent = getIntent();

            // Don't process deep link if match is in progress
            if (Lanravo.isMatchInProgress()) {
                // Returning here still runs the finally block, so the activity finishes without
                // resolving or rejecting the promise.
                return;
            }

            // An intent with no data URI makes getData return null, so the next line throws and
            // the catch turns that into a rejected promise.
            Uri intentData = intent.getData();
            // A URI without a code parameter yields null, and that null is passed to
            // resolvePromise as-is rather than rejected.
            String authCode = intentData.getQueryParameter("code");

            ReactViewAuthenticationModule.resolvePromise(authCode);
        } catch (Exception ex) {
            ReactViewAuthenticationModule.resolveErrorPromise(ex);
        } finally {
            finish();
        }
    }

    @Override
    public void inject(LanravoApplicationDelegate.AppComponent appComponent,
                       final FederatedAuthenticationActivity activity) {
        // The built subcomponent is kept in a field for the activity's lifetime, and the activity
        // is bound as an instance so the subcomponent can provide it.
        mFederatedAuthenticationActivityComponent = appComponent
                .federatedAuthActivityBuilder()
                .federatedAuthActivity(activity)
                .activityModule(new ActivityModule())
                .build();
        mFederatedAuthenticationActivityComponent.inject(this);
    }

    @FederatedAuthenticationActivityScope
    @Subcomponent(modules = ActivityModule.class)
    public interface Component {
        void inject(FederatedAuthenticationActivity activity);

        @Subcomponent.Builder
        interface Builder {
            @BindsInstance
            Builder federatedAuthActivity(FederatedAuthenticationActivity activity);

            Builder activityModule(ActivityModule module);

            Component build();
        }
    }

    @dagger.Module
    public class ActivityModule {}

    @Documented
    @Retention(RetentionPolicy.RUNTIME)
    @Scope
    @interface FederatedAuthenticationActivityScope {}
}
