/*
 * Central game state kept mostly in statics, which the constructor fills and publishes as
 * instance, so it must run before other code reads them. activateImage loads one of three sprite
 * slots on demand and gives its frames to the text renderer. render clears the canvas once per
 * request, then draws the current screen in a centred 240 by 320 area. A lazily built sound menu
 * per sound set backs the start, play, stop, switch and release calls.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class GameCore {
    public static DeviceBridge canvas;
    public static GameCore instance;
    public static Device currentScreen;
    public static AudioPlayer audio;
    public static SaveData saveData;
    public static int[] imageIds;
    /**
     * Frames per slot, parallel to imageIds; loadImage allocates three slots.
     */
    private SpriteFrame[][] tileCache;
    /**
     * Resource id whose frames the renderer currently holds, or -1 when none.
     */
    public static int activeImageId;
    public static int currentLevelId;
    public static int currentSoundSet;
    public static int lastState; 
    public static FastRandom random;
    public static TextFont renderer;
    public static Level currentLevel;
    private boolean paused;
    public static boolean firstRun;
    public boolean needsRedraw;
    public int selection;
    /**
     * soundOn is true while a sound menu is loaded; soundPlaying is true once a play call has run
     * since the last stop.
     */
    public static boolean soundOn;
    public static boolean soundPlaying;
    private Menu sounds;

    public GameCore(final DeviceBridge bridge) {
        this.tileCache = null;
        GameCore.canvas = bridge;
        GameCore.instance = this;
        GameCore.saveData = new SaveData();
        GameCore.audio = new AudioPlayer();
        GameCore.renderer = new TextFont();
        GameCore.random = new FastRandom(System.currentTimeMillis());
        GameCore.lastState = 0; 
        GameCore.currentLevelId = -1;
        GameCore.activeImageId = -1;
        this.selection = -1;
        GameCore.imageIds = null;
        this.paused = false;
        GameCore.firstRun = true;
        this.needsRedraw = true;
        GameCore.soundOn = false;
        GameCore.soundPlaying = false;
        GameCore.currentSoundSet = -1;
    }

    /**
     * Skipped while paused; otherwise builds the screen the first time and calls init on it after
     * that.
     */
    public void initScreen() {
        if (!this.paused) {
            if (GameCore.currentScreen == null) {
                GameCore.currentScreen = new Device();
            }
            else {
                GameCore.currentScreen.init();
            }
        }
    }

    /**
     * Loads the slot (0 to 2) if it is not cached, then swaps the renderer's glyphs only when its
     * resource differs from the active one. Example: activateImage(1) on a fresh core loads slot
     * 1, sets activeImageId to imageIds[1] and gives the renderer that slot's frames.
     */
    public void activateImage(final int imgId) {
        if (this.tileCache == null || this.tileCache[imgId] == null) {
            this.loadImage(imgId);
        }
        if (GameCore.activeImageId != GameCore.imageIds[imgId]) {
            GameCore.activeImageId = GameCore.imageIds[imgId];
            GameCore.renderer.setGlyphs(this.tileCache[imgId]);
        }
    }

    /**
     * Reloads a slot only when it does not hold its listed id, so a slot set to -1 by unloadImage
     * always reloads; both arrays are created lazily with three entries, so valid slots run from 0
     * to 2.
     */
    public void loadImage(final int imgId) {
        final int[] imageIdList = { 18432, 18434, 18433 };
        if (GameCore.imageIds == null) {
            GameCore.imageIds = new int[imageIdList.length];
        }
        if (this.tileCache == null) {
            this.tileCache = new SpriteFrame[imageIdList.length][];
        }
        if (GameCore.imageIds[imgId] != imageIdList[imgId]) {
            this.tileCache[imgId] = null;
            GameCore.imageIds[imgId] = imageIdList[imgId];
            this.tileCache[imgId] = Display2.loadSprites(GameCore.imageIds[imgId]);
            Display2.flush();
        }
    }

    /**
     * Needs loadImage to have run, because both arrays are used without null checks; the -1 forces
     * the next load of this slot to read it again.
     */
    public void unloadImage(final int imgId) {
        if (this.tileCache[imgId] != null) {
            this.tileCache[imgId] = null;
        }
        GameCore.imageIds[imgId] = -1;
    }

    /**
     * Non-negative except when nextInt returns Integer.MIN_VALUE, which Math.abs returns
     * unchanged.
     */
    public static int nextRandom() {
        return Math.abs(GameCore.random.nextInt());
    }

    public void pause() {
        this.paused = true;
        if (GameCore.currentScreen != null) {
            GameCore.currentScreen.pause();
        }
    }

    public void setLevel(final int level) {
        GameCore.currentLevelId = level;
        GameCore.currentLevel = Display2.loadLevel(level);
        Display2.flush();
    }

    public void resume() {
        this.paused = false;
        if (GameCore.currentScreen != null) {
            GameCore.currentScreen.resume();
        }
    }

    /**
     * Example: a 360 by 640 canvas gives an offset of (60, 160); a 176 by 208 canvas gives (-32,
     * -56), so the edges of the 240 by 320 area are cut off.
     */
    public void render(final Graphics g) {
        if (this.needsRedraw) {
            g.setColor(0);
            g.setClip(0, 0, GameCore.canvas.getWidth(), GameCore.canvas.getHeight());
            g.fillRect(0, 0, GameCore.canvas.getWidth(), GameCore.canvas.getHeight());
            GameCore.canvas.setOrigin((GameCore.canvas.getWidth() - 240) / 2, (GameCore.canvas.getHeight() - 320) / 2);
            this.needsRedraw = false;
        }
        g.translate((GameCore.canvas.getWidth() - 240) / 2, (GameCore.canvas.getHeight() - 320) / 2);
        if (GameCore.currentScreen != null) {
            GameCore.currentScreen.render(g);
        }
        // Undoes the translation so later drawing on this Graphics uses canvas coordinates again.
        g.translate(-(GameCore.canvas.getWidth() - 240) / 2, -(GameCore.canvas.getHeight() - 320) / 2);
    }

    /**
     * Builds the menu only when none exists: set 0 loads eight slots, set 1 loads two, and any
     * other id loads none, yet soundOn is still set. currentSoundSet is recorded even when a menu
     * already exists, so changing sets needs releaseSounds first, as switchSounds does.
     */
    public void startSounds(final int setId) {
        if (this.sounds == null) {
            this.sounds = new SoftKeyMenu(GameCore.canvas, 10);
            switch (setId) {
                case 0: {
                    this.sounds.load(0, 19461, 1, 0);
                    this.sounds.load(1, 19462, 1, 0);
                    this.sounds.load(2, 19457, 1, 0);
                    this.sounds.load(3, 19463, 1, 0);
                    this.sounds.load(4, 19460, 1, 0);
                    this.sounds.load(5, 19458, -1, 0);
                    this.sounds.load(6, 19459, 1, 0);
                    this.sounds.load(7, 19456, 1, 0);
                    break;
                }
                case 1: {
                    this.sounds.load(0, 19462, 1, 0);
                    this.sounds.load(1, 19457, 1, 0);
                    break;
                }
            }
            Display2.flush();
            GameCore.soundOn = true;
            GameCore.soundPlaying = false;
        }
        GameCore.currentSoundSet = setId;
    }

    public void playFirstSound() {
        if (GameCore.soundOn && !GameCore.soundPlaying) {
            this.sounds.play(0, 0);
            GameCore.soundPlaying = true;
        }
    }

    /**
     * Stops whatever is playing first; the slot goes in as the second argument to play, with 0
     * first.
     */
    public void playSound(final int slot) {
        this.stopSounds();
        if (GameCore.soundOn) {
            this.sounds.play(0, slot);
            GameCore.soundPlaying = true;
        }
    }

    public void stopSounds() {
        if (GameCore.soundOn && GameCore.soundPlaying) {
            switch (GameCore.currentSoundSet) {
                case 0: {
                    for (int i = 0; i < 8; ++i) {
                        this.sounds.stop(i);
                    }
                    break;
                }
                case 1: {
                    this.sounds.stop(0);
                    this.sounds.stop(1);
                    break;
                }
            }
            GameCore.soundPlaying = false;
        }
    }

    /**
     * Stops before shutdown, then clears the flags so that switchSounds and playFirstSound do
     * nothing until startSounds runs again.
     */
    public void releaseSounds() {
        if (this.sounds != null) {
            this.stopSounds();
            this.sounds.shutdown();
            this.sounds = null;
            GameCore.soundOn = false;
            GameCore.currentSoundSet = -1;
        }
    }

    /**
     * Does nothing while sound is off; a different set replaces the loaded one, and the same set
     * restarts slot 0 only if nothing is playing.
     */
    public void switchSounds(final int setId) {
        if (GameCore.soundOn) {
            if (setId != GameCore.currentSoundSet) {
                this.releaseSounds();
                this.startSounds(setId);
            }
            else if (!GameCore.soundPlaying) {
                this.playFirstSound();
            }
        }
    }

    /**
     * Resets the statics for shutdown but leaves the sound menu alone, so callers release it
     * first; random and renderer stay null until a new GameCore is built.
     */
    public static void destroy() {
        GameCore.canvas = null;
        if (GameCore.currentScreen != null) {
            GameCore.currentScreen.release();
            GameCore.currentScreen = null;
        }
        AudioPlayer.releaseAll();
        GameCore.audio = null;
        GameCore.saveData = null;
        if (GameCore.imageIds != null) {
            for (int i = 0; i < GameCore.imageIds.length; ++i) {
                GameCore.imageIds[i] = -1;
            }
        }
        GameCore.activeImageId = -1;
        GameCore.currentLevelId = -1;
        GameCore.currentSoundSet = -1;
        GameCore.lastState = -1;
        GameCore.random = null;
        GameCore.renderer = null;
        GameCore.currentLevel = null;
        GameCore.firstRun = true;
    }

}
