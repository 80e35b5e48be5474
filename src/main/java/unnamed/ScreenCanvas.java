package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Dummy canvas object used to determine screen dimensions for this phone.
 */
public final class ScreenCanvas extends Canvas {
	/**
	 * Value of getWidth(); only valid after it is painted.
	 */
	public int width;
	/**
	 * Value of getHeight(); only valid after it is painted.
	 */
	public int height;
	/**
	 * Flag becomes true after this canvas is painted.
	 */
	public boolean painted = false;

	/**
	 * Override of getWidth() to return our saved value.
	 */
	public final int getWidth() {
		return width;
	}

	/**
	 * Override of getHeight() to return our saved value.
	 */
	public final int getHeight() {
		return height;
	}

	/**
	 * Paint callback method; called when screen is completely refreshed.
	 */
	public final void paint(javax.microedition.lcdui.Graphics g) {
		// save width, height
		width = g.getClipWidth();
		// The clip of the first full repaint is taken as the screen size, which is why getWidth
		// and getHeight return these saved values.
		height = g.getClipHeight();
		// blank out the screen
		g.setColor(0xffffff);
		// The painted flag is set last, so a thread polling it sees width and height already
		// stored.
		g.fillRect(0, 0, width, height);
		// mark that we painted this canvas
		painted = true;
	}
}
