/*
 * Drives Main through the base class's touch helpers from the title screen, then checks the menu
 * modes, the bounds and saving of the settings, and the stats table with its reset popup. Each
 * test starts from the static values that launch puts back, so nothing set in one test carries
 * into the next in memory. The settings test relies on relaunch to show what back really stored.
 */
package com.zalvavo.sloume;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import org.junit.Test;

/** Jobs 1, 2, 6 and 7: the title screen, the menus, the settings and the stats. */
public class MenuTest extends MainTestBase {
    @Test
    public void startShowsTitleDemoRallyAndIcons() {
        Game game = field("game");
        // The ball is served and crosses the net between the two CPU slimes (2 while none is in
        // play).
        idleUntil(10000, () -> game.getBall().getLeft() > 0.5f && game.getBall().getLeft() < 1);
        assertEquals(Main.Mode.MENU, Main.mode);
        assertEquals(Main.MenuMode.TOUCH_TO_START, field("menuMode"));
        assertTrue(texts().contains("SLIME VOLLEY-BALL"));
        assertTrue(shows(Main.settings) && shows(Main.stats));
        // "Touch to start" blinks: shown for half of each 1.5 s.
        int shown = 0;
        // 38 ticks of 40 ms make 1520 ms, about one blink period, so about 19 ticks should show
        // the text; the 16 to 22 range allows for where in the cycle counting begins.
        for (int t = 0; t < 38; t++) {
            idle(40);
            if (texts().contains("Touch to start")) shown++;
        }
        assertTrue(shown > 15 && shown < 23);
    }

    @Test
    public void menusAndBack() {
        openMenu();
        assertEquals(Main.MenuMode.SELECTING_NBPLAYERS, field("menuMode"));
        assertTrue(shows(Main.onePlayer) && shows(Main.twoPlayers) && shows(Main.tutorial));
        tap(Main.onePlayer);
        assertEquals(Main.MenuMode.SELECTING_DIFFICULTY, field("menuMode"));
        assertTrue(shows(Main.easy) && shows(Main.medium) && shows(Main.hard));
        main.onBackPressed();
        assertEquals(Main.MenuMode.SELECTING_NBPLAYERS, field("menuMode"));
        main.onBackPressed();
        assertEquals(Main.MenuMode.TOUCH_TO_START, field("menuMode"));
        // Back from the title finishes the activity; from any menu it only goes up one level.
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void settingsAreSavedOnBackAndReadAtStart() throws Exception {
        tap(Main.settings);
        assertEquals(Main.MenuMode.SETTINGS, field("menuMode"));
        // The screen loads again (onLoad runs again): the settings come back whole.
        screen.onSizeChanged(screen.getWidth(), screen.getHeight(), 0, 0);
        assertTrue(Main.player1Color != null && shows(Main.player1Color));
        // Two minus taps and one plus tap end at 5, so the test expects a starting score of 6.
        tap(Main.ptsMoins);
        tap(Main.ptsMoins);
        tap(Main.ptsPlus);
        assertEquals(5, Main.scoreToWin);
        tap(Main.player1Color);
        tap(Main.player2Color);
        assertEquals(Color.BLUE, Main.colorPlayer1);
        assertEquals(Color.GREEN, Main.colorPlayer2);
        tap(Main.limitSetter);
        assertEquals(Main.MenuMode.SELECTING_LIMIT, field("menuMode"));
        // Dragged to screen y 0.3: 0.5625 - hSol (50 dp) - 0.3 above the floor.
        down(new float[]{0.5f, 0.4f});
        drag(new float[]{0.5f, 0.3f});
        up(0);
        // 0.5625 is the screen height as a fraction of the width (360/640) and 50/640 is 0.078125,
        // so the expected height is 0.5625 - 0.078125 - 0.3 = 0.184375.
        float expected = 0.5625f - 50 / 640f - 0.3f;
        assertEquals(expected, Main.minYToJump, 0.002f);
        tap(Main.submitLimit);
        assertEquals(Main.MenuMode.SETTINGS, field("menuMode"));
        main.onBackPressed();
        assertEquals(Main.MenuMode.TOUCH_TO_START, field("menuMode"));

        // Relaunch puts the statics back to their first values, so 5, blue, green and the limit
        // can only return by being read from what back saved.
        relaunch();
        assertEquals(5, Main.scoreToWin);
        assertEquals(Color.BLUE, Main.colorPlayer1);
        assertEquals(Color.GREEN, Main.colorPlayer2);
        assertEquals(expected, Main.minYToJump, 0.002f);
    }

    @Test
    public void scoreToWinStaysWithinOneToNine() {
        tap(Main.settings);
        // Twelve taps are more than enough to reach either bound from any value in 1 to 9; once a
        // button is hidden, the remaining taps leave the score unchanged.
        for (int i = 0; i < 12; i++) tap(Main.ptsPlus);
        assertEquals(9, Main.scoreToWin);
        assertFalse(shows(Main.ptsPlus));
        for (int i = 0; i < 12; i++) tap(Main.ptsMoins);
        assertEquals(1, Main.scoreToWin);
        assertFalse(shows(Main.ptsMoins));
    }

    @Test
    public void statsShowCountsAndResetAsksFirst() {
        // The last column is wins over wins plus losses: Easy 2/3 rounds to 67, Total 3/4 is 75,
        // and Medium with no games shows a dash instead of dividing by zero.
        Main.DB.sqlQuery("UPDATE `parties` SET wins=2, losses=1, unfinished=1 WHERE difficulty=0");
        Main.DB.sqlQuery("UPDATE `parties` SET wins=1, losses=0, unfinished=0 WHERE difficulty=2");
        tap(Main.stats);
        assertEquals(Main.MenuMode.STATS, field("menuMode"));
        // Easy: 2 1 1 4 67; Medium: 0 0 0 0 -; Hard: 1 0 0 1 100; Total: 3 1 1 5 75.
        java.util.List<String> shown = texts();
        int easy = shown.indexOf("Easy"), medium = shown.indexOf("Medium");
        // lastIndexOf takes the final "Total" text as the row label.
        int hard = shown.indexOf("Hard"), total = shown.lastIndexOf("Total");
        assertEquals(java.util.Arrays.asList("2", "1", "1", "4", "67"), shown.subList(easy + 1, easy + 6));
        assertEquals(java.util.Arrays.asList("0", "0", "0", "0", "-"), shown.subList(medium + 1, medium + 6));
        assertEquals(java.util.Arrays.asList("1", "0", "0", "1", "100"), shown.subList(hard + 1, hard + 6));
        assertEquals(java.util.Arrays.asList("3", "1", "1", "5", "75"), shown.subList(total + 1, total + 6));

        tap(Main.resetStats);
        assertTrue(texts().contains("Reset all stats ?"));
        // At 0.1 and 0.28 of the width this is about pixel (64, 179), away from the popup, and it
        // closes the popup with no change.
        touch(new float[]{0.1f, 0.28f}, 40); // outside the popup
        assertFalse(texts().contains("Reset all stats ?"));
        tap(Main.resetStats);
        // No keeps the stored counts: Easy wins stay at 2.
        tap(Main.resetNo);
        assertEquals(2, intOf("parties", "wins", "difficulty=0"));
        tap(Main.resetStats);
        tap(Main.resetYes);
        assertFalse(texts().contains("Reset all stats ?"));
        assertEquals(0, intOf("parties", "wins", "difficulty=0"));
        assertEquals(0, intOf("parties", "unfinished", "difficulty=0"));
        // The table keeps its order after the reset, so the index found earlier still points at
        // the Easy wins cell.
        assertEquals("0", texts().get(easy + 1));
        main.onBackPressed();
        assertEquals(Main.MenuMode.TOUCH_TO_START, field("menuMode"));
    }
}
