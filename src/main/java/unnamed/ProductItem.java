package unnamed;

/**
 * One product of the station's product list.
 */
public final class ProductItem {
    public String title;
    public String subtitle;
    public String description;

    public ProductItem(String title, String subtitle, String description) {
        this.title = title;
        this.subtitle = subtitle;
        this.description = description;
    }
}
