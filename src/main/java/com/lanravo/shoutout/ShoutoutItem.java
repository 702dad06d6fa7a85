/*
 * Wraps one Shoutout as an adapter list item and makes it Parcelable. The item is written with
 * writeValue and rebuilt through CREATOR with Shoutout's class loader.
 */
package com.lanravo.shoutout;

import android.os.Parcel;
import android.os.Parcelable;

import com.lanravo.model.Shoutout;
import com.lanravo.widget.AdapterItem;

public class ShoutoutItem implements AdapterItem {
    public final Shoutout shoutout;

    public ShoutoutItem(final Shoutout shoutout) {
        this.shoutout = shoutout;
    }

    @Override
    public int getViewType() {
        // owned shoutouts use a separate view type
        return shoutout.isOwned() ? 5 : 6;
    }

    @Override
    public int describeContents() {
        // The parcel holds no file descriptors, so no content flags apply.
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, int flags) {
        // writeValue stores a type tag before the object, so the parcel constructor must read it
        // back with readValue.
        dest.writeValue(this.shoutout);
    }

    private ShoutoutItem(final Parcel in) {
        // Shoutout's class loader lets the Parcel find that class while unmarshalling.
        this.shoutout = (Shoutout) in.readValue(Shoutout.class.getClassLoader());
    }

    public static final Parcelable.Creator<ShoutoutItem> CREATOR = new Parcelable.Creator<ShoutoutItem>() {
        @Override
        public ShoutoutItem createFromParcel(final Parcel source) {
            return new ShoutoutItem(source);
        }

        @Override
        public ShoutoutItem[] newArray(final int size) {
            return new ShoutoutItem[size];
        }
    };
}
