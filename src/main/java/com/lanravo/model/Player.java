/*
 * Models one match player that can be built from a React Native ReadableMap, sent through a
 * Parcel, and stored as a Model with id as its unique column. The map constructor reads the two
 * ids through ReadableMapUtils.getLongString, and each string field only when its key is present
 * and non-null. createFromReadableArray converts each element through createFromReadableMap.
 * writeToParcel and the Parcel constructor move the five strings in one fixed order, and CREATOR
 * is how Android rebuilds the object from a Parcel.
 */
package com.lanravo.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.google.gson.annotations.Expose;
import com.lanravo.util.ReadableMapUtils;

import io.vokal.soong.Model;
import io.vokal.soong.annotation.Unique;

import java.util.ArrayList;
import java.util.List;

/**
 * One player of a match. id is the match-player id (the {player} of the score paths); userId is
 * the user behind it.
 */
@Unique(columns = "id")
public class Player extends Model implements Parcelable {

    /**
     * Keys read from the JS map; they are snake_case, unlike the field names.
     */
    private static final String ID = "id";
    private static final String USER_ID = "user_id";
    private static final String NAME = "name";
    private static final String AVATAR_URL = "avatar_url";
    private static final String FLAG_URL = "flag_url";

    @Expose
    @Unique
    private String id;
    @Expose
    private String userId;
    @Expose
    private String name;
    @Expose
    private String avatarUrl;
    @Expose
    private String flagUrl;

    /**
     * Leaves all five fields null.
     */
    public Player() {}

    /**
     * Absent or JSON-null keys fall back to "" for the ids and null for the rest. Numeric ids are
     * truncated to long, as in Match.
     */
    protected Player(ReadableMap p) {
        this.id = ReadableMapUtils.getLongString(p, ID, "");
        this.userId = ReadableMapUtils.getLongString(p, USER_ID, "");
        this.name = p.hasKey(NAME) && !p.isNull(NAME) ? p.getString(NAME) : null;
        this.avatarUrl = p.hasKey(AVATAR_URL) && !p.isNull(AVATAR_URL) ? p.getString(AVATAR_URL) : null;
        this.flagUrl = p.hasKey(FLAG_URL) && !p.isNull(FLAG_URL) ? p.getString(FLAG_URL) : null;
    }

    public static Player createFromReadableMap(ReadableMap p) {
        // A null map gives a null player rather than an empty one.
        return (p != null) ? (new Player(p)) : null;
    }

    /**
     * One player per array element, in array order.
     */
    public static List<Player> createFromReadableArray(ReadableArray a) {
        // A null array throws here; an element whose map reads as null becomes a null entry, so
        // the list keeps the array's length.
        List<Player> players = new ArrayList<Player>();
        for (int i = 0; i < a.size(); i++) {
            players.add(createFromReadableMap(a.getMap(i)));
        }
        return players;
    }

    public String getAvatarUrl() {
        return this.avatarUrl;
    }

    public String getFlagUrl() {
        return this.flagUrl;
    }

    public String getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public String getUserId() {
        return this.userId;
    }

    @Override
    public int describeContents() {
        // Nothing special such as a file descriptor is written, so 0.
        return 0;
    }

    /**
     * The field order here must match Player(Parcel) exactly.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.userId);
        dest.writeString(this.name);
        dest.writeString(this.avatarUrl);
        dest.writeString(this.flagUrl);
    }

    /**
     * Parcelable requires this static field by this name; Android uses it to rebuild single
     * players and arrays of them.
     */
    public static final Creator<Player> CREATOR = new Creator<Player>() {
        @Override
        public Player createFromParcel(Parcel source) {
            return new Player(source);
        }

        @Override
        public Player[] newArray(int size) {
            return new Player[size];
        }
    };

    protected Player(Parcel in) {
        // Reads in the order writeToParcel writes: id, userId, name, avatarUrl, flagUrl. Because
        // all five are strings, any other order would swap values without an error.
        this.id = in.readString();
        this.userId = in.readString();
        this.name = in.readString();
        this.avatarUrl = in.readString();
        this.flagUrl = in.readString();
    }
}
