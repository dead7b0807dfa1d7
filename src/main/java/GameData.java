/*
 * Loads the game's bundled binary resources into shared static tables and builds a stage's
 * sprites. It also saves and restores progress, slot summaries and purchase levels in MIDP record
 * stores. One instance, created on first use by getInstance, owns a single input stream field:
 * open and close must bracket each resource read, so two reads can never overlap. loadStage reads
 * a stage's object list, hands each object to createObject in index order, and then fills the
 * scene's character list. For saves, writeProgress and readProgress must keep the same field order
 * byte for byte. Saving a slot also rewrites the summary record.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Almost all state is static and shared with GameScene, GameState, GameMenu and Camera. The
 * instance fields hold only the current stage's object list and the open resource stream.
 */
public final class GameData {
    public static String stageName;
    public static String stageDescription;
    public static byte musicTrack;
    public static short sceneId;
    /**
     * Seven images, loaded lazily by loadNameImages from the resource paths /u/n0 through /u/n6.
     */
    public static Image[] nameImages = new Image[7];
    public static DataSprite faceSheet;
    public static DataSprite effectSheet;
    public static SpriteAnimation skillSheet;
    public static SpriteAnimation bloodBarSheet;
    /**
     * Entry 0 is read from a resource; entries 1 to 4 are built from it by loadDigitSheets.
     */
    public static SpriteAnimation[] digitSheets = new SpriteAnimation[5];
    public static String[] nameTexts;
    public static short[][][] bannerLines;
    public static short[][] hsTable;
    public static short[][] hsUnlockTable;
    public static short[][] tabTexts;
    public static String[] enemyNames;
    public static short[][] enemyStats;
    public static byte[][] enemyFlags;
    public static short minLevel;
    public static short maxLevel;
    public static String[] heroNames;
    public static short[][] heroStats;
    public static short[][] heroSequences;
    public static short[][] battleData;
    public static byte[][][] shopItems;
    public static short[][] textIndex;
    public static short[][] textData;
    /**
     * progressA, progressB and progressC start with 500 entries in reload. readProgress replaces
     * each one with an array of the length stored in the save.
     */
    public static int[] progressA;
    public static short[][] newsIndex;
    public static short[][] newsData;
    public static int[] progressB;
    public static short[][] smsIndex;
    public static short[][] smsData;
    public static int[] progressC;
    public static short[][] petStats;
    public static byte[][] petFlags;
    public static short[][][] lootTables;
    /**
     * objectIds, objectPositions and objectAttributes are parallel arrays indexed by object
     * number. loadStage fills them and clearStage drops them. objectAttributes byte 1 and the last
     * byte hold the bit flags that createObject tests.
     */
    private short[] objectIds;
    private short[][] objectPositions;
    private byte[][] objectAttributes;
    public static boolean[] unlocked;
    /**
     * spawnX and spawnY come from a loaded save. createObject moves the hero object to this point
     * after setup.
     */
    public static int spawnX;
    public static int spawnY;
    public static int savedFacing;
    /**
     * Set from the first byte of /s/arg.hy on reload, and from the saved scene id by readProgress.
     */
    public static int targetScene;
    private static GameData instance;
    /**
     * Only one stream exists at a time: calling open replaces it, so a loader must close before
     * the next open.
     */
    private DataInputStream input;
    public static short[][] destinations;
    /**
     * Ten flags, written and read back with the rest of the progress data.
     */
    public static boolean[] destinationsUnlocked = new boolean[10];
    public static short[][] wordTable;
    /**
     * A single handle shared by every record-store method; it is reopened on each call.
     */
    private static RecordStore store;
    public static byte selectedSlot = -1;
    /**
     * Two rows, one per save slot, each holding {used flag, sceneId, stage} as set by
     * updateSlotInfo. writeSlotInfo stores them as 12 bytes.
     */
    public static short[][] slotInfo = {{0, 0, 0}, {0, 0, 0}};
    /**
     * save sets this to 0 for record "2012_1" and to 1 for "2012_2".
     */
    public static byte currentSlot = 0;

    /**
     * Opens a class-path resource, replacing whatever stream the field held before.
     */
    private void open(String path) {
        this.input = new DataInputStream(this.getClass().getResourceAsStream(path));
    }

    private void close() throws IOException {
        this.input.close();
        // Nulling the field keeps a closed stream from being reused by a later read.
        this.input = null;
    }

    private GameData() {
        this.reload();
    }

    /**
     * Resets the four 500-entry progress arrays to zeros and re-reads targetScene. The static
     * tables loaded elsewhere are left untouched.
     */
    public final void reload() {
        progressA = new int[500];
        progressB = new int[500];
        progressC = new int[500];
        unlocked = new boolean[500];
        this.open("/s/arg.hy");

        try {
            targetScene = this.input.readByte();
            this.close();
        } catch (IOException e) {
        }
    }

    /**
     * Creates the instance lazily, on the first call; the constructor runs reload.
     */
    public static GameData getInstance() {
        if (instance == null) {
            instance = new GameData();
        }

        return instance;
    }

    /**
     * These sheet loaders act only while their field is null, so repeated calls do not reread
     * resources.
     */
    public static void loadFaceSheet() {
        if (faceSheet == null) {
            faceSheet = DataSprite.load("/n/face");
        }

    }

    public static void loadSkillSheets() {
        if (skillSheet == null) {
            skillSheet = SpriteAnimation.load("/u/jineng");
        }

        if (bloodBarSheet == null) {
            bloodBarSheet = SpriteAnimation.load("/u/xuetiao");
        }

    }

    public static void loadDigitSheets() {
        if (digitSheets[0] == null) {
            digitSheets[0] = SpriteAnimation.load("/u/shuzi");
        }

        // Missing entries are built with the SpriteAnimation copy constructor from entry 0, so the
        // resource is read only once.
        for (int index = 1; index < digitSheets.length; index++) {
            if (digitSheets[index] == null) {
                digitSheets[index] = new SpriteAnimation(digitSheets[0]);
            }
        }

    }

    public static void loadEffectSheet() {
        if (effectSheet == null) {
            effectSheet = DataSprite.load("/n/effect");
        }

    }

    /**
     * The id is narrowed to a short. loadAllTables uses it to choose /d/s<sceneId>.hy, and it is
     * also saved with progress.
     */
    public static void setSceneId(int id) {
        sceneId = (short) id;
    }

    /**
     * Reads /w/<stage>.hy in order: name, description, a music byte, three camera bytes, then the
     * object list. It then replaces GameScene's sprite and character arrays.
     */
    public final void loadStage(int stage) {
        int id = stage;
        GameData loader = this;
        loader.open("/w/" + id + ".hy");

        try {
            stageName = loader.input.readUTF();
            stageDescription = loader.input.readUTF();
            musicTrack = loader.input.readByte();
            Camera.getInstance().mapId = loader.input.readByte();
            // The two camera sheet names are a number plus a suffix: byte 3 gives "3m" and "3c".
            Camera.getInstance().sheetNameA = loader.input.readByte() + "m";
            Camera.getInstance().sheetNameB = loader.input.readByte() + "c";
            // Camera.load runs only after mapId and both sheet names are set.
            Camera.getInstance().load();
            // The object count is an unsigned byte, so a stage holds 0 to 255 objects.
            int count = loader.input.readUnsignedByte();
            loader.objectIds = new short[count];
            loader.objectPositions = new short[count][2];
            loader.objectAttributes = new byte[count][];

            for (int object = 0; object < count; ++object) {
                loader.objectIds[object] = loader.input.readShort();
                loader.objectPositions[object][0] = loader.input.readShort();
                loader.objectPositions[object][1] = loader.input.readShort();
                // The attribute length is read as a signed byte, so an object carries at most 127
                // attribute bytes.
                byte length = loader.input.readByte();
                loader.objectAttributes[object] = new byte[length];

                for (int offset = 0; offset < length; ++offset) {
                    loader.objectAttributes[object][offset] = loader.input.readByte();
                }
            }

            loader.close();
        } catch (Exception e) {
        }

        // The sprite array has five spare slots past the file's objects. spriteCount covers only
        // the file's objects.
        GameScene.monsters = new Sprite[loader.objectIds.length + 5];
        GameScene.spriteCount = loader.objectIds.length;
        GameScene.characterCount = 0;
        GameScene.visibleCharacterCount = 0;

        int index;
        // Objects are built in ascending order because createObject reuses graphics from lower
        // indices that are already built.
        for (index = 0; index < loader.objectAttributes.length; ++index) {
            loader.createObject(index);
            if (GameScene.monsters[index].inCharacterList) {
                ++GameScene.characterCount;
            }
        }

        // The character arrays get five spare slots. In the next loop each character's
        // characterIndex is set to its position in GameScene.characters.
        GameScene.characters = new MapCharacter[GameScene.characterCount + 5];
        GameScene.visibleCharacters = new short[GameScene.characterCount + 5];
        int slot = 0;

        for (index = 0; index < GameScene.spriteCount; ++index) {
            if (GameScene.monsters[index].inCharacterList) {
                // The cast requires that every sprite flagged inCharacterList is a MapCharacter.
                GameScene.characters[slot] = (MapCharacter) GameScene.monsters[index];
                GameScene.characters[slot].characterIndex = slot;
                ++slot;
            }
        }

    }

    public static void loadSceneScript(int chapter) {
        ScriptRunner.getInstance().loadChapter(chapter);
    }

    /**
     * Fills only the empty entries, reading /u/n<index> for each one.
     */
    public static void loadNameImages() {
        for (byte index = 0; index < nameImages.length; ++index) {
            if (nameImages[index] == null) {
                nameImages[index] = ByteUtils.loadImage("/u/n" + index);
            }
        }

    }

    /**
     * Picks the sprite kind by testing flags in a fixed order. Bit 2 of attribute byte 1 gives a
     * marker, and bit 32 gives the hero. Bit 4 of the last attribute byte gives a banner. Anything
     * else is a graphic object: a copy of an earlier object with the same id, or one loaded from
     * /n/<id>.hy.
     */
    private void createObject(int index) {
        if ((this.objectAttributes[index][1] & 2) != 0) {
            GameScene.monsters[index] = new MarkerSprite();
            GameScene.monsters[index].setup(this.objectPositions[index], this.objectAttributes[index]);
        } else {
            Image image;
            int other;
            int offset;
            if ((this.objectAttributes[index][1] & 32) != 0) {
                // Attribute bytes 10 and 11 are combined into the hero's stage index. That value
                // is stored in both hero.stageIndex and GameState.flags[0] before the hero is
                // created.
                GameState.hero.stageIndex = GameState.flags[0] = (short) ByteUtils.combine(this.objectAttributes[index][10], this.objectAttributes[index][11]);
                Sprite[] sprites = GameScene.monsters;
                GameState.getInstance();
                sprites[index] = GameState.createHero(GameState.flags[0]);
                GameScene.monsters[index].setup(this.objectPositions[index], this.objectAttributes[index]);
                // The spawn point is applied after setup, so the file's position for the hero is
                // overridden.
                GameScene.monsters[index].setPosition(spawnX, spawnY);
            } else if ((this.objectAttributes[index][this.objectAttributes[index].length - 1] & 4) != 0) {
                GameScene.monsters[index] = new ScrollingBanner();
                GameScene.monsters[index].type = 11;
                GameScene.monsters[index].setup(this.objectPositions[index], this.objectAttributes[index]);
            } else {
                image = null;

                // an earlier object with the same id shares its graphics
                for (other = index - 1; other >= 0; --other) {
                    if (this.objectIds[index] == this.objectIds[other]) {
                        Sprite[] sprites = GameScene.monsters;
                        // findTypeBit turns the flag byte into a type code. The switch then maps 3
                        // to Prop, 4 to Chest, 5 to Npc, and 7 or 8 to Enemy, reusing the earlier
                        // sprite's image and animation tables.
                        byte type = Sprite.findTypeBit(this.objectAttributes[index][1]);
                        Sprite source = GameScene.monsters[other];
                        Sprite copy;
                        switch (type) {
                            case 3:
                                copy = new Prop(source.image, source.partSizes, source.frameParts, source.frameSequences, source.partBounds);
                                break;
                            case 4:
                                copy = new Chest(source.image, source.partSizes, source.frameParts, source.frameSequences, source.partBounds);
                                break;
                            case 5:
                                copy = new Npc(source.image, source.partSizes, source.frameParts, source.frameSequences, source.partBounds);
                                break;
                            case 6:
                            default:
                                copy = null;
                                break;
                            case 7:
                            case 8:
                                copy = new Enemy(source.image, source.partSizes, source.frameParts, source.frameSequences, source.partBounds);
                        }

                        sprites[index] = copy;
                        // Enemy-flagged copies (bit 64 or 128) also take the script of a matching
                        // earlier enemy.
                        if ((this.objectAttributes[index][1] & 64) != 0 || (this.objectAttributes[index][1] & 128) != 0) {
                            this.shareAnimation(index);
                        }

                        GameScene.monsters[index].setup(this.objectPositions[index], this.objectAttributes[index]);
                        // A copy needs no file read, so the method ends here.
                        return;
                    }
                }

                // With no exact id match, only the image is shared, taken from the nearest earlier
                // object in the same id/10 group. For example, id 37 reuses the image of id 31.
                // Groups 8, 9 and 10 count as one group, so id 85 can reuse the image of id 102.
                for (other = index - 1; other >= 0; --other) {
                    if (this.objectIds[index] / 10 == this.objectIds[other] / 10) {
                        image = GameScene.monsters[other].image;
                        break;
                    }

                    if ((this.objectIds[index] / 10 == 8 || this.objectIds[index] / 10 == 9 || this.objectIds[index] / 10 == 10) && (this.objectIds[other] / 10 == 8 || this.objectIds[other] / 10 == 9 || this.objectIds[other] / 10 == 10)) {
                        image = GameScene.monsters[other].image;
                        break;
                    }
                }

                System.out.println(this.objectIds[index]);
                // Each object's file is read in order: modules, frames, run-length sequences, then
                // frame data.
                this.open("/n/" + this.objectIds[index] + ".hy");

                try {
                    int moduleCount;
                    // The module count is an unsigned byte, and each module is exactly 4 bytes.
                    byte[][] modules = new byte[moduleCount = this.input.readUnsignedByte()][4];

                    for (offset = 0; offset < moduleCount; ++offset) {
                        this.input.readFully(modules[offset]);
                    }

                    byte[][][] frames = new byte[this.input.readUnsignedByte()][][];

                    for (offset = 0; offset < frames.length; ++offset) {
                        int partCount;
                        // Each frame has an unsigned-byte part count, and each part is 4 bytes.
                        frames[offset] = new byte[partCount = this.input.readUnsignedByte()][4];

                        for (int part = 0; part < partCount; ++part) {
                            this.input.readFully(frames[offset][part]);
                        }
                    }

                    int sequenceCount = this.input.readUnsignedByte();
                    byte[][] sequences = new byte[sequenceCount][];

                    for (int sequence = 0; sequence < sequenceCount; ++sequence) {
                        // run-length encoded: first half holds repeat counts, second half the values
                        byte[] encoded = new byte[this.input.readUnsignedByte()];
                        // total sums the repeat counts in the first half to size the decoded
                        // sequence. For example, encoded {2,3,5,9} has counts 2 and 3 and values 5
                        // and 9, and decodes to {5,5,9,9,9}.
                        int total = 0;

                        for (offset = 0; offset < encoded.length; ++offset) {
                            encoded[offset] = this.input.readByte();
                            if (offset < encoded.length >> 1) {
                                total += encoded[offset];
                            }
                        }

                        sequences[sequence] = new byte[total];
                        int position = 0;

                        // The half length is rounded down by the shift, so with an odd encoded
                        // length the last byte is never read as a value.
                        for (int run = 0; run < encoded.length >> 1; ++run) {
                            for (int repeat = 0; repeat < encoded[run]; ++repeat) {
                                sequences[sequence][position++] = encoded[(encoded.length >> 1) + run];
                            }
                        }
                    }

                    // Both the list count and each list's length are read as signed shorts.
                    short[][] frameData = new short[this.input.readShort()][];

                    for (offset = 0; offset < frameData.length; ++offset) {
                        frameData[offset] = new short[this.input.readShort()];

                        for (int value = 0; value < frameData[offset].length; ++value) {
                            frameData[offset][value] = this.input.readShort();
                        }
                    }

                    this.close();
                    // An image is loaded only when no earlier group member supplied one; it comes
                    // from /n/<id/10>, so id 37 loads /n/3.
                    if (image == null) {
                        image = ByteUtils.loadImage("/n/" + this.objectIds[index] / 10);
                    }

                    // The order of tests decides mixed flags: bit 8 (Chest) beats bit 4 (Prop),
                    // which beats 64 or 128 (Enemy) and then 16 (Npc). Bit 8 of the last attribute
                    // byte gives a Pet.
                    if ((this.objectAttributes[index][1] & 8) != 0) {
                        GameScene.monsters[index] = new Chest(image, modules, frames, sequences, frameData);
                    } else if ((this.objectAttributes[index][1] & 4) != 0) {
                        GameScene.monsters[index] = new Prop(image, modules, frames, sequences, frameData);
                    } else if ((this.objectAttributes[index][1] & 64) != 0 || (this.objectAttributes[index][1] & 128) != 0) {
                        GameScene.monsters[index] = new Enemy(image, modules, frames, sequences, frameData);
                        this.shareAnimation(index);
                    } else if ((this.objectAttributes[index][1] & 16) != 0) {
                        GameScene.monsters[index] = new Npc(image, modules, frames, sequences, frameData);
                    } else if ((this.objectAttributes[index][this.objectAttributes[index].length - 1] & 8) != 0) {
                        GameScene.monsters[index] = new Pet(image, modules, frames, sequences, frameData);
                    }

                    GameScene.monsters[index].setup(this.objectPositions[index], this.objectAttributes[index]);
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            }

        }
    }

    /**
     * Scans backwards for the nearest earlier enemy whose attribute bytes 12 and 13, combined as a
     * short, equal this object's. That enemy's script id and script go to this enemy's init. If no
     * earlier enemy matches, init is not called here.
     */
    private void shareAnimation(int index) {
        for (int other = index - 1; other >= 0; --other) {
            if (((this.objectAttributes[other][1] & 64) != 0 || (this.objectAttributes[other][1] & 128) != 0) && (short) ByteUtils.combine(this.objectAttributes[index][12], this.objectAttributes[index][13]) == (short) ByteUtils.combine(this.objectAttributes[other][12], this.objectAttributes[other][13])) {
                ((Enemy) GameScene.monsters[index]).init(((Enemy) GameScene.monsters[other]).getScriptId(), ((Enemy) GameScene.monsters[other]).getScript());
                return;
            }
        }

    }

    /**
     * Releases each file object's sprite, up to spriteCount, and drops the scene's arrays and this
     * stage's object list. It then resets the script runner, and leaves the static tables loaded.
     */
    public final void clearStage() {
        if (GameScene.monsters != null) {
            for (int index = 0; index < GameScene.spriteCount; ++index) {
                if (GameScene.monsters[index] != null) {
                    GameScene.monsters[index].release();
                    GameScene.monsters[index] = null;
                }
            }
        }

        GameMenu.buttonImage = null;
        GameScene.monsters = null;
        GameScene.characters = null;
        GameScene.getInstance().sortOrder = null;
        GameScene.getInstance().visibleOrder = null;
        GameScene.visibleCharacters = null;
        this.objectIds = null;
        this.objectPositions = null;
        this.objectAttributes = null;
        ScriptRunner.getInstance().reset();
    }

    /**
     * Only lootTables is dropped; loadAllTables reads it again on every call.
     */
    public static void clearTiles() {
        lootTables = null;
    }

    /**
     * Reads /w/wn.hy on every call, replacing any word table already loaded.
     */
    public final void loadWordTable() {
        this.open("/w/wn.hy");

        try {
            wordTable = ByteUtils.readArray(this.input, wordTable);
            this.close();
        } catch (Exception e) {
        }

    }

    /**
     * The three tables are read together, only when one of them is missing. The step after that
     * runs on every call.
     */
    public final void loadHsTables() {
        if (hsTable == null || tabTexts == null || hsUnlockTable == null) {
            this.open("/d/hs.hy");

            try {
                hsTable = ByteUtils.readArray(this.input, hsTable);
                tabTexts = ByteUtils.readArray(this.input, tabTexts);
                hsUnlockTable = ByteUtils.readArray(this.input, hsUnlockTable);
                this.close();
            } catch (IOException e) {
            }
        }

        // GameState.buffer gets one entry per unlock row plus one. A row's entry becomes 1 when
        // its column-1 value is at most GameState.stage, and stays 0 otherwise.
        int count = hsUnlockTable.length;
        GameState.buffer = new byte[count + 1];

        for (byte index = 0; index < count; ++index) {
            if (hsUnlockTable[index][1] <= GameState.stage) {
                GameState.buffer[index] = 1;
            }
        }

        // Entries 4 and 5 are forced whatever the stage is, so hsUnlockTable needs at least five
        // rows.
        GameState.buffer[4] = 0;
        GameState.buffer[5] = 1;
    }

    /**
     * The file starts with an int count, followed by that many two-dimensional arrays, one per
     * entry.
     */
    public final void loadFontTable() {
        if (bannerLines == null) {
            this.open("/d/bfont.hy");

            try {
                bannerLines = new short[this.input.readInt()][][];

                for (int index = 0; index < bannerLines.length; ++index) {
                    bannerLines[index] = ByteUtils.readArray(this.input, bannerLines[index]);
                }

                this.close();
            } catch (IOException e) {
                System.out.println("bfont  出错");
            }
        }

    }

    /**
     * Each group of tables is read once, guarded by a single field of the group: heroStats, for
     * example, also guards heroNames and heroSequences. The scene file at the end is read on every
     * call.
     */
    public final void loadAllTables() {
        GameData loader;
        if (destinations == null) {
            loader = this;
            loader.open("/s/wm.hy");

            try {
                destinations = ByteUtils.readArray(loader.input, destinations);
                loader.close();
            } catch (Exception e) {
            }
        }

        if (battleData == null) {
            loader = this;
            loader.open("/d/bf.hy");

            try {
                battleData = ByteUtils.readArray(loader.input, battleData);
                loader.close();
            } catch (IOException e) {
            }
        }

        if (heroStats == null) {
            loader = this;
            loader.open("/d/hero.hy");

            try {
                heroNames = ByteUtils.readArray(loader.input, heroNames);
                heroStats = ByteUtils.readArray(loader.input, heroStats);
                heroSequences = ByteUtils.readArray(loader.input, heroSequences);
                loader.close();
            } catch (IOException e) {
            }
        }

        if (enemyStats == null) {
            loader = this;
            loader.open("/d/enemy.hy");

            try {
                enemyNames = ByteUtils.readArray(loader.input, enemyNames);
                enemyStats = ByteUtils.readArray(loader.input, enemyStats);
                enemyFlags = ByteUtils.readArray(loader.input, enemyFlags);
                loader.close();
            } catch (IOException e) {
            }
        }

        if (petStats == null) {
            loader = this;
            loader.open("/d/pet.hy");

            try {
                petStats = ByteUtils.readArray(loader.input, petStats);
                petFlags = ByteUtils.readArray(loader.input, petFlags);
                loader.close();
            } catch (IOException e) {
            }
        }

        // Unit stats are loaded by LevelData itself, under the same null check.
        if (LevelData.unitStats == null) {
            LevelData.loadStats();
        }

        if (textData == null) {
            loader = this;
            loader.open("/s/t.hy");

            try {
                textIndex = ByteUtils.readArray(loader.input, textIndex);
                textData = ByteUtils.readArray(loader.input, textData);
                loader.close();
            } catch (IOException e) {
            }
        }

        if (newsData == null) {
            loader = this;
            loader.open("/s/news.hy");

            try {
                newsIndex = ByteUtils.readArray(loader.input, newsIndex);
                newsData = ByteUtils.readArray(loader.input, newsData);
                loader.close();
            } catch (IOException e) {
            }
        }

        if (smsData == null) {
            loader = this;
            loader.open("/s/sms.hy");

            try {
                smsIndex = ByteUtils.readArray(loader.input, smsIndex);
                smsData = ByteUtils.readArray(loader.input, smsData);
                loader.close();
            } catch (IOException e) {
            }
        }

        if (nameTexts == null) {
            String name = "n";
            loader = this;
            loader.open("/s/" + name + ".hy");

            try {
                nameTexts = ByteUtils.readArray(loader.input, nameTexts);
                loader.close();
            } catch (Exception e) {
            }
        }

        if (shopItems == null) {
            loader = this;
            loader.open("/d/shop.hy");

            try {
                shopItems = ByteUtils.readArray(loader.input, shopItems);
                loader.close();
            } catch (IOException e) {
            }
        }

        loader = this;
        // The scene file depends on sceneId, so setSceneId must run before this call. It supplies
        // minLevel, maxLevel and lootTables.
        loader.open("/d/s" + sceneId + ".hy");

        try {
            minLevel = loader.input.readShort();
            maxLevel = loader.input.readShort();
            lootTables = ByteUtils.readArray(loader.input, lootTables);
            loader.close();
        } catch (Exception e) {
        }

    }

    /**
     * Keeps PurchaseMenu.itemLevels as record 1 of store "2012_s". An empty store gets the record
     * added, which in MIDP receives id 1; otherwise record 1 is overwritten. Any exception returns
     * false.
     */
    public static boolean savePurchases() {
        try {
            store = RecordStore.openRecordStore("2012_s", true);
            boolean isNew = false;
            if (store.getNumRecords() < 1) {
                isNew = true;
            }

            if (isNew) {
                store.addRecord(PurchaseMenu.itemLevels, 0, PurchaseMenu.itemLevels.length);
            } else {
                store.setRecord(1, PurchaseMenu.itemLevels, 0, PurchaseMenu.itemLevels.length);
            }

            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns false when the store has no record or record 1 is empty, leaving itemLevels
     * unchanged. Otherwise itemLevels becomes record 1's bytes.
     */
    public static boolean loadPurchases() {
        try {
            store = RecordStore.openRecordStore("2012_s", true);
            if (store.getNumRecords() < 1) {
                return false;
            } else if (store.getRecordSize(1) == 0) {
                return false;
            } else {
                PurchaseMenu.itemLevels = store.getRecord(1);
                store.closeRecordStore();
                return true;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The name picks the content: "2012_1" and "2012_2" store progress for slot 0 or 1, and any
     * other name stores the slot summary. For example, save("2012_2") sets slot 1's row to {1,
     * sceneId, stage}, writes the progress, then calls save("2012_lv") to store the 12-byte
     * summary.
     */
    public final boolean save(String name) {
        try {
            store = RecordStore.openRecordStore(name, true);
            boolean isNew = false;
            if (store.getNumRecords() < 1) {
                isNew = true;
            }

            byte[] data;
            if (name.equals("2012_1")) {
                this.currentSlot = 0;
                data = writeProgress();
                // slotInfo is updated before the summary is saved below, so the summary includes
                // this save.
                updateSlotInfo(this.currentSlot);
            } else if (name.equals("2012_2")) {
                this.currentSlot = 1;
                data = writeProgress();
                updateSlotInfo(this.currentSlot);
            } else {
                data = writeSlotInfo();
            }

            if (isNew) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }

            store.closeRecordStore();
            store = null;
        } catch (Exception e) {
            // On failure the store is closed if it is open, and the shared handle is cleared
            // before returning false.
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception closeError) {
            }
            store = null;
            return false;
        }

        // The summary save does not recurse again, because its name is "2012_lv". The result is
        // true only if both writes succeed.
        if (!name.equals("2012_lv") && !this.save("2012_lv")) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * "2012_lv" fills slotInfo, and any other name restores progress. The result is false when the
     * record is absent or empty. Otherwise it is true, even if a reader stopped partway, since
     * both readers end quietly on IOException.
     */
    public final boolean load(String name) {
        try {
            store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() < 1) {
                store.closeRecordStore();
                store = null;
                return false;
            } else if (store.getRecordSize(1) == 0) {
                store.closeRecordStore();
                store = null;
                return false;
            } else {
                byte[] record = store.getRecord(1);
                ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
                DataInputStream stream = new DataInputStream(byteStream);
                if (name.equals("2012_lv")) {
                    readSlotInfo(stream);
                } else {
                    readProgress(stream);
                }

                store.closeRecordStore();
                store = null;
                return true;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Writes slotInfo row by row as shorts, 2 slots × 3 fields × 2 bytes = 12 bytes. It returns
     * null if an IOException occurs.
     */
    private static byte[] writeSlotInfo() {
        byte[] data = null;
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream stream = new DataOutputStream(byteStream);

        try {
            for (byte slot = 0; slot < slotInfo.length; ++slot) {
                for (byte field = 0; field < slotInfo[slot].length; ++field) {
                    stream.writeShort(slotInfo[slot][field]);
                }
            }

            data = byteStream.toByteArray();
            stream.close();
            byteStream.close();
            return data;
        } catch (IOException e) {
            return data;
        }
    }

    /**
     * Marks the slot as used and records the scene and the stage, narrowed to a short.
     */
    private static void updateSlotInfo(int slot) {
        slotInfo[slot][0] = 1;
        slotInfo[slot][1] = sceneId;
        slotInfo[slot][2] = (short) GameState.stage;
    }

    /**
     * Serializes progress in a fixed order that readProgress reads back field for field. Each of
     * the three progress arrays is prefixed by its int length, so 500 entries take 4 + 2000 bytes
     * apiece. Any field added here must be added at the same position there.
     */
    private static byte[] writeProgress() {
        byte[] data = null;
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream stream = new DataOutputStream(byteStream);

        try {
            stream.writeShort(sceneId);
            // writeShort keeps only the low 16 bits of each value.
            stream.writeShort(GameState.hero.x);
            stream.writeShort(GameState.hero.y);
            stream.writeShort(GameState.hero.facing);
            stream.writeInt(progressA.length);

            int index;
            for (index = 0; index < progressA.length; ++index) {
                stream.writeInt(progressA[index]);
            }

            stream.writeInt(progressB.length);

            for (index = 0; index < progressB.length; ++index) {
                stream.writeInt(progressB[index]);
            }

            stream.writeInt(progressC.length);

            for (index = 0; index < progressC.length; ++index) {
                stream.writeInt(progressC[index]);
            }

            ByteUtils.writeArray(stream, unlocked);
            stream.writeInt(GameState.experience);
            stream.writeShort(GameState.stage);
            stream.writeInt(GameState.hero.health);
            stream.writeInt(GameState.energy);
            stream.writeInt(GameMenu.shopSpeedA);
            stream.writeInt(GameMenu.shopSpeedB);
            stream.writeInt(GameMenu.shopSpeedC);
            stream.writeInt(GameMenu.shopSpeedD);
            stream.writeInt(GameState.maxEnergy);
            ByteUtils.writeArray(stream, GameState.itemSlots);
            stream.writeInt(GameState.frameCount);
            ByteUtils.writeArray(stream, GameState.buffer);
            stream.writeInt(GameState.gold);

            // flags is written with no length prefix, so reading depends on GameState.flags having
            // the same length when loading.
            for (index = 0; index < GameState.flags.length; ++index) {
                stream.writeInt(GameState.flags[index]);
            }

            ByteUtils.writeArray(stream, GameState.eventTable);
            ByteUtils.writeArray(stream, GameState.inventory);
            ByteUtils.writeArray(stream, GameState.slots);
            ByteUtils.writeArray(stream, destinationsUnlocked);
            ByteUtils.writeArray(stream, GameScene.slotTable);
            stream.writeInt(GameState.kills);
            stream.writeBoolean(GameScene.auxFlag);
            stream.writeBoolean(GameScene.extraFlag);
            stream.writeBoolean(GameState.teleportBlocked);
            stream.writeInt(GameScene.timer[0]);
            stream.writeInt(GameScene.timer[1]);
            stream.writeBoolean(GameState.transformed);
            stream.writeBoolean(GameState.skillGroupA);
            stream.writeBoolean(GameState.skillGroupB);

            // statModifiers[1] likewise has no length prefix, and is read back over the existing
            // array.
            for (index = 0; index < GameState.hero.statModifiers[1].length; ++index) {
                stream.writeInt(GameState.hero.statModifiers[1][index]);
            }

            data = byteStream.toByteArray();
            stream.close();
            byteStream.close();
            return data;
        } catch (IOException e) {
            return data;
        }
    }

    /**
     * Overwrites the existing 2×3 slotInfo in place. A short record stops quietly, leaving later
     * fields with their old values.
     */
    private static void readSlotInfo(DataInputStream stream) {
        try {
            for (byte slot = 0; slot < slotInfo.length; ++slot) {
                for (byte field = 0; field < slotInfo[slot].length; ++field) {
                    slotInfo[slot][field] = stream.readShort();
                }
            }

        } catch (IOException e) {
        }
    }

    /**
     * The saved position goes to spawnX, spawnY and savedFacing rather than to the hero. The scene
     * id goes to both sceneId and targetScene.
     */
    private static void readProgress(DataInputStream stream) {
        GameState.getInstance();

        try {
            targetScene = sceneId = stream.readShort();
            spawnX = stream.readShort();
            spawnY = stream.readShort();
            savedFacing = stream.readShort();
            // Each progress array is rebuilt at the length stored in the save, which can differ
            // from the 500 set by reload.
            progressA = new int[stream.readInt()];

            int index;
            for (index = 0; index < progressA.length; ++index) {
                progressA[index] = stream.readInt();
            }

            progressB = new int[stream.readInt()];

            for (index = 0; index < progressB.length; ++index) {
                progressB[index] = stream.readInt();
            }

            progressC = new int[stream.readInt()];

            for (index = 0; index < progressC.length; ++index) {
                progressC[index] = stream.readInt();
            }

            unlocked = ByteUtils.readArray(stream, unlocked);
            GameState.experience = stream.readInt();
            GameState.stage = stream.readShort();
            GameState.hero.health = stream.readInt();
            GameState.energy = stream.readInt();
            GameMenu.shopSpeedA = stream.readInt();
            GameMenu.shopSpeedB = stream.readInt();
            GameMenu.shopSpeedC = stream.readInt();
            GameMenu.shopSpeedD = stream.readInt();
            GameState.maxEnergy = stream.readInt();
            GameState.itemSlots = ByteUtils.readArray(stream, GameState.itemSlots);
            GameState.frameCount = stream.readInt();
            GameState.buffer = ByteUtils.readArray(stream, GameState.buffer);
            GameState.gold = stream.readInt();

            for (index = 0; index < GameState.flags.length; ++index) {
                GameState.flags[index] = stream.readInt();
            }

            GameState.eventTable = ByteUtils.readArray(stream, GameState.eventTable);
            GameState.inventory = ByteUtils.readArray(stream, GameState.inventory);
            GameState.slots = ByteUtils.readArray(stream, GameState.slots);
            destinationsUnlocked = ByteUtils.readArray(stream, destinationsUnlocked);
            GameScene.slotTable = ByteUtils.readArray(stream, GameScene.slotTable);
            GameState.kills = stream.readInt();
            GameScene.auxFlag = stream.readBoolean();
            GameScene.extraFlag = stream.readBoolean();
            GameState.teleportBlocked = stream.readBoolean();
            GameScene.timer[0] = stream.readInt();
            GameScene.timer[1] = stream.readInt();
            GameState.transformed = stream.readBoolean();
            GameState.skillGroupA = stream.readBoolean();
            GameState.skillGroupB = stream.readBoolean();
            // switchToPrevious runs only for a transformed hero, after the flags are restored and
            // before the stat modifiers are read.
            if (GameState.transformed) {
                GameState.hero.switchToPrevious();
            }

            for (index = 0; index < GameState.hero.statModifiers[1].length; ++index) {
                GameState.hero.statModifiers[1][index] = stream.readInt();
            }

        } catch (IOException e) {
        }
    }
}
