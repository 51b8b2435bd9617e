/*
 * Plain stand-in for the maker's station HTTP backend, for running and testing the MIDlet here.
 * JDK only. It is reached as an HTTP proxy (the emulator's JVM runs with -Dhttp.proxyHost=127.0.0.1
 * -Dhttp.proxyPort=8088), so requests keep their host names; plain paths work too. Each request's
 * "dat" header is read with ServerApi's XTEA scheme and keys: the ZEDID session (icc + zedid, 36 hex
 * digits, once activated), the operation code (two hex digits), then MessageEncoder's pairs (two hex
 * digits of length, the bytes in hex). The answer is the <rp><op><cd>..</cd><rs>..</rs><tx>..</tx></op>
 * ..</rp> XML that ServerApi parses for that code, from what is kept in memory. The version descriptor,
 * the home trees, the products and the seeded inbox are the small files beside this one.
 * Start from the project root:  java stubs/station/StationServer.java [port]
 */
package station;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public final class StationServer {
    /** ServerApi.primaryKey and secondaryKey. */
    static final int[] PRIMARY = {0, 0, 0, 0};
    static final int[] SECONDARY = {0, 0, 0, 0};
    /** The ZEDID pass handed out on activation; its session header is "0" + pass. */
    public static final String PASS = "0345a1d2c3e4f5061728394a5b6c7d8e9f0";
    static final String SESSION = ("0" + PASS).toUpperCase();
    static final File DATA = new File("stubs/station");

    /** One kept request: its fields, and the file it carried. */
    public static final class Item extends LinkedHashMap<String, String> {
        public byte[] file;
    }

    public final List<Item> activations = new Vector<>(), accounts = new Vector<>(), inbox = new Vector<>(),
        uploads = new Vector<>(), mails = new Vector<>(), messages = new Vector<>(), posts = new Vector<>(),
        invitations = new Vector<>(), details = new Vector<>();
    public String pushRegistry = "";
    public int statusUpdates;
    private int nextId = 1;

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8088);
        Thread.sleep(Long.MAX_VALUE);
    }

    public static StationServer start(int port) throws IOException {
        StationServer s = new StationServer();
        for (String line : read("inbox.lst").split("\n")) {
            String[] f = line.split("\\|", 6);
            if (f.length == 6) {
                s.inbox.add(s.item("id", "" + s.nextId++, "sd", f[0], "to", f[1], "sj", f[2], "dt", f[3], "hr", f[4], "rd", "1", "tx", f[5]));
            }
        }
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(() -> {
            while (true) {
                try (Socket c = server.accept()) {
                    s.handle(c);
                } catch (Exception e) {
                }
            }
        });
        t.setDaemon(true);
        t.start();
        System.out.println("station: listening on 127.0.0.1:" + port);
        return s;
    }

    /** One request, answered in a single write so that the body comes with the head. */
    private void handle(Socket c) throws IOException {
        InputStream in = new BufferedInputStream(c.getInputStream());
        String target = line(in).split(" ")[1];
        Map<String, String> h = new LinkedHashMap<>();
        for (String l = line(in); !l.isEmpty(); l = line(in)) {
            h.put(l.substring(0, l.indexOf(':')).trim().toLowerCase(), l.substring(l.indexOf(':') + 1).trim());
        }
        byte[] body = in.readNBytes(num(h.get("content-length")));
        String dat = h.get("dat"), type = "text/xml; charset=utf-8";
        byte[] out;
        if (dat == null) {
            // a plain GET: the version descriptor and the other .txt files beside this one
            String path = URI.create(target).getPath();
            File f = new File(DATA, path.substring(path.lastIndexOf('/') + 1));
            out = f.getName().endsWith(".txt") && f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0];
        } else if (h.containsKey("png")) {
            // fetchImage: its answer is the uploaded image itself, so its operation code is not read
            String plain = decrypt(dat, PRIMARY);
            Item f = plain.startsWith(SESSION) ? find(uploads, h.get("id")) : null;
            out = f != null ? f.file : new byte[0];
            type = "application/octet-stream";
        } else {
            out = answer(h, dat, body).getBytes(StandardCharsets.UTF_8);
        }
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        all.write(("HTTP/1.1 " + (out.length > 0 ? "200 OK" : "404 Not Found") + "\r\nContent-Type: " + type + "\r\nContent-Length: " + out.length
            + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        all.write(out);
        c.getOutputStream().write(all.toByteArray());
    }

    private static String line(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int b = in.read(); b >= 0 && b != '\n'; b = in.read()) {
            sb.append(b == '\r' ? "" : (char) b);
        }
        return sb.toString();
    }

    private String answer(Map<String, String> h, String dat, byte[] body) {
        String plain = decrypt(dat, PRIMARY);
        boolean known = plain.startsWith(SESSION);
        String rest = known ? plain.substring(SESSION.length()) : plain;
        String op = rest.substring(0, 2);
        List<String> pairs = pairs(rest.substring(2));
        if (!known && !op.equals("68")) {
            return reply(op, "-1", "not activated", "");
        }
        Map<String, Object> parts = multipart(h.get("content-type"), body);
        switch (op) {
            case "68": {
                // verifyZedIdSimple: dat2 carries the phone and its alias
                List<String> who = pairs(decrypt(h.get("dat2"), SECONDARY));
                // an empty alias and the zero padding look alike
                String alias = who.size() > 1 ? who.get(1) : "";
                activations.add(log("activation", item("phone", who.get(0), "alias", alias)));
                String zd = toHex(xtea(hexToBytes(PASS + "0"), SECONDARY, false));
                return reply(op, "0", "activated", "<zd>" + zd + "</zd>");
            }
            case "11": {
                // registerAccount: the account's servers in headers; user and password pairs unless type 0
                if (pairs.size() == 1 || pairs.size() > 1 && pairs.get(1).isEmpty()) {
                    return reply(op, "-1", "Error en credenciales", "");
                }
                Item a = item("protocol", h.get("protocol"), "user", pairs.isEmpty() ? "" : pairs.get(0), "password", pairs.isEmpty() ? "" : pairs.get(1),
                    "input_server", h.get("input_server"), "input_port", h.get("input_port"), "ssl", h.get("ssl"),
                    "output_server", h.get("output_server"), "output_port", h.get("output_port"), "output_ssl", h.get("output_ssl"), "name", h.get("name"));
                accounts.add(log("account", a));
                int unread = 0;
                for (Item m : inbox) {
                    unread += m.get("rd").equals("1") && (a.get("user").isEmpty() || m.get("to").equalsIgnoreCase(a.get("user"))) ? 1 : 0;
                }
                return reply(op, "0", "registered", "<in><rf>registered</rf><ur>" + unread + "</ur></in>");
            }
            case "32": {
                // fetchBoardInfo: counters of the inbox, then one page per folder
                int unread = 0;
                for (Item m : inbox) {
                    unread += m.get("rd").equals("1") ? 1 : 0;
                }
                String last = inbox.isEmpty() ? "0" : inbox.get(inbox.size() - 1).get("id");
                return reply(op, "0", "board", "<in><bd>" + unread + "</bd><bg>" + inbox.size() + "</bg><lw>" + last + "</lw><bv>0</bv><fv>0</fv><pv>"
                    + (pushRegistry.isEmpty() ? 0 : 1) + "</pv><fd>0</fd></in><pg><fn>inbox</fn><td>" + inbox.size() + "</td><rd>" + (inbox.size() - unread)
                    + "</rd><nr>" + unread + "</nr></pg>");
            }
            case "12": {
                // fetchItemList: a page of the inbox from "index", at most "list" messages
                StringBuilder sb = new StringBuilder();
                int from = num(h.get("index")), max = num(h.get("list"));
                for (int i = Math.max(from, 0); i < inbox.size() && i < from + max; i++) {
                    Item m = inbox.get(i);
                    sb.append("<ms><id>").append(m.get("id")).append("</id><sd>").append(esc(m.get("sd"))).append("</sd><pn>").append(esc(m.get("sd")))
                        .append("</pn><sj>").append(esc(m.get("sj"))).append("</sj><mc>0</mc><dt>").append(m.get("dt")).append("</dt><hr>").append(m.get("hr"))
                        .append("</hr><at>-1</at><rd>").append(m.get("rd")).append("</rd><tx>").append(esc(m.get("tx"))).append("</tx></ms>");
                }
                return reply(op, "0", inbox.size() + " messages", sb.toString());
            }
            case "14": {
                // markItem: "mark" is the new read flag as fetchItemList gives it (0 read, 1 unread)
                Item m = find(inbox, h.get("id"));
                if (m == null) {
                    return reply(op, "-1", "no such message", "");
                }
                m.put("rd", h.get("mark"));
                return reply(op, "0", "marked", "");
            }
            case "13": {
                Item m = find(inbox, h.get("id"));
                if (m == null) {
                    return reply(op, "-1", "no such message", "");
                }
                inbox.remove(m);
                log("deleted", m);
                return reply(op, "0", "deleted", "");
            }
            case "46": {
                // sendTextWithFile and sendReferencedFile (with "reference"): a mail to "destinatario"
                Item m = item("to", h.get("destinatario"), "subject", h.get("asunto"), "text", (String) parts.get("Text"),
                    "filename", (String) parts.get("FileName"), "reference", h.get("reference"), "buddies", h.get("buddies"), "phones", h.get("telefonos"));
                m.file = (byte[]) parts.get("FileUp");
                mails.add(log("mail", m));
                return reply(op, "0", "sent", "");
            }
            case "67": {
                Item u = item("id", "" + nextId++, "filename", (String) parts.get("FileName"));
                u.file = (byte[]) parts.get("FileUp");
                uploads.add(log("upload", u));
                return reply(op, "0", u.get("id"), "");
            }
            case "45":
            case "44": {
                // sendMessageWithFile (45) and publishPost (44, with tags and privacy)
                Item p = item("title", h.get("title"), "text", (String) parts.get("Comment"), "filename", (String) parts.get("FileName"),
                    "buddies", h.get("buddies"), "phones", h.get("telefonos"), "tags", h.get("tags_browser"), "personal_tags", h.get("tags_personal"), "privacy", h.get("privacy"));
                p.file = (byte[]) parts.get("FileUp");
                (op.equals("44") ? posts : messages).add(log(op.equals("44") ? "post" : "message", p));
                return reply(op, "0", "published", "");
            }
            case "52":
                invitations.add(log("invitation", item("application", h.get("codapporig"), "invited", h.get("codappinvit"), "type", h.get("type"), "destination", h.get("destination"))));
                return reply(op, "0", "invited", "");
            case "55": {
                // fetchHomeNode: the tree named by "xmlname" from NAME.xml beside this file
                String name = h.getOrDefault("xmlname", "");
                String tree = name.matches("[A-Za-z0-9_]+") ? read(name + ".xml").trim() : "";
                return tree.isEmpty() ? reply(op, "-1", "no tree " + name, "") : reply(op, "0", name, tree);
            }
            case "58": {
                // searchProduct: the products whose text holds "cadena", as a home tree; rs 3 when none
                StringBuilder sb = new StringBuilder();
                String q = h.getOrDefault("cadena", "").toLowerCase();
                int n = 0, max = num(h.get("ps"));
                for (String[] p : products()) {
                    if (n < max && String.join(" ", p).toLowerCase().contains(q)) {
                        sb.append("<other label=\"").append(esc(p[0])).append("\"><call type=\"false\" target=\"").append(esc(p[3])).append("\"/></other>");
                        n++;
                    }
                }
                return n == 0 ? reply(op, "3", "nothing found", "") : reply(op, "0", n + " found", "<home label=\"" + esc(q) + "\">" + sb + "</home>");
            }
            case "35": {
                StringBuilder sb = new StringBuilder();
                List<String[]> all = products();
                int from = num(h.get("index")), max = num(h.get("list"));
                for (int i = Math.max(from, 0); i < all.size() && i < from + max; i++) {
                    String[] p = all.get(i);
                    sb.append("<pr><pn>").append(esc(p[0])).append("</pn><pt>").append(esc(p[1])).append("</pt><tx>").append(esc(p[2])).append("</tx></pr>");
                }
                return reply(op, "0", all.size() + " products", sb.toString());
            }
            case "18": {
                // fetchPlaylists: the uploaded files, each with its address
                StringBuilder sb = new StringBuilder();
                for (Item u : uploads) {
                    sb.append("<pl><pn>").append(esc(u.get("filename"))).append("</pn><mu>http://www.vendor.example/station/media/").append(u.get("id")).append("</mu></pl>");
                }
                return reply(op, "0", uploads.size() + " files", sb.toString());
            }
            case "33":
                pushRegistry = h.getOrDefault("pushregistry", "");
                log("push registry", item("id", pushRegistry));
                return reply(op, "0", "registered", "");
            case "48":
                details.add(log("detail", item("d", h.get("d"), "n", h.get("n"))));
                return reply(op, "0", "requested", "");
            case "17":
                statusUpdates++;
                log("status", item("updates", "" + statusUpdates));
                return reply(op, "0", "updated", "");
            case "47":
                // fetchStatusCode: 1 once the phone has sent its status (updateStatus), else 0
                return reply(op, statusUpdates > 0 ? "1" : "0", "status", "");
            default:
                return reply(op, "-1", "unknown operation", "");
        }
    }

    private static String reply(String cd, String rs, String tx, String rest) {
        return "<rp><op><cd>" + cd + "</cd><rs>" + rs + "</rs><tx>" + esc(tx) + "</tx></op>" + rest + "</rp>";
    }

    private Item item(String... kv) {
        Item it = new Item();
        for (int i = 0; i < kv.length; i += 2) {
            it.put(kv[i], kv[i + 1] == null ? "" : kv[i + 1]);
        }
        return it;
    }

    private static Item log(String what, Item it) {
        System.out.println("station: " + what + " " + it + (it.file != null ? " +" + it.file.length + " bytes" : ""));
        return it;
    }

    private static Item find(List<Item> list, String id) {
        for (Item it : list) {
            if (it.get("id").equals(id)) {
                return it;
            }
        }
        return null;
    }

    private static int num(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    private static List<String[]> products() {
        List<String[]> list = new Vector<>();
        for (String line : read("products.lst").split("\n")) {
            String[] p = line.split("\\|");
            if (p.length == 4) {
                list.add(p);
            }
        }
        return list;
    }

    private static String read(String name) {
        try {
            return new String(Files.readAllBytes(new File(DATA, name).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    /** MessageEncoder's pairs: two hex digits of length, then that many bytes in hex; zero padding ends them. */
    private static List<String> pairs(String hex) {
        List<String> list = new Vector<>();
        int i = 0;
        while (i + 2 <= hex.length()) {
            int len = Integer.parseInt(hex.substring(i, i + 2), 16);
            if (len == 0 && hex.substring(i).matches("0*") || i + 2 + 2 * len > hex.length()) {
                break;
            }
            list.add(new String(hexToBytes(hex.substring(i + 2, i + 2 + 2 * len)), StandardCharsets.UTF_8));
            i += 2 + 2 * len;
        }
        return list;
    }

    /** The parts of ServerApi's multipart bodies: text parts as strings, FileUp as bytes. */
    private static Map<String, Object> multipart(String type, byte[] body) {
        Map<String, Object> parts = new LinkedHashMap<>();
        if (type == null || !type.contains("boundary=")) {
            return parts;
        }
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split("\r\n--" + type.substring(type.indexOf("boundary=") + 9), -1)) {
            int blank = part.indexOf("\r\n\r\n"), name = part.indexOf("name=\"");
            if (blank < 0 || name < 0 || name > blank) {
                continue;
            }
            String key = part.substring(name + 6, part.indexOf('"', name + 6));
            byte[] data = part.substring(blank + 4).getBytes(StandardCharsets.ISO_8859_1);
            parts.put(key, key.equals("FileUp") ? data : new String(data, StandardCharsets.UTF_8));
        }
        return parts;
    }

    /** Hex of the deciphered blocks. */
    private static String decrypt(String hex, int[] key) {
        return toHex(xtea(hexToBytes(hex), key, true));
    }

    /** ServerApi.xteaBlock over each 8-byte block (zero-padded), 32 rounds, little-endian words. */
    static byte[] xtea(byte[] in, int[] key, boolean decipher) {
        byte[] data = new byte[(in.length + 7) / 8 * 8];
        System.arraycopy(in, 0, data, 0, in.length);
        for (int i = 0; i < data.length; i += 8) {
            int y = data[i] & 255 | (data[i + 1] & 255) << 8 | (data[i + 2] & 255) << 16 | data[i + 3] << 24;
            int z = data[i + 4] & 255 | (data[i + 5] & 255) << 8 | (data[i + 6] & 255) << 16 | data[i + 7] << 24;
            final int delta = 0x9e3779b9;
            if (!decipher) {
                for (int n = 0, sum = 0; n < 32; n++) {
                    y += (z << 4 ^ z >> 5) + z ^ sum + key[sum & 3];
                    sum += delta;
                    z += (y << 4 ^ y >> 5) + y ^ sum + key[(sum >>> 11) & 3];
                }
            } else {
                for (int n = 0, sum = 0xC6EF3720; n < 32; n++) {
                    z -= (y << 4 ^ y >> 5) + y ^ sum + key[(sum >>> 11) & 3];
                    sum -= delta;
                    y -= (z << 4 ^ z >> 5) + z ^ sum + key[sum & 3];
                }
            }
            for (int k = 0; k < 4; k++) {
                data[i + k] = (byte) (y >>> 8 * k);
                data[i + 4 + k] = (byte) (z >>> 8 * k);
            }
        }
        return data;
    }

    static String toHex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02X", b & 255));
        }
        return sb.toString();
    }

    static byte[] hexToBytes(String hex) {
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
