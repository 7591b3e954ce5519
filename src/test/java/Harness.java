import java.lang.reflect.Field;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts Main once per JVM in MicroEmulator (no display) with the handset descriptor, stops its
 * frame loop, and drives it a frame and a key at a time as the loop and the handset would.
 */
class Harness {
    /**
     * Handset key codes are negative. Digits and * and # use their char codes.
     */
    static final int FIRE = -26, UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62;
    static final int SOFT_LEFT = -1, SOFT_RIGHT = -4, CLEAR = -12;

    private static Main main;

    static synchronized Main start() throws Exception {
        if (main == null) {
            // The system class loader lets the MIDlet from MIDletBridge be cast to the tests'
            // Main.
            Headless.main(new String[] {"--usesystemclassloader", "--logCallLocation", "false",
                    "--device", "handset/device.xml", "Main"});
            main = (Main) MIDletBridge.getCurrentMIDlet();
            Thread[] threads = (Thread[]) get(main, "threads");
            // Main is ready just before it starts its frame loop: wait for the loop, then end it.
            for (int wait = 0; threads[1] == null && wait < 400; wait++) {
                Thread.sleep(50);
            }
            Thread loop = threads[1];
            // Joining after the halt ensures no loop thread runs frames alongside the test's own
            // frames.
            main.haltLoop();
            loop.join(2000);
        }
        return main;
    }

    /** Back to the main menu through the title, the way the intro leaves it. */
    static Main toMenu() throws Exception {
        Main game = start();
        // Clears the game, pause and key state a previous test may have left behind.
        GameFlow.init(game, game.view);
        game.resetGame();
        game.paused = false;
        game.clearPress();
        game.clearHeld();
        // Events 4, 4 and 6 step through the intro and title, then one frame paints the menu.
        GameFlow.processEvent(4);
        GameFlow.processEvent(4);
        GameFlow.processEvent(6);
        frame();
        return game;
    }

    static void frame() {
        main.updateFrame();
    }

    static void tap(int keyCode) {
        main.onKeyEvent(keyCode);
        // Press and release before the frame, so the frame sees a tap rather than a held key.
        main.onKeyRelease(keyCode);
        frame();
    }

    static void hold(int keyCode) {
        // No frame here. The key stays held across the frames that follow until release.
        main.onKeyEvent(keyCode);
    }

    static void release(int keyCode) {
        main.onKeyRelease(keyCode);
        frame();
    }

    static void type(String keys) {
        for (int i = 0; i < keys.length(); i++) {
            tap(keys.charAt(i));
        }
    }

    /** Runs frames for the given time, as the loop does every 75 ms. */
    static void play(int millis) throws InterruptedException {
        // Polls every 25 ms, so a frame runs more often than the loop's 75 ms would give.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(25);
            frame();
        }
    }

    /** Fires the current state's timeout now instead of waiting for it. */
    static void timeout() {
        GameFlow.processEvent(15);
        frame();
    }

    static int state() {
        return GameFlow.getState();
    }

    /** Moves the main menu to the item and selects it. */
    static void choose(int item) throws Exception {
        while (((Integer) get(main, "selectedItem")).intValue() != item) {
            tap(DOWN);
        }
        tap(FIRE);
    }

    static Object get(Object owner, String name) throws Exception {
        Field field = field(owner.getClass(), name);
        return field.get(owner);
    }

    static void set(Object owner, String name, Object value) throws Exception {
        field(owner.getClass(), name).set(owner, value);
    }

    private static Field field(Class type, String name) throws NoSuchFieldException {
        // getDeclaredField sees only the class itself, so this walks up the superclasses.
        // setAccessible opens private fields.
        for (Class at = type; at != null; at = at.getSuperclass()) {
            try {
                Field field = at.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new NoSuchFieldException(name);
    }
}
