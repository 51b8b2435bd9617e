/*
 * Sets up a ListScreen with six visible rows, its own scroll track bounds and a DigitInput. The
 * thumb starts at the list top only when there are more than six items.
 */
package unnamed;

import java.util.Vector;

public final class ItemList extends ListScreen {
    public DigitInput input;

    public ItemList(String title, Vector items) {
        super(title, items); // llamada a la clase padre

        visibleRows  =  6; // numero de lineas visibles
        listTop      =  Layout.rightTop + Layout.thumbSize;
        scrollTrackEnd  =  Layout.rightTop + 1 + Layout.tabOffset - Layout.thumbSize * 2;
        input = new DigitInput("", 25);
        label  =  title;
        selectedIndex  =  0;
        cursorRow  =  0;
        firstVisible  =  0;
        if (this.items.size() > visibleRows) {
            scrollable  =  true;
            thumbY  =  listTop;
        }
    }
}
