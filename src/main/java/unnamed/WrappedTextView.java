/*
 * Wraps text containing emoticon and colour marker characters into at most 35 stored lines and
 * paints a scrollable window of them. setText replaces emoticons, then wrapText splits the text
 * into words with scanWord, measures them with fitsOnLine or fillLine and appends them to the
 * newest line. Measuring and painting both go through drawChar, which also tracks the current
 * colour. clampScroll keeps the newest lines in view while auto-scroll is on, and paintItem draws
 * from scrollOffset downward, right-aligned once AppContext.initialized is set.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class WrappedTextView extends Panel {
    public Font font;

    private final int lineHeight;
    private final int textOffset;
    private final int iconOffset;

    private char currentColor;
    private int lineStart;
    private int lineEnd;

    private Vector lines;
    private int scrollOffset;
    private boolean autoScroll;

    public WrappedTextView(int x, int y, int width, int height, String text)
            throws Exception {
        this.font = Font.getDefaultFont();
        // Lines are as tall as the font or the tallest emoticon, whichever is larger, and the
        // offsets centre the shorter one: with a 12 pixel font and 16 pixel icons, lineHeight is
        // 16, textOffset 2 and iconOffset 0.
        this.lineHeight = Math.max(font.getHeight(), AppContext.emoticons.maxHeight);
        this.textOffset = (lineHeight - font.getHeight()) / 2;
        this.iconOffset = (lineHeight - AppContext.emoticons.maxHeight) / 2;
        this.scrollOffset = 0;
        this.autoScroll = true;
        this.lines = new Vector(35);
        this.currentColor = '\ufffe';
        this.lineStart = 0;
        this.lineEnd = 0;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        setText(text);
    }

    /**
     * Only the lines and scroll state are reset; the next setText starts a new line as usual.
     */
    public synchronized void reset() {
        scrollOffset = 0;
        autoScroll = true;
        lines = new Vector(35);
    }

    /**
     * Each call appends its text as new lines after the existing ones rather than replacing them,
     * because wrapText always begins with a fresh line.
     */
    public synchronized void setText(String text) throws Exception {
        text = AppContext.emoticons.replaceEmoticons(text);
        wrapText(text);
        clampScroll();
    }

    private void startNewLine() {
        StringBuffer buffer = new StringBuffer();
        // Each line begins with the colour in effect, so painting it restores that colour even
        // after earlier lines have scrolled away; measuring also goes through drawChar, so a
        // wrapped line carries the colour reached at the break.
        buffer.append(currentColor);
        lines.addElement(buffer);
        // Keeps at most 35 lines by dropping the oldest.
        if (lines.size() > 35) {
            lines.removeElementAt(0);
        }
    }

    private void wrapText(String text) {
        currentColor = '\ufffe';
        startNewLine();
        // 3 is the left margin, so lineX == 3 means nothing is on the current line yet.
        int lineX = 3;
        lineEnd = 0;
        lineStart = 0;
        int scan;
        // scanWord returns 0 for a word on the same line, 1 for a word after a line break and 2 at
        // the end of the text, leaving the word's bounds in lineStart and lineEnd.
        while ((scan = scanWord(text)) != 2) {
            String word = text.substring(lineStart, lineEnd);
            if (scan == 1) {
                lineX = 3;
                startNewLine();
            }
            String wordPlusSpace;
            if (lineX == 3) {
                wordPlusSpace = word;
            } else {
                // A word following another on the same line gets a separating space, and that
                // space is measured as well.
                wordPlusSpace = " " + word;
            }
            if (fitsOnLine(wordPlusSpace, lineX)) {
                lineX = appendChars(wordPlusSpace, lineX,
                        (StringBuffer) lines.lastElement());
                lineStart = lineEnd;
                continue;
            }
            // it doesn't fit! is this line blank?
            if (lineX == 3) {
                // the line is blank, so we need to fit as much as we can
                lineEnd = fillLine(lineStart, text,
                        (StringBuffer) lines.lastElement());
                lineX = 3;
                startNewLine();
                // fillLine returned the index of the first character that did not fit, so the rest
                // of the word is scanned again and continues on the next line.
                lineStart = lineEnd;
                continue;
            }
            // the line is not blank, so just forget about it and add
            // the line to the list
            lineX = 3;
            // lineStart is not advanced here, so the next scanWord finds the same word again and
            // places it on the fresh line.
            startNewLine();
        }
    }

    /**
     * Running past the end while skipping whitespace makes charAt throw, which returns 2; a word
     * that reaches the end ends at text.length() instead. For "a\n b" starting at 1, it skips to
     * index 3, returns 1, and leaves lineStart 3 and lineEnd 4.
     */
    private int scanWord(String text) {
        int newlineFound = 0;
        // skip whitespace
        int endOfWhitespace = lineStart;
        try {
            while (text.charAt(endOfWhitespace) == ' ' ||
                    text.charAt(endOfWhitespace) == '\n' ||
                    text.charAt(endOfWhitespace) == '\t' ||
                    text.charAt(endOfWhitespace) == '\r') {
                endOfWhitespace++;
                if (text.charAt(endOfWhitespace - 1) == '\n' ||
                        text.charAt(endOfWhitespace - 1) == '\r') {
                    newlineFound = 1;
                }
            }
        } catch (Exception ex) {
            // we've run out of text, so just return
            return 2;
        }
        lineStart = endOfWhitespace;
        int posAfterWord = endOfWhitespace;
        try {
            while (text.charAt(posAfterWord) != ' ' &&
                    text.charAt(posAfterWord) != '\n' &&
                    text.charAt(posAfterWord) != '\t' &&
                    text.charAt(posAfterWord) != '\r') {
                posAfterWord++;
            }
        } catch (Exception ex) {
            // we've run out of text, so we only wrap with the rest of the text
            posAfterWord = text.length();
        }
        lineEnd = posAfterWord;
        return newlineFound;
    }

    /**
     * Advances lineX by each character's drawn width and appends to line only when one is given,
     * so passing null makes this a pure measurement.
     */
    private int appendChars(String text, int lineX, StringBuffer line) {
        for (int c = 0; c < text.length(); c++) {
            char ch = text.charAt(c);
            lineX = drawChar(ch, lineX, 0, null, false);
            if (line != null) {
                line.append(ch);
            }
        }
        return lineX;
    }

    private boolean fitsOnLine(String word, int lineX) {
        lineX = appendChars(word, lineX, null);
        // Both margins are 3 pixels, so a word fits only if it ends before width - 3; with width
        // 40, a 30 pixel word starting at 3 reaches 33 and fits.
        if (lineX < width - 3) {
            return true;
        }
        return false;
    }

    /**
     * With width 40 and 10 pixel characters, lineX goes 13, 23, 33, and the fourth character would
     * reach 43, so three characters are appended and the returned position points at the fourth.
     */
    private int fillLine(int pos, String text, StringBuffer line) {
        int lineX = 3;
        while (pos < text.length() && lineX < width - 3) {
            char ch = text.charAt(pos);
            lineX = drawChar(ch, lineX, 0, null, false);

            if (lineX < width - 3) {
                if (line != null) {
                    line.append(ch);
                }
            }
            if (lineX < width - 3) {
                pos++;
            }
        }
        return pos;
    }

    private void drawLine(StringBuffer lineText, int y, Graphics g) {
        int x = 3;
        for (int charNum = 0; charNum < lineText.length(); charNum++) {
            char nextChar = lineText.charAt(charNum);
            x = drawChar(nextChar, x, y, g, true);
        }
    }

    /**
     * Characters are placed leftward from the right margin, so the first stored character ends up
     * rightmost and the last ends up leftmost.
     */
    private void drawLineRightAligned(StringBuffer lineText, int y, Graphics g) {
        int x = width - 3; // skip right margin
        for (int charNum = 0; charNum < lineText.length(); charNum++) {
            char nextChar = lineText.charAt(charNum);
            x = x - font.charWidth(nextChar); // draw right-to-left
            drawChar(nextChar, x, y, g, true);
        }
    }

    // The two highest char values switch the colour; the chars just below
    // them stand for icons.
    private int drawChar(char c, int x, int y, Graphics g, boolean actuallyDraw) {
        if (c == '\uffff') {
            currentColor = '\uffff';
            if (g != null) {
                g.setColor(255);
            }
        } else if (c == '\ufffe') {
            currentColor = '\ufffe';
            if (g != null) {
                g.setColor(0);
            }
        } else if (c <= '\ufffd'
                && c >= (char) (-3 - AppContext.emoticons.imageCount())) {
            x += AppContext.emoticons.drawIcon((char) (-c - 3), g, x,
                    y + iconOffset, actuallyDraw);
        } else {
            if (actuallyDraw) {
                g.drawChar(c, x, y + textOffset, Graphics.TOP|Graphics.LEFT);
            }
            x += font.charWidth(c);
        }
        return x;
    }

    private synchronized void clampScroll() {
        if (autoScroll) {
            // With height 100 and lineHeight 16, (100 - 2) / 16 = 6 lines fit, so 10 stored lines
            // give offset 4 and the last six show; fewer lines than fit clamp to 0.
            scrollOffset = lines.size() - (height - 2) / lineHeight;
            if (scrollOffset < 0) {
                scrollOffset = 0;
            }
        }
    }

    public synchronized void scrollToBottom() {
        autoScroll = true;
        clampScroll();
    }

    public synchronized void scrollUp() {
        autoScroll = false;
        // Moving up disables auto-scroll, so new text no longer pulls the view to the bottom until
        // scrollToBottom is called.
        scrollOffset--;
        if (scrollOffset < 0) {
            scrollOffset = 0;
        }
    }

    public synchronized void paintItem(Graphics g) {
        super.paintItem(g);

        g.setColor(0x00FFFFFF);
        g.fillRect(0, 0, width, height);
        g.setFont(font);

        // Drawing starts 2 pixels down, matching the 2 pixels subtracted in clampScroll, and stops
        // at the view's height or after the last line.
        int y = 2;
        int line = scrollOffset;
        while (y < height && line < lines.size()) {
            // Once AppContext.initialized is set, lines are drawn right-aligned; before that they
            // are drawn left-aligned from the margin.
            if (AppContext.initialized) {
                drawLineRightAligned((StringBuffer) lines.elementAt(line), y, g);
            } else {
                drawLine((StringBuffer) lines.elementAt(line), y, g);
            }
            y += lineHeight;
            line++;
        }
    }

}
