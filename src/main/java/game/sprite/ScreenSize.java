package game.sprite;

public final class ScreenSize {

    public static int screenWidth;
    public static int screenHeight;
    static {
        // The size is always 240x320, set after a Placeholder (which does nothing) is constructed.
        new Placeholder();
        screenWidth = 240;
        screenHeight = 320;
    }
}
