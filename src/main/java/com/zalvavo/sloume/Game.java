/*
 * Holds two players and a ball and advances them one step at a time. move resolves ball collisions
 * first, then moves each player and then the ball, passing itself so each can read the time step,
 * and finally returns the step and resets it to 1. The copy constructors build new Player and Ball
 * objects from existing ones, and mirror builds a game from the mirrored objects with the two
 * players swapped.
 */
package com.zalvavo.sloume;

public class Game {
	public static final float BALLE_Y0 = 0.3f;
	public static final float J_X0 = Main.toSlimeScreen(70);
	private Player j1,j2;
	private Ball balle;
	private float dt = 1f;
	
	public Game() {
		j1 = new Player();
		j2 = new Player();
		balle = new Ball();
	}
	public Game(Game orig) {
		this(orig.j1,orig.j2,orig.balle);
	}
	public Game(final Player j1,final Player j2, final Ball balle) {
		this.j1 = new Player(j1);
		this.j2 = new Player(j2);
		this.balle = new Ball(balle);
	}
	public static void removeBall(Ball b) {
		b.stop();
		b.setLeft(2f);
	}
	public static void removePlayer(Player j) {
		j.stop();
		j.setLeft(2f);
	}
	
	public Ball getBall() {
		return balle;
	}
	public float getDT() {
		return dt;
	}
	public void init() {
		startPoint(j1);		
	}
	public Game mirror() {
		return new Game(j2.mirror(),j1.mirror(),balle.mirror());
	}
	public float move() {
		balle.collide(this);
		j1.move(this);
		j2.move(this);
		balle.move(this);
		// Any setDT value lasts for one move only; the next step falls back to 1.
		float r = dt;dt = 1;
		return r;
	}
	public Player playerOne() {
		return j1;
	}
	
	public Player playerTwo() {
		return j2;
	}
	
	/**
	 * Example: dx 10 with dt 1 gives 9.9.
	 */
	public float practiseDx(float dx) {
		return stepDx(dx) * .99f;
	}
	
	public void setDT(float dt) {
		this.dt = dt;
	}
	
	/**
	 * Puts the players at J_X0 and 1-J_X0 on the ground and the ball at BALLE_Y0 above the given
	 * player's left edge.
	 */
	public void startPoint(Player player) {
		j1.replace(J_X0, 0);
		j2.replace(1-J_X0, 0);
		balle.replace(player.getLeft(), BALLE_Y0);
	}
		
	/**
	 * Example: dx 4 with dt 0.5 gives 2.
	 */
	public float stepDx(float dx) {
		return dx * this.getDT();
	}
	
}
