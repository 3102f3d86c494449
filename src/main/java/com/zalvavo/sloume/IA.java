/*
 * Drives the computer-controlled right-hand player by planning against forward simulations of the
 * game. init() first records, step by step, how high the right player rises during a jump. Each
 * replan in searchStrategy simulates the ball's flight, notes when and where it falls through each
 * of those heights, then replays the rally with candidate moves (walk, jump, or jump then smash).
 * Each candidate's end state is scored by utilite as a list compared lexicographically by better,
 * and the winner becomes currentStrategy. Every frame, prepareMove replans if a rethink is due and
 * execStrategy steers the player, while updateStatus advances either the shared strategy clock or
 * the rethink and repositioning countdowns.
 */
package com.zalvavo.sloume;

import java.util.ArrayList;
import java.util.Random;

public class IA
{
    /**
     * Set when a replan is pending; prepareMove only acts on it once reThinkTime has dropped to
     * zero or below.
     */
    private boolean reThink;
    /**
     * True once a replan in the current exchange found the ball ending in the right half; cleared,
     * with nbEchanges incremented, when a later replan sees it ending on the left.
     */
    private boolean aPlayed;
    /**
     * Counts replans after the first one that each found the ball on the right while aPlayed stays
     * true; reset to 0 at the first such replan of an exchange.
     */
    private int nbControls;
    /**
     * Number of times the ball left the AI's side since newPoint; on HARD it switches off aim
     * jitter once non-zero, and it scales the EASY give-up test.
     */
    private int nbEchanges;
    /**
     * Must be set through setLevel before any replan, since searchStrategy and reThink switch on
     * it and a switch on a null enum throws NullPointerException.
     */
    private Main.Difficulty level;
    /**
     * One generator shared by every instance for aim jitter.
     */
    private static final Random RAND=new Random();
    /**
     * Countdown, set to 0.1 after each replan, before HARD may recenter the player; it only
     * decreases while no strategy is active.
     */
    private float timeReplacing;
    /**
     * Plan being executed; null when no candidate was found or after reThink clears it.
     */
    private Strategy currentStrategy;
    /**
     * Delay before a pending replan runs, set per level by reThink.
     */
    private float reThinkTime;
    /**
     * Scoring mode read by utilite; set in searchStrategy before any candidate is scored.
     */
    private Choice choice;

    /**
     * Height of the right player's top at each simulation step of a jump, index 0 being the step
     * the jump starts; filled by init and shared by all instances, so init must run before any
     * replan.
     */
    private static ArrayList<Float> jumpPosY;

    /**
     * Compares utility lists lexicographically: the first differing index decides, and the larger
     * value wins. When one list is a prefix of the other, the shorter wins, and equal lists are
     * not better, so the selection loop keeps the earliest of tied candidates. For example, [1,
     * 0.2] beats [1, 0.1], and [0] beats [0, -0.3].
     */
    private boolean better(ArrayList<Float> u1,ArrayList<Float> u2)
    {
        int max=Math.min(u1.size(),u2.size());
        for(int i=0;i<max;i++)
        {
            if(u1.get(i)>u2.get(i))
                return true;
            if(u1.get(i)<u2.get(i))
                return false;
        }
        return u1.size()<u2.size();
    }

    /******************************************
     *
     * ELEMENTS PRINCIPAUX
     */
    private enum Choice
    {
        /**
         * BEST is picked on HARD, SOFT on MEDIUM and on EASY when the give-up test fails, and LOSE
         * only on EASY.
         */
        BEST(),SOFT(),LOSE()
    }
    /**
     * Holds one candidate plan together with the simulated game it led to; timeShot is the
     * simulated time from the AI player's first contact to the end of the replay. Timing is read
     * from a single static clock shared by all instances, so reInit must be called when planning
     * starts for the plan's times to line up.
     */
    public static class Strategy
    {
        /* Paramètres d'une stratégie:
            butX: position visée avant le saut
            butX2: position visée pour le smash
            tJump: instant du saut
            smashDelay: délai entre le saut et le smash
            collision: premier contact de la balle (rien, joueur droite, sol)
        */
        private final float timeShot;

        /**
         * Compared against tJump and tJump+smashDelay, which come from simulation times measured
         * from the same planning instant.
         */
        private static float tAbs=0;//temps écoulé depuis le choix de la stratégie
        public final float butX,butX2;
        public final float smashDelay;
        /**
         * NaN means never jump, since any comparison with NaN is false.
         */
        private float tJump;
        /**
         * Final state of the replay, which utilite reads for ball and player positions.
         */
        public final Game resultat;
        /**
         * Which came first in the replay: nothing, a touch by the AI player, or the floor.
         */
        public final static int COLLIDE_NOTHING=0,COLLIDE_PLAYER=1,COLLIDE_FLOOR=2;
        public final int collision;

        public static void reInit()
        {
            tAbs=0;
        }

        /**
         * timeAdd is scaled by Main.stepDt() so the clock uses the same units as the simulated
         * time t in simulGame.
         */
        public static void update(float timeAdd)
        {
            tAbs +=timeAdd*Main.stepDt();
        }

        /**
         * Always false when tJump is NaN, so ground plans never jump.
         */
        public boolean mustJump()
        {
            return tAbs >=tJump;
        }

        public boolean mustSmash()
        {
            // With smashDelay infinite the sum is infinite, so this never holds for a finite
            // clock.
            return tAbs >=tJump+smashDelay;
        }
        /**
         * Jump-then-smash plan: stand at butX, jump at tJump, then move to butX2 once smashDelay
         * more has elapsed.
         */
        public Strategy(float butX,float butX2,float timeShot,float tJump,float smashDelay,Game resultat,int collision)
        {
            this.butX=butX;
            this.butX2=butX2;
            this.timeShot=timeShot;
            this.tJump=tJump;
            this.resultat=resultat;
            this.collision=collision;
            this.smashDelay=smashDelay;
        }

        /**
         * Jump plan without a smash: smashDelay is infinite, so mustSmash stays false, and butX2
         * equals butX.
         */
        public Strategy(float butX,float timeShot,float tJump,Game resultat,int collision)
        {
            this.butX=butX;
            this.butX2=butX;
            this.timeShot=timeShot;
            this.tJump=tJump;
            this.resultat=resultat;
            this.collision=collision;
            this.smashDelay=Float.POSITIVE_INFINITY;
        }

        /**
         * Ground plan: tJump is NaN, so mustJump never holds and the player only walks to butX.
         */
        public Strategy(float butX,float timeShot,Game resultat,int collision)
        {
            this.butX=butX;
            this.butX2=butX;
            this.timeShot=timeShot;
            this.tJump=Float.NaN;
            this.resultat=resultat;
            this.collision=collision;
            this.smashDelay=Float.POSITIVE_INFINITY;
        }
    }

    /**
     * Hooks through which simulGame reports each step and collision of a simulated game.
     */
    public interface VirtualListener
    {
        boolean onPreMove(Game game, float dt);//retourne vrai si stop la simulation

        boolean onPostMove(Game game, float dt);//retourne vrai si stop la simulation
        /**
         * Collision hooks also end the simulation by returning true; the loop then stops after the
         * current step's onPostMove.
         */
        boolean onCollideFloor(Ball ball);
        boolean onCollideNet(Ball ball);
        boolean onCollideWall(Ball ball);
        boolean onCollidePlayer(Ball ball, Player player);
        /**
         * Called once after the loop with the final game and the elapsed simulated time.
         */
        void onFinish(Game game, float dt);

        /**
         * Called on the new game before its first step, letting callers remove players or start a
         * jump.
         */
        void onInit(Game game);

    }
    /**
     * Plays a game built from the given one until a hook asks to stop. Each step calls onPreMove
     * with the time before the move, advances the game, then calls onPostMove with the new time,
     * so a post-move time reappears as the next pre-move time. The loop has no other exit, so some
     * hook must eventually return true.
     */
    private static void simulGame(Game game, final VirtualListener listener)
    {
        final Game nGame=new Game(game);
        // A one-element array so the anonymous collision callbacks can clear the flag.
        final boolean[] playing={true};
        final Ball ball=nGame.getBall();
        // Collision events only clear the flag; the loop notices it after the current step's
        // onPostMove.
        ball.setSensor(new Ball.CollisionListener(){

            @Override
            public void onCollideFloor() {

                if(listener.onCollideFloor(ball)){playing[0]=false;}
            }

            @Override
            public void onCollideNet() {

                if(listener.onCollideNet(ball)){playing[0]=false;}
            }

            @Override
            public void onCollidePlayer(Player player) {

                if(listener.onCollidePlayer(ball,player)){playing[0]=false;}
            }

            @Override
            public void onCollideWall() {
                if(listener.onCollideWall(ball)){playing[0]=false;}
            }
        });
        listener.onInit(nGame);
        // Stopped after onInit, so no listener can leave the left player moving.
        nGame.playerOne().stop();
        float t=0;
        while(playing[0])
        {
            if(listener.onPreMove(nGame,t))
            {
                playing[0]=false;
                break;
            }
            // t accumulates move()'s return value in Main.stepDt() units, the same units
            // Strategy.update uses.
            t+=nGame.move()*Main.stepDt();
            if(listener.onPostMove(nGame,t))
            {
                playing[0]=false;
                break;
            }
        }
        listener.onFinish(nGame,t);
    }

    /**
     * Scores a candidate from its simulated end state as a list compared by better. ball and
     * pRight come from the replay's final game, while pLeft comes from the real game at planning
     * time. The first key ranks outcome classes and the second breaks ties; a ball ending left of
     * 0.5 means it was sent over. timeShot divides several distances, so shorter flights give
     * larger magnitudes.
     */
    private ArrayList<Float> utilite(final Game game,final Strategy strategy)
    {
        final Game resultat = strategy.resultat;
        Ball ball = resultat.getBall();
        Player pLeft = game.playerOne(),pRight=resultat.playerTwo();
        final ArrayList<Float> utilites = new ArrayList<>();
        switch (choice) {

            /**
             Choice.BEST:
             si balle à gauche
                marquer si l'advers est au fond
             sinon
                récupérer la balle,et créer une trajectoire difficile si l'adversaire est proche, sinon une simple
             */
            case BEST:
                if (ball.getLeft() < 0.5f) {
                    // Key 1 is 1 unless the AI's own player ended beyond 0.75, in which case it is
                    // 0.5.
                    utilites.add((pRight.getLeft() > 0.75f) ? 0.5f : 1.f);
                    // Key 2 grows with how far the ball lands from the left player's current x per
                    // unit of flight time; for example, a distance of 0.3 over a timeShot of 0.5
                    // gives 0.6.
                    utilites.add(Math.abs(ball.getLeft() - pLeft.getLeft()) / strategy.timeShot);

                } else {
                    switch (strategy.collision)
                    {
                        case Strategy.COLLIDE_PLAYER:
                            // Distance from the AI player's final x to where the ball ended, per
                            // unit of flight time.
                            float tIntercept = Math.abs(ball.getLeft() - pRight.getLeft()) / strategy.timeShot;
                            // A deep player with a small tIntercept gets key 1 and prefers the
                            // ball ending near 0.625; otherwise it gets key 0.25, with a smaller
                            // tIntercept preferred.
                            if(pRight.getLeft()>0.75f&&tIntercept<Main.DX(Player.MAXDX))
                            {
                                utilites.add(1.f);
                                utilites.add(-Math.abs(0.625f - ball.getLeft()));
                            }
                            else
                            {
                                utilites.add(0.25f);
                                utilites.add(-tIntercept);
                            }
                            break;
                        // Floor-first gives a single key of 0; with COLLIDE_NOTHING nothing is
                        // added here and the list stays empty.
                        case Strategy.COLLIDE_FLOOR:
                            utilites.add(0.f);
                            break;
                    }
                }
                break;
            case SOFT:
                float tIntercept, playerDx;
                if (ball.getLeft() < 0.5f) {
                    playerDx = Math.abs(ball.getLeft() - pRight.getLeft());
                    // On EASY, key 1 drops to 0.5 when the ball ended 0.5 or more from the AI
                    // player's final x, or when the shot took under 0.6.
                    utilites.add((level == Main.Difficulty.EASY && (playerDx >= 0.5f || strategy.timeShot < 0.6f)) ? 0.5f : 1.f);
                    utilites.add(strategy.timeShot / playerDx);

                } else {
                    tIntercept = Math.abs(ball.getLeft() - pRight.getLeft()) / strategy.timeShot;
                    switch (strategy.collision)
                    {
                        case Strategy.COLLIDE_PLAYER:
                            // A reachable interception scores 0.75 and prefers the ball ending
                            // near 0.65.
                            if (tIntercept < Main.DX(Player.MAXDX))
                            {
                                utilites.add(0.75f);
                                utilites.add(-Math.abs(.65f - ball.getLeft()));
                            }
                            else
                            {
                                utilites.add(0.25f);
                                utilites.add(-tIntercept);
                            }
                            break;
                        // Floor-first or no contact gives key 0, then a smaller tIntercept is
                        // preferred.
                        default:
                            utilites.add(0.0f);
                            utilites.add(-tIntercept);
                            break;
                    }
                }
                break;
            case LOSE:
                // LOSE ranks the ball staying on the AI's side highest: landing left scores 0, a
                // player contact that keeps it right scores 0.5, and otherwise it scores 1 with
                // the ball ending nearest 0.5 preferred.
                if (ball.getLeft() < 0.5f) {
                    utilites.add(0.f);
                    utilites.add(strategy.timeShot);
                } else if ( strategy.collision== Strategy.COLLIDE_PLAYER){
                    utilites.add(0.5f);
                    utilites.add(-Math.abs(.75f - ball.getLeft()));
                } else {
                    utilites.add(1.0f);
                    utilites.add(-Math.abs(.5f - ball.getLeft()));

                }
                break;

        }
        return utilites;
    }

    /**
     * Starts with a replan pending and no delay.
     */
    public IA()
    {
        newPoint();
    }

    /**
     * Fills jumpPosY by simulating a jump of the right player alone on a fresh game. Each step
     * records its top height, and the run ends once its vertical speed turns negative, so the list
     * holds only the rising part of the jump, one entry per step.
     */
    public static void init()
    {
        Game game=new Game();
        game.init();
        jumpPosY=new ArrayList<>();
        simulGame(game,new VirtualListener(){

            @Override
            public boolean onPreMove(Game game, float dt)
            {
                // Recorded before each move, so entry 0 is the height at the start of the jump.
                jumpPosY.add(game.playerTwo().getTop());
                return false;
            }

            @Override
            public boolean onPostMove(Game game, float dt)
            {
                return game.playerTwo().getDY()<0;
            }

            @Override
            public boolean onCollideFloor(Ball ball)
            {
                return false;
            }

            @Override
            public boolean onCollideNet(Ball ball)
            {
                return false;
            }

            @Override
            public boolean onCollideWall(Ball ball)
            {
                return false;
            }

            @Override
            public boolean onCollidePlayer(Ball ball, Player player)
            {
                return false;
            }

            @Override
            public void onFinish(Game game, float dt)
            {

            }

            @Override
            public void onInit(Game game)
            {
                Game.removePlayer(game.playerOne());
                game.playerTwo().jump();
            }
        });
    }

    /**
     * Replans from the real game. It clears the current plan, restarts the strategy clock and
     * stops the AI player, then simulates the ball without that player to learn where it ends up
     * and, for each jumpPosY step, when and where it falls low enough to meet a player at that
     * height. If the ball ends in the right half, candidate plans are replayed and the
     * best-scoring one becomes currentStrategy; otherwise the exchange counter may advance.
     */
    private void searchStrategy(final Game refGame)
    {
        currentStrategy=null;
        Strategy.reInit();
        // Stops the real AI player before the game is copied for simulation.
        refGame.playerTwo().stop();
        // Counts player contacts during the flight; typeTouch becomes 1 on the second contact,
        // which disables planning in onFinish.
        final int[] touch = {0};
        final int[] typeTouch={0};
        // jumpXY[i] holds the time and ball x when the ball first falls through jump height i; a
        // NaN time means it never did.
        final float[][] jumpXY=new float[jumpPosY.size()][2];
        for(int i=0;i<jumpXY.length;i++)
        {
            jumpXY[i][0]=Float.NaN;
        }
        simulGame(refGame, new VirtualListener()
        {
            @Override
            public boolean onPreMove(Game game, float dt)
            {

                return false;
            }

            @Override
            public boolean onPostMove(Game game, float dt)
            {
                final Ball ball = game.getBall();
                // Only the descending part counts; each height is filled once, at the first step
                // the ball's bottom is below that jump's player top plus Player.RAYON.
                if (ball.getDY() < 0)
                {
                    for(int i=0;i<jumpXY.length;i++)
                    {
                        if(Float.isNaN(jumpXY[i][0])&&ball.getTop()-Ball.RAYON<jumpPosY.get(i)+Player.RAYON)
                        {
                            jumpXY[i][0]=dt;
                            jumpXY[i][1]=ball.getLeft();
                        }
                    }
                    // Stops once the ball's bottom is below Player.RAYON, low enough for a
                    // standing player.
                    return ball.getTop()-Ball.RAYON< 0 + Player.RAYON;
                }
                else
                    return false;
            }

            @Override
            public boolean onCollideFloor(Ball ball)
            {
                // A floor hit also ends the flight.
                return true;
            }

            @Override
            public boolean onCollideNet(Ball ball)
            {
                return false;
            }

            @Override
            public boolean onCollideWall(Ball ball)
            {
                return false;
            }

            @Override
            public boolean onCollidePlayer(Ball ball, Player player)
            {
                touch[0]++;
                if (touch[0] >= 2)
                {
                    typeTouch[0]=1;
                    return true;
                }
                else
                    return false;
            }

            @Override
            public void onInit(Game game)
            {
                // The left player is held still and the AI player is removed, so the flight shows
                // where the ball goes without the AI.
                game.playerOne().stop();
                Game.removePlayer(game.playerTwo());
            }

            @Override
            public void onFinish(Game game, float timeShot)
            {
                // Plans only when the flight did not end on a second player contact.
                if(typeTouch[0]==0)
                {
                    // Aim jitter applies on every level except HARD after the first exchange.
                    boolean darkness=nbEchanges==0||level!=Main.Difficulty.HARD;

                    final Ball ball = game.getBall();
                    // A ball ending in the right half means the AI must play it; aPlayed and
                    // nbControls track repeated replans within the same exchange.
                    if (ball.getLeft() > 0.5f)
                    {
                        if(aPlayed)
                            nbControls++;
                        else
                        {
                            aPlayed=true;
                            nbControls=0;
                        }
                        switch (level)
                        {
                            /*********************
                             * CHOICE
                             */
                           case HARD:
                                choice = Choice.BEST;
                                break;
                            case MEDIUM:
                                choice = Choice.SOFT;
                                break;
                            case EASY:
                                // Gives up with LOSE when this product exceeds 0.5. For example,
                                // ball at 0.7, player at 0.6, timeShot 1, nbControls 0 and
                                // nbEchanges 0 give (0.1+0.1)/1.1 ≈ 0.182, times 1.5 times 1 ≈
                                // 0.27, so SOFT is chosen; with nbEchanges 2 the product doubles
                                // to ≈ 0.55, so LOSE is chosen.
                                if((Math.abs(ball.getLeft() - refGame.playerTwo().getLeft()) + .1f) / (.1f + 1) / timeShot * Math.abs(1.5f - nbControls) * Math.max(nbEchanges, 1) > 0.5f)
                                {
                                    choice = Choice.LOSE;
                                }
                                else
                                {
                                    choice = Choice.SOFT;
                                }
                                break;
                        }

                         /**
                         Type 1: se déplace sur l'axe x vers le point d'impact, sans sauter
                         */
                        ArrayList<Strategy> strategies = new ArrayList<Strategy>(15);
                        // Five walk-only candidates aimed at the landing x shifted by -R, -R/2, 0,
                        // R/2 and R (R being Player.RAYON), plus up to ±R/8 of jitter when
                        // darkness holds.
                        for (int offset = -2; offset <= 2; offset++)
                        {
                            final float pointHit = ball.getLeft() + offset * Player.RAYON / 2.0f + (darkness?(RAND.nextFloat()-0.5f)*Player.RAYON/4:0);
                            // Fresh counters for each replay, captured by the listener below.
                            final int[] touch = {0};
                            final int[] bCollide = {0};
                            final float[] tSupposed = {0.f};
                            final float[] timeSouvenir = {0.f};

                            simulGame(refGame, new VirtualListener()
                            {
                                @Override
                                public boolean onPreMove(Game game, float dt)
                                {
                                    // moveTo is reissued every step so the player keeps heading
                                    // for pointHit; timeSouvenir keeps the time of the latest
                                    // step.
                                    game.playerTwo().moveTo(pointHit);
                                    timeSouvenir[0] =dt;
                                    return false;
                                }

                                @Override
                                public boolean onPostMove(Game game, float dt)
                                {
                                    return false;
                                }

                                @Override
                                public boolean onCollideFloor(Ball ball)
                                {
                                    // Marks floor-first only if the AI player has not touched the
                                    // ball yet; the replay ends either way.
                                    if(bCollide[0]==0)
                                    {
                                        bCollide[0]=2;
                                    }
                                    return true;
                                }

                                @Override
                                public boolean onCollideNet(Ball ball)
                                {

                                    return false;
                                }

                                @Override
                                public boolean onCollideWall(Ball ball)
                                {
                                    return false;
                                }

                                @Override
                                public boolean onCollidePlayer(Ball ball, Player player)
                                {
                                    // The first contact records its step time as tSupposed and
                                    // sets collision to 1; a second contact ends the replay.
                                    touch[0]++;
                                    if (touch[0] >= 2)
                                        return true;
                                    else
                                        tSupposed[0] =timeSouvenir[0];
                                    bCollide[0] =1;
                                    return false;
                                }

                                @Override
                                public void onFinish(Game game, float dt)
                                {
                                    final float butX;
                                    if(level==Main.Difficulty.MEDIUM&&nbEchanges != 0)//perd en précision
                                    {
                                        // Shifts only the stored target, by up to ±R/8; the replay
                                        // itself used the exact pointHit.
                                        butX = pointHit + (RAND.nextFloat()-0.5f)*Player.RAYON/4;
                                    }
                                    else
                                    {
                                        butX = pointHit;
                                    }
                                    // timeShot is the time from the first contact to the end of
                                    // the replay; with no contact, tSupposed stays 0 and it is the
                                    // whole replay time.
                                    strategies.add(new Strategy(butX, dt- tSupposed[0], game, bCollide[0]));
                                }

                                @Override
                                public void onInit(Game game)
                                {
                                    Game.removePlayer(game.playerOne());
                                }

                            });
                        }
                        /**
                         * Type 2: se place sous la balle et saute au moment où elle atteint la hauteur du saut
                         */
                        for (int offset = -2; offset <= 2; offset++)
                        {
                            // butX is the horizontal offset between the player's centre and the
                            // ball, from -R to R in half-radius steps.
                            float butX=Player.RAYON*offset/2.f;
                            if(darkness)
                                butX+=(RAND.nextFloat()-0.5f)*Player.RAYON/4.f;
                            // alpha is the height of a circle of radius R at horizontal offset
                            // butX: 0 at ±R and R at 0. A larger alpha lowers the threshold MAXY -
                            // Ball.RAYON - alpha, and with it the first jump step that reaches it.
                            float alpha=FMath.sqrt(Player.RAYON*Player.RAYON-butX*butX);
                            int j;
                            // j is the first jump step whose height reaches the threshold; if j
                            // equals jumpPosY.size(), no step does and the offset is skipped.
                            for(j=0;j<jumpPosY.size();j++)
                            {
                                if(jumpPosY.get(j)>=Player.MAXY-Ball.RAYON-alpha)
                                    break;
                            }

                            if(j<jumpPosY.size())
                            {

                                // Also skipped when the ball never fell through that height.
                                if(Float.isNaN(jumpXY[j][0]))
                                    continue;

                                float pointHit=jumpXY[j][1]+butX;
                                final int[] touch = {0};
                                final int[] bCollide = {0};
                                // Slightly less than the recorded time, so the strict dt > tJump
                                // test already holds at the step whose pre-move time equals the
                                // recorded post-move time.
                                final float tJump=jumpXY[j][0]-Main.stepDt()*0.01f;
                                final float[] tSupposed = {0.f};
                                final float[] timeSouvenir = {0.f};
                                simulGame(refGame, new VirtualListener()
                                {
                                    @Override
                                    public boolean onPreMove(Game game, float dt)
                                    {
                                        game.playerTwo().moveTo(pointHit);
                                        // jump() is reissued every step after tJump.
                                        if(dt> tJump)
                                        {
                                            game.playerTwo().jump();
                                        }
                                        timeSouvenir[0] =dt;
                                        return false;
                                    }

                                    @Override
                                    public boolean onPostMove(Game game, float dt)
                                    {
                                        return false;
                                    }

                                    @Override
                                    public boolean onCollideFloor(Ball ball)
                                    {
                                        if(bCollide[0]==0)
                                        {
                                            bCollide[0]=2;
                                        }
                                        return true;
                                    }

                                    @Override
                                    public boolean onCollideNet(Ball ball)
                                    {
                                        return false;
                                    }

                                    @Override
                                    public boolean onCollideWall(Ball ball)
                                    {
                                        return false;
                                    }

                                    @Override
                                    public boolean onCollidePlayer(Ball ball, Player player)
                                    {

                                        touch[0]++;
                                        if (touch[0] >= 2 )
                                        {
                                            return true;
                                        }
                                        else{
                                            tSupposed[0] =timeSouvenir[0];
                                        }
                                        bCollide[0] =1;
                                        return false;
                                    }


                                    @Override
                                    public void onFinish(Game game, float dt)
                                    {
                                        final float butX;
                                        if(level==Main.Difficulty.MEDIUM&&nbEchanges != 0)//perd en précision
                                        {
                                            butX = pointHit + (RAND.nextFloat()-0.5f)*Player.RAYON/4;
                                        }
                                        else
                                        {
                                            butX = pointHit;
                                        }
                                        // A jump plan carrying tJump, so execStrategy reproduces
                                        // the timing on the real clock.
                                        strategies.add(new Strategy(butX, dt- tSupposed[0], tJump, game, bCollide[0]));
                                    }

                                    @Override
                                    public void onInit(Game game)
                                    {
                                        Game.removePlayer(game.playerOne());
                                    }

                                });

                            }

                        }

                        /**
                         * Type 3: saut suivi d'un smash
                         */
                        if(level==Main.Difficulty.HARD)
                        {
                            // The smash aim sits 0.7R left of the ball, with up to ±0.05 of jitter
                            // only on the first exchange.
                            float butX=-Player.RAYON*0.7f;
                            if(nbEchanges==0)
                            {
                                butX+=(RAND.nextFloat()-0.5f)*0.1f;//permet d'avoir des imperfections sur l'axe x
                            }
                            int j;
                            int grade=3;
                            // The target jump height is three quarters of Player.MAXY; j is the
                            // first jump step reaching it.
                            float jumpHeight=Player.MAXY*grade/4.f;

                            for(j=0;j<jumpPosY.size();j++)
                            {
                                if(jumpPosY.get(j)>=jumpHeight)
                                    break;
                            }

                            if(j<jumpPosY.size()&&!Float.isNaN(jumpXY[j][0]))
                            {
                                // The player first stands 2R/3 to the right of where the ball
                                // falls through that height, then moves to the smash point.
                                float pointJump =jumpXY[j][1]+Player.RAYON*2.0f/3.0f;
                                final float pointSmash=jumpXY[j][1]+butX;
                                int[] touch={0};
                                int[] bCollide={0};
                                final float tJump=jumpXY[j][0]-Main.stepDt()*0.01f;
                                final float[] tSupposed={0.0f};
                                final float[] timeSouvenir={0.f};
                                // Five replays with smash delays of 0, 64, 128, 192 and 256 after
                                // tJump, each added as its own candidate.
                                int nbBound=5;
                                int bound=64;
                                for(int i=0;i<nbBound;i++)
                                {
                                    final int delay=i*bound;
                                    // Each replay counts its own touches from the start.
                                    touch[0]=0;
                                    bCollide[0]=0;
                                    tSupposed[0]=0.0f;
                                    simulGame(refGame, new VirtualListener()
                                    {
                                        @Override
                                        public boolean onPreMove(Game game, float dt)
                                        {
                                            // Before tJump the player holds at pointJump; after
                                            // it, the player keeps jumping and, once the delay has
                                            // also passed, heads for pointSmash.
                                            if(dt> tJump)
                                            {
                                                game.playerTwo().jump();
                                                if(dt> tJump+delay)
                                                    game.playerTwo().moveTo(pointSmash);
                                            }
                                            else
                                            game.playerTwo().moveTo(pointJump);
                                            timeSouvenir[0] =dt;
                                            return false;
                                        }

                                        @Override
                                        public boolean onPostMove(Game game, float dt)
                                        {
                                            return false;
                                        }

                                        @Override
                                        public boolean onCollideFloor(Ball ball)
                                        {
                                            if(bCollide[0]==0)
                                            {
                                                bCollide[0]=2;
                                            }
                                            return true;
                                        }

                                        @Override
                                        public boolean onCollideNet(Ball ball)
                                        {
                                            return false;
                                        }

                                        @Override
                                        public boolean onCollideWall(Ball ball)
                                        {
                                            return false;
                                        }

                                        @Override
                                        public boolean onCollidePlayer(Ball ball, Player player)
                                        {

                                            touch[0]++;
                                            if (touch[0] >= 2)
                                                return true;
                                            else
                                                tSupposed[0] =timeSouvenir[0];
                                            bCollide[0]=1;
                                            return false;
                                        }


                                        @Override
                                        public void onFinish(Game game, float dt)
                                        {
                                            // Uses the seven-argument constructor, so execStrategy
                                            // later moves to pointSmash after the same delay.
                                            strategies.add(new Strategy(pointJump,pointSmash, dt- tSupposed[0], tJump, delay, game, bCollide[0]));
                                        }

                                        @Override
                                        public void onInit(Game game)
                                        {
                                            Game.removePlayer(game.playerOne());
                                        }

                                    });
                                }
                            }
                        }

                        // Keeps the first candidate with the best list, starting from index 0,
                        // which better never prefers over itself; with no candidates,
                        // currentStrategy stays null.
                        if (strategies.size() > 0)
                        {
                            int iMeilleur = 0;
                            ArrayList<Float> uMeilleur = utilite(refGame, strategies.get(0));
                            for (int i = 0; i < strategies.size(); i++)
                            {
                                ArrayList<Float> uS = utilite(refGame, strategies.get(i));
                                if (better(uS,uMeilleur))
                                {
                                    uMeilleur = uS;
                                    iMeilleur = i;
                                }
                            }
                            currentStrategy = strategies.get(iMeilleur);
                        }
                    }
                    else
                    {
                        // A ball ending on the left after the AI had it closes one exchange;
                        // repeated replans on this side count it only once.
                        if(aPlayed)
                        {
                            nbEchanges++;
                            aPlayed=false;
                        }
                    }

                }

            }


        });


    }

    /**
     * Applies the plan each frame: it always heads for butX, jumps from tJump on, and moves to
     * butX2 once the smash delay has also passed. With no plan, HARD waits for timeReplacing to
     * run out and then pulls the player back into x 0.65 to 0.85; other levels leave the player
     * where it is.
     */
    public void execStrategy(Game game)
    {
        Player player=game.playerTwo();
        if(currentStrategy!=null)
        {
            player.moveTo(currentStrategy.butX);
            if(currentStrategy.mustJump())
            {
                player.jump();
                if(currentStrategy.mustSmash())
                player.moveTo(currentStrategy.butX2);
            }
        }
        else if(level==Main.Difficulty.HARD&&timeReplacing<=0)
        {
            if(player.getLeft()<0.65f)
                player.moveTo(0.65f);
            else if(player.getLeft()>0.85f)
                player.moveTo(0.85f);

        }
    }

    /**
     * Resets the per-point counters and asks for an immediate replan; nbControls is left
     * unchanged.
     */
    public void newPoint()
    {
        nbEchanges = 0;
        aPlayed=false;
        reThink=true;
        reThinkTime=0.0f;
    }

    /**
     * Replans at most once per rethink request, then waits 0.1 before HARD recentering is allowed;
     * execStrategy runs on every call.
     */
    public void prepareMove(Game game)
    {
        if(reThink&&reThinkTime<=0)
        {
            searchStrategy(game);
            reThink=false;
            timeReplacing=0.1f;
        }
        execStrategy(game);
    }

    /**
     * Ignored while a replan is already pending. Otherwise it clears the plan and sets a reaction
     * delay: none on HARD, 0.15 on MEDIUM, and 0.2 on EASY only when nbControls is 0.
     */
    public void reThink()
    {
        if(!reThink)
        {
            reThink=true;
            currentStrategy=null;
            switch(level)
            {
                case HARD:
                    reThinkTime=0.0f;
                    break;
                case EASY:
                    if(nbControls==0)
                        reThinkTime=0.2f;
                    else
                        reThinkTime=0.0f;
                    break;
                case MEDIUM:
                reThinkTime=0.15f;
                    break;
            }

        }
    }

    public void setLevel(Main.Difficulty level)
    {
        this.level=level;
    }

    /**
     * While a plan exists, time goes to the strategy clock, which Strategy.update scales itself.
     * Otherwise it counts down timeReplacing and any pending reThinkTime in stepDt units; these
     * countdowns stay frozen while a plan runs.
     */
    public void updateStatus(float removeTime)
    {
        if(currentStrategy!=null)
        {
            Strategy.update(removeTime);
        }
        else
        {
            removeTime*= Main.stepDt();
            timeReplacing-=removeTime;
            if(reThink)
                reThinkTime-=removeTime;
        }
    }

}
