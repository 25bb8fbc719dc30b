/*
 * Drives the emulator from a cold start through menus 1, 8, 0 and 2, choosing entries by key
 * presses and checking the chosen language, the first item of menu 2 and that the intro runs to
 * its end.
 */
package game.sprite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import z.playw.hyperblocks.GameMIDlet;

/** Job 1: the start reaches the main menu and its intro through the logos, the language list and the sound prompt. */
public class StartTest {

    @Test
    public void firstStartAsksLanguageThenSoundThenShowsTheMainMenu() {
        GameMIDlet midlet = Emulator.start();
        Emulator.waitForMenu(1);
        Emulator.waitForMenu(8);
        // DOWN moves one entry from the first, so FIRE selects index 1, which the language check
        // then expects.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForMenu(0);
        assertEquals(1, GameMIDlet.language);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitForMenu(2);
        assertEquals(GameMIDlet.langStrings[19], ((java.util.Vector) Emulator.field(midlet.gameMenu, "items")).elementAt(0).toString());
        // The intro has not finished when menu 2 appears, so the wait below proves it finishes on
        // its own.
        assertFalse(GameMIDlet.introFinished);
        Emulator.waitFor("the intro to end", new Emulator.Condition() {
            public boolean holds() {
                return GameMIDlet.introFinished;
            }
        });
    }
}
