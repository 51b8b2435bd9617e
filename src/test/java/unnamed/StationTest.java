/*
 * Drives ServerApi and the running MIDlet against the in-process StationServer, and checks both
 * the phone's state and what the station kept. startPhone waits for activation, the start-up
 * probe, pending registrations and the push registration, so each test begins from a settled
 * phone. Error paths are reached by repointing the JVM's http.proxyPort, either at a port nothing
 * listens on or at a one-shot answerOnce server. Each test that does so restores the station port
 * in a finally block. The tests share the station's lists and the phone's static fields, so
 * expected counts are computed from what earlier tests left.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

import station.StationServer;

/**
 * Activation, the probe, account registration and the other station calls: the MIDlet against the station stand-in, which runs in this JVM on a free port
 * that the JVM's HTTP proxy setting points at.
 */
public class StationTest {
    static final String URL = "http://www.vendor.example/station/api";
    static StationServer station;
    static int port;

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
        station = Phone.station;
        port = Phone.stationPort;
        // An empty session key means the phone is not yet activated; the wait ends once the
        // activation reply has filled it in.
        assertTrue("activated", Phone.waitFor(() -> !Painter.settings.sessionKey.equals(""), 15000));
        // the start-up probe, registrations and push id are done before a test points the proxy elsewhere
        assertTrue("started", Phone.waitFor(() -> !AppState.probeRequested && !AppState.sendRequests && station.pushRegistry.equals("16590"), 15000));
    }

    /**
     * Binds port 0 to obtain a free port and closes it at once, so nothing listens there right
     * afterwards and a request sent to it fails.
     */
    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /**
     * Encoder for a request carrying the phone's current session id and key and the given
     * two-digit operation code.
     */
    static MessageEncoder op(String code) {
        return new MessageEncoder(Painter.settings.sessionId, Painter.settings.sessionKey, code);
    }

    /**
     * Counts inbox items whose rd flag is "1", over all recipients when to is null, else only
     * items addressed to to. Expectations then follow whatever earlier tests marked or deleted.
     */
    static int unread(String to) {
        int n = 0;
        for (StationServer.Item m : station.inbox) {
            n += m.get("rd").equals("1") && (to == null || m.get("to").equals(to)) ? 1 : 0;
        }
        return n;
    }

    /** A server on a free port that reads one request's head, answers head, then body 300 ms later. */
    static ServerSocket answerOnce(String head, byte[] body) throws Exception {
        ServerSocket server = new ServerSocket(0);
        // Only one connection is accepted, and any failure, such as the test closing the server
        // first, just ends the thread. The caller closes the server through try-with-resources.
        new Thread(() -> {
            try (Socket c = server.accept()) {
                // n counts consecutive CR or LF bytes and resets on any other byte, so the loop
                // stops at the blank line ending the head. For example, "\r\n\r\n" takes n to 1,
                // 2, 3, 4, while the single "\r\n" between header lines is reset by the next
                // letter. The request body is not read.
                for (int n = 0, b; n < 4 && (b = c.getInputStream().read()) >= 0; n = b == '\r' || b == '\n' ? n + 1 : 0) {
                }
                OutputStream o = c.getOutputStream();
                o.write(head.getBytes());
                // The head is flushed and the body held back 300 ms, so the client receives the
                // head first and must wait for the rest.
                o.flush();
                Thread.sleep(300);
                o.write(body);
            } catch (Exception e) {
            }
        }).start();
        return server;
    }

    @Test
    public void activationFillsTheCredentialsOnceAndStoresThem() throws Exception {
        assertEquals("03a710c31d4fe5a43aa25f017ce0f656b60", AppState.credentials.pass);
        assertEquals("0034", AppState.credentials.icc);
        assertEquals("5a11167c15e687e985f61a5c5996874b", AppState.credentials.zedid);
        // The credentials must also load back through RmsStorage, not only be held in memory.
        assertTrue(RmsStorage.loadZedid());
        assertEquals("03a710c31d4fe5a43aa25f017ce0f656b60", Session.account.pass);
        // The pause gives any second activation time to reach the station before the count of
        // exactly one is checked.
        Thread.sleep(500);
        assertEquals(1, station.activations.size());
    }

    @Test
    public void probeReadsVersionAndBoardAndAFailingStationShowsTheError() throws Exception {
        // Setting the flag asks the running MIDlet to probe again; the wait below relies on the
        // flag being cleared once the probe is done.
        AppState.probeRequested = true;
        assertTrue(Phone.waitFor(() -> !AppState.probeRequested, 5000));
        assertEquals("Version 1.1 is out: get it from the update link.", AppState.versionInfo.message);
        assertTrue(AppState.versionInfo.isOlderThan(Phone.midlet.getAppProperty("MIDlet-Version")));
        assertFalse(AppState.versionInfo.isOlderThan("2.0"));
        assertEquals("http://mobile@vendor.example/station/update.jad", Painter.settings.updateUrl);
        // Both counters are compared with the station's current inbox rather than fixed numbers,
        // because earlier tests may have changed it.
        assertEquals(unread(null), AppState.unreadCounter.unreadCount);
        assertEquals(station.inbox.size(), AppState.unreadCounter.totalCount);
        assertTrue(Phone.waitFor(() -> station.pushRegistry.equals("16590"), 5000));

        AppState.dialogText = null;
        // With the proxy pointed at an unused port the probe fails. Result code 5 and an error
        // dialog are expected, and the flag stays set so the probe is repeated.
        System.setProperty("http.proxyPort", "" + freePort());
        try {
            AppState.probeRequested = true;
            assertTrue(Phone.waitFor(() -> ServerApi.resultCode == 5 && String.valueOf(AppState.dialogText).startsWith("Error code 5"), 5000));
            assertTrue(AppState.probeRequested);
        } finally {
            System.setProperty("http.proxyPort", "" + port);
        }
        // asked again only once back has closed the error dialog
        Thread.sleep(500);
        assertTrue(AppState.probeRequested);
        // keys wait while the start-up splash shows
        assertTrue(Phone.waitFor(() -> AppState.loading == null, 5000));
        // Key 7, the right soft key, closes the error dialog. With the proxy restored, the
        // repeated probe succeeds and clears the flag.
        Phone.key(7);
        assertTrue(Phone.waitFor(() -> !AppState.probeRequested, 5000));
    }

    @Test
    public void pendingAccountsAreRegistered() throws Exception {
        // The password holds a non-ASCII letter, so the station's stored value checks that it
        // arrives intact.
        Account mail = new Account((short) 5, "me@mail.example", "señal", "Me");
        mail.setProfile("POP3", "pop.mail.example", "110", (short) 0, "smtp.mail.example", "25", (short) 0);
        Painter.accounts.addElement(mail);
        // Setting sendRequests makes the MIDlet send pending accounts and clear the flag when the
        // pass ends.
        AppState.sendRequests = true;
        assertTrue(Phone.waitFor(() -> !AppState.sendRequests, 5000));
        // The station appends accounts in arrival order, so the last one is the account just sent.
        StationServer.Item a = station.accounts.get(station.accounts.size() - 1);
        assertEquals("me@mail.example señal POP3 pop.mail.example smtp.mail.example",
            a.get("user") + " " + a.get("password") + " " + a.get("protocol") + " " + a.get("input_server") + " " + a.get("output_server"));
        assertEquals("registered", mail.lastStatus);
        assertEquals(unread("me@mail.example"), mail.unreadCount);
        assertEquals(0, ServerApi.resultCode);

        // an account the station failed with an HTTP error is sent again on the next pass
        Account other = new Account((short) 5, "you@mail.example", "pw", "You");
        other.setProfile("POP3", "pop.mail.example", "110", (short) 0, "smtp.mail.example", "25", (short) 0);
        // answerOnce replies with status 500 and an empty body. ServerApi then records result code
        // 4, and the account is left to be sent again.
        try (ServerSocket down = answerOnce("HTTP/1.1 500 Error\r\nContent-Length: 0\r\nConnection: close\r\n\r\n", new byte[0])) {
            System.setProperty("http.proxyPort", "" + down.getLocalPort());
            Painter.accounts.addElement(other);
            AppState.sendRequests = true;
            assertTrue(Phone.waitFor(() -> !AppState.sendRequests, 5000));
            assertEquals(4, ServerApi.resultCode);
        } finally {
            System.setProperty("http.proxyPort", "" + port);
        }
        // With the proxy restored, the next pass sends the failed account again and the station
        // keeps it as its latest.
        AppState.sendRequests = true;
        assertTrue(Phone.waitFor(() -> !AppState.sendRequests, 5000));
        assertEquals("you@mail.example", station.accounts.get(station.accounts.size() - 1).get("user"));
    }

    @Test
    public void referencedMailImageAndPlaylistRoundTrip() throws Exception {
        // The station records the recipient, subject, text and reference of this mail, which are
        // compared below in one joined string.
        ServerApi.sendReferencedFile(URL, op("46"), "Re: Hi", "friend@mail.example", "See the file", null, null, "1");
        assertEquals(0, ServerApi.resultCode);
        StationServer.Item m = station.mails.get(station.mails.size() - 1);
        assertEquals("friend@mail.example Re: Hi See the file 1", m.get("to") + " " + m.get("subject") + " " + m.get("text") + " " + m.get("reference"));

        // A 3 by 2 PNG, so a width of 3 read back identifies the same image.
        BufferedImage dot = new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(dot, "png", png);
        ServerApi.uploadFile(URL, op("67"), "dot.png", png.toByteArray());
        assertEquals(0, ServerApi.resultCode);
        String id = station.uploads.get(station.uploads.size() - 1).get("id");
        // Fetching by the id the station gave the upload returns a decoded image. An unknown id
        // gives null and result code 4.
        assertEquals(3, ServerApi.fetchImage(URL, op("60"), id, 0, 0, 1).getWidth());
        assertNull(ServerApi.fetchImage(URL, op("60"), "none", 0, 0, 1));
        assertEquals(4, ServerApi.resultCode);
        // an image whose body comes a little after the headers
        byte[] body = png.toByteArray();
        // The Content-Length covers the whole PNG, so fetchImage must read the full image even
        // though the body arrives after a pause.
        try (ServerSocket slow = answerOnce("HTTP/1.1 200 OK\r\nContent-Type: image/png\r\nContent-Length: " + body.length + "\r\n\r\n", body)) {
            System.setProperty("http.proxyPort", "" + slow.getLocalPort());
            assertEquals(3, ServerApi.fetchImage(URL, op("60"), id, 0, 0, 1).getWidth());
        } finally {
            System.setProperty("http.proxyPort", "" + port);
        }
        // The last playlist entry is the latest upload. Its label is the file name and its address
        // is the station's media path plus the upload id.
        Contact media = (Contact) ServerApi.fetchPlaylists(URL, op("18"), "all", (short) 2).lastElement();
        assertEquals("dot.png http://www.vendor.example/station/media/" + id, media.label + " " + media.address);
    }

    @Test
    public void productsAreSearchedAndListed() throws Exception {
        // The search answer is a home tree whose other child carries the product label; a search
        // with no match gives null and result code 3.
        assertEquals("Puzzle game", ServerApi.searchProduct(URL, op("58"), "puzzle").getChild("other").getAttribute("label"));
        assertNull(ServerApi.searchProduct(URL, op("58"), "nothing like this"));
        assertEquals(3, ServerApi.resultCode);
        Vector products = ServerApi.fetchProductList(URL, op("35"), 1, 5);
        assertEquals(2, products.size());
        assertEquals("Puzzle game", ((ProductItem) products.elementAt(0)).title);
    }

    @Test
    public void postsDetailsAndStatusRoundTrip() throws Exception {
        // Three requests go out in a row and only the last result code is checked; the station's
        // lists then show what each one carried. The first post, message and detail are read, so
        // no earlier test may have added any.
        ServerApi.publishPost(URL, op("44"), 1, "friend", 0, "", "Trip", "Back home", null, "travel", "mine", 1, null);
        ServerApi.sendMessageWithFile(URL, op("45"), 1, "friend", 0, "", "Note", "Hello", null, null);
        ServerApi.sendDetailRequest(URL, op("48"), "in", "a.txt");
        assertEquals(0, ServerApi.resultCode);
        assertEquals("Back home travel 1", station.posts.get(0).get("text") + " " + station.posts.get(0).get("tags") + " " + station.posts.get(0).get("privacy"));
        assertEquals("Hello", station.messages.get(0).get("text"));
        assertEquals("in a.txt", station.details.get(0).get("d") + " " + station.details.get(0).get("n"));
        // An encoder with an empty session id and key is not recognised by the station, which
        // answers as for a phone not yet activated; ServerApi reports -1.
        ServerApi.sendDetailRequest(URL, new MessageEncoder("", "", "48"), "in", "b.txt");
        assertEquals(-1, ServerApi.resultCode);
        // The status code reads 0 until updateStatus has been sent once, then 1.
        assertEquals(0, ServerApi.fetchStatusCode(URL, op("47")));
        ServerApi.updateStatus(URL, op("17"));
        assertEquals(1, ServerApi.fetchStatusCode(URL, op("47")));
    }

    @Test
    public void requestsWithAnotherKeyAndBadCredentialsAreRefused() throws Exception {
        int[] key = ServerApi.primaryKey;
        // With another cipher key the station cannot read the request, giving result code 3. The
        // finally restores the key for the other tests.
        ServerApi.primaryKey = new int[] {1, 2, 3, 4};
        try {
            ServerApi.markItem(URL, op("14"), "inbox", "2", 0);
            assertEquals(3, ServerApi.resultCode);
        } finally {
            ServerApi.primaryKey = key;
        }
        int before = station.accounts.size();
        // A registration with an empty password is refused with -3, and the station's account
        // count stays unchanged.
        ServerApi.registerAccount(URL, new MessageEncoder(Painter.settings.sessionId, Painter.settings.sessionKey, "11", "me@mail.example", ""),
            new Account((short) 5, "me@mail.example", "", "Me"));
        assertEquals(-3, ServerApi.resultCode);
        assertEquals(before, station.accounts.size());
    }
}
