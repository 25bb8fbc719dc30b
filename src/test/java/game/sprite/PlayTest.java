package game.sprite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.DataInputStream;
import java.util.Vector;

import org.junit.Test;

import z.playw.hyperblocks.GameMIDlet;

/**
 * Job 4: Play starts a new game; once a game is saved it offers Continue or New game, and New game
 * asks first, then deletes the save.
 */
public class PlayTest {

    private static GameMIDlet midlet;

    /** Chooses Play on the main menu, skipping its intro first. */
    private static void choosePlay() {
        Emulator.waitForMenu(2);
        if (((Byte) Emulator.field(midlet.gameMenu, "menuPhase")).byteValue() != 16) {
            Emulator.press(Emulator.FIRE);
        }
        Emulator.press(Emulator.FIRE);
    }

    /** Play, then New game on the Continue / New game choice: the question whether to erase the save. */
    private static void chooseNewGameOverTheSave() {
        choosePlay();
        Emulator.waitForMenu(15);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForMenu(20);
    }

    private static Clock waitForGame() {
        Emulator.waitFor("a game", new Emulator.Condition() {
            public boolean holds() {
                return midlet.state == 1 && GameMIDlet.gameCanvas != null && GameMIDlet.gameCanvas.state == 2
                        && GameMIDlet.gameCanvas.running && midlet.gameScreen != null;
            }
        });
        return midlet.gameScreen;
    }

    /** Quits through the pause popup, whose cursor wraps from Continue up to Exit. */
    private static void quit(final Clock clock) {
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitFor("the pause", new Emulator.Condition() {
            public boolean holds() {
                return clock.state == 16;
            }
        });
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForMenu(2);
    }

    private static void assertGame(int lives, int progress, long score) {
        assertEquals(lives, GameMIDlet.lives);
        assertEquals(progress, GameMIDlet.getProgress());
        assertEquals(score, GameMIDlet.score);
    }

    @Test
    public void playStartsANewGameOrOffersToContinueTheSavedOne() throws Exception {
        midlet = Emulator.start();
        Emulator.waitForMenu(8);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForMenu(0);
        Emulator.press(Emulator.SOFT_RIGHT);

        // no save: a new game at once; a save of a game not yet played counts as none
        choosePlay();
        Clock clock = waitForGame();
        assertEquals(15, clock.state);
        assertGame(3, 0, 0);
        quit(clock);
        assertEquals(3, GameMIDlet.openRecordInput("savedhyperblocks").readByte());
        choosePlay();
        clock = waitForGame();
        GameMIDlet.setProgress(4);
        GameMIDlet.score = 250;
        quit(clock);

        // a save: Continue picks it up
        choosePlay();
        Emulator.waitForMenu(15);
        Vector items = (Vector) Emulator.field(midlet.gameMenu, "items");
        assertEquals(GameMIDlet.langStrings[0], items.elementAt(0));
        assertEquals(GameMIDlet.langStrings[20], items.elementAt(1));
        Emulator.press(Emulator.FIRE);
        clock = waitForGame();
        assertGame(3, 4, 250);
        quit(clock);

        // New game asks first; going back keeps the save
        chooseNewGameOverTheSave();
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitForMenu(2);
        DataInputStream saved = GameMIDlet.openRecordInput("savedhyperblocks");
        saved.readByte();
        assertEquals(4, saved.readInt());

        // confirmed, it deletes the save and starts from the first level
        chooseNewGameOverTheSave();
        Emulator.press(Emulator.FIRE);
        waitForGame();
        assertGame(3, 0, 0);
        assertNull(GameMIDlet.openRecordInput("savedhyperblocks"));
    }
}
