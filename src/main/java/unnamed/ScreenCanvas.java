package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Dummy canvas object used to determine screen dimensions for this phone.
 */
public final class ScreenCanvas extends Canvas {
	/**
	 * Screen width, from the clip of the first paint; only valid after it is painted.
	 */
	public int width;
	/**
	 * Screen height, from the clip of the first paint; only valid after it is painted.
	 */
	public int height;
	/**
	 * Flag becomes true after this canvas is painted.
	 */
	public boolean painted = false;

	/**
	 * Paint callback method; called when screen is completely refreshed.
	 */
	public final void paint(Graphics g) {
		// save width, height
		width = g.getClipWidth();
		// The clip of the first full repaint is taken as the screen size.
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
