/*
 * Models one column of up to seven stacked cells, each with a type and an animation phase. Each
 * cell also has one companion sprite and twenty particle sprites, all kept in the inherited
 * cellStates and cellSprites arrays. Callers push cells with addCells or grow, read the top run
 * with getTopType and getTopStackSize, and remove it with checkMatches. getMatchCount then scales
 * that score down as removeEffect takes particles away. tick advances the animations, settles
 * phases and updates cellBusy, paint draws everything shifted by the setOffset offset, and the
 * particle target in the static bounds array is shared by every instance.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Grid extends Scene {
    private int offsetX;
    private int offsetY;
    /**
     * Number of filled cells, which is also the index of the next free slot; placeAt refuses to
     * push once it reaches 7.
     */
    private int cursor;
    private int cellSize = 28;
    /**
     * Per-cell flag that stays true while the cell animates or any of its 20 particles is live;
     * isClear is true only when all seven are false.
     */
    private boolean[] cellBusy;
    /**
     * Particle target point {x, y}, static so every Grid shares it; init resets it to -1, -1.
     */
    private static int[] bounds;
    private boolean active;
    /**
     * Score from the last checkMatches, later overwritten by the scaled value from getMatchCount.
     */
    private int gained;
    private int lastGain;
    /**
     * Live particle count: burstCell adds 20 per cell and removeEffect subtracts one.
     */
    private int counter;
    /**
     * Snapshot of counter taken by checkMatches, used as the denominator in getMatchCount.
     */
    private int total;

    public Grid() {
        init();
    }

    public void init() {
        setPhase(154);
        bounds = new int[2];
        bounds[0] = -1;
        bounds[1] = -1;
        counter = 0;
        // The first seven sprites are the column cells, parked above the grid at y =
        // -cellSize*(i+1), so with cellSize 28 index 0 starts at -28 and index 6 at -196; every
        // later sprite starts at the position of slot i % 7.
        for (int i = 0; i < cellCount; i++) {
            if (i < 7) {
                addSprite(4098, 4096, 0, 0, 0);
                int x = getX(i);
                setPosition(i, x, 0 - (cellSize * (i + 1)));
            } else {
                addSprite(4099, 4097, 0, getX(i % 7), getY(i % 7));
            }
        }
        cursor = 0;
        offsetY = 0;
        offsetX = 0;
        active = false;
        cellBusy = new boolean[7];
        for (int i = 0; i < 7; i++) {
            cellBusy[i] = false;
        }
    }

    /**
     * Hit area is one cell wide and eight cells tall, ending at offsetY; with cellSize 28 and
     * offsetY 300 it spans y 76 to 300.
     */
    public boolean contains(int[] point) {
        Rect hitRect = new Rect();
        hitRect.x = offsetX;
        hitRect.y = offsetY - (cellSize * 8);
        hitRect.width = cellSize;
        hitRect.height = cellSize * 8;
        return hitRect.contains(point[0], point[1]);
    }

    /**
     * Resets states and counters but keeps the sprites; a grid with no cells yet is built with
     * init instead.
     */
    public void clear() {
        if (cellCount != 0) {
            for (int i = 0; i < cellCount; i++) {
                if (cellStates[i] != 0) {
                    setState(i, 0);
                }
            }
            cursor = 0;
            counter = 0;
            total = 0;
            lastGain = 0;
            gained = 0;
            active = false;
        } else {
            init();
        }
    }

    public static void setBounds(int x, int y) {
        bounds[0] = x;
        bounds[1] = y;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }

    public int getCellSize() {
        return cellSize;
    }

    public int getFreeRows() {
        int empty = 0;
        for (int i = cursor; i < 7; i++) {
            if (cellStates[i] == 0) {
                empty++;
            }
        }
        return empty;
    }

    /**
     * Cell states encode 1 + type*6 + phase with phase 0 to 5, so state 14 is type 2, phase 1.
     */
    public int getTopType() {
        if (cursor == 0) {
            return -1;
        }
        return (cellStates[cursor - 1] - 1) / 6;
    }

    /**
     * Counts the run of cells, from the top down, that share the top cell's type; for types 1, 2,
     * 2 (bottom to top) it returns 2, and it returns 0 for an empty column.
     */
    public int getTopStackSize() {
        int lastRow = getTopType();
        int count = 0;
        if (lastRow != -1) {
            for (int i = cursor - 1; i >= 0; i--) {
                if ((cellStates[i] - 1) / 6 == lastRow) {
                    count++;
                } else {
                    return count;
                }
            }
            return count;
        }
        return 0;
    }

    public boolean isClear() {
        boolean anyActive = false;
        for (int i = 0; i < 7; i++) {
            if (cellBusy[i]) {
                anyActive = true;
            }
        }
        return !anyActive;
    }

    public int getTimeBonus() {
        return lastGain;
    }

    /**
     * Scales the last gain by the share of its particles already removed: lastGain 310, total 40
     * and counter 10 give 310*30/40 = 232.
     */
    public int getMatchCount() {
        if (lastGain != 0 && total != 0) {
            gained = lastGain * (total - counter) / total;
        } else {
            gained = 0;
        }
        return gained;
    }

    /**
     * Fills empty slots above the stack with phase 3 of the given type without moving cursor, so
     * clearPreview with the same count undoes it.
     */
    public void showPreview(int count, int type) {
        for (int i = cursor; i < cursor + count; i++) {
            if (cellStates[i] == 0) {
                cellStates[i] = (type * 6) + 4;
                cellSprites[i].setAnimation(cellStates[i]);
            }
        }
    }

    public void clearPreview(int count) {
        for (int i = cursor; i < cursor + count; i++) {
            if (cellStates[i] != 0) {
                cellStates[i] = 0;
                cellSprites[i].setAnimation(cellStates[i]);
            }
        }
    }

    /**
     * Sets the companions of the top count cells to state 2 and the cells themselves to phase 3;
     * restoreStack undoes both.
     */
    public void liftStack(int count) {
        setLifted(count, true);
        setLifted(count, false);
    }

    public void setLifted(int limit, boolean upper) {
        int start = cursor - limit;
        for (int i = cursor - 1; i >= start; i--) {
            if (upper) {
                int targetIdx = i + 7;
                if (cellStates[targetIdx] != 2) {
                    cellStates[targetIdx] = 2;
                    cellSprites[targetIdx].setAnimation(cellStates[targetIdx]);
                }
            } else {
                // Subtracting the phase gives the phase-0 state of the same type, and adding 3
                // selects phase 3.
                if ((cellStates[i] - 1) % 6 != 3) {
                    cellStates[i] = cellStates[i] - ((cellStates[i] - 1) % 6);
                    cellStates[i] += 3;
                    cellSprites[i].setAnimation(cellStates[i]);
                }
            }
        }
    }

    /**
     * Cells below cursor return to phase 2, while companions are cleared for every slot from 6
     * down to start, including empty slots above the stack.
     */
    public void restoreStack(int count) {
        int start = cursor - count;
        for (int i = 6; i >= start; i--) {
            if (i <= cursor - 1) {
                cellStates[i] = cellStates[i] - ((cellStates[i] - 1) % 6);
                cellStates[i] += 2;
                cellSprites[i].setAnimation(cellStates[i]);
            }
            cellStates[i + 7] = 0;
            cellSprites[i + 7].setAnimation(cellStates[i + 7]);
        }
    }

    /**
     * Plays phase 5 on the top count cells and lowers cursor at once, so new cells can be placed
     * while the removal animation still runs.
     */
    public void removeStack(int count) {
        int start = cursor - count;
        for (int i = cursor - 1; i >= start; i--) {
            markCell(i);
            cursor--;
        }
    }

    /**
     * Bursts the top run and scores each cell as 100 + 10*index, so a run at indices 5 and 6 earns
     * 150 + 160 = 310. The particle count after the bursts becomes total for getMatchCount.
     */
    public int checkMatches() {
        gained = 0;
        int matches = getTopStackSize();
        int start = cursor - matches;
        for (int i = cursor - 1; i >= start; i--) {
            burstCell(i);
            gained += (100 * (1000 + (i * 100))) / 1000;
            cursor--;
        }
        lastGain = gained;
        total = counter;
        return gained;
    }

    /**
     * Returns true if the column filled up; after the first failure the remaining placements are
     * skipped.
     */
    public boolean addCells(int count, int type) {
        boolean blocked = false;
        for (int i = 0; i < count; i++) {
            if (!blocked && !placeAt(type)) {
                blocked = true;
            }
        }
        return blocked;
    }

    /**
     * Works like addCells, but each cell gets its own type from randomType.
     */
    public boolean grow(int count, int rate) {
        boolean blocked = false;
        for (int i = 0; i < count; i++) {
            if (!blocked && !placeAt(randomType(rate))) {
                blocked = true;
            }
        }
        return blocked;
    }

    /**
     * Phase 4 plays the burst; each of the cell's 20 particles gets state nextRandom() % 4 + 3 and
     * a random shift within one cell from its current position.
     */
    private void burstCell(int idx) {
        cellStates[idx] = cellStates[idx] - ((cellStates[idx] - 1) % 6);
        cellStates[idx] += 4;
        cellSprites[idx].setAnimation(cellStates[idx]);
        cellBusy[idx] = true;
        for (int i = 0; i < 20; i++) {
            int trailIdx = 14 + (idx * 20) + i;
            cellStates[trailIdx] = (GameCore.nextRandom() % 4) + 3;
            cellSprites[trailIdx].setAnimation(cellStates[trailIdx]);
            cellSprites[trailIdx].setX(cellSprites[trailIdx].getX() + (GameCore.nextRandom() % cellSize));
            cellSprites[trailIdx].setY(cellSprites[trailIdx].getY() + (GameCore.nextRandom() % cellSize));
            counter++;
        }
    }

    /**
     * Starts the burst phase on every occupied cell without touching cursor or scores.
     */
    public void clearAll() {
        for (int i = 0; i < 7; i++) {
            if (cellStates[i] != 0) {
                cellStates[i] = cellStates[i] - ((cellStates[i] - 1) % 6);
                cellStates[i] += 4;
                cellSprites[i].setAnimation(cellStates[i]);
                cellBusy[i] = true;
            }
        }
    }

    /**
     * Phase 5 plays the removal, and the companion sprite is set to state 1.
     */
    private void markCell(int idx) {
        cellStates[idx] = cellStates[idx] - ((cellStates[idx] - 1) % 6);
        cellStates[idx] += 5;
        cellSprites[idx].setAnimation(cellStates[idx]);
        cellStates[idx + 7] = 1;
        cellSprites[idx + 7].setAnimation(cellStates[idx + 7]);
        cellBusy[idx] = true;
    }

    /**
     * The type range depends on rate modulo 5: rate 7 gives nextRandom() % 6.
     */
    private int randomType(int rate) {
        int bound = (rate % 5) + 4;
        return GameCore.nextRandom() % bound;
    }

    private boolean placeAt(int type) {
        if (cursor + 1 > 7) {
            return false;
        }
        cellStates[cursor] = 1 + (type * 6);
        cellSprites[cursor].setAnimation(cellStates[cursor]);
        cellBusy[cursor] = true;
        cursor++;
        return true;
    }

    /**
     * Moves a particle slot back to its column's resting position and turns it off, lowering the
     * live count used by getMatchCount.
     */
    public void removeEffect(int slot) {
        int x = getX(slot % 7);
        int y = getY(slot % 7);
        setPosition(slot, x, y);
        setState(slot, 0);
        counter--;
    }

    // Steers the particles sideways towards the target point in bounds.
    private void moveTargets() {
        // cy is the particle's vertical speed, so the shift dx*cy/dy covers the remaining
        // horizontal distance in proportion to each vertical step: dx 30, cy 4 and dy -60 move x
        // by +2. Only targets to the right are followed, and dy 0 is skipped to avoid dividing by
        // zero.
        for (int col = 0; col < 7; col++) {
            for (int k = 0; k < 20; k++) {
                int idx = 14 + (col * 20) + k;
                if (cellStates[idx] != 0) {
                    int cx = cellSprites[idx].getX() + offsetX;
                    int cy = Math.abs(cellSprites[idx].getDeltaY());
                    int dy = bounds[1] - (cellSprites[idx].getY() + offsetY);
                    int dx = bounds[0] - cx;
                    if (dy != 0 && bounds[0] > cellSprites[idx].getX() + offsetX) {
                        cellSprites[idx].setX(cellSprites[idx].getX() - (dx * cy) / dy);
                    }
                }
            }
        }
    }

    /**
     * True once a live particle is at or above the target height bounds[1] on screen.
     */
    public boolean isEffectDone(int idx) {
        if (cellStates[idx] != 0 && cellSprites[idx].getY() + offsetY <= bounds[1]) {
            return true;
        }
        return false;
    }

    public void setOffset(int x, int y) {
        offsetX = x;
        offsetY = y;
    }

    public int getX() {
        return offsetX;
    }

    /**
     * Only sprites reporting state 2 animate. When a column cell's animation finishes, phases 4
     * and 5 clear the cell and its companion, and any other phase steps to the next one.
     */
    public void tick() {
        if (isHalted()) {
            return;
        }
        for (int i = 0; i < spriteCount; i++) {
            if (sprites[i] == null) continue;
            if (sprites[i].getState() == 2) {
                cellSprites[i].advanceFrame(GameCore.currentScreen.screen.delta);
                if (i < 7) {
                    if (cellSprites[i].getLoopCount() == 0) {
                        if ((cellSprites[i].getAnimationId() - 1) % 6 > 3) {
                            cellStates[i] = 0;
                            cellStates[i + 7] = 0;
                            cellSprites[i + 7].setAnimation(cellStates[i + 7]);
                        } else {
                            cellStates[i]++;
                        }
                        cellSprites[i].setAnimation(cellStates[i]);
                    }
                    // Phases 2 and 3 are resting phases, so the cell stays busy only while one of
                    // its particles is still live.
                    if (cellStates[i] == 0 || (cellStates[i] - 1) % 6 == 2 || (cellStates[i] - 1) % 6 == 3) {
                        cellBusy[i] = false;
                        for (int k = 0; k < 20; k++) {
                            if (cellStates[14 + (i * 20) + k] != 0) {
                                cellBusy[i] = true;
                            }
                        }
                    }
                }
            }
        }
        moveTargets();
    }

    /**
     * Each sprite is drawn at its stored position plus the grid offset.
     */
    public void paint(Graphics g) {
        for (int i = 0; i < spriteCount; i++) {
            if (sprites[i] != null) {
                sprites[i].drawAt(g, positions[i][0] + offsetX, positions[i][1] + offsetY, 0);
            }
        }
    }
}
