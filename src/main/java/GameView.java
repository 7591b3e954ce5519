/*
 * Full-screen canvas that forwards visibility changes and key presses and releases to Main. On
 * requestRepaint it has Main draw into the canvas buffer at the current size and then flushes that
 * buffer to the display.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

final class GameView extends GameCanvas {
    private final Main main;
    private Graphics graphics;

    GameView(Main main) {
        // Passing false keeps keyPressed and keyReleased events flowing, so Main receives every
        // key event.
        super(false);
        this.main = main;
        setFullScreenMode(true);
        graphics = getGraphics();
    }

    protected final void showNotify() {
        main.onShowNotify();
    }

    protected final void hideNotify() {
        main.onHideNotify();
    }

    protected final void keyPressed(int keyCode) {
        main.onKeyEvent(keyCode);
    }

    protected final void keyReleased(int keyCode) {
        main.onKeyRelease(keyCode);
    }

    public final void requestRepaint() {
        main.paintFrame(graphics, getWidth(), getHeight());
        flushGraphics();
    }
}
