/*
 * Runs the phone with its SMS inbox in a fresh temporary folder, then drops frames there one at a
 * time and polls the dialog text for each notice.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** Binary SMS frames put into the SMS stand-in's folder for port 16590 show their notices. */
public class SmsPushTest {

    static boolean notice(String text) throws Exception {
        return Phone.waitFor(() -> text.equals(AppState.dialogText), 10000);
    }

    /**
     * The frame is written under a dot-prefixed name and then renamed, so a complete file appears
     * under its final name in one step. The rename must succeed or the test fails.
     */
    static void drop(File port, String name, byte[] payload) throws Exception {
        File part = new File(port, "." + name);
        Files.write(part.toPath(), payload);
        assertTrue(part.renameTo(new File(port, name)));
    }

    @Test
    public void mailAndAlarmFramesShowTheirNotices() throws Exception {
        File inbox = Files.createTempDirectory("sms").toFile();
        // Set before Phone.start. If another test in this JVM has already started the phone, start
        // just returns the running MIDlet.
        System.setProperty("sms.inbox", inbox.getPath());
        File port = new File(inbox, "16590");
        port.mkdir();
        Phone.start();
        assertTrue(Phone.waitFor(() -> !AppState.probeRequested && AppState.loading == null, 30000));
        drop(port, "600000001.1", ProtocolFrameTest.frame(10, 3, "bob", 3, "Bob", 5, "Lunch", 1, "7", "s."));
        assertTrue(notice("New mail from bob\n Subject Lunch"));
        drop(port, "600000001.2", ProtocolFrameTest.frame(18, 0, 0, 1, 2, 0, 0, 0, 1, 0, 0, 0, 2, 0, 1, 0, 0));
        assertTrue(notice("Unread mails: 12\n Files: 1\n Buddy requests: 2\n Blog comments: 100"));
        assertTrue(port.list().length == 0);
    }
}
