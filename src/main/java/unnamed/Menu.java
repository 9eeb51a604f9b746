package unnamed;

/** The sound player: numbered slots, each holding one sound. */
public interface Menu {
    /**
     * SoftKeyMenu hands loops to the player's loop count and ignores the last argument.
     */
    void load(int slot, int soundId, int loops, int unused);

    void play(int channel, int slot);

    void stop(int slot);

    void shutdown();
}
