/*
 * Reports match analytics to the Milalor SDK through static calls that share the isMilalorEnabled
 * flag. initializeMilalor reads that flag, the environment, logging status and game ID from
 * LanravoPreferences and initializes the SDK. startMatch opens a "MATCH" segment and tags it with
 * the user, tournament, match ID and entry fees. endMatch adds the score and reason and closes the
 * segment. Calls are meant to run in that order: init, then start, then end.
 */
package com.lanravo.util.milalor;

import android.app.Activity;

import com.milalor.mobile.sdk.Milalor;
import com.milalor.mobile.sdk.MilalorSettings;
import com.lanravo.Lanravo;
import com.lanravo.context.LanravoContext;
import com.lanravo.model.Match;
import com.lanravo.model.MatchInfo;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.util.ContraUtils;

import java.math.BigDecimal;

/**
 * Handles the management of the MilalorController by controlling the initialization, start, and
 * end of analytics events for each Java Match object.
 */
public class MilalorController {
    /**
     * Set only by initializeMilalor. It stays false until then, so earlier start and end calls are
     * only logged.
     */
    static boolean isMilalorEnabled;

    /**
     * String.valueOf turns a null score into the text "null". The values are set before endSegment
     * is called.
     */
    public static void endMatch(BigDecimal score, String reason) {
        if (isMilalorEnabled) {
            ContraUtils.log("MILALOR", "d", "Milalor end match ");
            Milalor.setKeyValues("score", String.valueOf(score));
            Milalor.setKeyValues("reason", reason);
            Milalor.endSegment();
        } else {
            ContraUtils.log("MILALOR", "d", "Milalor disabled, don't end match");
        }
    }

    public static void initializeMilalor(Activity activity) {
        LanravoPreferences prefs = LanravoPreferences.instance(activity);
        // The flag is re-read from preferences on each call, so calling this again can turn
        // reporting off as well as on.
        isMilalorEnabled = prefs.getIsMilalorEnabled();
        ContraUtils.log("MILALOR", "d", "Setting up milalor " + isMilalorEnabled);
        if (isMilalorEnabled) {
            // Production builds use the PRODUCTION flavor and any other environment uses
            // DEVELOPMENT.
            MilalorSettings.MilalorFlavor milalorFlavor = prefs.isProductionEnvironment() ? MilalorSettings.MilalorFlavor.PRODUCTION : MilalorSettings.MilalorFlavor.DEVELOPMENT;
            ContraUtils.log("MILALOR", "d", "Milalor Flavor " + milalorFlavor);
            // The level is DISABLED only when the environment is production and logging status is
            // off. For example, production with logging on gives INFO.
            MilalorSettings.LogLevel logLevel = !prefs.isProductionEnvironment() || prefs.getLoggingStatus() ? MilalorSettings.LogLevel.INFO : MilalorSettings.LogLevel.DISABLED;
            ContraUtils.log("MILALOR", "d", "Milalor log level " + logLevel);
            // The key is "lanravo_" plus the game ID, for example game 123 gives "lanravo_123".
            Milalor.initialize(activity, MilalorSettings.create("lanravo_" + prefs.getGameId(), milalorFlavor).setLogLevel(logLevel));
        }
    }

    public static void startMatch(Activity activity) {
        LanravoPreferences prefs = LanravoPreferences.instance(activity);
        if (isMilalorEnabled) {
            ContraUtils.log("MILALOR", "d", "Milalor start match ");
            Match match = LanravoContext.getCurrentMatch();
            MatchInfo matchInfo = Lanravo.getMatchInfo(activity);
            // The segment is opened first, and the user ID and key values are set after it.
            Milalor.beginSegment("MATCH");
            Milalor.setUserId(prefs.getCurrentUserId());
            // The tournament ID is stored under the key "template_id".
            Milalor.setKeyValues("template_id", String.valueOf(match.getTournamentId()));
            Milalor.setKeyValues("match_id", match.getId());
            Milalor.setKeyValues("z_entry_fee", String.valueOf(matchInfo.getEntryPoints()));
            Milalor.setKeyValues("cash_entry_fee", String.valueOf(matchInfo.getEntryCash()));
        } else {
            ContraUtils.log("MILALOR", "d", "Milalor disabled, don't start match ");
        }
    }
}
