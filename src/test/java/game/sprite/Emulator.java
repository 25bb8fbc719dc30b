package game.sprite;

import static org.junit.Assert.assertTrue;

import org.microemu.MIDletBridge;

import z.playw.hyperblocks.GameMIDlet;

/**
 * Starts the MIDlet in MicroEmulator's headless mode, as the README's start command does in a
 * window, and presses keys on its canvas. Surefire gives each test class a JVM of its own, so every
 * class starts from a fresh emulator with empty record stores.
 */
final class Emulator {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    interface Condition {
        boolean holds();
    }

    static GameMIDlet midlet;

    static GameMIDlet start() {
        return start("game.jad");
    }

    static GameMIDlet start(String jad) {
        org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "240", "320",
                "z.playw.hyperblocks.GameMIDlet", "--propertiesjad", jad});
        midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
        return midlet;
    }

    /** Presses and releases a key, giving the game loop time to see it held. */
    static void press(int keyCode) {
        GameMIDlet.gameCanvas.keyPressed(keyCode);
        sleep(120);
        GameCanvas canvas = GameMIDlet.gameCanvas;
        if (canvas != null) {
            canvas.keyReleased(keyCode);
        }
        sleep(120);
    }

    static void hold(int keyCode, long millis) {
        GameMIDlet.gameCanvas.keyPressed(keyCode);
        sleep(millis);
        GameMIDlet.gameCanvas.keyReleased(keyCode);
    }

    static void waitFor(String what, Condition condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            sleep(50);
        }
    }

    /** Waits for the menu to reach the given GameMenu state with the canvas taking keys. */
    static void waitForMenu(final int state) {
        waitFor("menu state " + state, new Condition() {
            public boolean holds() {
                return midlet.stageScreen != null && midlet.stageScreen.state == state && GameMIDlet.gameCanvas != null
                        && GameMIDlet.gameCanvas.running && GameMIDlet.gameCanvas.state == 1;
            }
        });
    }

    /** Reads a field the game keeps private, such as a menu's item list. */
    static Object field(Object owner, String name) {
        try {
            java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
