package com.lanravo.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.lanravo.R;
import com.lanravo.util.LanravoConstants;

/**
 * Full-screen error shown by AppDisabledActivity for the modes that have no dialog of their own
 * (no network, forced update). Its one button calls the close listener.
 */
public class AppDisabledFragment extends Fragment {
    private static final String ARG_APP_DISABLED_MODE = "AppDisabledMode";

    /**
     * Not parcelable, so it is kept only in this instance. A fragment re-created by the system has
     * none and falls back to the activity's back handling, which is what the listener calls too.
     */
    private View.OnClickListener mOnClose;

    public AppDisabledFragment() {
    }

    public static AppDisabledFragment newInstance(String appDisabledMode, View.OnClickListener onClose) {
        AppDisabledFragment fragment = new AppDisabledFragment();
        Bundle args = new Bundle();
        args.putString(ARG_APP_DISABLED_MODE, appDisabledMode);
        fragment.setArguments(args);
        fragment.mOnClose = onClose;
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_app_disabled, container, false);

        TextView title = rootView.findViewById(R.id.title_text);
        TextView message = rootView.findViewById(R.id.description_text);
        Button button = rootView.findViewById(R.id.ok_button);

        String mode = getArguments() != null ? getArguments().getString(ARG_APP_DISABLED_MODE) : null;
        if (LanravoConstants.AppDisabledMode.NO_NETWORK_MODE.name().equals(mode)) {
            title.setText(R.string.skz_connection_problem);
            message.setText(R.string.skz_no_internet_connection);
        } else if (LanravoConstants.AppDisabledMode.FORCE_UPDATE_DISABLED.name().equals(mode)) {
            title.setText(R.string.skz_binary_disabled_title);
            message.setText(R.string.skz_binary_disabled_copy);
        } else {
            title.setVisibility(View.GONE);
            message.setText(R.string.skz_friendly_error_msg);
        }

        button.setText(R.string.skz_ok);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnClose != null) {
                    mOnClose.onClick(view);
                } else {
                    FragmentActivity activity = getActivity();
                    if (activity != null) {
                        activity.onBackPressed();
                    }
                }
            }
        });
        return rootView;
    }
}
