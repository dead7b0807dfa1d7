import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite2 extends MapCharacter {
    private AnimationController animator;
    public int originY;
    private short sheetId;
    public int originX;
    public int type2;
    public short frame2;
    
    public final void parseData(byte[] data) {
        if (super.team <= 0) {
            super.team = 2;
        }
        this.originX = this.x;
        this.originY = this.y;
        this.sheetId = (short) ByteUtils.combine(data[12], data[13]);
        type2 = data[14];
        looping = (data[15] & 1) == 1;
        armor = (GameData.enemyStats[attribute][0]);
        if (armor == -1) {
            // no fixed level in the table: follow the current stage, clamped to the allowed range
            armor = (GameState.stage);
            if (armor > GameData.sceneHeight) {
                armor = (GameData.sceneHeight);
            } else if (armor < GameData.sceneWidth) {
                armor = (GameData.sceneWidth);
            }
        }
        frame2 = (GameData.enemyStats[attribute][1]);
        statModifiers[0][1] = (GameData.enemyStats[attribute][2]);
        statModifiers[0][2] = (GameData.enemyStats[attribute][3]);
        statModifiers[0][3] = (ByteUtils.statForLevel(GameData.enemyStats[attribute][4], armor));
        statModifiers[0][4] = (ByteUtils.scaleAttack(GameData.enemyStats[attribute][5], armor));
        statModifiers[0][5] = (ByteUtils.scaleDefense(GameData.enemyStats[attribute][6], armor));
        statModifiers[0][6] = (ByteUtils.scaleDefense(GameData.enemyStats[attribute][7], armor));
        statModifiers[0][7] = (ByteUtils.scaleSpeed(GameData.enemyStats[attribute][8], armor));
        health = getStat((byte) 3);
        switch (type) {
            case 8:
                direction = 0;
                break;
            default:
                direction = 1;
        }
        if (this.animator == null) {
            this.animator = new AnimationController(this, this.sheetId);
        }
        this.animator.resume();
    }
    
    public final byte[][] getFrames() {
        return this.animator.getScript();
    }
    
    public Sprite2(Image img, byte[][] frames, byte[][][] animData,
            byte[][] spriteData, short[][] templates) {
        super(img, frames, animData, spriteData, templates);
    }
    
    public final void init(short sheetId, byte[][] frames) {
        this.sheetId = sheetId;
        this.animator = new AnimationController(this, frames);
    }
    
    public final short getSheetId() {
        return this.sheetId;
    }
    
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
    
    public final void release2() {
        this.statModifiers = null;
        this.animator.release();
        this.animator = null;
    }
    
    public final void onDefeat() {
        if (this.animator.isRunning()) {
            onUpdate();
        }
    }
    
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
