/*
 * Plain stand-in for the transports (gateways) to the MSN, Yahoo, AIM and Google Talk networks,
 * which can't be had here: one XEP-0114 component connection per transport to the local Jabber
 * server. The networks' accounts are the lines of accounts.txt; their events (new mail, a nudge,
 * AIM's second sign-in) are triggered by lines sent to a control port on loopback.
 *
 * Start (JDK 11+, from the project root):  java stubs/transports/TransportServer.java
 * It joins the Jabber server's component port 5347 (secret transport-secret) for vendor.example and
 * takes control lines on port 5348. Control lines, each answered "ok" or "error ...", e.g.
 *   echo "mail msn adam bob@hotmail.example Lunch today" > /dev/tcp/127.0.0.1/5348
 *   mail <network> <user> <sender> <subject...>   a new mail in the user's mailbox
 *   nudge msn <user> <contact>                    a contact nudges the user
 *   signin aim <user>                             the screen name signs in at another place
 * A registration (jabber:iq:register) logs the user into the network; on success the transport
 * adds itself to the user's roster (group "Transports", XEP-0356 roster permission) and sends its
 * presence; a refused login is sent back as an error message whose body is error_login="...".
 */

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * main connects one Transport per network, each finishing its XEP-0114 handshake before the next,
 * and only then opens the control port, so a control line never finds a Transport without a
 * stream. Each Transport's thread reads stanzas with read and elem and passes them to handle under
 * the Transport's lock, while control threads reach the same Transport through the synchronized
 * find and send. Links are keyed by the user's bare JID, and a Link counts as signed in only while
 * login has set online. When any component stream ends or fails, run exits the whole process.
 */
public class TransportServer {
    static final String DOMAIN = "vendor.example";
    static final String SECRET = "transport-secret";
    static final int PORT = 5347;
    static final String ACCOUNTS = "stubs/transports/accounts.txt";
    static final Map<String, Transport> TRANSPORTS = new LinkedHashMap<>();

    public static void main(String[] args) throws Exception {
        // The error_login code each network gives for a user name it does not know.
        String[][] networks = {{"msn", "illegal_account"}, {"yahoo", "unknown_user"}, {"aim", "unknown_error"}, {"gtalk", "unknown_error"}};
        for (String[] n : networks) {
            Transport t = new Transport(n[0], n[1]);
            t.connect();
            TRANSPORTS.put(n[0], t);
            new Thread(t, n[0]).start();
        }
        ServerSocket control = new ServerSocket(5348, 5, InetAddress.getLoopbackAddress());
        System.out.println("transports connected; control port " + control.getLocalPort());
        while (true) {
            Socket s = control.accept();
            new Thread(() -> control(s)).start();
        }
    }

    static void control(Socket s) {
        try (s; BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
             PrintWriter out = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8), true)) {
            for (String line; (line = in.readLine()) != null; ) {
                String[] w = line.trim().split("\\s+", 5);
                Transport t = w.length > 2 ? TRANSPORTS.get(w[1]) : null;
                Link l = t == null ? null : t.find(w[2]);
                if (l == null) {
                    out.println("error no signed-in user for: " + line);
                } else if (w[0].equals("mail") && w.length == 5) {
                    l.unread++;
                    t.headline(l, "newmail=\"true\" sender=\"" + w[3] + "\" subject=\"" + w[4] + "\"");
                    t.headline(l, "newmail=\"false\" count=\"" + l.unread + "\"");
                    out.println("ok");
                } else if (w[0].equals("nudge") && w[1].equals("msn") && w.length == 4) {
                    t.send("<message type='headline' from='" + esc(w[3].replace('@', '%') + "@" + t.jid) + "' to='" + esc(l.jid)
                            + "'><body>You have received an MSN nudge.</body></message>");
                    out.println("ok");
                } else if (w[0].equals("signin") && w[1].equals("aim") && w.length == 3) {
                    t.send("<message type='chat' from='aolsystemmsg@" + t.jid + "' to='" + esc(l.jid) + "'><body>Your screen name (" + esc(l.user)
                            + ") has signed in from another location. This screen name is currently signed in at 2 locations. To sign off the other location(s), reply to this message with the number 1. Click here for more information.</body></message>");
                    out.println("ok");
                } else {
                    out.println("error unknown command: " + line);
                }
            }
        } catch (IOException e) {
            System.err.println("control: " + e);
        }
    }

    /** A Jabber user registered with the transport: the network account and where to send. */
    static final class Link {
        String user, password, jid;
        boolean online;
        int unread;
    }

    static final class Transport implements Runnable {
        final String network, jid, unknownUser;
        final Map<String, Link> links = new HashMap<>();
        Writer out;
        XMLStreamReader in;

        Transport(String network, String unknownUser) {
            this.network = network;
            this.jid = network + "." + DOMAIN;
            this.unknownUser = unknownUser;
        }

        void connect() throws Exception {
            Socket s;
            // The Jabber server may still be starting: ten tries, a second apart.
            for (int tries = 1; ; tries++) {
                try {
                    s = new Socket(InetAddress.getLoopbackAddress(), PORT);
                    break;
                } catch (IOException e) {
                    if (tries == 10) {
                        throw e;
                    }
                    Thread.sleep(1000);
                }
            }
            out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
            send("<?xml version='1.0'?><stream:stream xmlns='jabber:component:accept' xmlns:stream='http://etherx.jabber.org/streams' to='" + jid + "'>");
            in = XMLInputFactory.newInstance().createXMLStreamReader(s.getInputStream(), "UTF-8");
            in.nextTag();
            String id = in.getAttributeValue(null, "id");
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest((id + SECRET).getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            send("<handshake>" + hex + "</handshake>");
            Elem h = read(in);
            if (h == null || !h.name.equals("handshake")) {
                throw new IOException(jid + ": handshake refused");
            }
        }

        public void run() {
            try {
                for (Elem e; (e = read(in)) != null; ) {
                    handle(e);
                }
            } catch (Exception e) {
                System.err.println(jid + ": " + e);
            }
            System.err.println(jid + ": stream closed");
            System.exit(1);
        }

        synchronized void send(String xml) {
            try {
                out.write(xml);
                out.flush();
            } catch (IOException e) {
                System.err.println(jid + ": " + e);
            }
        }

        synchronized Link find(String user) {
            for (Link l : links.values()) {
                if (l.user.equals(user) && l.online) {
                    return l;
                }
            }
            return null;
        }

        void headline(Link l, String body) {
            send("<message type='headline' from='" + jid + "' to='" + esc(l.jid) + "'><body>" + esc(body) + "</body></message>");
        }

        synchronized void handle(Elem st) throws IOException {
            String from = st.attr("from"), type = st.attr("type");
            String bare = from.indexOf('/') < 0 ? from : from.substring(0, from.indexOf('/'));
            Elem q = st.child("query");
            if (st.name.equals("iq") && q.attr("xmlns").equals("jabber:iq:register") && type.equals("get")) {
                send("<iq type='result' from='" + jid + "' to='" + esc(from) + "' id='" + esc(st.attr("id")) + "'><query xmlns='jabber:iq:register'>"
                        + "<instructions>Enter your " + network.toUpperCase() + " user name and password.</instructions><username/><password/>"
                        + "<x xmlns='jabber:x:data' type='form'><field type='text-single' var='username'/><field type='text-private' var='password'/></x></query></iq>");
            } else if (st.name.equals("iq") && q.attr("xmlns").equals("jabber:iq:register") && type.equals("set")) {
                Link l = new Link();
                l.user = field(q, "username");
                l.password = field(q, "password");
                l.jid = from;
                send("<iq type='result' from='" + jid + "' to='" + esc(from) + "' id='" + esc(st.attr("id")) + "'/>");
                links.remove(bare);
                if (login(l)) {
                    links.put(bare, l);
                    send("<iq type='set' id='roster" + network + "' from='" + jid + "' to='" + esc(bare) + "'><query xmlns='jabber:iq:roster'><item jid='" + jid
                            + "' name='" + network.toUpperCase() + " Transport' subscription='both'><group>Transports</group></item></query></iq>");
                    send("<presence from='" + jid + "' to='" + esc(from) + "'/>");
                }
            } else if (st.name.equals("iq") && type.equals("error")) {
                System.err.println(jid + ": refused " + st);
            } else if (st.name.equals("iq") && !type.equals("result")) {
                send("<iq type='error' from='" + jid + "' to='" + esc(from) + "' id='" + esc(st.attr("id")) + "'>"
                        + "<error type='cancel'><service-unavailable xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error></iq>");
            } else if (st.name.equals("presence") && links.containsKey(bare)) {
                Link l = links.get(bare);
                if (type.equals("unavailable")) {
                    l.online = false;
                    send("<presence type='unavailable' from='" + jid + "' to='" + esc(from) + "'/>");
                } else if (type.equals("") || type.equals("probe")) {
                    if (type.equals("")) {
                        l.jid = from;
                    }
                    if (login(l)) {
                        send("<presence from='" + jid + "' to='" + esc(from) + "'/>");
                    }
                }
            }
        }

        /** Signs the user into the network against accounts.txt; a refusal goes back as an error message. */
        boolean login(Link l) throws IOException {
            String known = null;
            for (String line : Files.readAllLines(Paths.get(ACCOUNTS))) {
                String[] w = line.trim().split("\\s+");
                if (w.length == 3 && w[0].equals(network) && w[1].equals(l.user)) {
                    known = w[2];
                }
            }
            String error = known == null ? unknownUser : known.equals(l.password) ? null : "password_incorrect";
            if (error != null) {
                send("<message type='error' from='" + jid + "' to='" + esc(l.jid) + "'><body>" + esc("error_login=\"" + error + "\"")
                        + "</body><error type='auth'><not-authorized xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error></message>");
            }
            l.online = error == null;
            return l.online;
        }
    }

    /** A value of the registration's jabber:x:data form. */
    static String field(Elem q, String var) {
        for (Elem f : q.child("x").kids) {
            if (f.attr("var").equals(var)) {
                return f.child("value").text.toString().trim();
            }
        }
        return "";
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;").replace("\"", "&quot;");
    }

    static final class Elem {
        final String name;
        final Map<String, String> attrs = new LinkedHashMap<>();
        final List<Elem> kids = new ArrayList<>();
        final StringBuilder text = new StringBuilder();

        Elem(String name) {
            this.name = name;
        }

        String attr(String n) {
            String v = attrs.get(n);
            return v == null ? "" : v;
        }

        Elem child(String n) {
            for (Elem k : kids) {
                if (k.name.equals(n)) {
                    return k;
                }
            }
            return new Elem("");
        }

        public String toString() {
            return "<" + name + " " + attrs + ">" + text + kids + "</" + name + ">";
        }
    }

    /** The next stanza of the stream, or null at its end. */
    static Elem read(XMLStreamReader r) throws XMLStreamException {
        while (r.hasNext()) {
            int ev = r.next();
            if (ev == XMLStreamConstants.START_ELEMENT) {
                return elem(r);
            } else if (ev == XMLStreamConstants.END_ELEMENT) {
                return null;
            }
        }
        return null;
    }

    static Elem elem(XMLStreamReader r) throws XMLStreamException {
        Elem e = new Elem(r.getLocalName());
        e.attrs.put("xmlns", r.getNamespaceURI() == null ? "" : r.getNamespaceURI());
        for (int i = 0; i < r.getAttributeCount(); i++) {
            e.attrs.put(r.getAttributeLocalName(i), r.getAttributeValue(i));
        }
        while (true) {
            int ev = r.next();
            if (ev == XMLStreamConstants.START_ELEMENT) {
                e.kids.add(elem(r));
            } else if (ev == XMLStreamConstants.CHARACTERS || ev == XMLStreamConstants.CDATA) {
                e.text.append(r.getText());
            } else if (ev == XMLStreamConstants.END_ELEMENT) {
                return e;
            }
        }
    }
}
