import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** In-game menu jobs (JOBS.md 18 tab 7, 20-25), played on the sample world from a new game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    static Object get(Object o, Class<?> c, String name) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static int menu(String name) {
        return ((Integer) get(GameMenu.getInstance(), GameMenu.class, name)).intValue();
    }

    /** Splash (music on), title item 1, empty slot 0: a new game on the map of scene 8. */
    @BeforeClass
    public static void newGame() {
        GameHarness.start();
        GameHarness.waitUntil("music prompt", 20000, () -> ((Integer) get(null, SplashScreen.class, "stage")) == 2);
        GameHarness.tap(GameHarness.SOFT_LEFT);
        GameHarness.waitUntil("title", 10000, () -> ((Byte) get(TitleScreen.getInstance(), TitleScreen.class, "state")) == 0
                && get(GameCanvas.getInstance(), GameCanvas.class, "currentScene") instanceof TitleScreen);
        GameHarness.tap(GameHarness.FIRE);
        GameHarness.waitUntil("slots", 10000, () -> ((Byte) get(TitleScreen.getInstance(), TitleScreen.class, "state")) == 1);
        GameHarness.tap(GameHarness.FIRE);
        GameHarness.waitUntil("map play", 30000, () -> GameState.hero != null && GameScene.state == 1 && GameData.progressA[198] == 3);
    }

    /** LSK on the map, then RIGHT steps along the tab ring 0 2 3 4 5 6 7 8 9 10. */
    static void openTab(int rights, int mode) {
        GameHarness.waitUntil("map play", 5000, () -> GameScene.state == 1);
        GameHarness.tap(GameHarness.SOFT_LEFT);
        GameHarness.waitUntil("menu", 5000, () -> GameScene.state == 2);
        for (int i = 0; i < rights; i++) {
            GameHarness.tap(GameHarness.RIGHT);
        }
        assertEquals(mode, GameMenu.getInstance().mode);
    }

    /** Taps a key and waits until the menu's state machine has run on it. */
    static void key(int code) {
        GameHarness.tap(code);
        GameHarness.waitFrames(2);
    }

    static void dismiss() {
        assertTrue("a message is shown", GameScene.messageShown);
        key(GameHarness.FIRE);
        assertFalse(GameScene.messageShown);
    }

    static int slot(int type, int idx) {
        for (int i = 0; i < GameState.inventory[1].length; i++) {
            if (GameState.inventory[1][i][0] == type && GameState.inventory[1][i][1] == idx && GameState.inventory[1][i][2] > 0) {
                return i;
            }
        }
        return -1;
    }

    static int count(int type, int idx) {
        int i = slot(type, idx);
        return i < 0 ? 0 : GameState.inventory[1][i][2];
    }

    /** Paints the menu page as the game does, on the event thread, into an off-screen image. */
    static Image paint() {
        final Image img = Image.createImage(240, 320);
        final Throwable[] err = new Throwable[1];
        Display.getDisplay(Midlet.instance).callSerially(() -> {
            try {
                GameMenu.needsRedraw = true;
                GameMenu.getInstance().paint(img.getGraphics());
            } catch (Throwable t) {
                err[0] = t;
            }
        });
        GameHarness.flushEvents();
        if (err[0] != null) {
            throw new AssertionError("menu paint failed", err[0]);
        }
        return img;
    }

    @Test
    public void job20StatusTab() {
        openTab(0, 0);
        int[] px = new int[20 * 14];
        paint().getRGB(px, 0, 20, 110, 110, 20, 14);
        boolean label = false;
        for (int p : px) {
            label |= (p & 0xFFFFFF) == 16439945;
        }
        assertTrue("the LV label is drawn on the status page", label);
        key(GameHarness.SOFT_RIGHT);
        assertEquals("RSK closes the menu", 1, GameScene.state);
    }

    @Test
    public void job21BagUseAndSell() {
        openTab(1, 2);
        GameState.hero.health = 100;
        int potions = count(3, 0), gold = GameState.gold;
        key(GameHarness.DOWN);
        for (int i = slot(3, 0); i > 0; i--) {
            key(GameHarness.RIGHT);
        }
        key(GameHarness.FIRE);
        key(GameHarness.FIRE);
        assertEquals("the potion heals 100", 200, GameState.hero.health);
        assertEquals(potions - 1, count(3, 0));
        paint();
        dismiss();

        key(GameHarness.DOWN);
        for (int i = slot(3, 0); i > 0; i--) {
            key(GameHarness.RIGHT);
        }
        key(GameHarness.FIRE);
        key(GameHarness.DOWN);
        key(GameHarness.FIRE);
        key(GameHarness.LEFT);
        assertEquals(potions - 2, menu("quantity"));
        paint();
        key(GameHarness.FIRE);
        assertEquals("sold at the item value, 10 each", gold + (potions - 2) * 10, GameState.gold);
        assertEquals(1, count(3, 0));
        dismiss();
        key(GameHarness.SOFT_RIGHT);
        key(GameHarness.SOFT_RIGHT);
        assertEquals(1, GameScene.state);
    }

    @Test
    public void job22SkillUpgrade() {
        openTab(2, 3);
        key(GameHarness.DOWN);
        int lv = GameState.buffer[1], gold = GameState.gold;
        key(GameHarness.FIRE);
        paint();
        key(GameHarness.FIRE);
        assertEquals(lv + 1, GameState.buffer[1]);
        assertEquals((1 + (lv - 1) * (lv - 1)) * 1000 + GameData.hsUnlockTable[1][7], gold - GameState.gold);
        dismiss();
        key(GameHarness.SOFT_RIGHT);
    }

    @Test
    public void job23Journals() {
        GameData.progressA[2] = 1;
        GameData.progressA[5] = -1;
        GameData.progressB[2] = 2;
        GameData.progressC[2] = 1;
        openTab(3, 4);
        assertArrayEquals("tasks: open entries first, then the -1 ones", new short[] {2, 5}, (short[]) get(GameMenu.getInstance(), GameMenu.class, "itemList"));
        paint();
        key(GameHarness.DOWN);
        assertEquals(1, menu("selected"));
        key(GameHarness.RIGHT);
        assertArrayEquals("notes", new short[] {2}, (short[]) get(GameMenu.getInstance(), GameMenu.class, "itemList"));
        paint();
        key(GameHarness.RIGHT);
        assertArrayEquals("records", new short[] {2}, (short[]) get(GameMenu.getInstance(), GameMenu.class, "itemList"));
        paint();
        key(GameHarness.SOFT_RIGHT);
    }

    @Test
    public void job18DemonEyeMode() {
        GameData.progressA[198] = 1;
        openTab(6, 7);
        key(GameHarness.DOWN);
        key(GameHarness.DOWN);
        key(GameHarness.FIRE);
        assertEquals("group B needs progressA[198] >= 3", 1, menu("subState"));
        dismiss();
        GameData.progressA[198] = 3;
        key(GameHarness.FIRE);
        paint();
        key(GameHarness.FIRE);
        assertTrue("group B", GameState.cheatMode && !GameState.musicEnabled);
        dismiss();
        key(GameHarness.DOWN);
        key(GameHarness.FIRE);
        key(GameHarness.FIRE);
        assertTrue("group A", GameState.musicEnabled && !GameState.cheatMode);
        dismiss();
        key(GameHarness.SOFT_RIGHT);
        assertEquals(1, GameScene.state);
    }

    @Test
    public void job24ShopBuy() {
        openTab(7, 8);
        int potions = count(3, 0), gold = GameState.gold;
        key(GameHarness.DOWN);
        key(GameHarness.RIGHT);
        key(GameHarness.RIGHT);
        key(GameHarness.FIRE);
        key(GameHarness.FIRE);
        key(GameHarness.RIGHT);
        key(GameHarness.RIGHT);
        assertEquals("3 at 1.5 x 10", 45, menu("totalPrice"));
        paint();
        key(GameHarness.FIRE);
        assertEquals(gold - 45, GameState.gold);
        assertEquals(potions + 3, count(3, 0));
        dismiss();
        key(GameHarness.SOFT_RIGHT);
        key(GameHarness.SOFT_RIGHT);
    }

    @Test
    public void job25WeaponUpgrade() {
        openTab(8, 9);
        int gold = GameState.gold, energy = GameState.maxEnergy;
        key(GameHarness.FIRE);
        paint();
        key(GameHarness.FIRE);
        assertEquals(1, GameState.eventTable[0][3]);
        assertEquals("(1 + 0) * 1000 + 6000", gold - 7000, GameState.gold);
        assertTrue("max energy rises", GameState.maxEnergy > energy);
        dismiss();
        key(GameHarness.SOFT_RIGHT);
        assertEquals(1, GameScene.state);
    }
}
