package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One animation set over one image bank: frames made of the bank's modules plus rects,
 * and the animation tables that AnimatedSprite reads.
 */
public class SpriteSheet {
    // bits 0-9 frame count, bits 10-15 loop count, bits 16-31 data offset
    public int[] animStarts;
    // bits 22-31 frame, bits 12-21 x offset, bits 2-11 y offset
    public int[] frameWords;
    // bits 0-5 duration index, bits 6-7 priority
    public byte[] frameFlagsArr;
    public int[] durations = new int[64];
    private final SpriteFrame[] bank;
    private final int[][] modules; // per frame: module, x, y
    private final int[][] rects; // per frame: x, y, w, h

    SpriteSheet(SpriteFrame[] bank, int[] data) {
        this.bank = bank;
        int p = 0;
        modules = new int[data[p++]][];
        rects = new int[modules.length][];
        for (int f = 0; f < modules.length; f++) {
            modules[f] = new int[data[p++] * 3];
            System.arraycopy(data, p, modules[f], 0, modules[f].length);
            p += modules[f].length;
            rects[f] = new int[data[p++] * 4];
            System.arraycopy(data, p, rects[f], 0, rects[f].length);
            p += rects[f].length;
        }
        animStarts = new int[data[p++]];
        // one spare entry, so that an animation without frames still points at data
        frameWords = new int[(data.length - p) / 4 + 1];
        frameFlagsArr = new byte[frameWords.length];
        int words = 0;
        int durationCount = 0;
        for (int a = 0; a < animStarts.length; a++) {
            int loop = data[p++];
            int count = data[p++];
            animStarts[a] = (words << 16) | ((loop & 0x3f) << 10) | count;
            for (int k = 0; k < count; k++, p += 4) {
                frameWords[words] = (data[p] << 22) | ((data[p + 1] & 0x3ff) << 12) | ((data[p + 2] & 0x3ff) << 2);
                int d = 0;
                while (d < durationCount && durations[d] != data[p + 3]) {
                    d++;
                }
                if (d == durationCount) {
                    durations[durationCount++] = data[p + 3];
                }
                frameFlagsArr[words++] = (byte) d;
            }
        }
    }

    public void drawFrame(Graphics g, int frame, int x, int y, int flags) {
        int[] m = modules[frame];
        for (int i = 0; i < m.length; i += 3) {
            bank[m[i]].drawAt(g, x + m[i + 1], y + m[i + 2], flags);
        }
    }

    // copies rect `index` of the frame into out, returns the frame's rect count
    public int handleFrameInput(int frame, int mode, int[] out, int index) {
        if (index * 4 < rects[frame].length) {
            System.arraycopy(rects[frame], index * 4, out, 0, 4);
        }
        return rects[frame].length / 4;
    }

    public int handleFrameInputSprites(int frame, int mode, Rect[] out, int count) {
        int[] r = rects[frame];
        for (int i = 0; i < out.length && i * 4 < r.length; i++) {
            out[i].set(r[i * 4], r[i * 4 + 1], r[i * 4 + 2], r[i * 4 + 3]);
        }
        return r.length / 4;
    }

    // the first frame of an animation, sized to the modules it draws
    public SpriteFrame2 getSpriteFrame(int anim) {
        int frame = frameWords[animStarts[anim] >>> 16] >>> 22;
        int[] m = modules[frame];
        int[] box = new int[4];
        if (m.length > 0) {
            int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = Integer.MIN_VALUE, bottom = Integer.MIN_VALUE;
            for (int i = 0; i < m.length; i += 3) {
                SpriteFrame module = bank[m[i]];
                left = Math.min(left, m[i + 1] + module.srcX);
                top = Math.min(top, m[i + 2] + module.srcY);
                right = Math.max(right, m[i + 1] + module.srcX + module.srcWidth);
                bottom = Math.max(bottom, m[i + 2] + module.srcY + module.srcHeight);
            }
            box = new int[] { left, top, right - left, bottom - top };
        }
        return new SpriteFrame2(this, frame, box);
    }
}
