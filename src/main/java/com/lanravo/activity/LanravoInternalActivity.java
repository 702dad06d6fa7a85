package com.lanravo.activity;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.LanravoControlCenter;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.storage.PreferencesManager;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.PermissionUtils;

import javax.inject.Inject;

/**
 * Base of the SDK's own screens (loading, home, and the pass-through screens). The three injected
 * fields are set by each subclass's component before super.onCreate runs; the user preferences
 * are not injected and are looked up here.
 */
public class LanravoInternalActivity extends AppCompatActivity {
    private static final String TAG = "LanravoInternalActivity";

    @Inject
    protected PermissionUtils mPermissions;
    @Inject
    protected LanravoControlCenter mControlCenter;
    @Inject
    protected PreferencesManager.LanravoManager mLanravoPreferencesManager;

    protected LanravoUserPreferences mLanravoUserPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mLanravoUserPreferences = LanravoUserPreferences.instance(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A newer HomeActivity created before this one is destroyed keeps its registration, the
        // same rule HomeActivity applies to its own static reference.
        if (LanravoApplicationDelegate.isInitialized()
                && !(this instanceof HomeActivity && HomeActivity.getHomeActivity() != this)) {
            LanravoApplicationDelegate.unregisterDaggerActivity(this);
        }
    }

    /**
     * PermissionUtils matches results to its observers by permission name, so every result is
     * handed on; without this its observers are never called back.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (mPermissions != null) {
            mPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Screens that host fragments override this; here the request is only logged.
     */
    public void navigateTo(Fragment fragment) {
        ContraUtils.log(TAG, "d", String.format("navigateTo(%s) is not handled by %s",
                fragment == null ? "null" : fragment.getClass().getSimpleName(), getClass().getSimpleName()));
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T byId(int id) {
        return (T) findViewById(id);
    }

    public LanravoUserPreferences prefs() {
        if (mLanravoUserPreferences == null) {
            mLanravoUserPreferences = LanravoUserPreferences.instance(this);
        }
        return mLanravoUserPreferences;
    }

    /**
     * Shows or hides the full-screen progress modal on this activity's fragment manager.
     */
    public void toggleLoadingIndicator(boolean show) {
        if (show) {
            ProgressModalDialog.show(getSupportFragmentManager());
        } else {
            ProgressModalDialog.dismiss(getSupportFragmentManager());
        }
    }
}
