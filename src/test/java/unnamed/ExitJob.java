/*
 * Starting from a quit game, reaches the main menu, taps its fifth row, answers yes on the exit
 * prompt, and expects both the canvas and the current screen to be gone.
 */
package unnamed;

import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ExitJob {
    @Test
    public void exitYesLeavesTheGame() {
        PhoneJobs.quitGame();
        Phone.waitFor("main menu", () -> Phone.onScene(3));
        Phone.tap(120, MenuJobs.ROW_Y[4]);
        Phone.waitFor("exit prompt", () -> Phone.onScene(7));
        Phone.tap(MenuJobs.YES_X, MenuJobs.BUTTON_Y);
        Phone.waitFor("the MIDlet ends", () -> GameCore.canvas == null);
        assertNull(GameCore.currentScreen);
    }
}
