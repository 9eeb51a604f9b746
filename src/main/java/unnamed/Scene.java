/*
 * Each layer loads its image and animation set through AudioPlayer and keeps one index across
 * parallel arrays: sprites and cellSprites hold the same sprite object, cellStates mirrors its
 * animation and ticked marks whether it advances. setPhase must run before any add or set call,
 * because it allocates every array and resets the layer count. tick advances the ticked layers by
 * the current screen's delta. paint draws the first visibleCount layers, each inside its own clip,
 * with the scene offset added.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A list of layers, each an animated sprite at a position, whose animation index is its state.
 * Layers added with addAnimation are ticked: when their animation ends their state moves to the next one.
 */
public class Scene {
    protected Widget[] sprites;
    protected AnimatedSprite[] cellSprites;
    protected int[] cellStates;
    protected int[][] positions; // extra offset per layer, left at 0: setPosition moves the sprite itself
    protected int cellCount;
    protected int spriteCount;
    private boolean[] ticked;
    private int[][] clips;
    private int visibleCount;
    private int offsetX;
    private int offsetY;
    private boolean visible = true;
    private boolean halted;
    private int type;

    // room for n layers
    public void setPhase(int n) {
        // Every call replaces all arrays, so layers added before are dropped. visibleCount goes
        // back to n, so every layer draws until setVisibleCount lowers it.
        sprites = new Widget[n];
        cellSprites = new AnimatedSprite[n];
        cellStates = new int[n];
        positions = new int[n][2];
        ticked = new boolean[n];
        clips = new int[n][];
        cellCount = n;
        spriteCount = 0;
        visibleCount = n;
    }

    /**
     * Layers fill in order from spriteCount, so the total added must stay within the n given to
     * setPhase or the arrays overflow.
     */
    public void addSprite(int animId, int imageId, int state, int x, int y) {
        setSprite(spriteCount++, animId, imageId, state, x, y);
    }

    public void addAnimation(int animId, int imageId, int state, int x, int y) {
        setAnimation(spriteCount++, animId, imageId, state, x, y);
    }

    /**
     * The set is taken from AudioPlayer.resources at getLastSet(), read straight after
     * loadResource. The layer starts unticked and is only ticked if setAnimation marks it
     * afterwards.
     */
    public void setSprite(int layer, int animId, int imageId, int state, int x, int y) {
        AudioPlayer.loadResource(animId, imageId);
        AnimatedSprite sprite = new AnimatedSprite();
        sprite.setData(AudioPlayer.resources[AudioPlayer.getLastSet()]);
        sprites[layer] = sprite;
        cellSprites[layer] = sprite;
        ticked[layer] = false;
        // setState and setPosition work on cellSprites[layer], so they must follow the assignments
        // above.
        setState(layer, state);
        setPosition(layer, x, y);
    }

    public void setAnimation(int layer, int animId, int imageId, int state, int x, int y) {
        setSprite(layer, animId, imageId, state, x, y);
        ticked[layer] = true;
    }

    /**
     * Keeps cellStates and the sprite's animation in step, so getState always returns the
     * animation being played.
     */
    public void setState(int layer, int state) {
        cellStates[layer] = state;
        cellSprites[layer].setAnimation(state);
    }

    public int getState(int layer) {
        return cellStates[layer];
    }

    public void setPosition(int layer, int x, int y) {
        cellSprites[layer].setX(x);
        cellSprites[layer].setY(y);
    }

    public int getX(int layer) {
        return cellSprites[layer].getX();
    }

    public int getY(int layer) {
        return cellSprites[layer].getY();
    }

    public void setOffset(int x, int y) {
        offsetX = x;
        offsetY = y;
    }

    // rect i of the layer's current frame, on the screen
    public int[] getRect(int layer, int i) {
        // collideAt fills a rect relative to the frame, and the layer's position and the scene
        // offset are then added to x and y. For example, rect 3,4 on a layer at 100,50 with offset
        // 0,10 gives 103,64; width and height are unchanged.
        int[] rect = new int[5];
        cellSprites[layer].collideAt(rect, i);
        rect[0] += getX(layer) + offsetX;
        rect[1] += getY(layer) + offsetY;
        return rect;
    }

    /**
     * point is {x, y} on the screen, tested against the same moved rect that getRect returns.
     */
    public boolean hitTest(int layer, int i, int[] point) {
        int[] rect = getRect(layer, i);
        Rect area = new Rect();
        area.set(rect[0], rect[1], rect[2], rect[3]);
        return area.contains(point[0], point[1]);
    }

    /**
     * rect is {x, y, w, h}; a layer whose clip is null draws without one.
     */
    public void setLayerRect(int layer, int[] rect) {
        clips[layer] = rect;
    }

    public void setVisibleCount(int n) {
        visibleCount = n;
    }

    public int getEffectCount() {
        return spriteCount;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setEnabled(boolean enabled) {
        halted = !enabled;
    }

    public boolean isHalted() {
        return halted;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void tick() {
        for (int i = 0; i < spriteCount; i++) {
            if (ticked[i]) {
                cellSprites[i].advanceFrame(GameCore.currentScreen.screen.delta);
                // A loop count of 0 is taken as the end of the animation, and the layer moves on
                // to the next animation index.
                if (cellSprites[i].getLoopCount() == 0) {
                    setState(i, cellStates[i] + 1);
                }
            }
        }
    }

    public void paint(Graphics g) {
        if (!visible) {
            return;
        }
        // Layers at or past visibleCount are kept and still ticked, but they are not drawn.
        for (int i = 0; i < spriteCount && i < visibleCount; i++) {
            if (sprites[i] != null) {
                if (clips[i] != null) {
                    g.setClip(clips[i][0], clips[i][1], clips[i][2], clips[i][3]);
                }
                sprites[i].drawAt(g, positions[i][0] + offsetX, positions[i][1] + offsetY, 0);
                // The clip goes back to the full 240x320 screen after every layer, so one layer's
                // clip never carries over to the next layer or to later painters.
                g.setClip(0, 0, 240, 320);
            }
        }
    }

    public void dispose() {
        // Only the count is cleared: the arrays keep their objects until setPhase replaces them,
        // but tick and paint reach no layer.
        spriteCount = 0;
    }
}
