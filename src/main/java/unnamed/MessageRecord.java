/*
 * Holds one message's fields as received in string form, turning the unread flag and the item
 * count into typed values and keeping an optional list of string items.
 */
package unnamed;

import java.util.Vector;

public final class MessageRecord
{

  public MessageRecord(String id, String name, String unusedThird, String subject, String unusedFifth, String body, String date, String time, String unreadFlag, String maxItemsText)
  {
    this.id = "0";
    this.date = "DD-MM-AA";
    this.time = "HH:MM";
    maxItems = -1;
    unread = false;
    this.id = id;
    this.name = name;
    this.subject = subject;
    this.body = body;
    this.date = date;
    this.time = time;
    // Only "0" counts as read; any other flag means unread.
    if (unreadFlag.compareTo("0") == 0)
      unread = false;
    else
      unread = true;
    // A count of -1 leaves items null until addItem creates it; other values size the Vector up
    // front.
    maxItems = Integer.parseInt(maxItemsText);
    if (maxItems != -1)
      items = new Vector(maxItems);
  }

  public final void addItem(String s)
  {
    if (items == null)
      items = new Vector();
    items.addElement(s);
  }

  public String id;
  public String name;
  public String subject;
  public String body;
  public String date;
  public String time;
  public boolean unread;
  public int maxItems;
  public Vector items;
}
