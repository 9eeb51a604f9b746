/*
 * Draws and measures text with a bitmap glyph set of SpriteFrames, or with the medium system font
 * when no glyphs are set. The first glyph frames double as font metrics: frame 0 holds the height,
 * 1 the baseline, 2 the advance for unknown characters, 3 an unpack marker and 6 the tracking
 * value. Glyphs are found by binary search on their character code. String input is copied into a
 * static char buffer shared by every instance before it is measured or drawn.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextFont {
    /**
     * Only ever grows; its contents hold until the next copy by any instance.
     */
    private static char[] buffer;
    private Font font;
    private SpriteFrame[] glyphs;
    private int spacing;
    private boolean colorOverride;
    private int overrideColor;
    private IntKeyTable glyphMap;

    public TextFont() {
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        this.spacing = 1;
    }

    public boolean hasGlyphs() {
        if (this.glyphs != null) {
            return true;
        }
        return false;
    }

    public SpriteFrame[] getGlyphs() {
        return this.glyphs;
    }

    public void setGlyphs(SpriteFrame[] glyphs) {
        this.glyphs = glyphs;
        if (this.glyphs == null) {
            return;
        }
        // Unpack once: accumulate the stored deltas into each glyph's character code
        if (glyphs[3].pixelHeight == 255) {
            // Clearing the 255 marker stops a second call with the same array from unpacking
            // again. Each frame's srcX and srcY form a 16-bit delta, its anchor values move into
            // srcX and srcY, and anchorX becomes the running total, which findGlyph reads as the
            // character code.
            glyphs[3].pixelHeight = 0;
            short cumulative = 0;
            for (int idx = 0; idx < glyphs.length; idx++) {
                SpriteFrame f = glyphs[idx];
                cumulative += (f.srcX << 8) + (f.srcY & 255);
                f.srcX = f.anchorX;
                f.srcY = f.anchorY;
                f.anchorX = cumulative;
            }
        }
    }

    /**
     * Checks glyphMap first when present, then binary-searches glyphs, which must be sorted by
     * ascending character code in anchorX; returns null when the character is absent.
     */
    public SpriteFrame findGlyph(char ch) {
        SpriteFrame result = null;
        if (this.glyphs != null) {
            if (this.glyphMap != null) {
                result = (SpriteFrame) this.glyphMap.findValue(ch);
            }
            if (result == null) {
                int lo = 0;
                int hi = glyphs.length - 1;
                while (lo <= hi) {
                    int mid = (lo + hi) >> 1;
                    char glyphChar = (char) glyphs[mid].anchorX;
                    if (glyphChar < ch) {
                        lo = mid + 1;
                    } else if (glyphChar <= ch) {
                        result = glyphs[mid];
                        break;
                    } else {
                        hi = mid - 1;
                    }
                }
            }
        }
        return result;
    }

    public int getBaselinePosition() {
        int baseline = 0;
        if (this.glyphs != null) {
            baseline = this.glyphs[1].pixelHeight;
        } else if (this.font != null) {
            baseline = this.font.getBaselinePosition();
        }
        return baseline;
    }

    public boolean hasTracking() {
        if (getTracking() != 0) {
            return true;
        }
        return false;
    }

    private int getTracking() {
        int tracking = 0;
        if (this.glyphs != null) {
            tracking = this.glyphs[6].pixelHeight;
        }
        return tracking;
    }

    public int getHeight() {
        int h = 0;
        if (this.glyphs != null) {
            h = this.glyphs[0].pixelHeight;
        } else if (this.font != null) {
            h = this.font.getHeight();
        }
        return h;
    }

    public int measureChar(char ch) {
        ensureBuffer(1);
        buffer[0] = ch;
        return measureChars(buffer, 0, 1);
    }

    public int measureString(String text) {
        return measureRange(text, 0, text.length());
    }

    public int measureRange(String text, int start, int len) {
        copyToBuffer(text, start, len);
        return measureChars(buffer, 0, len);
    }

    public int measureChars(char[] chars, int offset, int count) {
        int width = 0;
        if (this.glyphs != null) {
            int end = offset + count;
            for (int idx = offset; idx < end; idx++) {
                SpriteFrame f = findGlyph(chars[idx]);
                if (f != null) {
                    width += f.pixelWidth;
                } else {
                    width += this.glyphs[2].pixelHeight;
                }
            }
        } else if (count != 0 && this.font != null) {
            width = this.font.charsWidth(chars, offset, count);
        }
        return width;
    }

    /**
     * After unpacking, srcX holds the glyph's left bearing; an index past the array or a missing
     * glyph gives 0.
     */
    private int getLeftBearing(char[] chars, int idx) {
        int bearing = 0;
        if (this.glyphs != null && idx < chars.length) {
            SpriteFrame f = findGlyph(chars[idx]);
            if (f != null) {
                bearing = f.srcX;
            }
        }
        return bearing;
    }

    /**
     * Returns the right edge of the last found glyph's ink rather than its advance: a first glyph
     * advancing 8 and a second with srcX 1 and srcWidth 6 give 8+1+6 = 15. A negative first
     * bearing widens the result by its size.
     */
    private int measureWithTracking(char[] chars, int offset, int count, int bearing) {
        if (this.glyphs != null) {
            int end = offset + count;
            int left = 0;
            int width = 0;
            for (int idx = offset; idx < end; idx++) {
                SpriteFrame f = findGlyph(chars[idx]);
                if (f != null) {
                    left = width + (f.srcX + f.srcWidth);
                    width += f.pixelWidth;
                } else {
                    width += this.glyphs[2].pixelHeight;
                }
            }
            if (bearing < 0) {
                left -= bearing;
            }
            return left;
        }
        return measureChars(chars, offset, count);
    }

    public void drawString(Graphics g, String text, int x, int y, int anchor) {
        int len = text.length();
        copyToBuffer(text, 0, len);
        drawChars(g, buffer, 0, len, x, y, anchor);
    }

    public void drawStringAligned(Graphics g, String text, int start, int len, int x, int y, int anchor) {
        copyToBuffer(text, start, len);
        drawChars(g, buffer, 0, len, x, y, anchor);
    }

    public void drawChars(Graphics g, char[] chars, int offset, int count, int x, int y, int anchor) {
        // Vertical anchors are resolved by moving y to the top edge, because the drawing below
        // always works from the top-left.
        if ((anchor & Graphics.BASELINE) != 0) {
            y -= getBaselinePosition();
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= getHeight();
        }
        if ((anchor & (Graphics.RIGHT | Graphics.HCENTER)) != 0) {
            int firstLeft = getLeftBearing(chars, offset);
            int totalWidth = hasTracking() ? measureChars(chars, offset, count) : measureWithTracking(chars, offset, count, firstLeft);
            // HCENTER is 1 and RIGHT is 8, so the shift halves the width for centring and keeps it
            // whole for right alignment: a 40-pixel string moves by 20 or 40.
            x -= totalWidth >> (anchor & 1);
        }
        if (this.glyphs != null) {
            int end = offset + count;
            int cx = x;
            int cy = y;
            for (int idx = offset; idx < end; idx++) {
                SpriteFrame f = findGlyph(chars[idx]);
                if (f != null) {
                    f.drawAt(g, cx, cy, 0);
                    cx += f.pixelWidth;
                } else {
                    cx += this.glyphs[2].pixelHeight;
                }
            }
        } else if (count != 0 && this.font != null) {
            if (g.getFont() != this.font) {
                g.setFont(this.font);
            }
            int savedColor = 0;
            if (this.colorOverride) {
                // Masking with 0xFFFFFF keeps only the RGB bits so the comparison with
                // overrideColor holds; the original color is restored after drawing.
                savedColor = g.getColor() & 16777215;
                if (savedColor != this.overrideColor) {
                    g.setColor(this.overrideColor);
                }
            }
            g.drawChars(chars, offset, count, x, y, Graphics.TOP | Graphics.LEFT);
            if (this.colorOverride && savedColor != this.overrideColor) {
                g.setColor(savedColor);
            }
        }
    }

    private void ensureBuffer(int len) {
        if (buffer == null || buffer.length < len) {
            buffer = new char[len];
        }
    }

    private void copyToBuffer(String str, int start, int len) {
        ensureBuffer(len);
        str.getChars(start, start + len, buffer, 0);
    }
}
