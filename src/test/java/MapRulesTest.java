/*
 * Checks the map rules that MapTest's jobs depend on, each on the same running game in name order.
 * These cover border collision on scene 8, the 10% health floor and where the licence lifts it,
 * and skill refusals for too little energy or a running cooldown. They also run an action script
 * block added to the shared library, and check that a scene accepts more sprites than its array
 * holds. Setup starts a new game through MapTest.newGame and strips potions and energy cells. Each
 * test restores the positions, flags or data it changed so that later tests start from normal
 * play.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Rules the map jobs rest on: terrain flags, the hero's licence health floor, skill refusals. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapRulesTest {

    @BeforeClass
    public static void startGame() {
        MapTest.newGame();
        // No potions or energy cells, so the automatic item use stays out of the numbers.
        GameState.getInstance().consumeItem(3, 0, GameHarness.bagCount(3, 0));
        // Energy cells are removed for the same reason as potions: the energy numbers in rule3
        // must come only from skill costs.
        GameState.getInstance().consumeItem(3, 1, GameHarness.bagCount(3, 1));
    }

    @Test
    public void rule1SolidCellsStopTheHero() {
        HeroState h = GameState.hero;
        // Scene 8 (/m/8.hy, 30x20 cells of 16 px): the border cells have flag 0 (solid), the rest -1.
        assertFalse(h.collidesWithTerrain(24, 100));
        // The map is 30x20 cells of 16 px, so the solid left border covers x 0..15. A body at x 23
        // reaches into that cell and one at x 24 does not.
        assertTrue(h.collidesWithTerrain(23, 100));
        assertFalse(h.collidesWithTerrain(100, 24));
        assertTrue(h.collidesWithTerrain(100, 23));
        // Points outside the map count as solid, so a hero can never leave the map.
        assertTrue("outside the map", h.collidesWithTerrain(-40, 100));
        // A move into the border snaps the body to the cell edge and reports the block.
        h.setPosition(40, 100);
        // Direction 2 moves left. From x 40, a 30 px move would reach x 10 inside the border, so
        // the body snaps to 24 and moveBy returns true for a blocked move.
        assertTrue(h.moveBy(0, (byte) 2, 30));
        assertEquals(24, h.x);
        h.setPosition(100, 40);
        // Direction 0 moves up. From y 40 the move stops at 24, the same edge as the left border.
        assertTrue(h.moveBy(0, (byte) 0, 30));
        assertEquals(24, h.y);
        h.setPosition(440, 290);
        assertTrue(h.moveBy(0, (byte) 3, 30));
        // The right border starts at 29 * 16 = 464. From x 440, a 30 px step would reach 470, so
        // the hero stops at 455.
        assertEquals(455, h.x);
        assertTrue(h.moveBy(0, (byte) 1, 30));
        // The bottom border starts at 19 * 16 = 304. Direction 1 moves down, so from y 290 the
        // hero stops at 303.
        assertEquals(303, h.y);
        // A 20 px move left from 455 to 435 hits nothing, so moveBy returns false and moves the
        // full distance.
        assertFalse("free floor", h.moveBy(0, (byte) 2, 20));
        assertEquals(435, h.x);
        // The hero goes back to the new-game spot so later tests start from a known place.
        h.setPosition(160, 200);
    }

    @Test
    public void rule2UnlicensedHeroKeepsTenPercent() {
        HeroState h = GameState.hero;
        int max = h.getStat((byte) 3);
        h.health = max;
        // Worked case for max 100: this hit of 91 would leave 9, below the floor of 10, so the
        // whole hit is undone rather than clamped.
        h.applyDamage(-(max - max / 10 + 1));
        assertEquals("a hit below 10% is undone without the licence", max, h.health);
        // A hit of 90 leaves exactly max / 10 = 10, which the floor allows.
        h.applyDamage(-(max - max / 10));
        assertEquals(max / 10, h.health);
        h.health = max;
        PurchaseMenu.itemLevels[0] = -100;
        h.applyDamage(-(max - 1));
        assertEquals("with the licence the hit stands", 1, h.health);
        h.health = max;
        // The floor check also looks at the scene. Scene 3 keeps the floor even with the licence
        // owned, so the hit is undone again.
        GameData.sceneId = 3;
        h.applyDamage(-(max - 1));
        GameData.sceneId = 8;
        assertEquals("scenes 0-5 keep the floor even with the licence", max, h.health);
        // The licence level goes back to 0 so later tests run with the floor in place.
        PurchaseMenu.itemLevels[0] = 0;
    }

    @Test
    public void rule3SkillNeedsEnergyAndNoCooldown() {
        GameHarness.waitUntil("idle", MapTest.T, () -> GameState.state == 0);
        GameState.energy = 9;
        // The tail is read before the key so queued looks only at notices added after this point.
        int tail = MapTest.queueTail();
        GameHarness.tap('3');
        // Notice id 0 means too little energy. Energy, the skill 1 cooldown in itemSlots[1][2] and
        // the idle state must all stay as they were.
        GameHarness.waitUntil("too little energy notice", MapTest.T, () -> MapTest.queued(tail, 0));
        assertEquals(9, GameState.energy);
        assertEquals(0, GameState.itemSlots[1][2]);
        assertEquals(0, GameState.state);

        GameState.energy = 30;
        GameHarness.tap('1');
        // Skill 0 costs 10 energy, so 30 drops to 20 and its cooldown starts in itemSlots[0][2].
        GameHarness.waitUntil("skill 0 plays", MapTest.T, () -> GameState.energy == 20);
        GameHarness.waitUntil("skill 0 done", MapTest.T, () -> GameState.state == 0);
        assertTrue(GameState.itemSlots[0][2] > 0);
        int tail2 = MapTest.queueTail();
        GameHarness.tap('1');
        // A second press during the cooldown queues notice id 1 and takes no energy.
        GameHarness.waitUntil("cooling down notice", MapTest.T, () -> MapTest.queued(tail2, 1));
        assertEquals(20, GameState.energy);

        GameState.energy = 10;
        GameHarness.tap('3');
        // The energy check accepts energy equal to the cost, so 10 energy pays for skill 1 and
        // leaves 0.
        GameHarness.waitUntil("energy equal to the cost is enough", MapTest.T, () -> GameState.energy == 0);
    }

    @Test(timeout = 10000)
    public void rule4ActionScriptRunsOverLabelsAndHidesTheOverlay() throws Exception {
        // The shared action library (/ai/ac.hy) with a block added at its end: label 99, overlay
        // 0x010203, overlay 0xFFFFFF (none), label 98 run into, end.
        java.lang.reflect.Field f = ActionRunner.class.getDeclaredField("program");
        // The library is replaced through reflection, and the finally block puts it back, so later
        // scripts run against the original program.
        f.setAccessible(true);
        byte[][] library = (byte[][]) f.get(null);
        byte[][] program = new byte[library.length + 5][];
        System.arraycopy(library, 0, program, 0, library.length);
        program[library.length] = new byte[] {20, 0, 99};
        program[library.length + 1] = new byte[] {27, 4, 1, 2, 3};
        program[library.length + 2] = new byte[] {27, 4, -1, -1, -1};
        program[library.length + 3] = new byte[] {20, 0, 98};
        program[library.length + 4] = new byte[] {31};
        f.set(null, program);
        try {
            // The runner starts at the added label 99 and runs until the end opcode sets
            // restarted. The 10 s timeout stops the test if the run never reaches the end.
            ActionRunner runner = new ActionRunner(GameState.hero);
            runner.seekTo(99);
            runner.run();
            assertTrue("the block ran to its end", runner.restarted);
            assertFalse("all-0xFF operands hide the overlay", GameScene.showOverlay);
            // The region keeps the value from the first overlay op, while the all-0xFF op only
            // turns the overlay off.
            assertEquals(0x010203, GameScene.getInstance().overlayRegion);
        } finally {
            f.set(null, library);
        }
    }

    @Test
    public void rule5SceneTakesMoreSpritesAndClosesTheCurtain() {
        // The menu pauses map play while the sprites are added.
        GameHarness.openMenu();
        int count = GameScene.spriteCount, room = GameScene.monsters.length;
        // This adds six more sprites than the array has free slots, so addMonster must grow the
        // array. For example, 10 of 16 used gives 12 added.
        MarkerSprite[] added = new MarkerSprite[room - count + 6];
        for (int i = 0; i < added.length; i++) {
            added[i] = new MarkerSprite();
            // Each sprite is placed 120 px right of and 40 px below the camera origin, so it falls
            // inside the view.
            added[i].setPosition(GameScene.cameraX + 120, GameScene.cameraY + 40);
            GameScene.getInstance().addMonster(added[i]);
        }
        GameHarness.key(GameHarness.SOFT_RIGHT);
        GameHarness.waitUntil("map play", MapTest.T, () -> GameScene.state == 1);
        GameHarness.waitFrames(4);
        assertTrue("the added sprites are in view", GameScene.visibleCount >= added.length);
        assertEquals(count + added.length, GameScene.spriteCount);

        // Phase 3 runs for four frames, then phase 0 must bring the scene back to play state 1.
        GameScene.getInstance().setPhase(3);
        GameHarness.waitFrames(4);
        GameScene.getInstance().setPhase(0);
        GameHarness.waitUntil("map play", MapTest.T, () -> GameScene.state == 1);
    }
}
