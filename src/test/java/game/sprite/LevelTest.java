/*
 * Starts the emulator once for the class, follows the first level through its states into the next
 * level, then tests wall, paddle and tile collisions on Clock objects built apart from the running
 * game. Private Clock methods and fields are reached by reflection, with every failure turned into
 * an AssertionError. The first test needs the main menu as toMainMenu leaves it; the collision
 * tests build their own Clock but share the static GameMIDlet.score.
 */
package game.sprite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

import z.playw.hyperblocks.GameMIDlet;

/**
 * Job 5: a level from its caption to the next level, then the bounce and tile rules that play
 * rests on, run on a level of its own through the same Clock methods the play loop calls.
 */
public class LevelTest {

    /**
     * Set once in toMainMenu; only the first test drives the running game through it.
     */
    private static GameMIDlet midlet;

    @BeforeClass
    public static void toMainMenu() {
        midlet = Emulator.startAtTheMainMenu(Emulator.SOFT_RIGHT);
    }

    /**
     * getDeclaredMethod looks only at the runtime class, so an inherited method is not found; an
     * exception thrown inside the called method arrives wrapped and also becomes an
     * AssertionError.
     */
    private static Object call(Object owner, String name, Class[] types, Object[] args) {
        try {
            Method m = owner.getClass().getDeclaredMethod(name, types);
            m.setAccessible(true);
            return m.invoke(owner, args);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Uses the same field lookup as Emulator.field, but writes an int.
     */
    private static void set(Object owner, String name, int value) {
        try {
            java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            f.setInt(owner, value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Takes the pool's first entry without checking active, unlike Emulator.firstBall.
     */
    private static SpriteMover firstBall(Clock clock) {
        return (SpriteMover) ((ActorPool) Emulator.field(clock, "ballPool")).cursor;
    }

    /** Polls the level's state until the condition holds and returns the states it went through. */
    private static String statesUntil(Clock clock, Emulator.Condition until) {
        // Each change of state is appended once; polling every 5 ms lets short states show up, so
        // states 15, 0, 1, 2 give the string "15 0 1 2".
        StringBuffer seen = new StringBuffer();
        // No state equals -100, so the first state read is always recorded.
        int last = -100;
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            if (clock.state != last) {
                last = clock.state;
                seen.append(' ').append(last);
            }
            if (until.holds()) {
                return seen.toString().trim();
            }
            assertTrue("timed out after states" + seen, System.currentTimeMillis() < end);
            Emulator.sleep(5);
        }
    }

    @Test
    public void aLevelRunsFromCaptionToTheNextLevel() throws Exception {
        Emulator.waitForTheIntrosEnd();
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the game", new Emulator.Condition() {
            public boolean holds() {
                return midlet.state == 1 && GameMIDlet.gameCanvas != null && GameMIDlet.gameCanvas.state == 2;
            }
        });
        final Clock clock = midlet.gameScreen;
        // caption, tile reveal, paddle entrance, play with a ball resting on the paddle
        assertEquals("15 0 1 2", statesUntil(clock, new Emulator.Condition() {
            public boolean holds() {
                return clock.state == 2;
            }
        }));
        Enemy paddle = (Enemy) Emulator.field(clock, "paddle");
        SpriteMover ball = firstBall(clock);
        // A ball resting on the paddle has speed 0; the offset checks below show that it moves
        // with the paddle.
        assertEquals(0, ball.speed);
        int x = paddle.centerX;
        int offset = ball.centerX - paddle.centerX;
        Emulator.hold(Emulator.LEFT, 200);
        assertTrue(paddle.centerX < x);
        assertEquals(offset, ball.centerX - paddle.centerX);
        x = paddle.centerX;
        Emulator.hold(Emulator.RIGHT, 200);
        assertTrue(paddle.centerX > x);
        assertEquals(offset, ball.centerX - paddle.centerX);

        // fire launches up and to the right; the right wall turns it, a tile scores
        Emulator.press(Emulator.FIRE);
        assertEquals(Clock.launchSpeed, ball.speed);
        // Angles are in degrees with y growing downward: 90 falls straight down and 270 rises, so
        // 315 is up and to the right.
        assertEquals(315, ball.angle);
        final SpriteMover flying = ball;
        Emulator.waitFor("the right wall", new Emulator.Condition() {
            public boolean holds() {
                return flying.velocityX < 0;
            }
        });
        Emulator.waitFor("a tile hit", new Emulator.Condition() {
            public boolean holds() {
                return GameMIDlet.score == 5;
            }
        });
        assertEquals(2, clock.state);

        // paused, the board is left with one tile right above the ball
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitForLevelState(clock, 16);
        Pointer[] tiles = (Pointer[]) Emulator.field(clock, "gameSlots");
        // Keeps the first live tile, whose index ends in last, and marks every later one -1.
        int last = -1;
        for (int i = 0; i < tiles.length; i++) {
            if (tiles[i].state >= 0) {
                if (last >= 0) {
                    tiles[i].state = -1;
                } else {
                    last = i;
                }
            }
        }
        set(clock, "tilesLeft", 1);
        // Deactivating the bonuses leaves the score change to the tile hit and the clear, which is
        // what the check below expects.
        for (Actor bonus = ((ActorPool) Emulator.field(clock, "bonusPool")).cursor; bonus != null; bonus = bonus.next) {
            bonus.active = false;
        }
        long score = GameMIDlet.score;
        // Sends the ball straight up at speed 120 from 30 pixels below the kept tile, under its
        // centre.
        ball.start((byte) 50, 120, 270, tiles[last].centerX, tiles[last].getBottom() + 30);
        Emulator.press(Emulator.SOFT_RIGHT);

        // level clear: a pause, the paddle's exit, then the next level's caption
        String states = statesUntil(clock, new Emulator.Condition() {
            public boolean holds() {
                return midlet.gameScreen != clock && midlet.gameScreen != null && playing();
            }
        });
        // Only the tail is fixed, because the states seen before the clear depend on timing.
        assertTrue(states, states.endsWith("3 4 5 6"));
        assertEquals(-2, tiles[last].state);
        assertEquals(1, GameMIDlet.getProgress());
        // 5 for the last tile and 100 for clearing the level.
        assertEquals(score + 5 + 100, GameMIDlet.score);
        assertEquals(15, midlet.gameScreen.state);
        // The record reads as a leading byte, then the progress as an int, then the score as a
        // long.
        DataInputStream saved = GameMIDlet.openRecordInput("savedhyperblocks");
        assertEquals(3, saved.readByte());
        assertEquals(1, saved.readInt());
        assertEquals(score + 105, saved.readLong());
    }

    /** A level of its own, built as the first tick of the reveal builds it. */
    private static Clock level() {
        // buildLevel(0) lays out the first level; tilesLeft is then set to 100 so the breaks in
        // these tests never bring it to zero, for example 100 - 4 - 6 = 90.
        Clock clock = new Clock();
        call(clock, "buildLevel", new Class[] {int.class}, new Object[] {new Integer(0)});
        set(clock, "tilesLeft", 100);
        return clock;
    }

    private static SpriteMover ball(int x, int y, int angle) {
        SpriteMover ball = new SpriteMover();
        ball.start((byte) 50, 100, angle, x, y);
        return ball;
    }

    /** One tick of a flying ball, as the play loop runs it. */
    private static void tick(Clock clock, SpriteMover ball) {
        call(clock, "updateBall", new Class[] {Actor.class}, new Object[] {ball});
    }

    @Test
    public void aBallBouncesOffTheWallsAndLeavesEachPaddleSegmentAtItsAngle() {
        Clock clock = level();
        // Angle 200 heads left and slightly up next to the left wall; one tick must turn velocityX
        // positive.
        SpriteMover ball = ball(GameCanvas.panelLeft + 3, 150, 200);
        tick(clock, ball);
        assertTrue(ball.velocityX > 0);
        ball = ball(GameCanvas.panelRight - 3, 150, 340);
        tick(clock, ball);
        assertTrue(ball.velocityX < 0);
        ball = ball(100, GameCanvas.panelTop + 3, 250);
        tick(clock, ball);
        assertTrue(ball.getVelocityY() > 0);

        // a ball falling straight down: the five segments send it up-left to up-right
        Enemy paddle = (Enemy) Emulator.field(clock, "paddle");
        // The five segments, left to right, send a falling ball out at these angles; the middle
        // one may land anywhere from 270 to 275.
        int[] angles = {210, 250, 270, 290, 330};
        for (int segment = 0; segment < 5; segment++) {
            clock.update(101);
            paddle.checkReactivate();
            // The x lies 5 pixels inside the segment's offset from the paddle centre, and the y is
            // 3 pixels above the paddle's top.
            ball = ball(paddle.centerX + paddle.getValue(segment, (byte) 0) + 5, paddle.getTop() - 3, 90);
            tick(clock, ball);
            assertTrue("segment " + segment, ball.getVelocityY() < 0);
            if (segment == 2) {
                assertTrue(ball.angle >= 270 && ball.angle <= 275);
            } else {
                assertEquals("segment " + segment, angles[segment], ball.angle);
                assertTrue(ball.getBottom() < paddle.getTop());
            }
        }
        // a rising ball passes through the paddle
        clock.update(101);
        paddle.checkReactivate();
        // Starts 2 pixels below the paddle's top heading up; the angle stays 270.
        ball = ball(paddle.centerX, paddle.getTop() + 2, 270);
        tick(clock, ball);
        assertEquals(270, ball.angle);
    }

    private static boolean hit(Clock clock, int type, int side) {
        Pointer[] tiles = (Pointer[]) Emulator.field(clock, "gameSlots");
        // layoutTiles puts the tiles back in place before tile 77 is given the tested type, so
        // earlier hits leave nothing behind.
        call(clock, "layoutTiles", new Class[0], new Object[0]);
        Pointer tile = tiles[77];
        tile.init(tile.getLeft(), tile.getTop(), (byte) type);
        int[][] from = { // left, right, top, bottom: centre and heading into the tile
            {tile.getLeft() - 2, tile.centerY, 0}, {tile.getRight() + 2, tile.centerY, 180},
            {tile.centerX, tile.getTop() - 2, 90}, {tile.centerX, tile.getBottom() + 2, 270}};
        SpriteMover ball = ball(from[side][0], from[side][1], from[side][2]);
        int vx = ball.velocityX;
        int vy = ball.getVelocityY();
        tick(clock, ball);
        // A product of zero or less means each velocity component flipped sign or stopped, so the
        // ball bounced whether or not the tile broke.
        assertTrue("type " + type + " side " + side, ball.velocityX * vx <= 0 && ball.getVelocityY() * vy <= 0);
        // State -2 is the broken state, as checked at the end of the first test.
        return tile.state == -2;
    }

    @Test
    public void tilesBreakFromTheirSidesAfterTheirHits() {
        Clock clock = level();
        // directional tiles 0-3 break only from the left, right, bottom and top
        boolean[][] breaks = {{true, false, false, false}, {false, true, false, false},
            {false, false, false, true}, {false, false, true, false}};
        for (int type = 0; type < 4; type++) {
            for (int side = 0; side < 4; side++) {
                assertEquals("type " + type + " side " + side, breaks[type][side], hit(clock, type, side));
            }
        }
        int[] oneHit = {5, 6, 10, 11, 12, 13};
        for (int i = 0; i < oneHit.length; i++) {
            long score = GameMIDlet.score;
            // Side i % 4 gives 5 from the left, 6 from the right, 10 from the top, 11 from below,
            // 12 from the left and 13 from the right.
            assertTrue(hit(clock, oneHit[i], i % 4));
            assertEquals(score + 5, GameMIDlet.score);
        }
        // Four directional breaks and six one-hit breaks.
        assertEquals(100 - 4 - 6, ((Integer) Emulator.field(clock, "tilesLeft")).intValue());

        // 14 takes three hits and shows its damage; 7 never breaks and is never counted
        Pointer[] tiles = (Pointer[]) Emulator.field(clock, "gameSlots");
        call(clock, "layoutTiles", new Class[0], new Object[0]);
        tiles[77].init(tiles[77].getLeft(), tiles[77].getTop(), (byte) 14);
        // Each hit from below takes hitsLeft down through 2, 1 and 0; the type stays 14 until the
        // third hit breaks it.
        for (int i = 1; i <= 3; i++) {
            call(clock, "updateBall", new Class[] {Actor.class},
                    new Object[] {ball(tiles[77].centerX, tiles[77].getBottom() + 2, 270)});
            assertEquals(3 - i, tiles[77].hitsLeft);
            assertEquals(i < 3 ? 14 : -2, tiles[77].state);
        }
        for (int side = 0; side < 4; side++) {
            assertEquals(false, hit(clock, 7, side));
        }
        // Tile 14 adds one break; tile 7 adds none.
        assertEquals(100 - 4 - 6 - 1, ((Integer) Emulator.field(clock, "tilesLeft")).intValue());
    }

    /**
     * Play is on when the canvas is in state 2 and its loop is running.
     */
    private static boolean playing() {
        return GameMIDlet.gameCanvas != null && GameMIDlet.gameCanvas.state == 2 && GameMIDlet.gameCanvas.running;
    }
}
