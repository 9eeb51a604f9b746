package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The text layer of a screen: labels and text boxes with an alignment state each, a message box,
 * and the selectable items that ItemListScreen and PromptPanel lay out.
 */
public class ListScreen {
    protected boolean visible = true;
    protected Widget cursor;
    protected int cursorResourceId;
    protected int cursorBank;
    protected int cursorSet;
    protected int areaX;
    protected int areaY;
    protected int areaWidth;
    protected int areaHeight;
    protected int[] itemTextIds = new int[0];
    protected int itemCount;
    protected int itemWidth;
    protected int itemHeight;
    protected int itemOffsetX;
    protected int itemSpacing;
    protected int visibleCount;
    protected int firstVisible;
    protected int selectedIndex;
    protected int scrollX;
    protected int scrollY;
    protected int scrollSpeed;
    protected String body;
    protected int alignment;
    private String[] texts = new String[0];
    private int[][] boxes = new int[0][];
    private int[] states = new int[0];
    private int textCount;
    private String message = "";
    private int[] messageBox;
    private int mode;
    private int fadeTime;
    private long shownAt;

    // room for n texts; texts already added stay
    public void setStyle(int n) {
        // Only grows: a smaller n leaves the arrays and texts as they are.
        if (n > texts.length) {
            String[] t = new String[n];
            int[][] b = new int[n][];
            int[] s = new int[n];
            System.arraycopy(texts, 0, t, 0, textCount);
            System.arraycopy(boxes, 0, b, 0, textCount);
            System.arraycopy(states, 0, s, 0, textCount);
            texts = t;
            boxes = b;
            states = s;
        }
    }

    // a text at x, y, w wide, from the left edge until setItemState centres it; a height wraps it in a box
    public void addText(String text, int x, int y, int w, int h) {
        setStyle(textCount + 1);
        setLine(textCount, text, x, y, w);
        // setLine has just made a new box with height 0, so the height must be written after it.
        boxes[textCount++][3] = h;
    }

    public void addItem(String text, int x, int y) {
        addText(text, x, y, 0, 0);
    }

    public void addLabel(String text, int x, int y, int w) {
        addText(text, x, y, w, 0);
    }

    // a title given by its text id
    public void addImage(int textId, int x, int y, int w) {
        addLabel(GameCore.currentLevel.getText(textId), x, y, w);
    }

    public void setPrompt(int textId, int x, int y) {
        // Placed relative to the area, 4 pixels lower, with the area's full width.
        addImage(textId, areaX + x, areaY + y + 4, areaWidth);
    }

    /**
     * Gives the text a new box with height 0, so a line set here is never wrapped; its alignment
     * state stays.
     */
    public void setLine(int i, String text, int x, int y, int w) {
        texts[i] = text;
        boxes[i] = new int[] { x, y, w, 0 };
    }

    public void setItemText(int i, String text) {
        texts[i] = text;
    }

    // 0: from the left edge, 1: centred
    public void setItemState(int i, int state) {
        states[i] = state;
    }

    public void showMessage(String text, int x, int y, int w, int h) {
        message = text;
        messageBox = new int[] { x, y, w, h };
    }

    // 1: play goes on, only the first text; 2: the message waits for a tap on a panel
    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setText(String text) {
        body = text;
    }

    public void setAlignment(int alignment) {
        this.alignment = alignment;
    }

    public void setItemCount(int n) {
        itemCount = n;
    }

    public void setBounds(int x, int y, int w, int h) {
        areaX = x;
        areaY = y;
        areaWidth = w;
        areaHeight = h;
    }

    public void setItems(int[] textIds) {
        itemTextIds = textIds;
    }

    protected void setItemSize(int w, int h) {
        itemWidth = w;
        itemHeight = h;
    }

    public void layout() {
    }

    // taps are taken once the layer has been shown for this long
    public void setFadeTime(int ms) {
        fadeTime = ms;
    }

    /**
     * Restarts the fadeTime wait; setActive shows or hides without restarting it.
     */
    public void setVisible(boolean shown) {
        visible = shown;
        shownAt = DeviceBridge.currentTimeMillis();
    }

    public void setActive(boolean active) {
        visible = active;
    }

    public void dispose() {
        visible = false;
    }

    public int getRowHeight() {
        return itemSpacing + itemHeight;
    }

    /**
     * Example: areaY 40, spacing 4, item height 20: row 2 is at 40 + 4 + 24 * 2 = 92.
     */
    public int getRowY(int row) {
        return areaY + itemSpacing + getRowHeight() * row;
    }

    /**
     * Counted from the first visible item, so the result changes as the list scrolls.
     */
    public int getRowIndex(int textId) {
        for (int i = 0; i < itemCount; i++) {
            if (itemTextIds[i] == textId) {
                return i - firstVisible;
            }
        }
        return -1;
    }

    public void scrollUp() {
        if (firstVisible > 0) {
            firstVisible--;
        }
    }

    public void scrollDown() {
        // Stops once the last item is in view: firstVisible + visibleCount never passes itemCount
        // by scrolling.
        if (firstVisible + visibleCount < itemCount) {
            firstVisible++;
        }
    }

    // the text id of the item released on, once; -1 otherwise
    public int getChoice() {
        // Read on every call, so the highlight follows the finger even when nothing is chosen.
        selectedIndex = Device.pointer.findHotRect();
        int row = Device.pointer.findReleaseRect();
        // A release chooses nothing while hidden, past the last item, or sooner than fadeTime
        // after setVisible.
        if (!visible || row < 0 || firstVisible + row >= itemCount || DeviceBridge.currentTimeMillis() - shownAt < fadeTime) {
            return -1;
        }
        return itemTextIds[firstVisible + row];
    }

    public static void resetScroll() {
        Device.pointer.resetPointerX();
        Device.pointer.resetPointerY();
    }

    public static void resetTouches() {
        Device.pointer.reset();
    }

    // one touch row per item, centred in the area
    public static void setupScrollArea(int count, int rowHeight, int[] area) {
        int[][] rows = new int[count][];
        for (int i = 0; i < count; i++) {
            rows[i] = new int[] { area[0], area[1] + (area[3] - rowHeight * count) / 2 + rowHeight * i, area[2], rowHeight };
        }
        Device.pointer.initHotRects(0, rows, area);
    }

    public static void setScrollBounds(int maxX, int maxY, int minX, int minY) {
        Device.pointer.setBounds(maxX, maxY, minX, minY);
    }

    // the frame of a panel; what lies under it stays visible
    protected void drawPanel(Graphics g, int x, int y, int w, int h) {
        g.setColor(0xffffff);
        // drawRect covers one pixel more than its width and height, so w - 1 and h - 1 keep the
        // frame inside w by h.
        g.drawRect(x, y, w - 1, h - 1);
    }

    public void paint(Graphics g) {
        if (!visible) {
            return;
        }
        g.setColor(0xffffff);
        for (int i = 0; i < (mode == 1 ? 1 : textCount); i++) {
            if (texts[i] != null) {
                drawText(g, texts[i], boxes[i], states[i] == 1);
            }
        }
        // A message of only spaces draws nothing, not even its panel.
        if (mode != 1 && messageBox != null && message.trim().length() > 0) {
            if (mode == 2) {
                drawPanel(g, messageBox[0], messageBox[1], messageBox[2], messageBox[3]);
            }
            // Inset 4 pixels on each side of the message box and always centred.
            drawText(g, message, new int[] { messageBox[0] + 4, messageBox[1] + 4, messageBox[2] - 8, messageBox[3] }, true);
        }
    }

    // draws text in box {x, y, w, h}: word-wrapped to w when h is set, centred on w when asked
    protected void drawText(Graphics g, String text, int[] box, boolean centred) {
        TextFont font = GameCore.renderer;
        int y = box[1];
        int start = 0;
        while (start < text.length()) {
            int end = text.length();
            int newline = text.indexOf('\n', start);
            if (newline >= 0) {
                end = newline;
            }
            // Without a height the line is never wrapped and may run past w.
            if (box[3] > 0) {
                // Moves end back to the last space until the line fits; with no space after start
                // it drops one character at a time. At least one character always stays, so the
                // outer loop moves on.
                while (end > start + 1 && font.measureRange(text, start, end - start) > box[2]) {
                    int space = text.lastIndexOf(' ', end - 1);
                    // A space right at start is not taken, so no empty line comes out.
                    end = space > start ? space : end - 1;
                }
            }
            String line = text.substring(start, end);
            if (centred) {
                font.drawString(g, line, box[0] + box[2] / 2, y, Graphics.TOP | Graphics.HCENTER);
            } else {
                font.drawString(g, line, box[0], y, Graphics.TOP | Graphics.LEFT);
            }
            y += font.getHeight();
            // Skips the single space or newline the line broke at; other spaces stay at the start
            // of the next line.
            start = end < text.length() && (text.charAt(end) == ' ' || text.charAt(end) == '\n') ? end + 1 : end;
        }
    }
}
