/*
 * Drives the running program end to end: the class starts it once through the Phone harness, then
 * each test presses key codes (5 selects, 6 and 7 are the soft keys that mapKey gives for device
 * keys -6 and -7, 2 and 1 move, 8 deletes) and checks AppState's static fields and the requests
 * the station server recorded. All tests share one program instance and its static state, so a
 * test that needs a screen reaches it through go, which first backs out to the menu, and a test
 * that replaces a shared field restores it in a finally block. Waits poll with Phone.waitFor
 * because station work ends while loading is still set.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import station.StationServer;

/**
 * Start, navigation, exit, dialogs, inbox, mail, files and home through AppState's key handling, with the harness's station stand-in.
 */
public class AppStateTest {
    /**
     * The station server the harness started; tests read its recorded inbox, mails, uploads and
     * invitations.
     */
    static StationServer station;

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
        station = Phone.station;
        // Start counts as done once loading is cleared, the contacts screen exists and the version
        // was shown; 15 s covers the whole start.
        assertTrue(Phone.waitFor(() -> AppState.loading == null && AppState.contactsScreen != null && AppState.versionShown, 15000));
        Phone.key(7);
    }

    /** Backs out to the program's menu ("menu"/"back" keys) and opens screen s of it. */
    static void go(int s) throws Exception {
        // At most 40 back presses, so a test stuck deep in a screen fails at the assert below
        // instead of looping forever.
        for (int i = 0; i < 40 && !AppState.menuOpen; i++) {
            Phone.key(7);
        }
        assertTrue(AppState.menuOpen);
        // Key 2 raises menuIndex and key 1 lowers it, so this walks straight to entry s.
        while (AppState.menuIndex != s) {
            Phone.key(AppState.menuIndex < s ? 2 : 1);
        }
        Phone.key(5);
        // Selecting the entry must make s the current screen, and any station fetch it starts must
        // end within 5 s.
        assertEquals(s, AppState.screen);
        assertTrue(Phone.waitFor(() -> AppState.loading == null, 5000));
    }

    static void clear(int length) throws Exception {
        // Each key 8 deletes one character before the cursor, so length presses empty a field
        // whose cursor is at its end.
        for (int i = 0; i < length; i++) {
            Phone.key(8);
        }
    }

    static String labels(Vector nodes) {
        String s = "";
        for (int i = 0; i < nodes.size(); i++) {
            // A list may hold NodeState or Contact entries, so either kind gives its label.
            s += (i > 0 ? "," : "") + (nodes.elementAt(i) instanceof NodeState ? ((NodeState) nodes.elementAt(i)).label : ((Contact) nodes.elementAt(i)).getLabel());
        }
        return s;
    }

    @Test
    public void startLoadsTheAccountsAndTheJadsJabberHost() {
        for (short type = 1; type <= 4; type++) {
            // After start, each account type 1 to 4 is found.
            assertNotNull(AppState.getAccount(type));
        }
        assertEquals("localhost", Painter.settings.serverHost);
    }

    @Test
    public void storedAccountsSplitAtTheirMarkAndPlaceholdersFillTheMissingTypes() {
        // Painter.accounts is shared with the running program, so the test swaps in an empty list
        // and puts the original back in finally.
        Vector kept = Painter.accounts;
        Painter.accounts = new Vector();
        try {
            // Two accounts' strings are joined; the list then has five entries: the two loaded
            // types 2 and 0 plus placeholders for the missing types 1, 3 and 4.
            AppState.loadAccounts(new Account((short) 2, "yo", "pw", "Yahoo").toString() + new Account((short) 0, "me", "", "").toString());
            assertEquals(5, Painter.accounts.size());
            assertEquals("pw", AppState.getAccount((short) 2).password);
            assertEquals("me", AppState.getAccount((short) 0).username);
            assertFalse(AppState.getAccount((short) 4).configured);
        } finally {
            Painter.accounts = kept;
        }
    }

    @Test
    public void deviceKeysMapToTheScreensCodes() {
        assertEquals(6, AppState.mapKey(-6, 0));
        assertEquals(7, AppState.mapKey(-7, 0));
        // The '2' key also reports game action UP, but its digit is kept for text entry instead of
        // becoming a move.
        assertEquals('2', AppState.mapKey('2', Canvas.UP));
        assertEquals(2, AppState.mapKey(-2, Canvas.DOWN));
        assertEquals(5, AppState.mapKey(-5, Canvas.FIRE));
        // A key code with no game action and no mapping gives 0.
        assertEquals(0, AppState.mapKey(-20, 0));
    }

    @Test
    public void theMenuOpensLinkedAccountsWhereAnAccountGetsItsCredentials() throws Exception {
        go(1);
        // Moves down to the entry whose icon index is 4, which the asserts below treat as account
        // type 4.
        while (((Contact) AppState.accountsScreen.items.elementAt(AppState.accountsScreen.selectedIndex)).iconIndex != 4) {
            Phone.key(2);
        }
        Phone.key(6);
        clear(AppState.accountUser.text.length());
        // Multi-tap: 4 once gives g, 8 twice u, 7 four times s, so the username becomes "gus".
        Phone.keys("4887777");
        Phone.key(2);
        clear(AppState.accountForm.input.text.length());
        Phone.keys("156234");
        Thread.sleep(300);
        for (int i = 0; i < 3; i++) {
            // "156234" leaves the cursor after "4"; three presses of key 3 move it back to after
            // "156", and the two deletes then leave "1234".
            Phone.key(3);
        }
        // Two deletes in the middle take the two characters before the cursor.
        Phone.key(8);
        Phone.key(8);
        Phone.key(6);
        Account gtalk = AppState.getAccount((short) 4);
        assertEquals("gus", gtalk.username);
        assertEquals("1234", gtalk.password);
        // Saving with soft key 6 marks the account configured and pending registration and keeps
        // it selected.
        assertTrue(gtalk.configured && gtalk.pendingRegistration);
        assertSame(gtalk, AppState.accountsScreen.getSelectedAccount());
        boolean checked = gtalk.enabledFlag;
        assertTrue(Phone.waitFor(() -> AppState.loading == null, 5000));
        // Once the save's station work ends, select flips enabledFlag.
        Phone.key(5);
        assertEquals(!checked, gtalk.enabledFlag);
    }

    @Test
    public void pauseKeepsTheCanvasAndExitSavesAccountsAndSettings() throws Exception {
        AppState canvas = Phone.midlet.mainCanvas;
        // Pausing and starting again must reuse the existing canvas.
        Phone.midlet.pauseApp();
        Phone.midlet.startApp();
        assertSame(canvas, Phone.midlet.mainCanvas);
        Painter.settings.statusMessage = "Out for lunch";
        Phone.midlet.destroyApp(true);
        // Clearing the message in memory means loadSettings can only get it back from what
        // destroyApp stored.
        Painter.settings.statusMessage = "";
        Painter.loadSettings();
        assertEquals("Out for lunch", Painter.settings.statusMessage);
        assertTrue(RmsStorage.loadAccount().startsWith("1||"));
    }

    @Test
    public void aDialogNamesTheResultCodeTakesTheKeysAndBackClosesIt() throws Exception {
        int screen = AppState.screen;
        // The dialog text names result code 5.
        AppState.showError(true, true, 5, false);
        assertTrue(AppState.dialogText.indexOf("5") != -1);
        Phone.key(2);
        // Back closes the dialog without opening the menu or changing screen, even after a move
        // key.
        Phone.key(7);
        assertNull(AppState.dialogText);
        assertFalse(AppState.menuOpen);
        assertEquals(screen, AppState.screen);
        // A contacts-screen dialog with a lost-login message closes on back as well.
        ContactsScreen.badLoginMessage = "You have been disconnected";
        AppState.activeProtocol = 2;
        ContactsScreen.dialogOpen = true;
        Phone.key(7);
        assertFalse(ContactsScreen.dialogOpen);
    }

    @Test
    public void anUnseenChatIsMarkedUnreadAndTheBlinkPhaseToggles() throws Exception {
        ChatWindow chat = new ChatWindow();
        // An event for a chat that isn't visible marks it unread; for a visible chat it does not.
        AppState.signalEvent(chat, 55);
        assertTrue(chat.unread);
        chat.unread = false;
        chat.visible = true;
        AppState.signalEvent(chat, 55);
        assertFalse(chat.unread);
        boolean phase = AppState.blinkPhase;
        // blinkPhase flips on its own within 2 s.
        assertTrue(Phone.waitFor(() -> AppState.blinkPhase != phase, 2000));
    }

    @Test
    public void inboxMessagesAreReadMarkedAndDeleted() throws Exception {
        go(4);
        int count = station.inbox.size();
        // The inbox list mirrors the station's message count.
        assertEquals(count, AppState.inbox.items.size());
        Phone.key(5);
        StationServer.Item first = station.inbox.get(0);
        // Opening the first message shows the station's tx field as its body and its sd field as
        // the sender in the title.
        assertEquals(first.get("tx"), AppState.openRecord.body);
        assertEquals("From : " + first.get("sd"), AppState.inbox.title);
        Phone.key(6);
        Phone.key(5);
        // Soft key 6 then select changes the station's rd field to "0" and clears the record's
        // unread mark.
        assertTrue(Phone.waitFor(() -> AppState.loading == null && first.get("rd").equals("0") && !AppState.openRecord.unread, 5000));
        Phone.key(6);
        Phone.key(2);
        Phone.key(2);
        Phone.key(5);
        // Soft key 6, two moves down and select delete the open message: station and list each
        // shrink by one and no record stays open.
        assertTrue(Phone.waitFor(() -> station.inbox.size() == count - 1 && AppState.inbox.items.size() == count - 1, 5000));
        assertNull(AppState.openRecord);
    }

    @Test
    public void aMailGoesToATypedAddressAndABookEntryWithTheAttachedFile() throws Exception {
        Account yahoo = AppState.getAccount((short) 2);
        if (!yahoo.configured) {
            // When type 2 has no credentials, a configured account takes its place so the book
            // offers its username.
            Painter.accounts.setElementAt(new Account((short) 2, "yo@yahoo.example", "pw", "Yahoo"), Painter.accounts.indexOf(yahoo));
        }
        AppState.mail = null;
        // The attachment is set before the mail screen opens, so the sent mail carries it.
        AppState.attachment = "hello".getBytes();
        AppState.attachmentName = "hello.txt";
        go(3);
        Phone.keys("2266622");
        Phone.key(2);
        Phone.key(5);
        while (((Contact) AppState.mail.items.elementAt(AppState.mail.selectedIndex)).iconIndex != 2) {
            Phone.key(2);
        }
        Phone.key(5);
        // The opened folder starts with the "..." entry.
        assertEquals("...", ((Contact) AppState.mail.items.elementAt(0)).getLabel());
        // Picks the book entry whose subtitle is the type 2 account's username.
        while (!((Contact) AppState.mail.items.elementAt(AppState.mail.selectedIndex)).getSubtitle().equals(AppState.getAccount((short) 2).username)) {
            Phone.key(2);
        }
        Phone.key(5);
        Phone.key(6);
        assertTrue(AppState.mailTextStep);
        // The typed address and the chosen book entry are joined by a comma.
        assertEquals("bob@mail.example," + AppState.getAccount((short) 2).username, AppState.mail.recipient);
        // A delete while the "a" is still pending takes the "a".
        Phone.keys("666552");
        Phone.key(8);
        Phone.key(2);
        // 666 gives o and 55 k, the delete drops the pending a, leaving subject "ok"; then 2 once
        // gives a and 3 once d, so the text is "ad".
        Phone.keys("23");
        int sent = station.mails.size();
        Phone.key(6);
        // The send has finished once loading clears and the station holds one more mail.
        assertTrue(Phone.waitFor(() -> AppState.loading == null && station.mails.size() == sent + 1, 5000));
        StationServer.Item mail = station.mails.get(sent);
        assertEquals(AppState.getAccount((short) 2).username, mail.get("to").substring("bob@mail.example,".length()));
        assertEquals("ok", mail.get("subject"));
        assertEquals("ad", mail.get("text"));
        assertEquals("hello.txt", mail.get("filename"));
        assertEquals("hello", new String(mail.file));
        Phone.key(6);
        assertFalse("no recipient, no send", AppState.mailTextStep);
        // "send" from a folder's last entry with nothing chosen shows the whole book from its top.
        Vector folder = new Vector(AppState.book);
        folder.insertElementAt(new Contact("...", ""), 0);
        MailComposeScreen compose = new MailComposeScreen("Send mail", "", folder);
        compose.handleKey(2);
        compose.handleKey(5);
        compose.selectedIndex = folder.size() - 1;
        compose.handleKey(6);
        compose.handleKey(5);
        assertEquals(0, compose.selectedIndex);
    }

    @Test
    public void multiTapKeysKeepAFullFieldsLengthAndQuickKeysKeepTheCursorInTheText() throws Exception {
        // With cursor 1 and room for four, '2' inserts 'a' to give "aabc"; '3' and '4' then find
        // the field full and are dropped.
        MultiTapInput full = new MultiTapInput("abc", 4);
        full.cursor = 1;
        DigitInput pin = new DigitInput("123", 4);
        pin.cursor = 1;
        for (char key = '2'; key <= '4'; key++) {
            full.handleKey(key);
            // DigitInput gets key codes '4', '5' and '6'; the first is inserted at 1 to give
            // "1423" and the rest are dropped.
            pin.onKeyPressed(key + 2);
        }
        assertEquals("aabc", full.text);
        assertEquals("1423", pin.text);
        // "a", right and "a" again, then "a", a chat's send (reset) and "d", each before the timer ends.
        MultiTapInput moved = new MultiTapInput("", 40);
        moved.handleKey('2');
        moved.handleKey(4);
        moved.handleKey('2');
        MultiTapInput sent = new MultiTapInput("", 40);
        sent.handleKey('2');
        sent.reset();
        sent.handleKey('3');
        // Waits past the multi-tap timer so pending letters are committed before the checks.
        Thread.sleep(1500);
        assertEquals(2, full.cursor);
        assertEquals(2, pin.cursor);
        assertEquals("d", sent.text);
        assertEquals(1, sent.cursor);
        assertEquals("aa", moved.text);
        assertEquals(2, moved.cursor);
    }

    @Test
    public void wrappedTextDrawsTheCursorOnItsLineAndPagedTextEndsOnItsLastLine() throws Exception {
        BitmapFont f = Painter.font;
        String text = "a bcdefghijk lm";
        // w fits "bcdefghijk" exactly, so each of the three words takes a line.
        int w = f.stringWidth("bcdefghijk");
        assertEquals("a|bcdefghijk|lm", String.join("|", f.wrapText(text, w)));
        int[][] pixels = new int[2][240 * 60];
        // The text is drawn twice, first without and then with the cursor shown, and the pixels
        // compared.
        for (int i = 0; i < 2; i++) {
            Image image = Image.createImage(240, 60);
            Graphics g = image.getGraphics();
            g.setColor(0);
            g.fillRect(0, 0, 240, 60);
            // The cursor, between "j" and "k", is on the second line.
            assertEquals(1, f.drawEditorText(g, text, 10, 0, w, 11, i == 1, 0, 60, 3));
            image.getRGB(pixels[i], 0, 240, 0, 0, 240, 60);
        }
        String columns = "";
        for (int p = 0; p < pixels[0].length; p++) {
            if (pixels[0][p] != pixels[1][p] && columns.indexOf("," + p % 240 + ",") < 0) {
                columns += "," + p % 240 + ",";
            }
        }
        // Only one column may differ: x = 10 plus the width of "bcdefghij", the text before the
        // cursor on its line.
        assertEquals("," + (10 + f.stringWidth("bcdefghij")) + ",", columns);
        assertEquals(0, f.drawEditorText(Image.createImage(240, 60).getGraphics(), "", 10, 0, w, 0, true, 0, 60, 3));
        f.pageIndex = 1;
        // Painter.font is shared, so pageIndex goes back to 0 in finally.
        try {
            f.drawPagedText(Image.createImage(240, 60).getGraphics(), "ab", 10, 0, 200, 3 * f.lineHeight, 1, "cd");
            assertEquals(3, f.totalLines);
        } finally {
            f.pageIndex = 0;
        }
    }

    @Test
    public void aFileFromTheRootIsUploadedOrAttachedAndAFileErrorShowsCode10() throws Exception {
        File dir = new File("target/fs-home/.microemulator/filesystem/C:/pics");
        dir.mkdirs();
        File png = new File(dir, "a.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            out.write(new byte[] {1, 2, 3});
        }
        String home = System.getProperty("user.home");
        // Moves user.home so the emulator's file root C:/ lies under target; the old value is
        // restored in finally.
        System.setProperty("user.home", new File("target/fs-home").getAbsolutePath());
        try {
            AppState.files = null;
            go(5);
            while (!AppState.files.names.elementAt(AppState.files.selected).equals("C:/")) {
                Phone.key(2);
            }
            Phone.key(5);
            // C:/ lists the parent entry and the pics folder.
            assertEquals("..,pics/", String.join(",", AppState.files.names));
            Phone.key(2);
            Phone.key(5);
            Phone.key(2);
            // Down to pics and into it, then down to a.png and select it.
            Phone.key(5);
            assertTrue(AppState.fileChosen);
            int uploads = station.uploads.size();
            Phone.key(6);
            assertTrue(Phone.waitFor(() -> AppState.loading == null && station.uploads.size() == uploads + 1, 5000));
            assertEquals("a.png", station.uploads.get(uploads).get("filename"));
            assertEquals(3, station.uploads.get(uploads).file.length);
            // Soft key 6 uploads: the station receives a.png with its three bytes.
            assertEquals("File uploaded", AppState.dialogText);
            Phone.key(7);
            Phone.key(5);
            Phone.key(7);
            assertEquals(3, AppState.screen);
            // After the dialog, the same file ends up attached and screen 3, the mail screen, is
            // shown.
            assertEquals("a.png", AppState.attachmentName);
            go(5);
            // The file is deleted after listing, so selecting it fails with file error code 10.
            png.delete();
            Phone.key(5);
            assertTrue(AppState.dialogText.indexOf("10") != -1);
            Phone.key(7);
        } finally {
            System.setProperty("user.home", home);
        }
    }

    @Test
    public void homeWalksTheTreeFetchesAChildTreeAndLaunchesAService() throws Exception {
        AppState.home = null;
        go(2);
        // The root level shows News and Services.
        assertEquals("News,Services", labels(AppState.home.childNodes));
        Phone.key(5);
        assertEquals("Headlines,Weather", labels(AppState.home.childNodes));
        Phone.key(5);
        assertEquals("Station site,More news", labels(AppState.home.childNodes));
        // "Station site" is a link, so selecting it leaves the level as it is.
        Phone.key(5);
        assertEquals("Station site,More news", labels(AppState.home.childNodes));
        Phone.key(2);
        Phone.key(5);
        // "More news" has its child tree fetched from the station, so the wait covers loading.
        assertTrue(Phone.waitFor(() -> AppState.loading == null && labels(AppState.home.childNodes).equals("Sport"), 5000));
        Phone.key(7);
        Phone.key(7);
        Phone.key(7);
        // Three backs return to the root level.
        assertEquals("News,Services", labels(AppState.home.childNodes));
        Phone.key(2);
        Phone.key(5);
        Phone.key(5);
        // Services' first entry starts a service, and the station records one invitation with its
        // application and destination.
        assertTrue(Phone.waitFor(() -> station.invitations.size() == 1, 5000));
        assertEquals("AC", station.invitations.get(0).get("application"));
        assertEquals("friend@vendor.example", station.invitations.get(0).get("destination"));
        assertTrue(Phone.waitFor(() -> AppState.loading == null && AppState.dialogText != null, 2000));
        Phone.key(7);
        Phone.key(7);
        Phone.key(7);
        // Three backs, the first closing the dialog, reach the menu.
        assertTrue(AppState.menuOpen);
        // hidden submodules before and after the shown children
        TreeNavigator tree = new TreeNavigator(TreeNodeTest.parse(TreeNodeTest.in("<home module='h'><submodule label='S'/>"
            + "<module label='A'/><other label='M' type='modulo'><other label='M1'><call type='false' target='x'/></other><submodule label='T'/></other></home>")), null);
        // Submodules S and T are hidden, while the element M, not named module, is still shown.
        assertEquals("A,M", labels(tree.loadChildren()));
        assertEquals(0, tree.selectChild(tree.childNodes, 1));
        assertEquals("M1", labels(tree.loadChildren()));
        assertEquals(0, tree.selectChild(tree.childNodes, 0));
        // Selecting M1, whose call type is "false" (a link), makes it the current module.
        assertEquals("M1", tree.currentModule.label);
        tree.goBack();
        // Two goBack calls walk back from M1 and M; the test only checks that they run without
        // throwing.
        tree.goBack();
    }
}
