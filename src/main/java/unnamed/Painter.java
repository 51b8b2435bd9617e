package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Shared drawing state and helpers: fonts, the icon strip, boxes, title bars, soft keys, and the
 * program-wide state the screens read (accounts, settings, session, Jabber connection).
 * The screen is 240x320: title bar 0-24, screen tabs 28-58, content, soft keys 292-320.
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
    /**
     * Left edge of each cell of the icon strip, plus its end: 0-4 file types (3 is also the
     * badge), 5 up arrow, 6 down arrow, 7-11 presence codes 0-4, 12-16 account types 0-4.
     */
    public static int[] iconOffsets;
    public static int[] arrowOffsets;
    public static int[] frameOffsets;

    public static int loginState;
    public static int connectAttempts;
    public static int menuScroll;
    public static int menuFocus;
    public static int listOffset;
    public static int listSelection;

    /**
     * Glyph widths of the strips, one char ('0' + width) per entry of the char table: printable
     * ASCII, Latin-1 161-255, then the emoticon glyphs 300-313.
     */
    private static final String REGULAR = "455:8;:3556:4444888888888844:::6=888987993376:998988798;779545:66887884883373;8888575869665848:58888466<67:4<66:5568846567<<<6888888<8888833339999999:99999788888888<7888833338888888:88888686@@@@@@@@@@@@@@";
    private static final String BOLD = "456:8<:4556:5554888888888855:::7<999:88::4498<:;9:998:9>98:545:66997995994484<999968697<788949:58888466<78:5<66:5569856578<<<7999999=988884444::;;;;;:;::::899999999>7999944449999999:99999898@@@@@@@@@@@@@@";
    private static final String[] TABS = {"Chat", "Links", "Home", "Mail", "Inbox", "Files"};
    private static final int BACKGROUND = 0x121B23;

    /** Loads the font strips and the icon strip; AppState calls it once at start. */
    public static void load() {
        char[] table = new char[REGULAR.length()];
        int n = 0;
        for (int c = 32; c < 314; c++) {
            if (c < 127 || c > 160 && c < 256 || c >= 300) {
                table[n++] = (char) c;
            }
        }
        try {
            font = new BitmapFont("/font.png", table, offsets(REGULAR), 0, 17);
            plainFont = new BitmapFont("/plain.png", table, offsets(REGULAR), 0, 17);
            boldFont = labelFont = new BitmapFont("/bold.png", table, offsets(BOLD), 0, 17);
            inFont = new BitmapFont("/in.png", table, offsets(BOLD), 0, 17);
            outFont = new BitmapFont("/out.png", table, offsets(BOLD), 0, 17);
            icons = iconImage = arrowImage = scrollArrows = scrollIcon = scrollImage = Image.createImage("/icons.png");
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        iconOffsets = arrowOffsets = frameOffsets = new int[] {0, 16, 32, 48, 64, 80, 95, 110, 119, 128, 137, 146, 155, 171, 187, 203, 219, 235};
    }

    private static int[] offsets(String widths) {
        int[] offsets = new int[widths.length() + 1];
        for (int i = 0; i < widths.length(); i++) {
            offsets[i + 1] = offsets[i] + widths.charAt(i) - '0';
        }
        return offsets;
    }

    /** A filled box with a one-pixel border; like drawRect, the border spans w + 1 by h + 1. */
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

    /**
     * Clears the screen and draws the title, the tabs of the program's screens (contacts, linked
     * accounts, home, send mail, inbox, add file) with tab index marked, and the soft keys. The
     * mark takes the warm colour when active is set. Every caller passes 0 for the last argument.
     */
    public static void drawTitleBar(Graphics g, int index, String title, String left, String right, boolean active, int value) {
        drawBackground(g);
        g.setColor(Theme.paletteMono[Theme.currentTheme]);
        g.fillRect(0, 0, 240, 24);
        boldFont.drawCenteredOnScreen(g, title, 5);
        for (int i = 0; i < TABS.length; i++) {
            drawBox(g, i * 40 + 1, 28, 37, 30, i != index ? Theme.paletteMono[Theme.currentTheme] : active ? Theme.paletteWarm[Theme.currentTheme] : Theme.panelColors[Theme.currentTheme], i == index ? 0x2E3743 : 0x070F14);
            (i == index ? boldFont : plainFont).drawCenteredAt(g, TABS[i], i * 40 + 20, 37);
        }
        drawSoftKeys(g, left, right);
    }

    public static void drawHeader(Graphics g, int index, String title, String left, String right, boolean flag, int value) {
        drawTitleBar(g, index, title, left, right, flag, value);
    }

    /**
     * Draws the pop-up panel whose top left corner is x, y (it is centred across the screen and
     * reaches down to the soft keys). True tells the caller the panel is shown, so it draws the
     * panel's content; the panel opens at once, so it is always true.
     */
    public static boolean isPanelVisible(Graphics g, int x, int y) {
        g.setClip(0, 0, 240, 320);
        drawBox(g, x, y, 240 - 2 * x, 288 - y, Theme.paletteMono[Theme.currentTheme], 0x18232D);
        return true;
    }

    public static boolean beginPanel(Graphics g, int x, int y) {
        return isPanelVisible(g, x, y);
    }

    public static boolean drawWindow(Graphics g, int x, int y) {
        return isPanelVisible(g, x, y);
    }

    /** The soft key bar with the left and right labels; later calls replace the labels. */
    public static void drawSoftKeys(Graphics g, String left, String right) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0x212E37);
        g.fillRect(0, 292, 240, 28);
        drawFooter(g);
        boldFont.drawText(g, left, 6, 299);
        boldFont.drawText(g, right, 234 - boldFont.stringWidth(right), 299);
    }

    /** The rule between the content and the soft key bar. */
    public static void drawFooter(Graphics g) {
        g.setColor(Theme.paletteMono[Theme.currentTheme]);
        g.drawLine(0, 291, 239, 291);
    }

    public static void drawBackground(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(BACKGROUND);
        g.fillRect(0, 0, 240, 320);
    }

    /** Clears the content area between the tabs and the soft keys. */
    public static void clearFrame(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(BACKGROUND);
        g.fillRect(0, 60, 240, 231);
    }

    /** The icon of presence code 0-4 (offline, available, away, dnd, xa). */
    public static void drawStatusIcon(Graphics g, PackedRecord resource, int presence, int x, int y, int subscription, boolean flag) {
        drawIcon(g, icons, 0, x, y, (short) presence, flag);
    }

    /** Left and right pointing arrows, 8 by 11 px, with their left edge at x. */
    public static void drawArrows(Graphics g, boolean left, boolean right, boolean flag, int x, int y) {
        g.setColor(Theme.paletteWarm[Theme.currentTheme]);
        if (left) {
            g.fillTriangle(x + 8, y, x + 8, y + 10, x, y + 5);
        }
        if (right) {
            g.fillTriangle(x, y, x, y + 10, x + 8, y + 5);
        }
    }

    /**
     * Draws icon kind of a group of the icon strip (callers pass the strip or null for image):
     * group 0 the presence codes, group 1 the account types 0-4.
     */
    public static void drawIcon(Graphics g, Image image, int group, int x, int y, short kind, boolean flag) {
        int cell = 7 + group * 5 + kind;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.setClip(x, y, iconOffsets[cell + 1] - iconOffsets[cell], icons.getHeight());
        g.drawImage(icons, x - iconOffsets[cell], y, Graphics.TOP | Graphics.LEFT);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * One line of the input's text with its cursor, moved left as needed so the cursor stays
     * within w pixels, and cut where it would run past w.
     */
    public static void drawInputField(Graphics g, int x, int y, int w, BitmapFont f, MultiTapInput input, boolean focused, boolean flag) {
        String text = input.text;
        int from = 0;
        int to = text.length();
        while (f.stringWidth(text.substring(from, input.cursor)) > w) {
            from++;
        }
        while (f.stringWidth(text.substring(from, to)) > w) {
            to--;
        }
        f.drawWithCursor(g, text.substring(from, to), x, y, input.cursor - from, focused);
    }

    /**
     * The text as sent on the Jabber socket, which JabberStream.send turns into bytes with
     * getBytes(). XMPP needs UTF-8, and the emulator's JVM runs with UTF-8 as its default
     * charset, so the text goes as it is: pre-encoding it here would encode it twice.
     */
    public static String encodeText(String text) {
        return text;
    }

    /** Stores the presence settings (UserStatus.toBytes) as the one record of "SETTINGS". */
    public static void persistSettings() {
        try {
            RecordStore.deleteRecordStore("SETTINGS");
        } catch (Exception e) {
        }
        try {
            RecordStore rs = RecordStore.openRecordStore("SETTINGS", true);
            byte[] b = settings.toBytes();
            rs.addRecord(b, 0, b.length);
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /** Reads back what persistSettings stored; nothing changes when it was never stored. */
    public static void loadSettings() {
        try {
            RecordStore rs = RecordStore.openRecordStore("SETTINGS", false);
            settings.fromBytes(rs.getRecord(1));
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }
}
