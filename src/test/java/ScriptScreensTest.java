/*
 * Plays the talk script of the NPC in scene 8 and checks each screen an answer to its question
 * opens. ask walks the hero up to the NPC, confirms pages until the script waits on its question,
 * then picks an answer. Answer 0 opens the shop, 1 the world map, 2 the pictures and 3 the notes
 * tab. finish confirms messages until the map is back. The script's line array and pc are private,
 * so op reads them by reflection through GameHarness.get. The tests share one new game and run in
 * name order, so bag, gold and scene state carry from one test to the next.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Screens the NPC's talk script opens (JOBS.md 30-33), played on the sample world from a new game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptScreensTest {

    /**
     * The default wait, in milliseconds, for most waitUntil calls here.
     */
    static final int T = 10000;

    /** Splash (music on), title item 1, empty slot 0: a new game on the map of scene 8. */
    @BeforeClass
    public static void newGame() {
        GameHarness.newGame();
        // Setup is complete only once progressA[300] is 1 on the map.
        GameHarness.waitUntil("map play", 30000, () -> GameData.progressA[300] == 1);
    }

    /** The script op being run, as 100 * op + sub-op. */
    static int op() {
        // Takes the byte line at index pc of the runner's script.
        byte[] line = ((byte[][]) GameHarness.get(ScriptRunner.getInstance(), ScriptRunner.class, "script"))[(Integer) GameHarness.get(ScriptRunner.getInstance(), ScriptRunner.class, "pc")];
        // The first byte is the op and the second the sub-op, or 0 for a one-byte line. For
        // example, {8, 0} gives 800 and {12} gives 1200.
        return line[0] * 100 + (line.length > 1 ? line[1] : 0);
    }

    /** Walks up to the NPC, talks through its pages and picks an answer to its question. */
    static void ask(int answer) {
        GameHarness.waitUntil("map play", T, () -> GameScene.state == 1);
        GameHarness.press(GameHarness.UP);
        // Holding UP walks the hero. Releasing it once y reaches 144 leaves the hero just below
        // the NPC.
        GameHarness.waitUntil("hero below the NPC", T, () -> GameState.hero.y == 144);
        GameHarness.release(GameHarness.UP);
        // Each poll that is not yet at the question presses FIRE. That starts the talk and turns
        // the pages.
        GameHarness.waitUntil("the question", 30000, () -> {
            if (op() == 800 && !GameScene.messageShown && (Boolean) GameHarness.get(GameScene.getInstance(), GameScene.class, "textDialogVisible")) {
                return true;
            }
            GameHarness.key(GameHarness.FIRE);
            return false;
        });
        // Each DOWN moves the cursor one answer down from the first.
        for (int i = 0; i < answer; i++) {
            GameHarness.key(GameHarness.DOWN);
        }
        GameHarness.key(GameHarness.FIRE);
        // The script stores the chosen answer in progressA[302].
        assertEquals(answer, GameData.progressA[302]);
    }

    /** Confirms pages until the script has ended and the map is back. */
    static void finish() {
        GameHarness.waitUntil("script end", T, () -> {
            if (GameScene.state == 1) {
                return true;
            }
            // FIRE is pressed only while a message is up, so no stray FIRE reaches the map once
            // the script ends.
            if (GameScene.messageShown) {
                GameHarness.key(GameHarness.FIRE);
            }
            return false;
        });
    }

    /** From the shop's tab row: into the grid, right to the bag slot of the item, and its option list. */
    static void pick(int type, int idx) {
        GameHarness.key(GameHarness.FIRE);
        // Each bag slot before the first one holding type and idx costs one RIGHT. The item must
        // be in bag 1.
        for (int i = 0; GameState.inventory[1][i][0] != type || GameState.inventory[1][i][1] != idx; i++) {
            GameHarness.key(GameHarness.RIGHT);
        }
        GameHarness.key(GameHarness.FIRE);
    }

    @Test
    public void job30NpcShop() {
        ask(0);
        assertTrue(GameScene.shopOpen);
        int gold = GameState.gold, cellsBought = GameHarness.bagCount(3, 1), weapons = GameHarness.bagCount(1, 0);
        // Four FIREs go from the shop's first page to the bought item.
        GameHarness.key(GameHarness.FIRE);
        GameHarness.key(GameHarness.FIRE);
        GameHarness.key(GameHarness.FIRE);
        GameHarness.key(GameHarness.FIRE);
        // Integer math rounds the price down; a value of 10 costs 15.
        assertEquals("item 0 of the script's section 1 at 1.5 times its value", gold - LevelData.unitStats[3][1][2] * 15 / 10, GameState.gold);
        assertEquals("the energy cell shown, not section 0's weapon", cellsBought + 1, GameHarness.bagCount(3, 1));
        assertEquals(weapons, GameHarness.bagCount(1, 0));
        GameHarness.dismissMessage();
        GameHarness.key(GameHarness.SOFT_RIGHT);
        // RSK backs out to the tab row, and RIGHT moves to the bag tab used for selling, using and
        // quick keys.
        GameHarness.key(GameHarness.RIGHT);

        gold = GameState.gold;
        int stuff = GameHarness.bagCount(4, 0);
        pick(4, 0);
        GameHarness.key(GameHarness.FIRE);
        // The second FIRE sells the whole stack with no quantity step.
        GameHarness.key(GameHarness.FIRE);
        assertEquals("the whole stack sold at its value", gold + stuff * 10, GameState.gold);
        assertEquals(0, GameHarness.bagCount(4, 0));
        GameHarness.dismissMessage();
        GameHarness.key(GameHarness.SOFT_RIGHT);

        int cells = GameHarness.bagCount(3, 1);
        pick(3, 1);
        GameHarness.key(GameHarness.FIRE);
        assertEquals("an energy cell used", cells - 1, GameHarness.bagCount(3, 1));
        GameHarness.dismissMessage();
        GameHarness.key(GameHarness.SOFT_RIGHT);

        pick(3, 0);
        GameHarness.key(GameHarness.FIRE);
        // RIGHT moves to the quick-key option. FIRE puts the potion on quick key 3, which is
        // stored as 3 in itemSlots[1][0].
        GameHarness.key(GameHarness.RIGHT);
        GameHarness.key(GameHarness.FIRE);
        assertEquals("the potion on quick key 3", 3, GameState.itemSlots[1][0]);
        assertEquals(0, GameState.itemSlots[1][1]);
        GameHarness.dismissMessage();
        GameHarness.key(GameHarness.SOFT_RIGHT);
        GameHarness.key(GameHarness.SOFT_RIGHT);
        assertFalse(GameScene.shopOpen);
        finish();

        // The quick key is tried only once GameState.state is 0, after the script has ended.
        GameHarness.waitUntil("idle", T, () -> GameState.state == 0);
        // getStat with 3 is taken as full health. Health is set 50 below it so a potion has
        // something to heal.
        int potions = GameHarness.bagCount(3, 0), hp = GameState.hero.getStat((byte) 3);
        GameState.hero.health = hp - 50;
        GameHarness.key('3');
        assertTrue("the potion on key 3 heals", GameState.hero.health > hp - 50);
        assertEquals(potions - 1, GameHarness.bagCount(3, 0));
        GameState.hero.health = hp;
        GameHarness.key('3');
        assertEquals("none used at full HP", potions - 1, GameHarness.bagCount(3, 0));
    }

    @Test
    public void job31WorldMap() {
        ask(1);
        assertTrue(GameScene.showWorldMap);
        final Image img = Image.createImage(240, 320);
        Display.getDisplay(Midlet.instance).callSerially(() -> GameScene.getInstance().draw(img.getGraphics()));
        GameHarness.flushEvents();
        int[] marker = new int[11 * 11];
        // Copies the 11 by 11 block at (55, 95) where the destination marker is drawn. Any
        // non-black pixel there counts.
        img.getRGB(marker, 0, 11, 55, 95, 11, 11);
        boolean drawn = false;
        for (int i = 0; i < marker.length; i++) {
            drawn |= (marker[i] & 0xFFFFFF) != 0;
        }
        assertTrue("the world map marks the chosen destination", drawn);
        int[] world = new int[1];
        // A single pixel at (180, 200) must be black, with the alpha byte masked off.
        img.getRGB(world, 0, 1, 180, 200, 1, 1);
        assertEquals("the world map hides the scene", 0, world[0] & 0xFFFFFF);
        GameHarness.key(GameHarness.SOFT_RIGHT);
        finish();
        assertEquals("RSK cancels", 8, GameData.sceneId);

        ask(1);
        GameHarness.key(GameHarness.DOWN);
        // DOWN then UP puts the cursor back on the first destination, scene 9.
        GameHarness.key(GameHarness.UP);
        GameHarness.key(GameHarness.FIRE);
        GameHarness.waitUntil("scene 9", 30000, () -> GameData.sceneId == 9 && GameScene.state == 1);
        // Scene 9 places the hero at (120, 200).
        assertEquals(120, GameState.hero.x);
        assertEquals(200, GameState.hero.y);
        // back through scene 9's door for the next talks
        GameHarness.press(GameHarness.DOWN);
        GameHarness.waitUntil("scene 8", 30000, () -> GameData.sceneId == 8 && GameScene.state == 1);
        GameHarness.release(GameHarness.DOWN);
    }

    @Test
    public void job32ScriptOpenedNotesTab() {
        ask(3);
        assertTrue(GameScene.showMenu);
        assertEquals("notes tab", 5, GameMenu.getInstance().mode);
        GameHarness.key(GameHarness.SOFT_RIGHT);
        // Op 1200 is the script line reached after the tab closes.
        GameHarness.waitUntil("RSK closes the tab and the script runs on to its end", T, () -> GameScene.state == 1 && !GameScene.showMenu
                && op() == 1200);
    }

    @Test
    public void job33PicturesStoryPageSoftKeys() {
        ask(2);
        // RIGHT and DOWN move the picture cursor. progressA[303] records the pick, 2 for the
        // middle one.
        GameHarness.key(GameHarness.RIGHT);
        GameHarness.key(GameHarness.DOWN);
        GameHarness.key(GameHarness.FIRE);
        assertEquals("the middle picture", 2, GameData.progressA[303]);
        GameHarness.waitUntil("story page", T, () -> {
            if (GameScene.messageShown) {
                GameHarness.key(GameHarness.FIRE);
            }
            return GameMenu.textPageShown;
        });
        int start = GameCanvas.frameCount;
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitUntil("page closed", T, () -> !GameMenu.textPageShown);
        GameHarness.release(GameHarness.FIRE);
        // Without FIRE held the page runs 60 steps, so fewer than 40 frames shows the speed-up.
        assertTrue("held FIRE runs the 60-step page faster", GameCanvas.frameCount - start < 40);

        // The array is read once, and the wait below polls the same array as the runner changes
        // it.
        boolean[] labels = (boolean[]) GameHarness.get(ScriptRunner.getInstance(), ScriptRunner.class, "textVisible");
        GameHarness.waitUntil("soft-key labels", T, () -> labels[0] && labels[1]);
        GameHarness.key(GameHarness.SOFT_LEFT);
        GameHarness.waitUntil("the LSK branch's page", T, () -> GameMenu.textPageShown);
        // The LSK branch sets progressA[307] to 1 and hides both soft-key labels.
        assertEquals(1, GameData.progressA[307]);
        assertFalse(labels[0] || labels[1]);
        start = GameCanvas.frameCount;
        GameHarness.key(GameHarness.SOFT_RIGHT);
        assertFalse("RSK closes the page", GameMenu.textPageShown);
        assertTrue(GameCanvas.frameCount - start < 20);
        finish();
    }

    @Test
    public void scriptHoldSequenceRunsAgain() {
        GameMenu menu = GameMenu.getInstance();
        int steps = 0;
        menu.beginHold(0, 1);
        while (menu.advanceHold()) {
            steps++;
        }
        // advanceHold returns true until the last of 315 updates, so the loop counts 314.
        assertEquals("five counters, each three steps of 21 updates", 5 * 3 * 21 - 1, steps);
        menu.beginHold(0, 1);
        assertTrue("a second hold starts from its first counter", menu.advanceHold());
        // The flag is cleared here, after the holds, so it is not left set for any test that runs
        // after this one.
        GameScene.paintSuspended = false;
    }
}
