package com.lanravo.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.lanravo.R;
import com.lanravo.activity.home.HomeActivity;

/**
 * The FTUE welcome slideshow, opened from home ("FTUESlideshow"). The slides are the quick-tips
 * pager; below it the player either goes on to the home screen or signs in to an existing
 * account.
 */
public class WelcomeFragment extends Fragment {
    private static final String TIPS_FRAGMENT = "SKZ_WELCOME_TIPS_FRAGMENT";
    private static final String SIGN_IN_FRAGMENT = "SKZ_SIGN_IN_FRAGMENT";

    public WelcomeFragment() {
    }

    public static WelcomeFragment newInstance() {
        return new WelcomeFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_welcome, container, false);

        rootView.findViewById(R.id.skz_btn_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goHome();
            }
        });
        rootView.findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signInExisting();
            }
        });
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A re-created fragment gets its tips pager back from the child fragment manager.
        if (getChildFragmentManager().findFragmentByTag(TIPS_FRAGMENT) == null) {
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.container, new FTUETipsFragment(), TIPS_FRAGMENT)
                    .commitNow();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The tips fragment stops its timer on pause, so the slideshow is started on every resume.
        Fragment tips = getChildFragmentManager().findFragmentByTag(TIPS_FRAGMENT);
        if (tips instanceof FTUETipsFragment && tips.getView() != null) {
            ((FTUETipsFragment) tips).startSlideShow();
        }
    }

    private void goHome() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.startActivity(new Intent(activity, HomeActivity.class));
        activity.finish();
    }

    private void signInExisting() {
        FragmentActivity activity = getActivity();
        if (activity == null || activity.isDestroyed()) {
            return;
        }
        // The tag is the one WelcomeActivity's back handling looks for.
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.contents_container,
                        SignInFragment.newInstance(FTUEFragment.FTUEState.SHOWING_SLIDES), SIGN_IN_FRAGMENT)
                .addToBackStack("welcome")
                .commitAllowingStateLoss();
    }
}
