package unnamed;

// Requests and virtual keys: a code pushed stays pressed until it is read once.
public class Transitions {
    private static boolean[] pressed = new boolean[32];

    public static void push(short code) {
        pressed[code] = true;
    }

    public static boolean isPressed(int code) {
        boolean was = pressed[code];
        pressed[code] = false;
        return was;
    }
}
