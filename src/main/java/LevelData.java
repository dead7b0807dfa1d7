/*
 * Loads static game tables from bundled resources: map data from one resource, two parallel
 * per-type stat tables from another, plus a fixed palette and step table built in the static
 * initializer. The color lookup, record builder, loot spawner and threshold sum all index the stat
 * tables, so loadStats must run before any of them. spawnSpriteEffects rolls each loot entry of a
 * type; each hit takes a pooled Mover aimed at the hero and adds a matching unit record to the
 * game state.
 */
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Static data tables loaded from .hy resources.
 */
public final class LevelData {


    /** Table loaded from /d/es.hy via ByteUtils.readTable. */
    public static byte[][][] mapData;
    public static short[][][] unitStats;
    public static short[][][] altStats;
    private static int[] palette;
    private static int[] levelSteps;

    public static final void loadMapData() {
        // The early return means the resource is read only once; if readArray throws, mapData
        // stays null and a later call tries again.
        if (mapData != null)
            return;
        DataInputStream stream = new DataInputStream(
                GameCanvas.getInstance().getClass().getResourceAsStream("/d/es.hy"));
        try {
            mapData = ByteUtils.readArray(stream, mapData);
            stream.close();
        } catch (IOException ignored) {
        }
    }

    public static final void loadStats() {
        try {
            DataInputStream stream = new DataInputStream(
                    GameCanvas.getInstance().getClass().getResourceAsStream("/d/i.hy"));
            // Slot 0 of both tables gets a one-element placeholder, so types 1 to 4 index the
            // tables directly.
            unitStats = new short[5][][];
            altStats = new short[5][][];
            altStats[0] = new short[][] { { 0 } };
            unitStats[0] = new short[][] { { 0 } };
            for (int type = 1; type < 5; type++) {
                // The resource stores, for each type in turn, the alt table and then the unit
                // table, so this read order must match it.
                altStats[type] = ByteUtils.readArray(stream, altStats[type]);
                unitStats[type] = ByteUtils.readArray(stream, unitStats[type]);
            }
            stream.close();
        } catch (IOException ignored) {
        }
    }

    public static final int getColor(int type, int index) {
        // Column 3 of a stat row selects a palette entry, so it must lie in 0..4.
        return palette[unitStats[type][index][3]];
    }

    public static final void spawnSpriteEffects(int type, Sprite effect) {
        int offsetX = 0;
        for (int k = 0; k < GameData.lootTables[type].length; k++) {
            int chance = 0;
            // Column 3 of a loot entry acts as a threshold out of 1000 against a roll from 0..999;
            // a threshold of 0 never hits.
            if ((chance = ByteUtils.randomRange(0, 999)) < GameData.lootTables[type][k][3]) {
                int dist = ByteUtils.randomRange(10, 20);
                int angle = ByteUtils.randomRange(0, 359);
                // Type 7 uses the fixed frame 27 and never touches unitStats; any other type must
                // be 1..4.
                short frameId = GameData.lootTables[type][k][0] == 7 ? (short) 27
                        : unitStats[GameData.lootTables[type][k][0]][GameData.lootTables[type][k][1]][0];
                // The shift by 10 divides by 1024, so sin and cos results are read as fixed point
                // with 1024 as one: dist 16 and a sine of 512 give an offset of 8.
                int x = effect.x + (dist * ByteUtils.sin(angle) >> 10);
                // This value goes into the argument that addTimedEffect uses for lifetime, so each
                // later entry gets 4 more: k = 0 gives 14 and k = 2 gives 22.
                int idx = 14 + (k << 2);
                int y = effect.y + (dist * ByteUtils.cos(angle) >> 10);
                Mover mover = EffectPool.getInstance().acquire();
                mover.init(GameMenu.shopAtlas, frameId, -1, 0, 0, x, y, idx, 0);
                mover.target = GameState.hero;
                mover.setBehavior(3, -1, 2, 0, 0);
                short s = GameData.lootTables[type][k][2];
                // The item is added as soon as the roll hits, and the mover's trigger gets the
                // same type, index and level.
                GameState.getInstance().addItem(createUnitRecord(
                        GameData.lootTables[type][k][0], GameData.lootTables[type][k][1], s));
                mover.setTrigger(GameData.lootTables[type][k][0], GameData.lootTables[type][k][1],
                        s);
            }
        }

    }

    public static final int cumulativeThreshold(int i) {
        // The sum is column i of the first type-1 stat row plus the first n levelSteps, where n is
        // eventTable[0][3]: a base of 100 with n = 2 gives 100 + 90 + 160 = 350. n must not exceed
        // 7.
        int total = unitStats[1][0][i];
        for (int k = 0; k < GameState.eventTable[0][3]; k++)
            total += levelSteps[k];
        return total;
    }

    public static final short[] createUnitRecord(int type, int index, int level) {
        // Column 4 of the stat row sets the count of extra trailing slots, which stay zero: a
        // value of 3 gives a length of 8. Type 7 always gets exactly 5.
        short[] record = new short[5 + (type == 7 ? 0 : unitStats[type][index][4])];
        record[0] = (short) type;
        record[1] = (short) index;
        record[2] = (short) level;
        record[3] = 0;
        record[4] = type == 7 ? 0 : unitStats[type][index][4];
        return record;
    }

    static {
        // All five palette entries are equal, so getColor returns the same value for any valid
        // index.
        palette = new int[] { 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF };
        levelSteps = new int[] { 90, 160, 250, 360, 430, 500, 600 };
    }

}
