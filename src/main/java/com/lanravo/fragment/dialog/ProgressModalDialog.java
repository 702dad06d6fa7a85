/*
 * Shows a fullscreen, non-cancelable loading overlay with a looping three-frame dot animation, a
 * rounded translucent background in theme colors, and an optional message. Every instance is added
 * and found under the class-name TAG, so the static show methods first dismiss any dialog already
 * registered under that tag, and the static dismiss helpers look it up the same way. Both show
 * methods return null without showing anything when HomeActivity reports the post-match-result
 * skip flag. The message travels in the arguments bundle, which newInstance always creates, so
 * setupProgressBarText can read getArguments without a null check.
 */
package com.lanravo.fragment.dialog;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.lanravo.R;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.fragment.base.OverlayDialogFragment;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.LanravoStyleManager;
import com.lanravo.util.themeStyleManager.ThemeStyleManager;

public class ProgressModalDialog extends OverlayDialogFragment {

    /**
     * Serves as the fragment tag for both showing and looking up the dialog, so it must stay the
     * same in the show and dismiss paths.
     */
    private static final String TAG = ProgressModalDialog.class.getName();

    private static final String ARG_MESSAGE = ".messageString";

    /**
     * Standard dismiss, which may fail once the fragment manager has saved its state. That failure
     * is caught and logged in dismissInternal.
     */
    public static void dismiss(FragmentManager fragmentManager) {
        dismissInternal(fragmentManager, false);
    }

    /**
     * Dismisses even after the host state is saved, accepting that the change may be lost on
     * restore.
     */
    public static void dismissAllowStateLoss(FragmentManager fragmentManager) {
        dismissInternal(fragmentManager, true);
    }

    /**
     * Does nothing when the manager is null or when no DialogFragment is registered under TAG.
     * Only the plain dismiss path is wrapped in try/catch; dismissAllowingStateLoss is called
     * unguarded.
     */
    public static void dismissInternal(FragmentManager fragmentManager, Boolean isStateLossAllowed) {
        if (fragmentManager != null) {
            Fragment fragment = fragmentManager.findFragmentByTag(TAG);
            if (fragment != null && fragment instanceof DialogFragment) {
                if (isStateLossAllowed) {
                    ((DialogFragment) fragment).dismissAllowingStateLoss();
                } else {
                    try {
                        ((DialogFragment) fragment).dismiss();
                    } catch (Exception e) {
                        ContraUtils.log("ProgressModalDialog", "e", e, "Tried to dismiss loading dialog, but could not");
                    }
                }
            }
        }
    }

    /**
     * An empty arguments bundle is always attached so the message overload and
     * setupProgressBarText can use getArguments safely. setCancelable(false) means back presses
     * and outside taps do not close the overlay.
     */
    public static ProgressModalDialog newInstance() {
        ProgressModalDialog fragment = new ProgressModalDialog();
        fragment.setArguments(new Bundle());
        fragment.setCancelable(false);
        return fragment;
    }

    public static ProgressModalDialog newInstance(String message) {
        ProgressModalDialog fragment = newInstance();
        fragment.getArguments().putString(ARG_MESSAGE, message);
        return fragment;
    }

    /**
     * Loops three frames at 200 ms each, so one full cycle of the dots takes 600 ms.
     */
    private void setupDotAnimation(View rootView) {
        BitmapDrawable frameOne = (BitmapDrawable) getResources().getDrawable(R.drawable.loading_dots_0);
        BitmapDrawable frameTwo = (BitmapDrawable) getResources().getDrawable(R.drawable.loading_dots_1);
        BitmapDrawable frameThree = (BitmapDrawable) getResources().getDrawable(R.drawable.loading_dots_2);

        AnimationDrawable animationDrawable = new AnimationDrawable();
        animationDrawable.setOneShot(false);
        animationDrawable.addFrame(frameOne, 200);
        animationDrawable.addFrame(frameTwo, 200);
        animationDrawable.addFrame(frameThree, 200);

        ImageView verticalDots = byId(rootView, R.id.loading_dots);
        verticalDots.setImageDrawable(animationDrawable);

        animationDrawable.start();
    }

    private void setupProgressBarBackground(View rootView) {
        GradientDrawable progressBarBackgroundDrawable = new GradientDrawable();
        // Applies the theme's tertiary opacity to the primary view color. The 10f radius is in
        // pixels, as GradientDrawable takes it.
        progressBarBackgroundDrawable.setColor(LanravoStyleManager.applyOpacityToHexColor(ThemeStyleManager.getViewPrimaryColor(), ThemeStyleManager.getOpacityTertiary()));
        progressBarBackgroundDrawable.setCornerRadius(10f);

        View progressBarBackground = byId(rootView, R.id.progress_bar_background);
        progressBarBackground.setBackground(progressBarBackgroundDrawable);
    }

    private void setupProgressBarText(View rootView) {
        TextView progressBarText = byId(rootView, R.id.progress_bar_text);
        // The text starts hidden and is shown only when a message was stored, so the no-message
        // overload shows the dots alone.
        progressBarText.setVisibility(View.GONE);

        if (getArguments().containsKey(ARG_MESSAGE)) {
            progressBarText.setText(getArguments().getString(ARG_MESSAGE));
            progressBarText.setVisibility(View.VISIBLE);
            progressBarText.setTextColor(ThemeStyleManager.getTextColorPrimary());
        }

    }

    /**
     * Any Throwable while reading the HomeActivity flag counts as "do not skip". Despite its name,
     * isShown holds the skip decision.
     */
    private static boolean shouldSkipShowForPostMatchResult() {
        boolean isShown;
        try {
            isShown = HomeActivity.getSkipProgressModalForPostMatchResult();
        } catch (Throwable e) {
            isShown = false;
        }
        return isShown;
    }

    /**
     * Callers must handle a null return when showing is skipped. When fragmentManager is null, the
     * new instance is returned without being shown.
     */
    public static ProgressModalDialog show(FragmentManager fragmentManager) {

        if (shouldSkipShowForPostMatchResult()) return null;

        dismiss(fragmentManager);
        ProgressModalDialog progressModalDialog = ProgressModalDialog.newInstance();

        if (fragmentManager != null) {
            try {
                progressModalDialog.show(fragmentManager, TAG);
            } catch (Exception e) {
                ContraUtils.log("ProgressModalDialog", "e", e, "Could not close progress modal");
            }
        }

        return progressModalDialog;
    }

    /**
     * Same flow as show(FragmentManager), but it builds the dialog with a message so the text view
     * is made visible.
     */
    public static ProgressModalDialog show(String message, FragmentManager fragmentManager) {
        if (shouldSkipShowForPostMatchResult()) return null;

        dismiss(fragmentManager);
        ProgressModalDialog progressModalDialog = ProgressModalDialog.newInstance(message);

        if (fragmentManager != null) {
            try {
                progressModalDialog.show(fragmentManager, TAG);
            } catch (Exception e) {
                ContraUtils.log("ProgressModalDialog", "e", e, "Could not close progress modal");
            }
        }

        return progressModalDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFullscreen(true);
        // Removes the frame so only the custom layout appears.
        setStyle(DialogFragment.STYLE_NO_FRAME, getTheme());
        // The dialog may not exist yet at this point in the lifecycle, hence the null checks. When
        // it does exist, a dim amount of 0 keeps the screen behind from darkening.
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setDimAmount(0);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.fragment_progress_modal, container, false);

        // Each setup step finds its view in rootView, so they must run after inflation and before
        // the view is returned.
        setupProgressBarBackground(rootView);
        setupProgressBarText(rootView);
        setupDotAnimation(rootView);

        return rootView;

    }


}
