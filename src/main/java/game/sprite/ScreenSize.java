package game.sprite;

public final class ScreenSize {

    public static int screenWidth;
    public static int screenHeight;
    static {
        // The size is always 240x320, set after DisplayInit is constructed.
        new DisplayInit();
        screenWidth = 240;
        screenHeight = 320;
    }
}
