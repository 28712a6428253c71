/*
 * Creates the Painter for a Graphics.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class PainterFactory {
    public static Painter create(Graphics g) {
        return new Painter();
    }
}
