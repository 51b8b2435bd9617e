package unnamed;

/**
 * The user's identity: the station credentials (ZEDID, its password and alias) and the Jabber
 * session built from them. One object serves as Session.account, AppState.credentials and
 * Painter.session.
 */
public final class Session {
    public static Session account = new Session();

    public String pass = "";
    public String fullPass = "";
    public String icc = "";
    public String zedid = "";
    public String alias = "";

    public String nick = "";
    public String bareJid = "";
    public String domainSuffix = "";
    public String resource = "";
}
