/*
 * Holds a tournament record built either by Gson from server JSON or from a React Native
 * ReadableMap through createFromReadableMap, which maps each snake_case key to a field and uses a
 * default when the key is missing or null. Nested arrays become lists of CustomPrize and Prize,
 * and live_event becomes a LiveEvent or null. Rule turns a rule value of any JS type into text and
 * can pass through a Parcel. After construction, only the syncCompleted flag changes here.
 */
package com.lanravo.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableType;
import com.google.gson.annotations.Expose;
import com.lanravo.util.ReadableMapUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A tournament template: entry fees, cash or Z, sync mode, prizes and the live event a match code
 * was entered for. The server sends it as JSON (GET /v1/tournaments/{id}, tournament categories)
 * and JS sends the same record as a map with the same keys.
 */
public class Tournament {

    /**
     * Each key constant must match the name JS uses in the map; if one is renamed on either side,
     * hasKey fails and that field silently takes its default.
     */
    private static final String ID = "id";
    private static final String NAME = "name";
    private static final String Z_FEE = "z_fee";
    private static final String CASH_FEE = "cash_fee";
    private static final String IS_CASH = "is_cash";
    private static final String IS_SYNCHRONOUS = "is_synchronous";
    private static final String TUTORIAL_IMAGE_URL = "tutorial_image_url";
    private static final String MAX_PLAYERS = "max_players";
    private static final String CUSTOM_PRIZES = "custom_prizes";
    private static final String PRIZES = "prizes";
    private static final String LIVE_EVENT = "live_event";

    @Expose
    private String id;
    @Expose
    private String name;
    @Expose
    private int zFee;
    @Expose
    private double cashFee;
    @Expose
    private boolean isCash;
    @Expose
    private boolean isSynchronous;
    @Expose
    private String tutorialImageUrl;
    @Expose
    private int maxPlayers;
    @Expose
    private List<CustomPrize> customPrizes;
    @Expose
    private List<Prize> prizes;
    @Expose
    private LiveEvent liveEvent;

    /**
     * Set on the current tournament once its sync match has completed; never sent by the server.
     */
    private boolean syncCompleted;

    /**
     * Absent or JSON-null keys fall back to "", null, false, 0 or an empty list.
     */
    protected Tournament(ReadableMap p) {
        // The id goes through ReadableMapUtils.getLongString with "" as its fallback, while the
        // other strings are read with getString directly.
        this.id = ReadableMapUtils.getLongString(p, ID, "");
        this.name = p.hasKey(NAME) && !p.isNull(NAME) ? p.getString(NAME) : "";
        this.zFee = p.hasKey(Z_FEE) && !p.isNull(Z_FEE) ? p.getInt(Z_FEE) : 0;
        // Fees are read with getDouble, so a cash fee such as 1.5 keeps its fraction, while zFee
        // and maxPlayers come from getInt as whole numbers.
        this.cashFee = p.hasKey(CASH_FEE) && !p.isNull(CASH_FEE) ? p.getDouble(CASH_FEE) : 0;
        // The boolean flags rely on short-circuit &&, so getBoolean is called only after the key
        // is known to exist and to be non-null.
        this.isCash = p.hasKey(IS_CASH) && !p.isNull(IS_CASH) && p.getBoolean(IS_CASH);
        this.isSynchronous = p.hasKey(IS_SYNCHRONOUS) && !p.isNull(IS_SYNCHRONOUS) && p.getBoolean(IS_SYNCHRONOUS);
        this.tutorialImageUrl = p.hasKey(TUTORIAL_IMAGE_URL) && !p.isNull(TUTORIAL_IMAGE_URL) ? p.getString(TUTORIAL_IMAGE_URL) : null;
        this.maxPlayers = p.hasKey(MAX_PLAYERS) && !p.isNull(MAX_PLAYERS) ? p.getInt(MAX_PLAYERS) : 0;
        // Both prize lists are created before they are filled, so they are non-null even when the
        // key is missing; this empty-list fallback exists only in the map constructor.
        this.customPrizes = new ArrayList<CustomPrize>();
        if (p.hasKey(CUSTOM_PRIZES) && !p.isNull(CUSTOM_PRIZES)) {
            ReadableArray array = p.getArray(CUSTOM_PRIZES);
            // Each element must itself be a map. List order follows the array, and a prize's place
            // comes from its position field, not its index.
            for (int i = 0; i < array.size(); i++) {
                this.customPrizes.add(new CustomPrize(array.getMap(i)));
            }
        }
        this.prizes = new ArrayList<Prize>();
        if (p.hasKey(PRIZES) && !p.isNull(PRIZES)) {
            ReadableArray array = p.getArray(PRIZES);
            for (int i = 0; i < array.size(); i++) {
                this.prizes.add(new Prize(array.getMap(i)));
            }
        }
        // A present live_event map always yields a LiveEvent, even when it lacks
        // match_code_entered; that getter then returns null.
        this.liveEvent = p.hasKey(LIVE_EVENT) && !p.isNull(LIVE_EVENT) ? new LiveEvent(p.getMap(LIVE_EVENT)) : null;
    }

    /**
     * A null map gives null.
     */
    public static Tournament createFromReadableMap(ReadableMap p) {
        // The constructor is protected, so outside the package and subclasses this is the way to
        // build a Tournament from a map.
        return (p != null) ? (new Tournament(p)) : null;
    }

    public double getCashFee() {
        return this.cashFee;
    }

    public List<CustomPrize> getCustomPrizes() {
        return this.customPrizes;
    }

    public String getId() {
        return this.id;
    }

    /**
     * Null when the tournament is not a live event.
     */
    public LiveEvent getLiveEvent() {
        return this.liveEvent;
    }

    public int getMaxPlayers() {
        return this.maxPlayers;
    }

    public String getName() {
        return this.name;
    }

    public List<Prize> getPrizes() {
        return this.prizes;
    }

    public String getTutorialImageUrl() {
        return this.tutorialImageUrl;
    }

    public int getZFee() {
        return this.zFee;
    }

    public boolean isCash() {
        return this.isCash;
    }

    public boolean isSyncCompleted() {
        return this.syncCompleted;
    }

    public boolean isSynchronous() {
        return this.isSynchronous;
    }

    /**
     * syncCompleted only moves from false to true; nothing in this class clears it.
     */
    public void setSyncCompleted() {
        this.syncCompleted = true;
    }

    /**
     * A rule of the game mode as a name/value pair. Numeric and boolean values from JS are kept as
     * their text.
     */
    public static class Rule implements Parcelable {
        private static final String NAME = "name";
        private static final String VALUE = "value";

        @Expose
        private String name;
        @Expose
        private String value;

        protected Rule(ReadableMap r) {
            this.name = r.hasKey(NAME) && !r.isNull(NAME) ? r.getString(NAME) : "";
            // The value is normalised to a String whatever its JS type, so getValue needs no type
            // check; an absent or null value gives "".
            if (!r.hasKey(VALUE) || r.isNull(VALUE)) {
                this.value = "";
            } else if (r.getType(VALUE) == ReadableType.Number) {
                double number = r.getDouble(VALUE);
                // Whole numbers drop the trailing .0 that a JS number carries as a double: 3.0
                // passes the rint test and becomes "3" through the long cast, while 2.5 fails it
                // and stays "2.5".
                this.value = number == Math.rint(number) ? String.valueOf((long) number) : String.valueOf(number);
            } else if (r.getType(VALUE) == ReadableType.Boolean) {
                // Booleans become "true" or "false".
                this.value = String.valueOf(r.getBoolean(VALUE));
            } else {
                this.value = r.getString(VALUE);
            }
        }

        /**
         * One rule per array element, in array order.
         */
        public static List<Rule> createFromReadableArray(ReadableArray a) {
            // a must be non-null; an empty array gives an empty list.
            List<Rule> rules = new ArrayList<Rule>();
            for (int i = 0; i < a.size(); i++) {
                rules.add(new Rule(a.getMap(i)));
            }
            return rules;
        }

        public String getName() {
            return this.name;
        }

        public String getValue() {
            return this.value;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Written as name then value; the Parcel constructor must read in the same order or
            // the two fields swap.
            dest.writeString(this.name);
            dest.writeString(this.value);
        }

        protected Rule(Parcel in) {
            this.name = in.readString();
            this.value = in.readString();
        }

        /**
         * Parcel uses CREATOR to rebuild Rule objects, and newArray to rebuild them inside arrays.
         */
        public static final Creator<Rule> CREATOR = new Creator<Rule>() {
            @Override
            public Rule createFromParcel(Parcel source) {
                return new Rule(source);
            }

            @Override
            public Rule[] newArray(int size) {
                return new Rule[size];
            }
        };
    }

    /**
     * A non-cash prize for a finishing position, e.g. position 1 "Gift card".
     */
    public static class CustomPrize {
        private static final String POSITION = "position";
        private static final String NAME = "name";

        @Expose
        private int position;
        @Expose
        private String name;

        protected CustomPrize(ReadableMap c) {
            // A missing position gives 0 and a missing name gives "".
            this.position = c.hasKey(POSITION) && !c.isNull(POSITION) ? c.getInt(POSITION) : 0;
            this.name = c.hasKey(NAME) && !c.isNull(NAME) ? c.getString(NAME) : "";
        }

        public String getName() {
            return this.name;
        }

        public int getPosition() {
            return this.position;
        }
    }

    /**
     * The cash prize for a finishing position.
     */
    public static class Prize {
        private static final String POSITION = "position";
        private static final String CASH_PRIZE = "cash_prize";

        @Expose
        private int position;
        @Expose
        private double cashPrize;

        protected Prize(ReadableMap c) {
            this.position = c.hasKey(POSITION) && !c.isNull(POSITION) ? c.getInt(POSITION) : 0;
            // cash_prize is read as a double, so 25.5 stays 25.5; if absent it is 0.
            this.cashPrize = c.hasKey(CASH_PRIZE) && !c.isNull(CASH_PRIZE) ? c.getDouble(CASH_PRIZE) : 0;
        }

        public double getCashPrize() {
            return this.cashPrize;
        }

        public int getPosition() {
            return this.position;
        }
    }

    /**
     * The live event of an unlimited-entry tournament, with the match code the user entered for
     * it (sent as match_code when joining).
     */
    public static class LiveEvent {
        private static final String MATCH_CODE_ENTERED = "match_code_entered";

        /**
         * The field keeps the snake_case name of the JSON key.
         */
        @Expose
        private String match_code_entered;

        protected LiveEvent(ReadableMap l) {
            // Unlike the outer strings, a missing code falls back to null, not "".
            this.match_code_entered = l.hasKey(MATCH_CODE_ENTERED) && !l.isNull(MATCH_CODE_ENTERED) ? l.getString(MATCH_CODE_ENTERED) : null;
        }

        public String getMatch_code_entered() {
            return this.match_code_entered;
        }
    }
}
