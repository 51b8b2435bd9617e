/*
 * Keeps a horizontal strip of at most three chat tabs. setItems takes the chats and the selected
 * one, counts the lines, places cursor and firstVisible so the selected chat shows, and draws
 * through drawItems. moveCursor then shifts the selection and the window by one. selected must be
 * set before drawing because drawItems reads its roster index.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

//------------------------------
//  Scrollable line-list cursor
//------------------------------
public final class ListView {
    /**
     * setItems and moveCursor keep index, the selected chat's absolute position, equal to
     * firstVisible plus cursor, the slot it occupies.
     */
    public Vector items = new Vector();
    public short   lineCount;
    public short   visibleCount;
    public short   index;
    public short   cursor;
    public short   firstVisible;
    public ChatWindow selected = null;

    /**
     * The width and height arguments are not used.
     */
    public ListView(short width, short height) { index = 0; }

    /**
     * Action 3 steps back and 4 forward, within 0 to lineCount - 1; at either edge of the visible
     * slots firstVisible scrolls instead of the cursor moving. Other actions do nothing.
     */
    public final void moveCursor(int action) {
        switch (action) {
        case 3: // previous item
            if (index > 0) {
                index--;
                if (cursor <= 0) {
                    firstVisible = (short)(firstVisible - 1);
                } else {
                    cursor = (short)(cursor - 1);
                }
            }
            break;

        case 4: // next item
            if (index < lineCount - 1) {
                index = (short)(index + 1);
                if (cursor >= visibleCount - 1) {
                    firstVisible = (short)(firstVisible + 1);
                } else {
                    cursor = (short)(cursor + 1);
                }
            }
            break;
        }
    }

    /**
     * Chats with roster index -1 take no slot; each one raises cl, which widens the loop bound so
     * that visibleCount real tabs can still be drawn. cgr is the slot number and sets x as margin
     * plus cgr times slot width plus gap.
     */
    private void drawItems(Graphics g) {
        int cl  = 0; // contador de entradas sin indice (no se dibujan)
        int cgr = 0; // contador grupos renderizados (selected + unselected)

        String name = null;
        g.setClip(0, 0, 240, 320);

        for (int k = firstVisible;
             k < items.size() && k < firstVisible + visibleCount + cl;
             k++)
        {
            ChatWindow evd = (ChatWindow)items.elementAt(k);

            // Titles are shown after two spaces and cut to six characters, so at most four title
            // characters appear.
            name = "  " + evd.title;
            if (name.length() > 5) {
                name = name.substring(0, 6);
            }
            if (evd.rosterIndex != -1) {
                if (selected.rosterIndex == evd.rosterIndex) {
                    g.setClip(0, 0, 240, 320);
                    Painter.fillBox(g,
                        Layout.margin + cgr * (Layout.slotWidth + Layout.dotGap),
                        Layout.baseY,
                        Layout.slotWidth,
                        Layout.spacerLarge + 2,
                        Theme.paletteWarm[Theme.currentTheme],
                        462612);
                    Painter.boldFont.drawText(g, name,
                        Layout.margin + Layout.gapTiny + 3 + cgr * (Layout.slotWidth + Layout.dotGap),
                        Layout.baseY + Layout.bottomPadding);
                    Painter.drawStatusIcon(g, evd.resourceInfo, evd.presenceCode,
                        Layout.margin + 1 + cgr * (Layout.slotWidth + Layout.dotGap) + Layout.slotRowEdge,
                        Layout.baseY + Layout.spacerLarge / 4,
                        evd.subscription, false);
                } else {
                    g.setClip(0, 0, 240, 320);
                    Painter.fillBox(g,
                        Layout.margin + cgr * (Layout.slotWidth + Layout.dotGap),
                        Layout.baseY,
                        Layout.slotWidth,
                        Layout.spacerLarge + 2,
                        Theme.paletteMono[Theme.currentTheme],
                        462612);
                    Painter.plainFont.drawText(g, name,
                        Layout.margin + Layout.gapTiny + 2 + cgr * (Layout.slotWidth + Layout.dotGap),
                        Layout.baseY + Layout.bottomPadding);
                    // For unselected tabs with redraw set, the status icon is drawn only while
                    // AppState.blinkPhase is true, so it blinks; without the flag it is always
                    // drawn.
                    if (AppState.blinkPhase && evd.redraw) {
                        Painter.drawStatusIcon(g, evd.resourceInfo, evd.presenceCode,
                            Layout.margin + 1 + cgr * (Layout.slotWidth + Layout.dotGap) + Layout.slotRowEdge,
                            Layout.baseY + Layout.spacerLarge / 4,
                            evd.subscription, false);
                    } else if (!evd.redraw) {
                        Painter.drawStatusIcon(g, evd.resourceInfo, evd.presenceCode,
                            Layout.margin + 1 + cgr * (Layout.slotWidth + Layout.dotGap) + Layout.slotRowEdge,
                            Layout.baseY + Layout.spacerLarge / 4,
                            evd.subscription, false);
                    }
                }
                cgr++;
            } else {
                cl++;
            }
        }
        // The first arrow is always drawn. The second, one thumb width to the right, appears only
        // when there are more lines than slots and the selection, less the skipped chats counted
        // here, is not on the last line.
        Painter.drawArrows(g, true, false, false,
            Layout.margin + Layout.gapTiny + 3 * (Layout.slotWidth + 5),
            Layout.baseY + Layout.spacerLarge / 3);
        if (lineCount > visibleCount) {
            if (index - cl != lineCount - 1) {
                Painter.drawArrows(g, false, true, false,
                    Layout.margin + Layout.gapTiny + 3 * (Layout.slotWidth + 5) + Layout.thumbSize,
                    Layout.baseY + Layout.spacerLarge / 3);
            }
        }
    }

    /**
     * lineCount counts chats that have a roster index or messages. index counts the chats before
     * the first one whose roster index matches the selected one, reaching the chat count if none
     * matches. visibleCount is lineCount capped at 3. Example: lineCount 6 and index 4 give
     * firstVisible 3 and cursor 1; index 3 gives firstVisible 2 and cursor 1.
     */
    public final void setItems(Graphics g, Vector chats, ChatWindow selectedItem) {
        boolean selectedFound = false;
        ChatWindow evd = null;
        selected  = selectedItem;
        items     = chats;
        index     = 0;
        lineCount = 0;

        for (int k = 0; k < chats.size(); k++) {
            evd = (ChatWindow)chats.elementAt(k);
            if (evd.rosterIndex != -1 || evd.messages.size() != 0) {
                lineCount++;
            }
            if (selected.rosterIndex != evd.rosterIndex && !selectedFound) {
                index = (short)(index + 1);
            } else {
                selectedFound = true;
            }
        }
        if (lineCount < 3) {
            visibleCount = lineCount;
        } else {
            visibleCount = 3;
        }
        if (index < visibleCount) {
            cursor       = index;
            firstVisible = 0;
        } else if (index > lineCount - visibleCount) {
            firstVisible = (short)(lineCount - visibleCount);
            cursor       = (short)(index - firstVisible);
        } else {
            cursor       = (short)(visibleCount / 2);
            firstVisible = (short)(index - visibleCount / 2);
        }
        drawItems(g);
    }
}
