/*
 * Drives the menu with emulated key presses from the main menu into Help, checks the instructions
 * text and that its scrolling stops at both ends, browses the item list both ways while painting
 * each entry, then opens About and checks its text and where the selection returns. Every check
 * reads private menu fields by reflection through Emulator.field, so it rests on those field names
 * and on the menu state numbers 2, 3, 4, 13 and 14.
 */
package game.sprite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import z.playw.hyperblocks.GameMIDlet;

/** Jobs 12 and 13: Help (instructions, the items browsed left and right) and About. */
public class HelpAboutTest {

    /**
     * Unboxes an Integer field of the menu; a field of another type fails with ClassCastException.
     */
    private static int menuInt(GameMIDlet midlet, String name) {
        return ((Integer) Emulator.field(midlet.gameMenu, name)).intValue();
    }

    @Test
    public void helpAndAboutShowTheirTextsAndItems() {
        GameMIDlet midlet = Emulator.startAtTheMainMenu(Emulator.SOFT_RIGHT);
        // Presses RIGHT as many times as helpItemIndex holds, counting down to zero, to land on
        // Help from the item the main menu opens on.
        for (int i = menuInt(midlet, "helpItemIndex"); i > 0; i--) {
            Emulator.press(Emulator.RIGHT);
        }
        Emulator.press(Emulator.FIRE);
        Emulator.waitForMenu(4);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForMenu(13);
        assertEquals(GameMIDlet.langStrings[32], Emulator.field(midlet.gameMenu, "dialogText"));

        // the instructions scroll down to one line past their end and back up to the top, no further
        int last = ((short[][]) Emulator.field(midlet.gameMenu, "wrappedLines")).length + 1 - menuInt(midlet, "visibleLines");
        assertTrue("the instructions fit without scrolling", last > 0);
        for (int i = 0; i <= last; i++) {
            Emulator.press(Emulator.DOWN);
        }
        assertEquals(last, menuInt(midlet, "scrollLine"));
        // The same count of UP presses is one more than needed, which checks that the scroll stops
        // at zero.
        for (int i = 0; i <= last; i++) {
            Emulator.press(Emulator.UP);
        }
        assertEquals(0, menuInt(midlet, "scrollLine"));

        // the items: left from the first wraps to the last, and each is drawn with its animation
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitForMenu(4);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForMenu(14);
        Vector items = (Vector) Emulator.field(midlet.gameMenu, "items");
        assertEquals(13, items.size());
        Emulator.press(Emulator.LEFT);
        // Index 12 is the last of the 13 items, so LEFT from the first item wraps.
        assertEquals(12, menuInt(midlet, "selectedIndex"));
        assertEquals(GameMIDlet.langStrings[11], items.elementAt(12));
        // The image has the 240 by 320 size the emulator is started with; paint is called on it
        // directly, so a drawing error for any item is thrown in the test thread.
        Graphics g = Image.createImage(240, 320).getGraphics();
        // The selection starts at 12, so the first RIGHT wraps to 0 and the loop visits 0 through
        // 12 in order.
        for (int i = 0; i < 13; i++) {
            Emulator.press(Emulator.RIGHT);
            assertEquals(i, menuInt(midlet, "selectedIndex"));
            midlet.gameMenu.paint(g);
        }

        // About: the version from the JAD and the credits, which scroll
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitForMenu(4);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitForMenu(2);
        assertEquals(menuInt(midlet, "helpItemIndex"), menuInt(midlet, "selectedIndex"));
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForMenu(3);
        String version = midlet.getAppProperty("MIDlet-Version");
        assertNotNull(version);
        assertEquals("HYPER BLOCKS \n V. " + version + "\n\n" + GameMIDlet.langStrings[33], Emulator.field(midlet.gameMenu, "dialogText"));
        Emulator.press(Emulator.DOWN);
        assertEquals(1, menuInt(midlet, "scrollLine"));
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitForMenu(2);
        assertEquals(menuInt(midlet, "aboutItemIndex"), menuInt(midlet, "selectedIndex"));
    }
}
