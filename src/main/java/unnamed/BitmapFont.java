/*
 * Draws text from one strip image that holds every glyph side by side. charTable lists the
 * characters and charOffsets gives each one's left edge in the strip, so a glyph's width is the
 * gap to the next offset. Each draw method clips the Graphics to one glyph's cell and draws the
 * whole strip shifted left, so only that glyph shows. wrapText splits a string into lines that fit
 * a pixel width, and the wrapped, paged, editor and truncating draw methods build on it and on
 * drawText. drawPagedText keeps page and highlight state in public fields that callers set before
 * drawing and read afterwards.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * renders text from a bitmap font image with per-character offsets.
 */
public final class BitmapFont {
    /**
     * Extra pixels added after every glyph, including the last glyph of a string.
     */
    public int charSpacing;
    /**
     * Searched linearly by charIndex on every measured or drawn character.
     */
    private char[] charTable;
    /**
     * Entry i is the left edge of charTable[i] in glyphImage; it needs one entry more than
     * charTable, because a glyph's width reads the next offset.
     */
    private int[] charOffsets;
    /**
     * Vertical step used for '\n' and for each wrapped row; the short constructor sets it to image
     * height + 3.
     */
    public int lineHeight;
    private int charCount;
    /**
     * Length of the caret drawn by drawCursor: image height - 1 with the long constructor, the
     * full image height with the short one.
     */
    private int cursorHeight;
    /**
     * Set by drawPagedText for each line it draws; only the final line's value sizes that line's
     * underline.
     */
    public int lastLineWidth;
    /**
     * drawPagedText underlines only lines whose index in its combined line list is greater than
     * this.
     */
    public int highlightFrom;
    /**
     * Drawing a page whose pageIndex is below this clears highlightVisible; the default -1 means
     * no page does.
     */
    public int pageLimit;
    public boolean highlightVisible;
    /**
     * Page shown by drawPagedText, counted from 0.
     */
    public short pageIndex;
    /**
     * Written by drawPagedText together with linesPerPage, so callers can work out how many pages
     * there are.
     */
    public short totalLines;
    public int linesPerPage;
    public Image glyphImage;
    
    /**
     * Loads the glyph strip with Image.createImage, which throws if the resource cannot be read;
     * the caller supplies the spacing and line height.
     */
    public BitmapFont(String path, char[] charTable, int[] charOffsets, int charSpacing, int lineHeight) throws Exception {
        this.lastLineWidth = 0;
        this.highlightFrom = 0;
        this.pageLimit = -1;
        this.highlightVisible = false;
        this.glyphImage = Image.createImage(path);
        this.cursorHeight = this.glyphImage.getHeight() - 1;
        this.charSpacing = charSpacing;
        this.lineHeight = lineHeight;
        this.charTable = charTable;
        this.charOffsets = charOffsets;
        this.charCount = charTable.length;
    }
    
    public BitmapFont(String path, char[] charTable, int[] charOffsets) throws Exception {
        this.lastLineWidth = 0;
        this.highlightFrom = 0;
        this.pageLimit = -1;
        this.highlightVisible = false;
        this.glyphImage = Image.createImage(path);
        this.cursorHeight = this.glyphImage.getHeight();
        this.charTable = charTable;
        this.charOffsets = charOffsets;
        this.charCount = charTable.length;
        this.charSpacing = 1;
        this.lineHeight = this.glyphImage.getHeight() + 3;
    }
    
    private int charIndex(char ch) {
        int index = 0;
        // The search ends at the first match or at charCount; the check below maps a miss to index
        // 0.
        while (ch != this.charTable[index]) {
            index++;
            if (index >= this.charCount) {
                break;
            }
        }
        if (index == this.charCount) {
            return 0; //char not found in charTable -- default to charTable[0] to avoid array index fail
        }
        return index;
    }
    
    public final int charWidth(char ch) {
        int i = charIndex(ch);
        // Example: offsets {0, 5, 9} with the character at index 1 gives 9 - 5 = 4 pixels.
        return this.charOffsets[i + 1] - this.charOffsets[i];
    }
    
    public final int getImageHeight() {
        return this.glyphImage.getHeight();
    }
    
    /**
     * Sums glyph width plus charSpacing for each char, so the result includes one trailing
     * spacing: "ab" with widths 4 and 5 and spacing 1 gives 11. Every char, '\n' included, is
     * measured as whichever glyph charIndex picks.
     */
    public final int stringWidth(String string) {
        int total = 0;
        for (int i = 0; i < string.length(); i++) {
            total += this.charWidth(string.charAt(i)) + this.charSpacing;
        }
        return total;
    }
    
    /**
     * Draws with (x, y) as the top-left corner. '\n' returns to startX and moves down lineHeight.
     * The caller's clip is saved first and restored at the end, because each glyph narrows it.
     */
    public final void drawText(Graphics g, String string, int x, int y) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int startX = x;
        int glyphHeight = this.glyphImage.getHeight();
        for (short i = 0; i < string.length(); i++) {
            char ch;
            if ((ch = string.charAt(i)) == '\n') {
                x = startX;
                y += this.lineHeight;
            } else {
                int charIndex = this.charIndex(ch);
                int charWidth = this.charOffsets[charIndex + 1] - this.charOffsets[charIndex];
                // Clips to the glyph's cell so the neighbouring glyphs in the strip stay hidden.
                g.setClip(x, y, charWidth, glyphHeight);
                // Shifts the strip left by the glyph's offset so the glyph's left edge lands at x:
                // with offset 5 and x 40, the strip is drawn at 35.
                g.drawImage(this.glyphImage, x - this.charOffsets[charIndex], y, Graphics.TOP | Graphics.LEFT);
                x += charWidth + this.charSpacing;
            }
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
    
    /**
     * Wraps string to width, draws at most maxLines rows lineHeight apart from y, and returns the
     * index of the wrapped line that holds cursor. Only the cursor's line is drawn with a caret.
     * clipTop and clipHeight bound each glyph's clip vertically.
     */
    public final int drawEditorText(Graphics g, String string, int x, int y, int width, int cursor, boolean selected, int clipTop, int clipHeight, int maxLines) {
        String[] lines = this.wrapText(string, width);
        int cursorLine = lineOfOffset(string, lines, cursor);
        //make the cursor relative to its own line
        int lineStart = lines.length == 0 ? 0 : string.indexOf(lines[0]);
        for (short i = 0; i < cursorLine; i++) {
            // Finds where the cursor's line starts, past the spaces and breaks wrapText dropped.
            lineStart = string.indexOf(lines[i + 1], lineStart + lines[i].length());
        }
        // Example: "ab cd ef" wrapped to "ab cd" and "ef" with cursor 7 gives cursorLine 1 and
        // lineStart 6, so cursor becomes 1, the caret after 'e'.
        cursor -= lineStart;
        int first;
        // By default the window ends at the last line: 5 lines with maxLines 3 give first 2.
        if ((first = lines.length - maxLines) < 0) {
            first = 0;
        }
        // A cursor line above the window moves the window to start at it. A cursor line more than
        // maxLines past first also moves the window to start at that line.
        if (cursorLine < first) {
            first = cursorLine;
        } else if (first + maxLines < cursorLine) {
            first = cursorLine;
        }
        int row = 0;
        for (; first < lines.length && row < maxLines; first++, row++) {
            // row counts screen rows from the window top while first indexes lines; only the
            // cursor's line passes selected through.
            this.drawLineWithCursor(g, lines[first], x, y + this.lineHeight * row, cursor, selected && first == cursorLine, clipTop, clipHeight);
        }
        return cursorLine;
    }
    
    public final void drawCenteredOnScreen(Graphics g, String string, int y) {
        // >> 1 halves the width, so the text is centred on x = 120: a 60-pixel string starts at
        // 90.
        this.drawText(g, string, 120 - (stringWidth(string) >> 1), y);
    }
    
    public final void drawWrappedText(Graphics g, String string, int x, int y, int width) {
        String[] lines = this.wrapText(string, width);
        // Each wrapped line gets its own drawText call, lineHeight apart; wrapText has already
        // consumed the line breaks.
        for (short i = 0; i < lines.length; i++) {
            this.drawText(g, lines[i], x, y + this.lineHeight * i);
        }
    }
    
    /**
     * Draws one line with a caret before the char at index cursor, or after the last char when
     * cursor equals the length; the caret shows only when selected. Drawing stops at the first
     * '\n'. Each glyph's clip keeps the current clip's vertical extent, and the caller's clip is
     * restored at the end.
     */
    public final void drawWithCursor(Graphics g, String string, int x, int y, int cursor, boolean selected) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        for (short i = 0; i < string.length(); i++) {
            if (i == cursor && selected) {
                this.drawCursor(g, x, y);
            }
            char ch;
            int charIndex = this.charIndex(ch = string.charAt(i));
            int charWidth = this.charOffsets[charIndex + 1] - this.charOffsets[charIndex];
            if ('\n' == ch) {
                y += this.lineHeight;
                break;
            }
            g.setClip(x, g.getClipY(), charWidth, g.getClipHeight());
            g.drawImage(this.glyphImage, x - this.charOffsets[charIndex], y, Graphics.TOP | Graphics.LEFT);
            x += charWidth + this.charSpacing;
        }
        if (cursor == string.length() && selected) {
            this.drawCursor(g, x, y);
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
    
    /**
     * Like drawWithCursor, but each glyph's clip spans clipHeight from top. The caret is drawn
     * inline as a line from y + 3 to y + LayoutMetrics.cursorLineEnd. The caller's clip is not
     * restored, so it stays at the last glyph or caret drawn.
     */
    public final void drawLineWithCursor(Graphics g, String string, int x, int y, int cursor, boolean selected, int top, int clipHeight) {
        for (short i = 0; i < string.length(); i++) {
            if (i == cursor && selected) {
                g.setClip(x, top, x + 1, clipHeight);
                g.setColor(16777215);
                g.drawLine(x, y + 3, x, y + LayoutMetrics.cursorLineEnd);
            }
            char ch;
            int charIndex = this.charIndex(ch = string.charAt(i));
            int charWidth = this.charOffsets[charIndex + 1] - this.charOffsets[charIndex];
            if ('\n' == ch) {
                y += this.lineHeight;
                break;
            }
            g.setClip(x, top, charWidth, clipHeight);
            g.drawImage(this.glyphImage, x - this.charOffsets[charIndex], y, Graphics.TOP | Graphics.LEFT);
            x += charWidth + this.charSpacing;
        }
        if (cursor == string.length() && selected) {
            g.setClip(x, top, x + 1, clipHeight);
            g.setColor(16777215);
            g.drawLine(x, y + 3, x, y + LayoutMetrics.cursorLineEnd);
        }
    }
    
    public final void drawPagedText(Graphics g, String string, int x, int y, int width, int height, int blankLines, String secondText) {
        String[] firstLines = wrapText(string, width);
        String[] secondLines = wrapText(secondText, width);
        Vector lines = new Vector();
        for (int i = 0; i < firstLines.length; i++) {
            lines.addElement(firstLines[i]);
        }
        for (int i = 0; i < blankLines; i++) {
            lines.addElement(" ");
        }
        for (int i = 0; i < secondLines.length; i++) {
            lines.addElement(secondLines[i]);
        }
        this.totalLines = (short)(firstLines.length + blankLines + secondLines.length);
        this.linesPerPage = height / this.lineHeight - 1;
        // Covers the page's index range; the check below stops early when the list runs out.
        for (short i = (short)(0 + this.pageIndex * this.linesPerPage); i < this.linesPerPage + this.pageIndex * this.linesPerPage; i++) {
            if (i >= this.totalLines) {
                return;
            }
            this.lastLineWidth = stringWidth((String) lines.elementAt(i));
            drawText(g, (String) lines.elementAt(i), x, y + this.lineHeight * (i % this.linesPerPage));
            // After a page before pageLimit is drawn, highlightVisible stays false until a caller
            // sets it again.
            if (this.pageIndex < this.pageLimit) {
                this.highlightVisible = false;
            }
            // Underlines each line after highlightFrom, 3 pixels above the glyph bottom. The final
            // line of the list is underlined only across its text width; every other line is
            // underlined across the full width.
            if (this.highlightVisible && i > this.highlightFrom) {
                if (i == this.totalLines - 1) {
                    g.setColor(0, 0, 255);
                    g.setClip(x, y - 3 + this.glyphImage.getHeight() + this.lineHeight * (i % this.linesPerPage), this.lastLineWidth, 1);
                    g.drawLine(x, y - 3 + this.glyphImage.getHeight() + this.lineHeight * (i % this.linesPerPage), x + this.lastLineWidth, y - 3 + this.glyphImage.getHeight() + this.lineHeight * (i % this.linesPerPage));
                } else {
                    g.setColor(0, 0, 255);
                    g.setClip(x, y - 3 + this.glyphImage.getHeight() + this.lineHeight * (i % this.linesPerPage), width, 1);
                    g.drawLine(x, y - 3 + this.glyphImage.getHeight() + this.lineHeight * (i % this.linesPerPage), x + width, y - 3 + this.glyphImage.getHeight() + this.lineHeight * (i % this.linesPerPage));
                }
            }
        }
    }
    
    /**
     * Wraps, then draws only as many rows as height holds, counted in image heights rather than
     * lineHeight, with rows lineSpacing apart. Returns the total number of wrapped lines, which
     * can exceed the number drawn: height 50 with 12-pixel glyphs draws at most 4.
     */
    public final int drawWrappedLines(Graphics g, String string, int x, int y, int width, int lineSpacing, int height) {
        String[] lines = wrapText(string, width);
        int maxLines = height / this.getImageHeight();
        for (short s = 0; s < lines.length && s < maxLines; s++) {
            drawText(g, lines[s], x, y + lineSpacing * s);
        }
        return lines.length; 
    }
    
    public final void drawCenteredAt(Graphics g, String string, int x, int y) {
        // Centres on x: a 60-pixel string at x 100 starts at 70.
        this.drawText(g, string, x - (this.stringWidth(string) >> 1), y);
    }
    
    public final void drawClipped(Graphics g, String string, int x, int y, int ellipsisX) {
        // This method and drawTextClipped both pass straight to drawTruncated.
        drawTruncated(g, string, x, y, ellipsisX);
    }

    public final void drawTextClipped(Graphics g, String string, int x, int y, int ellipsisX) {
        drawTruncated(g, string, x, y, ellipsisX);
    }

    public final void drawString(Graphics g, String string, int x, int y) {
        drawText(g, string, x, y);
    }

    public final int getHeight() {
        return getImageHeight();
    }

    /**
     * Draws like drawText, but once the pen passes ellipsisX less the width of "... ", it adds
     * three dots and stops. The check runs after each glyph, so the dots follow the glyph that
     * crossed the limit. Example: with '.' 2 wide, space 3 wide and spacing 1, "... " is 13 wide,
     * so with ellipsisX 100 the dots start once x reaches 87.
     */
    public final void drawTruncated(Graphics g, String string, int x, int y, int ellipsisX) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int startX = x;
        int glyphHeight = this.glyphImage.getHeight();
        for (short i = 0; i < string.length(); i++) {
            char ch;
            if ((ch = string.charAt(i)) == '\n') {
                x = startX;
                y += this.lineHeight;
            } else {
                int charIndex = this.charIndex(ch);
                int charWidth = this.charOffsets[charIndex + 1] - this.charOffsets[charIndex];
                g.setClip(x, y, charWidth, glyphHeight);
                g.drawImage(this.glyphImage, x - this.charOffsets[charIndex], y, Graphics.TOP | Graphics.LEFT);
                x += charWidth + this.charSpacing;
                if (x >= ellipsisX - this.stringWidth("... ")) {
                    int dotIndex = this.charIndex('.');
                    int dotWidth = this.charOffsets[dotIndex + 1] - this.charOffsets[dotIndex];
                    for (short dot = 0; dot < 3; dot++) {
                        g.setClip(x, y, dotWidth, glyphHeight);
                        g.drawImage(this.glyphImage, x - this.charOffsets[dotIndex], y, Graphics.TOP | Graphics.LEFT);
                        x += dotWidth + this.charSpacing;
                    }
                    break;
                }
            }
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
    
    /**
     * Draws a caret cursorHeight pixels tall from y, saving the caller's clip before and restoring
     * it after.
     */
    private void drawCursor(Graphics g, int x, int y) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.setClip(x, g.getClipY(), x + 1, g.getClipHeight());
        g.setColor(16777215);
        g.drawLine(x, y, x, y + this.cursorHeight);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
    
    /**
     * Returns the lines of string that fit in width pixels, counting each char as its width plus
     * charSpacing. A line ends at the last space inside it, which is dropped, or else just before
     * the char that overflows. '\n' and '^' force a break and are dropped. Example with every
     * glyph 4 wide and spacing 1 at width 20: "ab cd ef" gives "ab", "cd", "ef". An empty string
     * gives an empty array.
     */
    public final String[] wrapText(String string, int width) {
        //first turn string into array of strings
        String[] lines = null;
        int strLen = string.length();
        //two passes: the first counts the lines, the second fills them
        for (int pass = 1; pass >= 0; pass--) {
            int substringFrom = 0; //offset of text to add to temp
            int linesFilled = 0; //index into lines array
            int pixelsTotal = 0; //sums (char width + char spacing) of chars
            int lastSpace = -1; //index of last parsed space
            int maxWidth = width;
            for (int i = 0; i < strLen; i++) {
                char ch = string.charAt(i);
                if (ch == ' ') {
                    lastSpace = i;
                }
                if (ch != '\n' && ch != '^') {
                    int charSum = this.charWidth(ch) + this.charSpacing;
                    if (pixelsTotal + charSum <= maxWidth) {
                        pixelsTotal += charSum;
                    } else {
                        // A space is used only if it lies after substringFrom, that is, inside the
                        // current line; otherwise the line is split mid-word at i.
                        if (lastSpace != -1 && lastSpace > substringFrom) {
                            if (pass == 0) {
                                lines[linesFilled] = string.substring(substringFrom, lastSpace);
                            }
                            substringFrom = lastSpace + 1;
                        } else {
                            if (pass == 0) {
                                lines[linesFilled] = string.substring(substringFrom, i);
                            }
                            substringFrom = i;
                        }
                        // Rewinds so that the loop's i++ resumes at substringFrom, and the
                        // carried-over word is measured again on the new line.
                        i = substringFrom - 1;
                        linesFilled++;
                        pixelsTotal = 0;
                        maxWidth = width;
                    }
                } else {
                    // A break on a line with nothing measured adds no line, so consecutive breaks
                    // produce no blank lines.
                    if (pixelsTotal != 0) {
                        if (pass == 0) {
                            lines[linesFilled] = string.substring(substringFrom, i);
                        }
                        linesFilled++;
                        pixelsTotal = 0;
                        maxWidth = width;
                    }
                    substringFrom = i + 1;
                    // Moving lastSpace to the break stops a space before it from being used to
                    // split the next line.
                    lastSpace = i;
                }
            }
            // Any text left after the last break becomes the final line.
            if (pixelsTotal > 0) {
                if (pass == 0) {
                    lines[linesFilled] = string.substring(substringFrom, strLen);
                }
                linesFilled++;
            }
            if (pass == 1) {
                // Sizes the array from the counting pass; the filling pass then repeats the same
                // steps and stores each line.
                lines = new String[linesFilled];
            }
        }
        return lines;
    }
    
    /**
     * Finds the line of string's wrapped lines that holds the character at offset; a space or
     * break that wrapText dropped belongs to the line before it. With lines "ab cd" and "ef" of
     * "ab cd ef", offsets 3 and 5 give 0 and offset 6 gives 1.
     */
    private static int lineOfOffset(String string, String[] lines, int offset) {
        int i = 0;
        // j is the end offset in string of line i; each search starts from it, so a line whose
        // text also appears earlier is matched at its own position.
        int j = lines.length == 0 ? 0 : string.indexOf(lines[0]) + lines[0].length();
        while (j < offset && i < lines.length - 1) {
            j = string.indexOf(lines[i + 1], j) + lines[i + 1].length();
            i++;
        }
        return i;
    }
}
