/*
 * Shows a full-screen card for a claimed trophy taken from the arguments: name, description,
 * picture and a prize amount. The amount's format, color and icon depend on the prize type, with
 * fonts and colors from ReactStyleManagerModule constants. newInstance also emits a TrophyClaimed
 * event. Lifecycle order matters: onAttach picks up the listener, onCreate reads the trophy, and
 * onCreateView finds the views before filling them. OK and back both notify the listener, when the
 * target fragment implements TrophyClaimListener, and then dismiss.
 */
package com.lanravo.fragment.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.fragment.base.OverlayDialogFragment;
import com.lanravo.model.Trophy;
import com.lanravo.react.modules.ReactStyleManagerModule;
import com.lanravo.trophies.TrophyClaimListener;
import com.lanravo.util.NumberUtils;
import com.lanravo.widget.FontButton;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.util.Locale;

/**
 * A DialogFragment that is shown when a trophy has been claimed
 */

public class TrophyClaimedDialog extends OverlayDialogFragment {

    private static final String ARG_TROPHY = ".trophy";
    private static final String TROPHY_CLAIMED = "TrophyClaimed";
    /**
     * Null unless the target fragment implements TrophyClaimListener; in that case OK and back
     * only dismiss.
     */
    private TrophyClaimListener listener;
    private Trophy trophy;
    private FontButton btnOk;
    private TextView name;
    private TextView description;
    private ImageView trophyImage;
    private TextView amount;
    private ImageView prizeTypeImage;
    private View rootView;

    public TrophyClaimedDialog() {
    }

    /**
     * Must run before the setup methods, which all write to these fields.
     */
    private void assignFields() {
        name = byId(rootView, R.id.skz_trophy_name);
        description = byId(rootView, R.id.skz_trophy_description);
        amount = byId(rootView, R.id.skz_trophy_claimed_cash);
        trophyImage = byId(rootView, R.id.skz_trophy_image);
        prizeTypeImage = byId(rootView, R.id.skz_trophy_claimed_image_z);
        btnOk = byId(rootView, R.id.skz_trophy_ok);
    }

    /**
     * Whole amounts drop the decimals and others get two places: 5.0 gives "5", 5.5 gives "5.50".
     * DecimalFormat uses the default locale's symbols, so the separator may be a comma.
     */
    private String getFinalCashPrize(float amount) {
        if( Double.valueOf(amount) == Math.ceil(Double.valueOf(amount))) {
            return String.valueOf(Double.valueOf(amount).intValue());
        } else {
            DecimalFormat format = new DecimalFormat("0.00");
            return String.valueOf(format.format(amount));
        }
    }

    public static TrophyClaimedDialog newInstance(Trophy trophy){
        TrophyClaimedDialog fragment = new TrophyClaimedDialog();
        fragment.setArguments(new Bundle());
        fragment.getArguments().putParcelable(ARG_TROPHY, trophy);
        // The event is emitted here, when the dialog is built, with the trophy's toString(),
        // whether or not the dialog is later shown.
        HomeActivity.emitRCTDeviceEvent(TROPHY_CLAIMED, trophy.toString());
        return fragment;
    }

    private void setBtnOkStyle(){
        final int textColor = ReactStyleManagerModule.getColorForConstant("btnTextColorOne");
        btnOk.setTextColor(textColor);
        DisplayMetrics displayMetrics = new DisplayMetrics();

        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        // From API 30, the current window bounds height replaces the display metrics value.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            height = getActivity().getWindowManager().getCurrentWindowMetrics().getBounds().height();
        }

        int[] gradientColors = ReactStyleManagerModule.getGradientsByKey("btnGradientOne");
        if(gradientColors != null){
            GradientDrawable gradient = new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM, gradientColors);
            // Corner radius is 1% of the screen height: 2400 px gives 24 px. Without gradient
            // colors the button keeps its layout background and only its text color changes.
            gradient.setCornerRadius(height * 0.01f);
            btnOk.setBackgroundDrawable(gradient);
        }
    }

    private void setupTrophyPrizeView(){
        String prizeType = trophy.getPrize().getType();
        // Only "ticketz" goes through NumberUtils.formatTicketz; every other type, including Z and
        // cash, uses getFinalCashPrize.
        String finalPrizeAmount = prizeType.equalsIgnoreCase("ticketz") ?
                NumberUtils.formatTicketz(trophy.getPrize().getAmount()) :
                getFinalCashPrize(trophy.getPrize().getAmount());

        // Z keeps the prize image from the layout and only recolors the amount.
        if (prizeType.equalsIgnoreCase("Z")) {
            int textZ = ReactStyleManagerModule.getColorForConstant("textColorZ");
            amount.setTextColor(textZ);
            amount.setText(finalPrizeAmount);
        } else if (prizeType.equalsIgnoreCase("cash")) {
            prizeTypeImage.setVisibility(View.GONE);
            // Cash hides the prize icon and prefixes a dollar sign: 12.5 shows as "$12.50".
            amount.setText(String.format(Locale.getDefault(), "$%s", finalPrizeAmount));
            int cashColor =  ReactStyleManagerModule.getColorForConstant("textColorCash");
            amount.setTextColor(cashColor);
        } else {
            // Any type other than Z or cash, matched ignoring case, gets the ticketz icon and
            // color.
            prizeTypeImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_ticketz_plow_large_icon_skz));
            amount.setText(finalPrizeAmount);
            int textColor = ReactStyleManagerModule.getColorForConstant("textColorTicketz");
            amount.setTextColor(textColor);
        }
    }

    private void setupViewText(){
        String boldConstant = ReactStyleManagerModule.getFontForConstant("fontBold");
        // Fonts load from assets at fonts/<name>.otf, with the name taken from the style constant.
        Typeface boldTypeFace = Typeface.createFromAsset(getContext().getAssets(), "fonts/" + boldConstant + ".otf");
        name.setTypeface(boldTypeFace);

        String italicFontConstant = ReactStyleManagerModule.getFontForConstant("fontPrimaryItalic");
        Typeface italicTypeFace = Typeface.createFromAsset(getContext().getAssets(), "fonts/" + italicFontConstant + ".otf");
        description.setTypeface(italicTypeFace);

        String textFontConstant = ReactStyleManagerModule.getFontForConstant("fontSecondary");
        Typeface textTypeFace = Typeface.createFromAsset(getContext().getAssets(), "fonts/" + textFontConstant + ".otf");
        amount.setTypeface(textTypeFace);

        name.setText(trophy.getName());
        description.setText(trophy.getDescription());
        // Picasso loads the picture asynchronously and resizes it to 500 by 500 pixels before
        // putting it into the view.
        Picasso.get().load(trophy.getPictureUrl()).resize(500, 500).into(trophyImage);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (getTargetFragment() instanceof TrophyClaimListener) {
            listener = (TrophyClaimListener) getTargetFragment();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read here so the trophy is ready before onCreateView fills the views.
        trophy = getArguments().getParcelable(ARG_TROPHY);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setFullscreen(true);
        rootView = inflater.inflate(R.layout.fragment_claim_trophy, container, false);

        assignFields();
        setupViewText();
        setBtnOkStyle();
        setupTrophyPrizeView();
        // Same steps as the back key below: notify the listener if present, then dismiss.
        byIdWithClick(rootView, R.id.skz_trophy_ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onTrophyClaimClicked(trophy);
                }

                dismiss();
            }
        });

        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back runs the same path as the OK button, once per press (on its key-up).
                if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    if(listener != null) {
                        listener.onTrophyClaimClicked(trophy);
                    }
                    dismiss();
                }
                // Returning true consumes every key, including back's ACTION_DOWN, so the dialog's
                // default back dismissal never runs and each press triggers the claim once.
                return true;
            }
        });

        return rootView;
    }
}
