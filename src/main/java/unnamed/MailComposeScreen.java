/*
 * Runs a send-mail form with two focus areas: an address line typed through addressInput
 * (focusArea 0) and a scrolling list of Contact entries that can be checked (focusArea 1).
 * handleKey moves focus, scrolls the list and toggles or opens entries. Key 6 builds the title and
 * recipient from the typed address, the checked entries and bookAddressInput. drawCompose repaints
 * each frame from the same fields, and updateScroll keeps thumbY in step with firstVisible
 * whenever the selection scrolls.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * mail compose screen with an address field and a selectable address book list.
 * left label shows 'send' once a recipient is set.
 */
public final class MailComposeScreen extends ListScreen {
    /**
     * 0 is the address field and 1 is the list; up and down move it outside list mode.
     */
    public int focusArea;
    /**
     * Recipients as a comma-separated string taken from the title, rebuilt on key 6.
     */
    public String recipient;
    public MultiTapInput addressInput;
    public DigitInput bookAddressInput;
    /**
     * While this is true, up and down move the list selection instead of the focus, and select
     * acts on entries.
     */
    public boolean listSelecting;
    
    /**
     * Sending is enabled at once when a recipient is given. The list shows 8 rows, and only a
     * longer list gets a scrollbar, whose thumb moves between listTop and scrollTrackEnd.
     */
    public MailComposeScreen(String label, String recipient, Vector items) {
        super(label, items);
        this.focusArea = 0;
        if (!recipient.equals("")) {
            this.sendEnabled = true;
        }
        this.title = "To: " + recipient;
        this.recipient = recipient;
        this.addressInput = new MultiTapInput(recipient, 25);
        this.bookAddressInput = new DigitInput("", 25);
        this.label = label;
        this.listSelecting = false;
        this.selectedIndex = 0;
        this.cursorRow = 0;
        this.firstVisible = 0;
        this.visibleRows = 8;
        // Highest thumb position, just below the up arrow that drawCompose places at gaugeTop.
        this.listTop = LayoutMetrics.gaugeTop + LayoutMetrics.thumbSize;
        // Lowest thumb position, one thumbSize above where drawCompose draws the down arrow, so
        // the thumb stops against it.
        this.scrollTrackEnd = (LayoutMetrics.gaugeTop + 1) + LayoutMetrics.rightBottom - (LayoutMetrics.thumbSize * 2);
        if (items.size() > this.visibleRows) {
            this.scrollable = true;
            this.thumbY = this.listTop;
        }
    }
    
    /**
     * Same setup as the other constructor, except that title is also kept in itemText and
     * recipient is left for key 6 to set.
     */
    public MailComposeScreen(String label, String title, boolean compose, Vector items) {
        super(label, items);
        this.focusArea = 0;
        if (!title.equals("")) {
            this.sendEnabled = true;
        }
        this.title = "To: " + title;
        this.addressInput = new MultiTapInput(title, 25);
        this.bookAddressInput = new DigitInput("", 25);
        this.label = label;
        this.itemText = title;
        //listSelecting basically means list mode (selecting a reference from list)
        this.listSelecting = false;
        //scroll metrics for the book address list
        this.visibleRows = 8;
        this.listTop = LayoutMetrics.gaugeTop + LayoutMetrics.thumbSize;
        this.scrollTrackEnd = (LayoutMetrics.gaugeTop + 1) + LayoutMetrics.rightBottom - (LayoutMetrics.thumbSize * 2);
        if (items.size() > this.visibleRows) {
            this.scrollable = true;
            this.thumbY = this.listTop;
        }
    }
    
    /**
     * Paints a highlight box around the focused area, then the address field, up to visibleRows
     * list entries and, when the list is scrollable, a scrollbar. The box colour for the list area
     * switches when in list mode or when the AppState flag chosen above is set.
     */
    public final void drawCompose(Graphics graphics) {
        Painter.drawTitleBar(graphics, 3, "Send Mail".toUpperCase(), this.sendEnabled ? "send" : "-", "menu", true, 0);
        Painter.clearFrame(graphics);
        graphics.setClip(0, 0, 240, 320);
        if (this.focusArea == 0) {
            Painter.drawBox(graphics, LayoutMetrics.rightBase - LayoutMetrics.dotSize, LayoutMetrics.sectionTop - LayoutMetrics.labelGap, 240 - 2 * (LayoutMetrics.rightBase - LayoutMetrics.dotSize), LayoutMetrics.panelHeightAlt, AppState.listActive ? Theme.paletteWarm[Theme.currentTheme] : 2174519, 2174519);
        } else if (this.focusArea == 1) {
            boolean flag = AppState.inputActive;
            if (this.listSelecting) {
                flag = AppState.listActive;
            }
            Painter.drawBox(graphics, LayoutMetrics.rightBase - LayoutMetrics.dotSize, LayoutMetrics.gaugeTop - LayoutMetrics.labelGap, 240 - 2 * (LayoutMetrics.rightBase - LayoutMetrics.dotSize), LayoutMetrics.toolbarTop + 2 * LayoutMetrics.dotSize, (this.listSelecting || flag) ? Theme.paletteWarm[Theme.currentTheme] : 2174519, 2174519);
        }
        graphics.setClip(0, 0, 240, 320);
        Painter.font.drawText(graphics, "Address", LayoutMetrics.rightBase, LayoutMetrics.sectionTop - Painter.font.getImageHeight());
        Painter.drawBox(graphics, LayoutMetrics.rightBase, LayoutMetrics.sectionTop, LayoutMetrics.rightSpan, LayoutMetrics.spacerLarge, Theme.paletteMono[Theme.currentTheme], 462612);
        Painter.drawInputField(graphics, LayoutMetrics.rightBase + LayoutMetrics.gapTiny, LayoutMetrics.sectionTop + LayoutMetrics.dividerSize, LayoutMetrics.slotRowB, Painter.font, this.addressInput, this.focusArea == 0 && AppState.inputActive, false);
        graphics.setClip(0, 0, 240, 320);
        Painter.font.drawText(graphics, "Book Address", LayoutMetrics.rightBase, LayoutMetrics.gaugeTop - Painter.font.getImageHeight());
        Painter.drawBox(graphics, LayoutMetrics.rightBase, LayoutMetrics.gaugeTop, LayoutMetrics.rightSpan, LayoutMetrics.rightBottom, Theme.paletteMono[Theme.currentTheme], 462612);
        int row = 0;
        // j is the index in items and row is the screen row. At most visibleRows items are
        // drawn, starting at firstVisible.
        for (int j = this.firstVisible; j < this.firstVisible + this.visibleRows && j < this.items.size(); j++) {
            this.currentItem = (Contact) this.items.elementAt(j);
            if (j == this.selectedIndex) {
                // The cursor row is placed by cursorRow and other rows by row. These agree because
                // the key handling keeps firstVisible + cursorRow equal to selectedIndex. Rows
                // lose 15 pixels of width when the scrollbar is shown.
                Painter.drawBox(graphics, LayoutMetrics.rightEdge, LayoutMetrics.gaugeTop + LayoutMetrics.valueGap + LayoutMetrics.valueSize * this.cursorRow, this.scrollable ? 240 - (LayoutMetrics.rightEdge * 2) - 15 : 240 - (LayoutMetrics.rightEdge * 2), LayoutMetrics.thumbSize + 0, 0, (this.currentItem.selected) ? 10526880 : 3028803);
            } else if (this.currentItem.selected) {
                graphics.setColor(13421772);
                graphics.fillRect(LayoutMetrics.rightEdge, LayoutMetrics.gaugeTop + 0 + LayoutMetrics.valueGap + LayoutMetrics.valueSize * row, this.scrollable ? 240 - (LayoutMetrics.rightEdge * 2) - 15 : 240 - (LayoutMetrics.rightEdge * 2), LayoutMetrics.thumbSize + 0);
            }
            // currentItem and itemText are overwritten for every drawn row, so after a frame they
            // hold the last visible entry.
            this.itemText = this.currentItem.getLabel();
            Painter.font.drawTruncated(graphics, this.itemText, LayoutMetrics.rightEdge + 5, LayoutMetrics.gaugeTop + LayoutMetrics.valueGap + (LayoutMetrics.valueSize * row), LayoutMetrics.panelSpan - 2 * LayoutMetrics.gapTiny);
            row++;
        }
        if (this.scrollable) {
            graphics.setClip(0, 0, 240, 320);
            // The scrollbar sits at the right edge of the list box, 15 wide. Its arrows are cut
            // from scrollImage at arrowOffsets[5] and [6], and the thumb is drawn at thumbY.
            int x = LayoutMetrics.rightBase + LayoutMetrics.rightSpan - 15;
            Painter.drawBox(graphics, x, LayoutMetrics.gaugeTop, 14, LayoutMetrics.rightBottom, Theme.paletteMono[Theme.currentTheme], 857113);
            graphics.setClip(x, LayoutMetrics.gaugeTop, 15, Painter.scrollImage.getHeight());
            graphics.drawImage(Painter.scrollImage, x - Painter.arrowOffsets[5], LayoutMetrics.gaugeTop, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(x, LayoutMetrics.gaugeTop + 1 + LayoutMetrics.rightBottom - LayoutMetrics.thumbSize, 15, Painter.scrollImage.getHeight());
            graphics.drawImage(Painter.scrollImage, x - Painter.arrowOffsets[6], LayoutMetrics.gaugeTop + 1 + LayoutMetrics.rightBottom - LayoutMetrics.thumbSize, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(x, this.thumbY, 14, LayoutMetrics.thumbSize);
            Painter.drawBox(graphics, x, this.thumbY, 15, LayoutMetrics.thumbSize - 1, Theme.paletteMono[Theme.currentTheme], 1319471);
        }
        Painter.drawSoftKeys(graphics, "ok", "menu");
    }
    
    /**
     * Key 5 selects, 6 builds the recipient line, 7 leaves list mode, and 1 and 2 move up and
     * down; other keys in focusArea 0 go to addressInput. Returns 0 for key 6 and for key 7
     * outside list mode, and 1 otherwise.
     */
    public final int handleKey(int key) {
        if (key == 5) {
            // In the list area the first select enters list mode; later selects act on the entry
            // under the cursor, and do nothing when the list is empty.
            if (this.focusArea == 1) {
                if (!this.listSelecting) {
                    if (this.focusArea == 1) {
                        this.listSelecting = true;
                    }
                } else if (this.items.size() > 0) {
                    Contact item;
                    // Opening an entry with the read flag replaces the list with that entry's
                    // recipients. The cursor and the thumb go back to the top because the new
                    // list may be shorter.
                    if ((item = (Contact) this.items.elementAt(this.selectedIndex)).read) {
                        this.items = AppState.loadRecipients(item.iconIndex);
                        this.selectedIndex = 0;
                        this.cursorRow = 0;
                        this.firstVisible = 0;
                        this.thumbY = this.listTop;
                    } else if (item.getLabel().compareTo("...") == 0) {
                        this.items = AppState.loadBookEntries();
                        this.selectedIndex = 0;
                        this.cursorRow = 0;
                        this.firstVisible = 0;
                        this.thumbY = this.listTop;
                    } else {
                        // Any other entry toggles its checked mark, which drawCompose shows as a
                        // grey fill.
                        item.selected = !item.selected;
                        this.items.setElementAt(item, this.selectedIndex);
                    }
                }
            }
        } else {
            int lastSource;
            String s;
            // The title is rebuilt from three sources in a fixed order: the typed address, the
            // checked list entries, then bookAddressInput. lastSource tells later sources whether a
            // comma is needed. With "x@y" typed and entries "a" and "b" checked, the title becomes
            // "To: x@y,a,b".
            if (key == 6) {
                this.title = "To: ";
                lastSource = 0;
                if (!this.addressInput.text.equals("")) {
                    // A typed address without '@' gets a fixed suffix starting with '@', and the
                    // field keeps it for later presses.
                    if (this.addressInput.text.indexOf("@") == -1) {
                        this.addressInput.text += "@mail.example";
                    }
                    this.sendEnabled = true;
                    this.title += this.addressInput.text;
                    lastSource = 1;
                }
                // This call also replaces items with the recipients from
                // loadRecipients((short) 6).
                if (!(s = collectSelectedRecipients()).equals("")) {
                    this.sendEnabled = true;
                    if (lastSource == 0) {
                        this.title += s;
                    } else {
                        this.title += "," + s;
                    }
                    lastSource = 2;
                }
                if (!this.bookAddressInput.text.equals("")) {
                    this.sendEnabled = true;
                    if (lastSource == 0) {
                        this.title += this.bookAddressInput.text;
                    } else {
                        this.title += "," + this.bookAddressInput.text;
                    }
                }
                // '#' separates the checked entries; here it becomes ',' along with any '#' typed
                // in the fields.
                this.title = this.title.replace('#', ',');
                // Drops the "To: " prefix: "To: x@y,a" gives "x@y,a".
                this.recipient = this.title.substring("To: ".length(), this.title.length());
                return 0;
            }
            if (key == 7) {
                // Outside list mode, key 7 is left to the caller by returning 0.
                if (!this.listSelecting) {
                    return 0;
                }
                this.listSelecting = false;

            } else if (key == 1) {
                if (this.listSelecting) {
                    if (this.selectedIndex > 0) {
                        this.selectedIndex--;
                        // At the top visible row the window scrolls up one entry and the cursor
                        // row stays put; otherwise the cursor moves within the window.
                        if (this.cursorRow <= 0) {
                            this.firstVisible--;
                        } else {
                            this.cursorRow--;
                        }
                        updateScroll();
                    }
                } else if (this.focusArea > 0) {
                    this.focusArea--;
                }
            } else if (key == 2) {
                if (this.listSelecting) {
                    // In list mode with focus still on the address area, down moves focus to the
                    // list and ends list mode.
                    if (this.focusArea == 0) {
                        this.focusArea = 1;
                        this.listSelecting = false;
                    } else if (this.focusArea == 1 && this.selectedIndex < this.items.size() - 1) {
                        this.selectedIndex++;
                        // At the bottom visible row the window scrolls down; otherwise the cursor
                        // row moves.
                        if (this.cursorRow >= this.visibleRows - 1) {
                            this.firstVisible++;
                        } else {
                            this.cursorRow++;
                        }
                        updateScroll();
                    }
                } else if (this.focusArea < 1) {
                    this.focusArea++;
                }
            } else if (this.focusArea == 0) {
                // Other keys edit the address text only while it has focus.
                this.addressInput.handleKey(key);
            }
        }
        // items may have been replaced above, so scrollability is checked again.
        this.scrollable = this.items.size() > this.visibleRows;
        return 1;
    }
    
    private void updateScroll() {
        if (this.firstVisible + this.visibleRows == this.items.size()) {
            //thumb at end
            this.thumbY = this.scrollTrackEnd;
            return;
        } else if (this.firstVisible == 0) {
            //thumb at top
            this.thumbY = this.listTop;
            return;
        } else {
            //thumb proportional to the middle of the visible rows
            this.thumbY = (this.firstVisible + (this.visibleRows >> 1)) * (this.scrollTrackEnd - this.listTop) / this.items.size();
            this.thumbY += this.listTop;
            return;
        }
    }
    
    /**
     * Joins the subtitles of the checked entries with '#', or returns "" when none are checked. It
     * leaves items holding the freshly loaded recipients, with the cursor at the top.
     */
    private String collectSelectedRecipients() {
        String s = "";
        // The checked flags read below come from the Contacts this call returns.
        this.items = AppState.loadRecipients((short) 6);
        this.selectedIndex = 0;
        this.cursorRow = 0;
        this.firstVisible = 0;
        this.thumbY = this.listTop;
        for (int i = 0; i < this.items.size(); i++) {
            Contact entry;
            if ((entry = (Contact) this.items.elementAt(i)).selected) {
                if (!s.equals("")) {
                    s += "#";
                }
                // Each checked entry contributes its getSubtitle() text, not its label.
                s += entry.getSubtitle();
            }
        }
        return s;
    }
}
