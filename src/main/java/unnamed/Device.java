package unnamed;

import javax.microedition.lcdui.Graphics;

/** The screen manager: runs the current screen each frame and switches screens on their requests. */
public class Device {
    public static PointerInput pointer;
    public BaseScreen screen;
    private boolean paused;

    public Device() {
        pointer = new PointerInput();
        // the language list reads texts before a language is chosen
        GameCore.instance.setLevel(20480);
        screen = new SceneController(1);
        init();
    }

    public synchronized void init() {
        screen.init();
    }

    public synchronized void render(Graphics g) {
        if (!paused) {
            // While paused, pointer.update is skipped, so touches made then never reach the
            // screen.
            pointer.update();
            screen.update();
            // Ids 10 and 11 both start a game; only 10 starts it in demo mode.
            boolean tutorial = Transitions.isPressed(10);
            if (tutorial || Transitions.isPressed(11)) {
                GameScreen game = new GameScreen();
                game.setDemoMode(tutorial);
                show(game, 0);
            } else if (Transitions.isPressed(15)) {
                show(new SceneController(15), 1);
            } else if (Transitions.isPressed(5)) {
                show(new SceneController(5), 1);
            }
        }
        // Drawn even while paused, so the last frame stays on display.
        screen.draw(g);
    }

    /**
     * Called from render, inside its lock, so no other synchronized call sees the new screen
     * before its init.
     */
    private void show(BaseScreen screen, int sounds) {
        GameCore.instance.switchSounds(sounds);
        this.screen = screen;
        init();
    }

    // the phone took the screen: a game in play opens its pause menu
    public synchronized void pause() {
        paused = true;
        if (screen instanceof GameScreen) {
            ((GameScreen) screen).pauseGame();
        }
    }

    public synchronized void resume() {
        paused = false;
    }

    public synchronized void release() {
        pointer.release();
    }
}
