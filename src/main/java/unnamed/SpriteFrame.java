/*
 * Describes one frame cut from a shared Image. imageX and imageY with srcWidth and srcHeight give
 * the region, srcX and srcY give its offset from the draw point, and the anchor offsets with
 * pixelWidth and pixelHeight give a second box. Mode bits follow the MIDP Sprite transforms, and
 * the getters negate offsets to match: 2 mirrors horizontally, 1 flips vertically and 3 rotates by
 * 180 degrees. readFrom fills a frame from ten shorts, and loadImages gives every frame the same
 * Image. Static helpers apply the same flips to row-major pixel arrays.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteFrame extends Widget {
    public short srcX; 
    public short srcY; 
    public short srcWidth;
    public short srcHeight;
    public short anchorX;
    public short anchorY;
    public short pixelWidth; 
    public short pixelHeight;
    public byte mirrored;
    short imageX;
    short imageY;
    private static int checksumKey = 55524;
    Image image;

    /**
     * Copies the geometry and the mirrored flag, but not image, imageX or imageY.
     */
    void copyTo(SpriteFrame target) {
        target.srcX = this.srcX;
        target.srcY = this.srcY;
        target.srcWidth = this.srcWidth;
        target.srcHeight = this.srcHeight;
        target.anchorX = this.anchorX;
        target.anchorY = this.anchorY;
        target.pixelWidth = this.pixelWidth;
        target.pixelHeight = this.pixelHeight;
        target.mirrored = this.mirrored;
    }

    /**
     * Gives the region's left edge for the mode; when bit 2 is set, the edge is mirrored about the
     * draw point. Example: srcX -4 and srcWidth 16 give -4 unmirrored and -12 mirrored.
     */
    public int getFlippedX(int mode) {
        return (mode & 2) == 0 ? srcX : (-(srcX + srcWidth));
    }

    public int getFlippedY(int mode) {
        return (mode & 1) == 0 ? srcY : (-(srcY + srcHeight));
    }

    public int getItemWidth(int mode) {
        return srcWidth;
    }

    public int getItemHeight(int mode) {
        return srcHeight;
    }

    /**
     * Same mirroring as getFlippedX, applied to the anchor box: srcX plus anchorX, or its negated
     * far edge.
     */
    public final int getDrawX(int mode) {
        return (mode & 2) == 0 ? (srcX + anchorX) : (-(srcX + anchorX + pixelWidth));
    }

    public final int getDrawY(int mode) {
        return (mode & 1) == 0 ? (srcY + anchorY) : (-(srcY + anchorY + pixelHeight));
    }

    public final int getDrawWidth(int mode) {
        return pixelWidth;
    }

    public final int getDrawHeight(int mode) {
        return pixelHeight;
    }

    /**
     * Writes the anchor box even when it is empty, and returns whether it has positive size. With
     * bit 4 set the axes swap: x comes from the Y terms flipped by bit 1, y from the X terms
     * flipped by bit 2, and width and height trade places. Example: srcX and srcY 0, anchor (2,
     * 3), size 10 by 5: mode 4 gives x 3, y 2, size 5 by 10, and mode 6 gives y -12.
     */
    public boolean toRect(Rect rect, int originX, int originY, int mode) {
        if (mode == 0) {
            rect.x = srcX + anchorX;
            rect.y = srcY + anchorY;
            rect.width = pixelWidth;
            rect.height = pixelHeight;
        }
        else if ((mode & 4) == 0) {
            rect.x = (mode & 2) == 0 ? (srcX + anchorX) : (-(srcX + anchorX + pixelWidth));
            rect.y = (mode & 1) == 0 ? (srcY + anchorY) : (-(srcY + anchorY + pixelHeight));
            rect.width = pixelWidth;
            rect.height = pixelHeight;
        }
        else {
            rect.x = (mode & 1) == 0 ? (srcY + anchorY) : (-(srcY + anchorY + pixelHeight));
            rect.y = (mode & 2) == 0 ? (srcX + anchorX) : (-(srcX + anchorX + pixelWidth));
            rect.width = pixelHeight;
            rect.height = pixelWidth;
        }
        rect.rotation = -1;
        rect.transform = ((mirrored == 0) ? 3 : 4);
        // The origin is added after flipping, so every flip is about the origin.
        rect.x += originX;
        rect.y += originY;
        if (pixelWidth > 0 && pixelHeight > 0) {
            return true;
        }
        return false;
    }

    /**
     * Fills rects[0] only when the box is nonempty and the array has room; returns 0 or 1.
     */
    public int handleInputSprites(int mode, Rect[] rects, int unused) {
        int count = (pixelWidth > 0 && pixelHeight > 0) ? 1 : 0;
        if (count == 1 && rects.length >= 1) {
            this.toRect(rects[0], 0, 0, mode);
        }
        return count;
    }

    /**
     * Writes x, y, width, height and -1 only when the box is nonempty and coords holds at least
     * five entries.
     */
    public int handleInput(int mode, int[] coords, int unused) {
        int count = (pixelWidth > 0 && pixelHeight > 0) ? 1 : 0;
        if (count == 1 && coords.length >= 5) {
            coords[0] = this.getDrawX(mode);
            coords[1] = this.getDrawY(mode);
            coords[2] = this.getDrawWidth(mode);
            coords[3] = this.getDrawHeight(mode);
            coords[4] = -1;
        }
        return count;
    }

    public int getState() {
        return 0;
    }

    /**
     * Mode 3 reverses the whole array, which for a row-major grid equals mirroring each row and
     * flipping each column, provided the array length is exactly width times rows.
     */
    static void transformInts(final int[] array, final int width, final int rows, final int mode) {
        if (mode == 3) {
            reverseInts(array, width, rows);
        }
        else {
            if ((mode & 0x2) != 0x0) {
                mirrorRowsInts(array, width, rows);
            }
            if ((mode & 0x1) != 0x0) {
                flipColumnsInts(array, width, rows);
            }
        }
    }

    static void reverseInts(final int[] array, final int width, final int rows) {
        int end = array.length - 1;
        for (int start = 0; start < end; ++start, --end) {
            final int tmp = array[start];
            array[start] = array[end];
            array[end] = tmp;
        }
    }

    /**
     * Swaps width / 2 pairs per row, so the middle pixel of an odd width stays put; width 5 swaps
     * 0 with 4 and 1 with 3.
     */
    static void mirrorRowsInts(final int[] array, final int width, final int rows) {
        int row_start = 0;
        for (int y = 0; y < rows; ++y) {
            int lo = row_start;
            int hi = row_start + width - 1;
            int j = width >>> 1;
            while (j-- > 0) {
                final int tmp = array[lo];
                array[lo] = array[hi];
                array[hi] = tmp;
                ++lo;
                --hi;
            }
            row_start += width;
        }
    }

    /**
     * Walks each column from the first and last rows toward the middle, stepping by width; rows /
     * 2 swaps leave the middle row of an odd count unchanged.
     */
    static void flipColumnsInts(final int[] array, final int width, final int rows) {
        for (int x = 0; x < width; ++x) {
            int lo = x;
            int hi = lo + width * (rows - 1);
            int j = rows >>> 1;
            while (j-- > 0) {
                final int tmp = array[lo];
                array[lo] = array[hi];
                array[hi] = tmp;
                lo += width;
                hi -= width;
            }
        }
    }

    /**
     * Byte counterpart of transformInts, with the same mode rules.
     */
    static void transformBytes(final byte[] array, final int width, final int rows, final int mode) {
        if (mode == 3) {
            reverseBytes(array, width, rows);
        }
        else {
            if ((mode & 0x2) != 0x0) {
                mirrorRowsBytes(array, width, rows);
            }
            if ((mode & 0x1) != 0x0) {
                flipColumnsBytes(array, width, rows);
            }
        }
    }

    static void reverseBytes(final byte[] array, final int width, final int rows) {
        int end = array.length - 1;
        for (int start = 0; start < end; ++start, --end) {
            final byte tmp = array[start];
            array[start] = array[end];
            array[end] = tmp;
        }
    }

    static void mirrorRowsBytes(final byte[] array, final int width, final int rows) {
        int row_start = 0;
        for (int y = 0; y < rows; ++y) {
            int lo = row_start;
            int hi = row_start + width - 1;
            int j = width >>> 1;
            while (j-- > 0) {
                final byte tmp = array[lo];
                array[lo] = array[hi];
                array[hi] = tmp;
                ++lo;
                --hi;
            }
            row_start += width;
        }
    }

    static void flipColumnsBytes(final byte[] array, final int width, final int rows) {
        for (int x = 0; x < width; ++x) {
            int lo = x;
            int hi = lo + width * (rows - 1);
            int j = rows >>> 1;
            while (j-- > 0) {
                final byte tmp = array[lo];
                array[lo] = array[hi];
                array[hi] = tmp;
                lo += width;
                hi -= width;
            }
        }
    }

    /**
     * Positions the region as getFlippedX and getFlippedY do, and passes transform to drawRegion
     * as a Sprite transform; empty regions draw nothing.
     */
    public void drawAt(final Graphics g, final int posX, final int posY, final int transform) {
        final int x = posX + (((transform & 0x2) == 0x0) ? this.srcX : (-(this.srcX + this.srcWidth)));
        final int y = posY + (((transform & 0x1) == 0x0) ? this.srcY : (-(this.srcY + this.srcHeight)));
        if (this.srcWidth > 0 && this.srcHeight > 0) {
            g.drawRegion(this.image, this.imageX, this.imageY, this.srcWidth, this.srcHeight, transform, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Loads the Image once and gives every frame the same reference.
     */
    static void loadImages(final SpriteFrame[] sprites, final int imgId, final byte[] pool, final DataInputStream dis) {
        final Image image = Display2.loadImage(imgId, pool);
        for (int i = 0; i < sprites.length; ++i) {
            sprites[i].image = image;
        }
    }

    /**
     * Reads ten shorts in order: srcX, srcY, imageX, imageY, srcWidth, srcHeight, anchorX,
     * anchorY, a packed word, and pixelHeight.
     */
    void readFrom(final short[] data) {
        int b = 0;
        this.srcX = data[b++];
        this.srcY = data[b++];
        this.imageX = data[b++];
        this.imageY = data[b++];
        this.srcWidth = data[b++];
        this.srcHeight = data[b++];
        this.anchorX = data[b++];
        this.anchorY = data[b++];
        // The packed word's low 15 bits give pixelWidth and its top bit gives mirrored. The short
        // is sign-extended before the shift, so a set top bit yields -1 rather than 1: 0x8010
        // gives width 16 with mirrored -1, and 0x0010 gives width 16 with mirrored 0. toRect only
        // tests mirrored against 0.
        this.pixelWidth = (short) (data[b] & Short.MAX_VALUE);
        this.pixelHeight = data[b + 1];
        this.mirrored = (byte) (data[b] >>> 15);
    }

    /**
     * Flushes the Display2 cache before wrapping this frame in an AlphaImage.
     */
    public SpriteFrame copy() {
        Display2.flushCache();
        return new AlphaImage(this);
    }

    public boolean isAnimated() {
        return false;
    }

    public void update(int deltaTicks) {
    }

    /**
     * Replaces each frame in place with its copy, deciding from frames[0] alone; an empty array,
     * or an animated first frame, leaves the array as it is.
     */
    public static void copyAll(SpriteFrame[] frames) {
        if (frames.length > 0 && !frames[0].isAnimated()) {
            for (int i = 0; i < frames.length; ++i) {
                frames[i] = frames[i].copy();
            }
        }
    }

    SpriteFrame() {
    }
}
