/*
 * Drives one Grid column directly, without the game loop, and checks its stacking, overflow,
 * preview, lift, match and hit-test rules against raw cell states. Each test gets a new Grid at
 * offset (8, 280) on the one booted phone. settle() ticks the grid until it reports clear, so
 * falling or bursting cells reach their final states before the asserts. A state of 0 is an empty
 * cell, and after settling the stacked cells here read phase 2.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The column rules that a game rests on. Cells: state 1 + type * 6 + phase. */
public class GridRules {
    private Grid grid;

    /**
     * boot() does nothing after its first call, so only the first test pays for starting the
     * emulator, while every test gets a fresh Grid.
     */
    @Before
    public void column() {
        Phone.boot();
        grid = new Grid();
        grid.setOffset(8, 280);
    }

    /**
     * The 500-tick cap ends the loop even if the grid never clears, and frames(0) sleeps for 0 ms,
     * so settling costs only tick time.
     */
    private void settle() {
        for (int i = 0; i < 500 && !grid.isClear(); i++) {
            grid.tick();
            Phone.frames(0);
        }
    }

    @Test
    public void topStackIsTheRunOfTheTopType() {
        assertEquals(-1, grid.getTopType());
        assertEquals(0, grid.getTopStackSize());
        // With addCells(count, type), one type-0 cell and then two type-1 cells leave a top run of
        // type 1 and size 2, with 7 - 3 = 4 free rows.
        grid.addCells(1, 0);
        grid.addCells(2, 1);
        assertEquals(1, grid.getTopType());
        assertEquals(2, grid.getTopStackSize());
        assertEquals(4, grid.getFreeRows());
    }

    @Test
    public void placingPastSevenCellsOverflows() {
        // addCells returns true only on overflow: 3 of the 7 rows fit, and adding 5 more makes 8,
        // which overflows and leaves 0 free.
        assertFalse(grid.addCells(3, 2));
        assertTrue(grid.addCells(5, 2));
        assertEquals(0, grid.getFreeRows());
        grid.clear();
        // grow(7, 8) fills all seven cells exactly without overflow, each holding a type, decoded
        // as (state - 1) / 6, below 8; growing by one more cell then overflows.
        assertFalse(grid.grow(7, 8));
        for (int i = 0; i < 7; i++) {
            assertTrue((grid.getState(i) - 1) / 6 < 8);
        }
        assertTrue(grid.grow(1, 8));
    }

    @Test
    public void previewFillsOnlyFreeRowsAndClears() {
        grid.addCells(2, 0);
        // A preview of 3 type-4 cells fills rows 2 to 4 above the two placed cells at phase 3,
        // leaves row 5 empty and 2 rows free; clearPreview(3) empties them again without touching
        // row 0.
        grid.showPreview(3, 4);
        assertEquals(1 + 4 * 6 + 3, grid.getState(2));
        assertEquals(1 + 4 * 6 + 3, grid.getState(4));
        assertEquals(0, grid.getState(5));
        assertEquals(2, grid.getFreeRows());
        grid.clearPreview(3);
        assertEquals(0, grid.getState(2));
        assertEquals(5, grid.getFreeRows());
        assertEquals(1, grid.getState(0));
    }

    @Test
    public void liftingMarksThenRestoresOrRemovesTheStack() {
        grid.addCells(3, 2);
        settle();
        // Lifting the three-cell stack sets slots 8 and 9, which lie past the seven cells, to 2
        // and clears slot 7. restoreStack puts the cells back at phase 2 and clears slot 9.
        // removeStack sets phase 5 and slot 9 to 1 but keeps the top type until settling leaves a
        // single cell and 6 free rows.
        grid.setLifted(2, true);
        assertEquals(0, grid.getState(7));
        assertEquals(2, grid.getState(8));
        assertEquals(2, grid.getState(9));
        grid.liftStack(2);
        assertEquals(1 + 2 * 6 + 3, grid.getState(2));
        grid.restoreStack(2);
        assertEquals(1 + 2 * 6 + 2, grid.getState(2));
        assertEquals(0, grid.getState(9));
        grid.removeStack(2);
        assertEquals(1 + 2 * 6 + 5, grid.getState(2));
        assertEquals(1, grid.getState(9));
        assertEquals(2, grid.getTopType());
        settle();
        assertEquals(6, grid.getFreeRows());
        assertEquals(0, grid.getState(2));
        assertEquals(0, grid.getState(9));
        assertEquals(1 + 2 * 6 + 2, grid.getState(0));
    }

    @Test
    public void matchBurstsTheTopRunForItsHeightAndFeedsTheMeter() {
        grid.addCells(1, 0);
        grid.addCells(2, 1);
        settle();
        // The two-cell type-1 run bursts for 230, which is also the time bonus, and exposes type 0
        // beneath; the match count stays 0 until the effect is removed.
        assertEquals(230, grid.checkMatches());
        assertEquals(230, grid.getTimeBonus());
        assertEquals(0, grid.getTopType());
        assertEquals(0, grid.getMatchCount());
        // With bounds (120, 40), removing the finished effect makes the match count 230 / 40 = 5,
        // because integer division drops the remainder.
        Grid.setBounds(120, 40);
        boolean reached = false;
        for (int i = 0; i < 400 && !reached; i++) {
            grid.tick();
            Phone.frames(0);
            reached = grid.isEffectDone(14 + 2 * 20);
        }
        assertTrue(reached);
        grid.removeEffect(14 + 2 * 20);
        assertEquals(230 / 40, grid.getMatchCount());
        assertFalse(grid.isEffectDone(14 + 2 * 20));
    }

    @Test
    public void columnAnswersTapsInsideItsEightRows() {
        // The column spans x 8 to 35 and y 56 to 279, eight rows of 28 ending just above y 280, so
        // (36, 200) is one pixel to the right and (20, 55) one pixel above.
        assertTrue(grid.contains(new int[] { 8, 279 }));
        assertTrue(grid.contains(new int[] { 35, 56 }));
        assertFalse(grid.contains(new int[] { 36, 200 }));
        assertFalse(grid.contains(new int[] { 20, 55 }));
        assertEquals(8, grid.getX());
    }
}
