/*
 * Draws a three-row window onto a list of Contact items, under a header box with the title and
 * inbox counts. It moves the selection with the same cursorRow and firstVisible rules as the
 * account list. Opening an item in handleKey records the item's icon index and puts its sender in
 * the title.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class InboxScreen extends ListScreen {

    /**
     * Icon index of the last opened item, copied in handleKey.
     */
    public short selectedIconIndex;

    public InboxScreen(String string, Vector vector) {
        super(string, vector);
        // Shows three rows at a time; scrollable is set only when there are more items than that.
        visibleRows = 3;
        if (items.size() > visibleRows) {
            scrollable = true;
            thumbY = listTop;
        }
    }

    public final void paint(Graphics graphics) {
        int j = 0;

        // The header box and the inbox counts come first, then the title text inside the header at
        // gaugeLength plus knobInset.
        Painter.drawBox(graphics, LayoutMetrics.topBarHeight, LayoutMetrics.gaugeLength - LayoutMetrics.dotSize, LayoutMetrics.panelInner, LayoutMetrics.knobSpan, Theme.paletteMono[Theme.currentTheme], 0x212E37);
        AppState.drawInboxCounts(graphics, LayoutMetrics.gaugeLength);
        graphics.setClip(0, 0, 240, 320);

        Painter.font.drawClipped(graphics, title, LayoutMetrics.headerHeight + LayoutMetrics.gapTiny, LayoutMetrics.gaugeLength + LayoutMetrics.knobInset, LayoutMetrics.panelSpan - (LayoutMetrics.gapTiny * 2));

        // A half-height backing strip sits just below the last shown row, whose count is the
        // smaller of the item count and three.
        Painter.drawBox(graphics, LayoutMetrics.topBarHeight, LayoutMetrics.gaugeLength + ((1 + (this.items.size() > visibleRows ? visibleRows : this.items.size())) * (LayoutMetrics.knobSize + 1)) - LayoutMetrics.dotSize, LayoutMetrics.panelInner - LayoutMetrics.spacerLarge, LayoutMetrics.knobSize / 2, 0x212E37, 0x212E37);
        for (int index = this.firstVisible; index < this.firstVisible + visibleRows && index < this.items.size(); index++) {
            // Row j sits at gaugeLength + (1 + j) * (knobSize + 1), so row 0 starts one row below
            // the header. With gaugeLength 50 and knobSize 20, rows start at 71, 92 and 113.
            Painter.drawBox(graphics, LayoutMetrics.topBarHeight, (LayoutMetrics.gaugeLength + ((1 + j) * (LayoutMetrics.knobSize + 1))), LayoutMetrics.panelInner - LayoutMetrics.spacerLarge, LayoutMetrics.knobSize, 0x212E37, 0x212E37);
            Painter.drawBox(graphics, LayoutMetrics.headerHeight, ((LayoutMetrics.gaugeLength + ((1 + j) * (LayoutMetrics.knobSize + 1)))),
                                            LayoutMetrics.panelSpan - LayoutMetrics.spacerLarge, LayoutMetrics.knobSize, Theme.paletteMono[Theme.currentTheme], 0x070F14);

            this.currentItem = (Contact) items.elementAt(index);
            // The highlight frame is redrawn on top at cursorRow, in the warm colour when
            // AppState.listFocused is set and in the mono colour otherwise.
            if (index == this.selectedIndex) {
                Painter.drawBox(graphics, LayoutMetrics.headerHeight, ((LayoutMetrics.gaugeLength + ((1 + this.cursorRow) * (LayoutMetrics.knobSize + 1)))),
                                                LayoutMetrics.panelSpan - LayoutMetrics.spacerLarge, LayoutMetrics.knobSize, AppState.listFocused ? Theme.paletteWarm[Theme.currentTheme] : Theme.paletteMono[Theme.currentTheme], 0x070F14);
            }

            // Rows show the address, or the name when the address is empty.
            Painter.font.drawClipped(
                    graphics,
                    this.currentItem.getSubtitle(),                                                             //  address
                    LayoutMetrics.headerHeight + 5,
                    LayoutMetrics.gaugeLength + (1 + j) * (LayoutMetrics.knobSize + 1) + 8,
                    LayoutMetrics.panelSpan);
            j++;
        }
        // Left, right and bottom border lines close the panel; their length grows with the number
        // of visible rows, capped at three.
        graphics.setColor(Theme.paletteMono[Theme.currentTheme]);
        graphics.setClip(LayoutMetrics.topBarHeight, LayoutMetrics.gaugeLength, LayoutMetrics.topBarHeight , LayoutMetrics.gaugeLength + (items.size() > visibleRows ? visibleRows + 1 : items.size() + 1) * LayoutMetrics.knobSize + LayoutMetrics.dialogIconGap);
        graphics.drawLine(LayoutMetrics.topBarHeight, LayoutMetrics.gaugeLength, LayoutMetrics.topBarHeight, LayoutMetrics.gaugeLength + (items.size() > visibleRows ? visibleRows + 1 : items.size() + 1) * LayoutMetrics.knobSize + LayoutMetrics.dialogIconGap);

        graphics.setClip(LayoutMetrics.rightMsgPos, LayoutMetrics.inboxRowsTop + LayoutMetrics.dialogStroke   ,  LayoutMetrics.rightMsgPos,  LayoutMetrics.inboxRowsTop +(items.size() > visibleRows ? visibleRows : items.size()) * LayoutMetrics.knobSize + LayoutMetrics.dialogIconGap);
        graphics.drawLine(LayoutMetrics.rightMsgPos, LayoutMetrics.inboxRowsTop + LayoutMetrics.dialogStroke, LayoutMetrics.rightMsgPos, LayoutMetrics.inboxRowsTop + (items.size() > visibleRows ? visibleRows : items.size()) * LayoutMetrics.knobSize + LayoutMetrics.dialogIconGap);

        graphics.setClip(LayoutMetrics.topBarHeight, LayoutMetrics.inboxRowsTop + (items.size() > visibleRows ? visibleRows : items.size()) * LayoutMetrics.knobSize + LayoutMetrics.dialogIconGap, LayoutMetrics.rightMsgPos, LayoutMetrics.gaugeLength + (items.size() > visibleRows ? visibleRows : items.size()) * LayoutMetrics.knobSize + LayoutMetrics.dialogIconGap);

        graphics.setClip(0, 0, 240, 320);
        graphics.drawLine(LayoutMetrics.topBarHeight, LayoutMetrics.inboxRowsTop + (items.size() > visibleRows ? visibleRows : items.size()) * LayoutMetrics.knobSize + LayoutMetrics.dialogIconGap, LayoutMetrics.rightMsgPos, LayoutMetrics.inboxRowsTop + (items.size() > visibleRows ? visibleRows : items.size()) * LayoutMetrics.knobSize + LayoutMetrics.dialogIconGap);

        return;
    }

    @Override
    public final int handleKey(int key) {
        int result;
        
        // Keys 5 and 6 open the selected item and key 7 backs out, both returning 0. Keys 1 and 2
        // move the selection, and every other key, and 5 or 6 on an empty list, returns 1.
        if (key != 5 && key != 6 || this.items.size() == 0) {
            if (key == 7) {
                return 0;
            } else if (key == 1) {
                if (this.selectedIndex > 0) {
                    this.selectedIndex--;
                    // At the top row the window scrolls back one item instead of moving the
                    // cursor.
                    if (this.cursorRow <= 0) {
                        this.firstVisible--;
                    } else {
                        this.cursorRow--;
                    }
                }
            } else if (key == 2 && this.selectedIndex < this.items.size() - 1) {
                this.selectedIndex++;
                // At the last shown row the window scrolls forward instead.
                if (this.cursorRow >= visibleRows - 1) {
                    this.firstVisible++;
                } else {
                    this.cursorRow++;
                }
            }

            result = 1;
        } else {
            // The list is not empty here, so selectedIndex points at an existing item.
            Contact contact = (Contact) items.elementAt(this.selectedIndex);
            // Keeps the opened item's icon index and sender; paint then shows the new title in the
            // header box.
            this.selectedIconIndex = contact.iconIndex;
            this.title = "From : " + contact.getSubtitle();
            result = 0;
        }
        return result;
    }
}
