/*
 * Hosts the game under the MIDlet lifecycle: the first startApp builds the canvas, then the core
 * around it, and shows the canvas; later starts, pause and destroy only forward to these two.
 */
package main;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCore;
import unnamed.DeviceBridge;
import unnamed.MainCanvas;

public class RegiusMIDlet extends MIDlet {
    private DeviceBridge canvas;
    private GameCore core;

    public void startApp() {
        if (this.canvas == null) {
            this.canvas = new MainCanvas(this);
            this.core = new GameCore(this.canvas);
            Display.getDisplay(this).setCurrent(this.canvas);
            return;
        }
        this.canvas.showNotify();
    }

    /**
     * Sounds are released before destroy, since destroy does not touch the sound menu.
     */
    public void destroyApp(boolean unconditional) {
        GameCore.instance.releaseSounds();
        GameCore.destroy();
        this.core = null;
        this.canvas.exit(3);
    }

    public void pauseApp() {
        this.canvas.hideNotify();
    }
}
