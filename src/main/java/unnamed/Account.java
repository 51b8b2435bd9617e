/*
 * Holds one messaging account: login fields, profile fields set by setProfile, and runtime state
 * such as the unread count, connection flags and the message list. The no-argument constructor
 * sets every default, and the other constructors call it first before overwriting fields. The
 * string constructor reads ||-separated fields in the same order toString writes them, then takes
 * protocolPrefix from domainPrefixes by type.
 */
package unnamed;

import java.util.Vector;

public final class Account {

    public short type;
    public String username;
    public String password;
    public String personalName;
    public boolean configured;
    public String displayName;
    public String statusText;
    public String avatarUrl;
    public short port;
    public String serverHost;
    public String serverAddress;
    public short serverPort;
    public String lastStatus;
    public int unreadCount;
    public boolean hasUnread;
    public boolean hasError;
    public Vector messages;
    public int pollIntervalIndex;
    public int maxVisible;
    public int scrollOffset;
    public int selection;
    public boolean connected;
    public int retries;
    public int errorCount;
    public boolean enabledFlag;
    public boolean loggedIn;
    public boolean busy;
    public boolean sslEnabled;
    public boolean autoLogin;
    public final String[] domainPrefixes;
    public String protocolPrefix;
    public boolean pendingRegistration;

    public Account() {
        type = -1;
        username = "";
        password = "";
        personalName = "";
        configured = false;
        displayName = "";
        statusText = "";
        avatarUrl = "";
        port = 0;
        serverHost = "";
        serverAddress = "";
        serverPort = 0;
        lastStatus = "";
        // -1 means the unread count is unknown; UnreadCounter.totalUnread skips it when summing.
        unreadCount = -1;
        hasUnread = false;
        hasError = false;
        messages = new Vector();
        pollIntervalIndex = 0;
        maxVisible = 5;
        scrollOffset = 0;
        selection = 0;
        connected = false;
        retries = 0;
        errorCount = 0;
        enabledFlag = false;
        loggedIn = false;
        busy = false;
        sslEnabled = false;
        autoLogin = false;
        // Indexed by type - 1, so types 1 to 4 map to these four prefixes.
        domainPrefixes = new String[]{"msn.", "yahoo.", "aim.", "gtalk."};
        pendingRegistration = false;
    }

    public Account(String serializedAccount) {
        this();
        StringSplitter tokenizer = new StringSplitter(serializedAccount, "||");

        // Each field is read only while tokens remain, so a short record leaves the later fields
        // at the defaults set by this(). Numeric fields go through Integer.parseInt, which throws
        // NumberFormatException on a bad number.
        if (tokenizer.hasMoreTokens()) {
            type = (short) Integer.parseInt(tokenizer.nextToken());
        }
        if (tokenizer.hasMoreTokens()) {
            username = tokenizer.nextToken();
        }
        if (tokenizer.hasMoreTokens()) {
            password = tokenizer.nextToken();
        }
        if (tokenizer.hasMoreTokens()) {
            personalName = tokenizer.nextToken();
        }
        if (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();
            // Only the number 1 sets the flag; any other number clears it.
            if (Integer.parseInt(token) == 1) {
                configured = true;
            } else {
                configured = false;
            }
        }
        if (tokenizer.hasMoreTokens()) {
            displayName = tokenizer.nextToken();
        }
        if (tokenizer.hasMoreTokens()) {
            statusText = tokenizer.nextToken();
        }
        if (tokenizer.hasMoreTokens()) {
            avatarUrl = tokenizer.nextToken();
        }
        if (tokenizer.hasMoreTokens()) {
            port = (short) Integer.parseInt(tokenizer.nextToken());
        }
        if (tokenizer.hasMoreTokens()) {
            serverHost = tokenizer.nextToken();
        }
        if (tokenizer.hasMoreTokens()) {
            serverAddress = tokenizer.nextToken();
        }
        if (tokenizer.hasMoreTokens()) {
            serverPort = (short) Integer.parseInt(tokenizer.nextToken());
        }
        if (tokenizer.hasMoreTokens()) {
            if (Integer.parseInt(tokenizer.nextToken()) == 1) {
                enabledFlag = true;
            } else {
                enabledFlag = false;
            }

        }

        // For example, type 2 gives protocolPrefix "yahoo.", while type 0 or a type of 5 and above
        // leaves it null, since this() never sets it.
        if (type != 0 && type < 5) {
            protocolPrefix = domainPrefixes[type - 1];
        }
    }

    public Account(short type, String personalName) {
        this();

        this.type = type;
        this.personalName = personalName;
        // This form holds only a name, so the account is marked as not configured.
        configured = false;
    }

    public Account(short type, String username, String password, String personalName) {
        this();
        this.type = type;
        this.username = username;
        this.password = password;
        this.personalName = personalName;
        // The account is marked configured because credentials are supplied.
        configured = true;
    }

    public final void setProfile(String displayName, String statusText, String avatarUrl, short port, String serverHost, String serverAddress, short serverPort) {
        this.displayName = displayName;
        this.statusText = statusText;
        this.avatarUrl = avatarUrl;
        this.port = port;
        this.serverHost = serverHost;
        this.serverAddress = serverAddress;
        this.serverPort = serverPort;
    }

    /**
     * Writes the thirteen fields in the order the string constructor reads them, with booleans as
     * 1 or 0, and ends each record with |||-|. destroyApp appends these records one after another
     * before saving them.
     */
    public final String toString() {
        return type + "||" + username + "||" + password + "||" + personalName + "||"
                + (configured ? "1" : "0") + "||" + displayName + "||" + statusText + "||"
                + avatarUrl + "||" + port + "||" + serverHost + "||" + serverAddress
                + "||" + serverPort + "||" + (enabledFlag ? "1" : "0") + "|||-|";
    }

    public final String getProtocolName() {
        // Returns the prefix up to its dot; for example, type 3 gives "aim". type must be 1 to 4
        // for the array index.
        return domainPrefixes[type - 1].substring(0, domainPrefixes[type - 1].indexOf("."));
    }

    /**
     * Wipes credentials, profile and unread state but keeps type, and keeps personalName unless
     * type is 5. protocolPrefix becomes empty rather than null.
     */
    public final void clear() {
        username = "";
        password = "";
        if (type == 5) {
            personalName = "";
        }
        configured = false;
        displayName = "";
        statusText = "";
        avatarUrl = "";
        port = 0;
        serverHost = "";
        serverAddress = "";
        serverPort = 0;
        enabledFlag = false;
        protocolPrefix = "";
        lastStatus = "";
        unreadCount = -1;
        hasUnread = false;
        hasError = false;
    }
}
