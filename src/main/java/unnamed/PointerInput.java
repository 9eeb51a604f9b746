/*
 * Turns queued pointer events into a press point, a current point, and tap and release flags, and
 * folds finished drags into clamped scroll offsets. All state is static, so every instance shares
 * it. Each handleInput drains at most ten events from InputEventQueue and keeps only pointer 0:
 * type 1 starts a press, type 2 moves the current point and type 3 ends the press. After a
 * release, callers query the rectangles set by initHotRects until the next handleInput folds the
 * drag into scroll and clears the points.
 */
package unnamed;

public class PointerInput {
    public static ClickableArea[] regions;
    private static int pressX;
    private static int pressY;
    private static int prevPressX;
    private static int prevPressY;
    private static int curX;
    private static int curY;
    private static int maxX;
    private static int maxY;
    private static int minX;
    private static int minY;
    private static int scrollX;
    private static int scrollY;
    public static boolean tapped;
    public static boolean released;
    public static boolean longTap;
    public static boolean pressPending;
    private static Rect[] hotRects;
    private static Rect hotRect;

    public PointerInput() {
        this.reset();
    }

    /**
     * Leaves pressPending set so that the next press marks longTap; while all bounds are zero, a
     * release clamps curX plus scrollX to 0 until setBounds is called.
     */
    public void reset() {
        InputEventQueue.setEnabled(true);
        tapped = false;
        released = false;
        longTap = false;
        pressPending = true;
        PointerInput.maxX = 0;
        PointerInput.maxY = 0;
        PointerInput.minX = 0;
        PointerInput.minY = 0;
        PointerInput.scrollX = 0;
        PointerInput.scrollY = 0;
    }

    public void setScrollY(int offset) {
        PointerInput.scrollY = offset;
    }

    public void resetPointerX() {
        PointerInput.scrollX = 0;
        PointerInput.curX = 0;
        PointerInput.pressX = 0;
        PointerInput.prevPressX = 0;
    }

    public void resetPointerY() {
        PointerInput.scrollY = 0;
        PointerInput.curY = 0;
        PointerInput.pressY = 0;
        PointerInput.prevPressY = 0;
    }

    public int getCurX() {
        return PointerInput.curX;
    }

    public int getCurY() {
        return PointerInput.curY;
    }

    public int getPressX() {
        return PointerInput.pressX;
    }

    public int getPressY() {
        return PointerInput.pressY;
    }

    /**
     * Both the press point and the current point must lie inside the outer rectangle and then
     * inside one hot rectangle; the first such index wins, so earlier entries take precedence
     * where rectangles overlap. Returns -1 before initHotRects has run. Example: a press at (10,
     * 10) dragged to (90, 10) matches only a rectangle that holds both points.
     */
    public int findHotRect() {
        boolean inside = false;
        if (PointerInput.hotRects == null) {
            return -1;
        }
        if (PointerInput.hotRect.contains(PointerInput.pressX, PointerInput.pressY) && PointerInput.hotRect.contains(PointerInput.curX, PointerInput.curY)) {
            inside = true;
        }
        if (!inside) {
            return -1;
        }
        for (int i = 0; i < PointerInput.hotRects.length; ++i) {
            boolean hit = false;
            if (PointerInput.hotRects[i].contains(PointerInput.pressX, PointerInput.pressY) && PointerInput.hotRects[i].contains(PointerInput.curX, PointerInput.curY)) {
                hit = true;
            }
            if (hit) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Non-negative only while the pointer is down.
     */
    public int findTapRect() {
        final int index = this.findHotRect();
        if (index != -1 && PointerInput.tapped) {
            return index;
        }
        return -1;
    }

    /**
     * Non-negative only between a release and the next handleInput, which clears released at its
     * start.
     */
    public int findReleaseRect() {
        final int index = this.findHotRect();
        if (index != -1 && !PointerInput.tapped && PointerInput.released) {
            return index;
        }
        return -1;
    }

    /**
     * Maximums come before minimums; handleInput clamps the pointer position plus the scroll
     * offset into this box.
     */
    public void setBounds(final int maxX, final int maxY, final int minX, final int minY) {
        PointerInput.maxX = maxX;
        PointerInput.maxY = maxY;
        PointerInput.minX = minX;
        PointerInput.minY = minY;
    }

    public void handleInput() {
        // A release seen on the previous call is applied here once, so callers get one update in
        // which to read it.
        if (PointerInput.released) {
            // Example: with minX 0, maxX 100 and scrollX 0, a press at 10 released at 90 gives
            // scrollX 80; 90 plus 80 exceeds 100, so scrollX becomes 10.
            PointerInput.scrollX += PointerInput.curX - PointerInput.pressX;
            PointerInput.scrollY += PointerInput.curY - PointerInput.pressY;
            if (PointerInput.curX + PointerInput.scrollX < PointerInput.minX) {
                PointerInput.scrollX = PointerInput.minX - PointerInput.curX;
            }
            else if (PointerInput.curX + PointerInput.scrollX > PointerInput.maxX) {
                PointerInput.scrollX = PointerInput.maxX - PointerInput.curX;
            }
            if (PointerInput.curY + PointerInput.scrollY < PointerInput.minY) {
                PointerInput.scrollY = PointerInput.minY - PointerInput.curY;
            }
            else if (PointerInput.curY + PointerInput.scrollY > PointerInput.maxY) {
                PointerInput.scrollY = PointerInput.maxY - PointerInput.curY;
            }
            // Clearing the points keeps findHotRect from matching the finished gesture.
            PointerInput.pressX = 0;
            PointerInput.pressY = 0;
            PointerInput.prevPressX = 0;
            PointerInput.prevPressY = 0;
            PointerInput.curX = 0;
            PointerInput.curY = 0;
            PointerInput.tapped = false;
            PointerInput.released = false;
        }
        // Events beyond the tenth stay queued for the next call.
        for (int i = 0; i < 10; ++i) {
            if (!InputEventQueue.poll()) {
                break;
            }
            // Only pointer 0 is followed; events from other pointers are dropped.
            if (InputEventQueue.getLastPointer() != 0) {
                continue;
            }
            switch (InputEventQueue.getLastType()) {
                case 1: {
                    PointerInput.tapped = true;
                    PointerInput.released = false;
                    // longTap is set by a press that follows a reset or a release, and is cleared
                    // by any drag or by a second press that arrives without a release in between.
                    if (PointerInput.pressPending) {
                        PointerInput.longTap = true;
                        PointerInput.pressPending = false;
                    }
                    else {
                        PointerInput.longTap = false;
                    }
                    PointerInput.pressX = InputEventQueue.getLastX();
                    PointerInput.pressY = InputEventQueue.getLastY();
                    // A new press starts with all three points equal, so a press without a drag
                    // has zero movement.
                    PointerInput.prevPressX = PointerInput.pressX;
                    PointerInput.prevPressY = PointerInput.pressY;
                    PointerInput.curX = PointerInput.pressX;
                    PointerInput.curY = PointerInput.pressY;
                    continue;
                }
                case 2: {
                    if (!PointerInput.pressPending) {
                        PointerInput.longTap = false;
                    }
                    // prevPress keeps the point from before this move.
                    PointerInput.prevPressX = PointerInput.curX;
                    PointerInput.prevPressY = PointerInput.curY;
                    PointerInput.curX = InputEventQueue.getLastX();
                    PointerInput.curY = InputEventQueue.getLastY();
                    continue;
                }
                case 3: {
                    PointerInput.tapped = false;
                    PointerInput.released = true;
                    // Re-arms pressPending for the next press.
                    PointerInput.pressPending = true;
                    PointerInput.prevPressX = PointerInput.curX;
                    PointerInput.prevPressY = PointerInput.curY;
                    PointerInput.curX = InputEventQueue.getLastX();
                    PointerInput.curY = InputEventQueue.getLastY();
                    continue;
                }
                default: {
                    continue;
                }
            }
        }
    }

    /**
     * Only runs for a rectangle {x, y, width, height} with nonzero size; every type 1 region equal
     * on all four values is removed. The array is sized by countByType before collectByType fills
     * it.
     */
    public void removeType1Regions(final int[] rect) {
        if (rect[2] != 0 && rect[3] != 0) {
            final ClickableArea[] regions = new ClickableArea[TouchDispatcher.countByType((byte) 1)];
            TouchDispatcher.collectByType(regions, (byte) 1);
            for (int i = 0; i < regions.length; ++i) {
                if (regions[i].x == rect[0] && regions[i].y == rect[1] && regions[i].width == rect[2] && regions[i].height == rect[3]) {
                    TouchDispatcher.removeItem(regions[i]);
                }
            }
        }
    }

    /**
     * Same exact-match removal as removeType1Regions, for type 6.
     */
    public void removeType6Regions(final int[] rect) {
        if (rect[2] != 0 && rect[3] != 0) {
            final ClickableArea[] regions = new ClickableArea[TouchDispatcher.countByType((byte) 6)];
            TouchDispatcher.collectByType(regions, (byte) 6);
            for (int i = 0; i < regions.length; ++i) {
                if (regions[i].x == rect[0] && regions[i].y == rect[1] && regions[i].width == rect[2] && regions[i].height == rect[3]) {
                    TouchDispatcher.removeItem(regions[i]);
                }
            }
        }
    }

    /**
     * Same exact-match removal as removeType1Regions, for type 2.
     */
    public void removeType2Regions(final int[] rect) {
        if (rect[2] != 0 && rect[3] != 0) {
            final ClickableArea[] regions = new ClickableArea[TouchDispatcher.countByType((byte) 2)];
            TouchDispatcher.collectByType(regions, (byte) 2);
            for (int i = 0; i < regions.length; ++i) {
                if (regions[i].x == rect[0] && regions[i].y == rect[1] && regions[i].width == rect[2] && regions[i].height == rect[3]) {
                    TouchDispatcher.removeItem(regions[i]);
                }
            }
        }
    }

    /**
     * Same exact-match removal as removeType1Regions, for type 5.
     */
    public void removeType5Regions(final int[] rect) {
        if (rect[2] != 0 && rect[3] != 0) {
            final ClickableArea[] regions = new ClickableArea[TouchDispatcher.countByType((byte) 5)];
            TouchDispatcher.collectByType(regions, (byte) 5);
            for (int i = 0; i < regions.length; ++i) {
                if (regions[i].x == rect[0] && regions[i].y == rect[1] && regions[i].width == rect[2] && regions[i].height == rect[3]) {
                    TouchDispatcher.removeItem(regions[i]);
                }
            }
        }
    }

    /**
     * The first four values of each row, and the four bounds, go in order to Rect.set; bounds
     * becomes the outer rectangle that findHotRect checks first.
     */
    public void initHotRects(final int category, final int[][] rects, final int[] bounds) {
        PointerInput.hotRects = new Rect[rects.length];
        for (int i = 0; i < PointerInput.hotRects.length; ++i) {
            (PointerInput.hotRects[i] = new Rect()).set(rects[i][0], rects[i][1], rects[i][2], rects[i][3]);
        }
        (PointerInput.hotRect = new Rect()).set(bounds[0], bounds[1], bounds[2], bounds[3]);
    }

    public void update() {
        this.handleInput();
    }

    /**
     * Removes type 0 dispatcher items, drops regions, and returns the flags and bounds to their
     * start values.
     */
    public void release() {
        TouchDispatcher.removeByType((byte) 0);
        PointerInput.regions = null;
        this.reset();
    }
}
