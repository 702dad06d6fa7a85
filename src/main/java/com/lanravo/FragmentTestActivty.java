/*
 * Stubs out a fragment-hosting activity so that creating it, navigating within it or asking for
 * its launch intent each fails with the same RuntimeException.
 */
package com.lanravo;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.lanravo.activity.LanravoInternalActivity;

/**
 * Test-only activity; every entry point throws in a live build.
 */
public class FragmentTestActivty extends LanravoInternalActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        throw notImplemented();
    }

    @Override
    public void navigateTo(Fragment next) {
        throw notImplemented();
    }

    public static Intent getFragmentIntent(Context context,
                                           Class<? extends Fragment> fragmentClass, Bundle args) {
        throw notImplemented();
    }

    /**
     * Returns the exception instead of throwing it, so each caller writes throw notImplemented()
     * and getFragmentIntent needs no return statement.
     */
    private static RuntimeException notImplemented() {
        return new RuntimeException("FragmentTestActivity should not be used in a live environment");
    }
}
