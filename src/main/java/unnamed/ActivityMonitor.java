package unnamed;

/**
 * Time of the last stanza seen on the Jabber stream, for the keep-alive.
 */
public final class ActivityMonitor {
    public static long lastActivity = System.currentTimeMillis();
}
