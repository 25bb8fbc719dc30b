/*
 * Runs a menu system on a fixed 128 by 128 screen. The screenState number picks what setScreen
 * builds, what paint draws and what update, moveUp, moveDown, activate and back do. Animations are
 * timed from a clock field that update advances by its delta, with phase sub-states for the intro
 * logo and for the main menu's slide-in of lines, images and stripe. Ranking screens run blocking
 * network exchanges through NetworkTransfer threads and Dialog wait boxes, parse the reply into
 * Row objects and draw a scrollable list. The host polls actionPending and actionCode, and openUrl
 * sends an encrypted, hex-encoded query to a platform link.
 */
package dialog;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.lcdui.Graphics;

import z.playw.hyperblocks.GameMIDlet;

public final class MenuScreen {
    /**
     * All layout is computed for a fixed 128 by 128 screen; centring throughout uses (128 - size)
     * >> 1, so a 60-pixel image lands at x 34.
     */
    private static final int SCREEN_WIDTH = 128;
    private static final int SCREEN_HEIGHT = 128;

    /**
     * The intro's rounded band starts at y 29 and is 79 pixels tall; initIntro centres the logo
     * inside it and drawIntro stretches it by panelOffsetY at both ends.
     */
    private static final int LOGO_TOP = 29;
    private static final int LOGO_HEIGHT = 79;

    /**
     * Vertical gap between rows in drawMenuList; n rows of font height h take n*h + 6*(n-1)
     * pixels.
     */
    private static final int MENU_ITEM_GAP = 6;

    /**
     * The bottom stripe covers y 114 to 127, since 114 + 14 = 128; the selected label, selector
     * arrows, footer icon and right arrow are each centred in it by their pad fields.
     */
    private static final int MENU_STRIPE_TOP = 114;
    private static final int MENU_STRIPE_HEIGHT = 14;

    /**
     * setupTextPanel raises any narrower width to 120, so callers passing PANEL_DEFAULT_WIDTH
     * (116) get a 120-wide panel at x 4, and the 120-tall panel sits at y 4.
     */
    private static final int PANEL_MIN_WIDTH = 120;
    private static final int PANEL_HEIGHT = 120;
    private static final int PANEL_DEFAULT_WIDTH = 116;

    /**
     * Indexed by selectedIndex in drawMenuList, so its order must match the five language items
     * added for screen 8; the header shows the word matching the highlighted entry.
     */
    private static final String[] titles = {"LANGUAGE", "LANGUE", "SPRACHE", "LINGUA", "IDIOMA"};

    /**
     * Stays false until the first setScreen finishes, so paint draws nothing before a screen has
     * been built.
     */
    private boolean ready;
    /**
     * Polled by the host: actionCode 0 follows starting, continuing or resetting a game, and 1
     * follows the exit entry, screen 12 or a successful openUrl. resetState clears the flag on
     * each setScreen.
     */
    public boolean actionPending;
    public byte actionCode;

    /**
     * Current screen number, used by setScreen, paint, update, moveUp, moveDown, activate and
     * back. Nested setScreen calls made during network dialogs can change it before the outer call
     * returns.
     */
    public byte screenState;

    /**
     * Sub-state inside a screen: 0 to 4 drive the intro logo on screen 1, 10 to 16 the main menu's
     * slide-in on screen 2, and 16 means the menu has settled and its items can be chosen.
     */
    private byte phase;
    /**
     * clock is the running sum of the deltas given to update, and each phase measures elapsed time
     * as clock - phaseStart; screen 16 instead stores wall-clock milliseconds in phaseStart.
     */
    private long phaseStart;
    private long clock;

    /**
     * Intro logo path: introX moves from introStartX (just off the left edge) to introEndX
     * (centred) and later to 128, while introY stays fixed.
     */
    private int introStartX;
    private int introEndX;
    private int introX;
    private int introY;
    private int introImageW;
    /**
     * panelOffsetY and panelGrow stretch the intro band vertically and to the right; initIntro
     * starts both at 0.
     */
    private int panelOffsetY;
    private int panelGrow;

    /**
     * baseY is the top of the bottom stripe; footerY, arrowY and selectorY are baseY plus their
     * pads, so moving baseY in phase 15 carries the icons with it.
     */
    private int baseY;
    private int footerY;
    private int arrowY;
    private int footerPad;
    private int arrowPad;
    private int selectorY;
    private int selectorPad;

    /**
     * Shared by drawSwayLines and updateMenuAnimation: the painter records the endpoints of the
     * line being drawn, and the updater moves the growing end (crossX, crossY, with crossMirrorX =
     * 128 - crossX for the partner line) and the band length lineEnd.
     */
    private int lineTopX;
    private int lineBottomX;
    private int lineEnd;
    /**
     * Finished diagonal groups (0 to 4) and horizontal band groups (0 to 6); the group whose index
     * equals the count is the one currently growing.
     */
    private int diagonalLineCount;
    private int bandLineCount;
    private int crossX;
    private int crossY;
    private int crossMirrorX;
    private long swayStart;

    /**
     * Read by phase 12, which counts ten 200 ms steps before moving to phase 13.
     */
    private int stepCount;
    private long stepStart;

    private int titleX;
    private int titleY;
    private int subtitleX;
    private int subtitleY;

    /**
     * Splash animation: frameIndex picks the image from splashFrames, frameMillis is how long each
     * one shows so the whole set spans 20 seconds, and frameX and frameY centre the first frame.
     */
    private byte frameIndex;
    private int frameMillis;
    private int frameX;
    private int frameY;

    /**
     * Positions of the main-menu entries in itemLabels, recorded as setScreen(2) adds them;
     * activate compares selectedIndex with them, and back restores the selection to one of them.
     */
    private int startIndex;
    private int settingsIndex;
    private int rankingIndex;
    private int linkIndex;
    private int helpIndex;
    private int aboutIndex;
    private int exitIndex;
    private int selectedIndex;
    private int itemCount;
    /**
     * Parallel vectors filled by addItem; drawing and selection read labels by selectedIndex and
     * rely on itemCount matching how many were added.
     */
    private Vector<String> itemLabels;
    private Vector<String> itemValues;
    /**
     * Set when a panel screen is built so the checkerboard backdrop is painted once on the next
     * paint and then skipped.
     */
    private boolean backgroundDirty;
    /**
     * scrollOffset is the first wrapped line shown in a text panel and visibleLines how many fit;
     * moveDown and the splash scroll keep it within lineBreaks.length + 1 - visibleLines.
     */
    private int scrollOffset;
    private int visibleLines;
    private int panelX;
    private int panelY;
    private int panelWidth;
    private int panelHeight;
    private int textIndentX;
    private int textIndentY;
    private String bodyText;
    /**
     * Line-break table from font.wrap for bodyText; its length is the wrapped line count used by
     * the scroll limits.
     */
    private short[][] lineBreaks;
    private GameMIDlet midlet;

    /**
     * Music restart timer for updateMusic: idleArmed asks the next check to stamp idleStart, after
     * which three seconds of silence replay the menu music.
     */
    private boolean idleArmed;
    private long idleStart;

    /**
     * Four 32-bit key words read by xteaBlock; each half-round picks one with sum & 3 or (sum >>
     * 11) & 3.
     */
    public static int[] cipherKey = {0, 0, 0, 0};

    /**
     * Ranking list kind sent by writeRequestType: screen 18 sets 1 and screen 19 sets 2.
     */
    public int requestType;

    /**
     * Name typed in promptName and sent as the body of runTextRequest; handleResponse also stores
     * a server string here or clears it when the user gives up.
     */
    public String responseText;
    public int unreadRows; // 1 when the last row's rank lies beyond the downloaded list

    /**
     * Ranking rows from readRows in the order received; null when the server reports zero rows,
     * which sends screens 18 and 19 back to the main menu.
     */
    public Row[] rows;

    /**
     * List geometry from layoutList: visibleRows is how many whole rows fit the 92 pixels left
     * between the 18-pixel header and footer bands (128 - 36), and rowCount bounds moveDown's
     * scrolling.
     */
    private int rowHeight;
    private int visibleRows;
    private int rowCount;

    /**
     * Column and line offsets inside a ranking row, measured from the row's top; layoutList shows
     * a worked example.
     */
    private int rowSpacing;
    private int valueX; //Row's X text position value
    private int valueRowY; //Row's Y value position for the Score data.
    private int timeRowY; //Row's Y value position for the TIME data.
    private int lineGap;
    private int padY;
    private int rankColumnWidth;
    private int valueColX; //Columna de la derecha de los datos

    /**
     * maxScroll is derived in setScreen from scrollStep and the number of rows beyond those that
     * fit, clamped at zero.
     */
    private int maxScroll;
    private int scrollY; //Scroll Y current position on the screen's canvas.
    private int scrollStep;
    /**
     * Ranking header text, set from texts[41] or texts[42] by screens 18 and 19.
     */
    private String headerTitle;

    /**
     * The MIDlet is kept for platformRequest in openUrl and for pauseApp once the main menu has
     * settled.
     */
    public MenuScreen(final GameMIDlet midlet) {
        this.midlet = midlet;
    }

    /**
     * Places the logo one full width left of the screen and computes its centred target; with a
     * 60-pixel logo introStartX is -60 and introEndX is (128 - 60) >> 1 = 34. Zeroing the band
     * sizes makes drawIntro start with a band that hugs the logo.
     */
    private final void initIntro() {
        phaseStart = clock;
        introImageW = GameMIDlet.introLogo.getWidth();
        introStartX = -introImageW;
        introEndX = (SCREEN_WIDTH - GameMIDlet.introLogo.getWidth()) >> 1;
        introX = introStartX;
        introY = LOGO_TOP + ((LOGO_HEIGHT - GameMIDlet.introLogo.getHeight()) >> 1);
        panelGrow = 0;
        panelOffsetY = 0;
    }

    /**
     * Sizes and centres the panel, then wraps the text to the inner width panelWidth - 2*indentX.
     * visibleLines is inner height over line pitch: with indentY 26 and a font of height 8 and
     * spacing 2, (120 - 52) / 10 = 6 lines. A null text sets only geometry and keeps the previous
     * lineBreaks and visibleLines.
     */
    private final void setupTextPanel(final String text, final int width, final int indentX, final int indentY) {
        if(width < PANEL_MIN_WIDTH)
            panelWidth = PANEL_MIN_WIDTH;
        else
            panelWidth = width;
        panelHeight = PANEL_HEIGHT;
        panelX = (SCREEN_WIDTH - panelWidth) >> 1;
        panelY = (SCREEN_HEIGHT - panelHeight) >> 1;
        textIndentY = indentY;
        textIndentX = indentX;
        bodyText = text;
        scrollOffset = 0;
        if(text != null) {
            lineBreaks = GameMIDlet.font.wrap(bodyText.toCharArray(), panelWidth - (textIndentX << 1));
            visibleLines = (panelHeight - (textIndentY << 1)) / (GameMIDlet.font.height + GameMIDlet.font.spacing);
        }
    }

    /**
     * Runs the intro as a timeline: phase 0 slides the logo in over 1000 ms, 1 holds 500 ms, 2
     * widens the band over 1000 ms, 3 grows it to full height over 1000 ms, and 4 slides the logo
     * out right over 500 ms before switching screens. Each phase change resets phaseStart, so
     * durations count from the end of the previous phase.
     */
    private final void updateIntro() {
        long t;
        switch(phase) {
            case 0:
                if((t = clock - phaseStart) > 1000L) {
                    phaseStart = clock;
                    phase = 1;
                } else {
                    introX = Interpolator.interpolate(introStartX, introEndX, t, 1000L);
                }
                break;

            case 1:
                if((t = clock - phaseStart) > 500L) {
                    phaseStart = clock;
                    phase = 2;
                }
                break;

            case 2:
                if((t = clock - phaseStart) > 1000L) {
                    phaseStart = clock;
                    phase = 3;
                } else {
                    // The end value makes the band's right edge overshoot the screen by 13 pixels:
                    // drawIntro's right edge is introX + logo width + 7 + panelGrow, which reaches
                    // 128 + 13 = 141, hiding the rounded corners.
                    panelGrow = Interpolator.interpolate(0, SCREEN_WIDTH - (introX + introImageW + 7) + 13, t, 1000L);
                }
                break;

            case 3:
                if((t = clock - phaseStart) > 1000L) {
                    phaseStart = clock;
                    phase = 4;
                } else {
                    // Growing the offset to 29 (LOGO_TOP) moves the band's top to y 0 and makes it
                    // 79 + 58 = 137 pixels tall, so it fills the screen height.
                    panelOffsetY = Interpolator.interpolate(0, LOGO_TOP, t, 1000L);
                }
                break;

            case 4:
                if((t = clock - phaseStart) > 500L) {
                    // A stored language leads to the title screen 0; otherwise the language list
                    // of screen 8 is shown first.
                    if(GameMIDlet.isLanguageSet())
                        setScreen((byte) 0);
                    else
                        setScreen((byte) 8);
                } else {
                    introX = Interpolator.interpolate(introEndX, SCREEN_WIDTH, t, 500L);
                }
                break;
        }
    }

    /**
     * Steps the main menu's entry animation once per update: phase 10 waits 250 ms and clears the
     * line state, 11 grows four diagonal groups and then six band groups at 166 ms each, 13 slides
     * the title in, 14 the subtitle, 15 raises the bottom stripe, and 16 records that the intro
     * was shown. drawSwayLines must paint between updates because it supplies lineTopX and
     * lineBottomX.
     */
    private final void updateMenuAnimation() {
        long t;
        int v;
        switch(phase) {
            case 10:
                if((t = clock - phaseStart) > 250L) {
                    phaseStart = clock;
                    phase = 11;
                    diagonalLineCount = 0;
                    bandLineCount = 0;
                    swayStart = clock;
                    lineEnd = 0;
                    crossX = 64;
                    crossMirrorX = 64;
                    crossY = 0;
                }
                break;

            case 11:
                // All four diagonal groups are done, so the same 166 ms slot now times the
                // horizontal bands; after the sixth the sequence jumps to the title slide-in.
                if(diagonalLineCount == 4) {
                    if(bandLineCount == 6) {
                        phaseStart = clock;
                        phase = 13;
                        break;
                    }

                    // On rollover lineEnd drops back to 0 and the count grows, so drawSwayLines
                    // draws the finished band at full width and starts the next one from the left
                    // edge.
                    if((t = clock - swayStart) > 166L) {
                        swayStart = clock;
                        v = 0;
                        bandLineCount++;
                    } else {
                        v = Interpolator.interpolate(0, SCREEN_WIDTH, t, 166L);
                    }
                    lineEnd = v;
                    break;
                }

                // Each diagonal grows from the top: crossY goes from 0 to 128 while crossX travels
                // from lineTopX to lineBottomX, so the line slants as it lengthens. On rollover
                // crossY returns to 0 and the count grows, after which the finished group is drawn
                // end to end.
                if((t = clock - swayStart) > 166L) {
                    swayStart = clock;
                    v = 0;
                    diagonalLineCount++;
                } else {
                    crossX = Interpolator.interpolate(lineTopX, lineBottomX, t, 166L);
                    crossMirrorX = SCREEN_WIDTH - crossX;
                    v = Interpolator.interpolate(0, SCREEN_WIDTH, t, 166L);
                }
                crossY = v;
                break;

            case 12:
                t = clock - stepStart;
                if(stepCount == 10) {
                    phaseStart = clock;
                    phase = 13;
                } else if(t > 200L) {
                    stepStart = clock;
                    stepCount++;
                }
                break;

            case 13:
                if((t = clock - phaseStart) > 1000L) {
                    phaseStart = clock;
                    phase = 14;
                } else {
                    // Title slides from x -128 (fully off the left) to centred; titleY is
                    // recomputed each step but stays on the centred row.
                    titleX = Interpolator.interpolate(-SCREEN_WIDTH, (SCREEN_WIDTH - GameMIDlet.titleImage.getWidth()) >> 1, t, 1000L);
                    titleY = (SCREEN_HEIGHT - GameMIDlet.titleImage.getHeight()) >> 1;
                }
                break;

            case 14:
                if((t = clock - phaseStart) > 1000L) {
                    phaseStart = clock;
                    phase = 15;
                } else {
                    // The subtitle moves the opposite way, from x 128 (off the right edge) to
                    // centred.
                    subtitleX = Interpolator.interpolate(SCREEN_WIDTH, (SCREEN_WIDTH - GameMIDlet.subtitleImage.getWidth()) >> 1, t, 1000L);
                }
                break;

            case 15:
                if((t = clock - phaseStart) > 500L) {
                    phaseStart = clock;
                    phase = 16;
                } else {
                    // The stripe rises from y 128 to 114 over 500 ms, and the selector and footer
                    // keep their pads relative to it.
                    baseY = Interpolator.interpolate(SCREEN_HEIGHT, MENU_STRIPE_TOP, t, 500L);
                    selectorY = baseY + selectorPad;
                    footerY = baseY + footerPad;
                }
                break;

            case 16:
                // The flag lives on GameMIDlet, so later visits to screen 2 go through
                // showFinalLayout instead of replaying the animation.
                GameMIDlet.menuIntroShown = true;
                break;
        }
    }

    /**
     * Jumps straight to the finished menu: counts at their maxima make drawSwayLines draw every
     * line in full, and images and stripe take their resting places. The selector pad gets an
     * extra pixel here: with an 8-pixel selector icon it is ((14 - 8) >> 1) + 1 = 4, so selectorY
     * is 118.
     */
    private final void showFinalLayout() {
        phase = 16;
        diagonalLineCount = 4;
        bandLineCount = 6;
        stepCount = 10;
        titleX = (SCREEN_WIDTH - GameMIDlet.titleImage.getWidth()) >> 1;
        titleY = (SCREEN_HEIGHT - GameMIDlet.titleImage.getHeight()) >> 1;
        subtitleX = (SCREEN_WIDTH - GameMIDlet.subtitleImage.getWidth()) >> 1;
        subtitleY = (SCREEN_HEIGHT - GameMIDlet.subtitleImage.getHeight()) >> 1;
        baseY = MENU_STRIPE_TOP;
        footerPad = (MENU_STRIPE_HEIGHT - GameMIDlet.icons.getHeight(0)) >> 1;
        selectorPad = ((MENU_STRIPE_HEIGHT - GameMIDlet.icons.getHeight(3)) >> 1) + 1;
        selectorY = baseY + selectorPad;
        footerY = baseY + footerPad;
    }

    /**
     * Either shows the settled menu or arms the animation at phase 10 with both images off-screen
     * and the icons at the stripe's top edge; the pads are stored so phase 15 can add them as the
     * stripe moves.
     */
    private final void startSlideIn() {
        if(GameMIDlet.menuIntroShown) {
            showFinalLayout();
        } else {
            phase = 10;
            titleX = -SCREEN_WIDTH;
            titleY = (SCREEN_HEIGHT - GameMIDlet.titleImage.getHeight()) >> 1;
            subtitleX = SCREEN_WIDTH;
            subtitleY = (SCREEN_HEIGHT - GameMIDlet.subtitleImage.getHeight()) >> 1;
            baseY = MENU_STRIPE_TOP;
            footerY = baseY;
            selectorY = baseY;
            footerPad = (MENU_STRIPE_HEIGHT - GameMIDlet.icons.getHeight(0)) >> 1;
            selectorPad = (MENU_STRIPE_HEIGHT - GameMIDlet.icons.getHeight(3)) >> 1;
        }
    }

    /**
     * Puts the stripe and its icons at rest and computes arrowY, which only this method sets;
     * drawMenuScreen calls it on each paint, so the stripe screens never animate.
     */
    private final void resetLayout() {
        baseY = MENU_STRIPE_TOP;
        footerPad = (MENU_STRIPE_HEIGHT - GameMIDlet.icons.getHeight(0)) >> 1;
        selectorPad = (MENU_STRIPE_HEIGHT - GameMIDlet.icons.getHeight(3)) >> 1;
        arrowPad = (MENU_STRIPE_HEIGHT - GameMIDlet.icons.getHeight(1)) >> 1;
        footerY = baseY + footerPad;
        arrowY = baseY + arrowPad;
        selectorY = baseY + selectorPad;
        phaseStart = clock;
    }

    /**
     * Each screen starts with empty item vectors and selection 0; callers that want another entry
     * highlighted set selectedIndex after setScreen returns, as back does.
     */
    private final void resetState() {
        actionPending = false;
        itemLabels = new Vector();
        itemValues = new Vector();
        selectedIndex = 0;
        itemCount = 0;
    }

    /**
     * Builds a screen: pending keys are cleared so a press that led here is not handled again,
     * items and panels are set up, and ready is raised last. Several cases run blocking network
     * dialogs that may call setScreen again from inside, so screenState can differ from the
     * argument by the time this returns.
     */
    public final void setScreen(final byte screen) {
        GameMIDlet.keys.clear();
        resetState();
        screenState = screen;

        switch(screenState) {
            case 1:
                initIntro();
                break;

            // Each index records the item's position as it is added, so the order here fixes what
            // activate does for each slot. rankingIndex and linkIndex are only assigned when their
            // item is present; otherwise they keep an earlier value.
            case 2:
                itemCount = 0;
                startSlideIn();
                addItem(GameMIDlet.texts[19]);
                startIndex = itemCount;
                itemCount++;

                addItem(GameMIDlet.texts[22]);
                settingsIndex = itemCount;
                itemCount++;

                if(NetworkTransfer.rankingEnabled) {
                	addItem(GameMIDlet.texts[23]);
                	rankingIndex = itemCount;
                	itemCount++;
                }

                if(NetworkTransfer.linkEnabled) {
                    addItem(GameMIDlet.texts[24]);
                    linkIndex = itemCount;
                    itemCount++;
                }

                addItem(GameMIDlet.texts[25]);
                helpIndex = itemCount;
                itemCount++;

                addItem(GameMIDlet.texts[28]);
                aboutIndex = itemCount;
                itemCount++;

                addItem(GameMIDlet.texts[1]);
                exitIndex = itemCount;
                itemCount++;

                break;

            case 3:
                // About panel: a fixed heading with the version, then texts[33], in the 120-wide
                // panel with 4-pixel side and 26-pixel top indents.
                setupTextPanel(new StringBuffer()
                        .append("HYPER BLOCKS \n V. ")
                        .append(GameMIDlet.version)
                        .append("\n\n")
                        .append(GameMIDlet.texts[33])
                        .toString(), PANEL_DEFAULT_WIDTH, 4, 26);
                backgroundDirty = true;
                break;

            case 4:
                addItem(GameMIDlet.texts[26]);
                addItem(GameMIDlet.texts[27]);
                // itemCount is set by hand after the addItem calls, so it must stay equal to the
                // number of items added; wrapping and drawing use it, not the vector size.
                itemCount = 2;
                break;

            case 6:
                addItem(GameMIDlet.texts[41]);
                addItem(GameMIDlet.texts[42]);
                itemCount = 2;
                break;

            case 8:
                addItem("ENGLISH");
                addItem("FRANÇAIS");
                addItem("DEUTSCH");
                addItem("ITALIANO");
                addItem("ESPAÑOL");

                // Screen 8 does not call resetLayout, so the footer icon's y is computed here:
                // centred in the stripe that starts at 114.
                footerY = ((MENU_STRIPE_HEIGHT - GameMIDlet.icons.getHeight(0)) >> 1) + MENU_STRIPE_TOP;
                itemCount = 5;
                break;

            case 9:
                addItem("ENGLISH");
                addItem("FRANÇAIS");
                addItem("DEUTSCH");
                addItem("ITALIANO");
                addItem("ESPAÑOL");
                itemCount = 5;
                break;

            case 10:
                try {
                    // openUrl returns to the main menu on its own failures; this catch covers
                    // anything that escapes it.
                    openUrl();
                } catch(Exception e) {
                    e.printStackTrace();
                    setScreen((byte) 2);
                }
                break;

            case 11:
                // The sound label pairs texts[29] with texts[30] or texts[31] according to the
                // current setting; activate rewrites this same label when the setting is toggled.
                if(Settings.getInstance().enabled)
                    addItem(GameMIDlet.texts[29] + " " + GameMIDlet.texts[30]);
                else
                    addItem(GameMIDlet.texts[29] + " " + GameMIDlet.texts[31]);
                addItem(GameMIDlet.texts[37]);
                itemCount = 2;
                break;

            case 13:
                setupTextPanel(GameMIDlet.texts[32], PANEL_DEFAULT_WIDTH, 4, 26);
                backgroundDirty = true;
                break;

            case 14:
                addItem(GameMIDlet.texts[10]);
                addItem(GameMIDlet.texts[9]);
                addItem(GameMIDlet.texts[14]);
                addItem(GameMIDlet.texts[4]);
                addItem(GameMIDlet.texts[3]);
                addItem(GameMIDlet.texts[12]);
                addItem(GameMIDlet.texts[13]);
                addItem(GameMIDlet.texts[2]);
                addItem(GameMIDlet.texts[5]);
                addItem(GameMIDlet.texts[8]);
                addItem(GameMIDlet.texts[6]);
                addItem(GameMIDlet.texts[7]);
                addItem(GameMIDlet.texts[11]);
                // Null text sets only the panel geometry for this screen, which draws labels and
                // pieces instead of wrapped text.
                setupTextPanel(null, PANEL_DEFAULT_WIDTH, 4, 26);
                backgroundDirty = true;
                itemCount = 13;
                break;

            case 15:
                addItem(GameMIDlet.texts[0]);
                addItem(GameMIDlet.texts[20]);
                itemCount = 2;
                break;

            case 16:
                frameIndex = 0;
                // The frame is centred once using the first frame's size; frameMillis spreads the
                // frames over 20 seconds, so 10 frames show 2000 ms each, matching update's
                // 20-second timeout.
                frameX = (SCREEN_WIDTH - GameMIDlet.splashFrames[0].getWidth()) >> 1;
                frameY = (SCREEN_HEIGHT - GameMIDlet.splashFrames[0].getHeight()) >> 1;
                phaseStart = System.currentTimeMillis();
                frameMillis = 20000 / GameMIDlet.splashFrames.length;
                // The scrolling text uses the frame's width, raised to at least 120, with 10-pixel
                // indents.
                setupTextPanel(new StringBuffer()
                        .append("HYPER BLOCKS \n V. ")
                        .append(GameMIDlet.version)
                        .append("\n\n")
                        .append(GameMIDlet.texts[33])
                        .toString(), GameMIDlet.splashFrames[0].getWidth(), 10, 10);
                break;

            case 17: {
                final byte[] opts = {0, 2};
                // runRequest registers a user only when no user code exists; if a dialog sends the
                // user back, screenState is already 2 and later steps are skipped. This case
                // always ends by calling setScreen again with 18 or 2.
                runRequest(GameMIDlet.userCode, GameMIDlet.netTexts, GameMIDlet.font, -15781286, opts, GameMIDlet.icons);
                if(screenState != 2) {
                    syncRequest(GameMIDlet.userCode, GameMIDlet.font, -15781286, opts, GameMIDlet.icons);
                }

                if(screenState != 2) {
                    // resetLayout sets arrowY before the ranking screen, whose right arrow reads
                    // it.
                    resetLayout();
                    setScreen((byte) 18);
                } else {
                    setScreen((byte) 2);
                }
                break;
            }

            case 18: {
                final byte[] opts = {0, 2};
                // Registration first if needed, then prepareRanking and a request of type 1 whose
                // rows fill the list.
                headerTitle = GameMIDlet.texts[41];
                footerY = ((MENU_STRIPE_HEIGHT - GameMIDlet.icons.getHeight(0)) >> 1) + MENU_STRIPE_TOP;
                runRequest(GameMIDlet.userCode, GameMIDlet.netTexts, GameMIDlet.font, -15781286, opts, GameMIDlet.icons);
                if(screenState != 2) {
                    GameMIDlet.prepareRanking();
                    requestType = 1;
                    fetchRankings(GameMIDlet.userCode, GameMIDlet.netTexts, GameMIDlet.font, -15781286, opts, GameMIDlet.icons);

                    if(rows != null) {
                        // The scroll range counts the extra gap-marker row added when unreadRows
                        // is 1, minus the rows that fit, and is clamped at zero when everything
                        // fits.
                        maxScroll = scrollStep * (rows.length + unreadRows - visibleRows);
                        if(maxScroll < 0) maxScroll = 0;
                        layoutList();
                    } else {
                        setScreen((byte) 2);
                    }
                }
                break;
            }

            case 19: {
                final byte[] opts = {0, 2};
                // Same flow as screen 18 with texts[42] as the header and request type 2.
                headerTitle = GameMIDlet.texts[42];
                footerY = ((MENU_STRIPE_HEIGHT - GameMIDlet.icons.getHeight(0)) >> 1) + MENU_STRIPE_TOP;
                runRequest(GameMIDlet.userCode, GameMIDlet.netTexts, GameMIDlet.font, -15781286, opts, GameMIDlet.icons);
                GameMIDlet.prepareRanking();
                if(screenState != 2) {
                    requestType = 2;
                    fetchRankings(GameMIDlet.userCode, GameMIDlet.netTexts, GameMIDlet.font, -15781286, opts, GameMIDlet.icons);
                    if(rows != null) {
                        maxScroll = scrollStep * (rows.length + unreadRows - visibleRows);
                        if(maxScroll < 0) maxScroll = 0;
                        layoutList();
                    } else {
                        setScreen((byte) 2);
                    }
                }
                break;
            }

            case 20:
                setupTextPanel(GameMIDlet.texts[21], PANEL_DEFAULT_WIDTH, 4, 26);
                backgroundDirty = true;
                break;
        }

        ready = true;
    }

    /**
     * Uses the label as its own value; setScreen ignores the returned index and tracks positions
     * with itemCount.
     */
    private final int addItem(final String label) {
        return addItem(label, label);
    }

    private final int addItem(final String label, final String value) {
        itemLabels.addElement(label);
        itemValues.addElement(value);
        return itemLabels.size() - 1;
    }

    /**
     * Text screens 3 and 13 scroll up one line, stopping at 0; the language list wraps from the
     * first entry to the last; the ranking lists move content down 10 pixels, never past scrollY
     * 0.
     */
    public final void moveUp() {
        switch(screenState) {
            case 3: case 13:
                if(--scrollOffset < 0)
                    scrollOffset = 0;
                break;

            case 8:
                selectedIndex--;
                if(selectedIndex < 0)
                    selectedIndex = itemCount > 0 ? itemCount - 1 : 0;
                break;

            case 14:
                break;

            case 18: case 19:
                if((scrollY += 10) > 0)
                    scrollY = 0;
                break;
        }
    }

    /**
     * Text scrolling stops once the last wrapped line is in view: with 10 lines and 6 visible the
     * offset is held at 10 + 1 - 6 = 5, and a text shorter than the panel stays at 0.
     */
    public final void moveDown() {
        switch(screenState) {
            case 3: case 13:
                scrollOffset++;
                if(scrollOffset + visibleLines > lineBreaks.length + 1) {
                    scrollOffset = lineBreaks.length + 1 - visibleLines;
                    if(scrollOffset < 0)
                        scrollOffset = 0;
                }
                break;

            case 8:
                if(itemCount > 0)
                    selectedIndex = (selectedIndex + 1) % itemCount;
                break;

            case 14:
                break;

            case 18: case 19:
                // The list may scroll until its last row sits under the header: with 5 rows of 30
                // pixels the lower bound is -(4 * 30) = -120.
                if((scrollY -= 10) < -((rowCount - 1) * rowHeight))
                    scrollY = -((rowCount - 1) * rowHeight);
                break;
        }
    }

    /**
     * Wraps to the last item below zero; with no items the selection stays 0.
     */
    public final void selectPrevious() {
        selectedIndex--;
        if(selectedIndex < 0)
            selectedIndex = itemCount > 0 ? itemCount - 1 : 0;
    }

    /**
     * Wraps forwards, so with 7 items index 6 goes to 0; with no items the modulo is skipped,
     * avoiding a division by zero.
     */
    public final void selectNext() {
        if(itemCount > 0)
            selectedIndex = (selectedIndex + 1) % itemCount;
    }

    /**
     * Handles the confirm key for the current screen, either switching screen or raising
     * actionPending for the host.
     */
    public final void activate() {
        byte[] options;
        switch(screenState) {
            // Confirming the title screen turns sound on, starts the menu music and arms the
            // restart timer before showing the main menu.
            case 0:
                Settings.getInstance().enabled = true;
                Settings.getInstance().play(GameMIDlet.menuMusic);
                idleArmed = true;
                setScreen((byte) 2);
                break;

            case 2:
                // A press during the slide-in only skips to the finished layout; items can be
                // chosen only once phase is 16.
                if(phase != 16) {
                    showFinalLayout();
                    phase = 16;
                } else if(selectedIndex == startIndex) {
                    if(phase == 16) {
                        // With a save present the continue-or-restart choice (screen 15) is shown;
                        // otherwise a fresh game is set up (level 0, score 0, round 1) and
                        // actionCode 0 asks the host to start it.
                        GameMIDlet.checkSavedGame();
                        if(GameMIDlet.hasSavedGame) {
                            setScreen((byte) 15);
                            resetLayout();
                        } else {
                            GameMIDlet.gameState = 3;
                            GameMIDlet.levelNumber = 0;
                            GameMIDlet.score = 0L;
                            GameMIDlet.roundNumber = 1;
                            actionPending = true;
                            actionCode = 0;
                        }
                    }
                } else if(selectedIndex == settingsIndex) {
                    screenState = 11;
                    setScreen((byte) 11);
                    resetLayout();
                } else if(selectedIndex == rankingIndex) {
                    setScreen((byte) 6);
                    resetLayout();
                } else if(selectedIndex == linkIndex) {
                    // The link entry asks for confirmation; result 1 goes to screen 10, which
                    // calls openUrl, and any other result rebuilds the main menu.
                    options = new byte[]{0, 2};
                    GameMIDlet.getCanvas().releaseKey((byte) 4);
                    GameMIDlet.getCanvas().releaseKey((byte) 5);

                    if(Dialog.show(GameMIDlet.texts[43], GameMIDlet.font, -15781286, 1, (byte) 3,
                            GameMIDlet.icons, options, null, GameMIDlet.getCanvas()) == 1)
                        setScreen((byte) 10);
                    else
                        setScreen((byte) 2);
                } else if(selectedIndex == helpIndex) {
                    screenState = 4;
                    setScreen((byte) 4);
                    resetLayout();
                } else if(selectedIndex == aboutIndex) {
                    setScreen((byte) 3);
                } else {
                    // exitIndex and any other unmatched index signal actionCode 1.
                    actionPending = true;
                    actionCode = 1;
                }
                break;

            // Help submenu: the first entry opens text screen 13, the second the piece gallery of
            // screen 14.
            case 4: {
                switch(selectedIndex) {
                    case 0:
                        setScreen((byte) 13);
                        break;
                    case 1:
                        setScreen((byte) 14);
                        break;
                }
                break;
            }

            // Entry 0 opens the list of screen 18, entry 1 that of screen 19.
            case 6:
                if(selectedIndex == 0) setScreen((byte) 18);
                else if(selectedIndex == 1) setScreen((byte) 19);
                break;

            // The chosen index picks both string tables, so the language order in the item list
            // must match textFiles and netTextFiles; the choice is saved before the title screen
            // opens.
            case 8:
                GameMIDlet.language = (byte) selectedIndex;
                GameMIDlet.texts = GameMIDlet.loadStrings(GameMIDlet.textFiles[selectedIndex]);
                GameMIDlet.netTexts = GameMIDlet.loadStrings(GameMIDlet.netTextFiles[selectedIndex]);
                GameMIDlet.saveSettings();
                setScreen((byte) 0);
                break;

            case 9:
                // Same as screen 8 but reached from settings, so it returns to the settings menu.
                GameMIDlet.language = (byte) selectedIndex;
                GameMIDlet.texts = GameMIDlet.loadStrings(GameMIDlet.textFiles[selectedIndex]);
                GameMIDlet.netTexts = GameMIDlet.loadStrings(GameMIDlet.netTextFiles[selectedIndex]);
                GameMIDlet.saveSettings();
                setScreen((byte) 11);
                selectedIndex = 0;
                break;

            case 11: {
                switch(selectedIndex) {
                    case 0:
                        // The label is rewritten in place rather than rebuilding the screen, which
                        // keeps the selection on item 0. idleArmed restarts the 3-second idle
                        // timer in updateMusic.
                        Settings.getInstance().enabled = !Settings.getInstance().enabled;
                        if(Settings.getInstance().enabled) {
                            itemLabels.setElementAt(GameMIDlet.texts[29] + " " + GameMIDlet.texts[30], 0);
                            Settings.getInstance().play(GameMIDlet.menuMusic);
                            idleArmed = true;
                        } else {
                            // Turning sound off stops the music; updateMusic returns early while
                            // disabled, so it will not restart it.
                            Settings.getInstance().stop(GameMIDlet.menuMusic);
                            itemLabels.setElementAt(GameMIDlet.texts[29] + " " + GameMIDlet.texts[31], 0);
                        }
                        break;
                    case 1:
                        setScreen((byte) 9);
                        resetLayout();
                        break;
                }
                break;
            }

            case 12:
                actionPending = true;
                actionCode = 1;
                break;

            // Continue (entry 0) raises actionCode 0 at once; the other entry asks to confirm a
            // new game on screen 20.
            case 15:
                switch(selectedIndex) {
                    case 0:
                        actionPending = true;
                        actionCode = 0;
                        break;
                    case 1:
                        setScreen((byte) 20);
                        break;
                }
                break;

            // Skipping the splash does the same as its 20-second timeout in update: load slot 0,
            // advance the round and start the game.
            case 16:
                actionPending = true;
                actionCode = 0;
                GameMIDlet.loadGame(0);
                GameMIDlet.roundNumber++;
                GameMIDlet.startGame();
                break;

            case 18: case 19: {
                setScreen((byte) 2);
                break;
            }

            case 20:
                // Starting over deletes the named store and resets progress before asking the host
                // to start.
                GameMIDlet.deleteStore("savedhyperblocks");
                GameMIDlet.resetProgress();
                actionPending = true;
                actionCode = 0;
                break;
        }
    }

    /**
     * Leaves the current screen for its parent. Returns to the main menu call showFinalLayout so
     * the entry animation is not replayed, and selectedIndex is set after setScreen because
     * setScreen resets it to 0.
     */
    public final void back() {
        switch(screenState) {
            case 0:
                // Declining on the title screen turns sound off and goes straight to the settled
                // main menu with the start entry highlighted.
                Settings.getInstance().enabled = false;
                setScreen((byte) 2);
                showFinalLayout();
                selectedIndex = startIndex;
                break;

            // Back from the about text highlights the about entry again.
            case 3:
                setScreen((byte) 2);
                selectedIndex = aboutIndex;
                break;

            case 4: {
                screenState = 2;
                setScreen((byte) 2);
                showFinalLayout();
                phase = 16;
                selectedIndex = helpIndex;
                break;
            }

            case 5:
                setScreen((byte) 11);
                break;

            case 6:
                setScreen((byte) 2);
                break;

            case 9:
                setScreen((byte) 11);
                break;

            case 11: {
                screenState = 2;
                setScreen((byte) 2);
                showFinalLayout();
                phase = 16;
                selectedIndex = settingsIndex;
                break;
            }

            case 12: {
                screenState = 2;
                setScreen((byte) 2);
                showFinalLayout();
                phase = 16;
                selectedIndex = exitIndex;
                break;
            }

            // Back from screens 13 and 14 returns to the help submenu with the matching entry
            // highlighted.
            case 13: {
                setScreen((byte) 4);
                selectedIndex = 0;
                break;
            }

            case 14: {
                setScreen((byte) 4);
                selectedIndex = 1;
                break;
            }

            case 15: {
                screenState = 2;
                setScreen((byte) 2);
                showFinalLayout();
                phase = 16;
                selectedIndex = startIndex;
                break;
            }

            case 18: case 19: {
                setScreen((byte) 2);
                break;
            }

            case 20: {
                setScreen((byte) 2);
                showFinalLayout();
                break;
            }
        }
    }

    /**
     * Footer icon 0 sits 3 pixels from the left edge at footerY; the full-screen clip undoes any
     * smaller clip left by earlier drawing.
     */
    private void drawFooter(final Graphics g) {
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        GameMIDlet.icons.draw(g, (byte) 0, 3, footerY, SCREEN_WIDTH, SCREEN_HEIGHT, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Icons 6 and 5 sit side by side meeting at x 64, vertically centred in the stripe that starts
     * at baseY.
     */
    private void drawNavIcons(final Graphics g) {
        final int x = 64 - GameMIDlet.icons.getWidth(5);
        final int y = baseY + ((MENU_STRIPE_HEIGHT - GameMIDlet.icons.getHeight(5)) >> 1);
        GameScreen.resetClip(g);
        GameMIDlet.icons.draw(g, (byte) 6, x, y, SCREEN_WIDTH, SCREEN_HEIGHT, Graphics.TOP | Graphics.LEFT);
        GameMIDlet.icons.draw(g, (byte) 5, 64, y, SCREEN_WIDTH, SCREEN_HEIGHT, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Brackets the selected label with icons 3 and 4, each 3 pixels from the text: a 40-pixel
     * label starts at (128 - 40) >> 1 = 44, so the left icon ends at x 41 and the right icon
     * starts at 87.
     */
    private void drawSelector(final Graphics g) {
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        final String item = itemLabels.elementAt(selectedIndex).toString();
        final int width = GameMIDlet.font.stringWidth(item.toCharArray());
        final int leftX = (SCREEN_WIDTH - width) >> 1;
        final int x = leftX - 3 - GameMIDlet.icons.getWidth(3);
        final int rightX = leftX + width + 3;
        GameMIDlet.icons.draw(g, (byte) 3, x, selectorY, SCREEN_WIDTH, SCREEN_HEIGHT, Graphics.TOP | Graphics.LEFT);
        GameMIDlet.icons.draw(g, (byte) 4, rightX, selectorY, SCREEN_WIDTH, SCREEN_HEIGHT, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Paints a white stripe with a black interior one pixel in from top and bottom, leaving white
     * lines at both edges, then centres the selected label in it.
     */
    private void drawSelectedItem(final Graphics g) {
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.setColor(0xffffff);
        g.fillRect(0, baseY, SCREEN_WIDTH, MENU_STRIPE_HEIGHT);
        g.setColor(0);
        g.fillRect(0, baseY + 1, SCREEN_WIDTH, MENU_STRIPE_HEIGHT - 2);
        GameMIDlet.font.drawAligned(g, itemLabels.elementAt(selectedIndex).toString(), 0, baseY, SCREEN_WIDTH, MENU_STRIPE_HEIGHT, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Full-screen list used for the language choice: a header band at y 16 shows the word for the
     * highlighted entry, and every item is listed with the selected one on a highlighted bar.
     */
    private void drawMenuList(final Graphics g) {
        drawBackground(g);
        final byte height = GameMIDlet.font.height;

        g.setColor(0xffffff);
        g.fillRect(0, 16, SCREEN_WIDTH, height + 4);

        g.setColor(-15781286);
        g.fillRect(0, 17, SCREEN_WIDTH, height + 2);

        GameMIDlet.font.drawAligned(g, titles[selectedIndex], 0, 16, SCREEN_WIDTH, height + 2, Graphics.HCENTER | Graphics.VCENTER);

        // Centres the block vertically: 5 items of height 8 with 6-pixel gaps take 40 + 24 = 64
        // pixels, so the first row starts at (128 - 64) >> 1 = 32.
        int y = (SCREEN_HEIGHT - ((height * itemCount) + MENU_ITEM_GAP * (itemCount - 1))) >> 1;
        for(int i = 0; i < itemCount; i++) {
            g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            GameMIDlet.font.stringWidth(itemLabels.elementAt(i).toString().toCharArray());

            // The highlight is a coloured bar 4 pixels taller than the text, with a white bar
            // inset by one pixel on top of it.
            if(i == selectedIndex) {
                g.setColor(-15781286);
                g.fillRect(0, y - 2, SCREEN_WIDTH, height + 4);
                g.setColor(0xffffff);
                g.fillRect(0, y - 1, SCREEN_WIDTH, height + 2);
            }

            GameMIDlet.font.drawAligned(g, itemLabels.elementAt(i).toString(), 0, y - 2, SCREEN_WIDTH, height + 2, Graphics.HCENTER | Graphics.VCENTER);
            y += height + MENU_ITEM_GAP;
        }

        // The bottom stripe is drawn here without drawSelectedItem, so it holds only the footer
        // icon.
        g.setColor(0xffffff);
        g.fillRect(0, MENU_STRIPE_TOP, SCREEN_WIDTH, MENU_STRIPE_HEIGHT);
        g.setColor(0);
        g.fillRect(0, MENU_STRIPE_TOP + 1, SCREEN_WIDTH, MENU_STRIPE_HEIGHT - 2);
        drawFooter(g);
    }

    private static void drawBackground(final Graphics g) {
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.drawImage(GameMIDlet.menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Title screen: texts[18] centred, with the two strings that the settings screen uses for the
     * sound state in the bottom corners; activate turns sound on and back turns it off.
     */
    private static void drawTitleScreen(final Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        GameMIDlet.font.drawAligned(g, GameMIDlet.texts[18], 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, Graphics.HCENTER | Graphics.VCENTER);

        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        GameMIDlet.font.drawString(g, GameMIDlet.texts[30], 3, 114, Graphics.TOP | Graphics.LEFT);

        // Right-aligns the second label 3 pixels from the right edge by subtracting its measured
        // width.
        final int x = SCREEN_WIDTH - (GameMIDlet.font.stringWidth(GameMIDlet.texts[31].toCharArray())) - 3;
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        GameMIDlet.font.drawString(g, GameMIDlet.texts[31], x, 114, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Besides drawing, this leaves lineTopX and lineBottomX at the endpoints of line number
     * diagonalLineCount (or of the last line once all 4 are done). updateMenuAnimation interpolates
     * crossX between them, so a paint must run before each update for the moving end to follow the
     * right line.
     */
    private void drawSwayLines(final Graphics g) {
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.setColor(9028836);

        // Group 0 is a single vertical line at x 64; groups 1 to 3 are crossing pairs whose ends
        // sit 24, 54 and 113 pixels either side of the centre. A group below the count is drawn in
        // full, the group equal to it is drawn to the moving end, and later groups are skipped.
        for(int i = 0; i < 4; i++) {
            switch(i) {
                case 0:
                    lineTopX = 64;
                    lineBottomX = 64;
                    if(i < diagonalLineCount)
                        g.drawLine(lineTopX, 0, lineBottomX, SCREEN_HEIGHT);
                    else
                        g.drawLine(lineTopX, 0, crossX, crossY);
                    break;

                case 1:
                    if(i < diagonalLineCount) {
                        lineTopX = 64 - 24;
                        lineBottomX = 64 + 24;
                        g.drawLine(lineTopX, 0, lineBottomX, SCREEN_HEIGHT);
                        g.drawLine(lineBottomX, 0, lineTopX, SCREEN_HEIGHT);
                    } else if(i == diagonalLineCount) {
                        lineTopX = 64 - 24;
                        lineBottomX = 64 + 24;
                        g.drawLine(lineTopX, 0, crossX, crossY);
                        g.drawLine(lineBottomX, 0, crossMirrorX, crossY);
                    }
                    break;

                case 2:
                    if(i < diagonalLineCount) {
                        lineTopX = 64 - 54;
                        lineBottomX = 64 + 54;
                        g.drawLine(lineTopX, 0, lineBottomX, SCREEN_HEIGHT);
                        g.drawLine(lineBottomX, 0, lineTopX, SCREEN_HEIGHT);
                    } else if(i == diagonalLineCount) {
                        lineTopX = 64 - 54;
                        lineBottomX = 64 + 54;
                        g.drawLine(lineTopX, 0, crossX, crossY);
                        g.drawLine(lineBottomX, 0, crossMirrorX, crossY);
                    }
                    break;

                case 3:
                    if(i < diagonalLineCount) {
                        // An offset of 113 puts the ends at x -49 and 177, so only the middle of
                        // these lines falls on the 128-pixel screen.
                        lineTopX = 64 - 113;
                        lineBottomX = 64 + 113;
                        g.drawLine(lineTopX, 0, lineBottomX, SCREEN_HEIGHT);
                        g.drawLine(lineBottomX, 0, lineTopX, SCREEN_HEIGHT);
                    } else if(i == diagonalLineCount) {
                        lineTopX = 64 - 113;
                        lineBottomX = 64 + 113;
                        g.drawLine(lineTopX, 0, crossX, crossY);
                        g.drawLine(lineBottomX, 0, crossMirrorX, crossY);
                    }
                    break;
            }
        }

        // Bands are the centre line plus horizontal pairs mirrored about y 64 at distances 18, 25,
        // 34, 47 and 68; the current band grows from x 0 to lineEnd.
        for(int i = 0; i < 6; i++) {
            switch(i) {
                case 0:
                    if(i < bandLineCount) {
                        g.drawLine(0, 64, SCREEN_WIDTH, 64);
                    } else if(i == bandLineCount) {
                        g.drawLine(0, 64, lineEnd, 64);
                    }
                    break;

                case 1:
                    if(i < bandLineCount) {
                        g.drawLine(0, 64 - 18, SCREEN_WIDTH, 64 - 18);
                        g.drawLine(0, 64 + 18, SCREEN_WIDTH, 64 + 18);
                    } else if(i == bandLineCount) {
                        g.drawLine(0, 64 - 18, lineEnd, 64 - 18);
                        g.drawLine(0, 64 + 18, lineEnd, 64 + 18);
                    }
                    break;

                case 2:
                    if(i < bandLineCount) {
                        g.drawLine(0, 64 - 25, SCREEN_WIDTH, 64 - 25);
                        g.drawLine(0, 64 + 25, SCREEN_WIDTH, 64 + 25);
                    } else if(i == bandLineCount) {
                        g.drawLine(0, 64 - 25, lineEnd, 64 - 25);
                        g.drawLine(0, 64 + 25, lineEnd, 64 + 25);
                    }
                    break;

                case 3:
                    if(i < bandLineCount) {
                        g.drawLine(0, 64 - 34, SCREEN_WIDTH, 64 - 34);
                        g.drawLine(0, 64 + 34, SCREEN_WIDTH, 64 + 34);
                    } else if(i == bandLineCount) {
                        g.drawLine(0, 64 - 34, lineEnd, 64 - 34);
                        g.drawLine(0, 64 + 34, lineEnd, 64 + 34);
                    }
                    break;

                case 4:
                    if(i < bandLineCount) {
                        g.drawLine(0, 64 - 47, SCREEN_WIDTH, 64 - 47);
                        g.drawLine(0, 64 + 47, SCREEN_WIDTH, 64 + 47);
                    } else if(i == bandLineCount) {
                        g.drawLine(0, 64 - 47, lineEnd, 64 - 47);
                        g.drawLine(0, 64 + 47, lineEnd, 64 + 47);
                    }
                    break;

                case 5:
                    if(i < bandLineCount) {
                        g.drawLine(0, 64 - 68, SCREEN_WIDTH, 64 - 68);
                        g.drawLine(0, 64 + 68, SCREEN_WIDTH, 64 + 68);
                    } else if(i == bandLineCount) {
                        g.drawLine(0, 64 - 68, lineEnd, 64 - 68);
                        g.drawLine(0, 64 + 68, lineEnd, 64 + 68);
                    }
                    break;
            }
        }
    }

    private final void drawTitleImage(final Graphics g) {
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.drawImage(GameMIDlet.titleImage, titleX, titleY, Graphics.TOP | Graphics.LEFT);
    }

    private final void drawSubtitleImage(final Graphics g) {
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.drawImage(GameMIDlet.subtitleImage, subtitleX, subtitleY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * resetLayout runs on each paint, pinning the stripe at 114 and setting arrowY before the
     * right arrow is drawn.
     */
    private final void drawMenuScreen(final Graphics g) {
        resetLayout();
        drawSelectedItem(g);
        drawSelector(g);
        drawFooter(g);
        drawRightArrow(g);
    }

    /**
     * Fills the screen, draws the backdrop raised by panelOffsetY, then the rounded band and the
     * logo on top of it.
     */
    private final void drawIntro(final Graphics g) {
        g.setColor(-6697984);
        g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.drawImage(GameMIDlet.introBackground, 12, -panelOffsetY, Graphics.TOP | Graphics.LEFT);
        g.setColor(0);

        int x;
        int w;
        // While the logo is still partly off the left edge, the band hugs it with a 7-pixel margin
        // each side. Once on screen the left edge is pinned at -13 so its rounded corners stay
        // hidden; with introX 34, a 60-pixel logo and no growth the width is 34 + 60 + 7 + 0 + 13
        // = 114, ending at x 101.
        if(introX >= 0) {
            x = -13;
            w = introX + introImageW + 7 + panelGrow + 13;
        } else {
            x = introX - 7;
            w = introImageW + 14 + panelGrow;
        }

        // The band grows by panelOffsetY at both top and bottom; 13 is the corner arc width and
        // height.
        g.fillRoundRect(x, LOGO_TOP - panelOffsetY, w, LOGO_HEIGHT + (panelOffsetY << 1), 13, 13);
        g.drawImage(GameMIDlet.introLogo, introX, introY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Paints the main menu by animation phase; each phase draws what earlier phases finished plus
     * the element now moving. Screen 17 also paints through here.
     */
    private final void drawCurrentState(final Graphics g) {
        GameScreen.resetClip(g);
        switch(phase) {
            case 10:
                drawBackground(g);
                break;

            case 11: case 12:
                drawBackground(g);
                drawSwayLines(g);
                break;

            case 13:
                drawBackground(g);
                drawSwayLines(g);
                drawTitleImage(g);
                break;

            case 14:
                drawBackground(g);
                drawSwayLines(g);
                drawTitleImage(g);
                drawSubtitleImage(g);
                break;

            case 15:
                drawBackground(g);
                drawSwayLines(g);
                drawTitleImage(g);
                drawSubtitleImage(g);
                drawSelectedItem(g);
                drawSelector(g);
                drawFooter(g);
                break;

            case 16:
                drawBackground(g);
                drawSwayLines(g);
                drawTitleImage(g);
                drawSubtitleImage(g);
                drawSelectedItem(g);
                drawSelector(g);
                drawFooter(g);
                midlet.pauseApp();
                break;
        }
    }

    /**
     * Piece gallery panel: the piece for selectedIndex is drawn at the panel centre with its name
     * below, so the item order built for screen 14 must match the piece indices.
     */
    private final void drawTextPanel(final Graphics g) {
        GameScreen.resetClip(g);
        final int cx = panelX + ((panelWidth - 2) >> 1);
        final int cy = panelY + ((panelHeight - 3) >> 1);

        if(backgroundDirty) {
            GameScreen.drawCheckerboard(g, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            backgroundDirty = false;
        }

        drawPanelFrame(g, panelX, panelY, panelWidth, panelHeight, textIndentY - 6);
        // The piece's animation is driven by wall-clock time, not by clock.
        GameMIDlet.pieces.draw(g, selectedIndex, System.currentTimeMillis(), cx, cy, (byte) 0, true);
        GameScreen.resetClip(g);

        GameMIDlet.font.drawString(g, itemLabels.elementAt(selectedIndex).toString(), panelX + (panelWidth >> 1), cy + GameMIDlet.pieces.getHeight(selectedIndex) + 5, Graphics.HCENTER | Graphics.VCENTER);

        final int buttonColumnMargin = 4;
        final int buttonRowMargin = 12;
        final int rightX = panelX + panelWidth - GameMIDlet.icons.getWidth(1) - buttonColumnMargin;
        // SCREEN_HEIGHT - panelY is the panel's bottom edge because the panel is centred
        // vertically: with panelY 4 and height 120 it is 124, and the icon's centre sits 12 pixels
        // above it.
        final int rightY = SCREEN_HEIGHT - panelY - buttonRowMargin - (GameMIDlet.icons.getHeight(1) >> 1);
        GameMIDlet.icons.draw(g, (byte) 1, rightX, rightY, SCREEN_WIDTH, SCREEN_HEIGHT, Graphics.TOP | Graphics.LEFT);

        final int leftButtonInset = 45;
        final int bottomX = panelX + leftButtonInset - (GameMIDlet.icons.getWidth(3) >> 1);
        // The two bottom icons mirror each other: each is centred on a point 45 pixels inside its
        // side of the panel.
        final int centerButtonX = SCREEN_WIDTH - panelX - leftButtonInset - (GameMIDlet.icons.getWidth(4) >> 1);
        final int bottomY = SCREEN_HEIGHT - panelY - buttonRowMargin - (GameMIDlet.icons.getHeight(3) >> 1);
        GameMIDlet.icons.draw(g, (byte) 3, bottomX, bottomY, GameMIDlet.icons.getWidth(3), GameMIDlet.icons.getHeight(3), Graphics.TOP | Graphics.LEFT);
        GameMIDlet.icons.draw(g, (byte) 4, centerButtonX, bottomY, GameMIDlet.icons.getWidth(4), GameMIDlet.icons.getHeight(4), Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Scrollable text panel: frame, wrapped text from scrollOffset, a right arrow at the bottom
     * right, and up and down icons centred at top and bottom.
     */
    private final void drawInfoPanel(final Graphics g) {
        if(backgroundDirty) {
            GameScreen.drawCheckerboard(g, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            backgroundDirty = false;
        }

        drawPanelFrame(g, panelX, panelY, panelWidth, panelHeight, textIndentY - 6);
        drawTextBody(g, panelX + textIndentX, panelY + textIndentY, panelWidth - (textIndentX << 1));

        final int buttonColumnMargin = 4;
        final int buttonRowMargin = 12;
        final int centerButtonInset = 12;
        final int rightX = panelX + panelWidth - GameMIDlet.icons.getWidth(1) - buttonColumnMargin;
        final int bottomRightY = SCREEN_HEIGHT - panelY - buttonRowMargin - (GameMIDlet.icons.getHeight(1) >> 1);
        GameMIDlet.icons.draw(g, (byte) 1, rightX, bottomRightY, SCREEN_WIDTH, SCREEN_HEIGHT, Graphics.TOP | Graphics.LEFT);

        final int centerX = panelX + (panelWidth >> 1) - (GameMIDlet.icons.getWidth(5) >> 1);
        final int topY = panelY + centerButtonInset - (GameMIDlet.icons.getHeight(6) >> 1);
        final int bottomY = SCREEN_HEIGHT - panelY - buttonRowMargin - (GameMIDlet.icons.getHeight(5) >> 1);
        GameScreen.resetClip(g);
        GameMIDlet.icons.draw(g, (byte) 6, centerX, topY, SCREEN_WIDTH, SCREEN_HEIGHT, Graphics.TOP | Graphics.LEFT);
        GameMIDlet.icons.draw(g, (byte) 5, centerX, bottomY, SCREEN_WIDTH, SCREEN_HEIGHT, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Confirmation panel: text with icon 0 in the bottom-left and icon 1 in the bottom-right
     * corner, both inset 4 pixels.
     */
    private final void drawButtonsPanel(final Graphics g) {
        if(backgroundDirty) {
            GameScreen.drawCheckerboard(g, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            backgroundDirty = false;
        }

        drawPanelFrame(g, panelX, panelY, panelWidth, panelHeight, textIndentY - 6);
        drawTextBody(g, panelX + textIndentX, panelY + textIndentY, panelWidth - (textIndentX << 1));
        final int buttonInset = 4;
        GameMIDlet.icons.draw(g, (byte) 0, panelX + buttonInset, panelY + (panelHeight - buttonInset - GameMIDlet.icons.getHeight(0)), SCREEN_WIDTH, SCREEN_HEIGHT, Graphics.TOP | Graphics.LEFT);
        GameMIDlet.icons.draw(g, (byte) 1, panelX + panelWidth - (buttonInset + GameMIDlet.icons.getWidth(1)), panelY + (panelHeight - buttonInset - GameMIDlet.icons.getHeight(1)), SCREEN_WIDTH, SCREEN_HEIGHT, Graphics.TOP | Graphics.LEFT);
    }

    private final void drawTextBody(final Graphics g, final int x, final int y, final int width) {
        if(lineBreaks.length > visibleLines) {}
        // Draws visibleLines wrapped lines starting at scrollOffset, centred in the given width,
        // then resets the clip for the next drawing.
        GameMIDlet.font.drawLines(g, bodyText.toCharArray(), lineBreaks, x, y, width, Graphics.TOP | Graphics.HCENTER, scrollOffset, visibleLines);
        GameScreen.resetClip(g);
    }

    /**
     * Splash: black screen, the current frame, the text that update scrolls, and a blinking hint.
     */
    private final void drawSplash(final Graphics g) {
        GameScreen.resetClip(g);
        GameScreen.fillRect(g, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, -16777216);
        g.drawImage(GameMIDlet.splashFrames[frameIndex], frameX, frameY, Graphics.TOP | Graphics.LEFT);
        drawTextBody(g, panelX + textIndentX, panelY + textIndentY, panelWidth - (textIndentX << 1));

        // the hint blinks: shown in one of every four 100 ms slots
        switch((int) (System.currentTimeMillis() / 100L) % 4) {
            case 0:
                // The hint starts 120 pixels below the frame's top and is centred in the space
                // left down to the screen's bottom.
                final int top = frameY + 120;
                GameMIDlet.font.drawAligned(g, GameMIDlet.texts[36], 0, top, SCREEN_WIDTH, SCREEN_HEIGHT - top, Graphics.HCENTER | Graphics.VCENTER);
                break;
        }
    }

    /**
     * Dispatches drawing by screenState; nothing is drawn before the first setScreen, and screen 5
     * and screens without a case draw nothing.
     */
    public final void paint(final Graphics g) {
        if(!ready)
            return;
        switch(screenState) {
            case 0:
                drawTitleScreen(g);
                break;

            case 1:
                drawIntro(g);
                break;

            case 2: case 17:
                drawCurrentState(g);
                break;

            case 3: case 13:
                drawInfoPanel(g);
                break;

            case 4:
                drawBackground(g);
                drawSwayLines(g);
                drawTitleImage(g);
                drawSubtitleImage(g);
                drawMenuScreen(g);
                break;

            case 5:
                break;

            case 6: case 9: case 11: case 15:
                drawMenuScreen(g);
                break;

            case 8:
                drawMenuList(g);
                break;

            case 14:
                drawTextPanel(g);
                break;

            case 16:
                drawSplash(g);
                break;

            case 18: case 19:
                drawHighScores(g);
                break;

            case 20:
                drawButtonsPanel(g);
                break;
        }
    }

    // Restarts the menu music once it has been stopped for more than 3 seconds.
    private final void updateMusic() {
        if(!Settings.getInstance().enabled || Settings.getInstance().isPlaying())
            return;
        // The first check that finds the music stopped only stamps the time, so the three seconds
        // count from then: if it is first seen stopped at clock 10000, it replays once clock
        // passes 13000.
        if(idleArmed) {
            idleStart = clock;
            idleArmed = false;
            return;
        }

        if(clock - idleStart > 3000L) {
            Settings.getInstance().play(GameMIDlet.menuMusic);
            idleArmed = true;
        }
    }

    public final void update(final long delta) {
        // The clock advances on every call, even on screens that do not animate, so phase timings
        // stay on one time base.
        clock += delta;
        long t;
        switch(screenState) {
            case 0:
            case 8:
                break;

            case 1: updateIntro(); break;
            case 2: updateMusic(); updateMenuAnimation(); break;

            case 16:
                // The splash times itself with wall-clock milliseconds stored when the screen was
                // built, ignoring the delta; after 20 seconds it starts the game as activate does.
                if((t = System.currentTimeMillis() - phaseStart) > 20000L) {
                    actionPending = true;
                    actionCode = 0;
                    GameMIDlet.loadGame(0);
                    GameMIDlet.roundNumber++;
                    GameMIDlet.startGame();
                    break;
                }

                // The text scrolls from the top to its last page over the 20 seconds: with 16
                // lines and 6 visible it ends at offset 11. The frame index is elapsed time over
                // frameMillis, clamped to the last frame.
                scrollOffset = Interpolator.interpolate(0, lineBreaks.length + 1 - visibleLines, t, 20000L);
                frameIndex = (byte) (t / frameMillis);
                if(frameIndex >= GameMIDlet.splashFrames.length)
                    frameIndex = (byte) (GameMIDlet.splashFrames.length - 1);
                break;

            default: updateMusic(); break;
        }
    }

    /**
     * Draws nested rectangles: black, white and black one-pixel borders, a filled body, and an
     * inner band inset by spacing at top and bottom with white lines on its edges. Text panels
     * pass indentY - 6, so an indent of 26 gives spacing 20.
     */
    private static void drawPanelFrame(final Graphics g, final int x, final int y, final int width, final int height, final int spacing) {
        g.setColor(0);
        g.fillRect(x, y, width, height);
        g.setColor(0xffffff);
        g.fillRect(x + 1, y + 1, width - 2, height - 2);
        g.setColor(0);
        g.fillRect(x + 2, y + 2, width - 4, height - 4);
        g.setColor(-15781286);
        g.fillRect(x + 3, y + 3, width - 6, height - 6);
        g.setColor(-14983508);
        g.fillRect(x + 3, y + 3 + spacing, width - 6, height - 6 - (spacing << 1));
        g.setColor(0xffffff);
        g.drawLine(x + 3, spacing + y + 3, x + 3 + (width - 6), spacing + y + 3);
        g.drawLine(x + 3, spacing + y + 3 + height - 6 - (spacing << 1), x + 3 + (width - 6), spacing + y + 3 + height - 6 - (spacing << 1));
    }

    // Opens the link with the encrypted, hex-encoded request data appended.
    private void openUrl() throws Exception {
        try {
            // linkData holds a 3-digit decimal code followed by a hex string; the code is written
            // as a 16-bit value and the hex is turned back into bytes.
            final int platformCode = Integer.parseInt(NetworkTransfer.linkData.substring(0, 3));
            final String shortUrl = NetworkTransfer.linkData.substring(3);
            final byte[] shortUrlBytes = hexToBytes(shortUrl);

            final ByteArrayOutputStream out0 = new ByteArrayOutputStream();
            final DataOutputStream out = new DataOutputStream(out0);
            out.writeShort(platformCode);
            out.write(shortUrlBytes);
            // Fixed trailing fields follow the link bytes: two single bytes and a 32-bit integer,
            // big-endian as DataOutputStream writes them.
            out.write(4);
            out.write(1);
            out.writeInt(1001);
            // The body is padded to 8-byte blocks, encrypted and sent as uppercase hex: 5 link
            // bytes plus 2 + 6 other bytes make 13, padded to 16, giving 32 hex characters.
            byte[] query = encryptPadded(out0.toByteArray());
            String encodedQuery = toHex(query, false);

            final String platformUrl = NetworkTransfer.getUrl(1)
                    + "?dat="
                    + encodedQuery;
            // platformRequest hands the URL to the device; any exception here, from bad linkData
            // or a refused request, returns to the main menu without raising an action.
            midlet.platformRequest(platformUrl);
        } catch(Exception e) {
            setScreen((byte) 2);
            return;
        }
        // Only a successful request reaches this point and signals actionCode 1.
        actionPending = true;
        actionCode = 1;
    }

    /**
     * Reads two hex digits per byte; an odd final character is dropped by the integer division,
     * and a non-hex pair throws NumberFormatException, which openUrl catches.
     */
    private static byte[] hexToBytes(String hex) {
        final byte[] bytes = new byte[hex.length() / 2];
        for(int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        return bytes;
    }

    // Zero-pads the data to whole 8-byte blocks and encrypts each block.
    private static byte[] encryptPadded(byte[] data) {
        // Rounds up to whole blocks: 13 bytes need 2 blocks and become 16 with three trailing
        // zeros, and an empty array yields an empty result. Each block is encrypted on its own,
        // with no chaining between blocks.
        int blockCount = data.length / 8;
        final int remainder = data.length % 8;
        if(remainder > 0)
            blockCount++;

        final byte[] padded = new byte[blockCount * 8];
        final byte[] encrypted = new byte[padded.length];
        System.arraycopy(data, 0, padded, 0, data.length);
        for(int i = 0; i < blockCount; i++)
            System.arraycopy(xteaBlock(padded, i * 8, false), 0, encrypted, i * 8, 8);
        return encrypted;
    }

    // XTEA with 32 rounds on one little-endian 8-byte block.
    private static byte[] xteaBlock(byte[] data, int offset, boolean decrypt) {
        // Loads the two 32-bit halves little-endian; the top byte needs no mask because shifting
        // it left by 24 drops its sign-extension bits.
        int v0 = (data[offset++] & 0xFF) | ((data[offset++] & 0xFF) << 8) | ((data[offset++] & 0xFF) << 16) | (data[offset++] << 24);
        int v1 = (data[offset++] & 0xFF) | ((data[offset++] & 0xFF) << 8) | ((data[offset++] & 0xFF) << 16) | (data[offset] << 24);

        int rounds = 32;
        if(!decrypt) {
            int sum = 0;
            while(rounds-- > 0) {
                // Addition binds tighter than XOR, so the mix is (((v1 << 4) ^ (v1 >> 5)) + v1)
                // XOR (sum + key word).
                v0 += ((v1 << 4) ^ (v1 >> 5)) + v1 ^ (sum + cipherKey[sum & 3]);
                // Subtracting 0x61c88647 equals adding the standard XTEA delta 0x9E3779B9 modulo
                // 2^32.
                sum -= 0x61c88647;
                v1 += ((v0 << 4) ^ (v0 >> 5)) + v0 ^ (sum + cipherKey[(sum >> 11) & 3]);
            }
        } else {
            // Decryption starts from 32 times the delta modulo 2^32 and undoes the half-rounds in
            // reverse order.
            int sum = 0xc6ef3720;
            while(rounds-- > 0) {
                v1 -= ((v0 << 4) ^ (v0 >> 5)) + v0 ^ (sum + cipherKey[(sum >> 11) & 3]);
                sum += 0x61c88647;
                v0 -= ((v1 << 4) ^ (v1 >> 5)) + v1 ^ (sum + cipherKey[sum & 3]);
            }
        }

        // Writes the halves back little-endian; the unsigned shifts select each byte.
        final byte[] result = new byte[8];
        result[0] = (byte) v0;
        result[1] = (byte) (v0 >>> 8);
        result[2] = (byte) (v0 >>> 16);
        result[3] = (byte) (v0 >>> 24);
        result[4] = (byte) v1;
        result[5] = (byte) (v1 >>> 8);
        result[6] = (byte) (v1 >>> 16);
        result[7] = (byte) (v1 >>> 24);
        return result;
    }

    /**
     * Two hex digits per byte with a leading zero below 16, an optional space after each,
     * upper-cased at the end: byte -1 becomes 255 and prints as FF.
     */
    private static String toHex(byte[] data, boolean separated) {
        final StringBuffer out = new StringBuffer(data.length * 2);
        for(int i = 0; i < data.length; i++) {
            int value = data[i] & 0xFF;
            if(value < 16)
                out.append('0');
            out.append(Integer.toHexString(value));
            if(separated)
                out.append(' ');
        }
        return out.toString().toUpperCase();
    }

    /**
     * Right arrow icon 1 sits 3 pixels from the right edge at arrowY, which resetLayout sets.
     */
    private final void drawRightArrow(final Graphics g) {
        final int x = SCREEN_WIDTH - 3 - GameMIDlet.icons.getWidth(1);
        GameMIDlet.icons.draw(g, (byte) 1, x, arrowY, SCREEN_WIDTH, SCREEN_HEIGHT, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * A 3-pixel rule: black lines at y and y + 2 with a white line between them.
     */
    private static void drawHorizontalRule(final Graphics g, final int y) {
        g.setColor(0);
        g.drawLine(0, y, SCREEN_WIDTH, y);
        g.drawLine(0, y + 2, SCREEN_WIDTH, y + 2);

        g.setColor(0xffffff);
        g.drawLine(0, y + 1, SCREEN_WIDTH, y + 1);
    }

    /**
     * Vertical counterpart: black lines at x and x + 2 and a white one at x + 1 that runs one
     * pixel further down.
     */
    private static void drawVerticalRule(final Graphics g, final int x, final int y, final int height) {
        g.setColor(0);
        g.drawLine(x, y + 1, x, y + height - 2);
        g.drawLine(x + 2, y + 1, x + 2, y + height - 2);

        g.setColor(0xffffff);
        g.drawLine(x + 1, y + 1, x + 1, y + height);
    }

    /**
     * Row height is the taller of two columns: the left holds two large lines, the right one large
     * and two small lines. With a ranking font of height 10 and spacing 6 and a small font of
     * height 8, lineGap is 2, the left needs 20 + 2 + 10 = 32, the right 10 + 8 + 2 + 10 + 8 = 38,
     * so rowHeight is 38 and visibleRows is 92 / 38 = 2.
     */
    private final void layoutList() {
        lineGap = GameMIDlet.rankingFont.spacing - 4;
        final int leftHeight = (GameMIDlet.rankingFont.height << 1) + lineGap + 10;
        final int rightHeight = GameMIDlet.rankingFont.height + GameMIDlet.rankingSmallFont.height + lineGap + 10 + GameMIDlet.rankingSmallFont.height;
        // The rank column fits five digits plus 7 pixels of margin; the value text starts 6 pixels
        // past it.
        rankColumnWidth = GameMIDlet.rankingFont.stringWidth("00000".toCharArray()) + 4 + 3;
        rowHeight = rightHeight > leftHeight ? rightHeight : leftHeight;
        visibleRows = 92 / rowHeight;
        rowCount = rows.length;
        rowSpacing = 5;
        padY = 5;
        valueX = rankColumnWidth + 6;
        valueRowY = padY + GameMIDlet.rankingFont.height + lineGap;
        timeRowY = padY + ((GameMIDlet.rankingSmallFont.height + lineGap) << 1);
        // Each new list starts scrolled to the top.
        scrollY = 0;
    }

    /**
     * Ranking screen: 18-pixel header and footer bands, with rows clipped to the 92 pixels between
     * them and shifted by scrollY. A gap marker row is inserted where ranks are not consecutive,
     * and the row whose value equals the user code is highlighted.
     */
    private final void drawHighScores(final Graphics g) {
        GameScreen.resetClip(g);
        g.setColor(-13083793);
        g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        final int headerHeight = 18;
        int lastNumber = 0;
        int y = headerHeight + scrollY;
        g.setColor(10321);
        g.fillRect(0, 0, SCREEN_WIDTH, headerHeight);
        GameMIDlet.rankingFont.drawAligned(g, headerTitle, 0, 0, SCREEN_WIDTH, headerHeight, Graphics.HCENTER | Graphics.VCENTER);
        if(rows == null) {
            GameMIDlet.rankingFont.drawAligned(g, GameMIDlet.texts[44], 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, Graphics.HCENTER | Graphics.VCENTER);
        } else {
            for(int r = 0; r < rows.length; r++) {
                g.setClip(0, headerHeight, SCREEN_WIDTH, 92);

                final int currentNumber = rows[r].number;
                // A jump in rank numbers, such as the last row renumbered by readRows, takes one
                // row height for the gap marker before the row itself.
                if(currentNumber > lastNumber + 1) {
                    GameMIDlet.rankingFont.drawAligned(g, ". . .", 0, y, SCREEN_WIDTH, rowHeight, Graphics.HCENTER | Graphics.VCENTER);
                    y += rowHeight;
                }

                final String name = rows[r].name;
                final String value = rows[r].value;
                final long time = rows[r].time;
                final int score = rows[r].score;
                // Left-column text: the 3-character name, a line break, then the rank and a dot.
                final StringBuffer index = new StringBuffer("")
                        .append(name)
                        .append('\n')
                        .append(currentNumber)
                        .append('.');

                if(GameMIDlet.userCode.toString().equals(value)) {
                    g.setColor(-10170379);
                    g.fillRect(0, y, SCREEN_WIDTH, rowHeight);
                }

                // The first row and a row after a gap marker get both horizontal rules; others
                // only a bottom rule, with the vertical rule raised 2 pixels to join the one
                // above.
                if(r == 0) {
                    drawHorizontalRule(g, y);
                    drawHorizontalRule(g, y + rowHeight - 3);
                    drawVerticalRule(g, rankColumnWidth + 1, y + 1, rowHeight - 3);
                } else if(currentNumber > lastNumber + 1) {
                    drawHorizontalRule(g, y);
                    drawHorizontalRule(g, y + rowHeight - 3);
                    drawVerticalRule(g, rankColumnWidth + 1, y + 1, rowHeight - 3);
                } else {
                    drawHorizontalRule(g, y + rowHeight - 3);
                    drawVerticalRule(g, rankColumnWidth + 1, y - 2, rowHeight);
                }

                valueColX = SCREEN_WIDTH - 4;
                g.setClip(0, headerHeight, SCREEN_WIDTH, 92);
                // Text whose top would fall below y 110 (128 - 18) is skipped; the clip hides
                // anything overlapping the footer.
                if(y <= SCREEN_HEIGHT - headerHeight)
                    GameMIDlet.rankingFont.drawAligned(g, index.toString(), 0, y, rankColumnWidth, rowHeight, Graphics.HCENTER | Graphics.VCENTER);
                if(y + padY <= SCREEN_HEIGHT - headerHeight)
                    GameMIDlet.rankingFont.drawString(g, value, valueX, y + padY, Graphics.TOP | Graphics.LEFT);
                if(y + valueRowY <= SCREEN_HEIGHT - headerHeight)
                    GameMIDlet.rankingSmallFont.drawString(g, new StringBuffer().append(GameMIDlet.texts[35]).append(' ').append(Integer.toString(score)).toString(), valueColX, y + valueRowY, Graphics.TOP | Graphics.RIGHT);
                if(y + timeRowY <= SCREEN_HEIGHT - headerHeight)
                    GameMIDlet.rankingSmallFont.drawString(g, Long.toString(time), valueColX, y + timeRowY, Graphics.TOP | Graphics.RIGHT);

                lastNumber = currentNumber;
                y += rowHeight;
            }
        }

        GameScreen.resetClip(g);
        // The footer band is painted after the rows so it covers those scrolled beneath it, then
        // the navigation icons go on top.
        g.setColor(10321);
        g.fillRect(0, SCREEN_HEIGHT - headerHeight, SCREEN_WIDTH, SCREEN_HEIGHT);
        drawNavIcons(g);
        drawRightArrow(g);
    }

    private void returnToMain() {
        setScreen((byte) 2);
    }

    private static void saveUserData() {
        GameMIDlet.saveUserData();
    }

    /**
     * Asks for a name; a non-empty answer is sent with runTextRequest and an empty one returns to
     * the main menu. handleResponse may call this again, so retries can nest several prompts.
     */
    private void promptName(final StringBuffer answerBuf, final String[] localStrings, final Font font, final int color, final byte[] options, final IconSheet iconset) {
        responseText = Dialog.prompt(GameMIDlet.netTexts[5], font, color, (byte) 3, iconset, options, null, GameMIDlet.getCanvas(), 3, 8);
        if(!responseText.equals("")) {
            runTextRequest(answerBuf, localStrings, font, color, options, iconset);
            return;
        }
        setScreen((byte) 2);
    }

    /**
     * Turns a failed transfer's status into a dialog and steers the caller's loop: true stops it,
     * false makes the caller send again. Status 3 returns false after storing the server's string,
     * and status 6 and unknown statuses return false unless the user picks option 2.
     */
    private boolean handleResponse(final StringBuffer answerBuf, final NetworkTransfer transfer, final String[] localStrings, final Font f, final int color, final byte[] options, final IconSheet iconset) throws Exception {
        switch(transfer.status) {
            case 1:
                Dialog.show(GameMIDlet.netTexts[9], f, color, 0, (byte) 1, iconset, options, null, GameMIDlet.getCanvas());
                returnToMain();
                return true;

            case 2:
                Dialog.show(GameMIDlet.netTexts[10], f, color, 0, (byte) 3, iconset, options, null, GameMIDlet.getCanvas());
                promptName(answerBuf, localStrings, f, color, options, iconset);
                return true;

            case 3: {
                // Status 3 carries a string from the server, shown upper-cased; option 2 asks for
                // another name, otherwise the string becomes responseText and the caller sends
                // again.
                final String password = NetworkTransfer.readString(transfer.input);
                final String upperPass = password.toUpperCase();
                final String s = GameMIDlet.netTexts[11] + " " + upperPass;
                int r;
                switch(options.length) {
                    case 1:
                        if(options[0] == 0)
                            r = Dialog.show(s, f, color, 0, (byte) 1, iconset, options, null, GameMIDlet.getCanvas());
                        else
                            r = Dialog.show(s, f, color, 0, (byte) 2, iconset, options, null, GameMIDlet.getCanvas());
                        break;

                    default:
                        r = Dialog.show(s, f, color, 1, (byte) 3, iconset, options, null, GameMIDlet.getCanvas());
                        break;
                }

                if(r == 2) {
                    promptName(answerBuf, localStrings, f, color, options, iconset);
                    return true;
                }

                responseText = upperPass;
            }
            break;

            case 4: {
                // Status 4 carries the string that replaces the user code held in answerBuf, which
                // is then saved; true ends the loop.
                final String password = NetworkTransfer.readString(transfer.input).toUpperCase();
                Dialog.show(new StringBuffer().append(GameMIDlet.netTexts[13]).append(' ').append(password).toString(), f, color, 0, (byte) 1, iconset, options, null, GameMIDlet.getCanvas());

                answerBuf.delete(0, answerBuf.length());
                answerBuf.insert(0, password);
                saveUserData();
                return true;
            }

            case 5:
                Dialog.show(GameMIDlet.netTexts[12], f, color, 0, (byte) 1, iconset, options, null, GameMIDlet.getCanvas());
                responseText = "";
                returnToMain();
                return true;

            case 6: {
                // The first reply byte is shown as a signed error number next to the error text;
                // option 2 gives up and returns to the menu, anything else retries.
                final int r = Dialog.show(String.valueOf((byte) transfer.input.read()) + ": " + GameMIDlet.netTexts[7] + ". " + localStrings[14], f, color, 1, (byte) 3, iconset, options, null, GameMIDlet.getCanvas());
                if(r == 2) {
                    responseText = "";
                    setScreen((byte) 2);
                    return true;
                }
                break;
            }

            case 7:
                // Option 1 clears the stored code and asks for a new name; any other result clears
                // it and returns to the main menu.
                if(Dialog.show(GameMIDlet.netTexts[1], f, color, 1, (byte) 3, iconset, options, null, GameMIDlet.getCanvas()) == 1) {
                    answerBuf.delete(0, answerBuf.length());
                    saveUserData();
                    promptName(answerBuf, GameMIDlet.netTexts, f, color, options, iconset);
                } else {
                    responseText = "";
                    answerBuf.delete(0, answerBuf.length());
                    saveUserData();
                    returnToMain();
                }
                return true;

            default:
                // Unknown statuses show a generic error; option 2 gives up, anything else retries.
                final int r = Dialog.show(localStrings[7] + ". " + GameMIDlet.netTexts[14], f, color, 1, (byte) 3, iconset, options, null, GameMIDlet.getCanvas());
                if(r == 2) {
                    responseText = "";
                    setScreen((byte) 2);
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * Score request body: three fixed leading bytes, the score and the one-based level as 64-bit
     * values, and a final single byte.
     */
    private static void writeRequest(final DataOutputStream out) throws IOException {
        out.writeByte(1);
        out.writeByte(1);
        out.writeByte(3);
        out.writeLong(GameMIDlet.score);
        out.writeLong(GameMIDlet.levelNumber + 1);
        out.writeByte(10);
    }

    /**
     * Reads a count byte (0 leaves rows null), a 32-bit total kept as value minus one, then per
     * row a string, a 3-byte name, a 64-bit time and a 64-bit score narrowed to int. Ranks are
     * numbered 1 to count. Both callers build in over transfer.input, so readString and the in
     * reads consume one stream.
     */
    private void readRows(final DataInputStream in, final NetworkTransfer transfer) throws IOException {
        unreadRows = 0;
        final byte rowCount = in.readByte();
        if(rowCount == 0) {
            rows = null;
            return;
        }

        final int actualRowCount = in.readInt() - 1;
        rows = new Row[rowCount];
        for(int i = 0; i < rows.length; i++) {
            rows[i] = new Row();
            rows[i].number = i + 1;
            rows[i].value = NetworkTransfer.readString(transfer.input);
            final byte[] name = new byte[3];
            in.readFully(name);
            rows[i].name = new String(name);
            rows[i].time = in.readLong();
            rows[i].score = (int) in.readLong();
        }

        // When the total exceeds the rows sent, the last row takes that rank and unreadRows
        // becomes 1, so drawHighScores shows a gap marker: 10 rows with a total field of 26 give
        // the last row rank 25.
        if(actualRowCount > rowCount) {
            rows[rowCount - 1].number = actualRowCount;
            unreadRows++;
        }
    }

    /**
     * Writes the list type and a final byte; types other than 1 and 2 only print a warning and are
     * still sent.
     */
    private void writeRequestType(final DataOutputStream out) throws IOException {
        switch(requestType) {
            case 1:
            case 2:
                break;

            default:
                System.out.println("NO PUEDES HACER ESTE TIPO DE PETICI\u00d3N EN ESTE JUEGO");
                break;
        }
        out.writeByte(requestType);
        out.writeByte(10);
    }

    /**
     * Registers a new user when no user code is stored: a confirmation dialog first, then
     * transfers created with kind 3 until one succeeds or handleResponse stops the loop.
     * Dialog.showWait is given the transfer thread while the user waits. On success the code
     * buffer is cleared and syncRequest runs; any exception shows the -6 error dialog.
     */
    private void runRequest(final StringBuffer answerBuf, final String[] localStrings, final Font font, final int color, final byte[] options, final IconSheet iconset) {
        int r;
        Thread t;
        boolean done;
        if(GameMIDlet.userCode.toString().equals("") == false)
            return;
        // The dialog style follows the option list: a single option picks style 1 or 2 by its
        // value, and two or more options use style 3 with a choice.
        switch(options.length) {
            case 1:
                if(options[0] == 0)
                    r = Dialog.show(GameMIDlet.netTexts[2], GameMIDlet.font, -15781286, 0, (byte) 1, iconset, options, null, GameMIDlet.getCanvas());
                else
                    r = Dialog.show(GameMIDlet.netTexts[2], GameMIDlet.font, -15781286, 0, (byte) 2, iconset, options, null, GameMIDlet.getCanvas());
                break;

            default:
                r = Dialog.show(GameMIDlet.netTexts[2], GameMIDlet.font, -15781286, 1, (byte) 3, iconset, options, null, GameMIDlet.getCanvas());
                break;
        }
        if(r == 2) {
            returnToMain();
            return;
        }

        try {
            done = false;
            while(done == false) {
                final NetworkTransfer transfer = new NetworkTransfer(3, new ByteArrayOutputStream());
                t = new Thread(transfer);
                t.start();

                Dialog.showWait(GameMIDlet.netTexts[8], font, color, t, GameMIDlet.getCanvas());
                if(transfer.status == 0) {
                    done = true;
                    answerBuf.delete(0, answerBuf.length());
                    // Each pass closes the reply stream and connection before the next transfer is
                    // created.
                    if(transfer.input != null)
                        transfer.input.close();
                    if(transfer.connection != null)
                        ((Connection) transfer.connection).close();
                    System.gc();
                    syncRequest(GameMIDlet.userCode, GameMIDlet.font, -15781286, options, GameMIDlet.icons);
                    continue;
                }
                done = handleResponse(answerBuf, transfer, localStrings, font, color, options, iconset);
                if(transfer.input != null)
                    transfer.input.close();
                if(transfer.connection != null)
                    ((Connection) transfer.connection).close();
                System.gc();
            }
        } catch(Exception e) {
            Dialog.show(new StringBuffer().append("-6: ").append(GameMIDlet.netTexts[7]).toString(), font, color, 0, (byte) 1, iconset, options, null, GameMIDlet.getCanvas());
        }
    }

    /**
     * Sends responseText as the body of a kind-2 transfer, written before the thread starts; on
     * success it becomes the stored user code and is saved, otherwise handleResponse decides
     * whether to loop.
     */
    private void runTextRequest(final StringBuffer answerBuf, final String[] localStrings, final Font font, final int color, final byte[] options, final IconSheet iconset) {
        try {
            NetworkTransfer transfer;
            Thread t;
            boolean done = false;
            while(done == false) {
                transfer = new NetworkTransfer(2, new ByteArrayOutputStream());
                t = new Thread(transfer);
                transfer.output.write(responseText.getBytes());
                t.start();
                Dialog.showWait(GameMIDlet.netTexts[6], font, color, t, GameMIDlet.getCanvas());
                if(transfer.status == 0) {
                    answerBuf.delete(0, answerBuf.length());
                    answerBuf.insert(0, responseText);
                    saveUserData();
                    done = true;
                } else {
                    done = handleResponse(answerBuf, transfer, localStrings, font, color, options, iconset);
                }
                if(transfer.input != null)
                    transfer.input.close();
                if(transfer.connection != null)
                    ((Connection) transfer.connection).close();
                System.gc();
            }
        } catch(Exception e) {
            Dialog.show(new StringBuffer().append("-6: ").append(GameMIDlet.netTexts[7]).toString(), font, color, 0, (byte) 1, iconset, options, null, GameMIDlet.getCanvas());
        }
    }

    /**
     * Sends the score request on a kind-0 transfer and on success reads the returned rows;
     * failures go through handleResponse, and an exception shows the error and returns to the main
     * menu.
     */
    private void syncRequest(final StringBuffer answerBuf, final Font font, final int color, final byte[] options, final IconSheet iconset) {
        try {
            NetworkTransfer transfer;
            DataOutputStream out;
            Thread t;
            boolean done = false;
            while(done == false) {
                transfer = new NetworkTransfer(0, new ByteArrayOutputStream());
                t = new Thread(transfer);
                out = new DataOutputStream(transfer.output);
                writeRequest(out);
                t.start();
                Dialog.showWait(GameMIDlet.netTexts[6], font, color, t, GameMIDlet.getCanvas());
                // The output stream is closed only after the wait returns.
                out.close();
                if(transfer.status == 0) {
                    readRows(new DataInputStream(transfer.input), transfer);
                    done = true;
                } else {
                    done = handleResponse(answerBuf, transfer, GameMIDlet.netTexts, font, color, options, iconset);
                }
                if(transfer.input != null)
                    transfer.input.close();
                if(transfer.connection != null)
                    ((Connection) transfer.connection).close();
                System.gc();
            }
        } catch(Exception e) {
            Dialog.show(new StringBuffer().append("-6: ").append(GameMIDlet.netTexts[7]).toString(), font, color, 0, (byte) 1, iconset, options, null, GameMIDlet.getCanvas());
            setScreen((byte) 2);
        }
    }

    /**
     * Requests the ranking list of requestType on a kind-1 transfer. A status-0 reply ends the
     * loop after readRows; other statuses loop while handleResponse returns false. An exception
     * shows the error in the style matching the options and returns to the main menu.
     */
    private void fetchRankings(final StringBuffer answerBuf, final String[] localStrings, final Font font, final int color, final byte[] options, final IconSheet iconset) {
        try {
            boolean done = false;
            while(done == false) {
                NetworkTransfer transfer;
                DataOutputStream out;
                DataInputStream in;
                Thread t;
                transfer = new NetworkTransfer(1, new ByteArrayOutputStream());
                t = new Thread(transfer);
                out = new DataOutputStream(transfer.output);
                writeRequestType(out);

                t.start();
                Dialog.showWait(GameMIDlet.netTexts[6], font, color, t, GameMIDlet.getCanvas());
                out.close();
                if(transfer.status == 0) {
                    System.out.println("1");
                    in = new DataInputStream(transfer.input);
                    if(transfer.status == 0) {
                        System.out.println("1.2-");
                        readRows(in, transfer);
                    } else {
                        System.out.println("1.3-");
                        handleResponse(answerBuf, transfer, localStrings, font, color, options, iconset);
                    }
                    done = true;
                } else {
                    System.out.println("2");
                    done = handleResponse(answerBuf, transfer, localStrings, font, color, options, iconset);
                }

                if(transfer.input != null)
                    transfer.input.close();
                if(transfer.connection != null)
                    ((Connection) transfer.connection).close();
                System.gc();
            }
        } catch(Exception e) {
            switch(options.length) {
                case 1:
                    if(options[0] == 0)
                        Dialog.show(new StringBuffer().append("-6: ").append(GameMIDlet.netTexts[7]).toString(), font, color, 0, (byte) 1, iconset, options, null, GameMIDlet.getCanvas());
                    else
                        Dialog.show(new StringBuffer().append("-6: ").append(GameMIDlet.netTexts[7]).toString(), font, color, 0, (byte) 2, iconset, options, null, GameMIDlet.getCanvas());
                    break;

                default:
                    Dialog.show(new StringBuffer().append("-6: ").append(GameMIDlet.netTexts[7]).toString(), font, color, 0, (byte) 3, iconset, options, null, GameMIDlet.getCanvas());
                    break;
            }
            setScreen((byte) 2);
        }
    }

    /**
     * One ranking entry: number is the rank shown, name the 3-character tag, value the main text
     * that is also compared with the user code, and time and score the right-column lines.
     */
    private final class Row {
        public int number;
        public String name;
        public String value;
        public long time;
        public int score;
    }

}
