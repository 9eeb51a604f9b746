/*
 * Each slot holds at most one Player, which load creates, realizes and gives its loop count. play
 * and stop act on that slot, and playing records the slot last started. Any media failure leaves
 * the slot null, so later calls on that slot do nothing.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/** Plays the sounds /<id>.wav with javax.microedition.media; without an audio line the game goes on silently. */
public class SoftKeyMenu implements Menu {
    private final Player[] players;
    int playing = -1;

    public SoftKeyMenu(DeviceBridge canvas, int slots) {
        players = new Player[slots];
    }

    public void load(int slot, int soundId, int loops, int unused) {
        try {
            // A missing file makes createPlayer throw. The catch below then leaves the slot empty.
            InputStream in = getClass().getResourceAsStream("/" + soundId + ".wav");
            players[slot] = Manager.createPlayer(in, "audio/x-wav");
            players[slot].realize();
            players[slot].setLoopCount(loops);
        } catch (Exception e) {
            players[slot] = null;
        }
    }

    public void play(int channel, int slot) {
        playing = slot;
        try {
            if (players[slot] != null) {
                players[slot].start();
            }
        } catch (MediaException e) {
            players[slot] = null;
        }
    }

    public void stop(int slot) {
        if (playing == slot) {
            playing = -1;
        }
        try {
            if (players[slot] != null) {
                players[slot].stop();
                // Rewinding to time 0 makes the next play start from the beginning instead of
                // where it stopped.
                players[slot].setMediaTime(0);
            }
        } catch (MediaException e) {
            players[slot] = null;
        }
    }

    public void shutdown() {
        // Each player is closed and the slot cleared, so a slot needs load again before it can
        // play.
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null) {
                players[i].close();
                players[i] = null;
            }
        }
        playing = -1;
    }
}
