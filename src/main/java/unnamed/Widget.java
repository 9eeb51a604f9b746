/*
 * Base for drawable items: subclasses supply the drawing, per-state sizes and the state, while
 * paint draws at the origin and the flip and input hooks default to returning 0.
 */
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

    public int handleInput(int mode, int[] rect, int index) {
        return 0;
    }

    public int handleInputSprites(int mode, Rect[] rects, int count) {
        return 0;
    }
}
