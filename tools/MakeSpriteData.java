import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes the font (.nfont) and animation (.aej) files that game.sprite.BitmapFont and
 * game.sprite.Animation read; their class comments give the formats. Run by hand, not in the
 * build:
 *   java -Djava.awt.headless=true tools/MakeSpriteData.java src/main/assets [fontDir]
 * The fonts are drawn from DejaVu Sans (Debian package fonts-dejavu-core, fontDir defaults to
 * /usr/share/fonts/truetype/dejavu). The animations are placeholder art: plain flat colours,
 * one colour per sprite kind (lighter and darker shades of it tell frames apart), at the sizes
 * the game's collision boxes use.
 */
public class MakeSpriteData {

    static File out;

    public static void main(String[] args) throws Exception {
        out = new File(args[0]);
        String fontDir = args.length > 1 ? args[1] : "/usr/share/fonts/truetype/dejavu";
        Font plain = Font.createFont(Font.TRUETYPE_FONT, new File(fontDir, "DejaVuSans.ttf"));
        Font bold = Font.createFont(Font.TRUETYPE_FONT, new File(fontDir, "DejaVuSans-Bold.ttf"));
        StringBuilder latin1 = new StringBuilder();
        for (char c = 0x20; c < 0x100; c++) {
            if (c < 0x7F || c >= 0xA0) {
                latin1.append(c);
            }
        }
        font("standardFont.nfont", plain.deriveFont(11f), latin1.toString(), 0xFFFFFF, 2);
        font("gameFont.nfont", bold.deriveFont(12f), "0123456789 ", 0xFFFFFF, 2);
        font("numericFont.nfont", bold.deriveFont(12f), "0123456789 ", 0xFFE040, 2);

        balls();
        paddle();
        items();
        menuBricks();
        for (int i = 1; i <= 10; i++) {
            explosion(i);
        }
        int[][] bosses = {{93, 33, -12}, {75, 48, -26}, {73, 38, -20}, {75, 45, -30}, {106, 52, -27}};
        for (int i = 0; i < 5; i++) {
            boss(i + 1, bosses[i][0], bosses[i][1], bosses[i][2]);
        }
    }

    // ---------------------------------------------------------------- fonts

    static void font(String name, Font f, String chars, int color, int gap) throws IOException {
        Graphics2D probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        FontMetrics fm = probe.getFontMetrics(f);
        int ascent = fm.getAscent();
        int height = ascent + fm.getDescent() + 1;   // one more row for the shadow
        int[] x = new int[chars.length()], y = new int[chars.length()], w = new int[chars.length()];
        int penX = 0, penY = 0, sheetW = 0;
        for (int i = 0; i < chars.length(); i++) {
            w[i] = fm.charWidth(chars.charAt(i));
            if (penX + w[i] > 256) {
                penX = 0;
                penY += height;
            }
            x[i] = penX;
            y[i] = penY;
            penX += w[i];
            sheetW = Math.max(sheetW, penX);
        }
        BufferedImage img = new BufferedImage(sheetW, penY + height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setFont(f);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        for (int i = 0; i < chars.length(); i++) {
            String s = chars.substring(i, i + 1);
            g.setClip(x[i], y[i], w[i], height);
            g.setColor(new Color(0, 0, 0, 200));
            g.drawString(s, x[i] + 1, y[i] + ascent + 1);
            g.setColor(new Color(color));
            g.drawString(s, x[i], y[i] + ascent);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        d.writeByte(height);
        d.writeByte(gap);
        d.writeShort(chars.length());
        for (int i = 0; i < chars.length(); i++) {
            d.writeChar(chars.charAt(i));
            d.writeShort(x[i]);
            d.writeShort(y[i]);
            d.writeByte(w[i]);
        }
        ImageIO.write(img, "png", d);
        write(name, bytes.toByteArray());
    }

    // ---------------------------------------------------------------- animations

    /** One frame: size, offset from the point drawn at, colour, and whether it is a disc. */
    static final class Frame {
        int w, h, dx, dy, color;
        boolean disc;
        Frame(int w, int h, int dx, int dy, int color, boolean disc) {
            this.w = w; this.h = h; this.dx = dx; this.dy = dy; this.color = color; this.disc = disc;
        }
    }

    static List<Frame> frames;
    static List<int[]> sequences;

    static void begin() {
        frames = new ArrayList<>();
        sequences = new ArrayList<>();
    }

    /** A frame centred on the point drawn at (offsets as Actor.getLeft/getTop round them). */
    static int centred(int w, int h, int color, boolean disc) {
        frames.add(new Frame(w, h, -w >> 1, -h >> 1, color, disc));
        return frames.size() - 1;
    }

    /** A sequence of (frame, duration ms) pairs. */
    static void seq(int... steps) {
        sequences.add(steps);
    }

    static int shade(int color, int percent) {
        int r = Math.min(255, ((color >> 16) & 255) * percent / 100);
        int g = Math.min(255, ((color >> 8) & 255) * percent / 100);
        int b = Math.min(255, (color & 255) * percent / 100);
        return (r << 16) | (g << 8) | b;
    }

    static void finish(String name) throws IOException {
        int[] fx = new int[frames.size()], fy = new int[frames.size()];
        int penX = 0, penY = 0, rowH = 0, sheetW = 1;
        for (int i = 0; i < frames.size(); i++) {
            Frame f = frames.get(i);
            if (penX + f.w > 256) {
                penX = 0;
                penY += rowH;
                rowH = 0;
            }
            fx[i] = penX;
            fy[i] = penY;
            penX += f.w;
            rowH = Math.max(rowH, f.h);
            sheetW = Math.max(sheetW, penX);
        }
        BufferedImage img = new BufferedImage(sheetW, penY + rowH, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        for (int i = 0; i < frames.size(); i++) {
            Frame f = frames.get(i);
            if (f.disc) {
                g.setColor(new Color(shade(f.color, 60)));
                g.fillOval(fx[i], fy[i], f.w, f.h);
                g.setColor(new Color(f.color));
                g.fillOval(fx[i] + 1, fy[i] + 1, f.w - 2, f.h - 2);
            } else {
                g.setColor(new Color(shade(f.color, 60)));
                g.fillRect(fx[i], fy[i], f.w, f.h);
                g.setColor(new Color(f.color));
                g.fillRect(fx[i] + 1, fy[i] + 1, f.w - 2, f.h - 2);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        d.writeShort(frames.size());
        for (int i = 0; i < frames.size(); i++) {
            Frame f = frames.get(i);
            d.writeShort(fx[i]);
            d.writeShort(fy[i]);
            d.writeShort(f.w);
            d.writeShort(f.h);
            d.writeShort(f.dx);
            d.writeShort(f.dy);
        }
        d.writeShort(sequences.size());
        for (int[] s : sequences) {
            d.writeShort(s.length / 2);
            for (int v : s) {
                d.writeShort(v);
            }
        }
        ImageIO.write(img, "png", d);
        write(name, bytes.toByteArray());
    }

    /** Ball 8x8 (frames 0, 4 still) and big ball 20x20 (frame 6), centred. */
    static void balls() throws IOException {
        int c = 0xF0F0F0;
        begin();
        centred(8, 8, c, true);                  // 0 resting / normal ball
        centred(8, 8, shade(c, 80), true);       // 1
        centred(8, 8, shade(c, 60), true);       // 2
        centred(8, 8, shade(c, 80), true);       // 3
        centred(8, 8, shade(c, 60), true);       // 4 still of state 51
        centred(8, 8, c, true);                  // 5
        centred(20, 20, c, true);                // 6 big ball
        seq(0, 1000);
        seq(1, 100, 2, 100);                     // 1 loops (state 54, boss bullet)
        seq(3, 100, 4, 100);                     // 2 loops (state 52)
        seq(0, 1000);
        seq(5, 80, 4, 80, 5, 80, 4, 80);         // 4 once (state 52 starting)
        finish("balls.aej");
    }

    /**
     * Paddle 57 (state 31/33), 47 (30), 67 (32) x 17, centred. Stills: 9 (33), 18 (30), 27 (32).
     * Once: 3 (to 33), 6 (to 30), 16 (to 32), 13 (appears), 14 (lost), 15 (level ends).
     */
    static void paddle() throws IOException {
        int c = 0x4080FF;
        int light = shade(c, 140), dark = shade(c, 70), darker = shade(c, 55);
        begin();
        centred(57, 17, c, false);       // 0
        centred(57, 17, light, false);   // 1
        centred(57, 17, dark, false);    // 2
        centred(45, 17, c, false);       // 3
        centred(33, 17, c, false);       // 4
        centred(21, 17, c, false);       // 5
        centred(9, 17, c, false);        // 6
        centred(52, 17, c, false);       // 7
        centred(62, 17, c, false);       // 8
        centred(57, 17, dark, false);    // 9 still of state 33
        centred(57, 17, darker, false);  // 10
        centred(47, 17, light, false);   // 11
        centred(67, 17, light, false);   // 12
        centred(57, 17, 0xFFFFFF, false);// 13
        for (int i = 14; i < 18; i++) {
            centred(47, 17, c, false);   // 14-17
        }
        centred(47, 17, c, false);       // 18 still of state 30
        for (int i = 19; i < 27; i++) {
            centred(67, 17, c, false);   // 19-26
        }
        centred(67, 17, c, false);       // 27 still of state 32
        seq(0, 1000);                                            // 0 idle, loops
        seq(0, 100, 1, 100);                                     // 1 right
        seq(1, 100, 0, 100);                                     // 2 left
        seq(0, 80, 9, 80, 0, 80, 9, 80);                         // 3 once, to 33
        seq(9, 100, 10, 100);                                    // 4 right (33)
        seq(10, 100, 9, 100);                                    // 5 left (33)
        seq(0, 80, 7, 80, 18, 80);                               // 6 once, to 30
        seq(18, 100, 11, 100);                                   // 7 right (30)
        seq(11, 100, 18, 100);                                   // 8 left (30)
        seq(27, 100, 12, 100);                                   // 9 right (32)
        seq(12, 100, 27, 100);                                   // 10 left (32)
        seq(0, 1000);                                            // 11
        seq(0, 1000);                                            // 12
        seq(6, 100, 5, 100, 4, 100, 3, 100, 0, 200);             // 13 once, appears
        seq(13, 100, 0, 100, 13, 100, 3, 100, 4, 100, 5, 100, 6, 100); // 14 once, lost
        seq(0, 150, 13, 150, 0, 150, 13, 150, 0, 400);           // 15 once, level ends
        seq(0, 80, 8, 80, 27, 80);                               // 16 once, to 32
        finish("paddle.aej");
    }

    /** Falling bonus 25x13, centred, each of the 13 in a colour of its own; sequences 0-12 loop. */
    static void items() throws IOException {
        begin();
        for (int i = 0; i < 13; i++) {
            int c = Color.HSBtoRGB(i / 13f, 0.7f, 0.9f) & 0xFFFFFF;
            centred(25, 13, c, false);
            centred(25, 13, shade(c, 140), false);
            seq(2 * i, 200, 2 * i + 1, 200);
        }
        finish("items.aej");
    }

    /**
     * Menu bricks: sequence k (0-9, once) grows brick k onto its 20x12 still, whose top-left is the
     * point drawn at. Stills: 2, 5, 8, 10, 13, 16, 19, 21, 24, 26 (each sequence's last frame).
     */
    static void menuBricks() throws IOException {
        int c = 0xE0C020;
        int[] steps = {3, 3, 3, 2, 3, 3, 3, 2, 3, 2};
        begin();
        for (int k = 0; k < 10; k++) {
            int first = frames.size();
            int[] s;
            if (steps[k] == 3) {
                brick(6, 4, c);
                brick(13, 8, c);
                brick(20, 12, c);
                s = new int[] {first, 60, first + 1, 60, first + 2, 200};
            } else {
                brick(10, 6, c);
                brick(20, 12, c);
                s = new int[] {first, 80, first + 1, 200};
            }
            seq(s);
        }
        finish("menubricks.aej");
    }

    static void brick(int w, int h, int color) {
        frames.add(new Frame(w, h, 10 - (w >> 1), 6 - (h >> 1), color, false));
    }

    /** A broken brick shrinking about its centre; sequence 0 once (file 09 also 1). */
    static void explosion(int n) throws IOException {
        int c = 0xFFA020;
        begin();
        centred(20, 12, c, false);
        centred(16, 10, shade(c, 90), false);
        centred(12, 8, shade(c, 80), false);
        centred(8, 6, shade(c, 70), false);
        centred(4, 4, shade(c, 60), false);
        seq(0, 60, 1, 60, 2, 60, 3, 60, 4, 60);
        if (n == 9) {
            seq(0, 60, 1, 60, 2, 60, 3, 60, 4, 60);
        }
        finish("explodebrick" + (n < 10 ? "0" : "") + n + ".aej");
    }

    /**
     * Boss w x h, centred horizontally, its top dy above the centre so that the image covers
     * Walker's slice boxes. Bosses 1-4: 0 and 1 loop, 2 once; boss 5: 0 loops, 1 once.
     */
    static void boss(int n, int w, int h, int dy) throws IOException {
        int c = 0xC03030;
        begin();
        for (int color : new int[] {c, shade(c, 120), 0xFFFFFF, shade(c, 50)}) {
            frames.add(new Frame(w, h, -w >> 1, dy, color, false));
        }
        seq(0, 300, 1, 300);
        if (n < 5) {
            seq(2, 100, 0, 100);
        }
        seq(2, 100, 3, 100, 2, 100, 3, 100, 3, 600);
        finish("boss0" + n + ".aej");
    }

    static void write(String name, byte[] data) throws IOException {
        FileOutputStream f = new FileOutputStream(new File(out, name));
        f.write(data);
        f.close();
        System.out.println(name + " " + data.length);
    }
}
