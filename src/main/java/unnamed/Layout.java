package unnamed;

// Scene offsets of the five backgrounds.
public class Layout {
    public static int[] positionX = { 0, 0, 0, 0, 0 };
    public static int[] positionY = { 0, 0, 0, 0, 0 };
}
