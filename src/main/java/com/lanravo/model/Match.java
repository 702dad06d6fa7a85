/*
 * Models one match, built either from a React Native ReadableMap through createFromReadableMap or
 * from a Parcel through CREATOR, and written back with writeToParcel. The map constructor replaces
 * absent or null keys with defaults, while the parcel path carries only a subset of the fields.
 * Timestamps stay as strings until getStartedAt or getFinishedAt parses and caches them with the
 * shared PARSER. Sync mode, bracket round and seed conversion are derived on demand from the
 * stored fields.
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

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Marks id as the unique column for the soong Model this class extends.
 */
@Unique(columns = "id")
public class Match extends Model implements Parcelable {

    private static final String ID = "id";
    private static final String NAME = "name";
    private static final String CAN_CHALLENGE_REMATCH = "can_challenge_rematch";
    private static final String IS_REMATCH = "is_rematch";
    private static final String STARTED_AT = "started_at";
    private static final String FINISHED_AT = "finished_at";
    private static final String TOURNAMENT_ID = "tournament_id";
    private static final String SHARE = "share";
    private static final String REPLAY_URL = "replay_url";
    private static final String RANDOM_NUMBER_SEED = "random_number_seed";
    private static final String RANDOM_NUMBER_STRATEGY = "random_number_strategy";
    private static final String RANDOM_NUMBER_SEEDS = "random_number_seeds";
    private static final String NUM_PLAYERS = "num_players";
    private static final String PLAYERS = "players";
    private static final String RULES = "rules";
    private static final String CATEGORY = "category";
    private static final String CONNECT_TOKEN = "connect_token";
    private static final String CUSTOM_SERVER_CONNECITON = "custom_server_connection";
    private static final String TYPE = "type";
    private static final String RECORD_REPLAY = "record_replay";
    private static final String MATCHMAKER_MATCH_ID = "matchmaker_match_id";
    private static final String BRACKET = "bracket";
    private static final String TIE_BREAKER = "tie_breaker";
    private static final String NEW_PAYING_USER = "new_paying_user";
    private static final String COMPLETED = "COMPLETED";
    private static final String PENDING = "PENDING";
    private static final String MERSENNE = "MERSENNE";

    public static final SimpleDateFormat PARSER;

    static {
        // Reads UTC timestamps with a literal T and a trailing Z; being static, one instance is
        // shared by every match.
        PARSER = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        PARSER.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    @Expose
    private boolean isBracket;
    /**
     * Parsed caches for startedAt and finishedAt, filled on first use by the matching getter.
     */
    private Date startedAtDate;
    private Date finishedAtDate;
    @Expose
    @Unique
    private String id;
    @Expose
    private String name;
    @Expose
    private boolean canChallengeRematch;
    @Expose
    private boolean isRematch;
    @Expose
    private String startedAt;
    @Expose
    private String finishedAt;
    @Expose
    private long tournamentId;
    @Expose
    private String replayUrl;
    @Expose
    private long randomNumberSeed;
    @Expose
    private String randomNumberStrategy;
    @Expose
    private long[] randomNumberSeeds;
    @Expose
    private int numPlayers;
    @Expose
    private List<Player> players;
    @Expose
    private List<Tournament.Rule> rules;
    @Expose
    private String category;
    @Expose
    private String type;
    @Expose
    private String connectToken;
    @Expose
    private String matchmakerMatchId;
    @Expose
    private boolean tie_breaker;

    @Expose
    private boolean recordReplay;

    @Expose
    private SyncConnectionInfo connectionInfo;
    @Expose
    private boolean isSynchronous;

    /**
     * Null for non-bracket matches; isBracket() and getBracketRound test this field, not the
     * isBracket field above.
     */
    private Bracket bracket;

    private boolean isNewPayingUser;

    private boolean seen;

    private double log2(double d) {
        return Math.log(d) / Math.log(2);
    }

    /**
     * Combines the two values below as log2(dPower) minus floor(log2(dDist_from_end)). For
     * position 5, dPower is 4 and the distance is 3, giving 2 − 1 = 1. Position 4 gives 0 and
     * position 7 gives 2. Non-bracket matches return 0, and a position of 0 yields NaN.
     */
    public Double getBracketRound() {

        if (!this.isBracket()) {
            return new Double(0);
        }

        // Largest power of 2 that is not higher than the position field
        double dPower = Math.pow(2, Math.floor(this.log2(this.bracket.position)));
        // Distance to the bottom-most match at this bracket round
        double dDist_from_end = dPower - (this.bracket.position - dPower);

        return this.log2(dPower) - Math.floor(this.log2(dDist_from_end));
    }

    public boolean canChallengeRematch() {
        return canChallengeRematch;
    }

    /**
     * Each key that is absent or JSON null falls back to "" for strings, false for flags, 0 for
     * numbers and an empty list for players and rules. randomNumberSeeds, connectionInfo and
     * bracket are the exceptions and stay null.
     */
    protected Match(ReadableMap p) {
        this.startedAtDate = null;
        this.finishedAtDate = null;
        this.id = ReadableMapUtils.getLongString(p, ID, "");
        this.name = p.hasKey(NAME) && !p.isNull(NAME) ? p.getString(NAME) : "";
        this.startedAt = p.hasKey(STARTED_AT) && !p.isNull(STARTED_AT) ? p.getString(STARTED_AT) : "";
        this.finishedAt = p.hasKey(FINISHED_AT) && !p.isNull(FINISHED_AT) ? p.getString(FINISHED_AT) : "";
        this.category = p.hasKey(CATEGORY) && !p.isNull(CATEGORY) ? p.getString(CATEGORY) : "";
        this.type = p.hasKey(TYPE) && !p.isNull(TYPE) ? p.getString(TYPE) : "";
        this.canChallengeRematch = p.hasKey(CAN_CHALLENGE_REMATCH) && !p.isNull(CAN_CHALLENGE_REMATCH) && p.getBoolean(CAN_CHALLENGE_REMATCH);
        this.isRematch = p.hasKey(IS_REMATCH) && !p.isNull(IS_REMATCH) && p.getBoolean(IS_REMATCH);
        ReadableMap share = p.hasKey(SHARE) && !p.isNull(SHARE) ? p.getMap(SHARE) : null;
        this.replayUrl = (share != null && share.hasKey(REPLAY_URL) && !share.isNull(REPLAY_URL)) ? share.getString(REPLAY_URL) : "";
        // Numbers from the bridge arrive as doubles, so the seed is read with getDouble and
        // truncated toward zero by the long cast.
        this.randomNumberSeed = p.hasKey(RANDOM_NUMBER_SEED) && !p.isNull(RANDOM_NUMBER_SEED) ? (long) p.getDouble(RANDOM_NUMBER_SEED) : 0;
        this.randomNumberStrategy = p.hasKey(RANDOM_NUMBER_STRATEGY) && !p.isNull(RANDOM_NUMBER_STRATEGY) ? p.getString(RANDOM_NUMBER_STRATEGY) : "";
        this.numPlayers = p.hasKey(NUM_PLAYERS) && !p.isNull(NUM_PLAYERS) ? p.getInt(NUM_PLAYERS) : 0;
        this.players = p.hasKey(PLAYERS) && !p.isNull(PLAYERS) ? Player.createFromReadableArray(p.getArray(PLAYERS)) : new ArrayList<Player>();
        this.rules = p.hasKey(RULES) && !p.isNull(RULES) ? Tournament.Rule.createFromReadableArray(p.getArray(RULES)) : new ArrayList<Tournament.Rule>();
        this.recordReplay = p.hasKey(RECORD_REPLAY) && !p.isNull(RECORD_REPLAY) && p.getBoolean(RECORD_REPLAY);
        this.connectToken = p.hasKey(CONNECT_TOKEN) && !p.isNull(CONNECT_TOKEN) ? p.getString(CONNECT_TOKEN) : "";
        this.connectionInfo = p.hasKey(CUSTOM_SERVER_CONNECITON) && !p.isNull(CUSTOM_SERVER_CONNECITON) ? new SyncConnectionInfo(p.getMap(CUSTOM_SERVER_CONNECITON)) : null;
        // Synchronous means either a connect token or a custom-server block was sent.
        // isCustomServerSync and isLanravoServerSync split on whether connectionInfo exists.
        this.isSynchronous = this.connectToken.length() != 0 || this.connectionInfo != null;
        this.tie_breaker = p.hasKey(TIE_BREAKER) && !p.isNull(TIE_BREAKER) && p.getBoolean(TIE_BREAKER);
        try {
            this.tournamentId = p.hasKey(TOURNAMENT_ID) && !p.isNull(TOURNAMENT_ID) ? (long) p.getDouble(TOURNAMENT_ID) : 0;
        } catch (Exception e) {
            // an unreadable tournament id leaves the default
        }
        this.matchmakerMatchId = ReadableMapUtils.getLongString(p, MATCHMAKER_MATCH_ID, "");

        // Without this key randomNumberSeeds stays null and getRandomNumberSeeds returns null.
        if (p.hasKey(RANDOM_NUMBER_SEEDS) && !p.isNull(RANDOM_NUMBER_SEEDS)) {
            assignRandomNumberSeeds(p.getArray(RANDOM_NUMBER_SEEDS));
        }

        this.bracket = p.hasKey(BRACKET) && !p.isNull(BRACKET) ? Bracket.createFromReadableMap(p.getMap(BRACKET)) : null;
        this.isNewPayingUser = p.hasKey(NEW_PAYING_USER) && !p.isNull(NEW_PAYING_USER) && p.getBoolean(NEW_PAYING_USER);
    }

    /**
     * Replaces any earlier array with one the same length as seedsArray, truncating each double to
     * long. An empty array gives a zero-length array, not null.
     */
    private void assignRandomNumberSeeds(ReadableArray seedsArray) {
        randomNumberSeeds = new long[seedsArray.size()];
        for (int i = 0; i < seedsArray.size(); i++) {
            randomNumberSeeds[i] = (long) seedsArray.getDouble(i);
        }
    }

    public static Match createFromReadableMap(ReadableMap p) {
        return (p != null) ? (new Match(p)) : null;
    }

    /**
     * Creates the list first when it is null, which happens after setPlayers(null) or after
     * reading a parcel written with no players.
     */
    public void addPlayer(Player p) {
        if (this.players == null) this.players = new ArrayList<Player>();
        this.players.add(p);
    }

    public String getCategory() {
        return this.category;
    }

    public String getConnectToken() {
        return this.connectToken;
    }

    public SyncConnectionInfo getConnectionInfo() {
        return this.connectionInfo;
    }


    /**
     * Parses on the first call and caches the result. A string the pattern cannot read, such as
     * the empty default, gives null without throwing. Because null is not cached, the parse is
     * retried on every call.
     */
    public Date getFinishedAt() {
        if (this.finishedAtDate == null && this.finishedAt != null) {
            this.finishedAtDate = PARSER.parse(this.finishedAt, new ParsePosition(0));
        }

        return this.finishedAtDate;
    }

    public String getId() {
        return this.id;
    }

    public String getMatchmakerMatchId() {
        return this.matchmakerMatchId;
    }

    public String getName() {
        return this.name;
    }

    public int getNumPlayers() {
        return numPlayers;
    }

    /**
     * Returns the first player whose user id equals user.getId(), or null for a null user or no
     * match. It relies on getPlayers() not being null.
     */
    public Player getPlayerByUser(User user) {
        if (user == null) {
            return null;
        }

        for (Player player : this.getPlayers()) {
            if (player.getUserId().equals(user.getId())) {
                return player;
            }
        }

        return null;
    }

    public List<Player> getPlayers() {
        return this.players;
    }

    public long getRandomNumberSeed() {
        return this.randomNumberSeed;
    }

    /**
     * Narrows each stored long to int, which keeps its low 32 bits: 4294967297 (2^32 + 1) becomes
     * 1 and 4294967295 becomes -1. Returns a new array on each call, or null when
     * randomNumberSeeds is null.
     */
    public int[] getRandomNumberSeeds() {
        if (this.randomNumberSeeds == null) {
            return null;
        }
        int[] generatedSeeds = new int[randomNumberSeeds.length];
        for (int i = 0; i < randomNumberSeeds.length; i++) {
            generatedSeeds[i] = (int) (randomNumberSeeds[i] & 0xffffffff);
        }
        return generatedSeeds;
    }

    public boolean getRecordReplay() {
        return this.recordReplay;
    }

    public String getReplayUrl() {
        return this.replayUrl;
    }

    /**
     * A null list yields a new empty list that is not stored, so adding to it does not change the
     * match.
     */
    public List<Tournament.Rule> getRules() {
        return this.rules == null ? new ArrayList<Tournament.Rule>() : this.rules;
    }

    /**
     * Same lazy parse and caching as getFinishedAt.
     */
    public Date getStartedAt() {
        if (startedAtDate == null && startedAt != null) {
            this.startedAtDate = PARSER.parse(this.startedAt, new ParsePosition(0));
        }

        return this.startedAtDate;
    }

    public long getTournamentId() {
        return this.tournamentId;
    }

    public String getType() {
        return this.type;
    }

    public boolean hasBeenSeen() {
        return this.seen;
    }

    public boolean isBracket() {
        return this.bracket != null;
    }

    /**
     * Comparing from the constant side keeps a null category from throwing; the result is then
     * just false.
     */
    public boolean isCompleted() {
        return COMPLETED.equals(this.getCategory());
    }

    /**
     * Both this and isLanravoServerSync return false for a non-synchronous match. That includes
     * every match rebuilt from a parcel, since isSynchronous and connectionInfo are not written
     * there.
     */
    public boolean isCustomServerSync() {
        return this.isSynchronous ? this.connectionInfo != null : false;
    }

    public boolean isLiveEvent() {
        return "UNLIMITED_ENTRY".equals(this.getType());
    }

    public boolean isNewPayingUserConversionEvent() {
        return this.isNewPayingUser;
    }

    public boolean isPending() {
        return PENDING.equals(this.getCategory());
    }

    public boolean isRematch() {
        return this.isRematch;
    }

    public boolean isLanravoServerSync() {
        return this.isSynchronous ? this.connectionInfo == null : false;
    }

    public boolean isStrategyMersenne() {
        return MERSENNE.equals(this.randomNumberStrategy);
    }

    /**
     * True only for a synchronous match whose connectionInfo reports a bot match.
     */
    public boolean isSyncBotMatch() {
        if(this.isSynchronous && (this.connectionInfo != null)) {
            return this.connectionInfo.isBotMatch();
        }
        return false;
    }

    public boolean isSynchronous() {
        return this.isSynchronous;
    }

    public boolean isTieBreaker() {
        return this.tie_breaker;
    }

    public void setPlayers(final List<Player> players) {
        this.players = players;
    }

    public void setSeen() {
        this.seen = true;
    }

    @Override
    public String toString() {
        // Formats category, id, tournament id, name and player count, for example COMPLETED [12:7]
        // Final (2p).
        return String.format("%s [%s:%s] %s (%dp)", category, id, this.tournamentId, this.name, this.numPlayers);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.name);
        dest.writeLong(this.tournamentId);
        dest.writeString(this.startedAt);
        dest.writeString(this.finishedAt);
        dest.writeString(this.category);
        dest.writeString(this.type);
        dest.writeByte(this.canChallengeRematch ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isRematch ? (byte) 1 : (byte) 0);
        dest.writeString(this.replayUrl);
        dest.writeString(this.connectToken);
        dest.writeString(this.matchmakerMatchId);
        dest.writeLong(this.randomNumberSeed);
        dest.writeInt(this.numPlayers);
        dest.writeByte(this.seen ? (byte) 1 : (byte) 0);
        dest.writeByte(this.tie_breaker ? (byte) 1 : (byte) 0);
        // A flag byte of 1 or 0 comes before each list so the reader can tell a null list from an
        // empty one.
        if (this.players == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeList(this.players);
        }
        if (this.rules == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeList(this.rules);
        }
    }

    public static final Creator<Match> CREATOR = new Creator<Match>() {
        @Override
        public Match createFromParcel(Parcel source) {
            return new Match(source);
        }

        @Override
        public Match[] newArray(int size) {
            return new Match[size];
        }
    };

    /**
     * Reads in writeToParcel's order; a change on one side must be mirrored here, or every later
     * field is read from the wrong position. The date caches start empty and are reparsed on
     * demand.
     */
    protected Match(Parcel in) {
        this.startedAtDate = null;
        this.finishedAtDate = null;
        this.id = in.readString();
        this.name = in.readString();
        this.tournamentId = in.readLong();
        this.startedAt = in.readString();
        this.finishedAt = in.readString();
        this.category = in.readString();
        this.type = in.readString();
        this.canChallengeRematch = in.readByte() != 0;
        this.isRematch = in.readByte() != 0;
        this.replayUrl = in.readString();
        this.connectToken = in.readString();
        this.matchmakerMatchId = in.readString();
        this.randomNumberSeed = in.readLong();
        this.numPlayers = in.readInt();
        Byte seen = in.readByte();
        this.seen = (seen == 2) ? null : seen != 0;
        this.tie_breaker = in.readByte() != 0;
        // A flag of 1 means a list follows; any other value leaves players null.
        if (in.readByte() == 1) {
            this.players = new ArrayList<Player>();
            in.readList(this.players, Player.class.getClassLoader());
        } else {
            this.players = null;
        }
        if (in.readByte() == 1) {
            this.rules = new ArrayList<Tournament.Rule>();
            in.readList(this.rules, Tournament.Rule.class.getClassLoader());
        } else {
            this.rules = null;
        }
    }

    /**
     * Holds a bracket id, an integer position used by getBracketRound, and an optional expiry
     * string. It is parcelable on its own, though Match.writeToParcel does not write it.
     */
    public static class Bracket implements Parcelable {
        private String id;
        private Integer position;
        private String expires_at;

        /**
         * expires_at is read only when the key exists and otherwise stays null; id and position
         * are read without a presence check.
         */
        protected Bracket(ReadableMap b) {
            this.id = b.getString("id");
            this.position = b.getInt("position");
            if (b.hasKey("expires_at")) {
                this.expires_at = b.getString("expires_at");
            }
        }

        public static Bracket createFromReadableMap(ReadableMap b) {
            return (b != null) ? (new Bracket(b)) : null;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.id);
            dest.writeInt(this.position);
            dest.writeString(this.expires_at);
        }

        protected Bracket(Parcel in) {
            this.id = in.readString();
            this.position = in.readInt();
            this.expires_at = in.readString();
        }

        public static final Creator<Bracket> CREATOR = new Creator<Bracket>() {
            @Override
            public Bracket createFromParcel(Parcel source) {
                return new Bracket(source);
            }

            @Override
            public Bracket[] newArray(int size) {
                return new Bracket[size];
            }
        };
    }
}
