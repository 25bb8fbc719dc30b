/*
 * Runs the game's front-end screens on a fixed 176 by 208 canvas as a byte-coded state machine.
 * setState builds each screen's items and layout. update advances the animation timers by the
 * frame delta, and render draws according to the current state. The input methods (cursor, scroll,
 * confirmSelection, goBack) move between screens; screens that end the menu set actionPending and
 * actionResult, which the owner polls. The ranking and registration screens run their network
 * exchanges inside setState: each attempt starts a ConnectionTask on its own thread behind an
 * AlertDialog, handleResponseCode decides whether to retry, and parsed rows land in highScores.
 * Score submission packs a stored code into 8-byte blocks, encrypts them with XTEA and opens the
 * hex result as a URL through the MIDlet.
 */
package app.menu;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.lcdui.Graphics;

import z.playw.hyperblocks.GameMIDlet;

/**
 * Front-end screens of the game: logo, main menu, options, language pickers,
 * help screens, score submission and the online rankings.
 *
 * <p>All screens share the state setup in {@link #setState(byte)} and the
 * update loop in {@link #update(long)}. When {@link #actionPending} becomes
 * {@code true}, {@link #actionResult} tells the owner what to do next.
 */
public final class MainMenu {

    /** Menu states, as stored in {@link #state}. */
    private static final byte STATE_SOUND_PROMPT = 0;
    private static final byte STATE_LOGO = 1;
    private static final byte STATE_MAIN = 2;
    private static final byte STATE_ABOUT = 3;
    private static final byte STATE_HELP = 4;
    /**
     * setState has no case for this value, so entering it only runs the shared reset; render draws
     * nothing for it and goBack leads from it to the options screen.
     */
    private static final byte STATE_BLANK = 5;
    private static final byte STATE_RANKINGS_MENU = 6;
    private static final byte STATE_LANGUAGE = 8;
    private static final byte STATE_OPTIONS_LANGUAGE = 9;
    private static final byte STATE_SUBMIT_SCORE = 10;
    private static final byte STATE_OPTIONS = 11;
    private static final byte STATE_EXIT = 12;
    private static final byte STATE_HELP_TEXT = 13;
    private static final byte STATE_HELP_BLOCKS = 14;
    private static final byte STATE_CONTINUE = 15;
    private static final byte STATE_SLIDESHOW = 16;
    /**
     * render draws the main-menu scene for this state. setState runs registration and the score
     * request for it, then always moves on to STATE_HYPER or STATE_MAIN, so the menu never rests
     * here.
     */
    private static final byte STATE_SEND_SCORE = 17;
    private static final byte STATE_HYPER = 18;
    private static final byte STATE_RANKING = 19;
    private static final byte STATE_DELETE_SAVE = 20;

    /**
     * Title of the language picker, one per language. Index ordering matches
     * {@code GameMIDlet.languageFiles}.
     */
    private static final String[] languageNames = {
        "LANGUAGE",
        "LANGUE",
        "SPRACHE",
        "LINGUA",
        "IDIOMA"
    };

    // ---------------------------------------------------------------------
    // Logo and intro animation state
    // ---------------------------------------------------------------------

    private int logoX;
    private int logoY;
    /**
     * Grows from 0 to 48 in logo step 3. drawLogoScreen lifts the cloud image by this amount and
     * grows the rounded frame by the same amount above and below its 129-pixel band.
     */
    private int logoBounceY;
    /**
     * Extra frame width added in logo step 2, eased so the frame's right edge ends 19 pixels past
     * the screen edge.
     */
    private int logoExtraWidth;
    /**
     * Equals minus the logo width, so at this x the logo lies entirely left of the screen.
     */
    private int logoHiddenX;
    private int logoTargetX;
    private int logoWidth;
    private int titleX;
    private int titleY;
    private int subtitleX;
    private int subtitleY;
    private int footerBaseY;
    /**
     * Right end of the horizontal line pair currently being drawn in intro step 11, eased from 0
     * to 176 over 166 ms.
     */
    private int lineProgressX;
    /**
     * Written by drawSpeedLines, not by the update code. After each draw they hold the endpoints
     * of the diagonal at index verticalLinesShown (capped at 3), and updateIntroAnimation eases
     * the beam between them.
     */
    private int lineLeftX;
    private int lineRightX;
    /**
     * Moving ends of the diagonal in progress. beamRightX mirrors beamLeftX about x 88, and beamY
     * eases from 0 to 208 over the same 166 ms.
     */
    private int beamLeftX;
    private int beamRightX;
    private int beamY;
    /**
     * Counts of finished diagonals (0 to 4) and finished horizontal lines (0 to 6). The line whose
     * index equals the count is the one drawn partially, and higher indexes are skipped.
     */
    private int verticalLinesShown;
    private int horizontalLinesShown;
    /**
     * Number of sprites already revealed by drawSceneSprites, 0 to 10, advanced every 200 ms in
     * intro step 12.
     */
    private int dotStep;
    /**
     * Y positions of bottom-bar icons, each computed as footerBaseY plus a padding that centers
     * that icon in the 20-pixel bar.
     */
    private int arrowY;
    private int footerY;
    private int backButtonY;
    private int arrowPadding;
    private int footerPadding;
    private int backButtonPadding;

    // ---------------------------------------------------------------------
    // Scene state machine
    // ---------------------------------------------------------------------

    public byte state;
    /**
     * Step of the running animation: 0 to 4 for the logo screen and 10 to 16 for the main-menu
     * intro. Step 16 is the resting layout, and confirmSelection acts on a main-menu entry only
     * once this value is 16.
     */
    private byte animState;
    /**
     * Stays false until the first setState, so render draws nothing before a screen has been
     * built.
     */
    private boolean initialized;
    /**
     * Cleared by every setState through resetItems, so an action set on one screen is lost if
     * another screen is built before the owner reads it.
     */
    public boolean actionPending;
    /**
     * Set to 0 on the new-game, continue, delete-save and slideshow paths, and to 1 for exit
     * entries and after submitScore opens its URL.
     */
    public byte actionResult;
    /**
     * Start of the current animation step, measured in the accumulated now time. The slideshow
     * instead stores wall-clock time here, and update compares it with System.currentTimeMillis.
     */
    private long stateStartTime;

    // ---------------------------------------------------------------------
    // Main menu entries and list content
    // ---------------------------------------------------------------------

    private int newGameIndex;
    /**
     * Entry positions in itemTitles, assigned in setState(STATE_MAIN) in display order. The
     * high-score and web entries exist only when their ConnectionTask flags are set; otherwise
     * their index keeps an earlier value. confirmSelection compares the indexes in a fixed order,
     * and the first match wins.
     */
    private int optionsIndex;
    private int highScoresIndex;
    private int webIndex;
    private int helpIndex;
    private int aboutIndex;
    private int exitIndex;
    /**
     * Set by setState for panel screens so the checkerboard is painted once; each panel draw
     * clears it after painting, and later frames repaint only the panel.
     */
    private boolean needsRedraw;
    /**
     * Cursor into itemTitles. The cursor methods keep it within 0 to itemCount - 1 by wrapping,
     * and goBack sets it after setState to restore the entry the player came from.
     */
    private int selectedIndex;
    /**
     * Kept separately from itemTitles.size(). Each setState case sets it to the number of items it
     * added, and the cursor, scroll and list-layout code read only this value.
     */
    private int itemCount;
    /**
     * Parallel to itemValues. addItemWithValue appends to both at the same position; only
     * itemTitles is read for drawing and labels.
     */
    private Vector itemTitles;
    private Vector itemValues;

    // ---------------------------------------------------------------------
    // Message panel and text viewer
    // ---------------------------------------------------------------------

    private int linesPerPage;
    /**
     * Index of the first wrapped line shown by drawMessageText. The up and down keys change it,
     * and the slideshow eases it through the whole text.
     */
    private int scrollOffset;
    private String message;
    private int panelWidth;
    private int panelHeight;
    private int panelX;
    private int panelY;
    /**
     * Line ranges produced by font.wrap for message in setMessage; its length is the number of
     * wrapped lines and bounds scrolling.
     */
    private short[][] wrappedLines;
    private int textPaddingX;
    private int textPaddingY;

    // ---------------------------------------------------------------------
    // Slideshow state
    // ---------------------------------------------------------------------

    private byte splashFrame;
    private int splashX;
    private int splashY;
    /**
     * Milliseconds each slideshow frame stays up, so all frames share the 20 seconds; e.g. 8
     * frames give 2500 ms each.
     */
    private int splashFrameTime;
    /**
     * Set by the ranking screens to the pixel distance that brings the last rows into view,
     * clamped at 0; the table itself scrolls through scrollPixels.
     */
    private int scrollTarget;

    /** Milliseconds accumulated through {@link #update(long)}. */
    private long now;
    /**
     * Start of the current intro line animation. dotsStartTime, below, is the start of the current
     * sprite reveal, and drawSceneSprites times the animated sprite from it.
     */
    private long linesStartTime;
    private long dotsStartTime;

    /** Owning MIDlet, used to open the score URL. */
    private GameMIDlet midlet;

    /** Time of the last music restart check. */
    private long musicIdleSince;
    /** True right after the music was (re)started. */
    private boolean musicJustStarted;

    // ---------------------------------------------------------------------
    // Ranking table layout
    // ---------------------------------------------------------------------

    /** Pixel distance between consecutive rows in the ranking table. */
    private int scrollStep;
    /**
     * Rows that fit in the 148-pixel table area between the 30-pixel header and the bottom bar at
     * y 178; e.g. rowHeight 44 gives 3.
     */
    private int visibleRowCount;
    /**
     * Copy of highScores.length taken in initScoreTable; scrollDown uses it to limit how far the
     * table moves.
     */
    private int rowCount;
    private int rowHeight;
    /** Current vertical scroll in pixels. Effectively <= 0 after clamping. */
    private int scrollPixels;
    /**
     * Width of the rank column: the width of "00000" in the list font plus 7 pixels, so five-digit
     * ranks fit with margins.
     */
    private int rankColumnWidth;
    private int topPadding;
    /**
     * Offsets inside a row, measured from the row top (nameX horizontally, the others vertically),
     * set in initScoreTable.
     */
    private int nameX;
    private int rowTextOffset;
    private int valueColumnX;
    private int scoreY;
    private int levelY;
    private int rowPadding;

    /** Title displayed by the ranking screens. */
    private String title;

    /** Key used by the block cipher in {@link #xteaTransform}. Replace with the real key. */
    public static int[] xteaKey = {0, 0, 0, 0};

    /** One row of the ranking table parsed from the server response. */
    private static class ScoreEntry {
        /**
         * Set by readScores to the position in the list (1 up to the row count), except that the
         * last row may carry a larger rank from the server.
         */
        public int rank;
        /**
         * Built from three raw bytes with the platform default charset; drawScoreTable shows it
         * above the rank number.
         */
        public String code;
        public String name;
        public long score;
        /**
         * Read from the server as a long and narrowed to int.
         */
        public int level;
    }

    /** Ranking rows read from the server. */
    public ScoreEntry[] highScores;

    /** Set when the last row carries a rank beyond the length of the list. */
    public int extraRowCount;

    /** Ranking type sent to the server (1 or 2). */
    public int requestType;

    /** Code entered by the player or returned by the server. */
    public String responseText;

    /**
     * Only keeps the MIDlet reference; no screen is built yet, so render returns at once until
     * setState is called.
     */
    public MainMenu(GameMIDlet midlet) {
        this.midlet = midlet;
    }

    // ---------------------------------------------------------------------
    // Lightweight state resets
    // ---------------------------------------------------------------------

    /**
     * Initializes the logo slide animation state for the intro splash screen.
     */
    private final void initLogoAnimation() {
        // Times the slide from the current now value. Called from setState(STATE_LOGO), and
        // updateLogoAnimation then starts at whatever animState already holds.
        stateStartTime = now;
        logoWidth = GameMIDlet.logoImage.getWidth();
        logoHiddenX = -logoWidth;
        // Subtraction binds tighter than the shift, so this is (176 - width) / 2, which centers
        // the logo; e.g. a width of 100 gives 38.
        logoTargetX = 176 - GameMIDlet.logoImage.getWidth() >> 1;
        logoX = logoHiddenX;
        // Centers the logo in the 129-pixel band that starts at y 48; e.g. a height of 80 gives 48
        // + (49 >> 1) = 72.
        logoY = 48 + (129 - GameMIDlet.logoImage.getHeight() >> 1);
        logoExtraWidth = 0;
        logoBounceY = 0;
    }

    /**
     * Prepares the message panel used by help/about style scenes.
     * Also wraps the text immediately so paging is stable during rendering.
     */
    private final void setMessage(String text, int width, int paddingX, int paddingY) {
        // Panels are at least 120 wide, always 120 tall and centered on the 176 by 208 screen;
        // width 160 gives panelX 8 and panelY 44.
        panelWidth = width < 120 ? 120 : width;
        panelHeight = 120;
        panelX = 176 - panelWidth >> 1;
        panelY = 208 - panelHeight >> 1;

        textPaddingY = paddingY;
        textPaddingX = paddingX;
        message = text;
        scrollOffset = 0;

        // A null text, as on the block help screen, keeps the earlier wrappedLines and
        // linesPerPage but still sets the panel geometry.
        if (message != null) {
            wrappedLines = GameMIDlet.font.wrap(message.toCharArray(), panelWidth - (textPaddingX << 1));
            // Example: padding 26 leaves 120 - 52 = 68 pixels of height; with lineHeight 12 and
            // lineGap 2 that is 68 / 14 = 4 lines per page.
            linesPerPage = (panelHeight - (textPaddingY << 1)) / (GameMIDlet.font.lineHeight + GameMIDlet.font.lineGap);
        }
    }

    /**
     * Drives the logo timeline:
     * slide in -> pause -> widen frame -> open frame -> slide out.
     */
    private final void updateLogoAnimation() {
        // Each step measures time from stateStartTime and resets it when advancing, so the steps
        // last 1000, 500, 1000, 1000 and 500 ms. The frame that notices a step has expired only
        // switches steps and leaves the positions as they were.
        long elapsed = now - stateStartTime;
        switch (animState) {
            case 0:
                if (elapsed > 1000L) {
                    stateStartTime = now;
                    animState = 1;
                    break;
                }

                // Slides the logo from fully off the left edge to the centered x over one second.
                logoX = Easing.interpolate(logoHiddenX, logoTargetX, elapsed, 1000L);
                break;

            case 1:
                if (elapsed > 500L) {
                    stateStartTime = now;
                    animState = 2;
                }
                break;

            case 2:
                if (elapsed > 1000L) {
                    stateStartTime = now;
                    animState = 3;
                    break;
                }

                // Target width carries the frame from its right edge (logoX + logoWidth + 10) to
                // 19 pixels past the screen edge; e.g. logoX 38 and width 100 give 176 - 148 + 19
                // = 47.
                logoExtraWidth = Easing.interpolate(0, 176 - (logoX + logoWidth + 10) + 19, elapsed, 1000L);
                break;

            case 3:
                if (elapsed > 1000L) {
                    stateStartTime = now;
                    animState = 4;
                    break;
                }

                // Opens the frame by growing it 48 pixels up and down while the cloud rises by the
                // same amount.
                logoBounceY = Easing.interpolate(0, 48, elapsed, 1000L);
                break;

            case 4:
                if (elapsed > 500L) {
                    // When isSoundOn is true the sound prompt comes next and the language picker
                    // is skipped; otherwise the language picker shows and then leads to the sound
                    // prompt. Both paths end in the main menu.
                    if (GameMIDlet.isSoundOn()) {
                        setState(STATE_SOUND_PROMPT);
                    } else {
                        setState(STATE_LANGUAGE);
                    }
                    break;
                }

                // Slides the logo out past the right edge during the last 500 ms.
                logoX = Easing.interpolate(logoTargetX, 176, elapsed, 500L);
                break;
        }
    }

    /**
     * Drives the intro animation shown the first time the main menu opens.
     */
    private final void updateIntroAnimation() {
        // Step 10 waits 250 ms. Step 11 draws four diagonals, then six horizontal lines, 166 ms
        // each. Step 12 reveals ten sprites 200 ms apart. Steps 13 and 14 slide the title and
        // subtitle in over 1000 ms each, step 15 raises the bottom bar over 500 ms, and step 16
        // has no exit.
        long elapsed = now - stateStartTime;
        switch (animState) {
            case 10:
                if (elapsed <= 250L) {
                    break;
                }

                stateStartTime = now;
                animState = 11;

                // Both line counts, the line timer and the beam start from zero so drawSpeedLines
                // begins with the first diagonal at the center column.
                verticalLinesShown = 0;
                horizontalLinesShown = 0;
                linesStartTime = now;
                lineProgressX = 0;
                beamLeftX = 88;
                beamRightX = 88;
                beamY = 0;
                break;

            case 11:
                // Diagonals come first: the horizontal phase runs only when all four are finished,
                // and after six horizontal lines the sprite phase begins.
                if (verticalLinesShown == 4) {
                    if (horizontalLinesShown == 6) {
                        stateStartTime = now;
                        dotsStartTime = now;
                        dotStep = 0;
                        animState = 12;
                        break;
                    }

                    long elapsedHorizontal = now - linesStartTime;
                    if (elapsedHorizontal > 166L) {
                        linesStartTime = now;
                        lineProgressX = 0;
                        horizontalLinesShown++;
                        break;
                    }

                    // Draws the current horizontal line from the left edge to the right edge in
                    // 166 ms.
                    lineProgressX = Easing.interpolate(0, 176, elapsedHorizontal, 166L);
                    break;
                }

                long elapsedVertical = now - linesStartTime;
                if (elapsedVertical > 166L) {
                    linesStartTime = now;
                    beamY = 0;
                    verticalLinesShown++;
                    break;
                }

                // lineLeftX and lineRightX are left by the last drawSpeedLines call for the
                // diagonal in progress, so the beam end crosses from one endpoint to the other;
                // for diagonal 1 it runs from 48 to 128 while its mirror runs from 128 to 48.
                beamLeftX = Easing.interpolate(lineLeftX, lineRightX, elapsedVertical, 166L);
                beamRightX = 176 - beamLeftX;
                beamY = Easing.interpolate(0, 208, elapsedVertical, 166L);
                break;

            case 12:
                long elapsedDots = now - dotsStartTime;
                // Checked before the timer, so the frame after the tenth increment moves on;
                // drawSceneSprites shows all ten sprites static at step 10.
                if (dotStep == 10) {
                    stateStartTime = now;
                    animState = 13;
                    break;
                }

                if (elapsedDots > 200L) {
                    dotsStartTime = now;
                    dotStep++;
                }
                break;

            case 13:
                if (elapsed > 1000L) {
                    stateStartTime = now;
                    animState = 14;
                    break;
                }

                // Slides the title from one screen width off the left edge to the horizontal
                // center.
                titleX = Easing.interpolate(-176, 176 - GameMIDlet.titleImage.getWidth() >> 1, elapsed, 1000L);
                titleY = 208 - GameMIDlet.titleImage.getHeight() >> 1;
                break;

            case 14:
                if (elapsed > 1000L) {
                    stateStartTime = now;
                    animState = 15;
                    break;
                }

                // Slides the subtitle in from the right edge to the horizontal center.
                subtitleX = Easing.interpolate(176, 176 - GameMIDlet.subtitleImage.getWidth() >> 1, elapsed, 1000L);
                break;

            case 15:
                if (elapsed > 500L) {
                    stateStartTime = now;
                    animState = 16;
                    break;
                }

                // Raises the bar from off screen (208) to its resting top at 188, and the icon
                // rows follow with their paddings.
                footerBaseY = Easing.interpolate(208, 188, elapsed, 500L);
                arrowY = footerBaseY + arrowPadding;
                footerY = footerBaseY + footerPadding;
                break;

            case 16:
                // Sets the shared flag on every frame of the resting step, so later visits to the
                // main menu go through snapToFinalLayout instead of replaying the intro.
                GameMIDlet.introSeen = true;
                break;
        }
    }

    /**
     * Skips the cinematic entry and lands directly on the final main-menu pose.
     */
    private final void snapToFinalLayout() {
        // Puts every intro field at the value step 16 would reach. arrowPadding here carries one
        // pixel more than startMenuSlideIn and layoutTextPositions give it.
        animState = 16;
        verticalLinesShown = 4;
        horizontalLinesShown = 6;
        dotStep = 10;
        titleX = 176 - GameMIDlet.titleImage.getWidth() >> 1;
        titleY = 208 - GameMIDlet.titleImage.getHeight() >> 1;
        subtitleX = 176 - GameMIDlet.subtitleImage.getWidth() >> 1;
        subtitleY = 208 - GameMIDlet.subtitleImage.getHeight() >> 1;
        footerBaseY = 188;
        // Centers each icon in the 20-pixel bar; an icon 12 pixels tall gives (20 - 12) >> 1 = 4.
        footerPadding = 20 - GameMIDlet.buttons.iconHeight(0) >> 1;
        arrowPadding = (20 - GameMIDlet.buttons.iconHeight(3) >> 1) + 1;
        arrowY = footerBaseY + arrowPadding;
        footerY = footerBaseY + footerPadding;
    }

    /**
     * Entry point for the intro-style transition from the logo scene to the main menu.
     * Returning players skip the full ceremony through {@link GameMIDlet#introSeen}.
     */
    private final void startMenuSlideIn() {
        // Checked first so returning players land on the final layout without the animation.
        if (GameMIDlet.introSeen) {
            snapToFinalLayout();
            return;
        }

        // Start positions: the title off the left edge, the subtitle off the right edge, and the
        // icon rows at the bar top until step 15 moves them.
        animState = 10;
        titleX = -176;
        titleY = 208 - GameMIDlet.titleImage.getHeight() >> 1;
        subtitleX = 176;
        subtitleY = 208 - GameMIDlet.subtitleImage.getHeight() >> 1;
        footerBaseY = 188;
        footerY = footerBaseY;
        arrowY = footerBaseY;

        footerPadding = 20 - GameMIDlet.buttons.iconHeight(0) >> 1;
        arrowPadding = 20 - GameMIDlet.buttons.iconHeight(3) >> 1;
    }

    /**
     * Rebuilds the footer offsets for scenes that reuse the shared bottom bar.
     */
    private final void layoutTextPositions() {
        // Also restarts stateStartTime. drawMenuScreen calls this on every frame, so these
        // positions are recomputed on each draw.
        footerBaseY = 188;
        footerPadding = 20 - GameMIDlet.buttons.iconHeight(0) >> 1;
        arrowPadding = 20 - GameMIDlet.buttons.iconHeight(3) >> 1;
        backButtonPadding = 20 - GameMIDlet.buttons.iconHeight(1) >> 1;
        footerY = footerBaseY + footerPadding;
        backButtonY = footerBaseY + backButtonPadding;
        arrowY = footerBaseY + arrowPadding;
        stateStartTime = now;
    }

    /** Clears the dynamic text-list state before a fresh menu scene is built. */
    private final void resetItems() {
        // Fresh vectors replace the old ones, and actionPending is cleared so an action from the
        // previous screen is not reported for the new one.
        actionPending = false;
        itemTitles = new Vector();
        itemValues = new Vector();
        selectedIndex = 0;
        itemCount = 0;
    }

    // ---------------------------------------------------------------------
    // Scene factory / transition entry point
    // ---------------------------------------------------------------------

    /**
     * Switches the menu to a new scene and initializes its layout and content.
     *
     * @param newState target menu state
     */
    public final void setState(byte newState) {
        // Stops all GameMIDlet.audio sounds before any screen is built; music restarts are handled
        // separately by updateMusicState through MusicPlayer.
        GameMIDlet.audio.stopAll();
        resetItems();
        state = newState;
        // Several cases call setState again or run network dialogs. After those calls state may
        // already hold another screen, which is why the later code tests state != STATE_MAIN
        // before continuing.
        switch (state) {
            case STATE_LOGO:
                initLogoAnimation();
                break;

            case STATE_MAIN:
                // Each index is recorded as itemCount before the increment. With both optional
                // entries the order is newGameIndex 0, optionsIndex 1, highScoresIndex 2, webIndex
                // 3, helpIndex 4, aboutIndex 5, exitIndex 6; without them help is 2, about 3 and
                // exit 4.
                itemCount = 0;
                startMenuSlideIn();

                addItem(GameMIDlet.strings[19]);
                newGameIndex = itemCount;
                itemCount++;

                addItem(GameMIDlet.strings[22]);
                optionsIndex = itemCount;
                itemCount++;

                // The high-score entry is added only when ConnectionTask.hasSettings is set, and
                // the web entry only when hasLanguage is set.
                if (ConnectionTask.hasSettings) {
                    addItem(GameMIDlet.strings[23]);
                    highScoresIndex = itemCount;
                    itemCount++;
                }

                if (ConnectionTask.hasLanguage) {
                    addItem(GameMIDlet.strings[24]);
                    webIndex = itemCount;
                    itemCount++;
                }

                addItem(GameMIDlet.strings[25]);
                helpIndex = itemCount;
                itemCount++;

                addItem(GameMIDlet.strings[28]);
                aboutIndex = itemCount;
                itemCount++;

                addItem(GameMIDlet.strings[1]);
                exitIndex = itemCount;
                itemCount++;
                break;

            case STATE_ABOUT:
                // The about text is the game name, GameMIDlet.version and strings[33], wrapped
                // into a 160-pixel panel with 4 and 26 pixels of padding.
                setMessage(
                    (new StringBuffer()).
                    append("HYPER BLOCKS \n V. ").
                    append(GameMIDlet.version).
                    append("\n\n").
                    append(GameMIDlet.strings[33]).
                    toString(), 160, 4, 26);
                needsRedraw = true;
                break;

            case STATE_HELP:
                addItem(GameMIDlet.strings[26]);
                addItem(GameMIDlet.strings[27]);
                itemCount = 2;
                break;

            case STATE_RANKINGS_MENU:
                addItem(GameMIDlet.strings[41]);
                addItem(GameMIDlet.strings[42]);
                itemCount = 2;
                break;

            case STATE_LANGUAGE:
                addItem("ENGLISH");
                addItem("FRAN\u00c7AIS");
                addItem("DEUTSCH");
                addItem("ITALIANO");
                addItem("ESPA\u00d1OL");
                // The language picker draws only the left soft key, so footerY is set here for
                // that icon without calling layoutTextPositions.
                footerY = (20 - GameMIDlet.buttons.iconHeight(0) >> 1) + 188;
                itemCount = 5;
                break;

            case STATE_OPTIONS_LANGUAGE:
                addItem("ENGLISH");
                addItem("FRAN\u00c7AIS");
                addItem("DEUTSCH");
                addItem("ITALIANO");
                addItem("ESPA\u00d1OL");
                itemCount = 5;
                break;

            case STATE_SUBMIT_SCORE:
                // submitScore handles its own failures by returning to the main menu; an exception
                // escaping it is printed and also ends in STATE_MAIN.
                try {
                    submitScore();
                    break;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                setState(STATE_MAIN);
                break;

            case STATE_OPTIONS:
                // Item 0 shows strings[29] followed by strings[30] or strings[31] depending on
                // MusicPlayer.enabled; confirmSelection rewrites the same slot when toggled.
                if (MusicPlayer.getInstance().enabled) {
                    addItem((new StringBuffer()).
                        append(GameMIDlet.strings[29]).
                        append(" ").
                        append(GameMIDlet.strings[30]).
                        toString());
                } else {
                    addItem((new StringBuffer()).
                        append(GameMIDlet.strings[29]).
                        append(" ").
                        append(GameMIDlet.strings[31]).
                        toString());
                }

                addItem(GameMIDlet.strings[37]);
                itemCount = 2;
                break;

            case STATE_HELP_TEXT:
                setMessage(GameMIDlet.strings[32], 160, 4, 26);
                needsRedraw = true;
                break;

            case STATE_HELP_BLOCKS:
                addItem(GameMIDlet.strings[10]);
                addItem(GameMIDlet.strings[9]);
                addItem(GameMIDlet.strings[14]);
                addItem(GameMIDlet.strings[4]);
                addItem(GameMIDlet.strings[3]);
                addItem(GameMIDlet.strings[12]);
                addItem(GameMIDlet.strings[13]);
                addItem(GameMIDlet.strings[2]);
                addItem(GameMIDlet.strings[5]);
                addItem(GameMIDlet.strings[8]);
                addItem(GameMIDlet.strings[6]);
                addItem(GameMIDlet.strings[7]);
                addItem(GameMIDlet.strings[11]);
                // Passing null keeps the earlier wrapped text but sets the panel geometry that
                // drawSelectionPanel draws into.
                setMessage(null, 160, 4, 26);
                needsRedraw = true;
                // Matches the thirteen items above; drawSelectionPanel uses selectedIndex both as
                // the item and as the selector animation index.
                itemCount = 13;
                break;

            case STATE_CONTINUE:
                addItem(GameMIDlet.strings[0]);
                addItem(GameMIDlet.strings[20]);
                itemCount = 2;
                break;

            case STATE_SLIDESHOW:
                splashFrame = 0;
                // Centers the first frame; later frames are drawn at the same position whatever
                // their size.
                splashX = 176 - GameMIDlet.frames[splashFrame].getWidth() >> 1;
                splashY = 208 - GameMIDlet.frames[splashFrame].getHeight() >> 1;

                // Uses wall-clock time rather than now, because update measures the slideshow with
                // System.currentTimeMillis.
                stateStartTime = System.currentTimeMillis();
                splashFrameTime = 20000 / GameMIDlet.frames.length;
                String text = (new StringBuffer()).
                    append("HYPER BLOCKS \n V. ").
                    append(GameMIDlet.version).
                    append("\n\n").
                    append(GameMIDlet.strings[33]).
                    toString();
                int frameWidth = GameMIDlet.frames[0].getWidth();
                GameMIDlet.frames[0].getHeight();
                // The caption panel takes the first frame's width with 10 pixels of padding, and
                // setMessage still raises panelWidth to at least 120.
                setMessage(text, frameWidth, 10, 10);
                break;

            case STATE_SEND_SCORE:
                // A mode array of length 2 takes the default branch of the alert-style switches
                // below, so the dialogs use style 3.
                byte[] options = {0, 2};
                // registerPlayer returns at once when a player code is already stored. Otherwise
                // it may ask, register and switch to STATE_MAIN on refusal or on certain server
                // answers.
                registerPlayer(GameMIDlet.responseBuffer, GameMIDlet.netStrings,
                    GameMIDlet.font, -15781286, options, GameMIDlet.buttons);

                // Skipped when registration already fell back to the main menu.
                if (state != STATE_MAIN) {
                    runScoreRequest(GameMIDlet.responseBuffer,
                        GameMIDlet.font, -15781286, options, GameMIDlet.buttons);
                }

                // After a successful send the first ranking screen is built next; any return to
                // STATE_MAIN on the way rebuilds the main menu instead.
                if (state != STATE_MAIN) {
                    layoutTextPositions();
                    setState(STATE_HYPER);
                } else {
                    setState(STATE_MAIN);
                }
                break;

            case STATE_HYPER:
                byte[] hyper = {0, 2};
                title = GameMIDlet.strings[41];
                footerY = (20 - GameMIDlet.buttons.iconHeight(0) >> 1) + 188;
                registerPlayer(GameMIDlet.responseBuffer, GameMIDlet.netStrings,
                    GameMIDlet.font, -15781286, hyper, GameMIDlet.buttons);

                if (state != STATE_MAIN) {
                    // Menu data is loaded only when registration did not fall back to the main
                    // menu.
                    GameMIDlet.loadMenuData();
                    // Selects the first ranking type; writeRequestType sends this byte to the
                    // server.
                    requestType = 1;
                    runGetScoresRequest(GameMIDlet.responseBuffer,
                        GameMIDlet.netStrings, GameMIDlet.font,
                        -15781286, hyper, GameMIDlet.buttons);

                    if (highScores != null) {
                        // Example: scrollStep 40, 10 rows plus one extra row and 3 visible rows
                        // give 40 * 8 = 320. Lists shorter than the visible area give a negative
                        // value, which is clamped to 0.
                        scrollTarget = scrollStep * (highScores.length + extraRowCount - visibleRowCount);
                        if (scrollTarget < 0) {
                            scrollTarget = 0;
                        }

                        // Requires highScores to be non-null because it reads its length for
                        // rowCount.
                        initScoreTable();
                    } else {
                        // A zero-row response leaves highScores null, so the screen returns to the
                        // main menu.
                        setState(STATE_MAIN);
                    }
                }
                break;

            case STATE_RANKING:
                byte[] ranking = {0, 2};
                title = GameMIDlet.strings[42];
                footerY = (20 - GameMIDlet.buttons.iconHeight(0) >> 1) + 188;
                registerPlayer(GameMIDlet.responseBuffer, GameMIDlet.netStrings,
                    GameMIDlet.font, -15781286, ranking, GameMIDlet.buttons);
                // Unlike the first ranking screen, menu data is loaded here even when registration
                // fell back to the main menu.
                GameMIDlet.loadMenuData();

                if (state != STATE_MAIN) {
                    // Selects the second ranking type for the request body.
                    requestType = 2;
                    runGetScoresRequest(GameMIDlet.responseBuffer,
                        GameMIDlet.netStrings, GameMIDlet.font,
                        -15781286, ranking, GameMIDlet.buttons);

                    if (highScores != null) {
                        scrollTarget = scrollStep * (highScores.length + extraRowCount - visibleRowCount);
                        if (scrollTarget < 0) {
                            scrollTarget = 0;
                        }

                        initScoreTable();
                    } else {
                        setState(STATE_MAIN);
                    }
                }
                break;

            case STATE_DELETE_SAVE:
                setMessage(GameMIDlet.strings[21], 160, 4, 26);
                needsRedraw = true;
                break;
        }

        // Set after the switch, so render starts drawing once any screen has been built.
        initialized = true;
    }

    /**
     * Convenience helper for static list entries where display text and selection
     * key are identical.
     */
    private final int addItem(String s) {
        // Uses the same string for the label and the value.
        return addItemWithValue(s, s);
    }

    /**
     * Adds an item whose visible label and logical value may differ.
     * For the current menu scenes both values generally match.
     */
    private final int addItemWithValue(String title, String value) {
        // Title and value are appended together so both vectors keep the same index for each item.
        itemTitles.addElement(title);

        itemValues.addElement(value);

        // Returns the new item's position; the callers in this class ignore it and keep itemCount
        // themselves.
        return itemTitles.size() - 1;
    }

    // ---------------------------------------------------------------------
    // Input-facing helpers
    // ---------------------------------------------------------------------

    /**
     * Handles the up key for text viewers, the language picker and the rankings.
     */
    public final void scrollUp() {
        // Ranking screens move 10 pixels per press and never go above 0, the top of the table.
        switch (state) {
            default:
                break;

            case STATE_HYPER:
            case STATE_RANKING:
                scrollPixels += 10;
                if (scrollPixels > 0) {
                    scrollPixels = 0;
                }
                break;

            case STATE_ABOUT:
            case STATE_HELP_TEXT:
                // Text screens move one wrapped line per press and stop at the first line.
                scrollOffset--;
                if (scrollOffset < 0) {
                    scrollOffset = 0;
                }
                break;

            case STATE_LANGUAGE:
                // Same wrap as cursorUp: going up from the first language selects the last, and an
                // empty list stays at 0.
                selectedIndex--;
                if (selectedIndex < 0) {
                    selectedIndex = itemCount > 0 ? itemCount - 1 : 0;
                }
                break;

            case STATE_HELP_BLOCKS:
                break;
        }
    }

    /**
     * Handles the down key for text viewers, the language picker and the rankings.
     */
    public final void scrollDown() {
        switch (state) {
            default:
                break;

            case STATE_HYPER:
            case STATE_RANKING:
                // The lower limit puts the last row at the top of the table area; 10 rows of
                // height 40 stop at -360. rowCount leaves out the ". . ." gap row.
                scrollPixels -= 10;
                if (scrollPixels < -((rowCount - 1) * rowHeight)) {
                    scrollPixels = -((rowCount - 1) * rowHeight);
                }
                break;

            case STATE_ABOUT:
            case STATE_HELP_TEXT:
                scrollOffset++;
                // Allows scrolling one line past the last full page: 10 wrapped lines with 4 per
                // page stop at offset 7, and texts shorter than a page stay at 0.
                if (scrollOffset + linesPerPage > wrappedLines.length + 1) {
                    scrollOffset = wrappedLines.length + 1 - linesPerPage;
                    if (scrollOffset < 0) {
                        scrollOffset = 0;
                    }
                }
                break;

            case STATE_LANGUAGE:
                // The guard avoids a division by zero when the list is empty.
                if (itemCount > 0) {
                    selectedIndex = (selectedIndex + 1) % itemCount;
                }
                break;

            case STATE_HELP_BLOCKS:
                break;
        }
    }

    /**
     * Cursor movement for list-based scenes. Selection wraps around the end.
     */
    public final void cursorUp() {
        // Going up from the first item wraps to the last; with no items the cursor stays at 0.
        selectedIndex--;
        if (selectedIndex < 0) {
            selectedIndex = itemCount > 0 ? itemCount - 1 : 0;
        }
    }

    public final void cursorDown() {
        // Modulo wraps the last item back to 0; the guard avoids a division by zero on an empty
        // list.
        if (itemCount > 0) {
            selectedIndex = (selectedIndex + 1) % itemCount;
        }
    }

    // ---------------------------------------------------------------------
    // Confirm / cancel handlers
    // ---------------------------------------------------------------------

    /**
     * Handles the select key for the current scene and translates it into either
     * an internal state change or an externally visible action.
     */
    public final void confirmSelection() {
        // Each case either rebuilds another screen through setState or sets actionPending and
        // actionResult for the owner.
        switch (state) {
            case STATE_SOUND_PROMPT:
                // Enables music before entering the main menu. musicJustStarted arms the
                // three-second restart check in updateMusicState.
                MusicPlayer.getInstance().enabled = true;
                MusicPlayer.getInstance().play(GameMIDlet.musicTrack);
                musicJustStarted = true;
                setState(STATE_MAIN);
                break;

            case STATE_MAIN:
                // During the intro the first press only skips to the final layout; a second press
                // acts on the selected entry.
                if (animState != 16) {
                    snapToFinalLayout();
                    animState = 16;
                    break;
                }

                if (selectedIndex == newGameIndex) {
                    if (animState == 16) {
                        // prepareGame runs first so hasSavedGame reflects the current save. With a
                        // save the player picks continue or delete; otherwise a fresh run is set
                        // up and reported with result 0.
                        GameMIDlet.prepareGame();
                        if (GameMIDlet.hasSavedGame) {
                            setState(STATE_CONTINUE);
                            layoutTextPositions();
                        } else {
                            GameMIDlet.gameMode = 3;
                            GameMIDlet.playTime = 0;
                            GameMIDlet.playerId = 0L;
                            GameMIDlet.runCount = 1;
                            actionPending = true;
                            actionResult = 0;
                        }
                    }
                } else if (selectedIndex == optionsIndex) {
                    // The optionsIndex entry opens the options screen.
                    state = STATE_OPTIONS;
                    setState(STATE_OPTIONS);
                    layoutTextPositions();
                } else if (selectedIndex == highScoresIndex) {
                    // The highScoresIndex entry opens the rankings menu.
                    setState(STATE_RANKINGS_MENU);
                    layoutTextPositions();
                } else if (selectedIndex == webIndex) {
                    // The webIndex entry asks for confirmation and opens score submission
                    // when the answer is 1.
                    byte mode[] = {0, 2};
                    GameMIDlet.display().setFullScreen((byte) 4);
                    GameMIDlet.display().setFullScreen((byte) 5);

                    if (AlertDialog.showAlert(
                                  GameMIDlet.strings[43],
                                  GameMIDlet.font,
                                  -15781286,
                                  1,
                                  (byte) 3,
                                  GameMIDlet.buttons,
                                  mode,
                                  null,
                                  GameMIDlet.display()) ==
                              1) {
                        // Rebuilding STATE_MAIN on any other answer replays startMenuSlideIn,
                        // which snaps straight to the final layout once introSeen is set.
                        setState(STATE_SUBMIT_SCORE);
                    } else {
                        setState(STATE_MAIN);
                    }
                } else if (selectedIndex == helpIndex) {
                    // The helpIndex entry opens the help menu.
                    state = STATE_HELP;
                    setState(STATE_HELP);
                    layoutTextPositions();
                } else if (selectedIndex == aboutIndex) {
                    // The aboutIndex entry shows the about text.
                    setState(STATE_ABOUT);
                } else {
                    // Any other entry, including exitIndex, ends the menu with result 1.
                    actionPending = true;
                    actionResult = 1;
                }
                break;

            case STATE_HELP:
                switch (selectedIndex) {
                    case 0:
                        setState(STATE_HELP_TEXT);
                        break;

                    case 1:
                        setState(STATE_HELP_BLOCKS);
                        break;
                }
                break;

            case STATE_RANKINGS_MENU:
                switch (selectedIndex) {
                    case 0:
                        setState(STATE_HYPER);
                        break;

                    case 1:
                        setState(STATE_RANKING);
                        break;
                }
                break;

            case STATE_LANGUAGE:
                // selectedIndex serves as the language id and as the index into both file tables,
                // so the item order must match those tables.
                GameMIDlet.languageId = (byte) selectedIndex;
                GameMIDlet.strings = GameMIDlet.loadStrings(GameMIDlet.languageFiles[selectedIndex]);
                GameMIDlet.netStrings = GameMIDlet.loadStrings(GameMIDlet.netLanguageFiles[selectedIndex]);
                GameMIDlet.applyLanguage();
                // A first-time language choice continues to the sound prompt, which then leads to
                // the main menu.
                setState(STATE_SOUND_PROMPT);
                break;

            case STATE_OPTIONS_LANGUAGE:
                GameMIDlet.languageId = (byte) selectedIndex;
                GameMIDlet.strings = GameMIDlet.loadStrings(GameMIDlet.languageFiles[selectedIndex]);
                GameMIDlet.netStrings = GameMIDlet.loadStrings(GameMIDlet.netLanguageFiles[selectedIndex]);
                GameMIDlet.applyLanguage();
                setState(STATE_OPTIONS);
                // setState already reset the cursor; the options screen opens on the music toggle.
                selectedIndex = 0;
                break;

            case STATE_OPTIONS:
                switch (selectedIndex) {
                    case 0:
                        // Toggles in place without rebuilding the screen: only the label in slot 0
                        // is replaced, and the music is started or stopped to match.
                        MusicPlayer.getInstance().enabled = !MusicPlayer.getInstance().enabled;
                        if (MusicPlayer.getInstance().enabled) {
                            itemTitles.setElementAt((new StringBuffer())
                                .append(GameMIDlet.strings[29])
                                .append(" ")
                                .append(GameMIDlet.strings[30])
                                .toString(), 0);
                            MusicPlayer.getInstance().play(GameMIDlet.musicTrack);
                            // Arms updateMusicState so it starts timing from the next frame
                            // instead of restarting at once.
                            musicJustStarted = true;
                        } else {
                            MusicPlayer.getInstance().stop(GameMIDlet.musicTrack);
                            itemTitles.setElementAt((new StringBuffer())
                                .append(GameMIDlet.strings[29])
                                .append(" ")
                                .append(GameMIDlet.strings[31])
                                .toString(), 0);
                        }
                        break;

                    case 1:
                        setState(STATE_OPTIONS_LANGUAGE);
                        layoutTextPositions();
                        break;
                }
                break;

            case STATE_EXIT:
                actionPending = true;
                actionResult = 1;
                break;

            case STATE_CONTINUE:
                switch (selectedIndex) {
                    case 0:
                        actionPending = true;
                        actionResult = 0;
                        break;

                    case 1:
                        setState(STATE_DELETE_SAVE);
                        break;
                }
                break;

            case STATE_SLIDESHOW:
                actionPending = true;
                actionResult = 0;
                // Same steps as the slideshow timeout in update, so pressing select ends it early
                // with result 0.
                GameMIDlet.setResult(0);
                GameMIDlet.runCount++;
                GameMIDlet.onGameOver();
                break;

            case STATE_DELETE_SAVE:
                // Opens and closes the record named savedhyperblocks before reporting result 0.
                GameMIDlet.openRecord("savedhyperblocks");
                GameMIDlet.closeRecord();
                actionPending = true;
                actionResult = 0;
                break;
        }
    }

    /**
     * Handles contextual back navigation inside multi-layered menu flows.
     */
    public final void goBack() {
        // Each back path rebuilds the parent screen with setState and then sets the cursor to the
        // entry that led here; the cursor must be set after setState, which resets it to 0.
        switch (state) {
            case STATE_SOUND_PROMPT:
                // Going back on the sound prompt disables music and enters the main menu without
                // starting playback.
                MusicPlayer.getInstance().enabled = false;
                setState(STATE_MAIN);
                selectedIndex = newGameIndex;
                break;

            case STATE_ABOUT:
                setState(STATE_MAIN);
                selectedIndex = aboutIndex;
                break;

            case STATE_HELP:
                state = STATE_MAIN;
                setState(STATE_MAIN);
                // Main-menu returns skip the intro and force the resting step, so the next select
                // acts on the entry at once.
                snapToFinalLayout();
                animState = 16;
                selectedIndex = helpIndex;
                break;

            case STATE_BLANK:
                setState(STATE_OPTIONS);
                break;

            case STATE_RANKINGS_MENU:
                setState(STATE_MAIN);
                break;

            case STATE_OPTIONS_LANGUAGE:
                setState(STATE_OPTIONS);
                break;

            case STATE_OPTIONS:
                state = STATE_MAIN;
                setState(STATE_MAIN);
                snapToFinalLayout();
                animState = 16;
                selectedIndex = optionsIndex;
                break;

            case STATE_EXIT:
                state = STATE_MAIN;
                setState(STATE_MAIN);
                snapToFinalLayout();
                animState = 16;
                selectedIndex = exitIndex;
                break;

            case STATE_HELP_TEXT:
                setState(STATE_HELP);
                // Returns to the help list with the cursor on the entry that opened this text.
                selectedIndex = 0;
                break;

            case STATE_HELP_BLOCKS:
                setState(STATE_HELP);
                selectedIndex = 1;
                break;

            case STATE_CONTINUE:
                state = STATE_MAIN;
                setState(STATE_MAIN);
                snapToFinalLayout();
                animState = 16;
                selectedIndex = newGameIndex;
                break;

            case STATE_HYPER:
            case STATE_RANKING:
                setState(STATE_MAIN);
                break;

            case STATE_DELETE_SAVE:
                setState(STATE_MAIN);
                // Returns to the main menu in its final layout, leaving the save record untouched.
                snapToFinalLayout();
                break;

            default:
                break;
        }
    }

    // ---------------------------------------------------------------------
    // Shared rendering helpers
    // ---------------------------------------------------------------------

    /**
     * Draws the left soft-key icon on the bottom bar.
     */
    private final void drawFooter(Graphics g) {
        // Resets the clip first because earlier draws may have narrowed it.
        g.setClip(0, 0, 176, 208);
        GameMIDlet.buttons.drawIcon(g, (byte) 0, 5, footerY, 176, 208, 20);
    }

    private final void drawScrollArrows(Graphics g) {
        // The two scroll arrows sit side by side, meeting at the center column x 88.
        int upArrowX = 88 - GameMIDlet.buttons.iconWidth(5);
        int arrowsY = footerBaseY + (20 - GameMIDlet.buttons.iconHeight(5) >> 1);
        GameCanvas.resetClip(g);
        GameMIDlet.buttons.drawIcon(g, (byte) 6, upArrowX, arrowsY, 176, 208, 20);
        GameMIDlet.buttons.drawIcon(g, (byte) 5, 88, arrowsY, 176, 208, 20);
    }

    private final void drawBackButton(Graphics g) {
        int backX = 171 - GameMIDlet.buttons.iconWidth(1);
        GameMIDlet.buttons.drawIcon(g, (byte) 1, backX, backButtonY, 176, 208, 20);
    }

    /**
     * Draws a plain centered text list with one active selection bar.
     */
    private final void drawListMenu(Graphics g) {
        int spacing;
        int startY;
        drawBackground(g);
        spacing = GameMIDlet.font.lineHeight;
        g.setColor(-1);
        // Header band: a full-width strip with a one-pixel border drawn as two nested rectangles.
        g.fillRect(0, 27, 176, spacing + 4);
        g.setColor(-15781286);
        g.fillRect(0, 28, 176, spacing + 2);
        // The header text follows selectedIndex through languageNames, so the title changes
        // language as the cursor moves.
        GameMIDlet.font.drawText(g, languageNames[selectedIndex], 0, 27, 176, spacing, 3);
        // Vertically centers the rows with 6-pixel gaps; 5 items of height 12 take 60 + 24 = 84
        // pixels, so the first row starts at (208 - 84) >> 1 = 62.
        startY = 208 - (itemCount * spacing + (itemCount - 1) * 6) >> 1;

        for (int i = 0; i < itemCount; i++) {
            g.setClip(0, 0, 176, 208);
            GameMIDlet.font.width(itemTitles.elementAt(i).toString().toCharArray());

            // The highlight bar spans the full width and is two pixels taller than the text on
            // each side.
            if (i == selectedIndex) {
                g.setColor(-15781286);
                g.fillRect(0, startY - 2, 176, spacing + 4);
                g.setColor(-1);
                g.fillRect(0, startY - 1, 176, spacing + 2);
            }

            GameMIDlet.font.drawText(g, itemTitles.elementAt(i).toString(), 0, startY - 2, 176, spacing, 3);
            startY += spacing + 6;
        }

        g.setColor(-1);
        // Bottom bar with its border; the left soft key is drawn over it.
        g.fillRect(0, 188, 176, 20);
        g.setColor(-16777216);
        g.fillRect(0, 189, 176, 18);
        drawFooter(g);
    }

    /**
     * Draws the arrows on both sides of the selected entry in the bottom bar.
     */
    private final void drawSelectedItemArrows(Graphics g) {
        g.setClip(0, 0, 176, 208);

        // Places the arrows 5 pixels outside the centered label; a label 60 wide gives lx 58, the
        // left arrow at 53 minus its width and the right arrow at 123.
        String selected = itemTitles.elementAt(selectedIndex).toString();
        int textWidth = GameMIDlet.font.width(selected.toCharArray());
        int lx = 176 - textWidth >> 1;
        int leftArrowX = (lx - 5) - GameMIDlet.buttons.iconWidth(3);
        int rightArrowX = lx + textWidth + 5;

        GameMIDlet.buttons.drawIcon(g, (byte) 3, leftArrowX, arrowY, 176, 208, 20);
        GameMIDlet.buttons.drawIcon(g, (byte) 4, rightArrowX, arrowY, 176, 208, 20);
    }

    private final void drawSelectedBar(Graphics g) {
        g.setClip(0, 0, 176, 208);
        g.setColor(-1);
        // Bar drawn at footerBaseY, which moves during intro step 15, so the label rises with it.
        g.fillRect(0, footerBaseY, 176, 20);
        g.setColor(-16777216);
        g.fillRect(0, footerBaseY + 1, 176, 18);
        GameMIDlet.font.drawText(g, itemTitles.elementAt(selectedIndex).toString(), 0, footerBaseY - 2, 176, 20, 3);
    }

    /**
     * Static so it can be shared by every screen that shows the menu background.
     */
    private static void drawBackground(Graphics g) {
        g.setClip(0, 0, 176, 208);
        g.drawImage(GameMIDlet.background, 0, 0, 20);
    }

    /**
     * Draws the start-up prompt with its two soft-key labels.
     */
    private static void drawSoundPrompt(Graphics g) {
        // Fills black, centers the prompt text and places the strings[30] and strings[31] labels
        // at the bottom corners, 3 pixels from each edge.
        g.setColor(-16777216);
        g.fillRect(0, 0, 176, 208);
        g.setClip(0, 0, 176, 208);
        GameMIDlet.font.drawText(g, GameMIDlet.strings[18], 0, 0, 176, 208, 3);
        byte footerInset = 3;
        g.setClip(0, 0, 176, 208);
        GameMIDlet.font.drawString(g, GameMIDlet.strings[30], footerInset, 188, 20);
        int labelWidth = GameMIDlet.font.width(GameMIDlet.strings[31].toCharArray());
        // Right-aligns the second label by subtracting its measured width.
        int rightX = 176 - (labelWidth + footerInset);
        g.setClip(0, 0, 176, 208);
        GameMIDlet.font.drawString(g, GameMIDlet.strings[31], rightX, 188, 20);
    }

    /**
     * Draws up to four diagonals through the center (88, 104) and up to six horizontal lines
     * mirrored about y 104. For each index below the finished count the whole line is drawn, at
     * the count only the part up to the beam or lineProgressX, and above it nothing.
     */
    private final void drawSpeedLines(Graphics g) {
        g.setClip(0, 0, 176, 208);
        g.setColor(9028836);

        for (int i = 0; i < 4; i++) {
            int x1;
            int y1;
            int x2;
            int y2;

            switch (i) {
                case 0:
                    // Setting lineLeftX and lineRightX here, inside the draw, is what supplies the
                    // beam endpoints that updateIntroAnimation reads.
                    lineLeftX = 88;
                    lineRightX = 88;
                    if (i < verticalLinesShown) {
                        x1 = lineLeftX;
                        y1 = 0;
                        x2 = lineRightX;
                        y2 = 208;
                    } else if (i == verticalLinesShown) {
                        x1 = lineLeftX;
                        y1 = 0;
                        x2 = beamLeftX;
                        y2 = beamY;
                    } else {
                        continue;
                    }
                    break;

                case 1:
                    if (i < verticalLinesShown) {
                        lineLeftX = 48;
                        lineRightX = 128;
                        g.drawLine(lineLeftX, 0, lineRightX, 208);
                        x1 = lineRightX;
                        y1 = 0;
                        x2 = lineLeftX;
                        y2 = 208;
                    } else if (i == verticalLinesShown) {
                        lineLeftX = 48;
                        lineRightX = 128;
                        // The partial diagonal is drawn as two segments, one from each top
                        // endpoint to its moving beam end.
                        g.drawLine(lineLeftX, 0, beamLeftX, beamY);
                        x1 = lineRightX;
                        y1 = 0;
                        x2 = beamRightX;
                        y2 = beamY;
                    } else {
                        continue;
                    }
                    break;

                case 2:
                    if (i < verticalLinesShown) {
                        lineLeftX = 0;
                        lineRightX = 176;
                        g.drawLine(lineLeftX, 0, lineRightX, 208);
                        x1 = lineRightX;
                        y1 = 0;
                        x2 = lineLeftX;
                        y2 = 208;
                    } else if (i == verticalLinesShown) {
                        lineLeftX = 0;
                        lineRightX = 176;
                        g.drawLine(lineLeftX, 0, beamLeftX, beamY);
                        x1 = lineRightX;
                        y1 = 0;
                        x2 = beamRightX;
                        y2 = beamY;
                    } else {
                        continue;
                    }
                    break;

                case 3:
                    if (i < verticalLinesShown) {
                        lineLeftX = -96;
                        lineRightX = 272;
                        g.drawLine(lineLeftX, 0, lineRightX, 208);
                        x1 = lineRightX;
                        y1 = 0;
                        x2 = lineLeftX;
                        y2 = 208;
                    } else if (i == verticalLinesShown) {
                        lineLeftX = -96;
                        lineRightX = 272;
                        g.drawLine(lineLeftX, 0, beamLeftX, beamY);
                        x1 = lineRightX;
                        y1 = 0;
                        x2 = beamRightX;
                        y2 = beamY;
                    } else {
                        continue;
                    }
                    break;

                default:
                    continue;
            }

            g.drawLine(x1, y1, x2, y2);
        }

        for (int i = 0; i < 6; i++) {
            int x1;
            int y1;
            int x2;
            int y2;
            switch (i) {
                case 0:
                    // Index 0 is the single center line at y 104 and has no skip branch, so it is
                    // drawn up to lineProgressX even before its turn.
                    if (i < horizontalLinesShown) {
                        x1 = 0;
                        y1 = 104;
                        x2 = 176;
                        y2 = 104;
                        break;
                    }

                    x1 = 0;
                    y1 = 104;
                    x2 = lineProgressX;
                    y2 = 104;
                    break;

                case 1:
                    if (i < horizontalLinesShown) {
                        // Indexes 1 to 5 each draw a pair, one line above and one below y 104 at
                        // the same distance.
                        g.drawLine(0, 79, 176, 79);
                        x1 = 0;
                        y1 = 129;
                        x2 = 176;
                        y2 = 129;
                    } else if (i == horizontalLinesShown) {
                        g.drawLine(0, 79, lineProgressX, 79);
                        x1 = 0;
                        y1 = 129;
                        x2 = lineProgressX;
                        y2 = 129;
                    } else {
                        continue;
                    }
                    break;

                case 2:
                    if (i < horizontalLinesShown) {
                        g.drawLine(0, 69, 176, 69);
                        x1 = 0;
                        y1 = 139;
                        x2 = 176;
                        y2 = 139;
                    } else if (i == horizontalLinesShown) {
                        g.drawLine(0, 69, lineProgressX, 69);
                        x1 = 0;
                        y1 = 139;
                        x2 = lineProgressX;
                        y2 = 139;
                    } else {
                        continue;
                    }
                    break;

                case 3:
                    if (i < horizontalLinesShown) {
                        g.drawLine(0, 56, 176, 56);
                        x1 = 0;
                        y1 = 152;
                        x2 = 176;
                        y2 = 152;
                    } else if (i == horizontalLinesShown) {
                        g.drawLine(0, 56, lineProgressX, 56);
                        x1 = 0;
                        y1 = 152;
                        x2 = lineProgressX;
                        y2 = 152;
                    } else {
                        continue;
                    }
                    break;

                case 4:
                    if (i < horizontalLinesShown) {
                        g.drawLine(0, 39, 176, 39);
                        x1 = 0;
                        y1 = 169;
                        x2 = 176;
                        y2 = 169;
                    } else if (i == horizontalLinesShown) {
                        g.drawLine(0, 39, lineProgressX, 39);
                        x1 = 0;
                        y1 = 169;
                        x2 = lineProgressX;
                        y2 = 169;
                    } else {
                        continue;
                    }
                    break;

                case 5:
                    if (i < horizontalLinesShown) {
                        g.drawLine(0, 10, 176, 10);
                        x1 = 0;
                        y1 = 198;
                        x2 = 176;
                        y2 = 198;
                    } else if (i == horizontalLinesShown) {
                        g.drawLine(0, 10, lineProgressX, 10);
                        x1 = 0;
                        y1 = 198;
                        x2 = lineProgressX;
                        y2 = 198;
                    } else {
                        continue;
                    }
                    break;

                default:
                    continue;
            }

            g.drawLine(x1, y1, x2, y2);
        }
    }

    /**
     * Composes the transition scene by revealing one block at a time.
     */
    private final void drawSceneSprites(Graphics g) {
        // Each step draws every earlier sprite as a static frame and animates the current one from
        // revealTime; the static frame drawn at a position differs from the animation index used
        // while it was revealed (animation 0 at (40, 41) becomes frame 2).
        g.setClip(0, 0, 176, 208);
        long revealTime = now - dotsStartTime;
        switch (dotStep) {
            default:
                break;

            case 0:
                GameMIDlet.sprites.drawAnimated(g, 0, revealTime, 40, 41, (byte) 0, false);
                break;

            case 1:
                GameMIDlet.sprites.draw(g, 2, 40, 41, (byte) 0);
                GameMIDlet.sprites.drawAnimated(g, 1, revealTime, 161, 80, (byte) 0, false);
                break;

            case 2:
                GameMIDlet.sprites.draw(g, 2, 40, 41, (byte) 0);
                GameMIDlet.sprites.draw(g, 5, 161, 80, (byte) 0);
                GameMIDlet.sprites.drawAnimated(g, 2, revealTime, 161, 12, (byte) 0, false);
                break;

            case 3:
                GameMIDlet.sprites.draw(g, 2, 40, 41, (byte) 0);
                GameMIDlet.sprites.draw(g, 5, 161, 80, (byte) 0);
                GameMIDlet.sprites.draw(g, 8, 161, 12, (byte) 0);
                GameMIDlet.sprites.drawAnimated(g, 3, revealTime, 69, 80, (byte) 0, false);
                break;

            case 4:
                GameMIDlet.sprites.draw(g, 2, 40, 41, (byte) 0);
                GameMIDlet.sprites.draw(g, 5, 161, 80, (byte) 0);
                GameMIDlet.sprites.draw(g, 8, 161, 12, (byte) 0);
                GameMIDlet.sprites.draw(g, 10, 69, 80, (byte) 0);
                GameMIDlet.sprites.drawAnimated(g, 4, revealTime, 124, 60, (byte) 0, false);
                break;

            case 5:
                GameMIDlet.sprites.draw(g, 2, 40, 41, (byte) 0);
                GameMIDlet.sprites.draw(g, 5, 161, 80, (byte) 0);
                GameMIDlet.sprites.draw(g, 8, 161, 12, (byte) 0);
                GameMIDlet.sprites.draw(g, 10, 69, 80, (byte) 0);
                GameMIDlet.sprites.draw(g, 13, 124, 60, (byte) 0);
                GameMIDlet.sprites.drawAnimated(g, 5, revealTime, 54, 151, (byte) 0, false);
                break;

            case 6:
                GameMIDlet.sprites.draw(g, 2, 40, 41, (byte) 0);
                GameMIDlet.sprites.draw(g, 5, 161, 80, (byte) 0);
                GameMIDlet.sprites.draw(g, 8, 161, 12, (byte) 0);
                GameMIDlet.sprites.draw(g, 10, 69, 80, (byte) 0);
                GameMIDlet.sprites.draw(g, 13, 124, 60, (byte) 0);
                GameMIDlet.sprites.draw(g, 16, 54, 151, (byte) 0);
                GameMIDlet.sprites.drawAnimated(g, 6, revealTime, 137, 171, (byte) 0, false);
                break;

            case 7:
                GameMIDlet.sprites.draw(g, 2, 40, 41, (byte) 0);
                GameMIDlet.sprites.draw(g, 5, 161, 80, (byte) 0);
                GameMIDlet.sprites.draw(g, 8, 161, 12, (byte) 0);
                GameMIDlet.sprites.draw(g, 10, 69, 80, (byte) 0);
                GameMIDlet.sprites.draw(g, 13, 124, 60, (byte) 0);
                GameMIDlet.sprites.draw(g, 16, 54, 151, (byte) 0);
                GameMIDlet.sprites.draw(g, 19, 137, 171, (byte) 0);
                GameMIDlet.sprites.drawAnimated(g, 7, revealTime, 14, 132, (byte) 0, false);
                break;

            case 8:
                GameMIDlet.sprites.draw(g, 2, 40, 41, (byte) 0);
                GameMIDlet.sprites.draw(g, 5, 161, 80, (byte) 0);
                GameMIDlet.sprites.draw(g, 8, 161, 12, (byte) 0);
                GameMIDlet.sprites.draw(g, 10, 69, 80, (byte) 0);
                GameMIDlet.sprites.draw(g, 13, 124, 60, (byte) 0);
                GameMIDlet.sprites.draw(g, 16, 54, 151, (byte) 0);
                GameMIDlet.sprites.draw(g, 19, 137, 171, (byte) 0);
                GameMIDlet.sprites.draw(g, 21, 14, 132, (byte) 0);
                GameMIDlet.sprites.drawAnimated(g, 8, revealTime, 28, 198, (byte) 0, false);
                break;

            case 9:
                GameMIDlet.sprites.draw(g, 2, 40, 41, (byte) 0);
                GameMIDlet.sprites.draw(g, 5, 161, 80, (byte) 0);
                GameMIDlet.sprites.draw(g, 8, 161, 12, (byte) 0);
                GameMIDlet.sprites.draw(g, 10, 69, 80, (byte) 0);
                GameMIDlet.sprites.draw(g, 13, 124, 60, (byte) 0);
                GameMIDlet.sprites.draw(g, 16, 54, 151, (byte) 0);
                GameMIDlet.sprites.draw(g, 19, 137, 171, (byte) 0);
                GameMIDlet.sprites.draw(g, 21, 14, 132, (byte) 0);
                GameMIDlet.sprites.draw(g, 24, 28, 198, (byte) 0);
                GameMIDlet.sprites.drawAnimated(g, 9, revealTime, 105, 128, (byte) 0, false);
                break;

            case 10:
                GameMIDlet.sprites.draw(g, 2, 40, 41, (byte) 0);
                GameMIDlet.sprites.draw(g, 5, 161, 80, (byte) 0);
                GameMIDlet.sprites.draw(g, 8, 161, 12, (byte) 0);
                GameMIDlet.sprites.draw(g, 10, 69, 80, (byte) 0);
                GameMIDlet.sprites.draw(g, 13, 124, 60, (byte) 0);
                GameMIDlet.sprites.draw(g, 16, 54, 151, (byte) 0);
                GameMIDlet.sprites.draw(g, 19, 137, 171, (byte) 0);
                GameMIDlet.sprites.draw(g, 21, 14, 132, (byte) 0);
                GameMIDlet.sprites.draw(g, 24, 28, 198, (byte) 0);
                GameMIDlet.sprites.draw(g, 26, 105, 128, (byte) 0);
                break;
        }
    }

    private final void drawTitleLogo(Graphics g) {
        g.setClip(0, 0, 176, 208);
        g.drawImage(GameMIDlet.titleImage, titleX, titleY, 20);
    }

    private final void drawSubtitleLogo(Graphics g) {
        g.setClip(0, 0, 176, 208);
        g.drawImage(GameMIDlet.subtitleImage, subtitleX, subtitleY, 20);
    }

    /**
     * Draws the selected entry on the bottom bar together with its arrows and soft keys.
     */
    private final void drawMenuScreen(Graphics g) {
        // Recomputes the footer offsets on every frame before drawing the selected label, its
        // arrows and both soft keys.
        layoutTextPositions();
        drawSelectedBar(g);
        drawSelectedItemArrows(g);
        drawFooter(g);
        drawBackButton(g);
    }

    private final void drawLogoScreen(Graphics g) {
        // Once logoX reaches 0 the frame is anchored 19 pixels left of the screen so its rounded
        // left corners stay hidden, and logoExtraWidth stretches its right side; before that the
        // frame hugs the logo with 10 pixels on each side.
        g.setColor(-6697984);
        g.fillRect(0, 0, 176, 208);
        // The cloud rises by logoBounceY as the frame opens.
        g.drawImage(GameMIDlet.cloudImage, 17, -logoBounceY, 20);
        g.setColor(-16777216);
        if (logoX >= 0) {
            g.fillRoundRect(-19, 48 - logoBounceY, logoX + logoWidth + 10 + logoExtraWidth + 19, 129 + (logoBounceY << 1), 19, 19);
        } else {
            g.fillRoundRect(logoX - 10, 48 - logoBounceY, logoWidth + 20 + logoExtraWidth, 129 + (logoBounceY << 1), 19, 19);
        }
        g.drawImage(GameMIDlet.logoImage, logoX, logoY, 20);
    }

    private final void drawAnimatedScene(Graphics g) {
        GameCanvas.resetClip(g);
        // Layers build up with the intro step; steps 15 and 16 add the bottom bar, and any other
        // animState draws nothing.
        switch (animState) {
            case 10:
                drawBackground(g);
                break;

            case 11:
                drawBackground(g);
                drawSpeedLines(g);
                break;

            case 12:
                drawBackground(g);
                drawSpeedLines(g);
                drawSceneSprites(g);
                break;

            case 13:
                drawBackground(g);
                drawSpeedLines(g);
                drawSceneSprites(g);
                drawTitleLogo(g);
                break;

            case 14:
                drawBackground(g);
                drawSpeedLines(g);
                drawSceneSprites(g);
                drawTitleLogo(g);
                drawSubtitleLogo(g);
                break;

            case 15:
            case 16:
                drawBackground(g);
                drawSpeedLines(g);
                drawSceneSprites(g);
                drawTitleLogo(g);
                drawSubtitleLogo(g);
                drawSelectedBar(g);
                drawSelectedItemArrows(g);
                drawFooter(g);
                break;
        }
    }

    /**
     * Draws a panel with the animated picture and caption of the selected item.
     */
    private final void drawSelectionPanel(Graphics g) {
        GameCanvas.resetClip(g);

        // Center of the panel, used as the anchor point for the selector animation.
        int panelInnerX = panelX + (panelWidth - 2 >> 1);
        int panelInnerY = panelY + (panelHeight - 3 >> 1);

        if (needsRedraw) {
            GameCanvas.drawCheckerboard(g, 0, 0, 176, 208);
            needsRedraw = false;
        }

        // Stripe inset is textPaddingY - 6, so padding 26 gives a band starting 20 pixels inside
        // the frame.
        fillFrame(g, panelX, panelY, panelWidth, panelHeight, textPaddingY - 6);
        GameMIDlet.selector.drawAnimated(g, selectedIndex, System.currentTimeMillis(), panelInnerX, panelInnerY, (byte) 0, true);
        GameCanvas.resetClip(g);
        GameMIDlet.font.drawString(g, itemTitles.elementAt(selectedIndex).toString(), panelX + (panelWidth >> 1), panelInnerY + GameMIDlet.selector.itemHeight(selectedIndex) + 5, 3);

        int backX = panelX + panelWidth - GameMIDlet.buttons.iconWidth(1) - 4;
        // Mirrored from the panel top, this is 12 pixels above the panel bottom only because the
        // panel is vertically centered; panelY 44 gives 152.
        int backY = 208 - panelY - 12 - (GameMIDlet.buttons.iconHeight(1) >> 1);
        GameMIDlet.buttons.drawIcon(g, (byte) 1, backX, backY, 176, 208, 20);
        // The arrows sit 45 pixels in from each side of the panel, centered on their own widths.
        int leftArrowX = panelX + 45 - (GameMIDlet.buttons.iconWidth(3) >> 1);
        int rightArrowX = (176 - panelX) - 45 - (GameMIDlet.buttons.iconWidth(4) >> 1);
        int arrowStripY = 208 - panelY - 12 - (GameMIDlet.buttons.iconHeight(3) >> 1);

        GameMIDlet.buttons.drawIcon(g, (byte) 3, leftArrowX, arrowStripY, GameMIDlet.buttons.iconWidth(3), GameMIDlet.buttons.iconHeight(3), 20);
        GameMIDlet.buttons.drawIcon(g, (byte) 4, rightArrowX, arrowStripY, GameMIDlet.buttons.iconWidth(4), GameMIDlet.buttons.iconHeight(4), 20);
    }

    /**
     * Draws a checkerboard dialog containing a scrollable text body.
     */
    private final void drawMessagePanel(Graphics g) {
        // The checkerboard is painted only on the first draw after setState; later frames repaint
        // just the panel.
        if (needsRedraw) {
            GameCanvas.drawCheckerboard(g, 0, 0, 176, 208);
            needsRedraw = false;
        }

        fillFrame(g, panelX, panelY, panelWidth, panelHeight, textPaddingY - 6);
        drawMessageText(g, panelX + textPaddingX, panelY + textPaddingY, panelWidth - (textPaddingX << 1));
        int backX = panelX + panelWidth - GameMIDlet.buttons.iconWidth(1) - 4;
        int backY = 208 - panelY - 12 - (GameMIDlet.buttons.iconHeight(1) >> 1);
        GameMIDlet.buttons.drawIcon(g, (byte) 1, backX, backY, 176, 208, 20);
        // Up and down arrows are centered horizontally, one 12 pixels below the panel top and one
        // 12 pixels above its bottom.
        int arrowsX = panelX + (panelWidth >> 1) - (GameMIDlet.buttons.iconWidth(5) >> 1);
        int topActionY = panelY + 12 - (GameMIDlet.buttons.iconHeight(6) >> 1);
        int bottomActionY = 208 - panelY - 12 - (GameMIDlet.buttons.iconHeight(5) >> 1);
        GameCanvas.resetClip(g);
        GameMIDlet.buttons.drawIcon(g, (byte) 6, arrowsX, topActionY, 176, 208, 20);
        GameMIDlet.buttons.drawIcon(g, (byte) 5, arrowsX, bottomActionY, 176, 208, 20);
    }

    /**
     * Draws a checkerboard dialog with a text body and two soft-key icons.
     */
    private final void drawConfirmPanel(Graphics g) {
        if (needsRedraw) {
            GameCanvas.drawCheckerboard(g, 0, 0, 176, 208);
            needsRedraw = false;
        }

        fillFrame(g, panelX, panelY, panelWidth, panelHeight, textPaddingY - 6);
        drawMessageText(g, panelX + textPaddingX, panelY + textPaddingY, panelWidth - (textPaddingX << 1));
        // The two soft-key icons sit in the lower corners of the panel, 4 pixels in from each
        // edge.
        GameMIDlet.buttons.drawIcon(g, (byte) 0, panelX + 4, panelY + (panelHeight - 4 - GameMIDlet.buttons.iconHeight(0)), 176, 208, 20);
        GameMIDlet.buttons.drawIcon(g, (byte) 1, panelX + panelWidth - (4 + GameMIDlet.buttons.iconWidth(1)), panelY + (panelHeight - 4 - GameMIDlet.buttons.iconHeight(1)), 176, 208, 20);
    }

    private final void drawMessageText(Graphics g, int x, int y, int width) {
        if (wrappedLines.length > linesPerPage) {
        }

        // Draws linesPerPage lines starting at scrollOffset from the lines wrapped in setMessage,
        // so message and wrappedLines must come from the same setMessage call.
        GameMIDlet.font.drawWrapped(g, message.toCharArray(), wrappedLines, x, y, width, 17, scrollOffset, linesPerPage);
        GameCanvas.resetClip(g);
    }

    /**
     * Shows the current slideshow frame with the scrolling text and a blinking caption.
     */
    private final void drawSplashScreen(Graphics g) {
        GameCanvas.resetClip(g);
        GameCanvas.fillColorRect(g, 0, 0, 176, 208, -16777216);
        // Frame drawn at the position computed for the first frame.
        g.drawImage(GameMIDlet.frames[splashFrame], splashX, splashY, 20);

        drawMessageText(g, panelX + textPaddingX, panelY + textPaddingY, panelWidth - (textPaddingX << 1));

        // The caption blinks: it shows for 100 ms out of every 400 ms, when the count of tenths of
        // a second is divisible by 4.
        switch ((int)(System.currentTimeMillis() / 100L) % 4) {
            default:
                break;

            case 0:
                GameMIDlet.font.drawText(g, GameMIDlet.strings[36], 0, splashY + 120, 176, 208 - (splashY + 120), 3);
                break;
        }
    }

    public final void render(Graphics g) {
        // Nothing is drawn before the first setState.
        if (!initialized) {
            return;
        }

        switch (state) {
            case STATE_SOUND_PROMPT:
                drawSoundPrompt(g);
                break;

            case STATE_LOGO:
                drawLogoScreen(g);
                break;

            case STATE_MAIN:
            case STATE_SEND_SCORE:
                drawAnimatedScene(g);
                break;

            case STATE_ABOUT:
            case STATE_HELP_TEXT:
                drawMessagePanel(g);
                break;

            // The help list draws the full intro scene and then the shared bottom-bar menu on top.
            case STATE_HELP:
                drawBackground(g);
                drawSpeedLines(g);
                drawSceneSprites(g);
                drawTitleLogo(g);
                drawSubtitleLogo(g);
                drawMenuScreen(g);
                break;

            case STATE_BLANK:
                break;

            case STATE_RANKINGS_MENU:
            case STATE_OPTIONS_LANGUAGE:
            case STATE_OPTIONS:
            case STATE_CONTINUE:
                drawMenuScreen(g);
                break;

            case STATE_LANGUAGE:
                drawListMenu(g);
                break;

            case STATE_HELP_BLOCKS:
                drawSelectionPanel(g);
                break;

            case STATE_SLIDESHOW:
                drawSplashScreen(g);
                break;

            case STATE_HYPER:
            case STATE_RANKING:
                drawScoreTable(g);
                break;

            case STATE_DELETE_SAVE:
                drawConfirmPanel(g);
                break;
        }
    }

    /**
     * Restarts the music when it is enabled but not playing, waiting three
     * seconds between attempts.
     */
    private final void updateMusicState() {
        // Two-phase timer: the first call that finds the music stopped after a start records the
        // time, and a restart is issued only after more than 3000 ms of silence; stopped at now
        // 5000, it restarts at the first update after 8000.
        if (MusicPlayer.getInstance().enabled && !MusicPlayer.getInstance().isPlaying()) {
            if (musicJustStarted) {
                musicIdleSince = now;
                musicJustStarted = false;
            } else {
                if (now - musicIdleSince <= 3000L) {
                    return;
                }

                MusicPlayer.getInstance().play(GameMIDlet.musicTrack);
                musicJustStarted = true;
            }
        }
    }

    /**
     * Advances all scene-specific timers and automatically leaves the slideshow
     * after twenty seconds.
     *
     * @param deltaMillis frame delta time in milliseconds
     */
    public final void update(long deltaMillis) {
        // now advances by the delta even in states that ignore it, so step timers measured from
        // now stay continuous.
        now += deltaMillis;

        switch (state) {
            case STATE_SOUND_PROMPT:
                break;

            case STATE_LOGO:
                updateLogoAnimation();
                break;

            case STATE_MAIN:
                updateMusicState();
                updateIntroAnimation();
                break;

            case STATE_LANGUAGE:
                break;

            case STATE_SLIDESHOW:
                // Measured in wall-clock time; after 20 seconds the slideshow ends the same way a
                // select press does.
                long interval = System.currentTimeMillis() - stateStartTime;
                if (interval > 20000L) {
                    actionPending = true;
                    actionResult = 0;
                    GameMIDlet.setResult(0);
                    GameMIDlet.runCount++;
                    GameMIDlet.onGameOver();
                } else {
                    // Scrolls the caption text linearly so the last page arrives at the 20-second
                    // mark; 10 wrapped lines with 3 per page end at offset 8.
                    scrollOffset = Easing.interpolate(0, wrappedLines.length + 1 - linesPerPage, interval, 20000L);
                    // The frame index grows by one every splashFrameTime milliseconds, up to the
                    // last frame.
                    splashFrame = (byte) (interval / splashFrameTime);
                    // Keeps the last frame on screen once the elapsed time passes the final frame
                    // slot.
                    if (splashFrame >= GameMIDlet.frames.length) {
                        splashFrame = (byte) (GameMIDlet.frames.length - 1);
                    }
                }
                break;

            default:
                updateMusicState();
                break;
        }
    }

    // ---------------------------------------------------------------------
    // Retro UI drawing primitives
    // ---------------------------------------------------------------------

    /**
     * Draws the layered frame with a lighter middle stripe used by dialog panels.
     */
    private static void fillFrame(Graphics g, int x, int y, int width, int height, int stripeInset) {
        // Rectangles shrinking one pixel per side give a black, white, black border around a
        // filled interior, then a second color band inset by stripeInset from top and bottom with
        // white lines on its edges; height 120 and inset 20 give a band 74 pixels tall.
        g.setColor(-16777216);
        g.fillRect(x, y, width, height);
        g.setColor(-1);
        g.fillRect(x + 1, y + 1, width - 2, height - 2);
        g.setColor(-16777216);
        g.fillRect(x + 2, y + 2, width - 4, height - 4);
        g.setColor(-15781286);
        g.fillRect(x + 3, y + 3, width - 6, height - 6);
        g.setColor(-14983508);
        g.fillRect(x + 3, y + 3 + stripeInset, width - 6, height - 6 - (stripeInset << 1));
        g.setColor(-1);
        g.drawLine(x + 3, y + 3 + stripeInset, x + 3 + (width - 6), y + 3 + stripeInset);
        g.drawLine(x + 3, y + 3 + stripeInset + height - 6 - (stripeInset << 1), x + 3 + (width - 6), y + 3 + stripeInset + height - 6 - (stripeInset << 1));
    }

    // ---------------------------------------------------------------------
    // Network flows and score submission helpers
    // ---------------------------------------------------------------------

    /**
     * Builds an encrypted payload from the stored data code and opens it
     * through {@code platformRequest()}.
     *
     * @throws Exception when session metadata cannot be parsed or transformed
     */
    private void submitScore() throws Exception {
        try {
            // The first three characters of ConnectionTask.dataCode are a decimal number and the
            // rest is hex; "004AB12" gives 4 and the bytes 0xAB and 0x12.
            int length = Integer.parseInt(ConnectionTask.dataCode.substring(0, 3));
            byte[] byteCodes = hexToBytes(ConnectionTask.dataCode.substring(3));

            ByteArrayOutputStream byteRaw = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(byteRaw);

            // Plaintext layout, big-endian through DataOutputStream: a 2-byte length, the code
            // bytes, the bytes 4 and 1, then the int 1001.
            out.writeShort(length);
            out.write(byteCodes);
            out.write(4);
            out.write(1);
            out.writeInt(1001);

            // The encrypted bytes are sent as uppercase hex without separators so they can go in
            // the query string.
            String query = bytesToHex(encryptBlocks(byteRaw.toByteArray()), false);

            midlet.platformRequest(ConnectionTask.getUrl(1) + "?dat=" + query);
        } catch (Exception ex) {
            // Any exception, including parse errors or a failing platformRequest, returns to the
            // main menu without setting an action.
            setState(STATE_MAIN);
            return;
        }

        // Reached only after the URL request was issued; the owner sees result 1.
        actionPending = true;
        actionResult = 1;
    }

    /**
     * Converts {@code "AB12FF"}-style hex text to a byte array.
     * Assumes valid even-length input.
     */
    private static byte[] hexToBytes(String hex) {
        // Halving the length drops an odd trailing character; a non-hex pair throws
        // NumberFormatException. "0aFF" gives {10, -1}.
        byte[] out = new byte[hex.length() / 2];

        for (int i = 0; i < out.length; i++) {
            int pos = i * 2;
            out[i] = (byte) Integer.parseInt(hex.substring(pos, pos + 2), 16);
        }

        return out;
    }

    /**
     * Encrypts the buffer in 8-byte blocks, zero-padding the last block.
     */
    private static byte[] encryptBlocks(byte[] req) {
        // Rounds up to whole 8-byte blocks; 13 bytes give 2 blocks and 16 bytes of output, with
        // the last 3 plaintext bytes zero because new Java arrays start zeroed.
        int blocks = req.length / 8;
        int tail = req.length % 8;
        if (tail > 0) {
            blocks++;
        }

        byte[] clear = new byte[blocks * 8];
        byte[] encrypted = new byte[clear.length];
        System.arraycopy(req, 0, clear, 0, req.length);

        // Each block is transformed on its own, so identical plaintext blocks give identical
        // output blocks.
        for (int i = 0; i < blocks; i++) {
            byte[] processed = xteaTransform(clear, i * 8, false);
            System.arraycopy(processed, 0, encrypted, i * 8, 8);
        }

        return encrypted;
    }

    /**
     * Classic 32-round XTEA block transform.
     *
     * @param data full byte buffer
     * @param offset offset of the first byte to process
     * @param decrypt true to reverse the transformation
     * @return transformed 8-byte block
     */
    private static byte[] xteaTransform(byte[] data, int offset, boolean decrypt) {
        // Reads each 4-byte half little-endian. Only the top byte is left unmasked, because
        // shifting it by 24 pushes its sign-extension bits out of the int.
        int v0 = data[offset++] & 0xFF |
                 (data[offset++] & 0xFF) << 8 |
                 (data[offset++] & 0xFF) << 16 |
                 data[offset++] << 24;
        int v1 = data[offset++] & 0xFF |
                 (data[offset++] & 0xFF) << 8 |
                 (data[offset++] & 0xFF) << 16 |
                 data[offset] << 24;

        int round = 32;

        if (decrypt) {
            // Starts from the sum the encrypt loop ends on (32 additions of the round constant
            // wrapped to 32 bits) and walks the rounds back.
            int sum = -957401312;

            while (round-- > 0) {
                // The key word for this half is chosen from bits 11 and 12 of sum; the other half
                // uses the low two bits.
                v1 -= (v0 << 4 ^ v0 >> 5) + v0 ^ sum + xteaKey[sum >> 11 & 3];
                sum += 1640531527;
                v0 -= (v1 << 4 ^ v1 >> 5) + v1 ^ sum + xteaKey[sum & 3];
            }
        } else {
            int sum = 0;

            while (round-- > 0) {
                v0 += (v1 << 4 ^ v1 >> 5) + v1 ^ sum + xteaKey[sum & 3];
                // In 32-bit arithmetic, subtracting 1640531527 adds the standard XTEA round
                // constant; after 32 rounds sum wraps to -957401312, the decrypt starting value.
                sum -= 1640531527;
                v1 += (v0 << 4 ^ v0 >> 5) + v0 ^ sum + xteaKey[sum >> 11 & 3];
            }
        }

        byte[] result = new byte[8];
        // Writes both halves back little-endian, the same byte order they were read in.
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
     * Converts bytes to an uppercase hex string.
     *
     * <p>{@code separate=true} adds a space after every byte.
     */
    private static String bytesToHex(byte[] data, boolean separate) {
        // Values below 16 get a leading zero so each byte is two characters; {10, -1} gives
        // "0AFF", or "0A FF " when separate is set.
        StringBuffer buffer = new StringBuffer(data.length * 2);

        for (int i = 0; i < data.length; i++) {
            int v = data[i] & 0xFF;
            if (v < 16) {
                buffer.append('0');
            }

            buffer.append(Integer.toHexString(v));

            if (separate) {
                buffer.append(' ');
            }
        }

        return buffer.toString().toUpperCase();
    }

    private final void initScoreTable() {
        // Row height is the larger of two stacks: two list lines plus padding and 10, or one list
        // line, two value lines, padding and 10. List height 12, value height 10 and lineGap 6
        // (rowPadding 2) give 36 and 44, so rowHeight is 44 and visibleRowCount 148 / 44 = 3.
        rowPadding = GameMIDlet.listFont.lineGap - 4;
        int minHeight = GameMIDlet.listFont.lineHeight;
        minHeight <<= 1;
        minHeight += rowPadding + 10;
        int detailsHeight = GameMIDlet.listFont.lineHeight + GameMIDlet.valueFont.lineHeight + rowPadding + 10 + GameMIDlet.valueFont.lineHeight;
        rankColumnWidth = GameMIDlet.listFont.width("00000".toCharArray()) + 4 + 3;
        rowHeight = detailsHeight > minHeight ? detailsHeight : minHeight;
        visibleRowCount = 148 / rowHeight;
        rowCount = highScores.length;

        topPadding = 5;
        rowTextOffset = 5;
        nameX = rankColumnWidth + 6;
        levelY = rowTextOffset + GameMIDlet.listFont.lineHeight + rowPadding;
        // The shift applies to the sum: (lineHeight + rowPadding) * 2 + 5. The example sizes give
        // scoreY 29 and levelY 19.
        scoreY = rowTextOffset + (GameMIDlet.valueFont.lineHeight + rowPadding << 1);
        // Each new ranking starts scrolled to the top.
        scrollPixels = 0;
    }

    /**
     * Draws a three-line separator: black, white core, black.
     */
    private static void drawSeparatorLine(Graphics g, int y) {
        // Three one-pixel lines at y, y + 1 and y + 2.
        g.setColor(-16777216);
        g.drawLine(0, y, 176, y);
        g.drawLine(0, y + 2, 176, y + 2);
        g.setColor(-1);
        g.drawLine(0, y + 1, 176, y + 1);
    }

    private static void drawVerticalSeparator(Graphics g, int x, int y, int height) {
        // The two black lines stop 2 pixels short at the bottom while the white center line runs
        // the full height.
        g.setColor(-16777216);
        g.drawLine(x, y + 1, x, (y + height) - 2);
        g.drawLine(x + 2, y + 1, x + 2, (y + height) - 2);
        g.setColor(-1);
        g.drawLine(x + 1, y + 1, x + 1, y + height);
    }

    private final void drawScoreTable(Graphics g) {
        // Rows start at y 30 shifted by scrollPixels and are rowHeight tall; a jump in rank
        // inserts an extra ". . ." row first, which is why extraRowCount enters the scroll range
        // in setState.
        GameCanvas.resetClip(g);
        g.setColor(-13083793);
        g.fillRect(0, 0, 176, 208);

        int previousRank = 0;
        int y = 30 + scrollPixels;
        g.setColor(10321);
        g.fillRect(0, 0, 176, 30);
        GameMIDlet.listFont.drawText(g, title, 0, 0, 176, 30, 3);

        if (highScores == null) {
            // Without rows only the title and a centered message are shown.
            GameMIDlet.listFont.drawText(g, GameMIDlet.strings[44], 0, 0, 176, 208, 3);
        } else {
            for (int i = 0; i < highScores.length; i++) {
                // Clipped to the table area between the header at 30 and the bottom bar at 178.
                g.setClip(0, 30, 176, 148);

                int rank = highScores[i].rank;
                // Ranks from readScores run 1 to n except possibly the last; previous rank 9
                // followed by rank 24 inserts the gap row.
                if (rank > previousRank + 1) {
                    GameMIDlet.listFont.drawText(g, ". . .", 0, y, 176, rowHeight, 3);
                    y += rowHeight;
                }

                String code = highScores[i].code;
                String name = highScores[i].name;
                long score = highScores[i].score;
                int level = highScores[i].level;
                StringBuffer rankCell = (new StringBuffer("")).append(code).append("\n").append(rank).append(".");

                // Highlights the row whose name equals the text stored in
                // GameMIDlet.responseBuffer.
                if (GameMIDlet.responseBuffer.toString().equals(name)) {
                    g.setColor(-10170379);
                    g.fillRect(0, y, 176, rowHeight);
                }

                // The first row and a row after a gap draw their own top separator; other rows
                // share the previous row's bottom line, so their divider starts 2 pixels higher to
                // join it.
                if (i == 0) {
                    drawSeparatorLine(g, y);
                    drawSeparatorLine(g, y + rowHeight - 3);
                    drawVerticalSeparator(g, rankColumnWidth + 1, y + 1, rowHeight - 3);
                } else if (rank > previousRank + 1) {
                    drawSeparatorLine(g, y);
                    drawSeparatorLine(g, y + rowHeight - 3);
                    drawVerticalSeparator(g, rankColumnWidth + 1, y + 1, rowHeight - 3);
                } else {
                    drawSeparatorLine(g, y + rowHeight - 3);
                    drawVerticalSeparator(g, rankColumnWidth + 1, y - 2, rowHeight);
                }

                valueColumnX = 172;
                g.setClip(0, 30, 176, 148);

                // Each text is drawn only if its top lies above y 178, the lower edge of the
                // table; anything above the header is removed by the clip.
                if (y <= 178) {
                    GameMIDlet.listFont.drawText(g, rankCell.toString(), 0, y, rankColumnWidth, rowHeight, 3);
                }

                if (y + rowTextOffset <= 178) {
                    GameMIDlet.listFont.drawString(g, name, nameX, y + rowTextOffset, 20);
                }

                if (y + levelY <= 178) {
                    // Anchor 24 is Graphics.TOP | Graphics.RIGHT, so the level and score are
                    // right-aligned at x 172.
                    GameMIDlet.valueFont.drawString(g, (new StringBuffer())
                        .append(GameMIDlet.strings[35])
                        .append(" ")
                        .append(Integer.toString(level))
                        .toString(), valueColumnX, y + levelY, 24);
                }

                if (y + scoreY <= 178) {
                    GameMIDlet.valueFont.drawString(g, Long.toString(score),
                        valueColumnX, y + scoreY, 24);
                }

                previousRank = rank;
                y += rowHeight;
            }
        }

        GameCanvas.resetClip(g);
        g.setColor(10321);
        // The bottom bar is painted last so it covers rows that scrolled below the table area.
        g.fillRect(0, 178, 176, 208);
        drawScrollArrows(g);
        drawBackButton(g);
    }

    // ---------------------------------------------------------------------
    // High-score transport helpers
    // ---------------------------------------------------------------------

    /**
     * Returns to the main menu.
     */
    private void returnToMenu() {
        setState(STATE_MAIN);
    }

    /**
     * Saves the settings through {@code GameMIDlet}.
     */
    private static void persistSettings() {
        GameMIDlet.saveSettings();
    }

    /**
     * Asks the player for a code and posts it; an empty answer returns to the
     * main menu.
     */
    private void sendRequest(StringBuffer dest, String[] netRes, BitmapFont font, int color, byte[] mode, Theme theme) {
        // Prompts with netStrings[5]; a non-empty answer is posted as the player code through
        // runPostRequest, and an empty one rebuilds the main menu, which the setState callers
        // detect through state.
        responseText = AlertDialog.showRequest(
            GameMIDlet.netStrings[5], font,
            color, (byte) 3, theme, mode, null,
            GameMIDlet.display(), 3, 8);

        if (!responseText.equals("")) {
            runPostRequest(dest, netRes, font, color, mode, theme);
        } else {
            setState(STATE_MAIN);
        }
    }

    /**
     * Writes the body of the score request: three header bytes, player id,
     * play time plus one and a terminating byte.
     *
     * @param os stream attached to the outbound request body
     * @throws IOException when the underlying stream fails
     */
    private static void writeRequestHeader(DataOutputStream os) throws IOException {
        // The body is 20 bytes, big-endian: three single bytes, two longs and the final byte 10.
        os.writeByte(1);
        os.writeByte(1);
        os.writeByte(3);
        os.writeLong(GameMIDlet.playerId);
        os.writeLong(GameMIDlet.playTime + 1L);
        os.writeByte(10);
    }

    /**
     * Parses the ranking payload into {@link #highScores}.
     *
     * <p>Format: row count byte (0 = no rankings), an int rank for the last row,
     * then per row a name string, 3 code bytes and two longs (score, level).
     *
     * @throws IOException when the stream cannot be read
     */
    private void readScores(DataInputStream data, ConnectionTask net) throws IOException {
        // Reset first so a previous response cannot leak into the scroll range.
        extraRowCount = 0;
        byte count = data.readByte();
        if (count == 0) {
            highScores = null;
            return;
        }

        // Read before the rows and reduced by one; it is used only after the loop to adjust the
        // last row.
        int last = data.readInt();
        last--;
        highScores = new ScoreEntry[count];

        for (int i = 0; i < highScores.length; i++) {
            highScores[i] = new ScoreEntry();
            highScores[i].rank = i + 1;
            // The name is read through ConnectionTask.readString on net.input while the other
            // fields go through data; DataInputStream adds no buffering, so the two readers
            // consume the stream in order.
            highScores[i].name = ConnectionTask.readString(net.input);
            byte[] code = new byte[3];
            data.readFully(code);
            highScores[i].code = new String(code);
            highScores[i].score = data.readLong();
            highScores[i].level = (int) data.readLong();
        }

        // Example: 10 rows and a last value of 25 give the final row rank 24 and extraRowCount 1.
        // drawScoreTable then shows it after a ". . ." row.
        if (last > count) {
            highScores[count - 1].rank = last;
            extraRowCount++;
        }
    }

    private void writeRequestType(DataOutputStream os) throws IOException {
        // Any value other than 1 or 2 only prints a message and is still sent; the body is the
        // type byte followed by byte 10.
        switch (requestType) {
            case 1:
            case 2:
                break;

            default:
                System.out.println("NO PUEDES HACER ESTE TIPO DE PETICI\u00d3N EN ESTE JUEGO");
                break;
        }

        os.writeByte(requestType);
        os.writeByte(10);
    }

    private void registerPlayer(StringBuffer dest, String[] netRes, BitmapFont font, int color, byte[] mode, Theme theme) {
        // Runs only when no player code is stored in GameMIDlet.responseBuffer.
        if (!GameMIDlet.responseBuffer.toString().equals("")) {
            return;
        }

        int resp;
        // The alert style depends on mode: one element 0 gives style 1, one other element style 2,
        // and any other length the style 3 dialog with an extra option.
        switch (mode.length) {
            case 1:
                if (mode[0] == 0) {
                    resp = AlertDialog.showAlert(GameMIDlet.netStrings[2], GameMIDlet.font, -15781286, 0, (byte) 1, theme, mode, null, GameMIDlet.display());
                } else {
                    resp = AlertDialog.showAlert(GameMIDlet.netStrings[2], GameMIDlet.font, -15781286, 0, (byte) 2, theme, mode, null, GameMIDlet.display());
                }
                break;

            default:
                resp = AlertDialog.showAlert(GameMIDlet.netStrings[2], GameMIDlet.font, -15781286, 1, (byte) 3, theme, mode, null, GameMIDlet.display());
                break;
        }

        // Answer 2 to the registration question returns to the main menu without contacting the
        // server.
        if (resp == 2) {
            returnToMenu();
            return;
        }

        try {
            boolean finished = false;

            while (!finished) {
                // Each attempt builds a fresh task and thread, and closes the response stream and
                // connection and requests System.gc afterwards, whatever the result.
                ConnectionTask net = new ConnectionTask(3, new ByteArrayOutputStream());
                Thread t = new Thread(net);
                t.start();
                AlertDialog.runWithThread(GameMIDlet.netStrings[8], font, color, t, GameMIDlet.display());

                if (net.resultCode == 0) {
                    finished = true;
                    // On result 0 the stored code is cleared and the player is asked for a code,
                    // which sendRequest posts.
                    dest.delete(0, dest.length());

                    if (net.input != null) {
                        net.input.close();
                    }

                    if (net.connection != null) {
                        ((Connection) net.connection).close();
                    }

                    System.gc();
                    sendRequest(GameMIDlet.responseBuffer, GameMIDlet.netStrings, GameMIDlet.font, -15781286, mode, GameMIDlet.buttons);
                } else {
                    // handleResponseCode shows the server's answer and returns true to stop the
                    // loop or false to try again.
                    finished = handleResponseCode(dest, net, netRes, font, color, mode, theme);
                    if (net.input != null) {
                        net.input.close();
                    }

                    if (net.connection != null) {
                        ((Connection) net.connection).close();
                    }

                    System.gc();
                }
            }
            return;
        } catch (Exception ex) {
            // Any exception ends registration with an error dialog only; state is left as it was,
            // so the setState callers carry on with their requests.
            AlertDialog.showAlert((new StringBuffer())
                                  .append("-6: ")
                                  .append(GameMIDlet.netStrings[7])
                                  .toString(), font, color, 0, (byte) 1, theme, mode, null, GameMIDlet.display());
            return;
        }
    }

    private void runPostRequest(StringBuffer dest, String[] netRes, BitmapFont font, int color, byte[] mode, Theme theme) {
        // Posts responseText as the player code with request type 2, retrying until
        // handleResponseCode says to stop.
        try {
            boolean finished = false;

            while (!finished) {
                ConnectionTask net = new ConnectionTask(2, new ByteArrayOutputStream());
                Thread t = new Thread(net);
                // The body is written before the thread starts, so it is complete when the task
                // runs.
                net.output.write(responseText.getBytes());
                t.start();
                AlertDialog.runWithThread(GameMIDlet.netStrings[6], font, color, t, GameMIDlet.display());

                if (net.resultCode == 0) {
                    finished = true;
                    // On success the entered text becomes the stored code in dest and the settings
                    // are saved.
                    dest.delete(0, dest.length());
                    dest.insert(0, responseText);
                    persistSettings();
                } else {
                    finished = handleResponseCode(dest, net, netRes, font, color, mode, theme);
                }

                if (net.input != null) {
                    net.input.close();
                }

                if (net.connection != null) {
                    ((Connection) net.connection).close();
                }

                System.gc();
            }

            return;
        } catch (Exception ex) {
            AlertDialog.showAlert((new StringBuffer())
                                  .append("-6: ")
                                  .append(GameMIDlet.netStrings[7])
                                  .toString(), font, color, 0, (byte) 1, theme, mode, null, GameMIDlet.display());
            return;
        }
    }

    private void runScoreRequest(StringBuffer dest, BitmapFont font, int color, byte[] mode, Theme theme) {
        // Sends request type 0 with the header body; on success the response is parsed as a
        // ranking list into highScores.
        try {
            boolean finished = false;

            while (!finished) {
                ConnectionTask net = new ConnectionTask(0, new ByteArrayOutputStream());
                Thread t = new Thread(net);
                DataOutputStream data = new DataOutputStream(net.output);
                writeRequestHeader(data);
                t.start();
                AlertDialog.runWithThread(GameMIDlet.netStrings[6], font, color, t, GameMIDlet.display());
                data.close();

                if (net.resultCode == 0) {
                    readScores(new DataInputStream(net.input), net);
                    finished = true;
                } else {
                    finished = handleResponseCode(dest, net, GameMIDlet.netStrings, font, color, mode, theme);
                }

                if (net.input != null) {
                    net.input.close();
                }

                if (net.connection != null) {
                    ((Connection) net.connection).close();
                }

                System.gc();
            }
        } catch (Exception ex) {
            AlertDialog.showAlert((new StringBuffer())
                                  .append("-6: ")
                                  .append(GameMIDlet.netStrings[7])
                                  .toString(), font, color, 0, (byte) 1, theme, mode, null, GameMIDlet.display());
            // Unlike registerPlayer, a failure here also returns to the main menu.
            setState(STATE_MAIN);
            return;
        }
    }

    private void runGetScoresRequest(StringBuffer dest,
                                     String[] netRes, BitmapFont font,
                                     int color, byte[] mode, Theme theme) {
        try {
            boolean finished = false;

            while (!finished) {
                ConnectionTask net = new ConnectionTask(1, new ByteArrayOutputStream());
                Thread t = new Thread(net);
                DataOutputStream data = new DataOutputStream(net.output);
                writeRequestType(data);
                t.start();
                AlertDialog.runWithThread(GameMIDlet.netStrings[6], font, color, t, GameMIDlet.display());
                data.close();

                if (net.resultCode == 0) {
                    System.out.println("1");
                    DataInputStream in = new DataInputStream(net.input);

                    if (net.resultCode == 0) {
                        System.out.println("1.2-");
                        readScores(in, net);
                    } else {
                        System.out.println("1.3-");
                        handleResponseCode(dest, net, netRes, font, color, mode, theme);
                    }

                    // Success ends the loop even when readScores found zero rows and left
                    // highScores null.
                    finished = true;
                } else {
                    System.out.println("2");
                    finished = handleResponseCode(dest, net, netRes, font, color, mode, theme);
                }

                if (net.input != null) {
                    net.input.close();
                }

                if (net.connection != null) {
                    ((Connection) net.connection).close();
                }

                System.gc();
            }
        } catch (Exception ex) {
            // The alert style follows the mode array, as in registerPlayer.
            switch (mode.length) {
                // One-element modes pick style 1 or 2 by the element's value; any other length
                // uses style 3.
                case 1:
                    if (mode[0] == 0) {
                        AlertDialog.showAlert((new StringBuffer())
                                              .append("-6: ")
                                              .append(GameMIDlet.netStrings[7])
                                              .toString(), font, color, 0, (byte) 1, theme, mode, null, GameMIDlet.display());
                    } else {
                        AlertDialog.showAlert((new StringBuffer())
                                              .append("-6: ")
                                              .append(GameMIDlet.netStrings[7])
                                              .toString(), font, color, 0, (byte) 2, theme, mode, null, GameMIDlet.display());
                    }
                    break;

                default:
                    AlertDialog.showAlert((new StringBuffer())
                                          .append("-6: ")
                                          .append(GameMIDlet.netStrings[7])
                                          .toString(), font, color, 0, (byte) 3, theme, mode, null, GameMIDlet.display());
                    break;
            }
            // Unlike registerPlayer, a failed ranking request also returns to the main menu, so
            // the caller's highScores check sees the result.
            setState(STATE_MAIN);
            return;
        }
    }

    /**
     * Maps server response codes to one common prompt/retry workflow and tells
     * the caller whether the request loop should finish immediately.
     *
     * @return true when the request flow should stop, false when it should retry
     * @throws Exception when reading the response text fails
     */
    private boolean handleResponseCode(StringBuffer dest, ConnectionTask net, String[] netRes, BitmapFont font, int color, byte[] mode, Theme theme)
            throws Exception {
        int resp;

        // Result 1 shows a message and leaves; 2 re-prompts for a code; 7 asks, clears the stored
        // code and re-prompts or leaves; 5 clears responseText and leaves; 4 stores a code read
        // from the server; 3 shows a server code and re-prompts or retries; 6 and other codes
        // retry unless the player answers 2.
        switch (resp = net.resultCode) {
            case 1:
                AlertDialog.showAlert(GameMIDlet.netStrings[9], font, color, 0, (byte) 1, theme, mode, null, GameMIDlet.display());
                returnToMenu();
                return true;

            case 2:
                AlertDialog.showAlert(GameMIDlet.netStrings[10], font, color, 0, (byte) 3, theme, mode, null, GameMIDlet.display());
                sendRequest(dest, netRes, font, color, mode, theme);
                return true;

            case 7:
                if (AlertDialog.showAlert(GameMIDlet.netStrings[1], font, color, 1, (byte) 3, theme, mode, null, GameMIDlet.display()) == 1) {
                    // Both answers clear the stored code and save settings; only the answer 1 asks
                    // for a new code.
                    dest.delete(0, dest.length());
                    persistSettings();
                    sendRequest(dest, GameMIDlet.netStrings, font, color, mode, theme);
                } else {
                    responseText = "";
                    dest.delete(0, dest.length());
                    persistSettings();
                    returnToMenu();
                }
                return true;

            case 5:
                AlertDialog.showAlert(GameMIDlet.netStrings[12], font, color, 0, (byte) 1, theme, mode, null, GameMIDlet.display());
                responseText = "";
                returnToMenu();
                return true;

            case 6:
                // One byte read from the response is shown as an error number before the message.
                if ((resp = AlertDialog.showAlert(String.valueOf((byte) net.input.read()) + ": " + GameMIDlet.netStrings[7] + ". " + netRes[14], font, color, 1, (byte) 3, theme, mode, null, GameMIDlet.display())) == 2) {
                    responseText = "";
                    setState(STATE_MAIN);
                    return true;
                }
                break;

            case 3:
                String nCode;
                // The server's code is uppercased before it is shown and kept.
                nCode = ConnectionTask.readString(net.input).toUpperCase();
                String message;
                switch (mode.length) {
                    case 1:
                        if (mode[0] == 0) {
                            message = GameMIDlet.netStrings[11] + " " + nCode;
                            resp = AlertDialog.showAlert(message, font, color, 0, (byte) 1, theme, mode, null, GameMIDlet.display());
                        } else {
                            message = GameMIDlet.netStrings[11] + " " + nCode;
                            resp = AlertDialog.showAlert(message, font, color, 0, (byte) 2, theme, mode, null, GameMIDlet.display());
                        }
                        break;

                    default:
                        message = GameMIDlet.netStrings[11] + " " + nCode;
                        resp = AlertDialog.showAlert(message, font, color, 1, (byte) 3, theme, mode, null, GameMIDlet.display());
                        break;
                }

                // Answer 2 asks for a different code; otherwise the server's code becomes
                // responseText and the caller retries.
                if (resp == 2) {
                    sendRequest(dest, netRes, font, color, mode, theme);
                    return true;
                }

                this.responseText = nCode;
                break;

            case 4:
                nCode = ConnectionTask.readString(net.input).toUpperCase();
                AlertDialog.showAlert(GameMIDlet.netStrings[13] + " " + nCode, font, color, 0, (byte) 1, theme, mode, null, GameMIDlet.display());
                dest.delete(0, dest.length());
                // Replaces the stored code with the server's one and saves it; the caller's loop
                // then ends.
                dest.insert(0, nCode);
                persistSettings();
                return true;

            default:
                if ((resp = AlertDialog.showAlert(netRes[7] + ". " + GameMIDlet.netStrings[14], font, color, 1, (byte) 3, theme, mode, null, GameMIDlet.display())) ==
                    2) {
                    responseText = "";
                    setState(STATE_MAIN);
                    return true;
                }
                break;
        }

        // Reaching this line tells the caller's loop to run another attempt.
        return false;
    }
}
