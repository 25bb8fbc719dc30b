package game.sprite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Test;
import org.microemu.MIDletBridge;

import z.playw.hyperblocks.GameMIDlet;

/**
 * Job 9: the pause popup, opened by the right soft key or by the window being hidden, stops the
 * level's clock; it resumes, switches the sound, and quits to the menu with the game saved.
 */
public class PauseTest {

    private static GameMIDlet midlet;

    @Test
    public void thePopupResumesSwitchesTheSoundAndQuitsWithTheGameSaved() throws Exception {
        midlet = Emulator.startAtTheMainMenu(Emulator.SOFT_RIGHT);
        Emulator.waitForTheIntrosEnd();
        // the emulator's window minimised and restored on the menu leaves the next game unpaused
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        MIDletBridge.getMIDletAccess(midlet).startApp();
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the game", new Emulator.Condition() {
            public boolean holds() {
                return midlet.state == 1 && GameMIDlet.gameCanvas != null && GameMIDlet.gameCanvas.state == 2;
            }
        });
        Clock clock = midlet.gameScreen;
        assertEquals(15, clock.state);
        Emulator.waitForLevelState(clock, 2);
        Emulator.press(Emulator.FIRE);
        SpriteMover ball = (SpriteMover) ((ActorPool) Emulator.field(clock, "ballPool")).cursor;

        // the right soft key pauses: the clock and the ball stand still until it is pressed again
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitForLevelState(clock, 16);
        long time = Clock.getTime();
        int y = ball.centerY;
        Emulator.sleep(300);
        assertEquals(time, Clock.getTime());
        assertEquals(y, ball.centerY);
        // hidden while paused, it still returns to play
        GameMIDlet.gameCanvas.hideNotify();
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitForLevelState(clock, 2);
        Emulator.sleep(100);
        assertTrue(Clock.getTime() > time);

        // the window minimised pauses too; Continue resumes
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        assertEquals(16, clock.state);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForLevelState(clock, 2);

        // sound switches on and off; the cursor wraps from the top to Exit, which saves and leaves
        GameMIDlet.gameCanvas.hideNotify();
        assertFalse(SoundEngine.getInstance().enabled);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertTrue(SoundEngine.getInstance().enabled);
        Emulator.press(Emulator.FIRE);
        assertFalse(SoundEngine.getInstance().enabled);
        assertEquals(16, clock.state);
        GameMIDlet.score = 1234;
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForMenu(2);
        DataInputStream saved = GameMIDlet.openRecordInput("savedhyperblocks");
        assertEquals(3, saved.readByte());
        assertEquals(0, saved.readInt());
        assertEquals(1234, saved.readLong());
        // minimised on the menu after a game, there is no level to pause
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        MIDletBridge.getMIDletAccess(midlet).startApp();
        assertEquals(2, midlet.gameMenu.state);
    }
}
