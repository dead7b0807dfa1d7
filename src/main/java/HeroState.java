/*
 * A hero sprite that paints a shrinking highlight band, drains energy while transformed, and swaps
 * skill sheets, data files and stats between stages. selectHero and switchToPrevious set
 * stageIndex, then recalcStats rebuilds statModifiers[0] from the GameData.heroStats row for that
 * stage, stage-based values, event bonuses and upgrade levels. stageIndex is shared by recalcStats
 * and mapDirection, which both index GameData tables with it, so it must be set before either
 * runs. Energy, the transformed flag and the two stage indices in GameState.flags are shared with
 * GameState.
 */
import javax.microedition.lcdui.Graphics;

public final class HeroState extends TiledSprite {
    /**
     * Row index into GameData.heroStats and GameData.heroSequences. selectHero sets it to 0, 3 or
     * 4, and switchToPrevious sets it from GameState.flags.
     */
    public int stageIndex;
    
    // Skill slots
    public SpriteSheet defaultSkill;
    public SpriteSheet secondSkill;
    public SpriteSheet thirdSkill;
    public SpriteSheet fourthSkill;
    public SpriteSheet ultimateSkill;
    public Sprite backSprite;
    public Sprite sideSprite;
    public SpriteSheet extraSkill;
    
    // Metrics
    public int flashTicks;
    /**
     * Frame of effect 0x25 while transformed, cycling 0 to 4. Each wrap back to 0 is one energy
     * drain step.
     */
    private int animFrame;

    public HeroState() {
        super();
        stageIndex = 0;
        
        int[][] data = {
            {9988344, 0, 0, 1, 150}, 
            {12617976, 1, 0, 1, 150}, 
            {14201080, 2, 0, 1, 150}, 
            {15784184, 3, 0, 2, 150}, 
            {16316664, 5, 0, 12, 150}, 
            {15784184, 17, 0, 2, 150}, 
            {14201080, 19, 0, 1, 150}, 
            {12617976, 20, 0, 1, 150}, 
            {9988344, 21, 0, 1, 150}
        };
        
        direction = 1;
    }

    public final void parseData(byte[] bs) {
        this.direction = 1;
    }

    /**
     * The flash band is drawn before super.paint so the sprite covers it, and effects are drawn
     * last on top.
     */
    public final void paint(Graphics graphics) {
        // Flash band along the facing axis
        if (flashTicks > 0) {
            graphics.setColor(0xFFFFAA); 
            // Example: with x - cameraX = 100 and flashTicks 5, the band fills columns 89 to 119
            // over the full 320 px height.
            switch (direction) {
                case 0:
                case 1: // Vertical band
                    if (flashTicks > 4) {
                        graphics.fillRect(x - GameScene.cameraX - 16 + 5, 0, 31, 320);
                    } else if (flashTicks > 2) {
                        graphics.fillRect(x - GameScene.cameraX - 12 + 5, 0, 17, 320);
                    } else {
                        graphics.fillRect(x - GameScene.cameraX - 10 + 5, 0, 6, 320);
                    }
                    break;
                case 2:
                case 3: // Horizontal band
                    if (flashTicks > 4) {
                        // Example: with y - cameraY = 200 and flashTicks 5, the band fills rows
                        // 164 to 194 across the 240 px width.
                        graphics.fillRect(0, y - GameScene.cameraY - 31 - 5, 240, 31);
                    } else if (flashTicks > 2) {
                        graphics.fillRect(0, y - GameScene.cameraY - 24 - 5, 240, 17);
                    } else {
                        graphics.fillRect(0, y - GameScene.cameraY - 19 - 5, 240, 6);
                    }
                    break;
            }
            // The counter drops after drawing, so flashTicks = 6 gives six frames: two wide, two
            // medium and two narrow.
            flashTicks--;
        }

        super.paint(graphics);

        // Effect 37 drains energy every 5 frames until it runs out
        if (GameState.transformed) {
            drawFrame(graphics, 0x25, animFrame, x, y);
            animFrame++;
            // Unless energyDrainOff is set, energy falls by 2 every fifth paint, so 100 energy
            // lasts about 250 paints.
            if (animFrame >= 5) {
                animFrame = 0;
                if (!GameState.energyDrainOff) {
                    GameState.energy -= 2;
                }
                // Energy is clamped to 0, and since transformed is still true, switchToPrevious
                // takes its revert branch.
                if (GameState.energy <= 0 && GameState.transformed) {
                    GameState.energy = 0;
                    switchToPrevious();
                }
            }
        }

        drawEffect(graphics);
    }

    public final void tick() {
        // While status slot 12 is active and slot 2 is not, status 1 is applied each tick, facing
        // opposite the hero, with slot 12's second value.
        if (statusEffects[12][0] > 0 && statusEffects[2][0] == 0) {
            setStatus(1, MapCharacter.oppositeDirection(direction), statusEffects[12][1]);
        }

        // The hero's own script runs here while GameState is in state 0; states 1 to 3 run theirs in GameState.update
        if (GameState.state == 0) {
            GameState.getInstance().animator.update();
        }
        tickStatus();

        // Lose 20 health every 25 ticks while the scene hazard is active
        if (GameCanvas.frameCount % 0x19 == 0 && GameScene.auxFlag && super.health > 0 && statusEffects[0][0] <= 0) {
            applyDamage(-20);
        }
    }

    public final void switchToPrevious() {
        // -1 in flags[1] means there is no alternate stage, so the call does nothing.
        if (GameState.flags[1] == -1) return;

        // This branch moves to the stage in flags[1] but leaves GameState.transformed unchanged.
        // The other branch clears skill slot 4, returns to flags[0] and clears the flag.
        if (!GameState.transformed) {
            GameState.getInstance().setAnimation(-1);
            stageIndex = GameState.flags[1];
            recalcStats();
        } else {
            skillSheets[4] = null;
            GameState.getInstance().setAnimation(0);
            stageIndex = GameState.flags[0];
            recalcStats();
            GameState.transformed = false;
        }
    }

    // Selects character costume or stage variant
    public final void selectHero(int option) {
        EffectPool.getInstance().releaseAll();
        if (!GameState.fighting) {
            GameState.fighting = true;
            if (option == 4) {
                skillSheets[0] = ultimateSkill;
                skillSheets[1] = secondSkill;
                skillSheets[2] = null;
                skillSheets[3] = null;
                loadData("hero4");
                stageIndex = 4;
            } else {
                skillSheets[0] = defaultSkill;
                skillSheets[1] = secondSkill;
                skillSheets[2] = null;
                skillSheets[3] = null;
                loadData("hero0");
                stageIndex = 0;
                GameState.getInstance().setAnimation(0);
            }
        } else {
            skillSheets[0] = thirdSkill;
            skillSheets[1] = secondSkill;
            skillSheets[2] = fourthSkill;
            skillSheets[3] = extraSkill;
            GameState.getInstance().setAnimation(3);
            loadData("hero3");
            stageIndex = 3;
            GameState.fighting = false;
        }

        frame = 0;
        recalcStats();
        GameState.getInstance().animator.jumpToLabel((byte) 0);
        sequence = mapDirection(0);
    }

    /**
     * Columns 0 to 4 of the stage's heroStats row feed max energy, step size and slots 0 to 2.
     * Slots 3 to 7 come from the current stage number.
     */
    public final void recalcStats() {
        GameState.maxEnergy = GameData.heroStats[stageIndex][0];
        statModifiers[0][0] = GameData.heroStats[stageIndex][1];
        stepSize = GameData.heroStats[stageIndex][2];
        statModifiers[0][1] = GameData.heroStats[stageIndex][3];
        statModifiers[0][2] = GameData.heroStats[stageIndex][4];
        statModifiers[0][3] = ByteUtils.primaryStatFor(GameState.stage);
        statModifiers[0][4] = ByteUtils.secondaryStatFor(GameState.stage);
        statModifiers[0][5] = ByteUtils.primaryStatFor(GameState.stage);
        statModifiers[0][6] = ByteUtils.levelStatFor(GameState.stage);
        statModifiers[0][7] = ByteUtils.bonusStatFor(GameState.stage);

        // Slot 6 raises slots 2 and 1
        statModifiers[0][2] += (statModifiers[0][6] + 30) / 100;
        statModifiers[0][1] += (statModifiers[0][6] + 20) / 200;

        // Bonuses listed in the LevelData entry of the first event row
        if (GameState.eventTable[0][0] != 0) {
            // Entry element 5 holds the pair count. Pair i names a stat slot at element 2i+6 and
            // takes cumulativeThreshold(2i+7) as its amount, so a count of 2 reads slots from
            // elements 6 and 8.
            for (int i = 0; i < LevelData.unitStats[GameState.eventTable[0][0]][GameState.eventTable[0][1]][5]; i++) {
                statModifiers[0][LevelData.unitStats[GameState.eventTable[0][0]][GameState.eventTable[0][1]][(i << 1) + 6]] += LevelData.cumulativeThreshold((i << 1) + 7);
            }
        }

        // Update maximum energy from levels indices
        GameState.maxEnergy = 500 + (GameMenu.getInstance().totalExpUpTo(GameState.eventTable[0][3]));
        if (GameState.energy > GameState.maxEnergy) {
            GameState.energy = GameState.maxEnergy;
        }

        // Upgrade bonuses, scaled by upgrade level
        for (int i = 0; i < GameData.hsUnlockTable.length; i++) {
            // An upgrade at level n adds its base from column 2 plus step times (n-1). For
            // example, type 1 at level 3 adds base + 220 to slot 7. Other types add nothing.
            if (GameState.buffer[i] > 0) {
                switch (GameData.hsUnlockTable[i][0]) {
                    case 1:
                    case 2:
                        statModifiers[0][7] += GameData.hsUnlockTable[i][2] + (110 * (GameState.buffer[i] - 1));
                        break;
                    case 3:
                        statModifiers[0][8] += GameData.hsUnlockTable[i][2] + (300 * (GameState.buffer[i] - 1));
                        break;
                    case 4:
                        statModifiers[0][4] += GameData.hsUnlockTable[i][2] + (140 * (GameState.buffer[i] - 1));
                        break;
                }
            }
        }

        applyDamage(0);
    }

    // Ends the challenge, showing the failure message or the result
    public final void onDefeat() {
        // purchaseActive is set before the revive menu opens, and the scene goes to state 3.
        // Without the first item, the dialog appears and the scene goes to state 4.
        if (!PurchaseMenu.isFirstItemOwned()) {
            Dialog.getInstance().show(1, "挑战失败!".toCharArray());
            GameScene.getInstance().setState(4);
        } else {
            GameScene.purchaseActive = true;
            PurchaseMenu.getInstance().enter(PurchaseMenu.reviveItems, 2);
            GameScene.getInstance().setState(3);
        }
    }

    public final void onUpdate() {
        GameState.getInstance().startAnimation();
    }

    public final int mapDirection(int skillIndex) {
        // Each skill uses two entries of the stage's row: skill 1 passes elements 2 and 3 to
        // adjustForHeading. Negative indices such as -1 are returned unchanged.
        return skillIndex < 0 ? skillIndex : adjustForHeading(GameData.heroSequences[stageIndex][skillIndex << 1], GameData.heroSequences[stageIndex][(skillIndex << 1) + 1]);
    }

    // Revive: drops every status effect before the full heal
    public final void resetStats() {
        clearStatus();
    }

    // Plays the hero's sequence for the given mode (0 standing, 1 walking)
    public final void changeMode(int mode) {
        setSkill(mapDirection(mode));
    }

    // Leaving the level: status effects end with it
    public final void onLevelExit() {
        clearStatus();
    }
}
