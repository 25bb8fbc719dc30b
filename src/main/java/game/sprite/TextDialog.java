/*
 * Shows a modal box of wrapped text, and makes it scrollable when its height would pass three
 * quarters of the screen. It can show icons or text labels along the bottom and a text-entry field
 * in prompt mode. runChoice and promptText block in runLoop, which polls keys every 10 ms and asks
 * the canvas to repaint until a key clears running. showAndWait instead draws once and blocks
 * until a given thread ends. In confirm mode, result is 1 for accept and 2 for decline; in message
 * mode it is 0.
 */
package game.sprite;

import javax.microedition.lcdui.Graphics;

import z.playw.hyperblocks.GameMIDlet;

/**
 * Modal box drawn over the game canvas. The static entry points install it as canvas.overlay, drive
 * runLoop until input clears running, then drop the reference.
 */
public final class TextDialog {

    // sizing
    private static final int screenWidth = ScreenSize.screenWidth;
    private static final int screenHeight = ScreenSize.screenHeight;
    /**
     * Always the screen width minus 20, so with left at 10 the box is centered horizontally.
     */
    private int boxWidth;
    private int boxHeight;

    // colors
    private int color;

    // text
    private String text;
    private short[][] wrappedLines;
    private BitmapFont font;
    /**
     * Units of scrollOffset per text row; scrollOffset / rowHeight is the first row shown.
     */
    public int rowHeight = 10;

    // scrolling
    public boolean scrollable = false;
    public int scrollHeight = 0;
    /**
     * Pixels the scroll thumb moves per row, stored with 10 fractional bits.
     */
    public int thumbSize = 0;
    private boolean firstDraw = true;
    public int scrollOffset = 0;
    public int visibleLines = 0;

    // position and state
    private int left;
    private int top;
    private int mode;
    private byte layout;

    // icons
    private int iconX[];
    private int iconY;
    private byte[] iconIds;
    private String[] labels;
    private SpriteSheet iconSet;

    // prompt cursor blink and input length limits
    public int blinkCounter;
    public int maxLength;
    public int minLength;

    // input
    public GameCanvas canvas;
    private boolean running;

    // modes
    private static final int MODE_MESSAGE = 0;
    private static final int MODE_CONFIRM = 1;
    private static final int MODE_PROGRESS = 2;
    private static final int MODE_PROMPT = 3;

    // layout
    private static final byte LAYOUT_NONE = 0;
    private static final byte LAYOUT_LEFT = 1;
    private static final byte LAYOUT_RIGHT = 2;
    private static final byte LAYOUT_BOTH = 3;
    private static final byte LAYOUT_CENTER = 4;

    // result
    public int result = 0;

    /**
     * Layout must be finished here, since setup and paint both read top and boxHeight.
     */
    private TextDialog(String text, BitmapFont font, int mode, GameCanvas canvas,
            SpriteSheet icons, byte[] iconIndices) {
        this.canvas = canvas;
        this.mode = mode;
        this.text = text;
        this.font = font;
        this.left = 10;
        this.boxWidth = screenWidth - 20;

        wrappedLines = this.font.wrap(this.text.toCharArray(), boxWidth - 10);

        // Prompt mode copies the lines into an array one entry longer, so the height sums below
        // reserve one more row.
        if (this.mode == MODE_PROMPT) {
            short[][] padded = new short[wrappedLines.length + 1][];
            for (int i = 0; i < wrappedLines.length; i++) {
                padded[i] = new short[wrappedLines[i].length];
                System.arraycopy(wrappedLines[i], 0, padded[i], 0, wrappedLines[i].length);
            }
            padded[wrappedLines.length] = new short[]{0, 0, 0};
            wrappedLines = padded;
        }

        // Without icons one spare row is added; with 5 lines, lineHeight 10 and lineGap 2 the box
        // is (5 + 1) × 12 = 72 pixels tall.
        if (icons != null) {
            boxHeight = wrappedLines.length * (this.font.lineHeight + this.font.lineGap)
                    + icons.getSpriteHeight(iconIndices[0]) + 10;
        } else {
            boxHeight = (wrappedLines.length + 1) * (this.font.lineHeight + this.font.lineGap);
        }

        // On a 320-pixel screen the cap is 240. The text is rewrapped 9 pixels narrower to leave
        // room for the scroll bar.
        if (boxHeight > (screenHeight * 3) / 4) {
            boxHeight = (screenHeight * 3) / 4;
            wrappedLines = this.font.wrap(this.text.toCharArray(), (boxWidth - 10) - 9);
            if (icons != null) {
                this.visibleLines = (boxHeight - icons.getSpriteHeight(iconIndices[0]) - 10)
                        / (this.font.lineHeight + this.font.lineGap);
            } else {
                this.visibleLines = (boxHeight - this.font.lineHeight - this.font.lineGap)
                        / (this.font.lineHeight + this.font.lineGap);
            }
            scrollable = true;
            scrollHeight = icons != null
                    ? boxHeight - icons.getSpriteHeight(iconIndices[0]) - 10
                    : boxHeight - this.font.lineHeight - this.font.lineGap;
            // With scrollHeight 200, 30 lines and 16 visible: (200 << 10) / 16 = 12800, which is
            // 12 pixels per row.
            thumbSize = (scrollHeight << 10) / (wrappedLines.length - visibleLines + 2);
        }

        top = (screenHeight - boxHeight) >> 1;

        // Progress boxes sit one line height lower than other boxes.
        if (this.mode == MODE_PROGRESS) {
            top = ((screenHeight - boxHeight) >> 1) + this.font.lineHeight;
            return;
        }
    }

    /**
     * Icons are laid out only for a layout other than LAYOUT_NONE, which leaves iconX unset.
     */
    private final void setup(byte layout, SpriteSheet icons, byte[] iconIndices, String[] iconLabels) {
        this.layout = layout;
        iconSet = icons;
        labels = iconLabels;
        iconIds = iconIndices;
        switch (layout) {
            case LAYOUT_NONE:
                break;
            default:
                layoutIcons();
                break;
        }
    }

    /**
     * Each item sits 5 pixels inside the box's bottom edge. Left items sit 5 pixels in from the
     * left side and right items 5 from the right side; without sprites the items are text labels
     * sized by the font.
     */
    private final void layoutIcons() {
        switch (layout) {
            case LAYOUT_LEFT:
                iconX = new int[1];
                iconX[0] = left + 5;
                iconY = (top + boxHeight)
                        - (iconSet != null ? iconSet.getSpriteHeight(iconIds[0]) : font.lineHeight)
                        - 5;
                break;
            case LAYOUT_RIGHT:
                iconX = new int[1];
                if (iconSet != null) {
                    iconX[0] = (left + boxWidth) - iconSet.getSpriteWidth(iconIds[0]) - 5;
                    iconY = (top + boxHeight)
                            - (iconSet != null
                            ? iconSet.getSpriteHeight(iconIds[0]) : font.lineHeight)
                            - 5;
                } else {
                    iconX[0] = ((left + boxWidth) - font.textWidth(labels[0].toCharArray())) - 5;
                    iconY = (top + boxHeight) - font.lineHeight - 5;
                }
                break;
            case LAYOUT_BOTH:
                iconX = new int[2];
                iconX[0] = left + 5;
                if (iconSet != null) {
                    // The right-hand sprite is placed using the width of iconIds[1].
                    iconX[1] = (left + boxWidth) - iconSet.getSpriteWidth(iconIds[1]) - 5;
                    iconY = (top + boxHeight)
                            - (iconSet != null
                            ? iconSet.getSpriteHeight(iconIds[0]) : font.lineHeight)
                            - 5;
                } else {
                    iconX[1] = ((left + boxWidth) - font.textWidth(labels[1].toCharArray())) - 5;
                    iconY = (top + boxHeight) - font.lineHeight - 5;
                }
                break;
            // Centers the single item: with boxWidth 220 and a 40-pixel sprite, x is left + 90.
            case LAYOUT_CENTER:
                iconX = new int[1];
                if (iconSet != null) {
                    iconX[0] = left + ((boxWidth - iconSet.getSpriteWidth(iconIds[0])) >> 1);
                    iconY = (top + boxHeight)
                            - (iconSet != null
                            ? iconSet.getSpriteHeight(iconIds[0]) : font.lineHeight)
                            - 5;
                } else {
                    iconX[0] = left + ((boxWidth - font.textWidth(labels[0].toCharArray())) >> 1);
                    iconY = (top + boxHeight) - font.lineHeight - 5;
                }
                break;
        }
    }

    /**
     * Fills every other pixel, with the start shifted one pixel on alternate rows, so half the
     * screen's pixels take the color.
     */
    private static void fillCheckerboard(Graphics g, int color) {
        g.setColor(color);
        for (int i = 0; i < screenHeight; i++) {
            for (int j = (i % 2 == 0) ? 0 : 1; j < screenWidth; j += 2) {
                g.fillRect(j, i, 1, 1);
            }
        }
    }

    /**
     * Uses sprites when a sheet was given, else text labels; iconX must be set, so this needs a
     * layout other than LAYOUT_NONE.
     */
    private final void drawIcons(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        for (int i = 0; i < iconX.length; i++) {
            if (iconSet != null) {
                iconSet.drawFrame(g, iconIds[i], iconX[i], iconY, screenWidth, screenHeight, 20);
            } else if (labels != null) {
                font.drawString(g, labels[i], iconX[i], iconY, 20);
            } else {
                System.out.println("Error in renderDialogIcons");
            }
        }
    }

    /**
     * The checkerboard is painted only once per dialog, before the first frame.
     */
    public final void paint(Graphics g) {
        if (firstDraw) {
            fillCheckerboard(g, 0xFF9B9B9B);
            firstDraw = false;
        }
        drawContent(g);
        if (mode != MODE_PROGRESS) {
            drawIcons(g);
        }
    }

    private void drawContent(Graphics g) {
        int yRenderOff;

        drawFrame(g, left, top, boxWidth, boxHeight, color);
        // Pixel shift within a row: with scrollOffset 25, rowHeight 10 and a 12-pixel line pitch,
        // it is (5 × 12) / 10 = 6 and drawing starts at row 2.
        yRenderOff = ((scrollOffset % rowHeight) * (font.lineHeight + font.lineGap)) / rowHeight;

        if (scrollable) {
            // Clips the text to the box minus the 9-pixel scroll-bar column and draws one extra
            // line so a partly scrolled row is shown.
            g.setClip(left, top + 1, boxWidth - 9, scrollHeight);
            font.drawWrapped(g, text.toCharArray(), wrappedLines,
                    left + 5, top - yRenderOff, (boxWidth - 10) - 9, 17,
                    scrollOffset / rowHeight, visibleLines + 1);
            g.setClip(0, 0, screenWidth, screenHeight);

            // The track is the box color lightened by 50 per channel, and the thumb darkened by
            // 50.
            g.setColor(shadeColor(color, 50));
            g.fillRect(left + boxWidth - 9, top + 10, 5, scrollHeight - 15);

            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(shadeColor(color, -50));
            // (screenWidth + boxWidth) / 2 equals left + boxWidth because left is 10 and boxWidth
            // is screenWidth − 20. The thumb is at least 1 pixel tall.
            g.fillRect((screenWidth + boxWidth >> 1) - 9 + 1,
                    top + 1 + 10 + ((scrollOffset / rowHeight) * thumbSize >> 10),
                    3, (thumbSize >> 10 > 0) ? thumbSize >> 10 : 1);

            g.setClip(0, 0, screenWidth, screenHeight);
            // Up arrow, four rows 7, 5, 3 and 1 pixels wide: grey when rows are hidden above,
            // black at the top.
            g.setColor((scrollOffset / rowHeight != 0) ? 0xcacaca : 0x000000);
            g.fillRect((screenWidth + boxWidth >> 1) - 9 - 1, top + 8, 7, 1);
            g.fillRect((screenWidth + boxWidth >> 1) - 9, top + 7, 5, 1);
            g.fillRect((screenWidth + boxWidth >> 1) - 9 + 1, top + 6, 3, 1);
            g.fillRect((screenWidth + boxWidth >> 1) - 9 + 2, top + 5, 1, 1);

            // Down arrow: grey while rows remain below the visible window, black once the last row
            // is shown.
            g.setColor((scrollOffset / rowHeight) + visibleLines < wrappedLines.length
                    ? 0xcacaca : 0x000000);
            g.fillRect((screenWidth + boxWidth >> 1) - 9 - 1, top + scrollHeight + 10 - 15 + 1, 7, 1);
            g.fillRect((screenWidth + boxWidth >> 1) - 9, top + scrollHeight + 10 - 15 + 2, 5, 1);
            g.fillRect((screenWidth + boxWidth >> 1) - 9 + 1, top + scrollHeight + 10 - 15 + 3, 3, 1);
            g.fillRect((screenWidth + boxWidth >> 1) - 9 + 2, top + scrollHeight + 10 - 15 + 4, 1, 1);
        } else {
            // Without scrolling, all lines are drawn from the box's left edge at x = 10.
            font.drawWrapped(g, text.toCharArray(), wrappedLines, (screenWidth - boxWidth) >> 1, top,
                    boxWidth - 4, 17, 0, wrappedLines.length);
        }

        if (mode == MODE_PROMPT) {
            int inputHeight = font.lineHeight + font.lineGap + 2;

            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(shadeColor(color, -40));

            // A 75-pixel entry box centered horizontally near the bottom of the dialog; drawFrame
            // sets its own colors.
            drawFrame(g, ((screenWidth - 75) >> 1),
                    ((((screenHeight + boxHeight) >> 1) - 2 * font.lineHeight) + 3),
                    75, inputHeight, color);
            // Counts once per paint; the underscore shows when the count modulo 10 is 6 to 9, so 4
            // of every 10 frames.
            blinkCounter++;
            StringBuffer cursor = new StringBuffer().append(GameMIDlet.textBuffer.toString())
                    .append((blinkCounter % 10 > 5) ? "_" : "");
            font.drawString(g, cursor.toString(),
                    ((screenWidth - 75) >> 1) + 3,
                    (((screenHeight + boxHeight) >> 1) - font.lineHeight),
                    6);
        }
    }

    /**
     * The constructor sets top and boxHeight before setup places the icons, and color must be set
     * before runLoop triggers a paint. The overlay is cleared only after result is read.
     */
    public static int runChoice(String text, BitmapFont font, int color, int mode,
            byte layout, SpriteSheet icons, byte[] iconIndices,
            String[] iconLabels, GameCanvas canvas) {
        canvas.overlay = new TextDialog(text, font, mode, canvas, icons, iconIndices);
        canvas.overlay.setup(layout, icons, iconIndices, iconLabels);
        canvas.overlay.color = color;
        canvas.overlay.runLoop();
        int result = canvas.overlay.result;
        canvas.overlay = null;
        System.gc();
        return result;
    }

    /**
     * Draws a single frame and blocks on thread.join with no input polling; the box stays until
     * the thread ends.
     */
    public static void showAndWait(String text, BitmapFont font, int color, Thread thread,
            GameCanvas canvas) throws Exception {
        canvas.overlay = new TextDialog(text, font, MODE_PROGRESS, canvas, null, null);
        canvas.overlay.color = color;
        canvas.overlay.setup(LAYOUT_NONE, null, null, null);
        canvas.repaint();
        canvas.serviceRepaints();
        thread.join();
        canvas.overlay = null;
        System.gc();
    }

    /**
     * The shared textBuffer is emptied first. It holds the typed text when the loop ends, or is
     * empty if key 6 closed the prompt with nothing typed.
     */
    public static String promptText(String text, BitmapFont font, int color,
            byte layout, SpriteSheet icons, byte[] iconIndices,
            String[] iconLabels, GameCanvas canvas, int minLength, int maxLength) {
        canvas.overlay = new TextDialog(text, font, MODE_PROMPT, canvas, icons, iconIndices);
        canvas.overlay.setup(layout, icons, iconIndices, iconLabels);
        canvas.overlay.color = color;
        canvas.overlay.maxLength = maxLength;
        canvas.overlay.minLength = minLength;
        GameMIDlet.textEntryActive = true;
        GameMIDlet.maxNameLength = 8;
        if (GameMIDlet.textBuffer.length() > 0) {
            GameMIDlet.textBuffer.delete(0, GameMIDlet.textBuffer.length());
        }
        canvas.overlay.runLoop();
        GameMIDlet.textEntryActive = false;
        canvas.overlay = null;
        System.gc();
        return GameMIDlet.textBuffer.toString();
    }

    /**
     * Polled once per loop pass. The key array is cleared after every pass, so a key press acts on
     * one pass.
     */
    private void handleInput() {
        if (mode != MODE_PROGRESS) {
            // Only the left soft key (5) confirms a prompt: typing the digit 5 also sets fire (4).
            if ((canvas.keyStates[4] && mode != MODE_PROMPT)
                    || canvas.keyStates[5]) {
                if (mode == MODE_CONFIRM) {
                    result = 1;
                    running = false;
                } else if (mode == MODE_MESSAGE) {
                    result = 0;
                    running = false;
                } else if (mode == MODE_PROMPT) {
                    // Text outside the length range keeps the prompt open: with minLength 3, "AB"
                    // is ignored.
                    if (GameMIDlet.textBuffer.length() >= minLength
                            && GameMIDlet.textBuffer.length() <= maxLength) {
                        running = false;
                    }
                }
            }
            // Key 6 declines in confirm mode and does nothing in message mode.
            if (canvas.keyStates[6]) {
                if (mode == MODE_CONFIRM) {
                    result = 2;
                    running = false;
                }
                if (mode == MODE_PROMPT) {
                    // In a prompt, key 6 deletes the last character, ending any letter cycle, or
                    // closes the dialog when the buffer is already empty.
                    if (GameMIDlet.textBuffer.length() > 0) {
                        GameMIDlet.textBuffer.deleteCharAt(GameMIDlet.textBuffer.length() - 1);
                        GameMIDlet.lastKey = -1;
                    } else {
                        running = false;
                    }
                }
            }
            // Each press scrolls by one standard-font line pitch, stopping at 0.
            if (canvas.keyStates[2] && scrollable) {
                scrollOffset = scrollOffset - (GameMIDlet.standardFont.lineHeight + GameMIDlet.standardFont.lineGap);
                if (scrollOffset < 0) {
                    scrollOffset = 0;
                }
            }
            if (canvas.keyStates[3] && scrollable) {
                scrollOffset = scrollOffset + (GameMIDlet.standardFont.lineHeight + GameMIDlet.standardFont.lineGap);
                // Upper bound: with 30 lines, 16 visible and rowHeight 10 the offset stops at 150.
                if (scrollOffset >= (wrappedLines.length - visibleLines + 1) * rowHeight) {
                    scrollOffset = (wrappedLines.length - visibleLines + 1) * rowHeight;
                }
            }
        }
        // Runs on every pass, including progress dialogs, so no key press is handled twice.
        canvas.clearKeys();
    }

    /**
     * An interrupted sleep is ignored and the loop carries on.
     */
    private void runLoop() {
        running = true;
        while (running) {
            handleInput();
            canvas.repaint();
            canvas.serviceRepaints();
            try {
                Thread.sleep(10L);
            } catch (InterruptedException ex) {
            }
        }
    }

    /**
     * Each channel gets delta and is clamped to 0..255: 0x3366CC with +50 gives 0xFF6598FE.
     */
    private static int shadeColor(int color, int delta) {
        int b = (color & 0xFF) + delta;
        int g = ((color & 0xFF00) >> 8) + delta;
        int r = ((color & 0xFF0000) >> 16) + delta;

        if (b > 255) {
            b = 255;
        }
        if (b < 0) {
            b = 0;
        }
        if (g > 255) {
            g = 255;
        }
        if (g < 0) {
            g = 0;
        }
        if (r > 255) {
            r = 255;
        }
        if (r < 0) {
            r = 0;
        }

        // The alpha byte set here is ignored by MIDP's Graphics.setColor, which uses only the low
        // 24 bits.
        return 0xff000000
                | ((r & 0xFF) << 16)
                | ((g & 0xFF) << 8)
                | (b & 0xFF);
    }

    /**
     * Four nested rectangles, each 1 pixel smaller on every side (black, white, black, then the
     * fill), give a 3-pixel border. A 75-wide frame has a 69-wide fill.
     */
    private static void drawFrame(Graphics g, int x, int y, int width, int height, int fillColor) {
        g.setColor(0x000000);
        g.fillRect(x, y, width, height);
        g.setColor(0xFFFFFF);
        g.fillRect(x + 1, y + 1, width - 2, height - 2);
        g.setColor(0x000000);
        g.fillRect(x + 2, y + 2, width - 4, height - 4);
        g.setColor(fillColor);
        g.fillRect(x + 3, y + 3, width - 6, height - 6);
    }
}
