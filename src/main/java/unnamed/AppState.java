package unnamed;

import java.util.Vector;

import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import principal.MIDletPOPS;

/**
 * The canvas and the main loop: paints the current screen, maps keys to the screens' codes and
 * runs the start-up and network work on its own thread.
 */
public final class AppState extends Canvas implements Runnable {
    public static ContactsScreen contactsScreen;
    public static Session credentials = Session.account;
    /** The MIDlet, whose display is the phone's vibrator. */
    public static MIDletPOPS device;
    public static VersionInfo versionInfo;
    public static UnreadCounter unreadCounter;
    public static boolean probeRequested;
    public static boolean sendRequests;
    public static boolean childXmlPending;
    public static int activeProtocol;
    public static int listIndex;
    public static int listCursor;
    public static int listFirst;
    /** Cursor and focus-frame phases; they toggle with blinkPhase in the main loop. */
    public static boolean hasFocus;
    public static boolean inputActive;
    public static boolean listActive;
    public static boolean listFocused;
    public static boolean busy;
    public static boolean blinkPhase;

    /** The program's screens in its menu's order; the index is the title bar's tab. */
    public static final String[] screenNames = {"Contacts", "Linked accounts", "Home", "Send mail", "Inbox", "Add file"};
    /** Names of the accounts of types 1 to 4. */
    public static final String[] protocolNames = {"MSN", "Yahoo", "AIM", "GTalk"};
    public static final int HOME_ROWS = 8;
    public static int screen;
    public static boolean menuOpen;
    public static int menuIndex;
    /** Shown instead of the screens while start-up or other work runs. */
    public static LoadingScreen loading;
    /** The open dialog or notice; a back key closes it. */
    public static String dialogTitle;
    public static String dialogText;
    /** The station's version message has been shown; its update link is offered while it shows. */
    public static boolean versionShown;
    public static boolean updateOffered;
    private static boolean pushTold;
    private static boolean exited;
    /** Network work for the main loop; keyPressed only asks for it. */
    public static int work;
    private static final int FETCH_INBOX = 1, MARK_ITEM = 2, DELETE_ITEM = 3, SEND_MAIL = 4, UPLOAD_FILE = 5, FETCH_HOME = 6, REGISTER = 7, INVITE = 8;
    private static int ticks;

    public static AccountSelectScreen accountsScreen;
    /** The account being edited: rows "User name" and "Password" (the list's own input). */
    public static ItemList accountForm;
    public static MultiTapInput accountUser;
    public static Account editedAccount;

    public static TreeNavigator home;
    public static String serviceCode;
    public static String serviceTarget;

    public static InboxScreen inbox;
    public static Vector inboxRecords = new Vector();
    public static MessageRecord openRecord;
    public static boolean inboxMenu;
    public static int inboxMenuIndex;

    public static MailComposeScreen mail;
    /** Every book entry; iconIndex is its group (0 the station contacts, 1-4 the account types). */
    public static Vector book = new Vector();
    public static boolean mailTextStep;
    public static int mailField;
    public static MultiTapInput mailSubject;
    public static MultiTapInput mailText;
    public static byte[] attachment;
    public static String attachmentName;

    public static FileBrowser files;
    public static boolean fileChosen;

    public AppState(MIDletPOPS midlet) {
        device = midlet;
        setFullScreenMode(true);
    }

    protected void paint(Graphics g) {
        g.setClip(0, 0, 240, 320);
        if (loading != null) {
            loading.drawSplash(g);
            return;
        }
        if (contactsScreen == null) {
            return;
        }
        Painter.drawBackground(g);
        switch (screen) {
            case 0:
                contactsScreen.paint(g);
                break;
            case 1:
                if (accountForm != null) {
                    paintAccountForm(g);
                } else {
                    // the rows follow the transports' logins as they come
                    int selected = accountsScreen.selectedIndex;
                    accountsScreen.items = accountItems();
                    accountsScreen.selectedIndex = selected;
                    accountsScreen.paint(g);
                }
                break;
            case 2:
                paintHome(g);
                break;
            case 3:
                if (mailTextStep) {
                    paintMailText(g);
                } else {
                    mail.drawCompose(g);
                }
                break;
            case 4:
                paintInbox(g);
                break;
            default:
                Painter.drawTitleBar(g, 5, "ADD FILE", "Select", "menu", true, 0);
                if (files != null && files.names.size() > 0) {
                    files.paint(g);
                }
                if (fileChosen) {
                    paintPanel(g, files.chosenPath, files.datos.length + " bytes", "upload", "attach");
                }
        }
        g.setClip(0, 0, 240, 320);
        if (menuOpen) {
            int h = Painter.font.getHeight() + 8;
            Painter.drawBox(g, 30, 60, 180, h * screenNames.length + 8, Theme.paletteWarm[Theme.currentTheme], 0x212E37);
            for (int i = 0; i < screenNames.length; i++) {
                if (i == menuIndex) {
                    Painter.drawBox(g, 34, 64 + i * h, 172, h, 0, 0x2E3743);
                }
                Painter.font.drawString(g, screenNames[i], 42, 68 + i * h);
            }
            Painter.drawSoftKeys(g, "select", "back");
        }
        if (dialogText != null) {
            paintPanel(g, dialogTitle, dialogText, updateOffered ? "update" : "", "back");
        } else if (ContactsScreen.dialogOpen) {
            paintPanel(g, protocolNames[activeProtocol] + " login", ContactsScreen.badLoginMessage, "", "back");
        }
    }

    private static void paintPanel(Graphics g, String title, String text, String left, String right) {
        g.setClip(0, 0, 240, 320);
        Painter.drawBox(g, 16, 90, 208, 140, Theme.paletteWarm[Theme.currentTheme], 0x212E37);
        Painter.boldFont.drawString(g, title, 26, 100);
        String[] lines = Painter.font.wrapText(text, 188);
        for (int i = 0; i < lines.length && i < 6; i++) {
            Painter.font.drawString(g, lines[i], 26, 104 + (i + 1) * (Painter.font.getHeight() + 3));
        }
        Painter.drawSoftKeys(g, left, right);
    }

    private static void paintAccountForm(Graphics g) {
        DigitInput pass = accountForm.input;
        String stars = "";
        for (int i = 0; i < pass.text.length(); i++) {
            stars += "*";
        }
        String field = accountForm.selectedIndex == 0 ? accountUser.text : pass.text;
        Painter.drawTitleBar(g, 1, "LINKED ACCOUNTS", "save", field.equals("") ? "back" : "clear", true, 0);
        Painter.font.drawString(g, accountForm.label + " account", LayoutMetrics.rightBase, LayoutMetrics.rightTop - 30);
        for (int row = 0; row < 2; row++) {
            int y = LayoutMetrics.rightTop + row * 50;
            Painter.font.drawString(g, ((Contact) accountForm.items.elementAt(row)).getLabel(), LayoutMetrics.rightBase, y);
            Painter.drawBox(g, LayoutMetrics.rightBase, y + 18, LayoutMetrics.rightSpan, 24, accountForm.selectedIndex == row ? Theme.paletteWarm[Theme.currentTheme] : Theme.paletteMono[Theme.currentTheme], 462612);
        }
        Painter.drawInputField(g, LayoutMetrics.rightBase + 4, LayoutMetrics.rightTop + 22, LayoutMetrics.rightSpan - 8, Painter.font, accountUser, accountForm.selectedIndex == 0 && inputActive, false);
        Painter.font.drawWithCursor(g, stars, LayoutMetrics.rightBase + 4, LayoutMetrics.rightTop + 72, pass.cursor, accountForm.selectedIndex == 1 && inputActive);
    }

    private static void paintHome(Graphics g) {
        Painter.drawTitleBar(g, 2, "HOME", "select", home != null && home.depth > 0 ? "back" : "menu", true, 0);
        g.setClip(0, 0, 240, 320);
        int top = LayoutMetrics.sectionTop;
        int h = Painter.font.getHeight() + 8;
        if (unreadCounter != null) {
            Painter.font.drawString(g, "Board: " + unreadCounter.unreadCount + " new of " + unreadCounter.totalCount, LayoutMetrics.rightBase, top - h);
        }
        Painter.drawBox(g, LayoutMetrics.rightBase - 4, top - 4, LayoutMetrics.rightSpan + 8, h * HOME_ROWS + 8, Theme.paletteMono[Theme.currentTheme], 0x070F14);
        if (home == null) {
            return;
        }
        Vector nodes = home.childNodes;
        for (int i = listFirst, row = 0; i < listFirst + HOME_ROWS && i < nodes.size(); i++, row++) {
            if (i == listIndex) {
                Painter.drawBox(g, LayoutMetrics.rightBase, top + listCursor * h, LayoutMetrics.rightSpan, h, listFocused ? Theme.paletteWarm[Theme.currentTheme] : Theme.paletteMono[Theme.currentTheme], 0x2E3743);
            }
            Painter.font.drawClipped(g, ((NodeState) nodes.elementAt(i)).label, LayoutMetrics.rightBase + 6, top + 4 + row * h, LayoutMetrics.rightBase + LayoutMetrics.rightSpan);
        }
    }

    private static void paintMailText(Graphics g) {
        MultiTapInput field = mailField == 0 ? mailSubject : mailText;
        Painter.drawTitleBar(g, 3, "SEND MAIL", "send", field.text.equals("") ? "back" : "clear", true, 0);
        g.setClip(0, 0, 240, 320);
        int y = LayoutMetrics.sectionTop;
        Painter.font.drawClipped(g, mail.title, LayoutMetrics.rightBase, y - 24, 240 - LayoutMetrics.rightBase);
        for (int i = 0; i < 2; i++) {
            Painter.font.drawString(g, i == 0 ? "Subject" : "Text", LayoutMetrics.rightBase, y + i * 50);
            Painter.drawBox(g, LayoutMetrics.rightBase, y + 18 + i * 50, LayoutMetrics.rightSpan, 24, mailField == i ? Theme.paletteWarm[Theme.currentTheme] : Theme.paletteMono[Theme.currentTheme], 462612);
            Painter.drawInputField(g, LayoutMetrics.rightBase + 4, y + 22 + i * 50, LayoutMetrics.rightSpan - 8, Painter.font, i == 0 ? mailSubject : mailText, mailField == i && inputActive, false);
        }
        g.setClip(0, 0, 240, 320);
        if (attachmentName != null) {
            Painter.font.drawClipped(g, "File: " + attachmentName, LayoutMetrics.rightBase, y + 110, 240 - LayoutMetrics.rightBase);
        }
    }

    private static void paintInbox(Graphics g) {
        if (inbox == null) {
            Painter.drawTitleBar(g, 4, "INBOX", "", "menu", true, 0);
            return;
        }
        if (openRecord == null) {
            Painter.drawTitleBar(g, 4, "INBOX", "open", "menu", true, 0);
            inbox.paint(g);
            return;
        }
        Painter.drawTitleBar(g, 4, "INBOX", "options", "back", true, 0);
        g.setClip(0, 0, 240, 320);
        int x = LayoutMetrics.rightBase;
        int y = LayoutMetrics.sectionTop;
        int h = Painter.font.getHeight() + 3;
        Painter.boldFont.drawClipped(g, "From : " + openRecord.name, x, y, 240 - x);
        Painter.font.drawClipped(g, openRecord.subject, x, y + h, 240 - x);
        Painter.font.drawString(g, openRecord.date + " " + openRecord.time + (openRecord.unread ? "  unread" : "  read"), x, y + 2 * h);
        String[] lines = Painter.font.wrapText(openRecord.body, 240 - 2 * x);
        for (int i = 0; i < lines.length && i < 9; i++) {
            Painter.font.drawString(g, lines[i], x, y + (i + 4) * h);
        }
        if (inboxMenu) {
            Painter.drawBox(g, 40, 150, 160, 3 * (h + 6) + 8, Theme.paletteWarm[Theme.currentTheme], 0x212E37);
            for (int i = 0; i < 3; i++) {
                if (i == inboxMenuIndex) {
                    Painter.drawBox(g, 44, 154 + i * (h + 6), 152, h + 6, 0, 0x2E3743);
                }
                Painter.font.drawString(g, i < 2 ? MenuStrings.readMenuItems[i] : "Delete", 50, 157 + i * (h + 6));
            }
            Painter.drawSoftKeys(g, "select", "back");
        }
    }

    /**
     * The inbox's counts at the right of its title row, which starts at y.
     */
    public static void drawInboxCounts(Graphics g, int y) {
        int unread = 0;
        for (int i = 0; i < inboxRecords.size(); i++) {
            if (((MessageRecord) inboxRecords.elementAt(i)).unread) {
                unread++;
            }
        }
        String counts = unread + " of " + inboxRecords.size() + " unread";
        g.setClip(0, 0, 240, 320);
        Painter.font.drawString(g, counts, LayoutMetrics.rightMsgPos - Painter.font.stringWidth(counts) - 8, y + LayoutMetrics.knobInset);
    }

    protected void keyPressed(int keyCode) {
        int action = 0;
        try {
            action = getGameAction(keyCode);
        } catch (Exception e) {
        }
        handleKey(mapKey(keyCode, action));
        repaint();
    }

    /**
     * Soft keys -6/-7 give 6/7, digits, '#', '*' and 8 (clear) stay as they are, and the game
     * actions give 1 up, 2 down, 3 left, 4 right and 5 fire; anything else gives 0.
     */
    public static int mapKey(int keyCode, int action) {
        if (keyCode == -6 || keyCode == -7) {
            return -keyCode;
        }
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9 || keyCode == KEY_POUND || keyCode == KEY_STAR || keyCode == 8) {
            return keyCode;
        }
        switch (action) {
            case UP:
                return 1;
            case DOWN:
                return 2;
            case LEFT:
                return 3;
            case RIGHT:
                return 4;
            case FIRE:
                return 5;
            default:
                return 0;
        }
    }

    /**
     * A dialog takes the keys first (back closes it), then the menu, then the current screen. Keys
     * wait while the splash shows.
     */
    public static void handleKey(int code) {
        if (code == 0 || loading != null || contactsScreen == null) {
            return;
        }
        if (dialogText != null || ContactsScreen.dialogOpen) {
            if (code == 6 && dialogText != null && updateOffered) {
                updateOffered = false;
                dialogText = null;
                try {
                    device.platformRequest(Painter.settings.updateUrl);
                } catch (Exception e) {
                }
            } else if (code == 7 && dialogText != null) {
                updateOffered = false;
                dialogText = null;
            } else if (code == 7) {
                ContactsScreen.dialogOpen = false;
            }
            return;
        }
        if (menuOpen) {
            if (code == 1 && menuIndex > 0) {
                menuIndex--;
            } else if (code == 2 && menuIndex < screenNames.length - 1) {
                menuIndex++;
            } else if (code == 5 || code == 6) {
                open(menuIndex);
            } else if (code == 7) {
                menuOpen = false;
            }
            return;
        }
        switch (screen) {
            case 0:
                // ContactsScreen returns 0 for its own "menu" key only.
                if (contactsScreen.handleKey(code) == 0 && code == 7) {
                    openMenu();
                }
                break;
            case 1:
                accountsKey(code);
                break;
            case 2:
                homeKey(code);
                break;
            case 3:
                mailKey(code);
                break;
            case 4:
                inboxKey(code);
                break;
            default:
                fileKey(code);
        }
    }

    private static void openMenu() {
        menuOpen = true;
        menuIndex = screen;
    }

    /** Opens a screen of the menu; the inbox is fetched again on each visit. */
    public static void open(int s) {
        menuOpen = false;
        screen = s;
        if (s == 1) {
            accountForm = null;
            accountsScreen = new AccountSelectScreen("Linked accounts", "", accountItems());
        } else if (s == 2 && home == null) {
            startWork(FETCH_HOME);
        } else if (s == 3 && mail == null) {
            newMail();
        } else if (s == 4) {
            inbox = null;
            openRecord = null;
            inboxMenu = false;
            startWork(FETCH_INBOX);
        } else if (s == 5 && files == null) {
            try {
                files = new FileBrowser();
                FileSystemRegistry.addFileSystemListener(files);
            } catch (Exception e) {
                showAlert(true, false, 10, false);
            }
        }
    }

    private static void startWork(int w) {
        work = w;
        loading = new LoadingScreen("Please wait...");
    }

    /** Rows of the linked accounts screen, their subtitle the user name getSelectedAccount matches. */
    private static Vector accountItems() {
        Vector items = new Vector();
        for (int i = 0; i < Painter.accounts.size(); i++) {
            Account account = (Account) Painter.accounts.elementAt(i);
            if (account.type != 0) {
                Contact row = new Contact(account.username.equals("") ? account.personalName : account.personalName + ": " + account.username
                        + (account.loggedIn ? " (logged in)" : ""), account.username, account.type);
                row.selected = account.enabledFlag;
                items.addElement(row);
            }
        }
        return items;
    }

    /**
     * Key 5 checks an account, "options" (6) edits its user name and password, "menu" (7) opens
     * the menu. An account not yet configured is not found by getSelectedAccount and is taken by
     * its type.
     */
    private static void accountsKey(int code) {
        if (accountForm != null) {
            accountFormKey(code);
            return;
        }
        if (code == 7) {
            openMenu();
            return;
        }
        if (accountsScreen.items.size() == 0) {
            return;
        }
        Contact row = (Contact) accountsScreen.items.elementAt(accountsScreen.selectedIndex);
        Account account = accountsScreen.getSelectedAccount();
        if (account == null) {
            account = getAccount(row.iconIndex);
        }
        if (code == 6) {
            editedAccount = account;
            Vector rows = new Vector();
            rows.addElement(new Contact("User name", ""));
            rows.addElement(new Contact("Password", ""));
            accountForm = new ItemList(account.personalName, rows);
            accountUser = new MultiTapInput(account.username, 40);
            accountUser.cursor = account.username.length();
            accountForm.input = new DigitInput(account.password, 25);
            accountForm.input.cursor = account.password.length();
            return;
        }
        accountsScreen.handleKey(code);
        account.enabledFlag = row.selected;
    }

    /**
     * Up/down choose the field, digits type into it, 7 clears it or leaves when it is empty, and
     * 6 saves: a new or changed account waits for its registration, one without a user name is
     * unlinked.
     */
    private static void accountFormKey(int code) {
        boolean user = accountForm.selectedIndex == 0;
        if (code == 7 && (user ? accountUser.text : accountForm.input.text).equals("")) {
            accountForm = null;
        } else if (code == 1 || code == 2) {
            accountForm.handleKey(code);
        } else if (code == 6 && accountUser.text.equals("")) {
            // Saving without a user name unlinks the account.
            editedAccount.clear();
            accountForm = null;
            accountsScreen.items = accountItems();
        } else if (code == 6) {
            Account account = editedAccount;
            if (!account.configured) {
                account = new Account(account.type, accountUser.text, accountForm.input.text, account.personalName);
                if (account.type < 5) {
                    account.protocolPrefix = account.domainPrefixes[account.type - 1];
                }
                account.enabledFlag = editedAccount.enabledFlag;
                Painter.accounts.setElementAt(account, Painter.accounts.indexOf(editedAccount));
            }
            account.username = accountUser.text;
            account.password = accountForm.input.text;
            account.hasError = false;
            account.pendingRegistration = true;
            sendRequests = true;
            accountForm = null;
            accountsScreen.items = accountItems();
            startWork(REGISTER);
        } else if (user) {
            accountUser.handleKey(code);
        } else {
            accountForm.input.onKeyPressed(code);
        }
    }

    /**
     * Up/down move in the list, select opens a child (a leaf's link or service, or a child tree
     * that the main loop fetches), 7 goes back and leaves home at the top.
     */
    private static void homeKey(int code) {
        if (code == 7) {
            if (home == null || home.goBack() == -1) {
                openMenu();
            } else {
                home.loadChildren();
            }
            return;
        }
        if (home == null) {
            return;
        }
        if (code == 1 && listIndex > 0) {
            listIndex--;
            if (listCursor > 0) {
                listCursor--;
            } else {
                listFirst--;
            }
        } else if (code == 2 && listIndex < home.childNodes.size() - 1) {
            listIndex++;
            if (listCursor < HOME_ROWS - 1) {
                listCursor++;
            } else {
                listFirst++;
            }
        } else if ((code == 5 || code == 6) && home.childNodes.size() > 0 && home.selectChild(home.childNodes, listIndex) == 0) {
            Vector children = home.loadChildren();
            if (childXmlPending) {
                loading = new LoadingScreen("Please wait...");
            } else if (children == null || home.currentModule.call.type.equals("false")) {
                // A leaf has no list of its own: its parent's list comes back.
                home.goBack();
                home.loadChildren();
            }
        }
    }

    private static void newMail() {
        buildBook();
        mail = new MailComposeScreen("Send mail", "", loadBookEntries());
        mailTextStep = false;
        mailField = 0;
        mailSubject = new MultiTapInput("", 40);
        mailText = new MultiTapInput("", 300);
    }

    /**
     * The compose screen's "send" (6, once a recipient is set) goes on to the subject and text
     * fields, whose "send" sends; 7 there clears a field or goes back when it is empty.
     */
    private static void mailKey(int code) {
        if (!mailTextStep) {
            if (mail.handleKey(code) == 0) {
                if (code == 7) {
                    openMenu();
                } else if (mail.sendEnabled) {
                    mailTextStep = true;
                }
            }
            return;
        }
        MultiTapInput field = mailField == 0 ? mailSubject : mailText;
        if (code == 6) {
            startWork(SEND_MAIL);
        } else if (code == 7 && field.text.equals("")) {
            mailTextStep = false;
        } else if (code == 1 || code == 2) {
            mailField = code - 1;
        } else {
            field.handleKey(code);
        }
    }

    /**
     * The list opens a message with 5/6 and leaves with 7; a message's "options" (6) offer
     * readMenuItems and Delete, and 7 goes back.
     */
    private static void inboxKey(int code) {
        if (inbox == null) {
            if (code == 7) {
                openMenu();
            }
        } else if (inboxMenu) {
            if (code == 1 && inboxMenuIndex > 0) {
                inboxMenuIndex--;
            } else if (code == 2 && inboxMenuIndex < 2) {
                inboxMenuIndex++;
            } else if (code == 5 || code == 6) {
                inboxMenu = false;
                startWork(inboxMenuIndex == 2 ? DELETE_ITEM : MARK_ITEM);
            } else if (code == 7) {
                inboxMenu = false;
            }
        } else if (openRecord != null) {
            if (code == 6) {
                inboxMenu = true;
                inboxMenuIndex = 0;
            } else if (code == 7) {
                openRecord = null;
            }
        } else if ((code != 5 && code != 6 || inbox.items.size() > 0) && inbox.handleKey(code) == 0) {
            if (code == 7) {
                openMenu();
            } else {
                openRecord = (MessageRecord) inboxRecords.elementAt(inbox.selectedIconIndex);
            }
        }
    }

    /**
     * A chosen file is read; then "upload" (6) sends it to the station and "attach" (7) takes it
     * to the mail.
     */
    private static void fileKey(int code) {
        if (files == null || files.names.size() == 0) {
            if (code == 7) {
                openMenu();
            }
        } else if (fileChosen) {
            if (code == 6) {
                startWork(UPLOAD_FILE);
            } else if (code == 7) {
                fileChosen = false;
                attachment = files.datos;
                attachmentName = files.chosenPath;
                open(3);
            }
        } else if (files.handleKey(code) == 0) {
            if (code == 7) {
                openMenu();
            } else if (files.loadFile("file://" + files.conn.getPath() + files.conn.getName() + files.chosenPath)) {
                showAlert(true, false, 10, false);
            } else {
                fileChosen = true;
            }
        }
    }

    public void run() {
        startUp();
        while (true) {
            // After an error the station is asked again only once its dialog has been closed.
            if (dialogText == null || !dialogTitle.equals("Error")) {
                if (credentials.pass.equals("")) {
                    activate();
                }
                if (!credentials.pass.equals("")) {
                    JabberStream.connectStation();
                    JabberStream.sendPendingRequests();
                }
                if (!probeRequested && !pushTold) {
                    // the station learns the SMS push id that SmsReceiver.registerPush registered
                    pushTold = true;
                    try {
                        ServerApi.updatePushRegistry(Painter.settings.registerUrl, encoder("33"), (short) Painter.settings.boardCode);
                    } catch (Exception e) {
                    }
                }
                if (!probeRequested && versionInfo != null && !versionShown) {
                    versionShown = true;
                    updateOffered = versionInfo.isOlderThan(device.getAppProperty("MIDlet-Version"));
                    showNotification(versionInfo.message, 0);
                }
            }
            connectJabber();
            checkSms();
            doWork();
            if (loading != null && loading.isExpired()) {
                loading = null;
            }
            if (++ticks % 5 == 0) {
                blinkPhase = !blinkPhase;
                hasFocus = inputActive = listActive = listFocused = blinkPhase;
            }
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        }
    }

    /** Loads the stored skin, accounts, ZEDID and settings; the splash shows meanwhile. */
    private void startUp() {
        Painter.load();
        SmsReceiver.registerPush();
        loading = new LoadingScreen("Loading...", 2000);
        repaint();
        serviceRepaints();
        RmsStorage.loadSkin();
        loadAccounts(RmsStorage.loadAccount());
        RmsStorage.loadZedid();
        if (!credentials.pass.equals("")) {
            credentials.icc = "0" + credentials.pass.substring(0, 3);
            credentials.zedid = credentials.pass.substring(3);
            Painter.settings.sessionId = credentials.icc;
            Painter.settings.sessionKey = credentials.zedid;
        }
        Painter.loadSettings();
        String host = device.getAppProperty("Jabber-Host");
        if (host != null) {
            Painter.settings.serverHost = host;
        }
        contactsScreen = new ContactsScreen();
        probeRequested = true;
        sendRequests = true;
    }

    /**
     * The stored accounts, each record ended by "|||-|"; types 1 to 4 that are not stored get a
     * placeholder without credentials.
     */
    public static void loadAccounts(String stored) {
        StringSplitter records = new StringSplitter(stored, "|||-|");
        while (records.hasMoreTokens()) {
            String record = records.nextToken();
            if (!record.equals("")) {
                Painter.accounts.addElement(new Account(record));
            }
        }
        for (short type = 1; type <= 4; type++) {
            if (getAccount(type) == null) {
                Painter.accounts.addElement(new Account(type, protocolNames[type - 1]));
            }
        }
    }

    /** Asks the station to verify the phone when no ZEDID is stored. */
    private void activate() {
        // dat: the (still empty) session and operation 68; dat2: the phone and its alias as pairs.
        // verifyZedIdSimple fills credentials and saves them (RmsStorage.saveZedid).
        try {
            ServerApi.verifyZedIdSimple("http://www.vendor.example/station/activate",
                    encoder("68"),
                    new MessageEncoder(true, String.valueOf(System.getProperty("microedition.platform")), credentials.alias, ""));
        } catch (Exception e) {
        }
        if (ServerApi.resultCode != 0 || credentials.pass.equals("")) {
            showError(true, true, ServerApi.resultCode, false);
            return;
        }
        Painter.settings.sessionId = credentials.icc;
        Painter.settings.sessionKey = credentials.zedid;
    }

    /** Opens Painter.connection once activated, and again after it is lost. */
    private void connectJabber() {
        // once destroyApp has closed it, the connection is not made again
        if (exited) {
            return;
        }
        // loginState: 0 offline, 1 logging in, 2 logged in (JabberConnection sets 2 and clears
        // connectAttempts). A lost connection is made again after 5 s per attempt, at most 30 s.
        long now = System.currentTimeMillis();
        if (credentials.pass.equals("")) {
            return;
        }
        if (Painter.connection == null || Painter.connection.closed) {
            if (Painter.connectAttempts == 0 || now - ActivityMonitor.lastActivity > 5000L * Math.min(Painter.connectAttempts, 6)) {
                Painter.connectAttempts++;
                Painter.loginState = 1;
                ActivityMonitor.lastActivity = now;
                Painter.connection = new JabberConnection();
            }
        } else if (Painter.loginState == 2 && now - ActivityMonitor.lastActivity > 60000L) {
            // keep-alive: a space on the stream; a dead socket fails the write and sets closed
            ActivityMonitor.lastActivity = now;
            Painter.connection.send(" ");
        }
    }

    /** Reads a pushed SMS and shows its notice. */
    private void checkSms() {
        SmsReceiver sms = new SmsReceiver();
        if (!sms.hasPendingConnections()) {
            return;
        }
        sms.receiveMessage();
        try {
            // The notice's code is the frame's kind.
            ProtocolFrame frame = new ProtocolFrame(sms.getPayload());
            if (frame.type == 10) {
                showNotification("New mail from " + frame.getSender() + "\n Subject " + frame.getSubject(), frame.type);
            } else if (frame.type == 13) {
                showNotification("New post in " + frame.getChannelName() + ": " + frame.getPostTitle(), frame.type);
            } else if (frame.type == 12) {
                showNotification("New comment from " + frame.getFirst(), frame.type);
            } else if (frame.type == 11 || frame.type == 14 || frame.type == 15 || frame.type == 16) {
                showNotification("New notice from " + frame.getPublicName(), frame.type);
            } else if (frame.type == 18) {
                showNotification("Unread mails: " + frame.getUnreadMailCount() + "\n Files: " + frame.getFileCount() + "\n Buddy requests: "
                        + frame.getBuddyRequestCount() + "\n Blog comments: " + frame.getBlogCommentCount(), frame.type);
            }
        } catch (Exception e) {
        }
    }

    private static MessageEncoder encoder(String operation) {
        return new MessageEncoder(Painter.settings.sessionId, Painter.settings.sessionKey, operation);
    }

    /**
     * Runs the work asked for by the keys (and a child tree of home) with the station's service
     * URL; a failing call opens the error dialog with its result code.
     */
    private void doWork() {
        if (work == 0 && !childXmlPending) {
            return;
        }
        busy = true;
        String url = Painter.settings.serviceUrl;
        ServerApi.resultCode = 0;
        try {
            if (childXmlPending || work == FETCH_HOME) {
                TreeNode node = ServerApi.fetchHomeNode(url, encoder("55"), home == null ? "home" : home.currentModule.call.target);
                if (ServerApi.resultCode == 0 || ServerApi.resultCode == 6) {
                    if (home == null) {
                        home = new TreeNavigator(node, device);
                    } else {
                        home.currentNode = node;
                        home.currentModule = new NodeState(node);
                        listIndex = listCursor = listFirst = 0;
                    }
                    childXmlPending = false;
                    home.loadChildren();
                }
            } else if (work == MARK_ITEM) {
                // The mark is the read flag as fetchItemList gives it: 0 read, 1 unread.
                ServerApi.markItem(url, encoder("14"), "0", openRecord.id, inboxMenuIndex);
                if (ServerApi.resultCode == 0 || ServerApi.resultCode == 6) {
                    openRecord.unread = inboxMenuIndex != 0;
                }
            } else if (work == DELETE_ITEM) {
                ServerApi.deleteInboxItem(url, encoder("13"), "0", openRecord.id);
                if (ServerApi.resultCode == 0 || ServerApi.resultCode == 6) {
                    openRecord = null;
                }
            } else if (work == SEND_MAIL) {
                ServerApi.sendTextWithFile(url, encoder("46"), 0, "", 0, "", mailSubject.text, mail.recipient, mailText.text, attachment, attachmentName);
                if (ServerApi.resultCode == 0 || ServerApi.resultCode == 6) {
                    attachment = null;
                    attachmentName = null;
                    newMail();
                    showNotification("Mail sent", 0);
                }
            } else if (work == UPLOAD_FILE) {
                ServerApi.uploadFile(url, encoder("67"), files.chosenPath, files.datos);
                fileChosen = false;
                if (ServerApi.resultCode == 0 || ServerApi.resultCode == 6) {
                    showNotification("File uploaded", 0);
                }
            } else if (work == REGISTER) {
                if (Painter.connection != null) {
                    Painter.connection.registerTransports();
                }
            } else if (work == INVITE) {
                ServerApi.sendInvitation(url, encoder("52"), serviceTarget, serviceCode, 1);
                if (ServerApi.resultCode == 0 || ServerApi.resultCode == 6) {
                    showNotification("Invitation sent", 0);
                }
            }
            if ((work == FETCH_INBOX || work == MARK_ITEM || work == DELETE_ITEM) && (ServerApi.resultCode == 0 || ServerApi.resultCode == 6)) {
                inboxRecords = ServerApi.fetchItemList(url, encoder("12"), 0, 20, "0");
                Vector rows = new Vector();
                for (int i = 0; i < inboxRecords.size(); i++) {
                    MessageRecord record = (MessageRecord) inboxRecords.elementAt(i);
                    rows.addElement(new Contact(record.subject, record.name, (short) i, !record.unread));
                }
                inbox = new InboxScreen("Inbox", rows);
            }
        } catch (Exception e) {
        }
        if (ServerApi.resultCode != 0 && ServerApi.resultCode != 6) {
            showError(true, true, ServerApi.resultCode, false);
            if (childXmlPending) {
                childXmlPending = false;
                home.goBack();
                home.loadChildren();
            }
        }
        work = 0;
        busy = false;
        loading = null;
    }

    /** Saves the skin and the settings and closes the Jabber connection. */
    public static void onExit() {
        exited = true;
        RmsStorage.saveSkin();
        Painter.persistSettings();
        if (Painter.connection != null) {
            Painter.connection.disconnect();
        }
    }

    /** Types 1 to 4 always exist (start-up adds placeholders). */
    public static Account getAccount(short type) {
        for (int i = 0; i < Painter.accounts.size(); i++) {
            Account account = (Account) Painter.accounts.elementAt(i);
            if (account.type == type) {
                return account;
            }
        }
        return null;
    }

    /** The account was signed in elsewhere: it logs out of its transport. */
    public static void disconnectAccount(short type) {
        Account account = getAccount(type);
        account.loggedIn = false;
        Painter.connection.send("<presence type=\"unavailable\" to=\"" + account.protocolPrefix + Painter.settings.domain + "\"/>");
    }

    /** One dialog naming the ServerApi result code; a later one replaces it. */
    public static void showError(boolean a, boolean b, int code, boolean c) {
        String text;
        switch (code) {
            case 3:
                text = "unexpected answer from the server";
                break;
            case 4:
                text = "the server refused the request";
                break;
            case 5:
                text = "no connection to the server";
                break;
            case 10:
                text = "the file system cannot be read";
                break;
            default:
                text = "the server gave an error";
        }
        dialogTitle = "Error";
        dialogText = "Error code " + code + ": " + text;
    }

    public static void showAlert(boolean a, boolean b, int code, boolean c) {
        showError(a, b, code, c);
    }

    public static void showAlert(String text) {
        showNotification(text, 0);
    }

    public static void showNotification(String text, int code) {
        dialogTitle = "Notice";
        dialogText = text;
    }

    /** Event 55, a new message: the chat is unread unless it is on screen; ListView blinks it. */
    public static void signalEvent(ChatWindow chat, int event) {
        if (event == 55 && !chat.visible) {
            chat.unread = true;
        }
    }

    /** A home leaf "3@x", "4@x" or "5@x": an invitation with that application code to x. */
    public static void launchService(String code, String argument) {
        serviceCode = code;
        serviceTarget = argument;
        startWork(INVITE);
    }

    /**
     * Group 6 is the whole book, so the checks made in the groups are read there; other groups
     * start with "..." (back to the book).
     */
    public static Vector loadRecipients(short group) {
        if (group == 6) {
            return book;
        }
        Vector entries = new Vector();
        entries.addElement(new Contact("...", ""));
        for (int i = 0; i < book.size(); i++) {
            if (((Contact) book.elementAt(i)).iconIndex == group) {
                entries.addElement(book.elementAt(i));
            }
        }
        return entries;
    }

    /** One folder (read set, iconIndex its group) for each group that has entries. */
    public static Vector loadBookEntries() {
        Vector folders = new Vector();
        for (short group = 0; group < 5; group++) {
            if (loadRecipients(group).size() > 1) {
                folders.addElement(new Contact(group == 0 ? "Contacts" : getAccount(group).personalName, "", group, true));
            }
        }
        return folders;
    }

    /** The book: the roster's people, by the transport of their address, and the linked accounts. */
    private static void buildBook() {
        book = new Vector();
        for (int i = 0; i < contactsScreen.contacts.size(); i++) {
            ChatWindow chat = contactsScreen.contactAt(i);
            short group = 0;
            for (short type = 1; type <= 4; type++) {
                if (chat.jid.endsWith("@" + getAccount(type).domainPrefixes[type - 1] + Painter.settings.domain)) {
                    group = type;
                }
            }
            if (chat.roomIndex == -1 && chat.jid.indexOf('@') != -1) {
                book.addElement(new Contact(chat.label, chat.jid, group));
            }
        }
        for (int i = 0; i < Painter.accounts.size(); i++) {
            Account account = (Account) Painter.accounts.elementAt(i);
            if (account.configured && account.type > 0 && account.type < 5) {
                book.addElement(new Contact("", account.username, account.type));
            }
        }
    }
}
