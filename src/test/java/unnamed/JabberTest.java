/*
 * Integration tests that drive the phone program through its key presses against a local XMPP
 * server and check its screens, fields and the stanzas the server carries. Peer is a second raw
 * client that logs in, sends stanzas and reads everything sent to it. Helpers such as roster,
 * pick, options and befriend put the program into a known state before each test. They poll shared
 * static state in AppState, Painter and ContactsScreen. The last test builds a ContactsScreen
 * directly and never touches the network.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Base64;
import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * Login, contacts, chats, rooms, private messages and the station extras against prosody on 127.0.0.1:5222 (stubs/prosody/start.sh): the program logged in
 * as its activated user, a plain XMPP client (Peer) as friend on the other side.
 */
public class JabberTest {
    /**
     * Bare jid the program logs in as; tests compare it with the session's bareJid and address
     * stanzas to it.
     */
    static final String ME = "5a1d2c3e4f5061728394a5b6c7d8e9f0@vendor.example";
    static final String USER = "5a1d2c3e4f5061728394a5b6c7d8e9f0";
    /**
     * Password that Peer uses when it logs in as the program's own account, either to edit that
     * account's roster or to take over its resource.
     */
    static final String PASS = "0345a1d2c3e4f5061728394a5b6c7d8e9f0";
    static final String FRIEND = "friend@vendor.example";
    /** Resources that PackedRecord reads as a station phone (invitable) and as TalkToMe web chat. */
    static final String STATION = "010000668402FC8007STATION";
    static final String TALKTOME = "010000668402FC8008TALKTOME";

    /** A plain XMPP client: PLAIN login, raw stanzas out, and a wait for text in what came in. */
    static final class Peer {
        final Socket socket;
        final OutputStream out;
        /**
         * A StringBuffer, because the reader thread appends to it while the test thread searches
         * it.
         */
        final StringBuffer in = new StringBuffer();
        /**
         * Offset just past the end of the last text that await matched; each search starts here,
         * so one stanza is never matched twice.
         */
        int mark;

        Peer(String user, String pass, String resource) throws Exception {
            socket = new Socket("127.0.0.1", 5222);
            out = socket.getOutputStream();
            final InputStream is = socket.getInputStream();
            // The reader appends each chunk as UTF-8 until read returns -1 or throws, which
            // happens when close shuts the socket. It ignores the exception because that end is
            // expected.
            Thread reader = new Thread(() -> {
                byte[] b = new byte[8192];
                try {
                    for (int n; (n = is.read(b)) > 0;) {
                        in.append(new String(b, 0, n, "UTF-8"));
                    }
                } catch (Exception e) {
                }
            });
            // Daemon, so a reader blocked on a socket that was never closed does not keep the JVM
            // alive.
            reader.setDaemon(true);
            reader.start();
            String header = "<stream:stream to='vendor.example' xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' version='1.0'>";
            // The XMPP login sequence: open the stream, SASL PLAIN, open a second stream after
            // success as the protocol requires, then bind the resource. Each await makes sure the
            // server's answer has arrived before the next step is sent.
            send(header);
            await("</stream:features>");
            send("<auth xmlns='urn:ietf:params:xml:ns:xmpp-sasl' mechanism='PLAIN'>"
                    + Base64.getEncoder().encodeToString(("\0" + user + "\0" + pass).getBytes("UTF-8")) + "</auth>");
            await("<success");
            send(header);
            await("</stream:features>");
            send("<iq type='set' id='bind'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><resource>" + resource + "</resource></bind></iq>");
            // The bind result is the first iq the server sends, so its closing tag shows the
            // session is ready.
            await("</iq>");
        }

        void send(String xml) throws Exception {
            out.write(xml.getBytes("UTF-8"));
            out.flush();
        }

        /** Waits for text after what was already awaited and returns what came up to its end. */
        String await(String text) throws Exception {
            // Fails after 10 seconds, and the failure message includes all unread text. Example:
            // with in = "ab<x/>cd" and mark 0, await("<x/>") returns "ab<x/>" and sets mark to 6.
            assertTrue("peer waits for " + text + " in " + in.substring(mark), Phone.waitFor(() -> in.indexOf(text, mark) != -1, 10000));
            int end = in.indexOf(text, mark) + text.length();
            String got = in.substring(mark, end);
            mark = end;
            return got;
        }

        /** The message that came with this body. */
        String message(String body) throws Exception {
            String got = await("<body>" + body + "</body>");
            // Everything since mark up to the body may hold several stanzas, so the cut starts at
            // the last "<message", which is the stanza that holds the body.
            return got.substring(got.lastIndexOf("<message"));
        }

        void close() throws Exception {
            socket.close();
        }
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // A fixed 15 second limit for every program-side condition in these tests.
        assertTrue(Phone.waitFor(condition, 15000));
    }

    static ContactsScreen screen() {
        return AppState.contactsScreen;
    }

    static ChatWindow find(String jid) {
        // indexOfKnownName gives -1 when no entry exists, and find then returns null; callers test
        // for null before they read fields.
        int i = screen().indexOfKnownName(jid);
        return i == -1 ? null : screen().contactAt(i);
    }

    /**
     * The entry under the roster's cursor, which is also the chat shown when a conversation is
     * open.
     */
    static ChatWindow current() {
        return screen().contactAt(screen().selectedIndex);
    }

    /** The app started and logged in, on the roster with nothing open over it. */
    static void roster() throws Exception {
        Phone.start();
        // loginState 2 together with no loading screen is the logged-in state that every later
        // step assumes.
        waitFor(() -> Painter.loginState == 2 && AppState.loading == null);
        // Key 7 dismisses the dialogs and menus left open by an earlier test. Then, if another
        // screen is showing, it opens that screen's menu, moves up to the first entry and selects
        // it to return to screen 0.
        while (AppState.dialogText != null || ContactsScreen.dialogOpen || AppState.menuOpen) {
            Phone.key(7);
        }
        if (AppState.screen != 0) {
            Phone.key(7);
            while (AppState.menuIndex > 0) {
                Phone.key(1);
            }
            Phone.key(5);
        }
        // A conversation left open by an earlier test has screenState 1; key 7 backs out of it.
        while (screen().screenState == 1) {
            Phone.key(7);
        }
    }

    /** Moves the roster's cursor onto the entry of that jid. */
    static void pick(String jid) throws Exception {
        waitFor(() -> find(jid) != null);
        while (current() != find(jid)) {
            // Key 1 moves the cursor toward lower indices and key 2 toward higher ones, so the
            // loop moves one entry per press toward the target. find is evaluated again each time
            // because the list may be re-sorted between presses.
            Phone.key(screen().contacts.indexOf(find(jid)) < screen().selectedIndex ? 1 : 2);
        }
    }

    static void press(int key, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            Phone.key(key);
        }
    }

    /** Opens the chat's options menu and waits until all its entries have unfolded. */
    static void options(ChatWindow chat, int entries) throws Exception {
        Phone.key(6);
        // menuMax is the menu's last index, so a menu of 4 entries is ready when it reaches 3.
        waitFor(() -> chat.menuMax == entries - 1);
    }

    /** In a room's window: a new member list from its options, the member nick picked, "Talk". */
    static void talk(ChatWindow room, String nick) throws Exception {
        // The old form is remembered so the wait below only passes once a newly built member list
        // replaces it.
        PrivateMessageScreen old = room.inviteForm;
        options(room, 5);
        // Four presses down from the first of five entries land on the fifth, the member list.
        press(2, 4);
        Phone.key(5);
        waitFor(() -> room.screenState == 2 && room.inviteForm != null && room.inviteForm != old);
        PrivateMessageScreen form = room.inviteForm;
        // Moves down until the pending contact at the form's cursor has the wanted nickname; the
        // form's index addresses ContactsScreen.pendingContacts.
        while (!((ChatWindow) ContactsScreen.pendingContacts.elementAt(form.selectedIndex)).nickname.equals(nick)) {
            Phone.key(2);
        }
        Phone.key(5);
        // menuLastIndex 1 means the member's two-entry menu is drawn; one press down and select
        // choose its second entry, which opens the private conversation.
        waitFor(() -> form.menuLastIndex == 1);
        Phone.key(2);
        Phone.key(5);
        assertEquals(nick, current().jid);
    }

    /** A user online with a station phone's resource and in the user's roster. */
    static Peer befriend(String user, String pass) throws Exception {
        String jid = user + "@vendor.example";
        roster();
        // both rosters without the other, so no earlier approval answers the request
        Peer me = new Peer(USER, PASS, "check");
        me.send("<iq type='set' id='r'><query xmlns='jabber:iq:roster'><item jid='" + jid + "' subscription='remove'/></query></iq>");
        me.await("id='r'");
        me.close();
        Peer peer = new Peer(user, pass, STATION);
        peer.send("<iq type='set' id='r'><query xmlns='jabber:iq:roster'><item jid='" + ME + "' subscription='remove'/></query></iq>");
        peer.await("id='r'");
        // The first presence makes the peer available, and the second asks to subscribe to the
        // program's user.
        peer.send("<presence/><presence to='" + ME + "' type='subscribe'/>");
        // subscription 2 marks an incoming request still waiting for an answer; selecting the
        // entry with key 5 approves it.
        waitFor(() -> find(jid) != null && find(jid).subscription == 2);
        pick(jid);
        Phone.key(5);
        // Approving also makes the program send its own subscribe request back; the peer accepts
        // it, so both sides end up subscribed (subscription 0) with the peer online (presenceCode
        // 1).
        peer.await("type='subscribe'");
        peer.send("<presence to='" + ME + "' type='subscribed'/>");
        waitFor(() -> find(jid).subscription == 0 && find(jid).presenceCode == 1);
        // The peer stays connected and the caller closes it.
        return peer;
    }

    /** befriend(), then the friend's conversation opened from the roster. */
    static Peer chat() throws Exception {
        Peer friend = befriend("friend", "friendpass");
        pick(FRIEND);
        Phone.key(5);
        return friend;
    }

    @Test
    public void logsInAndConnectsAgainWhenTheSocketIsLost() throws Exception {
        roster();
        assertEquals(ME, Painter.session.bareJid);
        assertEquals("@vendor.example", Painter.session.domainSuffix);
        assertEquals(STATION, Painter.session.resource);
        // Kept so the test can tell that a new JabberStream replaced the dropped one.
        JabberStream first = Painter.connection;
        // the same resource logging in elsewhere makes prosody drop the program's socket
        Peer other = new Peer(USER, PASS, STATION);
        waitFor(() -> first.closed && Painter.connection != first && Painter.loginState == 2);
        assertFalse(first.running);
        // The attempt counter is back at zero once the new connection has logged in.
        assertEquals(0, Painter.connectAttempts);
        // The server tells the new session about the resource conflict.
        other.await("conflict");
        other.close();
    }

    @Test
    public void rosterShowsPresenceStatusAndOpensTheConversation() throws Exception {
        Peer friend = befriend("friend", "friendpass");
        friend.send("<presence><show>away</show><status>at lunch</status></presence>");
        // An away show gives presenceCode 2, and the status text is appended to the label in angle
        // brackets.
        waitFor(() -> find(FRIEND).presenceCode == 2);
        assertEquals("friend <at lunch>", find(FRIEND).label);
        Phone.screen("jabber-roster");
        pick(FRIEND);
        Phone.key(5);
        assertEquals(1, screen().screenState);
        assertEquals(FRIEND, current().jid);
        friend.send("<presence type='unavailable'/>");
        waitFor(() -> find(FRIEND).presenceCode == 0);
        friend.close();
        // a station user whose name holds a dot asks to add the user
        Painter.connection.handleStanza(TreeNodeTest.parse(TreeNodeTest.in("<presence from='john.doe@vendor.example' to='" + ME + "' type='subscribe'/>")));
        assertTrue(find("john.doe@vendor.example") != null && find("john.doe@vendor.example").subscription == 2);
    }

    @Test
    public void chatSendsAndReceivesWithEmoticonsAndStatesAndBlinksOtherChats() throws Exception {
        Peer friend = chat();
        ChatWindow chat = current();
        // The typed text, followed by two emoticons from the picker, makes up the body "ok:):)"
        // checked below.
        Phone.keys("66655");
        friend.await("<composing");
        // the same emoticon twice, each from the options' picker
        for (int i = 0; i < 2; i++) {
            options(chat, 4);
            Phone.key(5);
            Phone.key(5);
        }
        Phone.key(5);
        assertTrue(friend.message("ok:):)").contains("type='chat'"));
        friend.send("<message to='" + ME + "' type='chat'><composing xmlns='http://jabber.org/protocol/chatstates'/></message>");
        // An incoming composing state turns on the chat's badge, and the message that follows
        // turns it off again.
        waitFor(() -> chat.showBadge);
        friend.send("<message to='" + ME + "' type='chat'><body>hi :D</body></message>");
        waitFor(() -> ((String) chat.messages.lastElement()).endsWith("<< hi " + (char) 301));
        assertFalse(chat.showBadge);
        for (int i = 0; i < 10; i++) {
            friend.send("<message to='" + ME + "' type='chat'><body>line " + i + "</body></message>");
        }
        waitFor(() -> ((String) chat.messages.lastElement()).endsWith("line 9"));
        // Key 1 scrolls the conversation up by one line, which shows as lastIndex dropping by one.
        int last = chat.lastIndex;
        Phone.key(1);
        assertEquals(last - 1, chat.lastIndex);
        Phone.screen("jabber-chat");
        // an invite picker with no one to offer ignores select
        options(chat, 4);
        // Three presses down from the first of four entries reach the invite picker. The friend is
        // the chat's own partner and there is no other contact, so the list is empty and select
        // changes nothing.
        press(2, 3);
        Phone.key(5);
        assertEquals(0, ChatWindow.inviteList.size());
        Phone.key(5);
        Phone.key(7);
        assertEquals(0, chat.screenState);

        // a message to a chat not on screen: it joins the open chats, unread, and blinks there
        Peer web = new Peer("friend", "friendpass", TALKTOME);
        web.send("<message to='" + ME + "' type='chat'><body>from the web</body></message>");
        // A chat from another resource is keyed by the full jid in lower case, separate from the
        // friend's bare-jid entry.
        String webJid = (FRIEND + "/" + TALKTOME).toLowerCase();
        waitFor(() -> find(webJid) != null && find(webJid).unread);
        assertTrue(find(webJid).redraw && find(webJid).rosterIndex != -1);
        while (current() != find(webJid)) {
            // Keys 3 and 4 switch between open chats, as keys 1 and 2 do in pick, until the new
            // chat is current; once it is shown it is no longer unread, and the first chat is
            // hidden.
            Phone.key(screen().contacts.indexOf(find(webJid)) < screen().selectedIndex ? 3 : 4);
        }
        waitFor(() -> !find(webJid).unread);
        assertFalse(chat.visible);
        // after Close Tab each new line keeps its own type
        options(current(), 4);
        // One press down reaches Close Tab. After that, a new message starts a fresh history whose
        // messages and messageTypes lists grow together.
        press(2, 1);
        Phone.key(5);
        web.send("<message to='" + ME + "' type='chat'><body>again</body></message>");
        waitFor(() -> find(webJid).messages.size() == 1);
        assertEquals(1, find(webJid).messageTypes.size());
        web.close();
        friend.close();
    }

    @Test
    public void roomMadeFromAChatInvitesTalksAndIsLeft() throws Exception {
        Peer carol = befriend("carol", "carolpass");
        // the phone's own presence reaches its contacts from its station resource code
        waitFor(() -> carol.in.indexOf("'" + ME + "/" + STATION + "'") != -1);
        Peer friend = chat();
        friend.send("<message to='" + ME + "' type='chat'><body>hi</body></message>");
        waitFor(() -> current().messages.toString().endsWith("<< hi]"));
        options(current(), 4);
        press(2, 3);
        Phone.key(5);
        assertEquals(1, current().screenState);
        // the picker offers the contact on a station phone, not the chat's own friend
        assertEquals(1, ChatWindow.inviteList.size());
        assertEquals("carol", ((Contact) ChatWindow.inviteList.elementAt(0)).getSubtitle());
        Phone.key(5);
        Phone.key(6);
        assertTrue(carol.await("</message>").contains("invitetochatroom"));
        String invite = friend.await("</message>");
        assertTrue(invite.contains("invitetochatroom"));
        // The room jid is read from the invite's jid attribute, from just past "jid='" up to the
        // next quote.
        String room = invite.substring(invite.indexOf("jid='") + 5, invite.indexOf("'", invite.indexOf("jid='") + 5));
        assertTrue(room.endsWith("@conference.vendor.example"));
        friend.send("<presence to='" + room + "/friend'><x xmlns='http://jabber.org/protocol/muc'/></presence>");
        // The friend joining moves the program into the room's window, where statusMessage shows
        // the member count in brackets.
        waitFor(() -> screen().screenState == 1 && current().jid.equals(room) && current().statusMessage.equals("(2)"));
        ChatWindow chat = current();
        assertTrue(chat.roomMembers.contains("friend"));
        // the chat the room was made from is emptied up to its last line
        assertEquals(-1, find(FRIEND).lastIndex);
        // with no one to add, select does nothing
        options(chat, 5);
        Phone.key(5);
        // Key 5 on the first option opens the add-contact list; with only the friend in the room
        // it stays empty and select does nothing.
        assertEquals(0, ChatWindow.addList.size());
        Phone.key(5);
        Phone.key(7);
        assertEquals(0, chat.screenState);
        // "Add Contact" offers only who is not a contact: not friend, not the user's own nick
        Peer bob = new Peer("friend", "friendpass", "b");
        bob.send("<presence to='" + room + "/bob'><x xmlns='http://jabber.org/protocol/muc'/></presence>");
        waitFor(() -> chat.roomMembers.contains("bob"));
        options(chat, 5);
        Phone.key(5);
        assertEquals(3, chat.screenState);
        assertEquals(1, ChatWindow.addList.size());
        assertEquals("bob", ((Contact) ChatWindow.addList.elementAt(0)).getLabel());
        Phone.key(7);
        // past the first page the thumb follows the add-contact list, not the invite list
        Peer[] guests = new Peer[8];
        for (int i = 0; i < guests.length; i++) {
            guests[i] = new Peer("friend", "friendpass", "g" + i);
            guests[i].send("<presence to='" + room + "/guest" + i + "'><x xmlns='http://jabber.org/protocol/muc'/></presence>");
        }
        waitFor(() -> chat.roomMembers.size() == 10);
        options(chat, 5);
        Phone.key(5);
        press(2, 8);
        // Eight presses down reach the end of the add-contact list, so the thumb must sit at the
        // end of its track.
        assertEquals(chat.scrollTrackEnd, chat.thumbY);
        Phone.key(7);
        for (Peer guest : guests) {
            guest.close();
        }
        bob.close();
        friend.send("<message to='" + room + "' type='groupchat'><body>hello room</body></message>");
        waitFor(() -> chat.messages.contains("friend << hello room"));
        Phone.keys("66655");
        Phone.key(5);
        assertTrue(friend.message("ok").contains("type='groupchat'"));
        friend.send("<presence to='" + room + "/friend' type='unavailable'/>");
        waitFor(() -> chat.statusMessage.equals("(1)") && !chat.roomMembers.contains("friend"));
        // A member leaving lowers the count and adds a departure line to the room's history.
        assertTrue(chat.messages.toString().contains("friend << The user has left"));
        options(chat, 5);
        // Two presses down reach the leave entry; afterwards the room is gone from the roster, and
        // the server's disco answer of item-not-found shows the room no longer exists.
        press(2, 2);
        Phone.key(5);
        waitFor(() -> find(room) == null && screen().screenState != 1);
        friend.send("<iq type='get' id='gone' to='" + room + "'><query xmlns='http://jabber.org/protocol/disco#info'/></iq>");
        assertTrue(friend.await("</iq>").contains("item-not-found"));
        friend.close();
        carol.close();
    }

    @Test
    public void stationRoomMembersTalkPrivatelyAndAreAdded() throws Exception {
        roster();
        // A timestamp makes the room name and bob's nick unique on each run, so rooms and roster
        // items left by earlier runs cannot interfere.
        String run = "" + System.currentTimeMillis();
        String room = "station2" + run + "@conference.vendor.example";
        String bobJid = "bob" + run + "@vendor.example";
        Peer friend = new Peer("friend", "friendpass", "a");
        // Both peers use the friend account under different resources and join the room under
        // different nicks.
        Peer bob = new Peer("friend", "friendpass", "b");
        friend.send("<presence/><presence to='" + room + "/friend'><x xmlns='http://jabber.org/protocol/muc'/></presence>");
        bob.send("<presence to='" + room + "/bob" + run + "'><x xmlns='http://jabber.org/protocol/muc'/></presence>");
        bob.await("/bob" + run);
        // An invite of type invitetochatroom adds the room to the roster, and its occupants appear
        // in pendingContacts.
        friend.send("<message to='" + ME + "' type='invitetochatroom'><x xmlns='jabber:x:conference' jid='" + room + "'/></message>");
        waitFor(() -> ContactsScreen.pendingContacts.size() >= 2 && find(room) != null && find(room).online);

        pick(room);
        Phone.key(5);
        ChatWindow station = current();
        talk(station, "friend");
        Phone.keys("66655");
        Phone.key(5);
        assertTrue(friend.message("ok").contains("from='" + room + "/http://mobile'"));
        friend.send("<message to='" + room + "/http://mobile' type='chat'><body>psst</body></message>");
        waitFor(() -> current().messages.toString().endsWith("<< psst]"));
        // Talk again to the member already talked to: through the open room
        Phone.key(7);
        pick(room);
        Phone.key(5);
        talk(station, "friend");
        Phone.keys("22");
        Phone.key(5);
        assertTrue(friend.message("b").contains("from='" + room + "/http://mobile'"));
        // up pressed before the menu's first frame stays on an entry it has
        PrivateMessageScreen early = new PrivateMessageScreen("", station);
        early.handleKeyPress(5);
        early.handleKeyPress(1);
        javax.microedition.lcdui.Graphics g = javax.microedition.lcdui.Image.createImage(240, 320).getGraphics();
        early.drawScreen(g);
        early.drawScreen(g);
        assertEquals(1, early.menuIndex);
        // Edit/Send answers through the room too
        Phone.keys("66655");
        options(current(), 4);
        // Two presses down reach the options entry that sends the typed text.
        press(2, 2);
        Phone.key(5);
        assertTrue(friend.message("ok").contains("from='" + room + "/http://mobile'"));

        Phone.key(7);
        pick(room);
        Phone.key(5);
        options(station, 5);
        Phone.key(5);
        assertEquals(3, station.screenState);
        while (!((Contact) ChatWindow.addList.elementAt(station.selectedIndex)).getLabel().equals("bob" + run)) {
            Phone.key(2);
        }
        Phone.key(5);
        Phone.key(6);
        // Adding a room member builds the jid from the nick plus the domain, and the new entry
        // waits with subscription 1 and the status "Pending".
        waitFor(() -> find(bobJid) != null && find(bobJid).subscription == 1);
        assertEquals("Pending", find(bobJid).statusMessage);
        // a member who wrote first has no nickname; Invite still makes a room from that chat
        bob.send("<message to='" + room + "/http://mobile' type='chat'><body>hey</body></message>");
        Phone.key(7);
        pick("bob" + run);
        Phone.key(5);
        options(current(), 4);
        press(2, 3);
        Phone.key(5);
        Phone.key(6);
        // A room made by the program has a jid containing '#', which tells it apart from the
        // invited station room.
        waitFor(() -> screen().screenState == 1 && current().jid.indexOf('#') != -1);
        Peer me = new Peer(USER, PASS, "check");
        // Removes the bob item so later runs start without it.
        me.send("<iq type='set' id='r'><query xmlns='jabber:iq:roster'><item jid='" + bobJid + "' subscription='remove'/></query></iq>");
        me.await("id='r'");
        me.close();
        bob.close();
        friend.close();
    }

    @Test
    public void stationExtrasReachTheScreenAndWebChatWritesThePrivacyList() throws Exception {
        roster();
        Peer station = new Peer("zedalert_station", "alertpass", "x");
        station.send("<message to='" + ME + "' type='normal'><body>Station news</body></message>");
        // A normal-type message from the station account is shown as the app's dialog text.
        waitFor(() -> "Station news".equals(AppState.dialogText));
        Phone.key(7);
        // a version query to the phone's full jid gets the 501 error back under its id
        station.send("<iq type='get' id='v1' to='" + ME + "/" + STATION + "'><query xmlns='jabber:iq:version'/></iq>");
        String version = station.await("</iq>");
        // The reply keeps the request's id and carries error code 501.
        assertTrue(version, version.contains("id='v1'") && version.contains("code='501'"));
        station.close();

        Peer web = new Peer("friend", "friendpass", TALKTOME);
        String webJid = (FRIEND + "/" + TALKTOME).toLowerCase();
        web.send("<message to='" + ME + "' type='chat'><body>hello</body></message>");
        // A chat from the TALKTOME resource starts with the default nickname, and a widgetiam
        // message replaces it with its body.
        waitFor(() -> find(webJid) != null && find(webJid).nickname.equals("TalkTo Me Web"));
        web.send("<message to='" + ME + "' type='widgetiam'><body>Alice</body></message>");
        waitFor(() -> find(webJid).nickname.equals("Alice"));
        // Pubsub events change the bare-jid entry: changeNick sets its nickname and webcam true
        // appends a broadcast marker to its label.
        String event = "<message to='" + ME + "'><event xmlns='http://jabber.org/protocol/pubsub#event'><items node='n'><item>";
        web.send(event + "<changeNick><valor>Freddy</valor></changeNick></item></items></event></message>");
        waitFor(() -> find(FRIEND) != null && find(FRIEND).nickname.equals("Freddy"));
        web.send(event + "<webcam><valor>true</valor></webcam></item></items></event></message>");
        waitFor(() -> find(FRIEND).label.endsWith("<BroadCast>"));
        web.close();

        Phone.key(6);
        // The roster menu has a single entry; selecting it toggles webChatEnabled, whose new value
        // decides the expected action.
        waitFor(() -> screen().menuSize == 1);
        Phone.key(5);
        boolean on = ContactsScreen.webChatEnabled;
        Peer me = new Peer(USER, PASS, "check");
        // the list on the server: its item denies the web chat's jid when on, allows it when off
        String action = "";
        // The server is polled up to 20 times, 300 ms apart, because the list may be written after
        // the toggle returns. The regex pulls the action attribute out of the reply, and the
        // result is "" while the item for the web jid is missing.
        for (int i = 0; i < 20 && !action.equals(on ? "deny" : "allow"); i++) {
            Thread.sleep(300);
            me.send("<iq type='get' id='p" + i + "'><query xmlns='jabber:iq:privacy'><list name='block_talktome'/></query></iq>");
            String list = me.await("</iq>");
            action = list.contains("value='web_" + ME + "'") ? list.replaceAll("(?s).*action='(\\w+)'.*", "$1") : "";
        }
        assertEquals(on ? "deny" : "allow", action);
        me.close();
    }

    /** Entries keep ranksAbove's order: available first, then the other presences, offline last. */
    @Test
    public void rosterKeepsRankOrderAsPresencesChange() throws Exception {
        ContactsScreen contacts = new ContactsScreen();
        String[] jids = {"a@d", "b@d", "c@d"};
        for (int i = 0; i < jids.length; i++) {
            // Three entries are added with nicknames and no presence, so all three start offline.
            contacts.updateContactPresence(jids[i], jids[i].substring(0, 1), null, null, false);
        }
        // An empty show counts as available and ranks above away: c, then b, then a, which is
        // still offline.
        contacts.updateContactPresence("c@d/r", null, "", "", false);
        contacts.updateContactPresence("b@d/r", null, "away", "", false);
        assertEquals("c@d b@d a@d", order(contacts));
        // chat counts as available and unavailable as offline, so a moves to the top and c to the
        // bottom.
        contacts.updateContactPresence("a@d/r", null, "chat", "", false);
        contacts.updateContactPresence("c@d/r", null, "unavailable", "", false);
        assertEquals("a@d b@d c@d", order(contacts));
    }

    /**
     * The entries' jids in display order, separated by spaces, for comparing against expected
     * order.
     */
    static String order(ContactsScreen contacts) {
        String s = "";
        for (int i = 0; i < contacts.contacts.size(); i++) {
            s += (i > 0 ? " " : "") + contacts.contactAt(i).jid;
        }
        return s;
    }
}
