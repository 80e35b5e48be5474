package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Basic class for a widget.
 * 
 */
public class Panel {

	/**
	 * The position of this panel relative to the top-left corner
	 * of the Display.
	 */
	public int x=0, y=0, width=0, height=0;
	/**
	 * Clip settings stored by saveClip and restored by restoreClip.
	 */
	private int clipX=0, clipY=0, clipWidth=0, clipHeight=0;
	/** Is panel selected or not ? */
	public int selected = 0;

	/**
	 * Leaves every field at 0, so nothing is drawn until bounds are set.
	 */
	public Panel() {}

	public Panel(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public final void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public final void setSelected(boolean b) {
		selected = b ? 1 : 0;
	}

	public int getWidth() {
		return width;
	}
	
	public int getHeight() {
		return height;
	}

	/**
	 * The selection frame is inset by 1 pixel so it stays within width by height.
	 */
	public void paintItem(Graphics g) {
		if(selected == 1) {
			g.setColor(0);
			g.drawRect(x, y, width-1, height-1);
		}
	}
	
	/**
	 * Used with restoreClip as a pair. Only one clip is kept, so nested saves overwrite each
	 * other.
	 */
	public final void saveClip(Graphics g) {
		clipWidth = g.getClipWidth();
		clipHeight = g.getClipHeight();
		clipX = g.getClipX();
		clipY = g.getClipY();
	}

	/** Returns the Graphics-object to previous clip settings */
	public final void restoreClip(Graphics g) {
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}	
}
