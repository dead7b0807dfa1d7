/*
 * Keeps the player's progress (stage, experience, energy, gold, inventory, hotbar slots) in static
 * fields and drives per-frame hero input and automatic item use through a singleton instance.
 * Construction reads the starting values from the /d/init.hy resource in loadData, and createHero
 * then attaches skill sprite sheets chosen by scene. update is the per-frame entry point: it calls
 * handleInput, which runs a small state machine in the static state byte (0 reads keys, 1 to 3
 * play one of three AnimationControllers), then auto-consumes items and resolves the object the
 * hero touches. Item counts pass through addItem, hasItemCount and consumeItem over inventory[1],
 * which sortInventory keeps ordered so that rows with type 0 act as free slots.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class GameState {
    /**
     * Built by setAnimation and replayed from label 0 whenever state 1 is entered; startAnimation
     * and state 1 use it without a null check, so setAnimation must have run first.
     */
    public AnimationController animator;
    /**
     * Created by startEffect for state 2, then released and set to null once its animation reports
     * it has finished.
     */
    private AnimationController effectAnimator;
    /**
     * Created lazily on the first setState(3) and reused afterwards; it plays type 8 hotbar
     * skills, jumping to the label taken from GameData.heroStats.
     */
    private AnimationController extraAnimator;
    private static boolean initialized = false;
    /**
     * Current input mode read by handleInput: 0 reads keys, while 1, 2 and 3 each wait for
     * animator, effectAnimator or extraAnimator to finish and then fall back to 0.
     */
    public static byte state = 0;
    /**
     * Key bits tested in order for the five hotbar slots; the index of the first pressed bit is
     * used directly as the itemSlots row, so this array must not be longer than itemSlots.
     */
    private static final short[] keyMasks = new short[]{32, 64, 128, 256, 512};
    public static byte[] buffer = null;
    /**
     * Four rows of three shorts; loadData marks each row empty by setting column 0 to -1, and
     * setFirstSlot writes only slots[0][0].
     */
    public static short[][] slots;
    public static int frameCount;
    public static int stage;
    /**
     * Hotbar rows of {type, id, cooldown}; handleInput acts on type 8 (skills) and type 3
     * (consumables), a row can be used only when its cooldown is 0, and update lowers each
     * positive cooldown by one per frame.
     */
    public static short[][] itemSlots = new short[5][3];
    private static GameState instance;
    public static HeroState hero;
    /**
     * Only row 0 is used: it holds the record currently applied by applyEvent, and loadData
     * guarantees it is non-null so applyEvent can read [0][0].
     */
    public static short[][] eventTable = new short[1][];
    /**
     * Only page 1 is read; its rows are {type, id, count}, and a row with type 0 counts as empty.
     */
    public static short[][][] inventory = new short[8][1][];
    public static int gold = 1000;

    /**
     * reset restores this to {0, 1}; flags[0] is passed to setAnimation when an event record of
     * type 1 is applied.
     */
    public static int[] flags = new int[]{0, 1};
    
    /**
     * changeEnergy clamps this to 0..maxEnergy, but loadData, addExperience, update and
     * handleInput also write it directly without that clamp.
     */
    public static int energy = 0;
    public static int maxEnergy = 500;

    public static int experience;
    public static boolean transformed;
    public static int kills;
    /**
     * Chooses the hero mode: createHero and changeEnergy call selectHero(3) while it is set and
     * energy is positive, and update calls selectHero(0) when it is clear and energy is gone.
     */
    public static boolean fighting = false;
    public static boolean energyDrainOff;
    public static boolean teleportBlocked;
    /**
     * Frames left until the next auto-heal check; after each check it is reset to 50, so a check
     * runs once every 51 frames.
     */
    private int healTimer = 0;
    /**
     * Frames left until the next automatic energy-item search, with the same 51-frame rhythm as
     * healTimer.
     */
    private int searchTimer = 0;
    /**
     * Set after an automatic use; when a later check finds nothing usable, action 6 is queued once
     * and the flag is cleared, so that message is not repeated every check.
     */
    private boolean alerted;
    public boolean inMenu = false;
    public boolean ready = false;
    private boolean tutorialDone = false;
    public static boolean skillGroupA = true;
    public static boolean skillGroupB = false;
    /**
     * Cleared when a type 8 slot cannot be used; while it is clear, update skips the hold tracking
     * for key bit 512.
     */
    private boolean actionAllowed = true;

    /**
     * The LevelData stats are loaded before loadData, which builds its item records through
     * LevelData.createUnitRecord.
     */
    private GameState() {
        LevelData.loadStats();
        this.loadData();
    }

    /**
     * Always builds a fresh instance and replaces the singleton; loadData also reinitializes the
     * static inventory, slots, counters and hotbar.
     */
    public static GameState create() {
        instance = new GameState();
        return instance;
    }

    public static GameState getInstance() {
        if (instance == null) {
            instance = new GameState();
        }
        return instance;
    }

    /**
     * Reuses the static hero, which loadData creates, so a GameState must exist first. The data
     * file name uses the heroID as given, and only then is the id remapped (3 to 2, 4 to 3) for
     * the slot 0 choice. For example, heroID 4 loads "hero4" and then puts ultimateSkill into slot
     * 0.
     */
    public static HeroState createHero(int heroID) {
        HeroState player = hero;
        player.loadData("hero" + heroID);
        player.skillSheets = new SpriteSheet[6];
        if (heroID == 3) {
            heroID = 2;
        }

        if (heroID == 4) {
            heroID = 3;
        }

        transformed = false;

        // Each scene from 0 to 7 assigns only some sheet fields, and the fields it leaves alone
        // keep whatever an earlier call stored; scene 3, for example, never touches defaultSkill.
        // Every other scene loads the default, third, fourth and extra sheets.
        if (GameData.sceneId <= 7) {
            switch (GameData.sceneId) {
                case 0:
                    player.defaultSkill = SpriteSheet.load("h0");
                    player.skillSlotA = SpriteSheet.load("h1");
                    break;
                case 1:
                    player.skillSlotA = null;
                    player.defaultSkill = SpriteSheet.load("h0");
                    player.thirdSkill = SpriteSheet.load("h2");
                    player.fourthSkill = SpriteSheet.load("w0");
                    player.skillSheets[2] = player.fourthSkill;
                    player.extraSkill = SpriteSheet.load("e0");
                    player.skillSheets[3] = player.extraSkill;
                    break;
                case 2:
                    player.defaultSkill = SpriteSheet.load("h0");
                    player.ultimateSkill = SpriteSheet.load("h3");
                    player.thirdSkill = SpriteSheet.load("h2");
                    player.fourthSkill = SpriteSheet.load("w0");
                    player.skillSheets[2] = player.fourthSkill;
                    player.extraSkill = SpriteSheet.load("e0");
                    player.skillSheets[3] = player.extraSkill;
                    break;
                case 3:
                    player.ultimateSkill = SpriteSheet.load("h3");
                    player.thirdSkill = SpriteSheet.load("h2");
                    player.fourthSkill = SpriteSheet.load("w0");
                    player.skillSheets[2] = player.fourthSkill;
                    player.extraSkill = SpriteSheet.load("e0");
                    player.skillSheets[3] = player.extraSkill;
                    break;
                case 4:
                    player.ultimateSkill = null;
                    player.defaultSkill = SpriteSheet.load("h0");
                    player.thirdSkill = SpriteSheet.load("h2");
                    player.fourthSkill = SpriteSheet.load("w0");
                    player.skillSheets[2] = player.fourthSkill;
                    player.extraSkill = SpriteSheet.load("e0");
                    player.skillSheets[3] = player.extraSkill;
                    break;
                case 5:
                case 6:
                case 7:
                    player.defaultSkill = SpriteSheet.load("h0");
                    break;
                default:
                    break;
            }
        } else {
            player.defaultSkill = SpriteSheet.load("h0");
            player.thirdSkill = SpriteSheet.load("h2");
            player.fourthSkill = SpriteSheet.load("w0");
            player.skillSheets[2] = player.fourthSkill;
            player.extraSkill = SpriteSheet.load("e0");
            player.skillSheets[3] = player.extraSkill;
        }

        // After the remap, 0 takes defaultSkill, 2 takes thirdSkill, 3 takes ultimateSkill, and
        // every other id takes skillSlotA, which scene 1 sets to null and scene 4 does not set.
        if (heroID == 0) {
            player.skillSheets[0] = player.defaultSkill;
        } else if (heroID == 2) {
            player.skillSheets[0] = player.thirdSkill;
        } else if (heroID == 3) {
            player.skillSheets[0] = player.ultimateSkill;
        } else {
            player.skillSheets[0] = player.skillSlotA;
        }

        player.secondSkill = SpriteSheet.load("s0");
        player.skillSheets[1] = player.secondSkill;

        // The scenes listed here return without choosing a hero mode; everywhere else a positive
        // energy starts fighting mode 3 and zero energy selects mode 0.
        if (GameData.sceneId <= 7 || GameData.sceneId == 11 || GameData.sceneId == 12 || GameData.sceneId == 13 || GameData.sceneId == 27 || GameData.sceneId == 28 || GameData.sceneId == 29 || GameData.sceneId == 30 || GameData.sceneId == 43) {
            return hero;
        }

        if (energy <= 0) {
            fighting = false;
            hero.selectHero(0);
        } else if (energy > 0) {
            fighting = true;
            hero.selectHero(3);
        }

        return hero;
    }



    /**
     * Returns per-session presentation state to its defaults: flags back to {0, 1}, camera wave
     * off with its edges at -320, 0 and 320, the scene timers cleared and the menu closed.
     */
    public final void reset() {
        for (int i = 0; i < flags.length; ++i) {
            flags[i] = 0;
            if (i == 1) {
                flags[i] = 1;
            }
        }
        Camera camera;
        (camera = Camera.getInstance()).waveEnabled = false;
        camera.waveWrapped = false;
        camera.waveA = -320;
        camera.waveB = 0;
        camera.waveC = 320;
        GameScene.followMargins = false;
        transformed = false;
        GameScene.timer[0] = 0;
        GameScene.timer[1] = 0;
        GameScene.showMenu = false;
        GameScene.menuMode = 0;
        inMenu = false;
    }

    /**
     * Resets the counters and then reads the init resource in this order: a short stage, an int
     * gold, a byte count of (short id, short size) event records, a byte count of three-short item
     * records, and a byte count of two-short hotbar rows. If an IOException is thrown, reading
     * stops at that point and any values not yet read keep the defaults set above.
     */
    private void loadData() {
        if (hero == null) {
            hero = new HeroState();
        }
        inventory = new short[8][1][3];
        slots = new short[4][3];
        experience = 0;
        kills = 0;
        hero.health = 30000;
        energy = 30000;

        // A value of -1 in column 0 marks a slot as empty.
        for (byte i = 0; i < slots.length; ++i) {
            slots[i][0] = -1;
        }

        GameData.destinationsUnlocked = new boolean[10];
        GameScene.slotTable = new short[5][4];
        DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream("/d/init.hy"));

        try {
            stage = dis.readShort();
            gold = dis.readInt();

            byte eventCount = dis.readByte();
            for (byte i = 0; i < eventCount; ++i) {
                short eventID = dis.readShort();
                short dataSize = dis.readShort();
                eventTable[0] = LevelData.createUnitRecord(eventID, dataSize, 1);
            }

            // Fills any event rows that are still null with zero records, so later code can read
            // eventTable[0][0] without a null check.
            for (byte i = 0; i < eventTable.length; ++i) {
                if (eventTable[i] == null) {
                    eventTable[i] = new short[4];
                }
            }

            byte itemCount = dis.readByte();
            for (byte i = 0; i < itemCount; ++i) {
                addItem(LevelData.createUnitRecord(dis.readShort(), dis.readShort(), dis.readShort()));
            }

            // The hotbar is replaced before reading, so rows missing from the file stay at type 0
            // with cooldown 0; the count in the file must not exceed 5.
            itemSlots = new short[5][3];
            byte slotCount = dis.readByte();
            for (byte i = 0; i < slotCount; ++i) {
                itemSlots[i][0] = dis.readShort();
                itemSlots[i][1] = dis.readShort();
            }

            // Row 4 is always forced to type 8 with id 4, whatever the file held for it.
            itemSlots[4][0] = 8;
            itemSlots[4][1] = 4;
            dis.close();
        } catch (IOException e) {
        }

        // These tables load even when reading the resource failed.
        GameData.getInstance().loadHsTables();
        GameData.getInstance().loadFontTable();
    }

    public static void setFirstSlot(short primaryItemType) {
        slots[0][0] = primaryItemType;
    }

    /**
     * Recalculates stats and refills health to stat 3, which update also uses as the health
     * ceiling. Moving up plays effect 2 on the hero and queues action 3, while moving down clears
     * experience.
     */
    public static void advanceStage(int delta) {
        stage += delta;
        hero.recalcStats();
        hero.health = hero.getStat((byte) 3);

        if (delta > 0) {
            EffectPool.getInstance().addEffect(hero, 2);
            GameScene.getInstance().enqueueActions(new short[]{3});
        } else if (delta < 0) {
            experience = 0;
        }
    }

    /**
     * Energy cost per experience gain, chosen by bands of ten stages. For example, stage 25 costs
     * randomRange(19, 24). Stage 80 and above, and any negative stage, fall through to the last
     * band.
     */
    private static void applyStageCost() {
        if (stage >= 0 && stage < 10) {
            changeEnergy(-ByteUtils.randomRange(9, 11));
        } else if (stage >= 10 && stage < 20) {
            changeEnergy(-ByteUtils.randomRange(12, 15));
        } else if (stage >= 20 && stage < 30) {
            changeEnergy(-ByteUtils.randomRange(19, 24));
        } else if (stage >= 30 && stage < 40) {
            changeEnergy(-ByteUtils.randomRange(30, 37));
        } else if (stage >= 40 && stage < 50) {
            changeEnergy(-ByteUtils.randomRange(45, 55));
        } else if (stage >= 50 && stage < 60) {
            changeEnergy(-ByteUtils.randomRange(63, 77));
        } else if (stage >= 60 && stage < 70) {
            changeEnergy(-ByteUtils.randomRange(84, 103));
        } else if (stage >= 70 && stage < 80) {
            changeEnergy(-ByteUtils.randomRange(109, 134));
        } else {
            changeEnergy(-ByteUtils.randomRange(135, 165));
        }
    }

    /**
     * Each gain first costs energy. In scenes 0 to 5, energy below 20 is raised to 20 with no
     * cost, and elsewhere an empty energy pool costs nothing. Past stage 100 the energy is still
     * charged but no experience is added.
     */
    public static void addExperience(int amount) {
        if (GameData.sceneId >= 0 && GameData.sceneId <= 5) {
            if (energy < 20) {
                energy = 20;
            } else {
                applyStageCost();
            }
        } else if (energy <= 0) {
            energy = 0;
        } else {
            applyStageCost();
        }

        if (stage <= 100) {
            experience += amount;
            if (experience < 0) {
                experience = 0;
            }

            int required;
            // Levels up repeatedly while enough experience remains. For example, 400 at stage 0
            // pays 150 (reaching stage 1, 250 left), then pays 155 (reaching stage 2, 95 left),
            // then stops because stage 2 needs 171.
            while (experience >= (required = expForNextLevel())) {
                experience -= required;
                advanceStage(1);
            }

        }
    }

    /**
     * A cubic curve with integer division; stage 10 gives (15000 + 50000 + 15000) / 100 = 800.
     */
    public static int expForNextLevel() {
        return (stage * stage * stage * 15 + stage * stage * 500 + 15000) / 100;
    }

    /**
     * After clamping, a positive energy with fighting set re-selects hero mode 3, except in scenes
     * 0 to 7 and the other scenes listed.
     */
    public static void changeEnergy(int delta) {
        energy += delta;
        if (energy > maxEnergy) {
            energy = maxEnergy;
        } else if (energy < 0) {
            energy = 0;
        }

        if (energy > 0 && fighting && (GameData.sceneId < 0 || GameData.sceneId > 7) && GameData.sceneId != 11 && GameData.sceneId != 12 && GameData.sceneId != 27 && GameData.sceneId != 28 && GameData.sceneId != 29 && GameData.sceneId != 30 && GameData.sceneId != 43) {
            hero.selectHero(3);
        }
    }

    /**
     * A change that would make gold negative is ignored completely. For example, with 50 gold,
     * addGold(-80) leaves 50 and does not clamp to 0.
     */
    public static void addGold(int amount) {
        int newGold = gold + amount;
        if (newGold >= 0) {
            gold = newGold;
        }
    }

    /**
     * Assigning a slot clears its cooldown, so the new entry can be used at once.
     */
    public static void setItemSlot(int i, int heroType, int itemID) {
        itemSlots[i][0] = (short) heroType;
        itemSlots[i][1] = (short) itemID;
        itemSlots[i][2] = 0;
    }

    /**
     * An item's unitStats row holds its effect count at [5], followed by (kind, amount) pairs
     * starting at [6], so pair i sits at 6+2i and 7+2i. One unit is consumed and true is returned
     * in every case, so callers check ownership first, as handleInput does with hasItemCount.
     */
    public final boolean applyEffects(int itemType, int itemId) {
        for (int i = 0; i < LevelData.unitStats[itemType][itemId][5]; ++i) {
            switch (LevelData.unitStats[itemType][itemId][6 + (i << 1)]) {
                case 0:
                    if (LevelData.unitStats[itemType][itemId][0] != 24 && LevelData.unitStats[itemType][itemId][0] != 25 && LevelData.unitStats[itemType][itemId][0] != 26) {
                        changeEnergy(LevelData.unitStats[itemType][itemId][7 + (i << 1)]);
                        break;
                    }
                    // Items whose [0] is 24, 25 or 26 give a percentage of maxEnergy; with
                    // maxEnergy 500 and an amount of 40, that is 500 * 40 / 100 = 200.
                    changeEnergy(maxEnergy * LevelData.unitStats[itemType][itemId][7 + (i << 1)] / 100);
                    break;
                case 8:
                    hero.applyDamage(LevelData.unitStats[itemType][itemId][7 + (i << 1)]);
                    break;
                default:
                    // Any other kind is a stat index, and its amount is added to the hero's
                    // modifier row 1.
                    hero.statModifiers[1][LevelData.unitStats[itemType][itemId][6 + (i << 1)]] += LevelData.unitStats[itemType][itemId][7 + (i << 1)];
                    break;
            }
        }

        consumeItem(itemType, itemId, 1);
        return true;
    }

    /**
     * Selection sort over page 1 whatever page is passed: type descending, then id ascending. With
     * positive types, rows of type 0 end up at the end, which addItem's last-row free check and
     * update's early-stopping loops rely on.
     */
    private static void sortInventory(int page) {
        for (int i = 0; i < inventory[1].length - 1; ++i) {
            int best = i;

            for (int j = i + 1; j < inventory[1].length; ++j) {
                if (inventory[1][j][0] > inventory[1][best][0] || inventory[1][j][0] == inventory[1][best][0] && inventory[1][j][1] < inventory[1][best][1]) {
                    best = j;
                }
            }

            if (best != i) {
                short[] swap = inventory[1][i];
                inventory[1][i] = inventory[1][best];
                inventory[1][best] = swap;
            }
        }
    }

    /**
     * The passed array is stored by reference when it becomes a new row, so the caller must not
     * reuse it. Type 7 records become gold, using their count in [2].
     */
    public final void addItem(short[] itemData) {
        int itemType = 1;
        if (7 == itemData[0]) {
            itemType = 7;
        }

        switch (itemType) {
            case 7:
                addGold(itemData[2]);
                return;
            default:
                for (int i = 0; i < inventory[1].length; ++i) {
                    // Merges into the first row with the same type and id by adding to its count.
                    if (itemData[0] == inventory[1][i][0] && itemData[1] == inventory[1][i][1]) {
                        inventory[1][i][2] += itemData[2];
                        return;
                    }
                }

                // Because empty rows are sorted to the end, the last row is free only if some row
                // is free; the new record is placed there and the page is sorted again.
                if (inventory[1][inventory[1].length - 1][0] == 0) {
                    inventory[1][inventory[1].length - 1] = itemData;
                    sortInventory(1);
                    return;
                }

                // inventory is full: grow it by five slots, keeping the existing entries
                short[][] newInventory = new short[inventory[1].length + 5][3];
                // The four extra rows left after the new record are zero rows, so they count as
                // free for later additions.
                System.arraycopy(inventory[1], 0, newInventory, 0, inventory[1].length);
                newInventory[inventory[1].length] = itemData;
                inventory[1] = newInventory;
                sortInventory(1);
                return;
        }
    }

    /**
     * Counts only the first matching row, or gold for type 7; a quantity of 0 or less is always
     * satisfied.
     */
    public final boolean hasItemCount(int itemType, int itemId, int quantity) {
        int count;
        switch (itemType) {
            case 7:
                count = gold;
                break;
            default:
                count = 0;

                for (int i = 0; i < inventory[1].length; ++i) {
                    if (itemType == inventory[1][i][0] && itemId == inventory[1][i][1]) {
                        count = inventory[1][i][2];
                        break;
                    }
                }
                break;
        }

        return quantity <= count;
    }

    /**
     * Takes from a single row that holds enough and never splits the quantity across duplicates. A
     * row that drops to zero becomes a zero row and is sorted to the end; false is returned when
     * nothing was taken.
     */
    public final boolean consumeItem(int itemType, int itemId, int quantity) {
        switch (itemType) {
            case 7:
                if (gold >= quantity) {
                    addGold(-quantity);
                    return true;
                }
                break;
            default:
                for (int i = 0; i < inventory[1].length; ++i) {
                    if (itemType == inventory[1][i][0] && itemId == inventory[1][i][1] && quantity <= inventory[1][i][2]) {
                        inventory[1][i][2] -= quantity;
                        if (inventory[1][i][2] == 0) {
                            inventory[1][i] = new short[4];
                            sortInventory(1);
                        }

                        return true;
                    }
                }
                break;
        }

        return false;
    }

    /**
     * Returns the previously applied record to the inventory when its type is nonzero, stores a
     * copy of the new one with its count forced to 1, and removes one unit of it from the
     * inventory. Type 1 records also rebuild animator from flags[0]. Hero stats are recalculated
     * last.
     */
    public final void applyEvent(short[] eventData) {
        if (eventTable[0][0] != 0) {
            addItem(eventTable[0]);
        }

        short[] record = new short[eventData.length];

        for (int i = 0; i < eventData.length; ++i) {
            if (i != 2) {
                record[i] = eventData[i];
            } else {
                record[i] = 1;
            }
        }

        eventTable[0] = record;
        switch (eventTable[0][0]) {
            case 1:
                setAnimation(flags[0]);
                break;
            default:
                break;
        }

        // the used entry is matched by reference
        for (int i = 0; i < inventory[1].length; ++i) {
            if (inventory[1][i].equals(eventData)) {
                if (inventory[1][i][2] > 1) {
                    inventory[1][i][2]--;
                } else {
                    inventory[1][i] = new short[4];
                    sortInventory(1);
                }
                break;
            }
        }

        hero.recalcStats();
    }

    /**
     * Runs once per frame: input first, then the energy floor and mode check, the automatic energy
     * and heal items, hotbar cooldowns, and finally the touch test.
     */
    public final void update() {
        this.handleInput();
        if (this.actionAllowed) {
            // While key bit 512 is held and progressA[198] is at least 1, shortPressTicks counts
            // up; after 13 frames longPressTicks grows as well, capped at 25. Otherwise action 10
            // is queued.
            if ((GameCanvas.pressedKeyState & 512) != 0) {
                if (GameData.progressA[198] >= 1) {
                    if (++GameCanvas.shortPressTicks > 13) {
                        ++GameCanvas.longPressTicks;
                    }

                    if (GameCanvas.longPressTicks >= 25) {
                        GameCanvas.longPressTicks = 25;
                    }
                } else {
                    GameScene.getInstance().enqueueActions(new short[]{10});
                }
            }
        }

        // Scenes 0 to 5 never let energy drop below 20.
        if (GameData.sceneId >= 0 && GameData.sceneId <= 5) {
            if (energy <= 20) {
                energy = 20;
            }
        } else if (energy <= 0 && !fighting) {
            hero.selectHero(0);
        }

        // automatically use the cheapest energy item when energy runs low
        if ((GameData.sceneId < 0 || GameData.sceneId > 5) && GameData.sceneId != 11 && GameData.sceneId != 6 && GameData.sceneId != 12 && GameData.sceneId != 7) {
            if (this.searchTimer <= 0) {
                // Chooses the type 3 item with [4] equal to 0, first effect kind 0 and the
                // smallest amount. Only that first effect is applied, through changeEnergy,
                // instead of running applyEffects. The loop stops at the first empty row.
                if (energy < 100) {
                    short itemId = -1;
                    int amount = 300000;

                    for (int i = 0; i < inventory[1].length && inventory[1][i][0] != 0; ++i) {
                        if (inventory[1][i][0] == 3 && LevelData.unitStats[inventory[1][i][0]][inventory[1][i][1]][6] == 0 && LevelData.unitStats[inventory[1][i][0]][inventory[1][i][1]][4] == 0 && LevelData.unitStats[inventory[1][i][0]][inventory[1][i][1]][7] < amount) {
                            if (LevelData.unitStats[inventory[1][i][0]][inventory[1][i][1]][0] != 24 && LevelData.unitStats[inventory[1][i][0]][inventory[1][i][1]][0] != 25 && LevelData.unitStats[inventory[1][i][0]][inventory[1][i][1]][0] != 26) {
                                amount = LevelData.unitStats[inventory[1][i][0]][inventory[1][i][1]][7];
                            } else {
                                // Percentage items store their converted amount, and later
                                // candidates are compared against that converted value.
                                amount = maxEnergy * LevelData.unitStats[inventory[1][i][0]][inventory[1][i][1]][7] / 100;
                            }

                            itemId = inventory[1][i][1];
                        }
                    }

                    if (itemId != -1) {
                        changeEnergy(amount);
                        this.consumeItem(3, itemId, 1);
                        GameScene.getInstance().enqueueActions(new short[]{9});
                        this.alerted = true;
                    } else if (this.alerted) {
                        GameScene.getInstance().enqueueActions(new short[]{6});
                        this.alerted = false;
                    }
                }

                this.searchTimer = 50;
            } else {
                --this.searchTimer;
            }
        }

        // automatically use the weakest healing item when health drops below 30%
        if (this.healTimer <= 0) {
            // The threshold is 30% of stat 3; for example, a stat of 1000 gives 300. The smallest
            // type 3 item whose first effect is kind 8 is chosen, and its amount is passed to
            // applyDamage.
            if (hero.health < hero.getStat((byte) 3) * 3 / 10) {
                short itemId = -1;
                int amount = 300000;

                for (int i = 0; i < inventory[1].length && inventory[1][i][0] != 0; ++i) {
                    if (inventory[1][i][0] == 3 && LevelData.unitStats[inventory[1][i][0]][inventory[1][i][1]][4] == 0 && LevelData.unitStats[inventory[1][i][0]][inventory[1][i][1]][6] == 8 && LevelData.unitStats[inventory[1][i][0]][inventory[1][i][1]][7] < amount) {
                        amount = LevelData.unitStats[inventory[1][i][0]][inventory[1][i][1]][7];
                        itemId = inventory[1][i][1];
                    }
                }

                if (itemId != -1) {
                    hero.applyDamage(amount);
                    this.consumeItem(3, itemId, 1);
                    GameScene.getInstance().enqueueActions(new short[]{2});
                    this.alerted = true;
                } else if (this.alerted) {
                    GameScene.getInstance().enqueueActions(new short[]{6});
                    this.alerted = false;
                }
            }

            this.healTimer = 50;
        } else {
            --this.healTimer;
        }

        for (int i = 0; i < itemSlots.length; ++i) {
            if (itemSlots[i][2] > 0) {
                itemSlots[i][2]--;
            }
        }

        // find the first visible object the hero touches
        HeroState player = hero;
        int heroX = hero.x;
        int heroY = hero.y;
        GameScene scene = GameScene.getInstance();
        // Cleared every frame. handleInput runs earlier in the next update, so key 16 acts on the
        // contact found during the previous frame.
        player.sideSprite = null;
        player.backSprite = null;
        boolean touched = false;

        search:
        for (int i = 0; i < GameScene.visibleCount; ++i) {
            // Type 2 objects fill backSprite and types 4 and 5 fill sideSprite; the first match in
            // visibleOrder ends the search, so at most one of them is set.
            switch (GameScene.monsters[scene.visibleOrder[i]].type) {
                case 2:
                    if (player.touches(heroX, heroY, GameScene.monsters[scene.visibleOrder[i]])) {
                        player.backSprite = GameScene.monsters[scene.visibleOrder[i]];
                        touched = true;
                        break search;
                    }
                    break;
                case 4:
                case 5:
                    if (player.touches(heroX, heroY, GameScene.monsters[scene.visibleOrder[i]])) {
                        player.sideSprite = GameScene.monsters[scene.visibleOrder[i]];
                        touched = true;
                        break search;
                    }
                    break;
                default:
                    break;
            }
        }

        if (touched) {
            if (hero.backSprite != null) {
                // A touched type 2 object triggers its script event on every frame the contact
                // lasts.
                ScriptRunner.getInstance().triggerEvent(hero.backSprite.attribute);
            }
            if (hero.sideSprite != null) {
                // Chest prompts appear only while the HUD is hidden. A locked chest shows a
                // prompt, an opened chest not yet unlocked spawns its loot and is marked unlocked,
                // and an unopened chest that is not activated shows a prompt.
                if (hero.sideSprite.type == 4) {
                    if (!GameScene.showHud) {
                        Chest chest = (Chest) hero.sideSprite;
                        if (chest.locked) {
                            Dialog.getInstance().show("\u4e0a\u9501\u5b9d\u7bb1", "", 10, 0);
                            return;
                        }

                        if (chest.opened) {
                            if (!GameData.unlocked[chest.attribute]) {
                                Dialog.getInstance().show("\u7fe1\u7fe0", "", 10, 0);
                                LevelData.spawnSpriteEffects(chest.lootTableId, chest);
                                GameData.unlocked[chest.attribute] = true;
                                return;
                            }
                        } else if (!chest.activated) {
                            Dialog.getInstance().show("\u5b9d\u8d1d", "", 10, 0);
                            return;
                        }
                    }
                } else if (hero.sideSprite.type == 5 && !GameScene.showHud) {
                    // Type 5 objects show the name text indexed by their attribute.
                    Dialog.getInstance().show(GameData.nameTexts[hero.sideSprite.attribute], "", 10, 0);
                }
            }
        }
    }

    /**
     * Only the first spriteCount objects are searched, and the first type 11 object whose
     * attribute matches is restarted; matching objects are cast to ScrollingBanner.
     */
    public static void notifyObject(int attrId, int rotation, int posX, int[] values) {
        for (int i = 0; i < GameScene.spriteCount; ++i) {
            if (GameScene.monsters[i].type == 11 && GameScene.monsters[i].attribute == attrId) {
                ((ScrollingBanner) GameScene.monsters[i]).initSequence(rotation, posX, values);
                return;
            }
        }

    }

    /**
     * Null entries are skipped; every object's ignoreHits is cleared, and enabled type 3 objects
     * with attribute 18 are disabled.
     */
    public static void resetObjectFlags() {
        for (int i = 0; i < GameScene.monsters.length; ++i) {
            if (GameScene.monsters[i] != null && GameScene.monsters[i].ignoreHits) {
                GameScene.monsters[i].ignoreHits = false;
            }

            if (GameScene.monsters[i] != null && !GameScene.monsters[i].disabled && GameScene.monsters[i].type == 3 && GameScene.monsters[i].attribute == 18) {
                GameScene.monsters[i].disabled = true;
            }
        }

    }

    /**
     * Returns at once while a menu is open. Key 4096 (when the canvas is not shaking) and key 8192
     * switch the scene to states 2 and 7, except in scene 0, where action 11 is queued instead.
     */
    private void handleInput() {
        if (inMenu) {
            return;
        }
        if (GameCanvas.isPressed(4096) && !GameCanvas.getInstance().shaking) {
            if (GameData.sceneId == 0) {
                GameScene.getInstance().enqueueActions(new short[]{11});
                return;
            }

            GameScene.getInstance().setState(2);
            return;
        }

        if (GameCanvas.isPressed(8192)) {
            if (GameData.sceneId == 0) {
                GameScene.getInstance().enqueueActions(new short[]{11});
                return;
            }

            GameMenu.getInstance().resetCursor();
            PurchaseMenu.getInstance().enter(PurchaseMenu.shopItems, 0);
            GameScene.getInstance().setState(7);
            return;
        }

        // While this status value is positive, nothing below runs, so any animation in states 1 to
        // 3 also stops advancing.
        if (hero.statusEffects[1][0] > 0) {
            return;
        }

		switch (state) {
			case 0:
				// Directions are checked in priority order 8, 4, 2, 1, which set facings 0 to 3;
				// with no direction held, mapDirection(0) is used instead of 1.
				if (GameCanvas.isKeyDown(8)) {
					hero.setFacing((byte) 0);
					hero.setSkill(hero.mapDirection(1));
					hero.onUpdate();
				} else if (GameCanvas.isKeyDown(4)) {
					hero.setFacing((byte) 1);
					hero.setSkill(hero.mapDirection(1));
					hero.onUpdate();
				} else if (GameCanvas.isKeyDown(2)) {
					hero.setFacing((byte) 2);
					hero.setSkill(hero.mapDirection(1));
					hero.onUpdate();
				} else if (GameCanvas.isKeyDown(1)) {
					hero.setFacing((byte) 3);
					hero.setSkill(hero.mapDirection(1));
					hero.onUpdate();
				} else {
					hero.setSkill(hero.mapDirection(0));
				}

				// The interact key first acts on sideSprite: a locked chest opens a dialog, an
				// unopened chest spawns its loot, and a type 5 object runs its script. Both exits
				// return, so no hotbar key is read in the same frame.
				if (GameCanvas.isKeyDown(16)) {
					if (hero.sideSprite != null) {
						switch (hero.sideSprite.type) {
							case 4:
								if (!GameData.unlocked[hero.sideSprite.attribute]) {
									Chest chest;
									if ((chest = (Chest) hero.sideSprite).locked) {
										GameScene.getInstance().openDialog(chest);
										return;
									}

									if (!chest.opened) {
										LevelData.spawnSpriteEffects(chest.lootTableId, chest);
										GameData.unlocked[chest.attribute] = true;
									}
								}
								break;
							case 5:
								ScriptRunner.getInstance().triggerEventAt(hero.sideSprite.type, hero.sideSprite.attribute);
								break;
							default:
								break;
						}
					}

					boolean inAction = false;
					if (hero.stageIndex == 2 || hero.stageIndex == 3) {
						inAction = true;
					}

					// Only in hero stages 2 and 3 does interacting enter state 1; otherwise the
					// press is consumed through isPressed.
					if (inAction) {
						setState((byte) 1);
						return;
					}

					GameCanvas.isPressed(16);
					return;
				}

				GameState self = this;
				short slot = 0;
				short keyIndex = -1;
				boolean keyDetected = false;

				// The first pressed hotbar key wins, and its index selects the itemSlots row.
				for (byte idx = 0; idx < keyMasks.length; ++idx) {
					if (GameCanvas.isPressed(keyMasks[idx])) {
						slot = (short) idx;
						keyIndex = (short) idx;
						keyDetected = true;
						break;
					}
				}

				// Slots 0 and 2 are refused with action 10 in scenes 0 to 5 during hero stages 2
				// and 3, and slot 4 is refused until progressA[198] reaches 1.
				if (keyIndex == 0 || keyIndex == 2) {
					if (hero.stageIndex == 2 || hero.stageIndex == 3) {
						if (GameData.sceneId >= 0 && GameData.sceneId <= 5) {
							GameScene.getInstance().enqueueActions(new short[]{10});
							break;
						}
					}
				}

				if (keyIndex == 4) {
					if (GameData.progressA[198] < 1) {
						GameScene.getInstance().enqueueActions(new short[]{10});
						break;
					}
				}

				if (keyDetected) {
					if (itemSlots[slot][2] == 0) {
						self.actionAllowed = true;
						switch (itemSlots[slot][0]) {
							case 8:
								// Outside hero stages 2 and 3, skills work only in scene 29;
								// everywhere else action 7 is queued.
								if (hero.stageIndex != 3 && hero.stageIndex != 2) {
									if (GameData.sceneId == 29) {
										if (energy >= GameData.heroStats[itemSlots[slot][1]][4]) {
											self.actionAllowed = true;

											// The cooldown heroStats[id][6] is put on every slot
											// holding the same skill, so duplicates cannot bypass
											// it.
											for (byte i = 0; i < itemSlots.length; ++i) {
												if (itemSlots[i][0] == 8 && itemSlots[i][1] == itemSlots[slot][1]) {
													itemSlots[i][2] = GameData.heroStats[itemSlots[slot][1]][6];
												}
											}

											if (GameData.sceneId >= 0 && GameData.sceneId <= 5 && energy <= 20) {
												energy = 20;
											} else {
												// Energy is subtracted directly; the check above
												// keeps the result from going negative.
												energy -= GameData.heroStats[itemSlots[slot][1]][4];
											}

											itemSlots[slot][2] = GameData.heroStats[itemSlots[slot][1]][6];
											// setState(3) must come before jumpToLabel, because it
											// creates extraAnimator on first use.
											self.setState((byte) 3);
											self.extraAnimator.jumpToLabel((byte) GameData.heroStats[itemSlots[slot][1]][0]);
										} else {
											self.actionAllowed = false;
											GameScene.getInstance().enqueueActions(new short[]{0});
										}
									} else {
										self.actionAllowed = false;
										GameScene.getInstance().enqueueActions(new short[]{7});
									}
								} else if (energy >= GameData.heroStats[itemSlots[slot][1]][4]) {
									for (byte i = 0; i < itemSlots.length; ++i) {
										if (itemSlots[i][0] == 8 && itemSlots[i][1] == itemSlots[slot][1]) {
											itemSlots[i][2] = GameData.heroStats[itemSlots[slot][1]][6];
										}
									}

									if (GameData.sceneId >= 0 && GameData.sceneId <= 5 && energy <= 20) {
										energy = 20;
									} else {
										energy -= GameData.heroStats[itemSlots[slot][1]][4];
									}

									itemSlots[slot][2] = GameData.heroStats[itemSlots[slot][1]][6];
									self.setState((byte) 3);
									self.extraAnimator.jumpToLabel((byte) GameData.heroStats[itemSlots[slot][1]][0]);
								} else {
									self.actionAllowed = false;
									GameScene.getInstance().enqueueActions(new short[]{0});
								}
								break;
							case 3:
								// A consumable needs at least one owned unit, and healing items
								// (first effect kind 8) are used only when health is below stat 3.
								if (hasItemCount(3, itemSlots[slot][1], 1) && (LevelData.unitStats[3][itemSlots[slot][1]][6] != 8 || hero.health < hero.getStat((byte) 3))) {
									applyEffects(3, itemSlots[slot][1]);
								}
								break;
							default:
								break;
						}
					} else {
						// A type 8 slot still cooling down queues action 1 and clears
						// actionAllowed.
						switch (itemSlots[slot][0]) {
							case 8:
								self.actionAllowed = false;
								GameScene.getInstance().enqueueActions(new short[]{1});
								break;
							default:
								break;
						}
					}
				}
				break;
			case 1:
				GameCanvas.getInstance().updateHoldState();
				// When the animation ends, handleInput runs again in the same frame so that
				// frame's input is not lost; state is 0 by then, so the recursion goes only one
				// level deep.
				if (!animator.update()) {
					setState((byte) 0);
					handleInput();
				}
				break;
			case 2:
				if (!effectAnimator.update()) {
					setState((byte) 0);
					effectAnimator.release();
					this.effectAnimator = null;
					handleInput();
				}
				break;
			case 3:
				// Stats are recalculated after a skill animation ends.
				if (!extraAnimator.update()) {
					setState((byte) 0);
					hero.recalcStats();
					handleInput();
				}
				break;
			default:
				break;
		}

    }

    /**
     * Sets progressA[119] when any enabled type 7 object has attribute 22 or 39; it never clears
     * the value.
     */
    public static void checkQuestFlags() {
        for (int i = 0; i < GameScene.monsters.length; ++i) {
            if (GameScene.monsters[i] != null && !GameScene.monsters[i].disabled && GameScene.monsters[i].type == 7 && (GameScene.monsters[i].attribute == 22 || GameScene.monsters[i].attribute == 39)) {
                GameData.progressA[119] = 1;
            }
        }

    }

    /**
     * Type 7 queues {5, param}; every other type queues {4, type, attrId, param}. Each value is
     * cast to short.
     */
    public static void sendMessage(int type, int attrId, int param) {
        switch (type) {
            case 7:
                GameScene.getInstance().enqueueActions(new short[]{5, (short) param});
                break;
            default:
                GameScene.getInstance().enqueueActions(new short[]{4, (short) type, (short) attrId, (short) param});
                break;
        }

    }

    /**
     * Entering state 1 replays animator from label 0; entering state 3 creates extraAnimator with
     * id 100 if needed.
     */
    public final void setState(byte newState) {
        state = newState;
		switch (newState) {
			case 1:
				startAnimation();
				break;
			case 3:
				if (this.extraAnimator == null) {
					this.extraAnimator = new AnimationController(hero, 100);
				}
				break;
			default:
				break;
		}

    }

    public final void startAnimation() {
        this.animator.jumpToLabel((byte) 0);
    }

    /**
     * Releases any previous animator, maps type 0 to 1 and type 3 to 2, then builds controller
     * type + 3, so flags[0] equal to 0 or 1 gives 4, and 2 or 3 gives 5.
     */
    public final void setAnimation(int type) {
        if (this.animator != null) {
            this.animator.release();
            this.animator = null;
        }

        if (type == 0) {
            type = 1;
        }

        if (type == 3) {
            type = 2;
        }

        this.animator = new AnimationController(hero, type + 3);
    }

    /**
     * Starts a fresh effect from label 0 and enters state 2, where handleInput polls it until it
     * finishes.
     */
    public final void startEffect(int effectID) {
        this.effectAnimator = new AnimationController(hero, effectID);
        this.effectAnimator.jumpToLabel((byte) 0);
        this.setState((byte) 2);
    }
}
