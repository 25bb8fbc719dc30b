/*
 * Builds a two-frame .aej in memory around a PNG drawn with Java2D, loads it once into a shared
 * Animation, and checks play, stepAt and draw by reading pixels back from a 20x20 lcdui image.
 * installDevice has to run before any lcdui Image is created. It works here because JUnit builds
 * each test instance, with its screen and g fields, only after the @BeforeClass load has run.
 * BitmapFontTest reuses installDevice, png and pixel.
 */
package game.sprite;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.Color;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;

/** Which step a sequence shows at a time, looping or once, and where a frame is drawn. */
public class AnimationTest {

    /** MicroEmulator's lcdui Image and Graphics, headless, without the emulator's window. */
    static void installDevice() {
        final J2SEDeviceDisplay display = new J2SEDeviceDisplay(null);
        display.setIsColor(true);
        display.setNumColors(1 << 24);
        display.setNumAlphaLevels(256);
        display.setBackgroundColor(new Color(0xFFFFFF));
        display.setForegroundColor(new Color(0));
        final J2SEFontManager fonts = new J2SEFontManager();
        // The proxy answers only getDeviceDisplay and getFontManager; every other Device method
        // returns null.
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(AnimationTest.class.getClassLoader(),
                new Class[] {Device.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method m, Object[] args) {
                        return m.getName().equals("getDeviceDisplay") ? display
                                : m.getName().equals("getFontManager") ? fonts : null;
                    }
                }));
    }

    static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    static int pixel(Image screen, int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The alpha byte is masked off, so expected colours are written as plain 0xRRGGBB.
        return rgb[0] & 0xFFFFFF;
    }

    private static Animation animation;
    private Image screen = Image.createImage(20, 20);
    private Graphics g = screen.getGraphics();

    /** Frame 0 red 2x2, frame 1 blue 2x2, both centred; sequence 0 is frame 0 100 ms, frame 1 50 ms. */
    @BeforeClass
    public static void load() throws IOException {
        installDevice();
        BufferedImage sheet = new BufferedImage(4, 2, BufferedImage.TYPE_INT_ARGB);
        sheet.setRGB(0, 0, 2, 2, new int[] {0xFFFF0000, 0xFFFF0000, 0xFFFF0000, 0xFFFF0000}, 0, 2);
        sheet.setRGB(2, 0, 2, 2, new int[] {0xFF0000FF, 0xFF0000FF, 0xFF0000FF, 0xFF0000FF}, 0, 2);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(2);
        for (int f = 0; f < 2; f++) {
            // Frame f sits at x = f * 2 in the 4x2 sheet, is 2x2, and has offset -1, -1, so the
            // point drawn at becomes its bottom-right pixel.
            for (int v : new int[] {f * 2, 0, 2, 2, -1, -1}) {
                out.writeShort(v);
            }
        }
        // One sequence of two steps, frame 0 for 100 ms then frame 1 for 50 ms, so its length is
        // 150 ms.
        out.writeShort(1);
        out.writeShort(2);
        for (int v : new int[] {0, 100, 1, 50}) {
            out.writeShort(v);
        }
        out.write(png(sheet));
        animation = new Animation(bytes.toByteArray(), new int[] {0}, false, 1000);
    }

    @Test
    public void eachStepShowsForItsDuration() {
        assertEquals(0, animation.play(g, 0, 0, 10, 10, (byte) 0, false));
        assertEquals(0, animation.play(g, 0, 99, 10, 10, (byte) 0, false));
        // At 100 ms the step-0 duration is used up, so stepAt moves to step 1 and blue lands on
        // (9, 9). At 149 ms it stays on step 1, because the last step is never advanced past.
        assertEquals(1, animation.play(g, 0, 100, 10, 10, (byte) 0, false));
        assertEquals(0x0000FF, pixel(screen, 9, 9));
        assertEquals(1, animation.play(g, 0, 149, 10, 10, (byte) 0, false));
    }

    @Test
    public void aLoopStartsOverAndAOnceSequenceEnds() {
        // Looping wraps elapsed modulo 150: 150 becomes 0 (step 0), and 3 * 150 + 120 becomes 120,
        // which is past step 0's 100 ms (step 1).
        assertEquals(0, animation.play(g, 0, 150, 10, 10, (byte) 0, true));
        assertEquals(1, animation.play(g, 0, 3 * 150 + 120, 10, 10, (byte) 0, true));
        // Played once, 150 >= 150 ends the sequence, so nothing is drawn at (2, 2). A frame there
        // would have painted (1, 1), which stays white.
        assertEquals(-1, animation.play(g, 0, 150, 2, 2, (byte) 0, false));
        assertEquals(0xFFFFFF, pixel(screen, 1, 1));
    }

    @Test
    public void aFrameIsDrawnAtItsOffsetFromThePoint() {
        // With offset -1, -1, frame 0 drawn at (10, 10) covers (9, 9) to (10, 10) only.
        animation.draw(g, 0, 10, 10, (byte) 0);
        assertEquals(0xFF0000, pixel(screen, 9, 9));
        assertEquals(0xFF0000, pixel(screen, 10, 10));
        assertEquals(0xFFFFFF, pixel(screen, 11, 11));
        assertEquals(2, animation.getFrameHeight(0));
    }

    @Test
    public void aSheetsFramesWrapToTheNextRowAtTheImageWidth() {
        // An 80-pixel-wide sheet holds four 20x12 frames per row, so frame 4 starts the second row
        // at y 12. Each frame takes four bytes of data, x first, then y.
        SpriteSheet sheet = new SpriteSheet(Image.createImage(80, 24));
        sheet.buildFrames(8, 20, 12);
        int[][] frames = {{1, 20, 0}, {3, 60, 0}, {4, 0, 12}, {7, 60, 12}};
        for (int[] f : frames) {
            assertEquals("x of frame " + f[0], f[1], sheet.data[f[0] << 2] & 0xFF);
            assertEquals("y of frame " + f[0], f[2], sheet.data[(f[0] << 2) + 1] & 0xFF);
        }
    }
}
