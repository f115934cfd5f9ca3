import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. It shows the game canvas, whose first showNotify sets everything up and starts the
 * game loop.
 */
public final class EANCAAFB08Midlet extends MIDlet {
    public static EANCAAFB08Midlet instance;
    public static Display display;

    public EANCAAFB08Midlet() {
        instance = this;
    }

    public final void startApp() {
        // startApp runs again after every pauseApp, so it must tolerate an existing canvas.
        display = Display.getDisplay(this);
        TextRenderer.createInstance();
        // On the first start, making the canvas current is what brings its showNotify.
        if (display.getCurrent() != TextRenderer.instance) {
            display.setCurrent(TextRenderer.instance);
        } else if (TextRenderer.state == 2) {
            // Back from pauseApp: the canvas is still current, so no showNotify comes.
            TextRenderer.instance.showNotify();
        }
    }

    public final void pauseApp() {
        TextRenderer.instance.hideNotify();
    }

    /**
     * This only stops the loop; the platform does the destroying.
     */
    public final void destroyApp(boolean unconditional) {
        TextRenderer.stopLoop();
    }

    /**
     * Quits through the canvas, which stops the loop and then calls exitApp.
     */
    public final void exit() {
        TextRenderer.destroy();
    }

    /**
     * Static, so the canvas can end the MIDlet through the instance kept by the constructor.
     */
    public static final void exitApp() {
        instance.notifyDestroyed();
    }

    public static final void collectGarbage() {
        System.gc();
    }
}
