/*
 * Carries a user's public profile as parsed from JSON and exposes its fields through getters,
 * turning the stored joined-at text into a Date on request. The object can travel through a
 * Parcel, written and read field by field in one fixed order. The join date stays a string in
 * every form, so it is parsed again on each getJoinedDate call.
 */
package com.lanravo.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

import java.text.ParsePosition;
import java.util.Date;

/**
 * Public profile of a user (GET /v1/users/{id}/profile): name, avatar, join date, active shoutout
 * and trophy counts.
 */
public class UserProfile implements Parcelable {

    @Expose
    private String id;
    @Expose
    private String username;
    @Expose
    private String avatarUrl;
    @Expose
    private String joinedAt;
    @Expose
    private String shoutout;
    @Expose
    private int trophiesEarned;
    @Expose
    private int trophiesTotal;

    public UserProfile() {}

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getId() {
        return id;
    }

    /**
     * joined_at is read in the server's format (Match.PARSER, UTC). A missing or malformed date
     * gives null.
     */
    public Date getJoinedDate() {
        // parse with a ParsePosition returns null on failure instead of throwing, and any text
        // after a valid date is ignored.
        return joinedAt == null ? null : Match.PARSER.parse(joinedAt, new ParsePosition(0));
    }

    public String getShoutout() {
        return shoutout;
    }

    public int getTrophiesEarned() {
        return trophiesEarned;
    }

    public int getTrophiesTotal() {
        return trophiesTotal;
    }

    public String getUsername() {
        return username;
    }

    // Parcelable Code

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Write order must match the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The strings may be null; writeString stores null and readString gives it back.
        dest.writeString(id);
        dest.writeString(username);
        dest.writeString(avatarUrl);
        dest.writeString(joinedAt);
        dest.writeString(shoutout);
        dest.writeInt(trophiesEarned);
        dest.writeInt(trophiesTotal);
    }

    public static final Parcelable.Creator<UserProfile> CREATOR = new Parcelable.Creator<UserProfile>() {
        public UserProfile createFromParcel(Parcel in) {
            return new UserProfile(in);
        }

        public UserProfile[] newArray(int size) {
            return new UserProfile[size];
        }
    };

    /**
     * Reads the seven fields in exactly the order writeToParcel wrote them; a new field has to be
     * added in both places.
     */
    private UserProfile(Parcel in) {
        this.id = in.readString();
        this.username = in.readString();
        this.avatarUrl = in.readString();
        this.joinedAt = in.readString();
        this.shoutout = in.readString();
        this.trophiesEarned = in.readInt();
        this.trophiesTotal = in.readInt();
    }
}
