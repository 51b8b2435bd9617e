/*
 * A list entry with a name, an address, an icon index, a read flag and a selected flag that
 * AccountSelectScreen toggles.
 */
package unnamed;

public final class Contact {

    public short iconIndex;
    public String label;
    public String address;
    public boolean selected;
    public boolean read;

    public Contact(String name, String email) {
        this.iconIndex = 0;
        this.read = false;
        this.label = name;
        this.address = email;
    }

    public Contact(String name, String email, short icon) {
        this.label = name;
        this.address = email;
        iconIndex = icon;
        read = false;
    }

    public Contact(String name, String email, short icon, boolean isRead) {
        this.label = name;
        this.address = email;
        iconIndex = icon;
        read = isRead;
    }

    /**
     * Shows the name, or the address when the name is empty; getSubtitle does the reverse,
     * preferring the address.
     */
    public final String getLabel() {
        return label.compareTo("") == 0 ? address : label;
    }

    public final String getSubtitle() {
        return address.compareTo("") == 0 ? label : address;
    }
}
