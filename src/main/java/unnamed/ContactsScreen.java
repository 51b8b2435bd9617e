package unnamed;

import java.util.Vector;

/**
 * The roster screen: one ChatWindow per roster entry, the open chats in contactWheel, and the
 * people of station rooms waiting to be talked to or added.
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
    public int selectedIndex2;
    public int onlineCounter;
    public String currentJid = "";
    public String privateRoom = "";
    public boolean menuOpen;
    public int animTick;
    public int menuCursor;
    public int menuSize;
    public int screenState;

    public final void paint(javax.microedition.lcdui.Graphics g) {
        Painter.drawBackground(g);
    }

    public final int handleKey(int key) {
        return 1;
    }

    public final ChatWindow contactAt(int index) {
        return (ChatWindow) contacts.elementAt(index);
    }

    public final void updateContactPresence(String jid, String name, String type, String status, boolean flag) {
    }

    public final void receiveMessage(String jid, String body, String id) {
    }

    public final void receiveMessageText(String jid, String body, String id) {
    }

    public final void receiveRoomMessage(String jid, String body, String to, String id) {
    }

    public final void setRoomOccupant(String jid, boolean present) {
    }

    public final void addPendingContact(String jid, String nick, String a, String b, boolean leaving) {
    }

    public final void setContactFlag(String jid, boolean composing, boolean talkToMe) {
    }

    public final void setContactName(String jid, String name) {
    }

    public final int indexOfKnownName(String jid) {
        return -1;
    }

    public final void updateContactEmit(String jid, String user, boolean on) {
    }

    public final void setRequester(String jid) {
    }

    public final void addPrivateMessage(String jid, String body) {
    }

    public final void addContact(ChatWindow chat) {
    }

    public final void moveContactToEnd(String jid) {
    }

    public final void selectContactByJid(String jid) {
    }
}
