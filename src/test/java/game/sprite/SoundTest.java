package game.sprite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

import z.playw.hyperblocks.GameMIDlet;

/**
 * Job 3: sound on or off from the start's prompt and from Options. MicroEmulator loads no sound
 * (both melody ids are -1), so the setting switches and shows with nothing to play.
 */
public class SoundTest {

    private static Object soundItem(GameMIDlet midlet) {
        return ((Vector) Emulator.field(midlet.gameMenu, "items")).elementAt(0);
    }

    @Test
    public void promptAndOptionsSwitchTheSound() {
        GameMIDlet midlet = Emulator.startAtTheMainMenu(Emulator.SOFT_RIGHT);
        assertFalse(SoundEngine.getInstance().enabled);
        assertEquals(-1, GameMIDlet.menuMelodyId);

        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForMenu(11);
        String[] s = GameMIDlet.langStrings;
        assertEquals(s[29] + " " + s[31], soundItem(midlet));
        Emulator.press(Emulator.FIRE);
        assertTrue(SoundEngine.getInstance().enabled);
        assertEquals(s[29] + " " + s[30], soundItem(midlet));
        Emulator.press(Emulator.FIRE);
        assertFalse(SoundEngine.getInstance().enabled);
        assertEquals(s[29] + " " + s[31], soundItem(midlet));

        // the next start asks again (the setting is not stored); yes turns it on and Options shows it
        midlet.gameMenu = new GameMenu(midlet);
        GameMIDlet.introFinished = false;
        midlet.nextState = 1;
        midlet.state = 0;
        GameMIDlet.gameCanvas.running = false;
        Emulator.waitForMenu(1);
        Emulator.waitForMenu(0);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForMenu(2);
        assertTrue(SoundEngine.getInstance().enabled);
        Emulator.press(Emulator.FIRE); // skips the intro
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForMenu(11);
        assertEquals(s[29] + " " + s[30], soundItem(midlet));
    }
}
