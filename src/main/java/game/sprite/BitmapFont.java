package game.sprite;

import javax.microedition.lcdui.Graphics;

/** SKELETON: the API agreed for the callers; the body is being written. */
public final class BitmapFont {

    public byte lineHeight;
    public byte lineGap;

    public static BitmapFont fromData(byte[] data) {
        return new BitmapFont();
    }

    public int textWidth(char[] text) {
        return 0;
    }

    /** Each line is {start, length, width}; '\n' forces a break. */
    public short[][] wrap(char[] text, int width) {
        return new short[0][];
    }

    public void drawString(Graphics g, String s, int x, int y, int anchor) {
    }

    /** Draws s aligned by anchor inside the box x, y, w, h. */
    public void drawText(Graphics g, String s, int x, int y, int w, int h, int anchor) {
    }

    public void drawWrapped(Graphics g, char[] text, short[][] lines, int x, int y, int w, int anchor, int firstLine, int count) {
    }
}
