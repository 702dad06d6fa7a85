package com.lanravo.fragment;

import androidx.fragment.app.Fragment;

/**
 * First-time-user flow. Only its states are referenced, to tell SignInFragment which step of the
 * flow it was opened from.
 */
public class FTUEFragment extends Fragment {

    public enum FTUEState {
        INITIALIZED,
        SHOWING_SLIDES,
        EDITING_AVATAR,
        SIGN_IN_EXISTING
    }
}
