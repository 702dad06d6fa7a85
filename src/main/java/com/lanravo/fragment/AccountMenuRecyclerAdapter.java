/*
 * Fills a list of themed account-menu rows, each built from a pair of a string resource id for the
 * label and a drawable resource id for the icon. Badge counts are kept per label id, start at
 * zero, and change through updateBadgeCount, which rebinds every row. Binding applies the current
 * theme colours, fonts and backgrounds, shows a badge only for a positive count, and gives rows
 * with some labels fixed view ids. Bound holders are also recorded by position in itemViewHolders.
 */
package com.lanravo.fragment;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.util.Pair;
import androidx.recyclerview.widget.RecyclerView;

import com.lanravo.R;
import com.lanravo.util.AutoResizeTextView;
import com.lanravo.util.LanravoStyleManager;
import com.lanravo.util.themeStyleManager.ThemeStyleManager;
import com.lanravo.widget.FontTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AccountMenuRecyclerAdapter extends RecyclerView.Adapter<AccountMenuRecyclerAdapter.ViewHolder> {
    private List<Pair<Integer, Integer>> itemList;
    /**
     * Keyed by label id, so two rows with the same label share one count.
     */
    private Map<Integer, Integer> badgeCounts;
    private Context context;
    /**
     * Index matches adapter position; gaps hold null until that position is bound, and the first
     * holder bound at a position is kept even when a different holder is later bound there.
     */
    private final ArrayList<ViewHolder> itemViewHolders;

    public AccountMenuRecyclerAdapter(Context context, List<Pair<Integer, Integer>> itemList) {
        this.context = context;
        this.itemList = itemList;

        badgeCounts = new HashMap<>();
        for (Pair<Integer, Integer> pair : itemList) {
            badgeCounts.put(pair.first, 0);
        }
        itemViewHolders = new ArrayList<>();
    }

    private void setItemViewTheme(LinearLayout itemViewBackground, LinearLayout btnBackground, ImageView itemImage, FontTextView itemText, FrameLayout itemBadge, AutoResizeTextView itemBadgeText, int badgeNum) {
        int colorPrimary = ThemeStyleManager.getViewPrimaryColor();
        int alpha = ThemeStyleManager.getOpacityTertiary();
        // The primary colour at tertiary opacity is used for both gradient stops, so the row
        // background is one flat translucent colour with rounded corners.
        int primaryColorAlpha = LanravoStyleManager.applyOpacityToHexColor(colorPrimary, alpha);
        GradientDrawable gd = new GradientDrawable(

                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{primaryColorAlpha, primaryColorAlpha});
        gd.setCornerRadius(10f);
        itemViewBackground.setBackground(gd);

        GradientDrawable btnBackgroundGradient = ThemeStyleManager.getBtnGradientTwo();
        btnBackground.setBackground(btnBackgroundGradient);

        Typeface fontSecondary = ThemeStyleManager.getFontSecondary(context);

        itemText.setTypeface(fontSecondary);
        itemBadgeText.setTypeface(fontSecondary);

        int btnTextColorTwo = ThemeStyleManager.getBtnTextColorTwo();
        itemText.setTextColor(btnTextColorTwo);
        itemBadgeText.setTextColor(btnTextColorTwo);

        itemImage.setColorFilter(btnTextColorTwo);

        String skzBadgeDisplayed = String.valueOf(badgeNum);

        if (skzBadgeDisplayed.equals("null")) {
            skzBadgeDisplayed = "0";
        }

        // Counts above nine are shown as "9+": 12 gives "9+", while 7 stays "7".
        skzBadgeDisplayed = Integer.valueOf(skzBadgeDisplayed) > 9 ? "9+" : skzBadgeDisplayed;

        itemBadgeText.setText(skzBadgeDisplayed);

        // Hidden first because holders are reused; otherwise a row that once had a badge would
        // keep showing it when rebound with a count of zero.
        itemBadge.setVisibility(View.GONE);
        if (badgeNum > 0) {
            itemBadge.setVisibility(View.VISIBLE);

            // With a badge showing, the label's width is set to wrap its text.
            ViewGroup.LayoutParams params = itemText.getLayoutParams();
            params.width = LinearLayout.LayoutParams.WRAP_CONTENT;
            itemText.setLayoutParams(params);
        }
    }

    @Override
    public int getItemCount() {
        return itemList.size();
    }

    protected void updateBadgeCount(int itemTextId, int badgeNum) {
        badgeCounts.put(itemTextId, badgeNum);
        // notifyDataSetChanged rebinds all rows, not just the changed one; an id that is not in
        // itemList only adds a map entry that no row shows.
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Rows can be bound out of order (e.g. a list brought back scrolled down)
        while (itemViewHolders.size() < position) itemViewHolders.add(null);
        // After the padding, position is at most size: with size 2 and position 5, three nulls
        // bring size to 5 and the holder is appended at index 5.
        if (position == itemViewHolders.size()) {
            itemViewHolders.add(holder);
        } else if (itemViewHolders.get(position) == null) {
            itemViewHolders.set(position, holder);
        }

        Pair pair = itemList.get(position);

        LinearLayout itemViewBackground = holder.itemViewBackground;
        LinearLayout btnBackground = holder.btnBackground;
        ImageView itemImage = holder.itemImage;
        FontTextView itemText = holder.itemText;
        FrameLayout itemBadge = holder.itemBadge;
        AutoResizeTextView itemBadgeText = holder.itemBadgeText;

        // The count is unboxed to int, and the constructor set one for every label in the list it
        // was given.
        setItemViewTheme(itemViewBackground, btnBackground, itemImage, itemText, itemBadge, itemBadgeText, badgeCounts.get(pair.first));

        itemImage.setImageResource((Integer) pair.second);
        itemText.setText((Integer) pair.first);

        // Labels other than these five keep whatever view id the holder already has, which may be
        // one set here when the holder was bound to an earlier row.
        if ((Integer) pair.first == R.string.skz_help_reset_tutorial) {
            itemText.setId(R.id.RESET_TUTORIALS);
        } else if ((Integer) pair.first == R.string.skz_help_game_tutorial) {
            itemText.setId(R.id.VIEW_GAME_TUTORIAL);
        } else if ((Integer) pair.first == R.string.skz_help_faq) {
            itemText.setId(R.id.FAQS);
        } else if ((Integer) pair.first == R.string.skz_help_contact) {
            itemText.setId(R.id.CONTACT_US);
        } else if ((Integer) pair.first == R.string.skz_help_support_messages) {
            itemText.setId(R.id.SUPPORT_MESSAGES);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated without attaching, because RecyclerView adds the row to the parent itself.
        View view = LayoutInflater.from(context).inflate(R.layout.account_menu_listitem, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);

        return viewHolder;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final LinearLayout itemViewBackground;
        final LinearLayout btnBackground;
        final ImageView itemImage;
        final FontTextView itemText;
        final FrameLayout itemBadge;
        final AutoResizeTextView itemBadgeText;

        ViewHolder(View itemView) {
            super(itemView);

            // The row's root view is itself the outer LinearLayout that gets the translucent
            // background.
            itemViewBackground = (LinearLayout) itemView;
            btnBackground = (LinearLayout) itemView.findViewById(R.id.account_item_background_container);
            itemImage = (ImageView) itemView.findViewById(R.id.account_menu_button_image);
            itemText = (FontTextView) itemView.findViewById(R.id.account_menu_button_text);
            itemBadge = (FrameLayout) itemView.findViewById(R.id.account_menu_badge);
            itemBadgeText = (AutoResizeTextView) itemView.findViewById(R.id.account_menu_badge_text);
        }
    }
}
