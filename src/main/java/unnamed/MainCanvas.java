/*
 * A full-screen canvas whose first showNotify starts one loop thread. The thread runs initScreen
 * once. Each frame it stores the elapsed milliseconds (at least 1) in Overlay.frameDelta, repaints
 * through GameCore.render, checks Overlay.exitCode and sleeps out the rest of a 40 ms frame.
 * Pointer events enter InputEventQueue with phase 1 press, 2 drag, 3 release, and keypad
 * directions become virtual keys through Transitions.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import main.RegiusMIDlet;

/** Full-screen canvas that runs the frame loop and feeds touch and keypad input to the game. */
public class MainCanvas extends DeviceBridge implements Runnable {
    private static final int FRAME_TIME = 40;
    private final RegiusMIDlet midlet;
    private Thread loop;

    public MainCanvas(RegiusMIDlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        InputEventQueue.initBuffers();
        InputEventQueue.setEnabled(true);
    }

    public void showNotify() {
        // Starts the thread only once; later calls only resume the game.
        if (loop == null) {
            loop = new Thread(this);
            loop.start();
        }
        super.showNotify();
    }

    public void run() {
        GameCore.instance.initScreen();
        long last = System.currentTimeMillis();
        // exit clears loop, so the thread ends after its current frame.
        while (loop == Thread.currentThread()) {
            long now = System.currentTimeMillis();
            Overlay.frameDelta = (int) Math.max(1, now - last);
            last = now;
            repaint();
            // Blocks until paint has run, so the sleep below accounts for drawing time.
            serviceRepaints();
            if (Overlay.exitCode >= 0) {
                midlet.destroyApp(true);
            }
            try {
                // A frame that took 15 ms sleeps 25 ms; one over 40 ms still sleeps 1 ms.
                Thread.sleep(Math.max(1, FRAME_TIME - (System.currentTimeMillis() - now)));
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    protected void paint(Graphics g) {
        // Nothing is drawn until GameCore.canvas has been set.
        if (GameCore.canvas != null) {
            GameCore.instance.render(g);
        }
    }

    protected void pointerPressed(int x, int y) {
        InputEventQueue.add((byte) 0, x, y, (byte) 1, System.currentTimeMillis());
    }

    protected void pointerDragged(int x, int y) {
        InputEventQueue.add((byte) 0, x, y, (byte) 2, System.currentTimeMillis());
    }

    protected void pointerReleased(int x, int y) {
        InputEventQueue.add((byte) 0, x, y, (byte) 3, System.currentTimeMillis());
    }

    // keypad: up 14, left 15, right 16, down 17
    protected void keyPressed(int keyCode) {
        // Other keys and game actions are ignored.
        switch (getGameAction(keyCode)) {
            case UP -> pressKey((byte) 14);
            case LEFT -> pressKey((byte) 15);
            case RIGHT -> pressKey((byte) 16);
            case DOWN -> pressKey((byte) 17);
        }
    }

    public void exit(int code) {
        loop = null;
        midlet.notifyDestroyed();
    }
}
