package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A group of contacts. A group may be open or closed.
 * 
 */
public final class ContactGroup extends Panel implements Bounded {

	/** Values used to calculate row height */
	private static final Font labelFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * Each row is as tall as the larger of the font and the icon, plus 6 pixels. For example, a 14
	 * px font and a 12 px icon give 20.
	 */
	private static final int rowHeight = Math.max(labelFont.getHeight(), AppContext.groupIcons[0].getHeight()) + 6;
	/** Y-offset of the group-icon */
	private static final int iconOffsetY = (rowHeight - AppContext.groupIcons[0].getHeight()) / 2;
	/** Y-offset of the group-label */
	private static final int labelOffsetY = (rowHeight - labelFont.getHeight()) / 2;

	/* States the group can be in */
	public static final int CONTACTS_HIDDEN = 100;
	/**
	 * Kept next to CONTACTS_HIDDEN because paintItem uses state minus 100 as an index into
	 * groupIcons: 0 is closed, 1 is open.
	 */
	public static final int CONTACTS_SHOWN = 101;

	/** Contact-group state (closed vs. expanded) */
	public int state = CONTACTS_HIDDEN;
	public String name;
	public Vector contacts = new Vector(10,10);

	public ContactGroup(String name) {
		super(0,0, AppContext.canvasWidth, rowHeight);
		this.name = name;
	}
	
	public final int getPreferredWidth() {
		// Return current state as "width" value
		return state;
	}

	public final void setState(int state) throws Exception {
		// Any other value would index outside the two group icons.
		Assert.check( state == CONTACTS_HIDDEN || state == CONTACTS_SHOWN, "Internal error 200402261138");
		this.state = state;
	}

	/**
	 * A height of 0 is how ContactScreen recognises a group row.
	 */
	public final int getPreferredHeight() { return 0; }

	public final void paintItem(Graphics g) {
		super.paintItem(g);
		int x = super.x + 2;
		// Gives 0 or 1.
		int img = state-CONTACTS_HIDDEN;

		g.drawImage(AppContext.groupIcons[img], x, super.y + iconOffsetY, Graphics.LEFT | Graphics.TOP);

		x += AppContext.groupIcons[img].getWidth() + 2;

		g.setColor(0x000000);
		g.drawString(name, x, super.y + ContactGroup.labelOffsetY, Graphics.LEFT | Graphics.TOP);

	}
}
