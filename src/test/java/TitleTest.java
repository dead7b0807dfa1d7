import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Splash and title jobs (JOBS.md 1-3, 6-11), played in one game from the music prompt; exit runs
 * last because it ends the game. /config.hy sets both links, so the title list is
 * {1 new game, 6 link, 7 link, 2 volume, 3 help, 4 about, 5 exit}.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest {

    static boolean pauseShown() {
        return ((Boolean) GameHarness.get(null, GameCanvas.class, "pauseScreenShown")).booleanValue();
    }

    /** From the title list, moves down to item index and confirms it. */
    static void choose(int index) {
        assertEquals(0, GameHarness.titleField("state"));
        while (GameHarness.titleField("frameIndex") != index) {
            GameHarness.key(GameHarness.DOWN);
        }
        GameHarness.key(GameHarness.FIRE);
    }

    /** Confirms the item under the cursor when that shows the pause screen, which stops frames. */
    static void confirmIntoPause() {
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitUntil("pause screen", 5000, TitleTest::pauseShown);
        GameHarness.release(GameHarness.FIRE);
    }

    @BeforeClass
    public static void start() {
        GameHarness.start();
    }

    /** Job 1: the splash's music prompt; the left soft key turns music on and opens the title. */
    @Test
    public void t01_musicPromptOn() {
        GameHarness.waitUntil("music prompt", 20000, () -> ((Integer) GameHarness.get(null, SplashScreen.class, "stage")) == 2);
        assertEquals(0, SoundSettings.musicOn);
        GameHarness.tap(GameHarness.SOFT_LEFT);
        GameHarness.waitUntil("title", 10000, GameHarness::onTitle);
        assertEquals(3, SoundSettings.musicOn);
        GameHarness.waitUntil("track queued and played", 5000, () -> !SoundSettings.trackChanged);
        assertEquals(1, SoundSettings.trackNumber);
    }

    /** Job 2: UP/DOWN walk the seven items and wrap at both ends; FIRE opens the item under the cursor. */
    @Test
    public void t02_titleNavigation() {
        assertEquals(0, GameHarness.titleField("frameIndex"));
        GameHarness.key(GameHarness.UP);
        assertEquals(6, GameHarness.titleField("frameIndex"));
        GameHarness.key(GameHarness.DOWN);
        assertEquals(0, GameHarness.titleField("frameIndex"));
        GameHarness.key(GameHarness.RIGHT);
        GameHarness.key(GameHarness.DOWN);
        assertEquals(2, GameHarness.titleField("frameIndex"));
        GameHarness.key(GameHarness.LEFT);
        GameHarness.key(GameHarness.UP);
        assertEquals(0, GameHarness.titleField("frameIndex"));
        choose(4);
        assertEquals("item 5 of the list opens help", 3, GameHarness.titleField("state"));
        GameHarness.key(GameHarness.SOFT_RIGHT);
        assertEquals(0, GameHarness.titleField("state"));
    }

    /** Job 6: title volume; RIGHT/LEFT step the eight bars and clamp at 8 and 0, RSK goes back. */
    @Test
    public void t03_volume() {
        choose(3);
        assertEquals(2, GameHarness.titleField("state"));
        GameHarness.key(GameHarness.RIGHT);
        GameHarness.key(GameHarness.RIGHT);
        assertEquals(5, SoundSettings.musicOn);
        for (int i = 0; i < 4; i++) {
            GameHarness.key(GameHarness.RIGHT);
        }
        assertEquals(8, SoundSettings.musicOn);
        for (int i = 0; i < 9; i++) {
            GameHarness.key(GameHarness.LEFT);
        }
        assertEquals(0, SoundSettings.musicOn);
        GameHarness.key(GameHarness.RIGHT);
        GameHarness.key(GameHarness.RIGHT);
        GameHarness.key(GameHarness.RIGHT);
        GameHarness.key(GameHarness.SOFT_RIGHT);
        assertEquals(0, GameHarness.titleField("state"));
        assertEquals(3, SoundSettings.musicOn);
    }

    /** Job 7: help scrolls its 23 lines five at a time, stopping at 18 and 0. */
    @Test
    public void t04_help() {
        choose(4);
        assertEquals(3, GameHarness.titleField("state"));
        for (int i = 0; i < 20; i++) {
            GameHarness.key(GameHarness.DOWN);
        }
        assertEquals(GameMenu.getInstance().helpTexts.length - 5, GameHarness.titleField("selection"));
        GameHarness.key(GameHarness.UP);
        assertEquals(GameMenu.getInstance().helpTexts.length - 6, GameHarness.titleField("selection"));
        GameHarness.key(GameHarness.SOFT_RIGHT);
        assertEquals(0, GameHarness.titleField("state"));
    }

    /** Job 8: about scrolls the info lines and goes back on RSK. */
    @Test
    public void t05_about() {
        choose(5);
        assertEquals(4, GameHarness.titleField("state"));
        for (int i = 0; i < 14; i++) {
            GameHarness.key(GameHarness.DOWN);
        }
        assertEquals(TitleScreen.infoLines.length - 5, GameHarness.titleField("selection"));
        GameHarness.key(GameHarness.SOFT_RIGHT);
        assertEquals(0, GameHarness.titleField("state"));
    }

    /**
     * Job 10: both link items hand their URL to platformRequest; the emulator serves it without
     * hiding the MIDlet, so the game shows its pause screen and any key brings the title back.
     */
    @Test
    public void t06_externalLinks() {
        for (int item = 1; item <= 2; item++) {
            while (GameHarness.titleField("frameIndex") != item) {
                GameHarness.key(GameHarness.DOWN);
            }
            confirmIntoPause();
            int frames = GameCanvas.frameCount;
            GameHarness.sleep(300);
            assertEquals("frames wait for a key", frames, GameCanvas.frameCount);
            GameHarness.tap(GameHarness.DOWN, 200);
            GameHarness.waitUntil("title runs again", 5000, () -> !pauseShown() && GameCanvas.frameCount > frames + 4);
            assertEquals(0, GameHarness.titleField("state"));
            assertEquals("the resuming key does not move the cursor", item, GameHarness.titleField("frameIndex"));
        }
    }

    /** Job 11: another screen over the canvas pauses the game; back on the canvas any key resumes. */
    @Test
    public void t07_pauseResume() {
        Display display = Display.getDisplay(Midlet.instance);
        display.setCurrent(new Form("call"));
        GameHarness.waitUntil("paused", 5000, TitleTest::pauseShown);
        GameHarness.sleep(1500); // the call lasts a while; the loop spins meanwhile
        display.setCurrent(GameCanvas.getInstance());
        GameHarness.waitUntil("canvas shown", 5000, () -> GameHarness.current() == GameCanvas.getInstance());
        GameHarness.sleep(300);
        assertTrue("still waiting for a key", pauseShown());
        GameHarness.tap(GameHarness.FIRE, 200);
        GameHarness.waitUntil("resumed", 5000, () -> !pauseShown());
        GameHarness.waitFrames(4);
        assertEquals(0, GameHarness.titleField("state"));
        assertEquals(2, GameHarness.titleField("frameIndex"));
    }

    /**
     * Job 3: new game on the empty slot 0 loads the start scene of /s/arg.hy with /d/init.hy's
     * gold; the System tab's quit then brings the title back for the exit test.
     */
    @Test
    public void t08_newGame() {
        while (GameHarness.titleField("frameIndex") != 0) {
            GameHarness.key(GameHarness.UP);
        }
        GameHarness.key(GameHarness.FIRE);
        assertEquals(1, GameHarness.titleField("state"));
        GameHarness.key(GameHarness.DOWN);
        GameHarness.key(GameHarness.UP);
        assertEquals(0, GameHarness.titleField("selection"));
        assertEquals(0, GameData.slotInfo[0][0]);
        GameHarness.key(GameHarness.FIRE);
        GameHarness.waitMap();
        assertEquals(8, GameData.sceneId);
        assertEquals(20000, GameState.gold);
        GameHarness.openMenu();
        GameHarness.key(GameHarness.LEFT);
        for (int i = 0; i < 4; i++) {
            GameHarness.key(GameHarness.DOWN);
        }
        GameHarness.key(GameHarness.FIRE);
        GameHarness.key(GameHarness.FIRE);
        GameHarness.waitUntil("title", 10000, GameHarness::onTitle);
    }

    /** Job 9: exit's confirm stops the loop; run() ends and destroys the MIDlet. */
    @Test
    public void t09_exit() {
        while (GameHarness.titleField("frameIndex") != 6) {
            GameHarness.key(GameHarness.UP);
        }
        GameHarness.key(GameHarness.FIRE);
        assertEquals(5, GameHarness.titleField("state"));
        GameHarness.key(GameHarness.SOFT_RIGHT);
        assertEquals("RSK backs out", 0, GameHarness.titleField("state"));
        GameHarness.key(GameHarness.FIRE);
        assertEquals(5, GameHarness.titleField("state"));
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitUntil("run() ended and destroyApp ran", 10000, () -> Midlet.instance == null);
        assertFalse(((Boolean) GameHarness.get(GameCanvas.getInstance(), GameCanvas.class, "isRunning")).booleanValue());
    }
}
