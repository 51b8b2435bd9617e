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

    /**
     * Layout: chars 0-1 head, 10-11 tail, 12-15 a hex flag field, 16-17 the text length, then the
     * text. Byte.parseByte rejects hex above 7F, so such a head or tail throws. Flag field "A000"
     * sets both flags.
     */
    public PackedRecord(String a_code) throws Exception {
        rawCode = a_code;
        hexHead = Byte.parseByte(new StringBuffer().append("").append(a_code.charAt(0)).append("").append(a_code.charAt(1)).toString(), 16);
        if (a_code.length() > 10) {
            hexTail  = Byte.parseByte(new StringBuffer().append("").append(a_code.charAt(10)).append("").append(a_code.charAt(11)).toString(), 16);
            highFlag = (Integer.parseInt(new StringBuffer().append("").append(a_code.substring(12, 16)).toString(), 16) & 32768) == 32768;
            lowFlag  = (Integer.parseInt(new StringBuffer().append("").append(a_code.substring(12, 16)).toString(), 16) & 8192) == 8192;
            int count  = Integer.parseInt(new StringBuffer().append("").append(a_code.substring(12, 16)).toString(), 16);
            if (a_code.length() > 16) {
                textLength = Integer.parseInt(new StringBuffer().append("").append(a_code.charAt(16)).append("").append(a_code.charAt(17)).toString(), 16);
                // textLength counts characters, so the code must hold at least 18 + textLength of
                // them.
                text = a_code.substring(18, 18 + textLength);
            }
        }
    }

}
