/*
 * Parses a string of hex digits. Characters 0–1 give hexHead; beyond ten characters, 10–11 give
 * hexTail and 12–15 a flag field; beyond sixteen, 16–17 give textLength and that many characters
 * of text follow.
 */
package unnamed;

//-----------------------------
//  Hex-encoded record
//-----------------------------
public final class PackedRecord {
    public String  rawCode;
    public byte    hexHead;
    public byte    hexTail;
    public boolean highFlag; // bit 0x8000 del campo de flags
    public boolean lowFlag = false; // bit 0x2000 del campo de flags
    public int     textLength;
    public String  text;

    public PackedRecord(String code) throws Exception {
        rawCode = code;
        hexHead = Byte.parseByte("" + code.charAt(0) + code.charAt(1), 16);
        if (code.length() > 10) {
            hexTail  = Byte.parseByte("" + code.charAt(10) + code.charAt(11), 16);
            // Byte.parseByte rejects pairs above 7F, so such codes make the constructor throw.
            highFlag = (Integer.parseInt(code.substring(12, 16), 16) & 32768) == 32768;
            lowFlag  = (Integer.parseInt(code.substring(12, 16), 16) & 8192) == 8192;
            if (code.length() > 16) {
                textLength = Integer.parseInt("" + code.charAt(16) + code.charAt(17), 16);
                text = code.substring(18, 18 + textLength);
            }
        }
    }

}
