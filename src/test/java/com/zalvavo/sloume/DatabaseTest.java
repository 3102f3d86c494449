/*
 * Exercises Database directly with a listener that records its create and upgrade calls, then
 * checks the schema Main builds on a fresh install and when upgrading a version 1 file. Cursors
 * are read without moving them, so select must return them positioned on their first row.
 */
package com.zalvavo.sloume;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Database and the schema Main gives it: creation at version 2, upgrade from 1, select. */
public class DatabaseTest extends MainTestBase {
    @Test
    public void helperCreatesOnceThenUpgradesAndSelectsFromTheFirstRow() {
        // Records each callback so that the order and the versions passed can be compared at the
        // end.
        List<String> calls = new ArrayList<>();
        Database.InitListener listener = new Database.InitListener() {
            public void onCreate(SQLiteDatabase db) {
                calls.add("create");
                db.execSQL("CREATE TABLE t (a INT, b INT)");
                db.execSQL("INSERT INTO t VALUES (1, 10), (2, 20)");
            }

            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                calls.add("upgrade " + oldVersion + " " + newVersion);
            }
        };
        // Nothing is opened before open(), so isInit is false at first.
        Database db = new Database("test", 1);
        assertFalse(db.isInit());
        db.setContext(RuntimeEnvironment.getApplication());
        db.setInitListener(listener);
        db.open();
        assertTrue(db.isInit());
        Cursor c = db.select("t", new String[]{"b"}, "a=2");
        assertEquals(20, c.getInt(0));
        c.close();
        // The overload without columns, with a filter that matches no row, gives an empty cursor.
        c = db.select("t", "a=3");
        assertEquals(0, c.getCount());
        c.close();
        // Reopening the same name at version 2 calls onUpgrade with 1 and 2 and does not call
        // onCreate again.
        Database again = new Database("test", 2);
        again.setContext(RuntimeEnvironment.getApplication());
        again.setInitListener(listener);
        again.open();
        assertEquals(List.of("create", "upgrade 1 2"), calls);
    }

    @Test
    public void freshInstallHasTheVersionTwoDefaults() {
        Cursor c = Main.DB.select("general", new String[]{
                "tutorial", "scoreToWin", "colorPlayer1", "colorPlayer2", "minYToJump"});
        assertEquals(1, c.getCount());
        assertEquals(1, c.getInt(0));
        assertEquals(6, c.getInt(1));
        assertEquals(Color.RED, c.getInt(2));
        assertEquals(Color.BLUE, c.getInt(3));
        assertEquals(0.2f, c.getFloat(4), 0.0001f);
        c.close();
        // With all columns, ordered by difficulty, row i has difficulty i for 0, 1 and 2, and its
        // next three columns sum to 0.
        c = Main.DB.select("parties", null, null, "difficulty");
        assertEquals(3, c.getCount());
        for (int i = 0; i < 3; i++, c.moveToNext()) {
            assertEquals(i, c.getInt(0));
            assertEquals(0, c.getInt(1) + c.getInt(2) + c.getInt(3));
        }
        c.close();
    }

    @Test
    public void versionOneInstallIsUpgradedAndKeepsItsTutorialFlag() throws Exception {
        // Main's open handle is closed first so the file can be deleted and rebuilt as version 1.
        ReflectionHelpers.<SQLiteDatabase>getField(Main.DB, "db").close();
        Context context = RuntimeEnvironment.getApplication();
        context.deleteDatabase("saves");
        // A version 1 file has only general.tutorial, set to 0 here so the check shows that the
        // value survives the upgrade.
        SQLiteDatabase old = context.openOrCreateDatabase("saves", 0, null);
        old.execSQL("CREATE TABLE `general` (`tutorial` BIT)");
        old.execSQL("INSERT INTO `general` VALUES(0)");
        old.setVersion(1);
        old.close();
        relaunch();
        assertEquals(0, intOf("general", "tutorial", null));
        assertEquals(6, Main.scoreToWin);
        // The upgraded file also has a parties row for difficulty 2 with zero wins.
        assertEquals(0, intOf("parties", "wins", "difficulty=2"));
    }
}
