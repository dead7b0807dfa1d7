/*
 * Map enemy whose stats come from the GameData.enemyStats row picked by its attribute and whose
 * behaviour is run by an AnimationController script. parseData reads the object header, settles
 * the level, scales the stats and starts the script. tick then advances the script and status
 * effects each frame, and paint adds a health display after the inherited drawing. releaseEnemy
 * drops the controller, so no method that uses it may run afterwards.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Enemy extends MapCharacter {
    private AnimationController animator;
    public int originY;
    private short scriptId;
    public int originX;
    public int lootTableId;
    public short expMultiplier;
    
    public final void parseData(byte[] data) {
        if (super.team <= 0) {
            super.team = 2;
        }
        // Records the spawn position before anything moves the enemy.
        this.originX = this.x;
        this.originY = this.y;
        // Script id is bytes 12 and 13 read as a signed big-endian value, so FF FF gives -1.
        this.scriptId = (short) ByteUtils.combine(data[12], data[13]);
        lootTableId = data[14];
        looping = (data[15] & 1) == 1;
        level = GameData.enemyStats[attribute][0];
        if (level == -1) {
            // no fixed level in the table: follow the current stage, clamped to the allowed range
            level = GameState.stage;
            if (level > GameData.maxLevel) {
                level = GameData.maxLevel;
            } else if (level < GameData.minLevel) {
                level = GameData.minLevel;
            }
        }
        expMultiplier = GameData.enemyStats[attribute][1];
        // Entries 1 and 2 are copied as they stand, and entries 3 to 7 are scaled by level. For
        // example, a max-HP base of 100 at level 5 gives 100 * 200 / 100 = 200, and an attack base
        // of 30 at level 5 gives 30 * 150 / 100 = 45.
        statModifiers[0][1] = GameData.enemyStats[attribute][2];
        statModifiers[0][2] = GameData.enemyStats[attribute][3];
        statModifiers[0][3] = ByteUtils.statForLevel(GameData.enemyStats[attribute][4], level);
        statModifiers[0][4] = ByteUtils.scaleAttack(GameData.enemyStats[attribute][5], level);
        statModifiers[0][5] = ByteUtils.scaleDefense(GameData.enemyStats[attribute][6], level);
        statModifiers[0][6] = ByteUtils.scaleDefense(GameData.enemyStats[attribute][7], level);
        statModifiers[0][7] = ByteUtils.scaleSpeed(GameData.enemyStats[attribute][8], level);
        // Health starts at stat 3, the level-scaled value set just above.
        health = getStat((byte) 3);
        // Type 8 starts with direction 0, which tick treats as dormant; every other type starts at
        // 1.
        switch (type) {
            case 8:
                direction = 0;
                break;
            default:
                direction = 1;
        }
        // The controller is built only once, so parsing again reuses the loaded script and just
        // resumes it.
        if (this.animator == null) {
            this.animator = new AnimationController(this, this.scriptId);
        }
        this.animator.resume();
    }
    
    public final byte[][] getScript() {
        return this.animator.getScript();
    }
    
    public Enemy(Image img, byte[][] frames, byte[][][] animData,
            byte[][] spriteData, short[][] templates) {
        super(img, frames, animData, spriteData, templates);
    }
    
    public final void init(short scriptId, byte[][] script) {
        this.scriptId = scriptId;
        this.animator = new AnimationController(this, script);
    }
    
    public final short getScriptId() {
        return this.scriptId;
    }
    
    /**
     * Nothing runs unless direction is 1. The script advances only while status slots 1 and 12 are
     * both clear. While slot 12 is set and slot 2 is clear, status 1 is applied facing away, with
     * slot 12's second value as its parameter.
     */
    public final void tick() {
        if (direction != 1) {
            return;
        }
        if (statusEffects[1][0] == 0
                && statusEffects[12][0] == 0) {
            this.animator.update();
        }
        if (statusEffects[12][0] > 0
                && statusEffects[2][0] == 0) {
            setStatus(1,
                    oppositeDirection(facing),
                    statusEffects[12][1]);
        }
        tickStatus();
    }
    
    public final void paint(Graphics g) {
        super.paint(g);
        // No health display once dead or while active is set. Type 7 feeds the scene progress bar
        // on team 1 and otherwise draws a bar 8 units under its position. Type 8 reports to the
        // scene only while direction is 1 and scene state is 1.
        if (health <= 0 || active) {
            return;
        }
        switch (type) {
            case 7:
                if (super.team == 1) {
                    GameScene.getInstance().setProgress(health,
                            getStat((byte) 3));
                } else {
                    UiDraw.drawHpBar(g, health,
                            getStat((byte) 3), x, y + 8);
                }
                break;
            case 8:
                if (direction == 1 && GameScene.state == 1) {
                    GameScene.getInstance().setHealth(health,
                            getStat((byte) 3));
                }
                break;
        }
    }
    
    public final void onUpdate() {
        this.animator.jumpToLabel((byte) 0);
    }
    
    /**
     * tick, onUpdate, onDefeat and getScript all use the controller, so none of them may run after
     * this.
     */
    public final void releaseEnemy() {
        this.statModifiers = null;
        this.animator.release();
        this.animator = null;
    }
    
    public final void onDefeat() {
        // Restarts at label 0 only when the script is still running.
        if (this.animator.isRunning()) {
            onUpdate();
        }
    }
    
    /**
     * A non-negative i selects entries 2i and 2i+1 of this enemy's enemyFlags row, so i = 2 reads
     * entries 4 and 5; negative values pass through unchanged.
     */
    public final int mapDirection(int i) {
        int d;
        if (i >= 0) {
            d = adjustForHeading(GameData.enemyFlags[attribute][i << 1],
                    GameData.enemyFlags[attribute][(i << 1) + 1]);
        } else {
            d = i;
        }
        return d;
    }
}
