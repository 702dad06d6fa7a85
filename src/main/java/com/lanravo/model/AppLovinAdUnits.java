/*
 * Holds ad unit settings for one location. createFromMap turns a map of location to {type: unit}
 * maps into one AppLovinAdUnits per location, each holding a list of AdUnits pairs, and getValue
 * turns that list back into a type-to-unit map. Gson fills the @Expose fields in other paths. The
 * Parcelable pair writeToParcel and CREATOR carries location, keywords, SDK key and the unit list
 * between components in a fixed order.
 */
package com.lanravo.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppLovinAdUnits implements Parcelable {

    public AppLovinAdUnits() {
    }

    @Expose private String location;
    @Expose private String keywords;
    @Expose private String applovinSdkKey;
    /**
     * Starts as an empty list rather than null, so createFromParcel can read into it and the
     * private constructor can append to it.
     */
    @Expose private List<AdUnits> adUnits = new ArrayList<>();
    private Date startsAtDate;
    private Date endsAtDate;

    public List<AdUnits> getAdUnits() {
        return adUnits;
    }

    public String getApplovinSdkKey() {
        return applovinSdkKey;
    }

    public String getKey() {
        return "moPubAdInfo";
    }

    public String getKeywords() {
        return keywords;
    }

    public String getLocation() {
        return location;
    }

    /**
     * Builds a fresh map on each call; when two entries share a type the later one wins, so
     * [banner→a, banner→b] gives {banner=b}.
     */
    public HashMap<String, String> getValue() {
        final HashMap<String, String> value = new HashMap<>();
        for (AdUnits adUnits : adUnits) {
            value.put(adUnits.type, adUnits.unit);
        }
        return value;
    }

    /**
     * Returns null for a null map and an empty array for an empty one. Each key must be a String
     * and each value a map of String to String, otherwise a ClassCastException is thrown here or
     * in the private constructor. Array order follows the map's key iteration.
     */
    public static AppLovinAdUnits[] createFromMap(Map map){
        if(map == null) return null;

        List<AppLovinAdUnits> ret = new ArrayList<>();
        Object[] keys = map.keySet().toArray();
        for(Object key : keys){
            Map<String, String> adUnitsMap = (Map<String, String>) map.get(key);
            ret.add(new AppLovinAdUnits((String)key, adUnitsMap));
        }
        AppLovinAdUnits[] r = new AppLovinAdUnits[keys.length];
        ret.toArray(r);
        return r;
    }



    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.location);
        dest.writeString(this.keywords);
        dest.writeString(this.applovinSdkKey);
        dest.writeTypedList(this.adUnits);
    }

    public static final Parcelable.Creator<AppLovinAdUnits> CREATOR = new Parcelable.Creator<AppLovinAdUnits>() {
        @Override
        public AppLovinAdUnits createFromParcel(Parcel source) {
            AppLovinAdUnits appLovinAdUnits = new AppLovinAdUnits();
            appLovinAdUnits.location = source.readString();
            appLovinAdUnits.keywords = source.readString();
            appLovinAdUnits.applovinSdkKey = source.readString();
            source.readTypedList(appLovinAdUnits.adUnits, AdUnits.CREATOR);

            return appLovinAdUnits;
        }

        @Override
        public AppLovinAdUnits[] newArray(int size) {
            return new AppLovinAdUnits[size];
        }
    };

    /**
     * Sets only the location and the units, so keywords and applovinSdkKey stay null. unitList
     * must not be null, and each of its entries becomes one AdUnits with the key as type and the
     * value as unit.
     */
    private AppLovinAdUnits(String s, Map<String, String> unitList){
        this.location = s;

        Object[] arr = unitList.keySet().toArray();
        for(Object o : arr){
            String key = (String) o;
            String value = unitList.get(o);
            AdUnits adUnits = new AdUnits(key, value);
            this.adUnits.add(adUnits);
        }
    }

    public static class AdUnits implements Parcelable {

        public AdUnits() {
        }

        public AdUnits(String key, String value){
            this.type = key;
            this.unit = value;
        }

        @Expose private String type;
        @Expose private String unit;

        public String getType() {
            return type;
        }

        public String getUnit() {
            return unit;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.type);
            dest.writeString(this.unit);
        }

        public static final Parcelable.Creator<AdUnits> CREATOR = new Parcelable.Creator<AdUnits>() {
            @Override
            public AdUnits createFromParcel(Parcel source) {
                AdUnits units = new AdUnits();
                units.type = source.readString();
                units.unit = source.readString();
                return units;
            }

            @Override
            public AdUnits[] newArray(int size) {
                return new AdUnits[size];
            }
        };

    }
}
