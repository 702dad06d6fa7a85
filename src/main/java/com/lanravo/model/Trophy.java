package com.lanravo.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.lanravo.Lanravo;

/**
 * A trophy of a user (GET /v1/users/{id}/trophies). state is "AWARDED" until the user claims the
 * prize, then "CLAIMED". The same class is the PATCH body that claims it.
 */
public class Trophy implements Parcelable {

    private static final String CLAIMED = "CLAIMED";

    @Expose
    private String id;
    @Expose
    private String name;
    @Expose
    private String description;
    @Expose
    private String pictureUrl;
    @Expose
    private String state;
    @Expose
    private Prize prize;

    public Trophy() {}

    /**
     * Sets only the state, so the PATCH body is {"state": "CLAIMED"}.
     */
    public static Trophy createClaimTrophy() {
        Trophy trophy = new Trophy();
        trophy.state = CLAIMED;
        return trophy;
    }

    public String getDescription() {
        return description;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public Prize getPrize() {
        return prize;
    }

    public String getState() {
        return state;
    }

    /**
     * Case-insensitive; a null state gives false.
     */
    public boolean isClaimed() {
        return CLAIMED.equalsIgnoreCase(state);
    }

    /**
     * The trophy as JSON with the server's names, as JS receives it.
     */
    @Override
    public String toString() {
        return Lanravo.GSON.toJson(this);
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
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(pictureUrl);
        dest.writeString(state);
        dest.writeParcelable(prize, flags);
    }

    public static final Parcelable.Creator<Trophy> CREATOR = new Parcelable.Creator<Trophy>() {
        public Trophy createFromParcel(Parcel in) {
            return new Trophy(in);
        }

        public Trophy[] newArray(int size) {
            return new Trophy[size];
        }
    };

    private Trophy(Parcel in) {
        this.id = in.readString();
        this.name = in.readString();
        this.description = in.readString();
        this.pictureUrl = in.readString();
        this.state = in.readString();
        this.prize = in.readParcelable(Prize.class.getClassLoader());
    }

    /**
     * What claiming pays: type "Z", "cash" or "ticketz", and the amount.
     */
    public static class Prize implements Parcelable {
        @Expose
        private String type;
        @Expose
        private float amount;

        public float getAmount() {
            return amount;
        }

        public String getType() {
            return type;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(type);
            dest.writeFloat(amount);
        }

        public static final Parcelable.Creator<Prize> CREATOR = new Parcelable.Creator<Prize>() {
            public Prize createFromParcel(Parcel in) {
                Prize prize = new Prize();
                prize.type = in.readString();
                prize.amount = in.readFloat();
                return prize;
            }

            public Prize[] newArray(int size) {
                return new Prize[size];
            }
        };
    }
}
