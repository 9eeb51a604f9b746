/*
 * Plays the tutorial script from start to end as a player would, tapping the screen centre to pass
 * each message. A message is waiting when the game is in phase 7 and scene layers 2 and 3 are both
 * at state 8. The test gathers each distinct non-blank message in order and compares them with
 * texts 55 to 71. It then checks that normal play starts at score 0 with the high scores
 * unchanged.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class TutorialJobs {

    static boolean scriptWaits() {
        Scene scene = Phone.game().scene;
        return Phone.game().phase == 7 && scene.getState(2) == 8 && scene.getState(3) == 8;
    }

    @Test
    public void tutorialPlaysStagesTwoToSixThenNormalPlay() {
        // Cloned, so the final comparison isn't made against the same array the game writes into.
        int[] table = SaveData.highScores.clone();
        int best = SaveData.bestScore;
        GameJobs.startGame(MenuJobs.YES_X);
        assertTrue(GameScreen.demoMode);
        assertEquals(2, SaveData.choice);
        Phone.waitFor("the first message", TutorialJobs::scriptWaits);
        assertTrue(GameJobs.footShown());

        // the pause icon opens the pause menu during the script; Continue returns to it
        int subStep = Phone.game().subStep;
        Phone.tap(GameJobs.PAUSE_X, GameJobs.BUTTONS_Y);
        assertTrue((Boolean) Phone.get(Phone.game(), "paused"));
        Phone.tap(120, GameJobs.CONTINUE_Y);
        Phone.waitFor("the script", () -> !(Boolean) Phone.get(Phone.game(), "paused"));
        assertEquals(7, Phone.game().phase);
        assertEquals(subStep, Phone.game().subStep);

        Vector shown = new Vector();
        // One message can be read on several polls, so only unseen non-blank ones are kept, and
        // demoMode is checked again before tapping because the last message may end the script.
        while (GameScreen.demoMode) {
            Phone.waitFor("a message or normal play", () -> scriptWaits() || !GameScreen.demoMode);
            String message = (String) Phone.get(Phone.game().levels[1], "message");
            if (GameScreen.demoMode && message.trim().length() > 0 && !shown.contains(message)) {
                shown.addElement(message);
            }
            if (GameScreen.demoMode) {
                Phone.tap(120, 160);
            }
        }
        // Seventeen messages are compared by position, so each must appear once and in this order.
        for (int id = 55; id <= 71; id++) {
            assertEquals(GameCore.currentLevel.getText(id), shown.elementAt(id - 55));
        }
        Phone.waitFor("normal play", Phone::inPlay);
        assertEquals(0, Phone.get(Phone.game(), "score"));
        // the script's own matches are no one's high score
        assertArrayEquals(table, SaveData.highScores);
        assertEquals(best, SaveData.bestScore);
    }
}
