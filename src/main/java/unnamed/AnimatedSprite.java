package unnamed;

import javax.microedition.lcdui.Graphics;

public class AnimatedSprite extends Widget {
    private SpriteSheet animData;
    private SpriteFrame2 frameCache;
    private short animId = -1;
    private char frameCount;
    private char dataOffset;
    private char subTime;
    private short frameIndex;
    private short lastFrame;
    private short curX;
    private short curY;
    private byte loopCount;
    private byte frameFlag;
    public byte mirrorFlags;
    public byte lastDrawnFrame = -1;
    public short posX;
    public short posY;
    public short prevX;
    public short prevY;

    public int handleInput(int type, int pointer[], int items) {
        int userIndex = 0;
        if (frameCount > 0) {
            userIndex = animData.handleFrameInput(getCurrentFrame(), type, pointer, items);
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

    public int collideAt(int[] rects, int items) {
        return handleInput(mirrorFlags, rects, items);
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
        loopCount = (byte)(i << 16 >> 26);
        setFrame(0);
        curX = 0;
        curY = 0;
    }

    public int getAnimationId() {
        return animId;
    }

    public void setFrame(int newFrameNum) {
        // frame word: bits 22-31 image, bits 12-21 x offset, bits 2-11 y offset, bits 0-1 interpolation
        int i1 = animData.frameWords[dataOffset + newFrameNum];
        int i2 = (i1 << 10) >> 22;
        int i3 = (i1 << 20) >> 22;
        subTime = 0;
        curX = (short)i2;
        curY = (short)i3;
        frameIndex = (short)newFrameNum;
        lastFrame = frameIndex;
        frameFlag = (byte)((animData.frameFlagsArr[dataOffset + lastFrame] >> 6) & 3);
    }

    public int getLoopCount() {
        return loopCount >= 0 ? loopCount : -1;
    }

    public boolean advanceFrame(int dt) {
        if (loopCount == 0) {
            prevX = posX;
            prevY = posY;
            return false;
        }
        if (frameCount == 0) {
            return false;
        }
        int i1 = dt + subTime;
        short newFrameIndex = frameIndex;
        int duration;
        for (duration = animData.durations[animData.frameFlagsArr[dataOffset + frameIndex] & 0x3f]; i1 >= duration; duration = animData.durations[animData.frameFlagsArr[dataOffset + frameIndex] & 0x3f]) {
            i1 -= duration;
            if (++frameIndex == frameCount) {
                if (loopCount > 0) {
                    if (--loopCount == 0) {
                        --frameIndex;
                        i1 = duration;
                        break;
                    }
                }
                frameIndex = 0;
                int i3 = animData.frameWords[dataOffset + (frameCount - 1)];
                curX -= ((i3 << 10) >> 22);
                curY -= ((i3 << 20) >> 22);
            }
            int i5 = (animData.frameFlagsArr[dataOffset + frameIndex] >> 6) & 3;
            if (frameFlag > i5) {
                continue;
            }
            frameFlag = (byte)i5;
            newFrameIndex = frameIndex;
            if (i5 == 3) {
                break;
            }
        }

        int i2 = animData.frameWords[dataOffset + frameIndex];
        int i3 = (i2 << 10) >> 22;
        int i4 = (i2 << 20) >> 22;
        // interpolate the offset towards the next frame
        if ((i2 & 3) > 0 && loopCount != 0 && (frameIndex + 1 != frameCount || loopCount != 1)) {
            int i5, i6, nextFrame;
            if (frameIndex + 1 == frameCount) {
                i6 = i3;
                i5 = i4;
                nextFrame = 0;
            } else {
                i6 = 0;
                i5 = 0;
                nextFrame = frameIndex + 1;
            }
            int i7 = animData.frameWords[dataOffset + nextFrame];
            i6 += ((i7 << 10) >> 22);
            i5 += ((i7 << 20) >> 22);
            int i9 = (i1 << 12) / duration;
            i3 += (((i6 - i3) * i9) >> 12);
            i4 += (((i5 - i4) * i9) >> 12);
        }
        int i5 = i3 - curX;
        int i6 = i4 - curY;
        subTime = (char)i1;
        curX = (short)i3;
        curY = (short)i4;
        lastFrame = (short)newFrameIndex;
        prevX = posX;
        prevY = posY;
        if (mirrorFlags == 0) {
            posX += i5;
            posY += i6;
        } else if ((mirrorFlags & 4) == 0) {
            posX += (mirrorFlags & 2) != 0? -i5: i5;
            posY += (mirrorFlags & 1) != 0? -i6: i6;
        } else {
            posX += (mirrorFlags & 1) != 0? -i6: i6;
            posY += (mirrorFlags & 2) != 0? -i5: i5;
        }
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
            frameFlag = 0;
        }
    }

    public void drawAt(Graphics g, int xOffset, int yOffset, int extraFlags) {
        posX += xOffset;
        posY += yOffset;
        mirrorFlags ^= extraFlags;
        paint(g);
        posX -= xOffset;
        posY -= yOffset;
        mirrorFlags ^= extraFlags;
    }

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
