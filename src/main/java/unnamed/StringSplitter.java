/*
 * Splits text at each occurrence of delimiter into a queue of tokens when constructed, then hands
 * the tokens out in order through nextToken. Adjacent or trailing delimiters give empty tokens:
 * "a,,b," split on "," yields "a", "", "b", "". A null text or delimiter gives no tokens, and
 * nextToken returns null once the queue is empty.
 */
package unnamed;

import java.util.Vector;

/**
 * tokenizes strings based on delimiter substrings.
 */
public final class StringSplitter {
    private Vector tokens;
    
    public StringSplitter(String text, String delimiter) {
        this.tokens = new Vector();
        try {
            if (text != null && delimiter != null) {
                String toSplit;
                int index;
                for (toSplit = text; (index = toSplit.indexOf(delimiter)) != -1; toSplit = toSplit.substring(index + delimiter.length())) {
                    this.tokens.addElement(toSplit.substring(0, index));
                }
                // Whatever follows the last delimiter, or the whole text when there is none,
                // becomes the final token.
                this.tokens.addElement(toSplit);
            }
        } catch (Exception ex) {}
    }
    
    public final boolean hasMoreTokens() {
        if (this.tokens == null) {
            return false;
        }
        if (!this.tokens.isEmpty()) {
            return true;
        }
        return false;
    }
    
    public final String nextToken() {
        String first = null;
        if (this.tokens.size() > 0) {
            first = new String((String) this.tokens.firstElement());
            this.tokens.removeElementAt(0);
        }
        return first;
    }
}
