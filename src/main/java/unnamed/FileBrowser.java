/*
 * Lets the user walk the device file system and pick a media file. The constructor and rootChanged
 * build the root list through refresh. From handleKey, activateEntry then does one of three
 * things: it opens a folder into conn and fills the parallel names and types vectors with
 * listDirectory, it climbs back a level, or it records the chosen name. setSelection and the arrow
 * keys keep selected, cursorRow and firstIndex in step for a nine-row window, and updateScrollbar
 * derives the thumb position from them for paint. loadFile reads a whole file into datos and does
 * not touch the browsing state.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemListener;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Graphics;

public final class FileBrowser implements FileSystemListener {
    /**
     * The separator is used both to build root entries and to tell folders, whose listed names end
     * with it, from files.
     */
    private static final String separator  =
        System.getProperty("file.separator") != null ? System.getProperty("file.separator") : "/";
    // vector of roots strings
    private Vector roots  =  new Vector();
    /**
     * names and types are parallel: entry i is shown as names.elementAt(i) with the icon for
     * types.elementAt(i). Type 0 is a root, 1 a folder or "..", and 2, 3 and 4 are the file
     * pattern groups.
     */
    public Vector names  =  new Vector();
    public Vector types  =  new Vector();
    /**
     * Connection to the folder being listed; it is null while the root list is shown, which makes
     * activateEntry open a root from scratch.
     */
    public FileConnection conn  =  null;
    /**
     * Order matters: listDirectory gives the first four patterns type 2, the next four type 3 and
     * the rest type 4. It drops the leading "*" to get the suffix each name must end with.
     */
    public static String[] PATRONES_FICHERO  =
        new String[] {"*.png","*.jpg","*.gif","*.bmp","*.mp3","*.amr","*.awb","*.mmf","*.3gp","*.mp4"};

    public int count; // total entries loaded
    /**
     * selected equals firstIndex plus cursorRow, and cursorRow stays within 0 to 8 because nine
     * rows are painted.
     */
    public int selected; // absolute index of selected entry
    public int cursorRow; // row where cursor is drawn
    public int firstIndex; // index of first visible item on page
    public boolean scrollable  =  false; // true if entry list is scrollable
    /**
     * Range of scrollThumbY used by updateScrollbar: the top is one thumb height below the track
     * start, the bottom two thumb heights above its end.
     */
    public final int scrollTop  =  Layout.sideTop + Layout.thumbSize;
    public final int scrollBottom  =  Layout.sideTop + Layout.sideInner + 1 - Layout.thumbSize * 2;
    public int scrollThumbY; // y position of scroll bar thumb

    // contenido del fichero leido
    public byte[] datos;

    /**
     * Holds only the entry's name as listed, not its folder path or URL.
     */
    public String chosenPath  =  null; // file chosen by user
    public boolean chosen  =  false;

    /**
     * Builds the root list at once, so a failure to list roots shows an alert during construction;
     * the shared Painter list position is then reset.
     */
    public FileBrowser() throws Exception {
        refresh();
        Painter.listOffset  =  0;
        Painter.listSelection  =  0;
    }

    /**
     * Keys 5 and 6 activate the selected entry and return 0 only when a file was chosen; key 7
     * returns 0 at once; keys 1 and 2 move by one entry, scrolling the window when the cursor is
     * already on the first or ninth row. Every other case returns 1. Example: firstIndex 0,
     * cursorRow 8 and selected 8 with key 2 give selected 9, firstIndex 1, cursorRow 8.
     */
    public final int handleKey(int keyCode) {
        if (keyCode == 5 || keyCode == 6) {
            if (activateEntry()) {
                return 0;
            }
        } else if (keyCode == 7) {
            return 0;
        } else if (keyCode == 1) {
            if (selected > 0) {
                selected--;
                if (cursorRow <= 0) {
                    firstIndex--;
                } else {
                    cursorRow--;
                }
                updateScrollbar();
            }
        } else if (keyCode == 2) {
            if (selected < count-1) {
                selected++;
                if (cursorRow >= 8) {
                    firstIndex++;
                } else {
                    cursorRow++;
                }
                updateScrollbar();
            }
        }
        return 1;
    }

    /**
     * Called by the file system registry when a root is added or removed; browsing restarts at the
     * root list and the open folder is dropped.
     */
    public final void rootChanged(int state, String rootName) {
        refresh();
    }

    private void showRoots() {
        names.removeAllElements();
        types.removeAllElements();
        Enumeration e  =  roots.elements();
        while (e.hasMoreElements()) {
            String ruta = (String) e.nextElement();
            names.addElement(ruta.substring(1));
            types.addElement(new Integer(0));
        }
        try {
            // Closing errors are ignored; conn is cleared either way so the next folder opens from
            // a root.
            if (conn != null) conn.close();
        } catch (IOException iOException) {}
        conn  =  null;
        setSelection(0);
    }

    private void loadRootList() {
        if (!roots.isEmpty()) roots.removeAllElements();


        try {
            Enumeration drive  =  FileSystemRegistry.listRoots();
            while (drive.hasMoreElements()) {
                String current  =  (String)drive.nextElement();
                // Only roots containing ":" are kept. An exception while listing shows an alert
                // and leaves the roots added before it.
                if (current.indexOf(":") != (-1)) {
                   roots.addElement(separator + current);
                }
            }
        } catch (Exception e){
            AppState.showAlert(true, false, 10, false);
        }
    }

    /**
     * A name ending in the separator is a folder opened relative to conn's URL, ".." climbs one
     * level, and anything else is taken as the chosen file. Returns true only in that last case.
     */
    private boolean activateEntry() {
        boolean result  =  false;
        String subdir;
        if (names.size() > 0) {
            subdir = (String)names.elementAt(selected);
            if (subdir.endsWith(separator)) {
                try {
                    if (conn == null) {
                        conn = (FileConnection)Connector.open("file:///" + subdir, Connector.READ);
                    } else {
                        // MicroEmulator's setFileConnection does nothing, so the folder is opened
                        // anew.
                        conn = (FileConnection)Connector.open(conn.getURL() + subdir, Connector.READ);
                    }
                    listDirectory();
                } catch (Exception exception) {
                    AppState.showAlert(true, false, 10, false);
                }
            } else if (subdir.equals("..")) {
                // At a root, path plus name equals the separator-prefixed entry stored in roots,
                // so ".." goes back to the root list instead of opening a parent.
                if (roots.contains(conn.getPath() + conn.getName())) {
                    showRoots();
                } else {
                    try {
                        conn = (FileConnection)Connector.open("file://" + conn.getPath(), Connector.READ);
                        listDirectory();
                    } catch (IOException iOException) {
                        AppState.showAlert(true, false, 10, false);
                    }

                }
            } else {
                chosenPath  =  (String)names.elementAt(selected);
                chosen  =  true;
                result  =  true;
            }
        }
        return result;
    }

    /**
     * The list starts with "..", then folders, then files grouped in PATRONES_FICHERO order. An
     * exception stops the listing with the entries collected so far, and the selection is reset to
     * the first row either way.
     */
    private void listDirectory() {
        try {
            names.removeAllElements();
            types.removeAllElements();
            names.addElement("..");
            types.addElement(new Integer(1));
            // Folders come from a full listing in which only names ending in the separator are
            // kept, so files are skipped in this pass.
            Enumeration directories  =  conn.list("*",false);
            while (directories.hasMoreElements()) {
                String ruta = (String)directories.nextElement();
                if (ruta.endsWith(separator)) {
                    names.addElement(ruta);
                    types.addElement(new Integer(1));
                }
            }
            int i  =  0;
            while (i < PATRONES_FICHERO.length) {
                Enumeration files  =  conn.list(PATRONES_FICHERO[i],false);
                while (files.hasMoreElements()) {
                    String ruta = (String)files.nextElement();
                    // MicroEmulator's list ignores its filter, so the pattern's extension is
                    // checked here.
                    if (!ruta.endsWith(PATRONES_FICHERO[i].substring(1))) continue;
                    names.addElement(ruta);
                    // Example: i = 5 is "*.amr", so the entry gets type 3.
                    if (i<4) types.addElement(new Integer(2));
                    else if (i<8) types.addElement(new Integer(3));
                    else types.addElement(new Integer(4));
                }
                i++;
            }
        } catch (Exception ex) {}

        setSelection(0);
    }

    private void refresh() {
        loadRootList();
        showRoots();
    }

    /**
     * Nothing is drawn unless Painter.drawWindow returns true. The highlight bar sits at cursorRow
     * and is 15 pixels narrower while the scroll bar is shown.
     */
    public final void paint(Graphics g) {
        if (Painter.drawWindow(g, Layout.panelBase, Layout.headerBase)) {
            Painter.boldFont.drawText(g, "Add File", Layout.sideBase, Layout.headerBase + Layout.bottomPadding);
            g.setClip(0, 0, 240, 320);
            Painter.fillBox(g, Layout.sideBase, Layout.sideTop, Layout.sideSpan, Layout.sideInner,
                Theme.paletteMono[Theme.currentTheme], 462612);
            Painter.fillBox(g, Layout.sideBase + 5, Layout.sideTop + Layout.bottomPadding + Layout.valueSize * cursorRow + 0,
                scrollable ? 240 - (Layout.sideBase + 5) * 2 - 15 : 240 - (Layout.sideBase + 5) * 2,
                    Layout.slotHeight, 0, 3028803);
            Integer type;
            int slot = 0;
            // Draws up to nine rows from firstIndex, with slot counting rows from the top; the
            // clip is set back to the full 240 by 320 screen before each icon.
            for (int i = firstIndex; i < firstIndex + 9 && i < names.size(); i++) {
                type = (Integer)types.elementAt(i);
                String text  =  (String)names.elementAt(i);
                Painter.plainFont.drawTextClipped(g, text,
                    Layout.sideBase + Layout.gapTiny + 0 + 28,
                    Layout.sideTop + Layout.bottomPadding + Layout.valueSize * slot,
                    Layout.panelSpan - 2*Layout.gapTiny);
                g.setClip(0, 0, 240, 320);
                drawTypeIcon(g, Layout.sideBase + Layout.gapTiny + 0 + 3,
                    Layout.sideTop + Layout.bottomPadding - Layout.focusOffset + Layout.valueSize * slot,
                    type.intValue());
                slot++;
            }
            // The footer repeats the selected name, or shows only its label when the list is
            // empty.
            String ruta = names.size() > 0 ? (String)names.elementAt(selected) : "";
            Painter.boldFont.drawTextClipped(g,
                "Select file: " + ruta,
                Layout.sideBase, Layout.sideTop + Layout.sideInner + Layout.bottomPadding, Layout.panelSpan - 2*Layout.gapTiny);

            // The scroll bar is a track, the icons at offsets 5 and 6 at its top and bottom ends,
            // and a thumb box at scrollThumbY, each drawn through its own clip.
            if (scrollable) {
                g.setClip(0, 0, 240, 320);
                int x  =  Layout.sideBase + Layout.sideSpan - 15 + 2;
                Painter.fillBox(g, x, Layout.sideTop, 14, Layout.sideInner,
                    Theme.paletteMono[Theme.currentTheme], 857113);
                g.setClip(x, Layout.sideTop, 15, Painter.icons.getHeight());
                g.drawImage(Painter.icons, x - Painter.iconOffsets[5], Layout.sideTop + 1,
                    (Graphics.TOP)|(Graphics.LEFT));
                g.setClip(x, Layout.sideTop + Layout.sideInner - Layout.thumbSize, 15,
                    Painter.icons.getHeight());
                g.drawImage(Painter.icons, x - Painter.iconOffsets[6],
                    Layout.sideTop + Layout.sideInner - Layout.thumbSize,
                    (Graphics.TOP)|(Graphics.LEFT));
                g.setClip(x, scrollThumbY, 15, Layout.thumbSize);
                Painter.fillBox(g, x, scrollThumbY, 14, Layout.thumbSize-1,
                    Theme.paletteMono[Theme.currentTheme], 1319471);
            }
            Painter.drawSoftKeys(g, "Select", "menu");
        }
    }

    /**
     * Type 0 uses icon 0, 1 uses 3, 2 uses 4, 3 uses 2 and any other type uses 1. The clip is as
     * wide as the gap to the next icon offset, and the strip is shifted left by this icon's offset
     * so only that icon shows.
     */
    private static void drawTypeIcon(Graphics g, int x, int y, int type) {
        int idx  =  0;
        switch (type) {
            case 0:
                idx  =  0;
                break;
            case 1:
                idx  =  3;
                break;
            case 2:
                idx  =  4;
                break;
            case 3:
                idx  =  2;
                break;
            default:
                idx  =  1;
                break;
        }
        g.setClip(x, y, Painter.iconOffsets[idx+1] - Painter.iconOffsets[idx], Painter.icons.getHeight());
        g.drawImage(Painter.icons, x - Painter.iconOffsets[idx], y, (Graphics.TOP)|(Graphics.LEFT));
    } // dibujarIconoTipo

    /**
     * Reads the file at the given URL in 1024-byte reads, copying datos into a new array after
     * each read until fileSize bytes are in. Returns false when the loop finishes and true when
     * opening or reading throws. datos is reset to empty first, so after a failure it holds only
     * what was read. Close errors are ignored.
     */
    public final boolean loadFile(String filename) {
        boolean res = true;
        FileConnection con = null;
        InputStream fileI = null;
        datos = new byte[0];
        try {
            con = (FileConnection)Connector.open(filename, Connector.READ);
            fileI   = con.openInputStream();
            long sz = con.fileSize();
            int i,j;
            for(i=0; i<sz; i+=j) {
                byte[] chunk = new byte[1024];
                j = fileI.read(chunk,0,chunk.length);
                byte[] joined = new byte[i+j];
                System.arraycopy(datos,0,joined,0,i);
                System.arraycopy(chunk,0,joined,i,j);
                datos = joined;
            }
        } catch(Exception e){
            return res;
        } finally {
            try {
                if (fileI != null) fileI.close();
                con.close();
              }
            catch(Exception e)
              {
      }
        }
        return !res;
    }

    /**
     * Indices past the end are clamped to the last entry. Selections below 9 keep the window at
     * the top, a selection within nine of the end pins it to the last nine entries, and otherwise
     * the selection sits on row 4. Example: count 20 and index 15 give firstIndex 11 and cursorRow
     * 4, while index 10 gives firstIndex 6 and cursorRow 4.
     */
    private void setSelection(int index) {
        count  =  names.size();
        if (index == 0 || index <= count - 1) {
            selected  =  index;
        } else {
            selected  =  count - 1;
        }
        if (selected < 9) {
            cursorRow  =  selected;
            firstIndex  =  0;
        } else if (selected > count - 9) {
            firstIndex  =  count - 9;
            cursorRow  =  selected - firstIndex;
        } else {
            cursorRow  =  4;
            firstIndex  =  selected - 4;
        }
        updateScrollbar();
    }

    /**
     * With more than nine entries the thumb sits at scrollBottom when the last page shows and at
     * scrollTop on the first page. Otherwise it is scrollTop plus (firstIndex + 4), the window's
     * middle row, times the range over count. Example: count 20 and firstIndex 6 put it halfway,
     * since 10 of 20.
     */
    private void updateScrollbar() {
        if (count > 9) {
            scrollable  =  true;
            if (firstIndex + 9 == count) {
                scrollThumbY  =  scrollBottom;
                return;
            }
            if (firstIndex == 0) {
                scrollThumbY  =  scrollTop;
            } else {
                scrollThumbY  =  (firstIndex + 4) * (scrollBottom - scrollTop) / count;
                scrollThumbY += scrollTop;
            }
        } else {
            scrollable  =  false;
        }
    }
}
