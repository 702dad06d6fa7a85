package com.lanravo.fragment.base;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.DialogFragment;

import com.lanravo.R;
import com.lanravo.util.ViewUtils;

/**
 * Base for the SDK's overlays. Shown with show(manager, tag) it is a dialog without a title; after
 * setFullscreen(true) the dialog covers the whole screen, status bar included, with a transparent
 * window so the layout's own background is all that shows. Added to a container instead (as
 * navigateTo does), it is a plain fragment and the dialog settings are not used.
 */
public abstract class OverlayDialogFragment extends DialogFragment {

    private boolean mFullscreen;

    public static <T extends View> T byId(View view, int id) {
        return ViewUtils.byId(view, id);
    }

    public static <T extends View> T byIdWithClick(View view, int id,
                                                   View.OnClickListener onClickListener) {
        return ViewUtils.byIdWithClick(view, id, onClickListener);
    }

    public boolean isFullscreen() {
        return mFullscreen;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the dialog is built, so it applies to the dialog of this instance.
        // Subclasses that call setFullscreen or setStyle afterwards replace it.
        setStyle(STYLE_NO_TITLE, getTheme());
    }

    @Override
    public void onStart() {
        super.onStart();
        // The dialog window is laid out when it is shown, which resets a floating window to wrap
        // its content. Applying here keeps it full size.
        applyFullscreen();
    }

    /**
     * Pushed by navigateTo (not shown as a dialog), it closes with its back-stack entry, so the
     * screen under it comes back; once it has gone there is nothing left to close.
     */
    @Override
    public void dismiss() {
        if (getShowsDialog()) {
            super.dismiss();
        } else if (isAdded()) {
            getParentFragmentManager().popBackStack();
        }
    }

    public void placeholderToast(String message) {
        if (getActivity() != null) {
            ViewUtils.placeholderToast(getActivity(), message);
        }
    }

    /**
     * Subclasses call this from onCreate (before the dialog exists: the full-screen style is
     * used) or from onCreateView and later (the dialog exists: its window is changed directly).
     */
    public void setFullscreen(boolean fullscreen) {
        mFullscreen = fullscreen;
        setStyle(STYLE_NO_TITLE, fullscreen ? R.style.Lanravo_FullscreenDialog : 0);
        applyFullscreen();
    }

    private void applyFullscreen() {
        Dialog dialog = getDialog();
        if (!mFullscreen || dialog == null || dialog.getWindow() == null) {
            return;
        }
        Window window = dialog.getWindow();
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
}
