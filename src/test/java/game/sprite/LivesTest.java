package game.sprite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Method;

import org.junit.Test;

import z.playw.hyperblocks.GameMIDlet;

/**
 * Job 10: a ball lost below the paddle; the last ball costs a life and the paddle comes back, and
 * the last life ends the game, drops the save and leaves for the menu.
 */
public class LivesTest {

    private static GameMIDlet midlet;

    /** Pauses the level, sends the ball down beside the paddle, and resumes. */
    private static void dropBall(Clock clock, SpriteMover ball) {
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitForLevelState(clock, 16);
        Enemy paddle = (Enemy) Emulator.field(clock, "paddle");
        int x = paddle.centerX > GameCanvas.centerX ? GameCanvas.panelLeft + 20 : GameCanvas.panelRight - 20;
        ball.start((byte) 50, 150, 90, x, GameCanvas.panelBottom - 8);
        Emulator.press(Emulator.SOFT_RIGHT);
    }

    /** The balls in play, in the order they were served. */
    private static java.util.Vector balls(Clock clock) {
        java.util.Vector balls = new java.util.Vector();
        for (Actor a = ((ActorPool) Emulator.field(clock, "ballPool")).cursor; a != null; a = a.next) {
            if (a.active) {
                balls.addElement(a);
            }
        }
        return balls;
    }

    @Test
    public void theLastBallCostsALifeAndTheLastLifeEndsTheGame() throws Exception {
        midlet = Emulator.startAtTheMainMenu(Emulator.SOFT_RIGHT);
        Emulator.waitForTheIntrosEnd();
        Emulator.press(Emulator.FIRE);
        Emulator.waitForALevelInPlay();
        final Clock clock = midlet.gameScreen;
        Emulator.press(Emulator.FIRE);

        // with two balls in play, losing one costs nothing
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitForLevelState(clock, 16);
        Method spawn = Clock.class.getDeclaredMethod("spawnBall", new Class[] {int.class, int.class, int.class, int.class, byte.class});
        spawn.setAccessible(true);
        spawn.invoke(clock, new Object[] {new Integer(120), new Integer(150), new Integer(90), new Integer(300), new Byte((byte) 50)});
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(2, balls(clock).size());
        final SpriteMover first = (SpriteMover) balls(clock).elementAt(0);
        dropBall(clock, first);
        Emulator.waitFor("the ball's loss", new Emulator.Condition() {
            public boolean holds() {
                return !first.active;
            }
        });
        assertEquals(2, clock.state);
        assertEquals(3, GameMIDlet.lives);

        // the last ball: a life lost, saved, then the paddle's loss, its return and a fresh ball
        assertEquals(1, balls(clock).size());
        dropBall(clock, (SpriteMover) balls(clock).elementAt(0));
        Emulator.waitForLevelState(clock, 8);
        assertEquals(2, GameMIDlet.lives);
        assertEquals(GameMIDlet.langStrings[17], clock.hoverText);
        assertEquals(2, GameMIDlet.openRecordInput("savedhyperblocks").readByte());
        Emulator.waitForLevelState(clock, 9);
        Emulator.waitForLevelState(clock, 10);
        Emulator.waitForLevelState(clock, 2);
        Enemy paddle = (Enemy) Emulator.field(clock, "paddle");
        assertEquals(1, balls(clock).size());
        SpriteMover ball = (SpriteMover) balls(clock).elementAt(0);
        assertEquals(Clock.spawnX, paddle.centerX);
        assertEquals(0, ball.speed);
        assertEquals(paddle.centerX, ball.centerX);

        // the last life: game over, then the question of the rankings, and the menu
        GameMIDlet.lives = 1;
        dropBall(clock, ball);
        Emulator.waitForLevelState(clock, 8);
        assertEquals(0, GameMIDlet.lives);
        Emulator.waitForLevelState(clock, 11);
        Emulator.waitFor("game over", new Emulator.Condition() {
            public boolean holds() {
                return GameMIDlet.langStrings[15].equals(clock.hoverText);
            }
        });
        Emulator.waitFor("the question", new Emulator.Condition() {
            public boolean holds() {
                return GameMIDlet.gameCanvas.overlay != null;
            }
        });
        assertNull(GameMIDlet.openRecordInput("savedhyperblocks"));
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitForMenu(2);
        assertEquals(0, midlet.state);
    }
}
