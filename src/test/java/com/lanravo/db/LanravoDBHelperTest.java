/*
 * Exercises the singleton SQLite helper against rows inserted straight into its tables.
 * deleteMatch must remove only the row with the given id. fromCursor maps the row that is left
 * back into a Match, and clearDBOnExists empties more than one table. tearDown nulls the static
 * instance, so each test gets a fresh helper.
 */
package com.lanravo.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.lanravo.Lanravo;
import com.lanravo.model.Match;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LanravoDBHelperTest {

    @After
    public void tearDown() {
        // Without this reset, getInstance would hand the next test the helper from this one.
        ReflectionHelpers.setStaticField(LanravoDBHelper.class, "sInstance", null);
    }

    @Test
    public void storedMatchIsDeletedByIdAndEverythingClearedOnSignOut() {
        // the game's first call into the SDK registers the stored models
        Lanravo.isMatchInProgress();
        LanravoDBHelper helper = LanravoDBHelper.getInstance(RuntimeEnvironment.getApplication());
        SQLiteDatabase db = helper.getWritableDatabase();
        // Two matches are inserted, so deleting one by id can be seen to leave the other in place.
        db.insert("Match", null, match("1234", "Round 1"));
        db.insert("Match", null, match("5678", "Round 2"));
        ContentValues player = new ContentValues();
        player.put("id", "p-1");
        // A Player row too, so the clear is checked across two tables.
        db.insert("Player", null, player);
        assertTrue(helper.checkDBExist());

        helper.deleteMatch("1234");
        try (Cursor rows = db.query("Match", null, null, null, null, null, null)) {
            assertEquals(1, rows.getCount());
            rows.moveToFirst();
            // fromCursor reads the row the cursor is on, hence moveToFirst before it.
            Match left = helper.fromCursor(rows, Match.class);
            assertEquals("5678", left.getId());
            assertEquals("Round 2", left.getName());
            // The int 2 stored as tournamentId in match() comes back through the model's getter.
            assertEquals(2, left.getTournamentId());
        }

        helper.clearDBOnExists();
        // Both counts go to 0 through the same open database handle.
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "Match"));
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "Player"));
    }

    private static ContentValues match(String id, String name) {
        ContentValues row = new ContentValues();
        row.put("id", id);
        row.put("name", name);
        row.put("tournamentId", 2);
        return row;
    }
}
