import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Saves and the System tab (JOBS.md 26-29, 4, 5) in play order: a new game in slot 0, System tab
 * volume and help, a refused save, a save, quit to title, continue, and clearing the slot.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {

    /** The first record of an RMS store, or null when the store holds none. */
    static byte[] record(String name) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(name, true);
        try {
            return rs.getNumRecords() < 1 ? null : rs.getRecord(1);
        } finally {
            rs.closeRecordStore();
        }
    }

    /** LSK on the map, LEFT to the System tab (mode 10), DOWN to option, confirm. */
    static void systemOption(int option) {
        GameHarness.openMenu();
        GameHarness.key(GameHarness.LEFT);
        assertEquals(10, GameMenu.getInstance().mode);
        while (GameHarness.menuField("selected") != option) {
            GameHarness.key(GameHarness.DOWN);
        }
        GameHarness.key(GameHarness.FIRE);
    }

    static void closeMenu() {
        GameHarness.key(GameHarness.SOFT_RIGHT);
        GameHarness.waitUntil("back on the map", 5000, () -> GameScene.state == 1);
    }

    /** System tab option 1 and yes, with the scene id the save rule reads set to sceneForRule. */
    static void saveWithFire(int sceneForRule) {
        systemOption(1);
        assertEquals(2, GameHarness.menuField("subState"));
        short scene = GameData.sceneId;
        GameData.sceneId = (short) sceneForRule;
        try {
            GameHarness.key(GameHarness.FIRE);
        } finally {
            GameData.sceneId = scene;
        }
        assertTrue("save answers with a message", GameScene.messageShown);
        GameHarness.key(GameHarness.FIRE);
        assertFalse(GameScene.messageShown);
        closeMenu();
    }

    static void quitToTitle() {
        systemOption(4);
        assertEquals(5, GameHarness.menuField("subState"));
        GameHarness.key(GameHarness.FIRE);
        GameHarness.waitUntil("title", 10000, () -> GameHarness.onTitle() && GameHarness.titleField("state") == 0);
    }

    /** Splash (music on), title item 1, empty slot 0: a new game on the map of scene 8. */
    @BeforeClass
    public static void newGame() {
        GameHarness.newGame();
    }

    /** Job 28: System tab option 2 is the volume bar, option 3 the help list; RSK leaves each. */
    @Test
    public void t1_systemVolumeAndHelp() {
        systemOption(2);
        assertEquals(3, GameHarness.menuField("subState"));
        GameHarness.key(GameHarness.RIGHT);
        assertEquals(4, SoundSettings.musicOn);
        GameHarness.key(GameHarness.LEFT);
        GameHarness.key(GameHarness.LEFT);
        assertEquals(2, SoundSettings.musicOn);
        GameHarness.key(GameHarness.SOFT_RIGHT);
        assertEquals(0, GameHarness.menuField("subState"));
        GameHarness.key(GameHarness.DOWN);
        GameHarness.key(GameHarness.FIRE);
        assertEquals(4, GameHarness.menuField("subState"));
        for (int i = 0; i < 20; i++) {
            GameHarness.key(GameHarness.DOWN);
        }
        assertEquals(GameMenu.getInstance().helpTexts.length - 5, GameHarness.menuField("scrollRow"));
        GameHarness.key(GameHarness.SOFT_RIGHT);
        assertEquals(0, GameHarness.menuField("subState"));
        closeMenu();
    }

    /** Rule: scenes 0-2, 4, 5, 7, 11, 29 and 30 refuse to save (some of them tried); nothing is written. */
    @Test
    public void t2_saveRefusedInLockedScene() throws Exception {
        int[] locked = {0, 5, 7, 11, 30};
        for (int i = 0; i < locked.length; i++) {
            saveWithFire(locked[i]);
        }
        assertEquals(0, GameData.slotInfo[0][0]);
        assertNull(record("2012_1"));
    }

    /** Job 26: System tab option 1 saves the walked hero and the state into slot 0. */
    @Test
    public void t3_save() throws Exception {
        int x = GameState.hero.x;
        GameHarness.tap(GameHarness.RIGHT, 400);
        GameHarness.waitFrames(4);
        assertTrue("the hero walked", GameState.hero.x > x);
        GameState.gold = 4321;
        GameState.experience = 77;
        GameData.progressA[400] = 9;
        GameState.inventory[1][0][2] = 2;
        saveWithFire(GameData.sceneId);
        assertEquals(1, GameData.slotInfo[0][0]);
        assertEquals(8, GameData.slotInfo[0][1]);
        assertNotNull(record("2012_1"));
        DataInputStream lv = new DataInputStream(new ByteArrayInputStream(record("2012_lv")));
        assertEquals("slot 0 marked used in 2012_lv", 1, lv.readShort());
    }

    /** Job 29: System tab option 4, yes: the title comes back. */
    @Test
    public void t4_quitToTitle() {
        quitToTitle();
        assertEquals(1, GameData.slotInfo[0][0]);
    }

    /** Jobs 4 and 27: continue from the used slot 0 brings the saved game back. */
    @Test
    public void t5_continueFromSlot() {
        int x = GameState.hero.x, y = GameState.hero.y;
        GameState.gold = 0;
        GameState.experience = 0;
        GameData.progressA[400] = 0;
        GameState.inventory[1][0][2] = 0;
        GameHarness.key(GameHarness.FIRE);
        assertEquals(1, GameHarness.titleField("state"));
        GameHarness.key(GameHarness.FIRE);
        assertEquals("a used slot asks continue or clear", 1, GameHarness.titleField("subState"));
        GameHarness.key(GameHarness.FIRE);
        GameHarness.waitMap();
        assertEquals(8, GameData.sceneId);
        assertEquals(x, GameState.hero.x);
        assertEquals(y, GameState.hero.y);
        assertEquals(4321, GameState.gold);
        assertEquals(77, GameState.experience);
        assertEquals(9, GameData.progressA[400]);
        assertEquals(2, GameState.inventory[1][0][2]);
    }

    /** Job 5: clearing slot 0 marks it unused in 2012_lv, and confirming it then starts a new game. */
    @Test
    public void t6_clearSlot() throws Exception {
        quitToTitle();
        GameHarness.key(GameHarness.FIRE);
        GameHarness.key(GameHarness.FIRE);
        assertEquals(1, GameHarness.titleField("subState"));
        GameHarness.key(GameHarness.DOWN);
        GameHarness.key(GameHarness.FIRE);
        assertEquals("clear asks yes or no", 2, GameHarness.titleField("subState"));
        GameHarness.key(GameHarness.FIRE);
        assertEquals(0, GameHarness.titleField("subState"));
        assertEquals(0, GameData.slotInfo[0][0]);
        DataInputStream lv = new DataInputStream(new ByteArrayInputStream(record("2012_lv")));
        assertEquals("slot 0 marked unused in 2012_lv", 0, lv.readShort());
        GameHarness.key(GameHarness.FIRE);
        GameHarness.waitMap();
        assertEquals("a new game, not the save", 20000, GameState.gold);
        assertEquals(0, GameState.experience);
        assertEquals(0, GameData.progressA[400]);
    }
}
