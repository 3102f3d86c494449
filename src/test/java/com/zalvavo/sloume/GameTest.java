/*
 * Plays Main's game screens through MainTestBase's helpers: taps and presses on buttons, touches
 * on screen areas, serveOver for the serve, idleUntil to run the game until a condition holds, and
 * intOf to read saved values. The tests cover the tutorial and its saved flag, a one-player game
 * with one point to win and its win or loss count, pausing by back or by leaving the app, and an
 * interstitial logged after the second finished game.
 */
package com.zalvavo.sloume;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.ads.interstitial.InterstitialAd;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/** Jobs 3, 4, 5 and 10: the tutorial, a one-player game, the pause and the interstitials. */
public class GameTest extends MainTestBase {
    @Test
    public void tutorialServeOverTheNetThenGo() {
        openMenu();
        press(Main.tutorial);
        assertEquals(Main.Mode.TUTORIAL, Main.mode);
        serveOver();
        assertTrue(texts().contains("Touch here to jump"));
        // Allows up to 5 s of game time for the tutorial to reach its Ready prompt.
        idleUntil(5000, () -> texts().contains("Ready ?"));
        Game game = field("game");
        // The ball's left is past 0.5, on the far side of the net.
        assertTrue(game.getBall().getLeft() > 0.5f);
        assertTrue(shows(Main.go) && shows(Main.notYet));
        tap(Main.go);
        assertEquals(Main.Mode.GAME, Main.mode);
        // Tapping go saves the tutorial flag as 0.
        assertEquals(0, intOf("general", "tutorial", null));
    }

    @Test
    public void tutorialNotYetServesAgainAndAShortServeRestarts() {
        openMenu();
        press(Main.tutorial);
        serveOver();
        idleUntil(5000, () -> texts().contains("Ready ?"));
        tap(Main.notYet);
        assertFalse(texts().contains("Ready ?"));
        Game game = field("game");
        // The serve starts again above player one.
        assertEquals(game.playerOne().getLeft(), game.getBall().getLeft(), 0.001f);
        // A ball that falls on the player's own side restarts the serve without the popup.
        touch(LEFT, 40);
        // Waits up to 10 s until the ball's top is under 0.05 and the point has ended; continuing
        // stays false and the flag stays 1, so the tutorial was not finished.
        idleUntil(10000, () -> game.getBall().getTop() < 0.05f && (boolean) field("endPoint"));
        assertFalse((boolean) field("continuing"));
        assertEquals(1, intOf("general", "tutorial", null));
    }

    @Test
    public void onePlayerGameThroughTheTutorialIsCounted() {
        // With one point to win, a single rally ends the game.
        setScoreToWinToOne();
        openMenu();
        tap(Main.onePlayer);
        press(Main.easy);
        // The first time through, a level leads to the tutorial.
        assertEquals(Main.Mode.TUTORIAL, Main.mode);
        serveOver();
        idleUntil(5000, () -> shows(Main.go));
        press(Main.go);
        assertEquals(Main.Mode.GAME, Main.mode);
        serveOver();
        // Allows up to 120 s for the point against the CPU to be won or lost.
        idleUntil(120000, MainTestBase::gameOver);
        assertTrue(texts().contains("CPU level Easy"));
        Game game = field("game");
        // The winner decides which counter is expected, and the difficulty 0 row must gain exactly
        // one win or one loss.
        boolean won = field("winner") == game.playerOne();
        assertTrue(texts().contains(won ? "You win !" : "You lose..."));
        assertEquals(won ? 1 : 0, intOf("parties", "wins", "difficulty=0"));
        assertEquals(won ? 0 : 1, intOf("parties", "losses", "difficulty=0"));
        assertTrue(shows(Main.replay) && shows(Main.menu));
        tap(Main.menu);
        assertEquals(Main.Mode.MENU, Main.mode);
        assertEquals(Main.MenuMode.TOUCH_TO_START, field("menuMode"));
    }

    @Test
    public void pauseByBackOrLeavingThenResumeReplayAndMenu() {
        startOnePlayerGame(Main.medium);
        assertEquals(Main.Mode.GAME, Main.mode);
        main.onBackPressed();
        assertTrue(texts().contains("PAUSE"));
        Game game = field("game");
        float ballY = game.getBall().getTop();
        // 400 idles pass while paused without the ball moving.
        idle(400);
        assertEquals(ballY, game.getBall().getTop(), 0);
        tap(Main.resume);
        assertFalse((boolean) field("pause"));
        // Leaving the app pauses it, and coming back keeps it paused.
        controller.pause();
        controller.resume();
        idle(40);
        assertTrue(texts().contains("PAUSE"));
        // A touch outside the pause frame resumes too.
        touch(new float[]{0.1f, 0.45f}, 40);
        assertFalse((boolean) field("pause"));
        main.onBackPressed();
        tap(Main.replay);
        assertFalse((boolean) field("pause"));
        // Replaying from the pause counts the abandoned game as unfinished at difficulty 1.
        assertEquals(1, intOf("parties", "unfinished", "difficulty=1"));
        main.onBackPressed();
        tap(Main.menu);
        assertEquals(Main.Mode.MENU, Main.mode);
    }

    @Test
    public void interstitialAfterEverySecondFinishedGame() {
        setScoreToWinToOne();
        startOnePlayerGame(Main.hard);
        ShadowLog.clear();
        serveOver();
        idleUntil(120000, MainTestBase::gameOver);
        idle(200);
        // No interstitial is logged after the first finished game and one is logged after the
        // second, while both games are counted for difficulty 2.
        assertTrue(ShadowLog.getLogsForTag(InterstitialAd.TAG).isEmpty());
        press(Main.replay);
        serveOver();
        idleUntil(120000, MainTestBase::gameOver);
        assertEquals(1, ShadowLog.getLogsForTag(InterstitialAd.TAG).size());
        assertEquals(2, intOf("parties", "wins+losses", "difficulty=2"));
    }
}
