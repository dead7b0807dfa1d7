/*
 * Drives the in-game menu from the map by key presses through GameHarness and checks the game
 * state each job changes. The one new game from the class setup is shared, so gold, bag counts and
 * progress flags carry over between tests. Name order runs job18 first, then job20 to job25. Each
 * test ends back on the map (GameScene.state 1), which the next openTab needs. paint renders the
 * current page on the event thread, then brings any failure back to the test thread.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** In-game menu jobs (JOBS.md 18 tab 7, 20-25), played on the sample world from a new game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    /** Splash (music on), title item 1, empty slot 0: a new game on the map of scene 8. */
    @BeforeClass
    public static void newGame() {
        GameHarness.newGame();
    }

    /** LSK on the map, then RIGHT steps along the tab ring 0 2 3 4 5 6 7 8 9 10. */
    static void openTab(int rights, int mode) {
        GameHarness.openMenu();
        for (int i = 0; i < rights; i++) {
            GameHarness.tap(GameHarness.RIGHT);
        }
        // The ring skips mode 1, so the expected mode is 0 for no RIGHT and rights + 1 otherwise;
        // for example, three RIGHTs go 0, 2, 3, 4.
        assertEquals(mode, GameMenu.getInstance().mode);
    }

    static void dismiss() {
        GameHarness.dismissMessage();
        // Fails the test if the message is still up, so the next key press does not land on the
        // message box.
        assertFalse(GameScene.messageShown);
    }

    /** Paints the menu page as the game does, on the event thread, into an off-screen image. */
    static Image paint() {
        final Image img = Image.createImage(240, 320);
        // The lambda can only capture an effectively final variable, so a one-slot array carries
        // any throwable out of the event thread.
        final Throwable[] err = new Throwable[1];
        Display.getDisplay(Midlet.instance).callSerially(() -> {
            try {
                GameMenu.needsRedraw = true;
                GameMenu.getInstance().paint(img.getGraphics());
            } catch (Throwable t) {
                err[0] = t;
            }
        });
        // Waits until the queued runnable has run, so err and the image are filled in before they
        // are read.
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
        // Copies a 20 by 14 block at (110, 110) with a scan length of 20, so px holds exactly that
        // block.
        paint().getRGB(px, 0, 20, 110, 110, 20, 14);
        boolean label = false;
        for (int p : px) {
            // The mask drops the alpha byte. One pixel of the label colour anywhere in the block
            // is enough.
            label |= (p & 0xFFFFFF) == 16439945;
        }
        assertTrue("the LV label is drawn on the status page", label);
        GameHarness.key(GameHarness.SOFT_RIGHT);
        assertEquals("RSK closes the menu", 1, GameScene.state);
    }

    @Test
    public void job21BagUseAndSell() {
        openTab(1, 2);
        // A fixed starting health makes the heal show as exactly 200.
        GameState.hero.health = 100;
        int potions = GameHarness.bagCount(3, 0), gold = GameState.gold;
        // DOWN leaves the tab row for the bag grid. Each RIGHT then moves one slot toward the
        // potion.
        GameHarness.key(GameHarness.DOWN);
        for (int i = GameHarness.bagSlot(3, 0); i > 0; i--) {
            GameHarness.key(GameHarness.RIGHT);
        }
        GameHarness.key(GameHarness.FIRE);
        // The first FIRE opens the option list. The second picks its first option, use.
        GameHarness.key(GameHarness.FIRE);
        assertEquals("the potion heals 100", 200, GameState.hero.health);
        assertEquals(potions - 1, GameHarness.bagCount(3, 0));
        paint();
        dismiss();

        GameHarness.key(GameHarness.DOWN);
        for (int i = GameHarness.bagSlot(3, 0); i > 0; i--) {
            GameHarness.key(GameHarness.RIGHT);
        }
        GameHarness.key(GameHarness.FIRE);
        // DOWN moves to the second option, sell. FIRE opens the quantity box, and LEFT lowers the
        // count by one from the whole stack. For example, with 5 potions, one is used, leaving 4.
        // Quantity is then 3, gold rises by 30 and 1 potion stays.
        GameHarness.key(GameHarness.DOWN);
        GameHarness.key(GameHarness.FIRE);
        GameHarness.key(GameHarness.LEFT);
        assertEquals(potions - 2, GameHarness.menuField("quantity"));
        paint();
        GameHarness.key(GameHarness.FIRE);
        assertEquals("sold at the item value, 10 each", gold + (potions - 2) * 10, GameState.gold);
        assertEquals(1, GameHarness.bagCount(3, 0));
        dismiss();
        // Two RSKs are needed to get from the grid back to the map.
        GameHarness.key(GameHarness.SOFT_RIGHT);
        GameHarness.key(GameHarness.SOFT_RIGHT);
        assertEquals(1, GameScene.state);
    }

    @Test
    public void job22SkillUpgrade() {
        openTab(2, 3);
        GameHarness.key(GameHarness.DOWN);
        // buffer[1] holds the skill level, read after DOWN has selected the skill.
        int lv = GameState.buffer[1], gold = GameState.gold;
        // FIRE opens the confirm. The paint covers that page, and the second FIRE buys.
        GameHarness.key(GameHarness.FIRE);
        paint();
        GameHarness.key(GameHarness.FIRE);
        assertEquals(lv + 1, GameState.buffer[1]);
        // For level 2 the cost is (1 + 1 * 1) * 1000 = 2000, plus the table entry.
        assertEquals((1 + (lv - 1) * (lv - 1)) * 1000 + GameData.hsUnlockTable[1][7], gold - GameState.gold);
        dismiss();
        GameHarness.key(GameHarness.SOFT_RIGHT);
    }

    @Test
    public void job23Journals() {
        // The flags are set before the tab opens because the lists are built on opening. Tasks
        // come from progressA, notes from progressB and records from progressC.
        GameData.progressA[2] = 1;
        GameData.progressA[5] = -1;
        GameData.progressB[2] = 2;
        GameData.progressC[2] = 1;
        openTab(3, 4);
        assertArrayEquals("tasks: open entries first, then the -1 ones", new short[] {2, 5}, (short[]) GameHarness.get(GameMenu.getInstance(), GameMenu.class, "itemList"));
        paint();
        GameHarness.key(GameHarness.DOWN);
        // With two entries, one DOWN moves the selection to index 1.
        assertEquals(1, GameHarness.menuField("selected"));
        // RIGHT moves on to the next journal list within the same tab.
        GameHarness.key(GameHarness.RIGHT);
        assertArrayEquals("notes", new short[] {2}, (short[]) GameHarness.get(GameMenu.getInstance(), GameMenu.class, "itemList"));
        paint();
        GameHarness.key(GameHarness.RIGHT);
        assertArrayEquals("records", new short[] {2}, (short[]) GameHarness.get(GameMenu.getInstance(), GameMenu.class, "itemList"));
        paint();
        GameHarness.key(GameHarness.SOFT_RIGHT);
    }

    @Test
    public void job18DemonEyeMode() {
        GameData.progressA[198] = 1;
        // progressA[198] starts at 1, below the 3 group B needs, so the first choice is refused.
        openTab(6, 7);
        GameHarness.key(GameHarness.DOWN);
        GameHarness.key(GameHarness.DOWN);
        GameHarness.key(GameHarness.FIRE);
        assertEquals("group B needs progressA[198] >= 3", 1, GameHarness.menuField("subState"));
        dismiss();
        GameData.progressA[198] = 3;
        // The same option is confirmed again now that the flag is 3. The paint covers the confirm
        // page.
        GameHarness.key(GameHarness.FIRE);
        paint();
        GameHarness.key(GameHarness.FIRE);
        assertTrue("group B", GameState.skillGroupB && !GameState.skillGroupA);
        dismiss();
        // The next option down is group A. Choosing it clears group B, as the assert checks.
        GameHarness.key(GameHarness.DOWN);
        GameHarness.key(GameHarness.FIRE);
        GameHarness.key(GameHarness.FIRE);
        assertTrue("group A", GameState.skillGroupA && !GameState.skillGroupB);
        dismiss();
        GameHarness.key(GameHarness.SOFT_RIGHT);
        assertEquals(1, GameScene.state);
    }

    @Test
    public void job24ShopBuy() {
        openTab(7, 8);
        int potions = GameHarness.bagCount(3, 0), gold = GameState.gold;
        GameHarness.key(GameHarness.DOWN);
        // Two RIGHTs from the first grid cell reach the third item.
        GameHarness.key(GameHarness.RIGHT);
        GameHarness.key(GameHarness.RIGHT);
        GameHarness.key(GameHarness.FIRE);
        GameHarness.key(GameHarness.FIRE);
        // Two RIGHTs raise the buy quantity from 1 to 3.
        GameHarness.key(GameHarness.RIGHT);
        GameHarness.key(GameHarness.RIGHT);
        assertEquals("3 at 1.5 x 10", 45, GameHarness.menuField("totalPrice"));
        paint();
        GameHarness.key(GameHarness.FIRE);
        assertEquals(gold - 45, GameState.gold);
        assertEquals(potions + 3, GameHarness.bagCount(3, 0));
        dismiss();
        GameHarness.key(GameHarness.SOFT_RIGHT);
        GameHarness.key(GameHarness.SOFT_RIGHT);

        // Nine RIGHTs reach the System tab, where option 0 opens the same shop as a list.
        openTab(9, 10);
        GameHarness.key(GameHarness.FIRE);
        assertEquals("System tab option 0: the shop list", 1, GameHarness.menuField("subState"));
        GameHarness.key(GameHarness.FIRE);
        GameHarness.key(GameHarness.FIRE);
        assertEquals("System tab shop: the buy box", 2, GameHarness.menuField("listState"));
        GameHarness.key(GameHarness.SOFT_RIGHT);
        assertEquals("RSK closes it", 1, GameHarness.menuField("listState"));
        GameHarness.key(GameHarness.SOFT_RIGHT);
        GameHarness.key(GameHarness.SOFT_RIGHT);
        GameHarness.key(GameHarness.SOFT_RIGHT);
        // Leaving the menu from there is waited for rather than asserted at once.
        GameHarness.waitUntil("back on the map", 5000, () -> GameScene.state == 1);
    }

    @Test
    public void job25WeaponUpgrade() {
        openTab(8, 9);
        // Energy is read before the upgrade so the rise can be seen.
        int gold = GameState.gold, energy = GameState.maxEnergy;
        GameHarness.key(GameHarness.FIRE);
        paint();
        GameHarness.key(GameHarness.FIRE);
        // eventTable[0][3] holds the weapon level, raised from 0 to 1 by the upgrade.
        assertEquals(1, GameState.eventTable[0][3]);
        assertEquals("(1 + 0) * 1000 + 6000", gold - 7000, GameState.gold);
        assertTrue("max energy rises", GameState.maxEnergy > energy);
        dismiss();
        GameHarness.key(GameHarness.SOFT_RIGHT);
        assertEquals(1, GameScene.state);
    }
}
