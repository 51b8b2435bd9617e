package unnamed;

/**
 * Short name under which the list screens read LayoutMetrics.
 */
public final class Layout extends LayoutMetrics {
}
