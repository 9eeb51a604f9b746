/*
 * Checks the loaders on the booted phone: sprite banks, text levels and audio resources read by
 * id, Scene layers as they tick and as hit rectangles, and SaveData's record store across a delete
 * and a save. The first test calls boot() itself. The scene tests build their own Scene objects,
 * and the save test puts the shared static scores back before it ends.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Resources, scene layers and saved data. */
public class LoaderRules {

    @Test
    public void banksAndTextsLoadFromTheirFiles() {
        Phone.boot();
        // Id 18432 loads as null, while the renderer already has a height from boot, and bank
        // 4096's first frame has 28 x 28 items.
        assertNull(Display2.loadSprites(18432));
        assertTrue(GameCore.renderer.getHeight() > 0);
        SpriteFrame[] cells = Display2.loadSprites(4096);
        assertEquals(28, cells[0].getItemWidth(0));
        assertEquals(28, cells[0].getItemHeight(0));
        Level german = Display2.loadLevel(20483);
        assertEquals("Spielen", german.getText(2));
        // Both text 0 and an id far past the table read as an empty string rather than failing.
        assertEquals("", german.getText(0));
        assertEquals("", german.getText(500));
        // loadResource records the set it filled and the bank it used, which getLastSet and
        // getLastBank read back; frame 9 of that set is 200 x 28.
        AudioPlayer.loadResource(3077, 3072);
        SpriteFrame2 cursor = AudioPlayer.resources[AudioPlayer.getLastSet()].getSpriteFrame(9);
        assertEquals(3072, AudioPlayer.getLastBank());
        assertEquals(200, cursor.getItemWidth(0));
        assertEquals(28, cursor.getItemHeight(0));
    }

    @Test
    public void tickedLayersAdvanceWhenTheirAnimationEnds() {
        Scene scene = new Scene();
        scene.setPhase(3);
        scene.setOffset(4, 6);
        scene.addAnimation(3079, 3074, 0, 0, 0);
        scene.addSprite(3079, 3074, 0, 0, 0);
        scene.addAnimation(4099, 4097, 3, 10, 100);
        // Ticks until layer 0 leaves state 0, at most 100 times. By then layer 0 reads 1, the
        // sprite layer stays at 0, and layer 2 holds state 3 at x 10 with y moved below its
        // starting 100.
        for (int i = 0; i < 100 && scene.getState(0) == 0; i++) {
            scene.tick();
            Phone.frames(0);
        }
        assertEquals(1, scene.getState(0));
        assertEquals(0, scene.getState(1));
        assertEquals(3, scene.getState(2));
        assertTrue(scene.getY(2) < 100);
        assertEquals(10, scene.getX(2));
    }

    @Test
    public void rectsFollowTheLayerAndTheSceneOffset() {
        Scene scene = new Scene();
        scene.setPhase(1);
        scene.setOffset(5, 7);
        scene.addSprite(3080, 3075, 4, 0, 320);
        int[] pause = scene.getRect(0, 0);
        // At scene offset (5, 7) the sprite layer's first rect is x 209, y 295, 32 by 28, so (220,
        // 300) hits rect 0, while (20, 300) misses it and hits rect 1.
        assertArrayEquals(new int[] { 209, 295, 32, 28 }, new int[] { pause[0], pause[1], pause[2], pause[3] });
        assertTrue(scene.hitTest(0, 0, new int[] { 220, 300 }));
        assertTrue(scene.hitTest(0, 1, new int[] { 20, 300 }));
        assertTrue(!scene.hitTest(0, 0, new int[] { 20, 300 }));
    }

    @Test
    public void scoresSurviveAMissingStoreAndARoundTrip() throws Exception {
        int[] scores = SaveData.highScores;
        int best = SaveData.bestScore;
        // Deleting the store first makes the constructor start from nothing: ten zero scores and
        // best 0. The earlier table, best score and choice 11 are then written through the game's
        // SaveData and read back, which also leaves the shared statics as the test found them,
        // apart from choice.
        RecordStore.deleteRecordStore("regius");
        new SaveData();
        assertArrayEquals(new int[10], SaveData.highScores);
        assertEquals(0, SaveData.bestScore);
        SaveData.highScores = scores;
        SaveData.bestScore = best;
        SaveData.choice = 11;
        GameCore.saveData.save();
        new SaveData();
        assertArrayEquals(scores, SaveData.highScores);
        assertEquals(best, SaveData.bestScore);
        assertEquals(11, SaveData.choice);
    }
}
