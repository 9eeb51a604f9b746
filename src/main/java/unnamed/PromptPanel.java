/*
 * Draws a question panel at fixed bounds with a body text and one button per item along its bottom
 * edge, and registers the button rects as pointer hot rects.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/** A question on a panel: a title, a body text and a row of buttons (34 yes, 35 no). */
public class PromptPanel extends ListScreen {
    private int[][] buttons;

    public PromptPanel() {
        setBounds(16, 72, 208, 176);
    }

    public void layout() {
        // Sized for two buttons: width 208 gives 92 each, at areaX+8 and areaX+108, with 8-pixel
        // margins and gap.
        int w = (areaWidth - 24) / 2;
        // paint reads buttons, so layout must run first.
        buttons = new int[itemCount][];
        for (int i = 0; i < itemCount; i++) {
            buttons[i] = new int[] { areaX + 8 + i * (w + 8), areaY + areaHeight - 40, w, 32 };
        }
        Device.pointer.initHotRects(0, buttons, new int[] { areaX, areaY, areaWidth, areaHeight });
    }

    public void paint(Graphics g) {
        if (visible) {
            drawPanel(g, areaX, areaY, areaWidth, areaHeight);
            int top = areaY + GameCore.renderer.getHeight() + 12;
            // The body stops 48 pixels above the bottom, leaving room for the 32-pixel buttons.
            drawText(g, body, new int[] { areaX + 8, top, areaWidth - 16, areaY + areaHeight - 48 - top }, alignment != 0);
            for (int i = 0; i < itemCount; i++) {
                g.drawRect(buttons[i][0], buttons[i][1], buttons[i][2], buttons[i][3]);
                drawText(g, GameCore.currentLevel.getText(itemTextIds[i]), new int[] { buttons[i][0], buttons[i][1] + 8, buttons[i][2], 0 }, true);
            }
        }
        super.paint(g);
    }
}
