package com.lanravo.trophies;

import android.app.Activity;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanravo.R;
import com.lanravo.model.Trophy;
import com.lanravo.util.NumberUtils;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Trophy rows: picture, name, description and prize. There are two kinds of list:
 * <ul>
 * <li>the user's own trophies, where an awarded trophy shows the gift image and a tap on a row is
 * reported to the OnTrophyClickListener (which claims awarded ones);</li>
 * <li>another user's trophies, read-only, where the trophies the viewer has earned as well are
 * shown in full and the others dimmed.</li>
 * </ul>
 * Row layout R.layout.skz_trophy_item: root skz_trophy_item_root; skz_trophy_item_left holding
 * the ImageViews skz_trophy_image and skz_trophy_gift_image; TextViews skz_trophy_name,
 * skz_trophy_description and skz_trophy_prize. The trophy tutorial measures the first row's
 * skz_trophy_item_root, skz_trophy_item_left and skz_trophy_gift_image.
 */
public class TrophyAdapter extends RecyclerView.Adapter<TrophyAdapter.ViewHolder> {

    /**
     * The key TrophyHomeFragment saves its trophies under.
     */
    private static final String SAVED_TROPHIES = ".userTrophies";

    private static final String STATE_AWARDED = "AWARDED";
    private static final String STATE_CLAIMED = "CLAIMED";

    /**
     * Alpha of rows that are not (or not yet) the viewer's.
     */
    private static final float DIMMED_ALPHA = 0.5f;

    private final Activity mActivity;
    private final Trophy[] mTrophies;
    private final OnTrophyClickListener mListener;
    /**
     * Positions the viewer has earned too; null for the user's own list.
     */
    private final List<Integer> mIndexesOfMyEarned;

    /**
     * Another user's trophies, with the positions of those the viewer has earned as well.
     */
    public TrophyAdapter(Activity activity, Trophy[] otherUserTrophies, int[] indexesOfMyEarned) {
        mActivity = activity;
        mTrophies = otherUserTrophies != null ? otherUserTrophies : new Trophy[0];
        mListener = null;
        mIndexesOfMyEarned = new ArrayList<>();
        if (indexesOfMyEarned != null) {
            for (int index : indexesOfMyEarned) {
                mIndexesOfMyEarned.add(index);
            }
        }
    }

    /**
     * The user's own trophies.
     */
    public TrophyAdapter(Activity activity, Trophy[] trophies, OnTrophyClickListener listener) {
        mActivity = activity;
        mTrophies = trophies != null ? trophies : new Trophy[0];
        mListener = listener;
        mIndexesOfMyEarned = null;
    }

    /**
     * The user's own trophies restored from TrophyHomeFragment's saved state. After re-creation
     * the Upcoming tab is the selected one, so claimed trophies are left out.
     */
    public TrophyAdapter(Activity activity, Bundle savedInstanceState, OnTrophyClickListener listener) {
        mActivity = activity;
        mListener = listener;
        mIndexesOfMyEarned = null;

        List<Trophy> upcoming = new ArrayList<>();
        Parcelable[] saved = savedInstanceState != null ? savedInstanceState.getParcelableArray(SAVED_TROPHIES) : null;
        if (saved != null) {
            // A restored array is a Parcelable[], not a Trophy[], so the entries are cast one by
            // one.
            for (Parcelable parcelable : saved) {
                Trophy trophy = (Trophy) parcelable;
                if (!STATE_CLAIMED.equalsIgnoreCase(trophy.getState())) {
                    upcoming.add(trophy);
                }
            }
        }
        mTrophies = upcoming.toArray(new Trophy[0]);
    }

    @Override
    public int getItemCount() {
        return mTrophies.length;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Trophy trophy = mTrophies[position];

        holder.name.setText(trophy.getName());
        holder.description.setText(trophy.getDescription());
        holder.prize.setText(formatPrize(trophy.getPrize()));

        if (TextUtils.isEmpty(trophy.getPictureUrl())) {
            Picasso.get().cancelRequest(holder.image);
            holder.image.setImageDrawable(null);
        } else {
            Picasso.get().load(trophy.getPictureUrl()).fit().centerInside().into(holder.image);
        }

        if (mIndexesOfMyEarned != null) {
            // Another user's list: only the viewer's own earned trophies are shown in full.
            holder.giftImage.setVisibility(View.GONE);
            holder.root.setAlpha(mIndexesOfMyEarned.contains(position) ? 1f : DIMMED_ALPHA);
            holder.root.setOnClickListener(null);
            holder.root.setClickable(false);
        } else {
            // Own list: awarded trophies wait to be claimed, claimed ones are done, the rest are
            // still to be earned.
            boolean awarded = STATE_AWARDED.equalsIgnoreCase(trophy.getState());
            boolean claimed = STATE_CLAIMED.equalsIgnoreCase(trophy.getState());
            holder.giftImage.setVisibility(awarded ? View.VISIBLE : View.GONE);
            holder.root.setAlpha(awarded || claimed ? 1f : DIMMED_ALPHA);
            holder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onTrophyClaim(trophy);
                    }
                }
            });
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mActivity).inflate(R.layout.skz_trophy_item, parent, false);
        return new ViewHolder(view);
    }

    /**
     * Formatted as in the claimed-trophy dialog: ticketz shortened (1.5K), cash with a dollar
     * sign, whole amounts without decimals (5, not 5.00).
     */
    private static String formatPrize(Trophy.Prize prize) {
        if (prize == null || prize.getType() == null) {
            return "";
        }
        if (prize.getType().equalsIgnoreCase("ticketz")) {
            return NumberUtils.formatTicketz(prize.getAmount());
        }

        float amount = prize.getAmount();
        String formatted = amount == Math.ceil(amount)
                ? String.valueOf((int) amount)
                : new DecimalFormat("0.00").format(amount);
        return prize.getType().equalsIgnoreCase("cash")
                ? String.format(Locale.getDefault(), "$%s", formatted)
                : formatted;
    }

    public interface OnTrophyClickListener {
        void onTrophyClaim(Trophy trophy);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final View root;
        final ImageView image;
        final ImageView giftImage;
        final TextView name;
        final TextView description;
        final TextView prize;

        ViewHolder(View itemView) {
            super(itemView);
            root = itemView.findViewById(R.id.skz_trophy_item_root);
            image = itemView.findViewById(R.id.skz_trophy_image);
            giftImage = itemView.findViewById(R.id.skz_trophy_gift_image);
            name = itemView.findViewById(R.id.skz_trophy_name);
            description = itemView.findViewById(R.id.skz_trophy_description);
            prize = itemView.findViewById(R.id.skz_trophy_prize);
        }
    }
}
