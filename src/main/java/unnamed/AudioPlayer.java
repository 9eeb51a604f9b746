/*
 * Keeps a grow-by-one cache of animation sets keyed by animation id, in three parallel arrays
 * (sheet, set id, bank id) that share each index. loadResource finds or appends a set and leaves
 * lastSet at its index, which getLastSet and getLastBank report; releaseAll empties everything.
 */
package unnamed;

/** Cache of the loaded animation sets, each over its image bank. */
public class AudioPlayer {
    public static SpriteSheet[] resources = new SpriteSheet[0];
    private static int[] setIds = new int[0];
    private static int[] bankIds = new int[0];
    private static int lastSet = -1;

    public static void loadResource(int animId, int imageId) {
        // The counter is the static field itself, so a hit leaves lastSet at the found index and a
        // miss leaves it at the old length, the slot the new set takes.
        for (lastSet = 0; lastSet < setIds.length; lastSet++) {
            if (setIds[lastSet] == animId) {
                return;
            }
        }
        SpriteSheet[] sheets = new SpriteSheet[lastSet + 1];
        int[] sets = new int[lastSet + 1];
        int[] banks = new int[lastSet + 1];
        System.arraycopy(resources, 0, sheets, 0, lastSet);
        System.arraycopy(setIds, 0, sets, 0, lastSet);
        System.arraycopy(bankIds, 0, banks, 0, lastSet);
        sheets[lastSet] = new SpriteSheet(Display2.loadSprites(imageId), Display2.readNumbers(animId));
        sets[lastSet] = animId;
        banks[lastSet] = imageId;
        resources = sheets;
        setIds = sets;
        bankIds = banks;
        Display2.flush();
    }

    public static int getLastSet() {
        return lastSet;
    }

    public static int getLastBank() {
        // Valid only after a loadResource call, while lastSet is a real index.
        return bankIds[lastSet];
    }

    public static void releaseAll() {
        resources = new SpriteSheet[0];
        setIds = new int[0];
        bankIds = new int[0];
        lastSet = -1;
    }
}
