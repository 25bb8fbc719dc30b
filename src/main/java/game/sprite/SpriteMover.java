/*
 * Moves a ball along a straight line computed from a saved start point, start time and velocity,
 * and bounces it off walls, zones, obstacles and other actors. Each position update sets center =
 * start + velocity × elapsed / 1000, so any change of direction or speed must call saveStart to
 * begin a new segment from the current spot. A bounce snaps the ball one pixel clear of the
 * surface and forces the sign of one velocity component. jitterAngle then rebuilds the angle from
 * the components, adds 0–5 random degrees and keeps it out of 15-degree bands beside 0 and 180
 * degrees. State codes 50–54 set the radius and which ballAnimation frames paint shows.
 */
package game.sprite;

import javax.microedition.lcdui.Graphics;

import z.playw.hyperblocks.GameMIDlet;

public final class SpriteMover extends Actor {

    private int radius;
    private int prevX;
    private int prevY;
    private int frameTimer;
    /**
     * updatePosition counts this down once per call while moving, so speed rises by
     * Clock.speedStep every 500 moving updates.
     */
    private void resetFrameTimer() { frameTimer = 500; }
    private long startTime;
    private int startX;
    private int startY;

    public int speed;
    public int angle;
    public int velocityX;
    private int velocityY;
    public int savedSpeed;

    /**
     * Negative requests are ignored and larger ones are capped, so 175 + 10 gives 180; velocity is
     * then rebuilt from the stored angle, not from the old components.
     */
    public final void setSpeed(int s) {
        if (s < 0) return;
        speed = s > 180 ? 180 : s;
        updateVelocity(angle);
    }

    /**
     * The >> 10 divides each product by 1024, rounding toward minus infinity; speed 0 zeroes both
     * components instead.
     */
    private final void updateVelocity(int a) {
        switch (speed) {
            case 0:
                velocityY = 0;
                velocityX = 0;
                break;
            default:
                velocityX = (speed * MathUtil.cos(a)) >> 10;
                velocityY = (speed * MathUtil.sin(a)) >> 10;
                break;
        }
    }

    /**
     * Callers flip a velocity sign first; this turns the flipped components back into an angle, so
     * updateVelocity rebuilds them at full speed with a little randomness. clampAngle pulls 0–14
     * up to 15, 165–179 to 165, 180–194 to 195 and 345–359 to 345.
     */
    public final void jitterAngle() {
        angle = AngleTable.angleOf(velocityY, velocityX) + MathUtil.randomInt(0, 5);
        if (angle < 0) angle += 360;
        angle = clampAngle(angle);
        updateVelocity(angle);
    }

    public boolean transitioning;
    public long limit;

    /**
     * timestamp is the time paint measures animation progress from.
     */
    public final void setTransitioning(boolean v, long time) {
        transitioning = v;
        timestamp = time;
    }

    /**
     * Center is set before setState because setState calls saveStart; angle is set before setSpeed
     * so the velocity uses the new direction.
     */
    public final void start(byte initState, int initSpeed, int initAngle, int startPosX, int startPosY) {
        setSlices(1);
        centerX = startPosX;
        centerY = startPosY;
        kind = 1;
        transitioning = false;
        active = true;
        setState(initState);
        angle = initAngle;
        setSpeed(initSpeed);
        resetFrameTimer();
        saveStart();
    }

    /**
     * Resets the animation clock and the motion segment, so a state change restarts both.
     */
    public final void setState(byte s) {
        state = s;
        timestamp = Clock.getTime();
        updateStateSize();
        saveStart();
    }

    /**
     * Codes outside 50–54 keep the previous radius; for 53 the radius is 10, giving a 20 by 20
     * box.
     */
    private final void updateStateSize() {
        switch (state) {
            case 50:
            case 51:
            case 52:
            case 54:
                radius = 4;
                break;
            case 53:
                radius = 10;
                break;
        }
        width = radius << 1;
        height = width;
        buildTable();
    }

    /**
     * Every direction or speed change must call this, or updatePosition would apply the new
     * velocity to the whole time since the old start and make the ball jump.
     */
    public final void saveStart() {
        startTime = Clock.getTime();
        startX = centerX;
        startY = centerY;
    }

    /**
     * With startX 100, velocityX 60 and 500 time units elapsed, centerX becomes 100 + 60 × 500 /
     * 1000 = 130. The previous center is kept so bounces can step back to it.
     */
    public final void updatePosition() {
        if (speed > 0) {
            long elapsed = Clock.getTime() - startTime;
            prevX = centerX;
            centerX = (int) (startX + (velocityX * elapsed / 1000L));
            prevY = centerY;
            centerY = (int) (startY + (velocityY * elapsed / 1000L));
            frameTimer--;
            // saveStart here starts a new segment at the new speed instead of rescaling the time
            // already travelled.
            if (frameTimer == 0) {
                resetFrameTimer();
                setSpeed(speed + Clock.speedStep);
                saveStart();
            }
        }
    }

    public final int getVelocityX() {
        return velocityX;
    }

    public final int getVelocityY() {
        return velocityY;
    }

    /**
     * Steps back to the previous X, pins Y to the wall and reverses the vertical component before
     * re-aiming.
     */
    public final void reflectY(int wallY) {
        centerX = prevX;
        centerY = wallY;
        velocityY = -velocityY;
        jitterAngle();
        saveStart();
    }

    /**
     * Unlike reflectY, both coordinates return to the previous position.
     */
    public final void bounceY() {
        centerX = prevX;
        centerY = prevY;
        velocityY = -velocityY;
        jitterAngle();
        saveStart();
    }

    public final void reflectX(int wallX) {
        centerX = wallX;
        centerY = prevY;
        velocityX = -velocityX;
        jitterAngle();
        saveStart();
    }

    /**
     * For any input from 0 to 360 the result lies in 195..345: 346–360 and 0–90 give 345, 91–194
     * give 195.
     */
    private static int clampAngleUp(int a) {
        if (a > 345 && a <= 360) return 345;
        if (a >= 0 && a <= 90) return 345;
        if (a > 90 && a < 195) return 195;
        return a;
    }

    private static int clampAngle(int a) {
        if (a >= 0 && a < 15) return 15;
        if (a >= 165 && a < 180) return 165;
        if (a >= 180 && a < 195) return 195;
        if (a >= 345 && a < 360) return 345;
        return a;
    }

    /**
     * Directions 0, 1, 3 and 4 reflect about an angle taken from Enemy.zoneAngles; 2 is handled by
     * bounceY; any other value reflects about 0.
     */
    public final void setDirection(int dir, int floorY) {
        int normal = 0;
        switch (dir) {
            case 0:
            case 1:
            case 3:
            case 4:
                normal = Enemy.zoneAngles[dir];
                break;
            case 2:
                bounceY();
                return;
            default:
                break;
        }
        // mirror the current angle around the zone's angle
        int result = ((normal << 1) - angle) % 360;
        // Java's % keeps the dividend's sign, hence the fix-up. With a zone angle of 270 and angle
        // 60: (540 − 60) % 360 = 120, which clampAngleUp raises to 195.
        if (result < 0) result += 360;
        angle = clampAngleUp(result);
        updateVelocity(angle);
        // The bottom edge (centerY + radius) lands one pixel short of floorY.
        centerY = floorY - radius - 1;
        saveStart();
    }

    /**
     * Each snap helper puts the ball's edge one pixel outside an edge and forces one velocity sign
     * away from it; none of them calls saveStart, so callers must.
     */
    private final void snapBelow(Actor other) {
        centerY = other.getBottom() + radius + 1;
        velocityY = Math.abs(velocityY);
    }

    public final void snapBelowAt(int y, int height) {
        centerY = y + height + radius + 1;
        velocityY = Math.abs(velocityY);
    }

    private final void snapAbove(Actor other) {
        centerY = other.getTop() - radius - 1;
        velocityY = -Math.abs(velocityY);
    }

    private final void snapAboveAt(int y) {
        centerY = y - radius - 1;
        velocityY = -Math.abs(velocityY);
    }

    private final void snapRight(Actor other) {
        centerX = other.getRight() + radius + 1;
        velocityX = Math.abs(velocityX);
    }

    /**
     * w is the obstacle width, so the ball goes just right of x + w.
     */
    private final void snapRightAt(int x, int w) {
        centerX = x + w + radius + 1;
        velocityX = Math.abs(velocityX);
    }

    private final void snapLeft(Actor other) {
        centerX = other.getLeft() - radius - 1;
        velocityX = -Math.abs(velocityX);
    }

    private final void snapLeftAt(int x) {
        centerX = x - radius - 1;
        velocityX = -Math.abs(velocityX);
    }

    /**
     * Directions 1–4 are faces and 5–8 are corners of the box x, y, w, h. Any other value snaps
     * nothing but still re-aims and restarts the segment.
     */
    private final void bounceOff(int x, int y, int w, int h, int dir) {
        switch (dir) {
            case 2:
                snapBelowAt(y, h);
                break;
            case 1:
                snapAboveAt(y);
                break;
            case 3:
                snapLeftAt(x);
                break;
            case 4:
                snapRightAt(x, w);
                break;
            // At a corner, a velocity pointing along one face decides the side. Otherwise the
            // shallower overlap wins: with dx 2 and dy 5 the ball is pushed left of x.
            case 5:
            {
                int dx = Math.abs(getRight() - x);
                int dy = Math.abs(getBottom() - y);
                if (velocityX < 0 && velocityY > 0) snapAboveAt(y);
                else if (velocityX > 0 && velocityY < 0) snapLeftAt(x);
                else if (dx < dy) snapLeftAt(x);
                else snapAboveAt(y);
                break;
            }
            case 6:
            {
                int dx = Math.abs((x + w) - getLeft());
                int dy = Math.abs(getBottom() - y);
                if (velocityX > 0 && velocityY > 0) snapAboveAt(y);
                else if (velocityX < 0 && velocityY < 0) snapRightAt(x, w);
                else if (dx < dy) snapRightAt(x, w);
                else snapAboveAt(y);
                break;
            }
            case 7:
            {
                int dx = Math.abs(getRight() - x);
                int dy = Math.abs((y + h) - getTop());
                if (velocityX < 0 && velocityY < 0) snapBelowAt(y, h);
                else if (velocityX > 0 && velocityY > 0) snapLeftAt(x);
                else if (dx < dy) snapLeftAt(x);
                else snapBelowAt(y, h);
                break;
            }
            case 8:
            {
                int dx = Math.abs((x + w) - getLeft());
                int dy = Math.abs((y + h) - getTop());
                if (velocityX > 0 && velocityY < 0) snapBelowAt(y, h);
                else if (velocityX < 0 && velocityY > 0) snapRightAt(x, w);
                else if (dx < dy) snapRightAt(x, w);
                else snapBelowAt(y, h);
                break;
            }
        }
        jitterAngle();
        saveStart();
    }

    public final void bounceOffBounds(int x, int y, int w, int h, int dir, int cell) {
        // A box split into several slices only allows vertical pushes in its inner cells, chosen
        // by the vertical direction of travel. The first cell also allows a left push and the last
        // a right push. Corner directions snap nothing but still re-aim.
        if (slices > 1) {
            if (cell > 0 && cell < slices - 1) {
                if (velocityY > 0) snapAboveAt(y);
                else snapBelowAt(y, h);
            } else if (cell == 0) {
                switch (dir) {
                    case 1:
                        snapAboveAt(y);
                        break;
                    case 2:
                        snapBelowAt(y, h);
                        break;
                    case 3:
                        snapLeftAt(x);
                        break;
                    default:
                        break;
                }
            } else if (cell == slices - 1) {
                switch (dir) {
                    case 1:
                        snapAboveAt(y);
                        break;
                    case 2:
                        snapBelowAt(y, h);
                        break;
                    case 4:
                        snapRightAt(x, w);
                        break;
                    default:
                        break;
                }
            }
            jitterAngle();
            saveStart();
            return;
        }
        // A single-slice box uses the full face and corner handling.
        bounceOff(x, y, w, h, dir);
    }

    /**
     * Works like bounceOff but takes its edges from the other actor's bounds.
     */
    public final void bounceOffSprite(Actor other, int dir) {
        switch (dir) {
            case 2:
                snapBelow(other);
                break;
            case 1:
                snapAbove(other);
                break;
            case 3:
                snapLeft(other);
                break;
            case 4:
                snapRight(other);
                break;
            case 5:
            {
                int dx = Math.abs(getRight() - other.getLeft());
                int dy = Math.abs(getBottom() - other.getTop());
                if (velocityX < 0 && velocityY > 0) snapAbove(other);
                else if (velocityX > 0 && velocityY < 0) snapLeft(other);
                else if (dx < dy) snapLeft(other);
                else snapAbove(other);
                break;
            }
            case 6:
            {
                int dx = Math.abs(other.getRight() - getLeft());
                int dy = Math.abs(getBottom() - other.getTop());
                if (velocityX > 0 && velocityY > 0) snapAbove(other);
                else if (velocityX < 0 && velocityY < 0) snapRight(other);
                else if (dx < dy) snapRight(other);
                else snapAbove(other);
                break;
            }
            case 7:
            {
                int dx = Math.abs(getRight() - other.getLeft());
                int dy = Math.abs(other.getBottom() - getTop());
                if (velocityX < 0 && velocityY < 0) snapBelow(other);
                else if (velocityX > 0 && velocityY > 0) snapLeft(other);
                else if (dx < dy) snapLeft(other);
                else snapBelow(other);
                break;
            }
            case 8:
            {
                int dx = Math.abs(other.getRight() - getLeft());
                int dy = Math.abs(other.getBottom() - getTop());
                if (velocityX > 0 && velocityY < 0) snapBelow(other);
                else if (velocityX < 0 && velocityY > 0) snapRight(other);
                else if (dx < dy) snapRight(other);
                else snapBelow(other);
                break;
            }
            default:
                break;
        }
        jitterAngle();
        saveStart();
    }

    public final void paint(Graphics g, long time, int cameraX, int cameraY) {
        // Elapsed time is measured from the last setState or setTransitioning.
        long elapsed = time - timestamp;
        if (!active) return;
        // Limits drawing to the play panel, 228 pixels tall, from lineTop.
        g.setClip(GameCanvas.panelX, GameCanvas.lineTop, GameCanvas.panelWidth, 228);
        switch (state) {
            case 50:
                GameMIDlet.ballAnimation.draw(g, 0, centerX - cameraX, centerY - cameraY, (byte) 0);
                break;
            case 51:
                GameMIDlet.ballAnimation.draw(g, 4, centerX - cameraX, centerY - cameraY, (byte) 0);
                break;
            case 52:
                if (transitioning) {
                    // play returns -1 once the timed animation has ended, and the state then
                    // falls back to 51 only when timestamp is past limit.
                    if (GameMIDlet.ballAnimation.play(g, 4, elapsed, centerX - cameraX, centerY - cameraY, (byte) 0, false) == -1) {
                        transitioning = false;
                        if (timestamp > limit) setState((byte) 51);
                    }
                } else {
                    // When not transitioning, state 52 loops animation 2 instead.
                    GameMIDlet.ballAnimation.play(g, 2, elapsed, centerX - cameraX, centerY - cameraY, (byte) 0, true);
                }
                break;
            case 53:
                GameMIDlet.ballAnimation.draw(g, 6, centerX - cameraX, centerY - cameraY, (byte) 0);
                break;
            case 54:
                GameMIDlet.ballAnimation.play(g, 1, elapsed, centerX - cameraX, centerY - cameraY, (byte) 0, true);
                break;
        }
    }
}
