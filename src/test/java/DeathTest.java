/*
 * Kills the hero against the scene-8 enemy, then checks both answers to the revive offer.
 * dieToTheEnemy owns the licence, empties the potions and leaves 3 HP, then walks the hero into
 * the enemy until the pay screen shows in scene state 3. The tests run in name order on one
 * running game. death1 answers unpaid and expects a fresh game from the start. death2 dies again,
 * reports a payment directly and expects the hero to be revived where it fell.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 19: the hero dies to the enemy; the revive offer answers unpaid (run lost) or paid (revived in place). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DeathTest {

    @BeforeClass
    public static void startGame() {
        MapTest.newGame();
    }

    /** Licence owned (so the 10% floor is off), no potions, 3 HP: walk to the enemy until it kills the hero. */
    static void dieToTheEnemy() {
        HeroState h = GameState.hero;
        // Without the licence, applyDamage undoes any hit that would leave less than 10% of max
        // health, so the hero could never reach 0.
        PurchaseMenu.itemLevels[0] = -100;
        // Every potion is removed so the automatic item use cannot heal the hero during the fight.
        GameState.getInstance().consumeItem(3, 0, GameHarness.bagCount(3, 0));
        h.health = 3;
        // The hero first goes up to y 180 to clear the chest row, then heads right at that height.
        MapTest.holdUntil(GameHarness.UP, "hero above the chests", () -> h.y <= 180);
        MapTest.holdUntil(GameHarness.RIGHT, "hero near the enemy", () -> h.x >= 340);
        // The 30 s limit covers the whole fight, since the enemy needs several hits to take the
        // remaining 3 HP.
        GameHarness.waitUntil("revive offer", 30000, () -> GameHarness.current() instanceof com.PayCanvas
                && GameScene.state == 3);
        assertEquals(0, h.health);
    }

    @Test
    public void death1UnpaidReviveLosesTheRun() {
        dieToTheEnemy();
        GameHarness.tap(GameHarness.FIRE); // the billing stand-in answers unpaid
        // y 200 is the start position a new game places the hero on, so this separates a restarted
        // run from the old game state.
        GameHarness.waitUntil("new game from the start", MapTest.T, () -> GameHarness.current() instanceof GameCanvas
                && GameScene.state == 1 && GameState.hero.y == 200);
        HeroState h = GameState.hero;
        assertEquals(160, h.x);
        assertEquals(h.getStat((byte) 3), h.health);
        // The potions and stage come back to new-game values even though dieToTheEnemy used up the
        // potions.
        assertEquals(5, GameHarness.bagCount(3, 0));
        assertEquals(10, GameState.stage);
    }

    @Test
    public void death2PaidReviveInPlace() {
        dieToTheEnemy();
        HeroState h = GameState.hero;
        // The position and stage are taken before payment so the revive can be compared against
        // them.
        int x = h.x, y = h.y, stage = GameState.stage;
        // The paid answer goes straight to the canvas instead of through the pay screen. The pay
        // screen is still current, so the next line puts the game canvas back.
        GameCanvas.getInstance().updateSmsPay(1);
        Display.getDisplay(Midlet.instance).setCurrent(GameCanvas.getInstance());
        GameHarness.waitUntil("revived", MapTest.T, () -> GameScene.state == 1 && !GameScene.purchaseActive);
        // A paid revive raises the stage by 3 and leaves the hero at the spot where it died.
        assertEquals(stage + 3, GameState.stage);
        assertEquals(h.getStat((byte) 3), h.health);
        assertTrue(h.health > 0);
        assertEquals(x, h.x);
        assertEquals(y, h.y);
    }
}
