// Painter: minimal wrapper around the Graphics it was created from.
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Painter {
    private final Graphics graphics;

    public Painter(Graphics graphics) {
        this.graphics = graphics;
    }

    public Graphics getGraphics() {
        return graphics;
    }
}
