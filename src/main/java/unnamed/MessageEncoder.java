/*
 * Builds text messages by joining string fields, and two encoded forms that write a field as a
 * two-character hex length followed by the hex of its bytes. Each constructor fills only the
 * fields one output method reads: the three-string one serves joinFields, the boolean one
 * encodeFirstPair, and the five-string one encodeSecondPair, which puts prefix, middle and suffix
 * before the extraPart and valuePart pairs.
 */
package unnamed;

public final class MessageEncoder
{
  public String prefix;
  public String middle;
  public String suffix;
  public String keyPart;
  public String valuePart;
  public String tailPart;
  public String extraPart;

  public MessageEncoder(String prefix, String middle, String suffix)
  {
    this.prefix = prefix;
    this.middle = middle;
    this.suffix = suffix;
  }

  public MessageEncoder(boolean flag, String keyPart, String valuePart, String tailPart)
  {
    this.keyPart = keyPart;
    this.valuePart = valuePart;
    this.tailPart = tailPart;
  }

  public MessageEncoder(String prefix, String middle, String suffix, String extraPart, String valuePart)
  {
    this.prefix = prefix;
    this.middle = middle;
    this.suffix = suffix;
    this.extraPart = extraPart;
    this.valuePart = valuePart;
  }

  public final String joinFields()
  {
    return prefix + middle + suffix;
  }

  public final String encodeFirstPair()
  {
    // Lengths count the bytes that getBytes() gives in the platform's default encoding, the same
    // bytes the hex is made of. For example, keyPart "ab" gives "02" followed by the hex of its two
    // bytes.
    return toHexString(keyPart.getBytes().length) + ServerApi.toHex(keyPart.getBytes()) + toHexString(valuePart.getBytes().length) + ServerApi.toHex(valuePart.getBytes()) + tailPart;
  }

  /**
   * Starts like joinFields, then appends extraPart and valuePart as length-and-hex pairs, with no
   * trailing part.
   */
  public final String encodeSecondPair()
  {
    return prefix + middle + suffix + toHexString(extraPart.getBytes().length) + ServerApi.toHex(extraPart.getBytes()) + toHexString(valuePart.getBytes().length) + ServerApi.toHex(valuePart.getBytes());
  }

  // two hex digits for a length; larger values give a longer decimal high part
  private static String toHexString(int value)
  {
    // Splits the length into base-16 digits: 26 gives quotient 1 and remainder 10, so the result
    // is "1A"; 5 gives "05", because a zero quotient still prints as "0".
    int quotient = value / 16;
    int remainder = value % 16;
    String high, low;
    switch (quotient)
    {
      case 10:
        high = "A";
        break;
      case 11:
        high = "B";
        break;
      case 12:
        high = "C";
        break;
      case 13:
        high = "D";
        break;
      case 14:
        high = "E";
        break;
      case 15:
        high = "F";
        break;
      default:
        high = "" + quotient;
    }
    // Remainders 10 to 15 become letters and 0 to 9 stay decimal, appended after the high part.
    switch (remainder)
    {
      case 10:
        low = high + "A";
        break;
      case 11:
        low = high + "B";
        break;
      case 12:
        low = high + "C";
        break;
      case 13:
        low = high + "D";
        break;
      case 14:
        low = high + "E";
        break;
      case 15:
        low = high + "F";
        break;
      default:
        low = high + "" + remainder;
    }
    return low;

  }
}
