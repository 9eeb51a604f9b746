package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Widget {
    protected Widget() {
    }

    public void paint(Graphics g) {
        drawAt(g, 0, 0, 0);
    }

    public abstract void drawAt(Graphics g, int offsetX, int offsetY, int flags);

    public abstract int getItemWidth(int state);

    public abstract int getItemHeight(int state);

    public abstract int getState();

    public int getFlippedX(int mode) {
        return 0;
    }

    public int getFlippedY(int mode) {
        return 0;
    }

    public int handleInput(int param1, int[] bounds, int param3) {
        return 0;
    }

    public int handleInputSprites(int param1, Rect[] sprites, int param3) {
        return 0;
    }
}
