/*
 * Turns keypad presses into text by multi-tap. Repeated presses of one key within a second cycle a
 * single pending character through that key's letters, digit and accented forms. A pause, a
 * different key, or a cursor or delete key fixes that character in place. handleKey changes text,
 * snapshot, pendingText and cursor under the object lock, and on the first press of a sequence it
 * starts a thread that runs run on this same object. That thread waits until a commit is requested
 * or the last press is over 1000 ms old. Then, under the lock, it moves the cursor past the
 * pending character and clears the sequence state, unless reset or a newer sequence has replaced
 * it.
 */
package unnamed;

public final class MultiTapInput implements Runnable {
   /**
    * Insertion point in text. While a character is pending, this is that character's index, and
    * the cursor moves past it only when it is committed.
    */
   public int cursor = 0;
   /**
    * The character being cycled, or "" when none is pending. Its first char picks the next symbol
    * in the key's cycle.
    */
   public String pendingText = "";
   /**
    * Key code of the sequence in progress. A press with a different code commits the pending
    * character.
    */
   public int lastKey = 0;
   /**
    * The text without the pending character. Each press rebuilds text from it, so a new symbol
    * replaces the old pending one instead of being added after it.
    */
   public String snapshot = "";
   public Thread timer;
   /**
    * True from the first press of a sequence until its timer finishes. While it is false, the next
    * digit key starts a new sequence.
    */
   public boolean timerRunning = false;
   /**
    * Set by cursor and delete keys while a timer runs. It ends the timer's wait and makes the next
    * digit key start a new sequence.
    */
   public boolean commitRequested = false;
   public long lastKeyTime = 0L;
   /**
    * The visible text, which includes the pending character when one is shown.
    */
   public String text;
   public int maxLength;
   /**
    * Set by reset and cleared by every handleKey call. While it is set, a finishing timer does not
    * move the cursor.
    */
   public boolean cancelled = false;
   /**
    * When true, key 3 deletes like keys 7 and 8 instead of moving the cursor left. The constructor
    * sets it false.
    */
   public boolean backspaceEnabled;
   public int spareCounter = 0;
   public int spareValue = 0;

   public MultiTapInput(String initialText, int maxLength) {
      this.text = initialText;
      this.maxLength = maxLength;
      this.backspaceEnabled = false;
   }

   /**
    * Sets cancelled and drops timer so a timer thread still waiting ends without touching the
    * fields. Clearing timerRunning makes the next key start a fresh thread.
    */
   public final synchronized void reset() {
      this.cancelled = true;
      this.timer = null;
      this.timerRunning = false;
      this.cursor = 0;
      this.text = "";
      this.pendingText = "";
      this.lastKey = 0;
      this.snapshot = "";
      this.lastKeyTime = 0L;
   }

   /**
    * Applies one key code and returns 0 only when a delete leaves the text empty with the cursor
    * at 0, otherwise 1. Codes 48 to 57, 35 and 42 are those of the characters '0' to '9', '#' and
    * '*' and go through multi-tap. Codes 7 and 8 delete, and so does 3 when backspaceEnabled is
    * set. Otherwise 3 and 4 move the cursor left and right, and any other code changes nothing.
    */
   public final synchronized int handleKey(int key) {
      this.cancelled = false;
      if (key >= 48 && key <= 57 || key == 35 || key == 42) {
         // Accepts the press when the field has room, or when it is full but a timer runs and the
         // cursor is below maxLength, so the pending character may be replaced. Example: maxLength
         // 3, snapshot "ab", pending "c" shown as "abc", cursor 2: another press is taken. A full
         // field with no timer ignores the key.
         if (this.text.length() < this.maxLength || this.cursor < this.maxLength && this.text.length() == this.maxLength && this.timerRunning) {
            String symbol = "";
            // Each accepted press pushes the timeout back, so steady tapping keeps one character
            // pending.
            this.lastKeyTime = System.currentTimeMillis();
            // First press of a sequence, or the first after a cursor or delete key ended one: keep
            // the text without a pending character and start the commit timer.
            if (!this.timerRunning || this.commitRequested) {
               this.timer = new Thread(this);
               this.timerRunning = true;
               this.commitRequested = false;
               this.pendingText = "";
               // Everything now in text is fixed, including a character left pending when a cursor
               // or delete key ended the last sequence.
               this.snapshot = this.text;
               this.timer.start();
               // Setting lastKey here keeps the check below from committing anything on the first
               // press.
               this.lastKey = key;
            }

            // A different key while a character is pending commits that character into snapshot at
            // the cursor and moves past it. The timer keeps running and now times the new key's
            // character. A pending character that a full field never showed is dropped instead.
            if (this.lastKey != key) {
               String head = this.snapshot.substring(0, this.cursor);
               String tail = this.snapshot.substring(this.cursor);
               // text is longer than snapshot only when the pending character was actually
               // inserted. Example: snapshot "ab", cursor 2, text "abc", then another key gives
               // snapshot "abc" and cursor 3.
               if (this.text.length() > this.snapshot.length()) {
                  this.snapshot = head + this.pendingText + tail;
                  ++this.cursor;
               }
               this.pendingText = "";
            }

            // Drops the shown pending character so that the symbol chosen below is inserted at the
            // same cursor.
            this.text = this.snapshot;
            this.lastKey = key;
            // With nothing pending this stays a space, which the 0 key reads as the start of its
            // cycle.
            char previousChar = 32;
            if (this.pendingText.length() > 0) {
               previousChar = this.pendingText.charAt(0);
            }

            // Each case picks the successor of the pending character in that key's cycle. It picks
            // the first symbol when nothing is pending or the cycle's last symbol is pending.
            // Example for code 50, the '2' key: a, b, c, 2, A, B, C, à, á, ä, â, Ç, then a again.
            switch (key) {
               case 35:
                  symbol = "#";
                  break;
               case 42:
                  symbol = "*";
                  break;
               case 48:
                  // Key 0 alternates: no pending character or a pending "0" gives a space, and a
                  // pending space, char 32, gives "0".
                  if (this.pendingText != "" && this.pendingText != "0") {
                     if (previousChar == 32) {
                        symbol = "0";
                     }
                  } else {
                     symbol = " ";
                  }
                  break;
               case 49:
                  // Key 1 starts with "." and steps through punctuation and "¿" to "1". A pending
                  // "1" wraps back to ".".
                  if (this.pendingText != "" && this.pendingText != "1") {
                     if (previousChar == '.') {
                        symbol = ",";
                     } else if (previousChar == ',') {
                        symbol = "-";
                     } else if (previousChar == '-') {
                        symbol = "_";
                     } else if (previousChar == '_') {
                        symbol = "@";
                     } else if (previousChar == '@') {
                        symbol = "/";
                     } else if (previousChar == '/') {
                        symbol = "!";
                     } else if (previousChar == '!') {
                        symbol = "'";
                     } else if (previousChar == '\'') {
                        symbol = "?";
                     } else if (previousChar == '?') {
                        symbol = "¿";
                     } else if (previousChar == '¿') {
                        symbol = "1";
                     }
                  } else {
                     symbol = ".";
                  }
                  break;
               case 50:
                  if (this.pendingText == "" || this.pendingText == "Ç") {
                     symbol = "a";
                  } else if (previousChar == 'a') {
                     symbol = "b";
                  } else if (previousChar == 'b') {
                     symbol = "c";
                  } else if (previousChar == 'c') {
                     symbol = "2";
                  } else if (previousChar == '2') {
                     symbol = "A";
                  } else if (previousChar == 'A') {
                     symbol = "B";
                  } else if (previousChar == 'B') {
                     symbol = "C";
                  } else if (previousChar == 'C') {
                     symbol = "à";
                  } else if (previousChar == 'à') {
                     symbol = "á";
                  } else if (previousChar == 'á') {
                     symbol = "ä";
                  } else if (previousChar == 'ä') {
                     symbol = "â";
                  } else if (previousChar == 'â') {
                     symbol = "Ç";
                  }
                  break;
               case 51:
                  if (this.pendingText == "" || this.pendingText == "ê") {
                     symbol = "d";
                  } else if (previousChar == 'd') {
                     symbol = "e";
                  } else if (previousChar == 'e') {
                     symbol = "f";
                  } else if (previousChar == 'f') {
                     symbol = "3";
                  } else if (previousChar == '3') {
                     symbol = "D";
                  } else if (previousChar == 'D') {
                     symbol = "E";
                  } else if (previousChar == 'E') {
                     symbol = "F";
                  } else if (previousChar == 'F') {
                     symbol = "è";
                  } else if (previousChar == 'è') {
                     symbol = "é";
                  } else if (previousChar == 'é') {
                     symbol = "ë";
                  } else if (previousChar == 'ë') {
                     symbol = "ê";
                  }
                  break;
               case 52:
                  if (this.pendingText == "" || this.pendingText == "î") {
                     symbol = "g";
                  } else if (previousChar == 'g') {
                     symbol = "h";
                  } else if (previousChar == 'h') {
                     symbol = "i";
                  } else if (previousChar == 'i') {
                     symbol = "4";
                  } else if (previousChar == '4') {
                     symbol = "G";
                  } else if (previousChar == 'G') {
                     symbol = "H";
                  } else if (previousChar == 'H') {
                     symbol = "I";
                  } else if (previousChar == 'I') {
                     symbol = "ì";
                  } else if (previousChar == 'ì') {
                     symbol = "í";
                  } else if (previousChar == 'í') {
                     symbol = "ï";
                  } else if (previousChar == 'ï') {
                     symbol = "î";
                  }
                  break;
               // The 5, 7 and 9 keys have no accented forms, so their digit is the last step
               // before wrapping to the first letter.
               case 53:
                  if (this.pendingText == "" || this.pendingText == "5") {
                     symbol = "j";
                  } else if (previousChar == 'j') {
                     symbol = "k";
                  } else if (previousChar == 'k') {
                     symbol = "l";
                  } else if (previousChar == 'l') {
                     symbol = "J";
                  } else if (previousChar == 'J') {
                     symbol = "K";
                  } else if (previousChar == 'K') {
                     symbol = "L";
                  } else if (previousChar == 'L') {
                     symbol = "5";
                  }
                  break;
               case 54:
                  if (this.pendingText == "" || this.pendingText == "ô") {
                     symbol = "m";
                  } else if (previousChar == 'm') {
                     symbol = "n";
                  } else if (previousChar == 'n') {
                     symbol = "o";
                  } else if (previousChar == 'o') {
                     symbol = "6";
                  } else if (previousChar == '6') {
                     symbol = "ñ";
                  } else if (previousChar == 'ñ') {
                     symbol = "M";
                  } else if (previousChar == 'M') {
                     symbol = "N";
                  } else if (previousChar == 'N') {
                     symbol = "O";
                  } else if (previousChar == 'O') {
                     symbol = "Ñ";
                  } else if (previousChar == 'Ñ') {
                     symbol = "ò";
                  } else if (previousChar == 'ò') {
                     symbol = "ó";
                  } else if (previousChar == 'ó') {
                     symbol = "ö";
                  } else if (previousChar == 'ö') {
                     symbol = "ô";
                  }
                  break;
               case 55:
                  if (this.pendingText == "" || this.pendingText == "7") {
                     symbol = "p";
                  } else if (previousChar == 'p') {
                     symbol = "q";
                  } else if (previousChar == 'q') {
                     symbol = "r";
                  } else if (previousChar == 'r') {
                     symbol = "s";
                  } else if (previousChar == 's') {
                     symbol = "P";
                  } else if (previousChar == 'P') {
                     symbol = "Q";
                  } else if (previousChar == 'Q') {
                     symbol = "R";
                  } else if (previousChar == 'R') {
                     symbol = "S";
                  } else if (previousChar == 'S') {
                     symbol = "7";
                  }
                  break;
               case 56:
                  if (this.pendingText == "" || this.pendingText == "û") {
                     symbol = "t";
                  } else if (previousChar == 't') {
                     symbol = "u";
                  } else if (previousChar == 'u') {
                     symbol = "v";
                  } else if (previousChar == 'v') {
                     symbol = "8";
                  } else if (previousChar == '8') {
                     symbol = "T";
                  } else if (previousChar == 'T') {
                     symbol = "U";
                  } else if (previousChar == 'U') {
                     symbol = "V";
                  } else if (previousChar == 'V') {
                     symbol = "ù";
                  } else if (previousChar == 'ù') {
                     symbol = "ú";
                  } else if (previousChar == 'ú') {
                     symbol = "ü";
                  } else if (previousChar == 'ü') {
                     symbol = "û";
                  }
                  break;
               case 57:
                  if (this.pendingText == "" || this.pendingText == "9") {
                     symbol = "w";
                  } else if (previousChar == 'w') {
                     symbol = "x";
                  } else if (previousChar == 'x') {
                     symbol = "y";
                  } else if (previousChar == 'y') {
                     symbol = "z";
                  } else if (previousChar == 'z') {
                     symbol = "W";
                  } else if (previousChar == 'W') {
                     symbol = "X";
                  } else if (previousChar == 'X') {
                     symbol = "Y";
                  } else if (previousChar == 'Y') {
                     symbol = "Z";
                  } else if (previousChar == 'Z') {
                     symbol = "9";
                  }
            }

            // symbol stays "" only when no branch matched. The length check skips insertion when
            // snapshot already fills the field, which leaves text equal to snapshot, so that
            // character is never shown or committed.
            if (symbol.length() != 0 && this.text.length() < this.maxLength) {
               String before = this.text.substring(0, this.cursor);
               String after = this.text.substring(this.cursor);
               this.text = before + symbol + after;
            }

            // Recorded even when not inserted, so the next press of this key still steps the cycle
            // on.
            this.pendingText = symbol;
         }
      } else if (key != 8 && key != 7 && (key != 3 || !this.backspaceEnabled)) {
         if (key == 3) {
            if (this.cursor > 0) {
               --this.cursor;
            }

            if (this.timerRunning) {
               // Ends the timer's wait without moving past the pending character. That character
               // stays in text and is fixed when the next digit key takes a new snapshot.
               this.commitRequested = true;
            }
         } else if (key == 4) {
            if (this.cursor < this.text.length()) {
               ++this.cursor;
            }

            if (this.timerRunning) {
               this.commitRequested = true;
            }
         }
      } else {
         // A pending character sits just after the cursor: step past it so that it is the one
         // removed.
         if (this.timerRunning && !this.commitRequested && this.text.length() > this.snapshot.length()) {
            ++this.cursor;
         }

         if (this.text.length() > 0) {
            String before;
            String after;
            // At cursor 0 there is no character before the cursor, so the first one is removed and
            // the cursor stays 0. Example: text "ab", cursor 2 gives "a" with cursor 1.
            if (this.cursor == 0) {
               before = "";
               after = this.text.substring(1);
            } else {
               before = this.text.substring(0, this.cursor - 1);
               after = this.text.substring(this.cursor);
            }

            this.text = before + after;
         }

         if (this.cursor > 0) {
            --this.cursor;
         }

         if (this.timerRunning) {
            // snapshot is out of date after the removal, and ending the sequence makes the next
            // digit key take a fresh one.
            this.commitRequested = true;
         }

         if (this.cursor == 0 && this.text.length() == 0) {
            return 0;
         }
      }

      return 1;
   }

   /**
    * Body of the timer thread. Each sequence gets its own thread, started from handleKey.
    */
   public final void run() {
      // Polls every 200 ms rather than sleeping a full second, because each press moves
      // lastKeyTime forward and a cursor or delete key can end the wait early.
      while(!this.commitRequested) {
         try {
            Thread.sleep(200L);
         } catch (Exception e) {
         }

         if (System.currentTimeMillis() - this.lastKeyTime > 1000L) {
            break;
         }
      }

      // Takes the lock handleKey holds, so these finishing steps never interleave with a key being
      // handled.
      synchronized (this) {
         // A timer that reset or a later sequence replaced leaves the fields to the new one.
         if (this.timer != Thread.currentThread()) {
            return;
         }

         // A timeout without a commit or reset steps the cursor past the pending character, if
         // the field had room to show it. A cursor already beyond maxLength - 1 is pulled back to
         // maxLength - 1 instead.
         if (!this.commitRequested && !this.cancelled && this.text.length() > this.snapshot.length()) {
            if (this.cursor > this.maxLength - 1) {
               this.cursor = this.maxLength - 1;
            } else {
               ++this.cursor;
            }
         }

         // Clearing these lets the next digit key pass the first-press check in handleKey and
         // start a new sequence.
         this.timerRunning = false;
         this.commitRequested = false;
         this.pendingText = "";
      }
   }
}
