/*
 * Holds one promo code's details and lets it pass between Android components as a Parcelable or be
 * built from a React Native map. The Parcel path writes seven boxed fields in a fixed order, and
 * the private Parcel constructor reads them back in that same order, so the two must change
 * together. The map path fills six fields from snake_case keys and leaves uses null until setUses
 * is called.
 */
package com.lanravo.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.facebook.react.bridge.ReadableMap;
import com.google.gson.annotations.Expose;

public class PromoCode implements Parcelable {

    @Expose
    private String type;
    @Expose
    private Integer uses;
    @Expose
    private String code;
    @Expose
    private Double cashAmount;
    @Expose
    private Integer zAmount;
    @Expose
    private Boolean valid;
    @Expose
    private Boolean depositRequired;

    /**
     * Unboxes cashAmount, so it throws NullPointerException when the amount was never set.
     */
    public double getAmount() {
        return cashAmount;
    }
    public double getCashAmount() {
        return cashAmount;
    }
    public String getCode() {
        return code;
    }
    public String getType() {
        return type;
    }
    public Integer getUses() {
        return uses;
    }
    public int getZAmount() {
        return zAmount;
    }
    public boolean isDepositRequired() {
        return depositRequired;
    }
    public boolean isValid() {
        return valid;
    }

    /**
     * Compares the type without regard to case, so "percent" yields true; a null type yields false
     * rather than throwing.
     */
    public Boolean isPercent() {
        return "PERCENT".equalsIgnoreCase(getType());
    }

    public void setUses(int uses) {
        this.uses = uses;
    }

    // Parcelable Code

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * writeValue tags each boxed value with its type, which lets null Integer, Double and Boolean
     * fields round-trip through the Parcel.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type);
        dest.writeValue(uses);
        dest.writeString(code);
        dest.writeValue(cashAmount);
        dest.writeValue(zAmount);
        dest.writeValue(valid);
        dest.writeValue(depositRequired);
    }

    // Required Parcelable Field
    public static final Parcelable.Creator<PromoCode> CREATOR = new Parcelable.Creator<PromoCode>() {
        public PromoCode createFromParcel(Parcel in) {
            return new PromoCode(in);
        }

        public PromoCode[] newArray(int size) {
            return new PromoCode[size];
        }
    };

    private PromoCode(Parcel in) {
        this.type = in.readString();
        this.uses = (Integer) in.readValue(Integer.class.getClassLoader());
        this.code = in.readString();
        this.cashAmount = (Double) in.readValue(Double.class.getClassLoader());
        this.zAmount = (Integer) in.readValue(Integer.class.getClassLoader());
        this.valid = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.depositRequired = (Boolean) in.readValue(Boolean.class.getClassLoader());
    }

    public PromoCode() {}

    /**
     * A null map gives back null instead of an empty code.
     */
    public static PromoCode createFromReadableMap(ReadableMap promoCode) {
        if (promoCode == null) {
            return null;
        }
        return new PromoCode(promoCode);
    }

    /**
     * uses is not read from the map, so it stays null on codes built here.
     */
    private PromoCode(ReadableMap promoCode) {
        this.type = promoCode.getString("type");
        this.depositRequired = promoCode.getBoolean("deposit_required");
        this.code = promoCode.getString("code");
        this.cashAmount = promoCode.getDouble("cash_amount");
        this.zAmount = promoCode.getInt("z_amount");
        this.valid = promoCode.getBoolean("valid");
    }
}
