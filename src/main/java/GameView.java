import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Full-screen canvas that passes visibility and key events to Main and draws through one Graphics.
 */
final class GameView extends GameCanvas {
    private final Main main;
    private Graphics graphics;

    GameView(Main main) {
        // false keeps the normal keyPressed/keyReleased callbacks, which Main relies on.
        super(false);
        this.main = main;
        setFullScreenMode(true);
        graphics = getGraphics();
    }

    protected final void showNotify() {
        main.onShow();
    }

    protected final void hideNotify() {
        main.onHide();
    }

    protected final void keyPressed(int keyCode) {
        main.onKeyPressed(keyCode);
    }

    protected final void keyReleased(int keyCode) {
        main.onKeyReleased(keyCode);
    }

    public final void render() {
        // Main paints into the off-screen buffer; flushGraphics then shows it.
        main.paint(graphics, getWidth(), getHeight());
        flushGraphics();
    }
}
