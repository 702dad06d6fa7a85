/*
 * An abstract base fragment that gives subclasses shared helpers for finding views, showing and
 * hiding the progress modal, showing dialogs and navigating. View lookups are passed through to
 * ViewUtils. The progress modal is shown and dismissed through ProgressModalDialog on this
 * fragment's fragment manager. Navigation is handed to the hosting activity, but only when that
 * activity is a LanravoInternalActivity. onViewCreated makes the root view consume clicks, so taps
 * on empty space do not reach views drawn behind this fragment.
 */
package com.lanravo.fragment.base;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lanravo.activity.LanravoInternalActivity;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.util.ViewUtils;

public abstract class BaseLanravoFragment extends Fragment {

    public <T extends View> T byId(View view, int id) {
        return ViewUtils.byId(view, id);
    }

    public <T extends View> T byIdWithClick(View view, int id,
                                            View.OnClickListener onClickListener) {
        return ViewUtils.byIdWithClick(view, id, onClickListener);
    }

    /**
     * This has the same null and destroyed-manager guards as hideProgressModal, but calls
     * ProgressModalDialog.dismissAllowStateLoss instead of dismiss.
     */
    public void forceHideProgressModal() {
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null && !fragmentManager.isDestroyed()) {
            ProgressModalDialog.dismissAllowStateLoss(fragmentManager);
        }
    }

    /**
     * Subclasses override this default title; the base class returns the literal "none".
     */
    public String getTitle() {
        return "none";
    }

    public void hideProgressModal() {
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null && !fragmentManager.isDestroyed()) {
            ProgressModalDialog.dismiss(fragmentManager);
        }
    }

    /**
     * This silently does nothing when the fragment is detached or when the host activity is any
     * other type.
     */
    public void navigateTo(Fragment newFragment) {
        if (isDetached()) {
            return;
        }

        if (getActivity() instanceof LanravoInternalActivity) {
            ((LanravoInternalActivity) getActivity()).navigateTo(newFragment);
        }
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInsanceState) {
        super.onViewCreated(view, savedInsanceState);
        // Consume clicks so touches don't fall through to views behind this fragment
        View blocker = new View(getActivity());
        blocker.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        blocker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        // A LinearLayout or SwipeRefreshLayout root gets an empty click listener on itself, and
        // the blocker view is then left unused. Any other root is cast to ViewGroup, and the
        // blocker is added at index 0. That puts it first in drawing order, beneath the existing
        // children, so it only receives touches that no child handles.
        if (view instanceof LinearLayout || view instanceof SwipeRefreshLayout) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            });
        }
        else {
            ((ViewGroup) view).addView(blocker, 0);
        }
    }

    public void placeholderToast(String message) {
        if (getActivity() != null) {
            ViewUtils.placeholderToast(getActivity(), message);
        }
    }

    /**
     * The dialog goes on the activity's support fragment manager, not this fragment's, under the
     * tag "dialog". Nothing is shown when there is no activity or the fragment is detached.
     */
    public void showDialog(DialogFragment dialogFragment) {
        FragmentActivity activity = getActivity();
        if (activity != null && !isDetached()) {
            dialogFragment.show(activity.getSupportFragmentManager(), "dialog");
        }
    }

    /**
     * This shows the modal on the same fragment manager that hideProgressModal and
     * forceHideProgressModal dismiss it from.
     */
    public void showProgressModal() {
        ProgressModalDialog.show(getFragmentManager());
    }
}
