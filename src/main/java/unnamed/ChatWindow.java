/*
 * Holds one conversation, either a one-to-one chat or a room (roomIndex not -1), and draws and
 * drives it as a ListScreen with four sub-screens chosen by screenState: 0 is the message view
 * with draft editor, emoticon picker and options menu; 1 and 3 are contact pickers built from
 * inviteList and addList; 2 is a PrivateMessageScreen form. Text goes through appendMessage or
 * appendRoomMessage, which swap emoticon texts for glyph chars, wrap the line and push it onto the
 * parallel messages and messageTypes vectors. handleKey and handleMenuAction change state, set
 * flags and send XMPP stanzas over Painter.connection. drawScreen runs every frame, renders the
 * current state and acts on the flags they leave, such as pendingInvite. inviteList, addList and
 * lastJid are static, so every window shares them.
 */
package unnamed;

import java.util.Calendar;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Besides drawing and keys, each window carries the contact's presence, subscription, unread and
 * online data that ranksAbove compares when windows are ordered against each other.
 */
public final class ChatWindow extends ListScreen
{
    /** Emoticon texts; each one is shown as the glyph (char)(300 + emoticonIndexes[i]). */
    public static final String[] emoticonTexts = {
        ":)", ": )", ":-)", ":D", ": D", ":-D", ";)", "; )", ";-)", ":O", ": O", ":-O", ":o", ": o",
        ":-o", ":P", ": P", ":-P", ":p", ": p", ":-p", ":E", ": E", ":-E", ":e", ": e", ":-e", ":S",
        ": S", ":-S", ":s", ": s", ":-s", ":cry", ":'(", ": '(", ":-'(", ":|", ": |", ":-|", ":GRR",
        ":grr", " GRR", " grr", ":k:", ":K:", ":f:", ":F:", ":X", ": X", ":-X", ":x", ": x", ":-x",
        ":(", ": (", ":-("
    };
    /** Glyph index of each entry in emoticonTexts. */
    public static final int[] emoticonIndexes = {0,0,0,1,1,1,2,2,2,3,3,3,3,3,3,4,4,4,4,4,4,5,5,5,5,5,5,6,6,6,6,6,6,7,7,7,7,8,8,8,9,9,9,9,10,10,11,11,12,12,12,12,12,12,13,13,13};
    /**
     * While true, keys 1 to 4 move emoticonCursor over a grid of two rows of seven, and key 5 or 6
     * puts the chosen glyph into the draft.
     */
    public boolean emoticonMode = false;
    /**
     * Cell 0 to 13 of the picker; 0 to 6 is the top row and 7 to 13 the bottom row, so a vertical
     * move adds or subtracts 7.
     */
    public int emoticonCursor = 0;
    /**
     * When not empty it takes the place of the jid's user part in the label; a room echoes sent
     * lines with the session nick, not this field.
     */
    public String nickname = "";
    /**
     * Shown in angle brackets after the name, unless resourceInfo supplies text other than
     * "station".
     */
    public String statusMessage = "";
    public String jid = "";
    /**
     * Wrapped display lines, oldest first, never more than 25 after an append; each index matches
     * the same index in messageTypes.
     */
    public Vector messages = new Vector();
    /**
     * One Integer per line: 1 for the first line of a message appended with flag true, 0 for the
     * first line with flag false (drafts this window sends), 2 for continuation lines. drawScreen
     * uses it to pick the font of the prefix.
     */
    public Vector messageTypes = new Vector();
    /**
     * Set when a message arrives while the window is not visible, cleared when state 0 is drawn;
     * ranksAbove compares it.
     */
    public boolean unread = false;
    /**
     * Sent as the id attribute of every outgoing message; no shown code changes it.
     */
    public String messageId = "0";
    /**
     * Compared in ranksAbove; a value above 0 is one of the conditions for a contact to show up in
     * the invite list.
     */
    public int presenceCode = 0;
    /**
     * Its text, when set and not "station" in any case, replaces statusMessage in the label; its
     * lowFlag must be set for the contact to be offered in the invite list.
     */
    public PackedRecord resourceInfo = null;
    /**
     * Set on every frame that draws state 0 and cleared when code 7 leaves the window; appends
     * read it to decide unread.
     */
    public boolean visible = false;
    /**
     * Holds the draft text and cursor; reset replaces it with an empty one, and handleKey sends
     * its text and then resets it.
     */
    public MultiTapInput draft;
    /**
     * While the editor is open the message area shrinks from 10 to 9 lines, and drawScreen sends
     * chat state notifications as the cursor moves.
     */
    public boolean composing = false;
    /**
     * True when there are more lines than visibleLines; only then is the scroll bar drawn and can
     * keys 1 and 2 move lastIndex.
     */
    public boolean messagesScrollable = false;
    /**
     * Index of the line drawn in the bottom row, or -1 with no lines. Scrolling keeps it between
     * visibleLines - 1 and messages.size() - 1, so the view is never partly empty once it scrolls.
     */
    public int lastIndex = -1;
    /**
     * Y of the boundary between the message panel and the editor panel; enterInput and exitInput
     * switch it between footerInner and footerWidth.
     */
    public int bottomY = LayoutMetrics.footerWidth;
    /**
     * Number of message rows drawn: 10 normally, 9 while composing.
     */
    public int visibleLines = 10;
    /**
     * Thumb y when the oldest lines are in view.
     */
    public final int topY = LayoutMetrics.footerSpan + LayoutMetrics.thumbSize;
    /**
     * Thumb y when the newest line is in view; it depends on bottomY, so both input methods
     * recompute it after changing bottomY.
     */
    public int bottomLimit = bottomY - LayoutMetrics.spacerSmall - LayoutMetrics.thumbSize * 2;
    /**
     * Current thumb y, kept by updateScroll between topY and bottomLimit.
     */
    public int scrollY = bottomLimit;
    /**
     * Cleared to -1 when the tab closes; state 2 gives a contact a fresh value from onlineCounter
     * and points the contact wheel at it.
     */
    public int rosterIndex = -1;
    /**
     * Picks between the two paths of ranksAbove, the label "Connected" for menu entry 0, the
     * invite path in handleMenuAction and the list buildAddList reads.
     */
    public boolean online = false;
    /**
     * Menu entry 0 acts only when this is 0 or 5, and buildInviteList takes only contacts whose
     * value is 0.
     */
    public int subscription = 0;
    /**
     * While true an append does not set redraw or signal the event for it; drawing state 0 sets
     * it, and keys 3 and 4 outside the picker and leaving the window clear it.
     */
    public boolean notify = false;
    /**
     * Set, with event 55, when a message arrives while notify is false; drawing state 0 clears it.
     */
    public boolean redraw = false;
    /**
     * When set and AppState has focus, state 0 draws one icon from Painter.iconImage in the top
     * right.
     */
    public boolean showBadge = false;
    public static final String[] menuItems = {
        "Invite", "Edit/Send", "Close Tab", "Emoticons"
    };
    /**
     * Counts frames of state 0 from 0 to 39 and wraps; the menu grows only on frames divisible by
     * 4.
     */
    public int frameCounter;
    /**
     * Index of the highlighted menu entry; entries are drawn upward, so a higher index is higher
     * on screen.
     */
    public int menuSelection;
    /**
     * While true, codes 5 and 6 run handleMenuAction, codes 1 and 2 move the selection and code 7
     * closes it.
     */
    public boolean menuOpen;
    /**
     * Highest menu entry drawn so far; it grows each fourth frame until every entry is shown, and
     * every close resets it to 0.
     */
    public int menuMax;
    /**
     * Set by menu entry 0 when online; the next state 0 frame loads the contact wheel, which needs
     * the Graphics, then opens a fresh form in state 2.
     */
    public boolean pendingInvite = false;
    /**
     * Set when the form returns 3; the next frame reopens state 2 with firstEntry false, so the
     * existing inviteForm is reused.
     */
    public boolean pendingForm = false;
    /**
     * 0 conversation, 1 invite picker, 2 form, 3 add-contact picker.
     */
    public short screenState = 0;
    /**
     * Tells the next state drawn to run its one-time setup: picker scroll reset in states 1 and 3,
     * a new form in state 2.
     */
    public boolean firstEntry = true;
    /**
     * Contacts offered for invite, each with a selected mark; buildInviteList refills it and it is
     * shared by every window.
     */
    public static Vector inviteList = new Vector();
    /**
     * Stays null until the first buildAddList; state 3 reads it, so that state must not be entered
     * before the list is built.
     */
    public static Vector addList = null;
    /**
     * Created when state 2 is drawn with firstEntry true; handleKey in state 2 passes keys to it
     * and reads its lastTarget.
     */
    public PrivateMessageScreen inviteForm = null;
    /**
     * When not empty, one-to-one messages go to lastJid + "/" + jid, and closing the tab removes
     * the contact from the contact list.
     */
    public static String lastJid = "";
    /**
     * User parts of jids; buildInviteList leaves out contacts whose user part is in it, and menu
     * entry 4 builds the add list from it when not online.
     */
    public Vector roomMembers = null;
    /** Room index; -1 = 1:1 chat */
    public int roomIndex = -1;
    /**
     * 0 for a one-to-one chat and 1 for a room, set by drawScreen each frame the menu is open; it
     * lets the room menu unfold a fifth entry, "Add Contact".
     */
    public int menuExtra = 0;
    /**
     * Gives the suffix of the room name made when a one-to-one chat invites contacts.
     */
    public Random random = new Random();
    public double randomRange = 100000.0D;
    /** Draft cursor position when the last chat state was sent. */
    public int sentChatState = 0;
    /**
     * When set, " <BroadCast>" is added to the label before it is cut to length.
     */
    public boolean broadcast = false;
    /** Marked in the pending-contacts list of PrivateMessageScreen. */
    public boolean marked = false;

    /**
     * Starts with an empty label; the pickers show 7 rows, and listTop and scrollTrackEnd bound
     * the thumb travel that updateInviteScroll computes.
     */
    public ChatWindow()
    {
        // The ListScreen super fields (label, selectedIndex, firstVisible, cursorRow, scrollable,
        // thumbY) are reused by the pickers of states 1 and 3.
        super("", null);
        visibleRows = 7;
        listTop = LayoutMetrics.listY + LayoutMetrics.thumbSize;
        scrollTrackEnd = LayoutMetrics.listY + 1 + LayoutMetrics.tabBottom - LayoutMetrics.thumbSize * 2;
    }

    /**
     * Clears the unread mark, rebuilds the label and replaces the draft with an empty
     * MultiTapInput, dropping any text typed before.
     */
    public final void reset()
    {
        unread = false;
        updateDisplayName();
        draft = new MultiTapInput("", 0x3b9aca00);
    }

    /**
     * Prefixes the text with the current time and " << " when flag is true or " >> " when false,
     * swaps emoticons, wraps it to LayoutMetrics.boxSpan and appends each piece with its type. It
     * then updates unread and redraw, trims to 25 lines and jumps the view to the newest line.
     * With flag true at 9:05, "hi :)" becomes "9:05 << hi " plus glyph 300, one line of type 1.
     */
    public final void appendMessage(String s, boolean flag)
    {
        Calendar calendar = Calendar.getInstance();
        // The hour of day already includes any daylight saving offset of the time zone.
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        // Only the minute is padded: 9:05 stays "9:05" and 14:30 is "14:30", but the hour is never
        // zero-padded.
        String time = hour + ":" + (calendar.get(Calendar.MINUTE) >= 10 ? "" + calendar.get(Calendar.MINUTE) : "0" + calendar.get(Calendar.MINUTE));
        String line;
        if(flag)
            line = time + " << " + s;
        else
            line = time + " >> " + s;
        // Replacement runs on the full line with its prefix, before wrapping, so each glyph counts
        // as one char in the wrapped width.
        line = replaceEmoticons(line);
        // Every piece becomes its own entry, so one message can use several rows and several of
        // the 25 slots.
        String as[] = Painter.font.wrapText(line, LayoutMetrics.boxSpan);
        for(int i = 0; i < as.length; i++)
        {
            // Only the first piece gets a direction type; drawScreen splits that piece into a
            // coloured prefix and body, which a continuation line has no prefix to allow.
            if(i == 0)
            {
                if(flag)
                    messageTypes.addElement(new Integer(1));
                else
                    messageTypes.addElement(new Integer(0));
            } else
            {
                messageTypes.addElement(new Integer(2));
            }
            messages.addElement(as[i]);
        }

        // A message arriving while the window is not shown marks it unread and signals event 55 to
        // AppState.
        if(visible)
        {
            unread = false;
        } else
        {
            unread = true;
            AppState.signalEvent(this, 55);
        }
        // Both checks can signal event 55 for the same message when the window is neither visible
        // nor notify.
        if(notify)
        {
            redraw = false;
        } else
        {
            redraw = true;
            AppState.signalEvent(this, 55);
        }
        // The oldest lines are dropped until 25 remain, removed from both vectors together so
        // their indexes stay aligned.
        while(messages.size() > 25)
        {
            messages.removeElementAt(0);
            messageTypes.removeElementAt(0);
        }
        // Every append moves the view to the newest line, even if the user had scrolled back, so
        // updateScroll puts the thumb at bottomLimit.
        lastIndex = messages.size() - 1;
        // With 10 rows, an eleventh line turns on scrolling; while composing the limit is 9.
        if(messages.size() > visibleLines)
            messagesScrollable = true;
        else
            messagesScrollable = false;
        if(messagesScrollable)
            updateScroll();
    }

    /**
     * Same as appendMessage, but the sender's nick takes the place of the time as the prefix.
     */
    public final void appendRoomMessage(String s, boolean flag, String sender)
    {
        // The sender nick takes the place of the time, so drawScreen's split at three chars past
        // the first space gives "nick <<" as the prefix when the nick has no space.
        if(flag)
            s = sender + " << " + s;
        else
            s = sender + " >> " + s;
        s = replaceEmoticons(s);
        // Wrapping, typing, unread and redraw handling, trimming and scrolling then run the same
        // as in appendMessage.
        String as[] = Painter.font.wrapText(s, LayoutMetrics.boxSpan);
        for(int i = 0; i < as.length; i++)
        {
            if(i == 0)
            {
                if(flag)
                    messageTypes.addElement(new Integer(1));
                else
                    messageTypes.addElement(new Integer(0));
            } else
            {
                messageTypes.addElement(new Integer(2));
            }
            messages.addElement(as[i]);
        }

        if(visible)
        {
            unread = false;
        } else
        {
            unread = true;
            AppState.signalEvent(this, 55);
        }
        if(notify)
        {
            redraw = false;
        } else
        {
            redraw = true;
            AppState.signalEvent(this, 55);
        }
        // The same cap of 25 lines as for one-to-one chats, dropped from both vectors together.
        while(messages.size() > 25)
        {
            messages.removeElementAt(0);
            messageTypes.removeElementAt(0);
        }
        // The newest line is shown at the bottom after every room message too.
        lastIndex = messages.size() - 1;
        if(messages.size() > visibleLines)
            messagesScrollable = true;
        else
            messagesScrollable = false;
        if(messagesScrollable)
            updateScroll();
    }

    /**
     * Compares two windows in steps: online status first, then for two online windows roomIndex,
     * then for two offline windows unread, whether presenceCode is 0, and the codes themselves. It
     * returns false when this one is online and the other is not, true in the reverse. Equal codes
     * give true, so ties always return true. For two offline, read windows with codes 3 and 2 the
     * result is true; with 1 and 3 it is false.
     */
    public final boolean ranksAbove(ChatWindow chatwindow)
    {
        if(online && !chatwindow.online)
            return false;
        if(!online && chatwindow.online)
            return true;
        // Both online: a smaller roomIndex here gives false, and a larger or equal one true.
        if(online && chatwindow.online)
        {
            if(roomIndex < chatwindow.roomIndex)
                return false;
            return true;
        }
        // Both offline from here on: an unread window against a read one gives false.
        if(unread && !chatwindow.unread)
            return false;
        if(!unread && chatwindow.unread)
            return true;
        // A nonzero code against 0 gives false; 0 against nonzero gives true.
        if(presenceCode != 0 && chatwindow.presenceCode == 0)
            return false;
        if(presenceCode == 0 && chatwindow.presenceCode != 0)
            return true;
        if(presenceCode == chatwindow.presenceCode)
        {
            return true;
        } else
        {
            // The codes differ and both are nonzero past this point once the other code is
            // checked: code 1 here gives false, otherwise the larger code gives true.
            if(chatwindow.presenceCode == 0)
                return false;
            switch(presenceCode)
            {
            case 0:
                return true;

            case 1:
                return false;
            }
            if(presenceCode > chatwindow.presenceCode)
                return true;
            else
                return false;
        }
    }

    /**
     * Changing the nickname rebuilds the label at once.
     */
    public final void setNickname(String s)
    {
        nickname = s;
        updateDisplayName();
    }

    /**
     * Stores the presence code and status text and rebuilds the label, which may show the status
     * text.
     */
    public final void setStatus(int i, String s)
    {
        presenceCode = i;
        statusMessage = s;
        updateDisplayName();
    }

    /**
     * Builds the label as name plus " <status>" when the status text is not empty. The name is the
     * nickname, else the user part of a jid with '@'; a jid with no '@' is used bare, with no
     * status. For jid "user@host", no nickname and status "away", the label is "user <away>".
     * Labels longer than 25 chars keep 25 and get "...".
     */
    public final void updateDisplayName()
    {
        String s;
        // The resource text wins over statusMessage unless it is null or equals "station" in any
        // case.
        if(resourceInfo != null && resourceInfo.text != null && !resourceInfo.text.toLowerCase().equals("station"))
            s = resourceInfo.text;
        else
            s = statusMessage;
        if(!nickname.equals(""))
            label = nickname + (!s.equals("") ? " <" + s + ">" : "");
        else if(jid.indexOf('@') != -1)
            label = jid.substring(0, jid.indexOf('@')) + (!s.equals("") ? " <" + s + ">" : "");
        else
            label = jid;
        // The broadcast tag is added before cutting, so a long label can lose part or all of it.
        if(broadcast)
            label = label + " <BroadCast>";
        if(label.length() > 25)
            label = label.substring(0, 25) + "...";
    }

    /**
     * Draws the sub-screen named by screenState. State 0 also does work that is not drawing: it
     * marks the window seen, sends chat state stanzas while composing, turns pending flags into
     * state 2 and unfolds the menu one step every fourth frame.
     */
    public final void drawScreen(Graphics g)
    {
        int i;
        int j;
        int k;
        int l;
        switch(screenState)
        {
        default:
            break;

        // Every frame of state 0 marks the window visible and seen, so appends made while it is
        // shown do not mark it unread.
        case 0:
            visible = true;
            notify = true;
            unread = false;
            redraw = false;
            Painter.drawHeader(g, 0, "CONVERSATION", "options", "Back", false, 0);
            g.setClip(0, 0, 240, 320);
            // The upper panel holds the messages down to bottomY; the lower one holds the editor
            // from bottomY down to 292 - spacerSmall, so moving bottomY resizes both.
            Painter.drawPanel(g, LayoutMetrics.margin, LayoutMetrics.footerSpan, LayoutMetrics.innerSpan, (bottomY - LayoutMetrics.spacerSmall) - LayoutMetrics.footerSpan, Theme.panelColors[Theme.currentTheme], 0x70f14);
            Painter.drawPanel(g, LayoutMetrics.margin, bottomY, LayoutMetrics.innerSpan, (292 - LayoutMetrics.spacerSmall) - bottomY, Theme.panelColors[Theme.currentTheme], 0x70f14);
            // The scroll bar is cut from Painter.arrowImage: each clip is 15 wide and the image is
            // shifted left by an offset, so only one frame of the strip shows, up arrow at the
            // top, down arrow below bottomLimit and the thumb at scrollY.
            if(messagesScrollable)
            {
                i = (LayoutMetrics.margin + LayoutMetrics.innerSpan - 15) + 2;
                g.setClip(0, 0, 240, 320);
                Painter.drawPanel(g, i, LayoutMetrics.footerSpan, 14, (bottomY - LayoutMetrics.footerSpan) - LayoutMetrics.spacerSmall, Theme.panelColors[Theme.currentTheme], 0xd1419);
                g.setClip(i, LayoutMetrics.footerSpan + 1, 15, Painter.arrowImage.getHeight());
                g.drawImage(Painter.arrowImage, i - Painter.arrowOffsets[5], LayoutMetrics.footerSpan + 1, Graphics.TOP | Graphics.LEFT);
                g.setClip(i, bottomLimit + LayoutMetrics.thumbSize, 15, Painter.arrowImage.getHeight());
                g.drawImage(Painter.arrowImage, i - Painter.arrowOffsets[6], bottomLimit + LayoutMetrics.thumbSize, Graphics.TOP | Graphics.LEFT);
                g.setClip(i, scrollY, 15, LayoutMetrics.thumbSize);
                Painter.drawPanel(g, i, scrollY, 14, LayoutMetrics.thumbSize - 1, Theme.panelColors[Theme.currentTheme], 0x14222f);
            }
            g.setClip(0, 0, 240, 320);
            if(composing)
            {
                // Chat state stanzas go only to one-to-one chats. Going from cursor 0 to 1 sends a
                // composing event, and from 1 back to 0 sends inactive; sentChatState then tracks
                // the cursor. The check runs once per frame, so a cursor that jumps past 1 between
                // frames sends nothing.
                if(roomIndex == -1)
                {
                    if(sentChatState == 0 && draft.cursor == 1)
                    {
                        Painter.connection.send("<message type=\"chat\" to=\"" + escapeXml(jid) + "\"><x xmlns=\"jabber:x:event\"><id/><composing/></x><composing xmlns=\"http://jabber.org/protocol/chatstates\"/></message>");
                    } else
                    if(sentChatState == 1 && draft.cursor == 0)
                    {
                        Painter.connection.send("<message type=\"chat\" to=\"" + escapeXml(jid) + "\"><inactive xmlns=\"http://jabber.org/protocol/chatstates\"/></message>");
                    }
                    if(sentChatState != draft.cursor)
                        sentChatState = draft.cursor;
                }
                // A non-empty draft is drawn with its cursor inside the editor panel; an empty one
                // with focus shows only a caret line at the left edge.
                if(!draft.text.equals(""))
                    Painter.font.drawEditorText(g, draft.text, LayoutMetrics.margin + LayoutMetrics.gapTiny, LayoutMetrics.footerInner + LayoutMetrics.dividerSize, LayoutMetrics.innerSpan - 10 * LayoutMetrics.gapTiny, draft.cursor, AppState.hasFocus, LayoutMetrics.footerInner + 1, 284 - LayoutMetrics.footerInner - 2, 2);
                else
                if(AppState.hasFocus)
                {
                    g.setColor(0xffffff);
                    g.drawLine(LayoutMetrics.margin + LayoutMetrics.gapTiny, LayoutMetrics.footerInner + LayoutMetrics.dividerSize, LayoutMetrics.margin + LayoutMetrics.gapTiny, LayoutMetrics.footerInner + LayoutMetrics.dividerSize + Painter.font.getImageHeight());
                }
                // The left soft key reads "options" only when the draft has non-blank text,
                // matching handleKey, which sends nothing for a blank draft.
                if(draft.text.trim().equals(""))
                    Painter.drawSoftKeys(g, "", "clear");
                else
                    Painter.drawSoftKeys(g, "options", "clear");
            } else
            if(AppState.hasFocus)
            {
                g.setColor(0xffffff);
                g.drawLine(LayoutMetrics.margin + LayoutMetrics.gapTiny, LayoutMetrics.footerWidth + LayoutMetrics.dividerSize, LayoutMetrics.margin + LayoutMetrics.gapTiny, (LayoutMetrics.footerWidth + LayoutMetrics.dividerSize) - 1 + Painter.font.getImageHeight());
            }
            // When every line fits, rows are laid out from the top, row n at footerSpan +
            // dividerSize - 1 + n * valueSize.
            if(lastIndex < visibleLines)
            {
                for(int row = 0; row <= lastIndex; row++)
                {
                    Integer integer;
                    // A type 0 line is split three chars past its first space: "9:05 >> hi" gives
                    // "9:05 >>" in outFont and " hi" in font right after it; type 1 uses inFont,
                    // and continuation lines are drawn whole in font.
                    if((integer = (Integer)messageTypes.elementAt(row)).intValue() == 0)
                    {
                        String text = (String)messages.elementAt(row);
                        Painter.outFont.drawText(g, text.substring(0, text.indexOf(" ") + 3), LayoutMetrics.margin + LayoutMetrics.gapTiny, ((LayoutMetrics.footerSpan + LayoutMetrics.dividerSize) - 1) + LayoutMetrics.valueSize * row);
                        Painter.font.drawText(g, text.substring(text.indexOf(" ") + 3), LayoutMetrics.margin + Painter.outFont.stringWidth(text.substring(0, text.indexOf(" ") + 3)), (LayoutMetrics.footerSpan + LayoutMetrics.dividerSize + LayoutMetrics.valueSize * row) - 1);
                        continue;
                    }
                    if(integer.intValue() == 1)
                    {
                        String text = (String)messages.elementAt(row);
                        Painter.inFont.drawText(g, text.substring(0, text.indexOf(" ") + 3), LayoutMetrics.margin + LayoutMetrics.gapTiny, ((LayoutMetrics.footerSpan + LayoutMetrics.dividerSize) - 1) + LayoutMetrics.valueSize * row);
                        Painter.font.drawText(g, text.substring(text.indexOf(" ") + 3), LayoutMetrics.margin + Painter.inFont.stringWidth(text.substring(0, text.indexOf(" ") + 3)), (LayoutMetrics.footerSpan + LayoutMetrics.dividerSize + LayoutMetrics.valueSize * row) - 1);
                    } else
                    {
                        Painter.font.drawText(g, (String)messages.elementAt(row), LayoutMetrics.margin + LayoutMetrics.gapTiny, (LayoutMetrics.footerSpan + LayoutMetrics.dividerSize + LayoutMetrics.valueSize * row) - 1);
                    }
                }

            } else
            {
                // baseY is the baseline of the bottom row; each older line sits valueSize higher.
                for(int baseY = LayoutMetrics.footerSpan + LayoutMetrics.dividerSize + 3 + LayoutMetrics.valueSize * (visibleLines - 1), row = lastIndex; row > lastIndex - visibleLines; row--)
                {
                    Integer integer;
                    // Once scrolled, rows lastIndex down to lastIndex - visibleLines + 1 are drawn
                    // bottom-up; with lastIndex 20 and 10 rows, rows 20 to 11 are drawn and row 20
                    // sits at baseY.
                    if((integer = (Integer)messageTypes.elementAt(row)).intValue() == 0)
                    {
                        String text = (String)messages.elementAt(row);
                        Painter.outFont.drawText(g, text.substring(0, text.indexOf(" ") + 3), LayoutMetrics.margin + LayoutMetrics.gapTiny, (baseY - 1) - (lastIndex - row) * LayoutMetrics.valueSize);
                        Painter.font.drawText(g, text.substring(text.indexOf(" ") + 3), LayoutMetrics.margin + LayoutMetrics.gapTiny + Painter.outFont.stringWidth(text.substring(0, text.indexOf(" ") + 3)), (baseY - 4 + 2) - (lastIndex - row) * LayoutMetrics.valueSize);
                        continue;
                    }
                    if(integer.intValue() == 1)
                    {
                        String text = (String)messages.elementAt(row);
                        Painter.inFont.drawText(g, text.substring(0, text.indexOf(" ") + 3), LayoutMetrics.margin + LayoutMetrics.gapTiny, (baseY - 1) - (lastIndex - row) * LayoutMetrics.valueSize);
                        Painter.font.drawText(g, text.substring(text.indexOf(" ") + 3), LayoutMetrics.margin + LayoutMetrics.gapTiny + Painter.inFont.stringWidth(text.substring(0, text.indexOf(" ") + 3)), (baseY - 4 + 2) - (lastIndex - row) * LayoutMetrics.valueSize);
                    } else
                    {
                        Painter.font.drawText(g, (String)messages.elementAt(row), LayoutMetrics.margin + LayoutMetrics.gapTiny, (baseY - 4 + 2) - (lastIndex - row) * LayoutMetrics.valueSize);
                    }
                }

            }
            Painter.drawFooter(g);
            // The picker covers the lower part of the screen; the soft keys are redrawn as
            // "Select" and "Back" over the footer.
            if(emoticonMode)
            {
                // Seven glyph widths fill each row and the spare width is split into 8 equal gaps,
                // one left of each glyph and one at the right end.
                int gap = (240 - 2 * LayoutMetrics.margin - Painter.font.charWidth('\u0131') * 7) / 8;
                Painter.drawSoftKeys(g, "Select", "Back");
                g.setClip(LayoutMetrics.margin, LayoutMetrics.popupHeight, 240 - 2 * LayoutMetrics.margin, LayoutMetrics.popupTop);
                Painter.drawPanel(g, LayoutMetrics.margin, LayoutMetrics.popupHeight, 240 - 2 * LayoutMetrics.margin, LayoutMetrics.popupTop, 0x70f14, 0x2e3743);
                // Two rows of seven emoticon glyphs
                for(int cell = 0; cell < 14; cell++)
                {
                    // For the second row, cell / 7 is 1, which subtracts one full row's width so x
                    // restarts at the left. The row's y is half the popup height lower.
                    int x = LayoutMetrics.margin + gap * (cell + 1) - (gap * 7 + Painter.font.charWidth('\u0131') * 7) * (cell / 7) + Painter.font.charWidth('\u0131') * cell;
                    // The first row is centred a quarter down the popup and the second row three
                    // quarters down, half the popup height apart.
                    int y = (LayoutMetrics.popupHeight + LayoutMetrics.popupTop / 4) - Painter.font.getImageHeight() / 2 + LayoutMetrics.popupTop / 2 * (cell / 7);
                    // The highlight behind the chosen cell is twice a glyph wide and one and a
                    // half times the font height, centred on the glyph.
                    if(cell == emoticonCursor)
                        Painter.drawPanel(g, x - Painter.font.charWidth('\u0131') / 2, y - Painter.font.getImageHeight() / 4, Painter.font.charWidth('\u0131') * 2, Painter.font.getImageHeight() / 2 * 3, Theme.accentColors[Theme.currentTheme], 0x212e37);
                    // Cell n shows char 300 + n, the same glyph that selection appends to the
                    // draft and that replaceEmoticons makes.
                    Painter.font.drawText(g, "" + (char)(300 + cell), x, y + 1);
                }

            }
            // The badge is the slice of iconImage between iconOffsets[3] and [4], placed rightGap
            // left of 240 - slotDepth.
            if(showBadge && AppState.hasFocus)
            {
                j = 240 - LayoutMetrics.slotDepth;
                k = Painter.iconOffsets[4] - Painter.iconOffsets[3];
                l = j - (k + LayoutMetrics.rightGap);
                g.setClip(l, LayoutMetrics.slotSpan, k, Painter.iconImage.getHeight());
                g.drawImage(Painter.iconImage, l - Painter.iconOffsets[3], LayoutMetrics.slotSpan, Graphics.TOP | Graphics.LEFT);
            }
            // Handled here rather than in handleMenuAction because contactWheel.setItems needs the
            // Graphics; firstEntry true makes state 2 build a new form on the next frame.
            if(pendingInvite)
            {
                AppState.contactsScreen.contactWheel.setItems(g, AppState.contactsScreen.contacts, AppState.contactsScreen.contactAt(AppState.contactsScreen.selectedIndex));
                firstEntry = true;
                screenState = 2;
                pendingInvite = false;
            }
            // firstEntry stays false, so state 2 keeps the inviteForm it already has.
            if(pendingForm)
            {
                AppState.contactsScreen.contactWheel.setItems(g, AppState.contactsScreen.contacts, AppState.contactsScreen.contactAt(AppState.contactsScreen.selectedIndex));
                firstEntry = false;
                screenState = 2;
                pendingForm = false;
            }
            // Entry n is drawn at footerLength - n * columnWidthB, so the menu grows upward from
            // the footer. The selected entry is drawn a second time on top in the accent colour.
            // Entry 0 reads "Connected" when online, and entry 3 gets an extra glyph after its
            // label.
            if(menuOpen)
            {
                g.setClip(0, 0, 240, 320);
                // One-to-one chats show entries 0 to 3 of menuItems.
                if(roomIndex == -1)
                {
                    for(int entry = 0; entry <= menuMax; entry++)
                    {
                        Painter.drawPanel(g, LayoutMetrics.padding + 1, LayoutMetrics.footerLength - LayoutMetrics.columnWidthB * entry, LayoutMetrics.listHeight, LayoutMetrics.columnWidthB, 0, menuSelection == entry ? 0x1c2128 : 0x2e3743);
                        Painter.labelFont.drawText(g, !online ? menuItems[entry] : entry > 0 ? menuItems[entry] : "Connected", LayoutMetrics.padding + 13, (LayoutMetrics.footerLength - 0 - LayoutMetrics.columnWidthB * entry) + 1);
                        if(entry == 3)
                            Painter.font.drawText(g, "   \u012C", LayoutMetrics.padding + 13 + Painter.labelFont.stringWidth(menuItems[entry]), LayoutMetrics.footerLength - LayoutMetrics.columnWidthB * entry + 2);
                    }

                    Painter.drawPanel(g, LayoutMetrics.padding + 1, LayoutMetrics.footerLength - LayoutMetrics.columnWidthB * menuSelection, LayoutMetrics.listHeight, LayoutMetrics.columnWidthB, Theme.accentColors[Theme.currentTheme], 0x1c2128);
                    Painter.labelFont.drawText(g, !online ? menuItems[menuSelection] : menuSelection > 0 ? menuItems[menuSelection] : "Connected", LayoutMetrics.padding + 13, (LayoutMetrics.footerLength - 0 - LayoutMetrics.columnWidthB * menuSelection) + 1);
                    if(menuSelection == 3)
                        Painter.font.drawText(g, "   \u012C", LayoutMetrics.padding + 13 + Painter.labelFont.stringWidth(menuItems[menuSelection]), LayoutMetrics.footerLength - LayoutMetrics.columnWidthB * menuSelection + 2);
                    menuExtra = 0;
                } else
                {
                    // Rooms allow a fifth entry, index 4, drawn as "Add Contact" because it lies
                    // past menuItems.
                    menuExtra = 1;
                    for(int entry = 0; entry <= menuMax; entry++)
                    {
                        Painter.drawPanel(g, LayoutMetrics.padding + 1, LayoutMetrics.footerLength - LayoutMetrics.columnWidthB * entry, LayoutMetrics.listHeight, LayoutMetrics.columnWidthB, 0, menuSelection == entry ? 0x1c2128 : 0x2e3743);
                        if(entry >= menuItems.length)
                            Painter.labelFont.drawText(g, "Add Contact", LayoutMetrics.padding + 13, (LayoutMetrics.footerLength - 0 - LayoutMetrics.columnWidthB * entry) + 1);
                        else
                            Painter.labelFont.drawText(g, !online ? menuItems[entry] : entry > 0 ? menuItems[entry] : "Connected", LayoutMetrics.padding + 13, (LayoutMetrics.footerLength - 0 - LayoutMetrics.columnWidthB * entry) + 1);
                        if(entry == 3)
                            Painter.font.drawText(g, "   \u012C", LayoutMetrics.padding + 13 + Painter.labelFont.stringWidth(menuItems[entry]), LayoutMetrics.footerLength - LayoutMetrics.columnWidthB * entry + 2);
                    }

                    Painter.drawPanel(g, LayoutMetrics.padding + 1, LayoutMetrics.footerLength - LayoutMetrics.columnWidthB * menuSelection, LayoutMetrics.listHeight, LayoutMetrics.columnWidthB, Theme.accentColors[Theme.currentTheme], 0x1c2128);
                    if(menuSelection >= menuItems.length)
                        Painter.labelFont.drawText(g, "Add Contact", LayoutMetrics.padding + 13, (LayoutMetrics.footerLength - 0 - LayoutMetrics.columnWidthB * menuSelection) + 1);
                    else
                        Painter.labelFont.drawText(g, !online ? menuItems[menuSelection] : menuSelection > 0 ? menuItems[menuSelection] : "Connected", LayoutMetrics.padding + 13, (LayoutMetrics.footerLength - 0 - LayoutMetrics.columnWidthB * menuSelection) + 1);
                    if(menuSelection == 3)
                        Painter.font.drawText(g, "   \u012C", LayoutMetrics.padding + 13 + Painter.labelFont.stringWidth(menuItems[menuSelection]), LayoutMetrics.footerLength - LayoutMetrics.columnWidthB * menuSelection + 2);
                }
                // Menu unfolds one entry every fourth frame
                if(menuMax != (menuItems.length - 1) + menuExtra && frameCounter % 4 == 0)
                {
                    // menuSelection rises with menuMax, so the highlight rides on the newest
                    // entry. The menu stops at index 3 for a chat and 4 for a room, reached on
                    // frames 12 and 16 counting from the open.
                    menuMax++;
                    menuSelection++;
                }
            }
            // 40 is a multiple of 4, so wrapping does not upset the unfold cadence.
            frameCounter++;
            if(frameCounter >= 40)
            {
                frameCounter = 0;
                return;
            }
            break;

        // On first entry the picker scrolls only when it holds more than visibleRows contacts,
        // with the thumb at the top.
        case 1:
            if(firstEntry)
            {
                if(inviteList.size() > visibleRows)
                {
                    scrollable = true;
                    thumbY = listTop;
                }
                firstEntry = false;
            }
            Painter.drawHeader(g, 0, "CONVERSATION", "Invite", "Back", false, 0);
            // The list and its header text are drawn only when Painter.isPanelVisible returns true
            // for these bounds.
            if(Painter.isPanelVisible(g, LayoutMetrics.panelBase, LayoutMetrics.headerBase))
            {
                g.setClip(0, 0, 240, 320);
                Painter.labelFont.drawCenteredOnScreen(g, "Invite a friend", LayoutMetrics.listY - Painter.labelFont.getImageHeight());
                Painter.drawPanel(g, LayoutMetrics.listX, LayoutMetrics.listY, LayoutMetrics.panelSpan, LayoutMetrics.tabBottom, Theme.panelColors[Theme.currentTheme], 0x70f14);
                i = 0;
                // k walks the list from firstVisible and i counts screen rows; the selected row is
                // placed by cursorRow, which handleKey keeps equal to selectedIndex -
                // firstVisible.
                for(k = firstVisible; k < firstVisible + visibleRows && k < inviteList.size(); k++)
                {
                    currentItem = (Contact)inviteList.elementAt(k);
                    if(k == selectedIndex)
                    {
                        // Highlight rows lose 15 pixels of width when the scroll bar takes the
                        // right edge; a marked row gets a lighter fill.
                        if(scrollable)
                            Painter.drawPanel(g, LayoutMetrics.listX + 5, LayoutMetrics.listY + 5 + LayoutMetrics.valueSize * cursorRow, 240 - (LayoutMetrics.listX + 5) * 2 - 15, 15, 0, currentItem.selected ? 0xa0a0a0 : 0x2e3743);
                        else
                            Painter.drawPanel(g, LayoutMetrics.listX + 5, LayoutMetrics.listY + 5 + LayoutMetrics.valueSize * cursorRow, 240 - (LayoutMetrics.listX + 5) * 2, 15, 0, currentItem.selected ? 0xa0a0a0 : 0x2e3743);
                    } else
                    if(currentItem.selected)
                    {
                        g.setColor(0xcccccc);
                        if(scrollable)
                            g.fillRect(LayoutMetrics.listX + 5, LayoutMetrics.listY + 5 + LayoutMetrics.valueSize * i, 240 - (LayoutMetrics.listX + 5) * 2 - 15, 15);
                        else
                            g.fillRect(LayoutMetrics.listX + 5, LayoutMetrics.listY + 5 + LayoutMetrics.valueSize * i, 240 - (LayoutMetrics.listX + 5) * 2, 15);
                    }
                    Painter.labelFont.drawText(g, currentItem.getLabel(), LayoutMetrics.listX + 10, LayoutMetrics.listY + 5 + LayoutMetrics.valueSize * i);
                    i++;
                }

                // Same clip-and-offset scroll bar as state 0, with the thumb at thumbY from
                // updateInviteScroll.
                if(scrollable)
                {
                    g.setClip(0, 0, 240, 320);
                    l = (LayoutMetrics.listX + LayoutMetrics.panelSpan - 15) + 2;
                    Painter.drawPanel(g, l, LayoutMetrics.listY, 14, LayoutMetrics.tabBottom, Theme.panelColors[Theme.currentTheme], 0xd1419);
                    g.setClip(l, LayoutMetrics.listY, 15, Painter.arrowImage.getHeight());
                    g.drawImage(Painter.arrowImage, l - Painter.arrowOffsets[5], LayoutMetrics.listY, Graphics.TOP | Graphics.LEFT);
                    g.setClip(l, (LayoutMetrics.listY + 1 + LayoutMetrics.tabBottom) - LayoutMetrics.thumbSize, 15, Painter.arrowImage.getHeight());
                    g.drawImage(Painter.arrowImage, l - Painter.arrowOffsets[6], (LayoutMetrics.listY + 1 + LayoutMetrics.tabBottom) - LayoutMetrics.thumbSize, Graphics.TOP | Graphics.LEFT);
                    g.setClip(l, thumbY, 14, LayoutMetrics.thumbSize);
                    Painter.drawPanel(g, l, thumbY, 15, LayoutMetrics.thumbSize - 1, Theme.panelColors[Theme.currentTheme], 0x14222f);
                }
                return;
            }
            break;

        // The first frame resets Painter.menuScroll and menuFocus and builds a new form bound to
        // this window; after that the form draws itself.
        case 2:
            if(firstEntry)
            {
                Painter.menuScroll = 0;
                Painter.menuFocus = 0;
                firstEntry = false;
                inviteForm = new PrivateMessageScreen("", this);
            }
            inviteForm.drawScreen(g);
            return;

        // Same layout as state 1, but over addList; it assumes buildAddList has run, as addList
        // starts null.
        case 3:
            if(firstEntry)
            {
                if(addList.size() > visibleRows)
                {
                    scrollable = true;
                    thumbY = listTop;
                }
                firstEntry = false;
            }
            Painter.drawHeader(g, 0, "CONVERSATION", "Add Contact", "Back", false, 0);
            if(Painter.isPanelVisible(g, LayoutMetrics.panelBase, LayoutMetrics.headerBase))
            {
                g.setClip(0, 0, 240, 320);
                Painter.labelFont.drawCenteredOnScreen(g, "Add alias as a contact", LayoutMetrics.listY - Painter.labelFont.getImageHeight());
                Painter.drawPanel(g, LayoutMetrics.listX, LayoutMetrics.listY, LayoutMetrics.panelSpan, LayoutMetrics.tabBottom, Theme.panelColors[Theme.currentTheme], 0x70f14);
                i = 0;
                for(k = firstVisible; k < firstVisible + visibleRows && k < addList.size(); k++)
                {
                    Contact contact = (Contact)addList.elementAt(k);
                    if(k == selectedIndex)
                    {
                        if(scrollable)
                            Painter.drawPanel(g, LayoutMetrics.listX + 5, LayoutMetrics.listY + 5 + LayoutMetrics.valueSize * cursorRow, 240 - (LayoutMetrics.listX + 5) * 2 - 15, 15, 0, contact.selected ? 0xa0a0a0 : 0x2e3743);
                        else
                            Painter.drawPanel(g, LayoutMetrics.listX + 5, LayoutMetrics.listY + 5 + LayoutMetrics.valueSize * cursorRow, 240 - (LayoutMetrics.listX + 5) * 2, 15, 0, contact.selected ? 0xa0a0a0 : 0x2e3743);
                    } else
                    if(contact.selected)
                    {
                        g.setColor(0xcccccc);
                        if(scrollable)
                            g.fillRect(LayoutMetrics.listX + 5, LayoutMetrics.listY + 5 + LayoutMetrics.valueSize * i, 240 - (LayoutMetrics.listX + 5) * 2 - 15, 15);
                        else
                            g.fillRect(LayoutMetrics.listX + 5, LayoutMetrics.listY + 5 + LayoutMetrics.valueSize * i, 240 - (LayoutMetrics.listX + 5) * 2, 15);
                    }
                    Painter.labelFont.drawText(g, contact.getLabel(), LayoutMetrics.listX + 10, LayoutMetrics.listY + 5 + LayoutMetrics.valueSize * i);
                    i++;
                }

                if(scrollable)
                {
                    g.setClip(0, 0, 240, 320);
                    l = (LayoutMetrics.listX + LayoutMetrics.panelSpan - 15) + 2;
                    Painter.drawPanel(g, l, LayoutMetrics.listY, 14, LayoutMetrics.tabBottom, Theme.panelColors[Theme.currentTheme], 0xd1419);
                    g.setClip(l, LayoutMetrics.listY, 15, Painter.arrowImage.getHeight());
                    g.drawImage(Painter.arrowImage, l - Painter.arrowOffsets[5], LayoutMetrics.listY, Graphics.TOP | Graphics.LEFT);
                    g.setClip(l, (LayoutMetrics.listY + 1 + LayoutMetrics.tabBottom) - LayoutMetrics.thumbSize, 15, Painter.arrowImage.getHeight());
                    g.drawImage(Painter.arrowImage, l - Painter.arrowOffsets[6], (LayoutMetrics.listY + 1 + LayoutMetrics.tabBottom) - LayoutMetrics.thumbSize, Graphics.TOP | Graphics.LEFT);
                    g.setClip(l, thumbY, 14, LayoutMetrics.thumbSize);
                    Painter.drawPanel(g, l, thumbY, 15, LayoutMetrics.thumbSize - 1, Theme.panelColors[Theme.currentTheme], 0x14222f);
                }
            }
            break;
        }
    }

    /**
     * Acts on key code i for the current screenState. The result is 5 unless a branch returns
     * first: 0 when code 7 leaves the conversation or after a one-to-one invite, 1 when the form
     * in state 2 gives 2, 3 if handleMenuAction gives 1.
     */
    public final int handleKey(int i)
    {
        switch(screenState)
        {
        case 0:
            // Code 6 runs the selected menu entry, inserts the chosen emoticon, or opens the menu
            // when neither is showing.
            if(i == 6)
            {
                if(menuOpen)
                {
                    if(handleMenuAction() == 1)
                        return 3;
                } else
                if(emoticonMode)
                {
                    // enterInput runs first so the editor opens to show the glyph; the cursor
                    // moves past it and the picker closes.
                    enterInput();
                    draft.text = draft.text + (char)(300 + emoticonCursor);
                    draft.cursor++;
                    emoticonMode = !emoticonMode;
                } else
                {
                    menuOpen = true;
                }
            } else
            if(i == 5)
            {
                // Code 5 acts like code 6 for the menu and picker; otherwise it sends the draft
                // when composing or opens the editor when not.
                if(menuOpen)
                {
                    if(handleMenuAction() == 1)
                        return 3;
                } else
                if(emoticonMode)
                {
                    enterInput();
                    draft.text = draft.text + (char)(300 + emoticonCursor);
                    draft.cursor++;
                    emoticonMode = !emoticonMode;
                } else
                if(composing)
                {
                    // A blank draft is not sent, but it is still cleared and the editor closed.
                    if(!draft.text.trim().equals(""))
                    {
                        if(roomIndex == -1)
                        {
                            String to;
                            // With lastJid set, the peer jid is sent as a resource of lastJid.
                            if(!lastJid.equals(""))
                                to = lastJid + "/" + jid;
                            else
                                to = jid;
                            // restoreEmoticons runs before escapeXml so the restored texts are
                            // escaped too. For example ":'(" would go out as ":&apos;(". The body
                            // carries text forms, never the glyph chars.
                            Painter.connection.send("<message to=\"" + escapeXml(to) + "\" from=\"" + Painter.session.bareJid + "/" + Painter.session.resource + "\" type=\"chat\" id=\"" + messageId + "\"><body>" + escapeXml(restoreEmoticons(draft.text)) + "</body><x xmlns=\"jabber:x:event\"><composing/></x><active xmlns=\"http://jabber.org/protocol/chatstates\"/></message>");
                            // The echo uses flag false, so the line shows " >> " and type 0, and
                            // it holds glyphs, not the texts sent.
                            appendMessage(draft.text, false);
                        } else
                        {
                            // Room messages go to the room jid with type groupchat and carry no
                            // chat state elements.
                            Painter.connection.send("<message to=\"" + escapeXml(jid) + "\"  type=\"groupchat\" id=\"" + messageId + "\"><body>" + escapeXml(restoreEmoticons(draft.text)) + "</body></message>");
                            // The echo carries the session nick as sender.
                            appendRoomMessage(draft.text, false, Painter.session.nick);
                        }
                    }
                    draft.reset();
                    exitInput();
                } else
                {
                    // Opening the editor starts from an empty draft.
                    draft.reset();
                    enterInput();
                }
            } else
            if(i == 7)
            {
                // Code 7 closes the menu; otherwise it also resets the menu counters, then closes
                // the picker, handles the editor, or leaves the window.
                if(menuOpen)
                {
                    menuOpen = false;
                    frameCounter = 0;
                    menuSelection = 0;
                    menuMax = 0;
                } else
                {
                    frameCounter = 0;
                    menuSelection = 0;
                    menuMax = 0;
                    if(emoticonMode)
                    {
                        emoticonMode = false;
                    } else
                    if(composing)
                    {
                        // A blank draft closes the editor; a non-blank one gets code 7 from
                        // draft.handleKey, and a 0 answer reopens input to refresh the layout.
                        if(draft.text.trim().equals(""))
                            exitInput();
                        else
                        if(draft.handleKey(i) == 0)
                            enterInput();
                    } else
                    {
                        // Leaving clears visible and notify, so later messages mark the window
                        // unread and signal redraw.
                        visible = false;
                        notify = false;
                        return 0;
                    }
                }
            } else
            if(i == 3)
            {
                // Codes 3 and 4 move the picker cursor across all 14 cells, wrapping from the end
                // of the top row to the bottom row. Outside the picker they only clear notify.
                if(emoticonMode)
                {
                    if(emoticonCursor > 0)
                        emoticonCursor--;
                } else
                {
                    notify = false;
                }
            } else
            if(i == 4)
            {
                if(emoticonMode)
                {
                    if(emoticonMode && emoticonCursor < 13)
                        emoticonCursor++;
                } else
                {
                    notify = false;
                }
            } else
            if(i == 1)
            {
                // Code 1 moves the menu highlight up toward menuMax, moves the picker up a row, or
                // scrolls one line back in the history, not past the first full page.
                if(menuOpen)
                {
                    if(menuSelection < menuMax)
                        menuSelection++;
                } else
                if(emoticonMode)
                {
                    if(emoticonCursor >= 7)
                        emoticonCursor -= 7;
                } else
                if(messagesScrollable && !composing)
                    if(lastIndex > visibleLines - 1)
                    {
                        lastIndex--;
                        updateScroll();
                    }
            } else
            if(i == 2)
            {
                // Code 2 undoes code 1: menu highlight down, picker down a row, or history forward
                // to the newest line.
                if(menuOpen)
                {
                    if(menuSelection > 0)
                        menuSelection--;
                } else
                if(emoticonMode)
                {
                    if(emoticonCursor < 7)
                        emoticonCursor += 7;
                } else
                if(messagesScrollable && !composing)
                    if(lastIndex < messages.size() - 1)
                    {
                        lastIndex++;
                        updateScroll();
                    }
            } else
            {
                // Any other code opens the editor and feeds the key to the draft, so typing starts
                // a message without opening it first.
                enterInput();
                draft.handleKey(i);
            }
            break;

        case 1:
            // Code 5 flips the mark of the contact under the cursor, which code 6 reads.
            if(i == 5 && selectedIndex < inviteList.size())
            {
                Contact contact;
                (contact = (Contact)inviteList.elementAt(selectedIndex)).selected = !contact.selected;
                inviteList.setElementAt(contact, selectedIndex);
            } else
            if(i == 6)
            {
                // A one-to-one chat has no room yet, so code 6 makes one and invites into it.
                if(roomIndex == -1)
                {
                    String domain = Painter.session.domainSuffix.substring(1);
                    // The suffix is the decimal text of the double, which becomes part of the room
                    // name.
                    String roomSuffix = "" + (random.nextDouble() % randomRange);
                    // Joins a new room named nick#suffix@conference.<domain>, then invites the
                    // marked contacts and this chat's jid into it. ContactsScreen.inviteMode is
                    // set first, as the room's answer may come before this method returns.
                    ContactsScreen.inviteMode = true;
                    Painter.connection.send("<presence to=\"" + escapeXml(Painter.session.nick) + "#" + roomSuffix + "@conference." + escapeXml(domain) + "/" + escapeXml(Painter.session.nick) + "\"></presence>");
                    for(int j = 0; j < inviteList.size(); j++)
                    {
                        Contact contact;
                        if((contact = (Contact)inviteList.elementAt(j)).selected)
                        {
                            // Marked contacts hold only a user part, so the session domainSuffix
                            // is appended to form the address.
                            Painter.connection.send("<message type = \"invitetochatroom\" id=\"aaf6a\" to=\"" + escapeXml(contact.getSubtitle()) + escapeXml(Painter.session.domainSuffix) + "\"><x xmlns=\"jabber:x:conference\" jid=\"" + escapeXml(Painter.session.nick) + "#" + roomSuffix + "@conference." + escapeXml(domain) + "\"/></message>");
                        }
                    }

                    // The peer of this chat gets the same invite at its full jid.
                    Painter.connection.send("<message type = \"invitetochatroom\" id=\"aaf6a\" to=\"" + escapeXml(jid) + "\"><x xmlns=\"jabber:x:conference\" jid=\"" + escapeXml(Painter.session.nick) + "#" + roomSuffix + "@conference." + escapeXml(domain) + "\"/></message>");
                    menuOpen = false;
                    frameCounter = 0;
                    menuSelection = 0;
                    menuMax = 0;
                    // After the invites this 1:1 window is emptied and closed.
                    rosterIndex = -1;
                    messages.removeAllElements();
                    messageTypes.removeAllElements();
                    lastIndex = -1;
                    firstEntry = true;
                    screenState = 0;
                    return 0;
                }
                // In a room, invites name this window's jid, the room's own jid. The marked
                // contacts are the user parts of their jids, so the domainSuffix follows them.
                for(int j = 0; j < inviteList.size(); j++)
                {
                    Contact contact;
                    if((contact = (Contact)inviteList.elementAt(j)).selected)
                    {
                        Painter.connection.send("<message type = \"invitetochatroom\" id=\"aaf6a\" to=\"" + escapeXml(contact.getSubtitle()) + escapeXml(Painter.session.domainSuffix) + "\"><x xmlns=\"jabber:x:conference\" jid=\"" + escapeXml(jid) + "\"/></message>");
                    }
                }

                // Invites sent from a room leave the window as it is and go back to the
                // conversation.
                menuOpen = false;
                frameCounter = 0;
                menuSelection = 0;
                menuMax = 0;
                screenState = 0;
            } else
            if(i == 7)
            {
                // Code 7 cancels the picker without sending anything; the marks stay in
                // inviteList.
                menuOpen = false;
                frameCounter = 0;
                menuSelection = 0;
                menuMax = 0;
                screenState = 0;
            } else
            if(i == 1)
            {
                // Moving up at the top visible row scrolls the list instead of moving cursorRow,
                // keeping cursorRow in 0 to visibleRows - 1.
                if(selectedIndex > 0)
                {
                    selectedIndex--;
                    if(cursorRow <= 0)
                        firstVisible--;
                    else
                        cursorRow--;
                    updateInviteScroll();
                }
            } else
            if(i == 2)
            {
                // Moving down at the bottom visible row scrolls by one; selectedIndex never passes
                // the last contact.
                if(selectedIndex < inviteList.size() - 1)
                {
                    selectedIndex++;
                    if(cursorRow >= visibleRows - 1)
                        firstVisible++;
                    else
                        cursorRow++;
                    updateInviteScroll();
                }
            }
            break;

        case 2:
            // The form's result replaces i: 0 back to the conversation, 1 open the contact named
            // by lastTarget, 2 store lastTarget as privateRoom and return 1, 3 reopen the form
            // next frame.
            i = inviteForm.handleKeyPress(i);
            if(i == 0)
                screenState = 0;
            else
            if(i == 1)
            {
                // Linear search of the contact list for the jid equal to the form's lastTarget; -1
                // if none.
                int j = -1;
                for(int l = 0; l < AppState.contactsScreen.contacts.size(); l++)
                    if(AppState.contactsScreen.contactAt(l).jid.equals(inviteForm.lastTarget))
                    {
                        j = l;
                        break;
                    }

                if(j != -1)
                {
                    // The found window is reset and given a rosterIndex from onlineCounter if it
                    // has none, post-incremented so the next one differs; the wheel is pointed at
                    // it and it is moved to the end and selected.
                    AppState.contactsScreen.contactAt(j).reset();
                    if(AppState.contactsScreen.contactAt(j).rosterIndex == -1)
                        AppState.contactsScreen.contactAt(j).rosterIndex = AppState.contactsScreen.onlineCounter++;
                    AppState.contactsScreen.contactWheel.index = (short)AppState.contactsScreen.contactAt(j).rosterIndex;
                    AppState.contactsScreen.currentJid = AppState.contactsScreen.contactAt(j).jid;
                    AppState.contactsScreen.moveContactToEnd(AppState.contactsScreen.currentJid);
                    AppState.contactsScreen.selectContactByJid(AppState.contactsScreen.currentJid);
                    AppState.contactsScreen.contactWheel.selected = AppState.contactsScreen.contactAt(j);
                    screenState = 0;
                    firstEntry = true;
                    menuOpen = false;
                    frameCounter = 0;
                    menuSelection = 0;
                    menuMax = 0;
                } else
                {
                    // With no matching contact it just goes back to the conversation.
                    screenState = 0;
                }
            } else
            if(i == 2)
            {
                AppState.contactsScreen.privateRoom = inviteForm.lastTarget;
                menuOpen = false;
                frameCounter = 0;
                menuSelection = 0;
                menuMax = 0;
                return 1;
            }
            // A separate check, so 3 is handled even though the chain above ended.
            if(i == 3)
            {
                pendingForm = true;
                screenState = 0;
            }
            break;

        case 3:
            // Same toggle as state 1, over addList.
            if(i == 5 && selectedIndex < addList.size())
            {
                Contact contact;
                (contact = (Contact)addList.elementAt(selectedIndex)).selected = !contact.selected;
                addList.setElementAt(contact, selectedIndex);
            } else
            if(i == 6)
            {
                // Each marked entry gets a subscribe presence at its user part plus domainSuffix;
                // unmarked ones are skipped.
                for(int j = 0; j < addList.size(); j++)
                {
                    Contact contact;
                    if((contact = (Contact)addList.elementAt(j)).selected)
                        Painter.connection.send("<presence to=\"" + escapeXml(contact.getSubtitle()) + escapeXml(Painter.session.domainSuffix) + "\" type=\"subscribe\"/>");
                }

                menuOpen = false;
                frameCounter = 0;
                menuSelection = 0;
                menuMax = 0;
                screenState = 0;
            } else
            if(i == 7)
            {
                menuOpen = false;
                frameCounter = 0;
                menuSelection = 0;
                menuMax = 0;
                screenState = 0;
            } else
            if(i == 1)
            {
                if(selectedIndex > 0)
                {
                    selectedIndex--;
                    if(cursorRow <= 0)
                        firstVisible--;
                    else
                        cursorRow--;
                    updateInviteScroll();
                }
            } else
            if(i == 2)
            {
                if(selectedIndex < addList.size() - 1)
                {
                    selectedIndex++;
                    if(cursorRow >= visibleRows - 1)
                        firstVisible++;
                    else
                        cursorRow++;
                    updateInviteScroll();
                }
            }
            break;
        }
        return 5;
    }

    /**
     * Runs the highlighted menu entry and closes the menu. The result is 0 on every path here.
     */
    private int handleMenuAction()
    {
        switch(menuSelection)
        {
        case 0:
            // Entry 0 acts only for subscription 0 or 5. When online it sets pendingInvite so the
            // next frame opens the form; otherwise it fills inviteList and opens the picker of
            // state 1.
            if(subscription == 5 || subscription == 0)
            {
                if(online)
                {
                    menuOpen = false;
                    frameCounter = 0;
                    menuSelection = 0;
                    menuMax = 0;
                    pendingInvite = true;
                } else
                {
                    menuOpen = false;
                    frameCounter = 0;
                    menuSelection = 0;
                    menuMax = 0;
                    buildInviteList(AppState.contactsScreen.contacts);
                    // The picker starts at the first contact with no scroll; state 1 decides
                    // scrollable on its first frame.
                    selectedIndex = cursorRow = firstVisible = 0;
                    scrollable = false;
                    firstEntry = true;
                    screenState = 1;
                }
            }
            break;

        case 1:
            // Entry 1 sends like code 5 but with no chat state elements in one-to-one messages, or
            // opens the editor when not composing.
            if(composing)
            {
                if(!draft.text.trim().equals(""))
                    if(roomIndex == -1)
                    {
                        String to = lastJid.equals("") ? jid : lastJid + "/" + jid;
                        Painter.connection.send("<message to=\"" + escapeXml(to) + "\" from=\"" + Painter.session.bareJid + "/" + Painter.session.resource + "\" type=\"chat\" id=\"" + messageId + "\"><body>" + escapeXml(restoreEmoticons(draft.text)) + "</body></message>");
                        appendMessage(draft.text, false);
                    } else
                    {
                        Painter.connection.send("<message to=\"" + escapeXml(jid) + "\"  type=\"groupchat\" id=\"" + messageId + "\"><body>" + escapeXml(restoreEmoticons(draft.text)) + "</body></message>");
                        appendRoomMessage(draft.text, false, Painter.session.nick);
                    }
                draft.reset();
                exitInput();
            } else
            {
                enterInput();
            }
            menuOpen = false;
            frameCounter = 0;
            menuSelection = 0;
            menuMax = 0;
            break;

        case 2:
            // Entry 2 closes the tab: the history goes, and rooms are left with an unavailable
            // presence. The contact is removed at contactsScreen.selectedIndex, so this window
            // must be the selected one there. Rooms whose jid starts with "station" stay, as do
            // one-to-one chats with neither the nickname prefix nor lastJid.
            rosterIndex = -1;
            messages.removeAllElements();
            messageTypes.removeAllElements();
            lastIndex = -1;
            if(roomIndex != -1)
            {
                Painter.connection.send("<presence type=\"unavailable\" to=\"" + escapeXml(jid) + "\"/>");
                if(!jid.toLowerCase().startsWith("station"))
                    AppState.contactsScreen.contacts.removeElementAt(AppState.contactsScreen.selectedIndex);
            } else
            if(nickname.startsWith("TalkToMeWeb"))
                AppState.contactsScreen.contacts.removeElementAt(AppState.contactsScreen.selectedIndex);
            else
            if(!lastJid.equals(""))
                AppState.contactsScreen.contacts.removeElementAt(AppState.contactsScreen.selectedIndex);
            menuOpen = false;
            frameCounter = 0;
            menuSelection = 0;
            menuMax = 0;
            firstEntry = true;
            // The contacts screen menu is reset and that screen is set to state 2 with
            // initPending, so the contact list is redrawn from scratch.
            AppState.contactsScreen.menuOpen = false;
            AppState.contactsScreen.animTick = 0;
            AppState.contactsScreen.menuCursor = 0;
            AppState.contactsScreen.menuSize = 0;
            ContactsScreen.initPending = true;
            ContactsScreen.currentProtocol = 5;
            AppState.contactsScreen.screenState = 2;
            break;

        case 3:
            // Entry 3 opens the picker or, if already open, inserts the chosen glyph and closes
            // it.
            if(emoticonMode)
            {
                enterInput();
                draft.text = draft.text + (char)(300 + emoticonCursor);
                draft.cursor++;
            }
            emoticonMode = !emoticonMode;
            menuOpen = false;
            frameCounter = 0;
            menuSelection = 0;
            menuMax = 0;
            break;

        // "Add Contact", the fifth entry of a room's menu
        case 4:
            menuOpen = false;
            frameCounter = 0;
            menuSelection = 0;
            menuMax = 0;
            // Online, the source is ContactsScreen.pendingContacts, whose entries are ChatWindows;
            // otherwise roomMembers, whose entries are Strings. buildAddList reads each with the
            // matching cast.
            if(online)
                buildAddList(AppState.contactsScreen.contacts, ContactsScreen.pendingContacts);
            else
                buildAddList(AppState.contactsScreen.contacts, roomMembers);
            // Same picker reset as the invite path, then state 3 draws addList.
            selectedIndex = cursorRow = firstVisible = 0;
            scrollable = false;
            firstEntry = true;
            screenState = 3;
            break;
        }
        return 0;
    }

    /**
     * Refills the shared inviteList from the contact windows in vector. A candidate must not be
     * the session's own jid or this window's jid and must not start with "station". Its
     * presenceCode must be above 0, its subscription 0 and its resourceInfo set with lowFlag. In a
     * room its user part must also be missing from roomMembers. Each match becomes a Contact of
     * nickname and the user part before '@', unmarked.
     */
    public final void buildInviteList(Vector vector)
    {
        String contactJid = "";
        inviteList.removeAllElements();
        for(int i = 0; i < vector.size(); i++)
        {
            ChatWindow chatwindow;
            if(!(chatwindow = (ChatWindow)vector.elementAt(i)).jid.equals(Painter.session.bareJid))
            {
                if(roomMembers == null)
                {
                    if(chatwindow.presenceCode > 0 && chatwindow.subscription == 0 && !chatwindow.jid.equals(jid) && !chatwindow.jid.startsWith("station") && chatwindow.resourceInfo != null && chatwindow.resourceInfo.lowFlag)
                    {
                        Contact contact;
                        (contact = new Contact(chatwindow.nickname, chatwindow.jid.substring(0, chatwindow.jid.indexOf("@")))).selected = false;
                        inviteList.addElement(contact);
                    }
                } else
                {
                    // contactJid is only reassigned for jids with '@', and the room check compares
                    // it, not the full jid, with roomMembers.
                    if(chatwindow.jid.indexOf("@") != -1)
                        contactJid = chatwindow.jid.substring(0, chatwindow.jid.indexOf("@"));
                    if(chatwindow.presenceCode > 0 && chatwindow.subscription == 0 && !chatwindow.jid.equals(jid) && !chatwindow.jid.startsWith("station") && !roomMembers.contains(contactJid) && chatwindow.resourceInfo != null && chatwindow.resourceInfo.lowFlag)
                    {
                        Contact contact;
                        (contact = new Contact(chatwindow.nickname, chatwindow.jid.substring(0, chatwindow.jid.indexOf("@")))).selected = false;
                        inviteList.addElement(contact);
                    }
                }
            }
        }
    }

    /**
     * Rebuilds addList from roster, keeping names for which no window in vector has the jid name +
     * domainSuffix. A null roster leaves the list empty. Each kept name becomes a Contact with the
     * name as both fields, so state 3 sends subscribe to name + domainSuffix.
     */
    private void buildAddList(Vector vector, Vector roster)
    {
        boolean known = false;
        if(addList == null)
            addList = new Vector();
        else
            addList.removeAllElements();
        if(roster == null)
            return;
        for(int i = 0; i < roster.size(); i++)
        {
            String name;
            if(online)
            {
                name = ((ChatWindow)roster.elementAt(i)).nickname;
            } else
            {
                name = (String)roster.elementAt(i);
            }
            for(int k = 0; k < vector.size(); k++)
            {
                if(((ChatWindow)vector.elementAt(k)).jid.equals(name + Painter.session.domainSuffix))
                    known = true;
            }

            if(!known)
            {
                Contact contact;
                (contact = new Contact(name, name)).selected = false;
                addList.addElement(contact);
            }
            // known is cleared after each name, so one match never hides the names after it.
            known = false;
        }

    }

    /**
     * The thumb of the picker on screen (addList in state 3, else inviteList) sits at the top on
     * the first page, at scrollTrackEnd on the last, and in between tracks the middle visible row.
     * With listTop 40, scrollTrackEnd 140, 20 items and firstVisible 5: (5 + 3) * 100 / 20 = 40,
     * so thumbY is 80.
     */
    private void updateInviteScroll()
    {
        // The list is chosen by screenState, so the same thumb code serves both pickers.
        Vector list = screenState == 3 ? addList : inviteList;
        if(firstVisible + visibleRows == list.size())
        {
            thumbY = scrollTrackEnd;
            return;
        }
        if(firstVisible == 0)
        {
            thumbY = listTop;
            return;
        } else
        {
            thumbY = ((firstVisible + (visibleRows >> 1)) * (scrollTrackEnd - listTop)) / list.size();
            thumbY += listTop;
            return;
        }
    }

    /**
     * Opening the editor moves bottomY to footerInner and shows 9 rows, then rescales the thumb if
     * the lines no longer fit. messagesScrollable is left as it is when they fit.
     */
    private void enterInput()
    {
        composing = true;
        bottomY = LayoutMetrics.footerInner;
        bottomLimit = bottomY - LayoutMetrics.spacerSmall - LayoutMetrics.thumbSize * 2;
        visibleLines = 9;
        if(messages.size() > visibleLines)
        {
            messagesScrollable = true;
            updateScroll();
        }
    }

    /**
     * Closing the editor puts bottomY back to footerWidth with 10 rows, and clears scrolling when
     * all lines now fit.
     */
    private void exitInput()
    {
        composing = false;
        bottomY = LayoutMetrics.footerWidth;
        bottomLimit = bottomY - LayoutMetrics.spacerSmall - LayoutMetrics.thumbSize * 2;
        visibleLines = 10;
        if(messages.size() > visibleLines)
        {
            messagesScrollable = true;
            updateScroll();
        } else
        {
            messagesScrollable = false;
        }
    }

    /**
     * Puts the thumb at bottomLimit on the newest line, at topY on the first full page, and in
     * between in proportion to the middle visible row. With 25 lines, 10 rows, topY 40 and
     * bottomLimit 200, lastIndex 15 gives (15 - 5) * 160 / 25 = 64, so scrollY is 104.
     */
    private void updateScroll()
    {
        if(lastIndex == messages.size() - 1)
        {
            scrollY = bottomLimit;
            return;
        }
        if(lastIndex + 1 - visibleLines == 0)
        {
            scrollY = topY;
            return;
        } else
        {
            scrollY = ((lastIndex - (visibleLines >> 1)) * (bottomLimit - topY)) / messages.size();
            scrollY += topY;
            return;
        }
    }

    /** Replaces the first occurrence of each emoticon text with its glyph char. */
    private static String replaceEmoticons(String s)
    {
        // The entries are tried in array order, and each one replaces only its first match. "x :)
        // :)" becomes "x " plus glyph 300 plus " :)". A longer form such as ":-)" is matched only
        // by its own entry.
        for(int i = 0; i < emoticonTexts.length; i++)
            if(s.indexOf(emoticonTexts[i]) != -1)
            {
                int j = s.indexOf(emoticonTexts[i]);
                String before = s.substring(0, j);
                String after = s.substring(j + emoticonTexts[i].length());

                // Several texts share a glyph, for example ":)", ": )" and ":-)" all become char
                // 300.
                char c = (char)(300 + emoticonIndexes[i]);
                s = before + c + after;
            }

        return s;
    }

    /** Turns each glyph char of an emoticon back into its first text form. */
    private static String restoreEmoticons(String s)
    {
        // Each occurrence of the 14 glyphs (chars 300 to 313) is turned back into the first text
        // in emoticonTexts that maps to it. For example glyph 307 goes out as ":cry", not ":'(".
        // Every index from 0 to 13 must appear in emoticonIndexes, or the search below runs past
        // the array's end.
        for(int i = 0; i < 14; i++)
            while(s.indexOf(300 + i) != -1)
            {
                // Unlike replaceEmoticons, each glyph is replaced every time it occurs; the loop
                // repeats until none is left.
                int j = s.indexOf(300 + i);
                String before = s.substring(0, j);
                String after = s.substring(j + 1);

                int k;
                // Finds the first entry whose index is i, so the first text listed for each glyph
                // is the one sent.
                for(k = 0; emoticonIndexes[k] != i; k++);
                s = before + emoticonTexts[k] + after;
            }

        return s;
    }

    /** Escapes characters that would break the XML stanza. */
    private static String escapeXml(String s)
    {
        StringBuffer buffer = new StringBuffer();
        // Each char is checked once, so an '&' added by an earlier entity is never escaped again,
        // e.g. "a<b" gives "a&lt;b".
        for(int i = 0; i < s.length(); i++)
        {
            char ch = s.charAt(i);
            // Only these five chars are escaped; every other char, glyph chars included, is copied
            // as it is.
            if(ch == '&')
                buffer.append("&amp;");
            else
            if(ch == '<')
                buffer.append("&lt;");
            else
            if(ch == '>')
                buffer.append("&gt;");
            else
            if(ch == '"')
                buffer.append("&quot;");
            else
            if(ch == '\'')
                buffer.append("&apos;");
            else
                buffer.append(ch);
        }
        return buffer.toString();
    }
}
