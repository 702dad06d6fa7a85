/*
 * Describes a purchasable shoutout text with a price and owned and active flags, carried between
 * Android components as a Parcelable. writeToParcel and the private Parcel constructor handle the
 * five fields in the same order, so any field change must touch both. The two factory methods
 * build partial instances that carry only flags.
 */
package com.lanravo.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

public class Shoutout implements Parcelable {

    @Expose
    private String id;
    @Expose
    private String text;
    @Expose
    private Integer price;
    @Expose
    private Boolean owned;
    @Expose
    private Boolean active;

    public String getId() {
        return id;
    }
    public Integer getPrice() {
        return price;
    }
    public String getText() {
        return text;
    }
    public Boolean isActive() {
        return active;
    }
    /**
     * Returns the boxed flag, which stays null on instances from the empty constructor or
     * createActivateShoutOut.
     */
    public Boolean isOwned() {
        return owned;
    }

    // Parcelable Code

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(text);
        dest.writeValue(price);
        dest.writeValue(owned);
        dest.writeValue(active);
    }

    // Required Parcelable Field
    public static final Parcelable.Creator<Shoutout> CREATOR = new Parcelable.Creator<Shoutout>() {
        public Shoutout createFromParcel(Parcel in) {
            return new Shoutout(in);
        }

        public Shoutout[] newArray(int size) {
            return new Shoutout[size];
        }
    };

    private Shoutout(Parcel in) {
        this.id = in.readString();
        this.text = in.readString();
        this.price = (Integer) in.readValue(Integer.class.getClassLoader());
        this.owned = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.active = (Boolean) in.readValue(Boolean.class.getClassLoader());
    }

    // Empty Constructor

    public Shoutout() {}

    /**
     * Sets only active to true; id, text, price and owned stay null.
     */
    public static Shoutout createActivateShoutOut() {
        Shoutout shoutout = new Shoutout();
        shoutout.active = true;
        return shoutout;
    }

    /**
     * Sets owned and active to true while id, text and price stay null.
     */
    public static Shoutout createBuyShoutOut() {
        Shoutout shoutout = new Shoutout();
        shoutout.owned = true;
        shoutout.active = true;
        return shoutout;
    }
}
