/*
 * Writes a three-glyph .nfont in memory over a Java2D image and checks textWidth, wrap, drawString
 * and drawText against hand-traced widths and pixel colours. It reuses AnimationTest's headless
 * device and helpers.
 */
package game.sprite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Measuring, wrapping (forced and at the width) and where the anchor puts a string. */
public class BitmapFontTest {

    private static BitmapFont font;

    /** 'a' 3 px, 'b' 4 px, ' ' 2 px wide, all 5 px tall and solid red; line gap 1. */
    @BeforeClass
    public static void load() throws IOException {
        AnimationTest.installDevice();
        BufferedImage sheet = new BufferedImage(9, 5, BufferedImage.TYPE_INT_ARGB);
        // Columns 0 to 6 are red and 7 to 8 stay transparent, so the space glyph at x 7 takes room
        // but shows nothing.
        for (int x = 0; x < 7; x++) {
            for (int y = 0; y < 5; y++) {
                sheet.setRGB(x, y, 0xFFFF0000);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(5);
        out.writeByte(1);
        out.writeShort(3);
        char[] chars = {'a', 'b', ' '};
        int[] x = {0, 3, 7};
        int[] w = {3, 4, 2};
        for (int i = 0; i < 3; i++) {
            out.writeChar(chars[i]);
            out.writeShort(x[i]);
            out.writeShort(0);
            out.writeByte(w[i]);
        }
        out.write(AnimationTest.png(sheet));
        font = BitmapFont.fromData(bytes.toByteArray());
    }

    @Test
    public void widthAddsTheGlyphs() {
        assertEquals(3 + 4 + 2 + 3, font.textWidth("ab a".toCharArray()));
    }

    @Test
    public void newlineForcesABreak() {
        // The '\n' at index 2 belongs to no line, so the second line starts at index 3. After 'b'
        // the next start is 5, past the end, and wrapping stops.
        short[][] lines = font.wrap("aa\nb".toCharArray(), 100);
        assertEquals(2, lines.length);
        assertArrayEquals(new short[] {0, 2, 6}, lines[0]);
        assertArrayEquals(new short[] {3, 1, 4}, lines[1]);
    }

    @Test
    public void linesBreakAtTheLastSpaceThatFitsOrInALongWord() {
        // The first line takes a, a, space, b, b, reaching 16. The next space would make it 18, so
        // the line ends at that space (length 5), and the following line starts after it, at index
        // 6. Five b's at width 10 split inside the word as 2, 2 and 1 characters.
        short[][] lines = font.wrap("aa bb aa".toCharArray(), 16);
        assertEquals(2, lines.length);
        assertArrayEquals(new short[] {0, 5, 16}, lines[0]);
        assertArrayEquals(new short[] {6, 2, 6}, lines[1]);
        lines = font.wrap("bbbbb".toCharArray(), 10);
        assertEquals(3, lines.length);
        assertArrayEquals(new short[] {4, 1, 4}, lines[2]);
    }

    @Test
    public void theAnchorPlacesTheString() {
        Image screen = Image.createImage(20, 20);
        Graphics g = screen.getGraphics();
        // "ab" is 7 wide and 5 tall: HCENTER moves x left by 7 >> 1 = 3, and VCENTER moves y up by
        // 5 >> 1 = 2.
        font.drawString(g, "ab", 10, 10, Graphics.HCENTER | Graphics.VCENTER);
        // 7 px wide, 5 tall: from (7, 8) to (13, 12)
        assertEquals(0xFFFFFF, AnimationTest.pixel(screen, 6, 10));
        assertEquals(0xFF0000, AnimationTest.pixel(screen, 7, 8));
        assertEquals(0xFF0000, AnimationTest.pixel(screen, 13, 12));
        assertEquals(0xFFFFFF, AnimationTest.pixel(screen, 14, 10));
        // One line in a 20x20 box leaves 15 pixels spare below, so BOTTOM puts y at 15 and RIGHT
        // puts x at 20 - 3 = 17.
        font.drawText(g, "a", 0, 0, 20, 20, Graphics.RIGHT | Graphics.BOTTOM);
        assertEquals(0xFF0000, AnimationTest.pixel(screen, 17, 15));
        assertEquals(0xFFFFFF, AnimationTest.pixel(screen, 16, 15));
        // a boxed text breaks at '\n': 'b' stands on the second line, 6 px down
        screen = Image.createImage(20, 20);
        font.drawText(screen.getGraphics(), "a\nb", 0, 0, 20, 20, Graphics.TOP | Graphics.LEFT);
        // Only the 3-pixel 'a' is on line one, so x 3 there stays white. The 4-pixel 'b' on line
        // two covers x 3 at y 6 to 10.
        assertEquals(0xFFFFFF, AnimationTest.pixel(screen, 3, 2));
        assertEquals(0xFF0000, AnimationTest.pixel(screen, 3, 8));
    }
}
