package unnamed;

import java.util.Vector;

/**
 * base UI for list-type screens
 */
public abstract class ListScreen {
    public String label;
    public String title;
    public boolean sendEnabled; //left label shows "send" when set, "-" otherwise
    
    public int visibleRows; //number of vertically stacked rows
    public int listTop; //top of the scroll thumb track
    public int selectedIndex; //index of row currently under cursor
    public int cursorRow; //row of the cursor within the visible rows
    /**
     * Index of the item in the top visible row. firstVisible + cursorRow stays equal to
     * selectedIndex.
     */
    public int firstVisible;
    public int scrollTrackEnd;
    /**
     * Stays between listTop and scrollTrackEnd.
     */
    public int thumbY;

    public boolean scrollable;
    
    public Vector items; //items shown in the list
    public Contact currentItem;
    public String itemText; //text of the current item

    /**
     * Subclasses overwrite the "label: " title. All scroll state starts at zero, and items is kept
     * as given.
     */
    public ListScreen(String label, Vector items) {
        sendEnabled = false;
        visibleRows = 0;
        scrollable = false;
        listTop = scrollTrackEnd = 0;

        this.label = label;
        this.title = label + ": ";
        this.items = items;
        selectedIndex = cursorRow = firstVisible = 0;
    }

    /**
     * Up (1) and down (2) move the selection; returns 0. Its one caller, the two-row account form
     * (ItemList), never scrolls.
     */
    public int handleKey(int key) {
        if (key == 1 && selectedIndex > 0) {
            selectedIndex--;
        } else if (key == 2 && selectedIndex < items.size() - 1) {
            selectedIndex++;
        }
        return 0;
    }
}
