package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.Socket;

import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/**
 * The transports against prosody and the transports stand-in (stubs/transports, control port 5348): MSN and
 * AIM accounts entered on the linked accounts screen are registered through their transports.
 */
public class TransportsTest {

    /** An event of the stand-in's networks, sent to its control port. */
    static void network(String line) throws Exception {
        try (Socket s = new Socket(InetAddress.getLoopbackAddress(), 5348)) {
            new PrintWriter(s.getOutputStream(), true).println(line);
            assertEquals("ok", new BufferedReader(new InputStreamReader(s.getInputStream())).readLine());
        }
    }

    /** On the linked accounts screen: edits the selected account and saves it. */
    static void enter(String userKeys, int deletes, String password) throws Exception {
        // Soft key 6 starts the edit; the user digits are typed, down moves on, and key 7 is
        // pressed deletes times before the password is typed. Soft key 6 then saves.
        Phone.key(6);
        Phone.keys(userKeys);
        Phone.key(2);
        for (int i = 0; i < deletes; i++) {
            Phone.key(7);
        }
        Phone.keys(password);
        Phone.key(6);
    }

    @Test
    public void msnAccountLogsInReportsItsErrorsMailAndNudgeAndAimIsSignedOffElsewhere() throws Exception {
        Phone.start();
        assertTrue(Phone.waitFor(() -> Painter.loginState == 2 && AppState.loading == null, 30000));
        // Dismisses any dialog left by start-up. The key sequence that follows must end on screen
        // 1, and the failure message prints the menu index and contacts state to show where it
        // landed instead.
        while (AppState.dialogText != null || ContactsScreen.dialogOpen) {
            Phone.key(7);
        }
        Phone.key(7);
        for (int i = 0; i < 6; i++) {
            Phone.key(1);
        }
        Phone.key(2);
        Phone.key(5);
        assertEquals("menu " + AppState.menuIndex + " contacts " + AppState.contactsScreen.screenState, 1, AppState.screen);

        enter("2326", 0, "4321");
        assertTrue(Phone.waitFor(() -> ContactsScreen.dialogOpen, 10000));
        assertEquals("Your User ID and password  do not match. Please try again.", ContactsScreen.badLoginMessage);
        assertEquals(0, AppState.activeProtocol);
        Phone.key(7);
        // Keeps the user as typed, deletes the four characters of the refused password and enters
        // the accepted one.
        enter("", 4, "1234");
        assertTrue(Phone.waitFor(() -> AppState.getAccount((short) 1).loggedIn, 10000));
        Phone.screen(null);
        assertEquals("MSN: adam (logged in)", ((Contact) AppState.accountsScreen.items.elementAt(AppState.accountsScreen.selectedIndex)).label);

        network("mail msn adam bob@hotmail.example Lunch");
        String notice = "You have 1 new mails of MSN";
        // The wait's result is not asserted; the assertEquals after it reports the actual dialog
        // text if the notice never came.
        Phone.waitFor(() -> notice.equals(AppState.dialogText), 10000);
        assertEquals(notice, AppState.dialogText);
        assertEquals(1, AppState.getAccount((short) 1).unreadCount);
        Phone.key(7);

        // The real device is wrapped in a dynamic proxy that forwards each call and records the
        // argument of vibrate. The finally puts the real device back so later tests are
        // unaffected.
        final Device device = DeviceFactory.getDevice();
        final int[] vibrated = {0};
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] {Device.class}, (p, m, a) -> {
            if (m.getName().equals("vibrate")) {
                vibrated[0] = (Integer) a[0];
            }
            return m.invoke(device, a);
        }));
        try {
            network("nudge msn adam carol@hotmail.example");
            assertTrue(Phone.waitFor(() -> vibrated[0] == 500, 10000));
        } finally {
            DeviceFactory.setDevice(device);
        }

        Phone.key(2);
        Phone.key(2);
        enter("3266", 0, "4321");
        assertTrue(Phone.waitFor(() -> ContactsScreen.dialogOpen, 10000));
        assertEquals(2, AppState.activeProtocol);
        Phone.key(7);
        enter("", 4, "1234");
        assertTrue(Phone.waitFor(() -> AppState.getAccount((short) 3).loggedIn, 10000));
        network("signin aim dan");
        assertTrue(Phone.waitFor(() -> !AppState.getAccount((short) 3).loggedIn, 10000));

        // a transport's error without an error_login code still opens its login dialog
        AppState.activeProtocol = 0;
        // The stanza is handed straight to the connection's handler, with no network involved. Its
        // from address alone leads to the AIM login dialog, shown by activeProtocol changing from
        // 0 to 2.
        Painter.connection.handleStanza(TreeNodeTest.parse(TreeNodeTest.in("<message from='aim.vendor.example' type='error'><body>Service unavailable</body></message>")));
        assertTrue(ContactsScreen.dialogOpen);
        assertEquals(2, AppState.activeProtocol);
        Phone.key(7);
    }
}
