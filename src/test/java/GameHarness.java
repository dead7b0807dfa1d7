/*
 * Test helper: runs the game's Midlet once per JVM inside MicroEmulator's headless emulator
 * (240x320 resizable device, in-memory record stores, MIDlet loaded by the system class loader so
 * tests see the same static game state), and feeds keys to the game canvas the way the emulator's
 * keypad does: through the Display's event queue, delivered on MicroEmulator's "event-thread".
 *
 * Key codes (MicroEmulator resizable device): -1 UP, -2 DOWN, -3 LEFT, -4 RIGHT, -5 FIRE,
 * -6 left soft key, -7 right soft key; '0'..'9', '*', '#' are their characters.
 */
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

public final class GameHarness {

    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;
    public static final int START_TIMEOUT = 20000, TIMEOUT = 10000;

    /** A state the test waits for; polled every 20 ms. */
    public interface Condition {
        boolean holds();
    }

    private static Midlet midlet;
    private static GameCanvas canvas;
    private static DisplayAccess display;

    private GameHarness() {
    }

    /** Starts the emulator and the Midlet once per JVM and waits for the game loop's first frame. */
    public static synchronized GameCanvas start() {
        if (canvas != null) {
            return canvas;
        }
        System.setProperty("java.awt.headless", "true");
        // No "--quit": without it MicroEmulator never calls System.exit when the MIDlet is destroyed.
        Headless.main(new String[] { "--resizableDevice", "240", "320", "--rms", "memory",
                "--appclassloader", "system", "Midlet" });
        waitUntil("Midlet started with GameCanvas current (see emulator log above)", START_TIMEOUT, () -> {
            Midlet m = Midlet.instance;
            return m != null && Display.getDisplay(m).getCurrent() instanceof GameCanvas;
        });
        midlet = Midlet.instance;
        canvas = (GameCanvas) Display.getDisplay(midlet).getCurrent();
        display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        final int first = GameCanvas.frameCount;
        waitUntil("first game frame", START_TIMEOUT, () -> GameCanvas.frameCount != first);
        return canvas;
    }

    public static GameCanvas canvas() {
        return start();
    }

    public static Displayable current() {
        start();
        return Display.getDisplay(midlet).getCurrent();
    }

    /** Queues a key press like the emulator keypad and returns once the canvas has handled it. */
    public static void press(int keyCode) {
        start();
        display.keyPressed(keyCode);
        flushEvents();
    }

    public static void release(int keyCode) {
        start();
        display.keyReleased(keyCode);
        flushEvents();
    }

    /** Holds the key for holdMillis, then releases it. */
    public static void tap(int keyCode, int holdMillis) {
        press(keyCode);
        sleep(holdMillis);
        release(keyCode);
    }

    /** Holds the key for two game updates (one 80 ms loop pass), so the game sees it at least once. */
    public static void tap(int keyCode) {
        press(keyCode);
        waitFrames(2);
        release(keyCode);
    }

    /** Waits until the game loop has run n more updateFrame calls (two per 80 ms pass). */
    public static void waitFrames(int n) {
        start();
        final int target = GameCanvas.frameCount + n;
        waitUntil(n + " game frames", TIMEOUT + 200 * n, () -> GameCanvas.frameCount - target >= 0);
    }

    public static void waitUntil(Condition condition, int timeoutMillis) {
        waitUntil("condition", timeoutMillis, condition);
    }

    public static void waitUntil(String what, int timeoutMillis, Condition condition) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + timeoutMillis + " ms waiting for " + what);
            }
            sleep(20);
        }
    }

    /** Returns once every event queued before it (keys, repaints) has run on the event thread. */
    public static void flushEvents() {
        final Object lock = new Object();
        final boolean[] done = new boolean[1];
        Display.getDisplay(midlet).callSerially(() -> {
            synchronized (lock) {
                done[0] = true;
                lock.notifyAll();
            }
        });
        long end = System.currentTimeMillis() + TIMEOUT;
        synchronized (lock) {
            while (!done[0]) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    throw new AssertionError("emulator event thread did not answer in " + TIMEOUT + " ms");
                }
                try {
                    lock.wait(left);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    /** Reads field name of class c on o (null for a static field), private or not. */
    public static Object get(Object o, Class<?> c, String name) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Taps the key, then waits two more game updates so the current screen has acted on it. */
    public static void key(int keyCode) {
        tap(keyCode);
        waitFrames(2);
    }

    /** An int field of the title screen, read by reflection. */
    public static int titleField(String name) {
        return ((Number) get(TitleScreen.getInstance(), TitleScreen.class, name)).intValue();
    }

    /** An int field of the in-game menu, read by reflection. */
    public static int menuField(String name) {
        return ((Integer) get(GameMenu.getInstance(), GameMenu.class, name)).intValue();
    }

    /** Whether the game canvas shows the title screen. */
    public static boolean onTitle() {
        return get(GameCanvas.getInstance(), GameCanvas.class, "currentScene") instanceof TitleScreen;
    }

    /** Waits until a started or continued game is in play on the map. */
    public static void waitMap() {
        waitUntil("map play", 30000, () -> GameState.hero != null && GameScene.state == 1
                && onTitle() == false && GameData.progressA[198] == 3);
    }

    /** Splash (music on), title item 1, empty slot 0: a new game on the map of scene 8. */
    public static void newGame() {
        start();
        waitUntil("music prompt", 20000, () -> ((Integer) get(null, SplashScreen.class, "stage")) == 2);
        tap(SOFT_LEFT);
        waitUntil("title", 10000, () -> onTitle() && titleField("state") == 0);
        tap(FIRE);
        waitUntil("slots", 10000, () -> titleField("state") == 1);
        tap(FIRE);
        waitMap();
    }

    /** LSK on the map opens the in-game menu. */
    public static void openMenu() {
        waitUntil("map play", 5000, () -> GameScene.state == 1);
        tap(SOFT_LEFT);
        waitUntil("menu", 5000, () -> GameScene.state == 2);
    }

    /** Index of the bag slot holding item (type, id), or -1 when the bag holds none. */
    public static int bagSlot(int type, int id) {
        short[][] bag = GameState.inventory[1];
        for (int i = 0; i < bag.length; i++) {
            if (bag[i] != null && bag[i].length > 2 && bag[i][0] == type && bag[i][1] == id && bag[i][2] > 0) {
                return i;
            }
        }
        return -1;
    }

    /** How many of item (type, id) the bag holds. */
    public static int bagCount(int type, int id) {
        int i = bagSlot(type, id);
        return i < 0 ? 0 : GameState.inventory[1][i][2];
    }

    /** Asserts a message is shown and confirms it with FIRE. */
    public static void dismissMessage() {
        assertTrue("a message is shown", GameScene.messageShown);
        key(FIRE);
    }

    public static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
