/*
 * Holds one player's horizontal position, height and their velocities, with height 0 as the ground
 * and 1 as the far side, since mirror maps x to 1 - x. Callers set dx with moveTo, stop or setDX
 * and start jumps with jump; each move then advances by game.practiseDx of the velocity, clamps x
 * and applies gravity while airborne.
 */
package com.zalvavo.sloume;

public class Player
{
	public static final float RAYON  = Main.toSlimeScreen(35);
	public static final float MAXDX  = Main.dx(.3f);
	public static final float MAXDY  = Main.dx(.5f);
	public static final float TJUMP  = MAXDY / .05f;
	/**
	 * This is the peak of a jump that starts at MAXDY and loses Main.dx(Main.G) each step, since
	 * v²/(2g) = MAXDY²/(2·Main.dx(Main.G)).
	 */
	public static final float MAXY   = MAXDY * MAXDY / (2 * Main.dx(Main.G));
	
	private float x, y, dx, dy;
	
	public Player()
	{
	}
	
	public Player(float left)
	{
		this(left, 0);
	}
	
	public Player(float left, float top)
	{
		replace(left, top);
	}
	
	public Player(Player other)
	{
		x  = other.x;
		y  = other.y;
		dx = other.dx;
		dy = other.dy;
	}
	
	public float getDX()
	{
		return dx;
	}
	
	public float getDY()
	{
		return dy;
	}
	
	public float getLeft()
	{
		return x;
	}
	
	public float getTop()
	{
		return y;
	}
	
	public boolean isJumping()
	{
		// A player at height 0 with dy 0 counts as grounded.
		return y > 0 || dy > 0;
	}
	
	public boolean jump()
	{
		if (isJumping()) return false;
		
		dy = MAXDY;
		return true;
	}
	
	public Player mirror()
	{
		Player p = new Player(this);
		// For example, x 0.2 becomes 0.8 and dx 0.1 becomes -0.1, while height and dy are kept.
		p.x  = 1      - x;
		p.dx = - dx;
		return p;
	}
	
	public void move(Game game)
	{
		float nx = x + game.practiseDx(dx);
		float ny = y + game.practiseDx(dy);
		
		// Collision
		if (x - RAYON < Main.XFILET && nx + RAYON > Main.XFILET)
			nx  = Main.XFILET - RAYON;
		else if (x + RAYON > Main.IFILET && nx - RAYON < Main.IFILET)
			nx  = Main.IFILET + RAYON;
		else if(nx < RAYON)
		    nx = RAYON;
		else if(nx > 1  - RAYON && x <= 1)
			nx = 1 - RAYON;
		x = nx;
		
		// Gravity
		if (isJumping())
		{
			y = ny;
			// Landing below the ground snaps to 0 and clears dy; otherwise dy loses
			// Main.dx(Main.G) each move.
			if (y < 0)
			{
				y  = 0;
				dy = 0;
			}
			else dy -= Main.dx(Main.G);
		}
	}
	
	public boolean moveTo(float destX)
	{
		// Returns true when destX is within one step, leaving dx as the exact gap; otherwise dx is
		// capped at plus or minus MAXDX and false is returned.
		dx = destX - x;

		if(dx > MAXDX) dx =  MAXDX;
		else if(dx < -MAXDX) dx = -MAXDX;
		else return true;

		return false;
	}
	
	public void replace(float left, float top)
	{
		x  = left;
		y  = top;
		dx = 0;
		dy = 0;
	}
	
	public void setDX(float dx)
	{
		this.dx = dx;
	}
	
	public void setDY(float dy)
	{
		this.dy = dy;
	}
	
	public void setLeft(float left)
	{
		x = left;
	}
	
	public void setTop(float top)
	{
		y = top;
	}
	
	public void stop()
	{
		dx = 0;
	}
}
