/*
 * Draws one string at a point with a stored font, and splits text into lines no wider than a pixel
 * width. Lines break at the last space that fits, at '\n' or '^', or mid-word when no space is
 * available. wrapText runs the same scan twice: first it counts the lines, then it fills an array
 * of exactly that size. Widths are the font's charWidth values summed character by character.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextLayout {

    public Font font;
    
    public int fontHeight;
    
    /**
     * Vertical step between lines. The one-argument constructor sets it to the font height.
     */
    public int lineSpacing;

    public TextLayout( Font font ) {
        this.font = font;
        fontHeight = font.getHeight();
        lineSpacing = fontHeight;
    }
    
    public TextLayout( Font font, int lineSpacing ) {
        this.font = font;
        this.lineSpacing = lineSpacing;
        fontHeight = font.getHeight();
    }

    private int charWidth( char c ) {
        return font.charWidth( c );
    }



    
   
    
   
    
    
   
    
    
    
    
    /**
     * The TOP | LEFT anchor makes (x, y) the string's top-left corner. The color and font stay set
     * on g after the call.
     */
    public final void drawText(Graphics g, String text, int x, int y, int color) {
        
        g.setColor(color);
        g.setFont(font);
        g.drawString( text, x, y, Graphics.TOP | Graphics.LEFT );
        
    }
    
    
    /* wrapText
     * -------------------------------------------------------------------
     * DESCRIPTION
     * Wrap text according to width
     * 
     * PARAMETERS
     * @param text String to be wrapped
     * @param width Maximum width of text
     * 
     * RETURN
     * Array of strings having all wrapped lines on each index.
     *  */
    public final String[] wrapText(String text, int width) {
        int limit = text.length();
        
        // the first pass only counts the lines; the array is allocated after it
        // and filled by the second pass
        boolean eval = false;
        
        String[] lines = null;
        // number of lines, position of last space, width of line, charwidth, character position
        int nol, nos, wol, ww,  cp;
        for (int i=1;i>=0;i--) {
            int p = 0;
            nol = 0;
            wol = 0;
            nos = -1;
            // Case 0 fills and case 1 counts. Their branches must stay identical, or the filling
            // pass writes past the array or leaves nulls.
            switch( i ) {
                case 0:
                for(cp=0; cp<limit; ++cp) {
                    char currentChar = text.charAt( cp );
                    if( currentChar == ' ' ) {
                        nos = cp;
                    }
                    if (currentChar == '\n' || currentChar == '^') {
                        // A break at line start or right after another break has wol 0 and adds no
                        // line, so "ab^^cd" yields "ab" and "cd".
                        if(wol!= 0) {
                            lines[nol] = text.substring(p, cp);
                            nol++;
                            wol = 0;
                        }
                        p = cp + 1;
                        // nos equal to the break position is below the new p, so no earlier space
                        // can serve as a break point for the new line.
                        nos = cp;
                        continue;
                    }
                    ww = charWidth( currentChar );
                    if ( (wol + ww) <= (width) ) {
                        wol += ww;
                    }
                    else if( nos != -1 && nos > p ) {
                        lines[nol] = text.substring(p, nos);
                        nol++;
                        wol = 0;
                        cp = nos + 1;
                        p = cp;
                        // nos below p keeps the used space from being chosen again.
                        nos = p - 1;
                        cp--;
                    }
                    else {
                        // With no space in this line, it breaks before the current character, and
                        // cp-- makes the loop measure that character again as the start of the
                        // next line.
                        lines[nol] = text.substring(p, cp);
                        nol++;
                        wol = 0;
                        p = cp;
                        cp--;
                    }
                }
                // Whatever follows the last break becomes the final line.
                if( wol > 0 ) {
                    lines[nol] = text.substring(p, limit);
                    nol++;
                }
                break;
                case 1:
                for(cp=0; cp<limit; ++cp) {
                    char currentChar = text.charAt( cp );
                    if( currentChar == ' ' )
                        nos = cp;
                    if (currentChar == '\n' || currentChar == '^') {
                        if(wol != 0) {
                            nol++;
                            wol = 0;
                        }
                        p = cp + 1;
                        nos = cp;
                        continue;
                    }
                    ww = charWidth( currentChar );
                    if ((wol + ww) <= (width)) {
                        wol += ww;
                    } else if( nos != -1 && nos > p ) {
                        nol++;
                        wol = 0;
                        cp = nos + 1;
                        p = cp;
                        nos = p - 1;
                        cp--;
                    } else {
                        nol++;
                        wol = 0;
                        p = cp;
                        cp--;
                    }
                }
                if( wol > 0 )
                    nol++;
                break;
            }
            if( eval == false ) {
                eval = true;
                // Sized from the counting pass, so empty text gives a zero-length array.
                lines = new String[nol];
            }
        }
        return lines;
    }

}
