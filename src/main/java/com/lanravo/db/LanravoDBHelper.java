/*
 * Keeps one process-wide helper for the "lanravo.db" SQLite database, built on the Soong base
 * class, with extras to check the file, clear it and delete single rows. getInstance makes the
 * helper on first use with the application context, and later calls return it whatever context
 * they pass. Each delete method runs in its own transaction, looks up the table for its model
 * class in the inherited TABLE_MAP, and deletes nothing if the class has no entry.
 */
package com.lanravo.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.lanravo.model.Match;
import com.lanravo.model.Player;
import com.lanravo.util.ContraUtils;

import io.vokal.soong.Soong;

import java.io.File;

public class LanravoDBHelper extends Soong {

    public static final int DB_VERSION = 6;
    private Context mContext;

    private static LanravoDBHelper sInstance;

    private LanravoDBHelper(Context context) {
        super(context, "lanravo.db", DB_VERSION);
        mContext = context;
    }

    public static LanravoDBHelper getInstance(Context context) {

        if (sInstance == null) {
            sInstance = new LanravoDBHelper(context.getApplicationContext());
        }

        return sInstance;
    }

    /**
     * Checks only whether the file is on disk, which is true once the database has been created.
     */
    public boolean checkDBExist() {
        File dbFile = mContext.getApplicationContext().getDatabasePath("lanravo.db");
        return dbFile.exists();
    }

    /**
     * Skips clearDB when no database file exists yet.
     */
    public void clearDBOnExists(){
        if(checkDBExist()){
            clearDB();
        }
    }

    public void deleteMatch(String gameMatchId) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            if (TABLE_MAP.containsKey(Match.class)) {
                String tableName = TABLE_MAP.get(Match.class);
                String whereClause = "id=?";
                // The id is bound as an argument rather than spliced into SQL; the formatted
                // string below is used only for the log.
                String[] whereArgs = {gameMatchId};
                db.delete(tableName, whereClause, whereArgs);

                ContraUtils.log(getClass().getSimpleName(), "d", String.format("delete from %s where id=%s;", tableName, gameMatchId));
            }

            // Reached even when TABLE_MAP has no Match entry, committing an empty transaction; if
            // an exception skips it, endTransaction rolls the delete back and the error is only
            // printed.
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    public void deletePlayer(String loginPlayerId) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            if (TABLE_MAP.containsKey(Player.class)) {
                String tableName = TABLE_MAP.get(Player.class);
                String whereClause = "id=?";
                String[] whereArgs = {loginPlayerId};
                db.delete(tableName, whereClause, whereArgs);
                ContraUtils.log(getClass().getSimpleName(), "d", String.format("delete from %s where id=%s", tableName, loginPlayerId));
            }

            // Same commit rule as deleteMatch: an exception skips this, so endTransaction rolls
            // back the player delete.
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }
}
