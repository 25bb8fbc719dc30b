/*
 * Draws single frames out of one sprite-sheet image using a table of frame rectangles stored as
 * bytes and read back unsigned, so each coordinate and size must fit in 0 to 255. The table comes
 * either from a resource through loadFrames or from a uniform grid through buildFrames. One of
 * these must run before drawFrame or the size getters are used. drawFrame clips to the frame
 * rectangle and draws the whole image shifted so only that cell shows.
 */
package game.sprite;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {

    public  byte   frameCount;
    public  byte[] data;
    public  Image  image;

    public SpriteSheet(Image image) {
        this.image = image;
    }

    public final int getSpriteWidth(int i) {
        if(i<0 || i >= frameCount) {
            System.out.println("Index out of range . (getSpriteWidth)");
            return 0;
        }
        else {
            // Reads the width byte unsigned, so a stored -56 means 200.
            return data[(i<<2)+2]&0xff;
        }
    }

    public final int getSpriteHeight(int i) {
        if(i<0 || i>=frameCount) {
            System.out.println("Index out of range. . (getSpriteHeight)");
            return 0;
        }
        else {
            return data[(i<<2)+3]&0xff;
        }
    }

    public final void loadFrames(String sprName) {
        byte frames[] = null;
        try {
            // The resource holds a count byte followed by the frame table. Any failure is
            // swallowed and leaves data null, while frameCount may already be set.
            ByteArrayInputStream bais = new ByteArrayInputStream(ResourceCache.getInstance().getData(sprName));
            DataInputStream dis = new DataInputStream(bais);
            frameCount = dis.readByte();
            frames = new byte[frameCount<<2];
            for(int i=0;i<frames.length;i++) frames[i] = dis.readByte();
        }
        catch (Exception exc) {}
        data = frames;
    }

    // each frame takes four bytes: x, y, width, height
    public final void buildFrames(int amount, int sprWidth, int sprHeight) {
        byte frames[] = null;
        int   frameX = 0;
        int   frameY = 0;
        frameCount = (byte)amount;
        frames = new byte[amount<<2];
        // Frames fill rows left to right: with a 64-pixel-wide image and 16x16 sprites, 4 fit per
        // row, so frame 4 starts at (0,16). sprWidth must be positive and no wider than the image,
        // or the division or the modulo below throws.
        int framesPerRow = (image.getWidth())/sprWidth;
        for(int i=0; i<frames.length;i++) {
            int  pos = i%4;
            switch(pos) {
                case 0 :
                    if ((i>>2)%framesPerRow == 0  && i!=0) {
                        frameX = 0;
                        frameY += sprHeight;
                    }
                    frames[i] = (byte)frameX;
                    frameX += sprWidth;
                    break;
                case 1 :
                    frames[i] = (byte)frameY;
                    break;
                case 2 :
                    frames[i] = (byte)sprWidth;
                    break;
                case 3 :
                    frames[i] = (byte)sprHeight;
                    break;
            }
        }
        data = frames;
    }

    public final void drawFrame(Graphics g, byte frm, int dx, int dy, int screenW, int screenH, int anc) {
        int base = frm<<2;
        int frameX = data[base+0]&0xff;
        int frameY = data[base+1]&0xff;
        int frameW = data[base+2]&0xff;
        int frameH = data[base+3]&0xff;
        // The shift lines up the frame's top-left corner with (dx,dy) when anc anchors the image
        // at its top-left. Afterwards the clip is reset to the full screen.
        g.setClip(dx, dy, frameW, frameH);
        g.drawImage(image, dx-frameX, dy-frameY, anc);
        g.setClip(0, 0, screenW, screenH);
    }

}
