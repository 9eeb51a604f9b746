/*
 * ItemListScreen lays out and draws a scrollable list of text items inside a panel. layout must
 * run before paint because it loads the cursor sprite, works out the row size, spacing and centred
 * text positions, and sets up the shared ListScreen scroll area. paint reuses those values to
 * place each row, the cursor and the text.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/** Screen that lists text items, one per row, centred in its area. */
public class ItemListScreen extends ListScreen {
	private int itemX[]; // Each item position by X. 

	@Override
	public void layout() {
		visible = true;
		// The cursor resource is loaded only when the cached id differs, so repeated layouts reuse
		// the sprite frame.
		if (cursorResourceId != 3077) {
			cursorResourceId = 3077;
			AudioPlayer.loadResource(cursorResourceId, 3072);
			cursorBank = AudioPlayer.getLastBank();
			cursorSet = AudioPlayer.getLastSet();
			cursor = AudioPlayer.resources[cursorSet].getSpriteFrame(9);
		}
		setItemSize(cursor.getItemWidth(1), cursor.getItemHeight(1));
		// This is the smaller of the item count and the number of rows that fit. With areaHeight
		// 100, itemHeight 20 and 3 items, it gives 3.
		visibleCount = itemTextIds.length > areaHeight / itemHeight ? areaHeight / itemHeight : itemTextIds.length; // Total of items can be
															// displayed.
		firstVisible = 0;	// First item displayed: index 0.
		selectedIndex = 0;	// Select the first item.
		itemOffsetX = (areaWidth - itemWidth) / 2;
		// This spreads the leftover height evenly over visibleCount+1 gaps. In the example above
		// it gives (100-60)/4 = 10.
		itemSpacing = (areaHeight - itemHeight * visibleCount) / (visibleCount + 1); // Total of empty space / slot count
		scrollX = 0;
		scrollY = 0;
		scrollSpeed = 0;
		
		itemX = new int[visibleCount];
		for (short i = 0; i < visibleCount; i++) {
			String text = GameCore.currentLevel.getText(itemTextIds[i]);
			int width = GameCore.renderer.measureString(text);
			itemX[i] = areaX + (areaWidth - width) / 2;
		}
		int[] area = {areaX, areaY, areaWidth, areaHeight};
		ListScreen.resetScroll();
		ListScreen.resetTouches();
		ListScreen.setupScrollArea(itemCount, getRowHeight(), area);
		// The lower scroll bound is the height of the rows that do not fit, as a negative value.
		// With 5 items, 3 visible, spacing 10 and height 20, it gives -60.
		int mostRemain = 0;
		if (itemCount > visibleCount)
			mostRemain = (itemCount - visibleCount) * (itemSpacing + itemHeight) * -1;
		ListScreen.setScrollBounds(0, 0, 0, mostRemain);
	}

	@Override
	public void paint(Graphics g) {
		g.setColor(0xffffff);

		if (visible) {
			drawPanel(g, areaX, areaY, areaWidth, areaHeight);

			GameCore.instance.activateImage(1);
			for (short i = 0; i < visibleCount; i++) {
				if (i < itemCount) {
					// The cursor is drawn behind the selected row only after a pointer tap.
					if (i == selectedIndex && PointerInput.tapped) {
						cursor.drawAt(g, itemX[i], areaY
								+ itemSpacing + (itemSpacing + itemHeight) * i, 0);
					}
					// Row i starts at areaY + spacing + (spacing+height)*i, and the text is
					// centred vertically within the row.
					GameCore.renderer.drawString(g, GameCore.currentLevel.getText(itemTextIds[firstVisible + i]),
							itemX[firstVisible + i], areaY + itemSpacing
							+ (itemHeight - GameCore.renderer.getHeight()) / 2
							+ (itemSpacing + itemHeight) * i, Graphics.TOP | Graphics.LEFT);
				}
			}
			Overlay.draw(g);
		}
		super.paint(g);
		
	}
}
