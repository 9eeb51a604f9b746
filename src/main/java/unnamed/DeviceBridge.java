package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** The game's Canvas: the 240x320 screen inside it, raw pixel helpers and the phone's notifications. */
public abstract class DeviceBridge extends Canvas {
    public static DeviceBridge display;
    private int originX;
    private int originY;

    protected DeviceBridge() {
        display = this;
    }

    public static void getRgb(Image image, int[] rgb, int offset, int scanlength, int x, int y, int width, int height) {
        image.getRGB(rgb, offset, scanlength, x, y, width, height);
    }

    public static void drawRgb(Graphics g, int[] rgb, int offset, int scanlength, int x, int y, int width, int height, boolean alpha) {
        g.drawRGB(rgb, offset, scanlength, x, y, width, height, alpha);
    }

    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    public static int parseInt(String text, int fallback) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    public int getScreenWidth() {
        return getWidth() - 2 * originX;
    }

    public int getScreenHeight() {
        return getHeight() - 2 * originY;
    }

    public int getScreenOffsetX() {
        return originX;
    }

    public int getScreenOffsetY() {
        return originY;
    }

    // where the game's screen sits on the canvas; pointer events are moved by it
    public void setOrigin(int x, int y) {
        originX = x;
        originY = y;
        InputEventQueue.refreshClip();
    }

    public void pressKey(byte code) {
        Transitions.push(code);
    }

    public void releaseKey(byte code) {
        // a pushed key is taken back when the screen reads it
    }

    public void showNotify() {
        GameCore.instance.resume();
    }

    public void hideNotify() {
        GameCore.instance.pause();
    }

    public abstract void exit(int code);
}
