/*
 * Home screen fragment whose static methods turn a Tab into a tab switch in the React layer.
 * goToMatchSelect, gotoStore and the switchToTab overloads each fall through to showTab, which
 * sends the tab's name to LanravoModule. The instance side registers with the Otto bus between
 * onStart and onStop so its @Subscribe methods can receive user and footer events. On destroy it
 * unmounts a React root view when one is set. onBackPressed returns false, so back presses are not
 * handled here.
 */
package com.lanravo.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.facebook.react.ReactRootView;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.api.ApiClient;
import com.lanravo.fragment.base.BaseHomeFragment;
import com.lanravo.model.events.FooterUpdateEvent;
import com.lanravo.model.events.UserUpdateEvent;
import com.lanravo.react.modules.LanravoModule;
import com.lanravo.util.BackStackMonitor;
import com.lanravo.util.BusProvider;
import com.lanravo.util.UserUtils;
import com.squareup.otto.Subscribe;

/**
 * Tab switching is static and always goes through LanravoModule. The fragment renders no view of
 * its own, since onCreateView returns null.
 */
public class ReactHomeFragment extends BaseHomeFragment implements BackStackMonitor, DefaultHardwareBackBtnHandler {
    /**
     * STREAM and MATCH_STREAM hold the same value.
     */
    public static final String STREAM = "stream";

    public static final String LIST = "LIST";
    public static final String STOREFRONT = "STOREFRONT";
    public static final String LEAGUES = "LEAGUES";

    public static final String MATCH_STREAM = "stream";

    private Fragment mCurrentFragmentTab = new Fragment();

    private ReactRootView mReactRootView;

    /**
     * Switches to PLAY through the switchToTab overload chain, with no data and show set to false.
     */
    public static void goToMatchSelect() {
        switchToTab(Tab.PLAY);
    }

    /**
     * Switches to STORE by the same chain as goToMatchSelect.
     */
    public static void gotoStore(int index) {
        switchToTab(Tab.STORE);
    }

    /**
     * Returns without effect when LanravoModule has no instance, so a switch requested before the
     * module exists is dropped, not queued. Each Tab maps to its own name as the string sent. A
     * new Tab constant needs a case here, or it is ignored.
     */
    public static void showTab(Tab tab, Bundle aData, boolean show) {
        if (LanravoModule.getInstance() == null) {
            return;
        }
        switch (tab) {
            case STORE:
                LanravoModule.switchToTab("STORE");
                break;
            case PLAY:
                LanravoModule.switchToTab("PLAY");
                break;
            case LEAGUES:
                LanravoModule.switchToTab("LEAGUES");
                break;
            case HOME:
                LanravoModule.switchToTab("HOME");
                break;
        }
    }

    ApiClient mApi;

    public static Tab mCurrentTab;


    public enum Tab {
        HOME,
        PLAY,
        STORE,
        LEAGUES,
    }

    @Override
    public String getTitle() {
        return "Home";
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        HomeActivity homeActivity = (HomeActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mReactRootView != null) {
            mReactRootView.unmountReactApplication();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        BusProvider.getInstance().unregister(this);
    }

    /**
     * Fills show with false and passes on.
     */
    public static void switchToTab(Tab aTab) {
        switchToTab(aTab, false);
    }

    /**
     * Fills the data with null; each switchToTab overload ends in showTab.
     */
    public static void switchToTab(Tab aTab, boolean show) {
        switchToTab(aTab, null, show);
    }

	@Subscribe
	public void updateUser(UserUpdateEvent anEvent) {
	}

    @Subscribe
	public void updateFooter(FooterUpdateEvent anEvent) {
	}

    /**
     * Hands the current activity to UserUtils; getActivity returns null once the fragment is
     * detached.
     */
    public void updateUser() {
		UserUtils.updateUser(getActivity());
    }

    public static void switchToTab(Tab aTab, Bundle aData, boolean show) {
        showTab(aTab, aData, show);
    }

    private void showAwardedTrophiesAsBadge() {
    }

    public void setStorePageIndex(int leaderboard_tab_index) {
    }

    public void setNextStoreTab(int nextStoreTabIndex) {
    }

    public void setupFooter(View view) {
    }

    /**
     * Returns false unconditionally.
     */
    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void invokeDefaultOnBackPressed() {
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }
}
