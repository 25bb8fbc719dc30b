package game.sprite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import z.playw.hyperblocks.GameMIDlet;

/**
 * Job 14: 1-9-7-9 on the main menu turns the cheats on and shows the notice; in a level key 1
 * toggles invincibility, 3 skips the level and 7 skips to the next boss level. Without the code the
 * keys do nothing.
 */
public class CheatTest {

    private static GameMIDlet midlet;

    /** Sends the flying ball straight down, beside the paddle, close to the bottom edge. */
    private static SpriteMover dropBall() {
        final SpriteMover ball = (SpriteMover) ((ActorPool) Emulator.field(midlet.gameScreen, "ballPool")).cursor;
        ball.angle = 90;
        ball.centerX = GameCanvas.panelX + 20;
        ball.centerY = GameCanvas.panelBottom - 40;
        ball.setSpeed(Clock.launchSpeed);
        ball.saveStart();
        return ball;
    }

    @Test
    public void theCodeTurnsOnCheatKeysThatToggleInvincibilityAndSkipLevels() {
        midlet = Emulator.startAtTheMainMenu(Emulator.SOFT_RIGHT);
        Emulator.press('1');
        Emulator.press('9');
        Emulator.press('7');
        assertFalse(GameMIDlet.cheatsEnabled);
        Emulator.press('9');
        assertTrue(GameMIDlet.cheatsEnabled);
        // the notice shows for two seconds from the last key of the code
        assertTrue(System.currentTimeMillis() - ((Long) Emulator.field(GameMIDlet.gameCanvas, "cheatTime")).longValue() < 2000);

        Emulator.waitForTheIntrosEnd();
        Emulator.press(Emulator.FIRE);
        Emulator.waitForALevelInPlay();
        assertEquals(0, GameMIDlet.getProgress());

        // key 1: the bottom edge turns the ball back, no life is lost
        Emulator.press('1');
        assertTrue(GameMIDlet.invincible);
        Emulator.press(Emulator.FIRE);
        final SpriteMover ball = dropBall();
        Emulator.waitFor("the ball turned back by the bottom edge", new Emulator.Condition() {
            public boolean holds() {
                return ball.getVelocityY() < 0;
            }
        });
        assertTrue(ball.active);
        assertEquals(3, GameMIDlet.lives);
        // key 1 again: the ball falls out and a life is lost
        Emulator.press('1');
        assertFalse(GameMIDlet.invincible);
        dropBall();
        Emulator.waitFor("a life lost", new Emulator.Condition() {
            public boolean holds() {
                return GameMIDlet.lives == 2;
            }
        });
        Emulator.waitForALevelInPlay();

        // key 3: the level ends and the next one starts
        Emulator.press('3');
        Emulator.waitFor("level 2", new Emulator.Condition() {
            public boolean holds() {
                return GameMIDlet.getProgress() == 1;
            }
        });
        Emulator.waitForALevelInPlay();
        assertFalse(GameMIDlet.heroDied);

        // key 7: the next boss level, which is then played, not skipped again
        Emulator.press('7');
        Emulator.waitFor("the boss level", new Emulator.Condition() {
            public boolean holds() {
                return GameMIDlet.getProgress() == 7;
            }
        });
        Emulator.waitForALevelInPlay();
        Emulator.sleep(500);
        assertEquals(2, midlet.gameScreen.state);
        assertEquals(7, GameMIDlet.getProgress());

        // with the cheats off the keys do nothing
        GameMIDlet.cheatsEnabled = false;
        Emulator.press('1');
        Emulator.press('3');
        Emulator.press('7');
        assertFalse(GameMIDlet.invincible);
        assertFalse(GameMIDlet.heroDied);
        assertFalse(GameMIDlet.heroStuck);
        assertEquals(2, midlet.gameScreen.state);
    }
}
