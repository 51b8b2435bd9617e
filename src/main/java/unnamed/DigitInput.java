package unnamed;

/**
 * Digit and '#' entry into text, at most maxLength chars. A key press leaves a pending character
 * at cursor. A background thread commits it by moving the cursor on once timeoutMs (200 ms) passes
 * with no new key.
 */
public final class DigitInput implements Runnable 
{
  public DigitInput(String text, int maxLength)
  {
    cursor = 0;
    pendingChar = "";
    lastKey = 0;
    snapshot = "";
    timerRunning = false;
    keyReset = false;
    lastKeyTime = 0L;
    timeoutMs = 200L;
    this.text = text;
    this.maxLength = maxLength;
    locked = false;
  }

  public final synchronized int onKeyPressed(int key)
  {
    if (key >= 48 && key <= 57 || key == 35)
    {
      // A full text still accepts keys while a character is pending, since the new key may only
      // replace it.
      if (text.length() < maxLength || cursor < maxLength && text.length() == maxLength && timerRunning)
      {
        String s = "";
        lastKeyTime = System.currentTimeMillis();
        // The first key after an idle spell, or after a cursor or delete key, starts the timer
        // thread and saves the text as snapshot.
        if (!timerRunning || keyReset)
        {
          timer = new Thread(this);
          timerRunning = true;
          keyReset = false;
          pendingChar = "";
          snapshot = text;
          timer.start();
          lastKey = key;
        }
        // a different key commits the character typed before it, if the text had room to show it
        if (lastKey != key)
        {
          String before = snapshot.substring(0, cursor);
          String after = snapshot.substring(cursor);
          if (text.length() > snapshot.length())
          {
            snapshot = before + pendingChar + after;
            cursor++;
          }
          pendingChar = "";
        }
        // Rebuilding from snapshot makes repeated presses of one key replace the pending character
        // instead of adding more.
        text = snapshot;
        lastKey = key;
        switch (key)
        {
          case 49:
            s = "1";
            break;
          case 50:
            s = "2";
            break;
          case 51:
            s = "3";
            break;
          case 52:
            s = "4";
            break;
          case 53:
            s = "5";
            break;
          case 54:
            s = "6";
            break;
          case 55:
            s = "7";
            break;
          case 56:
            s = "8";
            break;
          case 57:
            s = "9";
            break;
          case 48:
            s = "0";
            break;
          case 35:
            s = "#";
            break;
        }
        if (s.length() != 0 && text.length() < maxLength)
        {
          String before = text.substring(0, cursor);
          String after = text.substring(cursor);
          text = before + s + after;
        }
        pendingChar = s;
      }
    }
    else if (key == 8 || key == 7 || key == 3 && locked)
    {
      // Removes the char before cursor, or the first char when cursor is 0. A pending char sits
      // just after the cursor, so the cursor first steps past it.
      if (timerRunning && !keyReset && text.length() > snapshot.length())
        cursor++;
      if (text.length() > 0)
      {
        String before, after;
        if (cursor == 0)
        {
          before = "";
          after = text.substring(1);
        } else
        {
          before = text.substring(0, cursor - 1);
          after = text.substring(cursor);
        }
        text = before + after;
      }
      if (cursor > 0)
        cursor--;
      // keyReset makes a running timer thread finish without moving the cursor.
      if (timerRunning)
        keyReset = true;
      // 0 tells the caller the field is now empty; every other path returns 1.
      if (cursor == 0 && text.length() == 0)
        return 0;
    }
    else if (key == 3)
    {
      if (cursor > 0)
        cursor--;
      if (timerRunning)
        keyReset = true;
    }
    else if (key == 4)
    {
      if (cursor < text.length())
        cursor++;
      if (timerRunning)
        keyReset = true;
    }
    return 1;
  }

  // advances the cursor once no key arrived within the timeout
  public final void run()
  {
    while (!keyReset && System.currentTimeMillis() - lastKeyTime <= timeoutMs);
    synchronized (this)
    {
      // A thread that a later key replaced leaves the fields to the new one.
      if (timer != Thread.currentThread())
        return;
      if (!keyReset && text.length() > snapshot.length())
      {
        // Caps the cursor at maxLength - 1.
        if (cursor > maxLength - 1)
          cursor = maxLength - 1;
        else
          cursor++;
      }
      timerRunning = false;
      keyReset = false;
      pendingChar = "";
    }
  }

  public String text;
  public int cursor;
  public boolean locked;
  public boolean timerRunning;
  public int maxLength;
  public String snapshot;
  public String pendingChar;
  public int lastKey;
  public Thread timer;
  public volatile boolean keyReset;
  public long lastKeyTime;
  public long timeoutMs;
}
