/*
 * Shows the entries of the shared ContactsScreen.pendingContacts vector as a scrolling list, with
 * a two-entry pop-up menu to talk to the selected entry or add it as a contact. drawScreen paints
 * the list, scroll bar and menu from the selection fields that handleKeyPress changes, and both
 * read the vector afresh, so its current size bounds the selection. handleKeyPress returns 1 or 2
 * after a menu action, 3 when an open menu is closed, 0 for key 7 with the menu closed, and 5
 * otherwise.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class PrivateMessageScreen extends ListScreen
{

  /**
   * When false and AppState.busy is also false, the outer box is drawn in a fixed colour instead
   * of the theme's warm colour.
   */
  public boolean active;
  public int tickCounter;
  public int menuIndex;
  public boolean menuOpen;
  public int menuLastIndex;
  /**
   * Each label's index is the menuIndex value runSelectedAction switches on; larger indexes are
   * drawn higher.
   */
  public static final String[] menuLabels = { "Talk", "Add Contact" };

  public PrivateMessageScreen(String title, ChatWindow group)
  {
    super(title, null);
    visibleRows = 6;
    listTop = LayoutMetrics.rightTop + LayoutMetrics.thumbSize;
    scrollTrackEnd = LayoutMetrics.rightTop + 1 + LayoutMetrics.tabOffset - LayoutMetrics.thumbSize * 2;
    label = title;
    active = true;
    selectedIndex = 0;
    cursorRow = 0;
    firstVisible = 0;
    // Scrolling is decided once, from the list size at construction: with 6 rows, 7 or more
    // entries make the list scrollable, and the thumb starts at the track's top.
    if (ContactsScreen.pendingContacts.size() > visibleRows)
    {
      scrollable = true;
      thumbY = listTop;
    }
  }

  public final void drawScreen(Graphics g)
  {
    if (Painter.beginPanel(g, LayoutMetrics.panelBase, LayoutMetrics.headerBase))
    {
      g.setClip(0, 0, 240, 320);
      Painter.font.drawText(g, "Send a private message", LayoutMetrics.rightBase, LayoutMetrics.cursorBase);
      Painter.fillBox(g, LayoutMetrics.rightBase - LayoutMetrics.dotSize, LayoutMetrics.rightTop - LayoutMetrics.dotSize, 240 - 2 * (LayoutMetrics.rightBase - LayoutMetrics.dotSize), LayoutMetrics.tabOffset + 2 * LayoutMetrics.dotSize, !active && !AppState.busy ? 2174519 : Theme.paletteWarm[Theme.currentTheme], 2174519);
      g.setClip(0, 0, 240, 320);
      Painter.font.drawWrappedText(g, label, LayoutMetrics.rightBase, LayoutMetrics.headerBase + LayoutMetrics.dividerSize, LayoutMetrics.rightSpan);
      Painter.fillBox(g, LayoutMetrics.rightBase, LayoutMetrics.rightTop, LayoutMetrics.rightSpan, LayoutMetrics.tabOffset, Theme.paletteMono[Theme.currentTheme], 462612);
      int i = 0;
      // i counts drawn rows, so row i shows entry firstVisible + i; the loop stops early when the
      // vector ends.
      for (int j = firstVisible; j < firstVisible + visibleRows && j < ContactsScreen.pendingContacts.size(); j++)
      {
        ChatWindow theGroup = (ChatWindow)ContactsScreen.pendingContacts.elementAt(j);
        // The selected row is placed by cursorRow, which handleKeyPress keeps equal to
        // selectedIndex minus firstVisible, so it matches row i; rows narrow by 15 pixels when
        // scrollable to leave room for the bar.
        if (j == selectedIndex)
          Painter.fillBox(g, LayoutMetrics.rightBase + 5, LayoutMetrics.rightTop + 5 + LayoutMetrics.valueSize * cursorRow, scrollable ? 240 - (LayoutMetrics.rightBase + 5) * 2 - 15 : 240 - (LayoutMetrics.rightBase + 5) * 2, 15, 0, theGroup.marked ? 10526880 : 3028803);
        else if (theGroup.marked)
        {
          g.setColor(13421772);
          g.fillRect(LayoutMetrics.rightBase + 5, LayoutMetrics.rightTop + 5 + LayoutMetrics.valueSize * i, scrollable ? 240 - (LayoutMetrics.rightBase + 5) * 2 - 15 : 240 - (LayoutMetrics.rightBase + 5) * 2, LayoutMetrics.thumbSize);
        }
        Painter.font.drawText(g, theGroup.nickname, LayoutMetrics.rightBase + 10, LayoutMetrics.rightTop + 5 + LayoutMetrics.valueSize * i);
        i++;
      }

      if (scrollable)
      {
        g.setClip(0, 0, 240, 320);
        int k = LayoutMetrics.rightBase + LayoutMetrics.rightSpan - 15 + 2;
        Painter.fillBox(g, k, LayoutMetrics.rightTop, 14, LayoutMetrics.tabOffset, Theme.paletteMono[Theme.currentTheme], 857113);
        // Each clip shows one frame of the scroll icon strip, chosen by iconOffsets 5 and 6, at
        // the track's top and bottom ends; the thumb is then filled at thumbY.
        g.setClip(k, LayoutMetrics.rightTop, 15, Painter.scrollIcon.getHeight());
        g.drawImage(Painter.scrollIcon, k - Painter.iconOffsets[5], LayoutMetrics.rightTop, Graphics.TOP | Graphics.LEFT);
        g.setClip(k, LayoutMetrics.rightTop + 1 + LayoutMetrics.tabOffset - LayoutMetrics.thumbSize, 15, Painter.scrollIcon.getHeight());
        g.drawImage(Painter.scrollIcon, k - Painter.iconOffsets[6], LayoutMetrics.rightTop + 1 + LayoutMetrics.tabOffset - LayoutMetrics.thumbSize, Graphics.TOP | Graphics.LEFT);
        g.setClip(k, thumbY, 14, LayoutMetrics.thumbSize);
        Painter.fillBox(g, k, thumbY, 15, LayoutMetrics.thumbSize - 1, Theme.paletteMono[Theme.currentTheme], 1319471);
      }
      if (menuOpen)
      {
        g.setClip(0, 0, 240, 320);
        // Entries stack upward from footerLength, one columnWidthB step per index; the highlighted
        // one is then painted again in the theme colour.
        for (int m = 0; m <= menuLastIndex; m++)
        {
          Painter.fillBox(g, LayoutMetrics.padding + 1, LayoutMetrics.footerLength - LayoutMetrics.columnWidthB * m, LayoutMetrics.listHeight, LayoutMetrics.columnWidthB, 0, menuIndex == m ? 1843496 : 3028803);
          Painter.font.drawText(g, menuLabels[m], LayoutMetrics.padding + 13, LayoutMetrics.footerLength - LayoutMetrics.columnWidthB * m + 1);
        }

        Painter.fillBox(g, LayoutMetrics.padding + 1, LayoutMetrics.footerLength - LayoutMetrics.columnWidthB * menuIndex, LayoutMetrics.listHeight, LayoutMetrics.columnWidthB, Theme.paletteWarm[Theme.currentTheme], 1843496);
        Painter.font.drawText(g, menuLabels[menuIndex], LayoutMetrics.padding + 13, LayoutMetrics.footerLength - LayoutMetrics.columnWidthB * menuIndex + 1);
        // the menu unfolds one entry at a time, moving the highlight with it
        if (menuLastIndex != menuLabels.length - 1 && tickCounter % 4 == 0)
        {
          // With tickCounter at 0, a newly opened menu shows only "Talk", and this draw raises
          // both indexes to 1, so the next draw shows both entries with "Add Contact" highlighted.
          menuLastIndex++;
          menuIndex++;
        }
        g.setClip(0, 0, 240, 320);
        if (menuIndex == 1)
          Painter.drawSoftKeys(g, "Add Contact", "Back");
        else
          Painter.drawSoftKeys(g, "Talk", "Back");
      } else
      {
        g.setClip(0, 0, 240, 320);
        Painter.drawSoftKeys(g, "options", "Back");
      }
    }
  }

  public final int handleKeyPress(int keyCode)
  {
    // Keys 5 and 6 behave the same: the first press opens the menu, a press while it is open runs
    // the highlighted action, and an action that does nothing falls through to return 5.
    if (keyCode == 5)
    {
      if (menuOpen)
      {
        int i = runSelectedAction();
        if (i == 1)
          return 1;
        if (i == 2)
          return 2;
      } else
      {
        menuOpen = true;
      }
    } else if (keyCode == 6)
    {
      if (menuOpen)
      {
        int i = runSelectedAction();
        if (i == 1)
          return 1;
        if (i == 2)
          return 2;
      } else
      {
        menuOpen = true;
      }
    } else if (keyCode == 7)
    {
      // Closing an open menu keeps menuIndex and menuLastIndex, so reopening shows it already
      // unfolded; only key 7 with the menu closed resets them.
      if (menuOpen)
      {
        menuOpen = false;
        return 3;
      }
      menuOpen = false;
      tickCounter = 0;
      menuIndex = 0;
      menuLastIndex = 0;
      return 0;
    }
    else if (keyCode == 1)
    {
      if (menuOpen)
      {
        // Entry m is drawn higher for larger m, so key 1 moves the menu highlight up by raising
        // menuIndex, up to the last entry unfolded so far. In the list, the same key moves the
        // selection up.
        if (menuIndex != menuLastIndex)
          menuIndex++;
      } else if (selectedIndex > 0)
      {
        // On the top visible row the window scrolls up one entry instead, keeping cursorRow equal
        // to selectedIndex minus firstVisible.
        selectedIndex--;
        if (cursorRow <= 0)
          firstVisible--;
        else
          cursorRow--;
        updateScrollOffset();
      }
    } else if (keyCode == 2)
    {
      if (menuOpen)
      {
        if (menuIndex != 0)
          menuIndex--;
      } else if (selectedIndex < ContactsScreen.pendingContacts.size() - 1)
      {
        // With 6 rows and the cursor on row 5, moving selectedIndex from 5 to 6 scrolls the
        // window, making firstVisible 1.
        selectedIndex++;
        if (cursorRow >= visibleRows - 1)
          firstVisible++;
        else
          cursorRow++;
        updateScrollOffset();
      }
    }
    return 5;
  }

  private void updateScrollOffset()
  {
    // Pins the thumb to the track's end when the last entry is visible and to its start when the
    // first is; otherwise it follows the middle visible entry.
    if (firstVisible + visibleRows == ContactsScreen.pendingContacts.size())
    {
      thumbY = scrollTrackEnd;
      return;
    }
    if (firstVisible == 0)
    {
      thumbY = listTop;
      return;
    }
    // Multiplying before dividing keeps integer precision: with 10 entries, 6 rows and
    // firstVisible 1, the thumb sits (1 + 3) * span / 10, four tenths down the track.
    thumbY = (firstVisible + (visibleRows >> 1)) * (scrollTrackEnd - listTop) / ContactsScreen.pendingContacts.size();
    thumbY += listTop;
  }

  // returns 1 after "Talk", 2 after "Add Contact", 0 when nothing was done
  private int runSelectedAction()
  {
    switch (menuIndex)
    {
      case 0:
        {
          if (ContactsScreen.pendingContacts.size() <= 0)
            break;
          ChatWindow theGroup = (ChatWindow)ContactsScreen.pendingContacts.elementAt(selectedIndex);
          theGroup.marked = !theGroup.marked;
          // Splits jid at the first "/". The part before goes to ChatWindow.lastJid, and the part
          // after becomes the entry's jid and nickname. The updated entry is then added to the
          // contacts screen. A jid without "/" was split by an earlier action; it talks through
          // the room whose window is open.
          ChatWindow.lastJid = theGroup.jid.indexOf("/") != -1 ? theGroup.jid.substring(0, theGroup.jid.indexOf("/")) : AppState.contactsScreen.currentJid;
          theGroup.jid = theGroup.jid.substring(theGroup.jid.indexOf("/") + 1, theGroup.jid.length());
          theGroup.subscription = 0;
          theGroup.setStatus(1, "Private Message");
          theGroup.setNickname(theGroup.jid);
          // Writes back the same object already at that index, and addContact receives that object
          // too.
          ContactsScreen.pendingContacts.setElementAt(theGroup, selectedIndex);
          AppState.contactsScreen.addContact(theGroup);
          lastTarget=theGroup.jid;
          return 1;
        }
      case 1:
        {
          if (ContactsScreen.pendingContacts.size() <= 0)
            break;
          ChatWindow theGroup = (ChatWindow)ContactsScreen.pendingContacts.elementAt(selectedIndex);
          theGroup.marked = !theGroup.marked;
          // Keeps only the text after the first "/": "room/alice" becomes "alice", and a jid
          // without "/" stays whole because indexOf gives -1; unlike Talk, nothing goes to the
          // contacts screen.
          theGroup.jid = theGroup.jid.substring(theGroup.jid.indexOf("/") + 1, theGroup.jid.length());
          lastTarget=theGroup.jid;
          return 2;
        }
    }
    return 0;
  }
  /**
   * Set to the entry's jid just before an action returns 1 or 2; empty until one does.
   */
  public String lastTarget="";
}
