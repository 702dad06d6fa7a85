/*
 * Hosts the first-run tips slideshow. Once its view exists, it replaces the contents container
 * with a new FTUETipsFragment, adds that fragment to the back stack and schedules the slideshow
 * start on the main thread. The soft keyboard is set not to resize the layout while the fragment
 * lives, and is switched to pan on destroy. Pausing forwards the pause to the tips fragment and
 * records it, so later resumes restart the slideshow with no delay. When a sign-in view is
 * destroyed, the same setup runs again to bring the tips back.
 */
package com.lanravo.fragment;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.lanravo.R;
import com.lanravo.activity.WelcomeActivity;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.util.ContraUtils;

public class LoadingFragment extends Fragment implements Application.ActivityLifecycleCallbacks, SignInFragment.OnViewDestroyListener {

    private LanravoUserPreferences mPrefs;
    private LayoutInflater mLayoutInflater;
    private Context mContext;
    private FTUETipsFragment mSlideFragment;
    private LanravoPreferences globalPref;
    /**
     * didPause changes both the resume behaviour and the slideshow delay; once doPause sets it,
     * nothing shown clears it.
     */
    private boolean slideFragmentLoaded, didPause;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getContext();
        mPrefs = LanravoUserPreferences.instance(getActivity());
        globalPref = LanravoPreferences.instance(getActivity());
        // Stops the layout from resizing for the keyboard while this screen is shown; onDestroy
        // switches the window to pan.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mLayoutInflater = inflater;
        View v = inflater.inflate(R.layout.fragment_loading_activity, container, false);
        return (ViewGroup) v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        FragmentActivity fragmentActivity = getActivity();
        FragmentManager fragmentManager = getFragmentManager();

        // The tips fragment is created and committed before slideShowDelegate posts the start, so
        // the posted task finds mSlideFragment set.
        setupSlideFragment();
        slideShowDelegate();

        hideSelf(false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs only after a pause; the first start comes from onViewCreated.
        if (didPause) {
            launchSlideFragment();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        doPause();
    }


    /**
     * Public so that the host can pause the slideshow; it pauses the tips fragment if one exists
     * and records the pause.
     */
    public void doPause() {

        if (mSlideFragment != null)
            mSlideFragment.onPause();

        didPause = true;
    }

    private void setupSlideFragment() {
        // Returns before creating a tips fragment when this fragment is not attached, leaving
        // mSlideFragment as it was.
        if (!isAdded()) {
            return;
        }

        mSlideFragment = new FTUETipsFragment();
        mSlideFragment.setTargetFragment(this, 0);

        // The commit is skipped when the activity is gone or a WelcomeActivity is being destroyed.
        // commitAllowingStateLoss lets it run after state has been saved without throwing.
        if (getActivity() != null && !getActivity().isDestroyed() && getFragmentManager() != null) {
            if (getActivity() instanceof WelcomeActivity && ((WelcomeActivity)getActivity()).isOnDestroyCalled()) {
                return;
            }
            getFragmentManager().beginTransaction()
                    .replace(R.id.contents_container, mSlideFragment, "SKZ_FTUE_TIPS_FRAGMENT")
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .addToBackStack(mSlideFragment.getClass().getName())
                    .commitAllowingStateLoss();
        }
    }

    private void launchSlideFragment() {
        if (getActivity() != null && !getActivity().isDestroyed() && getFragmentManager() != null) {
            if (getActivity() instanceof WelcomeActivity && ((WelcomeActivity)getActivity()).isOnDestroyCalled()) {
                return;
            }

            // Posts the start on the main looper: 500 ms on the first launch and 0 ms after a
            // pause, e.g. when returning from the background.
            Handler mainHandler = new Handler(Looper.getMainLooper());

            long delay = 500;
            if (didPause) delay = 0;

            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mSlideFragment.startSlideShow();
                }
            }, delay);
        }
    }

    private void slideShowDelegate() {
        if (!slideFragmentLoaded) {
            launchSlideFragment();
        }
    }

    /**
     * Called when a sign-in view is destroyed. Unless the activity is finishing, it repeats the
     * onViewCreated steps, so a new tips fragment replaces the container contents and starts.
     */
    @Override
    public void onViewDestroyListener() {
        FragmentActivity fragmentActivity = getActivity();
        if (fragmentActivity != null && !fragmentActivity.isDestroyed()) {
            if (fragmentActivity instanceof WelcomeActivity && ((WelcomeActivity) fragmentActivity).isOnDestroyCalled()) {
                return;
            }

            setupSlideFragment();
            slideShowDelegate();

            hideSelf(false);
        }
    }

    /**
     * Passing true sets GONE and false sets VISIBLE; a missing view is skipped.
     */
    private void hideSelf(boolean hide) {
        View view = getView();

        if (view != null) {
            view.setVisibility(hide ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ContraUtils.log(getClass().getSimpleName(), "d", "onDestroyView");
        // Any exception here, such as one from a detached activity, is ignored so that teardown of
        // the view continues.
        try {
            Application application = (Application) getActivity().getApplicationContext();
            application.unregisterActivityLifecycleCallbacks(this);
        } catch (Exception ignore) {}
    }

    // ActivityLifecycle Callbacks
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }
}
