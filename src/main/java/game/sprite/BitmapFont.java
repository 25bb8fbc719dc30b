package game.sprite;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A font of glyphs cut from one image, read from an .nfont file (DataInputStream, big-endian):
 * <pre>
 * byte lineHeight     (the height of every glyph cell)
 * byte lineGap        (extra pixels between two lines)
 * short glyphCount
 * glyphCount x { char code (ISO-8859-1, below 256), short x, short y, byte width }
 * the PNG image, up to the end of the file
 * </pre>
 * A glyph is the cell x, y, width, lineHeight of the image, drawn at the pen position; the pen
 * then moves on by its width. A character the font lacks takes no room and draws nothing.
 */
public final class BitmapFont {

    public byte lineHeight;
    public byte lineGap;

    private Image image;
    /** Per character code: the glyph's x, y and width (width 0 when the font lacks it). */
    private short[] glyphX = new short[256];
    private short[] glyphY = new short[256];
    private byte[] glyphWidth = new byte[256];

    public static BitmapFont fromData(byte[] data) {
        BitmapFont font = new BitmapFont();
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            font.lineHeight = in.readByte();
            font.lineGap = in.readByte();
            for (int n = in.readShort(); n > 0; n--) {
                char c = in.readChar();
                font.glyphX[c] = in.readShort();
                font.glyphY[c] = in.readShort();
                font.glyphWidth[c] = in.readByte();
            }
            int offset = data.length - in.available();
            font.image = Image.createImage(data, offset, data.length - offset);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return font;
    }

    private int charWidth(char c) {
        return c < 256 ? glyphWidth[c] : 0;
    }

    public int textWidth(char[] text) {
        return width(text, 0, text.length);
    }

    private int width(char[] text, int start, int length) {
        int w = 0;
        for (int i = start; i < start + length; i++) {
            w += charWidth(text[i]);
        }
        return w;
    }

    /**
     * Each line is {start, length, width}; '\n' forces a break. A line breaks after the last
     * space that keeps it within width (the spaces at the break belong to no line), or within a
     * word that alone is wider.
     */
    public short[][] wrap(char[] text, int width) {
        short[][] lines = new short[text.length + 1][];
        int count = 0;
        int start = 0;
        while (start <= text.length) {
            int end = start;
            int w = 0;
            int lastSpace = -1;
            while (end < text.length && text[end] != '\n' && (end == start || w + charWidth(text[end]) <= width)) {
                if (text[end] == ' ') {
                    lastSpace = end;
                }
                w += charWidth(text[end]);
                end++;
            }
            int next = end + 1;
            if (end < text.length && text[end] != '\n') {
                if (text[end] == ' ') {
                    lastSpace = end;
                }
                if (lastSpace > start) {
                    end = lastSpace;
                }
                next = end;
                while (end > start && text[end - 1] == ' ') {
                    end--;
                }
                while (next < text.length && text[next] == ' ') {
                    next++;
                }
                if (next == text.length) {
                    next++;
                }
            }
            lines[count++] = new short[] {(short) start, (short) (end - start), (short) width(text, start, end - start)};
            start = next;
        }
        short[][] result = new short[count][];
        System.arraycopy(lines, 0, result, 0, count);
        return result;
    }

    private void drawChars(Graphics g, char[] text, int start, int length, int x, int y) {
        for (int i = start; i < start + length; i++) {
            char c = text[i];
            int w = charWidth(c);
            if (w > 0) {
                g.drawRegion(image, glyphX[c], glyphY[c], w, lineHeight, 0, x, y, Graphics.TOP | Graphics.LEFT);
                x += w;
            }
        }
    }

    /** Draws s with its anchor point (MIDP anchor bits) at x, y. */
    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        char[] text = s.toCharArray();
        int w = textWidth(text);
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= w >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= w;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= lineHeight >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= lineHeight;
        }
        drawChars(g, text, 0, text.length, x, y);
    }

    /** Draws s aligned by anchor inside the box x, y, w, h, its lines broken at '\n' and at w. */
    public void drawText(Graphics g, String s, int x, int y, int w, int h, int anchor) {
        char[] text = s.toCharArray();
        short[][] lines = wrap(text, w);
        int textHeight = lines.length * (lineHeight + lineGap) - lineGap;
        drawWrapped(g, text, lines, x, y + alignY(h - textHeight, anchor), w, anchor, 0, lines.length);
    }

    private static int alignX(int textWidth, int w, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            return (w - textWidth) >> 1;
        }
        return (anchor & Graphics.RIGHT) != 0 ? w - textWidth : 0;
    }

    /** The offset that places a text inside a box with room to spare pixels above and below it. */
    private static int alignY(int spare, int anchor) {
        if ((anchor & Graphics.VCENTER) != 0) {
            return spare >> 1;
        }
        return (anchor & Graphics.BOTTOM) != 0 ? spare : 0;
    }

    /**
     * Draws lines firstLine to firstLine + count - 1 (those that exist) from y down, one every
     * lineHeight + lineGap, each aligned within x, x + w by the horizontal bits of anchor.
     */
    public void drawWrapped(Graphics g, char[] text, short[][] lines, int x, int y, int w, int anchor, int firstLine, int count) {
        for (int i = firstLine; i < firstLine + count && i < lines.length; i++) {
            drawChars(g, text, lines[i][0], lines[i][1], x + alignX(lines[i][2], w, anchor), y);
            y += lineHeight + lineGap;
        }
    }
}
