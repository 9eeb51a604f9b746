/*
 * A rectangle given by its corner and size; contains counts the left and top edges as inside.
 */
package unnamed;

public class Rect {
    public int x;
    public int y;
    public int width;
    public int height;
    public int rotation;
    public int transform;

    public void set(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * The right and bottom edges are outside: with x 10 and width 5, px 10 to 14 hit and 15
     * misses.
     */
    public boolean contains(int px, int py) {
        return px >= x && px < x + width && py >= y && py < y + height;
    }
}
