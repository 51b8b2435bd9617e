package unnamed;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * The socket to the Jabber server (Painter.connection): logs in as credentials.zedid@domain with
 * SASL PLAIN, binds settings.stationCode (the resource code that PackedRecord reads), then hands
 * every stanza it reads to handleStanza until the socket is lost. JabberStream's constructor starts
 * the thread, so this class keeps no field initialisers (they would run after run() has begun).
 */
public final class JabberConnection extends JabberStream
{
    private StreamConnection socket;

    public void run()
    {
        try
        {
            socket = (StreamConnection)Connector.open("socket://" + Painter.settings.serverHost + ":" + Painter.settings.serverPort);
            input = socket.openInputStream();
            output = socket.openOutputStream();
            login();
        }
        catch(Exception e)
        {
            closed = true;
        }
        while(running)
        {
            TreeNode stanza = readStanza();
            if(stanza.getName().equals(""))
                continue;
            ActivityMonitor.lastActivity = System.currentTimeMillis();
            try
            {
                handleStanza(stanza);
            }
            catch(Exception e) {}
        }
    }

    /** Stream, SASL PLAIN, stream again, bind and session; then the session, roster and presence. */
    private void login() throws Exception
    {
        Session session = Painter.session;
        openStream();
        send("<auth xmlns=\"urn:ietf:params:xml:ns:xmpp-sasl\" mechanism=\"PLAIN\">"
                + base64Encode(("\0" + AppState.credentials.zedid + "\0" + AppState.credentials.pass).getBytes()) + "</auth>");
        if(!readStanza().getName().equals("success"))
            throw new Exception("login refused");
        openStream();
        send("<iq type=\"set\" id=\"bind\"><bind xmlns=\"urn:ietf:params:xml:ns:xmpp-bind\"><resource>"
                + Painter.settings.stationCode + "</resource></bind></iq>");
        String jid = readStanza().getChild("bind").getChildText("jid");
        if(jid.indexOf('/') == -1)
            throw new Exception("bind refused");
        send("<iq type=\"set\" id=\"session\"><session xmlns=\"urn:ietf:params:xml:ns:xmpp-session\"/></iq>");
        readStanza();
        session.nick = AppState.credentials.zedid;
        session.bareJid = jid.substring(0, jid.indexOf('/'));
        session.domainSuffix = "@" + Painter.settings.domain;
        session.resource = jid.substring(jid.indexOf('/') + 1);
        send("<iq type=\"get\" id=\"roster\"><query xmlns=\"jabber:iq:roster\"/></iq>");
        sendPresence();
        // the web chat's privacy list, read for the user's TalkToMe web jid
        requestPrivacyList("web_" + AppState.credentials.zedid + session.domainSuffix);
        registerTransports();
        Painter.loginState = 2;
        Painter.connectAttempts = 0;
    }

    /** Opens the stream to the domain and reads the server's header and its features. */
    private void openStream()
    {
        send("<?xml version=\"1.0\"?><stream:stream to=\"" + Painter.settings.domain
                + "\" xmlns=\"jabber:client\" xmlns:stream=\"http://etherx.jabber.org/streams\" version=\"1.0\">");
        readStanza();
        readStanza();
    }

    /**
     * disconnect() calls this with false: the stream is ended and the socket closed, which ends
     * run(); the main loop sees closed and connects again.
     */
    public void setConnected(boolean connected)
    {
        running = false;
        if(Painter.connection == this)
            Painter.loginState = 0;
        if(!closed)
            send("</stream:stream>");
        closed = true;
        try
        {
            socket.close();
            input.close();
            output.close();
        }
        catch(Exception e) {}
    }
}
