/*
 * Tests how the game answers the phone itself, with the platform pausing and resuming the MIDlet,
 * and the sound and save behaviour around a running game. a_ expects a game already in play. Name
 * order then has b_ quit that game and start another with sound off, and has c_ read back the
 * scores the played games saved.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PhoneJobs {

    static ListScreen pauseMenu() {
        return (ListScreen) Phone.get(Phone.game(), "menu");
    }

    static void quitGame() {
        // Pause icon, then the Quit row, then Yes on the prompt that replaces the pause menu; the
        // final centre tap leaves the high-score screen.
        Phone.tap(GameJobs.PAUSE_X, GameJobs.BUTTONS_Y);
        Phone.tap(120, GameJobs.QUIT_Y);
        Phone.waitFor("quit prompt", () -> pauseMenu() instanceof PromptPanel);
        Phone.tap(MenuJobs.YES_X, MenuJobs.BUTTON_Y);
        Phone.waitFor("high scores", () -> Phone.onScene(15));
        Phone.tap(120, 160);
    }

    @Test
    public void a_phonePausingTheGameOpensThePauseMenu() throws Exception {
        Phone.waitFor("play", Phone::inPlay);
        // pauseApp from the platform must set the game's paused field and show its pause menu;
        // after startApp, Continue returns to play.
        MIDletBridge.getMIDletAccess().pauseApp();
        assertTrue((Boolean) Phone.get(Phone.game(), "paused"));
        assertTrue(pauseMenu().visible);
        MIDletBridge.getMIDletAccess().startApp();
        Phone.tap(120, GameJobs.CONTINUE_Y);
        Phone.waitFor("play", Phone::inPlay);
    }

    @Test
    public void b_gameEventsPlayTheirSoundOnlyWithSoundOn() {
        assertEquals(0, GameCore.currentSoundSet);
        // A press, drag and release that never moves, in column 4, leaves the sound player at 3
        // while sound is on and set 0 is current.
        Phone.drag(GameJobs.columnX(4), 200, GameJobs.columnX(4), 200);
        assertEquals(3, ((SoftKeyMenu) Phone.get(GameCore.instance, "sounds")).playing);

        quitGame();
        Phone.waitFor("main menu", () -> Phone.onScene(3));
        // Back at the menu, sound set 1 is current again.
        assertEquals(1, GameCore.currentSoundSet);
        Phone.tap(120, MenuJobs.ROW_Y[1]);
        Phone.waitFor("sound prompt", () -> Phone.onScene(8));
        // Answering No to the sound prompt before the new game leaves sound off, and after the
        // same drag the game's sounds field stays null.
        Phone.tap(MenuJobs.NO_X, MenuJobs.BUTTON_Y);
        GameJobs.startGame(MenuJobs.NO_X);
        Phone.waitFor("play", Phone::inPlay);
        Phone.drag(GameJobs.columnX(4), 200, GameJobs.columnX(4), 200);
        assertFalse(GameCore.soundOn);
        assertNull(Phone.get(GameCore.instance, "sounds"));
    }

    @Test
    public void c_scoresAreSavedAndReadBackAtTheNextStart() {
        int[] scores = SaveData.highScores;
        int best = SaveData.bestScore;
        assertTrue(scores[0] > 0);
        new SaveData();
        assertArrayEquals(scores, SaveData.highScores);
        assertEquals(best, SaveData.bestScore);
    }
}
