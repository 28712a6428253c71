/*
 * MIDlet entry point that shows the game's BattleCanvas.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.BattleCanvas;

public class GameMIDlet extends MIDlet {
    private BattleCanvas canvas;
    private boolean destroyed;

    public void startApp() {
        if (canvas == null) {
            canvas = new BattleCanvas(this);
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    public void pauseApp() {
    }

    /**
     * Ends the MIDlet; called by BattleCanvas when its run loop ends. Runs only once: when the
     * emulator destroys the MIDlet, this stops the run loop, which then calls it again, and
     * MicroEmulator's notifyDestroyed ends whichever MIDlet is current by then.
     */
    public void destroyApp(boolean unconditional) {
        synchronized (this) {
            if (destroyed) {
                return;
            }
            destroyed = true;
        }
        if (canvas != null) {
            canvas.finished = true;
        }
        notifyDestroyed();
    }
}
