/*
 * Base of the game's screens. init resets state and marks the screen paused. Each update ticks
 * every Scene layer and, while paused, calls advanceScript; once step is 0 the subclass hooks
 * prepareItems and buildScreen run, queued layers are committed and copied into levels, and the
 * screen unpauses. Layers added with add or addLayer wait in pending until commitLayers, and draw
 * and update read only the levels copy.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/** A screen: its scene, text layer and the list of layers painted each frame. */
public abstract class BaseScreen {
    protected Scene scene;
    protected ListScreen screen;
    protected Level level;
    protected Transitions keys;
    protected Object[] levels;
    protected Overlay[] overlays;
    protected boolean paused;
    protected boolean initializing;
    protected int delta;
    protected int time;
    protected int step;
    /**
     * Committed layers, in paint order.
     */
    private Vector layers;
    /**
     * Layers queued by add/addLayer, not yet visible.
     */
    private Vector pending;

    public void init() {
        level = GameCore.currentLevel;
        scene = null;
        screen = null;
        levels = new Object[0];
        layers = new Vector();
        pending = new Vector();
        step = 0;
        time = 0;
        paused = true;
        initializing = true;
    }

    public void update() {
        delta = Overlay.getFrameDelta();
        // Accumulates the elapsed milliseconds since init.
        time += delta;
        for (int i = 0; i < levels.length; i++) {
            if (levels[i] instanceof Scene) {
                ((Scene) levels[i]).tick();
            }
        }
        updateScene();
    }

    // builds the screen one part per frame: the scene, the items, the text layer
    public void updateScene() {
        if (paused) {
            advanceScript();
            // step starts at 0 and the base advanceScript leaves it alone, so without an override
            // the build runs on the first update; a subclass holds it off by keeping step nonzero.
            if (step == 0) {
                prepareItems();
                buildScreen();
                commitLayers();
                refreshLayers();
                // Clearing paused makes the build happen once per init.
                paused = false;
            }
        }
    }

    public void advanceScript() {
    }

    public void prepareItems() {
    }

    public void buildScreen() {
    }

    public void add(Scene layer) {
        pending.addElement(layer);
    }

    public void addLayer(ListScreen layer) {
        pending.addElement(layer);
    }

    public void removeLayer(int index) {
        // levels still holds the removed layer until refreshLayers runs.
        layers.removeElementAt(index);
    }

    public void commitLayers() {
        for (int i = 0; i < pending.size(); i++) {
            layers.addElement(pending.elementAt(i));
        }
        pending.removeAllElements();
    }

    public void refreshLayers() {
        // A fresh array each time, so a loop over the old levels is not disturbed.
        levels = new Object[layers.size()];
        layers.copyInto(levels);
    }

    // scenes first, then the screen's own painting, then the text layers on top
    public void draw(Graphics g) {
        for (int i = 0; i < levels.length; i++) {
            if (levels[i] instanceof Scene) {
                ((Scene) levels[i]).paint(g);
            }
        }
        paint(g);
        for (int i = 0; i < levels.length; i++) {
            if (levels[i] instanceof ListScreen) {
                ((ListScreen) levels[i]).paint(g);
            }
        }
    }

    public abstract void paint(Graphics g);
}
