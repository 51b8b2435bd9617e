package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The roster screen: one ChatWindow per roster entry, the open chats in contactWheel, and the
 * people of station rooms waiting to be talked to or added.
 * screenState 1 shows the conversation contactAt(selectedIndex); 0 and 2 (after "Close Tab") the
 * roster, whose cursor is selectedIndex. Entries keep the ChatWindow.ranksAbove order; a
 * ChatWindow's subscription is 0 for a contact, 1 pending, 2 asking to add the user, 5 a room.
 * Contacts are keyed by bare jid, rooms by the room's bare jid, TalkToMe and widget visitors by
 * their full jid, private chats of station rooms by the member's nick.
 */
public final class ContactsScreen {
    public static Vector pendingContacts = new Vector();
    public static boolean initPending;
    public static int currentProtocol;
    public static boolean inviteMode;
    public static String badLoginMessage = "";
    public static boolean dialogOpen;
    public static boolean webChatEnabled;

    public Vector contacts = new Vector();
    public ListView contactWheel = new ListView((short) 240, (short) 40);
    public int selectedIndex;
    public int onlineCounter;
    public String currentJid = "";
    public String privateRoom = "";
    public boolean menuOpen;
    public int animTick;
    public int menuCursor;
    public int menuSize;
    public int screenState;

    /** Top row of the roster, rooms made so far, and the room of each private chat's nick. */
    private int firstRow;
    private int rooms;
    private Hashtable privateRooms = new Hashtable();
    private static final int ROW = 22;
    private static final int ROWS = 10;
    private static final String[] presenceNames = {"unavailable", "", "away", "dnd", "xa"};

    public final ChatWindow contactAt(int index) {
        return (ChatWindow) contacts.elementAt(index);
    }

    public final void paint(Graphics g) {
        if (initPending) {
            initPending = false;
            for (int i = 0; i < contacts.size(); i++) {
                place(contactAt(i));
            }
            selectedIndex = firstRow = 0;
        }
        if (screenState == 1 && selectedIndex < contacts.size()) {
            ChatWindow chat = contactAt(selectedIndex);
            chat.drawScreen(g);
            if (chat.screenState == 0) {
                contactWheel.setItems(g, contacts, chat);
            }
            return;
        }
        if (screenState == 1) {
            screenState = 0;
        }
        String title = Painter.connection == null || Painter.connection.closed ? "OFFLINE" : Painter.loginState == 1 ? "CONNECTING..." : "CONTACTS";
        Painter.drawTitleBar(g, 0, title, "options", "menu", false, 0);
        // the rows scroll to keep the cursor in sight
        if (selectedIndex < firstRow) {
            firstRow = selectedIndex;
        } else if (selectedIndex >= firstRow + ROWS) {
            firstRow = selectedIndex - ROWS + 1;
        }
        for (int i = firstRow; i < contacts.size() && i < firstRow + ROWS; i++) {
            ChatWindow c = contactAt(i);
            int y = 62 + (i - firstRow) * ROW;
            if (i == selectedIndex) {
                Painter.drawBox(g, 4, y, 231, ROW - 2, Theme.paletteWarm[Theme.currentTheme], 0x2E3743);
            }
            Painter.drawStatusIcon(g, c.resourceInfo, c.presenceCode, 10, y + 4, c.subscription, false);
            (c.unread ? Painter.boldFont : Painter.font).drawClipped(g, c.label, 26, y + 2, 232);
        }
        if (contacts.size() == 0) {
            Painter.font.drawCenteredOnScreen(g, "No contacts", 150);
        }
        if (menuOpen) {
            String[] items = {"Open chat", webChatEnabled ? "Web chat: on" : "Web chat: off"};
            g.setClip(0, 0, 240, 320);
            for (int m = 0; m <= menuSize; m++) {
                Painter.drawPanel(g, LayoutMetrics.padding + 1, LayoutMetrics.footerLength - LayoutMetrics.columnWidthB * m, LayoutMetrics.listHeight, LayoutMetrics.columnWidthB, 0, menuCursor == m ? 0x1c2128 : 0x2e3743);
                Painter.labelFont.drawText(g, items[m], LayoutMetrics.padding + 13, LayoutMetrics.footerLength - LayoutMetrics.columnWidthB * m + 1);
            }
            Painter.drawPanel(g, LayoutMetrics.padding + 1, LayoutMetrics.footerLength - LayoutMetrics.columnWidthB * menuCursor, LayoutMetrics.listHeight, LayoutMetrics.columnWidthB, Theme.accentColors[Theme.currentTheme], 0x1c2128);
            Painter.labelFont.drawText(g, items[menuCursor], LayoutMetrics.padding + 13, LayoutMetrics.footerLength - LayoutMetrics.columnWidthB * menuCursor + 1);
            // the menu unfolds one entry every fourth frame, like the chat's
            if (menuSize != items.length - 1 && animTick % 4 == 0) {
                menuSize++;
                menuCursor++;
            }
            animTick++;
            Painter.drawSoftKeys(g, "select", "back");
        }
    }

    /** Returns 0 for the roster's "menu" key (AppState opens the program's menu), else 5. */
    public final int handleKey(int key) {
        if (screenState == 1 && selectedIndex < contacts.size()) {
            ChatWindow chat = contactAt(selectedIndex);
            int result = chat.handleKey(key);
            // a room made from the chat may already have been shown by the reader thread
            if (result == 0 && currentJid.equals(chat.jid)) {
                screenState = 0;
            } else if (result == 1 && Painter.connection != null) {
                // "Add Contact" in the private message form: the member named privateRoom
                Painter.connection.send("<presence to=\"" + privateRoom + Painter.session.domainSuffix + "\" type=\"subscribe\"/>");
            } else if ((key == 3 || key == 4) && screenState == 1 && chat.screenState == 0 && !chat.emoticonMode && !chat.menuOpen) {
                for (int i = selectedIndex + (key == 3 ? -1 : 1); i >= 0 && i < contacts.size(); i += key == 3 ? -1 : 1) {
                    if (contactAt(i).rosterIndex != -1) {
                        chat.visible = false;
                        show(i);
                        break;
                    }
                }
            }
            return 5;
        }
        if (menuOpen) {
            if (key == 1 && menuCursor < menuSize) {
                menuCursor++;
            } else if (key == 2 && menuCursor > 0) {
                menuCursor--;
            } else if (key == 5 || key == 6) {
                if (menuCursor == 0) {
                    select();
                } else if (Painter.connection != null && Painter.connection.privacyJid != null) {
                    webChatEnabled = !webChatEnabled;
                    Painter.connection.requestPrivacyList(Painter.connection.privacyJid);
                }
                menuOpen = false;
            } else if (key == 7) {
                menuOpen = false;
            }
            return 5;
        }
        if (key == 1 && selectedIndex > 0) {
            selectedIndex--;
        } else if (key == 2 && selectedIndex < contacts.size() - 1) {
            selectedIndex++;
        } else if (key == 5) {
            select();
        } else if (key == 6) {
            menuOpen = true;
            animTick = menuCursor = menuSize = 0;
        } else if (key == 7) {
            return 0;
        }
        return 5;
    }

    /** Fire on a roster entry: accepts one asking to add the user, or opens its conversation. */
    private void select() {
        if (selectedIndex >= contacts.size()) {
            return;
        }
        ChatWindow c = contactAt(selectedIndex);
        if (c.subscription == 2) {
            Painter.connection.send("<presence to=\"" + c.jid + "\" type=\"subscribed\"/>");
            Painter.connection.send("<presence to=\"" + c.jid + "\" type=\"subscribe\"/>");
            c.subscription = 1;
            c.setStatus(c.presenceCode, "Pending");
            return;
        }
        show(selectedIndex);
    }

    /** Shows entry i as the conversation and puts it among the open chats. */
    private void show(int i) {
        ChatWindow c = contactAt(i);
        selectedIndex = i;
        if (c.draft == null) {
            c.reset();
        }
        if (c.rosterIndex == -1) {
            c.rosterIndex = onlineCounter++;
        }
        currentJid = c.jid;
        // a private chat (nick without '@') answers through its station room
        if (c.jid.indexOf('@') != -1) {
            ChatWindow.lastJid = "";
        } else if (privateRooms.get(c.jid) != null) {
            ChatWindow.lastJid = (String) privateRooms.get(c.jid);
        }
        screenState = 1;
    }

    /**
     * Roster items (name set, type null; "unavailable" with "Pending" for ask=subscribe),
     * presences (name null, type the presence type or show), room presences and room info
     * ("multiconference", "roomchat"), and with flag set the web visitors (TalkToMe, widgetiam).
     */
    public final void updateContactPresence(String jid, String name, String type, String status, boolean flag) {
        if ("multiconference".equals(type) || "roomchat".equals(type)) {
            ChatWindow room = room(jid, true);
            if (name != null && !name.equals("")) {
                setName(room, name);
            }
            room.setStatus(1, status == null ? "" : status);
            return;
        }
        String key = flag ? jid : bare(jid);
        ChatWindow c = find(key);
        if (c == null) {
            if (name == null) {
                return;
            }
            c = entry(key);
        }
        if (name != null && !name.equals("")) {
            setName(c, name);
        }
        if (type == null) {
            if (c.subscription == 1) {
                c.subscription = 0;
                c.setStatus(c.presenceCode, "");
            }
        } else if (name != null && type.equals("unavailable")) {
            c.subscription = 1;
            c.setStatus(0, status);
        } else if (flag) {
            c.setStatus(1, "");
        } else {
            int code = -1;
            for (int i = 0; i < presenceNames.length; i++) {
                if (type.equals(presenceNames[i])) {
                    code = i;
                }
            }
            if (type.equals("chat")) {
                code = 1;
            }
            // a pending entry keeps "Pending" until the roster says both
            if (code == -1 || c.subscription == 1) {
                return;
            }
            try {
                c.resourceInfo = code == 0 ? null : new PackedRecord(jid.substring(jid.indexOf('/') + 1));
            } catch (Exception e) {
                c.resourceInfo = null;
            }
            c.setStatus(code, status == null ? "" : status);
        }
        place(c);
    }

    public final void receiveMessage(String jid, String body, String id) {
        receiveMessageText(bare(jid), body, id);
    }

    /** A TalkToMe web chat message, under the visitor's full jid. */
    public final void receiveMessageText(String jid, String body, String id) {
        receive(find(jid) != null ? find(jid) : entry(jid), body);
    }

    /** A room message, or the notice of a member who left; the user's own come back from the room. */
    public final void receiveRoomMessage(String jid, String body, String to, String id) {
        String nick = jid.indexOf('/') == -1 ? "" : jid.substring(jid.indexOf('/') + 1);
        if (body == null || body.equals("") || ownNick(nick)) {
            return;
        }
        ChatWindow room = room(jid, true);
        if (room.draft == null) {
            room.reset();
        }
        room.appendRoomMessage(body, true, nick);
        place(room);
    }

    /** A member came into or left a room: roomMembers holds the nicks; the room info is asked again. */
    public final void setRoomOccupant(String jid, boolean present) {
        String nick = jid.substring(jid.indexOf('/') + 1);
        ChatWindow room = room(jid, present);
        if (room == null) {
            return;
        }
        room.roomMembers.removeElement(nick);
        if (present && !ownNick(nick)) {
            room.roomMembers.addElement(nick);
        }
        Painter.connection.send("<iq type=\"get\" to=\"" + room.jid + "\" id=\"roominfo\"><query xmlns=\"http://jabber.org/protocol/disco#info\"/></iq>");
    }

    /**
     * A member of a station room (jid room/nick) came or left (leaving): pendingContacts lists
     * the ones that can be talked to privately or added. The two strings are not used (null).
     */
    public final void addPendingContact(String jid, String nick, String a, String b, boolean leaving) {
        for (int i = pendingContacts.size() - 1; i >= 0; i--) {
            if (((ChatWindow) pendingContacts.elementAt(i)).jid.equals(jid)) {
                pendingContacts.removeElementAt(i);
            }
        }
        if (leaving) {
            return;
        }
        room(jid, true);
        if (!ownNick(nick)) {
            ChatWindow c = new ChatWindow();
            c.jid = jid;
            setName(c, nick);
            c.setStatus(1, "");
            pendingContacts.addElement(c);
        }
    }

    /** Chat states: the conversation shows a blinking mark while the other side types. */
    public final void setContactFlag(String jid, boolean composing, boolean talkToMe) {
        ChatWindow c = find(talkToMe ? jid : bare(jid));
        if (c != null) {
            c.showBadge = composing;
        }
    }

    public final void setContactName(String jid, String name) {
        ChatWindow c = find(jid);
        if (c != null) {
            setName(c, name);
        }
    }

    /** Index of the entry kept under this jid, or -1. */
    public final int indexOfKnownName(String jid) {
        for (int i = 0; i < contacts.size(); i++) {
            if (contactAt(i).jid.equals(jid)) {
                return i;
            }
        }
        return -1;
    }

    /** The contact's webcam is on or off: its label shows <BroadCast> while it is on. */
    public final void updateContactEmit(String jid, String user, boolean on) {
        ChatWindow c = find(bare(jid));
        if (c == null && user != null) {
            c = find(user + Painter.session.domainSuffix);
        }
        if (c != null) {
            c.broadcast = on;
            c.updateDisplayName();
        }
    }

    /** Someone asks to add the user: the entry waits until fire accepts it. */
    public final void setRequester(String jid) {
        ChatWindow c = find(bare(jid));
        if (c == null) {
            c = entry(bare(jid));
        }
        c.subscription = 2;
        c.setStatus(c.presenceCode, "Asks to add you");
        place(c);
    }

    /** A private message from a member of a station room (jid room/nick). */
    public final void addPrivateMessage(String jid, String body) {
        String nick = jid.substring(jid.indexOf('/') + 1);
        privateRooms.put(nick, bare(jid));
        ChatWindow c = find(nick);
        if (c == null) {
            c = entry(nick);
            c.setStatus(1, "Private Message");
        }
        if (screenState == 1 && c == contactAt(selectedIndex)) {
            ChatWindow.lastJid = bare(jid);
        }
        receive(c, body);
    }

    public final void addContact(ChatWindow chat) {
        if (find(chat.jid) == null) {
            place(chat);
        }
    }

    public final void moveContactToEnd(String jid) {
        ChatWindow c = find(jid);
        if (c != null) {
            ChatWindow current = contactAt(selectedIndex < contacts.size() ? selectedIndex : 0);
            contacts.removeElement(c);
            contacts.addElement(c);
            selectedIndex = contacts.indexOf(current);
        }
    }

    public final void selectContactByJid(String jid) {
        if (indexOfKnownName(jid) != -1) {
            selectedIndex = indexOfKnownName(jid);
        }
    }

    private void receive(ChatWindow c, String body) {
        if (body == null || body.equals("")) {
            return;
        }
        if (c.draft == null) {
            c.reset();
        }
        if (c.rosterIndex == -1) {
            c.rosterIndex = onlineCounter++;
        }
        c.showBadge = false;
        c.appendMessage(body, true);
        place(c);
    }

    /** The room of a room jid (room/nick or room), made when missing and make is set. */
    private ChatWindow room(String jid, boolean make) {
        ChatWindow room = find(bare(jid));
        if (room == null && make) {
            room = entry(bare(jid));
            setName(room, "Chat ");
            room.roomIndex = rooms++;
            room.roomMembers = new Vector();
            room.subscription = 5;
            room.online = room.jid.startsWith("station2");
            room.setStatus(1, "");
            room.rosterIndex = onlineCounter++;
            place(room);
            // the room the user just made from a chat opens at once
            if (inviteMode) {
                inviteMode = false;
                show(contacts.indexOf(room));
            }
        }
        return room;
    }

    private ChatWindow entry(String jid) {
        ChatWindow c = new ChatWindow();
        c.jid = jid;
        setName(c, "");
        contacts.addElement(c);
        return c;
    }

    private static void setName(ChatWindow c, String name) {
        c.setNickname(name);
        c.title = !name.equals("") ? name : c.jid.indexOf('@') != -1 ? c.jid.substring(0, c.jid.indexOf('@')) : c.jid;
    }

    private ChatWindow find(String jid) {
        return indexOfKnownName(jid) == -1 ? null : contactAt(indexOfKnownName(jid));
    }

    /** Puts c where ranksAbove orders it; the cursor stays on the same entry. */
    private void place(ChatWindow c) {
        ChatWindow current = selectedIndex < contacts.size() ? contactAt(selectedIndex) : c;
        contacts.removeElement(c);
        int i = 0;
        while (i < contacts.size() && c.ranksAbove(contactAt(i))) {
            i++;
        }
        contacts.insertElementAt(c, i);
        selectedIndex = contacts.indexOf(current);
    }

    /** The nicks the user has in rooms: its own for rooms it makes, the resource for others. */
    private static boolean ownNick(String nick) {
        return nick != null && (nick.equals(Painter.session.nick) || nick.equals(Painter.settings.resource));
    }

    private static String bare(String jid) {
        return jid.indexOf('/') == -1 ? jid : jid.substring(0, jid.indexOf('/'));
    }
}
