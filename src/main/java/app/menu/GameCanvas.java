package app.menu;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import z.playw.hyperblocks.GameMIDlet;

public final class GameCanvas extends Canvas implements Runnable {
  /**
   * Indexes into keyStates: slots 7, 10, 9, 10 are set by keyCodes 49, 57, 55, 57, so the sequence
   * is the number keys 1, 9, 7, 9.
   */
  public static final byte[] cheatSequence = {7, 10, 9, 10};
  public byte screenState;
  public boolean running;
  public AlertDialog overlay;
  /**
   * Slot map: 0 left, 1 right, 2 up, 3 down, 4 centre/5, 5 and 6 the two soft keys, 7 to 10 the
   * number keys 1, 3, 7, 9.
   */
  public boolean[] keyStates = {false, false, false, false, false, false, false, false, false, false, false};
  /**
   * Fixed point with 10 fractional bits; drawBackground shifts it right by 10 to get pixels.
   */
  private int scrollOffset;
  private long lastFrameTime;
  private long accumulator;
  private long transitionStart;
  private int healthIconX;
  private boolean healthIconXSet;
  private byte cheatIndex = 0;
  private long cheatActivatedTime;
  private GameMIDlet midlet;

  public GameCanvas(GameMIDlet midlet) {
    this.midlet = midlet;
    setFullScreen();
    reset();
  }

  /**
   * Clearing healthIconXSet makes drawGame measure the health icon again on the next header redraw.
   */
  public final void reset() {
    healthIconXSet = false;
    clearKeys();
    transitionStart = System.currentTimeMillis();
    scrollOffset = 0;
  }

  private final void setFullScreen() {
    setFullScreenMode(true);
  }

  public final void pauseGame() {
    // Leaves a game already in state 16 alone, so repeated hide events don't stop and restart it.
    if (this.midlet.game.state == 16) {
      return;
    }
    this.midlet.game.stop();
    this.midlet.game.setState((byte) 16, Labels.getDefault());
    this.midlet.game.start();
  }

  public final void hideNotify() {
    // Only pauses while a game is on screen; menus and transitions ignore losing visibility.
    if (this.midlet.game != null && this.midlet.screenMode == 1 && screenState == 2) {
      pauseGame();
    }
  }

  public final void showNotify() {
  }

  private final void advanceScroll() {
    // 256 per frame is a quarter pixel. It wraps at 155648, which is 152 << 10, the same 152 px
    // offset as the second background copy, so the wrap doesn't jump.
    scrollOffset += 256;
    if (scrollOffset >= 155648) {
      scrollOffset = 0;
    }
  }

  public final void keyPressed(int keyCode) {
    if (!running) {
      return;
    }
    if (keyCode == -7) {
      pressKey((byte) 6);
      return;
    }
    if (keyCode == -6) {
      pressKey((byte) 5);
      return;
    }
    getGameAction(keyCode);
    GameMIDlet.mapKeyCode(keyCode);
    // The number keys return before the direction checks, so they never also count as a direction.
    if (keyCode == 49) {
      pressKey((byte) 7);
      return;
    }
    if (keyCode == 51) {
      pressKey((byte) 8);
      return;
    }
    if (keyCode == 55) {
      pressKey((byte) 9);
      return;
    }
    if (keyCode == 57) {
      pressKey((byte) 10);
      return;
    }
    int action = getGameAction(keyCode);
    // Each axis takes one direction only: left wins over right and up over down.
    if (keyCode == 52 || action == 2) {
      pressKey((byte) 0);
    } else if (keyCode == 54 || action == 5) {
      pressKey((byte) 1);
    }
    if (keyCode == 50 || action == 1) {
      pressKey((byte) 2);
    } else if (keyCode == 56 || action == 6) {
      pressKey((byte) 3);
    }
    if (keyCode == 53 || action == 8) {
      pressKey((byte) 4);
    }
  }

  public final void keyReleased(int keyCode) {
    if (!running) {
      return;
    }
    if (keyCode == -6) {
      releaseKey((byte) 5);
      return;
    }
    if (keyCode == -7) {
      releaseKey((byte) 6);
      return;
    }
    int action = getGameAction(keyCode);
    // In the game screen, releasing left or right also taps, on top of clearing the slot.
    if (keyCode == 52 || action == 2) {
      switch (screenState) {
        case 2:
          this.midlet.game.tap();
          break;
        default:
          break;
      }
      releaseKey((byte) 0);
    } else if (keyCode == 54 || action == 5) {
      switch (screenState) {
        case 2:
          this.midlet.game.tap();
          break;
        default:
          break;
      }
      releaseKey((byte) 1);
    }
    if (keyCode == 50 || action == 1) {
      releaseKey((byte) 2);
    } else if (keyCode == 56 || action == 6) {
      releaseKey((byte) 3);
    }
    if (keyCode == 53 || action == 8) {
      releaseKey((byte) 4);
    } else if (keyCode == 49) {
      releaseKey((byte) 7);
    } else if (keyCode == 51) {
      releaseKey((byte) 8);
    } else if (keyCode == 55) {
      releaseKey((byte) 9);
    } else if (keyCode == 57) {
      releaseKey((byte) 10);
    }
  }

  public final void clearKeys() {
    // In the menu screen this runs after every update step, so a press reaching the menu counts
    // for one 20 ms step.
    for (int i = 0; i < keyStates.length; ++i) {
      keyStates[i] = false;
    }
  }

  private void pressKey(byte key_Index) {
    // Indices outside 0..10 are ignored rather than thrown.
    if (key_Index >= 0 && key_Index < keyStates.length) {
      keyStates[key_Index] = true;
    }
  }

  public final void releaseKey(byte key_Index) {
    if (key_Index >= 0 && key_Index < keyStates.length) {
      keyStates[key_Index] = false;
    }
  }

  private void confirm() {
    switch (screenState) {
      case 1:
        this.midlet.menu.confirm();
        // Menu handlers clear their key after acting so one press acts once. Game-screen previous
        // and next don't, so a held direction repeats every step.
        releaseKey((byte) 2);
        break;
      case 2:
        switch (this.midlet.game.state) {
          case 16:
            this.midlet.game.confirm();
            releaseKey((byte) 2);
            break;
          default:
            break;
        }
        return;
      default:
        break;
    }
  }

  private void cancel() {
    switch (screenState) {
      case 1:
        this.midlet.menu.cancel();
        releaseKey((byte) 3);
        break;
      case 2:
        switch (this.midlet.game.state) {
          case 16:
            this.midlet.game.cancel();
            releaseKey((byte) 3);
            break;
          default:
            break;
        }
        return;
      default:
        break;
    }
  }

  private void selectPrevious() {
    switch (screenState) {
      case 1:
        this.midlet.menu.previous();
        releaseKey((byte) 0);
        break;
      case 2:
        if (this.midlet.game.isReady()) {
          this.midlet.game.previous();
          return;
        }
        break;
      default:
        break;
    }
  }

  private void selectNext() {
    switch (screenState) {
      case 1:
        this.midlet.menu.next();
        releaseKey((byte) 1);
        break;
      case 2:
        if (this.midlet.game.isReady()) {
          this.midlet.game.next();
          return;
        }
        break;
      default:
        break;
    }
  }

  private void handleAction() {
    switch (screenState) {
      case 0:
        releaseKey((byte) 4);
        releaseKey((byte) 5);
        running = false;
        break;
      case 1:
        this.midlet.menu.tap();
        releaseKey((byte) 4);
        releaseKey((byte) 5);
        return;
      case 2:
        switch (this.midlet.game.state) {
          case 0:
            // A pending restart goes to state 2 in mode 1 and clears the flag, so it applies once.
            if (this.midlet.game.restartPending) {
              this.midlet.game.setState((byte) 2, Labels.getDefault());
              this.midlet.game.setMode((byte) 1);
              this.midlet.game.restartPending = false;
              break;
            }
            this.midlet.game.setState((byte) 1, Labels.getDefault());
            break;
          case 16:
            this.midlet.game.retry();
            break;
          default:
            if (this.midlet.game.isReady()) {
              if (this.midlet.game.hasItem((byte) 10)) {
                this.midlet.game.jumpRequested = true;
                break;
              }
              this.midlet.game.queue((byte) 1);
            }
            break;
        }
        releaseKey((byte) 4);
        releaseKey((byte) 5);
        releaseKey((byte) 6);
        return;
      default:
        break;
    }
  }

  private void goBack() {
    switch (screenState) {
      case 1:
        this.midlet.menu.back();
        break;
      case 2:
        switch (this.midlet.game.state) {
          case 16:
            this.midlet.game.pause();
            break;
          default:
            pauseGame();
            break;
        }
        break;
      default:
        return;
    }
    releaseKey((byte) 6);
  }

  private void toggleOption() {
    switch (screenState) {
      case 2:
        // Cheat keys do nothing until the sequence in checkCheat has been entered. The key stays
        // held if they are locked.
        if (GameMIDlet.cheatsUnlocked) {
          GameMIDlet.optionOn = !GameMIDlet.optionOn;
          releaseKey((byte) 7);
        }
        break;
      default:
        break;
    }
  }

  private void requestSkip() {
    switch (screenState) {
      case 2:
        if (GameMIDlet.cheatsUnlocked) {
          GameMIDlet.skipRequested = true;
          releaseKey((byte) 8);
        }
        break;
      default:
        break;
    }
  }

  private void requestSkipAll() {
    switch (screenState) {
      case 2:
        if (GameMIDlet.cheatsUnlocked) {
          GameMIDlet.skipAllRequested = true;
          releaseKey((byte) 9);
        }
        break;
      default:
        break;
    }
  }

  private void processKeys() {
    // left and right held together
    if (keyStates[0] && keyStates[1]) {
      if (this.midlet.game.isReady()) {
        this.midlet.game.tap();
      }
      return;
    }
    if (keyStates[1]) {
      selectNext();
    } else if (keyStates[0]) {
      selectPrevious();
    }
    if (keyStates[2]) {
      confirm();
    } else if (keyStates[3]) {
      cancel();
    }
    if (keyStates[6]) {
      goBack();
    }
    if (keyStates[4] || keyStates[5]) {
      handleAction();
    }
    // goBack clears slot 6 in screens 1 and 2, so this second check only does more work in other
    // screens.
    if (keyStates[6]) {
      goBack();
    }
    if (keyStates[7]) {
      toggleOption();
    }
    if (keyStates[8]) {
      requestSkip();
    }
    if (keyStates[9]) {
      requestSkipAll();
    }
  }

  public final void paint(Graphics g) {
    // Once the loop has stopped, only screen 0 still draws its loading bar. Every other screen shows
    // plain black.
    if (!running) {
      switch (screenState) {
        case 0:
          drawLoadingBar(g);
          break;
        default:
          fillColorRect(g, 0, 0, 176, 208, -16777216);
          break;
      }
      return;
    }

    // An open dialog replaces the whole frame.
    if (overlay != null) {
      overlay.draw(g);
      return;
    }

    switch (screenState) {
      case 1:
        drawStartScreen(g);
        break;
      case 2:
        drawGame(g);
        break;
      case 0:
        drawLoadingBar(g);
        break;
      case -1:
        fillColorRect(g, 0, 0, 176, 208, -16777216);
        break;
    }
  }

  private static void drawBevelBox(Graphics g, int hueOff, int x, int y, int w, int h) {
    // x2 and y2 are the last inner pixel column and row: x + w - 1 and y + h - 1.
    int x1 = x + 1;
    int x2 = x + 1 + (w - 2);
    int y1 = y + 1;
    int y2 = y + 1 + (h - 2);

    g.setColor(Easing.hsb(hueOff, 100, 65));
    g.fillRect(x, y, w, h);
    g.setColor(Easing.hsb(hueOff, 100, 100));
    g.fillRect(x + 1, y + 1, w - 2, h - 2);
    // The lighter top and left lines and the darker bottom and right lines give the raised look.
    g.setColor(Easing.hsb(hueOff, 47, 100));
    g.drawLine(x1, y1, x1, y2);
    g.drawLine(x1, y1, x2, y1);
    g.setColor(Easing.hsb(hueOff, 100, 82));
    g.drawLine(x2, y1, x2, y2);
    g.drawLine(x1, y2, x2, y2);
  }

  private final void drawLoadingBar(Graphics g) {
    g.setColor(-16777216);
    g.setClip(0, 0, 176, 208);
    g.fillRect(0, 0, 176, 208);
    GameMIDlet.textRenderer.draw(g, GameMIDlet.images[34], 0, 0, 176, 208, 3);
    g.setColor(-1);
    g.drawRect(3, 188, 170, 10);

    int boxCount = Easing.ease(0, 12, this.midlet.mapWidth, this.midlet.mapHeight);

    int boxX = 4;
    int baseHue = 0;
    // The boxes are 15 px wide on a 14 px step, so neighbours share one edge pixel. Twelve boxes
    // end at x 172, inside the outline drawn at 3..173.
    for (int i = 0; i < boxCount; ++i) {
      g.setColor(Easing.hsb(baseHue, 100, 100));
      drawBevelBox(g, baseHue, boxX, 189, 15, 9);
      boxX += 14;
      baseHue += 30;
    }
  }

  private final void drawStartScreen(Graphics g) {
    this.midlet.menu.draw(g);
    // The unlock image shows only for the first 2000 ms after the cheat completes.
    if (System.currentTimeMillis() - this.cheatActivatedTime < 2000L &&
        GameMIDlet.cheatsUnlocked) {
      GameMIDlet.textRenderer.draw(g, GameMIDlet.images[39], 3, 3, 20);
    }
  }

  private static void swapArrays(int[] a, int[] b) {
    for (int i = 0; i < a.length; i++) {
      int temp = a[i];
      a[i] = b[i];
      b[i] = temp;
    }
  }

  private final void drawBackground(Graphics g) {
    int frame = GameMIDlet.currentFrame();

    // Per-stage tables (frameFlags, colours, palettes) are indexed by frame / frameStep.
    int stage = frame / GameMIDlet.frameStep;
    long currentTime;
    if (GameMIDlet.frameFlags[stage]) {
      long elapsed;
      int hue;
      int saturation;
      int brightness;
      // After each 2000 ms fade, the from and to colours swap, so the next fade runs back the
      // other way.
      if ((elapsed = ((currentTime = System.currentTimeMillis()) - this.transitionStart)) > 2000L) {
        this.transitionStart = currentTime;
        swapArrays(GameMIDlet.fromColors[stage], GameMIDlet.toColors[stage]);
        hue = (GameMIDlet.fromColors[stage])[0];
        saturation = (GameMIDlet.fromColors[stage])[1];
        brightness = (GameMIDlet.fromColors[stage])[2];
      } else {
        hue = Easing.ease((GameMIDlet.fromColors[stage])[0], (GameMIDlet.toColors[stage])[0], elapsed, 2000L);
        saturation = Easing.ease((GameMIDlet.fromColors[stage])[1], (GameMIDlet.toColors[stage])[1], elapsed, 2000L);
        brightness = Easing.ease((GameMIDlet.fromColors[stage])[2], (GameMIDlet.toColors[stage])[2], elapsed, 2000L);
      }
      g.setColor(Easing.hsb(hue, saturation, brightness));

      g.setClip(4, 29, 168, 153);
      g.fillRect(0, 0, 176, 208);
    }

    if (!GameMIDlet.frameFlags[GameMIDlet.scrollPos >> 3]) {
      g.setClip(4, 29, 168, 153);
      // The second copy sits 152 px higher and fills the gap left by the scrolled first copy.
      g.drawImage(GameMIDlet.backgroundImage, 4, 29 + (this.scrollOffset >> 10), 20);
      g.drawImage(GameMIDlet.backgroundImage, 4, 29 + (this.scrollOffset >> 10) - 152, 20);
    } else {
      g.drawImage(GameMIDlet.backgroundImage, 4, 29, 20);
    }
  }

  private final void drawGame(Graphics g) {
    switch (this.midlet.game.state) {
      case 16:
        this.midlet.game.draw(g);
        break;
      default:
        drawBackground(g);
        this.midlet.game.draw(g);
        if (this.midlet.game.redrawHeader) {
          g.setClip(0, 0, 176, 29);
          g.setColor((GameMIDlet.palettes[GameMIDlet.currentFrame() / GameMIDlet.frameStep])[1]);
          g.fillRect(0, 0, 176, 29);
          g.setColor(-16777216);
          g.fillRect(0, 26, 176, 3);
          g.setColor(-1);
          g.drawLine(0, 27, 176, 27);
          // Measured once per reset and cached. Icon width changes after that are not picked up.
          if (!this.healthIconXSet) {
            this.healthIconX = 132 - GameMIDlet.healthIcon.getWidth() - 5;
            this.healthIconXSet = true;
          }
          // Shift binds looser than minus, so this is (26 - height) >> 1, centring in the 26 px
          // header; a 10 px icon lands at y 8.
          g.drawImage(GameMIDlet.healthIcon, this.healthIconX, 26 - GameMIDlet.healthIcon.getHeight() >> 1, 20);
          // Each redraw flag is cleared after drawing, so that part is repainted only when the
          // game sets its flag again.
          this.midlet.game.redrawHeader = false;
        }
        if (this.midlet.game.redrawBackground) {
          drawTopBar(g);
          this.midlet.game.redrawBackground = false;
        }
        if (this.midlet.game.redrawLeft) {
          g.setClip(0, 0, 176, 29);
          drawRightPanel(g);
          this.midlet.game.redrawLeft = false;
        }
        if (this.midlet.game.redrawRight) {
          g.setClip(0, 0, 176, 29);
          drawLeftPanel(g);
          this.midlet.game.redrawRight = false;
        }
        if (this.midlet.game.redrawFrame) {
          drawFrame(g);
          drawBottomBar(g);
          this.midlet.game.redrawFrame = false;
        }
        if (this.midlet.game.hintText != null) {
          drawBottomBar(g);
          drawMessage(g, this.midlet.game.hintText);
          if (this.midlet.game.subtitleText == GameMIDlet.images[8]) {
            drawFooter(g, this.midlet.game.subtitleText);
          }
        } else {
          drawBottomBar(g);
          if (this.midlet.game.subtitleText != null) {
            drawFooter(g, this.midlet.game.subtitleText);
          }
        }
        if (this.midlet.game.redrawBottom) {
          drawBottomBar(g);
          this.midlet.game.redrawBottom = false;
        }
        if (this.midlet.game.redrawLives) {
          drawLives(g);
        }
        if (this.midlet.game.messageId != 0) {
          drawHealthBar(g, this.midlet.game.messageId);
        }
        break;
    }
  }

  public static final void drawCheckerboard(Graphics g, int x, int y, int widthCol, int heightRow) {
    g.setClip(x, y, widthCol, heightRow);
    g.setColor(-6579301);
    int row = y;
    for (int r = 0; r < heightRow; r++) {
      int col = x;
      for (int c = 0; c < widthCol; c++) {
        // Fills pixels where the row and column offsets are both even or both odd, then restores
        // the full-screen clip.
        switch (r % 2) {
          case 0:
            if ((c % 2) == 0) {
              g.fillRect(col, row, 1, 1);
            }
            break;
          default:
            if ((c % 2) == 1) {
              g.fillRect(col, row, 1, 1);
            }
            break;
        }
        col++;
      }
      row++;
    }
    g.setClip(0, 0, 176, 208);
  }

  public static final void resetClip(Graphics g) {
    g.setClip(0, 0, 176, 208);
  }

  private static void drawFooter(Graphics g, String text) {
    g.setClip(0, 0, 176, 208);
    GameMIDlet.textRenderer.draw(g, text, 88, 194, 3);
  }

  private static void drawMessage(Graphics g, String subtitle) {
    g.setClip(0, 29, 172, 181);
    GameMIDlet.textRenderer.draw(g, subtitle, 6, 31, 158, 142, 3);
  }

  private final void drawLeftPanel(Graphics g) {
    g.setClip(5, 26 - GameMIDlet.leftPanel.height >> 1, 72, GameMIDlet.leftPanel.height);
    g.setColor((GameMIDlet.palettes[GameMIDlet.currentFrame() / GameMIDlet.frameStep])[1]);
    g.fillRect(5, 26 - GameMIDlet.leftPanel.height >> 1, 72, GameMIDlet.leftPanel.height);
    GameMIDlet.leftPanel.draw(g, Labels.getLeftLabel(), 5, 26 - GameMIDlet.leftPanel.height >> 1, 20);
  }

  private final void drawRightPanel(Graphics g) {
    g.setClip(132, 26 - GameMIDlet.rightPanel.height >> 1, 39, GameMIDlet.rightPanel.height);
    g.setColor((GameMIDlet.palettes[GameMIDlet.currentFrame() / GameMIDlet.frameStep])[1]);
    g.fillRect(132, 26 - GameMIDlet.rightPanel.height >> 1, 39, GameMIDlet.rightPanel.height);
    GameMIDlet.rightPanel.draw(g, Labels.getRightLabel(), 132, 26 - GameMIDlet.rightPanel.height >> 1, 20);
  }

  private static void drawBottomBar(Graphics g) {
    g.setColor((GameMIDlet.palettes[GameMIDlet.currentFrame() / GameMIDlet.frameStep])[1]);
    g.setClip(0, 185, 176, 31);
    g.fillRect(0, 185, 176, 31);
  }

  private final void drawLives(Graphics g) {
    g.setClip(0, 0, 176, 208);
    // Placed just left of the life slots, each 8 px wide, vertically centred on y 194.
    g.drawImage(GameMIDlet.lifeIcon, 162 - Layouts.lifeWidths[GameMIDlet.lifeCount] * 8 - GameMIDlet.lifeIcon.getWidth(), 194 - (GameMIDlet.lifeIcon.getHeight() >> 1), 20);
    drawLifeSlots(g);
  }

  private final void drawLifeSlots(Graphics g) {
    int maxLives = Layouts.lifeWidths[GameMIDlet.lifeCount];

    // With 3 slots the black backing spans x 143..166, and the dots start at 144, 146 and 148.
    int baseX = 168 - maxLives * 8;
    int baseX2 = 170 - maxLives * 8;
    int baseX3 = 172 - maxLives * 8;

    g.setColor(0);
    g.fillRect(167 - maxLives * 8, 190, 8 * maxLives, 8);

    for (int i = 0; i < maxLives; i++) {
      int offset = i * 8;
      g.setColor(16777215);

      // Five 2x2 white dots per empty slot: four corners and the centre.
      g.fillRect(baseX + offset, 191, 2, 2);
      g.fillRect(baseX + offset, 195, 2, 2);
      g.fillRect(baseX3 + offset, 191, 2, 2);
      g.fillRect(baseX2 + offset, 193, 2, 2);
      g.fillRect(baseX3 + offset, 195, 2, 2);
    }

    // Filled slots cover the dots. With 3 slots they start at x 144, 152 and 160, and the last is
    // 6 px wide instead of 7.
    for (int i = 0; i < this.midlet.game.lives.count; i++) {
      g.setColor(16711680);
      if (i + 1 == maxLives) {
        g.fillRect(167 + 8 * i + 1 - maxLives * 8, 191, 6, 6);
      } else {
        g.fillRect(167 + 8 * i + 1 - maxLives * 8, 191, 7, 6);
      }
    }
  }

  private final void drawFrame(Graphics g) {
    drawFrameLines(g);
    drawFrameEdges(g);
  }

  private static void drawFrameLines(Graphics g) {
    g.setClip(0, 0, 176, 208);
    g.setColor(-16777216);
    g.drawLine(1, 29, 1, 181);
    g.drawLine(3, 29, 3, 181);
    g.drawLine(172, 29, 172, 181);
    g.drawLine(174, 29, 174, 181);
    g.drawLine(0, 182, 176, 182);
    g.drawLine(0, 184, 176, 184);
    g.setColor(-1);
    g.drawLine(2, 28, 2, 182);
    g.drawLine(173, 28, 173, 182);
    g.drawLine(0, 183, 176, 183);
  }

  private static void drawFrameEdges(Graphics g) {
    g.setClip(0, 0, 176, 208);
    g.setColor(0);
    g.fillRect(0, 29, 1, 153);
    g.fillRect(175, 29, 1, 153);
    drawCheckerboard(g, 0, 29, 1, 153);
    drawCheckerboard(g, 175, 29, 1, 153);
  }

  private static void drawTopBar(Graphics g) {
    g.setClip(0, 23, 176, 3);
    g.setColor((GameMIDlet.palettes[GameMIDlet.currentFrame() / GameMIDlet.frameStep])[1]);
    g.fillRect(0, 0, 176, 29);
  }

  private static void drawHealthBar(Graphics g, int health) {
    g.setClip(0, 23, 176, 3);
    g.setColor((GameMIDlet.palettes[GameMIDlet.currentFrame() / GameMIDlet.frameStep])[1]);
    g.fillRect(0, 0, 176, 29);

    // Below 3 px nothing is drawn, because the highlight runs from x 1 to health - 2.
    if (health > 2) {
      g.setColor(-16777216);
      g.fillRect(0, 23, health, 3);
      g.setColor(-16711936);
      g.drawLine(1, 24, health - 2, 24);
    }
  }

  public final void run() {
    this.running = true;
    resetFrameTimer();
    while (this.running) {
      // fixed 20 ms update steps
      this.accumulator += getFrameDelta();
      // Strictly greater, so exactly 20 ms waits for the next pass. Since getFrameDelta caps at
      // 80, the accumulator peaks at 100 and runs at most 4 steps per pass.
      while (this.accumulator > 20L) {
        update(20L);
        this.accumulator -= 20L;
      }

      // The scroll moves once per pass, not per update step, so its speed follows the real loop
      // rate.
      advanceScroll();

      repaint();
      serviceRepaints();
      try {
        Thread.sleep(15L);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
  }

  private final void resetFrameTimer() {
    this.lastFrameTime = System.currentTimeMillis();
    this.accumulator = 0L;
  }

  private final long getFrameDelta() {
    long current;
    long delta = (current = System.currentTimeMillis()) - this.lastFrameTime;
    this.lastFrameTime = current;

    // Caps a stall, such as a paused app, at 80 ms so the game doesn't race to catch up.
    if (delta < 80L) {
      return delta;
    }
    return 80L;
  }

  public static final void fillColorRect(Graphics g, int x, int y, int w, int h, int color) {
    g.setColor(color);
    g.fillRect(x, y, w, h);
  }

  /**
   * Always receives the fixed 20 ms step from run.
   */
  private final void update(long deltaMs) {
    switch (this.screenState) {
      case 0:
        processKeys();
        return;
      case 1:
        if (this.midlet.menu.finished) {
          this.running = false;
          switch (this.midlet.menu.choice) {
            case 0:
              this.midlet.screenMode = 1;
              break;
            case 1:
              this.midlet.screenMode = -1;
              break;
            default:
              return;
          }
          return;
        }
        // The cheat check runs before processKeys, and only in menu phase 2 while one of the four
        // number keys is held.
        if (this.midlet.menu.phase == 2 && (keyStates[9] || keyStates[7] || keyStates[10] || keyStates[8])) {
          checkCheat();
        }
        processKeys();
        this.midlet.menu.update(deltaMs);
        clearKeys();
        break;
      case 2:
        if (this.midlet.game.exitRequested) {
          switch (this.midlet.game.exitAction) {
            case 0:
              // Every exit branch stops the loop and sets screenState -1, so the canvas paints
              // black until the next screen takes over.
              GameMIDlet.resetGame();
              this.midlet.screenMode = 0;
              this.midlet.nextScreen = 2;
              this.screenState = -1;
              break;
            case 1: {
              GameMIDlet.loadRecord("savedhyperblocks");
              byte[] options = {0, 2};

              int opt = AlertDialog.show(GameMIDlet.dialogTexts[3], GameMIDlet.textRenderer, -15781286, 1, (byte) 3, GameMIDlet.dialogIcon, options, null, this);

              // Goes to screen 17 only if Settings is ready and the second option was chosen.
              // Otherwise it falls back to screen 2.
              if (Settings.ready && opt == 1) {
                this.midlet.screenMode = 0;
                this.midlet.nextScreen = 17;
              } else {
                this.midlet.screenMode = 0;
                this.midlet.nextScreen = 2;
              }
              this.screenState = -1;
              break;
            }
            case 2:
              this.midlet.screenMode = 0;
              this.midlet.nextScreen = 16;
              this.screenState = -1;
              break;
            case 3:
              if (GameMIDlet.skipAllRequested) {
                // Skip-all advances at least one frame, then stops at the first frame canStop
                // accepts.
                do {
                  GameMIDlet.advanceFrame();
                } while (!GameMIDlet.canStop(GameMIDlet.currentFrame()));
              } else if (GameMIDlet.skipRequested) {
                GameMIDlet.advanceFrame();
                GameMIDlet.skipRequested = false;
              } else {
                switch (GameMIDlet.currentFrame()) {
                  case 6:
                  case 12:
                  case 24:
                  case 35:
                    // Frames 6, 12, 24 and 35 advance only while pendingMusic is set, and clear it
                    // as they do.
                    if (GameMIDlet.pendingMusic) {
                      GameMIDlet.advanceFrame();
                      GameMIDlet.pendingMusic = false;
                    }
                    break;
                  default:
                    if (GameMIDlet.currentFrame() == 39) {
                      this.midlet.screenMode = 0;
                      this.midlet.nextScreen = 16;
                      this.screenState = -1;
                      this.running = false;
                      break;
                    }
                    GameMIDlet.advanceFrame();
                    break;
                }
              }
              this.screenState = -1;
              break;
            default:
              return;
          }
          this.running = false;
          return;
        }
        processKeys();
        this.midlet.game.update(deltaMs);
        return;
      default:
        break;
    }
  }

  // advances through the cheat key sequence while the expected key is held
  private final void checkCheat() {
    // The expected key must be held in the same step. It is released so one press can't match two
    // entries, such as the repeated 10.
    if (keyStates[cheatSequence[this.cheatIndex]]) {
      releaseKey(cheatSequence[this.cheatIndex]);

      if (++this.cheatIndex == cheatSequence.length) {
        GameMIDlet.cheatsUnlocked = true;
        this.cheatActivatedTime = System.currentTimeMillis();
        this.cheatIndex = 0;
      }

    } else {

      // A wrong key leaves cheatIndex where it is.
      System.out.println("Reseteo cheat level");
    }
  }
}
