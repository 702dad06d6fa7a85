/*
 * Shows a one-time tutorial overlay that spotlights the first visible trophy item in the host
 * activity's trophy list. onAttach picks up an optional TrophyTutorialListener from the target
 * fragment and marks trophies as seen. onCreateView builds a transparent, undimmed window, wires
 * the two tap targets and starts the arrow bounce. onActivityCreated posts mTutorialRunner to
 * rootView so it runs after layout. The runner measures on-screen rectangles, places the button
 * over the highlighted area and inserts a MaskingFrameLayout cut out around it; onPause cancels
 * the runner if it has not run yet.
 */
package com.lanravo.fragment.dialog;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanravo.R;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.fragment.base.MaskingOverlayDialog;
import com.lanravo.fragment.base.OverlayDialogFragment;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.trophies.TrophyTutorialListener;
import com.lanravo.util.ViewUtils;
import com.lanravo.widget.FontTextView;
import com.lanravo.widget.MaskingFrameLayout;

public class TrophyTutorialDialog extends MaskingOverlayDialog {

	/**
	 * Used as the fragment tag in show(), which is how an earlier tutorial under the same tag is
	 * found and replaced.
	 */
	private static final String TAG = TrophyTutorialDialog.class.getName();

	private ViewGroup mainView;
	private TrophyTutorialListener listener;
	private ViewGroup rootView;

	public static TrophyTutorialDialog newInstance() {
		TrophyTutorialDialog dialog = new TrophyTutorialDialog();
		Bundle arguments = new Bundle();
		dialog.setArguments(arguments);
		return dialog;
	}

	/**
	 * Does nothing for a null manager; otherwise dismisses any TrophyTutorialDialog already under
	 * TAG and adds a fresh one. No target fragment is set here, so a dialog shown this way gets no
	 * listener and its button only dismisses.
	 */
	public static void show(FragmentManager fragmentManager) {
		if (fragmentManager != null){
			if (fragmentManager.findFragmentByTag(TAG)!=null) {
				Fragment fragmentInMananger = fragmentManager.findFragmentByTag(TAG);

				if (fragmentInMananger instanceof TrophyTutorialDialog) {
					((TrophyTutorialDialog) fragmentInMananger).dismissAllowingStateLoss();
				}
			}
			final TrophyTutorialDialog dialog = new TrophyTutorialDialog();
			dialog.show(fragmentManager, TAG);
		}
	}

	/**
	 * returns a float to adjust the padding of the trophy tutorial on the S8 phones
	 * @return float to adjust the trophy tutorial paddings on the S8 phones
	 */
	public float getPaddingAdjustmentForS8() {
		// Returns a factor that mTutorialRunner multiplies into the top padding. For example, a
		// 100px dimension becomes 54px when HomeActivity.mIsGalaxyS8 is true and mIsLandscape is
		// false; otherwise the factor is 1. That branch also sets a system UI visibility flag on
		// the decor view, and it requires getDialog() to be non-null.
		if (HomeActivity.mIsGalaxyS8 && !HomeActivity.mIsLandscape) {
			Window window = this.getDialog().getWindow();

			if (window != null) {
				final int status_bar_hidden = 1;
				View decorView = window.getDecorView();
				decorView.setSystemUiVisibility(status_bar_hidden);
			}
			return 0.54f;
		}
		return 1;
	}

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return null;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Posting defers the runner until rootView has been laid out, because it reads on-screen
		// positions. rootView must already have been set by onCreateView.
		rootView.post(mTutorialRunner);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// The listener stays null unless the target fragment implements the interface, so every
		// use of it is null-checked.
		if (getTargetFragment() instanceof TrophyTutorialListener) {
			listener = (TrophyTutorialListener) getTargetFragment();
		}
		// The seen flag is stored as soon as the dialog attaches, whether or not the user
		// interacts with it.
		LanravoUserPreferences.instance(getActivity()).setSeenTrophies(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		if (getDialog() != null) {
			// requestFeature has to run before the dialog's content is installed, which is why the
			// window setup comes before inflation.
			getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			getDialog().getWindow().setDimAmount(0);
		}

		rootView = (ViewGroup) inflater.inflate(R.layout.skz_trophies_tutorial, container, false);

		// A tap on the main view only dismisses; only the button notifies the listener first.
		OverlayDialogFragment.byIdWithClick(rootView, R.id.skz_trophy_tutorial_main_view, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
			}
		});

		OverlayDialogFragment.byIdWithClick(rootView, R.id.skz_trophy_tutorial_button, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onTrophyTutorialClicked();
				}
				dismiss();
			}
		});

		ImageView arrowImage = rootView.findViewById(R.id.skz_trophies_tutorial_arrow);
		Animation arrowAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.bounce);
		arrowImage.setAnimation(arrowAnimation);

		return rootView;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Removes a pending runner so it cannot touch views after a pause. onActivityCreated does
		// not post it again on resume, so the mask is then never added.
		rootView.removeCallbacks(mTutorialRunner);
	}

	/**
	 * Requires the activity's skz_trophy_recyclerview to have at least one laid-out child;
	 * getChildAt(0) is the topmost child currently on screen, not necessarily adapter position 0.
	 */
	private Runnable mTutorialRunner = new Runnable() {
		@Override
		public void run() {
			if (getActivity() == null) {
				return;
			}
			mainView = rootView.findViewById(R.id.skz_trophy_tutorial_main_view);
			RecyclerView recycler = getActivity().findViewById(R.id.skz_trophy_recyclerview);

			View rootmostItem = recycler.getChildAt(0);

			Rect gift = new Rect();
			Rect item = new Rect();

			rootmostItem.getGlobalVisibleRect(item);

			final int overlayColor = getResources().getColor(R.color.skz_trophy_tutorial_overlay);
			View button = OverlayDialogFragment.byId(rootView, R.id.skz_trophy_tutorial_button);
			RelativeLayout.LayoutParams buttonParams = (RelativeLayout.LayoutParams) button.getLayoutParams();

			int[] mainViewPoint = new int[2];
			mainView.getLocationOnScreen(mainViewPoint);
			Rect mainViewShift = new Rect();
			mainViewShift.offset(-mainViewPoint[0], -mainViewPoint[1]);
			MaskingFrameLayout mask;

			float padding = getResources().getDimension(R.dimen.skz_trophy_tut_top_padding)* getPaddingAdjustmentForS8();

			// Handle portrait adjustments
			if (ViewUtils.isPortrait(rootView)) {
				// Portrait spotlights only the gift image. With gift (40,300,140,400) and padding
				// 54, the button margins become left 40, top 246, right 194, bottom 400.
				ImageView giftImage = rootmostItem.findViewById(R.id.skz_trophy_gift_image);

				giftImage.getGlobalVisibleRect(gift);

				buttonParams.setMargins(gift.left, Math.round(gift.top - padding), Math.round(gift.right + padding),
						gift.bottom);
				button.setLayoutParams(buttonParams);

				mask = new MaskingFrameLayout(getActivity(), overlayColor, gift);
				mask.setLayoutParams(new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));

				// Pushes the tutorial content down to just above the item's bottom edge:
				// item.bottom 500 with padding 54 gives a top padding of 446.
				mainView.setPadding(0, Math.round(item.bottom - padding) , 0, 0);

				// Handle landscape adjustments
			} else {
				// Landscape spotlights the whole item root rather than the gift image. For
				// example, a root of (0,200,600,320) with padding 54 gives margins 0, 146, 600,
				// 374.
				View giftWrapper = rootmostItem.findViewById(R.id.skz_trophy_item_left);
				View rootItem = rootmostItem.findViewById(R.id.skz_trophy_item_root);
				Rect rootItemRect = new Rect();

				rootItem.getGlobalVisibleRect(rootItemRect);

				ImageView giftImage = giftWrapper.findViewById(R.id.skz_trophy_gift_image);
				giftImage.getGlobalVisibleRect(gift);

				buttonParams.setMargins(rootItemRect.left, Math.round(rootItemRect.top - padding),
						rootItemRect.right,
						Math.round(rootItemRect.bottom + padding));
				button.setLayoutParams(buttonParams);

				mask = new MaskingFrameLayout(getActivity(), overlayColor, rootItemRect);
				mask.setLayoutParams(new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));

				// Uses half the padding here: item.top 200 with padding 54 gives round(173.0) =
				// 173.
				mainView.setPadding(0, Math.round(item.top - (padding / 2)) , 0, 0);

				FontTextView congrat = rootView.findViewById(R.id.skz_trophy_tutorial_congr);
				LinearLayout.LayoutParams congratParams = (LinearLayout.LayoutParams) congrat.getLayoutParams();
				// Item top 200 gives a 100px top margin on the congratulation text.
				congratParams.topMargin = item.top / 2;
				congrat.setLayoutParams(congratParams);

			}
			// Index 0 places the mask behind mainView's other children, so the text and button
			// draw on top of it.
			mainView.addView(mask, 0);
		}
	};
}
