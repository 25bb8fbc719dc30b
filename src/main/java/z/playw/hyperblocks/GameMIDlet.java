/*
 * Runs the MIDlet's lifecycle: the constructor reads properties, saved data and shared assets,
 * then starts a thread whose run loop shows the menu or the game screen, depending on state, until
 * state becomes -1. Each screen pass creates or resets the shared GameCanvas and loads its assets
 * while ticking a loading counter that forces repaints. It then waits out a short pause, runs the
 * canvas on the same thread and drops assets once the canvas returns. Progress, language and a
 * high-score name live in separate record stores, each rewritten as a single record. Static arrays
 * map the 40-step progress counter to backgrounds, bosses and level files, and handleKey builds
 * text from keypad presses.
 */
package z.playw.hyperblocks;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import game.sprite.Animation;
import game.sprite.BitmapFont;
import game.sprite.Clock;
import game.sprite.GameCanvas;
import game.sprite.GameMenu;
import game.sprite.RequestTask;
import game.sprite.ResourceCache;
import game.sprite.SoundEngine;
import game.sprite.SpriteSheet;

public class GameMIDlet
extends MIDlet
implements Runnable {
    public static final String[] langFiles = new String[]{"lang_EN.dat", "lang_FR.dat", "lang_DE.dat", "lang_IT.dat", "lang_ES.dat"};
    public static final String[] highScoreFiles = new String[]{"highscores_EN.dat", "highscores_FR.dat", "highscores_DE.dat", "highscores_IT.dat", "highscores_ES.dat"};
    /**
     * One entry per boss; loadBossAssets passes the entry at bossIndex as the last Animation
     * argument for that boss.
     */
    public static final int[] frameDelays = new int[]{3200, 3200, 3200, 3200, 3200};
    /**
     * Indexed by the block number that loadBackground computes, (progress % 40) >> 3, which runs
     * from 0 to 4.
     */
    public static final String[] backgroundFiles = new String[]{"back03.png", "back02.png", "back05.png", "back01.png", "back04.png"};
    public static final int[][] colorPalettes = new int[][]{{-15450357, -12868828, -4856150}, {-11728374, -6216151, -485995}, {-13365170, -9559643, -3234835}, {-13227255, -5535717, -924747}, {-15781286, -14983253, -9255433}};
    public static final String[] numberedImageFiles = new String[]{"1.png", "2.png", "3.png", "4.png", "5.png"};
    /**
     * Forty progress steps split over five palettes gives 40 / 5 = 8, the same length as one block
     * of levels.
     */
    public static int paletteStep = 40 / GameMIDlet.colorPalettes.length;
    /**
     * Five entries, the same count as colorPalettes, fromColors and toColors.
     */
    public static final boolean[] cyclingColors = new boolean[]{true, false, false, false, true};
    public static final int[][] fromColors = new int[][]{{129, 84, 76}, {0, 39, 95}, {289, 49, 91}, {55, 39, 91}, {205, 82, 76}};
    public static final int[][] toColors = new int[][]{{137, 47, 91}, {0, 88, 80}, {286, 80, 79}, {52, 76, 78}, {196, 60, 96}};
    /**
     * bossFiles and bossIconFiles are indexed by bossIndex, which selectBossIndex keeps between 0
     * and 4.
     */
    public static final String[] bossFiles = new String[]{"boss01.aej", "boss02.aej", "boss03.aej", "boss04.aej", "boss05.aej"};
    public static final String[] bossIconFiles = new String[]{"iconBoss1.png", "iconBoss2.png", "iconBoss3.png", "iconBoss4.png", "iconBoss5.png"};
    public static final String[] brickExplodeFiles = new String[]{"explodebrick01.aej", "explodebrick02.aej", "explodebrick03.aej", "explodebrick04.aej", "explodebrick05.aej", "explodebrick06.aej", "explodebrick07.aej", "explodebrick08.aej", "explodebrick09.aej", "explodebrick10.aej"};
    /**
     * Forty entries, the same count as the progress range 0 to 39 that advanceProgress wraps
     * within; the entries at the boss positions 7, 15, 23, 31 and 39 all name the same file.
     */
    public static final String[] levelFiles = new String[]{"level0.bin", "level19.bin", "level2.bin", "level3.bin", "level4.bin", "level5.bin", "level6.bin", "enemylevel.bin", "level8.bin", "level9.bin", "level10.bin", "level11.bin", "level12.bin", "level13.bin", "level14.bin", "enemylevel.bin", "level16.bin", "level17.bin", "level18.bin", "level1.bin", "level20.bin", "level21.bin", "level22.bin", "enemylevel.bin", "level24.bin", "level25.bin", "level26.bin", "level27.bin", "level28.bin", "level29.bin", "level30.bin", "enemylevel.bin", "level32.bin", "level33.bin", "level34.bin", "level35.bin", "level36.bin", "level37.bin", "level38.bin", "enemylevel.bin"};
    public static final String[] subLevelFiles = new String[]{"sublevel6.bin", "sublevel12.bin", "sublevel24.bin", "sublevel35.bin"};
    /**
     * Indexed by the digit that digitValue returns for a key, so only the first ten entries are
     * reachable from handleKey; the last two are empty.
     */
    public static final char[][] keypadLetters = new char[][]{{48}, {49}, {65, 66, 67, 50}, {68, 69, 70, 51}, {71, 72, 73, 52}, {74, 75, 76, 53}, {77, 78, 79, 54}, {80, 81, 82, 83, 55}, {84, 85, 86, 56}, {87, 88, 89, 90, 57}, new char[0], new char[0]};
    public static String appVersion;
    public static String textEncoding;
    private Display display;
    private Thread gameThread;
    /**
     * Chooses the screen for the run loop: 0 runs the menu, 1 runs the game and -1 ends the loop
     * and exits.
     */
    public byte state;
    /**
     * Passed to GameMenu.setState when the menu screen starts; a value of 1 also makes runMenu
     * start the canvas in state -1, and 16 loads the numbered menu images instead of the menu
     * assets.
     */
    public byte nextState;
    /**
     * Kept between calls: selectBossIndex changes it only on boss stages, so off those stages it
     * still names the last boss.
     */
    public static byte bossIndex;
    public static int progress = 0;
    public static byte mode = 1;
    public static byte language = 0;
    public static byte lives = 3;
    public static long score = 0L;
    /**
     * frameTarget, frameCount, startTime and waiting form the loading counter: tickFrame counts
     * steps, and when the count reaches the target it records the time so the screen runners can
     * hold the loading screen for 500 ms.
     */
    public int frameTarget;
    public int frameCount;
    private long startTime;
    private boolean waiting;
    public static BitmapFont standardFont;
    public static BitmapFont gameFont;
    public static BitmapFont numericFont;
    private boolean menuLoaded;
    private boolean backgroundLoaded;
    private boolean gameLoaded;
    private boolean menuImagesLoaded;
    private boolean bossLoaded;
    public static GameCanvas gameCanvas;
    public Clock gameScreen;
    public GameMenu gameMenu;
    public static String[] langStrings;
    public static String[] highScoreStrings;
    public static Image background;
    public static Image[] menuImages;
    public static Image menuBackground;
    public static Image lifeIcon;
    public static Image bulletImage;
    public static Image zedLogo;
    public static Image playwLogo;
    public static Image menuStrip;
    public static Image hyperblocksLogo;
    public static Image bossIcon;
    public static SpriteSheet buttonSprite;
    public static SpriteSheet brickSprites;
    public static Animation ballAnimation;
    public static Animation paddleAnimation;
    public static Animation bossAnimation;
    public static Animation itemAnimation;
    public static Animation menuBrickAnimation;
    public static Animation[] brickExplosionAnimations;
    public static boolean menuDirty;
    public static boolean stageDirty;
    public static boolean pauseRequested;
    public static boolean bossDirty;
    public static boolean dataLoaded;
    public static boolean saveExists;
    public static boolean cheatsEnabled;
    public static boolean invincible;
    public static boolean heroDied;
    public static boolean heroStuck;
    public static boolean specialShown;
    public static boolean introFinished;
    public static int lastKey;
    public static int letterIndex;
    /**
     * Upper limit for handleKey; while it stays at its default of 0, key presses append nothing.
     */
    public static int maxNameLength;
    public static long lastKeyTime;
    public static boolean textEntryActive;
    /**
     * Text typed through handleKey; lastKey, letterIndex and lastKeyTime hold the state of the
     * current letter cycle.
     */
    public static StringBuffer textBuffer = new StringBuffer();
    public static boolean ready;
    public static int menuMelodyId;
    public static int gameMelodyId;
    public static BitmapFont smallFont;
    public static BitmapFont largeFont;
    /**
     * The one value the high-score store holds, read by loadHighScores and written by
     * saveHighScores.
     */
    public static StringBuffer highScoreName = new StringBuffer("");

    /**
     * init must run first because it creates gameThread; starting the thread hands all further
     * work to run.
     */
    public GameMIDlet() {
        this.init();
        this.gameThread.start(); }
    // Boss stages are the last level of every block of eight.
    public static final boolean isSpecialLevel(int i) {
        // The modulo makes the test repeat every 40 steps: 47 gives 7 and returns true, 48 gives 8
        // and returns false.
        switch (i % 40) {
            case 7:
            case 15:
            case 23:
            case 31:
            case 39: {
                return true;
            }
        }
        return false;
    }

    private static void loadMelodies() {
        menuMelodyId = SoundEngine.getInstance().loadSound("menumelody.mid");
        gameMelodyId = SoundEngine.getInstance().loadSound("gamemelody.mid");
    }

    private static void selectBossIndex() {
        // Maps the five boss positions to indexes 0 to 4; for example progress 23 gives bossIndex
        // 2, and any other progress leaves bossIndex as it was.
        switch (GameMIDlet.getProgress() % 40) {
            case 7: {
                bossIndex = 0;
                return;
            }
            case 15: {
                bossIndex = 1;
                return;
            }
            case 23: {
                bossIndex = 2;
                return;
            }
            case 31: {
                bossIndex = 3;
                return;
            }
            case 39: {
                bossIndex = 4;
            }
        }
    }

    /**
     * Starts a new loading count; clearing waiting here means that a load that never reaches the
     * target leaves no pause to wait out.
     */
    public final void setFrameTarget(int target) {
        this.frameTarget = target;
        this.waiting = false;
        this.frameCount = 0;
    }

    /**
     * gameCanvas must already exist; repaint followed by serviceRepaints makes the canvas paint
     * before the next asset loads. Reaching the target exactly once records startTime and sets
     * waiting, which the loops in runGame and runMenu then spin on.
     */
    public final void tickFrame() {
        ++this.frameCount;
        gameCanvas.repaint();
        gameCanvas.serviceRepaints();
        if (this.frameCount == this.frameTarget) {
            this.startTime = System.currentTimeMillis();
            this.waiting = true;
        }
    }

    /**
     * Properties are loaded before the URLs are built and before the high-score name is read. If
     * the stored name is empty and the zedalias application property exists, that alias becomes
     * the name and is saved at once. state 0 with nextState 1 makes the first pass of run show the
     * menu.
     */
    private final void init() {
        appVersion = this.getAppProperty("MIDlet-Version");
        textEncoding = "ISO-8859-1";
        RequestTask.loadAppProperties(this);
        if (RequestTask.rankingsEnabled) {
            RequestTask.url = RequestTask.buildUrl(0);
        }
        if (RequestTask.webLinkEnabled) {
            RequestTask.buildUrl(1);
        }
        if (RequestTask.rankingsEnabled) {
            GameMIDlet.loadHighScores();
            String alias;
            // equals("") rather than a null check, because loadHighScores always leaves
            // highScoreName as a StringBuffer, possibly empty.
            if (highScoreName.toString().equals("") && (alias = this.getAppProperty("zedalias")) != null) {
                highScoreName.insert(0, alias);
                GameMIDlet.saveHighScores();
            }
        }
        this.menuLoaded = false;
        this.gameLoaded = false;
        this.menuImagesLoaded = false;
        this.backgroundLoaded = false;
        this.bossLoaded = false;
        ready = false;
        this.state = 0;
        this.nextState = 1;
        this.loadCommonAssets();
        this.display = Display.getDisplay(this);
        this.gameThread = new Thread(this);
        if (this.gameScreen == null) {
            this.gameScreen = new Clock();
        }
    }

    public static GameCanvas getGameCanvas() {
        return gameCanvas;
    }

    /**
     * These are the same values that loadGame treats as no saved game, apart from mode.
     */
    public static final void resetProgress() {
        lives = 3;
        progress = 0;
        score = 0L;
        mode = 1;
    }

    /**
     * Every old record is deleted before one new record is added, so the store holds a single
     * record. The layout is lives (1 byte), progress (4), score (8), mode (1) and language (1), 15
     * bytes in all; loadGame reads the first four fields in this order and ignores the language
     * byte.
     */
    public static final void saveGame() {
        try {
            RecordStore recordStore = RecordStore.openRecordStore("savedhyperblocks", true);
            RecordEnumeration recordEnumeration = recordStore.enumerateRecords(null, null, false);
            while (recordEnumeration.hasNextElement()) {
                recordStore.deleteRecord(recordEnumeration.nextRecordId());
            }
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeByte(lives);
            dataOutputStream.writeInt(progress);
            dataOutputStream.writeLong(score);
            dataOutputStream.writeByte(mode);
            dataOutputStream.writeByte(language);
            byte[] byArray = byteArrayOutputStream.toByteArray();
            recordStore.addRecord(byArray, 0, byArray.length);
            recordStore.closeRecordStore();
            return;
        }
        catch (Exception exception) {
            exception.printStackTrace();
            return;
        }
    }

    /**
     * Keeps the language in its own store, so it survives without a saved game; the store is
     * cleared first and then holds one record of one byte.
     */
    public static final void saveLanguage() {
        try {
            RecordStore recordStore = RecordStore.openRecordStore("hyperblockslang", true);
            RecordEnumeration recordEnumeration = recordStore.enumerateRecords(null, null, false);
            while (recordEnumeration.hasNextElement()) {
                recordStore.deleteRecord(recordEnumeration.nextRecordId());
            }
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeByte(language);
            byte[] byArray = byteArrayOutputStream.toByteArray();
            recordStore.addRecord(byArray, 0, byArray.length);
            recordStore.closeRecordStore();
            return;
        }
        catch (Exception exception) {
            exception.printStackTrace();
            return;
        }
    }

    /**
     * The store is opened without creating it, so on a first run the open throws and the method
     * returns false with langStrings left unchanged. On success language indexes langFiles and
     * highScoreFiles, loading both string tables.
     */
    public static final boolean loadLanguage() {
        try {
            RecordStore recordStore = RecordStore.openRecordStore("hyperblockslang", false);
            RecordEnumeration recordEnumeration = recordStore.enumerateRecords(null, null, false);
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(recordEnumeration.nextRecord());
            DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            language = dataInputStream.readByte();
            recordStore.closeRecordStore();
            langStrings = GameMIDlet.loadStringsFromResource(langFiles[language]);
            highScoreStrings = GameMIDlet.loadStringsFromResource(highScoreFiles[language]);
            return true;
        }
        catch (Exception exception) {
            return false;
        }
    }

    /**
     * If the store is missing or holds no record, the exception path clears saveExists and resets
     * lives, progress, score and mode to their defaults.
     */
    public static final void loadGame() {
        try {
            RecordStore recordStore = RecordStore.openRecordStore("savedhyperblocks", false);
            RecordEnumeration recordEnumeration = recordStore.enumerateRecords(null, null, false);
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(recordEnumeration.nextRecord());
            DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            lives = dataInputStream.readByte();
            progress = dataInputStream.readInt();
            score = dataInputStream.readLong();
            mode = dataInputStream.readByte();
            recordStore.closeRecordStore();
            // A record holding only default values counts as no save. For example, lives 3,
            // progress 0 and score 0 gives saveExists false.
            if (progress == 0 && score == 0L && lives == 3) {
                saveExists = false;
            } else {
                saveExists = true;
            }
            return;
        }
        catch (Exception exception) {
            saveExists = false;
            GameMIDlet.resetProgress();
            return;
        }
    }

    /**
     * The store holds only the player's name as one UTF string. When it cannot be read, the name
     * is cleared and saveHighScores writes the empty name, so the store exists for later reads.
     */
    public static final boolean loadHighScores() {
        try {
            DataInputStream dataInputStream = GameMIDlet.openRecordInput("hyperblocksHighScores");
            if (dataInputStream != null) {
                highScoreName.delete(0, highScoreName.length());
                highScoreName.insert(0, dataInputStream.readUTF());
                dataInputStream.close();
                return true;
            }
            highScoreName.delete(0, highScoreName.length());
            GameMIDlet.saveHighScores();
            return false;
        }
        catch (Exception exception) {
            exception.printStackTrace();
            return false;
        }
    }

    public static final void saveHighScores() {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeUTF(highScoreName.toString());
            GameMIDlet.writeRecord("hyperblocksHighScores", byteArrayOutputStream);
            return;
        }
        catch (Exception exception) {
            exception.printStackTrace();
            return;
        }
    }

    /**
     * Returns null when the store does not exist, holds no record or cannot be read. The record's
     * bytes are already in an array, so the stream can still be read after the store is closed.
     */
    public static final DataInputStream openRecordInput(String storeName) {
        try {
            RecordStore recordStore = RecordStore.openRecordStore(storeName, false);
            RecordEnumeration recordEnumeration = recordStore.enumerateRecords(null, null, false);
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(recordEnumeration.nextRecord());
            DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            recordStore.closeRecordStore();
            return dataInputStream;
        }
        catch (Exception exception) {
            return null;
        }
    }

    /**
     * Replaces every record in the store with the stream's bytes, creating the store if needed,
     * and closes the given stream.
     */
    public static final void writeRecord(String storeName, ByteArrayOutputStream byteArrayOutputStream) {
        try {
            RecordStore recordStore = RecordStore.openRecordStore(storeName, true);
            RecordEnumeration recordEnumeration = recordStore.enumerateRecords(null, null, false);
            while (recordEnumeration.hasNextElement()) {
                recordStore.deleteRecord(recordEnumeration.nextRecordId());
            }
            byte[] byArray = byteArrayOutputStream.toByteArray();
            recordStore.addRecord(byArray, 0, byArray.length);
            recordStore.closeRecordStore();
            byteArrayOutputStream.close();
            return;
        }
        catch (Exception exception) {
            exception.printStackTrace();
            return;
        }
    }

    /**
     * Opens with create set, so afterwards the store exists and is empty whether or not it existed
     * before.
     */
    public static void clearRecordStore(String storeName) {
        try {
            RecordStore recordStore = RecordStore.openRecordStore(storeName, true);
            RecordEnumeration recordEnumeration = recordStore.enumerateRecords(null, null, false);
            while (recordEnumeration.hasNextElement()) {
                recordStore.deleteRecord(recordEnumeration.nextRecordId());
            }
            recordStore.closeRecordStore();
            return;
        }
        catch (Exception exception) {
            exception.printStackTrace();
            return;
        }
    }

    /**
     * Runs from init before the display is fetched and before any canvas exists, so it loads
     * without calling tickFrame.
     */
    public final void loadCommonAssets() {
        int[] nArray = new int[]{0};
        standardFont = BitmapFont.fromData(ResourceCache.getInstance().getData("standardFont.nfont"));
        buttonSprite = new SpriteSheet(ResourceCache.getInstance().getImage("ticks.png"));
        buttonSprite.loadFrames("ticks.gmapper");
        itemAnimation = new Animation(ResourceCache.getInstance().getData("items.aej"), nArray, false, 1000);
        GameMIDlet.loadMelodies();
    }

    /**
     * The flag makes repeated calls free; unloadMenuImages clears it so the next call loads the
     * images again.
     */
    public final void loadMenuImages() {
        if (!this.menuImagesLoaded) {
            menuImages = new Image[numberedImageFiles.length];
            for (int i2 = 0; i2 < menuImages.length; ++i2) {
                GameMIDlet.menuImages[i2] = ResourceCache.getInstance().getImage(numberedImageFiles[i2]);
            }
            this.menuImagesLoaded = true;
        }
    }

    public final void unloadMenuImages() {
        if (this.menuImagesLoaded) {
            menuImages = null;
            this.menuImagesLoaded = false;
        }
    }

    /**
     * Both fonts come from the same font file and are built only while null, so only the first
     * call does any loading.
     */
    public static void loadFonts() {
        if (smallFont == null) {
            smallFont = BitmapFont.fromData(ResourceCache.getInstance().getData("standardFont.nfont"));
        }
        if (largeFont == null) {
            largeFont = BitmapFont.fromData(ResourceCache.getInstance().getData("standardFont.nfont"));
        }
    }

    /**
     * Exactly six tickFrame calls match the target of 6, so the last tick starts the 500 ms pause
     * that runMenu waits out.
     */
    public final void loadMenuAssets() {
        int[] nArray = new int[]{0};
        if (!this.menuLoaded) {
            this.setFrameTarget(6);
            zedLogo = ResourceCache.getInstance().getImage("zedlogo.png");
            this.tickFrame();
            playwLogo = ResourceCache.getInstance().getImage("playwlogo.png");
            this.tickFrame();
            menuBackground = ResourceCache.getInstance().getImage("menubackground.png");
            this.tickFrame();
            this.tickFrame();
            menuStrip = ResourceCache.getInstance().getImage("menustrip.png");
            this.tickFrame();
            hyperblocksLogo = ResourceCache.getInstance().getImage("hyperblocks.png");
            this.tickFrame();
            menuBrickAnimation = new Animation(ResourceCache.getInstance().getData("menubricks.aej"), nArray, false, 5000);
            this.menuLoaded = true;
        }
    }

    /**
     * The images are only dereferenced; collectGarbage then asks the runtime to reclaim them.
     */
    public final void unloadMenuAssets() {
        if (this.menuLoaded) {
            zedLogo = null;
            playwLogo = null;
            menuBrickAnimation = null;
            menuStrip = null;
            menuBackground = null;
            hyperblocksLogo = null;
            this.menuLoaded = false;
            GameMIDlet.collectGarbage();
        }
    }

    /**
     * The block is (progress % 40) >> 3, so progress 17 gives 2 and loads backgroundFiles[2]; a
     * block beyond the array falls back to entry 0. The image is only replaced when
     * unloadBackground has cleared it, which happens only on the first level of a block.
     */
    public final void loadBackground() {
        int block = GameMIDlet.getProgress() % 40 >> 3;
        this.unloadBackground();
        if (!this.backgroundLoaded) {
            GameMIDlet.background = block < GameMIDlet.backgroundFiles.length ? ResourceCache.getInstance().getImage(backgroundFiles[block]) : ResourceCache.getInstance().getImage(backgroundFiles[0]);
            this.backgroundLoaded = true;
        }
    }

    public final void unloadBackground() {
        // (progress % 40) & 7 is 0 only on the first level of each block of eight; for example
        // progress 8 clears the image and progress 9 keeps it.
        if (this.backgroundLoaded && (GameMIDlet.getProgress() % 40 & 7) == 0) {
            background = null;
            this.backgroundLoaded = false;
        }
    }

    /**
     * Must see progress already set to the boss stage, since selectBossIndex reads it; the value
     * before the call is kept to detect a change of boss.
     */
    public final void loadBossAssets() {
        byte previousBoss = bossIndex;
        GameMIDlet.selectBossIndex();
        // Boss assets are rebuilt when they have never been loaded or when bossDirty asks for a
        // reload, as it does when the boss differs from the one loaded last.
        bossDirty = bossIndex != previousBoss;
        if (!this.bossLoaded || bossDirty) {
            // Clearing the flag first forces loadBackground to load again even though a boss stage
            // is never the first level of a block.
            background = null;
            this.backgroundLoaded = false;
            this.loadBackground();
            int[] nArray = new int[]{0};
            bossAnimation = new Animation(ResourceCache.getInstance().getData(bossFiles[bossIndex]), nArray, false, frameDelays[bossIndex]);
            bossIcon = ResourceCache.getInstance().getImage(bossIconFiles[bossIndex]);
            this.bossLoaded = true;
            bossDirty = false;
        }
    }

    public final void loadGameAssets() {
        if (!this.gameLoaded) {
            // The ten tickFrame calls below match this target, so the last one sets waiting for
            // runGame's pause.
            this.setFrameTarget(10);
            this.tickFrame();
            bulletImage = ResourceCache.getInstance().getImage("bullet.png");
            this.tickFrame();
            lifeIcon = ResourceCache.getInstance().getImage("lifeicon.png");
            this.tickFrame();
            int[] nArray = new int[]{0};
            brickExplosionAnimations = new Animation[brickExplodeFiles.length];
            for (int i2 = 0; i2 < brickExplosionAnimations.length; ++i2) {
                GameMIDlet.brickExplosionAnimations[i2] = new Animation(ResourceCache.getInstance().getData(brickExplodeFiles[i2]), nArray, false, 800);
            }
            brickSprites = new SpriteSheet(ResourceCache.getInstance().getImage("bricks.png"));
            // brickExplodeFiles has ten entries, so the loop builds ten explosion animations that
            // share the same nArray.
            brickSprites.buildFrames(15, 20, 12);
            this.tickFrame();
            paddleAnimation = new Animation(ResourceCache.getInstance().getData("paddle.aej"), nArray, false, 4000);
            this.tickFrame();
            ballAnimation = new Animation(ResourceCache.getInstance().getData("balls.aej"), nArray, false, 2200);
            this.tickFrame();
            this.tickFrame();
            gameFont = BitmapFont.fromData(ResourceCache.getInstance().getData("gameFont.nfont"));
            this.tickFrame();
            numericFont = BitmapFont.fromData(ResourceCache.getInstance().getData("numericFont.nfont"));
            this.tickFrame();
            this.tickFrame();
            this.gameLoaded = true;
        }
    }

    /**
     * setCurrent shows the canvas, and repaint asks for its first paint.
     */
    private final void showCanvas(Canvas canvas) {
        this.display.setCurrent(canvas);
        canvas.repaint();
    }

    /**
     * Empty because the constructor has already started the thread that drives the whole
     * application.
     */
    public void startApp() throws MIDletStateChangeException {
    }

    /**
     * Forwards the pause to the canvas, if one exists yet, through its hideNotify.
     */
    public void pauseApp() {
        if (gameCanvas != null) {
            gameCanvas.hideNotify();
        }
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    }

    /**
     * Called by run once state becomes -1; notifyDestroyed tells the platform the MIDlet has
     * ended.
     */
    public final void exitApp() {
        try {
            this.destroyApp(true);
            this.notifyDestroyed();
        }
        catch (MIDletStateChangeException exception) {
            exception.printStackTrace();
        }
    }

    /**
     * A new canvas is created and shown only when runMenu has dropped the previous one; otherwise
     * the existing canvas is reset. Canvas state 0 covers loading, state 2 is set once assets are
     * ready.
     */
    private final void runGame() {
        if (gameCanvas == null) {
            gameCanvas = new GameCanvas(this);
            this.showCanvas(gameCanvas);
        } else {
            gameCanvas.reset();
        }
        this.frameCount = 0;
        gameCanvas.state = 0;
        this.loadBackground();
        // Same stage test as isSpecialLevel: boss assets load only on stages 7, 15, 23, 31 and 39
        // of each 40.
        switch (GameMIDlet.getProgress() % 40) {
            case 7: 
            case 15: 
            case 23: 
            case 31: 
            case 39: {
                this.loadBossAssets();
            }
        }
        this.loadGameAssets();
        if (this.gameScreen == null) {
            this.gameScreen = new Clock();
        }
        // Busy-waits until 500 ms have passed since the last loading tick; if the load reached no
        // target, waiting is false and there is no pause.
        while (this.waiting) {
            if (System.currentTimeMillis() - this.startTime <= 500L) continue;
            this.waiting = false;
        }
        gameCanvas.state = 2;
        SoundEngine.getInstance().stopSound(menuMelodyId);
        SoundEngine.getInstance().playSound(gameMelodyId);
        this.gameScreen.melodyStarted = true;
        // run executes on this thread, so the cleanup below happens only after the game screen
        // returns.
        gameCanvas.run();
        this.gameScreen.freeResources();
        // Dropping gameScreen makes the next runGame build a new Clock.
        this.gameScreen = null;
        GameMIDlet.collectGarbage();
    }

    private final void runMenu() {
        if (GameMIDlet.gameCanvas == null) {
            GameMIDlet.gameCanvas = new GameCanvas(this);
        } else {
            gameCanvas.reset();
        }
        // Starts the canvas in state -1 when the menu is entered with nextState 1 and in state 0
        // otherwise; state 1 is set once loading has finished.
        gameCanvas.state = (byte) (this.nextState != 1 ? 0 : -1);
        this.showCanvas(gameCanvas);
        SoundEngine.getInstance().stopSound(gameMelodyId);
        SoundEngine.getInstance().playSound(menuMelodyId);
        // nextState 16 needs only the numbered images; every other value loads the full menu asset
        // set.
        switch (this.nextState) {
            case 16: {
                this.loadMenuImages();
                break;
            }
            default: {
                this.loadMenuAssets();
            }
        }
        if (this.gameMenu == null) {
            this.gameMenu = new GameMenu(this);
        }
        while (this.waiting) {
            if (System.currentTimeMillis() - this.startTime <= 500L) continue;
            this.waiting = false;
        }
        gameCanvas.state = 1;
        gameCanvas.running = true;
        this.gameMenu.setState(this.nextState);
        GameMIDlet.gameCanvas.run();
        // Clearing the canvas here makes the next runGame create and show a fresh one.
        GameMIDlet.gameCanvas = null;
        this.unloadMenuAssets();
        this.unloadMenuImages();
        GameMIDlet.collectGarbage();
    }

    /**
     * Each pass runs one whole screen and returns to the loop; state values other than 0, 1 and -1
     * run nothing and the loop repeats.
     */
    public void run() {
        while (this.state != -1) {
            switch (this.state) {
                case 0: {
                    this.runMenu();
                    continue;
                }
                case 1: {
                    this.runGame();
                }
            }
        }
        this.exitApp();
    }

    /**
     * The short sleep gives the collector time to run before further loading; an interrupt during
     * the sleep is ignored.
     */
    public static final void collectGarbage() {
        System.gc();
        try {
            Thread.sleep(20L);
        }
        catch (Exception exception) {
        }
    }

    /**
     * Splits the resource into lines at each byte 10 and decodes them with textEncoding; bytes
     * after the last newline are not added. Only lines ending in a carriage return have it removed
     * and each ¬ turned into a newline. If any step throws, the method returns whatever
     * stringArray holds, which is null if the failure came before the array was made.
     */
    public static final String[] loadStringsFromResource(String fileName) {
        String[] stringArray = null;
        try {
            byte[] byArray = ResourceCache.getInstance().getData(fileName);
            Vector vector = new Vector();
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(byArray);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            int c;
            while ((c = byteArrayInputStream.read()) != -1) {
                if (c != 10) {
                    byteArrayOutputStream.write(c);
                }
                if (c != 10) continue;
                vector.addElement(new String(byteArrayOutputStream.toByteArray(), textEncoding));
                byteArrayOutputStream.reset();
            }
            stringArray = new String[vector.size()];
            for (int i2 = 0; i2 < vector.size(); ++i2) {
                stringArray[i2] = (String)vector.elementAt(i2);
                if (!stringArray[i2].endsWith("\r")) continue;
                stringArray[i2] = GameMIDlet.replaceAll(stringArray[i2].substring(0, stringArray[i2].length() - 1), "\u00ac", "\n");
            }
        }
        catch (Exception exception) {
        }
        return stringArray;
    }

    public static final int getProgress() {
        return progress;
    }

    public static final void advanceProgress() {
        // Wraps from 39 back to 0 and saves the new value to the record store immediately.
        progress = (progress + 1) % 40;
        GameMIDlet.saveGame();
    }

    /**
     * Unlike advanceProgress, this neither wraps the value nor saves it.
     */
    public static final void setProgress(int value) {
        progress = value;
    }

    /**
     * An empty text or an empty pattern returns the text unchanged. Otherwise each pass appends
     * the text before the next match plus the replacement and cuts the text after the match, so
     * replaced text is never searched again.
     */
    public static final String replaceAll(String text, String pattern, String replacement) {
        int index;
        if (text.length() == 0) {
            return text;
        }
        int patternLength = pattern.length();
        if (patternLength == 0) {
            return text;
        }
        StringBuffer stringBuffer = new StringBuffer();
        while ((index = text.indexOf(pattern)) != -1) {
            if (index != 0) {
                // The text before the match. For example, replaceAll("a¬b", "¬", "\n") gives "a\nb".
                stringBuffer.append(text.substring(0, index) + replacement);
            } else {
                stringBuffer.append(replacement);
            }
            text = text.substring(index + patternLength);
        }
        stringBuffer.append(text);
        return stringBuffer.toString();
    }

    /**
     * Maps the standard Canvas digit key codes 48 to 57 to the digits 0 to 9; any other code gives
     * -1.
     */
    private static int digitValue(int keyCode) {
        switch (keyCode) {
            case 48: {
                return 0;
            }
            case 49: {
                return 1;
            }
            case 50: {
                return 2;
            }
            case 51: {
                return 3;
            }
            case 52: {
                return 4;
            }
            case 53: {
                return 5;
            }
            case 54: {
                return 6;
            }
            case 55: {
                return 7;
            }
            case 56: {
                return 8;
            }
            case 57: {
                return 9;
            }
        }
        return -1;
    }

    /**
     * Does nothing unless textEntryActive is set.
     */
    public static void handleKey(int keyCode) {
        if (!textEntryActive) {
            return;
        }
        // For the backspace key (-8), digitValue returns -1, so the method returns after the
        // deletion, which ends any letter cycle.
        if (keyCode == -8 && textBuffer.length() > 0) {
            textBuffer.deleteCharAt(textBuffer.length() - 1);
            lastKey = keyCode;
        }
        int digit = GameMIDlet.digitValue(keyCode);
        if (digit == -1) {
            return;
        }
        long now = System.currentTimeMillis();
        char[] letters = keypadLetters[digit];
        if (letters.length == 0) {
            return;
        }
        // Pressing the same key again within half a second cycles through its letters.
        if (now - lastKeyTime < 500L && lastKey == keyCode) {
            // With four letters for a key, the second quick press moves to index 1, the fourth to
            // index 3, and the fifth wraps to 0; the previous letter is removed so the new one
            // replaces it.
            letterIndex = (letterIndex + 1) % letters.length;
            textBuffer.deleteCharAt(textBuffer.length() - 1);
        } else {
            letterIndex = 0;
        }
        // Input beyond maxNameLength is ignored and starts no cycle, but the key timing below is
        // still updated.
        if (textBuffer.length() < maxNameLength) {
            textBuffer.append(letters[letterIndex]);
            lastKey = keyCode;
        } else {
            lastKey = -1;
        }
        lastKeyTime = now;
    }

}
