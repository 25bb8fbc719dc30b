package game.sprite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

import z.playw.hyperblocks.GameMIDlet;

/**
 * Job 15: Exit ends the MIDlet. Started without --quit, MicroEmulator does not call System.exit on
 * notifyDestroyed: it destroys the MIDlet and makes its own launcher the current MIDlet.
 */
public class ExitTest {

    @Test
    public void exitEndsTheGameLoopAndTheMidlet() {
        final GameMIDlet midlet = Emulator.startAtTheMainMenu(Emulator.SOFT_RIGHT);
        Emulator.press(Emulator.LEFT);
        assertEquals(Emulator.field(midlet.gameMenu, "exitItemIndex"), Emulator.field(midlet.gameMenu, "selectedIndex"));
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the game thread to end", new Emulator.Condition() {
            public boolean holds() {
                return !((Thread) Emulator.field(midlet, "gameThread")).isAlive();
            }
        });
        assertEquals(-1, midlet.state);
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof org.microemu.app.launcher.Launcher);
    }
}
