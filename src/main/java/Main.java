/*
 * Runs the game as one MIDlet: startApp shows the GameView and starts a loader thread (slot 0)
 * whose initGame picks a locale and loads fonts, sprites, sounds, the saved record and texts, then
 * sets ready and starts the loop thread (slot 1). That loop calls tick about every 75 ms, letting
 * GameFlow update under this object's lock, which the key handlers also hold. paintFrame draws the
 * loading screen or passes control to GameFlow.render, and the paint methods here draw screens
 * through the graphics stored by paint. Game state keeps positions in 8-bit fixed point, with two
 * ints packed into each long.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

public class Main extends MIDlet implements PlayerListener, Runnable {

    //<editor-fold defaultstate="collapsed" desc="Variables">
    protected volatile String errorMessage;
    /**
     * Created in initDisplay with this Main; used for repaint requests and for mapping key codes
     * to game actions in gameActionOf and joinWithKey.
     */
    protected GameView view;
    protected Display display;
    /**
     * Set to this object by startApp, each time the MIDlet is started.
     */
    static Main instance;
    /**
     * Set by paint and cleared by releaseGraphics. The viewport stack and most draw helpers below
     * write through it, including drawStringFont and the drawText overloads that take a Graphics
     * parameter, so they need paint to have run first.
     */
    protected Graphics graphics;
    /**
     * Size of the innermost viewport, kept in step with the stack by resetViewport,
     * pushViewportRaw and popViewport; fillScreen fills exactly this area.
     */
    protected int clipWidth;
    protected int clipHeight;
    /**
     * resetViewport stores the screen size as two ints, and each push adds six (translateX,
     * translateY, originX, originY, width, height). So 2 + 6 × 11 = 68 fits, and a twelfth nested
     * push (74) would run past the 72 slots.
     */
    private int[] stateStack = new int[72];
    /**
     * Index of the next free slot in stateStack; popViewport reads the entries below it, so pushes
     * and pops must pair up.
     */
    private int stackTop;
    /**
     * Sum of the origins of all pushed viewports; pushViewportAt subtracts it to turn an absolute
     * packed rectangle into coordinates relative to the current translation.
     */
    private int offsetX;
    private int offsetY;
    private long[] slotTimes = new long[10];
    private String emptyText = "";
    /**
     * Master sound switch, persisted as the first byte of the save record; soundPlayable also
     * checks musicAllowed or effectsAllowed, depending on the sound's music bit.
     */
    private boolean soundEnabled = true;
    private boolean musicAllowed = true;
    private boolean effectsAllowed = true;
    /**
     * Per-sound bits read from /audio: bit value 1 marks music (isMusic) and bit value 2 marks a
     * looping sound (soundLoops).
     */
    private final byte[] soundFlags = new byte[17];
    /**
     * MIDI bytes per sound id, held as byte arrays. An entry may share the array of an earlier id,
     * and ids absent from /audio stay null, so playSound ignores them.
     */
    private final Object[] soundObjects = new Object[17];
    /**
     * Id of the sound last requested by playSound, or -1 after stopSound; refreshSound uses it to
     * restart a looping sound when sound becomes playable again.
     */
    private int currentSoundId = -1;
    private Player player = null;
    private int playingSound = -1;
    private boolean soundsReady;
    /**
     * Filled by readTextTable at the ids stored in the text resource. Ids must be below 83, and
     * ids missing from the file read back as null; getMenuText reads from slot 38 onward.
     */
    private final String[] texts = new String[83];
    private final int[] textLengths = new int[83];
    private String textPath;
    // sine of 0..90 degrees in 16.16 fixed point
    protected static final int[] sinTable;
    private static Random random;
    /**
     * Shared 16000-byte scratch area for readResource, loadImage, readImage, parseTables and the
     * record load and save. Each use overwrites it, so images are decoded from it at once, and
     * readResource stops reading when it is full.
     */
    protected final byte[] buffer = new byte[16000];
    private byte[] spareBuffer;
    /**
     * Target array while loadSpritesInto runs, so that the setSprite callback knows where to store
     * entries; null otherwise.
     */
    private Sprite[] loadingSprites;
    /**
     * Six font slots: loadFonts fills 0 to 2 and loadAssets fills 3 to 5, and fontFor falls back
     * to slot 1 for an empty slot.
     */
    private static Object[] fonts;
    /**
     * Collects a typed number: '*' resets it to 0, each digit shifts in as a 4-bit nibble, and '#'
     * passes it to onCommand and resets it to -1.
     */
    private int keyBuffer = -1;
    /**
     * One bit per game action currently pressed. onKeyEvent sets bits, and releaseKeys clears the
     * ones gathered in releasedActions at the end of a frame.
     */
    private long pressedActions;
    private long releasedActions;
    /**
     * One bit per held key code: keysHeld covers codes 0 and up, and keysHeldNeg covers negative
     * codes at bit -code. The Released masks collect releases until releaseKeys applies them.
     */
    private long keysHeld;
    private long keysHeldNeg;
    private long keysReleased;
    private long keysReleasedNeg;
    private int lastKeyCode;
    private long lastKeyTime;
    /**
     * Filled by parseTables: tableCells holds each table's cells row by row, and tableColumns
     * holds its column count, which tableValue and tableRowCount use to index cells and count
     * rows.
     */
    private static int[][] tableCells;
    private static int[] tableColumns;
    /**
     * Head of the doubly linked list of active units, kept in ascending priority by insertUnit;
     * updateActors and drawActors walk it from here.
     */
    private Unit firstActor;
    /**
     * Cleared at the start of updateActors, which stops walking the list as soon as it finds this
     * set after a unit's update.
     */
    private boolean stopUpdate;
    /**
     * Game clock read by elapsedTicks; started by enterPlay and enterReplay, paused on exit, and
     * stepped in onTurn.
     */
    protected StopWatch timer = new StopWatch();
    private static final int[] easeTable;
    /**
     * Monitor the loader thread waits on in loadLocale until chooseLanguage stores a locale and
     * notifies.
     */
    private static final String lockObject;
    /**
     * localeCount and localeIndex drive the language menu. locale is the chosen code, which
     * loadTexts appends to /texts and loadAssets checks for the mirrored layout.
     */
    private int localeCount;
    private String locale;
    private int localeIndex;
    private static final byte[] firstChunkTag;
    private static final byte[] secondChunkTag;
    private static final byte[] thirdChunkTag;
    private static final byte[] endChunkTag;
    private static final byte[] extraChunkTag;
    private static final byte[] paletteChunk;
    private static int threadCount;
    /**
     * Slot 0 holds the loader thread and slot 1 the game loop thread. A thread keeps running only
     * while its own slot still refers to it, which is how clearThread stops it. Access is guarded
     * by synchronizing on the array.
     */
    private Thread[] threads = new Thread[2];
    /**
     * Monitor through which drawLoading tells waitForFrame that a loading frame has been painted.
     */
    private static final String splashLock;
    /**
     * Shortest time, in milliseconds, that initGame keeps the loading screen up before declaring
     * ready.
     */
    private static long minFrameMillis;
    /**
     * Set at the end of initGame. From then on, paint and key events go to the game instead of the
     * loading screen, and destroyApp and pauseApp take effect.
     */
    private volatile boolean ready;
    private volatile boolean workerStarted;
    /**
     * Loading steps done, 0 to 5; drawLoading turns it into the bar width.
     */
    private volatile int loadProgress;
    /**
     * Splash image loaded by the constructor and dropped after drawSplash shows it once.
     */
    private Image splash;
    private volatile boolean splashDrawn;
    private long startMillis;
    private volatile boolean localeReady;
    private static final String[] menuItems;
    private String nameSuffix = "";
    /**
     * Vertices of two octagons in 8-bit fixed point, used by isInInnerArea and isInArena;
     * drawArena outlines the arena octagon.
     */
    static final int[] innerX;
    static final int[] innerY;
    static final int[] arenaX;
    static final int[] arenaY;
    /**
     * roundStartTime is the elapsedTicks value when a timed round began, and roundTime is its
     * length in ticks; remainingTime combines them.
     */
    private int roundStartTime;
    private int roundTime;
    /**
     * Lives in mode 0: set to 3 by startNewGame, lowered when a round times out, and raised again,
     * up to 3, when the last pending guard is engaged.
     */
    private int lives;
    /**
     * Guards spawned by spawnGuard and not yet engaged. Reaching 0 in onGuardEngaged starts the
     * next round, and computeScore subtracts whatever remains.
     */
    private int pendingGuards;
    private int roundCount;
    private int score;
    /**
     * Best score of this run, kept apart from highScore, which is persisted in the save record.
     */
    int sessionBest;
    private int highScore;
    private boolean newRecord;
    /**
     * Camera focus as a packed fixed-point vector (x high, y low), eased toward the drones by
     * updateFocus and read by cursorX and cursorY.
     */
    private long focusPoint;
    /**
     * Up to three drones, filled in order by addDrone; droneCount says how many slots are used.
     */
    private Drone[] drones = new Drone[3];
    private int droneCount;
    /**
     * Game mode: -1 after resetGame; 0 is the timed mode with guards and lives; 1 is the mode won
     * by reaching maxEnergy; 2 is the mode lost at zero energy, with a turret and a closed
     * boundary.
     */
    private int gameState = -1;
    private Turret turret;
    /**
     * Colour per player index for heading dots and number text; shadowColors holds the matching
     * outline colour.
     */
    private static final int[] playerColors;
    private static final int[] shadowColors;
    /**
     * Number of main menu entries that adjustColumn cycles through; set by the constructor.
     */
    private static int menuItemCount;
    /**
     * Text pagers for the main, side and lower panels, created and laid out in loadAssets and
     * chosen per screen by currentMenu.
     */
    TextPager menuMain;
    TextPager menuSide;
    TextPager menuLower;
    /**
     * Sprites loaded from /outfits, by index. Several draw paths test a slot for null to choose
     * between sprite and fallback drawing, and drawTop empties slot 19 once the title shows.
     */
    private final Sprite[] sprites;
    /**
     * selectedOption is the chosen player count, 1 to 3, changed by adjustRow; selectedItem is the
     * main menu entry, 0 to menuItemCount - 1, changed by adjustColumn.
     */
    private int selectedOption;
    private int selectedItem;
    /**
     * Life count seen on the previous drawLivesBar call and the clock time of the last loss;
     * together they drive the lost-life flash.
     */
    private int lastLives;
    private int livesChangeTime;
    private int lastSelectTime;
    /**
     * Two-by-two tile image built by buildBackdrop and tiled across the screen by drawBackground.
     */
    private Image background;
    private Image titleImage;
    /**
     * When false, drawLivesBar keeps the spacing but draws no life icons; many mode and player
     * changes set it back to true.
     */
    boolean showLives;
    private int menuFont;
    boolean paused;
    /**
     * Set by loadAssets for certain locale codes; it flips x positions, anchors and sprite frames
     * for a right-to-left layout.
     */
    boolean mirrored;
    private long markTime;
    /**
     * Translation that drawBackground applies while drawing the world; drawShadow and drawPointer
     * read it to follow the same camera sway.
     */
    private int cameraX;
    private int cameraY;
    /**
     * Set while the lost-life flash shows, so that a later frame knows to clear it once.
     */
    private boolean warningShown;

//</editor-fold>
    public Main() {
        // menuItemCount is static, yet it is set here for each new instance, before the sprites
        // array and the selections get their defaults.
        menuItemCount = 7;
        sprites = new Sprite[51];
        selectedOption = 1;
        selectedItem = 0;
        showLives = true;
        mirrored = false;
        markTime = 0L;
        warningShown = false;
        // initDisplay runs first so the view exists for the later steps. parseTables reads /tables
        // through the shared buffer and is finished with it before loadSplash reuses that buffer
        // for the splash image.
        this.initDisplay();
        this.preInit();
        this.parseTables();
        this.onCreate();
        this.postInit();
        this.loadSplash();

    }

    /**
     * Runs the save and stop steps of destroyApp (which act only once loading is done) before
     * telling the platform the MIDlet has ended.
     */
    final void quit() {
        this.self().destroyApp(true);
        this.notifyDestroyed();
    }

    final void initDisplay() {
        Main main = this.self();
        this.display = Display.getDisplay(this);
        this.view = new GameView(main);
    }

    final Main self() {
        return this;
    }

    /**
     * Called once per loop iteration. While errorMessage is null it updates one frame; once it is
     * set, haltLoop clears slot 1 so runLoop exits on its next check, and the message is passed to
     * logMessage.
     */
    final void tick() {
        if (this.errorMessage == null) {
            this.updateFrame();
            this.self().afterFrame();
        } else {
            this.haltLoop();
            logMessage("Error", this.errorMessage);
        }
    }

    /**
     * Must run before any drawing helper: it stores the target and resets the viewport stack to
     * the full 128 × 160 screen.
     */
    public final void paint(Graphics target) {
        this.graphics = target;
        this.resetViewport();
    }

    public final void releaseGraphics() {
        this.graphics = null;
    }

    /**
     * Returns the innermost viewport packed as x, y, width and height, where x and y are its
     * translation. With only the two reset entries (stackTop 2, below 6) it returns the full
     * screen; after one push (stackTop 8) it reads slots 2, 3, 6 and 7.
     */
    final long currentViewport() {
        int top = this.stackTop;
        return top < 6 ? packViewport(0, 0, 128, 160) : packViewport(this.stateStack[top - 6], this.stateStack[top - 5], this.stateStack[top - 2], this.stateStack[top - 1]);
    }

    final void pushViewport(long viewport) {
        this.pushViewportAt(viewport, 0, 0);
    }

    /**
     * Unpacks an absolute rectangle and subtracts offsetX and offsetY so that it becomes relative
     * to the current translation, since Graphics.translate accumulates. dx and dy shift only the
     * translation; the recorded origin excludes them. Example: inside a viewport pushed at x 4, a
     * packed x of 10 is pushed at relative x 6.
     */
    final void pushViewportAt(long viewport, int dx, int dy) {
        int height = (int) viewport & '\uffff';
        int width = (int) (viewport >> 16) & '\uffff';
        int y = ((int) (viewport >> 32) & '\uffff') - this.offsetY;
        int x = ((int) (viewport >> 48) & '\uffff') - this.offsetX;
        this.pushViewportRaw(x + dx, y + dy, width, height, x, y);
    }

    /**
     * x and y are taken as relative to the current translation, with no offset correction, and
     * they also become the recorded origin.
     */
    final void setViewport(int x, int y, int width, int height) {
        this.pushViewportRaw(x, y, width, height, x, y);
    }

    /**
     * Undoes the latest push. It steps over that push's width and height, reads back its origin
     * and translation, and restores the clip to the size stored just below. For the outermost pop
     * that size is the 128 × 160 from resetViewport: stackTop drops from 8 to 2, and width and
     * height come from slots 0 and 1. Each call needs a matching earlier push.
     */
    final void popViewport() {
        this.stackTop -= 2;
        int originY = this.stateStack[--this.stackTop];
        int originX = this.stateStack[--this.stackTop];
        int translateY = this.stateStack[--this.stackTop];
        int translateX = this.stateStack[--this.stackTop];
        int height = this.clipHeight = this.stateStack[this.stackTop - 1];
        int width = this.clipWidth = this.stateStack[this.stackTop - 2];
        this.graphics.translate(-translateX, -translateY);
        this.graphics.setClip(0, 0, width, height);
        this.offsetX -= originX;
        this.offsetY -= originY;
    }

    /**
     * Fills the whole current viewport, in its own translated coordinates.
     */
    final void fillScreen(int color) {
        this.graphics.setColor(color);
        this.graphics.fillRect(0, 0, this.clipWidth, this.clipHeight);
    }

    /**
     * Records six values and moves the translation. The new clip replaces the old one rather than
     * intersecting it, so a nested viewport can draw outside its parent.
     */
    private final void pushViewportRaw(int translateX, int translateY, int width, int height, int originX, int originY) {
        this.stateStack[this.stackTop++] = translateX;
        this.stateStack[this.stackTop++] = translateY;
        this.stateStack[this.stackTop++] = originX;
        this.stateStack[this.stackTop++] = originY;
        this.stateStack[this.stackTop++] = width;
        this.clipWidth = width;
        this.stateStack[this.stackTop++] = height;
        this.clipHeight = height;
        this.graphics.translate(translateX, translateY);
        this.graphics.setClip(0, 0, width, height);
        this.offsetX += originX;
        this.offsetY += originY;
    }

    // packs x, y, width and height into 16-bit fields of one long
    static final long packViewport(int x, int y, int width, int height) {
        // Each field takes 16 bits and is read back unsigned. width is shifted as an int, so it
        // must stay below 32768, or its sign would spill into the y and x fields once widened to
        // long.
        return (long) x << 48 | (long) y << 32 | (long) (width << 16) | (long) height;
    }

    /**
     * rectX, rectY, rectWidth and rectHeight mask the four 16-bit fields back out; a negative x
     * packed in reads back unsigned, so -1 returns 65535.
     */
    static final int rectX(long packed) {
        return (int) (packed >> 48) & '\uffff';
    }

    static final int rectY(long packed) {
        return (int) (packed >> 32) & '\uffff';
    }

    static final int rectWidth(long packed) {
        return (int) (packed >> 16) & '\uffff';
    }

    static final int rectHeight(long packed) {
        return (int) packed & '\uffff';
    }

    /**
     * Starts a fresh stack for each paint. The two base entries hold the full screen size, which
     * currentViewport reports and the outermost popViewport restores.
     */
    private final void resetViewport() {
        this.stackTop = 0;
        this.offsetX = 0;
        this.offsetY = 0;
        this.stateStack[this.stackTop++] = 128;
        this.clipWidth = 128;
        this.stateStack[this.stackTop++] = 160;
        this.clipHeight = 160;
    }

    /**
     * Reads /audio: a count byte, then for each id a presence flag and, when present, a loop flag,
     * a flag byte and a source byte. Source -1 means a two-byte length and that many MIDI bytes
     * follow; any other value reuses the data of that earlier id. A missing resource leaves every
     * sound null, and a read error stops loading silently, leaving the remaining ids null.
     */
    public final void loadSounds() {
        try {
            InputStream resource = this.getClass().getResourceAsStream("/audio");
            if (resource == null) {
                return;
            }

            DataInputStream stream = new DataInputStream(resource);
            // The count must not exceed 17, the size of soundFlags and soundObjects.
            int count = stream.readUnsignedByte();

            for (int index = 0; index < count; ++index) {
                if (stream.readBoolean()) {
                    boolean loops = stream.readBoolean();
                    int flags = stream.readUnsignedByte();
                    // The flag byte's low bit is the music bit; the loop flag is merged in as bit
                    // value 2.
                    this.soundFlags[index] = (byte) (flags | (loops ? 2 : 0));
                    byte source = stream.readByte();
                    if (source == -1) {
                        int length = stream.readUnsignedShort();
                        this.soundObjects[index] = this.readSoundBytes(index, stream, length);
                    } else {
                        // The reuse takes whatever that id holds at this moment, so the source
                        // should be an id loaded earlier in the file; a later id is still null
                        // here.
                        this.soundObjects[index] = this.soundObjects[source];
                    }
                }
            }

            stream.close();
        } catch (Throwable ignored) {
        }

    }

    final Object soundData(int id) {
        return this.soundObjects[id];
    }

    /**
     * Tests bit value 1 of the sound's flags; isMusic and soundLoops both need an id below 17.
     */
    final boolean isMusic(int id) {
        if ((this.soundFlags[id] & 1) == 1) {
            return true;
        } else {
            return false;
        }
    }

    final boolean soundLoops(int id) {
        if ((this.soundFlags[id] & 2) != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A sound plays only when the master switch is on and the channel for its kind, music or
     * effects, is allowed.
     */
    boolean soundPlayable(int id) {
        if (!this.soundEnabled) {
            return false;
        } else {
            return this.isMusic(id) ? this.musicAllowed : this.effectsAllowed;
        }
    }

    /**
     * Acts only on a real change, then calls refreshSound to stop or restart the current sound to
     * match.
     */
    final void setSoundEnabled(boolean enabled) {
        if (enabled != this.soundEnabled) {
            this.soundEnabled = enabled;
            this.refreshSound();
        }

    }

    final boolean isSoundEnabled() {
        return this.soundEnabled;
    }

    public final void startSounds() {
        this.loadSounds();
        this.soundsReady = true;
    }

    /**
     * Reads exactly length bytes; on any failure it returns null, so that id stays silent.
     */
    public final Object readSoundBytes(int id, DataInputStream stream, int length) {
        try {
            byte[] data = new byte[length];
            this.readBytes(stream, data, 0, length);
            return data;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Re-applies the switch to the current sound. A playable looping sound is restarted from the
     * beginning; its id is saved first because stopSound resets currentSoundId. A sound that is no
     * longer playable has its player closed while currentSoundId is kept, so enabling sound later
     * can bring it back. A playable one-shot sound is left alone.
     */
    public final void refreshSound() {
        if (this.currentSoundId != -1) {
            if (this.soundPlayable(this.currentSoundId)) {
                if (this.soundLoops(this.currentSoundId)) {
                    int id = this.currentSoundId;
                    this.stopSound();
                    this.playSound(id);
                }
            } else if (this.player != null) {
                this.closePlayer(this.player);
                this.detachPlayer();
            }

        }
    }

    /**
     * Closes and drops the player and forgets the sound id. With no player it does nothing, so an
     * id kept by refreshSound survives.
     */
    public final void stopSound() {
        if (this.player != null) {
            this.closePlayer(this.player);
            this.detachPlayer();
            this.currentSoundId = -1;
        }

    }

    /**
     * Skips ids with no data and does not restart music that is already playing; any other sound,
     * including a repeat of the same effect, stops the current player and starts again.
     * currentSoundId is recorded even when the sound is muted, so refreshSound can start a looping
     * one later. A failed start is ignored.
     */
    public final void playSound(int id) {
        if (this.soundData(id) != null) {
            if (!this.isPlaying(id) || !this.isMusic(id)) {
                this.stopSound();
                this.currentSoundId = id;
                if (this.soundPlayable(id)) {
                    this.player = this.createPlayer(id);
                    if (this.player != null) {
                        try {
                            this.player.start();
                        } catch (Throwable ignored) {
                        }

                    }
                }
            }
        }
    }

    /**
     * On the deviceAvailable event, which a player receives when the audio device becomes
     * available again, the current sound is re-applied.
     */
    public final void playerUpdate(Player source, String event, Object data) {
        if ("deviceAvailable".equals(event)) {
            this.refreshSound();
        }
    }

    /**
     * A looping sound counts as playing while its player exists; a one-shot sound counts only
     * while its player is in the STARTED state.
     */
    private final boolean isPlaying(int id) {
        if (this.currentSoundId == id && this.player != null) {
            if (this.soundLoops(id)) {
                return true;
            } else {
                return this.player.getState() == Player.STARTED;
            }
        } else {
            return false;
        }
    }

    /**
     * Errors are swallowed so that detachPlayer still runs afterwards and the reference is
     * cleared.
     */
    private final void closePlayer(Player target) {
        try {
            target.stop();
            target.deallocate();
        } catch (Throwable ignored) {
        }

    }

    /**
     * Needs a non-null player; both callers check for one first.
     */
    private final void detachPlayer() {
        this.player.removePlayerListener(this);
        this.player.close();
        this.player = null;
    }

    /**
     * Builds a MIDI player from the stored bytes, sets its loop count, realizes and prefetches it
     * so that start is quick, and registers this object for events. It returns null when the data
     * is missing or the player cannot be created; failures after creation still return the created
     * player.
     */
    private final Player createPlayer(int id) {
        Player created = null;

        try {
            byte[] data = (byte[]) this.soundData(id);
            ByteArrayInputStream stream = new ByteArrayInputStream(data);
            created = Manager.createPlayer(stream, "audio/midi");
            stream.close();
            this.preparePlayer(created, this.soundLoops(id));
            created.addPlayerListener(this);
            created.setMediaTime(0L);
        } catch (Throwable ignored) {
        }

        return created;
    }

    private final void preparePlayer(Player target, boolean loop) {
        // -1 asks the player to loop without end; 1 plays the sound once.
        target.setLoopCount(loop ? -1 : 1);

        try {
            target.realize();
            target.prefetch();
        } catch (Throwable ignored) {
        }

    }

    /**
     * Option 0 is the sound switch; every other option reports false, and toggleFlag ignores it.
     */
    public final boolean getFlag(int option) {
        return option == 0 ? this.self().isSoundEnabled() : false;
    }

    public final void toggleFlag(int option) {
        if (option == 0) {
            this.self().setSoundEnabled(!this.self().isSoundEnabled());
        }

    }

    /**
     * The sound switch is byte 0 of the save record: 0 means off, anything else means on.
     * readSoundFlag and writeSoundFlag both return the offset just after it, 1, where the score
     * starts.
     */
    public final int readSoundFlag(byte[] data, int offset) {
        this.self().setSoundEnabled(data[offset++] != 0);
        return offset;
    }

    public final int writeSoundFlag(byte[] data, int offset) {
        data[offset++] = (byte) (this.self().isSoundEnabled() ? 1 : 0);
        return offset;
    }

    void enableSound() {
        this.self().setSoundEnabled(true);
    }

    /**
     * Returns null for ids the text resource did not contain.
     */
    final String getText(int id) {
        return this.texts[id];
    }

    final String getMenuText(int id) {
        return this.texts[38 + id];
    }

    /**
     * Needs locale to be set first; the path is /texts followed by the locale code.
     */
    final void loadTexts() {
        this.textPath = new StringBuffer("/texts").append(this.getLocaleCode()).toString();
        this.readTextTable();
    }

    /**
     * Skips a three-byte header and reads an entry count. Each entry has an id and a length, then
     * the string read with readUTF, which consumes its own two-byte length prefix. An IOException
     * ends reading, keeping the texts read so far.
     */
    private final void readTextTable() {
        try {
            int position = 0;
            DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(this.textPath));
            stream.readUnsignedByte();
            stream.readUnsignedByte();
            stream.readUnsignedByte();
            position += 3;
            int count = stream.readUnsignedShort();
            position += 2;

            for (int index = 0; index < count; ++index) {
                int id = stream.readUnsignedShort();
                position += 2;
                int length = stream.readUnsignedShort();
                position += 2;
                this.texts[id] = stream.readUTF();
                position += length;
            }

            stream.close();
        } catch (IOException ignored) {
        }

    }

    final int wrapText(char[] text, int length, int maxWidth, short[] lineStarts, int font, int linesPerPage, boolean skipBreaks) {
        int lines = 0;
        int end;

        for (int start = 0; start < length; start = end + 1) {
            lineStarts[lines++] = (short) start;
            end = this.measureLine(text, length, start, maxWidth, font);
            if (skipBreaks && lines % linesPerPage == 1) {
                while (end == start && text[start] == '|') {
                    ++start;
                    end = this.measureLine(text, length, start, maxWidth, font);
                }
            }
        }

        return lines;
    }

    // returns the index where the line starting at start has to break
    final int measureLine(char[] text, int length, int start, int maxWidth, int font) {
        int breakAt = -1;
        int width = 0;
        int hyphenWidth = this.charWidthAt(font, '-');

        for (int index = start; index < length; ++index) {
            char current = text[index];
            if (index > start || current != '\u00a7') {
                if (current == '|') {
                    return index;
                }

                if (current == '_') {
                    if (width + hyphenWidth <= maxWidth) {
                        breakAt = index;
                    }
                } else {
                    if (current == ' ' || current == '-') {
                        if (index < length - 1) {
                            char next = text[index + 1];
                            if (next != ':' && next != '?' && next != '!') {
                                breakAt = index;
                            }
                        } else {
                            breakAt = index;
                        }
                    }

                    width += this.charWidthAt(font, current);
                }

                if (width >= maxWidth) {
                    if (breakAt < start) {
                        return maxInt(index - 1, start);
                    }

                    return breakAt;
                }
            }
        }

        // Reached when the rest of the text fits. Returning text.length rather than length still
        // ends the wrapping loops, since it is at least length.
        return text.length;
    }

    /**
     * Fixed point with 8 fractional bits: toFixed(3) = 768. fromFixed shifts back with flooring,
     * so fromFixed(-1) = -1 and fromFixed(383) = 1.
     */
    static final int toFixed(int value) {
        return value << 8;
    }

    static final int fromFixed(int value) {
        return value >> 8;
    }

    /**
     * Takes the absolute value of a random int, reduced modulo bound; bound must not be zero.
     */
    static final int random(int bound) {
        return absInt(random.nextInt()) % bound;
    }

    static final int absInt(int value) {
        return value < 0 ? -value : value;
    }

    static final int maxInt(int first, int second) {
        return first > second ? first : second;
    }

    static final int minInt(int first, int second) {
        return first < second ? first : second;
    }

    /**
     * Cosine through the sine table, shifted by 90 degrees: cosDeg(0, 100) = sinScaled(90, 100) =
     * 65536 × 100 >> 16 = 100.
     */
    static final int cosDeg(int angle, int length) {
        return sinScaled(angle + 90, length);
    }

    /**
     * Reduces the angle into 0..359, maps each quadrant onto the 0..90 table by symmetry, then
     * multiplies in long and drops the 16 fractional bits. Example: sinScaled(210, 100) lands in
     * quadrant 2, uses -sinTable[30] = -32768, and returns -32768 × 100 >> 16 = -50. An angle of
     * -150 normalizes to 210 and gives the same result.
     */
    static final int sinScaled(int angle, int length) {
        int normalized = angle % 360;
        long sine = 0L;
        if (normalized < 0) {
            normalized += 360;
        }

        switch (normalized / 90) {
            case 0:
                sine = sinTable[normalized];
                break;
            case 1:
                sine = sinTable[180 - normalized];
                break;
            case 2:
                sine = -1 * sinTable[normalized - 180];
                break;
            case 3:
                sine = -1 * sinTable[360 - normalized];
        }

        return (int) (sine * length >> 16);
    }

    /**
     * Wraps the sum into 0..359 by whole turns: addAngle(350, 20) = 10 and addAngle(10, -30) =
     * 340.
     */
    static final int addAngle(int angle, int delta) {
        int result;
        for (result = angle + delta; result < 0; result += 360) {
            ;
        }

        while (result >= 360) {
            result -= 360;
        }

        return result;
    }

    static final int clamp(int value, int min, int max) {
        if (value < min) {
            return min;
        } else {
            return value > max ? max : value;
        }
    }

    /**
     * Compares the squared distance in long so that the products of fixed-point coordinates cannot
     * overflow; a point on the boundary counts as inside.
     */
    static final boolean withinRadius(int x1, int y1, int x2, int y2, int radius) {
        long dx = x1 - x2;
        long dy = y1 - y2;
        long range = radius;
        if (dx * dx + dy * dy <= range * range) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Keeps only the low 8 bits of each char, so it suits ASCII text.
     */
    static final byte[] toBytes(String text) {
        byte[] bytes = new byte[text.length()];

        for (int index = 0; index < text.length(); ++index) {
            bytes[index] = (byte) (255 & text.charAt(index));
        }

        return bytes;
    }

    static final void logMessage(String tag, String message) {
    }

    /**
     * Stores high in the upper 32 bits; low is masked first so that a negative low does not
     * overwrite them. packLong(1, -1) gives highInt 1 and lowInt -1. Vectors here keep x high and
     * y low.
     */
    static long packLong(int high, int low) {
        return (long) high << 32 | (long) low & 4294967295L;
    }

    /**
     * y is negated so that positive angles point up on a screen whose y grows downward: polar(90,
     * 256) is (0, -256).
     */
    static long polar(int angle, int length) {
        return packLong(cosDeg(angle, length), -sinScaled(angle, length));
    }

    static int highInt(long packed) {
        return (int) (packed >> 32);
    }

    static int lowInt(long packed) {
        return (int) (packed & 4294967295L);
    }

    /**
     * Component-wise sum and difference; each component wraps as an int.
     */
    static long add(long first, long second) {
        return packLong(highInt(first) + highInt(second), lowInt(first) + lowInt(second));
    }

    static long sub(long first, long second) {
        return packLong(highInt(first) - highInt(second), lowInt(first) - lowInt(second));
    }

    /**
     * Multiplies each component by an 8-bit fixed-point factor, so 256 keeps the vector and 128
     * halves it.
     */
    static long scale(long vector, int factor) {
        return packLong(scaleMul(highInt(vector), factor), scaleMul(lowInt(vector), factor));
    }

    /**
     * Integer division per component, truncating toward zero; a zero divisor throws
     * ArithmeticException.
     */
    static long divide(long vector, int divisor) {
        return packLong(highInt(vector) / divisor, lowInt(vector) / divisor);
    }

    static final boolean withinRadiusVec(long first, long second, int radius) {
        return withinRadius(highInt(first), lowInt(first), highInt(second), lowInt(second), radius);
    }

    // even-odd crossing test of the point against the polygon
    static final boolean insidePolygon(int[] xs, int[] ys, int x, int y) {
        // Casts a ray from the point toward +x and counts edge crossings. Horizontal edges are
        // skipped, and each edge covers its lower y inclusively and its upper y exclusively, so a
        // shared vertex is counted once. An edge lying wholly right of the point counts straight
        // away; otherwise the crossing x is interpolated in 8-bit fixed point. Example: (0, 0)
        // against the arena octagon crosses only the edge at x = 12934, and one crossing means
        // inside. Fewer than three vertices returns false.
        int count = xs.length;
        if (count <= 2) {
            return false;
        }
        int crossings = 0;
        int previousX = xs[count - 1];
        int previousY = ys[count - 1];

        for (int index = 0; index < count; index++) {
            int currentX = xs[index];
            int currentY = ys[index];
            edge: {
                if (currentY != previousY) {
                    int leftX;
                    if (currentX < previousX) {
                        if (x >= previousX) {
                            break edge;
                        }
                        leftX = currentX;
                    } else {
                        if (x >= currentX) {
                            break edge;
                        }
                        leftX = previousX;
                    }
                    int dx;
                    int dy;
                    if (currentY < previousY) {
                        if (y < currentY || y >= previousY) {
                            break edge;
                        }
                        if (x < leftX) {
                            crossings++;
                            break edge;
                        }
                        dx = x - currentX;
                        dy = y - currentY;
                    } else {
                        if (y < previousY || y >= currentY) {
                            break edge;
                        }
                        if (x < leftX) {
                            crossings++;
                            break edge;
                        }
                        dx = x - previousX;
                        dy = y - previousY;
                    }
                    // Compares the point's x offset with the edge's x offset at the same height:
                    // dy divided by the edge's height gives a fraction with 8 fractional bits,
                    // which is then multiplied by the edge's width.
                    if (dx < scaleMul(scaleDiv(dy, previousY - currentY), previousX - currentX)) {
                        crossings++;
                    }
                }
            }
            previousX = currentX;
            previousY = currentY;
        }

        // An odd number of crossings means the point is inside.
        if ((crossings & 1) != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reads the whole resource into the shared buffer and decodes it from there, so the image must
     * fit in 16000 bytes.
     */
    final Image loadImage(String path) {
        int length = this.readResource(path);
        return createImage(this.buffer, length);
    }

    /**
     * Reads a two-byte length and that many image bytes into the shared buffer, then decodes them.
     */
    final Image readImage(DataInputStream stream) throws IOException {
        int length = stream.readUnsignedShort();
        this.readBytes(stream, this.buffer, 0, length);
        return createImage(this.buffer, length);
    }

    /**
     * readFully keeps reading until length bytes arrive and throws EOFException if the stream ends
     * first.
     */
    final int readBytes(DataInputStream stream, byte[] target, int offset, int length) throws IOException {
        stream.readFully(target, offset, length);
        return length;
    }

    /**
     * Reads until the stream ends or the buffer is full and returns the number of bytes read; on
     * an IOException it keeps what was read so far.
     */
    final int readResource(String path) {
        int length = 0;

        try {
            DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(path));
            int read;
            while ((read = stream.read(this.buffer, length, this.buffer.length - length)) > 0) {
                length += read;
            }
            stream.close();
        } catch (IOException ignored) {
        }

        return length;
    }

    /**
     * Opens a sprite pack resource and parses it; an IOException stops parsing, keeping the
     * sprites stored so far.
     */
    final void readSpriteResource(String path, int[] progress) {
        try {
            DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(path));
            this.readSpritePack(stream, progress);
            stream.close();
        } catch (IOException ignored) {
        }

    }

    /**
     * Pack layout: three header bytes, a palette table, an image table, then sprite entries, each
     * tied to an image by index. progress, when given, holds the image total and the number
     * decoded so far.
     */
    private final void readSpritePack(DataInputStream stream, int[] progress) throws IOException {
        stream.readUnsignedByte();
        stream.readUnsignedByte();
        stream.readUnsignedByte();
        byte[][] palettes = this.readPalettes(stream);
        Object[] images = this.readImages(stream, palettes, progress);
        int count = stream.readUnsignedShort();

        for (int index = 0; index < count; ++index) {
            this.readSpriteEntry(stream, palettes, images);
        }

    }

    /**
     * Entry layout: the sprite id, a length and that many bytes of sprite data, one byte read and
     * dropped, then the index of its image. The id is stored through setSprite, so it must fit the
     * array being filled.
     */
    private final void readSpriteEntry(DataInputStream stream, byte[][] palettes, Object[] images) throws IOException {
        int id = stream.readUnsignedShort();
        int length = stream.readUnsignedShort();
        byte[] data = new byte[length];
        this.readBytes(stream, data, 0, length);
        stream.readUnsignedByte();
        Object image = images[stream.readUnsignedShort()];
        this.self().setSprite(id, image, data);
    }

    /**
     * Each palette is a two-byte entry count followed by three bytes per entry.
     */
    private byte[][] readPalettes(DataInputStream stream) throws IOException {
        int count = stream.readUnsignedShort();
        byte[][] table = new byte[count][];

        for (int index = 0; index < count; ++index) {
            int entries = stream.readUnsignedShort();
            byte[] entry = new byte[entries * 3];
            this.readBytes(stream, entry, 0, entries * 3);
            table[index] = entry;
        }

        return table;
    }

    /**
     * Each image is one dropped byte followed by a length-prefixed encoded image, which readImage
     * decodes through the shared buffer; progress[1] counts decoded images for a loading bar.
     */
    private Object[] readImages(DataInputStream stream, byte[][] palettes, int[] progress) throws IOException {
        int count = stream.readUnsignedShort();
        if (progress != null) {
            progress[0] = count;
            progress[1] = 0;
        }

        Object[] images = new Object[count];

        for (int index = 0; index < images.length; ++index) {
            stream.readUnsignedByte();
            images[index] = this.readImage(stream);
            if (progress != null) {
                ++progress[1];
            }
        }

        this.spareBuffer = null;
        return images;
    }

    static final int imageWidth(Object image) {
        return ((Image) image).getWidth();
    }

    static final int imageHeight(Object image) {
        return ((Image) image).getHeight();
    }

    final void initTables(int[] progress) {
    }

    final void loadSprites(Sprite[] target, String path) {
        this.loadSpritesInto(target, path, null);
    }

    /**
     * loadingSprites points at the target only during this call, so setSprite can reach it. A
     * nested call would set it back to null before the outer call finished.
     */
    final void loadSpritesInto(Sprite[] target, String path, int[] progress) {
        this.loadingSprites = target;
        this.self().readSpriteResource(path, progress);
        this.loadingSprites = null;
    }

    /**
     * Works only while loadSpritesInto runs, since loadingSprites is null otherwise.
     */
    final void setSprite(int id, Object image, byte[] data) {
        this.loadingSprites[id] = new Sprite(image, data);
    }

    /**
     * Each number packs face, style and size for makeFont: 8 is system plain small, 9 is system
     * bold small and 17 is system bold large.
     */
    protected final void loadFonts() {
        fonts[0] = this.makeFont(8);
        fonts[1] = this.makeFont(9);
        fonts[2] = this.makeFont(17);
    }

    final void setFontAt(int index, Object font) {
        fonts[index] = font;
    }

    /**
     * Splits one int into the arguments of Font.getFont: face (bits 32 and 64), style (bold 1,
     * italic 2, underlined 4) and size (small 8, large 16, medium 0).
     */
    Font makeFont(int style) {
        return Font.getFont(style & 96, style & 7, style & 24);
    }

    /**
     * font % 6 keeps the index inside the six font slots.
     */
    final int drawStringAt(int font, String text, int x, int y, int anchor) {
        return this.drawStringFont(fontFor(font % 6), text, x, y, anchor);
    }

    /**
     * Picks the String or char[] path from the text's runtime type; the String call resolves to
     * the String overload further down.
     */
    final int drawText(int font, Graphics target, Object text, int offset, int length, int x, int y, int anchor) {
        return text instanceof String ? this.drawText(font, target, (String) text, offset, length, x, y, anchor)
                : this.drawCharsAt(font, target, (char[]) text, offset, length, x, y, anchor);
    }

    final int drawTextWithFont(Object font, Graphics target, char[] text, int offset, int length, int x, int y, int anchor) {
        return this.drawCharsWith(font, target, text, offset, length, x, y, anchor);
    }

    /**
     * drawString does not accept VCENTER (2), so the anchor swaps it for TOP (16) and y moves up
     * by half of baselineOf; anchor 3, for example, becomes HCENTER | TOP. The method returns 0.
     */
    final int drawStringFont(Object font, String text, int x, int y, int anchor) {
        this.graphics.setFont((Font) font);
        if ((anchor & 2) != 0) {
            anchor = anchor ^ 2 | 16;
            y -= baselineOf(font) / 2;
        }

        this.graphics.drawString(text, x, y, anchor);
        return 0;
    }

    /**
     * Looks up the font by index and draws through the same VCENTER rewrite as drawStringFont.
     */
    final int drawCharsAt(int font, Graphics target, char[] text, int offset, int length, int x, int y, int anchor) {
        return this.drawCharsWith(fontFor(font), target, text, offset, length, x, y, anchor);
    }

    /**
     * Same VCENTER rewrite as drawStringFont, applied to a range of chars.
     */
    private final int drawCharsWith(Object font, Graphics target, char[] text, int offset, int length, int x, int y, int anchor) {
        this.graphics.setFont((Font) font);
        if ((anchor & 2) != 0) {
            anchor = anchor ^ 2 | 16;
            y -= baselineOf(font) / 2;
        }

        this.graphics.drawChars(text, offset, length, x, y, anchor);
        return 0;
    }

    /**
     * Draws a substring with the indexed font, applying the same VCENTER rewrite.
     */
    final int drawText(int font, Graphics target, String text, int offset, int length, int x, int y, int anchor) {
        this.graphics.setFont((Font) fontFor(font));
        if ((anchor & 2) != 0) {
            anchor = anchor ^ 2 | 16;
            y -= baselineOf(fontFor(font)) / 2;
        }

        this.graphics.drawSubstring(text, offset, length, x, y, anchor);
        return 0;
    }

    /**
     * Measures with the indexed font, choosing the String or char[] method from the text's runtime
     * type.
     */
    final int textWidth(int font, Object text, int offset, int length) {
        return text instanceof String ? substringWidth((String) text, fontFor(font), offset, length)
                : this.charsWidthAt(font, (char[]) text, offset, length);
    }

    final int charsWidthAt(int font, char[] text, int offset, int length) {
        return ((Font) fontFor(font)).charsWidth(text, offset, length);
    }

    final int charWidthIn(Object font, char character) {
        return charWidth(character, font);
    }

    final int charWidthAt(int font, char character) {
        return charWidth(character, fontFor(font));
    }

    static final int charWidth(char character, Object font) {
        return ((Font) font).charWidth(character);
    }

    static final int stringWidth(String text, Object font) {
        return ((Font) font).stringWidth(text);
    }

    static final int substringWidth(String text, Object font, int offset, int length) {
        return ((Font) font).substringWidth(text, offset, length);
    }

    /**
     * Falls back to slot 1 when the slot is empty, so unset indexes draw in the small bold font
     * that loadFonts puts there.
     */
    static final Object fontFor(int index) {
        Object font = fonts[index];
        if (font == null) {
            font = fonts[1];
        }

        return font;
    }

    static final int fontHeight(int index) {
        return baselineOf(fontFor(index));
    }

    /**
     * Used as the line height: the mean of the baseline position and the full height, plus 1.
     * Example: baseline 11 and height 14 give 13.
     */
    static final int baselineOf(Object font) {
        return (((Font) font).getBaselinePosition() + ((Font) font).getHeight()) / 2 + 1;
    }

    /**
     * Same wrapping as wrapText but with a font object; forced breaks at the start of each page
     * are skipped without a flag.
     */
    final int wrapTextWithFont(char[] text, int length, int maxWidth, short[] lineStarts, Object font, int linesPerPage) {
        int lines = 0;
        int end;

        for (int start = 0; start < length; start = end + 1) {
            lineStarts[lines++] = (short) start;
            end = this.measureLineFont(text, length, start, maxWidth, font);
            if (lines % linesPerPage == 1) {
                while (end == start && text[start] == '|') {
                    end = this.measureLineFont(text, length, ++start, maxWidth, font);
                }
            }
        }

        return lines;
    }

    /**
     * Same break rules as measureLine, measured with the given font object.
     */
    final int measureLineFont(char[] text, int length, int start, int maxWidth, Object font) {
        int breakAt = -1;
        int width = 0;
        int hyphenWidth = this.charWidthIn(font, '-');

        for (int index = start; index < length; ++index) {
            char current = text[index];
            if (index > start || current != '\u00a7') {
                if (current == '|') {
                    return index;
                }

                if (current == '_') {
                    if (width + hyphenWidth <= maxWidth) {
                        breakAt = index;
                    }
                } else {
                    if (current == ' ' || current == '-') {
                        if (index < length - 1) {
                            char next = text[index + 1];
                            if (next != ':' && next != '?' && next != '!') {
                                breakAt = index;
                            }
                        } else {
                            breakAt = index;
                        }
                    }

                    width += this.charWidthIn(font, current);
                }

                if (width >= maxWidth) {
                    if (breakAt < start) {
                        return maxInt(index - 1, start);
                    }

                    return breakAt;
                }
            }
        }

        return text.length;
    }

    /**
     * Maps held directions to codes, checked in the order UP (action 1) → 1, DOWN (6) → 4, LEFT
     * (2) → 8, RIGHT (5) → 2. With several held, only the first in that order is reported; with
     * none it returns 0.
     */
    final int pressedDirection() {
        if (this.keyHeld(1)) {
            return 1;
        } else if (this.keyHeld(6)) {
            return 4;
        } else if (this.keyHeld(2)) {
            return 8;
        } else {
            return this.keyHeld(5) ? 2 : 0;
        }
    }

    /**
     * Non-negative key codes test keysHeld at that bit; negative ones test keysHeldNeg at bit
     * -keyCode.
     */
    final boolean isInputHeld(int keyCode) {
        if (keyCode >= 0) {
            if ((this.keysHeld & 1L << keyCode) > 0L) {
                return true;
            } else {
                return false;
            }
        } else if ((this.keysHeldNeg & 1L << -keyCode) > 0L) {
            return true;
        } else {
            return false;
        }
    }

    final boolean keyHeld(int action) {
        if ((this.pressedActions & 1L << action) > 0L) {
            return true;
        } else {
            return false;
        }
    }

    final void clearPress() {
        this.pressedActions = 0L;
    }

    final void clearHeld() {
        this.keysHeld = 0L;
        this.keysHeldNeg = 0L;
    }

    final int lastKey() {
        return this.lastKeyCode;
    }

    /**
     * Applies the releases gathered since the last frame. It is called at the end of each
     * updateFrame, so a key pressed and released within one frame is still seen as held by that
     * frame's update.
     */
    final void releaseKeys() {
        this.pressedActions &= ~this.releasedActions;
        this.releasedActions = 0L;
        this.keysHeld &= ~this.keysReleased;
        this.keysReleased = 0L;
        this.keysHeldNeg &= ~this.keysReleasedNeg;
        this.keysReleasedNeg = 0L;
    }

    /**
     * Steps an index with UP and DOWN, wrapping or clamping at the ends, and clears the pressed
     * actions so that one press moves one step. Example with count 3: UP from 0 gives 2 with wrap
     * and 0 without.
     */
    final int stepIndex(int index, int count, boolean wrap) {
        switch (this.pressedDirection()) {
            case 1:
                --index;
                if (index < 0) {
                    index = wrap ? count - 1 : 0;
                }

                this.clearPress();
                break;
            case 4:
                ++index;
                if (index > count - 1) {
                    index = wrap ? 0 : count - 1;
                }

                this.clearPress();
        }

        return index;
    }

    /**
     * Before a locale is chosen, keys drive the language menu; after that, until ready, they are
     * ignored. Once ready, the held-key bit is set and soft keys go to handleGameAction, which
     * ends handling. Any other key sets its action bit, feeds the number buffer, may scroll a
     * GameFlow list, may be taken by GameFlow.handleKey, and otherwise raises event 16. The method
     * shares the object's lock with updateFrame, so input does not change in the middle of an
     * update.
     */
    final synchronized void onKeyEvent(int keyCode) {
        if (!this.self().isLocaleReady()) {
            Main main = this.self();
            int action = this.gameActionOf(keyCode);
            if (action == 6) {
                main.nextLanguage();
            } else if (action == 1) {
                main.previousLanguage();
            } else if (action == 8 || action == 5 || keyCode == -1 || keyCode == -4) {
                main.chooseLanguage();
            }

        } else if (this.self().isReady()) {
            this.lastKeyCode = keyCode;
            this.lastKeyTime = GameFlow.currentTime();
            if (keyCode >= 0 && keyCode <= 63) {
                this.keysHeld |= 1L << keyCode;
            } else if (keyCode < 0 && keyCode >= -63) {
                this.keysHeldNeg |= 1L << -keyCode;
            }

            if (!this.handleGameAction(keyCode)) {
                int action = this.gameActionOf(keyCode);
                if (action != 0) {
                    // Shifted as an int, which is wide enough for the MIDP game action numbers,
                    // which go up to 12.
                    this.pressedActions |= 1 << action;
                }

                this.onKeyCode(keyCode);
                if (!this.scrollMenu(keyCode)) {
                    if (action != 0 && GameFlow.handleKey(action)) {
                        return;
                    }

                    GameFlow.processEvent(16);
                }

            }
        }
    }

    /**
     * Releases are only collected here; releaseKeys applies them at the end of the next frame
     * update. lastKeyCode is reset to 0.
     */
    final synchronized void onKeyRelease(int keyCode) {
        if (this.self().isReady()) {
            this.lastKeyCode = 0;
            if (keyCode >= 0 && keyCode <= 63) {
                this.keysReleased |= 1L << keyCode;
            } else if (keyCode < 0 && keyCode >= -63) {
                this.keysReleasedNeg |= 1L << -keyCode;
            }

            int action = this.gameActionOf(keyCode);
            if (action != 0) {
                this.releasedActions |= 1L << action;
            }

        }
    }

    /**
     * Acts only when GameFlow has entries pending. A step from stepIndex moves the value and uses
     * up the key; FIRE with no step processes the current entry. It returns false when neither
     * happened, so the caller carries on.
     */
    private final boolean scrollMenu(int keyCode) {
        if (GameFlow.getPendingCount() == 0) {
            return false;
        } else {
            int current = GameFlow.getValue();
            int moved = this.stepIndex(GameFlow.getValue(), GameFlow.getPendingCount(), true);
            if (moved != current) {
                GameFlow.setValue(moved);
                return true;
            } else if (this.keyHeld(8)) {
                GameFlow.processCurrent();
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Key code 0 is treated as FIRE (8); other codes are mapped by the view.
     */
    private final int gameActionOf(int keyCode) {
        return keyCode == 0 ? 8 : this.view.getGameAction(keyCode);
    }

    /**
     * '*' (42) starts a number, digits 48 to 57 shift in as hex nibbles, and '#' (35) delivers it.
     * Example: *3676# builds 0x3676 = 13942, which onCommand turns into event 26.
     */
    final void onKeyCode(int keyCode) {
        if (keyCode == 42) {
            this.keyBuffer = 0;
        } else if (keyCode == 35) {
            this.self().onCommand(this.keyBuffer);
            this.keyBuffer = -1;
        } else if (keyCode >= 48 && keyCode <= 57) {
            this.keyBuffer <<= 4;
            this.keyBuffer |= keyCode - 48;
        }

    }

    /**
     * Record 1 holds the sound switch byte followed by the high score as four big-endian bytes. An
     * empty or missing store, or any failure, calls onLoadFailed and keeps the defaults.
     */
    final void loadRecord() {
        try {
            RecordStore store = RecordStore.openRecordStore("gamedata", false);
            if (store.getNumRecords() == 0) {
                this.onLoadFailed();
                return;
            }

            store.getRecord(1, this.buffer, 0);
            int offset = this.readSoundFlag(this.buffer, 0);
            this.readScores(this.buffer, offset);
            store.closeRecordStore();
        } catch (Exception ignored) {
            this.onLoadFailed();
        }

    }

    /**
     * Writes the same layout into the shared buffer first, then creates the store if it is absent
     * and either adds the first record or overwrites record 1. Failures are ignored, and the store
     * is closed in finally.
     */
    final void saveRecord() {
        RecordStore store = null;
        try {
            int offset = this.writeSoundFlag(this.buffer, 0);
            int length = this.writeScores(this.buffer, offset);
            store = RecordStore.openRecordStore("gamedata", true);
            if (store.getNumRecords() == 0) {
                store.addRecord(this.buffer, 0, length);
            } else {
                store.setRecord(1, this.buffer, 0, length);
            }
        } catch (Exception ignored) {
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception ignored) {
            }
        }

    }

    /**
     * Rows are the cell count divided by the column count.
     */
    static final int tableRowCount(int table) {
        return tableCells[table].length / tableColumns[table];
    }

    /**
     * Cells are stored row-major: in table 0 with 4 columns, row 2, column 3 is cell 11.
     */
    static final int tableValue(int table, int row, int column) {
        return tableCells[table][tableColumns[table] * row + column];
    }

    /**
     * Parses /tables from the shared buffer: three skipped bytes and a table count, then for each
     * table a column count, one byte width per column, an unsigned row count and the cells. Each
     * cell is big-endian over its column's width, and only the first byte is sign-extended, so a
     * one-byte 0xFF reads -1 and the two bytes 0xFF 0x38 read -200. The whole resource must fit in
     * the buffer.
     */
    final void parseTables() {
        this.readResource("/tables");
        int offset = 3;
        byte tableCount = this.buffer[offset++];
        tableCells = new int[tableCount][];
        tableColumns = new int[tableCount];

        for (int table = 0; table < tableCount; ++table) {
            byte columns = this.buffer[offset++];
            byte[] widths = new byte[columns];

            for (int column = 0; column < columns; ++column) {
                widths[column] = this.buffer[offset++];
            }

            int rows = this.buffer[offset++] & 255;
            int[] cells = new int[rows * columns];
            int cell = 0;

            for (int row = 0; row < rows; ++row) {
                for (int column = 0; column < columns; ++column) {
                    int value = 0;

                    // big-endian value; only the first byte keeps its sign
                    for (int part = 0; part < widths[column]; ++part) {
                        int shifted = value << 8;
                        int next = this.buffer[offset++];
                        if (part > 0) {
                            next &= 255;
                        }

                        value = shifted | next;
                    }

                    cells[cell++] = value;
                }
            }

            tableCells[table] = cells;
            tableColumns[table] = columns;
        }

    }

    final Unit firstActorNode() {
        return this.firstActor;
    }

    /**
     * Updates units in list order, reading each next link after the update returns; setting
     * stopUpdate during an update ends the pass early.
     */
    final void updateActors() {
        this.stopUpdate = false;

        for (Unit actor = this.firstActor; actor != null; actor = actor.getNextActive()) {
            actor.update();
            if (this.stopUpdate) {
                return;
            }
        }

    }

    /**
     * Loops until the head is null, so each detach call must take the head out of the list.
     */
    final void destroyActors() {
        while (this.firstActor != null) {
            this.firstActor.detach();
        }

    }

    /**
     * Inserts the unit by priority, searching from the head, then activates it.
     */
    final void addUnit(Unit actor) {
        this.onActorAdded(actor);
        this.insertUnit(actor, null, this.firstActor);
        actor.activate();
    }

    final void removeUnit(Unit actor) {
        this.onActorRemoved(actor);
        this.unlinkUnit(actor);
        actor.deactivate();
    }

    // keeps the active list sorted by priority
    final void insertUnit(Unit actor, Unit previous, Unit next) {
        // Walks forward past lower priorities, then back past higher ones, so previous and next
        // must be neighbours; the unit lands before any existing unit of equal priority. Example:
        // inserting 3 into 1, 3, 5 from the head stops at the existing 3 and links the new unit
        // between 1 and it. A null previous makes the unit the new head.
        int priority = actor.getPriority();

        while (next != null && next.getPriority() < priority) {
            previous = next;
            next = next.getNextActive();
        }

        while (previous != null && previous.getPriority() > priority) {
            next = previous;
            previous = previous.getPrevActive();
        }

        Unit.link(previous, actor);
        Unit.link(actor, next);
        if (previous == null) {
            this.firstActor = actor;
        }

    }

    /**
     * Moves the head on when this unit is first, then links its two neighbours to each other.
     */
    final void unlinkUnit(Unit actor) {
        if (actor == this.firstActor) {
            this.firstActor = actor.getNextActive();
        }

        Unit.link(actor.getPrevActive(), actor.getNextActive());
    }

    final int elapsedTicks() {
        return this.timer.getElapsed();
    }

    public final void onActorAdded(Unit actor) {
    }

    public final void onActorRemoved(Unit actor) {
    }

    public final void onUnitMoved(Unit actor, long position) {
    }

    /**
     * 8-bit fixed-point multiply and divide in long: scaleMul(768, 128) = 384 (3.0 × 0.5 = 1.5)
     * and scaleDiv(1, 2) = 128 (0.5); scaleDiv by zero throws.
     */
    static int scaleMul(int value, int factor) {
        return (int) ((long) value * (long) factor >> 8);
    }

    static int scaleDiv(int value, int divisor) {
        return (int) (((long) value << 8) / divisor);
    }

    /**
     * With a transform, it draws the whole image through drawRegion anchored TOP | LEFT (20) and
     * ignores anchor.
     */
    static final void drawImage(Graphics target, Object image, int x, int y, int anchor, int transform) {
        Image picture = (Image) image;
        if (transform == 0) {
            target.drawImage(picture, x, y, anchor);
        } else {
            target.drawRegion(picture, 0, 0, picture.getWidth(), picture.getHeight(), transform, x, y, 20);
        }

    }

    static final Image createImage(byte[] data, int length) {
        return Image.createImage(data, 0, length);
    }

    /**
     * Tiles are numbered row by row across the sheet: with 4 columns, tile 5 is taken from column
     * 1, row 1.
     */
    static final void drawRegion(Graphics target, int x, int y, int tileWidth, int tileHeight, Object image, int tile, int transform) {
        Image picture = (Image) image;
        int columns = picture.getWidth() / tileWidth;
        target.drawRegion(picture, tile % columns * tileWidth, tile / columns * tileHeight, tileWidth, tileHeight, transform, x, y, 20);
    }

    /**
     * Aims at one tick every 75 ms and sleeps at least 10 ms: a 30 ms frame sleeps 45 ms, and an
     * 80 ms frame sleeps 10 ms. The loop ends once slot 1 no longer holds this thread; any
     * exception also ends it.
     */
    public final void runLoop() {
        try {
            while (!this.isInterrupted(1)) {
                long frameStart = System.currentTimeMillis();
                this.tick();
                int frameTime = (int) (System.currentTimeMillis() - frameStart);

                try {
                    Thread.sleep(maxInt(10, 75 - frameTime));
                } catch (InterruptedException ignored) {
                }
            }
        } catch (Exception ignored) {
        }

    }

    public final void preInit() {
    }

    /**
     * Starts the loop thread in slot 1 at priority 1, Thread.MIN_PRIORITY. stopWorker and haltLoop
     * clear that slot, so the running loop exits.
     */
    public final void startWorker() {
        this.startWorkerThread(1);
    }

    public final void stopWorker() {
        this.clearThread(1);
    }

    public final void haltLoop() {
        this.clearThread(1);
    }

    public final void drawGame(Graphics target, int width, int height) {
        target.setClip(0, 0, width, height);
        GameFlow.render(target);
    }

    /**
     * The timer, the GameFlow update and the key releases run under the lock the key handlers use;
     * the repaint request is made after leaving it.
     */
    public final void updateFrame() {
        synchronized (this) {
            GameFlow.updateTimer();
            GameFlow.update();
            this.releaseKeys();
        }

        this.view.requestRepaint();
    }

    public final void postInit() {
    }

    /**
     * Soft-key codes -4, -1 and -12 activate GameFlow slots 0, 1 and 3; returning true tells
     * onKeyEvent the key has been used up.
     */
    public final boolean handleGameAction(int keyCode) {
        if (keyCode == -4) {
            GameFlow.activateSlotIfSet(0);
        } else if (keyCode == -1) {
            GameFlow.activateSlotIfSet(1);
        } else {
            if (keyCode != -12) {
                return false;
            }

            GameFlow.activateSlotIfSet(3);
        }

        return true;
    }

    public final void onShow() {
    }

    public final void afterFrame() {
    }

    public final String getLocaleCode() {
        return this.locale;
    }

    /**
     * countLanguages runs first so the language menu knows its size; detectLocale then tries the
     * device locale.
     */
    public final void loadLocale() {
        this.countLanguages();
        this.locale = this.detectLocale();
        if (this.locale == null) {
            this.locale = "";
        }

        if (this.locale == null) {
            this.view.requestRepaint();
            // While locale is null, the loader waits here. chooseLanguage sets it and calls
            // notifyAll, and the loop checks it again after each wakeup.
            synchronized (lockObject) {
                do {
                    try {
                        lockObject.wait();
                    } catch (InterruptedException ignored) {
                    }
                } while (this.locale == null);

            }
        }

    }

    /**
     * Draws the language list centred vertically on white. Row height is the font height plus 2,
     * shrunk so that localeCount rows fit in 160 pixels, and the selected row gets a grey band
     * with white text. Names are cut from a comma-separated list (char 44).
     */
    public final void drawLanguageMenu(Graphics target, int width, int height) {
        target.setClip(0, 0, width, height);
        target.setColor(16777215);
        target.fillRect(0, 0, width, height);
        Font font = Font.getFont(0, 0, 0);
        int rowHeight = minInt(font.getHeight() + 2, 160 / (this.localeCount == 0 ? 1 : this.localeCount));
        target.setFont(font);
        int start = 0;
        int y = height / 2 - this.localeCount * rowHeight / 2;

        for (int index = 0; index < this.localeCount; ++index) {
            if (this.localeIndex == index) {
                target.setColor(10066329);
                target.fillRect(0, y, width, rowHeight);
                target.setColor(16777215);
            } else {
                target.setColor(10066329);
            }

            int end = "".indexOf(44, start);
            if (end == -1) {
                end = "".length();
            }

            target.drawSubstring("", start, end - start, width / 2, y + 1, 17);
            y += rowHeight;
            start = end + 1;
        }

    }

    /**
     * Moves the selection down, wrapping back to the first language; previousLanguage wraps the
     * other way.
     */
    public final void nextLanguage() {
        ++this.localeIndex;
        if (this.localeIndex >= this.localeCount) {
            this.localeIndex = 0;
        }

        this.view.requestRepaint();
    }

    public final void previousLanguage() {
        --this.localeIndex;
        if (this.localeIndex < 0) {
            this.localeIndex = this.localeCount - 1;
        }

        this.view.requestRepaint();
    }

    /**
     * Walks the comma-separated list, counting localeIndex down to 0, stores that entry as the
     * locale and wakes the loader waiting in loadLocale. localeIndex ends at 0.
     */
    public final void chooseLanguage() {
        int start = 0;

        while (true) {
            int end = "".indexOf(44, start);
            if (end == -1) {
                end = "".length();
            }

            if (this.localeIndex == 0) {
                this.locale = "".substring(start, end);
                synchronized (lockObject) {
                    lockObject.notifyAll();
                }

                return;
            }

            --this.localeIndex;
            start = end + 1;
        }
    }

    /**
     * Keeps the language part of microedition.locale, before '-' (45) or '_' (95), so en-US
     * becomes en. It returns that part only when the supported list contains it, and null
     * otherwise.
     */
    private String detectLocale() {
        String property = System.getProperty("microedition.locale");
        if (property != null && !property.equals("")) {
            int separator = property.indexOf(45);
            if (separator == -1) {
                separator = property.indexOf(95);
            }

            if (separator != -1) {
                property = property.substring(0, separator);
            }

            if (!property.equals("") && "".indexOf(property) != -1) {
                if (property.equals("")) {
                    property = "";
                }

                return property;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * There is one more language than there are commas.
     */
    private void countLanguages() {
        this.localeCount = 1;

        for (int separator = "".indexOf(44, 0); separator != -1; separator = "".indexOf(44, separator + 1)) {
            ++this.localeCount;
        }

    }

    final void preLoad() {
    }

    /**
     * Slot 0 runs the loading sequence and slot 1 the game loop.
     */
    final void runStage(int stage) {
        switch (stage) {
            case 0:
                this.initGame();
                break;
            case 1:
                this.runLoop();
        }

    }

    /**
     * Each thread finds its slot by identity under the array lock; an unregistered thread returns
     * at once. When finished, a thread clears its slot only if it still owns it, so a thread
     * started later in the same slot is not cut off.
     */
    public final void run() {
        int slot;
        synchronized (this.threads) {
            slot = this.currentThreadIndex();
            if (slot == -1) {
                return;
            }
        }

        try {
            this.runStage(slot);
        } catch (Exception ignored) {
        }

        synchronized (this.threads) {
            if (!this.isInterrupted(slot)) {
                this.clearThread(slot);
            }

        }
    }

    /**
     * True once the slot is cleared or holds another thread; runLoop checks it on every iteration.
     */
    final boolean isInterrupted(int slot) {
        synchronized (this.threads) {
            return this.threads[slot] != Thread.currentThread();
        }
    }

    final void clearThread(int slot) {
        synchronized (this.threads) {
            this.threads[slot] = null;
        }
    }

    final void startWorkerThread(int slot) {
        this.startThread(slot, 1);
    }

    /**
     * The thread is stored in its slot before start, so run finds itself there.
     */
    final void startThread(int slot, int priority) {
        Thread thread = new Thread(this);
        thread.setPriority(priority);
        synchronized (this.threads) {
            this.threads[slot] = thread;
        }

        thread.start();
    }

    private final int currentThreadIndex() {
        Thread current = Thread.currentThread();

        for (int slot = 0; slot < this.threads.length; ++slot) {
            if (this.threads[slot] == current) {
                return slot;
            }
        }

        return -1;
    }

    /**
     * Each step raises loadProgress, and waitForFrame blocks until a loading frame has painted it,
     * so the bar moves visibly. The order matters: the locale comes first because texts and the
     * mirrored layout depend on it, fonts come before loadAssets, enableSound comes before
     * loadRecord so a saved switch overrides the default, and GameFlow.init comes before ready. An
     * exception before the end leaves ready false.
     */
    public final void initGame() {
        try {
            this.startMillis = System.currentTimeMillis();
            Main main = this.self();
            this.loadLocale();
            this.localeReady = true;
            ++this.loadProgress;
            this.waitForFrame();
            this.loadFonts();
            this.initTables(null);
            this.preLoad();
            main.loadAssets();
            ++this.loadProgress;
            this.waitForFrame();
            this.startSounds();
            ++this.loadProgress;
            this.waitForFrame();
            this.enableSound();
            this.loadRecord();
            ++this.loadProgress;
            this.waitForFrame();
            this.loadTexts();
            main.playMenuMusic();
            ++this.loadProgress;
            this.waitForFrame();
            GameFlow.init(main, this.view);
            // Keeps the splash up for at least minFrameMillis: after 1500 ms of loading it sleeps
            // 500 ms. A remainder under 100 ms, as after 1950 ms, is skipped.
            long remaining = minFrameMillis - (System.currentTimeMillis() - this.startMillis);
            if (remaining >= 100L) {
                try {
                    Thread.sleep(remaining);
                } catch (InterruptedException ignored) {
                }
            }

            this.ready = true;
            GameFlow.resumeTimer();
            this.startWorker();
            this.view.requestRepaint();
        } catch (Exception ignored) {
        }

    }

    final boolean isReady() {
        return this.ready;
    }

    /**
     * Starts the loader at most once per instance, in slot 0 at priority 5, Thread.NORM_PRIORITY.
     */
    final void startLoading() {
        if (!this.workerStarted) {
            this.startThread(0, 5);
            this.workerStarted = true;
        }
    }

    /**
     * Until a locale is chosen, the language menu shows. After that it draws the splash (first
     * frame only) and a centred bar half the screen width, filled in fifths: at width 128 the bar
     * is 64 pixels at x 32, and step 2 fills 64 × 2 / 5 = 25. It then wakes waitForFrame.
     */
    final void drawLoading(Graphics target, int width, int height) {
        if (!this.localeReady) {
            this.drawLanguageMenu(target, width, height);
        } else {
            this.drawSplash(target, width, height);
            target.setColor(13421772);
            int barWidth = width / 2;
            int barX = (width - barWidth) / 2;
            int filled = barWidth * this.loadProgress / 5;
            target.fillRect(barX, height - 9, barWidth - 1, 1);
            target.fillRect(barX, height - 10, filled, 3);
            synchronized (splashLock) {
                this.splashDrawn = true;
                splashLock.notifyAll();
            }
        }

    }

    final boolean isLocaleReady() {
        return this.localeReady;
    }

    final void loadSplash() {
        this.splash = this.loadImage("/splash.png");
    }

    /**
     * Anchor 3 centres the image both ways. The reference is dropped after one draw, so later
     * frames only redraw the bar over it.
     */
    private final void drawSplash(Graphics target, int width, int height) {
        if (this.splash != null) {
            this.clearScreen(target, width, height);
            target.drawImage(this.splash, width / 2, height / 2, 3);
            this.splash = null;
        }

    }

    private final void clearScreen(Graphics target, int width, int height) {
        target.setClip(0, 0, width, height);
        target.setColor(16777215);
        target.fillRect(0, 0, width, height);
    }

    /**
     * Clears the flag, requests a repaint and waits on splashLock; if the paint has already set
     * the flag before the lock is taken, it does not wait.
     */
    private final void waitForFrame() {
        this.splashDrawn = false;
        this.view.requestRepaint();
        synchronized (splashLock) {
            if (!this.splashDrawn) {
                try {
                    splashLock.wait();
                } catch (InterruptedException ignored) {
                }
            }
        }

    }

    /**
     * Acts only after loading: saves the record, resets the timer, and stops the loop thread and
     * the sound.
     */
    protected final void destroyApp(boolean unconditional) {
        if (this.self().isReady()) {
            Main main = this.self();
            main.saveRecord();
            GameFlow.resetTimer();
            this.haltLoop();
            main.stopSound();
        }
    }

    /**
     * The first start begins loading; a later start, after a pause, resumes the timer and restarts
     * the loop thread.
     */
    protected final void startApp() throws MIDletStateChangeException {
        instance = this.self();
        this.display.setCurrent(this.view);
        if (this.self().isReady()) {
            GameFlow.resumeTimer();
            this.startWorker();
        } else {
            this.self().startLoading();
        }

    }

    /**
     * Once loaded, pauses the timer and stops the loop thread; during loading it does nothing.
     */
    protected final void pauseApp() {
        if (this.self().isReady()) {
            GameFlow.pauseTimer();
            this.stopWorker();
        }
    }

    /**
     * Marks the screen dirty for a full redraw and, once loaded, resumes the game.
     */
    final synchronized void onShowNotify() {
        GameFlow.markDirty(true);
        if (this.self().isReady()) {
            this.resumeFromPause();
        }

    }

    /**
     * Drops pressed and held keys so that nothing stays held while hidden, then pauses the game.
     */
    final synchronized void onHideNotify() {
        if (this.self().isReady()) {
            this.self().clearPress();
            this.self().clearHeld();
            this.pauseAndStop();
        }

    }

    final synchronized void paintFrame(Graphics target, int width, int height) {
        if (this.self().isReady()) {
            this.drawGame(target, width, height);
        } else {
            this.self().drawLoading(target, width, height);
        }

    }

    public final void onEnter() {
    }

    final boolean isRecordBeaten() {
        return this.newRecord;
    }

    /**
     * Returns 4 in mode 2 and 6 otherwise.
     */
    final int getChaseLimit() {
        switch (this.gameState) {
            case 2:
                return 4;
            default:
                return 6;
        }
    }

    /**
     * Energy a drone needs to win a round: unlimited in mode 0, 10 in mode 2, and 4 otherwise.
     */
    final int maxEnergy() {
        switch (this.gameState) {
            case 0:
                return Integer.MAX_VALUE;
            case 2:
                return 10;
            default:
                return 4;
        }
    }

    final int getStartEnergy() {
        switch (this.gameState) {
            case 2:
                return 10;
            default:
                return 0;
        }
    }

    /**
     * The boundary is closed only in mode 2, where drawBackground also outlines the arena.
     */
    final boolean isBoundaryOpen() {
        switch (this.gameState) {
            case 2:
                return false;
            default:
                return true;
        }
    }

    final Turret getTurret() {
        return this.turret;
    }

    final int gameStateValue() {
        return this.gameState;
    }

    final void setGameState(int state) {
        this.gameState = state;
    }

    final int roundTimeLimit() {
        return this.roundTime;
    }

    /**
     * Round length minus the ticks since the round began, floored at 0: roundTime 15400 begun at
     * tick 1000 leaves 7400 at tick 9000.
     */
    final int remainingTime() {
        return maxInt(0, this.roundTime - (this.elapsedTicks() - this.roundStartTime));
    }

    final int getRoundCount() {
        return this.roundCount;
    }

    final int lifeCount() {
        return this.lives;
    }

    final int scoreValue() {
        return this.score;
    }

    final int bestScore() {
        return this.highScore;
    }

    final int cursorX() {
        return highInt(this.focusPoint);
    }

    final int cursorY() {
        return lowInt(this.focusPoint);
    }

    final Drone getDrone(int index) {
        return this.drones[index];
    }

    final int getDroneCount() {
        return this.droneCount;
    }

    /**
     * droneCount must be below 3 before the call.
     */
    final void addDrone(Drone drone) {
        this.drones[this.droneCount] = drone;
        ++this.droneCount;
    }

    public final void onCreate() {
        this.onEnter();
    }

    /**
     * Clears the timer, units, drones, pending guards and turret, and returns to mode -1.
     */
    final void resetGame() {
        this.timer.reset();
        this.destroyActors();
        this.droneCount = 0;
        this.pendingGuards = 0;
        this.turret = null;
        this.self().noopReset();
        this.gameState = -1;
    }

    final void beginRound() {
        this.playSound(2);
    }

    final void endRoundLater() {
        this.destroyActors();
        this.self().showLives = true;
    }

    final void finishRound() {
        this.destroyActors();
    }

    final void beginRoundOver() {
        this.playSound(7);
    }

    final void endRoundOver() {
        this.playSound(15);
        this.finishRound();
    }

    final void startTimer() {
        this.timer.start();
    }

    final void stopTimer() {
        this.timer.pause();
    }

    final void startRoundSound() {
        this.playSound(2);
    }

    /**
     * Starts mode 0 with a first drone on key 53 ('5'), a 16000-tick round length that
     * startTimedRound then shortens, 3 lives and a score of 0.
     */
    final void startNewGame() {
        this.self().resetPaused();
        Drone.spawn(this.self(), 0, 53, false);
        this.roundTime = 16000;
        this.roundCount = 0;
        this.lives = 3;
        this.self().showLives = true;
        this.score = 0;
        this.newRecord = false;
        this.gameState = 0;
        this.playSound(11);
        this.updateFocus();
    }

    final void resetMatch() {
        this.resetDrones();
        this.roundCount = 0;
        this.updateFocus();
    }

    final void rematch() {
        this.playSound(2);
        this.resetMatch();
    }

    /**
     * The key code identifies the player; joinWithKey refuses a key that a drone already uses.
     */
    final void addPlayer(int keyCode) {
        this.self().showLives = true;
        Drone.spawn(this.self(), this.droneCount, keyCode, false);
        this.updateFocus();
    }

    final void addAutoPlayer() {
        this.self().showLives = true;
        Drone.spawn(this.self(), this.droneCount, 0, true);
        this.updateFocus();
    }

    /**
     * Prepares every drone, then starts the next round of the current mode; in any other mode it
     * does nothing more.
     */
    final void advanceTurn() {
        this.self().showLives = true;
        this.prepareDrones();
        switch (this.gameState) {
            case 0:
                this.startTimedRound();
                break;
            case 1:
                this.playSound(6);
                this.startStarsRound();
                break;
            case 2:
                this.playSound(6);
                this.startTurretRound();
        }

    }

    private final void resetDrones() {
        for (int index = this.droneCount - 1; index >= 0; --index) {
            this.drones[index].resetMatch();
        }

    }

    private final void prepareDrones() {
        for (int index = this.droneCount - 1; index >= 0; --index) {
            this.drones[index].prepareRound();
        }

    }

    /**
     * Each timed round spawns one guard and shortens the limit by 600 ticks, to no less than 3500.
     * The first round after startNewGame gets 15400, and from round 21 (16000 - 12600 = 3400) the
     * floor applies.
     */
    private final void startTimedRound() {
        ++this.roundCount;
        this.roundStartTime = this.elapsedTicks();
        this.spawnGuard();
        this.roundTime -= 600;
        if (this.roundTime < 3500) {
            this.roundTime = 3500;
        }

    }

    private final void startStarsRound() {
        ++this.roundCount;
    }

    private final void startTurretRound() {
        ++this.roundCount;
        this.turret = Turret.create(this.self());
    }

    private final void showResult() {
        this.playSound(4);
        GameFlow.processEvent(24);
    }

    /**
     * Rounds reached minus guards still pending, plus one: round 5 with one guard left scores 5.
     */
    final void computeScore() {
        this.score = this.roundCount - this.pendingGuards + 1;
    }

    /**
     * A new best sets newRecord and is saved at once; sessionBest tracks the current run
     * separately.
     */
    final int scoreCurrentRound() {
        if (this.score > this.highScore) {
            this.newRecord = true;
            this.highScore = this.score;
            this.saveRecord();
        }

        if (this.score > this.sessionBest) {
            this.sessionBest = this.score;
        }

        return this.score;
    }

    /**
     * True when every drone is active, and also when there are no drones.
     */
    final boolean allDronesRevealed() {
        for (int index = 0; index < this.droneCount; ++index) {
            if (!this.drones[index].active) {
                return false;
            }
        }

        return true;
    }

    /**
     * Places and adds only the first inactive drone, one per call.
     */
    final void revealNextDrone() {
        for (int index = 0; index < this.droneCount; ++index) {
            Unit drone = this.drones[index];
            if (!drone.active) {
                drone.placeAtRandom();
                this.addUnit(drone);
                this.updateFocus();
                return;
            }
        }

    }

    /**
     * A paused game raises event 7 instead of updating; otherwise the timer, units, focus and
     * round rules run in that order.
     */
    final void onTurn() {
        if (this.self().paused) {
            GameFlow.processEvent(7);
        } else {
            this.timer.update();
            this.updateActors();
            this.updateFocus();
            this.updateRound();
        }
    }

    private final void updateRound() {
        switch (this.gameState) {
            case 0:
                this.updateTimedRound();
                break;
            case 1:
                this.updateStarsRound();
                break;
            case 2:
                this.updateTurretRound();
        }

    }

    /**
     * When time runs out, a life is lost. Losing the last one brings up the result screen;
     * otherwise a new round starts.
     */
    private final void updateTimedRound() {
        if (this.remainingTime() == 0) {
            this.decrementLives();
            if (this.lives == 0) {
                this.showResult();
            } else {
                this.advanceTurn();
            }
        }

    }

    private final void updateStarsRound() {
        this.findRoundWinners();
    }

    private final void updateTurretRound() {
        this.findRoundLosers();
    }

    /**
     * Four big-endian bytes; the masks discard the sign extension of each byte. writeInt is the
     * mirror: 300 is written as 0, 0, 1, 44.
     */
    public final int readScores(byte[] data, int offset) {
        this.highScore = data[offset++] << 24 & -16777216 | data[offset++] << 16 & 16711680 | data[offset++] << 8 & '\uff00' | data[offset++] & 255;
        return offset;
    }

    public final int writeScores(byte[] data, int offset) {
        return this.writeInt(data, offset, this.highScore);
    }

    private final int writeInt(byte[] data, int offset, int value) {
        data[offset++] = (byte) ((value & -16777216) >> 24);
        data[offset++] = (byte) ((value & 16711680) >> 16);
        data[offset++] = (byte) ((value & '\uff00') >> 8);
        data[offset++] = (byte) (value & 255);
        return offset;
    }

    /**
     * Exact while each component is below 46341 in magnitude; beyond that, the int square
     * overflows.
     */
    final int lengthSquared(long vector) {
        int x = highInt(vector);
        int y = lowInt(vector);
        return x * x + y * y;
    }

    final boolean isInArena(long point) {
        return insidePolygon(arenaX, arenaY, highInt(point), lowInt(point));
    }

    final boolean isInInnerArea(long point) {
        return insidePolygon(innerX, innerY, highInt(point), lowInt(point));
    }

    // moves the focus halfway towards the average of the drones
    private final void updateFocus() {
        // The count starts at 1, so the origin weighs in as an extra point, and each drone's
        // look-ahead point is halved before summing. Example: one drone aiming at (1000, 0) gives
        // a sum of (500, 0) and an average of (250, 0), so a focus at (0, 0) moves to (125, 0).
        // Running this each turn eases the camera toward the target.
        long sum = packLong(0, 0);
        int count = 1;

        for (int index = 0; index < this.droneCount; ++index) {
            sum = add(sum, divide(this.drones[index].getPointAhead(), 2));
            ++count;
        }

        long average = divide(sum, count);
        this.focusPoint = divide(add(this.focusPoint, average), 2);
    }

    /**
     * A spot is free when no unfrozen unit lies within the two radii plus 2048, which is 8 pixels
     * in fixed point.
     */
    final boolean isFreeSpot(Unit actor, long position) {
        for (Unit other = this.firstActorNode(); other != null; other = other.getNextActive()) {
            int distance = other.getRadius() + actor.getRadius() + 2048;
            if (withinRadiusVec(other.position, position, distance) && !other.isFrozen()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Spawns a kind-0 actor and a kind-2 actor whose data packs the drone's energy in the low bits
     * and its player index in the high bits, as drawNumbers unpacks it. When the last pending
     * guard is engaged, the player regains a life, up to 3, and the next round starts.
     */
    final void onGuardEngaged(Guard guard, Drone drone) {
        Actor.spawn(this.self(), 0, guard.position, 0);
        Actor.spawn(this.self(), 2, guard.position, drone.getEnergy() | drone.getPlayerIndex() << 16).drone = drone;
        this.playSound(13);
        --this.pendingGuards;
        if (this.pendingGuards == 0) {
            if (this.lives < 3) {
                this.incrementLives();
            }

            this.advanceTurn();
        }

    }

    final void respawnDrone(Drone drone, int id) {
        drone.placeAtRandom();
    }

    private final void spawnGuard() {
        Guard.create(this.self());
        ++this.pendingGuards;
    }

    private final void decrementLives() {
        this.self().showLives = true;
        --this.lives;
    }

    private final void incrementLives() {
        this.self().showLives = true;
        ++this.lives;
    }

    /**
     * Returns the drone with the strictly highest win count if that count is at least 2; a tie at
     * the top returns null. Example: wins 2, 2, 1 give null, and wins 3, 1, 1 give the first
     * drone. matchLoser applies the same rule to losses.
     */
    Drone matchWinner() {
        Drone leader = null;
        int best = 0;

        for (int index = this.droneCount - 1; index >= 0; --index) {
            Drone drone = this.drones[index];
            int value = drone.getWins();
            if (value > best) {
                leader = drone;
                best = value;
            } else if (value == best) {
                leader = null;
            }
        }

        if (best >= 2) {
            return leader;
        } else {
            return null;
        }
    }

    Drone matchLoser() {
        Drone leader = null;
        int best = 0;

        for (int index = this.droneCount - 1; index >= 0; --index) {
            Drone drone = this.drones[index];
            int value = drone.getLosses();
            if (value > best) {
                leader = drone;
                best = value;
            } else if (value == best) {
                leader = null;
            }
        }

        if (best >= 2) {
            return leader;
        } else {
            return null;
        }
    }

    /**
     * Every drone at or above maxEnergy gains a win, so several may win the same round; event 26
     * is raised once if any did.
     */
    private final void findRoundWinners() {
        int found = 0;

        for (int index = this.droneCount - 1; index >= 0; --index) {
            Drone drone = this.drones[index];
            if (drone.getEnergy() >= this.maxEnergy()) {
                drone.addWin();
                found = 1;
            }
        }

        if (found != 0) {
            GameFlow.processEvent(26);
        }

    }

    /**
     * Every drone at zero energy takes a loss; event 26 follows once if any did.
     */
    private final void findRoundLosers() {
        int found = 0;

        for (int index = this.droneCount - 1; index >= 0; --index) {
            Drone drone = this.drones[index];
            if (drone.getEnergy() == 0) {
                drone.addLoss();
                found = 1;
            }
        }

        if (found != 0) {
            GameFlow.processEvent(26);
        }

    }

    public void onLoadFailed() {
    }

    public final int getProgressStep() {
        return 0;
    }

    public final void setVolume(int volume) {
    }

    public final int menuEntryCount() {
        return GameFlow.getPendingCount();
    }

    /**
     * Pager for each GameFlow screen id, and null for any other screen, so buildMenu must run only
     * on the listed screens.
     */
    protected final TextPager currentMenu() {
        switch (this.self().currentScreen()) {
            case 3:
            case 4:
            case 13:
            case 18:
            case 24:
                return this.self().menuMain;
            case 5:
            case 10:
            case 17:
                return this.self().menuLower;
            case 8:
                return this.self().menuSide;
            default:
                return null;
        }
    }

    /**
     * Title text per screen. Screen 8 replaces the first '$' (36) with the best score, so "Best $"
     * becomes "Best 12"; screen 24 picks text 32 in mode 1 and text 33 in mode 2.
     */
    protected final String menuTitle() {
        switch (this.self().currentScreen()) {
            case 3:
                return this.getText(19);
            case 4: {
                StringBuffer text = new StringBuffer();
                text.append(this.getText(31));
                text.append("||");
                text.append(this.getText(32));
                text.append("||");
                text.append(this.getText(33));
                text.append("||");
                return text.toString();
            }
            case 5:
                return this.getText(20);
            case 8: {
                String text = this.getText(67);
                int marker = text.indexOf(36);
                if (marker > -1) {
                    text = new StringBuffer(String.valueOf(text.substring(0, marker))).append(this.bestScore())
                            .append(text.substring(marker + 1)).toString();
                }

                return text;
            }
            case 10:
                return this.getText(7);
            case 13:
                return this.getText(31);
            case 17:
                return new StringBuffer(String.valueOf(this.getText(21 + this.getDroneCount()))).append(" :|").append(this.getText(6)).toString();
            case 18:
                return this.getText(71);
            case 24:
                return this.getText(32 + this.gameStateValue() - 1);
            default:
                return null;
        }
    }

    final int currentScreen() {
        return GameFlow.getState();
    }

    final int clock() {
        return GameFlow.currentTime();
    }

    final int elapsedMillis() {
        return GameFlow.elapsedTime();
    }

    public void playMenuMusic() {
        this.playSound(2);
    }

    final void enterPlay() {
        this.startTimer();
    }

    final void updatePlay() {
        this.onTurn();
    }

    final void exitPlay() {
        this.stopTimer();
    }

    final void keyPlay(int keyCode) {
    }

    final void enterReplay() {
        this.startTimer();
    }

    final void updateReplay() {
        this.onTurn();
    }

    final void exitReplay() {
        this.stopTimer();
    }

    final void keyReplay(int keyCode) {
    }

    /**
     * True while no drone has reached two wins or two losses on its own.
     */
    final boolean canFinish() {
        if (this.matchWinner() == null && this.matchLoser() == null) {
            return true;
        }
        return false;
    }

    /**
     * True once the number of drones reaches the chosen player count.
     */
    final boolean allHumansJoined() {
        if (this.getDroneCount() >= this.selectedOption) {
            return true;
        }
        return false;
    }

    final boolean allRevealed() {
        return this.allDronesRevealed();
    }

    final boolean belowThree() {
        if (this.getDroneCount() < 3) {
            return true;
        }
        return false;
    }

    final boolean alwaysFalse() {
        return false;
    }

    final void updateMenuSelection() {
        this.adjustColumn();
    }

    /**
     * DOWN and UP cycle the main menu item with wraparound, use up the press and stamp the time.
     */
    private final void adjustColumn() {
        int direction = this.self().pressedDirection();
        if (direction == 4) {
            ++this.selectedItem;
            if (this.selectedItem > menuItemCount - 1) {
                this.selectedItem = 0;
            }

            this.self().clearPress();
            this.lastSelectTime = this.clock();
        }

        if (direction == 1) {
            --this.selectedItem;
            if (this.selectedItem < 0) {
                this.selectedItem = menuItemCount - 1;
            }

            this.self().clearPress();
            this.lastSelectTime = this.clock();
        }

    }

    /**
     * RIGHT and LEFT cycle the player count through 1 to 3.
     */
    final void adjustRow() {
        int direction = this.self().pressedDirection();
        if (direction == 2) {
            ++this.selectedOption;
            if (this.selectedOption > 3) {
                this.selectedOption = 1;
            }

            this.self().clearPress();
            this.lastSelectTime = this.clock();
        }

        if (direction == 8) {
            --this.selectedOption;
            if (this.selectedOption < 1) {
                this.selectedOption = 3;
            }

            this.self().clearPress();
            this.lastSelectTime = this.clock();
        }

    }

    /**
     * Menu items 0 to 6 send events 17 to 23.
     */
    final void selectMenuItem() {
        this.playSound(3);
        this.sendCommand(this.selectedItem + 17);
    }

    /**
     * Saves right away so the switch survives a restart.
     */
    final void toggleSoundOption() {
        this.toggleFlag(0);
        this.saveRecord();
        this.refreshSound();
    }

    /**
     * Resets the player count to 1 and adds the first player on key 53.
     */
    final void startMatchSetup() {
        this.selectedOption = 1;
        this.addPlayer(53);
        this.playSound(9);
    }

    /**
     * Accepts digits, '#', '*' and keys that map to a direction or FIRE; a key a drone already
     * uses is ignored. Otherwise a new player joins and event 25 follows.
     */
    final void joinWithKey() {
        int keyCode = this.self().lastKey();
        if ((keyCode < 48 || keyCode > 57) && keyCode != 35 && keyCode != 42) {
            int action = this.self().view.getGameAction(keyCode);
            if (action != 6 && action != 1 && action != 2 && action != 5 && action != 8) {
                return;
            }
        }

        for (int index = this.getDroneCount() - 1; index >= 0; --index) {
            if (keyCode == this.getDrone(index).getKeyCode()) {
                return;
            }
        }

        this.addPlayer(keyCode);
        this.playSound(9);
        this.sendCommand(25);
    }

    final void chooseTurretMode() {
        this.showLives = true;
        this.setGameState(2);
    }

    final void chooseStarsMode() {
        this.showLives = true;
        this.setGameState(1);
    }

    final void noopReset() {
    }

    public final void loadTitle() {
        this.titleImage = this.loadImage("/title.png");
    }

    /**
     * Sets mirrored for certain locale codes, then loads the sprites before buildBackdrop, which
     * draws sprite 9. Fonts 3 and 5 are medium bold and font 4 is small bold; the three pagers get
     * their panel rectangles and colours, and the mirrored layout gives each pager alignment 8.
     */
    public final void loadAssets() {
        String code = this.getLocaleCode();
        if (code.equals("") || code.equals("") || code.equals("") || code.equals("")) {
            this.mirrored = true;
        }

        this.loadSprites(this.sprites, "/outfits");
        this.loadTitle();
        this.buildBackdrop();
        this.setFontAt(5, this.makeFont(1));
        this.setFontAt(4, this.makeFont(9));
        this.setFontAt(3, this.makeFont(1));
        Main main = this.self();
        this.menuMain = new TextPager(main);
        this.menuSide = new TextPager(main);
        this.menuLower = new TextPager(main);
        this.menuFont = 1;
        this.menuMain.setLayout(4, 8, 116, 136, this.menuFont, 6710886, 0);
        this.menuSide.setLayout(7, 8, 105, 65, this.menuFont, 12264021, 0);
        this.menuLower.setLayout(10, 65, 105, 45, this.menuFont, 12264021, 0);
        if (this.mirrored) {
            this.menuSide.setAlign(8);
            this.menuMain.setAlign(8);
            this.menuLower.setAlign(8);
        }

    }

    /**
     * Marks the game paused, raises event 7 and silences the sound.
     */
    public final void pauseAndStop() {
        this.paused = true;
        this.sendCommand(7);
        this.stopSound();
    }

    /**
     * Clears the paused flag set while hidden; when it was not set, raises event 7 instead. Sound
     * 2 then starts.
     */
    public final void resumeFromPause() {
        if (!this.paused) {
            this.sendCommand(7);
        } else {
            this.paused = false;
        }

        this.playSound(2);
    }

    /**
     * The paint methods draw back to front: the background or a cleared screen, then the HUD and
     * panels, and drawFooterLine last so the soft-key bar sits on top.
     */
    public final void paintInfo() {
        this.clearIfReady();
        this.drawHeader();
        this.drawFooterLine();
    }

    public final void paintLeavePrompt() {
        this.drawBackground();
        this.drawHud();
        this.drawProgress(false);
        this.drawLowerFrame();
        this.menuLower.paint(this.graphics);
        this.drawFooterLine();
    }

    public final void paintRules() {
        this.clearIfReady();
        this.drawHeader();
        this.drawFooterLine();
    }

    /**
     * A white screen with sprite 46 centred at (64, 80), the middle of the 128 × 160 screen.
     */
    public final void paintFirstIntro() {
        this.clearTo(16777215);
        this.sprites[46].draw(this.graphics, 64, 80);
        this.drawCorner();
    }

    public final void paintSecondIntro() {
        this.clearTo(16777215);
        this.sprites[19].draw(this.graphics, 64, 80);
        this.drawCorner();
    }

    public final void paintMainMenu() {
        this.drawBackground();
        this.drawTop();
        this.drawMenuItem();
        this.drawFooterLine();
    }

    public final void paintSoundSwitch() {
        this.drawBackground();
        this.drawTop();
        this.drawMenuItem();
        this.drawFooterLine();
    }

    public final void paintTitle() {
        this.drawBackground();
        this.drawTop();
        this.drawTitleBubble(true);
        this.drawFooterLine();
    }

    /**
     * The world and HUD, with text 13 centred over them.
     */
    public final void paintGetReady() {
        this.drawBackground();
        this.drawCenteredText(this.getText(13));
        this.drawHud();
        this.drawFooterLine();
    }

    public final void paintNewGameStep() {
        this.drawBackground();
        this.drawHud();
        this.drawFooterLine();
    }

    public final void paintSinglePlayerRules() {
        this.clearIfReady();
        this.drawHeader();
        this.drawFooterLine();
    }

    public final void paintRematchStep() {
        this.showLives = true;
        this.drawBackground();
        this.drawHud();
        this.drawFooterLine();
    }

    public final void paintGameOver() {
        this.drawBackground();
        this.drawHud();
        this.drawCenteredText(this.getText(17));
        this.drawFooterLine();
    }

    public final void paintScore() {
        this.drawBackground();
        this.drawTitle(this.getText(12));
        this.drawScrollFrame();
        this.drawStats();
        this.drawFooterLine();
    }

    public final void paintMatchPause() {
        this.drawBackground();
        this.drawHud();
        this.drawCenteredText(this.getText(16));
        this.drawFooterLine();
    }

    public final void paintRoundOver() {
        this.drawBackground();
        this.drawHud();
        this.drawFooterLine();
    }

    public final void paintRoundResult() {
        this.drawBackground();
        this.drawHud();
        this.drawTitle(this.getText(9));
        this.drawMatchTable();
        this.drawFooterLine();
    }

    public final void paintJoin() {
        this.drawBackground();
        this.drawHud();
        this.drawSideRow();
        this.drawFooterLine();
    }

    public final void paintPlayerJoined() {
        this.drawBackground();
        this.drawHud();
        this.drawPlayerSlots();
        this.drawFooterLine();
    }

    public final void paintPlayerCount() {
        this.drawBackground();
        this.drawTop();
        this.drawSide();
        this.drawFooterLine();
    }

    public final void paintInfoPageTwo() {
        this.clearIfReady();
        this.drawHeader();
        this.drawFooterLine();
    }

    public final void paintSinglePlayerPause() {
        this.drawBackground();
        this.drawHud();
        this.drawCenteredText(this.getText(16));
        this.drawFooterLine();
    }

    public final void paintLeaveStep() {
        this.showLives = true;
        this.drawBackground();
        this.drawHud();
        this.drawFooterLine();
    }

    public final void paintMatchResult() {
        this.drawBackground();
        // The title text depends on whether a drone has won the match.
        this.drawTitle(this.matchWinner() != null ? this.getText(10) : this.getText(11));
        this.drawMatchTable();
        this.drawFooterLine();
    }

    public final void paintAutoPlayerJoins() {
        this.drawBackground();
        this.drawHud();
        this.drawFooterLine();
    }

    public final void paintRoundStart() {
        this.drawBackground();
        this.drawHud();
        if (this.gameStateValue() == 1) {
            this.drawCenteredText(this.getText(14));
        } else {
            this.drawCenteredText(this.getText(15));
        }

        this.drawFooterLine();
    }

    public final void paintSinglePlayerPlay() {
        this.drawBackground();
        this.drawHud();
        this.drawFooterLine();
    }

    public final void paintMatchPlay() {
        this.drawBackground();
        this.drawHud();
        this.drawFooterLine();
    }

    public final void paintRevealStep() {
        this.drawBackground();
        this.drawHud();
        this.drawFooterLine();
    }

    public final void paintModeRules() {
        this.clearIfReady();
        this.drawHeader();
        this.drawFooterLine();
    }

    /**
     * Empties sprite slot 19, which paintSecondIntro draws, and anchors the title HCENTER | TOP
     * (17).
     */
    private final void drawTop() {
        if (this.sprites[19] != null) {
            this.sprites[19] = null;
        }

        if (this.titleImage != null) {
            this.graphics.drawImage(this.titleImage, 64, 1, 17);
        }

    }

    /**
     * The pointer bobs by |sin(clock / 3) × 4|, 0 to 4 pixels, next to the chosen player count:
     * option 1 sits at x 32 plus the bob, mirrored from the right.
     */
    private final void drawSide() {
        this.drawLowerFrame();
        this.graphics.setColor(12264021);
        this.menuLower.paint(this.graphics);
        if (this.selectedOption < 3) {
            int y = 134;
            if (this.mirrored) {
                int x = 103 - this.selectedOption * 22 + absInt(sinScaled(this.clock() / 3, 4));
                this.sprites[37].drawFrame(this.graphics, x, y, 1);
            } else {
                int x = 10 + this.selectedOption * 22 + absInt(sinScaled(this.clock() / 3, 4));
                this.sprites[37].draw(this.graphics, x, y);
            }
        }

        this.drawPlayerSlots();
    }

    /**
     * Draws placeholders for slots chosen but not yet joined, clipped above the footer at 144.
     * Example: with 3 chosen and 1 joined, it draws sprite 26 at x 36 and sprite 25 at x 16.
     */
    private final void drawPlayerSlots() {
        this.graphics.setClip(0, 0, 128, 144);
        int joined = this.getDroneCount();

        for (int slot = this.selectedOption - 1; slot >= joined; --slot) {
            int offset = 16 + (slot - joined) * 20;
            if (this.mirrored) {
                this.sprites[24 + slot].drawFrame(this.graphics, 128 - offset, 134, 1);
            } else {
                this.sprites[24 + slot].draw(this.graphics, offset, 134);
            }
        }

        this.graphics.setClip(0, 0, 128, 160);
    }

    private final void drawSideRow() {
        this.drawLowerFrame();
        this.menuLower.paint(this.graphics);
        this.drawPlayerSlots();
    }

    /**
     * The viewport is 59 pixels high but the bubble only 50, leaving room below for the tail
     * sprite drawn at the bubble's bottom edge.
     */
    private final void drawLowerFrame() {
        this.setViewport(4, 58, 120, 59);
        this.drawBubble(4, 58, 120, 50);
        this.popViewport();
    }

    /**
     * Draws at the current viewport origin: white fill in three strips that leave the corners to
     * sprite 35's frames 0 to 3, then the border lines and tail sprite 36 at the bottom edge.
     */
    private final void drawBubble(int x, int y, int width, int height) {
        this.graphics.setColor(16777215);
        Sprite corner = this.sprites[35];
        int cornerWidth = corner.getWidth();
        int cornerHeight = corner.getHeight();
        this.graphics.fillRect(cornerWidth, 0, width - cornerWidth * 2, cornerHeight);
        this.graphics.fillRect(0, cornerHeight, width, height - cornerHeight * 2);
        this.graphics.fillRect(cornerWidth, height - cornerHeight, width - cornerWidth * 2, cornerHeight);
        this.graphics.setColor(12250367);
        this.graphics.drawLine(cornerWidth, 0, width - cornerWidth, 0);
        this.graphics.drawLine(cornerWidth, height - 1, width - cornerWidth, height - 1);
        this.graphics.drawLine(0, cornerHeight, 0, height - cornerHeight);
        this.graphics.drawLine(width - 1, cornerHeight, width - 1, height - cornerHeight);
        corner.drawFrame(this.graphics, 0, 0, 0);
        corner.drawFrame(this.graphics, width - cornerWidth, 0, 1);
        corner.drawFrame(this.graphics, 0, height - cornerHeight, 2);
        corner.drawFrame(this.graphics, width - cornerWidth, height - cornerHeight, 3);
        if (this.mirrored) {
            this.sprites[36].drawFrame(this.graphics, 96, height - 1, 1);
        } else {
            this.sprites[36].draw(this.graphics, 20, height - 1);
        }

    }

    /**
     * A 117 × 104 paper area with 5-pixel inset corners. Edge tiles use frames 4 to 7 and corners
     * frames 0 to 3, and 117 / tileWidth - 2 tiles fill each of the top and bottom edges between
     * the corners.
     */
    private final void drawScrollFrame() {
        this.setViewport(6, 25, 117, 104);
        this.graphics.setColor(16777164);
        this.graphics.fillRect(5, 0, 107, 5);
        this.graphics.fillRect(0, 5, 117, 94);
        this.graphics.fillRect(5, 99, 107, 5);
        Sprite border = this.sprites[20];
        int tileWidth = border.getWidth();
        int tileHeight = border.getHeight();

        for (int column = 1; column < 117 / tileWidth - 1; ++column) {
            border.drawFrame(this.graphics, column * tileWidth, 0, 4);
            border.drawFrame(this.graphics, column * tileWidth, 104 - tileHeight, 6);
        }

        for (int row = 1; row < 104 / tileHeight - 1; ++row) {
            border.drawFrame(this.graphics, 0, row * tileHeight, 5);
            border.drawFrame(this.graphics, 117 - tileWidth, row * tileHeight, 7);
        }

        border.drawFrame(this.graphics, 0, 0, 0);
        border.drawFrame(this.graphics, 117 - tileWidth, 0, 1);
        border.drawFrame(this.graphics, 0, 104 - tileHeight, 2);
        border.drawFrame(this.graphics, 117 - tileWidth, 104 - tileHeight, 3);
        this.popViewport();
    }

    /**
     * Item 3 shows text 18 instead when sound is off; the arrows appear only on screen 1.
     */
    private final void drawMenuItem() {
        String label = this.getText(24 + this.selectedItem);
        if (this.selectedItem == 3 && !this.getFlag(0)) {
            label = this.getText(18);
        }

        this.graphics.setColor(0);
        this.drawStringAt(4, label, 64, 120, 33);
        if (this.currentScreen() == 1) {
            Sprite arrows = this.sprites[33];
            int arrowHeight = arrows.getHeight();
            arrows.drawFrame(this.graphics, 64, 116 - arrowHeight - 7, 0);
            arrows.drawFrame(this.graphics, 64, 116 + arrowHeight, 1);
        }

    }

    /**
     * Anchor 6 is LEFT | VCENTER and 10 is RIGHT | VCENTER; the mirrored layout swaps them along
     * with the x positions.
     */
    private final void drawStats() {
        this.graphics.translate(12, 25);
        int current = this.scoreValue();
        int best = this.bestScore();
        this.graphics.setColor(0);
        int labelX = 3;
        int labelAnchor = this.mirrored ? 10 : 6;
        if (this.mirrored) {
            labelX = 102;
        }

        this.drawStringAt(4, this.getText(2), labelX, 28, labelAnchor);
        this.drawStringAt(4, this.getText(1), labelX, 47, labelAnchor);
        this.graphics.setColor(0);
        if (this.isRecordBeaten()) {
            this.drawStringAt(this.menuFont, this.getText(8), labelX, 68, labelAnchor);
        }

        this.graphics.setColor(0);
        int valueX = 101;
        int valueAnchor = this.mirrored ? 6 : 10;
        if (this.mirrored) {
            valueX = 16;
        }

        this.drawStringAt(5, String.valueOf(current), valueX, 28, valueAnchor);
        this.drawStringAt(5, String.valueOf(best), valueX, 47, valueAnchor);
        this.graphics.translate(-12, -25);
    }

    /**
     * Rows are 25 pixels apart from y 24. Win marks (sprite 27) and loss marks (sprite 28) step 16
     * pixels from x 55, measured from width 105 when mirrored.
     */
    private final void drawMatchTable() {
        this.drawScrollFrame();
        this.graphics.translate(12, 25);
        int y = 24;
        int width = 105;

        for (int index = 0; index < this.getDroneCount(); ++index) {
            Drone drone = this.getDrone(index);
            int player = drone.getPlayerIndex();
            // Staggers the second and third player icons by -5 and +3 pixels.
            int shift = index == 1 ? -5 : (index == 2 ? 3 : 0);
            int baseSprite = 21;
            if (this.matchLoser() == drone) {
                this.drawLoserRow(baseSprite, player, shift, y);
            } else if (this.matchWinner() == drone) {
                this.drawWinnerRow(baseSprite, player, shift, y);
            } else {
                this.drawPlainRow(baseSprite, player, shift, y);
            }

            for (int mark = drone.getWins() - 1; mark >= 0; --mark) {
                int x = this.mirrored ? width - (55 + mark * 16) : 55 + mark * 16;
                this.sprites[27].draw(this.graphics, x, y);
            }

            for (int mark = drone.getLosses() - 1; mark >= 0; --mark) {
                int x = this.mirrored ? width - (55 + mark * 16) : 55 + mark * 16;
                this.sprites[28].draw(this.graphics, x, y);
            }

            y += 25;
        }

        this.graphics.translate(-12, -25);
    }

    /**
     * Highlights the row with a 10-pixel band centred on y, then draws the player icon and the
     * winner badge; drawLoserRow does the same with the loser badge.
     */
    private final void drawWinnerRow(int baseSprite, int player, int shift, int y) {
        int width = 105;
        this.fillRectColor(13421721, y);
        int x = this.mirrored ? width - (22 + shift) : 22 + shift;
        int frame = this.mirrored ? 1 : 0;
        this.sprites[baseSprite + player].drawFrame(this.graphics, x, y, frame);
        if (this.mirrored) {
            this.sprites[49].draw(this.graphics, x, y);
        } else {
            this.sprites[29].draw(this.graphics, x, y);
        }

    }

    private final void drawLoserRow(int baseSprite, int player, int shift, int y) {
        int width = 105;
        this.fillRectColor(13421721, y);
        int x = this.mirrored ? width - (22 + shift) : 22 + shift;
        int frame = this.mirrored ? 1 : 0;
        this.sprites[baseSprite + player].drawFrame(this.graphics, x, y, frame);
        if (this.mirrored) {
            this.sprites[50].draw(this.graphics, x, y);
        } else {
            this.sprites[30].draw(this.graphics, x, y);
        }

    }

    private final void fillRectColor(int color, int y) {
        this.graphics.setColor(color);
        this.graphics.fillRect(-1, y - 5, 107, 10);
    }

    /**
     * A row without a band, with just the player icon.
     */
    private final void drawPlainRow(int baseSprite, int player, int shift, int y) {
        int width = 105;
        if (this.mirrored) {
            this.sprites[21 + player].drawFrame(this.graphics, width - (22 + shift), y, 1);
        } else {
            this.sprites[21 + player].draw(this.graphics, 22 + shift, y);
        }

    }

    private final void drawTitle(String text) {
        this.drawTitleAt(text, 13);
    }

    private final void drawTitleAt(String text, int y) {
        this.drawShadowText(text, 64, y);
    }

    private final void drawCorner() {
        int x = 128 - 4 - this.sprites[37].getWidth();
        this.sprites[37].draw(this.graphics, x, 153);
    }

    private final void drawCenteredText(String text) {
        this.drawShadowText(text, 64, 80);
    }

    /**
     * Draws the text four times, offset by one pixel, in the dark outline colour, then once on
     * top; drawStringAt rewrites anchor 3 to HCENTER | TOP.
     */
    private final void drawShadowText(String text, int x, int y) {
        this.graphics.setColor(2232576);
        this.drawStringAt(3, text, x - 1, y, 3);
        this.drawStringAt(3, text, x + 1, y, 3);
        this.drawStringAt(3, text, x, y - 1, 3);
        this.drawStringAt(3, text, x, y + 1, 3);
        this.graphics.setColor(13421721);
        this.drawStringAt(3, text, x, y, 3);
    }

    /**
     * Fills the area above the footer with white, then paints the main pager and a scroll bar
     * along its right edge.
     */
    private final void drawHeader() {
        this.setViewport(0, 0, 128, 144);
        this.fillScreen(16777215);
        this.menuMain.paint(this.graphics);
        this.drawScrollBar(122, 2, 5, 141, this.menuMain.getPage(), this.menuMain.getPageCount(), 6710886);
        this.popViewport();
    }

    /**
     * The bubble with the side pager appears once more than 1200 ms have passed, or at once when
     * not animated; sprite 39 shows when more pages remain.
     */
    private final void drawTitleBubble(boolean animated) {
        this.graphics.setClip(0, 0, 128, 144);
        this.drawProgress(animated);
        if (this.elapsedMillis() > 1200 || !animated) {
            this.setViewport(4, 22, 120, 89);
            this.drawBubble(4, 22, 120, 80);
            if (this.currentMenu() != null && this.menuSide.getPageCount() > this.menuSide.getPage() + 1) {
                this.sprites[39].drawFrame(this.graphics, 60, 75, 0);
            }

            this.menuSide.paint(this.graphics);
            this.popViewport();
        }

        this.graphics.setClip(0, 0, 128, 160);
    }

    /**
     * Slides sprite 34 in over the first second: x = progress × 32 / 1000 - 16 runs from -16 to
     * 16. In the mirrored layout, sprite 47 runs from 228 to 112.
     */
    private final void drawProgress(boolean animated) {
        this.graphics.setClip(0, 0, 128, 144);
        int progress = animated ? minInt(this.elapsedMillis(), 1000) : 1000;
        if (this.mirrored) {
            int x = 228 - 116 * progress / 1000;
            this.sprites[47].drawFrame(this.graphics, x, 134, progress);
        } else {
            int x = progress * 16 * 2 / 1000 - 16;
            this.sprites[34].drawFrame(this.graphics, x, 134, progress);
        }

        this.graphics.setClip(0, 0, 128, 160);
    }

    /**
     * Drawn only for two or more pages: a height of 141 over 3 pages, on page 1, puts the thumb at
     * 2 + 137 / 3 = 47, and it is 45 pixels tall.
     */
    private final void drawScrollBar(int x, int y, int width, int height, int page, int pageCount, int color) {
        if (pageCount >= 2) {
            this.graphics.setColor(color);
            this.graphics.drawLine(x + width / 2, 0, x + width / 2, height - 1);
            int thumbY = 2 + (height - 4) * page / pageCount;
            int thumbHeight = height / pageCount - 2;
            this.graphics.fillRect(x, thumbY, width, thumbHeight);
        }

    }

    /**
     * Draws the divider at y 144; the soft-key labels and the help icon are redrawn only when
     * GameFlow reports the screen dirty.
     */
    private final void drawFooterLine() {
        this.graphics.setColor(3372936);
        this.graphics.drawLine(0, 144, 127, 144);
        if (0 != 0 || GameFlow.isDirty()) {
            this.drawLeftLabel();
            this.drawRightLabel();
            this.drawHelpIcon();
        }

    }

    /**
     * Label slot 1 goes on the left; drawRightLabel right-aligns slot 0 to x 124.
     */
    private void drawLeftLabel() {
        String label = GameFlow.getLabel(1);
        this.fillBox(0, 145, 64, 15);
        if (label != null && !label.equals("")) {
            this.graphics.translate(4, 147);
            this.graphics.setColor(0);
            this.graphics.setFont((Font) fontFor(4));
            this.graphics.drawString(label, 0, 0, 20);
            this.graphics.translate(-4, -147);
        }
    }

    private void drawRightLabel() {
        if (GameFlow.isDirty()) {
            String label = GameFlow.getLabel(0);
            this.fillBox(64, 145, 64, 15);
            if (label != null && !label.equals("")) {
                int width = stringWidth(label, fontFor(4));
                this.graphics.translate(124 - width, 147);
                this.graphics.setColor(0);
                this.graphics.setFont((Font) fontFor(4));
                this.graphics.drawString(label, 0, 0, 20);
                this.graphics.translate(-(124 - width), -147);
            }
        }
    }

    private final void fillBox(int x, int y, int width, int height) {
        this.graphics.setColor(5609898);
        this.graphics.fillRect(x, y, width, height);
    }

    /**
     * Column 3 of table 0, indexed by screen id, holds -1 for screens without help.
     */
    private final void drawHelpIcon() {
        this.fillBox(58, 145, 12, 15);
        if (tableValue(0, this.currentScreen(), 3) != -1) {
            this.sprites[48].draw(this.graphics, 64, 152);
        }

    }

    private final void clearIfReady() {
        if (GameFlow.isDirty()) {
            this.clearTo(0);
        }

    }

    private final void clearTo(int color) {
        this.graphics.setColor(color);
        this.graphics.fillRect(0, 0, 128, 160);
    }

    /**
     * Scrolls the 2 × 2 tile backdrop diagonally by one pixel per 50 ms, repeating every 8 tile
     * heights. The camera centres the focus point and sways by cos(phase) × 8 and sin(2 × phase) ×
     * 4 pixels, tracing a figure-eight. Under that translation it draws the arena outline (mode 2
     * only), sprite 3, shadows, units, heading dots and, on screen 19, the marker.
     */
    private final void drawBackground() {
        this.graphics.setClip(0, 0, 128, 144);
        this.clearIfReady();
        int tileHeight = this.sprites[9].getHeight();
        int scroll = this.clock() / 50 % (8 * tileHeight);
        int height = this.background.getHeight();
        int width = this.background.getWidth();

        for (int y = -scroll; y < 160; y += height) {
            for (int x = -scroll; x < 128; x += width) {
                this.graphics.drawImage(this.background, x, y, 20);
            }
        }

        int phase = this.clock() / 20;
        this.cameraX = 64 - fromFixed(this.cursorX()) + cosDeg(phase, 8);
        this.cameraY = 80 - fromFixed(this.cursorY()) + sinScaled(phase * 2, 4);
        this.graphics.translate(this.cameraX, this.cameraY);
        if (!this.isBoundaryOpen()) {
            this.drawArena();
        }

        this.sprites[3].draw(this.graphics, 0, 0);
        this.drawShadows();
        this.drawActors();
        this.drawHeadingDots();
        if (this.currentScreen() == 19) {
            this.drawMarker();
        }

        this.graphics.translate(-this.cameraX, -this.cameraY);
        if (this.sprites[42] != null) {
            this.drawPointer();
        }

        this.graphics.setClip(0, 0, 128, 160);
    }

    /**
     * Clamps the camera offset to ±30, maps it to ±90 degrees and takes sin × 35: an offset of 15
     * gives 45 degrees and 46341 × 35 >> 16 = 24 pixels.
     */
    private final void drawPointer() {
        int dx = this.cameraX - 64;
        int dy = this.cameraY - 80;
        int clampedX = maxInt(-30, minInt(dx, 30));
        int clampedY = maxInt(-30, minInt(dy, 30));
        int angleX = clampedX * 90 / 30;
        int angleY = clampedY * 90 / 30;
        int pointerX = sinScaled(angleX, 35);
        int pointerY = sinScaled(angleY, 35);
        Sprite pointer = this.sprites[42];
        int halfWidth = pointer.getWidth() / 2;
        int halfHeight = pointer.getHeight() / 2;
        pointer.drawFrame(this.graphics, pointerX - 35 + halfWidth, pointerY - 35 + halfHeight, 0);
    }

    /**
     * The marker on the most recently added drone blinks between frames 0 and 1 every 300 ms.
     */
    private final void drawMarker() {
        int count = this.getDroneCount();
        if (count != 0) {
            Unit drone = this.getDrone(count - 1);
            int x = fromFixed(drone.getX());
            int y = fromFixed(drone.getY());
            int frame = this.clock() / 300 % 2;
            this.sprites[11].drawFrame(this.graphics, x, y, frame);
        }

    }

    /**
     * Converts fixed-point vertices to pixels (for example 12934 >> 8 = 50); the modulo joins the
     * last vertex back to the first.
     */
    private final void drawArena() {
        this.graphics.setColor(16772795);
        int count = innerX.length;

        for (int index = 0; index < count; ++index) {
            int x1 = fromFixed(arenaX[index]);
            int y1 = fromFixed(arenaY[index]);
            int x2 = fromFixed(arenaX[(index + 1) % count]);
            int y2 = fromFixed(arenaY[(index + 1) % count]);
            this.graphics.drawLine(x1, y1, x2, y2);
        }

    }

    private final void drawHud() {
        if (this.gameStateValue() == 0) {
            this.drawLivesBar();
            this.drawTimeBar();
        }

    }

    /**
     * Scales the remaining time onto 64 pixels: 7400 left of 15400 fills 64 × 7400 / 15400 = 30.
     */
    private final void drawTimeBar() {
        int fill = Math.min(64 * this.remainingTime() / this.roundTimeLimit(), 64);
        this.graphics.setColor(16751103);
        Sprite frame = this.sprites[13];
        this.graphics.fillRect(56, 7, fill, frame.getHeight() - 2);
        frame.draw(this.graphics, 53, 6);
    }

    /**
     * Draws one icon per life every 16 pixels from x 2, leaving x just past the last life, where a
     * lost life flashes. A drop in lives stamps the time; a rise sets it to 0, which ends any
     * flash.
     */
    private final void drawLivesBar() {
        this.graphics.setColor(11141120);
        int x = 2;
        int y = 4;
        int current = this.lifeCount();

        for (int life = current; life >= 1; --life) {
            if (this.showLives) {
                this.sprites[7].draw(this.graphics, x, y);
            }
            x += 16;
        }

        if (current != this.lastLives) {
            if (current < this.lastLives) {
                this.livesChangeTime = this.clock();
            } else {
                this.livesChangeTime = 0;
            }

            this.lastLives = current;
        }

        // a lost life flashes briefly
        if (this.clock() - this.livesChangeTime < 800) {
            this.sprites[7].drawFrame(this.graphics, x, y, 1);
            this.warningShown = true;
        } else if (this.warningShown) {
            this.graphics.setColor(0);
            this.graphics.fillRect(x, 0, 16, 0);
            this.warningShown = false;
        }

    }

    private final void drawShadows() {
        for (int index = this.getDroneCount() - 1; index >= 0; --index) {
            Drone drone = this.getDrone(index);
            if (drone.active) {
                this.drawShadow(drone, index);
            }
        }

    }

    private final void drawActors() {
        for (Unit actor = this.firstActorNode(); actor != null; actor = actor.getNextActive()) {
            actor.render();
        }

    }

    /**
     * Offsets the shadow by half the camera sway plus a share of the position, x / 25 and y / 32;
     * with no sway, a unit at x 50 gets its shadow 2 pixels further right.
     */
    final void drawShadow(Unit actor, int unused) {
        int x = fromFixed(actor.getX()) + (this.cameraX - (64 - fromFixed(this.cursorX()))) / 2;
        int y = fromFixed(actor.getY()) + (this.cameraY - (80 - fromFixed(this.cursorY()))) / 2;
        this.sprites[4].draw(this.graphics, x + x / 25, y + y / 32);
    }

    final void drawDockedDrone(Drone drone) {
        int x = fromFixed(drone.getX());
        int y = fromFixed(drone.getY());
        // Phase times under 500 ms show frame 0, 500 to 999 ms show frame 1, and from 1000 ms on
        // nothing is drawn.
        int frame = 2 * drone.getPhaseTime() / 1000;
        if (frame < 2) {
            this.sprites[10].drawFrame(this.graphics, x, y, frame);
        }

    }

    final void drawDrone(Drone drone) {
        int x = fromFixed(drone.getX());
        int y = fromFixed(drone.getY());
        // Rounds the heading to 22.5-degree steps, four frames per 90 degrees: 22 gives frame 1
        // and 90 gives frame 4. An idle drone adds the elapsed time, so it turns.
        int frame = (4 * (drone.getAngle() + (drone.isIdle() ? this.elapsedMillis() : 0)) + 45) / 90;
        this.sprites[0 + drone.getPlayerIndex()].drawFrame(this.graphics, x, y, frame);
    }

    final void drawTurret(Turret turret) {
        int x = fromFixed(turret.getX());
        int y = fromFixed(turret.getY());
        // Rounds the heading to 45-degree steps (45 gives 1); each direction has two frames that
        // alternate every 60 ms. Sprite 14 is used without a target, otherwise 15 plus the
        // target's player index.
        int direction = (4 * turret.getHeading() + 90) / 180;
        int spriteIndex = turret.getTarget() == null ? 14 : 15 + turret.getTarget().getPlayerIndex();
        this.sprites[spriteIndex].drawFrame(this.graphics, x, y, direction * 2 + this.clock() / 60 % 2);
    }

    final void drawIdleGuard(Guard guard) {
        int x = fromFixed(guard.getX());
        int y = fromFixed(guard.getY());
        this.sprites[5].draw(this.graphics, x, y);
    }

    final void drawEngagedGuard(Guard guard) {
        int x = fromFixed(guard.getX());
        int y = fromFixed(guard.getY());
        this.sprites[5].drawFrame(this.graphics, x, y, 1);
    }

    final void drawPuff(Actor actor) {
        int x = fromFixed(actor.getX());
        int y = fromFixed(actor.getY());
        this.sprites[6].draw(this.graphics, x, y);
    }

    final void drawExplosion(Actor actor) {
        int x = fromFixed(actor.getX());
        int y = fromFixed(actor.getY());
        // Age over lifetime picks frames 0 to 2, capped at 2.
        int frame = 3 * actor.getAge() / actor.getLifetime();
        if (frame > 2) {
            frame = 2;
        }

        this.sprites[8].drawFrame(this.graphics, x, y, frame);
    }

    /**
     * Data packs the colour index in the high bits and the value in the low bits, as set in
     * onGuardEngaged; the figure rises 30 pixels over its lifetime. Digits are drawn right to
     * left, 12 pixels apart, so 47 puts 7 at x and 4 at x - 12; a value of 0 draws no digits in
     * the sprite paths. Without digit sprites, it falls back to outlined text.
     */
    final void drawNumbers(Actor actor) {
        int x = fromFixed(actor.getX());
        int y = fromFixed(actor.getY());
        int color = actor.getData() >> 16;
        int value = actor.getData() & '\uffff';
        int rise = -30 * actor.getAge() / actor.getLifetime();
        if (this.sprites[43] != null) {
            for (; value > 0; value /= 10) {
                int digit = value % 10;
                this.sprites[43 + color].drawFrame(this.graphics, x, y + rise, digit);
                x -= 12;
            }

        } else if (this.sprites[40] != null) {
            for (; value > 0; value /= 10) {
                int digit = value % 10;
                this.sprites[40].drawFrame(this.graphics, x, y + rise, digit + actor.drone.id * 10);
                x -= 12;
            }

        } else {
            String text = String.valueOf(value);
            this.graphics.setFont((Font) fontFor(5));
            this.graphics.setColor(shadowColors[color]);
            this.graphics.drawString(text, x - 1, y + rise, 33);
            this.graphics.drawString(text, x + 1, y + rise, 33);
            this.graphics.drawString(text, x, y + rise + 1, 33);
            this.graphics.drawString(text, x, y + rise - 1, 33);
            this.graphics.setColor(playerColors[color]);
            this.graphics.drawString(text, x, y + rise, 33);
        }
    }

    final void drawEffect(Actor actor) {
        int x = fromFixed(actor.getX());
        int y = fromFixed(actor.getY());
        int frame = actor.getData();
        this.sprites[18].drawFrame(this.graphics, x, y, frame);
    }

    final void drawSpark(Actor actor) {
        int x = fromFixed(actor.getX());
        int y = fromFixed(actor.getY());
        this.sprites[38].draw(this.graphics, x, y);
    }

    private final void drawHeadingDots() {
        for (int index = this.getDroneCount() - 1; index >= 0; --index) {
            if (!this.getDrone(index).isDocked()) {
                this.drawHeadingDot(this.getDrone(index));
            }
        }

    }

    /**
     * Draws a dot 20 pixels ahead along the heading; y is subtracted because screen y grows
     * downward.
     */
    private final void drawHeadingDot(Drone drone) {
        if (drone.active) {
            int angle = drone.getAngle();
            int x = fromFixed(drone.getX()) + cosDeg(angle, 20);
            int y = fromFixed(drone.getY()) - sinScaled(angle, 20);
            this.graphics.setColor(playerColors[drone.getPlayerIndex()]);
            this.graphics.fillArc(x - 3, y - 3, 6, 6, 0, 360);
        }

    }

    final void resetPaused() {
        this.paused = false;
    }

    final void sendCommand(int event) {
        GameFlow.processEvent(event);
    }

    /**
     * The number 13942, typed as *3676#, raises event 26.
     */
    public final void onCommand(int code) {
        if (code == 13942) {
            GameFlow.processEvent(26);
        }

    }

    /**
     * Fills the current screen's pager with its title text.
     */
    public final TextPager buildMenu() {
        TextPager menu = this.currentMenu();
        menu.setText(this.menuTitle());
        return menu;
    }

    /**
     * Pre-renders four copies of tile sprite 9 into one mutable image, so drawBackground draws
     * fewer, larger images.
     */
    private final void buildBackdrop() {
        Sprite tile = this.sprites[9];
        int tileWidth = tile.getWidth();
        int tileHeight = tile.getHeight();
        this.background = Image.createImage(2 * tileWidth, 2 * tileHeight);
        Graphics target = this.background.getGraphics();

        for (int row = 0; row < 2; ++row) {
            for (int column = 0; column < 2; ++column) {
                tile.draw(target, column * tileWidth, row * tileHeight);
            }
        }

    }

    static {
        // 91 entries for 0 to 90 degrees, with 65536 as 1.0; sinTable[30] = 32768 is 0.5.
        sinTable = new int[]{0, 1144, 2287, 3430, 4572, 5712, 6850, 7987, 9121, 10252, 11380, 12505, 13626, 14742, 15855, 16962, 18064, 19161, 20252, 21336, 22415, 23486, 24550, 25607, 26656, 27697, 28729, 29753, 30767, 31772, 32768, 33754, 34729, 35693, 36647, 37590, 38521, 39441, 40348, 41243, 42126, 42995, 43852, 44695, 45525, 46341, 47143, 47930, 48703, 49461, 50203, 50931, 51643, 52339, 53020, 53684, 54332, 54963, 55578, 56175, 56756, 57319, 57865, 58393, 58903, 59396, 59870, 60326, 60764, 61183, 61584, 61966, 62328, 62672, 62997, 63303, 63589, 63856, 64104, 64332, 64540, 64729, 64898, 65048, 65177, 65287, 65376, 65446, 65496, 65526, 65536};
        random = new Random();
        fonts = new Object[6];
        easeTable = new int[]{0, 1144, 2289, 3435, 4583, 5734, 6888, 8047, 9210, 10380, 11556, 12739, 13930, 15130, 16340, 17560, 18792, 20036, 21294, 22566, 23853, 25157, 26478, 27818, 29179, 30560, 31964, 33392, 34846, 36327, 37837, 39378, 40951, 42560, 44205, 45889, 47615, 49385, 51202, 53070, 54991, 56970, 59009, 61113, 63287, 65536};
        // new String() gives a distinct monitor object rather than a shared interned literal.
        lockObject = new String();
        firstChunkTag = toBytes("");
        secondChunkTag = toBytes("");
        thirdChunkTag = toBytes("");
        endChunkTag = toBytes("IEND");
        extraChunkTag = toBytes("");
        paletteChunk = new byte[196];
        paletteChunk[0] = 80;
        paletteChunk[1] = 76;
        paletteChunk[2] = 84;
        paletteChunk[3] = 69;
        threadCount = 1;
        splashLock = new String();
        minFrameMillis = 2000L;
        menuItems = new String[]{" 0", "", "", "", "", "", "", "", "", ""};
        // Eight vertices per octagon: 10163 >> 8 = 39 and 12934 >> 8 = 50 pixels from the centre,
        // placing the inner octagon within the arena one.
        innerX = new int[]{10163, 4210, -4210, -10163, -10163, -4210, 4210, 10163};
        innerY = new int[]{4210, 10163, 10163, 4210, -4210, -10163, -10163, -4210};
        arenaX = new int[]{12934, 5358, -5358, -12934, -12934, -5358, 5358, 12934};
        arenaY = new int[]{5358, 12934, 12934, 5358, -5358, -12934, -12934, -5358};
        // Indexed by player: playerColors for dots and numbers, and shadowColors for the number
        // outline.
        playerColors = new int[]{16724736, 6711039, 16776960};
        shadowColors = new int[]{16777215, 16777215, 0};
    }

}
