/*
 * Checks in-game purchases end to end by pressing keys through GameHarness and watching GameScene,
 * PurchaseMenu and GameState. Billing answers unpaid to any key, so pay produces a paid result
 * through updateSmsPay before the game canvas returns. Tests run in name order on one game started
 * once, so each starts from the state the previous one left.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Purchases through the billing stand-in (JOBS.md 34-37, 39), which answers unpaid on any key; a paid
 * answer is given from here as the SDK would: GameCanvas.updateSmsPay(1), then the game canvas shown.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BillingTest {

    /**
     * Shared wait limit for the polling helpers.
     */
    static final int T = ScriptScreensTest.T;

    @BeforeClass
    public static void newGame() {
        ScriptScreensTest.newGame();
    }

    /**
     * Waits for the pay canvas, then checks which item is being bought and that an SMS send is
     * marked in progress.
     */
    static void waitPayScreen(int item) {
        GameHarness.waitUntil("pay screen", T, () -> GameHarness.current() instanceof com.PayCanvas);
        assertEquals(item, PurchaseMenu.currentItemId());
        assertTrue(PurchaseMenu.sendingSms);
    }

    /**
     * Waits for the game canvas and a cleared sending flag, then for more than two further frames,
     * which shows the loop is not paused.
     */
    static void waitGameShown() {
        GameHarness.waitUntil("game canvas shown", T, () -> GameHarness.current() instanceof GameCanvas);
        assertFalse(PurchaseMenu.sendingSms);
        final int frame = GameCanvas.frameCount;
        GameHarness.waitUntil("not paused: frames run", T, () -> GameCanvas.frameCount > frame + 2);
    }

    static void pay() {
        GameCanvas.getInstance().updateSmsPay(1);
        Display.getDisplay(Midlet.instance).setCurrent(GameCanvas.getInstance());
        waitGameShown();
    }

    @Test
    public void job34PayScreenAnswersUnpaid() {
        // RSK on the map opens the store (state 7). FIRE buys item 1, and FIRE on the pay screen
        // answers unpaid, so item 1 stays unowned (level not negative). RSK then returns to state
        // 1.
        GameHarness.key(GameHarness.SOFT_RIGHT);
        assertEquals(7, GameScene.state);
        GameHarness.key(GameHarness.FIRE);
        waitPayScreen(1);
        GameHarness.key(GameHarness.FIRE);
        waitGameShown();
        assertFalse("no pause screen", (Boolean) GameHarness.get(null, GameCanvas.class, "pauseScreenShown"));
        assertTrue("double EXP not owned", PurchaseMenu.itemLevels[1] >= 0);
        assertEquals("back on the store list", 7, GameScene.state);
        GameHarness.key(GameHarness.SOFT_RIGHT);
        assertEquals(1, GameScene.state);
    }

    @Test
    public void job35SmsStoreList() {
        GameHarness.key(GameHarness.SOFT_RIGHT);
        assertEquals(7, GameScene.state);
        int[] seen = new int[5];
        // Five reads with DOWN between them walk the four-item list and wrap to its start. After
        // five DOWN presses the cursor sits on 6, so one UP returns to 1.
        for (int i = 0; i < 5; i++) {
            seen[i] = PurchaseMenu.currentItemId();
            GameHarness.key(GameHarness.DOWN);
        }
        assertArrayEquals("the list {1,6,7,2}, wrapping", new int[] {1, 6, 7, 2, 1}, seen);
        GameHarness.key(GameHarness.UP);
        assertEquals(1, PurchaseMenu.currentItemId());
        GameHarness.key(GameHarness.SOFT_RIGHT);
        assertEquals("RSK back to the map", 1, GameScene.state);
    }

    @Test
    public void job36GoldTopUpWhenShort() {
        // With 5 gold, the 15-gold weapon is refused and item 2 is offered. Paying adds 40000 to
        // give 40005, and three RSK presses close the shop.
        ScriptScreensTest.ask(0);
        GameState.gold = 5;
        GameHarness.key(GameHarness.FIRE);
        GameHarness.key(GameHarness.FIRE);
        GameHarness.key(GameHarness.FIRE);
        GameHarness.key(GameHarness.FIRE);
        assertEquals("the 15-gold weapon is not sold", 5, GameState.gold);
        GameHarness.dismissMessage();
        waitPayScreen(2);
        pay();
        assertEquals("gold pack: 40000", 40005, GameState.gold);
        GameHarness.key(GameHarness.SOFT_RIGHT);
        GameHarness.key(GameHarness.SOFT_RIGHT);
        GameHarness.key(GameHarness.SOFT_RIGHT);
        assertFalse(GameScene.shopOpen);
        ScriptScreensTest.finish();
    }

    @Test
    public void job37LicenceGate() {
        // The first run answers unpaid and leaves flags 305 and 306 at 0. The second run pays, so
        // item 0 is owned (negative level), both flags become 1 and gold rises by 40000.
        ScriptScreensTest.ask(4);
        waitPayScreen(0);
        GameHarness.key(GameHarness.FIRE);
        waitGameShown();
        ScriptScreensTest.finish();
        assertEquals("unpaid: op 7/1 finds the licence not owned", 0, GameData.progressA[305]);
        assertEquals("the later part is skipped", 0, GameData.progressA[306]);

        int gold = GameState.gold;
        ScriptScreensTest.ask(4);
        waitPayScreen(0);
        pay();
        ScriptScreensTest.finish();
        assertTrue(PurchaseMenu.itemLevels[0] < 0);
        assertEquals(1, GameData.progressA[305]);
        assertEquals("the later part runs", 1, GameData.progressA[306]);
        assertEquals("20000 with the licence, 20000 from the script", gold + 40000, GameState.gold);
    }

    @Test
    public void job39EquipPurchasedSet() {
        // owned as the purchase record would keep it: completePurchase marks no set item owned
        PurchaseMenu.itemLevels[5] = -100;
        ScriptScreensTest.ask(2);
        GameHarness.key(GameHarness.FIRE);
        // Reads the script runner's private label flags; the wait presses FIRE through any message
        // until label 1 shows.
        boolean[] labels = (boolean[]) GameHarness.get(ScriptRunner.getInstance(), ScriptRunner.class, "textVisible");
        GameHarness.waitUntil("soft-key labels", 20000, () -> {
            if (GameScene.messageShown) {
                GameHarness.key(GameHarness.FIRE);
            }
            return labels[1];
        });
        // RSK takes the branch that sets flag 307 to 2 and leads to the equip question (menu state
        // 7).
        GameHarness.key(GameHarness.SOFT_RIGHT);
        assertEquals("RSK branch: the gate for set item 5", 2, GameData.progressA[307]);
        GameHarness.waitUntil("equip now?", T, () -> (Byte) GameHarness.get(PurchaseMenu.getInstance(), PurchaseMenu.class, "state") == 7);
        // Keeps the current weapon row and bag count so the swap can be checked: a new row holding
        // 1 and 0, with the old weapon added to the bag.
        short[] weapon = GameState.eventTable[0];
        int weapons = GameHarness.bagCount(1, 0);
        GameHarness.key(GameHarness.FIRE);
        assertNotSame("the set's piece from /d/es.hy is equipped", weapon, GameState.eventTable[0]);
        assertEquals(1, GameState.eventTable[0][0]);
        assertEquals(0, GameState.eventTable[0][1]);
        assertEquals("the replaced weapon goes to the bag", weapons + 1, GameHarness.bagCount(1, 0));
        GameHarness.dismissMessage();
        ScriptScreensTest.finish();
        assertFalse(GameScene.purchaseActive);
    }
}
