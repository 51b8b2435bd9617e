package unnamed;

import java.util.Vector;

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
    public static boolean hasFocus;
    public static boolean inputActive;
    public static boolean listActive;
    public static boolean listFocused;
    public static boolean busy;
    public static boolean blinkPhase;

    public AppState(MIDletPOPS midlet) {
        device = midlet;
    }

    protected void paint(Graphics g) {
    }

    public void run() {
        startUp();
        while (true) {
            if (credentials.pass.equals("")) {
                activate();
            }
            JabberStream.connectStation();
            JabberStream.sendPendingRequests();
            connectJabber();
            checkSms();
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
    }

    /** J5: asks the station to verify the phone when no ZEDID is stored. */
    private void activate() {
    }

    /** J13: opens Painter.connection once activated, and again after it is lost. */
    private void connectJabber() {
    }

    /** J20: reads a pushed SMS and shows its notice. */
    private void checkSms() {
    }

    public static void onExit() {
    }

    public static Account getAccount(short type) {
        return null;
    }

    public static void disconnectAccount(short type) {
    }

    public static void showError(boolean a, boolean b, int code, boolean c) {
    }

    public static void showAlert(boolean a, boolean b, int code, boolean c) {
        showError(a, b, code, c);
    }

    public static void showAlert(String text) {
    }

    public static void showNotification(String text, int code) {
    }

    public static void signalEvent(ChatWindow chat, int event) {
    }

    public static void launchService(String code, String argument) {
    }

    public static Vector loadRecipients(short group) {
        return new Vector();
    }

    public static Vector loadBookEntries() {
        return new Vector();
    }

    public static void drawBackground(Graphics g, int y) {
    }
}
