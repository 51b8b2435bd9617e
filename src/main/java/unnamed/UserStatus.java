package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Presence settings. Only statusMessage and the four int flags are stored by toBytes; the other
 * fields keep their constructor defaults.
 */
public final class UserStatus {

    public String username;
    public String password;
    public String nickname;
    public String statusMessage;
    public String stationCode;
    public String awayCode;
    public String onlineCode;
    public String personalMessage;
    public String contactList;
    public String groupList;
    public String pendingList;
    public String blockedList;
    public String avatarUrl;
    public String serverHost;
    public String serverPort;
    public String serviceUrl;
    public int statusId;
    public int firstRun;
    public int pushEnabled;
    public int helpEnabled;
    public int lastSelected;
    public String lastError;
    /**
     * Where the program connects: the Jabber domain, the resource (a joined room's nick and the
     * update link's start; stationCode is the bound one), the station's session and service URLs.
     * These are not stored by toBytes.
     */
    public String domain;
    public String resource;
    public String sessionId;
    public String sessionKey;
    public String registerUrl;
    public String boardUrl;
    public int boardCode;
    public String updateUrl;
    public String latestLink;
    public int lastResult;

    public UserStatus() {
        serviceUrl = "http://apps.mailservice.example/webmail/handler.aspx";
        statusMessage = "With the Mobile";
        stationCode = "010000668402FC8007STATION";
        awayCode = "01000202C0";
        onlineCode = "01000101C0";
        statusId = 1;
        firstRun = 1;
        pushEnabled = 1;
        helpEnabled = 1;
        lastSelected = -1;
        domain = "vendor.example";
        // the Jabber socket: the domain's host (AppState takes the JAD's Jabber-Host) and port
        serverHost = domain;
        serverPort = "5222";
        // JabberStream makes updateUrl = resource + latestLink and matches a subscriber's "@vendor"
        // with latestLink up to its first dot, so latestLink starts "@domain" and resource "http://".
        resource = "http://mobile";
        latestLink = "@vendor.example/station/update.jad";
        updateUrl = resource + latestLink;
        // the station session is the activated ZEDID: icc and zedid, set by AppState
        sessionId = "";
        sessionKey = "";
        registerUrl = "http://www.vendor.example/station/register";
        boardUrl = "http://www.vendor.example/station/board";
        // the push registry id sent with the board request: the SMS push port of the JAD
        boardCode = 16590;
    }

    /**
     * Field order must match fromBytes. On any stream error an empty array is returned instead.
     */
    public final byte[] toBytes() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeUTF(this.statusMessage);
            dos.writeInt(statusId);
            dos.writeInt(firstRun);
            dos.writeInt(pushEnabled);
            dos.writeInt(helpEnabled);
            dos.flush();
            // pads the record with zero ints
            for (int i = baos.size(); i < 255; i++) {
                dos.writeInt(0);
            }
            dos.close();
            return baos.toByteArray();
        } catch (Exception e) {
            return new byte[0];
        }
    }

    /**
     * Reads only the leading fields, so the padding is ignored. Returns false on short or
     * malformed data; fields read before the failure keep their new values.
     */
    public final boolean fromBytes(byte[] data) {
        try {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            this.statusMessage = dis.readUTF();
            statusId = dis.readInt();
            firstRun = dis.readInt();
            pushEnabled = dis.readInt();
            helpEnabled = dis.readInt();
            dis.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Status 1 maps to an empty code, and any id outside 1 to 3 falls to "xa".
     */
    public final String getPresenceCode() {
        switch (statusId) {
            case 1:
                return "";
            case 2:
                return "away";
            case 3:
                return "dnd";
            default:
                return "xa";
        }
    }
}
