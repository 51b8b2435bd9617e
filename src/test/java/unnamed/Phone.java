package unnamed;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.ServerSocket;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEMutableImage;

import principal.MIDletPOPS;
import station.StationServer;

/**
 * Test harness: the MIDlet started in MicroEmulator in this JVM, headless, with its record stores
 * in memory, the station stand-in beside it, and the properties of src/main/jad/MIDletPOPS.jad. Keys go through AppState's own
 * mapping of the device's key codes.
 */
public final class Phone {
    public static MIDletPOPS midlet;
    /** The station stand-in, in this JVM on a free port that the HTTP proxy setting points at. */
    public static StationServer station;
    public static int stationPort;

    /** Starts the MIDlet once per JVM and waits until its canvas is current. */
    public static synchronized MIDletPOPS start() throws Exception {
        if (midlet == null) {
            System.setProperty("java.awt.headless", "true");
            ServerSocket free = new ServerSocket(0);
            stationPort = free.getLocalPort();
            free.close();
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", "" + stationPort);
            station = StationServer.start(stationPort);
            Headless.main(new String[] {"--appclassloader", "system", "--impl", "org.microemu.cldc.file.FileSystem",
                "--impl", "org.microemu.cldc.sms.SmsPushRegistry",
                "--propertiesjad", new File("src/main/jad/MIDletPOPS.jad").getAbsolutePath(), "principal.MIDletPOPS"});
            midlet = (MIDletPOPS) MIDletBridge.getCurrentMIDlet();
            while (midlet.mainCanvas == null) {
                Thread.sleep(50);
            }
        }
        return midlet;
    }

    /** Presses and releases a key given as the program's code: 1 up ... 7 right soft, or a char. */
    public static void key(int code) throws Exception {
        AppState canvas = midlet.mainCanvas;
        int device;
        switch (code) {
            case 1: device = canvas.getKeyCode(Canvas.UP); break;
            case 2: device = canvas.getKeyCode(Canvas.DOWN); break;
            case 3: device = canvas.getKeyCode(Canvas.LEFT); break;
            case 4: device = canvas.getKeyCode(Canvas.RIGHT); break;
            case 5: device = canvas.getKeyCode(Canvas.FIRE); break;
            case 6: device = -6; break;
            case 7: device = -7; break;
            default: device = code;
        }
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(device);
        display.keyReleased(device);
        Thread.sleep(150);
    }

    /** Types text on the keypad, a digit key per letter press as MultiTapInput reads it. */
    public static void keys(String digits) throws Exception {
        for (int i = 0; i < digits.length(); i++) {
            key(digits.charAt(i));
        }
    }

    /** Waits up to the given time for a condition that the program's state will meet. */
    public static boolean waitFor(java.util.concurrent.Callable<Boolean> condition, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (condition.call().booleanValue()) {
                return true;
            }
            Thread.sleep(50);
        }
        return condition.call().booleanValue();
    }

    /** Paints the canvas into an image and, when a name is given, writes it to target/NAME.png. */
    public static BufferedImage screen(String name) throws Exception {
        Image image = Image.createImage(240, 320);
        Graphics g = image.getGraphics();
        MIDletBridge.getMIDletAccess().getDisplayAccess().paint(g);
        BufferedImage shot = (BufferedImage) ((J2SEMutableImage) image).getImage();
        if (name != null) {
            ImageIO.write(shot, "png", new File(System.getProperty("user.dir"), "target/" + name + ".png"));
        }
        return shot;
    }
}
