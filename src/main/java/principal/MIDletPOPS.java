/*
 * Starts the application and saves accounts on exit. On first start it creates the AppState
 * canvas, shows it and runs it on its own thread. On exit it joins every account whose type is not
 * 0 into one string, stores it through RmsStorage and then calls AppState.onExit.
 */
package principal;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.Account;
import unnamed.AppState;
import unnamed.Painter;
import unnamed.RmsStorage;

public class MIDletPOPS extends MIDlet {
    public AppState mainCanvas;
    public boolean paused = false;
    public Display display;

    public void startApp() {
        // A resume after pauseApp returns here, so the existing canvas and its thread are kept
        // rather than built again.
        if (paused) {
            paused = false;
            return;
        }
        display = Display.getDisplay(this);
        mainCanvas = new AppState(this);
        display.setCurrent(mainCanvas);
        new Thread(mainCanvas).start();
    }

    public void pauseApp() {
        paused = true;
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        String saved = "";
        for (int index = 0; index < Painter.accounts.size(); index++) {
            Account account = (Account) Painter.accounts.elementAt(index);
            if (account.type != 0) {
                saved = saved + account.toString();
            }
        }
        RmsStorage.saveAccount(saved);
        AppState.onExit();
    }
}
