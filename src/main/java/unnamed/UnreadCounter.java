package unnamed;

public final class UnreadCounter {

    public int unreadCount;
    public int totalCount;
    public Object[] entries;

    public UnreadCounter() {
        // -1 marks both counts as unset.
        unreadCount = -1;
        totalCount = -1;
        entries = null;
    }

    // sum of known unread counts over all accounts, -1 when zero
    public static int totalUnread() {

        int total = 0;

        for (int j = 0; j < Painter.accounts.size(); j++) {
            Account account = (Account) Painter.accounts.elementAt(j);
            // Unknown counts (-1) are skipped, so having no known count and a zero total both give
            // -1.
            if (account.unreadCount != -1) {
                total += account.unreadCount;
            }
        }
        return (total == 0 ? -1 : total);
    }
}
