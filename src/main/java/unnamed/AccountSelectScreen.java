/*
 * Shows a list of Contact rows five at a time, lets each row be toggled, and maps the highlighted
 * row back to an Account. handleKey moves selectedIndex, along with cursorRow inside the window
 * and firstVisible for the window's start, then calls actualizaScroll to move the thumb. paint
 * reads those values to place the highlight, the rows and the scrollbar. getSelectedAccount finds
 * the account whose username equals the highlighted contact's subtitle.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class AccountSelectScreen extends ListScreen {
    

    public AccountSelectScreen(String string, String recipient, Vector vector) {
        super(string, vector);
        // sendEnabled is set only when a recipient is given; an empty recipient leaves it as the
        // superclass left it.
        if (!recipient.equals("")) {
            sendEnabled = true;
        }
        this.title = "To: " + recipient;
        this.label = string;
        this.selectedIndex = 0;
        this.cursorRow = 0;
        this.firstVisible = 0;
        this.visibleRows = 5;
        // listTop is the thumb's highest y, one thumb height below the list top, which leaves room
        // for the upper arrow. scrollTrackEnd is its lowest y, two thumb heights above the bottom
        // edge, so a thumb there ends just above the lower arrow.
        this.listTop = LayoutMetrics.dialogMark + LayoutMetrics.thumbSize;
        this.scrollTrackEnd = LayoutMetrics.dialogMark + 1 + LayoutMetrics.dialogRange - (LayoutMetrics.thumbSize * 2);

        // The thumb is placed at the top only when there are more items than the five rows.
        if (this.items.size() > this.visibleRows) {
            this.scrollable = true;
            this.thumbY = this.listTop;
        }

    }


 
    /**
     * Draws in layers: the title bar, the caption, the framed list box, the visible rows and, if
     * scrollable, the scrollbar. Each layer resets or narrows the clip to its own area.
     */
    public final void paint(Graphics g) {

        Painter.drawTitleBar(g, 1, "Linked accounts".toUpperCase(), "options", "menu", true, 0);


        g.setClip(0, 0, 240, 320);

        Painter.font.drawString(g, "Linked accounts to statiOn:", LayoutMetrics.rightBase, LayoutMetrics.dialogOffset - Painter.font.getHeight());
        Painter.drawBox(
                g,
                LayoutMetrics.rightBase - LayoutMetrics.dotSize,            //  x
                LayoutMetrics.dialogMark - LayoutMetrics.dotSize,           //  y
                240 - (2 * (LayoutMetrics.rightBase - LayoutMetrics.dotSize)), //  w
                LayoutMetrics.dialogRange + (2 * LayoutMetrics.dotSize),                //  h
                Theme.paletteWarm[Theme.currentTheme],
                0x212E37);


        // Clips to the inner list area so that row fills and labels cannot spill over the frame.
        g.setClip(LayoutMetrics.rightBase, LayoutMetrics.dialogMark, (240 - (2 * (LayoutMetrics.rightBase - LayoutMetrics.dotSize))) - (2 * (LayoutMetrics.dotSize)) + 1, LayoutMetrics.dialogRange + 1);
        g.setColor(0x070F14);
        g.fillRect(LayoutMetrics.rightBase, LayoutMetrics.dialogMark, ((240 - (2 * (LayoutMetrics.rightBase - LayoutMetrics.dotSize))) - (2 * LayoutMetrics.dotSize)), LayoutMetrics.dialogRange);

        g.setColor(Theme.paletteMono[Theme.currentTheme]);
        g.drawRect(
                LayoutMetrics.rightBase,                //  x
                LayoutMetrics.dialogMark,                //  y
                ((240 - (2 * (LayoutMetrics.rightBase - LayoutMetrics.dotSize))) - (2 * LayoutMetrics.dotSize)),                //  w
                LayoutMetrics.dialogRange);                                       //  h

        // Each of the five rows gets a fifth of the list height, and textMargin centres the font
        // in it. For example, a dialogRange of 100 and a font height of 10 give rows of 20 and a
        // margin of 5.
        int itemHeight = (LayoutMetrics.dialogRange / 5);
        int textMargin = (itemHeight / 2) - (Painter.font.getHeight() / 2);
        // j counts the rows already drawn on screen, starting at 0 whatever firstVisible is, and
        // sets each row's y.
        int j = 0;
        for (int index = firstVisible; index < firstVisible + visibleRows && index < items.size(); index++) {
            currentItem = (Contact) items.elementAt(index);
            // The highlighted row is placed by cursorRow, which equals its screen position; a
            // toggled row gets a lighter highlight fill.
            if (index == selectedIndex) {
                Painter.drawBox(
                        g,
                        LayoutMetrics.rightBase + (LayoutMetrics.valueGap * 2),                                                                                          //  x
                        LayoutMetrics.dialogMark + (LayoutMetrics.valueGap * 2) + ((LayoutMetrics.dialogRange / 5) * cursorRow),                                                       //  y
                        scrollable ? (240 - (LayoutMetrics.rightEdge * 2) - 15 - LayoutMetrics.valueGap) : (240 - (LayoutMetrics.rightEdge * 2) - LayoutMetrics.valueGap),  //  w
                        LayoutMetrics.iconInset,                                                                                                                                //  h
                        0,
                        currentItem.selected ?
                        0xA0A0A0 : 0x2E3743);
            } else if (currentItem.selected) {
                // A toggled row that is not highlighted gets a plain light fill at its screen row.
                g.setColor(0xCCCCCC);
                g.fillRect(LayoutMetrics.rightBase + (LayoutMetrics.valueGap * 2),                                                                                          //  x
                        LayoutMetrics.dialogMark + (LayoutMetrics.valueGap * 2) + ((LayoutMetrics.dialogRange / 5) * j),                                                        //  y
                        scrollable ? (240 - (LayoutMetrics.rightEdge * 2) - 15 - LayoutMetrics.valueGap) : (240 - (LayoutMetrics.rightEdge * 2) - LayoutMetrics.valueGap),  //  w
                        LayoutMetrics.iconInset);                                                                                                                               //  h
            }

            Painter.font.drawClipped(
                    g,
                    currentItem.getLabel(),
                    LayoutMetrics.rightBase + (LayoutMetrics.dialogHalf / 2),                                 //  x
                    LayoutMetrics.dialogMark + ((LayoutMetrics.dialogRange / 5) * j) + textMargin,                  //  y
                    LayoutMetrics.panelSpan - (2 * LayoutMetrics.gapTiny));

            Painter.drawIcon(
                    g,
                    null,
                    1,
                    LayoutMetrics.rightBase + LayoutMetrics.accountIconOffset,                                             //  x
                    LayoutMetrics.dialogMark + ((LayoutMetrics.dialogRange / 5) * j) + textMargin,              //  y
                    currentItem.iconIndex,
                    false);

            g.setClip(0, 0, 240, 320);
            j++;
        }


        if (scrollable) {
            g.setClip(0, 0, 240, 320);
            int x = LayoutMetrics.rightBase + LayoutMetrics.rightSpan - 15 + 2;
            Painter.drawBox(
                    g,
                    x,      //  x
                    LayoutMetrics.dialogMark,      //  y
                    15 - 1,                 //  w
                    LayoutMetrics.dialogRange,             //  h
                    Theme.paletteMono[Theme.currentTheme],
                    0x0D1419);
            g.setClip(x, LayoutMetrics.dialogMark, 15, Painter.scrollArrows.getHeight());
            // Both arrows come from one image: the clip exposes a 15 pixel slice, and the image is
            // shifted left by frameOffsets[5] for the top arrow and frameOffsets[6] for the bottom
            // one.
            g.drawImage(Painter.scrollArrows, x - Painter.frameOffsets[5], LayoutMetrics.dialogMark, Graphics.TOP | Graphics.LEFT);
            g.setClip(x, LayoutMetrics.dialogMark + 1 + LayoutMetrics.dialogRange - LayoutMetrics.thumbSize, 15, Painter.scrollArrows.getHeight());
            g.drawImage(Painter.scrollArrows, x - Painter.frameOffsets[6], LayoutMetrics.dialogMark + 1 + LayoutMetrics.dialogRange - LayoutMetrics.thumbSize, Graphics.TOP | Graphics.LEFT);
            g.setClip(x, thumbY, 15 - 1, LayoutMetrics.thumbSize);
            Painter.drawBox(g, x, thumbY, 15, LayoutMetrics.thumbSize - 1, Theme.paletteMono[Theme.currentTheme], 0x14222F);
        }


    }

    @Override
    public final int handleKey(int key) {

        // Key 5 flips the highlighted row's selected flag; an empty list is left alone.
        if (key == 5) {
            if (this.items.size() > 0) {
                Contact contact = (Contact) items.elementAt(this.selectedIndex);
                contact.selected = !contact.selected;
                items.setElementAt(contact, this.selectedIndex);
            }
        } else if (key == 1) {
            // Key 1 moves up: the cursor row moves while it is below the top, and otherwise the
            // window scrolls back one item.
            if (this.selectedIndex > 0) {
                this.selectedIndex--;

                if (this.cursorRow <= 0) {
                    this.firstVisible--;
                } else {
                    this.cursorRow--;
                }
                actualizaScroll();
            }


        } else if (key == 2) {
            // Key 2 moves down the same way, scrolling the window forward once the cursor is on
            // the last visible row.
            if (this.selectedIndex < this.items.size() - 1) {
                this.selectedIndex++;

                if (this.cursorRow >= this.visibleRows - 1) {
                    this.firstVisible++;
                } else {
                    this.cursorRow++;
                }

                actualizaScroll();
            }
        }
        return 1;
    }

    // moves the scrollbar thumb to match the first visible row
    private final void actualizaScroll() {

        // The last page pins the thumb to the track end and the first page pins it to the top, so
        // both ends are reached exactly.
        if (this.firstVisible + this.visibleRows == this.items.size()) {
            this.thumbY = this.scrollTrackEnd;
            return;
        }


        if (this.firstVisible == 0) {
            this.thumbY = this.listTop;
            return;
        }

        // Otherwise, the middle visible item sets the thumb's share of the track. With 10 items,
        // firstVisible 2 and a track of 100 pixels, (2 + 2) * 100 / 10 gives listTop + 40.
        this.thumbY = this.firstVisible + (this.visibleRows >> 1);
        this.thumbY *= this.scrollTrackEnd - this.listTop;
        this.thumbY /= this.items.size();
        this.thumbY += this.listTop;

    }

    /**
     * Expects a non-empty list, because elementAt on selectedIndex throws otherwise. Returns the
     * first account whose username equals the contact's subtitle, or null if none matches.
     */
    public final Account getSelectedAccount() {
        Contact contact = (Contact) items.elementAt(this.selectedIndex);

        for (int index = 0; index < Painter.accounts.size(); index++) {
            Account account = (Account) Painter.accounts.elementAt(index);
            if (account.username.equals(contact.getSubtitle())) {
                return account;
            }
        }
        return null;
    }
}
