package unnamed;

// Touch state of one key group in TouchDispatcher.
class SlotState {
    byte type;
    boolean down;
    boolean fired;
    boolean cancel;
    boolean[] slotDown;
}
