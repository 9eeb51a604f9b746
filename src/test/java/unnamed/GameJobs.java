package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameJobs {
    static final int END_MOVES_X = 50, PAUSE_X = 220, BUTTONS_Y = 300;
    static final int CONTINUE_Y = 126, QUIT_Y = 210;

    static int columnX(int c) {
        // Column centres are 28 pixels apart starting at 22: column 2 is at 78 and column 3 is at
        // 106.
        return 22 + 28 * c;
    }

    static Grid[] columns() {
        return (Grid[]) Phone.get(Phone.game(), "columns");
    }

    static int score() {
        return (Integer) Phone.get(Phone.game(), "score");
    }

    // whether the hud paints anything on the line of its "Tap to continue"
    static boolean footShown() {
        // The strip tested is the last font-height line inside the bottom of layer 4's first rect.
        int[] rect = Phone.game().scene.getRect(4, 0);
        int h = GameCore.renderer.getHeight();
        Image image = Image.createImage(240, 320);
        Graphics g = image.getGraphics();
        g.setColor(0);
        // The hud is painted on black, so any pixel left non-black in the strip is drawn text.
        g.fillRect(0, 0, 240, 320);
        ((ListScreen) Phone.game().levels[1]).paint(g);
        int[] line = new int[240 * h];
        image.getRGB(line, 0, 240, 0, rect[1] + rect[3] - h, 240, h);
        for (int i = 0; i < line.length; i++) {
            // Masking off alpha compares the colour alone.
            if ((line[i] & 0xffffff) != 0) {
                return true;
            }
        }
        return false;
    }

    static void startGame(int answerX) {
        Phone.waitFor("main menu", () -> Phone.onScene(3));
        Phone.tap(120, MenuJobs.ROW_Y[0]);
        Phone.waitFor("tutorial prompt", () -> Phone.onScene(13));
        // answerX is the button tapped on the tutorial prompt; test a passes MenuJobs.NO_X.
        Phone.tap(answerX, MenuJobs.BUTTON_Y);
        Phone.waitFor("the game", () -> Phone.game() != null);
    }

    @Test
    public void a_playWithoutTutorialBuildsTheBoard() {
        startGame(MenuJobs.NO_X);
        Phone.waitFor("play", Phone::inPlay);
        assertFalse(GameScreen.demoMode);
        for (int c = 0; c < 8; c++) {
            // At the start only the middle columns 2 to 5 are active, and each of them holds
            // pieces, leaving fewer than 7 free rows. The outer columns have 7 or more free rows.
            assertEquals(c >= 2 && c < 6, columns()[c].isActive());
            assertEquals(c >= 2 && c < 6, columns()[c].getFreeRows() < 7);
        }
        assertEquals(0, Phone.game().scene.getState(6));
        assertFalse(footShown());
    }

    @Test
    public void b_dragMovesTheTopStackAndUsesAMove() {
        Grid[] columns = columns();
        int from = 2;
        // The target is column 3 unless it has no free row, in which case it is column 4. The
        // count moved is the top stack capped by the target's room: a stack of 3 onto 2 free rows
        // moves 2.
        int to = columns[3].getFreeRows() > 0 ? 3 : 4;
        int type = columns[from].getTopType();
        int moved = Math.min(columns[from].getTopStackSize(), columns[to].getFreeRows());
        int fromFree = columns[from].getFreeRows();
        Phone.drag(columnX(from), 200, columnX(to), 200);
        Phone.waitFor("the drop", Phone::inPlay);
        assertEquals(type, columns[to].getTopType());
        assertEquals(fromFree + moved, columns[from].getFreeRows());
        // The move count must read 5 after this one drop.
        assertEquals(5, Phone.get(Phone.game(), "movesLeft"));
        assertEquals(10, Phone.game().scene.getState(9));
    }

    @Test
    public void c_releaseOnTheSameColumnMovesNothing() {
        int free = columns()[2].getFreeRows();
        // Releasing over the starting column, even at another height, must change neither the free
        // rows nor the moves left.
        Phone.drag(columnX(2), 200, columnX(2), 150);
        Phone.waitFor("play", Phone::inPlay);
        assertEquals(free, columns()[2].getFreeRows());
        assertEquals(5, Phone.get(Phone.game(), "movesLeft"));
    }

    @Test
    public void d_endMovesBurstsTheTopRunsAndScores() {
        Phone.tap(END_MOVES_X, BUTTONS_Y);
        // Ending the moves passes through phase 2 before play resumes.
        Phone.waitFor("the match phase", () -> Phone.game().phase == 2);
        Phone.waitFor("the next turn", Phone::inPlay);
        assertTrue(score() > 0);
        // The hud's first text must show the same score, written as digits.
        assertEquals(score(), Integer.parseInt(((String[]) Phone.get(Phone.game().levels[1], "texts"))[0]));
        assertTrue((Integer) Phone.get(Phone.game(), "cycleTicks") > 0);
    }

    @Test
    public void e_pauseMenuContinuesAndQuitCanBeTakenBack() {
        Phone.tap(PAUSE_X, BUTTONS_Y);
        // A tap on the pause button pauses at once, so the flag is checked without waiting.
        assertTrue((Boolean) Phone.get(Phone.game(), "paused"));
        assertTrue(((ListScreen) Phone.get(Phone.game(), "menu")).visible);
        Phone.tap(120, CONTINUE_Y);
        Phone.waitFor("play", Phone::inPlay);
        assertFalse(((ListScreen) Phone.get(Phone.game(), "menu")).visible);

        Phone.tap(PAUSE_X, BUTTONS_Y);
        Phone.tap(120, QUIT_Y);
        // Quit puts a prompt in place of the pause list, and answering no brings the list back.
        // Continue then returns to play, so test f starts in play.
        Phone.waitFor("quit prompt", () -> Phone.get(Phone.game(), "menu") instanceof PromptPanel);
        Phone.tap(MenuJobs.NO_X, MenuJobs.BUTTON_Y);
        Phone.waitFor("pause menu", () -> Phone.get(Phone.game(), "menu") instanceof ItemListScreen);
        Phone.tap(120, CONTINUE_Y);
        Phone.waitFor("play", Phone::inPlay);
    }

    @Test
    public void f_overflowEndsTheGameAndShowsTheNewRank() {
        // Each pass waits for play or for phase 4, then ends the turn without moving. The limit of
        // 40 turns makes a board that never fills fail instead of hanging.
        for (int turn = 0; Phone.game().phase != 4; turn++) {
            assertTrue("no overflow after " + turn + " turns", turn < 40);
            Phone.waitFor("play or overflow", () -> Phone.inPlay() || Phone.game().phase == 4);
            if (Phone.game().phase != 4) {
                Phone.tap(END_MOVES_X, BUTTONS_Y);
                // Waiting until phase 1 ends keeps the next pass from tapping twice in the same
                // turn.
                Phone.waitFor("the turn ends", () -> Phone.game().phase != 1);
            }
        }
        int score = score();
        Phone.waitFor("game over text", () -> Phone.game().subStep == 8);
        Phone.tap(120, 160);
        Phone.waitFor("high scores", () -> Phone.onScene(15));
        // The high score screen's selectedIndex is the new rank, and that slot of SaveData must
        // hold this game's score.
        int rank = (Integer) Phone.get(Phone.screen(), "selectedIndex");
        assertEquals(score, SaveData.highScores[rank]);
        assertTrue((Boolean) Phone.get(Phone.screen(), "timerActive"));
        String[] texts = (String[]) Phone.get(Phone.screen().screen, "texts");
        // The texts come in pairs per rank, so rank r's score is at index 2r+1. The blink first
        // empties it, then restores it as a space and the score: with rank 0 and a score of 120,
        // index 1 shows " 120".
        Phone.waitFor("the rank blinks", () -> texts[rank * 2 + 1].equals(""));
        Phone.waitFor("and shows again", () -> texts[rank * 2 + 1].equals(" " + score));
        assertNotEquals(-1, rank);
        // A tap leaves the table for the main menu.
        Phone.tap(120, 160);
        Phone.waitFor("main menu", () -> Phone.onScene(3));
    }
}
