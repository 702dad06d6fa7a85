/*
 * Shows a fullscreen confirmation for a claimed promo code, which is passed as a Parcelable in the
 * arguments and read back in onCreate. A positive cash amount takes precedence and is drawn as
 * spanned text. Otherwise a positive Z amount switches the background, hides the cash plus view,
 * styles the text with a gradient and renders it as HTML. When neither amount is positive, the
 * amount view keeps whatever its layout defines. The done button emits an "UpdateUserSummary"
 * device event through HomeActivity, then dismisses.
 */
package com.lanravo.fragment.dialog;

import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanravo.R;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.fragment.base.OverlayDialogFragment;
import com.lanravo.model.PromoCode;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.ViewUtils;
import com.lanravo.widget.FontTextView;

public class PromoClaimedDialog extends OverlayDialogFragment {

    private static final String ARG_PROMO_CODE = ".promoCode";

    private PromoCode mPromoCode;

    /**
     * Keeping the promo code in the arguments lets it survive fragment recreation, unlike a field
     * set directly.
     */
    public static PromoClaimedDialog newInstance(PromoCode promoCode) {
        PromoClaimedDialog fragment = new PromoClaimedDialog();
        fragment.setArguments(new Bundle());
        fragment.getArguments().putParcelable(ARG_PROMO_CODE, promoCode);
        return fragment;
    }

    public PromoClaimedDialog() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPromoCode = getArguments().getParcelable(ARG_PROMO_CODE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setFullscreen(true);

        View fragmentView = inflater.inflate(R.layout.dialog_promo_claimed, container, false);

        FontTextView promoAmount = byId(fragmentView, R.id.skz_claimed_promo_amount);

        if (mPromoCode.getCashAmount() > 0) {
            String cashAmountText = getString(R.string.skz_claimed_promo_cash_amount_fmt, mPromoCode.getCashAmount());
            SpannableStringBuilder biggerText = new SpannableStringBuilder(cashAmountText);
            // Superscripts only the first character of the formatted text and scales the rest by
            // 1.47.
            biggerText.setSpan(new SuperscriptSpan(), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            biggerText.setSpan(new RelativeSizeSpan(1.47f), 1, cashAmountText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            // Short texts get the larger size. A 4-character string uses 60 and a 3-character
            // string uses 100, both in the scaled units of setTextSize(float).
            if (cashAmountText.length() > 3) {
                promoAmount.setTextSize(60);
            } else {
                promoAmount.setTextSize(100);
            }
            promoAmount.setText(biggerText);

        } else if (mPromoCode.getZAmount() > 0) {
            fragmentView.setBackgroundResource(R.drawable.bg_bluez);
            byId(fragmentView, R.id.skz_claimed_promo_cash_plus).setVisibility(View.GONE);

            // This branch sizes text in dip, unlike the cash branch, which uses the default scaled
            // units.
            promoAmount.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 96);
            promoAmount.setTextColor(getResources().getColor(R.color.skz_z_promo_claimed_amount));
            promoAmount.setGradient(R.array.z_gradient_colors);
            promoAmount.setStrokeWidth(0);

            // The drawable resource id is passed as a format argument next to the amount. The
            // result is logged, then rendered by ViewUtils.fromHtml centered.
            String promoAmountText = getString(R.string.skz_claimed_promo_z_amount_fmt, R.drawable.ic_z_xl, mPromoCode.getZAmount());

            ContraUtils.log(getClass().getSimpleName(), "d", String.format("Z promo amount: %s", promoAmountText));

            ViewUtils.fromHtml(promoAmount, promoAmountText, Gravity.CENTER);
        }

        // Applies to both branches and to the case where no amount is positive.
        promoAmount.setMaxLines(1);

        byIdWithClick(fragmentView, R.id.skz_btn_claimed_promo_done, (new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Signals that the user summary should refresh before the dialog closes.
                HomeActivity.emitRCTDeviceEvent("UpdateUserSummary");
                dismiss();
            }
        }));

        return fragmentView;
    }


}
