/*
 * Single callback for drawing into a rectangle on a graphics context.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public interface Drawable {
    void draw(Graphics g, int x, int y, int w, int h, int i1, int i2, boolean flip);
}
