/*
 * Labels for the read toggle: index 0 marks an item read and index 1 unmarks it.
 */
package unnamed;

public final class MenuStrings {

    public static final String[] readMenuItems = new String[]{"Mark as read",
        "Unmark as Read"};
    
}
