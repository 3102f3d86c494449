package com.zalvavo.sloume;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Ball, Player and Game: contacts, mirroring and one step of dt. */
@RunWith(RobolectricTestRunner.class)
public class PhysicsTest {
    private static final float G = Main.dx(0.05f), R = Ball.RAYON;
    private final List<String> events = new ArrayList<>();

    /** A game with only the ball on the court, at (x, y) with speed (dx, dy). */
    private Game court(float x, float y, float dx, float dy) {
        Game game = new Game();
        Game.removePlayer(game.playerOne());
        Game.removePlayer(game.playerTwo());
        place(game.getBall(), x, y, dx, dy);
        return game;
    }

    private void place(Ball ball, float x, float y, float dx, float dy) {
        ball.replace(x, y);
        ball.setDX(dx);
        ball.setDY(dy);
        ball.setnDX(dx);
        ball.setnDY(dy);
        ball.setSensor(new Ball.CollisionListener() {
            public void onCollidePlayer(Player p) {
                events.add("player");
            }

            public void onCollideWall() {
                events.add("wall");
            }

            public void onCollideNet() {
                events.add("net");
            }

            public void onCollideFloor() {
                events.add("floor");
            }
        });
    }

    @Test
    public void floorAndWallsBounceWithinTheStep() {
        Game game = court(0.3f, R + 0.005f, 0, -0.01f);
        assertEquals(0.5f, game.move(), 0.001f);
        assertEquals(R, game.getBall().getTop(), 0.0001f);
        assertEquals(0.01f, game.getBall().getDY(), 0.0001f);
        assertEquals(1f, game.move(), 0);
        game = court(R + 0.005f, 0.3f, -0.01f, 0);
        assertEquals(0.5f, game.move(), 0.001f);
        assertEquals(0.01f, game.getBall().getDX(), 0.0001f);
        game = court(1 - R - 0.0025f, 0.3f, 0.01f, 0);
        assertEquals(0.25f, game.move(), 0.001f);
        assertEquals(-0.01f, game.getBall().getDX(), 0.0001f);
        assertEquals(List.of("floor", "wall", "wall"), events);
    }

    @Test
    public void netFacesTopAndCorners() {
        // Against the left face, below the top: sent back.
        Game game = court(Main.XFILET - R - 0.005f, 0.04f, 0.01f, 0);
        game.move();
        assertEquals(-0.01f, game.getBall().getDX(), 0.0001f);
        // Against the right face, from the right.
        game = court(Main.IFILET + R + 0.005f, 0.04f, -0.01f, 0);
        game.move();
        assertEquals(0.01f, game.getBall().getDX(), 0.0001f);
        assertEquals(List.of("net", "net"), events);
        // Above the net it goes on.
        game = court(Main.XFILET - R - 0.005f, 0.3f, 0.01f, 0);
        game.move();
        assertEquals(0.01f, game.getBall().getDX(), 0.0001f);
        // Onto the top: bounces up.
        game = court(0.5f, Main.HFILET + R + 0.005f, 0, -0.01f);
        assertEquals(0.5f, game.move(), 0.001f);
        assertTrue(game.getBall().getDY() > 0);
        // A corner reflects the ball about the tangent at the contact, at least at MINSPEED.
        Ball ball = new Ball(0.3f, 0.3f);
        ball.setDX(0.005f);
        Game still = court(0.5f, 0.5f, 0, 0);
        assertTrue(ball.collideToPoint(still, 0.3f + R + 0.0025f, 0.3f));
        assertEquals(0.5f, still.getDT(), 0.001f);
        assertEquals(-Ball.MINSPEED, ball.getnDX(), 0.0001f);
        assertEquals(0, ball.getnDY(), 0.0001f);
        assertFalse(ball.collideToPoint(still, 0.3f, 0.3f + R + 0.01f));
    }

    @Test
    public void playerContactsBounceTheBallAwayFromItsCentre() {
        Game game = court(0.3f, Player.RAYON + R + 0.005f, 0, -0.01f);
        game.playerOne().replace(0.3f, 0);
        assertEquals(0.5f, game.move(), 0.001f);
        // Straight above the centre: straight back up at the speed it fell (gravity is added back).
        assertEquals(0, game.getBall().getDX(), 0);
        assertEquals(0.01f, game.getBall().getDY(), 0.0001f);
        assertTrue(events.contains("player"));
        // Right of the centre: to the right.
        game = court(0.33f, 0.1f, 0, -0.01f);
        game.playerOne().replace(0.3f, 0);
        for (int i = 0; i < 10 && game.getBall().getDY() < 0; i++) game.move();
        assertTrue(game.getBall().getDX() > 0 && game.getBall().getDY() > 0);
        // A player moving under a falling ball meets it straight below at half the step: the
        // bounce is about the contact, where both have moved, so the ball goes straight up.
        game = court(0.3f, Player.RAYON + R + 0.005f, 0, -0.01f);
        game.playerOne().replace(0.295f, 0);
        game.playerOne().setDX(0.01f);
        game.getBall().collide(game);
        assertEquals(0.5f, game.getDT(), 0.001f);
        assertEquals(0, game.getBall().getnDX(), 0.0001f);
        assertEquals(0.01f + G, game.getBall().getnDY(), 0.0001f);
        // A slow touch still sends the ball at MINSPEED at least.
        game = court(0.3f, Player.RAYON + R + 0.0005f, 0, -0.001f);
        game.playerOne().replace(0.3f, 0);
        game.getBall().collide(game);
        assertEquals(Ball.MINSPEED, game.getBall().getnDY(), 0.0001f);
    }

    @Test
    public void playersStopAtTheNetAndWallsAndJumpOnlyFromTheGround() {
        Game game = court(2, 0.5f, 0, 0);
        Player p = game.playerOne();
        p.replace(Main.XFILET - Player.RAYON - 0.005f, 0);
        p.moveTo(1);
        assertEquals(Player.MAXDX, p.getDX(), 0);
        p.move(game);
        assertEquals(Main.XFILET - Player.RAYON, p.getLeft(), 0.0001f);
        p.replace(Player.RAYON + 0.005f, 0);
        assertTrue(p.moveTo(Player.RAYON));
        p.moveTo(0);
        p.move(game);
        assertEquals(Player.RAYON, p.getLeft(), 0.0001f);
        Player right = game.playerTwo();
        right.replace(Main.IFILET + Player.RAYON + 0.005f, 0);
        right.moveTo(0);
        right.move(game);
        assertEquals(Main.IFILET + Player.RAYON, right.getLeft(), 0.0001f);

        assertTrue(p.jump());
        p.move(game);
        assertFalse(p.jump());
        for (int i = 0; i < 100 && p.getTop() > 0; i++) p.move(game);
        assertEquals(0, p.getTop(), 0);
        assertEquals(0, p.getDY(), 0);
        assertTrue(p.jump());
    }

    @Test
    public void mirrorSwapsThePlayersAndTurnsTheCourt() {
        Ball ball = new Ball(0.3f, 0.4f);
        ball.setDX(0.01f);
        ball.setnDX(0.02f);
        Player p1 = new Player(0.2f);
        Player p2 = new Player(0.7f, 0.1f);
        p2.setDX(-0.01f);
        Game mirrored = new Game(p1, p2, ball).mirror();
        assertEquals(0.3f, mirrored.playerOne().getLeft(), 0.0001f);
        assertEquals(0.1f, mirrored.playerOne().getTop(), 0);
        assertEquals(0.01f, mirrored.playerOne().getDX(), 0);
        assertEquals(0.8f, mirrored.playerTwo().getLeft(), 0.0001f);
        assertEquals(0.7f, mirrored.getBall().getLeft(), 0.0001f);
        assertEquals(0.4f, mirrored.getBall().getTop(), 0);
        assertEquals(-0.01f, mirrored.getBall().getDX(), 0);
        assertEquals(-0.02f, mirrored.getBall().getnDX(), 0);
    }
}
