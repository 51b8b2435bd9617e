/*
 * Builds binary SMS frames byte by byte and checks how ProtocolFrame splits them into sender,
 * public name, subject, post title and remainder.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The field splitting of the binary SMS frames. */
public class ProtocolFrameTest {

    /**
     * Each Integer part becomes the single char of that value, and any other part becomes its
     * text. Every char is then cut to its low byte, so text parts must keep to one byte per char,
     * and multi-byte letters are given as their separate byte values.
     */
    static byte[] frame(Object... parts) {
        StringBuilder s = new StringBuilder();
        for (Object p : parts) {
            s.append(p instanceof Integer ? String.valueOf((char) ((Integer) p).intValue()) : p);
        }
        byte[] b = new byte[s.length()];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) s.charAt(i);
        }
        return b;
    }

    @Test
    public void mailFrameSplitsItsLengthPrefixedFieldsAndEndsTheSubjectAt0xFF() throws Exception {
        // The subject field is declared 4 bytes long: "Hi", the 0xFF byte and "x". The expected
        // "Hi" shows that 0xFF ends the field before its declared length.
        ProtocolFrame f = new ProtocolFrame(frame(10, 3, "bob", 5, "Bobby", 4, "Hi", 0xFF, "x", 1, "7", "summary."));
        assertEquals("bob", f.getSender());
        assertEquals("Bobby", f.getPublicName());
        assertEquals("Hi", f.getSubject());
        // no summary; a name and subject with an accented letter in the phone's encoding (UTF-8)
        f = new ProtocolFrame(frame(10, 3, "bob", 5, "Jos", 0xC3, 0xA9, 4, "Ol", 0xC3, 0xA9, 1, "7"));
        assertEquals("José", f.getPublicName());
        assertEquals("Olé", f.getSubject());
    }

    @Test
    public void channelPostByPublicNameZeroIsAnonymous() throws Exception {
        ProtocolFrame f = new ProtocolFrame(frame(15, 1, "0", 2, "Tt", "rest"));
        assertEquals("anonymous", f.getPublicName());
        assertEquals("Tt", f.getPostTitle());
        assertEquals("rest", f.getRemainder());
    }
}
