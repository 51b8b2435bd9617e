package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shared drawing state and helpers: fonts, the icon strip, boxes, title bars, soft keys, and the
 * program-wide state the screens read (accounts, settings, session, Jabber connection).
 */
public final class Painter {
    public static Vector accounts = new Vector();
    public static UserStatus settings = new UserStatus();
    public static Session session = Session.account;
    public static JabberStream connection;

    public static BitmapFont font;
    public static BitmapFont labelFont;
    public static BitmapFont boldFont;
    public static BitmapFont plainFont;
    public static BitmapFont inFont;
    public static BitmapFont outFont;

    /** The icon strip, read under each of these names. */
    public static Image icons;
    public static Image iconImage;
    public static Image arrowImage;
    public static Image scrollArrows;
    public static Image scrollIcon;
    public static Image scrollImage;
    /** Left edge of each cell of the icon strip, plus its end. */
    public static int[] iconOffsets;
    public static int[] arrowOffsets;
    public static int[] frameOffsets;

    public static int loginState;
    public static int connectAttempts;
    public static int menuScroll;
    public static int menuFocus;
    public static int listOffset;
    public static int listSelection;

    public static void drawBox(Graphics g, int x, int y, int w, int h, int border, int fill) {
        g.setColor(fill);
        g.fillRect(x, y, w, h);
        g.setColor(border);
        g.drawRect(x, y, w, h);
    }

    public static void drawPanel(Graphics g, int x, int y, int w, int h, int border, int fill) {
        drawBox(g, x, y, w, h, border, fill);
    }

    public static void fillBox(Graphics g, int x, int y, int w, int h, int border, int fill) {
        drawBox(g, x, y, w, h, border, fill);
    }

    public static void drawTitleBar(Graphics g, int index, String title, String left, String right, boolean flag, int value) {
    }

    public static void drawHeader(Graphics g, int index, String title, String left, String right, boolean flag, int value) {
        drawTitleBar(g, index, title, left, right, flag, value);
    }

    public static boolean isPanelVisible(Graphics g, int x, int y) {
        return true;
    }

    public static boolean beginPanel(Graphics g, int x, int y) {
        return isPanelVisible(g, x, y);
    }

    public static boolean drawWindow(Graphics g, int x, int y) {
        return isPanelVisible(g, x, y);
    }

    public static void drawSoftKeys(Graphics g, String left, String right) {
    }

    public static void drawFooter(Graphics g) {
    }

    public static void drawBackground(Graphics g) {
    }

    public static void clearFrame(Graphics g) {
    }

    public static void drawStatusIcon(Graphics g, PackedRecord resource, int presence, int x, int y, int subscription, boolean flag) {
    }

    public static void drawArrows(Graphics g, boolean left, boolean right, boolean flag, int x, int y) {
    }

    public static void drawIcon(Graphics g, Image image, int index, int x, int y, short kind, boolean flag) {
    }

    public static void drawInputField(Graphics g, int x, int y, int w, BitmapFont f, MultiTapInput input, boolean focused, boolean flag) {
    }

    public static String encodeText(String text) {
        return text;
    }

    public static void persistSettings() {
    }
}
