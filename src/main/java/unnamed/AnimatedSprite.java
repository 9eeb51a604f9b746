/*
 * Plays a frame animation from a SpriteSheet and moves the sprite by the offsets its frames carry.
 * setAnimation unpacks the frame count, loop count and start index into the sheet's per-frame
 * tables. advanceFrame spends elapsed time to step and interpolate frames, and adds the change in
 * offset to posX and posY. paint draws the frame that advanceFrame chose. setData must come before
 * setAnimation, which reads animData.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class AnimatedSprite extends Widget {
    private SpriteSheet animData;
    /**
     * Cached result of getFrameData for animId; setAnimation clears it.
     */
    private SpriteFrame2 frameCache;
    private short animId = -1;
    /**
     * Frame count and start index into the sheet's per-frame tables, both unpacked in
     * setAnimation.
     */
    private char frameCount;
    private char dataOffset;
    /**
     * Time already spent in the current frame, in the units of dt.
     */
    private char subTime;
    /**
     * frameIndex is the frame the clock is on. lastFrame is the frame that gets painted, and it
     * can lag behind when the frames passed have lower priority.
     */
    private short frameIndex;
    private short lastFrame;
    /**
     * Offset of the current frame within the cycle, including interpolation; changes in it are
     * what move posX and posY.
     */
    private short curX;
    private short curY;
    /**
     * Remaining loops: a negative value repeats forever and 0 means finished.
     */
    private byte loopCount;
    /**
     * Highest priority among the frames reached since the last paint.
     */
    private byte frameFlag;
    public byte mirrorFlags;
    public byte lastDrawnFrame = -1;
    public short posX;
    public short posY;
    /**
     * Position before the last advanceFrame call, read by getDeltaY.
     */
    public short prevX;
    public short prevY;

    /**
     * Returns 0 when the animation has no frames; otherwise the sheet handles the input for the
     * image of the painted frame.
     */
    public int handleInput(int mode, int rect[], int index) {
        int userIndex = 0;
        if (frameCount > 0) {
            userIndex = animData.handleFrameInput(getCurrentFrame(), mode, rect, index);
        }
        return userIndex;
    }

    public int handleInputSprites(int type, Rect sprites[], int count) {
        var userIndex = 0;
        if (frameCount > 0) {
            userIndex = animData.handleFrameInputSprites(getCurrentFrame(), type, sprites, count);
        }
        return userIndex;
    }

    /**
     * Uses the sprite's mirror flags as the mode.
     */
    public int collideAt(int[] rect, int index) {
        return handleInput(mirrorFlags, rect, index);
    }

    public int collideAtSprites(Rect spriteGroup[], int count) {
        return handleInputSprites(mirrorFlags, spriteGroup, count);
    }

    public void setAnimation(int index) {
        animId = (short)index;
        frameCache = null;
        // bits 0-9 frame count, bits 10-15 loop count, bits 16-31 data offset
        int i = animData.animStarts[index];
        frameCount = (char)(i & 0x3ff);
        dataOffset = (char)(i >>> 16);
        // Shifting left by 16 and then arithmetically right by 26 sign-extends bits 10 to 15. So
        // 0x00050C03 gives frameCount 3, dataOffset 5 and loopCount 3, while all six bits set
        // gives -1, which repeats forever.
        loopCount = (byte)(i << 16 >> 26);
        setFrame(0);
        // These offsets are zeroed after setFrame stored the first frame's offset, so the first
        // advanceFrame moves the sprite by that offset.
        curX = 0;
        curY = 0;
    }

    public int getAnimationId() {
        return animId;
    }

    public void setFrame(int newFrameNum) {
        // frame word: bits 22-31 image, bits 12-21 x offset, bits 2-11 y offset, bits 0-1 interpolation
        int word = animData.frameWords[dataOffset + newFrameNum];
        // Both shifts sign-extend 10-bit fields, giving offsets from -512 to 511.
        int x = (word << 10) >> 22;
        int y = (word << 20) >> 22;
        subTime = 0;
        curX = (short)x;
        curY = (short)y;
        frameIndex = (short)newFrameNum;
        lastFrame = frameIndex;
        // Priority comes from bits 6 and 7 of the frame's flag byte; its low six bits pick the
        // frame's duration.
        frameFlag = (byte)((animData.frameFlagsArr[dataOffset + lastFrame] >> 6) & 3);
    }

    public int getLoopCount() {
        // Any negative count reads as -1.
        return loopCount >= 0 ? loopCount : -1;
    }

    public boolean advanceFrame(int dt) {
        // A finished animation still updates prev, so getDeltaY reads 0.
        if (loopCount == 0) {
            prevX = posX;
            prevY = posY;
            return false;
        }
        if (frameCount == 0) {
            return false;
        }
        int time = dt + subTime;
        short newFrameIndex = frameIndex;
        int duration;
        // Consumes whole frame durations from the carried time; each frame's duration is looked up
        // in durations by the low six flag bits.
        for (duration = animData.durations[animData.frameFlagsArr[dataOffset + frameIndex] & 0x3f]; time >= duration; duration = animData.durations[animData.frameFlagsArr[dataOffset + frameIndex] & 0x3f]) {
            time -= duration;
            if (++frameIndex == frameCount) {
                // Finite loops count down at each wrap. On the last one the clock holds on the
                // final frame with its whole duration spent.
                if (loopCount > 0) {
                    if (--loopCount == 0) {
                        --frameIndex;
                        time = duration;
                        break;
                    }
                }
                frameIndex = 0;
                // After a wrap, the last frame's offset is taken out of curX and curY. The next
                // cycle's offsets then continue from where the sprite stands instead of jumping
                // back.
                int lastWord = animData.frameWords[dataOffset + (frameCount - 1)];
                curX -= ((lastWord << 10) >> 22);
                curY -= ((lastWord << 20) >> 22);
            }
            int priority = (animData.frameFlagsArr[dataOffset + frameIndex] >> 6) & 3;
            // A frame of lower priority than one already reached since the last paint is passed
            // over for display. Equal or higher priority replaces the displayed frame. Priority 3
            // ends the loop, so that frame is shown even if time is left over for later calls.
            if (frameFlag > priority) {
                continue;
            }
            frameFlag = (byte)priority;
            newFrameIndex = frameIndex;
            if (priority == 3) {
                break;
            }
        }

        int word = animData.frameWords[dataOffset + frameIndex];
        int x = (word << 10) >> 22;
        int y = (word << 20) >> 22;
        // interpolate the offset towards the next frame
        if ((word & 3) > 0 && loopCount != 0 && (frameIndex + 1 != frameCount || loopCount != 1)) {
            int nextX, nextY, nextFrame;
            // On the last frame the target is this offset plus the first frame's offset, matching
            // the rebase done at a wrap.
            if (frameIndex + 1 == frameCount) {
                nextX = x;
                nextY = y;
                nextFrame = 0;
            } else {
                nextX = 0;
                nextY = 0;
                nextFrame = frameIndex + 1;
            }
            int nextWord = animData.frameWords[dataOffset + nextFrame];
            nextX += ((nextWord << 10) >> 22);
            nextY += ((nextWord << 20) >> 22);
            // fraction is time over duration in steps of 1/4096. Time 25 of 100 gives 1024, so
            // moving from x 0 toward 8 adds (8 * 1024) >> 12 = 2.
            int fraction = (time << 12) / duration;
            x += (((nextX - x) * fraction) >> 12);
            y += (((nextY - y) * fraction) >> 12);
        }
        int dx = x - curX;
        int dy = y - curY;
        subTime = (char)time;
        curX = (short)x;
        curY = (short)y;
        lastFrame = (short)newFrameIndex;
        prevX = posX;
        prevY = posY;
        // Bit 1 negates x and bit 0 negates y. With bit 2 set the axes swap, so x takes dy and y
        // takes dx.
        if (mirrorFlags == 0) {
            posX += dx;
            posY += dy;
        } else if ((mirrorFlags & 4) == 0) {
            posX += (mirrorFlags & 2) != 0? -dx: dx;
            posY += (mirrorFlags & 1) != 0? -dy: dy;
        } else {
            posX += (mirrorFlags & 1) != 0? -dy: dy;
            posY += (mirrorFlags & 2) != 0? -dx: dx;
        }
        // Returns false from the call that ends the last loop.
        if (loopCount != 0) {
            return true;
        } else {
            return false;
        }
    }

    public void paint(Graphics g) {
        if (animData != null && frameCount != 0) {
            var i = animData.frameWords[dataOffset + lastFrame] >>> 22;
            animData.drawFrame(g, i, posX, posY, mirrorFlags);
            // Resets priority so that frames reached after this paint compete afresh.
            frameFlag = 0;
        }
    }

    /**
     * The offset and flags apply only to this draw; the second XOR and the matching subtraction
     * restore the fields exactly.
     */
    public void drawAt(Graphics g, int xOffset, int yOffset, int extraFlags) {
        posX += xOffset;
        posY += yOffset;
        mirrorFlags ^= extraFlags;
        paint(g);
        posX -= xOffset;
        posY -= yOffset;
        mirrorFlags ^= extraFlags;
    }

    /**
     * Fetched on first use and reused until setAnimation clears it.
     */
    public SpriteFrame2 getFrameData() {
        if (frameCache == null) {
            frameCache = animData.getSpriteFrame(animId);
        }
        return frameCache;
    }

    public int getItemWidth(int index) {
        return getFrameData().getItemWidth(index);
    }

    public int getItemHeight(int index) {
        return getFrameData().getItemHeight(index);
    }

    public int getDeltaY() {
        return posY - prevY;
    }

    public int getCurrentFrame() {
        // Image index of the painted frame, taken from the top ten bits.
        return animData.frameWords[dataOffset + lastFrame] >>> 22;
    }

    public int getX() {
        return posX;
    }

    public void setX(int i) {
        posX = (short)i;
    }

    public int getY() {
        return posY;
    }

    public void setY(int i) {
        posY = (short)i;
    }

    public void setData(SpriteSheet spriteData) {
        animData = spriteData;
    }

    public int getState() {
        return 2;
    }
}
