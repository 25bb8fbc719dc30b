/*
 * Runs every menu screen as a state machine on the public state byte. setState clears the items
 * and builds the new screen, update(delta) advances a private clock that drives the splash, intro,
 * music and ending animations, and paint draws the screen the state selects. The input methods
 * move the selection or call setState to reach another screen, and the owner watches finished and
 * result. drawGridLines writes line endpoints that updateIntro reads on the next update. The
 * high-score screens run blocking request loops whose error handling may itself call setState, so
 * callers test whether state became 2.
 */
package game.sprite;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import z.playw.hyperblocks.GameMIDlet;

public final class GameMenu {
    /**
     * Sizes scale with the screen as per-mille fractions of GameCanvas.unitShort or unitTall.
     * Multiplying before dividing keeps precision, and integer division truncates, so with a
     * unitShort of 240 BAR_HEIGHT is 20 * 240 / 1000 = 4. These are static finals, so they are
     * fixed when the class is first initialised and take whatever screen values GameCanvas holds
     * at that moment.
     */
    private static final int BAR_HEIGHT = 20 * GameCanvas.unitShort / 1000;
    /**
     * The bottom bar sits flush with the lower screen edge. The intro slides barY up to this
     * value, and layoutButtons and skipIntro reset barY to it.
     */
    private static final int BAR_Y = GameCanvas.screenHeight - BAR_HEIGHT;
    private static final int ARROW_GAP = 5 * GameCanvas.unitShort / 1000;
    private static final int BUTTON_MARGIN = 5 * GameCanvas.unitShort / 1000;
    /**
     * Right edge for the back button; drawBackButton subtracts the sprite width from it.
     */
    private static final int BACK_BUTTON_RIGHT = GameCanvas.screenWidth - BUTTON_MARGIN;
    private static final int CENTER_X = GameCanvas.screenWidth >> 1;
    /**
     * Half-spreads of the three crossed vertical line pairs in drawGridLines. Each pair runs from
     * CENTER_X minus the offset at the top to CENTER_X plus the offset at the bottom, and its
     * partner runs the other way.
     */
    private static final int V_LINE_OFFSET_1 = 40 * GameCanvas.unitTall / 1000;
    private static final int V_LINE_OFFSET_2 = 88 * GameCanvas.unitTall / 1000;
    private static final int V_LINE_OFFSET_3 = 184 * GameCanvas.unitTall / 1000;
    private static final int CENTER_Y = GameCanvas.screenHeight >> 1;
    /**
     * Distances above and below CENTER_Y for the five horizontal line pairs drawn after the
     * vertical ones; pair 0 is the single centre line.
     */
    private static final int H_LINE_OFFSET_1 = 25 * GameCanvas.unitShort / 1000;
    private static final int H_LINE_OFFSET_2 = 35 * GameCanvas.unitShort / 1000;
    private static final int H_LINE_OFFSET_3 = 48 * GameCanvas.unitShort / 1000;
    private static final int H_LINE_OFFSET_4 = 65 * GameCanvas.unitShort / 1000;
    private static final int H_LINE_OFFSET_5 = 94 * GameCanvas.unitShort / 1000;
    /**
     * Indexed by selectedIndex in paintLanguageMenu, so the title follows the highlighted
     * language. The order and count must match the five language items built in states 8 and 9 and
     * the language number confirmSelection derives from the same index.
     */
    private static final String[] LANGUAGE_TITLES = {"LANGUAGE", "LANGUE", "SPRACHE", "LINGUA", "IDIOMA"};
    private static final int LANGUAGE_TITLE_Y = 27 * GameCanvas.unitTall / 1000;
    /**
     * Top-left positions of the ten intro bricks; drawBricks places brick k at BRICK_k and reveals
     * them in this order.
     */
    private static final int BRICK_1_X = 40 * GameCanvas.unitShort / 1000;
    private static final int BRICK_1_Y = 41 * GameCanvas.unitTall / 1000;
    private static final int BRICK_2_X = 161 * GameCanvas.unitShort / 1000;
    private static final int BRICK_2_Y = 80 * GameCanvas.unitTall / 1000;
    private static final int BRICK_3_X = 161 * GameCanvas.unitShort / 1000;
    private static final int BRICK_3_Y = 12 * GameCanvas.unitTall / 1000;
    private static final int BRICK_4_X = 69 * GameCanvas.unitShort / 1000;
    private static final int BRICK_4_Y = 80 * GameCanvas.unitTall / 1000;
    private static final int BRICK_5_X = 124 * GameCanvas.unitShort / 1000;
    private static final int BRICK_5_Y = 60 * GameCanvas.unitTall / 1000;
    private static final int BRICK_6_X = 54 * GameCanvas.unitShort / 1000;
    private static final int BRICK_6_Y = 151 * GameCanvas.unitTall / 1000;
    private static final int BRICK_7_X = 137 * GameCanvas.unitShort / 1000;
    private static final int BRICK_7_Y = 171 * GameCanvas.unitTall / 1000;
    private static final int BRICK_8_X = 14 * GameCanvas.unitShort / 1000;
    private static final int BRICK_8_Y = 132 * GameCanvas.unitTall / 1000;
    private static final int BRICK_9_X = 28 * GameCanvas.unitShort / 1000;
    private static final int BRICK_9_Y = 198 * GameCanvas.unitTall / 1000;
    private static final int BRICK_10_X = 105 * GameCanvas.unitShort / 1000;
    private static final int BRICK_10_Y = 128 * GameCanvas.unitTall / 1000;
    /**
     * Splash geometry: the upper logo's x, and the band's height, top, padding around the sliding
     * logo and corner radius, used by paintSplash and updateSplash.
     */
    private static final int ZED_LOGO_X = 17 * GameCanvas.unitShort / 1000;
    private static final int LOGO_BAND_HEIGHT = 129 * GameCanvas.unitTall / 1000;
    private static final int LOGO_BAND_Y = 48 * GameCanvas.unitTall / 1000;
    private static final int LOGO_BAND_PADDING = 10 * GameCanvas.unitShort / 1000;
    private static final int LOGO_BAND_RADIUS = 19 * GameCanvas.unitShort / 1000;
    /**
     * setupDialog raises this to 120 when it is smaller, so a dialog is at least 120 pixels tall.
     */
    private static final int DIALOG_HEIGHT = 120 * GameCanvas.unitTall / 1000;
    /**
     * Splash animation state: logoX and logoY place the sliding logo, bandExtension stretches the
     * band to the right, and bandGrowth grows it vertically while lifting the upper logo.
     */
    private int logoX;
    private int logoY;
    private int bandGrowth;
    private int bandExtension;
    /**
     * Logo start x, one logo width off the left edge, and its centred x; these are the two ends of
     * the first slide.
     */
    private int logoStartX;
    private int logoCenterX;
    private int logoWidth;
    /**
     * Intro positions of the strip and title images. Their x values are animated, and their y
     * values centre them vertically.
     */
    private int stripX;
    private int stripY;
    private int titleX;
    private int titleY;
    /**
     * Current top of the bottom bar. The OK, arrow and back button y values are this plus their
     * per-sprite offsets.
     */
    private int barY;
    /**
     * Tip of the horizontal line pair being drawn. It resets to 0 at each new pair, so each pair
     * grows from the left edge.
     */
    private int hLineTipX;
    /**
     * Start x of the current vertical pair and its opposite end. drawGridLines writes these while
     * painting, and updateIntro interpolates between them, so a vertical step uses the endpoints
     * left by the previous paint.
     */
    private int lineLeftX;
    private int lineRightX;
    /**
     * Animated end of the vertical line growing from lineLeftX; its mirror across the screen
     * (screenWidth - lineTipX), used by the partner line; and the y both tips share.
     */
    private int lineTipX;
    private int mirrorTipX;
    private int lineTipY;
    /**
     * Progress counters of the intro: vertical pairs finished (0 to 4), horizontal pairs finished
     * (0 to 6) and bricks finished (0 to 10). skipIntro sets all three to their maximum.
     */
    private int vLinesDone;
    private int hLinesDone;
    private int bricksShown;
    /**
     * Absolute y positions of the arrows and buttons, each set to barY plus the matching offset
     * below.
     */
    private int arrowY;
    private int okButtonY;
    private int backButtonY;
    /**
     * Offsets that centre each button sprite in the bar, computed as (BAR_HEIGHT - spriteHeight) /
     * 2.
     */
    private int arrowOffset;
    private int okButtonOffset;
    private int backButtonOffset;
    /**
     * Current screen, interpreted by the switches in setState, update, paint and the input
     * methods. The high-score flows compare it against 2 after a call to learn whether a dialog
     * sent the user back to the main menu.
     */
    public byte state;
    /**
     * Sub-state of the animated screens. It runs 0 to 4 for the splash and 10 to 16 for the
     * main-menu intro, where 16 means the intro is complete and menu items respond to confirm.
     */
    private byte menuPhase;
    /**
     * paint draws nothing until setState has run and set this.
     */
    private boolean firstPaint;
    /**
     * Signals for the owner. finished becomes true when the menus hand control back, and result
     * says how: 0 where a game is to start or continue, 1 after Exit, state 12 or opening the web
     * page.
     */
    public boolean finished;
    public byte result;
    /**
     * Start of the current timed phase. Most states compare it with elapsedMs, but the ending
     * screen (state 16) stamps and reads it with System.currentTimeMillis.
     */
    private long stateStartTimeMs;
    /**
     * Positions of the main-menu items, assigned as they are added in state 2; confirmSelection
     * compares selectedIndex against them in order. The high-score and web indexes are only
     * assigned when those items are present.
     */
    private int playItemIndex;
    private int optionsItemIndex;
    private int highScoresItemIndex;
    private int webItemIndex;
    private int helpItemIndex;
    private int aboutItemIndex;
    private int exitItemIndex;
    /**
     * One-shot request to cover the screen with a checkerboard. The dialog painters draw it once
     * and clear the flag, so later frames repaint only the dialog over it.
     */
    private boolean dimBackground;
    /**
     * Highlighted item and the number of items the selection wraps over. Each state sets itemCount
     * itself rather than taking it from items.size().
     */
    private int selectedIndex;
    private int itemCount;
    /**
     * Labels shown for each item, with parallel values; addItem(String) stores the same string in
     * both.
     */
    private Vector items;
    private Vector itemValues;
    /**
     * Number of wrapped text lines that fit in the dialog, and the index of the first line shown.
     */
    private int visibleLines;
    private int scrollLine;
    /**
     * Dialog text and the box around it, centred on screen by setupDialog; the paddings inset the
     * text from the box edges.
     */
    private String dialogText;
    private int dialogWidth;
    private int dialogHeight;
    private int dialogX;
    private int dialogY;
    /**
     * Line breaks from the font's wrap of dialogText. Its length is the line count used to clamp
     * scrolling, and it is only replaced when setupDialog receives non-null text.
     */
    private short[][] wrappedLines;
    private int dialogPaddingX;
    private int dialogPaddingY;
    /**
     * Ending slideshow: the image shown, its centred position, and how long each image stays.
     */
    private byte imageIndex;
    private int imageX;
    private int imageY;
    private int imageDurationMs;
    private int scoreScrollMax;
    /**
     * Menu clock in milliseconds, summed from every update(delta); the animations measure their
     * phases against it.
     */
    private long elapsedMs;
    /**
     * Start times of the current grid-line step and the current brick step in the intro.
     */
    private long lineStepStartMs;
    private long brickStepStartMs;
    private GameMIDlet midlet;
    /**
     * Bookkeeping for updateMusic: when the melody was found silent, and whether a play call has
     * happened since that was recorded.
     */
    private long soundIdleSince;
    private boolean soundJustStarted;
    /**
     * Score-table layout, filled in by layoutScoreTable: row heights and counts, the scroll offset
     * in pixels (0 or negative), the rank column width, and text offsets within a row.
     */
    private int scoreRowStep;
    private int visibleRows;
    private int rowCount;
    private int rowHeight;
    private int scoreScroll;
    private int rankColumnWidth;
    private int rowTextPadding;
    private int nameX;
    private int nameOffsetY;
    private int scoreRightX;
    private int scoreOffsetY;
    private int levelOffsetY;
    private int fontSpacing;
    private String listTitle;
    // TEA key words; placeholder values, the real key must be supplied
    public static int[] cipherKey = {0, 0, 0, 0};
    /**
     * Height of the title band at the top of the score table and of the matching band at the
     * bottom; rows are clipped to the space between them.
     */
    private static final int SCORE_HEADER_HEIGHT = 30 * GameCanvas.unitTall / 1000;
    /**
     * Rows of the last score list, or null when the server reported zero rows. extraEntryCount is
     * 1 when the last row was renumbered to the player's own rank.
     */
    public Entry[] entries;
    public int extraEntryCount;
    /**
     * requestType selects the list that writeListRequest asks for (1 or 2). responseText holds the
     * name typed by the user, or the one proposed by the server, for submitName.
     */
    public int requestType;
    public String responseText;

    /**
     * The MIDlet is kept only to call platformRequest when the web page is opened.
     */
    public GameMenu(GameMIDlet midlet) {
        this.midlet = midlet;
    }

    /**
     * Prepares the splash: the logo starts one logo width left of the screen and will slide to the
     * centre. Shift binds looser than minus, so logoCenterX is (screenWidth - logoWidth) / 2; with
     * a 240-pixel screen and a 100-pixel logo it is 70. logoY centres the logo vertically inside
     * the band.
     */
    private final void initSplash() {
        this.stateStartTimeMs = this.elapsedMs;
        this.logoWidth = GameMIDlet.playwLogo.getWidth();
        this.logoStartX = -this.logoWidth;
        this.logoCenterX = GameCanvas.screenWidth - GameMIDlet.playwLogo.getWidth() >> 1;
        this.logoX = this.logoStartX;
        this.logoY = LOGO_BAND_Y + (LOGO_BAND_HEIGHT - GameMIDlet.playwLogo.getHeight() >> 1);
        this.bandExtension = 0;
        this.bandGrowth = 0;
    }

    /**
     * Sizes and centres a text box and wraps its text. Width and height are raised to at least
     * 120, and the wrap width excludes the padding on both sides. visibleLines is the inner height
     * divided by the line pitch: with height 120, paddingY 26 and a 10-pixel line plus a 2-pixel
     * gap it is (120 - 52) / 12 = 5. With null text only the box geometry changes, and the earlier
     * wrapped lines and visible count stay as they were.
     */
    private final void setupDialog(String text, int width, int paddingX, int paddingY) {
        this.dialogWidth = width < 120 ? 120 : width;
        this.dialogHeight = DIALOG_HEIGHT < 120 ? 120 : DIALOG_HEIGHT;
        this.dialogX = GameCanvas.screenWidth - this.dialogWidth >> 1;
        this.dialogY = GameCanvas.screenHeight - this.dialogHeight >> 1;
        this.dialogPaddingY = paddingY;
        this.dialogPaddingX = paddingX;
        this.dialogText = text;
        this.scrollLine = 0;
        if (text != null) {
            this.wrappedLines = GameMIDlet.standardFont.wrap(this.dialogText.toCharArray(), this.dialogWidth - (this.dialogPaddingX << 1));
            this.visibleLines = (this.dialogHeight - (this.dialogPaddingY << 1)) / (GameMIDlet.standardFont.lineHeight + GameMIDlet.standardFont.lineGap);
        }
    }

    /**
     * Splash sequence, each phase timed from stateStartTimeMs: slide the logo in (1000 ms), hold
     * (500 ms), stretch the band right (1000 ms), grow it vertically (1000 ms), then slide the
     * logo out to the right (500 ms). Each phase checks its timeout first; on expiry it restamps
     * the start time and advances menuPhase without moving anything that frame.
     */
    private final void updateSplash() {
        long elapsed = this.elapsedMs - this.stateStartTimeMs;
        switch (this.menuPhase) {
            case 0: {
                if (elapsed > 1000L) {
                    this.stateStartTimeMs = this.elapsedMs;
                    this.menuPhase = (byte)1;
                    return;
                }
                this.logoX = MathUtil.lerp(this.logoStartX, this.logoCenterX, elapsed, 1000L);
                return;
            }
            case 1: {
                if (elapsed > 500L) {
                    this.stateStartTimeMs = this.elapsedMs;
                    this.menuPhase = (byte)2;
                    return;
                }
                return;
            }
            case 2: {
                if (elapsed > 1000L) {
                    this.stateStartTimeMs = this.elapsedMs;
                    this.menuPhase = (byte)3;
                    return;
                }
                // The target length moves the band's right edge, logoX + logoWidth +
                // LOGO_BAND_PADDING + bandExtension, to screenWidth + LOGO_BAND_RADIUS, so the
                // rounded right end leaves the screen.
                this.bandExtension = MathUtil.lerp(0, GameCanvas.screenWidth - (this.logoX + this.logoWidth + LOGO_BAND_PADDING) + LOGO_BAND_RADIUS, elapsed, 1000L);
                return;
            }
            case 3: {
                if (elapsed > 1000L) {
                    this.stateStartTimeMs = this.elapsedMs;
                    this.menuPhase = (byte)4;
                    return;
                }
                // Growing by LOGO_BAND_Y brings the band's top, LOGO_BAND_Y - bandGrowth, to 0.
                // paintSplash raises the upper logo by the same amount.
                this.bandGrowth = MathUtil.lerp(0, LOGO_BAND_Y, elapsed, 1000L);
                return;
            }
            case 4: {
                if (elapsed > 500L) {
                    // After the logo leaves, a stored language goes straight to the sound prompt
                    // (state 0); otherwise the language picker (state 8) comes first.
                    if (GameMIDlet.loadLanguage()) {
                        this.setState((byte)0);
                        return;
                    }
                    this.setState((byte)8);
                    return;
                }
                this.logoX = MathUtil.lerp(this.logoCenterX, GameCanvas.screenWidth, elapsed, 500L);
                return;
            }
            default:
                return;
        }
    }

    /**
     * Main-menu intro: a 250 ms pause, the grid lines, the bricks, then the strip, title and
     * bottom bar sliding in. Each phase starts by restamping stateStartTimeMs or a step timer.
     * Phase 16 is terminal and only marks the intro as seen for the whole MIDlet.
     */
    private final void updateIntro() {
        long elapsed = this.elapsedMs - this.stateStartTimeMs;
        switch (this.menuPhase) {
            case 10: {
                if (elapsed > 250L) {
                    this.stateStartTimeMs = this.elapsedMs;
                    this.menuPhase = (byte)11;
                    // Starting values for the line phase: both counters at 0, the step timer
                    // restarted and every tip at its start.
                    this.vLinesDone = 0;
                    this.hLinesDone = 0;
                    this.lineStepStartMs = this.elapsedMs;
                    this.hLineTipX = 0;
                    this.lineTipX = CENTER_X;
                    this.mirrorTipX = CENTER_X;
                    this.lineTipY = 0;
                    return;
                }
                break;
            }
            case 11: {
                // vertical lines are drawn first, then the horizontal ones
                if (this.vLinesDone == 4) {
                    // With all six horizontal pairs done, the brick phase starts with its own step
                    // timer.
                    if (this.hLinesDone == 6) {
                        this.stateStartTimeMs = this.elapsedMs;
                        this.brickStepStartMs = this.elapsedMs;
                        this.bricksShown = 0;
                        this.menuPhase = (byte)12;
                        return;
                    }
                    long stepElapsed;
                    // Each pair gets 166 ms. When a step expires the count rises and the tip
                    // returns to the left edge; otherwise the tip is placed from the step's
                    // elapsed time across the screen width.
                    if ((stepElapsed = this.elapsedMs - this.lineStepStartMs) > 166L) {
                        this.lineStepStartMs = this.elapsedMs;
                        ++this.hLinesDone;
                        this.hLineTipX = 0;
                    } else {
                        this.hLineTipX = MathUtil.lerp(0, GameCanvas.screenWidth, stepElapsed, 166L);
                    }
                    return;
                }
                long stepElapsed;
                if ((stepElapsed = this.elapsedMs - this.lineStepStartMs) > 166L) {
                    this.lineStepStartMs = this.elapsedMs;
                    ++this.vLinesDone;
                    this.lineTipY = 0;
                } else {
                    // The tip travels from lineLeftX to lineRightX while descending, and
                    // mirrorTipX reflects it across the screen so the partner line crosses it. On
                    // a 240-pixel screen a tip at x 100 puts the mirror at 140. For pair 0 both
                    // ends are CENTER_X.
                    this.lineTipX = MathUtil.lerp(this.lineLeftX, this.lineRightX, stepElapsed, 166L);
                    this.mirrorTipX = GameCanvas.screenWidth - this.lineTipX;
                    this.lineTipY = MathUtil.lerp(0, GameCanvas.screenHeight, stepElapsed, 166L);
                }
                return;
            }
            case 12: {
                long brickElapsed = this.elapsedMs - this.brickStepStartMs;
                // The count is checked before the timer, so the phase ends on the update after the
                // tenth brick is counted; each brick gets 200 ms.
                if (this.bricksShown == 10) {
                    this.stateStartTimeMs = this.elapsedMs;
                    this.menuPhase = (byte)13;
                    return;
                }
                if (brickElapsed > 200L) {
                    this.brickStepStartMs = this.elapsedMs;
                    ++this.bricksShown;
                    return;
                }
                break;
            }
            case 13: {
                if (elapsed > 1000L) {
                    this.stateStartTimeMs = this.elapsedMs;
                    this.menuPhase = (byte)14;
                    return;
                }
                // The strip slides from one screen width left of the screen to centred, and its y
                // is recomputed each frame to centre it vertically.
                this.stripX = MathUtil.lerp(-GameCanvas.screenWidth, GameCanvas.screenWidth - GameMIDlet.menuStrip.getWidth() >> 1, elapsed, 1000L);
                this.stripY = GameCanvas.screenHeight - GameMIDlet.menuStrip.getHeight() >> 1;
                return;
            }
            case 14: {
                if (elapsed > 1000L) {
                    this.stateStartTimeMs = this.elapsedMs;
                    this.menuPhase = (byte)15;
                    return;
                }
                // The title enters from the right edge and stops centred.
                this.titleX = MathUtil.lerp(GameCanvas.screenWidth, GameCanvas.screenWidth - GameMIDlet.hyperblocksLogo.getWidth() >> 1, elapsed, 1000L);
                return;
            }
            case 15: {
                if (elapsed > 500L) {
                    this.stateStartTimeMs = this.elapsedMs;
                    this.menuPhase = (byte)16;
                    return;
                }
                // The bar rises from below the screen to BAR_Y in 500 ms, and the arrow and OK
                // positions follow it.
                this.barY = MathUtil.lerp(GameCanvas.screenHeight, BAR_Y, elapsed, 500L);
                this.arrowY = this.barY + this.arrowOffset;
                this.okButtonY = this.barY + this.okButtonOffset;
                return;
            }
            case 16: {
                // Recorded globally so that startIntro skips the animation the next time the main
                // menu opens.
                GameMIDlet.introFinished = true;
                break;
            }
            default:
                break;
        }
    }

    /**
     * Puts every intro element at its final position and sets phase 16. It is used when the intro
     * was already seen or a key was pressed during it. The arrow offset here is one pixel larger
     * than in startIntro and layoutButtons.
     */
    private final void skipIntro() {
        this.menuPhase = (byte)16;
        this.vLinesDone = 4;
        this.hLinesDone = 6;
        this.bricksShown = 10;
        this.stripX = GameCanvas.screenWidth - GameMIDlet.menuStrip.getWidth() >> 1;
        this.stripY = GameCanvas.screenHeight - GameMIDlet.menuStrip.getHeight() >> 1;
        this.titleX = GameCanvas.screenWidth - GameMIDlet.hyperblocksLogo.getWidth() >> 1;
        this.titleY = GameCanvas.screenHeight - GameMIDlet.hyperblocksLogo.getHeight() >> 1;
        this.barY = BAR_Y;
        this.okButtonOffset = BAR_HEIGHT - GameMIDlet.buttonSprite.getSpriteHeight(0) >> 1;
        this.arrowOffset = (BAR_HEIGHT - GameMIDlet.buttonSprite.getSpriteHeight(3) >> 1) + 1;
        this.arrowY = this.barY + this.arrowOffset;
        this.okButtonY = this.barY + this.okButtonOffset;
    }

    /**
     * Sets up the animated intro, or jumps to its end when it has been seen before. The strip and
     * title start off-screen to the left and right, and phase 15 later moves the bar up from the
     * screen bottom.
     */
    private final void startIntro() {
        if (GameMIDlet.introFinished) {
            this.skipIntro();
            return;
        }
        this.menuPhase = 10;
        this.stripX = -GameCanvas.screenWidth;
        this.stripY = GameCanvas.screenHeight - GameMIDlet.menuStrip.getHeight() >> 1;
        this.titleX = GameCanvas.screenWidth;
        this.titleY = GameCanvas.screenHeight - GameMIDlet.hyperblocksLogo.getHeight() >> 1;
        this.barY = BAR_Y;
        this.okButtonY = this.barY;
        this.arrowY = this.barY;
        this.okButtonOffset = BAR_HEIGHT - GameMIDlet.buttonSprite.getSpriteHeight(0) >> 1;
        this.arrowOffset = BAR_HEIGHT - GameMIDlet.buttonSprite.getSpriteHeight(3) >> 1;
    }

    /**
     * Puts the bar and its three buttons at rest, each centred in the bar, and restamps
     * stateStartTimeMs. paintSubMenu calls this on every paint, so in those states the stamp keeps
     * moving to the latest clock value.
     */
    private final void layoutButtons() {
        this.barY = BAR_Y;
        this.okButtonOffset = BAR_HEIGHT - GameMIDlet.buttonSprite.getSpriteHeight(0) >> 1;
        this.arrowOffset = BAR_HEIGHT - GameMIDlet.buttonSprite.getSpriteHeight(3) >> 1;
        this.backButtonOffset = BAR_HEIGHT - GameMIDlet.buttonSprite.getSpriteHeight(1) >> 1;
        this.okButtonY = this.barY + this.okButtonOffset;
        this.backButtonY = this.barY + this.backButtonOffset;
        this.arrowY = this.barY + this.arrowOffset;
        this.stateStartTimeMs = this.elapsedMs;
    }

    /**
     * Drops the previous screen's items by creating new vectors, rewinds the selection, and clears
     * finished so the new screen starts unfinished.
     */
    private final void clearItems() {
        this.finished = false;
        this.items = new Vector();
        this.itemValues = new Vector();
        this.selectedIndex = 0;
        this.itemCount = 0;
    }

    /**
     * Switches screens: calls reset on the game canvas, clears the items, stores the state and
     * builds what that state needs. Some cases call setState again, directly or through the
     * high-score helpers, so the innermost state wins. firstPaint is set at the very end, so paint
     * draws only after setup.
     */
    public final void setState(byte newState) {
        GameMIDlet.gameCanvas.reset();
        this.clearItems();
        this.state = newState;
        switch (this.state) {
            case 1: {
                this.initSplash();
                break;
            }
            case 2: {
                // Main menu: each index records the slot its item took. With both optional entries
                // present the order is play 0, options 1, high scores 2, web 3, help 4, about 5,
                // exit 6, with itemCount 7; with neither, help is 2, about 3, exit 4 and itemCount
                // 5.
                this.itemCount = 0;
                this.startIntro();
                this.addItem(GameMIDlet.langStrings[19]);
                this.playItemIndex = this.itemCount;
                ++this.itemCount;
                this.addItem(GameMIDlet.langStrings[22]);
                this.optionsItemIndex = this.itemCount;
                ++this.itemCount;
                if (RequestTask.rankingsEnabled) {
                    this.addItem(GameMIDlet.langStrings[23]);
                    this.highScoresItemIndex = this.itemCount;
                    ++this.itemCount;
                }
                if (RequestTask.webLinkEnabled) {
                    this.addItem(GameMIDlet.langStrings[24]);
                    this.webItemIndex = this.itemCount;
                    ++this.itemCount;
                }
                this.addItem(GameMIDlet.langStrings[25]);
                this.helpItemIndex = this.itemCount;
                ++this.itemCount;
                this.addItem(GameMIDlet.langStrings[28]);
                this.aboutItemIndex = this.itemCount;
                ++this.itemCount;
                this.addItem(GameMIDlet.langStrings[1]);
                this.exitItemIndex = this.itemCount;
                ++this.itemCount;
                break;
            }
            case 3: {
                // About box with the version string and a text entry. Its width is 160 per mille
                // of unitShort, but setupDialog makes it no narrower than 120 pixels.
                this.setupDialog("HYPER BLOCKS \n V. " + GameMIDlet.appVersion + "\n\n" + GameMIDlet.langStrings[33], 160 * GameCanvas.unitShort / 1000, 4, 26);
                this.dimBackground = true;
                break;
            }
            case 4: {
                this.addItem(GameMIDlet.langStrings[26]);
                this.addItem(GameMIDlet.langStrings[27]);
                this.itemCount = 2;
                break;
            }
            case 6: {
                this.addItem(GameMIDlet.langStrings[41]);
                this.addItem(GameMIDlet.langStrings[42]);
                this.itemCount = 2;
                break;
            }
            // First-run language picker. The five names follow the order that confirmSelection
            // uses as the language number and that LANGUAGE_TITLES follows. The OK y is computed
            // here because this state does not call layoutButtons.
            case 8: {
                this.addItem("ENGLISH");
                this.addItem("FRANÇAIS");
                this.addItem("DEUTSCH");
                this.addItem("ITALIANO");
                this.addItem("ESPAÑOL");
                this.okButtonY = (BAR_HEIGHT - GameMIDlet.buttonSprite.getSpriteHeight(0) >> 1) + BAR_Y;
                this.itemCount = 5;
                break;
            }
            // Language list reached from the options screen; confirming returns there instead of
            // going to the sound prompt.
            case 9: {
                this.addItem("ENGLISH");
                this.addItem("FRANÇAIS");
                this.addItem("DEUTSCH");
                this.addItem("ITALIANO");
                this.addItem("ESPAÑOL");
                this.itemCount = 5;
                break;
            }
            // If opening the page throws, the menu falls back to the main screen.
            case 10: {
                try {
                    this.openWebPage();
                } catch (Exception exception) {
                    exception.printStackTrace();
                    this.setState((byte)2);
                }
                break;
            }
            case 11: {
                // The sound item's label reflects whether the engine is on; confirmSelection swaps
                // it in place when the setting is toggled.
                if (SoundEngine.getInstance().enabled) {
                    this.addItem(GameMIDlet.langStrings[29] + " " + GameMIDlet.langStrings[30]);
                } else {
                    this.addItem(GameMIDlet.langStrings[29] + " " + GameMIDlet.langStrings[31]);
                }
                this.addItem(GameMIDlet.langStrings[37]);
                this.itemCount = 2;
                break;
            }
            case 13: {
                this.setupDialog(GameMIDlet.langStrings[32], 160 * GameCanvas.unitShort / 1000, 4, 26);
                this.dimBackground = true;
                break;
            }
            // Instruction pages: thirteen labels whose index also selects the animation shown by
            // paintInstructions. setupDialog receives null text, so only the box geometry is set.
            case 14: {
                this.addItem(GameMIDlet.langStrings[10]);
                this.addItem(GameMIDlet.langStrings[9]);
                this.addItem(GameMIDlet.langStrings[14]);
                this.addItem(GameMIDlet.langStrings[4]);
                this.addItem(GameMIDlet.langStrings[3]);
                this.addItem(GameMIDlet.langStrings[12]);
                this.addItem(GameMIDlet.langStrings[13]);
                this.addItem(GameMIDlet.langStrings[2]);
                this.addItem(GameMIDlet.langStrings[5]);
                this.addItem(GameMIDlet.langStrings[8]);
                this.addItem(GameMIDlet.langStrings[6]);
                this.addItem(GameMIDlet.langStrings[7]);
                this.addItem(GameMIDlet.langStrings[11]);
                this.setupDialog(null, 160 * GameCanvas.unitShort / 1000, 4, 26);
                this.dimBackground = true;
                this.itemCount = 13;
                break;
            }
            case 15: {
                // Continue-or-new-game choice, opened when a saved game exists.
                this.addItem(GameMIDlet.langStrings[0]);
                this.addItem(GameMIDlet.langStrings[20]);
                this.itemCount = 2;
                break;
            }
            case 16: {
                // Ending slideshow: twenty seconds split evenly over the images, 5000 ms each with
                // four images. The start time uses the system clock, as update does for this
                // state, and the credits box takes the first image's width with 10-pixel padding.
                this.imageIndex = 0;
                this.imageX = GameCanvas.screenWidth - GameMIDlet.menuImages[0].getWidth() >> 1;
                this.imageY = GameCanvas.screenHeight - GameMIDlet.menuImages[0].getHeight() >> 1;
                this.stateStartTimeMs = System.currentTimeMillis();
                this.imageDurationMs = 20000 / GameMIDlet.menuImages.length;
                String aboutText = "HYPER BLOCKS \n V. " + GameMIDlet.appVersion + "\n\n" + GameMIDlet.langStrings[33];
                int imageWidth = GameMIDlet.menuImages[0].getWidth();
                GameMIDlet.menuImages[0].getHeight();
                this.setupDialog(aboutText, imageWidth, 10, 10);
                break;
            }
            case 17: {
                // Score submission: first make sure a player name exists, then send the score,
                // then show the list in state 18. registerPlayer and submitScore may switch to the
                // main menu through a dialog, and the checks against 2 detect that.
                byte[] buttonIds = new byte[]{0, 2};
                this.registerPlayer(GameMIDlet.highScoreName, GameMIDlet.highScoreStrings, GameMIDlet.standardFont, -15781286, buttonIds, GameMIDlet.buttonSprite);
                if (this.state != 2) {
                    this.submitScore(GameMIDlet.highScoreName, GameMIDlet.standardFont, -15781286, buttonIds, GameMIDlet.buttonSprite);
                }
                if (this.state != 2) {
                    this.layoutButtons();
                    this.setState((byte)18);
                    break;
                }
                this.setState((byte)2);
                break;
            }
            case 18: {
                byte[] buttonIds = new byte[]{0, 2};
                // List screen for request type 1: register if needed, fetch the list, then lay out
                // the table, or return to the main menu when no rows came back. scoreScrollMax is
                // clamped so that a short list gives 0.
                this.listTitle = GameMIDlet.langStrings[41];
                this.okButtonY = (BAR_HEIGHT - GameMIDlet.buttonSprite.getSpriteHeight(0) >> 1) + BAR_Y;
                this.registerPlayer(GameMIDlet.highScoreName, GameMIDlet.highScoreStrings, GameMIDlet.standardFont, -15781286, buttonIds, GameMIDlet.buttonSprite);
                if (this.state != 2) {
                    GameMIDlet.loadFonts();
                    // Set before fetchScores because writeListRequest writes this value into the
                    // request.
                    this.requestType = 1;
                    this.fetchScores(GameMIDlet.highScoreName, GameMIDlet.highScoreStrings, GameMIDlet.standardFont, -15781286, buttonIds, GameMIDlet.buttonSprite);
                    if (this.entries != null) {
                        this.scoreScrollMax = this.scoreRowStep * (this.entries.length + this.extraEntryCount - this.visibleRows);
                        if (this.scoreScrollMax < 0) {
                            this.scoreScrollMax = 0;
                        }
                        this.layoutScoreTable();
                        break;
                    }
                    this.setState((byte)2);
                    break;
                }
                break;
            }
            case 19: {
                byte[] buttonIds = new byte[]{0, 2};
                // Same as state 18, with request type 2 and the other title; here the fonts are
                // loaded before the state check.
                this.listTitle = GameMIDlet.langStrings[42];
                this.okButtonY = (BAR_HEIGHT - GameMIDlet.buttonSprite.getSpriteHeight(0) >> 1) + BAR_Y;
                this.registerPlayer(GameMIDlet.highScoreName, GameMIDlet.highScoreStrings, GameMIDlet.standardFont, -15781286, buttonIds, GameMIDlet.buttonSprite);
                GameMIDlet.loadFonts();
                if (this.state != 2) {
                    this.requestType = 2;
                    this.fetchScores(GameMIDlet.highScoreName, GameMIDlet.highScoreStrings, GameMIDlet.standardFont, -15781286, buttonIds, GameMIDlet.buttonSprite);
                    if (this.entries != null) {
                        this.scoreScrollMax = this.scoreRowStep * (this.entries.length + this.extraEntryCount - this.visibleRows);
                        if (this.scoreScrollMax < 0) {
                            this.scoreScrollMax = 0;
                        }
                        this.layoutScoreTable();
                        break;
                    }
                    this.setState((byte)2);
                    break;
                }
                break;
            }
            case 20: {
                // Confirmation before starting a new game over an existing save.
                this.setupDialog(GameMIDlet.langStrings[21], 160 * GameCanvas.unitShort / 1000, 4, 26);
                this.dimBackground = true;
                break;
            }
            default:
                break;
        }
        this.firstPaint = true;
    }

    /**
     * Adds an item whose value equals its label and returns its position.
     */
    private final int addItem(String string) {
        return this.addItem(string, string);
    }

    private final int addItem(String string, String string2) {
        this.items.addElement(string);
        this.itemValues.addElement(string2);
        return this.items.size() - 1;
    }

    /**
     * Moves toward the start. Text dialogs scroll one line and stop at 0, the language list wraps
     * from the first item to the last, and score lists move 10 pixels down without going past an
     * offset of 0. Instruction pages ignore vertical input.
     */
    public final void scrollUp() {
        switch (this.state) {
            case 3:
            case 13: {
                --this.scrollLine;
                if (this.scrollLine >= 0) break;
                this.scrollLine = 0;
                break;
            }
            case 8: {
                --this.selectedIndex;
                if (this.selectedIndex >= 0) break;
                this.selectedIndex = this.itemCount > 0 ? this.itemCount - 1 : 0;
                break;
            }
            case 14: {
                break;
            }
            case 18: 
            case 19: {
                this.scoreScroll += 10;
                if (this.scoreScroll <= 0) break;
                this.scoreScroll = 0;
                break;
            }
        }
    }

    public final void scrollDown() {
        switch (this.state) {
            case 3:
            case 13: {
                ++this.scrollLine;
                // Clamps so the last shown line is at most one past the wrapped text. With 12
                // lines and 5 visible, scrollLine stops at 12 + 1 - 5 = 8; text shorter than the
                // box keeps it at 0.
                if (this.scrollLine + this.visibleLines <= this.wrappedLines.length + 1) break;
                this.scrollLine = this.wrappedLines.length + 1 - this.visibleLines;
                if (this.scrollLine >= 0) break;
                this.scrollLine = 0;
                break;
            }
            case 8: {
                if (this.itemCount <= 0) break;
                this.selectedIndex = (this.selectedIndex + 1) % this.itemCount;
                break;
            }
            case 14: {
                break;
            }
            case 18: 
            case 19: {
                this.scoreScroll -= 10;
                // The lowest offset lets the last row scroll up to the top of the list area: 10
                // rows of 30 pixels allow -270.
                if (this.scoreScroll >= -((this.rowCount - 1) * this.rowHeight)) break;
                this.scoreScroll = -((this.rowCount - 1) * this.rowHeight);
                break;
            }
        }
    }

    /**
     * Moves the selection back with wraparound: from 0 with three items it goes to 2, and with no
     * items it stays at 0.
     */
    public final void selectPrevious() {
        --this.selectedIndex;
        if (this.selectedIndex >= 0) return;
        this.selectedIndex = this.itemCount > 0 ? this.itemCount - 1 : 0;
    }

    /**
     * Moves forward with wraparound, so index 2 of 3 becomes 0. With no items nothing happens,
     * which also avoids a modulo by zero.
     */
    public final void selectNext() {
        if (this.itemCount <= 0) return;
        this.selectedIndex = (this.selectedIndex + 1) % this.itemCount;
    }

    /**
     * Acts on the highlighted choice of the current screen, either moving to another state or
     * setting finished and result for the owner.
     */
    public final void confirmSelection() {
        switch (this.state) {
            case 0: {
                // Sound accepted: the engine is enabled and the menu melody starts.
                // soundJustStarted makes updateMusic wait for the melody to end before timing a
                // replay.
                SoundEngine.getInstance().enabled = true;
                SoundEngine.getInstance().playSound(GameMIDlet.menuMelodyId);
                this.soundJustStarted = true;
                this.setState((byte)2);
                return;
            }
            case 2: {
                // A confirm during the intro only jumps to its end and selects nothing.
                if (this.menuPhase != 16) {
                    this.skipIntro();
                    this.menuPhase = (byte)16;
                    return;
                }
                if (this.selectedIndex == this.playItemIndex) {
                    if (this.menuPhase != 16) return;
                    // loadGame decides saveExists. With a save the player chooses between continue
                    // and new game; otherwise a fresh run starts with 3 lives, zero progress and
                    // score, and mode 1.
                    GameMIDlet.loadGame();
                    if (GameMIDlet.saveExists) {
                        this.setState((byte)15);
                        this.layoutButtons();
                        return;
                    }
                    GameMIDlet.lives = 3;
                    GameMIDlet.progress = 0;
                    GameMIDlet.score = 0L;
                    GameMIDlet.mode = 1;
                    this.finished = true;
                    this.result = 0;
                    return;
                }
                if (this.selectedIndex == this.optionsItemIndex) {
                    // Options and help store the state before calling setState, then layoutButtons
                    // places the bar for the sub-menu.
                    this.state = 11;
                    this.setState((byte)11);
                    this.layoutButtons();
                    return;
                }
                if (this.selectedIndex == this.highScoresItemIndex) {
                    this.setState((byte)6);
                    this.layoutButtons();
                    return;
                }
                if (this.selectedIndex == this.webItemIndex) {
                    byte nextState;
                    byte[] buttonIds = new byte[]{0, 2};
                    // The two key releases run before the blocking choice dialog. Choice 1 opens
                    // the web page through state 10, and anything else goes back to the main menu.
                    GameMIDlet.getGameCanvas().releaseKey((byte)4);
                    GameMIDlet.getGameCanvas().releaseKey((byte)5);
                    switch (TextDialog.runChoice(GameMIDlet.langStrings[43], GameMIDlet.standardFont, -15781286, 1, (byte)3, GameMIDlet.buttonSprite, buttonIds, null, GameMIDlet.getGameCanvas())) {
                        case 1: {
                            nextState = 10;
                            break;
                        }
                        default: {
                            nextState = 2;
                            break;
                        }
                    }
                    this.setState(nextState);
                    return;
                }
                if (this.selectedIndex == this.helpItemIndex) {
                    this.state = 4;
                    this.setState((byte)4);
                    this.layoutButtons();
                    return;
                }
                if (this.selectedIndex == this.aboutItemIndex) {
                    this.setState((byte)3);
                    return;
                }
                // Any index not matched above is treated as Exit.
                this.finished = true;
                this.result = 1;
                return;
            }
            case 4: {
                // Help submenu: item 0 opens the help text and item 1 the instruction pages.
                switch (this.selectedIndex) {
                    case 0: {
                        this.setState((byte)13);
                        return;
                    }
                    case 1: {
                        this.setState((byte)14);
                        return;
                    }
                }
                return;
            }
            case 6: {
                switch (this.selectedIndex) {
                    case 0: {
                        this.setState((byte)18);
                        return;
                    }
                    case 1: {
                        this.setState((byte)19);
                        return;
                    }
                }
                return;
            }
            case 8: {
                // The selected index doubles as the language number and as the index into both
                // string file arrays. The choice is saved before moving on to the sound prompt.
                GameMIDlet.language = (byte)this.selectedIndex;
                GameMIDlet.langStrings = GameMIDlet.loadStringsFromResource(GameMIDlet.langFiles[this.selectedIndex]);
                GameMIDlet.highScoreStrings = GameMIDlet.loadStringsFromResource(GameMIDlet.highScoreFiles[this.selectedIndex]);
                GameMIDlet.saveLanguage();
                this.setState((byte)0);
                return;
            }
            case 9: {
                // Same loading as state 8, but the menu then returns to the options screen.
                GameMIDlet.language = (byte)this.selectedIndex;
                GameMIDlet.langStrings = GameMIDlet.loadStringsFromResource(GameMIDlet.langFiles[this.selectedIndex]);
                GameMIDlet.highScoreStrings = GameMIDlet.loadStringsFromResource(GameMIDlet.highScoreFiles[this.selectedIndex]);
                GameMIDlet.saveLanguage();
                this.setState((byte)11);
                this.selectedIndex = 0;
                return;
            }
            case 11: {
                switch (this.selectedIndex) {
                    case 0: {
                        // Toggles sound and rewrites the label in place, starting or stopping the
                        // melody to match.
                        SoundEngine.getInstance().enabled = !SoundEngine.getInstance().enabled;
                        if (SoundEngine.getInstance().enabled) {
                            this.items.setElementAt(GameMIDlet.langStrings[29] + " " + GameMIDlet.langStrings[30], 0);
                            SoundEngine.getInstance().playSound(GameMIDlet.menuMelodyId);
                            this.soundJustStarted = true;
                            return;
                        }
                        SoundEngine.getInstance().stopSound(GameMIDlet.menuMelodyId);
                        this.items.setElementAt(GameMIDlet.langStrings[29] + " " + GameMIDlet.langStrings[31], 0);
                        return;
                    }
                    case 1: {
                        this.setState((byte)9);
                        this.layoutButtons();
                        return;
                    }
                }
                return;
            }
            case 12: {
                this.finished = true;
                this.result = 1;
                return;
            }
            case 15: {
                // Continue resumes with result 0; New game asks for confirmation first.
                switch (this.selectedIndex) {
                    case 0: {
                        this.finished = true;
                        this.result = 0;
                        return;
                    }
                    case 1: {
                        this.setState((byte)20);
                        return;
                    }
                }
                return;
            }
            case 16: {
                // Skipping the ending has the same effect as its timeout in update: progress back
                // to 0, the next mode, and a save.
                this.finished = true;
                this.result = 0;
                GameMIDlet.setProgress(0);
                ++GameMIDlet.mode;
                GameMIDlet.saveGame();
                return;
            }
            case 18: 
            case 19: {
                this.setState((byte)2);
                return;
            }
            case 20: {
                // Confirmed new game: the saved record store is cleared and progress reset before
                // the game starts.
                GameMIDlet.clearRecordStore("savedhyperblocks");
                GameMIDlet.resetProgress();
                this.finished = true;
                this.result = 0;
                return;
            }
        }
    }

    /**
     * Returns from each screen to the one that opened it and, on the main menu, selects the item
     * that led away. setState(2) may start the intro, so skipIntro follows to show the finished
     * menu at once.
     */
    public final void goBack() {
        switch (this.state) {
            case 0: {
                // Sound declined: the engine stays off and the main menu opens with Play selected.
                SoundEngine.getInstance().enabled = false;
                this.setState((byte)2);
                this.skipIntro();
                this.selectedIndex = this.playItemIndex;
                return;
            }
            case 3: {
                // About returns to the main menu with About highlighted.
                this.setState((byte)2);
                this.selectedIndex = this.aboutItemIndex;
                return;
            }
            case 4: {
                this.state = 2;
                this.setState((byte)2);
                this.skipIntro();
                this.menuPhase = (byte)16;
                this.selectedIndex = this.helpItemIndex;
                return;
            }
            case 5: {
                this.setState((byte)11);
                return;
            }
            case 6: {
                this.setState((byte)2);
                return;
            }
            case 9: {
                this.setState((byte)11);
                return;
            }
            case 11: {
                this.state = 2;
                this.setState((byte)2);
                this.skipIntro();
                this.menuPhase = (byte)16;
                this.selectedIndex = this.optionsItemIndex;
                return;
            }
            case 12: {
                this.state = 2;
                this.setState((byte)2);
                this.skipIntro();
                this.menuPhase = (byte)16;
                this.selectedIndex = this.exitItemIndex;
                return;
            }
            case 13: {
                // The help text and the instruction pages both return to the help submenu with
                // their own item selected.
                this.setState((byte)4);
                this.selectedIndex = 0;
                return;
            }
            case 14: {
                this.setState((byte)4);
                this.selectedIndex = 1;
                return;
            }
            case 15: {
                this.state = 2;
                this.setState((byte)2);
                this.skipIntro();
                this.menuPhase = (byte)16;
                this.selectedIndex = this.playItemIndex;
                return;
            }
            case 18: 
            case 19: {
                this.setState((byte)2);
                return;
            }
            case 20: {
                this.setState((byte)2);
                this.skipIntro();
                return;
            }
        }
    }

    /**
     * OK button, at the left margin on the bar.
     */
    private final void drawOkButton(Graphics graphics) {
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        GameMIDlet.buttonSprite.drawFrame(graphics, (byte)0, BUTTON_MARGIN, this.okButtonY, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
    }

    /**
     * Two scroll arrows meeting at the screen centre: one ends and the other starts at screenWidth
     * / 2. Both are centred vertically in the bar using frame 5's height.
     */
    private final void drawScrollArrows(Graphics graphics) {
        int n = (GameCanvas.screenWidth >> 1) - GameMIDlet.buttonSprite.getSpriteWidth(5);
        int n2 = GameCanvas.screenWidth >> 1;
        int n3 = this.barY + (BAR_HEIGHT - GameMIDlet.buttonSprite.getSpriteHeight(5) >> 1);
        GameCanvas.resetClip(graphics);
        GameMIDlet.buttonSprite.drawFrame(graphics, (byte)6, n, n3, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
        GameMIDlet.buttonSprite.drawFrame(graphics, (byte)5, n2, n3, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
    }

    /**
     * Back button, right-aligned against BACK_BUTTON_RIGHT.
     */
    private final void drawBackButton(Graphics graphics) {
        int n = BACK_BUTTON_RIGHT - GameMIDlet.buttonSprite.getSpriteWidth(1);
        GameMIDlet.buttonSprite.drawFrame(graphics, (byte)1, n, this.backButtonY, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
    }

    /**
     * Language picker: a title band naming the highlighted language in that language, a vertically
     * centred list with a highlight band under the selection, and the bar with OK.
     */
    private final void paintLanguageMenu(Graphics graphics) {
        GameMenu.drawBackground(graphics);
        byte by = GameMIDlet.standardFont.lineHeight;
        graphics.setColor(-1);
        graphics.fillRect(0, LANGUAGE_TITLE_Y, GameCanvas.screenWidth, by + 4);
        graphics.setColor(-15781286);
        graphics.fillRect(0, LANGUAGE_TITLE_Y + 1, GameCanvas.screenWidth, by + 2);
        GameMIDlet.standardFont.drawText(graphics, LANGUAGE_TITLES[this.selectedIndex], 0, LANGUAGE_TITLE_Y, GameCanvas.screenWidth, by, 3);
        // The start y centres the whole list. Five 12-pixel lines with four 6-pixel gaps make 84
        // pixels, so on a 320-pixel screen the first line starts at (320 - 84) / 2 = 118.
        int n = GameCanvas.screenHeight - (this.itemCount * by + (this.itemCount - 1) * 6) >> 1;
        for (int i = 0; i < this.itemCount; ++i) {
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            GameMIDlet.standardFont.textWidth(this.items.elementAt(i).toString().toCharArray());
            if (i == this.selectedIndex) {
                graphics.setColor(-15781286);
                graphics.fillRect(0, n - 2, GameCanvas.screenWidth, by + 4);
                graphics.setColor(-1);
                graphics.fillRect(0, n - 1, GameCanvas.screenWidth, by + 2);
            }
            GameMIDlet.standardFont.drawText(graphics, this.items.elementAt(i).toString(), 0, n - 2, GameCanvas.screenWidth, by, 3);
            n += by + 6;
        }
        graphics.setColor(-1);
        graphics.fillRect(0, BAR_Y, GameCanvas.screenWidth, BAR_HEIGHT);
        graphics.setColor(-16777216);
        graphics.fillRect(0, BAR_Y + 1, GameCanvas.screenWidth, BAR_HEIGHT - 2);
        this.drawOkButton(graphics);
    }

    /**
     * Places the arrows around the centred label, ARROW_GAP away on each side. On a 240-pixel
     * screen with a 60-pixel label, the label starts at 90, the left arrow ends at 90 - gap and
     * the right arrow starts at 150 + gap.
     */
    private final void drawSelectionArrows(Graphics graphics) {
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        String label = this.items.elementAt(this.selectedIndex).toString();
        int labelWidth = GameMIDlet.standardFont.textWidth(label.toCharArray());
        int labelX = GameCanvas.screenWidth - labelWidth >> 1;
        int leftArrowX = labelX - ARROW_GAP - GameMIDlet.buttonSprite.getSpriteWidth(3);
        int rightArrowX = labelX + labelWidth + ARROW_GAP;
        GameMIDlet.buttonSprite.drawFrame(graphics, (byte)3, leftArrowX, this.arrowY, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
        GameMIDlet.buttonSprite.drawFrame(graphics, (byte)4, rightArrowX, this.arrowY, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
    }

    /**
     * Bar with the highlighted item's label, drawn two pixels above the bar top inside a box the
     * height of the bar.
     */
    private final void drawSelectedItem(Graphics graphics) {
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        graphics.setColor(-1);
        graphics.fillRect(0, this.barY, GameCanvas.screenWidth, BAR_HEIGHT);
        graphics.setColor(-16777216);
        graphics.fillRect(0, this.barY + 1, GameCanvas.screenWidth, BAR_HEIGHT - 2);
        GameMIDlet.standardFont.drawText(graphics, this.items.elementAt(this.selectedIndex).toString(), 0, this.barY - 2, GameCanvas.screenWidth, BAR_HEIGHT, 3);
    }

    /**
     * Full-screen menu background image, anchored top-left (anchor 20 is Graphics.TOP |
     * Graphics.LEFT).
     */
    private static void drawBackground(Graphics graphics) {
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        graphics.drawImage(GameMIDlet.menuBackground, 0, 0, 20);
    }

    /**
     * Sound prompt: the question centred on a filled screen, one answer at the left of the bar
     * row, and the other right-aligned by subtracting its measured width plus 3 pixels.
     */
    private static void paintSoundPrompt(Graphics graphics) {
        graphics.setColor(-16777216);
        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        GameMIDlet.standardFont.drawText(graphics, GameMIDlet.langStrings[18], 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 3);
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        GameMIDlet.standardFont.drawString(graphics, GameMIDlet.langStrings[30], 3, BAR_Y, 20);
        int n = GameCanvas.screenWidth - (GameMIDlet.standardFont.textWidth(GameMIDlet.langStrings[31].toCharArray()) + 3);
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        GameMIDlet.standardFont.drawString(graphics, GameMIDlet.langStrings[31], n, BAR_Y, 20);
    }

    private final void drawGridLines(Graphics graphics) {
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        graphics.setColor(9028836);
        // each vertical pair is drawn fully once finished, or up to the animated tip while growing
        for (int i = 0; i < 4; ++i) {
            switch (i) {
                case 0: {
                    this.lineLeftX = CENTER_X;
                    this.lineRightX = CENTER_X;
                    // Pair 0 is a single line with both ends at CENTER_X; until its step finishes,
                    // it runs from the top to the animated tip.
                    if (i < this.vLinesDone) {
                        graphics.drawLine(this.lineLeftX, 0, this.lineRightX, GameCanvas.screenHeight);
                        break;
                    }
                    graphics.drawLine(this.lineLeftX, 0, this.lineTipX, this.lineTipY);
                    break;
                }
                case 1: {
                    if (i < this.vLinesDone) {
                        this.lineLeftX = CENTER_X - V_LINE_OFFSET_1;
                        this.lineRightX = CENTER_X + V_LINE_OFFSET_1;
                        graphics.drawLine(this.lineLeftX, 0, this.lineRightX, GameCanvas.screenHeight);
                        graphics.drawLine(this.lineRightX, 0, this.lineLeftX, GameCanvas.screenHeight);
                        break;
                    }
                    // Pairs beyond the one in progress are skipped and leave lineLeftX and
                    // lineRightX untouched. After the loop those fields therefore hold the ends of
                    // pair vLinesDone, or of pair 3 once all four are done.
                    if (i != this.vLinesDone) break;
                    this.lineLeftX = CENTER_X - V_LINE_OFFSET_1;
                    this.lineRightX = CENTER_X + V_LINE_OFFSET_1;
                    graphics.drawLine(this.lineLeftX, 0, this.lineTipX, this.lineTipY);
                    graphics.drawLine(this.lineRightX, 0, this.mirrorTipX, this.lineTipY);
                    break;
                }
                case 2: {
                    if (i < this.vLinesDone) {
                        this.lineLeftX = CENTER_X - V_LINE_OFFSET_2;
                        this.lineRightX = CENTER_X + V_LINE_OFFSET_2;
                        graphics.drawLine(this.lineLeftX, 0, this.lineRightX, GameCanvas.screenHeight);
                        graphics.drawLine(this.lineRightX, 0, this.lineLeftX, GameCanvas.screenHeight);
                        break;
                    }
                    if (i != this.vLinesDone) break;
                    this.lineLeftX = CENTER_X - V_LINE_OFFSET_2;
                    this.lineRightX = CENTER_X + V_LINE_OFFSET_2;
                    graphics.drawLine(this.lineLeftX, 0, this.lineTipX, this.lineTipY);
                    graphics.drawLine(this.lineRightX, 0, this.mirrorTipX, this.lineTipY);
                    break;
                }
                case 3: {
                    if (i < this.vLinesDone) {
                        this.lineLeftX = CENTER_X - V_LINE_OFFSET_3;
                        this.lineRightX = CENTER_X + V_LINE_OFFSET_3;
                        graphics.drawLine(this.lineLeftX, 0, this.lineRightX, GameCanvas.screenHeight);
                        graphics.drawLine(this.lineRightX, 0, this.lineLeftX, GameCanvas.screenHeight);
                        break;
                    }
                    if (i != this.vLinesDone) break;
                    this.lineLeftX = CENTER_X - V_LINE_OFFSET_3;
                    this.lineRightX = CENTER_X + V_LINE_OFFSET_3;
                    graphics.drawLine(this.lineLeftX, 0, this.lineTipX, this.lineTipY);
                    graphics.drawLine(this.lineRightX, 0, this.mirrorTipX, this.lineTipY);
                }
            }
        }
        // Horizontal pairs follow the same rule: finished pairs span the screen, the current pair
        // ends at hLineTipX, and later pairs are skipped. While the vertical pairs run, hLineTipX
        // is 0, so the centre line is only a point.
        for (int i = 0; i < 6; ++i) {
            switch (i) {
                case 0: {
                    if (i < this.hLinesDone) {
                        graphics.drawLine(0, CENTER_Y, GameCanvas.screenWidth, CENTER_Y);
                        break;
                    }
                    graphics.drawLine(0, CENTER_Y, this.hLineTipX, CENTER_Y);
                    break;
                }
                case 1: {
                    if (i < this.hLinesDone) {
                        graphics.drawLine(0, CENTER_Y - H_LINE_OFFSET_1, GameCanvas.screenWidth, CENTER_Y - H_LINE_OFFSET_1);
                        graphics.drawLine(0, CENTER_Y + H_LINE_OFFSET_1, GameCanvas.screenWidth, CENTER_Y + H_LINE_OFFSET_1);
                        break;
                    }
                    if (i != this.hLinesDone) break;
                    graphics.drawLine(0, CENTER_Y - H_LINE_OFFSET_1, this.hLineTipX, CENTER_Y - H_LINE_OFFSET_1);
                    graphics.drawLine(0, CENTER_Y + H_LINE_OFFSET_1, this.hLineTipX, CENTER_Y + H_LINE_OFFSET_1);
                    break;
                }
                case 2: {
                    if (i < this.hLinesDone) {
                        graphics.drawLine(0, CENTER_Y - H_LINE_OFFSET_2, GameCanvas.screenWidth, CENTER_Y - H_LINE_OFFSET_2);
                        graphics.drawLine(0, CENTER_Y + H_LINE_OFFSET_2, GameCanvas.screenWidth, CENTER_Y + H_LINE_OFFSET_2);
                        break;
                    }
                    if (i != this.hLinesDone) break;
                    graphics.drawLine(0, CENTER_Y - H_LINE_OFFSET_2, this.hLineTipX, CENTER_Y - H_LINE_OFFSET_2);
                    graphics.drawLine(0, CENTER_Y + H_LINE_OFFSET_2, this.hLineTipX, CENTER_Y + H_LINE_OFFSET_2);
                    break;
                }
                case 3: {
                    if (i < this.hLinesDone) {
                        graphics.drawLine(0, CENTER_Y - H_LINE_OFFSET_3, GameCanvas.screenWidth, CENTER_Y - H_LINE_OFFSET_3);
                        graphics.drawLine(0, CENTER_Y + H_LINE_OFFSET_3, GameCanvas.screenWidth, CENTER_Y + H_LINE_OFFSET_3);
                        break;
                    }
                    if (i != this.hLinesDone) break;
                    graphics.drawLine(0, CENTER_Y - H_LINE_OFFSET_3, this.hLineTipX, CENTER_Y - H_LINE_OFFSET_3);
                    graphics.drawLine(0, CENTER_Y + H_LINE_OFFSET_3, this.hLineTipX, CENTER_Y + H_LINE_OFFSET_3);
                    break;
                }
                case 4: {
                    if (i < this.hLinesDone) {
                        graphics.drawLine(0, CENTER_Y - H_LINE_OFFSET_4, GameCanvas.screenWidth, CENTER_Y - H_LINE_OFFSET_4);
                        graphics.drawLine(0, CENTER_Y + H_LINE_OFFSET_4, GameCanvas.screenWidth, CENTER_Y + H_LINE_OFFSET_4);
                        break;
                    }
                    if (i != this.hLinesDone) break;
                    graphics.drawLine(0, CENTER_Y - H_LINE_OFFSET_4, this.hLineTipX, CENTER_Y - H_LINE_OFFSET_4);
                    graphics.drawLine(0, CENTER_Y + H_LINE_OFFSET_4, this.hLineTipX, CENTER_Y + H_LINE_OFFSET_4);
                    break;
                }
                case 5: {
                    if (i < this.hLinesDone) {
                        graphics.drawLine(0, CENTER_Y - H_LINE_OFFSET_5, GameCanvas.screenWidth, CENTER_Y - H_LINE_OFFSET_5);
                        graphics.drawLine(0, CENTER_Y + H_LINE_OFFSET_5, GameCanvas.screenWidth, CENTER_Y + H_LINE_OFFSET_5);
                        break;
                    }
                    if (i != this.hLinesDone) break;
                    graphics.drawLine(0, CENTER_Y - H_LINE_OFFSET_5, this.hLineTipX, CENTER_Y - H_LINE_OFFSET_5);
                    graphics.drawLine(0, CENTER_Y + H_LINE_OFFSET_5, this.hLineTipX, CENTER_Y + H_LINE_OFFSET_5);
                }
            }
        }
    }

    /**
     * With n bricks counted, the first n are drawn at fixed frames and brick n + 1 plays its
     * animation from the time since brickStepStartMs. At 10 all ten are static. Nothing after the
     * brick phase changes bricksShown, so later intro phases keep the bricks complete.
     */
    private final void drawBricks(Graphics graphics) {
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        long l = this.elapsedMs - this.brickStepStartMs;
        switch (this.bricksShown) {
            case 0: {
                GameMIDlet.menuBrickAnimation.play(graphics, 0, l, BRICK_1_X, BRICK_1_Y, (byte)0, false);
                break;
            }
            case 1: {
                GameMIDlet.menuBrickAnimation.draw(graphics, 2, BRICK_1_X, BRICK_1_Y, (byte)0);
                GameMIDlet.menuBrickAnimation.play(graphics, 1, l, BRICK_2_X, BRICK_2_Y, (byte)0, false);
                break;
            }
            case 2: {
                GameMIDlet.menuBrickAnimation.draw(graphics, 2, BRICK_1_X, BRICK_1_Y, (byte)0);
                GameMIDlet.menuBrickAnimation.draw(graphics, 5, BRICK_2_X, BRICK_2_Y, (byte)0);
                GameMIDlet.menuBrickAnimation.play(graphics, 2, l, BRICK_3_X, BRICK_3_Y, (byte)0, false);
                break;
            }
            case 3: {
                GameMIDlet.menuBrickAnimation.draw(graphics, 2, BRICK_1_X, BRICK_1_Y, (byte)0);
                GameMIDlet.menuBrickAnimation.draw(graphics, 5, BRICK_2_X, BRICK_2_Y, (byte)0);
                GameMIDlet.menuBrickAnimation.draw(graphics, 8, BRICK_3_X, BRICK_3_Y, (byte)0);
                GameMIDlet.menuBrickAnimation.play(graphics, 3, l, BRICK_4_X, BRICK_4_Y, (byte)0, false);
                break;
            }
            case 4: {
                GameMIDlet.menuBrickAnimation.draw(graphics, 2, BRICK_1_X, BRICK_1_Y, (byte)0);
                GameMIDlet.menuBrickAnimation.draw(graphics, 5, BRICK_2_X, BRICK_2_Y, (byte)0);
                GameMIDlet.menuBrickAnimation.draw(graphics, 8, BRICK_3_X, BRICK_3_Y, (byte)0);
                GameMIDlet.menuBrickAnimation.draw(graphics, 10, BRICK_4_X, BRICK_4_Y, (byte)0);
                GameMIDlet.menuBrickAnimation.play(graphics, 4, l, BRICK_5_X, BRICK_5_Y, (byte)0, false);
                break;
            }
            case 5: {
                GameMIDlet.menuBrickAnimation.draw(graphics, 2, BRICK_1_X, BRICK_1_Y, (byte)0);
                GameMIDlet.menuBrickAnimation.draw(graphics, 5, BRICK_2_X, BRICK_2_Y, (byte)0);
                GameMIDlet.menuBrickAnimation.draw(graphics, 8, BRICK_3_X, BRICK_3_Y, (byte)0);
                GameMIDlet.menuBrickAnimation.draw(graphics, 10, BRICK_4_X, BRICK_4_Y, (byte)0);
                GameMIDlet.menuBrickAnimation.draw(graphics, 13, BRICK_5_X, BRICK_5_Y, (byte)0);
                GameMIDlet.menuBrickAnimation.play(graphics, 5, l, BRICK_6_X, BRICK_6_Y, (byte)0, false);
                break;
            }
            case 6: {
                GameMIDlet.menuBrickAnimation.draw(graphics, 2, BRICK_1_X, BRICK_1_Y, (byte)0);
                GameMIDlet.menuBrickAnimation.draw(graphics, 5, BRICK_2_X, BRICK_2_Y, (byte)0);
                GameMIDlet.menuBrickAnimation.draw(graphics, 8, BRICK_3_X, BRICK_3_Y, (byte)0);
                GameMIDlet.menuBrickAnimation.draw(graphics, 10, BRICK_4_X, BRICK_4_Y, (byte)0);
                GameMIDlet.menuBrickAnimation.draw(graphics, 13, BRICK_5_X, BRICK_5_Y, (byte)0);
                GameMIDlet.menuBrickAnimation.draw(graphics, 16, BRICK_6_X, BRICK_6_Y, (byte)0);
                GameMIDlet.menuBrickAnimation.play(graphics, 6, l, BRICK_7_X, BRICK_7_Y, (byte)0, false);
                break;
            }
            case 7: {
                GameMIDlet.menuBrickAnimation.draw(graphics, 2, BRICK_1_X, BRICK_1_Y, (byte)0);
                GameMIDlet.menuBrickAnimation.draw(graphics, 5, BRICK_2_X, BRICK_2_Y, (byte)0);
                GameMIDlet.menuBrickAnimation.draw(graphics, 8, BRICK_3_X, BRICK_3_Y, (byte)0);
                GameMIDlet.menuBrickAnimation.draw(graphics, 10, BRICK_4_X, BRICK_4_Y, (byte)0);
                GameMIDlet.menuBrickAnimation.draw(graphics, 13, BRICK_5_X, BRICK_5_Y, (byte)0);
                GameMIDlet.menuBrickAnimation.draw(graphics, 16, BRICK_6_X, BRICK_6_Y, (byte)0);
                GameMIDlet.menuBrickAnimation.draw(graphics, 19, BRICK_7_X, BRICK_7_Y, (byte)0);
                GameMIDlet.menuBrickAnimation.play(graphics, 7, l, BRICK_8_X, BRICK_8_Y, (byte)0, false);
                break;
            }
            case 8: {
                GameMIDlet.menuBrickAnimation.draw(graphics, 2, BRICK_1_X, BRICK_1_Y, (byte)0);
                GameMIDlet.menuBrickAnimation.draw(graphics, 5, BRICK_2_X, BRICK_2_Y, (byte)0);
                GameMIDlet.menuBrickAnimation.draw(graphics, 8, BRICK_3_X, BRICK_3_Y, (byte)0);
                GameMIDlet.menuBrickAnimation.draw(graphics, 10, BRICK_4_X, BRICK_4_Y, (byte)0);
                GameMIDlet.menuBrickAnimation.draw(graphics, 13, BRICK_5_X, BRICK_5_Y, (byte)0);
                GameMIDlet.menuBrickAnimation.draw(graphics, 16, BRICK_6_X, BRICK_6_Y, (byte)0);
                GameMIDlet.menuBrickAnimation.draw(graphics, 19, BRICK_7_X, BRICK_7_Y, (byte)0);
                GameMIDlet.menuBrickAnimation.draw(graphics, 21, BRICK_8_X, BRICK_8_Y, (byte)0);
                GameMIDlet.menuBrickAnimation.play(graphics, 8, l, BRICK_9_X, BRICK_9_Y, (byte)0, false);
                break;
            }
            case 9: {
                GameMIDlet.menuBrickAnimation.draw(graphics, 2, BRICK_1_X, BRICK_1_Y, (byte)0);
                GameMIDlet.menuBrickAnimation.draw(graphics, 5, BRICK_2_X, BRICK_2_Y, (byte)0);
                GameMIDlet.menuBrickAnimation.draw(graphics, 8, BRICK_3_X, BRICK_3_Y, (byte)0);
                GameMIDlet.menuBrickAnimation.draw(graphics, 10, BRICK_4_X, BRICK_4_Y, (byte)0);
                GameMIDlet.menuBrickAnimation.draw(graphics, 13, BRICK_5_X, BRICK_5_Y, (byte)0);
                GameMIDlet.menuBrickAnimation.draw(graphics, 16, BRICK_6_X, BRICK_6_Y, (byte)0);
                GameMIDlet.menuBrickAnimation.draw(graphics, 19, BRICK_7_X, BRICK_7_Y, (byte)0);
                GameMIDlet.menuBrickAnimation.draw(graphics, 21, BRICK_8_X, BRICK_8_Y, (byte)0);
                GameMIDlet.menuBrickAnimation.draw(graphics, 24, BRICK_9_X, BRICK_9_Y, (byte)0);
                GameMIDlet.menuBrickAnimation.play(graphics, 9, l, BRICK_10_X, BRICK_10_Y, (byte)0, false);
                break;
            }
            case 10: {
                GameMIDlet.menuBrickAnimation.draw(graphics, 2, BRICK_1_X, BRICK_1_Y, (byte)0);
                GameMIDlet.menuBrickAnimation.draw(graphics, 5, BRICK_2_X, BRICK_2_Y, (byte)0);
                GameMIDlet.menuBrickAnimation.draw(graphics, 8, BRICK_3_X, BRICK_3_Y, (byte)0);
                GameMIDlet.menuBrickAnimation.draw(graphics, 10, BRICK_4_X, BRICK_4_Y, (byte)0);
                GameMIDlet.menuBrickAnimation.draw(graphics, 13, BRICK_5_X, BRICK_5_Y, (byte)0);
                GameMIDlet.menuBrickAnimation.draw(graphics, 16, BRICK_6_X, BRICK_6_Y, (byte)0);
                GameMIDlet.menuBrickAnimation.draw(graphics, 19, BRICK_7_X, BRICK_7_Y, (byte)0);
                GameMIDlet.menuBrickAnimation.draw(graphics, 21, BRICK_8_X, BRICK_8_Y, (byte)0);
                GameMIDlet.menuBrickAnimation.draw(graphics, 24, BRICK_9_X, BRICK_9_Y, (byte)0);
                GameMIDlet.menuBrickAnimation.draw(graphics, 26, BRICK_10_X, BRICK_10_Y, (byte)0);
            }
        }
    }

    private final void drawStrip(Graphics graphics) {
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        graphics.drawImage(GameMIDlet.menuStrip, this.stripX, this.stripY, 20);
    }

    private final void drawTitle(Graphics graphics) {
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        graphics.drawImage(GameMIDlet.hyperblocksLogo, this.titleX, this.titleY, 20);
    }

    /**
     * Sub-menus reuse the main-menu bar: the label between two arrows, plus OK and Back.
     * layoutButtons runs first because it is the only place backButtonY is set.
     */
    private final void paintSubMenu(Graphics graphics) {
        this.layoutButtons();
        this.drawSelectedItem(graphics);
        this.drawSelectionArrows(graphics);
        this.drawOkButton(graphics);
        this.drawBackButton(graphics);
    }

    /**
     * Splash frame: a filled background, the upper logo raised by bandGrowth, the band, then the
     * sliding logo on top.
     */
    private final void paintSplash(Graphics graphics) {
        graphics.setColor(-6697984);
        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        graphics.drawImage(GameMIDlet.zedLogo, ZED_LOGO_X, -this.bandGrowth, 20);
        graphics.setColor(-16777216);
        // Once the logo is on screen, the band starts at -LOGO_BAND_RADIUS so its rounded left end
        // stays hidden. Before that it hugs the logo with padding on both sides: a 100-pixel logo
        // at -50 with 5 pixels of padding gives x -55 and width 110 plus the extension.
        if (this.logoX >= 0) {
            graphics.fillRoundRect(-LOGO_BAND_RADIUS, LOGO_BAND_Y - this.bandGrowth, this.logoX + this.logoWidth + LOGO_BAND_PADDING + this.bandExtension + LOGO_BAND_RADIUS, LOGO_BAND_HEIGHT + (this.bandGrowth << 1), LOGO_BAND_RADIUS, LOGO_BAND_RADIUS);
        } else {
            graphics.fillRoundRect(this.logoX - LOGO_BAND_PADDING, LOGO_BAND_Y - this.bandGrowth, this.logoWidth + (LOGO_BAND_PADDING << 1) + this.bandExtension, LOGO_BAND_HEIGHT + (this.bandGrowth << 1), LOGO_BAND_RADIUS, LOGO_BAND_RADIUS);
        }
        graphics.drawImage(GameMIDlet.playwLogo, this.logoX, this.logoY, 20);
    }

    /**
     * Each intro phase adds one layer to the previous ones, drawn back to front. Phases 15 and 16
     * add the bar with the selected item, the arrows and OK.
     */
    private final void paintIntro(Graphics graphics) {
        GameCanvas.resetClip(graphics);
        switch (this.menuPhase) {
            case 10: {
                GameMenu.drawBackground(graphics);
                return;
            }
            case 11: {
                GameMenu.drawBackground(graphics);
                this.drawGridLines(graphics);
                return;
            }
            case 12: {
                GameMenu.drawBackground(graphics);
                this.drawGridLines(graphics);
                this.drawBricks(graphics);
                return;
            }
            case 13: {
                GameMenu.drawBackground(graphics);
                this.drawGridLines(graphics);
                this.drawBricks(graphics);
                this.drawStrip(graphics);
                return;
            }
            case 14: {
                GameMenu.drawBackground(graphics);
                this.drawGridLines(graphics);
                this.drawBricks(graphics);
                this.drawStrip(graphics);
                this.drawTitle(graphics);
                return;
            }
            case 15: 
            case 16: {
                GameMenu.drawBackground(graphics);
                this.drawGridLines(graphics);
                this.drawBricks(graphics);
                this.drawStrip(graphics);
                this.drawTitle(graphics);
                this.drawSelectedItem(graphics);
                this.drawSelectionArrows(graphics);
                this.drawOkButton(graphics);
                return;
            }
            default:
                return;
        }
    }

    /**
     * Instruction page: the selected item's animation centred in the dialog, its label 5 pixels
     * below, then Back and the two arrows. These controls are centred at screenHeight - dialogY -
     * 12, which is 12 pixels above the dialog bottom because the dialog is centred: a 320-pixel
     * screen and a 120-pixel box give dialogY 100, and 220 is the bottom edge.
     */
    private final void paintInstructions(Graphics graphics) {
        GameCanvas.resetClip(graphics);
        int animX = this.dialogX + (this.dialogWidth - 2 >> 1);
        int animY = this.dialogY + (this.dialogHeight - 3 >> 1);
        if (this.dimBackground) {
            GameCanvas.drawCheckerboard(graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            this.dimBackground = false;
        }
        GameMenu.drawDialogFrame(graphics, this.dialogX, this.dialogY, this.dialogWidth, this.dialogHeight, this.dialogPaddingY - 6);
        GameMIDlet.itemAnimation.play(graphics, this.selectedIndex, System.currentTimeMillis(), animX, animY, (byte)0, true);
        GameCanvas.resetClip(graphics);
        GameMIDlet.standardFont.drawString(graphics, this.items.elementAt(this.selectedIndex).toString(), this.dialogX + (this.dialogWidth >> 1), animY + GameMIDlet.itemAnimation.getFrameHeight(this.selectedIndex) + 5, 3);
        int backX = this.dialogX + this.dialogWidth - GameMIDlet.buttonSprite.getSpriteWidth(1) - 4;
        int backY = GameCanvas.screenHeight - this.dialogY - 12 - (GameMIDlet.buttonSprite.getSpriteHeight(1) >> 1);
        GameMIDlet.buttonSprite.drawFrame(graphics, (byte)1, backX, backY, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
        // The arrows sit 45 pixels in from each side of the dialog; the right one is mirrored
        // through screenWidth - dialogX.
        int leftArrowX = this.dialogX + 45 - (GameMIDlet.buttonSprite.getSpriteWidth(3) >> 1);
        int rightArrowX = GameCanvas.screenWidth - this.dialogX - 45 - (GameMIDlet.buttonSprite.getSpriteWidth(4) >> 1);
        int arrowsY = GameCanvas.screenHeight - this.dialogY - 12 - (GameMIDlet.buttonSprite.getSpriteHeight(3) >> 1);
        GameMIDlet.buttonSprite.drawFrame(graphics, (byte)3, leftArrowX, arrowsY, GameMIDlet.buttonSprite.getSpriteWidth(3), GameMIDlet.buttonSprite.getSpriteHeight(3), 20);
        GameMIDlet.buttonSprite.drawFrame(graphics, (byte)4, rightArrowX, arrowsY, GameMIDlet.buttonSprite.getSpriteWidth(4), GameMIDlet.buttonSprite.getSpriteHeight(4), 20);
    }

    /**
     * Scrollable text box: the frame, the visible wrapped lines, Back at the lower right, an up
     * arrow 12 pixels below the top and a down arrow 12 pixels above the bottom.
     */
    private final void paintTextScreen(Graphics graphics) {
        if (this.dimBackground) {
            GameCanvas.drawCheckerboard(graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            this.dimBackground = false;
        }
        GameMenu.drawDialogFrame(graphics, this.dialogX, this.dialogY, this.dialogWidth, this.dialogHeight, this.dialogPaddingY - 6);
        this.drawDialogText(graphics, this.dialogX + this.dialogPaddingX, this.dialogY + this.dialogPaddingY, this.dialogWidth - (this.dialogPaddingX << 1));
        int backX = this.dialogX + this.dialogWidth - GameMIDlet.buttonSprite.getSpriteWidth(1) - 4;
        int backY = GameCanvas.screenHeight - this.dialogY - 12 - (GameMIDlet.buttonSprite.getSpriteHeight(1) >> 1);
        GameMIDlet.buttonSprite.drawFrame(graphics, (byte)1, backX, backY, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
        int arrowX = this.dialogX + (this.dialogWidth >> 1) - (GameMIDlet.buttonSprite.getSpriteWidth(5) >> 1);
        int upArrowY = this.dialogY + 12 - (GameMIDlet.buttonSprite.getSpriteHeight(6) >> 1);
        int downArrowY = GameCanvas.screenHeight - this.dialogY - 12 - (GameMIDlet.buttonSprite.getSpriteHeight(5) >> 1);
        GameCanvas.resetClip(graphics);
        GameMIDlet.buttonSprite.drawFrame(graphics, (byte)6, arrowX, upArrowY, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
        GameMIDlet.buttonSprite.drawFrame(graphics, (byte)5, arrowX, downArrowY, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
    }

    /**
     * Confirmation box: the text, with OK in the lower-left corner and Back in the lower-right
     * corner, each 4 pixels from the edges.
     */
    private final void paintConfirmDialog(Graphics graphics) {
        if (this.dimBackground) {
            GameCanvas.drawCheckerboard(graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            this.dimBackground = false;
        }
        GameMenu.drawDialogFrame(graphics, this.dialogX, this.dialogY, this.dialogWidth, this.dialogHeight, this.dialogPaddingY - 6);
        this.drawDialogText(graphics, this.dialogX + this.dialogPaddingX, this.dialogY + this.dialogPaddingY, this.dialogWidth - (this.dialogPaddingX << 1));
        GameMIDlet.buttonSprite.drawFrame(graphics, (byte)0, this.dialogX + 4, this.dialogY + (this.dialogHeight - 4 - GameMIDlet.buttonSprite.getSpriteHeight(0)), GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
        GameMIDlet.buttonSprite.drawFrame(graphics, (byte)1, this.dialogX + this.dialogWidth - (4 + GameMIDlet.buttonSprite.getSpriteWidth(1)), this.dialogY + (this.dialogHeight - 4 - GameMIDlet.buttonSprite.getSpriteHeight(1)), GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
    }

    /**
     * Draws visibleLines wrapped lines, starting at scrollLine, inside the given column, then
     * resets the clip.
     */
    private final void drawDialogText(Graphics graphics, int x, int y, int width) {
        GameMIDlet.standardFont.drawWrapped(graphics, this.dialogText.toCharArray(), this.wrappedLines, x, y, width, 17, this.scrollLine, this.visibleLines);
        GameCanvas.resetClip(graphics);
    }

    /**
     * Ending frame: the slideshow image over a filled screen, the credits text at its current
     * scroll, and a prompt shown for 100 ms out of every 400, since only a remainder of 0 from
     * (time / 100) % 4 draws it.
     */
    private final void paintEnding(Graphics graphics) {
        GameCanvas.resetClip(graphics);
        GameCanvas.fillRectColor(graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, -16777216);
        graphics.drawImage(GameMIDlet.menuImages[this.imageIndex], this.imageX, this.imageY, 20);
        this.drawDialogText(graphics, this.dialogX + this.dialogPaddingX, this.dialogY + this.dialogPaddingY, this.dialogWidth - (this.dialogPaddingX << 1));
        switch ((int)(System.currentTimeMillis() / 100L) % 4) {
            case 0: {
                GameMIDlet.standardFont.drawText(graphics, GameMIDlet.langStrings[36], 0, this.imageY + 120, GameCanvas.screenWidth, GameCanvas.screenHeight - (this.imageY + 120), 3);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Draws the current screen; nothing appears until setState has set firstPaint. State 17 shares
     * the intro painter, and state 5 draws nothing.
     */
    public final void paint(Graphics graphics) {
        if (!this.firstPaint) return;
        switch (this.state) {
            case 0: {
                GameMenu.paintSoundPrompt(graphics);
                break;
            }
            case 1: {
                this.paintSplash(graphics);
                break;
            }
            case 2: 
            case 17: {
                this.paintIntro(graphics);
                break;
            }
            case 3: 
            case 13: {
                this.paintTextScreen(graphics);
                break;
            }
            case 4: {
                GameMenu.drawBackground(graphics);
                this.drawGridLines(graphics);
                this.drawBricks(graphics);
                this.drawStrip(graphics);
                this.drawTitle(graphics);
                this.paintSubMenu(graphics);
                break;
            }
            case 5: {
                break;
            }
            case 6: 
            case 9: 
            case 11: 
            case 15: {
                this.paintSubMenu(graphics);
                break;
            }
            case 8: {
                this.paintLanguageMenu(graphics);
                break;
            }
            case 14: {
                this.paintInstructions(graphics);
                break;
            }
            case 16: {
                this.paintEnding(graphics);
                break;
            }
            case 18: 
            case 19: {
                this.paintScoreTable(graphics);
                break;
            }
            case 20: {
                this.paintConfirmDialog(graphics);
                break;
            }
        }
    }

    /**
     * Only acts while sound is enabled and the engine is not playing, that is, once the melody has
     * stopped. The first call after a start records the time, and the melody is replayed once
     * that time is more than 3 seconds old.
     */
    private final void updateMusic() {
        if (!SoundEngine.getInstance().enabled) return;
        if (SoundEngine.getInstance().isPlaying()) return;
        // restart the melody after it has been silent for three seconds
        if (this.soundJustStarted) {
            this.soundIdleSince = this.elapsedMs;
            this.soundJustStarted = false;
        } else {
            if (this.elapsedMs - this.soundIdleSince <= 3000L) return;
            SoundEngine.getInstance().playSound(GameMIDlet.menuMelodyId);
            this.soundJustStarted = true;
        }
    }

    public final void update(long delta) {
        // The clock advances by delta before dispatching, so elapsedMs keeps running in every
        // state, including those that return at once.
        this.elapsedMs += delta;
        switch (this.state) {
            case 0: {
                return;
            }
            case 1: {
                this.updateSplash();
                return;
            }
            case 2: {
                this.updateMusic();
                this.updateIntro();
                return;
            }
            case 8: {
                return;
            }
            case 16: {
                // The ending runs on the system clock. Past 20000 ms it finishes as a confirm
                // would; otherwise the credits scroll toward their last line and the image
                // advances.
                long elapsed = System.currentTimeMillis() - this.stateStartTimeMs;
                if (elapsed > 20000L) {
                    this.finished = true;
                    this.result = 0;
                    GameMIDlet.setProgress(0);
                    ++GameMIDlet.mode;
                    GameMIDlet.saveGame();
                    return;
                }
                // The scroll target uses the same limit as scrollDown, wrapped lines + 1 - visible
                // lines, floored at 0.
                this.scrollLine = MathUtil.lerp(0, Math.max(0, this.wrappedLines.length + 1 - this.visibleLines), elapsed, 20000L);
                // The image index is the elapsed time divided by the per-image duration: with four
                // images of 5000 ms, 12000 ms gives 2. Exactly 20000 ms gives 4, which the clamp
                // turns into the last image, 3.
                this.imageIndex = (byte)(elapsed / this.imageDurationMs);
                if (this.imageIndex >= GameMIDlet.menuImages.length) {
                    this.imageIndex = (byte)(GameMIDlet.menuImages.length - 1);
                }
                return;
            }
            default: {
                this.updateMusic();
                break;
            }
        }
    }

    /**
     * Draws a frame of nested rectangles shrinking by one pixel each, with an inner band inset by
     * bandInset at top and bottom, edged by light lines.
     */
    private static void drawDialogFrame(Graphics graphics, int x, int y, int width, int height, int bandInset) {
        graphics.setColor(-16777216);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(-1);
        graphics.fillRect(x + 1, y + 1, width - 2, height - 2);
        graphics.setColor(-16777216);
        graphics.fillRect(x + 2, y + 2, width - 4, height - 4);
        graphics.setColor(-15781286);
        graphics.fillRect(x + 3, y + 3, width - 6, height - 6);
        graphics.setColor(-14983508);
        // The inner band is inset by bandInset at top and bottom; callers pass paddingY - 6, which
        // is 20 for a padding of 26. The two lines mark the band's upper and lower edges.
        graphics.fillRect(x + 3, y + 3 + bandInset, width - 6, height - 6 - (bandInset << 1));
        graphics.setColor(-1);
        graphics.drawLine(x + 3, y + 3 + bandInset, x + 3 + (width - 6), y + 3 + bandInset);
        graphics.drawLine(x + 3, y + 3 + bandInset + height - 6 - (bandInset << 1), x + 3 + (width - 6), y + 3 + bandInset + height - 6 - (bandInset << 1));
    }

    /**
     * Builds the web-page request: the first three characters of RequestTask.zedId as a decimal
     * short, the remaining hex pairs as bytes, then two single bytes and an int, all encrypted and
     * hex-encoded into the dat query parameter. A successful platformRequest ends the menus with
     * result 1; any exception returns to the main menu instead.
     */
    private void openWebPage() throws Exception {
        try {
            // For an id of 012AB this gives the short 12 followed by the byte 0xAB. A non-numeric
            // prefix or non-hex characters make parseInt throw into the catch below.
            int n = Integer.parseInt(RequestTask.zedId.substring(0, 3));
            byte[] byArray = GameMenu.hexToBytes(RequestTask.zedId.substring(3));
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeShort(n);
            dataOutputStream.write(byArray);
            // Message layout before encryption: 2 bytes of number, the id bytes, two single bytes
            // and a 4-byte int. Eight id bytes therefore make 16 bytes, exactly two cipher blocks.
            dataOutputStream.write(4);
            dataOutputStream.write(1);
            dataOutputStream.writeInt(1001);
            // The result is hex-encoded without spaces, so each encrypted byte becomes two
            // upper-case characters in the URL.
            String string = GameMenu.bytesToHex(GameMenu.encrypt(byteArrayOutputStream.toByteArray()), false);
            this.midlet.platformRequest(RequestTask.buildUrl(1) + "?dat=" + string);
        }
        catch (Exception exception) {
            this.setState((byte)2);
            return;
        }
        this.finished = true;
        this.result = 1;
    }

    /**
     * Parses two hex digits per byte: "0aFF" yields {10, -1}. An odd trailing digit is dropped by
     * the integer division, and non-hex characters make Integer.parseInt throw
     * NumberFormatException.
     */
    private static byte[] hexToBytes(String string) {
        byte[] byArray = new byte[string.length() / 2];
        for (int i = 0; i < byArray.length; ++i) {
            int n = i * 2;
            byArray[i] = (byte)Integer.parseInt(string.substring(n, n + 2), 16);
        }
        return byArray;
    }

    /**
     * Encrypts in 8-byte blocks after zero padding. New byte arrays start zeroed, so 13 input
     * bytes become 16 with three zero bytes; a multiple of 8 gets no extra block, and empty input
     * gives empty output.
     */
    private static byte[] encrypt(byte[] byArray) {
        int n = byArray.length / 8;
        int n2 = byArray.length % 8;
        if (n2 > 0) {
            ++n;
        }
        byte[] byArray2 = new byte[n * 8];
        byte[] byArray3 = new byte[byArray2.length];
        System.arraycopy(byArray, 0, byArray2, 0, byArray.length);
        for (int i = 0; i < n; ++i) {
            System.arraycopy(GameMenu.cipherBlock(byArray2, i * 8, false), 0, byArray3, i * 8, 8);
        }
        return byArray3;
    }

    // one 32-round TEA-style block over 8 little-endian bytes
    private static byte[] cipherBlock(byte[] byArray, int n, boolean bl) {
        // Each half is read little-endian. The top byte needs no mask because shifting it left by
        // 24 discards the sign-extension bits.
        int n5 = byArray[n++] & 0xFF | (byArray[n++] & 0xFF) << 8 | (byArray[n++] & 0xFF) << 16 | byArray[n++] << 24;
        int n6 = byArray[n++] & 0xFF | (byArray[n++] & 0xFF) << 8 | (byArray[n++] & 0xFF) << 16 | byArray[n] << 24;
        int n7 = 32;
        // false runs the rounds forward, updating the first half and then the second; true undoes
        // them in reverse from the final sum.
        if (!bl) {
            int n8 = 0;
            while (n7-- > 0) {
                n5 += (n6 << 4 ^ n6 >> 5) + n6 ^ n8 + cipherKey[n8 & 3];
                n8 -= 1640531527;
                n6 += (n5 << 4 ^ n5 >> 5) + n5 ^ n8 + cipherKey[n8 >> 11 & 3];
            }
        } else {
            // -957401312 is 32 × -1640531527 wrapped to 32 bits, the sum the forward loop ends
            // with, so the reverse loop retraces the same key-word choices.
            int n8 = -957401312;
            while (n7-- > 0) {
                n6 -= (n5 << 4 ^ n5 >> 5) + n5 ^ n8 + cipherKey[n8 >> 11 & 3];
                n8 += 1640531527;
                n5 -= (n6 << 4 ^ n6 >> 5) + n6 ^ n8 + cipherKey[n8 & 3];
            }
        }
        // Output is written little-endian with unsigned shifts, in the same byte order as the
        // input.
        byte[] byArray2 = new byte[8];
        byArray2[0] = (byte)n5;
        byArray2[1] = (byte)(n5 >>> 8);
        byArray2[2] = (byte)(n5 >>> 16);
        byArray2[3] = (byte)(n5 >>> 24);
        byArray2[4] = (byte)n6;
        byArray2[5] = (byte)(n6 >>> 8);
        byArray2[6] = (byte)(n6 >>> 16);
        byArray2[7] = (byte)(n6 >>> 24);
        return byArray2;
    }

    /**
     * Hex-encodes each byte as two digits, padding values below 16 with a leading 0 and optionally
     * adding a space after each, then upper-cases the result: {10, -1} becomes "0AFF".
     */
    private static String bytesToHex(byte[] byArray, boolean bl) {
        StringBuffer stringBuffer = new StringBuffer(byArray.length * 2);
        for (int i = 0; i < byArray.length; ++i) {
            int n;
            if ((n = byArray[i] & 0xFF) < 16) {
                stringBuffer.append('0');
            }
            stringBuffer.append(Integer.toHexString(n));
            if (!bl) continue;
            stringBuffer.append(' ');
        }
        return stringBuffer.toString().toUpperCase();
    }

    /**
     * Row height is the taller of two text stacks built from the small and large fonts. With a
     * small font of height 8 and gap 6 (fontSpacing 2) and a large font of height 12, the stacks
     * measure 28 and 44, so rows are 44 pixels tall. The rank column fits five digits plus 7
     * pixels. entries must be non-null, which both callers check first.
     */
    private final void layoutScoreTable() {
        this.fontSpacing = GameMIDlet.smallFont.lineGap - 4;
        int n = (GameMIDlet.smallFont.lineHeight << 1) + this.fontSpacing + 10;
        int n2 = GameMIDlet.smallFont.lineHeight + GameMIDlet.largeFont.lineHeight + this.fontSpacing + 10 + GameMIDlet.largeFont.lineHeight;
        this.rankColumnWidth = GameMIDlet.smallFont.textWidth("00000".toCharArray()) + 4 + 3;
        this.rowHeight = n2 > n ? n2 : n;
        // visibleRows counts whole rows between the two bands: a 320-pixel screen, 30-pixel bands
        // and 44-pixel rows give (320 - 60) / 44 = 5.
        this.visibleRows = (GameCanvas.screenHeight - (SCORE_HEADER_HEIGHT << 1)) / this.rowHeight;
        this.rowCount = this.entries.length;
        this.rowTextPadding = 5;
        this.nameOffsetY = 5;
        this.nameX = this.rankColumnWidth + 6;
        this.levelOffsetY = this.nameOffsetY + GameMIDlet.smallFont.lineHeight + this.fontSpacing;
        // Shift binds looser than plus, so this is nameOffsetY + 2 × (large line + spacing): 5 + 2
        // × 14 = 33 with the numbers above.
        this.scoreOffsetY = this.nameOffsetY + (GameMIDlet.largeFont.lineHeight + this.fontSpacing << 1);
        this.scoreScroll = 0;
    }

    /**
     * Three-line rule: lines at y and y + 2 in one colour around a line at y + 1 in the other.
     */
    private static void drawHorizontalRule(Graphics graphics, int n) {
        graphics.setColor(-16777216);
        graphics.drawLine(0, n, GameCanvas.screenWidth, n);
        graphics.drawLine(0, n + 2, GameCanvas.screenWidth, n + 2);
        graphics.setColor(-1);
        graphics.drawLine(0, n + 1, GameCanvas.screenWidth, n + 1);
    }

    /**
     * Vertical version of the rule; the middle line extends two pixels further down than the outer
     * ones.
     */
    private static void drawVerticalRule(Graphics graphics, int n, int n2, int n3) {
        graphics.setColor(-16777216);
        graphics.drawLine(n, n2 + 1, n, n2 + n3 - 2);
        graphics.drawLine(n + 2, n2 + 1, n + 2, n2 + n3 - 2);
        graphics.setColor(-1);
        graphics.drawLine(n + 1, n2 + 1, n + 1, n2 + n3);
    }

    /**
     * Score list: fills the screen and draws the title band, the bottom band, the scroll arrows
     * and Back, then draws the rows clipped between the bands and shifted by scoreScroll. Without
     * entries it shows a message instead.
     */
    private final void paintScoreTable(Graphics graphics) {
        GameCanvas.resetClip(graphics);
        graphics.setColor(-13083793);
        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        int previousNumber = 0;
        int rowY = SCORE_HEADER_HEIGHT + this.scoreScroll;
        graphics.setColor(10321);
        graphics.fillRect(0, 0, GameCanvas.screenWidth, SCORE_HEADER_HEIGHT);
        GameMIDlet.smallFont.drawText(graphics, this.listTitle, 0, 0, GameCanvas.screenWidth, SCORE_HEADER_HEIGHT, 3);
        graphics.setColor(10321);
        graphics.fillRect(0, GameCanvas.screenHeight - SCORE_HEADER_HEIGHT, GameCanvas.screenWidth, GameCanvas.screenHeight);
        this.drawScrollArrows(graphics);
        this.drawBackButton(graphics);
        if (this.entries == null) {
            GameMIDlet.smallFont.drawText(graphics, GameMIDlet.langStrings[44], 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 3);
            return;
        }
        // previousNumber starts at 0, so a first row numbered 1 needs no gap.
        for (int i = 0; i < this.entries.length; ++i) {
            graphics.setClip(0, SCORE_HEADER_HEIGHT, GameCanvas.screenWidth, GameCanvas.screenHeight - (SCORE_HEADER_HEIGHT << 1));
            int number = this.entries[i].number;
            // A number more than one past the previous row means the renumbered player row follows
            // a gap. An ellipsis row is drawn first and pushes the rest down.
            if (number > previousNumber + 1) {
                GameMIDlet.smallFont.drawText(graphics, ". . .", 0, rowY, GameCanvas.screenWidth, this.rowHeight, 3);
                rowY += this.rowHeight;
            }
            String tag = this.entries[i].tag;
            String name = this.entries[i].name;
            long score = this.entries[i].score;
            int level = this.entries[i].level;
            // The rank label puts the tag on one line and the number with a period on the next,
            // such as the tag, a newline, then "3.".
            StringBuffer rankLabel = new StringBuffer("").append(tag).append("\n").append(number).append(".");
            // The row whose name equals the stored player name gets a highlight fill.
            if (GameMIDlet.highScoreName.toString().equals(name)) {
                graphics.setColor(-10170379);
                graphics.fillRect(0, rowY, GameCanvas.screenWidth, this.rowHeight);
            }
            if (i != 0 && number <= previousNumber + 1) {
                GameMenu.drawHorizontalRule(graphics, rowY + this.rowHeight - 3);
                GameMenu.drawVerticalRule(graphics, this.rankColumnWidth + 1, rowY - 2, this.rowHeight);
            } else {
                GameMenu.drawHorizontalRule(graphics, rowY);
                GameMenu.drawHorizontalRule(graphics, rowY + this.rowHeight - 3);
                GameMenu.drawVerticalRule(graphics, this.rankColumnWidth + 1, rowY + 1, this.rowHeight - 3);
            }
            switch (i) {
                case 0: {
                    GameMenu.drawHorizontalRule(graphics, rowY);
                    GameMenu.drawHorizontalRule(graphics, rowY + this.rowHeight - 3);
                    GameMenu.drawVerticalRule(graphics, this.rankColumnWidth + 1, rowY + 1, this.rowHeight - 3);
                    break;
                }
                default: {
                    GameMenu.drawHorizontalRule(graphics, rowY + this.rowHeight - 3);
                    GameMenu.drawVerticalRule(graphics, this.rankColumnWidth + 1, rowY - 2, this.rowHeight);
                }
            }
            this.scoreRightX = GameCanvas.screenWidth - 4;
            graphics.setClip(0, SCORE_HEADER_HEIGHT, GameCanvas.screenWidth, GameCanvas.screenHeight - (SCORE_HEADER_HEIGHT << 1));
            // Each text piece is drawn only when its top lies above the lower band, so rows
            // scrolled below the list are skipped.
            if (rowY <= GameCanvas.screenHeight - SCORE_HEADER_HEIGHT) {
                GameMIDlet.smallFont.drawText(graphics, rankLabel.toString(), 0, rowY, this.rankColumnWidth, this.rowHeight, 3);
            }
            if (rowY + this.nameOffsetY <= GameCanvas.screenHeight - SCORE_HEADER_HEIGHT) {
                GameMIDlet.smallFont.drawString(graphics, name, this.nameX, rowY + this.nameOffsetY, 20);
            }
            if (rowY + this.levelOffsetY <= GameCanvas.screenHeight - SCORE_HEADER_HEIGHT) {
                GameMIDlet.largeFont.drawString(graphics, GameMIDlet.langStrings[35] + " " + Integer.toString(level), this.scoreRightX, rowY + this.levelOffsetY, 24);
            }
            if (rowY + this.scoreOffsetY <= GameCanvas.screenHeight - SCORE_HEADER_HEIGHT) {
                GameMIDlet.largeFont.drawString(graphics, Long.toString(score), this.scoreRightX, rowY + this.scoreOffsetY, 24);
            }
            previousNumber = number;
            rowY += this.rowHeight;
        }
    }

    private void returnToMenu() {
        this.setState((byte)2);
    }

    private static void saveHighScores() {
        GameMIDlet.saveHighScores();
    }

    private void promptNewName(StringBuffer playerName, String[] strings, BitmapFont font, int color, byte[] buttonIds, SpriteSheet buttons) {
        // Asks for a name. An empty answer returns to the main menu; anything else is sent by
        // submitName.
        this.responseText = TextDialog.promptText(GameMIDlet.highScoreStrings[5], font, color, (byte)3, buttons, buttonIds, null, GameMIDlet.getGameCanvas(), 3, 8);
        if (!this.responseText.equals("")) {
            this.submitName(playerName, strings, font, color, buttonIds, buttons);
            return;
        }
        this.setState((byte)2);
    }

    /**
     * Score request body: three single bytes, the score and progress + 1 as longs (progress 0 is
     * sent as 1), and a closing byte.
     */
    private static void writeScoreRequest(DataOutputStream dataOutputStream) throws IOException {
        dataOutputStream.writeByte(1);
        dataOutputStream.writeByte(1);
        dataOutputStream.writeByte(3);
        dataOutputStream.writeLong(GameMIDlet.score);
        dataOutputStream.writeLong(GameMIDlet.progress + 1);
        dataOutputStream.writeByte(10);
    }

    /**
     * Reads a score list: a count byte and the player's rank, then for each row a name, a 3-byte
     * tag, a score and a level. A count of 0 clears entries. Names are read through
     * requestTask.response and everything else through the DataInputStream; in both callers that
     * wrapper sits on the same stream and reads pass straight through, so the two stay in step.
     */
    private void readScores(DataInputStream dataInputStream, RequestTask requestTask) throws IOException {
        this.extraEntryCount = 0;
        byte count = dataInputStream.readByte();
        if (count == 0) {
            this.entries = null;
            return;
        }
        int playerRank = dataInputStream.readInt() - 1;
        this.entries = new Entry[count];
        for (int i = 0; i < this.entries.length; ++i) {
            this.entries[i] = new Entry();
            // Rows are numbered 1 to count in the order received.
            this.entries[i].number = i + 1;
            this.entries[i].name = RequestTask.readString(requestTask.response);
            byte[] tagBytes = new byte[3];
            dataInputStream.read(tagBytes);
            this.entries[i].tag = new String(tagBytes);
            this.entries[i].score = dataInputStream.readLong();
            this.entries[i].level = (int)dataInputStream.readLong();
        }
        // the player's own rank lies beyond the returned list
        if (playerRank > count) {
            // With 10 rows and a rank field of 25, playerRank is 24, so the last row is shown as
            // number 24 after a gap.
            this.entries[count - 1].number = playerRank;
            ++this.extraEntryCount;
        }
    }

    /**
     * Writes the list type and a closing byte. A type other than 1 or 2 prints a console message
     * but is written anyway.
     */
    private void writeListRequest(DataOutputStream dataOutputStream) throws IOException {
        switch (this.requestType) {
            case 1:
            case 2:
                break;
            default:
                System.out.println("NO PUEDES HACER ESTE TIPO DE PETICIÓN EN ESTE JUEGO");
                break;
        }
        dataOutputStream.writeByte(this.requestType);
        dataOutputStream.writeByte(10);
    }

    /**
     * Makes sure a player name is registered. With a stored name it does nothing; otherwise it
     * asks the user, and declining returns to the main menu. Accepting starts a registration
     * request on a worker thread and passes that thread to TextDialog.showAndWait before reading
     * the status.
     */
    private void registerPlayer(StringBuffer playerName, String[] strings, BitmapFont font, int color, byte[] buttonIds, SpriteSheet buttons) {
        if (!GameMIDlet.highScoreName.toString().equals("")) return;
        int dialogMode;
        byte layout;
        // The number of button ids sets the dialog layout. One button gives style 1 or 2,
        // depending on whether it is button 0. Two or more give style 3 with dialogMode 1.
        switch (buttonIds.length) {
            case 1: {
                if (buttonIds[0] == 0) {
                    dialogMode = 0;
                    layout = 1;
                    break;
                }
                dialogMode = 0;
                layout = 2;
                break;
            }
            default: {
                dialogMode = 1;
                layout = 3;
                break;
            }
        }
        // Choice 2 declines registration.
        if (TextDialog.runChoice(GameMIDlet.highScoreStrings[2], GameMIDlet.standardFont, -15781286, dialogMode, layout, buttons, buttonIds, null, GameMIDlet.getGameCanvas()) == 2) {
            this.returnToMenu();
            return;
        }
        try {
            boolean done = false;
            // Repeats until a request succeeds or handleError says to stop; false from handleError
            // means retry with a new request.
            while (!done) {
                RequestTask requestTask = new RequestTask(3, new ByteArrayOutputStream());
                Thread thread = new Thread(requestTask);
                thread.start();
                TextDialog.showAndWait(GameMIDlet.highScoreStrings[8], font, color, thread, GameMIDlet.getGameCanvas());
                if (requestTask.status == 0) {
                    done = true;
                    // On success, playerName is cleared and the stream and connection are closed
                    // before a new name is asked for. The continue then leaves the loop, since
                    // done is true.
                    playerName.delete(0, playerName.length());
                    if (requestTask.response != null) {
                        requestTask.response.close();
                    }
                    if (requestTask.connection != null) {
                        requestTask.connection.close();
                    }
                    System.gc();
                    this.promptNewName(GameMIDlet.highScoreName, GameMIDlet.highScoreStrings, GameMIDlet.standardFont, -15781286, buttonIds, GameMIDlet.buttonSprite);
                    continue;
                }
                done = this.handleError(playerName, requestTask, strings, font, color, buttonIds, buttons);
                // The stream and connection are closed and garbage collection is requested after
                // every attempt, whatever its outcome.
                if (requestTask.response != null) {
                    requestTask.response.close();
                }
                if (requestTask.connection != null) {
                    requestTask.connection.close();
                }
                System.gc();
            }
        }
        catch (Exception exception) {
            // Any exception in the exchange ends with an error dialog.
            TextDialog.runChoice("-6: " + GameMIDlet.highScoreStrings[7], font, color, 0, (byte)1, buttons, buttonIds, null, GameMIDlet.getGameCanvas());
        }
    }

    /**
     * Sends responseText as the name and, on success, stores it into playerName and saves it. The
     * bytes are written into the request before the thread starts, so the task finds them ready. A
     * retry after handleError resends responseText, which case 3 of handleError may have replaced
     * with a name proposed by the server.
     */
    private void submitName(StringBuffer playerName, String[] strings, BitmapFont font, int color, byte[] buttonIds, SpriteSheet buttons) {
        try {
            boolean done = false;
            while (!done) {
                RequestTask requestTask = new RequestTask(2, new ByteArrayOutputStream());
                Thread thread = new Thread(requestTask);
                requestTask.request.write(this.responseText.getBytes());
                thread.start();
                TextDialog.showAndWait(GameMIDlet.highScoreStrings[6], font, color, thread, GameMIDlet.getGameCanvas());
                if (requestTask.status == 0) {
                    playerName.delete(0, playerName.length());
                    playerName.insert(0, this.responseText);
                    GameMenu.saveHighScores();
                    done = true;
                } else {
                    done = this.handleError(playerName, requestTask, strings, font, color, buttonIds, buttons);
                }
                if (requestTask.response != null) {
                    requestTask.response.close();
                }
                if (requestTask.connection != null) {
                    requestTask.connection.close();
                }
                System.gc();
            }
        }
        catch (Exception exception) {
            TextDialog.runChoice("-6: " + GameMIDlet.highScoreStrings[7], font, color, 0, (byte)1, buttons, buttonIds, null, GameMIDlet.getGameCanvas());
        }
    }

    /**
     * Sends the score and, on success, reads the returned list into entries. On an exception it
     * shows an error and returns to the main menu, which setState case 17 detects through its
     * state check.
     */
    private void submitScore(StringBuffer playerName, BitmapFont font, int color, byte[] buttonIds, SpriteSheet buttons) {
        try {
            boolean done = false;
            while (!done) {
                RequestTask requestTask = new RequestTask(0, new ByteArrayOutputStream());
                Thread thread = new Thread(requestTask);
                DataOutputStream dataOutputStream = new DataOutputStream(requestTask.request);
                GameMenu.writeScoreRequest(dataOutputStream);
                thread.start();
                TextDialog.showAndWait(GameMIDlet.highScoreStrings[6], font, color, thread, GameMIDlet.getGameCanvas());
                // The request's output stream is closed only after the waiting dialog returns.
                dataOutputStream.close();
                if (requestTask.status == 0) {
                    this.readScores(new DataInputStream(requestTask.response), requestTask);
                    done = true;
                } else {
                    done = this.handleError(playerName, requestTask, GameMIDlet.highScoreStrings, font, color, buttonIds, buttons);
                }
                if (requestTask.response != null) {
                    requestTask.response.close();
                }
                if (requestTask.connection != null) {
                    requestTask.connection.close();
                }
                System.gc();
            }
        }
        catch (Exception exception) {
            TextDialog.runChoice("-6: " + GameMIDlet.highScoreStrings[7], font, color, 0, (byte)1, buttons, buttonIds, null, GameMIDlet.getGameCanvas());
            this.setState((byte)2);
        }
    }

    /**
     * Fetches the list selected by requestType and reads it into entries, retrying while
     * handleError returns false. The console lines trace which branch ran.
     */
    private void fetchScores(StringBuffer playerName, String[] strings, BitmapFont font, int color, byte[] buttonIds, SpriteSheet buttons) {
        try {
            boolean done = false;
            while (!done) {
                RequestTask requestTask = new RequestTask(1, new ByteArrayOutputStream());
                Thread thread = new Thread(requestTask);
                DataOutputStream dataOutputStream = new DataOutputStream(requestTask.request);
                this.writeListRequest(dataOutputStream);
                thread.start();
                TextDialog.showAndWait(GameMIDlet.highScoreStrings[6], font, color, thread, GameMIDlet.getGameCanvas());
                dataOutputStream.close();
                if (requestTask.status == 0) {
                    System.out.println("1");
                    DataInputStream dataInputStream = new DataInputStream(requestTask.response);
                    if (requestTask.status == 0) {
                        System.out.println("1.2-");
                        this.readScores(dataInputStream, requestTask);
                    } else {
                        System.out.println("1.3-");
                        this.handleError(playerName, requestTask, strings, font, color, buttonIds, buttons);
                    }
                    done = true;
                } else {
                    System.out.println("2");
                    done = this.handleError(playerName, requestTask, strings, font, color, buttonIds, buttons);
                }
                if (requestTask.response != null) {
                    requestTask.response.close();
                }
                if (requestTask.connection != null) {
                    requestTask.connection.close();
                }
                System.gc();
            }
        }
        catch (Exception exception) {
            // The error dialog's layout follows the number of button ids, as in registerPlayer.
            byte layout;
            switch (buttonIds.length) {
                case 1: {
                    if (buttonIds[0] == 0) {
                        layout = 1;
                        break;
                    }
                    layout = 2;
                    break;
                }
                default: {
                    layout = 3;
                    break;
                }
            }
            TextDialog.runChoice("-6: " + GameMIDlet.highScoreStrings[7], font, color, 0, layout, buttons, buttonIds, null, GameMIDlet.getGameCanvas());
            this.setState((byte)2);
        }
    }

    /**
     * Reacts to a failed request according to its status. It returns true to stop the caller's
     * loop or false to retry. Several cases show a dialog and then call setState or promptNewName,
     * so the state may change here.
     */
    private boolean handleError(StringBuffer playerName, RequestTask requestTask, String[] strings, BitmapFont font, int color, byte[] buttonIds, SpriteSheet buttons) throws Exception {
        switch (requestTask.status) {
            case 1: {
                // Status 1 shows a message and returns to the main menu.
                TextDialog.runChoice(GameMIDlet.highScoreStrings[9], font, color, 0, (byte)1, buttons, buttonIds, null, GameMIDlet.getGameCanvas());
                this.returnToMenu();
                return true;
            }
            case 2: {
                // Status 2 shows a message and asks for another name.
                TextDialog.runChoice(GameMIDlet.highScoreStrings[10], font, color, 0, (byte)3, buttons, buttonIds, null, GameMIDlet.getGameCanvas());
                this.promptNewName(playerName, strings, font, color, buttonIds, buttons);
                return true;
            }
            case 3: {
                // Status 3 carries a name from the server, upper-cased. Declining asks for a
                // different name; accepting puts it in responseText and returns false, so the
                // caller retries with it.
                String name = RequestTask.readString(requestTask.response).toUpperCase();
                int dialogMode;
                byte layout;
                switch (buttonIds.length) {
                    case 1: {
                        if (buttonIds[0] == 0) {
                            dialogMode = 0;
                            layout = 1;
                            break;
                        }
                        dialogMode = 0;
                        layout = 2;
                        break;
                    }
                    default: {
                        dialogMode = 1;
                        layout = 3;
                    }
                }
                if (TextDialog.runChoice(GameMIDlet.highScoreStrings[11] + " " + name, font, color, dialogMode, layout, buttons, buttonIds, null, GameMIDlet.getGameCanvas()) == 2) {
                    this.promptNewName(playerName, strings, font, color, buttonIds, buttons);
                    return true;
                }
                this.responseText = name;
                break;
            }
            case 4: {
                // Status 4 also carries a name, which is shown, stored as the player's name and
                // saved.
                String name = RequestTask.readString(requestTask.response).toUpperCase();
                TextDialog.runChoice(GameMIDlet.highScoreStrings[13] + " " + name, font, color, 0, (byte)1, buttons, buttonIds, null, GameMIDlet.getGameCanvas());
                playerName.delete(0, playerName.length());
                playerName.insert(0, name);
                GameMenu.saveHighScores();
                return true;
            }
            case 5: {
                TextDialog.runChoice(GameMIDlet.highScoreStrings[12], font, color, 0, (byte)1, buttons, buttonIds, null, GameMIDlet.getGameCanvas());
                // Status 5 clears the pending name and returns to the main menu.
                this.responseText = "";
                this.returnToMenu();
                return true;
            }
            case 6: {
                // The first response byte is shown as a signed code before the message. Choice 2
                // returns to the main menu; any other choice retries.
                if (TextDialog.runChoice(String.valueOf((byte)requestTask.response.read()) + ": " + GameMIDlet.highScoreStrings[7] + ". " + strings[14], font, color, 1, (byte)3, buttons, buttonIds, null, GameMIDlet.getGameCanvas()) == 2) {
                    this.responseText = "";
                    this.setState((byte)2);
                    return true;
                }
                break;
            }
            case 7: {
                // Choice 1 clears and saves the stored name, then asks for a new one. Any other
                // choice clears and saves the name, then returns to the main screen.
                if (TextDialog.runChoice(GameMIDlet.highScoreStrings[1], font, color, 1, (byte)3, buttons, buttonIds, null, GameMIDlet.getGameCanvas()) == 1) {
                    playerName.delete(0, playerName.length());
                    GameMenu.saveHighScores();
                    this.promptNewName(playerName, GameMIDlet.highScoreStrings, font, color, buttonIds, buttons);
                } else {
                    this.responseText = "";
                    playerName.delete(0, playerName.length());
                    GameMenu.saveHighScores();
                    this.returnToMenu();
                }
                return true;
            }
            default: {
                // Unknown statuses offer a retry; choice 2 abandons to the main menu.
                if (TextDialog.runChoice(strings[7] + ". " + GameMIDlet.highScoreStrings[14], font, color, 1, (byte)3, buttons, buttonIds, null, GameMIDlet.getGameCanvas()) == 2) {
                    this.responseText = "";
                    this.setState((byte)2);
                    return true;
                }
                break;
            }
        }
        return false;
    }

    /**
     * One score-list row. number is the rank shown, which readScores may replace with the player's
     * own rank, and tag is a 3-character label shown above the number.
     */
    public static class Entry {
        public int number;
        public String tag;
        public String name;
        public long score;
        public int level;
    }
}
