/*
 * Shows a full-screen tutorial dialog with a game image, an OK button and, for the pregame
 * variant, a bouncing arrow above that button. The construction arguments carry the pregame flag
 * and an optional image URL. onCreateView reads them and calls the setup helpers in order, since
 * the arrow and the spotlight both need the inflated OK button. A spotlight mask around the button
 * is added only while two first-time flags in the "lanravo" shared preferences are both unset. OK
 * dismisses the dialog in the non-pregame case, or calls
 * ReactVersusManagerModule.executeGameStartRunnable in the pregame case.
 */
package com.lanravo.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.fragment.app.FragmentManager;

import com.lanravo.R;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.fragment.base.OverlayDialogFragment;
import com.lanravo.react.modules.ReactVersusManagerModule;
import com.lanravo.react.views.SpotlightMaskedView;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.util.themeStyleManager.ThemeStyleManager;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

public class GameTutorialFragment extends OverlayDialogFragment {
    public static final String PREGAME_TUTORIAL_IMAGE_URL = GameTutorialFragment.class.getName() + ".TUTORIAL.IMAGE";
    public static final String IS_PREGAME_TUTORIAL = GameTutorialFragment.class.getName() + ".TUTORIAL";
    public static final String IMAGE_GAME_TAG = "game_image_url";
    private static final String TAG = "GameTutorialFragment";
    /**
     * Padding in the mask's units, applied to all four sides of the spotlight around the OK
     * button.
     */
    public static final int INSET_VALUE = 4;

    private SpotlightMaskedView mSpotlightMaskedView;

    /**
     * Builds a mask that frames okButton with INSET_VALUE on each side and the theme's primary
     * corner radius. It is inserted at index childCount - 1, just below the layout's last child,
     * so that child stays drawn above the mask.
     */
    private void addSpotlight(FrameLayout rootView, Button okButton) {
        mSpotlightMaskedView = new SpotlightMaskedView(getContext());
        HashMap insets = new HashMap<>();
        insets.put("top", INSET_VALUE);
        insets.put("bottom", INSET_VALUE);
        insets.put("left", INSET_VALUE);
        insets.put("right", INSET_VALUE);
        mSpotlightMaskedView.setInsets(insets);
        mSpotlightMaskedView.setMaskCornerRadius(ThemeStyleManager.getViewCornerRadiusPrimary());
        mSpotlightMaskedView.setMaskView(okButton);
        mSpotlightMaskedView.setMaskRef(new ArrayList<>());
        // Any touch on the mask stops its repeating task with false. Returning false leaves the
        // touch unconsumed, so it is still handled normally.
        mSpotlightMaskedView.setOnTouchListener((view, motionEvent) -> {
            mSpotlightMaskedView.stopRepeatingTask(false);
            return false;
        });
        rootView.addView(mSpotlightMaskedView, rootView.getChildCount() - 1);

    }

    public static GameTutorialFragment newInstance(boolean isPregame) {
        // An empty URL makes setupTutorialImage skip the dynamic image and use one of its
        // fallbacks.
        return newInstance(isPregame, "");
    }

    public static GameTutorialFragment newInstance(boolean isPregame, String imageUrl) {
        GameTutorialFragment fragment = new GameTutorialFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean(IS_PREGAME_TUTORIAL, isPregame);
        bundle.putString(PREGAME_TUTORIAL_IMAGE_URL, imageUrl);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Loads whatever URL the arguments hold under IMAGE_GAME_TAG; this is the last fallback of
     * setupTutorialImage.
     */
    private void setImageByBundle(ImageView gameImage) {
        Bundle bundle = getArguments();
        String imageUrl = bundle.getString(IMAGE_GAME_TAG);

        Picasso.get().load(imageUrl).fit().into(gameImage);
    }

    private void setupArrowImage(FrameLayout rootView, Button okButton, boolean isPregame) {
        ImageView arrowImageView = rootView.findViewById(R.id.arrow_tutorial);

        // Non-pregame tutorials hide the arrow entirely; pregame ones bounce it and lift it by the
        // OK button's height.
        if (!isPregame) {
            arrowImageView.setVisibility(View.GONE);
        } else {

            // have bouncing animation repeat
            Animation bounce = AnimationUtils.loadAnimation(getContext(), R.anim.bounce);
            arrowImageView.setAnimation(bounce);

            // call lister to ensure okButton is drawn before getting measuredheight
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                // Runs on the first layout pass only, because it removes itself. By then okButton
                // has a measured height, so a 48-pixel button yields a 48-pixel bottom margin on
                // the arrow.
                public void onGlobalLayout() {
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) arrowImageView.getLayoutParams();

                    params.setMargins(0, 0, 0, okButton.getMeasuredHeight());

                    arrowImageView.setLayoutParams(params);
                    rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        }
    }

    private void setupFTUESpotlight(FrameLayout rootView, Button okButton) {
        SharedPreferences sharedPref = getContext().getSharedPreferences("lanravo", Context.MODE_PRIVATE);

        // Both flags default to false when missing, so with neither key stored the spotlight is
        // shown.
        boolean displaySpotlight = shouldDisplaySpotlight(sharedPref.getBoolean("SKZFTUETabTutorialViewed", false),
                sharedPref.getBoolean("SKZFTUEMatchStreamTutorialViewed", false));

        if (displaySpotlight) {
            addSpotlight(rootView, okButton);
        }

    }

    private void setupOkButton(FrameLayout rootView, Button okButton, boolean isPregame) {
        View buttonBackground = byId(rootView, R.id.button_background);
        buttonBackground.setBackgroundColor(ThemeStyleManager.getViewPrimaryColor());

        okButton.setOnClickListener((view) -> {

                    // A spotlight, if one was added, stops its repeating task with true before
                    // either action runs.
                    if (mSpotlightMaskedView != null) {
                        mSpotlightMaskedView.stopRepeatingTask(true);
                    }

                    // Only the non-pregame branch calls dismiss.
                    if (!isPregame) {
                        dismiss();
                    } else {
                        ReactVersusManagerModule.executeGameStartRunnable();
                    }
                }
        );
    }

    private void setupOnKeyListener() {
        // getDialog() is called from onCreateView, so this relies on the dialog already existing
        // at that point.
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // For the back key, the down event returns false and passes on, while any other
                // action, such as the release, is consumed by returning true. Other keys are never
                // consumed.
                if ((keyCode == KeyEvent.KEYCODE_BACK)) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    } else {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /*
     * Tutorial image is set in order of dynamic tutorial image, fall back to background tutorial image retrieved from settings,
     * or fall back to the game image url from the arguments.
     */
    private void setupTutorialImage(FrameLayout rootView) {
        LanravoPreferences prefs = LanravoPreferences.instance(this.getActivity());
        ImageView gameImage = byId(rootView, R.id.game_image);
        String dynamicImageUrl = getArguments().getString(PREGAME_TUTORIAL_IMAGE_URL);

        // A null or empty dynamic URL falls through to the next source.
        if (dynamicImageUrl != null && !dynamicImageUrl.equals("")) {
            Picasso.get().load(dynamicImageUrl).fit().into(gameImage);
        } else if (HomeActivity.getHomeActivity().isTutorialExists()) {
            String backgroundImageUrl = prefs.getSettings().get("tutorial_image_url");
            Picasso.get().load(backgroundImageUrl).fit().into(gameImage);
        } else {
            setImageByBundle(gameImage);
        }
    }

    private boolean shouldDisplaySpotlight(boolean ftueInfoTabComplete, boolean ftueMatchStreamComplete) {
        // True only when neither tutorial has been viewed: (false, false) gives true, while (true,
        // false) or (false, true) gives false.
        return !ftueInfoTabComplete && !ftueMatchStreamComplete;
    }

    /**
     * A null manager is ignored. Otherwise a non-pregame instance with an empty image URL is shown
     * under TAG.
     */
    public static void show(FragmentManager fragmentManager) {
        if (fragmentManager != null) {
            newInstance(false).show(fragmentManager, TAG);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //call from OverlayDialogFragment
        super.onCreateView(inflater, container, savedInstanceState);

        setupOnKeyListener();

        //display fullscreen on top of toolbar
        setFullscreen(true);

        final FrameLayout parent = (FrameLayout) inflater.inflate(R.layout.fragment_game_tutorial, container, false);
        final Button okButton = byId(parent, R.id.ok_button);

        boolean isPregame = getArguments().getBoolean(IS_PREGAME_TUTORIAL);

        // The image comes first, then the button handler and arrow, and the spotlight last, since
        // the spotlight masks okButton and its index depends on the current child count.
        setupTutorialImage(parent);

        setupOkButton(parent, okButton, isPregame);

        setupArrowImage(parent, okButton, isPregame);

        setupFTUESpotlight(parent, okButton);

        return parent;
    }
}
