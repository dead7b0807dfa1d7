/*
 * Checks the menu's purchase and use rules on a new game. Keys go through GameHarness, and
 * MenuTest helpers open tabs and dismiss messages. The tests run in name order on one game, and
 * each closes the menu with SOFT_RIGHT so the next can open it again. Gold, levels and scene ids
 * are set directly to sit one unit on each side of a limit. unpaidGoldPack walks the short-gold
 * path and asserts that the menu returns to the given sub-state.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Rules under the menu jobs: prices and levels of shop, skill and weapon upgrades, short gold, full bag, refused use. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuRulesTest {

    @BeforeClass
    public static void start() {
        GameHarness.newGame();
    }

    /** Dismisses "not enough gold": the gold pack opens on the billing stand-in, which answers unpaid. */
    static void unpaidGoldPack(int backTo) {
        MenuTest.dismiss();
        GameHarness.waitUntil("pay screen", 5000, () -> GameHarness.current() instanceof com.PayCanvas);
        GameHarness.tap(GameHarness.FIRE);
        // backTo is the menu sub-state the caller expects after the unpaid answer. It differs
        // between the shop, skill and weapon tabs.
        GameHarness.waitUntil("back in the menu", 5000, () -> GameHarness.current() instanceof GameCanvas && GameHarness.menuField("subState") == backTo);
    }

    @Test
    public void bagUseRefusedAtFullHpOrEnergy() {
        MenuTest.openTab(1, 2);
        // Full health and full energy make both the potion and the energy cell useless, so their
        // use must be refused.
        GameState.hero.health = GameState.hero.getStat((byte) 3);
        GameState.energy = GameState.maxEnergy;
        int[][] items = {{3, 0}, {3, 1}};
        for (int[] it : items) {
            int n = GameHarness.bagCount(it[0], it[1]);
            // DOWN moves into the bag, RIGHT steps across to the item's slot index, and two FIREs
            // select and use it.
            GameHarness.key(GameHarness.DOWN);
            for (int i = GameHarness.bagSlot(it[0], it[1]); i > 0; i--) {
                GameHarness.key(GameHarness.RIGHT);
            }
            GameHarness.key(GameHarness.FIRE);
            GameHarness.key(GameHarness.FIRE);
            // A refused use keeps the item count and shows a message, which is dismissed before
            // the next item.
            assertEquals("use refused, item kept", n, GameHarness.bagCount(it[0], it[1]));
            MenuTest.dismiss();
        }
        assertEquals(GameState.hero.getStat((byte) 3), GameState.hero.health);
        GameHarness.key(GameHarness.SOFT_RIGHT);
    }

    @Test
    public void shopPriceShortGoldAndFullBag() {
        MenuTest.openTab(7, 8);
        GameHarness.key(GameHarness.DOWN);
        GameHarness.key(GameHarness.FIRE);
        GameHarness.key(GameHarness.FIRE);
        // The unit price is 15, so one item costs 15.
        assertEquals(15, GameHarness.menuField("totalPrice"));
        GameHarness.key(GameHarness.LEFT);
        assertEquals("quantity wraps from 1 to 100", 100, GameHarness.menuField("quantity"));
        // At quantity 100 the total is 100 * 15 = 1500.
        assertEquals(1500, GameHarness.menuField("totalPrice"));
        GameState.gold = 1499;
        // 1499 is exactly 1 gold short, so nothing is bought and the gold pack offer follows.
        GameHarness.key(GameHarness.FIRE);
        assertEquals(0, GameHarness.bagCount(1, 0));
        unpaidGoldPack(2);
        assertEquals(1499, GameState.gold);

        int used = 0;
        // This counts the filled slots up to the first empty one.
        while (GameState.inventory[1][used][2] > 0) {
            used++;
        }
        short[][] full = new short[used][];
        System.arraycopy(GameState.inventory[1], 0, full, 0, used);
        // The bag is cut down to its filled slots, so buying one more item finds no free slot.
        GameState.inventory[1] = full;
        GameState.gold = 20000;
        GameHarness.key(GameHarness.FIRE);
        GameHarness.key(GameHarness.FIRE);
        assertEquals(20000 - 15, GameState.gold);
        // The purchase still goes through, and the bag array grows from used to used + 5 slots.
        assertEquals("a full bag grows by five slots", used + 5, GameState.inventory[1].length);
        assertEquals(1, GameHarness.bagCount(1, 0));
        MenuTest.dismiss();
        GameHarness.key(GameHarness.SOFT_RIGHT);
        GameHarness.key(GameHarness.SOFT_RIGHT);
    }

    @Test
    public void skillCostMaxLevelAndShortGold() {
        MenuTest.openTab(2, 3);
        short sceneId = GameData.sceneId;
        // Scene 3 is one of scenes 0-5, where skill 0 refuses to upgrade and the menu stays in
        // sub-state 0.
        GameData.sceneId = 3;
        GameHarness.key(GameHarness.FIRE);
        assertEquals("skill 0 is closed in scenes 0-5", 0, GameHarness.menuField("subState"));
        MenuTest.dismiss();
        GameData.sceneId = sceneId;
        GameHarness.key(GameHarness.DOWN);
        // buffer[1] holds skill 1's level. At 6 the upgrade is refused.
        GameState.buffer[1] = 6;
        GameHarness.key(GameHarness.FIRE);
        assertEquals("level 6 is the top", 0, GameHarness.menuField("subState"));
        MenuTest.dismiss();
        GameState.buffer[1] = 3;
        // From level 3 the cost is (1 + 2 * 2) * 1000 = 5000, so 4999 is 1 short.
        GameState.gold = 4999;
        GameHarness.key(GameHarness.FIRE);
        GameHarness.key(GameHarness.FIRE);
        assertEquals(3, GameState.buffer[1]);
        unpaidGoldPack(0);
        assertEquals(4999, GameState.gold);
        GameState.gold = 5000;
        GameHarness.key(GameHarness.FIRE);
        GameHarness.key(GameHarness.FIRE);
        // Exactly 5000 pays for the upgrade and leaves 0 gold.
        assertEquals("level 3 -> 4 costs (1 + 2 * 2) * 1000", 0, GameState.gold);
        assertEquals(4, GameState.buffer[1]);
        MenuTest.dismiss();
        GameHarness.key(GameHarness.SOFT_RIGHT);
    }

    @Test
    public void weaponLevelAndGoldRules() {
        GameState.eventTable[0][3] = 1;
        // stage is checked as the player level. Weapon level 2 needs 25, so 24 is refused before
        // gold is looked at.
        GameState.stage = 24;
        // The weapon upgrade from level 1 costs (1 + 1 * 1) * 1000 + 6000 = 8000, so 7999 is 1
        // short.
        GameState.gold = 7999;
        MenuTest.openTab(8, 9);
        GameHarness.key(GameHarness.FIRE);
        GameHarness.key(GameHarness.FIRE);
        assertEquals("weapon level 2 needs player level 25", 1, GameState.eventTable[0][3]);
        MenuTest.dismiss();
        GameState.stage = 25;
        GameHarness.key(GameHarness.FIRE);
        assertEquals(1, GameState.eventTable[0][3]);
        // At level 25 the gold check runs, fails and leads to the gold pack offer, which answers
        // unpaid.
        unpaidGoldPack(1);
        assertEquals(7999, GameState.gold);
        GameState.gold = 8000;
        GameHarness.key(GameHarness.FIRE);
        assertEquals("(1 + 1 * 1) * 1000 + 6000", 0, GameState.gold);
        assertEquals(2, GameState.eventTable[0][3]);
        MenuTest.dismiss();
        // eventTable[0][3] is the weapon level. At 7 the upgrade is refused and the menu stays in
        // sub-state 0.
        GameState.eventTable[0][3] = 7;
        GameHarness.key(GameHarness.FIRE);
        assertEquals("level 7 is the top", 0, GameHarness.menuField("subState"));
        MenuTest.dismiss();
        GameHarness.key(GameHarness.SOFT_RIGHT);
    }
}
