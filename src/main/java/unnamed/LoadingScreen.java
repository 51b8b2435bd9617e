/*
 * Draws a splash frame showing a rotating three-arc spinner with a message below it, and reports
 * when a timed splash has run its course. The first drawSplash call stamps the shared static
 * startTime that isExpired measures against, so drawSplash has to run before isExpired. Each frame
 * advances the spinner by 10 degrees.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * wrapper for loading message & animation splash screens.
 */
public final class LoadingScreen {
    public String message;
    public int spinnerAngle = 0;
    /**
     * 0 means no time limit; isExpired then always returns false.
     */
    public long durationMs = 0L;
    public boolean firstFrame;
    /**
     * Static, so the first frame of any splash resets the clock that every LoadingScreen reads.
     */
    public static long startTime = 0L;
    
    public LoadingScreen(String string) {
        this.firstFrame = true;
        this.message = string;
    }
    
    public LoadingScreen(String string, long ms) {
        this.firstFrame = true;
        this.message = string;
        this.durationMs = ms;
    }
    
    public final void drawSplash(Graphics g) {
        if (this.firstFrame) {
            LoadingScreen.startTime = System.currentTimeMillis();
            this.firstFrame = false;
        }
        Painter.drawBackground(g);
        drawSpinner(g, 120 - LayoutMetrics.dialogTop / 2, 160 - LayoutMetrics.dialogLeft / 2 - Painter.font.getImageHeight() / 2, LayoutMetrics.dialogLeft, LayoutMetrics.dialogTop, 40);
        Painter.font.drawCenteredOnScreen(g, this.message, 160 + LayoutMetrics.dialogWidth / 2 - Painter.font.getImageHeight() - 2);
    }
    
    /**
     * Draws three arcs, each arcWidth degrees long with 10-degree gaps between them, starting at
     * -spinnerAngle. It then fills an inner ellipse 3/5 the size of each axis, offset by a third
     * of its own size so it sits centred: width 50 gives a disc 30 wide starting 10 pixels in.
     */
    private void drawSpinner(Graphics g, int x, int y, int fullDiam, int halfDiam, int arcWidth) {
        int quarterDiam = fullDiam / 5 * 3;
        int tweenDiam = halfDiam / 5 * 3;
        g.setColor(Theme.themes[Theme.currentTheme][1]);
        g.fillArc(x, y, fullDiam, halfDiam, 0 - this.spinnerAngle, arcWidth);
        g.setColor(Theme.themes[Theme.currentTheme][0]);
        g.fillArc(x, y, fullDiam, halfDiam, 0 - this.spinnerAngle - (arcWidth + 10), arcWidth);
        g.setColor(Theme.paletteWarm[Theme.currentTheme]);
        g.fillArc(x, y, fullDiam, halfDiam, 0 - this.spinnerAngle - (arcWidth + 10) * 2, arcWidth);
        g.setColor(1583927);
        g.fillArc(x + quarterDiam / 3, y + tweenDiam / 3, quarterDiam, tweenDiam, 0, 360);
        // Advances 10 degrees per call and wraps to 0 at 360, so the pattern repeats every 36
        // frames.
        this.spinnerAngle += 10;
        if (this.spinnerAngle >= 360) {
            this.spinnerAngle = 0;
        }
    }
    
    public final boolean isExpired() {
        if (this.durationMs == 0L) {
            return false;
        }
        // Once durationMs has elapsed since the first frame, this sets ContactsScreen.initPending,
        // and does so again on every later call.
        if (System.currentTimeMillis() - LoadingScreen.startTime < this.durationMs) {
            return false;
        }
        ContactsScreen.initPending = true;
        return true;
    }
}
