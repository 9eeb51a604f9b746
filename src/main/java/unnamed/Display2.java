/*
 * Reads resources from the jar by numeric id. readText pulls /<id>.txt as UTF-8, readNumbers turns
 * it into integers, loadSprites groups those into ten-value frame rows and attaches the /<id>.png
 * images, and loadLevel splits a text into lines for a Level. A missing text resource gives null.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/** Loads the resources shipped in the jar: /<id>.png images, /<id>.txt frame tables, animation sets and texts. */
public class Display2 {

    // image bank: the frame table /<id>.txt over the image /<id>.png; null when the bank is not shipped (fonts)
    public static SpriteFrame[] loadSprites(int imageId) {
        int[] data = readNumbers(imageId);
        if (data == null) {
            return null;
        }
        // Ten numbers per frame: 25 numbers give 2 frames and the last 5 are dropped.
        SpriteFrame[] sprites = new SpriteFrame[data.length / 10];
        short[] row = new short[10];
        for (int i = 0; i < sprites.length; i++) {
            for (int k = 0; k < 10; k++) {
                row[k] = (short) data[i * 10 + k];
            }
            sprites[i] = new SpriteFrame();
            sprites[i].readFrom(row);
        }
        SpriteFrame.loadImages(sprites, imageId, null, null);
        return sprites;
    }

    public static Image loadImage(int id, byte[] pool) {
        try {
            // A missing or unreadable image gives null rather than an exception.
            return Image.createImage("/" + id + ".png");
        } catch (IOException e) {
            return null;
        }
    }

    public static Level loadLevel(int textId) {
        String text = readText(textId);
        // Lines are newlines plus one, so "a\nb\n" gives three lines: "a", "b" and "".
        int count = 1;
        for (int i = text.indexOf('\n'); i >= 0; i = text.indexOf('\n', i + 1)) {
            count++;
        }
        String[] lines = new String[count];
        int start = 0;
        for (int n = 0; n < count; n++) {
            int end = text.indexOf('\n', start);
            lines[n] = text.substring(start, end < 0 ? text.length() : end);
            // On the last line end is -1, but the loop ends there, so the reset start is never
            // used.
            start = end + 1;
        }
        return new Level(lines);
    }

    // the whitespace-separated integers of /<id>.txt, or null
    static int[] readNumbers(int id) {
        String text = readText(id);
        if (text == null) {
            return null;
        }
        // Each number needs a digit and a separator, so length/2+1 slots suffice: "1 2 3" has
        // length 5 and gets 3 slots.
        int[] values = new int[text.length() / 2 + 1];
        int count = 0;
        int value = 0;
        int sign = 0;
        for (int i = 0; i <= text.length(); i++) {
            // A space past the end flushes a number that runs to the end of the text.
            char c = i < text.length() ? text.charAt(i) : ' ';
            // sign != 0 means a number is in progress; a digit sets it to 1 unless a minus came
            // first, so "-12 7" gives -12 and 7.
            if (c == '-') {
                sign = -1;
            } else if (c >= '0' && c <= '9') {
                sign = sign == 0 ? 1 : sign;
                value = value * 10 + (c - '0');
            } else if (sign != 0) {
                values[count++] = sign * value;
                sign = 0;
                value = 0;
            }
        }
        int[] numbers = new int[count];
        System.arraycopy(values, 0, numbers, 0, count);
        return numbers;
    }

    private static String readText(int id) {
        InputStream in = Display2.class.getResourceAsStream("/" + id + ".txt");
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // Stops at end of stream (-1) and also on a zero-byte read.
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
            in.close();
            // The IOException catch also covers an unsupported encoding, giving null.
            return new String(out.toByteArray(), "UTF-8");
        } catch (IOException e) {
            return null;
        }
    }

    // loads and copies make garbage: collect it before the next allocation
    public static void flush() {
        // System.gc only requests a collection; it may return before anything is freed.
        System.gc();
    }

    public static void flushCache() {
        flush();
    }

    public static void prepareAllocation() {
        flush();
    }
}
