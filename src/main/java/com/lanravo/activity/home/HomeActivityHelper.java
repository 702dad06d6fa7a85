package com.lanravo.activity.home;

/**
 * The controller's view of the current HomeActivity. It keeps no reference of its own: the one
 * HomeActivity keeps for everyone else (set in onCreate, cleared in onDestroy) is the single
 * source, so both always agree.
 */
class HomeActivityHelper {

    private HomeActivityHelper() {
    }

    static HomeActivity getActivity() {
        return HomeActivity.getHomeActivity();
    }

    static void setActivity(HomeActivity activity) {
        // HomeActivity sets its static reference itself before injection, so this only takes
        // effect if a different instance is passed in.
        if (HomeActivity.getHomeActivity() != activity) {
            HomeActivity.setMockHomeActivityForTesting(activity);
        }
    }
}
