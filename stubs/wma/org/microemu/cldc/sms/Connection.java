/*
 * Plain stand-in for the phone's SMS (JSR-120), which MicroEmulator does not serve: its Connector
 * opens "sms://..." with this class (org.microemu.cldc.<scheme>.Connection). A connection on
 * "sms://:PORT" receives the binary messages dropped as files into the folder <sms.inbox>/PORT
 * (system property sms.inbox, default <java.io.tmpdir>/sms), in name order: each file holds one
 * message's payload and is deleted once received.
 * Files starting with '.' or still empty are not taken yet.
 */
package org.microemu.cldc.sms;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.file.Files;
import java.util.Arrays;

import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;

import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection {
    private File folder;

    public javax.microedition.io.Connection open(String name) throws IOException {
        Connection connection = new Connection();
        connection.folder = folder(name.substring(name.lastIndexOf(':') + 1));
        return connection;
    }

    static File folder(String port) {
        return new File(System.getProperty("sms.inbox", new File(System.getProperty("java.io.tmpdir"), "sms").getPath()), port);
    }

    /** The first waiting message of a port's folder, or null. */
    static File next(File folder) {
        String[] names = folder.list();
        if (names != null) {
            Arrays.sort(names);
            for (int i = 0; i < names.length; i++) {
                File file = new File(folder, names[i]);
                if (!names[i].startsWith(".") && file.length() > 0) {
                    return file;
                }
            }
        }
        return null;
    }

    /** Waits, as a phone does, until a message is there. */
    public Message receive() throws IOException {
        File file;
        while ((file = next(folder)) == null) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new InterruptedIOException();
            }
        }
        final byte[] payload = Files.readAllBytes(file.toPath());
        file.delete();
        return new BinaryMessage() {
            public byte[] getPayloadData() {
                return payload;
            }
        };
    }

    public void close() {
    }
}
