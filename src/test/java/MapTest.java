/*
 * Plays scene 8 of a new game in name order on one running game, so each job starts where the
 * previous one left the hero. The jobs cover walking to the edge, the NPC talk with its rewards
 * and question, the door to scene 9, three chests, a fight, two skills, and short and long presses
 * of key 0. The static helpers are also used by DeathTest and MapRulesTest. They start a game,
 * hold a key until a condition holds, confirm dialogue pages, scan the scene's notice queue, and
 * find a sprite by type. T is the shared wait limit in milliseconds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 12-18 on the sample world's scene 8, in play order on one running game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest {

    static final int T = 10000;

    /** A new game (GameHarness.newGame) in scene 8 with the hero placed. */
    static void newGame() {
        GameHarness.newGame();
        // Waiting for y 200 as well as state 1 makes sure the hero has been placed, not only that
        // the scene is running.
        GameHarness.waitUntil("scene 8 in play", 30000, () -> GameScene.state == 1 && GameData.sceneId == 8
                && GameState.hero != null && GameState.hero.y == 200);
    }

    /** Holds the key until the condition holds (or the timeout), then releases it. */
    static void holdUntil(int key, String what, GameHarness.Condition c) {
        GameHarness.press(key);
        try {
            GameHarness.waitUntil(what, T, c);
        } finally {
            // The release sits in finally so the key is let go even when the wait times out and
            // throws.
            GameHarness.release(key);
        }
        // Two more frames let the game loop run an update after the release before the caller
        // reads the position.
        GameHarness.waitFrames(2);
    }

    /** Confirms dialogue pages until none shows. */
    static void closePages() {
        GameHarness.waitUntil("pages closed", T, () -> {
            // Each poll taps FIRE while a page shows, so a dialogue of several pages keeps moving
            // on until none remains, or until T runs out.
            if (GameScene.messageShown) {
                GameHarness.tap(GameHarness.FIRE);
            }
            return !GameScene.messageShown;
        });
    }

    static int queueTail() {
        return ((Number) GameHarness.get(GameScene.getInstance(), GameScene.class, "queueTail")).intValue();
    }

    /** Whether a map notice with this id was queued (GameScene.enqueueActions) since the queue tail was at from. */
    static boolean queued(int from, int id) {
        short[][] q = (short[][]) GameHarness.get(GameScene.getInstance(), GameScene.class, "actionQueue");
        // actionQueue is a ring buffer. The scan goes from from to the current tail and wraps with
        // modulo. With length 8, from 6 and tail 1, it checks 6, 7 and 0. When from equals the
        // tail, nothing was queued.
        for (int i = from; i != queueTail(); i = (i + 1) % q.length) {
            if (q[i][0] == id) {
                return true;
            }
        }
        return false;
    }

    static Sprite first(int type) {
        // Only the first spriteCount entries are in use, since the array can have more slots than
        // sprites.
        for (int i = 0; i < GameScene.spriteCount; i++) {
            if (GameScene.monsters[i].type == type) {
                return GameScene.monsters[i];
            }
        }
        throw new AssertionError("no object of type " + type);
    }

    @BeforeClass
    public static void startGame() {
        newGame();
    }

    @Test
    public void job12WalkStopsAtTheMapEdge() {
        HeroState h = GameState.hero;
        // The walk stops at x 136 or less, left of the NPC column. y stays 200 and facing 2 is
        // left.
        holdUntil(GameHarness.LEFT, "hero left of the NPC column", () -> h.x <= 136);
        assertEquals(200, h.y);
        assertEquals(2, h.facing);
        // Row 0 of /m/8.hy is solid: the body top (y - 8) stops at y 16.
        holdUntil(GameHarness.UP, "hero at the top edge", () -> h.y <= 24);
        // Holding UP for ten more frames must not move the hero past y 24, and the facing turns to
        // 0, up.
        GameHarness.press(GameHarness.UP);
        GameHarness.waitFrames(10);
        GameHarness.release(GameHarness.UP);
        assertEquals(24, h.y);
        assertEquals(0, h.facing);
    }

    @Test
    public void job13TalkToTheNpc() {
        HeroState h = GameState.hero;
        Sprite npc = first(5);
        // The hero is placed in the NPC's column below it. Walking up, the NPC blocks the hero at
        // y 144.
        h.setPosition(npc.x, 200);
        holdUntil(GameHarness.UP, "hero stopped by the NPC", () -> h.y == 144);
        int gold = GameState.gold, exp = GameState.experience, potions = GameHarness.bagCount(3, 0);
        GameHarness.tap(GameHarness.FIRE);
        // Scene state 6 with a message shown, plus the NPC's effect 8 running, marks the greeting
        // page with the face.
        GameHarness.waitUntil("greeting page with the face over the speaker", T, () -> GameScene.state == 6
                && GameScene.messageShown && ((Number) GameHarness.get(npc, Sprite.class, "effectIndex")).intValue() == 8
                && (Boolean) GameHarness.get(npc, Sprite.class, "effectActive"));
        GameHarness.waitUntil("EXP +100", T, () -> {
            // Each poll taps FIRE to turn the dialogue pages until the experience reward arrives.
            GameHarness.tap(GameHarness.FIRE);
            return GameState.experience != exp;
        });
        assertEquals(exp + 100, GameState.experience);
        // Six frames with no key show that the rewards wait for a key: the notice stays up and
        // gold has not changed yet.
        GameHarness.waitFrames(6);
        assertTrue("EXP notice waits for a key", GameScene.messageShown);
        assertEquals("gold comes after the EXP notice", gold, GameState.gold);
        GameHarness.waitUntil("gold, potions and the question", T, () -> {
            // The loop stops once both potions are in, no message is up and the question box is
            // visible. Until then each poll confirms the next page.
            if (GameHarness.bagCount(3, 0) == potions + 2 && !GameScene.messageShown
                    && (Boolean) GameHarness.get(GameScene.getInstance(), GameScene.class, "textDialogVisible")) {
                return true;
            }
            GameHarness.key(GameHarness.FIRE);
            return false;
        });
        assertEquals(gold + 500, GameState.gold);
        // The talk sets progress flag 2 to 1.
        assertEquals(1, GameData.progressA[2]);
        // The question: option 1 (world map), then RSK leaves the map.
        GameHarness.tap(GameHarness.DOWN);
        GameHarness.tap(GameHarness.FIRE);
        // progressA[302] stores the chosen answer. DOWN moved the cursor to option 1.
        GameHarness.waitUntil("answer 1", T, () -> GameData.progressA[302] == 1);
        GameHarness.waitFrames(4);
        GameHarness.tap(GameHarness.SOFT_RIGHT);
        GameHarness.waitUntil("back on the map", T, () -> GameScene.state == 1);
        assertEquals(8, GameData.sceneId);
    }

    @Test
    public void job14DoorToScene9AndBack() {
        HeroState h = GameState.hero;
        // Walking down from the NPC talk spot reaches the door into scene 9, which places the hero
        // at (120, 200).
        holdUntil(GameHarness.DOWN, "scene 9", () -> GameData.sceneId == 9);
        GameHarness.waitUntil("scene 9 in play", T, () -> GameScene.state == 1);
        assertEquals(120, h.x);
        assertEquals(200, h.y);
        // No foe in scene 9: a script that places the hero by the nearest or a named one leaves it put.
        AnimationController script = new AnimationController(h, new byte[][] {{22, 5, 0, 20, 0, 0}, {22, 6, 0, 20, 0, 0, 99, 99}, {43}});
        // One update of the script returns false, and the hero's position must not change.
        script.resume();
        assertFalse(script.update());
        assertEquals(120, h.x);
        assertEquals(200, h.y);
        holdUntil(GameHarness.DOWN, "scene 8", () -> GameData.sceneId == 8);
        GameHarness.waitUntil("scene 8 in play", T, () -> GameScene.state == 1);
        // Coming back through the door places the hero at (160, 240) in scene 8.
        assertEquals(160, h.x);
        assertEquals(240, h.y);
        assertEquals("the direction after the door's unmet condition", 1, GameData.savedFacing);
    }

    @Test
    public void job15Chests() {
        HeroState h = GameState.hero;
        int gold = GameState.gold, potions = GameHarness.bagCount(3, 0);
        h.setPosition(140, 200);
        // Starting at x 140, the walk left stops at x 112, where the open chest blocks the hero.
        holdUntil(GameHarness.LEFT, "at the open chest", () -> h.x == 112);
        GameHarness.tap(GameHarness.FIRE);
        // The open chest gives 300 gold and one potion and sets unlocked[1].
        GameHarness.waitUntil("open chest looted", T, () -> GameState.gold == gold + 300 && GameData.unlocked[1]);
        assertEquals(potions + 1, GameHarness.bagCount(3, 0));

        h.setPosition(180, 200);
        holdUntil(GameHarness.RIGHT, "at the mystery chest", () -> h.x == 208);
        GameHarness.tap(GameHarness.FIRE);
        // State 3 is the price prompt. SOFT_RIGHT cancels it, and the hero faces the chest again
        // for the next FIRE.
        GameHarness.waitUntil("price prompt", T, () -> GameScene.state == 3);
        GameHarness.tap(GameHarness.SOFT_RIGHT);
        GameHarness.waitUntil("cancelled", T, () -> GameScene.state == 1);
        GameHarness.tap(GameHarness.FIRE);
        GameHarness.waitUntil("price prompt", T, () -> GameScene.state == 3);
        // DOWN then FIRE picks the second option, which shows the contents without buying, so
        // unlocked[2] stays false.
        GameHarness.tap(GameHarness.DOWN);
        GameHarness.tap(GameHarness.FIRE);
        GameHarness.waitUntil("contents page", T, () -> GameScene.messageShown);
        closePages();
        GameHarness.waitUntil("back on the map", T, () -> GameScene.state == 1);
        assertFalse(GameData.unlocked[2]);

        // 100 gold is below the price, so FIRE on the prompt leads to the not-enough-gold message
        // and then the top-up offer screen.
        GameState.gold = 100;
        GameHarness.tap(GameHarness.FIRE);
        GameHarness.waitUntil("price prompt", T, () -> GameScene.state == 3);
        GameHarness.tap(GameHarness.FIRE);
        GameHarness.waitUntil("not enough gold", T, () -> GameScene.messageShown);
        GameHarness.tap(GameHarness.FIRE);
        GameHarness.waitUntil("gold top-up offer", T, () -> !(GameHarness.current() instanceof GameCanvas));
        // The unpaid answer returns to the map with gold unchanged and the chest still locked.
        GameHarness.tap(GameHarness.FIRE); // the billing stand-in answers unpaid
        GameHarness.waitUntil("back on the map", T, () -> GameScene.state == 1
                && GameHarness.current() instanceof GameCanvas);
        assertEquals(100, GameState.gold);
        assertFalse(GameData.unlocked[2]);

        GameState.gold = 1000;
        GameHarness.tap(GameHarness.FIRE);
        GameHarness.waitUntil("price prompt", T, () -> GameScene.state == 3);
        GameHarness.tap(GameHarness.FIRE);
        GameHarness.waitUntil("bought", T, () -> GameScene.state == 1 && GameData.unlocked[2]);
        // The price is 200, so 1000 drops to 800 and item (1, 0) lands in the bag.
        assertEquals(800, GameState.gold);
        assertEquals(1, GameHarness.bagCount(1, 0));
    }

    @Test
    public void job16BattleKillGivesExpAndDrop() {
        HeroState h = GameState.hero;
        MapCharacter enemy = (MapCharacter) first(7);
        int hp = h.health, exp = GameState.experience, gold = GameState.gold, cells = GameHarness.bagCount(3, 1);
        holdUntil(GameHarness.UP, "hero above the chests", () -> h.y <= 180);
        // The walk right stops within 40 px of the enemy, or at x 372 if the enemy does not come
        // that close.
        holdUntil(GameHarness.RIGHT, "enemy within reach", () -> enemy.x - h.x < 40 || h.x >= 372);
        // The hero attacks only after the enemy has struck, so hits land in both directions.
        GameHarness.waitUntil("the enemy hits back", 20000, () -> h.health < hp);
        GameHarness.waitUntil("enemy killed", T, () -> {
            // Each poll taps FIRE to attack until the enemy's health reaches 0.
            GameHarness.tap(GameHarness.FIRE);
            return enemy.health == 0;
        });
        GameHarness.waitFrames(4);
        // After four frames the kill has paid out 35 experience, 50 gold and one energy cell.
        assertEquals(exp + 35, GameState.experience);
        assertEquals(gold + 50, GameState.gold);
        assertEquals(cells + 1, GameHarness.bagCount(3, 1));
    }

    @Test
    public void job17SkillsOnKeys1And3() {
        GameHarness.waitUntil("idle", T, () -> GameState.state == 0);
        int energy = GameState.energy;
        GameHarness.tap('1');
        // Key 1 fires skill 0 for 10 energy and starts its cooldown in itemSlots[0][2].
        GameHarness.waitUntil("skill 0 plays", T, () -> GameState.energy == energy - 10);
        assertTrue(GameState.itemSlots[0][2] > 0);
        GameHarness.waitUntil("skill 0 done", T, () -> GameState.state == 0);
        GameHarness.tap('3');
        // Key 3 fires skill 1 for another 10 energy, so energy ends 20 below the starting value.
        GameHarness.waitUntil("skill 1 plays", T, () -> GameState.energy == energy - 20);
        assertTrue(GameState.itemSlots[1][2] > 0);
        // Waiting for both cooldowns and the idle state lets job18 start with the keys ready.
        GameHarness.waitUntil("cooldowns over", T, () -> GameState.itemSlots[0][2] == 0
                && GameState.itemSlots[1][2] == 0 && GameState.state == 0);
    }

    @Test
    public void job18DemonEyeShortAndLongPress() {
        // itemSlots[4][2] is key 0's cooldown. A 150 ms press in mode A sets progress flag 118.
        GameHarness.waitUntil("key 0 ready", T, () -> GameState.itemSlots[4][2] == 0 && GameState.state == 0);
        GameHarness.tap('0', 150);
        GameHarness.waitFrames(2);
        assertEquals("short press in mode A", 1, GameData.progressA[118]);
        // Mode B (menu tab 7): a long press sets 98, a short one 97.
        GameState.skillGroupA = false;
        GameState.skillGroupB = true;
        GameHarness.waitUntil("key 0 ready", T, () -> GameState.itemSlots[4][2] == 0 && GameState.state == 0);
        GameHarness.press('0');
        // Holding the key until longPressTicks reaches 25 counts as a long press. The release then
        // sets flag 98, leaves 97 alone and clears shortPressTicks.
        GameHarness.waitUntil("charged", T, () -> GameCanvas.longPressTicks == 25);
        GameHarness.release('0');
        GameHarness.waitFrames(2);
        assertEquals(1, GameData.progressA[98]);
        assertEquals(0, GameData.progressA[97]);
        assertEquals(0, GameCanvas.shortPressTicks);
        GameHarness.waitUntil("key 0 ready", T, () -> GameState.itemSlots[4][2] == 0 && GameState.state == 0);
        GameHarness.tap('0', 150);
        GameHarness.waitFrames(2);
        // A 150 ms press in mode B is a short one and sets flag 97.
        assertEquals(1, GameData.progressA[97]);
    }
}
