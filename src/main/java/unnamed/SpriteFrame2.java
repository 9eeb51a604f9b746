/*
 * SpriteFrame2 is a Widget that stands for one frame of a SpriteSheet. It stores the frame's index
 * and its rectangle: offset and size. Drawing and input handling pass that index on to the sheet,
 * while size and flip queries are answered from the stored rectangle.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class SpriteFrame2 extends Widget {

	// Frame object that separates a sprite subsection (frame) from the
	// sprite sheet itself

	private final SpriteSheet sheet;
	private final short frameIndex;
	public final short offsetX;
	public final short offsetY;
	public final short width;
	public final short height;

	/**
	 * The rect array is read as offsetX, offsetY, width, height, and each value is narrowed to
	 * short.
	 */
	SpriteFrame2(SpriteSheet sheet, int frame, int[] rect) {
		this.sheet = sheet;
		this.frameIndex = (short) frame;
		this.offsetX = (short) rect[0];
		this.offsetY = (short) rect[1];
		this.width = (short) rect[2];
		this.height = (short) rect[3];
	}
	
	/**
	 * Bit 2 of mode mirrors the frame horizontally, so the returned offset becomes the negated
	 * right edge. With offsetX 3 and width 10, it gives -13.
	 */
	@Override
	public int getFlippedX(int mode) {
		return (mode & 2) == 0 ? offsetX : (-(offsetX + width));
	}

	/**
	 * Bit 1 of mode mirrors vertically in the same way, using offsetY and height.
	 */
	@Override
	public int getFlippedY(int mode) {
		return (mode & 1) == 0 ? offsetY : (-(offsetY + height));
	}

	/**
	 * The argument is ignored because a single frame has only one size.
	 */
	@Override
	public int getItemWidth(int m) {
		return width;
	}

	@Override
	public int getItemHeight(int m) {
		return height;
	}

	@Override
	public void drawAt(Graphics g, int x, int y, int flags) {
		sheet.drawFrame(g, this.frameIndex, x, y, flags);
	}

	@Override
	public int handleInput(int mode, int[] rect, int index) {
		return sheet.handleFrameInput(this.frameIndex, mode, rect, index);
	}
	
	@Override
	public int handleInputSprites(int mode, Rect[] rects, int count) {
		return sheet.handleFrameInputSprites(this.frameIndex, mode, rects, count);
	}

	/**
	 * Always reports state 1.
	 */
	public int getState() {
		return 1;
	}
}
