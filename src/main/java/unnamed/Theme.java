/*
 * Holds the interface colour tables, all selected by the shared index currentTheme. Each theme
 * pair gives a panel colour and an accent colour; themes, panelColors and accentColors repeat
 * those pairs as rows and as columns. Each palette holds seven colours, so currentTheme must stay
 * between 0 and 6.
 */
package unnamed;

public final class Theme {

    public final static int[] themeBlue = new int[]{13434777, 14351066};
    public final static int[] themeTeal = new int[]{13802725, 14067939};
    public final static int[] themeGreen = new int[]{2596827, 13490933};
    public final static int[] themeOrange = new int[]{11912936, 13490933};
    public final static int[] themeRed = new int[]{12032633, 15389631};
    public final static int[] themePurple = new int[]{16629629, 16703679};
    public final static int[] themeClassic = new int[]{13434777, 14351066};

    
    public final static int[] paletteDefault = new int[]{5263440, 10702530, 2191803, 3361380, 8017978, 16747021, 8768055};
    public final static int[] paletteWarm = new int[]{10079232, 16168951, 5279700, 4155013, 11964270, 16686648, 10079232};
    public final static int[] paletteCool = new int[]{4809216, 8730786, 1991849, 3361637, 8083514, 14114816, 5994497};
    public final static int[] paletteDark = new int[]{5994752, 8730786, 1991849, 3361637, 8083514, 14114816, 5994497};
    public final static int[] paletteMono = new int[]{4351622, 10042578, 4351622, 3289699, 4534560, 5978390, 3952133};
    public final static int[] paletteSoft = new int[]{12908330, 15876341, 5087223, 5018055, 14058302, 16758845, 12908330};

    /**
     * Row n holds theme n's two colours, in the order panel, accent.
     */
    public final static int[][] themes = new int[][]{
        new int[]{themeBlue[0], themeBlue[1]},
        new int[]{themeTeal[0], themeTeal[1]},
        new int[]{themeGreen[0], themeGreen[1]},
        new int[]{themeOrange[0], themeOrange[1]},
        new int[]{themeRed[0], themeRed[1]},
        new int[]{themePurple[0], themePurple[1]},
        new int[]{themeClassic[0], themeClassic[1]}
    };

    /**
     * Panel borders and highlights of the chat screens, one per theme.
     */
    public final static int[] panelColors = new int[]{themeBlue[0], themeTeal[0], themeGreen[0], themeOrange[0], themeRed[0], themePurple[0], themeClassic[0]};
    /**
     * The second colour of each theme, in the same order as panelColors.
     */
    public final static int[] accentColors = new int[]{themeBlue[1], themeTeal[1], themeGreen[1], themeOrange[1], themeRed[1], themePurple[1], themeClassic[1]};

    /**
     * The index shared by every table here; the list screens read it each time they paint, so a
     * change shows on the next repaint.
     */
    public static byte currentTheme = 0;

}
