package game.sprite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import z.playw.hyperblocks.GameMIDlet;

/**
 * Job 2: the language chosen in the first-run list or in Options is saved in the record store
 * hyperblockslang, and the next start reads it back and skips the list.
 */
public class LanguageTest {

    /** Starts the menu over, with a new menu, from the loading and the logos, as a new start does with the saved stores. */
    private static void restart(GameMIDlet midlet) {
        GameMIDlet.language = 0;
        GameMIDlet.langStrings = GameMIDlet.loadStringsFromResource(GameMIDlet.langFiles[0]);
        midlet.gameMenu = new GameMenu(midlet);
        midlet.nextState = 1;
        midlet.state = 0;
        GameMIDlet.gameCanvas.running = false;
        Emulator.waitForMenu(1);
    }

    private static int savedLanguage() throws java.io.IOException {
        return GameMIDlet.openRecordInput("hyperblockslang").readByte();
    }

    @Test
    public void languageFromTheListAndFromOptionsIsKeptAcrossStarts() throws Exception {
        GameMIDlet midlet = Emulator.start();
        Emulator.waitForMenu(8);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForMenu(0);
        assertEquals(2, GameMIDlet.language);
        assertEquals(2, savedLanguage());
        assertArrayEquals(GameMIDlet.loadStringsFromResource("lang_DE.dat"), GameMIDlet.langStrings);

        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitForMenu(2);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForMenu(11);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForMenu(9);
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForMenu(11);
        assertEquals(4, GameMIDlet.language);
        assertEquals(4, savedLanguage());
        assertEquals(GameMIDlet.loadStringsFromResource("lang_ES.dat")[37], ((java.util.Vector) Emulator.field(midlet.gameMenu, "items")).elementAt(1));

        // the saved language skips the list: the logos lead to the sound prompt, in Spanish
        restart(midlet);
        Emulator.waitForMenu(0);
        assertEquals(4, GameMIDlet.language);
        assertArrayEquals(GameMIDlet.loadStringsFromResource("lang_ES.dat"), GameMIDlet.langStrings);
        assertArrayEquals(GameMIDlet.loadStringsFromResource("highscores_ES.dat"), GameMIDlet.highScoreStrings);

        // a stored index that names no language counts as none: the list comes back
        GameMIDlet.language = 7;
        GameMIDlet.saveLanguage();
        restart(midlet);
        Emulator.waitForMenu(8);
    }
}
