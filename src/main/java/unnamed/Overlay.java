package unnamed;

import javax.microedition.lcdui.Graphics;

/** Frame helpers shared by the screens. */
public class Overlay {
    static int frameDelta;

    // milliseconds since the previous frame
    public static int getFrameDelta() {
        return frameDelta;
    }

    public static void fillRect(Graphics g, int x, int y, int w, int h) {
        g.setColor(0);
        g.fillRect(x, y, w, h);
    }

    // drawn after a screen's content: gives the full screen back to the next painter
    public static void draw(Graphics g) {
        // Drops any clip a screen left behind; 240 by 320 is the full screen used throughout.
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Stays -1 until exit is called.
     */
    static int exitCode = -1;

    // leaves the game once the frame is painted, as the phone's own close does
    public static void exit(int code) {
        exitCode = code;
    }

    // an overlay holds nothing that must be given back
    public void release() {
    }
}
