package unnamed;

/** The sound player: numbered slots, each holding one sound. */
public interface Menu {
    void addItem(int slot, int soundId, int loops, int unused);

    void activate(int channel, int slot);

    void clearItem(int slot);

    void shutdown();
}
