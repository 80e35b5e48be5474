/*
 * Shows the emoticon set as a grid of fixed-size cells on a canvas and lets the user move a black
 * highlight with the direction keys until one is picked or the picker is left. Key events from the
 * UI thread land in a volatile field, and runPicker polls that field and the controller's command
 * queue every 200 ms. It moves the cursor, scrolls topRow so the cursor stays on screen, and
 * repaints. paint draws only the rows from topRow on. The chosen cell's linear index, row times
 * columns plus column, becomes the returned emoticon code.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public final class GridPicker extends Canvas {
    private int topRow = 0;
    private int cursorCol = 0;
    private int cursorRow = 0;
    private int columns;
    private int rowCount;
    private int visibleRows;
    private int cellWidth;
    private int cellHeight;
    private static final Command selectCommand = new Command("Select", Command.OK, 1);
    private static final Command exitCommand = new Command("Exit", Command.EXIT, 2);
    private volatile int pendingKey = -1;

    public GridPicker() {
        cellHeight = AppContext.emoticons.maxHeight + 2;
        cellWidth = AppContext.emoticons.maxWidth + 2;
        // Canvas width less a 2-pixel border, divided by the cell width; e.g. width 176 and cell
        // width 20 give 174 / 20 = 8 columns.
        columns = (AppContext.canvasWidth - 2) / cellWidth;
        visibleRows = (AppContext.canvasHeight - 2) / cellHeight;
        // Ceiling division: 30 icons in 8 columns gives (30 + 7) / 8 = 4 rows, the last holding 6
        // icons.
        rowCount = (AppContext.emoticons.uniqueCount() + columns - 1) / columns;
        setCommandListener(AppContext.controller);
        addCommand(selectCommand);
        addCommand(exitCommand);
    }

    public final String runPicker() throws Exception {
        while (true) {
            Command cmd = AppContext.controller.takeCommand();
            int key = pollKeyAction();
            // The Exit command or a state code of 0 ends the picker with null.
            if (cmd == exitCommand || AppContext.state.code == 0) return null;
            if (cmd == selectCommand || key == Canvas.FIRE) break;
            switch (key) {
                case Canvas.UP:
                    if (cursorRow > 0) {
                        cursorRow--;
                        if (cursorRow < topRow) topRow--;
                        repaint();
                    }
                    break;
                case Canvas.LEFT:
                    if (cursorCol > 0) {
                        cursorCol--;
                        repaint();
                    }
                    break;
                case Canvas.RIGHT:
                    // hasCell keeps the cursor off empty slots in a partly filled last row.
                    if (cursorCol < columns - 1 && hasCell(cursorCol + 1, cursorRow)) {
                        cursorCol++;
                        repaint();
                    }
                    break;
                case Canvas.DOWN:
                    if (cursorRow < rowCount - 1 && hasCell(cursorCol, cursorRow + 1)) {
                        cursorRow++;
                        // Scrolls down one row once the cursor passes the bottom visible row.
                        if (cursorRow > topRow + visibleRows - 1) topRow++;
                        repaint();
                    }
                    break;
            }
            // Keeps the connection serviced while this loop blocks the calling thread.
            AppContext.connection.toggleBusy();
            AppContext.connection.checkConnection();
            AppContext.connection.checkInvites();
            Thread.sleep(200L);
        }
        // E.g. row 2, column 3 with 8 columns gives index 19.
        return AppContext.emoticons.getCode(columns * cursorRow + cursorCol);
    }

    private boolean hasCell(int col, int row) {
        if (row * columns + col < AppContext.emoticons.uniqueCount()) return true;
        return false;
    }

    public final void keyPressed(int keyCode) {
        pendingKey = keyCode;
    }

    public final void keyRepeated(int keyCode) {
        pendingKey = keyCode;
    }

    private int toGameAction(int keyCode) {
        int action = 0;
        try {
            // If getGameAction throws on a key code, the action stays 0, which matches no case in
            // the loop's switch.
            action = getGameAction(keyCode);
        } catch (Exception e) {}
        return action;
    }

    // 9999 marks that no key is pending
    private int pollKeyAction() {
        // The 9999 marker also matches no case in the switch, so an idle poll moves nothing.
        if (pendingKey == 9999) return 9999;
        int action = toGameAction(pendingKey);
        // Clears the key so each press or repeat is acted on once.
        pendingKey = 9999;
        return action;
    }

    public final void paint(Graphics g) {
        int col = 0;
        int row = 0;
        // Index of the first icon in the top visible row.
        int index = columns * topRow;
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, AppContext.canvasWidth, AppContext.canvasHeight);
        g.setColor(0);
        // Highlight is drawn before the icons so it sits behind them, 2 pixels larger than a cell
        // and placed relative to topRow.
        g.fillRect(cursorCol * cellWidth, (cursorRow - topRow) * cellHeight, cellWidth + 2, cellHeight + 2);
        while (index < AppContext.emoticons.uniqueCount() && row < visibleRows) {
            AppContext.emoticons.drawUniqueIcon(index, g, 2 + col * cellWidth, 2 + row * cellHeight);
            index++;
            col++;
            if (col >= columns) {
                col = 0;
                row++;
            }
        }
    }
}
