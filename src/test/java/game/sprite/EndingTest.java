package game.sprite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Test;

import z.playw.hyperblocks.GameMIDlet;

/**
 * Job 11: beating the last boss (level 39, reached from a saved game and beaten with the cheat key 7)
 * shows the ending's slideshow and credits, then starts level 1 of the next loop.
 */
public class EndingTest {

    private static GameMIDlet midlet;

    @Test
    public void theLastBossBeatenShowsTheEndingThenTheNextLoop() throws Exception {
        midlet = Emulator.startAtTheMainMenu(Emulator.SOFT_RIGHT);
        Emulator.press('1');
        Emulator.press('9');
        Emulator.press('7');
        Emulator.press('9');
        assertTrue(GameMIDlet.cheatsEnabled);
        GameMIDlet.setProgress(39);
        GameMIDlet.saveGame();
        Emulator.waitForTheIntrosEnd();
        Emulator.press(Emulator.FIRE);
        Emulator.waitForMenu(15);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForALevelInPlay();
        assertEquals(39, GameMIDlet.getProgress());
        assertEquals(4, GameMIDlet.bossIndex);

        Emulator.press('7');
        Emulator.waitForMenu(16);
        assertEquals(39, GameMIDlet.getProgress());
        assertEquals(5, GameMIDlet.menuImages.length);
        Emulator.waitFor("the second image", new Emulator.Condition() {
            public boolean holds() {
                return ((Byte) Emulator.field(midlet.gameMenu, "imageIndex")).byteValue() == 1;
            }
        });
        // the credits scroll on as the slides change
        assertTrue(((Integer) Emulator.field(midlet.gameMenu, "scrollLine")).intValue() > 0);

        Emulator.press(Emulator.FIRE);
        Emulator.waitForALevelInPlay();
        assertEquals(0, GameMIDlet.getProgress());
        assertEquals(2, GameMIDlet.mode);
        assertEquals("the next loop's balls are faster", 114, Clock.launchSpeed);
        DataInputStream saved = GameMIDlet.openRecordInput("savedhyperblocks");
        saved.readByte();
        assertEquals(0, saved.readInt());
        saved.readLong();
        assertEquals(2, saved.readByte());
        // the skip of the last level does not carry over: level 1 of the new loop stays in play
        Emulator.sleep(500);
        assertFalse(GameMIDlet.heroStuck);
        assertEquals(2, midlet.gameScreen.state);
        assertEquals(0, GameMIDlet.getProgress());
    }
}
