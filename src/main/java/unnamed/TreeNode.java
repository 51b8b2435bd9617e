/*
 * Parses XML from a byte stream into a tree of nodes, pulling one UTF-8 character at a time
 * through read, with a single slot of pushback (peeked) that lets skipSpace, readName and the
 * element loop look one character ahead. parse skips any prolog, doctype or comments and hands the
 * element to readElement, which recurses for each child and fills name, attributes, text value and
 * children. Once parsed, the getters read the tree without touching the stream: getChild,
 * getChildText and hasChild look only at direct children, while optValue searches the whole
 * subtree.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * XML element read from a stream, for the station replies and the Jabber stream alike. parse
 * reads one element and stops at its end tag, so a live socket is never read past it. Lookups of
 * a missing child or attribute give an empty node or "", never null, so calls can be chained.
 */
public final class TreeNode {
    /**
     * An empty name marks an empty node, which is what getChild returns for a missing child and
     * what hasChild tests for.
     */
    public String name = "";
    /**
     * All character data and CDATA directly inside the element, joined in order, including
     * whitespace between child elements; text inside children is not included.
     */
    public String value = "";
    /**
     * Values are stored already decoded; a repeated attribute name keeps its last value.
     */
    public Hashtable attributes = new Hashtable();
    public Vector children = new Vector();

    /**
     * Only the node that parse was called on reads; its children are filled through it and keep
     * null here.
     */
    private InputStream in;
    /**
     * -2 means nothing is pushed back; -1 cannot clash with it because readByte throws at end of
     * stream instead of returning -1.
     */
    private int peeked = -2;

    /**
     * Reads the next element of the stream into this node; prefix is unused (callers pass "").
     * The opening tag of an XMPP stream is returned on its own, as its element only ends when the
     * connection does. An end tag where an element should start, or the end of the stream, throws.
     */
    public final void parse(String prefix, InputStream input) throws IOException {
        in = input;
        // Resetting the pushback and all content lets one node be reused for the next stanza
        // without keeping a character or a child from the last one.
        peeked = -2;
        name = "";
        value = "";
        attributes.clear();
        children.removeAllElements();
        while (true) {
            int c = skipSpace();
            if (c != '<') {
                throw new IOException("XML: '<' expected");
            }
            c = read();
            // Declarations such as <?xml ...?>, doctypes and comments ahead of the element are
            // skipped, and the loop goes on to the next '<'.
            if (c == '?' || c == '!') {
                skipMarkup(c);
            } else if (c == '/') {
                // The end tag's name is read only to build the message.
                throw new IOException("XML: end tag </" + readUntil('>') + ">");
            } else {
                // The first letter of the name was read to tell it from markup, so it goes back
                // for readName.
                unread(c);
                readElement(this);
                return;
            }
        }
    }

    private void readElement(TreeNode node) throws IOException {
        node.name = readName();
        int c;
        while (true) {
            c = skipSpace();
            // A '/' before '>' ends an empty element such as <a/>, whose value stays "" and which
            // has no children.
            if (c == '/') {
                expect('>');
                return;
            }
            if (c == '>') {
                break;
            }
            unread(c);
            String key = readName();
            // Every attribute needs '=' followed by a quoted value; a bare attribute name throws
            // here.
            if (skipSpace() != '=') {
                throw new IOException("XML: '=' expected");
            }
            // The quote is whichever non-space character follows '=', so both ' and " work, and
            // the value runs to the next occurrence of that same character.
            int quote = skipSpace();
            node.attributes.put(key, decode(readUntil((char) quote)));
        }
        // The stream header has no end tag until the connection closes, so reading its content
        // would block; its attributes are kept and it is returned at once.
        if (node.name.equals("stream:stream")) {
            return;
        }
        StringBuffer text = new StringBuffer();
        StringBuffer raw = new StringBuffer();
        while (true) {
            // Character data is gathered raw up to the next '<' and only then decoded, so an
            // entity is never split across two decode calls.
            c = read();
            if (c != '<') {
                raw.append((char) c);
                continue;
            }
            // character data is decoded up to each tag; CDATA is taken as it stands
            text.append(decode(raw.toString()));
            raw.setLength(0);
            c = read();
            if (c == '/') {
                // The end tag's name is not compared with the opening name; any end tag closes the
                // current element.
                readUntil('>');
                node.value = text.toString();
                return;
            } else if (c == '!') {
                c = read();
                if (c == '[') {
                    // Skips "CDATA[" up to its bracket; the section then runs to the first "]]>",
                    // which is dropped, so <![CDATA[a<b]]> adds "a<b" unchanged.
                    readUntil('[');
                    StringBuffer data = new StringBuffer();
                    while (!data.toString().endsWith("]]>")) {
                        data.append((char) read());
                    }
                    text.append(data.toString().substring(0, data.length() - 3));
                } else {
                    // Not CDATA, so the character goes back for skipMarkup, which reads it as the
                    // first of the two characters it checks for "--".
                    unread(c);
                    skipMarkup('!');
                }
            } else if (c == '?') {
                skipMarkup('?');
            } else {
                unread(c);
                // Each child is read recursively through this node's stream and pushback, then
                // added in document order.
                TreeNode child = new TreeNode();
                readElement(child);
                node.children.addElement(child);
            }
        }
    }

    private void skipMarkup(int kind) throws IOException {
        if (kind == '!') {
            int a = read();
            int b = read();
            if (a == '-' && b == '-') {
                int last1 = 0;
                int last2 = 0;
                int c;
                // last1 and last2 hold the two characters before c, so only "-->" ends a comment;
                // a lone '>' inside it, as in "a > b", does not.
                while (!((c = read()) == '>' && last1 == '-' && last2 == '-')) {
                    last2 = last1;
                    last1 = c;
                }
                return;
            }
        }
        // Other declarations and processing instructions end at their first '>'; for '?' that is
        // the '>' of "?>".
        readUntil('>');
    }

    private String readName() throws IOException {
        StringBuffer sb = new StringBuffer();
        int c = skipSpace();
        // A name ends at '>', '/', '=' or any character up to space, including control characters;
        // the terminator is pushed back for the caller.
        while (c != '>' && c != '/' && c != '=' && c > ' ') {
            sb.append((char) c);
            c = read();
        }
        unread(c);
        return sb.toString();
    }

    private void expect(char ch) throws IOException {
        if (read() != ch) {
            throw new IOException("XML: '" + ch + "' expected");
        }
    }

    private String readUntil(char end) throws IOException {
        StringBuffer sb = new StringBuffer();
        int c;
        // There is no length bound; end of stream ends the loop through the exception from
        // readByte.
        while ((c = read()) != end) {
            sb.append((char) c);
        }
        return sb.toString();
    }

    private int skipSpace() throws IOException {
        int c;
        do {
            // Every character at or below space, including tabs, newlines and control characters,
            // counts as whitespace.
            c = read();
        } while (c <= ' ');
        return c;
    }

    private void unread(int c) {
        // Only one character fits; each unread in this class is followed by a read before the next
        // unread, so none is overwritten.
        peeked = c;
    }

    /**
     * One character, decoded from UTF-8 byte by byte so that nothing past the element is taken.
     */
    private int read() throws IOException {
        if (peeked != -2) {
            int c = peeked;
            peeked = -2;
            return c;
        }
        int b = readByte();
        if (b < 0x80) {
            return b;
        }
        // The lead byte sets the number of continuation bytes; for "é", sent as C3 A9, extra is 1,
        // the mask keeps 0x03, and (0x03 << 6) | 0x29 gives 0xE9.
        int extra = b >= 0xF0 ? 3 : b >= 0xE0 ? 2 : 1;
        int code = b & (0x3F >> extra);
        for (int i = 0; i < extra; i++) {
            code = (code << 6) | (readByte() & 0x3F);
        }
        // Characters beyond U+FFFF don't fit in one Java char, so they become '?'.
        return code > 0xFFFF ? '?' : code;
    }

    private int readByte() throws IOException {
        int b = in.read();
        if (b < 0) {
            throw new IOException("XML: end of stream");
        }
        return b;
    }

    private static String decode(String s) {
        int amp = s.indexOf('&');
        // Without any '&' there is nothing to decode and the string is returned as it is.
        if (amp < 0) {
            return s;
        }
        StringBuffer sb = new StringBuffer(s.substring(0, amp));
        for (int i = amp; i < s.length(); i++) {
            char c = s.charAt(i);
            int semi = s.indexOf(';', i);
            // A '&' with no later ';' is copied as a plain character.
            if (c != '&' || semi < 0) {
                sb.append(c);
                continue;
            }
            String entity = s.substring(i + 1, semi);
            if (entity.equals("amp")) {
                sb.append('&');
            } else if (entity.equals("lt")) {
                sb.append('<');
            } else if (entity.equals("gt")) {
                sb.append('>');
            } else if (entity.equals("quot")) {
                sb.append('"');
            } else if (entity.equals("apos")) {
                sb.append('\'');
            } else if (entity.startsWith("#x")) {
                // Numeric references are cast to char, so "&#x41;" and "&#65;" both give 'A'; a
                // malformed number throws NumberFormatException out of parse.
                sb.append((char) Integer.parseInt(entity.substring(2), 16));
            } else if (entity.startsWith("#")) {
                sb.append((char) Integer.parseInt(entity.substring(1)));
            } else {
                // An unknown entity such as "&nbsp;" is kept exactly as written.
                sb.append(s.substring(i, semi + 1));
            }
            // Jumps to the ';', and the loop's i++ then moves past it.
            i = semi;
        }
        return sb.toString();
    }

    public final String getName() {
        return name;
    }

    public final String name() {
        return name;
    }

    public final String getAttribute(String key) {
        String v = (String) attributes.get(key);
        return v == null ? "" : v;
    }

    public final TreeNode getChild(String childName) {
        for (int i = 0; i < children.size(); i++) {
            TreeNode child = (TreeNode) children.elementAt(i);
            if (child.name.equals(childName)) {
                return child;
            }
        }
        // A fresh empty node rather than null, so a chain like
        // getChild("bind").getChildText("jid") gives "" instead of throwing.
        return new TreeNode();
    }

    public final TreeNode child(String childName) {
        return getChild(childName);
    }

    public final String getChildText(String childName) {
        return getChild(childName).value;
    }

    public final String text(String childName) {
        return getChildText(childName);
    }

    public final String text() {
        return value;
    }

    public final boolean hasChild(String childName) {
        return !getChild(childName).name.equals("");
    }

    /**
     * Text of the first element of that name anywhere below this one, or null when there is none.
     */
    public final String optValue(String childName) {
        for (int i = 0; i < children.size(); i++) {
            TreeNode child = (TreeNode) children.elementAt(i);
            // Depth first: a child's descendants are searched before its later siblings, so the
            // first match in document order wins.
            String found = child.name.equals(childName) ? child.value : child.optValue(childName);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public final boolean hasType(String type) {
        return getAttribute("type").equals(type);
    }

    public final String toString() {
        StringBuffer sb = new StringBuffer("<").append(name);
        // Attributes come in Hashtable order, values and text are written as stored without
        // escaping them again, and the text is placed before all children.
        for (Enumeration e = attributes.keys(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            sb.append(' ').append(key).append("=\"").append(attributes.get(key)).append('"');
        }
        sb.append('>').append(value);
        for (int i = 0; i < children.size(); i++) {
            sb.append(children.elementAt(i).toString());
        }
        return sb.append("</").append(name).append('>').toString();
    }
}
