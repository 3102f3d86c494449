/*
 * Simulates the ball for one time step: collide() looks for contacts with both players, the net
 * and the walls, and move() then advances the ball and adopts the bounced velocity. Each check
 * compares its contact time with g.getDT() and, when earlier or equal, shortens it with g.setDT(t)
 * and writes nDX/nDY. So after all checks the pending velocity belongs to the earliest contact,
 * with ties going to the later check. Position uses a court width of 1 with the floor at y = 0 and
 * y rising upward, which mirror() and the wall tests rely on.
 */
package com.zalvavo.sloume;

public class Ball
{
    private float x;
    private float y;
    private float dx;
    private float dy;
    /**
     * Pending velocity for the next step: collision code writes it, and move() copies it into
     * dx/dy before taking off gravity.
     */
    private float nDX;
    private float nDY;
    /**
     * Every constructor installs a no-op listener, so callbacks need no null check until setSensor
     * replaces it.
     */
    private CollisionListener colSensor;
    public static final float RAYON = Main.toSlimeScreen(10f);
    public static final float MAXSPEED = Main.dx(0.8f);
    public static final float MINSPEED = Main.dx(0.3f);
    public interface CollisionListener
	{
		void onCollidePlayer(Player p);
		void onCollideWall();
		void onCollideNet();
		void onCollideFloor();
	}
    public Ball()
	{
        // dx and dy still hold their default 0 here, so this ball starts at rest at (0, 0).
        this.nDX = this.dx;
        this.nDY = this.dy;
        this.colSensor = new CollisionListener()
		{
            @Override
            public void onCollidePlayer(Player p)
			{
            }
            @Override
            public void onCollideWall()
			{
            }
            @Override
            public void onCollideNet()
			{
            }
            @Override
            public void onCollideFloor()
			{
            }
        };
    }
    public Ball(float x, float y)
	{
        this.nDX = this.dx;
        this.nDY = this.dy;
        this.colSensor = new CollisionListener()
		{
            @Override
            public void onCollidePlayer(Player p)
			{
            }
            @Override
            public void onCollideWall()
			{
            }
            @Override
            public void onCollideNet()
			{
            }
            @Override
            public void onCollideFloor()
			{
            }
        };
        this.replace(x,y);
	}
    /**
     * Copies position and both velocities but not the listener; the copy keeps its own no-op one.
     */
    public Ball(final Ball ball)
	{
        this.nDX = this.dx;
        this.nDY = this.dy;
        this.colSensor = new CollisionListener()
		{
            @Override
            public void onCollidePlayer(Player p)
			{
            }
            @Override
            public void onCollideWall()
			{
            }
            @Override
            public void onCollideNet()
			{
            }
            @Override
            public void onCollideFloor()
			{
            }
        };
        this.x = ball.x;
        this.y = ball.y;
        this.dx = ball.dx;
        this.dy = ball.dy;
        this.nDX = ball.nDX;
        this.nDY = ball.nDY;
	}
    /**
     * Bounces the ball off a player treated as a circle of radius RAYON + Player.RAYON around
     * (getLeft, getTop). It works in the player's frame with the relative velocity, so the player
     * counts as still during the test.
     */
    private void collideTo(Game g, Player p)
	{
        float leftT = p.getLeft();
        float topT = p.getTop();
        float playerDX = p.getDX();
        float playerDY = p.getDY();
        float relDX = this.dx - playerDX;
        float relDY = this.dy - playerDY;
        float sumR = RAYON + Player.RAYON;
        // Cheap rejects: the ball stays clear on the left, on the right, or above, judged at the
        // start and after one relative move; there is no reject for a ball below the centre.
        if (this.x + sumR < leftT)
		{
            if (this.x + relDX + sumR < leftT)
			{
                return;
            }
        }
		else if ((this.x - sumR > leftT) && ((this.x + relDX - sumR) > leftT))
		{
            return;
        }
        if ((this.y - sumR > topT) && ((this.y + relDY - sumR) > topT))
		{
            return;
        }
        boolean collides = false;
        float t = 0;
        // Already overlapping: bounce at t = 0 only while the ball heads toward the centre
        // (negative dot product), so a ball already moving away is let go.
        if ((this.x - leftT) * (this.x - leftT) + (this.y - topT) * (this.y - topT) <= sumR * sumR)
		{
            collides = (this.x - leftT) * relDX + (this.y - topT) * relDY < 0;
        }
		else
		{
            float a = relDX * relDX + relDY * relDY;
            // discriminant of |relative position + relative speed * t| = sumR
            float c = sumR * sumR * a - relDX * relDX * topT * topT + (2 * relDX * relDX * this.y + 2 * relDX * relDY * leftT - 2 * relDX * relDY * this.x) * topT - relDX * relDX * this.y * this.y + (2 * relDX * relDY * this.x - 2 * relDX * relDY * leftT) * this.y - relDY * relDY * leftT * leftT + 2 * relDY * relDY * this.x * leftT - relDY * relDY * this.x * this.x;
            // c is a·sumR² minus the squared cross product of relative position and speed; the
            // roots (−(p·v) ∓ √c)/a are the two crossing times, and a negative c means the path
            // misses.
            if (c >= 0)
			{
                c = FMath.sqrt(c);
                float x1 = -(c - relDY * topT + relDY * this.y - relDX * leftT + relDX * this.x) / a;
                float x2 = (c + relDY * topT - this.y * relDY + relDX * leftT - this.x * relDX) / a;
                t = minPositiveTime(x1, x2);
                collides = !((t < 0) || (t > g.getDT()));
            }
        }
        if (collides)
		{
            this.colSensor.onCollidePlayer(p);
            // Ball exactly on top of a still player: bounce straight up. With gravity step G, vY =
            // G − dy, so once move() subtracts G the new dy is −dy; speeds under MINSPEED are
            // pushed out to ±MINSPEED.
            if (this.dx == 0 && playerDX == 0 && this.x == leftT)
			{
                float vY = Main.dx(Main.G) - this.dy;
                if ((vY > 0) && (vY < MINSPEED))
				{
                    vY = MINSPEED;
                }
				else if ((vY < 0) && (vY > -MINSPEED))
				{
                    vY = -MINSPEED;
                }
                g.setDT(t);
                this.nDX = 0;
                this.nDY = vY;
            }
			else
			{
                // The ball's place at contact, relative to the player's start: the player has
                // moved by its own speed by then too.
                float v1X = this.x + relDX * t;
                float v1Y = this.y + relDY * t;
                // Reflects the relative velocity across the tangent at contact. Example: contact
                // straight above gives tangent angle 0; a relative velocity (0, −1) gives atan2(1,
                // 0) = π/2, so norm = 0 + π − π/2 = π/2 and the ball leaves straight up at the
                // same speed.
                float norm = FMath.atan2(v1Y - topT, v1X - leftT) - FMath.PI_2;
                norm = norm + FMath.PI - (FMath.atan2(-relDY, -relDX) - norm);
                float speed = FMath.hypot(relDX, relDY);
                g.setDT(t);
                this.nDX = playerDX + speed * FMath.cos(norm);
                // Player velocity is added back; the extra Main.dx(Main.G) cancels the gravity
                // move() subtracts on the next step.
                this.nDY = playerDY + speed * FMath.sin(norm) + Main.dx(Main.G);
				controlSpeed();
            }
        }
    }
	/**
	 * Scales the pending velocity up to MINSPEED when slower, keeping its direction; faster values
	 * are left for move() to cap.
	 */
	private void controlSpeed()
    {
        float d = nDX * nDX + nDY * nDY;
        if (d < MINSPEED * MINSPEED)
        {
            d = FMath.sqrt(d);
            nDX *= MINSPEED / d;
            nDY *= MINSPEED / d;
        }
    }
    /**
     * Side walls sit where the centre reaches x = RAYON or x = 1 − RAYON, and the earlier
     * non-negative time wins. The floor is tested against the possibly shortened budget, so it
     * overrides a wall hit only when not later.
     */
    public void collideToWalls(Game g)
    {
        float t;
        t = minPositiveTime(
                (RAYON - x) / dx,
                (1 - RAYON - x) / dx
        );
        if (t >= 0 && t <= g.getDT())
        {
            g.setDT(t);
            this.nDX = -dx;
            this.nDY = dy;
            this.colSensor.onCollideWall();
        }
        t = (RAYON - y) / dy;
        if (t >= 0 && t <= g.getDT())
        {
            g.setDT(t);
            this.nDX = dx;
            // Same gravity compensation as the player bounce: after move() the vertical speed
            // becomes −dy.
            this.nDY = Main.dx(Main.G) - dy;
            this.colSensor.onCollideFloor();
        }
    }
	/**
	 * Each later check replaces nDX/nDY when its time is earlier or equal, so on an exact tie the
	 * walls win.
	 */
	public void collide(Game g)
	{
		collideTo(g, g.playerOne());
        collideTo(g, g.playerTwo());
		collideToNet(g);
        collideToWalls(g);
	}
	/**
	 * Treats the net as a box from XFILET to IFILET and from 0 to HFILET, grown by RAYON: left
	 * face, right face, top, then the four corners as points. onCollideNet fires at most once per
	 * call, however many parts are touched.
	 */
	public void collideToNet(Game g)
	{
        boolean collides = false;
        boolean touched = false;
        float t = 0;
        collides = Math.abs(Main.XFILET - this.x) <= RAYON;
        if (collides)
        {
            // Already touching the left face: contact only while moving right, with t left at 0.
            collides = this.dx > 0;
        }
		else
		{
            t = (Main.XFILET - RAYON - this.x) / this.dx;
            collides = (t >= 0) && (t <= g.getDT());
        }
        if (collides)
        {
            collides = this.y + this.dy * t <= Main.HFILET + RAYON;
            if (collides)
            {
                g.setDT(t);
                this.nDX = -dx;
                this.nDY = dy;
            }
            touched = true;
        }
        collides = Math.abs(Main.IFILET - this.x) <= RAYON;
        if (collides)
        {
            collides = this.dx < 0;
            // Reset because t may still hold the left-face time.
            t = 0;
        }
		else
		{
            t = (Main.IFILET + RAYON - this.x) / this.dx;
            collides = (t >= 0) && (t <= g.getDT());
        }
        if (collides)
        {
            collides = this.y + this.dy * t <= Main.HFILET + RAYON;
            if (collides)
            {
                g.setDT(t);
                this.nDX = -this.dx;
                this.nDY = this.dy;
            }
            touched = true;
        }
        collides = Math.abs(Main.HFILET - this.y) <= RAYON;
        if (collides)
        {
            collides = this.dy < 0;
            t = 0;
        }
		else
		{
            t = (Main.HFILET + RAYON - this.y) / this.dy;
            collides = (t >= 0) && (t <= g.getDT());
        }
        if (collides)
        {
            float i = this.x + this.dx * t;
            // The top counts only where the centre at that moment lies over the net widened by
            // RAYON on each side; past that the corner tests apply.
            collides = (i >= Main.XFILET - RAYON) && (i <= Main.IFILET + RAYON);
            if (collides)
            {
                g.setDT(t);
                this.nDX = this.dx;
                this.nDY = Main.dx(Main.G) - this.dy;
				controlSpeed();
            }
            touched = true;
        }
        if (collideToPoint(g, Main.XFILET, Main.HFILET))
		{
            touched = true;
        }
        if (collideToPoint(g, Main.IFILET, Main.HFILET))
		{
            touched = true;
        }
        if (collideToPoint(g, Main.XFILET, 0))
		{
            touched = true;
        }
        if (collideToPoint(g, Main.IFILET, 0))
		{
            touched = true;
        }
        if (touched)
		{
            this.colSensor.onCollideNet();
        }
	}
	/**
	 * Same swept-circle test as collideTo but against a fixed point, so the ball's own velocity is
	 * the relative one and the radius is RAYON alone. Returns whether a contact lands within the
	 * budget; no gravity term is added to nDY here.
	 */
	public boolean collideToPoint(Game g, float xP, float yP)
	{
        boolean collides = false;
        float t = 0;
        collides = this.x + RAYON < xP ? !(this.x + this.dx + RAYON < xP) : !(this.x - RAYON > xP) || !(this.x + this.dx - RAYON > xP);
        if (!collides)
		{
            return false;
        }
        collides = !(this.y - RAYON > yP) || !(this.y + this.dy - RAYON > yP);
        if (!collides)
		{
            return false;
        }
        float e = RAYON * RAYON;
        float a = -this.dx * this.dx * yP * yP + (this.dx * 2 * this.dx * this.y + this.dx * 2 * this.dy * xP - this.dx * 2 * this.dy * this.x) * yP - this.dx * this.dx * this.y * this.y + (this.dx * 2 * this.dy * this.x - this.dx * 2 * this.dy * xP) * this.y - this.dy * this.dy * xP * xP + 2 * this.dy * this.dy * this.x * xP - this.dy * this.dy * this.x * this.x + (this.dy * this.dy + this.dx * this.dx) * e;
        collides = a >= 0;
        if (collides)
		{
            a = FMath.sqrt(a);
            t = minPositiveTime(
                -(a - this.dy * yP + this.dy * this.y - this.dx * xP + this.dx * this.x) / (this.dy * this.dy + this.dx * this.dx),
                (a + this.dy * yP - this.y * this.dy + this.dx * xP - this.x * this.dx) / (this.dy * this.dy + this.dx * this.dx)
            );
            collides = t >= 0 && t <= g.getDT();
            if (collides)
			{
                float v1X = this.x + this.dx * t;
                float v1Y = this.y + this.dy * t;
                float norm = FMath.atan2(v1Y - yP, v1X - xP) - FMath.PI_2;
                norm = norm + FMath.PI - (FMath.atan2(-this.dy, -this.dx) - norm);
                float speed = FMath.hypot(this.dx, this.dy);
                // A slow ball is given at least MINSPEED as it leaves the point.
                if (speed < MINSPEED)
				{
                    speed = MINSPEED;
                }
                g.setDT(t);
                this.nDX = speed * FMath.cos(norm);
                this.nDY = speed * FMath.sin(norm);
            }
        }
        return collides;	
	}
	
	/**
	 * Returns the smaller non-negative of the two, else x. Examples: (−2, 3) gives 3, (4, 1) gives
	 * 1, (−1, −5) gives −1, which callers drop through their t ≥ 0 test.
	 */
	public float minPositiveTime(float x, float y)
	{
        if ((y >= 0) && ((x < 0) || (y < x)))
        {
            return y;
        }
		else
		{
            return x;
        }
	}
	/**
	 * Folds the pair version over the arguments left to right; needs at least one value.
	 */
	public float minPositiveTime(Float... x)
	{
        float min = x[0];
        for (int i = 1; i < x.length; i++)
		{
            min = minPositiveTime(min, x[i]);
        }
        return min;
	}
	/**
	 * Reflects about the court centre: x becomes 1 − x and both horizontal speeds flip, while
	 * height and vertical speeds stay.
	 */
	public Ball mirror()
	{
        Ball b = new Ball(this);
        b.x = 1 - this.x;
        b.dx = -this.dx;
        b.nDX = -this.nDX;
		return b;
	}
	public void move(Game g)
	{
        // Position uses the old speed scaled by g.practiseDx; only after that does the pending
        // velocity take over.
        this.x += g.practiseDx(this.dx);
        this.y += g.practiseDx(this.dy);
        this.dx = this.nDX;
        this.dy = this.nDY;
        this.dy -= Main.dx(Main.G);
        this.nDX = this.dx;
        this.nDY = this.dy;
        float d = this.dx * this.dx + this.dy * this.dy;
        // Only nDX/nDY are capped, so dx/dy stay uncapped for the next collision tests and
        // position step; the capped value takes over one move later unless a collision writes
        // nDX/nDY first.
        if (d > MAXSPEED * MAXSPEED)
		{
            d = FMath.sqrt(d);
            this.nDX *= MAXSPEED / d;
            this.nDY *= MAXSPEED / d;
        }
	}
	/**
	 * Places the ball and clears current and pending speeds, so nothing carries into the next
	 * move().
	 */
	public void replace(float left, float top)
	{
        this.x = left;
        this.y = top;
        this.dx = 0;
        this.dy = 0;
        this.nDX = 0;
        this.nDY = 0;
	
	}
    /**
     * Sets the current speed only; the next move() uses it for the position step, then overwrites
     * it with nDX.
     */
    public void setDX(float dx)
    {
        this.dx = dx;
    }

    public void setDY(float dy)
    {
        this.dy = dy;
    }

    public void setLeft(float x)
    {
        this.x = x;
    }

    public void setSensor(CollisionListener sensor)
    {
        colSensor = sensor;
    }

    public void setTop(float y)
    {
        this.y = y;
    }

    public void setnDX(float nDX)
    {
        this.nDX = nDX;
    }

    public void setnDY(float nDY)
    {
        this.nDY = nDY;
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

    public float getnDX()
    {
        return nDX;
    }

    public float getnDY()
    {
        return nDY;
    }
	/**
	 * Clears only the current horizontal speed; nDX is kept and comes back at the next move()
	 * unless it is set too.
	 */
	public void stop()
	{
		this.dx = 0;
	}
}
