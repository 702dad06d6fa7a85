package com.lanravo.shoutout;

import android.os.Parcel;
import android.os.Parcelable;

import com.lanravo.widget.AdapterItem;

/**
 * The line between two shoutout rows. It has no data of its own.
 */
public class ShoutoutDividerItem implements AdapterItem {

    /**
     * Follows the shoutout row types (5 owned, 6 not owned).
     */
    public static final int VIEW_TYPE = 7;

    public ShoutoutDividerItem() {
    }

    @Override
    public int getViewType() {
        return VIEW_TYPE;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, int flags) {
    }

    public static final Parcelable.Creator<ShoutoutDividerItem> CREATOR = new Parcelable.Creator<ShoutoutDividerItem>() {
        @Override
        public ShoutoutDividerItem createFromParcel(final Parcel source) {
            return new ShoutoutDividerItem();
        }

        @Override
        public ShoutoutDividerItem[] newArray(final int size) {
            return new ShoutoutDividerItem[size];
        }
    };
}
