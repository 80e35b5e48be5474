/*
 * A full-width menu row that draws an online-status icon and a text label, vertically centred in a
 * height fixed once for all rows from the small system font and the first online icon.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MenuItem extends Panel implements Bounded {
    private static final Font font;
    private static final int rowHeight;
    private static final int iconOffsetY;
    private static final int textOffsetY;
    public String name = null;
    public String label = null;
    public String value = null;
    public int iconIndex = 2;

    static {
        // Row height fits the taller of one text line and the first online icon, plus 4 pixels of
        // padding. This needs AppContext.onlineIcons loaded before this class is first used.
        font       = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        rowHeight  = Math.max(font.getHeight(), AppContext.onlineIcons[0].getHeight()) + 4;
        // E.g. font height 14 and icon height 16 give rowHeight 20, iconOffsetY 2 and textOffsetY
        // 3.
        iconOffsetY = (rowHeight - AppContext.onlineIcons[0].getHeight()) / 2;
        textOffsetY = (rowHeight - font.getHeight()) / 2;
    }

    public MenuItem(String name, String label) {
        super(0, 0, AppContext.canvasWidth, rowHeight);
        this.name = name;
        // value and label start equal, and setValue keeps them equal.
        this.value = label;
        this.label = label;
    }

    public final synchronized void setValue(String text) {
    	value = text;
        label = text;
    }

    public final synchronized int getPreferredWidth() {
        return iconIndex;
    }

    public final int getPreferredHeight() {
        return 1;
    }

    public final void paintItem(Graphics g) {
        super.paintItem(g);
        // The icon is placed past a gap the width of the first group icon plus 2 pixels.
        int iconX = AppContext.groupIcons[0].getWidth() + 2;
        g.drawImage(AppContext.onlineIcons[iconIndex], iconX, y+ iconOffsetY, Graphics.LEFT|Graphics.TOP);
        // Text starts 2 pixels right of the chosen icon, so iconIndex must be a valid index into
        // onlineIcons.
        int textX = iconX + AppContext.onlineIcons[iconIndex].getWidth() + 2;
        g.setColor(0);
        g.drawString(label, textX, y+ textOffsetY, Graphics.LEFT|Graphics.TOP);
    }
}
