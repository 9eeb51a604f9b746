/*
 * Holds a hit-test rectangle plus per-area input state that is copied from pending fields to
 * latched ones.
 */
package unnamed;

public class ClickableArea {
    public byte kind;
    public byte group;
    public int x;
    public int y;
    public int width;
    public int height;
    public byte layer;
    public int priority;
    public boolean selected;
    public boolean enabled;
    boolean[] keyStates;
    boolean wasDown;
    boolean[] prevKeyStates;
    int pressCount;
    short bindingId;
    long lastEventTime;
    private static final Object stateLock = new Object();
    boolean dirty;
    SlotState owner;
    byte pendingKeys;
    boolean pendingFire;
    boolean pendingCancel;
    byte lastKeys;
    boolean firedFlag;
    boolean cancelFlag;

    /**
     * Half-open test: with x 10 and width 5, points 10 to 14 are inside and 15 is outside.
     */
    public boolean containsPoint(int i, int j) {
        return i >= x && i < x + width && j >= y && j < y + height;
    }

    // copies the pending input into the latched fields under the lock
    void latchInput() {
        // The lock is static, so latches on all instances are serialised together. pendingFire is
        // not cleared, so firedFlag repeats it until it changes.
        synchronized (ClickableArea.stateLock) {
            lastKeys = pendingKeys;
            firedFlag = pendingFire;
            cancelFlag = pendingCancel;
            pendingKeys = 0;
            pendingCancel = false;
        }
    }
}
