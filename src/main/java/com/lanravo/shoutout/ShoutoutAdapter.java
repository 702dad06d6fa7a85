/*
 * Renders a list of AdapterItems in which each item reports its own view type; types 5 and 6
 * inflate the owned and for-sale row layouts, and any other type inflates the divider. Only
 * ShoutoutItems are bound, and the views each layout has decide what gets filled.
 */
package com.lanravo.shoutout;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanravo.R;
import com.lanravo.widget.AdapterItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The shoutout list: owned shoutouts (the active one marked), shoutouts for sale with their
 * price, and dividers between them. A tap on a shoutout row goes to the ShoutoutListener.
 * Row layouts: R.layout.skz_shoutout_item_owned (TextView skz_shoutout_taunt_text, View
 * skz_shoutout_active), R.layout.skz_shoutout_item (TextViews skz_shoutout_taunt_text and
 * skz_shoutout_price) and R.layout.skz_shoutout_divider.
 */
public class ShoutoutAdapter extends RecyclerView.Adapter<ShoutoutAdapter.ViewHolder> {

    /**
     * Saved-state key of the item list. Nothing writes it yet, so a restored list may be empty.
     */
    private static final String SAVED_ITEMS = ".shoutoutItems";

    /**
     * getItemViewType passes each item's getViewType through, so owned and for-sale items must
     * report 5 and 6; any other value, such as ShoutoutDividerItem's 7, gets the divider layout.
     */
    private static final int VIEW_TYPE_OWNED = 5;
    private static final int VIEW_TYPE_NOT_OWNED = 6;

    private final Activity mActivity;
    /**
     * Held as given, not copied; changes the caller makes to this list reach the screen only after
     * a RecyclerView notify call.
     */
    private final List<AdapterItem> mItems;
    private final ShoutoutListener mListener;

    public ShoutoutAdapter(Activity activity, List<AdapterItem> items, ShoutoutListener listener) {
        mActivity = activity;
        mItems = items;
        mListener = listener;
    }

    public ShoutoutAdapter(Activity activity, Bundle savedInstanceState, ShoutoutListener listener) {
        mActivity = activity;
        mListener = listener;
        // Without a saved state, or without a list under the key, the adapter starts empty.
        ArrayList<AdapterItem> saved = savedInstanceState != null ? savedInstanceState.<AdapterItem>getParcelableArrayList(SAVED_ITEMS) : null;
        mItems = saved != null ? saved : new ArrayList<AdapterItem>();
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        return mItems.get(position).getViewType();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AdapterItem item = mItems.get(position);
        // Divider items get no binding, so their rows stay as inflated.
        if (!(item instanceof ShoutoutItem)) {
            return;
        }

        final ShoutoutItem shoutoutItem = (ShoutoutItem) item;
        holder.text.setText(shoutoutItem.shoutout.getText());

        if (holder.active != null) {
            // A null isActive counts as not active; INVISIBLE rather than GONE keeps the marker's
            // space so rows line up.
            holder.active.setVisibility(Boolean.TRUE.equals(shoutoutItem.shoutout.isActive()) ? View.VISIBLE : View.INVISIBLE);
        }
        if (holder.price != null) {
            Integer price = shoutoutItem.shoutout.getPrice();
            // A null price shows an empty field rather than "null".
            holder.price.setText(price != null ? String.valueOf(price) : "");
        }

        // A new listener is set on every bind, replacing the one from the row's previous item, so
        // a recycled row reports the shoutout it now shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onShoutoutClicked(shoutoutItem.shoutout);
                }
            }
        });
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout;
        switch (viewType) {
            case VIEW_TYPE_OWNED:
                layout = R.layout.skz_shoutout_item_owned;
                break;
            case VIEW_TYPE_NOT_OWNED:
                layout = R.layout.skz_shoutout_item;
                break;
            default:
                layout = R.layout.skz_shoutout_divider;
                break;
        }
        // attachToRoot is false because RecyclerView adds the view itself, while parent still
        // supplies its layout params.
        View view = LayoutInflater.from(mActivity).inflate(layout, parent, false);
        return new ViewHolder(view);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Null in a divider row; active only in owned rows, price only in rows for sale.
         */
        final TextView text;
        final View active;
        final TextView price;

        /**
         * findViewById returns null for an id the layout lacks, which is how binding tells the row
         * kinds apart.
         */
        ViewHolder(View itemView) {
            super(itemView);
            text = itemView.findViewById(R.id.skz_shoutout_taunt_text);
            active = itemView.findViewById(R.id.skz_shoutout_active);
            price = itemView.findViewById(R.id.skz_shoutout_price);
        }
    }
}
