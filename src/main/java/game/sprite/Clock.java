/*
 * Runs one game screen of a block-breaking game as a state machine held in the byte field state.
 * update(delta) advances it and paint(Graphics) draws it, through a level caption, an animated
 * tile reveal, the paddle entrance, play, level clear, life loss, game over and a pause popup
 * (state 16). Tiles live in a 13-row by 12-column array of Pointer slots. Balls, falling bonuses
 * and shots come from three fixed ActorPool instances, walked as linked lists from each pool's
 * cursor. All timing reads the static drawTime clock, which only update advances, and several
 * state changes happen inside paint, so both must run every frame; level progress, lives, score
 * and saving are static GameMIDlet fields.
 */
package game.sprite;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

import z.playw.hyperblocks.GameMIDlet;

/**
 * Game screen: tile board, paddle, balls, bonuses, boss and the pause popup.
 */
public final class Clock {

  // --- Pause panel sizing ---

  /** Scaled width of the pause panel. */
  private static final int minPanelW =
      120 * GameCanvas.unitShort / 1000;
  /** Scaled height of the pause panel. */
  private static final int minPanelH =
      82 * GameCanvas.unitTall / 1000;
  /** Scaled height of the pause panel title bar. */
  private static final int minPad =
      14 * GameCanvas.unitTall / 1000;

  // --- Board geometry ---

  public static final int boardLeft =
      GameCanvas.panelLeft;
  public static final int boardTop =
      GameCanvas.panelTop + 60;
  /**
   * 240 is 12 columns of 20 pixels and 156 is 13 rows of 12 pixels, the same cell size that
   * layoutTiles, loadTileMap, placeTileAt and collideWithTiles use.
   */
  public static final int boardRight =
      boardLeft + 240;
  public static final int boardBottom =
      boardTop + 156;
  public static final int rowTop = boardTop;
  /**
   * Horizontal middle of the panel; ensureBoss starts the boss here at rowTop.
   */
  public static final int centerX =
      GameCanvas.panelLeft + (GameCanvas.panelWidth >> 1);
  /**
   * Start point of the paddle, one pixel right of the panel middle and 10 pixels above the panel
   * bottom; buildLevel and the respawn in paint state 9 pass it to Enemy.spawn.
   */
  public static final int spawnX =
      GameCanvas.panelX + (GameCanvas.panelWidth >> 1) + 1;
  public static final int spawnY =
      GameCanvas.panelBottom - 10;

  // --- Ball speeds, scaled by the game mode ---

  public static int launchSpeed;
  /**
   * launchSpeed above is the speed a fresh ball leaves at: 86 in mode 1, 114 in mode 2. speedStep
   * grows by 6 per mode, and speedBonus, four times it, is what bonus 6 adds to a ball's speed: 56
   * in mode 1, 80 in mode 2. loadTileMap sets all three for the mode of the level it loads.
   */
  public static int speedStep;
  public static int speedBonus;

  /**
   * Game clock in milliseconds, shared by every instance. advanceTime adds each update delta to
   * it, and the pause state 16 never calls advanceTime, so timed bonuses and state delays do not
   * run on while the popup is open.
   */
  private static long drawTime;

  /** Active bonus flags, indexed by bonus type. */
  private boolean[] bonusFlags;
  private boolean rebuildPending;
  /**
   * When set, buildLevel loads one of the four sub-level maps instead of the regular map. A type 8
   * tile hit sets it, and so does the first exit from progress 6, 12, 24 or 35; advanceCursor
   * clears it once stopped balls restart.
   */
  public boolean subLevel;
  /**
   * True from a level build or a lost life until the next launch. While it is set, paddle moves
   * carry resting balls even without the sticky bonus, and launchBalls restarts the boss on boss
   * levels.
   */
  private boolean awaitingLaunch;
  public byte state;
  private byte prevState;
  private long enteredAt;
  /**
   * Wait in state 8 before the paddle's loss frames play, measured from prevPersist: 2000 ms while
   * lives remain, 3000 ms when none do.
   */
  private long respawnDelay;
  public String toolTip;
  public String hoverText;
  private long tipActivatedAt;
  private long prevPersist;
  /**
   * lastMoveTime starts the one-second wait of state 4; prevMoveTime starts the one-second wait of
   * state 3 after the last counted tile breaks.
   */
  private long lastMoveTime;
  private long prevMoveTime;
  private int panelW;
  private int panelH;
  private int panelX;
  private int panelY;
  private int panelPad;
  private int titleY;
  private int lineH;
  private int lineSpacing;
  /**
   * Drop weights for spawnBonus, one per bonus type in dropTypes. They sum to 100, so types 1 and
   * 8 each carry 12 of 100 and type 11 only 2.
   */
  private int[] dropWeights;
  private int[] dropTypes;
  /**
   * Width in pixels of the timed-bonus bar. updateTimers moves it from the screen width toward 0
   * over the 15 s of bonus 3 or 12, and every reset of the bonuses sets it back to 0.
   */
  public int timerBarWidth;
  private long timerStart;
  private long timer2Start;
  private long lastSpawnTime;

  public byte nextScreen;
  public boolean switchScreen;
  public boolean menuDirty;
  public boolean livesDirty;
  public boolean scoreDirty;
  public boolean levelDirty;
  private boolean frameAnimating;
  public boolean bossDirty;
  private boolean hasDynamic;
  public boolean tipExpired;
  public boolean animQueued;

  /**
   * Set when the boss in state 2 catches a ball; the next paddle hit halves that ball's speed once
   * and clears the flag.
   */
  private boolean activeBarrier = false;

  private Enemy paddle;
  public Walker boss;
  /**
   * Number of active balls. spawnBall adds one and every path that deactivates a ball subtracts
   * one; when updateBall brings it to 0 a life is lost.
   */
  private byte ballCount;
  private SpriteMover[] balls;
  private ActorPool ballPool;
  private Projectile[] shots;
  private ActorPool shotPool;
  private FloatingEffect[] bonuses;
  private ActorPool bonusPool;
  /**
   * Index of the cell being revealed (state 0) or wiped (state 14), where 156 means the pass is
   * over; cursorW and cursorH are the size of that cell's animated outline.
   */
  private int cursor;
  private int cursorW;
  private int cursorH;

  /**
   * resetWipePending asks advanceWipe to set up a wipe on its next call. resetWipeActive then
   * tells advanceCursor, once the rebuilt level is revealed, to restart the stopped balls and go
   * straight to play without the paddle entrance.
   */
  private boolean resetWipePending;
  private boolean resetWipeActive;
  private long cellStart;
  private Pointer[] gameSlots;
  /**
   * Tiles that must still break to finish the level. loadTileMap counts every tile except type 7
   * and empty -1, and onTileCleared counts down.
   */
  private int tilesLeft;
  /**
   * Set from outside this class. On the next pass over the balls, each ball in state 52 that is
   * not yet transitioning explodes through explodeBall; updateEntities then clears the flag, so it
   * lasts one tick.
   */
  public boolean hasTimer;

  private boolean captionFirstTick;

  private byte popupCursor;
  private byte popupSize;

  private long lastPauseTime;
  /**
   * True right after the melody is started. updateMelody clears it on the first tick the engine is
   * not playing and stamps lastPauseTime, then plays the melody again 3000 ms later.
   */
  public boolean melodyStarted;

  /**
   * Starts in state 15 so the level caption shows first. The pause panel geometry and bonus
   * weights are set here, while the paddle, pools and tiles wait for buildLevel on the first state 0
   * update.
   */
  public Clock() {
    this.rebuildPending = true;
    this.state = 15;
    this.menuDirty = true;
    this.scoreDirty = true;
    this.livesDirty = true;
    this.levelDirty = true;
    this.subLevel = false;
    this.captionFirstTick = true;

    clearScreenRequest();
    initDropTables();
    computePanelLayout();
  }

  /** Drops the level objects so they can be garbage collected. */
  public final void freeResources() {
    // Only buildLevel rebuilds these objects, and it runs only from state 0 while rebuildPending is
    // set, so the play-state code in update and paint needs that build to happen again before it
    // runs.
    this.balls = null;
    this.paddle = null;
    this.boss = null;
    this.ballPool = null;
    this.shots = null;
    this.shotPool = null;
    this.bonuses = null;
    this.bonusPool = null;
    this.gameSlots = null;
    System.gc();
  }

  /**
   * nextScreen -1 means no screen change requested; elsewhere in this class switchScreen is always
   * set together with a target of 0, 1, 2 or 3.
   */
  private void clearScreenRequest() {
    this.switchScreen = false;
    this.nextScreen = -1;
  }

  /** Remembers the state to return to after the pause popup. */
  public final void savePrevState() {
    // Keeps a second pause request while already in 16 from replacing the state to return to with
    // the popup itself.
    if (this.state != 16) {
      this.prevState = this.state;
    }
  }

  /** Computes the geometry of the pause panel. */
  private void computePanelLayout() {
    this.popupCursor = 0;

    // The scaled sizes never drop below the base 120 by 82 panel and 14-pixel title bar; with
    // unitShort 1500, minPanelW is 120 * 1500 / 1000 = 180 and is used as it is.
    this.panelW = (minPanelW < 120) ? 120 : minPanelW;
    this.panelH = (minPanelH < 82) ? 82 : minPanelH;
    this.panelPad = (minPad < 14) ? 14 : minPad;

    this.lineSpacing = (3 * GameCanvas.unitTall / 1000 < 3)
        ? 3
        : 3 * GameCanvas.unitTall / 1000;

    this.panelX = (GameCanvas.screenWidth - this.panelW) >> 1;
    this.panelY = (GameCanvas.screenHeight - this.panelH) >> 1;

    this.popupSize = 3;
    this.lineH = GameMIDlet.standardFont.lineHeight;
    // The three item lines are centred between the title bar and an equal bottom margin: with
    // panelH 82, panelPad 14, lineH 10 and lineSpacing 3, nominalH is 36 and titleY is panelY + 14
    // + (82 - 28 - 36) / 2 = panelY + 23.
    int nominalH = (this.lineH * this.popupSize)
        + ((this.popupSize - 1) * this.lineSpacing);
    this.titleY = this.panelY + this.panelPad
        + ((this.panelH - (this.panelPad << 1) - nominalH) >> 1);

    // Makes the next drawPanel repaint the full-screen checkerboard backdrop once.
    this.hasDynamic = true;
  }

  /** Triggers a full repaint of the panel. */
  public final void repaintPopup() {
    // frameAnimating lets paint state 16 redraw the panel on the next frame; hasDynamic also
    // brings back the backdrop.
    this.frameAnimating = true;
    this.hasDynamic = true;
  }

  /** Sets the state and the time it was entered. */
  public final void setState(byte state, long now) {
    // enteredAt is the zero point for every per-state delay and for the frame times that paint
    // passes to paddle animations.
    this.enteredAt = now;
    this.state = state;
  }

  private void ensureBoss(byte col) {
    // The boss is created and placed only once; later boss levels reuse the same Walker without
    // calling init again.
    if (this.boss == null) {
      this.boss = new Walker();
      this.boss.init(centerX, rowTop, col);
    }
  }

  /** Leaves the pause popup and returns to the saved state. */
  public final void resumeGame() {
    // Uses the current clock as the entry time, so a delay in the restored state starts again from
    // the moment of resuming.
    setState(this.prevState, getTime());
    this.menuDirty = true;
    this.levelDirty = true;
    this.scoreDirty = true;
    this.livesDirty = true;
    this.frameAnimating = true;
  }

  /** Runs the pause popup item under the cursor. */
  public final void selectPopupItem() {
    // Items follow drawPanel's three-line layout: 0 resumes like resumeGame, 1 toggles sound, 2
    // requests screen 0. Every choice sets frameAnimating so the panel is redrawn with the new
    // highlight or sound label.
    switch (this.popupCursor) {
      case 0:
        setState(this.prevState, getTime());
        this.menuDirty = true;
        this.levelDirty = true;
        this.scoreDirty = true;
        this.livesDirty = true;
        break;
      case 1:
        SoundEngine.getInstance().enabled = !SoundEngine.getInstance().enabled;
        if (SoundEngine.getInstance().enabled) {
          // Setting melodyStarted after starting the melody marks it as playing, so updateMelody can
          // detect when it stops.
          SoundEngine.getInstance().playSound(GameMIDlet.gameMelodyId);
          this.melodyStarted = true;
        } else {
          SoundEngine.getInstance().stopSound(GameMIDlet.gameMelodyId);
        }
        break;
      case 2:
        this.switchScreen = true;
        this.nextScreen = 0;
        break;
      default:
        break;
    }
    this.frameAnimating = true;
  }

  /** Restarts the game melody once it has been silent for three seconds. */
  private final void updateMelody() {
    if (SoundEngine.getInstance().enabled && !SoundEngine.getInstance().isPlaying()) {
      // The first tick after the engine stops playing only records the time; melodyStarted tells
      // that tick apart from the waiting ticks that follow.
      if (this.melodyStarted) {
        this.lastPauseTime = drawTime;
        this.melodyStarted = false;
      } else if (drawTime - this.lastPauseTime > 3000) {
        SoundEngine.getInstance().playSound(GameMIDlet.gameMelodyId);
        this.melodyStarted = true;
      }
    }
  }

  public final void popupUp() {
    // Wraps from the first item to the last: with popupSize 3, cursor 0 moves to 2.
    this.popupCursor = (byte) (this.popupCursor - 1);
    if (this.popupCursor < 0) {
      this.popupCursor = (byte) (this.popupSize - 1);
    }
    this.frameAnimating = true;
  }

  public final void popupDown() {
    // With 3 items, cursor 2 moves to (2 + 1) % 3 = 0.
    this.popupCursor = (byte) ((this.popupCursor + 1) % this.popupSize);
    this.frameAnimating = true;
  }

  public final void update(long now) {
    // The argument is a time delta, not an absolute time: every case except 16 adds it to drawTime
    // before comparing time stamps. State 7 and unlisted values do nothing.
    switch (this.state) {
      case 0:
        advanceTime(now);
        updateMelody();
        if (this.rebuildPending) {
          // On the first state 0 tick after a level ends or a wipe, buildLevel builds or reloads the
          // tiles for the current progress, and the cursor starts at the first cell whose state is
          // not -1, so leading empty cells take no reveal time.
          buildLevel(GameMIDlet.getProgress());
          int c;
          for (c = 0; c < 156; c++) {
            if (this.gameSlots[c].state != -1) {
              break;
            }
          }
          this.cursor = c;
          this.cursorW = 0;
          this.cursorH = 0;
          // Restarts the 64 ms per-cell timer of advanceCursor.
          this.cellStart = drawTime;
          this.rebuildPending = false;
        }
        advanceCursor();
        break;
      case 1:
        advanceTime(now);
        updateMelody();
        break;
      case 2:
        advanceTime(now);
        updateMelody();
        updatePlay();
        break;
      case 3:
        advanceTime(now);
        updateMelody();
        updatePlay();
        // The level is cleared, but updatePlay keeps the remaining balls and bonuses moving.
        // lastMoveTime is refreshed every tick, so state 4's one-second wait counts from the
        // moment state 3 is left.
        long holdMs = drawTime - this.prevMoveTime;
        this.lastMoveTime = drawTime;
        if (holdMs > 1000) {
          setState((byte) 4, drawTime);
        }
        break;
      case 4:
        advanceTime(now);
        updateMelody();
        long d3 = drawTime - this.lastMoveTime;
        // State 4 is a one-second hold in which paint shows only the paddle and boss; state 5 then
        // plays the paddle's exit frames.
        if (d3 > 1000) {
          this.hoverText = null;
          setState((byte) 5, drawTime);
        }
        break;
      case 5:
        advanceTime(now);
        updateMelody();
        break;
      case 6:
        advanceTime(now);
        // State 6 skips updateMelody; checkReady requests the next screen after one second.
        checkReady();
        break;
      case 8:
        advanceTime(now);
        updateMelody();
        checkSpawnDelay();
        break;
      case 9:
        advanceTime(now);
        updateMelody();
        break;
      case 10:
        advanceTime(now);
        updateMelody();
        // After a respawn the board shows for one second, then state 1 replays the paddle
        // entrance.
        if (drawTime - this.enteredAt > 1000) {
          setState((byte) 1, drawTime);
        }
        break;
      case 11:
        advanceTime(now);
        updateMelody();
        break;
      case 12:
        advanceTime(now);
        updateMelody();
        break;
      case 13:
        advanceTime(now);
        updateMelody();
        checkLinger();
        break;
      case 14:
        advanceTime(now);
        updateMelody();
        advanceWipe();
        updateEntities();
        break;
      case 15:
        advanceTime(now);
        updateMelody();
        // The first tick in state 15 re-stamps enteredAt from the running clock, so the 2000 ms
        // caption counts from the first update rather than from construction.
        if (this.captionFirstTick) {
          setState((byte) 15, drawTime);
          this.captionFirstTick = false;
        }
        if (drawTime - this.enteredAt > 2000) {
          setState((byte) 0, drawTime);
        }
        break;
      // Paused: drawTime is not advanced, so no timer moves.
      case 16:
        break;
      default:
        break;
    }
  }

  // --- Pool slot helpers ---

  /** Sets up the bonus drop weights and the matching bonus types. */
  private final void initDropTables() {
    this.dropWeights = new int[]{
        5, 12, 5, 5, 8, 10, 10, 5, 12, 10, 8, 2, 8};
    // Both arrays have 13 entries, one per bonus type 0 to 12, the same count as bonusFlags.
    this.dropTypes = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
  }

  /** Builds the objects for the given level and loads its tiles. */
  private final void buildLevel(int level) {
    this.menuDirty = true;
    this.scoreDirty = true;
    this.livesDirty = true;
    this.levelDirty = true;

    // The paddle, pools and tile slots are created only when null, so later levels reuse and
    // re-initialise the same objects; the paddle is not spawned again and keeps its position.
    if (this.paddle == null) {
      this.paddle = new Enemy();
      this.paddle.spawn(spawnX, spawnY);
    }

    createObjects();

    if (this.gameSlots == null) {
      this.gameSlots = new Pointer[156];
      for (int i = 0; i < this.gameSlots.length; i++) {
        this.gameSlots[i] = new Pointer();
      }
    }

    // Boss levels first reset every cell to empty with layoutTiles, so cells the map does not
    // reach stay empty, then load the map by progress index.
    if (GameMIDlet.isSpecialLevel(level)) {
      ensureBoss(GameMIDlet.bossIndex);
      layoutTiles();
      loadTileMap(GameMIDlet.levelFiles, level);
      this.awaitingLaunch = true;
      this.bossDirty = true;
    } else {
      this.bossDirty = false;
      // subLevel picks the sub-level map for progress 6, 12, 24 and 35 (file indices 0 to 3);
      // other progress values load no map on this branch. awaitingLaunch is false here, so the first
      // launch leaves the boss alone.
      if (this.subLevel) {
        this.awaitingLaunch = false;

        switch (level) {
          case 6:
            loadTileMap(GameMIDlet.subLevelFiles, 0);
            break;
          case 12:
            loadTileMap(GameMIDlet.subLevelFiles, 1);
            break;
          case 24:
            loadTileMap(GameMIDlet.subLevelFiles, 2);
            break;
          case 35:
            loadTileMap(GameMIDlet.subLevelFiles, 3);
            break;
          default:
            break;
        }
      } else {

        loadTileMap(GameMIDlet.levelFiles, level);
        this.awaitingLaunch = true;
      }
    }

    // prepareLevel creates bonusFlags on first use and clears every bonus and the timer bar.
    prepareLevel();
  }

  /**
   * Pool sizes are fixed at 9 balls, 10 shots and 4 falling bonuses; each spawn helper does
   * nothing when its pool's acquire returns null.
   */
  private final void createObjects() {
    if (this.balls == null) {
      this.balls = new SpriteMover[9];
      for (int i = 0; i < 9; i++) {
        this.balls[i] = new SpriteMover();
      }
      this.ballPool = new ActorPool(this.balls);
    }

    if (this.shots == null) {
      this.shots = new Projectile[10];
      for (int i = 0; i < 10; i++) {
        this.shots[i] = new Projectile();
      }
      this.shotPool = new ActorPool(this.shots);
    }

    if (this.bonuses == null) {
      this.bonuses = new FloatingEffect[4];
      for (int i = 0; i < 4; i++) {
        this.bonuses[i] = new FloatingEffect();
      }
      this.bonusPool = new ActorPool(this.bonuses);
    }
  }

  /**
   * setMessage and setStatus both stamp tipActivatedAt, which expireMessage (one second for
   * toolTip) and checkLinger (three seconds in state 13) measure from.
   */
  private void setMessage(String text) {
    this.toolTip = text;
    this.tipActivatedAt = drawTime;
  }

  private void setStatus(String text) {
    this.hoverText = text;
    this.tipActivatedAt = drawTime;
  }

  /** Lays out empty tiles in rows of 12. */
  private final void layoutTiles() {
    // Same placement as loadTileMap: cell i is at column i % 12 and row i / 12, so cell 25 sits at
    // panelLeft + 20, panelTop + 24. Tile type -1 marks a cell as empty.
    int tileX = GameCanvas.panelLeft;
    int tileY = GameCanvas.panelTop;
    for (int i = 0; i < 156; i++) {
      switch (i % 12) {
        case 0:
          if (i != 0) {
            tileY += 12;
          }
          tileX = GameCanvas.panelLeft;
          break;
        default:
          break;
      }
      this.gameSlots[i].init(tileX, tileY, (byte) -1);
      tileX += 20;
    }
  }

  /**
   * Play (2) and the pause popup (16) count as idle.
   */
  public final boolean isIdleState() {
    switch (this.state) {
      case 2:
      case 16:
        return true;
      default:
        return false;
    }
  }

  /** Loads a level's tile map and counts the tiles that must be cleared. */
  private void loadTileMap(String[] levels, int index) {
    launchSpeed = 86 + (GameMIDlet.mode - 1)*28;
    speedStep = 14 + (GameMIDlet.mode - 1)*6;
    speedBonus = speedStep*4;
    try {

      // The map holds 156 bytes, one tile type per cell in row order; the count is reset first so
      // a reload counts only the new map.
      this.tilesLeft = 0;

      final ByteArrayInputStream tilesIS =
          new ByteArrayInputStream(
              ResourceCache.getInstance().getData(levels[index]));
      DataInputStream tilesDIS = new DataInputStream(tilesIS);
      byte[] tileData = new byte[156];

      int tileX = GameCanvas.panelLeft;
      int tileY = GameCanvas.panelTop;

      for (int i = 0; i < 156; i++ ) {
        switch (i % 12) {
          case 0:
            if (i != 0) {
              tileY += 12;
            }
            tileX = GameCanvas.panelLeft;
            break;
          default:
            break;
        }

        // readByte throws at the end of a short stream, which ends the loop with tilesLeft
        // holding the tiles read so far.
        tileData[i] = tilesDIS.readByte();

        this.gameSlots[i].init(tileX, tileY, tileData[i]);

        if ((tileData[i] != 7)
            && (tileData[i] != -1)) {
          this.tilesLeft++ ;
        }

        tileX += 20;
      }

    } catch (Exception e) {
      // a missing or short map leaves the remaining tiles as they are
    }
  }

  private void prepareLevel() {
    if (this.bonusFlags == null) {
      this.bonusFlags = new boolean[13];
    }

    clearFlags();
  }

  /** Awards points for every remaining tile and destroys them all. */
  private void breakAllTiles() {

    // Scores 5 points per tile still counted, the same value as a normal hit, so 12 remaining
    // tiles add 60. It then starts the break animation on every non-empty cell, including type 7
    // tiles that were never counted.
    GameMIDlet.score += (long) (5*this.tilesLeft);
    for (int j = 0; j < this.gameSlots.length; j++ ) {
      switch (this.gameSlots[j].state) {
        case -2:
        case -1:
          break;
        default:
          this.gameSlots[j].hold();
          this.gameSlots[j].start(drawTime);
          break;
      }
    }
  }

  /** Puts a new tile into the empty cell under the given point. */
  private void placeTileAt(int mx, int my) {
    // Converts a point to a cell: 45 pixels right of panelLeft and 30 below panelTop gives column
    // 2, row 2, index 2 + 12 * 2 = 26. Integer division truncates toward zero, so points up to 19
    // pixels left of or 11 above the grid still land in column or row 0; occupied cells are left
    // as they are.
    int j = (my - GameCanvas.panelTop) / 12;
    int i = (mx - GameCanvas.panelLeft) / 20;
    if ((i < 0) || (j < 0) || (j >= 13) || (i >= 12)) {
      return;
    }

    int x = this.gameSlots[i + (12 * j)].getLeft();
    int y = this.gameSlots[i + (12 * j)].getTop();
    if ((this.gameSlots[i + (12 * j)].state == -1)
        || (this.gameSlots[i + (12 * j)].state == -2)) {
      this.gameSlots[i + (12 * j)].init(x, y, (byte) 13);
    }
  }

  /** Formats the score with leading zeros. */
  public static String formatScore() {
    // Pads to eight digits: for 1234 a zero is appended while dividing by 10000000, 1000000,
    // 100000 and 10000 gives 0, and the loop stops at 1000, giving 00001234.
    StringBuffer sbTime = new StringBuffer();
    long X = 10000000L;
    switch ((int) GameMIDlet.score) {
      case 0:
        sbTime.append("00000000");
        break;
      default:
        while ((GameMIDlet.score / X) == 0) {
          sbTime.append("0");
          X /= 10;
        }
        sbTime.append(Long.toString(GameMIDlet.score));
    }
    return sbTime.toString();
  }

  /** Formats the remaining lives with leading zeros. */
  public static String formatLives() {
    // Pads to two digits: 7 gives 07 after one added zero, 12 gives 12 with none.
    StringBuffer sbPer = new StringBuffer();
    byte X = 10;
    switch (GameMIDlet.lives) {
      case 0:
        sbPer.append("00");
        break;
      default:
        while ((GameMIDlet.lives / X) == 0) {
          sbPer.append("0");
          X /= 10;
        }
        sbPer.append(Integer.toString(GameMIDlet.lives));
    }
    return sbPer.toString();
  }

  /** Takes a life, saves and marks the HUD as dirty. */
  private void loseLife() {
    // The game is saved right after the decrement so the stored lives stay in step with play; on
    // boss levels bossDirty is cleared.
    GameMIDlet.lives-- ;
    GameMIDlet.saveGame();
    if (GameMIDlet.isSpecialLevel(GameMIDlet.getProgress())) {
      this.bossDirty = false;
    }

    this.menuDirty = true;
    this.livesDirty = true;
    this.scoreDirty = true;
  }

  /** Counts a destroyed tile and finishes the level when none are left. */
  private void onTileCleared() {
    // Only normal levels finish here; on boss levels reaching zero does nothing more, as a boss
    // level ends when Walker.release returns false in updateBall.
    this.tilesLeft-- ;

    if (this.tilesLeft == 0) {
      if (!GameMIDlet.isSpecialLevel(GameMIDlet.getProgress())) {

        addScoreForLevel();

        this.menuDirty = true;
        this.livesDirty = true;
        this.scoreDirty = true;
        GameMIDlet.saveGame();

        // Below progress 40 the exit runs through states 3, 4, 5 and 6; at 40 or more screen 2 is
        // requested directly.
        if (GameMIDlet.getProgress() < 40) {
          this.toolTip = null;
          this.prevMoveTime = drawTime;
          this.hoverText = GameMIDlet.langStrings[16];
          setState((byte) 3, drawTime);
        } else {
          this.switchScreen = true;
          this.nextScreen = 2;
        }
      }
      return;
    }

    this.scoreDirty = true;
  }

  /**
   * Restarts bonus 3's 15 s timer, so catching the bonus again extends it; markTimerB does the
   * same for bonus 12.
   */
  private final void markTimerA() {
    this.timerStart = drawTime;
  }

  private final void markTimerB() {
    this.timer2Start = drawTime;
  }

  /**
   * Lives are capped at 99, and the call returns true in that case; it returns false only when the
   * new count is zero or below. The only call in this class adds one life and ignores the result.
   */
  private boolean addLives(int X) {
    this.livesDirty = true;
    GameMIDlet.lives += X;
    if (GameMIDlet.lives > 99) {
      GameMIDlet.lives = 99;
    } else if (GameMIDlet.lives <= 0) {
      return false;
    }
    return true;
  }

  public static final long getTime() {
    return drawTime;
  }

  /**
   * Adds a delta rather than setting an absolute time; update passes its argument here unchanged.
   */
  private static void advanceTime(long delta) {
     drawTime += delta;
  }

  /** Launches every ball that is resting, from the paddle (1) or the boss (2). */
  public final void launchBalls(byte x) {
    // Only resting balls (speed 0) launch. A ball stopped by setBallMotion or caught keeps its
    // speed in savedSpeed and leaves at savedSpeed * x, so a ball the boss held (x 2) leaves at double
    // speed at MathUtil.randomInt(20, 160) degrees and clears the boss's canAct. A fresh ball with
    // savedSpeed 0 leaves at launchSpeed and the current angle, which starts at 315 and carries over
    // from ball to ball.
    Actor temp = this.ballPool.cursor;
    int angle = 315;
    while (temp != null) {
      if (temp.active) {
        switch (temp.kind) {
          case 1:
            if (((SpriteMover) temp).speed == 0) {

              int w;
              if (((SpriteMover) temp).savedSpeed != 0) {
                w = ((SpriteMover) temp).savedSpeed * x;
                if (x == 2) {
                  angle = MathUtil.randomInt(20, 160);
                  this.boss.setCanAct(false, drawTime);
                } else if (x == 1) {
                  int[] res = new int[1];
                  this.paddle.collides((SpriteMover) temp, res);
                  // From the paddle, the angle comes from the segment touching the ball: twice its
                  // Enemy.zoneAngles entry minus 90, wrapped into 0 to 359. An entry of 60
                  // gives 30; an entry of 30 gives -30, then 330.
                  angle = ((Enemy.zoneAngles[res[0]] << 1) - 90) % 360;
                  if (angle < 0) {
                    angle += 360;
                  }

                  this.paddle.deactivate(drawTime);
                }
              } else {
                w = launchSpeed;
              }
              ((SpriteMover) temp).angle = angle;
              ((SpriteMover) temp).setSpeed(w);
              ((SpriteMover) temp).saveStart();

            }
            break;
          default:
            break;
        }
      }
      temp = temp.next;
    }

    // On boss levels the first launch after a build or a lost life also restarts the boss in mode
    // 21.
    if (this.awaitingLaunch) {

      if (GameMIDlet.isSpecialLevel(GameMIDlet.getProgress())) {
        this.boss.setTime(drawTime);
        this.boss.setMode((byte) 21, drawTime);
      }

      this.awaitingLaunch = false;
    }
  }

  /** Moves the resting balls along with the paddle. */
  private final void moveRestingBalls() {
    Actor staticTmp = this.ballPool.cursor;
    while (staticTmp != null) {
      if (staticTmp.active) {
        switch (staticTmp.kind) {
          case 1:

            // Keeps each resting ball's offset from the paddle: with prevX 100 and a ball at 110
            // the offset is -10, so when the paddle reaches 106 the ball moves to 116, 4 pixels
            // above the paddle top.
            int X = this.paddle.prevX - staticTmp.centerX;

            if (((SpriteMover) staticTmp).speed == 0) {
              staticTmp.centerX = this.paddle.centerX - X;
              staticTmp.centerY = this.paddle.getTop() - 4;
            }
            break;
          default:
            break;
        }
      }
      staticTmp = staticTmp.next;
    }
  }

  /** Left key; bonus 3 swaps the directions. */
  public final void moveLeft() {
    // Resting balls follow only while the paddle is sticky (alive, set by bonus 9) or before the
    // first launch (awaitingLaunch); otherwise a resting ball stays where it is.
    if (this.paddle != null) {
      if (this.bonusFlags[3]) {
        this.paddle.moveRight();
        if ((this.paddle.alive) || (this.awaitingLaunch)) {
          moveRestingBalls();
        }
      } else {
        this.paddle.moveLeft();
        if ((this.paddle.alive) || (this.awaitingLaunch)) {
          moveRestingBalls();
        }
      }
    }
  }

  /** Right key; bonus 3 swaps the directions. */
  public final void moveRight() {
    if (this.paddle != null) {
      if (this.bonusFlags[3]) {
        this.paddle.moveLeft();
        if ((this.paddle.alive) || (this.awaitingLaunch)) {
          moveRestingBalls();
        }
      } else {
        this.paddle.moveRight();
        if ((this.paddle.alive) || (this.awaitingLaunch)) {
          moveRestingBalls();
        }
      }
    }
  }

  /**
   * Sets the paddle's current phase again as its mode with the current clock, restarting that
   * mode's timing.
   */
  public final void restartPaddleMode() {
    if (this.paddle != null) {
      this.paddle.setMode(this.paddle.phase, getTime());
    }
  }

  /**
   * Also zeroes timerBarWidth, so the timer bar vanishes together with the bonuses.
   */
  private void clearFlags() {
    for (int i = 0; i < 13; i++ ) {
      this.bonusFlags[i] = false;
      this.timerBarWidth = 0;
    }
  }

  /** Returns inactive objects to their pools. */
  private void releaseInactive() {
    // Runs last in updatePlay, after every step of the tick that can clear an actor's active flag,
    // and hands each inactive actor back through ActorPool.release.
    for (Actor temp = this.ballPool.cursor; temp != null; temp =
        temp.next) {
      if (!temp.active) {
        pushBall( (SpriteMover) temp);
      }
    }

    for (Actor temp = this.bonusPool.cursor; temp != null; temp =
        temp.next) {
      if (!temp.active) {
        pushBonus( (FloatingEffect) temp);
      }
    }

    for (Actor temp = this.shotPool.cursor; temp != null; temp =
        temp.next) {
      if (!temp.active) {
        pushShot( (Projectile) temp);
      }
    }
  }

  /** Runs out the timed bonuses 3 and 12 and updates the timer bar. */
  private final void updateTimers() {
    if (this.bonusFlags[3]) {

      if (drawTime - this.timerStart > 15000) {
        this.bonusFlags[3] = false;
        this.timerBarWidth = 0;
      } else {
        this.timerBarWidth = MathUtil.lerp(GameCanvas.screenWidth, 0,
            drawTime - this.timerStart, 15000L);
      }
    }

    if (this.bonusFlags[12]) {

      if (drawTime - this.timer2Start > 15000) {
        this.bonusFlags[12] = false;
        // Ending bonus 12 puts back the paddle speed of 3000 that applyBonus lowered to 1500.
        this.paddle.speed = 3000;
        this.timerBarWidth = 0;
      } else {
        this.timerBarWidth = MathUtil.lerp(GameCanvas.screenWidth, 0,
            drawTime - this.timer2Start, 15000L);
      }
    }
  }

  /**
   * Polls GameMIDlet.heroDied and heroStuck. Either one removes all balls, shots and bonuses and
   * enters state 4, whose one-second wait starts at lastMoveTime; heroStuck also sets the boss to
   * mode 24 when one exists. Returning true makes updatePlay skip the rest of the tick.
   */
  private final boolean tryEndTurn() {
    if (GameMIDlet.heroDied) {
      setStatus(GameMIDlet.langStrings[16]);
      clearBalls();
      clearShots();
      clearFallingBonuses();
      setState((byte) 4, drawTime);
      this.lastMoveTime = drawTime;
      this.hoverText = GameMIDlet.langStrings[16];
      return true;
    } else if (GameMIDlet.heroStuck) {
      setStatus(GameMIDlet.langStrings[16]);
      clearBalls();
      clearShots();
      clearFallingBonuses();
      setState((byte) 4, drawTime);
      if (this.boss != null) {
        this.boss.setMode((byte) 24, drawTime);
      }
      this.lastMoveTime = drawTime;
      this.hoverText = GameMIDlet.langStrings[16];
      return true;
    }
    return false;
  }

  /**
   * Order within a play tick: timed bonuses, paddle reactivation, paired shots every second while
   * the paddle is in state 33 (bonus 8), movement and collisions, bonuses 1 and 2 applied again,
   * message expiry, and last, inactive actors returned to their pools.
   */
  private void updatePlay() {
    if (!tryEndTurn()) {
      updateTimers();
      this.paddle.checkReactivate();
      if (this.paddle.state == 33) {
        spawnPaddleShots();
      }
      updateEntities();
      triggerPendingActions();
      if (this.toolTip != null) {
        expireMessage();
      }
      releaseInactive();
    }
  }

  /**
   * toolTip lasts one second from setMessage; tipExpired records that it was removed.
   */
  private final void expireMessage() {
    if (drawTime - this.tipActivatedAt > 1000) {
      this.toolTip = null;
      this.tipExpired = true;
    }
  }

  /** Carries out the boss's current action. */
  private final void updateBoss() {
    // Runs only while the boss reports isStunned. Boss state 1 fires two shots, 3 drops one of the
    // boss bonuses, 4 puts a type 13 tile in the cell under its bottom centre, and 2 relaunches
    // caught balls at double speed once the boss has escaped. States 1, 3 and 4 then stamp
    // lastMoveTime and set mode 21; state 0 and others return unchanged.
    switch (this.boss.state) {
      case 0:
        return;
      case 1:
        spawnBossShots();
        break;
      case 2:
        if (this.boss.finished) {
          launchBalls((byte) 2);
          this.boss.walkStartTime = drawTime;
          this.boss.setMode((byte) 21, drawTime);
          this.boss.finished = false;
        }
        return;
      case 3:
        spawnBonus(this.boss.centerX, this.boss.getBottom(), (byte) 1);
        break;
      case 4:
        placeTileAt(this.boss.centerX, this.boss.getBottom());
        break;
      default:
        return;
    }
    this.boss.walkStartTime = drawTime;
    this.boss.setMode((byte) 21, drawTime);
  }

  private final void triggerPendingActions() {
    // While bonus 1 or 2 is active and the paddle has left its matching state (32 or 30),
    // applyBonus runs again: canCombine is checked and the flag set, but the mode change is skipped
    // because the flag is already set.
    if ((this.bonusFlags[1]) && (this.paddle.state != 32)) {
      applyBonus( (byte) 1);
    }
    if ((this.bonusFlags[2]) && (this.paddle.state != 30)) {
      applyBonus( (byte) 2);
    }
  }

  private final void updateEntities() {
    if (GameMIDlet.isSpecialLevel(GameMIDlet.getProgress())) {

      // On boss levels the boss ticks and acts before any ball moves.
      this.boss.tick();

      if (this.boss.isStunned()) {
        updateBoss();
      }

      // the boss becomes hittable again once no ball overlaps it
      if (drawTime - this.boss.releaseTime >= 5000L) {
        // Five seconds after the boss was hit, each active ball that does not overlap the boss box
        // sets released false and canAct and active true.
        Actor temp = this.ballPool.cursor;
        while (temp != null) {
          if (temp.active) {
            switch (temp.kind) {
              case 1:
                if (! (intersects(this.boss.centerX, this.boss.centerY,
                    this.boss.width, this.boss.height,
                    temp.centerX, temp.centerY,
                    temp.width, temp.height))) {
                  this.boss.released = false;
                  this.boss.canAct = true;
                  this.boss.active = true;

                }
                break;
              default:
                break;
            }
          }
          temp = temp.next;
        }
      }
    }

    for (Actor temp = this.ballPool.cursor; temp != null;
         temp = temp.next) {
      if (temp.active) {
        switch (temp.kind) {
          case 1:
            updateBall(temp);
            break;
          default:
            break;
        }
      }

    }

    if (this.hasTimer) {
      this.hasTimer = false;
    }

    // Shots are kind 5 in shotPool and falling bonuses kind 3 in bonusPool.
    for (Actor temp = this.shotPool.cursor; temp != null;
         temp = temp.next) {
      if (temp.active) {
        switch (temp.kind) {
          case 5:
            updateShot(temp);
            break;
          default:
            break;
        }
      }

    }

    for (Actor temp = this.bonusPool.cursor; temp != null;
         temp = temp.next) {
      if (temp.active) {
        switch (temp.kind) {
          case 3:
            updateBonus(temp);
            break;
          default:
            break;
        }
      }

    }
  }

  /**
   * Shot state 0 rises and is removed above the panel top; state 1 falls and is removed 228 pixels
   * below panelY. Shots that survive then test the tiles.
   */
  private final void updateShot(Actor temp) {
    Projectile elem = (Projectile) temp;
    elem.advance();
    switch (temp.state) {
      case 0:
        if (MathUtil.isTopAbove(temp, GameCanvas.panelY)) {
          temp.active = false;
          return;
        }
        break;
      case 1:
        if (MathUtil.isBottomReaching(temp, GameCanvas.panelY, 228)) {
          temp.active = false;
          return;
        } else if (intersects(temp.getLeft(), temp.getTop(), temp.width, temp.height, this.paddle.getLeft(), this.paddle.getTop(), this.paddle.width, this.paddle.height)) {
          // A falling shot touching the paddle costs a life: boss mode 20, bonuses cleared, every
          // actor removed, then state 8 with the same respawn delay rule as losing the last ball.
          loseLife();
          this.boss.setMode((byte) 20, drawTime);
          clearFlags();
          resetPaddleAndActors();
          setState((byte) 8, drawTime);

          this.respawnDelay = (GameMIDlet.lives > 0) ? 2000 : 3000;

          this.prevPersist = drawTime;

          this.awaitingLaunch = true;

          this.hoverText = null;
          return;
        }
        break;
      default:
        break;
    }

    collideWithTiles(temp);
  }

  private final void spawnPaddleShots() {
    // Fires one shot 10 pixels to each side of the paddle centre, at most once per 1000 ms.
    if (drawTime - this.lastSpawnTime > 1000) {
      spawnShot(this.paddle.centerX - 10, this.paddle.getTop(), (byte) 0);
      spawnShot(this.paddle.centerX + 10, this.paddle.getTop(), (byte) 0);
      this.lastSpawnTime = drawTime;
    }
  }

  private final void spawnBossShots() {
    // Two boss shots leave 36 pixels to each side of its centre and 17 below it.
    spawnShot(this.boss.centerX - 36, this.boss.centerY + 17, (byte) 1);
    spawnShot(this.boss.centerX + 36, this.boss.centerY + 17, (byte) 1);
  }

  /** Resets all balls to state 50 and keeps only the first one. */
  private final void keepOneBall() {
    // The first active ball in list order is kept; each extra ball is deactivated and ballCount
    // lowered, so the count ends at one.
    int count = 0;
    for (Actor temp = this.ballPool.cursor;
         temp != null;
         temp = temp.next) {
      SpriteMover ball = (SpriteMover) temp;
      if (ball.active) {
        switch (ball.kind) {
          case 1:
            ball.setState((byte) 50);
            count++ ;

            if (count > 1) {

              ball.active = false;
              this.ballCount-- ;
            }
            break;
          default:
            break;
        }
      }
    }
  }

  private final void resetPaddleAndActors() {
    // The paddle goes to state 31 with sticky off and the normal speed 3000; then every ball,
    // bonus and shot is removed, and clearBalls lowers ballCount too.
    this.paddle.setState((byte) 31);
    this.paddle.alive = false;
    this.paddle.speed = 3000;
    clearBalls();
    clearFallingBonuses();
    clearShots();
  }

  /** Stops (0) or restarts (1) every active ball. */
  public final void setBallMotion(byte mode) {
    // Mode 0 saves each ball's speed in savedSpeed and stops it; mode 1 restarts from savedSpeed, so
    // it relies on a value written by mode 0 or by a catch.
    for (Actor temp = this.ballPool.cursor;
         temp != null;
         temp = temp.next) {
      if (temp.active) {
        SpriteMover ball = (SpriteMover) temp;
        switch (mode) {
          case 0:
            ball.savedSpeed = ball.speed;
            ball.setSpeed(0);
            ball.saveStart();
            break;
          case 1:
            ball.setSpeed(ball.savedSpeed);
            ball.saveStart();
            break;
          default:
            break;
        }
      }
    }
  }

  private final void clearFallingBonuses() {
    for (Actor temp = this.bonusPool.cursor;
         temp != null;
         temp = temp.next) {
      if (temp.active) {
        temp.active = false;

      }
    }
  }

  /**
   * Unlike the other two clear helpers, this one lowers ballCount for each ball, so it reaches 0
   * when every ball is gone.
   */
  private final void clearBalls() {
    for (Actor temp = this.ballPool.cursor;
         temp != null;
         temp = temp.next) {
      if (temp.active) {
        temp.active = false;
        this.ballCount-- ;
      }
    }
  }

  private final void clearShots() {
    for (Actor temp = this.shotPool.cursor;
         temp != null;
         temp = temp.next) {
      if (temp.active) {
        temp.active = false;

      }
    }
  }

  /** Adds the level completion bonus. */
  private static void addScoreForLevel() {
    // Progress tiers: up to 7 gives 100, 8 to 15 gives 200, 16 to 31 gives 400, 32 to 39 gives
    // 500, and 40 or more 600; clearing progress 20 adds 400.
    if (GameMIDlet.getProgress() <= 7) {
      GameMIDlet.score += 100;
    } else if ( (GameMIDlet.getProgress() > 7) &&
               (GameMIDlet.getProgress() <= 15)) {
      GameMIDlet.score += 200;
    } else if ( (GameMIDlet.getProgress() > 15) &&
               (GameMIDlet.getProgress() <= 23)) {
      GameMIDlet.score += 400;
    } else if ( (GameMIDlet.getProgress() > 23) &&
               (GameMIDlet.getProgress() <= 31)) {
      GameMIDlet.score += 400;
    } else if ( (GameMIDlet.getProgress() > 31) &&
               (GameMIDlet.getProgress() <= 39)) {
      GameMIDlet.score += 500;
    } else {
      GameMIDlet.score += 600;
    }
  }

  /** Advances the animated reveal one cell, then serves the ball. */
  private void advanceCursor() {
    // At the end of the reveal a fresh level enters state 1 for the paddle entrance, while a level
    // rebuilt after a wipe restarts its stopped balls and goes straight to play, clearing
    // resetWipeActive and subLevel.
    if (this.cursor == 156) {

      if (!this.resetWipeActive) {
        setState((byte) 1, drawTime);
        return;
      }

      setBallMotion((byte) 1);
      setState((byte) 2, drawTime);
      this.resetWipeActive = false;

      if (this.subLevel) {
        this.subLevel = false;
      }
      return;
    }

    long ms = drawTime - this.cellStart;

    final long LERP_STEP = 64;

    // Each non-empty cell takes 64 ms; then the cursor jumps over any following empty cells at
    // once, so empty cells cost no time. Within the 64 ms MathUtil.lerp sizes the outline from 0
    // toward 20 by 12.
    if (ms > LERP_STEP) {
      do {
        this.cursor++ ;
      } while (
          (this.cursor < 156) &&
          (this.gameSlots[this.cursor].state == -1));
      this.cellStart = drawTime;
      this.cursorW = 0;
      this.cursorH = 0;
    } else {
      this.cursorW = MathUtil.lerp(0, 20, ms, LERP_STEP);
      this.cursorH = MathUtil.lerp(0, 12, ms, LERP_STEP);
    }
  }

  private void checkReady() {
    // Waits one second in state 6, then requests screen 3 while the next progress is below 40 and
    // screen 2 otherwise.
    if (drawTime - this.enteredAt >= 1000) {
      if (GameMIDlet.getProgress() + 1 < 40) {
        this.switchScreen = true;
        this.nextScreen = 3;
      } else {
        this.switchScreen = true;
        this.nextScreen = 2;
      }
    }
  }

  private void checkSpawnDelay() {
    // State 9 follows once respawnDelay ms have passed since prevPersist.
    long delta = drawTime - this.prevPersist;
    if (delta > this.respawnDelay) {

      setState((byte) 9, drawTime);
      this.hoverText = null;
    }
  }

  private void checkLinger() {
    // State 13 keeps the all-cleared message for 3000 ms from setStatus before the exit sequence
    // starts at state 4.
    if (drawTime - this.tipActivatedAt > 3000) {
      this.toolTip = null;
      this.hoverText = null;

      setState((byte) 4, drawTime);
    }
  }

  /** Wipes the board cell by cell before the level is rebuilt. */
  private void advanceWipe() {
    if (this.resetWipePending) {

      // First call of a wipe: bonuses and falling bonuses are cleared, the message removed and the
      // balls stopped with their speeds saved, so setBallMotion(1) can restart them after the
      // rebuild.
      clearFlags();
      clearFallingBonuses();
      setMessage( (String) null);
      setBallMotion((byte) 0);

      int X = 0;
      for (X = 0; X < 156; X++) {
        if ((this.gameSlots[X].state == -1) ||
            (this.gameSlots[X].state == -2)) {
          continue;
        } else {
          break;
        }
      }

      this.cursor = X;

      this.cursorW = 20;
      this.cursorH = 12;

      this.cellStart = drawTime;

      this.resetWipePending = false;

    }

    // Once every cell is wiped, the remaining tiles are put on hold, and the return to state 0
    // with rebuildPending set makes the next update rebuild the level (from a sub-level map, since
    // subLevel is set) and reveal it.
    if (this.cursor == 156) {

      for (int i = 0; i < this.gameSlots.length; i++ ) {
        if ((this.gameSlots[i].state == -2) || (this.gameSlots[i].state == -1)) {
          continue;
        }
        this.gameSlots[i].hold();
      }

      this.rebuildPending = true;

      setState((byte) 0, drawTime);

      this.resetWipeActive = true;

      return;
    }

    long X = drawTime - this.cellStart;

    final long LERP_STEP = 64;

    // Mirror of advanceCursor: the outline shrinks from 20 by 12 over 64 ms, and both empty states
    // -1 and -2 are skipped.
    if (X > LERP_STEP) {
      do {
        this.cursor++ ;
      } while (
          (this.cursor < 156) &&
          ((this.gameSlots[this.cursor].state == -1) ||
           (this.gameSlots[this.cursor].state == -2)));
      this.cellStart = drawTime;
      this.cursorW = 20;
      this.cursorH = 12;
    } else {

      this.cursorW = MathUtil.lerp(20, 0, X, LERP_STEP);
      this.cursorH = MathUtil.lerp(12, 0, X, LERP_STEP);
    }
  }

  /** Checks the up to four cells under an object and applies the first hit. */
  private final void collideWithTiles(Actor e) {
    // The object's edges give up to two rows (y, y2) and two columns (x, x2); a ball whose top is
    // 10 and bottom 16 pixels below panelTop covers rows 0 and 1. pickAxis starts at the far row
    // or column when getVelocityY or getVelocityX is negative, and pickOther switches to the other, so
    // up to four cells are tested; when both edges fall in one row or column, that cell is tested
    // twice.
    int y = (e.getTop() - GameCanvas.panelTop) / 12;
    int x = (e.getLeft() - GameCanvas.panelLeft) / 20;
    int y2 = (e.getBottom() - GameCanvas.panelTop) / 12;
    int x2 = (e.getRight() - GameCanvas.panelLeft) / 20;

    int row = pickAxis(y, y2, e.getVelocityY());
    for (int i = 0; i < 2; i++ ) {
      int col = pickAxis(x, x2, e.getVelocityX());
      for (int j = 0; j < 2; j++ ) {
        // Cells outside the 13 by 12 grid are skipped, and empty cells (-1, -2) fall through to
        // the next candidate.
        if ( (row >= 0) && (col >= 0) && (row < 13) && (col < 12)) {
          byte hitState = this.gameSlots[row * 12 + col].state;
          switch (hitState) {
            case -2:
            case -1:
              break;
            default:
              byte g;

              // g encodes which tile edges lie inside the object's span (see computeSide); it
              // drives the bounce and is passed to Pointer.onHit.
              g = computeSide(e.getTop(), e.getBottom(),
                              e.getLeft(),
                              e.getRight(), this.gameSlots[row * 12 + col].getTop(),
                              this.gameSlots[row * 12 + col].getBottom(),
                              this.gameSlots[row * 12 + col].getLeft(),
                              this.gameSlots[row * 12 + col].getRight());

              switch (e.kind) {
                case 1:
                  switch (e.state) {
                    // A ball in state 54, set by bonus 4, does not bounce off tiles but still
                    // damages them.
                    case 54:
                      break;
                    default:
                      ( (SpriteMover) e).bounceOffSprite(this.gameSlots[row * 12 + col], g);
                      break;
                  }
                  switch (this.gameSlots[row * 12 + col].state) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                      // Tile types 0 to 3 take damage only from a state 53 ball or when
                      // Pointer.turnDirection returns the tile's own type for this contact; other
                      // types always take the hit.
                      if ( (e.state == 53) ||
                          (Pointer.turnDirection(
                          this.gameSlots[row * 12 +
                          col].state, g, e.getTop(), e.getBottom(),
                          e.getLeft(),
                          e.getRight(), this.gameSlots[row * 12 + col].getTop(),
                          this.gameSlots[row * 12 + col].getBottom(),
                          this.gameSlots[row * 12 + col].getLeft(),
                          this.gameSlots[row * 12 + col].getRight()) ==
                          this.gameSlots[row * 12 + col].state)) {
                        this.gameSlots[row * 12 + col].onHit(e.state,
                            (int) g);
                      }
                      break;
                    default:
                      this.gameSlots[row * 12 + col].onHit(e.state,
                          (int) g);
                      break;
                  }
                  // hitsLeft 0 after onHit: the tile broke, so its break animation starts, 5 points
                  // are scored, it is counted unless it was type 7 or 8, and a bonus may drop.
                  if (this.gameSlots[row * 12 + col].hitsLeft == 0) {

                    this.gameSlots[row * 12 + col].start(drawTime);

                    GameMIDlet.score += 5;
                    if ( (hitState != 7) &&
                        (hitState != 8)) {
                      onTileCleared();
                    }

                    if (shouldSpawnBonus()) {
                      spawnBonus(this.gameSlots[row * 12 + col]
                          .centerX, this.gameSlots[row * 12 + col].centerY,
                          (byte) 0);
                    }
                  }
                  // A type 8 tile starts the wipe: subLevel selects the sub-level map and state
                  // 14 runs advanceWipe.
                  if (hitState == 8) {

                    this.subLevel = true;

                    this.resetWipePending = true;

                    this.gameSlots[row * 12 + col].start(drawTime);

                    this.subLevel = true;

                    setState((byte) 14, drawTime);
                  }
                  // A ball handles only the first solid cell it finds per tick.
                  return;
                // A shot damages the tile without the type 0 to 3 test and is removed after its
                // first hit.
                case 5:
                  this.gameSlots[row * 12 + col].onHit(e.state,
                      (int) g);
                  if (this.gameSlots[row * 12 + col].hitsLeft == 0) {

                    this.gameSlots[row * 12 + col].start(drawTime);
                    if ( (hitState != 7) &&
                        (hitState != 8)) {
                      onTileCleared();
                    }
                    GameMIDlet.score += 5;

                    if (shouldSpawnBonus()) {

                      spawnBonus(this.gameSlots[row * 12 + col]
                          .centerX, this.gameSlots[row * 12 + col].centerY,
                          (byte) 0);
                    }
                  }
                  if (hitState == 8) {

                    this.subLevel = true;

                    this.resetWipePending = true;

                    this.gameSlots[row * 12 + col].start(drawTime);

                    this.subLevel = true;

                    setState((byte) 14, drawTime);
                  }
                  e.active = false;
                  return;
                default:
                  break;
              }
              break;
          }

        }

        col = pickOther(col, x, x2);
      }

      row = pickOther(row, y, y2);
    }
  }

  /** Destroys the tiles around an exploding ball. */
  private final void explodeBall(SpriteMover ball) {
    Pointer p;

    // The blast area is the 40 by 40 square centred on the ball. Every tile touching it breaks
    // except type 8; type 7 tiles break without being counted, in line with loadTileMap.
    for (int i = 0; i < this.gameSlots.length; i++ ) {
      p = this.gameSlots[i];
      switch (p.state) {
        case -2:
        case -1:
        case 8:
          break;
        case 7:
          if (intersects(p.getLeft(), p.getTop(), p.width, p.height,
                         (ball.centerX - 20), (ball.centerY - 20), 40, 40)) {
            p.hold();
            p.start(drawTime);
          }
          break;
        default:
          if (intersects(p.getLeft(), p.getTop(), p.width, p.height,
                         (ball.centerX - 20), (ball.centerY - 20), 40, 40)) {
            p.hold();
            p.start(drawTime);
            onTileCleared();
          }
          break;
      }
    }
  }

  private final void updateBonus(Actor temp) {
    FloatingEffect elem = (FloatingEffect) temp;
    elem.advance();
    // A falling bonus is removed 228 pixels below panelY; if the paddle catches it, its state is
    // the bonus type passed to applyBonus.
    if (MathUtil.isBottomReaching(temp, GameCanvas.panelY, 228)) {
      temp.active = false;
      return;
    } else {
      int res[] = new int[1];
      if (this.paddle.collides(temp, res)) {
        applyBonus(temp.state);
        temp.active = false;
        return;
      }
    }
  }

  private final void updateBall(Actor temp) {
    SpriteMover ball = (SpriteMover) temp;

    // Checks run in a fixed order, walls, bottom, paddle, boss, tiles, and each handled case
    // returns, so a ball reacts to at most one of them per tick.
    ball.updatePosition();

    if (this.hasTimer && (ball.state == 52) && (! (ball.transitioning))) {
      ball.setTransitioning(true, drawTime);
      explodeBall(ball);
    }

    if (MathUtil.isLeftOf(ball, GameCanvas.panelX) ||
        MathUtil.isRightReaching(ball, GameCanvas.panelX, GameCanvas.panelWidth)) {

      // The ball is put back inside the wall by half its width plus one pixel, so the same wall
      // does not register again on the next tick.
      ball.reflectX(MathUtil.isLeftOf(ball, GameCanvas.panelX)
                     ? (GameCanvas.contentX +
                        (ball.width >> 1) + 1) : (GameCanvas.panelRight -
          (ball.width >> 1) - 1));
      return;
    } else if (MathUtil.isTopAbove(ball, GameCanvas.panelY)) {
      ball.reflectY(GameCanvas.lineTop + (ball.width >> 1) + 1);
      return;
    } else if (MathUtil.isBottomReaching(ball, GameCanvas.panelY, 228)) {
      // In invincible mode the bottom acts as a wall.
      if (GameMIDlet.invincible) {
        ball.bounceY();
        return;
      }
      ball.active = false;
      this.ballCount-- ;
      // Losing the last ball costs a life: state 8 waits 2000 or 3000 ms, all actors and bonuses
      // are cleared, awaitingLaunch lets the next serve follow the paddle, and the status text is set.
      if (this.ballCount == 0) {
        loseLife();

        setState((byte) 8, drawTime);

        this.respawnDelay = (GameMIDlet.lives > 0)
                        ? 2000 : 3000;

        clearFlags();
        clearFallingBonuses();
        resetPaddleAndActors();

        this.awaitingLaunch = true;

        this.prevPersist = drawTime;

        this.toolTip = null;
        this.hoverText = GameMIDlet.langStrings[17];
      }

      return;
    }

    int[] res = new int[1];

    if ( (ball.speed != 0) && (this.paddle.collides(ball, res))) {
      // activeBarrier was set by a boss catch; the first paddle contact afterwards halves the
      // ball's speed once.
      if (this.activeBarrier) {
        ball.setSpeed(ball.speed >> 1);

        ball.saveStart();
        this.activeBarrier = false;
      }

      // a sticky paddle holds the ball until it is launched again
      if (this.paddle.alive) {
        if (ball.speed != 0) {
          switch (ball.state) {
            case 53:
              ball.centerY = this.paddle.getTop() - 10;
              break;
            default:
              ball.centerY = this.paddle.getTop() - 4;
              break;
          }

          // savedSpeed keeps the speed so launchBalls can launch the held ball at it.
          ball.savedSpeed = ball.speed;

          ball.setSpeed(0);
          return;
        }
      }

      // A state 51 ball becomes 52 when it touches the paddle, and any 51 or 52 ball stamps limit
      // with the time of the hit.
      switch (ball.state) {
        case 51:
          ball.setState((byte) 52);
          break;
        default:
          break;
      }

      switch (ball.state) {
        case 51:
        case 52:

          ball.limit = drawTime;
          break;
        default:
          break;
      }

      this.paddle.deactivate(drawTime);
      // The bounce uses the touched segment res[0] and the value Enemy.getValue gives for it with
      // selector 1, added to the paddle's centerY.
      int col = this.paddle.getValue(res[0], (byte) 1) + this.paddle.centerY;
      ball.setDirection(res[0], col);

      return;
    }

    if (GameMIDlet.isSpecialLevel(GameMIDlet.getProgress()) && (ball.speed != 0)) {

      // Stunned boss in state 0: canHit snaps the ball below the collision box at hitHeight and
      // jitters its angle. In state 2 it catches the ball, keeping its speed in savedSpeed and
      // arming activeBarrier; updateBoss later relaunches it.
      if (this.boss.isStunned()) {
        switch (this.boss.state) {
          case 0:
          case 2:
            if (this.boss.canHit(ball)) {
              if (this.boss.state == 0) {
                ball.snapBelowAt(this.boss.bottom(), this.boss.hitHeight);

                ball.jitterAngle();

              } else {
                ball.savedSpeed = ball.speed;

                ball.setSpeed(0);

                this.activeBarrier = true;
              }

              ball.saveStart();

              return;
            }
            if (this.boss.checkCollision(ball, res)) {
              // Each boss segment from checkCollision gives a box: getValue selectors 0 and 1 are
              // x and y offsets from the boss centre, 2 and 3 its width and height, so the box
              // runs from side to right and from top to bottom.
              int side = this.boss.getValue(res[0], (byte) 0) + this.boss.centerX;
              int top = this.boss.getValue(res[0], (byte) 1) + this.boss.centerY;
              int right = side + this.boss.getValue(res[0], (byte) 2);
              int bottom = top + this.boss.getValue(res[0], (byte) 3);

              byte g1 = computeSide(ball.getTop(), ball.getBottom(),
                                    ball.getLeft(),
                                    ball.getRight(), top, bottom, side, right);

              ball.bounceOffBounds(side, top, right - side, bottom - top,
                                    g1, res[0]);

              // Hits score only while canAct is set; release returning false ends the boss level
              // with the completion bonus and state 4.
              if (this.boss.canAct) {

                GameMIDlet.score += 5;
                this.scoreDirty = true;
                this.bossDirty = true;
                if (!this.boss.release(drawTime)) {
                  this.bossDirty = false;
                  addScoreForLevel();

                  this.lastMoveTime = drawTime;

                  this.hoverText = GameMIDlet.langStrings[16];

                  setState((byte) 4, drawTime);
                }
              }
              return;
            }
            break;
          default:
            if (this.boss.checkCollision(ball, res)) {
              int X = this.boss.getValue(res[0], (byte) 0) + this.boss.centerX;
              int Y = this.boss.getValue(res[0], (byte) 1) + this.boss.centerY;
              int W = X + this.boss.getValue(res[0], (byte) 2);
              int H = Y + this.boss.getValue(res[0], (byte) 3);
              byte direction1 = computeSide(ball.getTop(), ball.getBottom(),
                                            ball.getLeft(),
                                            ball.getRight(), Y, H, X, W);
              ball.bounceOffBounds(X, Y, W - X, H - Y, direction1,
                                    res[0]);

              if (this.boss.canAct) {

                GameMIDlet.score += 5;
                this.scoreDirty = true;
                this.bossDirty = true;

                if (!this.boss.release(drawTime)) {
                  this.bossDirty = false;
                  addScoreForLevel();

                  this.lastMoveTime = drawTime;

                  this.hoverText = GameMIDlet.langStrings[16];

                  setState((byte) 4, drawTime);
                }
              }
              return;
            }
            break;
        }
      } else if (this.boss.checkCollision(ball, res)) {
        int X = this.boss.getValue(res[0], (byte) 0) + this.boss.centerX;
        int Y = this.boss.getValue(res[0], (byte) 1) + this.boss.centerY;
        int W = X + this.boss.getValue(res[0], (byte) 2);
        int H = Y + this.boss.getValue(res[0], (byte) 3);
        byte direction1 = computeSide(ball.getTop(), ball.getBottom(),
                                      ball.getLeft(),
                                      ball.getRight(), Y, H, X, W);
        ball.bounceOffBounds(X, Y, W - X, H - Y, direction1,
                              res[0]);

        if (this.boss.canAct) {

          GameMIDlet.score += 5;
          this.scoreDirty = true;
          this.bossDirty = true;

          if (!this.boss.release(drawTime)) {
            this.bossDirty = false;
            addScoreForLevel();

            this.lastMoveTime = drawTime;

            this.hoverText = GameMIDlet.langStrings[16];

            setState((byte) 4, drawTime);
          }
        }
        return;
      }
    }

    // A ball that met no wall, paddle or boss tests the tiles.
    collideWithTiles(ball);

  }

  /** Applies a caught bonus. */
  private final void applyBonus(byte type) {

    // An incompatible bonus first resets the paddle, drops every active bonus, removes shots and
    // keeps a single ball; the new bonus is still applied and its flag set afterwards.
    if (!canCombine(type)) {

      clearFlags();

      this.paddle.setState((byte) 31);
      this.paddle.alive = false;
      this.paddle.speed = 3000;

      clearShots();
      keepOneBall();
      this.animQueued = true;
    }

    switch (type) {
      case 0:
        // The life is added only while bonusFlags[0] is unset, and the flag stays set until the
        // bonuses are cleared.
        if (!this.bonusFlags[0]) {
          addLives(1);
          setMessage(GameMIDlet.langStrings[2]);
        }
        break;
      case 1:
        if (!this.bonusFlags[1]) {
          // Bonuses 1 and 2 exclude each other: each clears the other's flag and sets its own
          // paddle phase and mode.
          this.bonusFlags[2] = false;
          this.paddle.phase = 3;
          this.paddle.setMode((byte) 3, getTime());
          setMessage(GameMIDlet.langStrings[10]);
        }
        break;
      case 2:
        if (!this.bonusFlags[2]) {
          this.bonusFlags[1] = false;
          this.paddle.phase = 4;
          this.paddle.setMode((byte) 4, getTime());
          setMessage(GameMIDlet.langStrings[11]);
        }
        break;
      case 3:
        // Bonuses 3 and 12 restart their 15 s timers on every catch.
        markTimerA();
        setMessage(GameMIDlet.langStrings[14]);
        break;
      case 4:
        if (!this.bonusFlags[4]) {
          applyBonusToBalls( (byte) 4);
          setMessage(GameMIDlet.langStrings[5]);
        }
        break;
      case 5:
        if (!this.bonusFlags[5]) {
          applyBonusToBalls( (byte) 5);
          setMessage(GameMIDlet.langStrings[6]);
        }
        break;
      case 6:
        if (!this.bonusFlags[6]) {
          applyBonusToBalls( (byte) 6);
          setMessage(GameMIDlet.langStrings[12]);
        }
        break;
      case 7:
        // The split happens on every catch; only the message depends on the flag.
        applyBonusToBalls( (byte) 7);
        if (!this.bonusFlags[7]) {
          setMessage(GameMIDlet.langStrings[4]);
        }
        break;
      case 8:
        if (!this.bonusFlags[8]) {
          // Bonus 8 puts the paddle in state 33, which updatePlay checks to fire paired shots.
          if (this.paddle.state != 33) {
            this.paddle.phase = 5;
            this.paddle.setMode((byte) 5, getTime());

            this.paddle.setState((byte) 33);
          }
          setMessage(GameMIDlet.langStrings[9]);
        }
        break;
      case 9:
        if (!this.bonusFlags[9]) {
          this.paddle.alive = true;
          setMessage(GameMIDlet.langStrings[3]);
        }
        break;
      case 10:
        if (!this.bonusFlags[10]) {
          applyBonusToBalls( (byte) 10);
          setMessage(GameMIDlet.langStrings[7] + ": " +
                     GameMIDlet.langStrings[36]);
        } else {
          applyBonusToBalls( (byte) 10);
        }
        break;
      case 11:
        if (!this.bonusFlags[11]) {

          // Bonus 11 clears the level at once: every remaining tile is scored and broken, the
          // completion bonus is added, the game is saved and state 13 shows the result.
          breakAllTiles();

          addScoreForLevel();
          this.menuDirty = true;
          this.livesDirty = true;
          this.scoreDirty = true;
          this.animQueued = true;
          GameMIDlet.saveGame();
          setMessage(GameMIDlet.langStrings[8]);
          setStatus(GameMIDlet.langStrings[16]);
          setState((byte) 13, drawTime);
        }
        break;
      case 12:
        this.paddle.speed = 1500;
        markTimerB();
        setMessage(GameMIDlet.langStrings[13]);
        break;
      default:
        break;
    }
    // The flag is set for every type, even when the case body was skipped.
    this.bonusFlags[type] = true;

  }

  private final void applyBonusToBalls(byte b) {
    for (Actor temp = this.ballPool.cursor;
         temp != null;
         temp = temp.next) {
      if (temp.active) {
        switch (temp.kind) {
          case 1:
            SpriteMover ball = (SpriteMover) temp;
            switch (b) {
              case 4:
                ball.setState((byte) 54);
                break;
              case 5:
                ball.setState((byte) 53);
                break;
              case 6:

                // With the sticky bonus only resting balls gain the speed, stored in savedSpeed for
                // their launch; otherwise every ball speeds up by speedBonus at once.
                if (this.bonusFlags[9]) {

                  if (ball.speed == 0) {
                    ball.savedSpeed += speedBonus;
                  }
                } else {
                  ball.setSpeed(ball.speed + speedBonus);
                }

                ball.saveStart();
                break;
              case 7:
                int x = temp.centerX;
                int y = temp.centerY;
                // Only the first active ball found is copied: two new balls start at its position
                // with its speed and state, each turned by MathUtil.randomInt(40, 225) degrees,
                // then the loop returns; a copy is skipped if the pool is full.
                int angle1 = (ball.angle + MathUtil.randomInt(40, 225)) % 360;
                spawnBall(x, y, ball.speed, angle1, ball.state);
                int angle2 = (ball.angle + MathUtil.randomInt(40, 225)) % 360;
                spawnBall(x, y, ball.speed, angle2, ball.state);
                return;

              case 10:
                ball.limit = drawTime;
                ball.setState((byte) 52);
                break;
              default:
                break;
            }
            break;
          default:
            break;
        }
      }
    }
  }

  private void spawnBall(int x, int y, int speed, int angle, byte type) {
    SpriteMover ball = pollBall();
    if (ball != null) {
      ball.start(type, speed, angle, x, y);

      // ballCount rises only when the pool supplied a ball.
      this.ballCount++ ;
    }
  }

  /** Drops a bonus: a weighted random one (model 0) or one of the boss's. */
  private final void spawnBonus(int x, int y, byte model) {
    FloatingEffect guard = pollBonus();
    if (guard != null) {
      byte action = 0;
      switch (model) {
        case 0:
          action = (byte) MathUtil.weightedChoice(this.
              dropWeights, this.dropTypes);
          break;
        default:
          // Boss bonuses: a random result of 0, 1 or 2 picks 6, 3 or 12, and any other result
          // picks 2.
          switch (MathUtil.randomInt(0, 3)) {
            case 0:
              action = 6;
              break;
            case 1:
              action = 3;
              break;
            case 2:
              action = 12;
              break;
            default:
              action = 2;
              break;
          }
        break;
      }

      guard.setup(action, x, y);
    }
  }

  private final void spawnShot(int x, int y, byte type) {
    Projectile slot = pollShot();
    if (slot != null) {
      slot.launch(type, x, y);
    }
  }

  private static int pickAxis(int y, int y2, int priority) {
    // start on the far cell when moving backwards
    if (priority < 0) {
      return y2;
    }
    return y;
  }

  private static int pickOther(int value, int a, int b) {
    // alternate between the two cells
    if (value == a) {
      return b;
    }
    return a;
  }

  /**
   * Checks whether a bonus can be combined with the active ones; if not,
   * held balls are launched and the active bonuses are dropped.
   */
  private final boolean canCombine(byte type) {
    // Types 0, 6 and 11 always combine; every other type lists the bonuses it excludes. On a
    // conflict the timer bar is reset and, except for types 9 and 12, resting balls are launched
    // from the paddle before applyBonus drops the bonuses.
    switch (type) {
      case 0:
      case 6:
      case 11:
        return true;
      case 1:
      case 2:
        if (!this.bonusFlags[3] && !this.bonusFlags[4] && !this.bonusFlags[10]
            && !this.bonusFlags[8] && !this.bonusFlags[5] && !this.bonusFlags[9]) {
          return true;
        }
        this.timerBarWidth = 0;
        launchBalls((byte) 1);
        return false;
      case 3:
        if (!this.bonusFlags[4] && !this.bonusFlags[10] && !this.bonusFlags[8]
            && !this.bonusFlags[5] && !this.bonusFlags[12] && !this.bonusFlags[9]) {
          return true;
        }
        this.timerBarWidth = 0;
        launchBalls((byte) 1);
        return false;
      case 4:
        if (!this.bonusFlags[3] && !this.bonusFlags[10] && !this.bonusFlags[8]
            && !this.bonusFlags[5] && !this.bonusFlags[9]) {
          return true;
        }
        this.timerBarWidth = 0;
        launchBalls((byte) 1);
        return false;
      case 5:
        if (!this.bonusFlags[3] && !this.bonusFlags[4] && !this.bonusFlags[10]
            && !this.bonusFlags[8] && !this.bonusFlags[9]) {
          return true;
        }
        this.timerBarWidth = 0;
        launchBalls((byte) 1);
        return false;
      case 7:
        if (!this.bonusFlags[3] && !this.bonusFlags[4] && !this.bonusFlags[10]
            && !this.bonusFlags[8] && !this.bonusFlags[5] && !this.bonusFlags[9]) {
          return true;
        }
        this.timerBarWidth = 0;
        launchBalls((byte) 1);
        return false;
      case 8:
        if (!this.bonusFlags[9] && !this.bonusFlags[5] && !this.bonusFlags[10]
            && !this.bonusFlags[4] && !this.bonusFlags[3] && !this.bonusFlags[1]
            && !this.bonusFlags[2]) {
          return true;
        }
        this.timerBarWidth = 0;
        launchBalls((byte) 1);
        return false;
      case 9:
        if (!this.bonusFlags[3] && !this.bonusFlags[4] && !this.bonusFlags[10]
            && !this.bonusFlags[8] && !this.bonusFlags[5]) {
          return true;
        }
        this.timerBarWidth = 0;
        return false;
      case 10:
        if (!this.bonusFlags[3] && !this.bonusFlags[4] && !this.bonusFlags[8]
            && !this.bonusFlags[5] && !this.bonusFlags[9]) {
          return true;
        }
        this.timerBarWidth = 0;
        launchBalls((byte) 1);
        return false;
      case 12:
        if (this.bonusFlags[3]) {
          this.timerBarWidth = 0;
          return false;
        }
        return true;
      default:
        return true;
    }
  }

  private boolean shouldSpawnBonus() {
    // 10% chance on normal levels while tiles remain
    if ( (MathUtil.randomInt(1, 100) <= 10)
        &&
        !GameMIDlet.isSpecialLevel(GameMIDlet.getProgress()) &&
        (this.tilesLeft > 0)) {
      return true;

    }
    return false;
  }

  private Projectile pollShot() {
    return (Projectile) this.shotPool.acquire();
  }

  private void pushShot(Projectile slot) {
    this.shotPool.release(slot);
  }

  private SpriteMover pollBall() {
    return (SpriteMover) this.ballPool.acquire();
  }

  /** Returns whether the given bonus is active. */
  public final boolean isTriggered(byte type) {
    // Types outside 0 to 12 report false.
    if ( (type >= 0) && (type < this.bonusFlags.length)) {
      return this.bonusFlags[type];
    }
    return false;
  }

  private void pushBall(SpriteMover ball) {
    this.ballPool.release(ball);
  }

  private FloatingEffect pollBonus() {
    return (FloatingEffect) this.bonusPool.acquire();
  }

  private void pushBonus(FloatingEffect guard) {
    this.bonusPool.release(guard);
  }

  private void drawTiles(Graphics g) {
    // The clip is the board area, 229 pixels tall, and it stays in force for whatever is drawn
    // next until the clip changes.
    g.setClip(GameCanvas.panelX,
              GameCanvas.panelY, GameCanvas.panelWidth, 229);

    for (int i = 0; i < this.gameSlots.length; i++ ) {
      this.gameSlots[i].paint(g, drawTime, 0, 0);
    }
  }

  /** Draws the tile outlines and the growing cell of the reveal. */
  private void drawCursor(Graphics g) {
    // The first pass outlines every present tile at 17 by 9, so the layout shows before the reveal
    // reaches it; the second paints cells already passed and the growing outline at the cursor.
    g.setColor(1852730990);

    for (int i = 0; i < this.gameSlots.length; i++ ) {
      if ( (this.gameSlots[i].active) && (this.gameSlots[i].state != -1) &&
          (this.gameSlots[i].state != -2)) {

        g.drawRect(this.gameSlots[i].centerX -
                   (this.gameSlots[i].width >> 1),
                   this.gameSlots[i].centerY -
                   ( ( this.gameSlots[
            i].height) >> 1), 17, 9);
      }
    }

    for (int i = 0; i < this.gameSlots.length; i++ ) {
      if (i < this.cursor) {
        this.gameSlots[i].paint(g, drawTime, 0, 0);
        continue;
      } else if (i == this.cursor) {
        g.setColor(1852730990);
        g.setClip(GameCanvas.panelX, GameCanvas.lineTop,
                  GameCanvas.panelWidth, 228);
        g.drawRect(this.gameSlots[i].centerX -
                   (this.cursorW >> 1),
                   this.gameSlots[i].centerY -
                   (this.cursorH >> 1), this.cursorW, this.cursorH);
      }
    }
  }

  /** Draws the tiles not yet wiped and the shrinking cell of the wipe. */
  private void drawOverlay(Graphics g) {
    // Cells before the cursor are already wiped and skipped; cells after it are still painted.
    for (int i = 0; i < this.gameSlots.length; i++ ) {
      if (i < this.cursor) {
        continue;
      } else if (i == this.cursor) {
        if ( (this.gameSlots[i].state != -1) &&
            (this.gameSlots[i].state != -2)) {
          g.setColor(1852730990);
          g.drawRect(this.gameSlots[i].centerX -
                     (this.cursorW >> 1),
                     this.gameSlots[i].centerY -
                     (this.cursorH >> 1), this.cursorW, this.cursorH);
        }
      } else {
        this.gameSlots[i].paint(g, drawTime, 0, 0);
      }
    }
  }

  public final void paint(Graphics g) {
    long elapsed;
    // States 0 (during a reveal after a wipe) and 14 break to the shared tail, which paints the
    // paddle with the time since entering and all actors; every other case returns. Several cases
    // also change state, so the game only moves on if paint is called.
    switch (this.state) {
      case 0:
        // The boss and board outlines are drawn only once buildLevel has run.
        if (!this.rebuildPending) {

          if (GameMIDlet.isSpecialLevel(GameMIDlet.getProgress())) {
            this.boss.paint(g, drawTime, 0, 0);
          }
          drawCursor(g);
        }

        if (this.resetWipeActive) {
          elapsed = drawTime - this.enteredAt;
          break;
        }
        return;
      case 1: {
        long frameTime = drawTime - this.enteredAt;
        drawTiles(g);
        if (GameMIDlet.isSpecialLevel(GameMIDlet.getProgress())) {
          this.boss.paint(g, drawTime, 0, 0);
          this.bossDirty = true;
        }

        // Once drawFrame returns -1, play starts and, if no ball is active, a resting ball in
        // state 50 is placed 4 pixels above the paddle.
        int ballStatus = this.paddle.drawFrame(g, frameTime, 0, 0);

        if (ballStatus == -1) {
          setState((byte) 2, drawTime);

          boolean isIdle = true;

          Actor temp = this.ballPool.cursor;
          while (temp != null) {
            if (temp.active) {
              isIdle = false;
            }
            temp = temp.next;
          }

          if (isIdle) {
            spawnBall(this.paddle.centerX, this.paddle.getTop() - 4, 0,
                       90, (byte) 50);
          }

          this.paddle.setMode((byte) 0, drawTime);

          return;
        }
        return;
      }
      case 2:

        drawIntro(g);

        return;
      case 3:

        // Balls are removed on every frame of state 3, so none show during the level-clear pause.
        clearBalls();

        drawIntro(g);

        return;
      case 4:

        if (GameMIDlet.isSpecialLevel(GameMIDlet.getProgress())) {
          this.boss.paint(g, drawTime, 0, 0);
        }
        this.paddle.paint(g, drawTime, 0, 0);
        return;
      case 5: {
        long frameTime = drawTime - this.enteredAt;
        g.setClip(GameCanvas.panelX, GameCanvas.lineTop,
                  GameCanvas.panelWidth, 228);

        if (GameMIDlet.isSpecialLevel(GameMIDlet.getProgress())) {
          this.boss.paint(g, drawTime, 0, 0);
        }

        int frame = GameMIDlet.paddleAnimation.play(g,
            15, frameTime, this.paddle.centerX, this.paddle.centerY,
            (byte) 0, false);

        switch (frame) {
          case -1:
            if (GameMIDlet.getProgress() < 40) {

              this.rebuildPending = true;

              // rebuildPending makes state 0 rebuild the level. While specialShown is unset,
              // progress 6, 12, 24 or 35 sets subLevel so the next build uses a sub-level map,
              // and specialShown keeps that from happening twice.
              switch (GameMIDlet.getProgress()) {
                case 6:
                case 12:
                case 24:
                case 35:
                  if (!GameMIDlet.specialShown) {
                    GameMIDlet.specialShown = true;
                    this.subLevel = true;
                  }
                  break;
                default:
                  break;
              }
              setState((byte) 6, drawTime);
              return;
            }
            setState((byte) 6, drawTime);
            return;
          default:
            return;
        }
      }
      case 8:
        drawTiles(g);

        this.paddle.paint(g, drawTime, 0, 0);

        if (GameMIDlet.isSpecialLevel(GameMIDlet.getProgress())) {
          this.boss.paint(g, drawTime, 0, 0);
        }
        return;
      case 9: {
        long frameTime = drawTime - this.enteredAt;
        drawTiles(g);
        int statusB = this.paddle.drawAltFrame(g, frameTime, 0, 0);

        if (statusB == -1) {
          // Once drawAltFrame returns -1, state 10 follows while lives remain and game over (11)
          // otherwise; the paddle is spawned again at its start point either way.
          setState(GameMIDlet.lives > 0
                   ? (byte) 10 : (byte) 11, drawTime);

          this.paddle.spawn(spawnX, spawnY);
        }

        if (GameMIDlet.isSpecialLevel(GameMIDlet.getProgress())) {
          this.boss.paint(g, drawTime, 0, 0);
        }

        return;
      }
      case 10:

        drawTiles(g);

        if (GameMIDlet.isSpecialLevel(GameMIDlet.getProgress())) {
          this.boss.paint(g, drawTime, 0, 0);
        }

        return;
      case 11: {
        // Game over shows a status string and requests screen 1 after 3000 ms.
        setStatus(GameMIDlet.langStrings[15]);

        long frameTime = drawTime - this.enteredAt;

        if (frameTime > 3000) {
          this.switchScreen = true;
          this.nextScreen = 1;
        }
        return;
      }
      case 13:
        for (int i = 0; i < this.gameSlots.length; i++ ) {
          g.setClip(GameCanvas.panelX, GameCanvas.lineTop,
                    GameCanvas.panelWidth, 228);
          if (this.gameSlots[i].exploding) {

            this.gameSlots[i]
                .drawOverlay(g, drawTime, 0, 0);
          }

        }

        this.paddle.paint(g, drawTime, 0, 0);

        if (this.boss != null) {
          this.boss.paint(g, drawTime, 0, 0);
        }
        return;
      case 14:
        elapsed = drawTime - this.enteredAt;
        drawOverlay(g);
        break;
      case 15:

        if (GameMIDlet.isSpecialLevel(GameMIDlet.getProgress())) {
          // Caption: a string plus bossIndex + 1 on boss levels, or plus the overall level number
          // (mode - 1) * 40 + progress + 1, so progress 4 in mode 2 reads 45.
          GameMIDlet.standardFont.drawText(g,
                                           GameMIDlet.langStrings[38] + " " +
                                           (GameMIDlet.bossIndex + 1), 0, 0,
                                           GameCanvas.screenWidth,
                                           GameCanvas.screenHeight,
                                           Graphics.HCENTER | Graphics.VCENTER);
        } else {
          GameMIDlet.standardFont.drawText(g,
                                           GameMIDlet.langStrings[35] + " " +
                                           ( (GameMIDlet.mode - 1) * 40 +
                                            GameMIDlet.getProgress() + 1), 0, 0,
                                           GameCanvas.screenWidth,
                                           GameCanvas.screenHeight,
                                           Graphics.HCENTER | Graphics.VCENTER);
        }

        return;
      case 16:
        // The panel is redrawn only when frameAnimating is set, so an unchanged popup costs
        // nothing per frame.
        if (this.frameAnimating) {

          drawPanel(g);
          this.frameAnimating = false;
        }
        return;
      default:
        return;
    }

    this.paddle.paint(g, elapsed, 0, 0);
    drawEntities(g);
  }

  /** Draws the pause popup. */
  private void drawPanel(Graphics g) {
    // The checkerboard backdrop is painted only after computePanelLayout or repaintPopup set
    // hasDynamic.
    if (this.hasDynamic) {

      GameCanvas.drawCheckerboard(g, 0, 0,
                                  GameCanvas.screenWidth, GameCanvas.screenHeight);
      this.hasDynamic = false;

    }

    // Nested fills give a black, white and black border three pixels wide. The body and the band
    // between title bar and bottom margin use the palette colour chosen by progress / paletteStep;
    // a highlighted item uses that palette's third colour.
    g.setColor(0xFF000000);
    g.fillRect(this.panelX, this.panelY, this.panelW, this.panelH);
    g.setColor(0xFFFFFFFF);
    g.fillRect(this.panelX + 1, this.panelY + 1, this.panelW - 2, this.panelH -
               2);
    g.setColor(0xFF000000);
    g.fillRect(this.panelX + 2, this.panelY + 2, this.panelW - 4, this.panelH -
               4);
    g.setColor(GameMIDlet.
               colorPalettes[GameMIDlet.getProgress() / GameMIDlet.
               paletteStep][0]);
    g.fillRect(this.panelX + 3, this.panelY + 3, this.panelW - 6, this.panelH -
               6);
    g.setColor(GameMIDlet.
               colorPalettes[GameMIDlet.getProgress() / GameMIDlet.
               paletteStep][0]);
    g.fillRect(this.panelX + 3, this.panelY + 3 + this.panelPad,
               this.panelW - 6,
               this.panelH - 6 - (this.panelPad << 1));

    g.setColor(0xFFFFFFFF);
    g.drawLine(this.panelX + 3, this.panelY + 3 + this.panelPad,
               this.panelX + 3 + (this.panelW - 6),
               this.panelY + 3 + this.panelPad);

    g.drawLine(this.panelX + 3, this.panelY + 3 + this.panelPad +
               this.panelH - 6 - (this.panelPad << 1),
               this.panelX + 3 + (this.panelW - 6),
               this.panelY + 3 + this.panelPad +
               this.panelH - 6 - (this.panelPad << 1));

    GameMIDlet.standardFont.drawText(g, GameMIDlet.langStrings[40],
                                     this.panelX + 3, this.panelY + 1,
                                     this.panelW - 6, this.panelPad + 3,
                                     Graphics.HCENTER | Graphics.VCENTER);

    // Each item steps col by lineH + lineSpacing from titleY, matching the layout computed in
    // computePanelLayout.
    int col = this.titleY;
    switch (this.popupSize) {
      case 2:
        for (int i = 0; i < this.popupSize; i++ ) {
          switch (i) {
            case 0:
              String STR = GameMIDlet.langStrings[0];
              int strW = GameMIDlet.standardFont.textWidth(STR.toCharArray());
              int X = this.panelX + ( (this.panelW - strW) >> 1);
              if (i == this.popupCursor) {
                g.setColor(GameMIDlet.
                           colorPalettes[GameMIDlet.
                                         getProgress() /
                                         GameMIDlet.paletteStep][2]);
                g.fillRect(this.panelX + 3, col - 1, this.panelW - 6,
                           this.lineH + 2);
              }
              GameMIDlet.standardFont.drawString(g,
                                               GameMIDlet.
                                               langStrings[0], X, col,
                                               Graphics.TOP | Graphics.LEFT);
              break;
            case 1:
              STR = GameMIDlet.langStrings[1];
              strW = GameMIDlet.standardFont.textWidth(STR.toCharArray());
              X = this.panelX + ( (this.panelW - strW) >> 1);
              if (i == this.popupCursor) {
                g.setColor(GameMIDlet.
                           colorPalettes[GameMIDlet.
                                         getProgress() /
                                         GameMIDlet.paletteStep][2]);
                g.fillRect(this.panelX + 3, col - 1, this.panelW - 6,
                           this.lineH + 2);
              }
              GameMIDlet.standardFont.drawString(g,
                                               GameMIDlet.
                                               langStrings[1], X, col,
                                               Graphics.TOP | Graphics.LEFT);
              break;
            default:
              continue;
          }

          col += this.lineH + this.lineSpacing;
        }
        break;

      case 3:
        for (int i = 0; i < this.popupSize; i++ ) {
          switch (i) {
            case 0:
              String STR = GameMIDlet.langStrings[0];
              int strW = GameMIDlet.standardFont.textWidth(STR.toCharArray());
              int X = this.panelX + ( (this.panelW - strW) >> 1);

              if (i == this.popupCursor) {
                g.setColor(GameMIDlet.
                           colorPalettes[GameMIDlet.
                                         getProgress() /
                                         GameMIDlet.paletteStep][2]);
                g.fillRect(this.panelX + 3, col - 1, this.panelW - 6,
                           this.lineH + 2);
              }
              GameMIDlet.standardFont.drawString(g,
                                               GameMIDlet.
                                               langStrings[0], X, col,
                                               Graphics.TOP | Graphics.LEFT);
              break;
            case 1:
              // The sound item shows one string plus the on or off string, chosen by
              // SoundEngine.enabled.
              STR = SoundEngine.getInstance().enabled
                  ? (GameMIDlet.langStrings[29] + " " +
                     GameMIDlet.langStrings[30])
                  : (GameMIDlet.langStrings[29] + " " +
                     GameMIDlet.langStrings[31]);
              strW = GameMIDlet.standardFont.textWidth(STR.toCharArray());
              X = this.panelX + ( (this.panelW - strW) >> 1);
              if (i == this.popupCursor) {
                g.setColor(GameMIDlet.
                           colorPalettes[GameMIDlet.
                                         getProgress() /
                                         GameMIDlet.paletteStep][2]);
                g.fillRect(this.panelX + 3, col - 1, this.panelW - 6,
                           this.lineH + 2);
              }
              GameMIDlet.standardFont.drawString(g, STR, X, col,
                                               Graphics.TOP | Graphics.LEFT);
              break;
            case 2:
              STR = GameMIDlet.langStrings[1];
              strW = GameMIDlet.standardFont.textWidth(STR.toCharArray());
              X = this.panelX + ( (this.panelW - strW) >> 1);
              if (i == this.popupCursor) {
                g.setColor(GameMIDlet.
                           colorPalettes[GameMIDlet.
                                         getProgress() /
                                         GameMIDlet.paletteStep][2]);
                g.fillRect(this.panelX + 3, col - 1, this.panelW - 6,
                           this.lineH + 2);
              }
              GameMIDlet.standardFont.drawString(g,
                                               GameMIDlet.
                                               langStrings[1], X, col,
                                               Graphics.TOP | Graphics.LEFT);
              break;
            default:
              continue;
          }

          col += this.lineH + this.lineSpacing;

        }

        break;
      default:
        break;
    }

    // Two tick sprites sit in the bottom corners, 4 pixels above the panel's lower edge.
    int yPos = this.panelY + this.panelH - 4 -
        GameMIDlet.buttonSprite.getSpriteHeight(0);
    GameMIDlet.buttonSprite.drawFrame(g, (byte) 0, this.panelX + 6, yPos,
                                     GameCanvas.screenWidth, GameCanvas.screenHeight,
                                     Graphics.TOP | Graphics.LEFT);

    GameMIDlet.buttonSprite.drawFrame(g, (byte) 1,
                                     this.panelX + this.panelW - 3 -
                                     GameMIDlet.buttonSprite.getSpriteHeight(1),
                                     yPos, GameCanvas.screenWidth, GameCanvas.screenHeight,
                                     Graphics.TOP | Graphics.LEFT);

  }

  /** Draws the running game and the marker in the lower right corner. */
  private void drawIntro(Graphics g) {
    // While rebuildPending is set the board is about to be rebuilt, so only the corner marker is
    // drawn.
    if (!this.rebuildPending) {

      drawTiles(g);

      this.paddle.paint(g, drawTime, 0, 0);

      drawEntities(g);

      if (GameMIDlet.isSpecialLevel(GameMIDlet.getProgress())) {
        this.bossDirty = true;
        // the boss blinks for a while after it was hit
        if (this.boss.released && (drawTime - this.boss.releaseTime <
                                  5000L)) {

          // Blink: frames are 50 ms and the boss is drawn in one of four; drawTime 1230 gives 24 %
          // 4 = 0 and is drawn, 1280 gives 25 % 4 = 1 and is not.
          int i = (int) (drawTime / 50L) % 4;
          switch (i) {
            case 0:
              this.boss.paint(g, drawTime, 0, 0);
              break;
            default:
              break;
          }

        } else {
          this.boss.paint(g, drawTime, 0, 0);
        }
      }

      // Tiles with exploding draw their overlay after everything else, on top.
      for (int i = 0; i < this.gameSlots.length; i++ ) {
        if (this.gameSlots[i].exploding) {

          this.gameSlots[i]
              .drawOverlay(g, drawTime, 0, 0);
        }

      }
    }

    // The clip is reset to the full screen; three shorter and shorter lines form a small downward
    // triangle near the panel's bottom-right corner.
    g.setColor(16777215);
    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

    g.drawLine(GameCanvas.panelRight - 8,
               GameCanvas.panelBottom - 10,
               GameCanvas.panelRight - 3,
               GameCanvas.panelBottom - 10);
    g.drawLine(GameCanvas.panelRight - 7,
               GameCanvas.panelBottom - 9,
               GameCanvas.panelRight - 4,
               GameCanvas.panelBottom - 9);

    g.drawLine(GameCanvas.panelRight - 6,
               GameCanvas.panelBottom - 8,
               GameCanvas.panelRight - 5,
               GameCanvas.panelBottom - 8);
  }

  /** Draws the balls, the falling bonuses and the shots. */
  private void drawEntities(Graphics g) {
    for (Actor temp = this.ballPool.cursor;
         temp != null;
         temp = temp.next) {
      if (temp.active) {

        temp.paint(g, drawTime, 0, 0);
      }

    }

    for (Actor temp = this.bonusPool.cursor;
         temp != null;
         temp = temp.next) {
      if (temp != null) {

        temp.paint(g, drawTime, 0, 0);
      }

    }

    for (Actor temp = this.shotPool.cursor;
         temp != null;
         temp = temp.next) {
      if (temp != null) {

        temp.paint(g, drawTime, 0, 0);
      }

    }
  }

  /** Rectangle overlap test; touching edges count as overlapping. */
  public static final boolean intersects(int colObjX, int colObjY,
                                         int colObjW, int colObjH, int B_X,
                                         int B_Y, int B_W, int B_H) {
    // A at 0,0 with size 10 and B at 10,0 give B_X 10 <= 0 + 10, so boxes that share only an edge
    // count as overlapping.
    if ( (B_Y + B_H >= colObjY) && (B_Y <= colObjY + colObjH) &&
        (B_X + B_W >= colObjX) && (B_X <= colObjX + colObjW)) {
      return true;
    } else {
      return false;
    }

  }

  /** Encodes which edges of box B lie within the span of box A. */
  private static byte computeSide(int aY0, int aY1,
                                  int aX0, int aX1, int bY0,
                                  int bY1, int bX0, int bX1) {

    // g is 1 if B's top edge lies in A's vertical span and 2 if B's bottom edge does, which
    // overrides 1. Then B's right edge in A's horizontal span maps 0, 1, 2 to 4, 6, 8; otherwise
    // B's left edge maps them to 3, 5, 7. A ball spanning 100 to 106 and 50 to 56 against a tile
    // spanning 104 to 116 and 40 to 60 contains only the tile top 104, so g is 1.
    byte g = 0;

    if ( (aY0 <= bY0) && (aY1 >= bY0)) {
      g = 1;
    }

    if ( (aY0 <= bY1) && (aY1 >= bY1)) {

      g = 2;

    }

    if ( (aX0 <= bX1) && (bX1 <= aX1)) {
      switch (g) {
        case 0:
          g = 4;
          break;
        case 1:
          g = 6;
          break;
        case 2:
          g = 8;
          break;
        default:
          break;
      }
    }

    if ( (aX0 <= bX0) && (bX0 <= aX1)) {
      switch (g) {
        case 0:
          g = 3;
          break;
        case 1:
          g = 5;
          break;
        case 2:
          g = 7;
          break;
        default:
          break;
      }
    }

    return g;
  }
}
