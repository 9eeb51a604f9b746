/*
 * Walks the first menus in the order a player meets them on one booted MIDlet: language list,
 * sound prompt, main menu, about, high scores and exit prompt. Each test starts on the screen the
 * previous one reached, and the a_ to f_ names with name-ascending order keep that chain. Taps use
 * fixed coordinates: ROW_Y for list rows, and the No and Yes buttons at BUTTON_Y.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobs {
    // rows of the five-item lists, and the prompt buttons
    static final int[] ROW_Y = { 44, 102, 160, 218, 276 };
    static final int NO_X = 70, YES_X = 170, BUTTON_Y = 224;

    @Test
    public void a_languageChoiceLoadsItsBank() {
        Phone.boot();
        // The tap only counts once the list is scene 2 and has reached step 10. Row 1 then loads
        // level 20481, whose text 2 reads Jouer in both GameCore and the screen's own level.
        Phone.waitFor("language list", () -> Phone.screen().screen instanceof ItemListScreen && (Integer) Phone.get(Phone.screen(), "sceneId") == 2);
        Phone.waitFor("list ready", () -> Phone.screen().step == 10);
        Phone.tap(120, ROW_Y[1]);
        Phone.waitFor("sound prompt", () -> Phone.onScene(8));
        assertEquals(20481, GameCore.currentLevelId);
        assertEquals("Jouer", GameCore.currentLevel.getText(2));
        assertEquals("Jouer", Phone.screen().level.getText(2));
    }

    @Test
    public void b_soundPromptYesStartsTheSounds() {
        Phone.tap(YES_X, BUTTON_Y);
        // Yes turns sound on and selects sound set 1.
        Phone.waitFor("main menu", () -> Phone.onScene(3));
        assertTrue(GameCore.soundOn);
        assertEquals(1, GameCore.currentSoundSet);
    }

    @Test
    public void c_tapOutsideEveryRowChoosesNothing() {
        // y 314 lies below the last row at 276, so no item is chosen and menuItems[0] stays empty,
        // with top type -1.
        Phone.tap(120, 314);
        Phone.frames(10);
        assertTrue(Phone.onScene(3));
        assertEquals(-1, ((Grid[]) Phone.get(Phone.screen(), "menuItems"))[0].getTopType());
    }

    @Test
    public void d_menuChoiceDropsACellThenOpensAbout() {
        // Row 3 drops a type-3 cell into menuItems[0] before the about screen, scene 6, opens. Its
        // message starts with a newline and the fixed title line, then text 44, and a centre tap
        // closes it.
        Phone.tap(120, ROW_Y[3]);
        Phone.waitFor("a cell beside the row", () -> ((Grid[]) Phone.get(Phone.screen(), "menuItems"))[0].getTopType() == 3);
        Phone.waitFor("about", () -> Phone.onScene(6));
        ListScreen about = Phone.screen().screen;
        assertTrue(((String) Phone.get(about, "message")).startsWith("\nRegius v1.8.1\n" + GameCore.currentLevel.getText(44)));
        Phone.tap(120, 160);
        Phone.waitFor("main menu", () -> Phone.onScene(3));
    }

    @Test
    public void e_highScoresListTenRanks() {
        SaveData.highScores[0] = 4321;
        Phone.tap(120, ROW_Y[2]);
        Phone.waitFor("high scores", () -> Phone.onScene(15));
        // texts alternates rank and score. Rank 1 and its 4321 are entries 0 and 1, rank 10 is
        // entry 18, and entry 20, after the ten pairs, is text 72.
        String[] texts = (String[]) Phone.get(Phone.screen().screen, "texts");
        assertEquals("  1", texts[0]);
        assertEquals(" 4321", texts[1]);
        assertEquals("  10", texts[18]);
        assertEquals(GameCore.currentLevel.getText(72), texts[20]);
        Phone.tap(120, 160);
        Phone.waitFor("main menu", () -> Phone.onScene(3));
    }

    @Test
    public void f_exitPromptNoReturnsToTheMenu() {
        Phone.tap(120, ROW_Y[4]);
        Phone.waitFor("exit prompt", () -> Phone.onScene(7));
        assertEquals(GameCore.currentLevel.getText(25), Phone.screen().screen.body);
        // No, at x 70, returns to scene 3 with the canvas still set.
        Phone.tap(NO_X, BUTTON_Y);
        Phone.waitFor("main menu", () -> Phone.onScene(3));
        assertFalse(GameCore.canvas == null);
    }
}
