/*
 * Starts the game once per JVM in the emulator's headless host, then drives it as a player would
 * by pressing, dragging and releasing the pointer through the display, with 45 ms sleeps as frames
 * between events. Tests read game state through GameCore's statics and through private fields
 * fetched by reflection. waitFor polls a condition once per frame until it holds or 20 s pass.
 * boot() has to run first, because the display and GameCore's screen exist only once the MIDlet is
 * running.
 */
package unnamed;

import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Boots the MIDlet once per JVM in MicroEmulator's headless host and touches its screen as a player does. */
final class Phone {
    /**
     * Set inside the synchronized boot(), so concurrent callers start the emulator only once.
     */
    private static boolean booted;

    static synchronized void boot() {
        if (!booted) {
            // user.home points at a new directory, made unique by nanoTime, before the emulator
            // starts, so this run doesn't share that directory with an earlier one.
            File home = new File(System.getProperty("java.io.tmpdir"), "regius-test-" + System.nanoTime());
            home.mkdirs();
            System.setProperty("user.home", home.getPath());
            // --usesystemclassloader makes the MIDlet load the same classes the tests use, so
            // GameCore's statics seen here are the game's own.
            Headless.main(new String[] { "--usesystemclassloader", "--device", "org/microemu/device/large/device.xml", "main.RegiusMIDlet" });
            booted = true;
            waitFor("the splash screen", () -> screen() instanceof SceneController);
        }
    }

    static BaseScreen screen() {
        Device device = GameCore.currentScreen;
        return device == null ? null : device.screen;
    }

    // a private field of the game, read as the test's eyes on the screen
    static Object get(Object owner, String name) {
        try {
            // getDeclaredField looks only at the object's own class, not its superclasses, and any
            // lookup or access failure becomes an AssertionError that fails the test at that read.
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    // the SceneController showing scene id, built and waiting for the player
    static boolean onScene(int id) {
        BaseScreen screen = screen();
        // Requires a built scene and no pause, so a controller still loading or paused on that id
        // doesn't count.
        return screen instanceof SceneController && screen.scene != null && !screen.paused && (Integer) get(screen, "sceneId") == id;
    }

    static GameScreen game() {
        return screen() instanceof GameScreen ? (GameScreen) screen() : null;
    }

    static boolean inPlay() {
        GameScreen game = game();
        // Play means phase 1, subStep 0 and the game's own paused field false.
        return game != null && game.phase == 1 && game.subStep == 0 && !(Boolean) get(game, "paused");
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static void tap(int x, int y) {
        // Two frames after the press and two after the release give the game loop time to see each
        // event separately.
        display().pointerPressed(x, y);
        frames(2);
        display().pointerReleased(x, y);
        frames(2);
    }

    static void drag(int fromX, int fromY, int toX, int toY) {
        display().pointerPressed(fromX, fromY);
        frames(2);
        display().pointerDragged(toX, toY);
        frames(2);
        display().pointerReleased(toX, toY);
        frames(2);
    }

    static void frames(int n) {
        try {
            // n frames sleep for n * 45 ms, so frames(0) returns at once.
            Thread.sleep(n * 45L);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static void waitFor(String what, BooleanSupplier condition) {
        // The condition is checked before each frame, so one that already holds costs no wait;
        // after 20 000 ms the wait fails with the name of what it waited for.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            frames(1);
        }
    }
}
