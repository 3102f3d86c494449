package com.zalvavo.sloume;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The CPU player (player two): its search, and what each level chooses. */
@RunWith(RobolectricTestRunner.class)
public class IATest {
    /** A ball dropped at ballX from height y, the CPU standing at cpuX, nobody on the left. */
    static class Rally {
        final IA ia = new IA();
        final Game game = new Game();
        boolean floor;

        Rally(Main.Difficulty level, float cpuX, float ballX, float y) {
            IA.init();
            ia.setLevel(level);
            Game.removePlayer(game.playerOne());
            game.playerTwo().replace(cpuX, 0);
            game.getBall().replace(ballX, y);
            game.getBall().setSensor(new Ball.CollisionListener() {
                public void onCollidePlayer(Player p) {
                    ia.reThink();
                }

                public void onCollideWall() {
                }

                public void onCollideNet() {
                }

                public void onCollideFloor() {
                    floor = true;
                }
            });
        }

        String choice() {
            ia.prepareMove(game);
            return String.valueOf(ReflectionHelpers.<Object>getField(ia, "choice"));
        }

        /** Plays until the ball touches the floor or crosses the net; returns its x then. */
        float play() {
            for (int i = 0; i < 1000 && !floor && game.getBall().getLeft() > 0.5f; i++) {
                ia.prepareMove(game);
                ia.updateStatus(game.move());
            }
            return game.getBall().getLeft();
        }
    }

    @Test
    public void searchSendsTheServeBackOverTheNet() {
        float cpuX = 1 - Game.J_X0;
        // Standing still under it, the ball would bounce straight up for ever.
        for (Main.Difficulty level : new Main.Difficulty[]{Main.Difficulty.MEDIUM, Main.Difficulty.HARD}) {
            Rally rally = new Rally(level, cpuX, cpuX, Game.BALLE_Y0);
            assertTrue(level + " kept the ball", rally.play() < 0.5f);
            assertTrue(!rally.floor);
        }
    }

    @Test
    public void hardWeighsEachSmashDelayOnItsOwnReplay() {
        // A ball falling ahead of the CPU, past the first exchange (no aiming error): the best
        // plan is the smash that moves in 64 after the jump, and it sends the ball over.
        Rally rally = new Rally(Main.Difficulty.HARD, 0.7f, 0.65f, 0.4f);
        ReflectionHelpers.setField(rally.ia, "nbEchanges", 1);
        rally.ia.prepareMove(rally.game);
        IA.Strategy plan = ReflectionHelpers.getField(rally.ia, "currentStrategy");
        assertEquals(64, plan.smashDelay, 0);
        assertTrue(plan.resultat.getBall().getLeft() < 0.5f);
        assertTrue(rally.play() < 0.5f);
    }

    @Test
    public void eachLevelChoosesItsWay() {
        assertEquals("BEST", new Rally(Main.Difficulty.HARD, 0.75f, 0.8f, 0.3f).choice());
        assertEquals("SOFT", new Rally(Main.Difficulty.MEDIUM, 0.75f, 0.8f, 0.3f).choice());
        assertEquals("SOFT", new Rally(Main.Difficulty.EASY, 0.75f, 0.8f, 0.3f).choice());
        // EASY gives up a ball too far for the time it takes to fall.
        assertEquals("LOSE", new Rally(Main.Difficulty.EASY, 0.6f, 0.95f, 0.2f).choice());
    }
}
