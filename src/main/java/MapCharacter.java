/*
 * Gives a map actor health, timed status effects, stats and tile-grid movement with collision.
 * Health changes go through applyDamage, which clamps against getStat(3) and calls the subclass
 * hook onDefeat. getStat sums two modifier rows and adjusts the total by active effects. moveBy
 * moves in steps no longer than Camera.tileWidth. After each step it tests the body box (part
 * bounds 4 to 7) against tile flags and visible actors, snaps back flush against whatever blocked
 * it, and in mode 1 slides sideways around it. moveBy writes moveDistance for collidesWithActors,
 * which in turn writes blockingActor for moveBy to read.
 */
import javax.microedition.lcdui.Image;

/**
 * Map-aware sprite extending Sprite with collision and stat/status support.
 */
public abstract class MapCharacter extends Sprite {
    public int characterIndex;
    /**
     * A value of 0 makes canAct return false. The parameter of the same name in moveBy shadows
     * this field, so moving never changes it.
     */
    public byte direction = 0;
    public int level;
    /**
     * applyDamage keeps this within 0 to getStat(3) after every change it accepts.
     */
    public int health = 50000;
    public boolean active;
    /**
     * Treated as a bit mask: canInteract rejects targets that share any set bit with this team.
     */
    public byte team;
    /** statusEffects[type][0]=duration, [1]=power. */
    public short[][] statusEffects = new short[14][2];
    /** statModifiers[0] and [1] are summed per stat. */
    public int[][] statModifiers = new int[2][9];
    /**
     * Absolute distance of the current moveBy call. A type 7 mover uses it as the distance it
     * tries to push an actor.
     */
    private int moveDistance;
    /**
     * Result flag of the latest step in moveBy, reset each time the outer move loop restarts.
     */
    private boolean blocked = false;
    /**
     * How far, in pixels, the mode 1 slide in moveBy probes to each side of an obstacle.
     */
    private short sightRange = 20;
    /**
     * Set by collidesWithActors to the actor that stopped the move, so moveBy can align against
     * that actor's edges.
     */
    private Sprite blockingActor;
    /**
     * Distance moved by moveForward, and the furthest sideways shift one slide in moveBy may make.
     */
    public int stepSize = 4;

    /**
     * For example, 1 and 2 give true; 3 and 1 give false because bit 0 is shared.
     */
    public static final boolean noBitOverlap(byte a, byte b) {
        return ((a & b) == 0) ? true : false;
    }

    /**
     * @param image   actor spritesheet
     * @param frames  animation frame data
     * @param seq     animation sequence data
     * @param parts   body part data
     * @param bounds  bounding box data
     */
    public MapCharacter(Image image, byte[][] frames,
                        byte[][][] seq, byte[][] parts, short[][] bounds) {
        super(image, frames, seq, parts, bounds);
        super.inCharacterList = true;
    }

    public MapCharacter() { super.inCharacterList = true; }

    /**
     * The stat byte selects a column 0 to 8 of both modifier rows. For example, row values 30 and
     * 10 with effect 7 active at power 150 give stat 3 = 40 * 150 / 100 = 60.
     */
    public final int getStat(byte stat) {
        return applyStatModifier(stat, statModifiers[0][stat] + statModifiers[1][stat]);
    }

    /** Adds delta to health, clamps it and handles the defeat state. */
    public void applyDamage(int delta) {
        // A negative delta lowers health and a positive one raises it. For type 6 the rollback
        // below restores the old value and returns before clamping or any defeat check.
        health += delta;
        switch (type) {
            case 6:
                // The change is undone while the hero is below 10% of stat 3 in these states.
                if ((GameData.sceneId >= 0 && GameData.sceneId <= 5 || PurchaseMenu.itemLevels[0] >= 0)
                        && GameState.hero.health < GameState.hero.getStat((byte) 3) * 10 / 100) {
                    health -= delta;
                    return;
                }
                break;
            default:
                break;
        }
        // Clamping follows the type check. For example, with stat 3 at 200, health 190 plus delta
        // 30 becomes 220 and is then cut to 200.
        if (health < 0) { health = 0; }
        if (health > getStat((byte) 3)) { health = getStat((byte) 3); }
        // Defeat fires whenever health is left at exactly 0 while GameScene.state is not 3, so a
        // further call on an already defeated character calls onDefeat again. Status effects are
        // cleared before onDefeat runs.
        if (GameScene.state != 3 && health == 0) {
            GameScene.backupFlag = false;
            clearStatus();
            onDefeat();
        }
    }

    /** Applies a timed actor status effect. */
    public final void setStatus(int statusType, int power, int duration) {
        // Status 3 goes ahead only when the character is not stunned (effect 2 active) and the
        // random roll passes. Otherwise nothing is recorded.
        switch (statusType) {
            case 3:
                if (!isStunned() && ByteUtils.randomRange(0, 99) >= 0) { break; }
                return;
            default:
                break;
        }
        switch (statusType) {
            // Status 1 is ignored while stunned, and also when its remaining duration is already
            // at least the new one. For example, 30 frames left and a new duration of 20 leave it
            // at 30.
            case 1:
                if (isStunned()) { return; }
                if (statusEffects[statusType][0] >= duration) { return; }
                break;
            // Status 3 turns the sprite to facing 0, registers a timed effect of the same duration
            // with EffectPool and applies status 1 by recursion. It calls onUpdate before its own
            // entry is stored below.
            case 3:
                faceDirection(0);
                EffectPool.getInstance().addTimedEffect(this, 3, duration);
                setStatus(1, power, duration);
                onUpdate();
                break;
            default:
                break;
        }
        // Both values are narrowed to short, so anything beyond 32767 wraps. Every other type
        // overwrites its entry outright, even with a shorter duration.
        statusEffects[statusType][0] = (short) duration;
        statusEffects[statusType][1] = (short) power;
    }

    /** Ticks down all active status durations by one frame. */
    public final void tickStatus() {
        // Entries already at 0 are skipped, so durations never go negative. When a duration
        // reaches 0 its power is zeroed too: duration 1 and power 50 become 0 and 0 after one
        // tick.
        for (int i = 0; i < statusEffects.length; i++) {
            if (statusEffects[i][0] > 0) {
                --statusEffects[i][0];
                if (statusEffects[i][0] == 0) { statusEffects[i][1] = 0; }
            }
        }
    }

    /** Removes all active status effects. */
    public final void clearStatus() {
        for (int i = 0; i < statusEffects.length; i++) {
            statusEffects[i][0] = 0;
            statusEffects[i][1] = 0;
        }
    }

    /** Computes modified stat value accounting for active status buffs/debuffs. */
    private int applyStatModifier(int statId, int value) {
        // Stat 0 gains effect 13's power. Stats 1 and 2 gain a bonus from effective stat 6 plus
        // the additive effects 4 and 5. Stats 3 to 7 are scaled as percentages by effects 7 to 11.
        // Any other id passes through unchanged.
        switch (statId) {
            case 0:
                if (statusEffects[13][0] > 0) { value += statusEffects[13][1]; }
                break;
            case 1:
                // One point of stat 1 per 200 of effective stat 6, offset by 20: stat 6 of 380
                // gives (380 + 20) / 200 = 2.
                value += (applyStatModifier(6, statModifiers[0][6] + statModifiers[1][6]) + 20) / 200;
                if (statusEffects[4][0] > 0) { value += statusEffects[4][1]; }
                break;
            case 2:
                // One point of stat 2 per 100 of effective stat 6, offset by 30: stat 6 of 180
                // gives (180 + 30) / 100 = 2.
                value += (applyStatModifier(6, statModifiers[0][6] + statModifiers[1][6]) + 30) / 100;
                if (statusEffects[5][0] > 0) { value += statusEffects[5][1]; }
                break;
            case 3:
                // Power acts as a percentage and integer division truncates. A value of 200 with
                // power 150 becomes 300, and power 0 makes the stat 0 while the effect lasts.
                if (statusEffects[7][0] > 0) { value = value * statusEffects[7][1] / 100; }
                break;
            case 4:
                if (statusEffects[8][0] > 0) { value = value * statusEffects[8][1] / 100; }
                break;
            case 5:
                if (statusEffects[9][0] > 0) { value = value * statusEffects[9][1] / 100; }
                break;
            case 6:
                if (statusEffects[10][0] > 0) { value = value * statusEffects[10][1] / 100; }
                break;
            case 7:
                if (statusEffects[11][0] > 0) { value = value * statusEffects[11][1] / 100; }
                break;
        }
        return value;
    }

    /** Called when this character's health reaches zero. */
    public abstract void onDefeat();

    /** Returns true if this character can currently act (in view, alive, direction set, status 0 inactive). */
    public final boolean canAct() {
        // All four checks must pass. Effect 0 with any remaining duration blocks acting, whatever
        // its power.
        if (!isInView()) { return false; }
        if (!(this.health > 0)) { return false; }
        if (this.direction == 0) { return false; }
        return statusEffects[0][0] <= 0;
    }

    /** Returns true if this character is currently stunned. */
    public final boolean isStunned() {
        return statusEffects[2][0] > 0;
    }

    /** Checks if a specific interaction type with another actor is valid. */
    public final boolean canInteract(int interactionType, MapCharacter target) {
        // Type 2 is a self test and runs before the team and canAct checks, so it holds even for a
        // defeated or off-screen character.
        if (interactionType == 2) {
            if (this == target) { return true; }
            return false;
        }
        // Only this character's ability to act is checked, not the target's.
        if (!noBitOverlap(target.team, this.team)) { return false; }
        if (!canAct()) { return false; }
        switch (interactionType) {
            case 0:
                // Strict overlap of this body box (bounds 4 to 7) with the target's box from
                // bounds 0 to 3 (0 and 1 vertical, 2 and 3 horizontal). Boxes that only touch do
                // not count.
                if (getPartBound(4) + this.y < target.getPartBound(1) + target.y
                        && getPartBound(5) + this.y > target.getPartBound(0) + target.y
                        && getPartBound(6) + this.x < target.getPartBound(3) + target.x
                        && getPartBound(7) + this.x > target.getPartBound(2) + target.x) {
                    return true;
                }
                break;
            case 1:
                return true;
            case 3:
                if (this.type == 6) { return true; }
                break;
            default:
                break;
        }
        return false;
    }

    /** Sets the sprite to face the given direction. */
    public final void faceDirection(int facing) {
        setSequence(mapDirection(facing));
    }

    public abstract void onUpdate();

    /** Moves this character by distance in direction with collision. Returns true if blocked. */
    public final boolean moveBy(int mode, byte direction, int distance) {
        // Directions are 0 up, 1 down, 2 left and 3 right, as the translate calls below show. A
        // negative distance reverses the direction: direction 2 with -10 becomes direction 3 with
        // 10.
        moveDistance = Math.abs(distance);
        if (distance < 0) {
            switch (direction) {
                case 0: direction = 1; break;
                case 1: direction = 0; break;
                case 2: direction = 3; break;
                case 3: direction = 2; break;
            }
            distance = -distance;
        }

        // continue moveLoop resets blocked and resumes with whatever distance remains. If none
        // remains, false is returned even though the last step was blocked.
        moveLoop:
        while (true) {
            blocked = false;
            while (distance > 0) {
                // Steps never exceed one tile width, so each step is checked against the tiles it
                // crosses. With tileWidth 16, a distance of 40 moves as 16, 16 and 8.
                int step = (distance < Camera.tileWidth) ? distance : (int) Camera.tileWidth;
                distance -= step;
                switch (direction) {
                    case 0:
                        translate(0, -step);
                        if (collidesWithTerrain(x, y)) {
                            // Moves down until the top edge meets the next tile boundary. A top at
                            // 35 gives 16 - (51 % 16) = 13, putting the top at 48. The +16 keeps
                            // the modulo non-negative for tops between -16 and -1.
                            translate(0, 16 - (getPartBound(4) + y + 16) % 16);
                            blocked = true;
                        }
                        if (collidesWithActors(x, y)) {
                            // The actor check runs after the terrain correction, at the corrected
                            // position. It places this top edge on the blocker's bottom edge
                            // (bound 5).
                            translate(0, blockingActor.y + blockingActor.getPartBound(5) - y - getPartBound(4));
                            blocked = true;
                        }
                        break;
                    case 1:
                        translate(0, step);
                        if (collidesWithTerrain(x, y)) {
                            // Pulls the bottom edge back to the last pixel above the tile line: a
                            // bottom at 50 gives -(50 % 16) - 1 = -3, leaving 47.
                            translate(0, -((y + getPartBound(5)) % 16) - 1);
                            blocked = true;
                        }
                        if (collidesWithActors(x, y)) {
                            translate(0, blockingActor.y + blockingActor.getPartBound(4) - y - getPartBound(5));
                            blocked = true;
                        }
                        break;
                    case 2:
                        translate(-step, 0);
                        if (collidesWithTerrain(x, y)) {
                            // Same alignment as for upward moves, applied on the x axis to the
                            // left edge (bound 6).
                            translate(16 - (x + getPartBound(6) + 16) % 16, 0);
                            blocked = true;
                        }
                        if (collidesWithActors(x, y)) {
                            translate(blockingActor.x + blockingActor.getPartBound(7) - x - getPartBound(6), 0);
                            blocked = true;
                        }
                        break;
                    case 3:
                        translate(step, 0);
                        if (collidesWithTerrain(x, y)) {
                            translate(-((x + getPartBound(7)) % 16) - 1, 0);
                            blocked = true;
                        }
                        if (collidesWithActors(x, y)) {
                            translate(blockingActor.x + blockingActor.getPartBound(6) - x - getPartBound(7), 0);
                            blocked = true;
                        }
                        break;
                }

                // Only mode 1 reacts to a block. In other modes the remaining steps continue even
                // after a collision.
                switch (mode) {
                    case 1:
                        if (blocked) {
                            // Slide sideways around the obstacle when a free gap is nearby.
                            boolean posLeft = true;
                            boolean posRight = true;
                            // The inherited facing, not the move direction, picks the probe axis.
                            // Offsets grow by 6. A side stops being probed once its spot on the
                            // current line is blocked. The first side whose spot one stepSize
                            // ahead is clear gets a shift of min(offset, stepSize). break leaves
                            // only the for loop.
                            switch (this.facing) {
                                case 0:
                                    for (int offset = 0; offset < this.sightRange; offset += 6) {
                                        if (posLeft) {
                                            if (isBlocked(this.x + offset, this.y)) {
                                                posLeft = false;
                                            } else if (!isBlocked(this.x + offset, this.y - this.stepSize)) {
                                                translate((offset > this.stepSize) ? this.stepSize : offset, 0);
                                                break;
                                            }
                                        }
                                        if (posRight) {
                                            if (isBlocked(this.x - offset, this.y)) {
                                                posRight = false;
                                            } else if (!isBlocked(this.x - offset, this.y - this.stepSize)) {
                                                translate((offset > this.stepSize) ? -this.stepSize : -offset, 0);
                                                break;
                                            }
                                        }
                                        // With sightRange 20 the offsets probed are 0, 6, 12, 18
                                        // and then 19, so the last probe lands on sightRange - 1.
                                        if (offset > this.sightRange - 6 - 1 && offset < this.sightRange - 1) {
                                            offset = this.sightRange - 6 - 1;
                                        }
                                    }
                                    break;
                                case 1:
                                    for (int offset = 0; offset < this.sightRange; offset += 6) {
                                        if (posLeft) {
                                            if (isBlocked(this.x + offset, this.y)) {
                                                posLeft = false;
                                            } else if (!isBlocked(this.x + offset, this.y + this.stepSize)) {
                                                translate((offset > this.stepSize) ? this.stepSize : offset, 0);
                                                break;
                                            }
                                        }
                                        if (posRight) {
                                            if (isBlocked(this.x - offset, this.y)) {
                                                posRight = false;
                                            } else if (!isBlocked(this.x - offset, this.y + this.stepSize)) {
                                                translate((offset > this.stepSize) ? -this.stepSize : -offset, 0);
                                                break;
                                            }
                                        }
                                        if (offset > this.sightRange - 6 - 1 && offset < this.sightRange - 1) {
                                            offset = this.sightRange - 6 - 1;
                                        }
                                    }
                                    break;
                                case 2:
                                    for (int offset = 0; offset < this.sightRange; offset += 6) {
                                        if (posLeft) {
                                            if (isBlocked(this.x, this.y + offset)) {
                                                posLeft = false;
                                            } else if (!isBlocked(this.x - this.stepSize, this.y + offset)) {
                                                translate(0, (offset > this.stepSize) ? this.stepSize : offset);
                                                break;
                                            }
                                        }
                                        if (posRight) {
                                            if (isBlocked(this.x, this.y - offset)) {
                                                posRight = false;
                                            } else if (!isBlocked(this.x - this.stepSize, this.y - offset)) {
                                                translate(0, (offset > this.stepSize) ? -this.stepSize : -offset);
                                                break;
                                            }
                                        }
                                        if (offset > this.sightRange - 6 - 1 && offset < this.sightRange - 1) {
                                            offset = this.sightRange - 6 - 1;
                                        }
                                    }
                                    break;
                                case 3:
                                    for (int offset = 0; offset < this.sightRange; offset += 6) {
                                        if (posLeft) {
                                            if (isBlocked(this.x, this.y + offset)) {
                                                posLeft = false;
                                            } else if (!isBlocked(this.x + this.stepSize, this.y + offset)) {
                                                translate(0, (offset > this.stepSize) ? this.stepSize : offset);
                                                break;
                                            }
                                        }
                                        if (posRight) {
                                            if (isBlocked(this.x, this.y - offset)) {
                                                posRight = false;
                                            } else if (!isBlocked(this.x + this.stepSize, this.y - offset)) {
                                                translate(0, (offset > this.stepSize) ? -this.stepSize : -offset);
                                                break;
                                            }
                                        }
                                        if (offset > this.sightRange - 6 - 1 && offset < this.sightRange - 1) {
                                            offset = this.sightRange - 6 - 1;
                                        }
                                    }
                                    break;
                            }
                            // After any slide attempt the move carries on with the remaining
                            // distance rather than stopping.
                            continue moveLoop;
                        }
                        break;
                }
            }
            return blocked;
        }
    }

    /** Moves forward by step size in the current facing direction. */
    public final void moveForward() {
        // Mode 1, so a blocked forward step also tries to slide around the obstacle.
        moveBy(1, this.facing, this.stepSize);
    }

    /** Checks collision against terrain tiles at the given position. */
    public final boolean collidesWithTerrain(int tx, int ty) {
        // Tiles are 16 pixels. The arithmetic shift floors negative coordinates too: a left edge
        // at 37 is column 2 and a right edge at 50 is column 3.
        int tileLeft = (tx + getPartBound(6)) >> 4;
        int tileRight = (tx + getPartBound(7)) >> 4;
        int tileTop = (ty + getPartBound(4)) >> 4;
        int tileBottom = (ty + getPartBound(5)) >> 4;

        // Each tile under the body box is checked, column by column, until the first solid one.
        // Because of operator precedence, row + 1 << 4 means (row + 1) << 4, the tile's bottom or
        // right edge.
        for (int col = tileLeft; col <= tileRight; ++col) {
            int row = tileTop;
            while (row <= tileBottom) {
                Camera camera = Camera.getInstance();
                byte tile = camera.flagAt(col, row);
                switch (tile) {
                    // Flags -2 and 0 block wherever the box lies. Flags not listed here let the
                    // box pass.
                    case -2:
                    case 0:
                        return true;
                    // Flags 1 to 4 block only when the box crosses the tile's top, left, bottom or
                    // right edge respectively. For a flag 1 tile in row 3 (y 48 to 63), a top at
                    // 50 passes and a top at 40 blocks. Flags 5 to 8 combine two such edges.
                    case 1:
                        if (ty + getPartBound(4) < row << 4) { return true; }
                        break;
                    case 2:
                        if (tx + getPartBound(6) < col << 4) { return true; }
                        break;
                    case 3:
                        if (ty + getPartBound(5) > row + 1 << 4) { return true; }
                        break;
                    case 4:
                        if (tx + getPartBound(7) > col + 1 << 4) { return true; }
                        break;
                    case 5:
                        if (tx + getPartBound(6) < col << 4 || ty + getPartBound(4) < row << 4) { return true; }
                        break;
                    case 6:
                        if (tx + getPartBound(6) < col << 4 || ty + getPartBound(5) > row + 1 << 4) { return true; }
                        break;
                    case 7:
                        if (ty + getPartBound(5) > row + 1 << 4 || tx + getPartBound(7) > col + 1 << 4) { return true; }
                        break;
                    case 8:
                        if (tx + getPartBound(7) > col + 1 << 4 || ty + getPartBound(4) < row << 4) { return true; }
                        break;
                    // Flags 9 to 17 always block. For a type 6 character they also start the
                    // script group of that flag value, including during the probes made through
                    // isBlocked.
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                        switch (this.type) {
                            case 6:
                                ScriptRunner.getInstance().triggerGroup(tile);
                                break;
                        }
                        return true;
                }
                ++row;
            }
        }
        return false;
    }

    /** Checks collision against nearby actor entities at the given position. */
    private boolean collidesWithActors(int tx, int ty) {
        GameScene scene = GameScene.getInstance();

        // Visits the visible actors in GameScene.visibleOrder order. The first actor found
        // blocking is recorded and ends the scan.
        for (int idx = 0; idx < GameScene.visibleCount; ++idx) {
            // An active type 7 character in moveMode 1 checks only type 6 actors, trying to push
            // them. It ignores all other actor types.
            if (this.type == 7 && this.active && this.moveMode == 1) {
                switch (GameScene.monsters[scene.visibleOrder[idx]].type) {
                    case 6:
                        if (GameScene.monsters[scene.visibleOrder[idx]] == this) break;
                        Sprite other = GameScene.monsters[scene.visibleOrder[idx]];
                        // Widens this box by 6 pixels on every side, so pushing begins just before
                        // contact.
                        int overlap = 6;
                        if (getPartBound(4) + ty - overlap < other.getPartBound(5) + other.y
                                && getPartBound(5) + ty + overlap > other.getPartBound(4) + other.y
                                && getPartBound(6) + tx - overlap < other.getPartBound(7) + other.x
                                && getPartBound(7) + tx + overlap > other.getPartBound(6) + other.x) {
                            // Try to push the other actor along this character's facing.
                            int dx = 0;
                            int dy = 0;
                            switch (this.facing) {
                                case 0:
                                    dy = 0 - this.moveDistance;
                                    break;
                                case 1:
                                    dy = 0 + this.moveDistance;
                                    break;
                                case 2:
                                    dx = 0 - this.moveDistance;
                                    break;
                                case 3:
                                    dx = 0 + this.moveDistance;
                                    break;
                            }
                            boolean moved = false;
                            // The push succeeds only if the other actor's own terrain and actor
                            // checks are clear at its shifted spot. Its position is then changed
                            // directly, without translate. The other actor must be a MapCharacter
                            // for the cast.
                            if (!((MapCharacter) other).collidesWithTerrain(other.x + dx, other.y + dy)
                                    && !((MapCharacter) other).collidesWithActors(other.x + dx, other.y + dy)) {
                                switch (this.facing) {
                                    case 0:
                                    case 1:
                                        other.y += dy;
                                        break;
                                    case 2:
                                    case 3:
                                        other.x += dx;
                                        break;
                                }
                                moved = true;
                            }
                            // A failed push makes the pushed actor the blocker.
                            if (!moved) {
                                blockingActor = GameScene.monsters[scene.visibleOrder[idx]];
                                return true;
                            }
                        }
                        break;
                }
                continue;
            }
            // Types 3 and 5 always block. Type 4 blocks only while GameData.unlocked for its
            // attribute is false. Type 6 blocks only while this character's looping flag is set.
            // Types 7 and 8 block only while active. This character never blocks itself, and other
            // types never block.
            switch (GameScene.monsters[scene.visibleOrder[idx]].type) {
                case 3:
                case 5:
                    if (collidesWithBounds(tx, ty, GameScene.monsters[scene.visibleOrder[idx]])) {
                        blockingActor = GameScene.monsters[scene.visibleOrder[idx]];
                        return true;
                    }
                    break;
                case 4:
                    if (!GameData.unlocked[GameScene.monsters[scene.visibleOrder[idx]].attribute]) {
                        if (collidesWithBounds(tx, ty, GameScene.monsters[scene.visibleOrder[idx]])) {
                            blockingActor = GameScene.monsters[scene.visibleOrder[idx]];
                            return true;
                        }
                        break;
                    }
                    continue;
                case 6:
                    if (GameScene.monsters[scene.visibleOrder[idx]] != this && looping && collidesWithBounds(tx, ty, GameScene.monsters[scene.visibleOrder[idx]])) {
                        blockingActor = GameScene.monsters[scene.visibleOrder[idx]];
                        return true;
                    }
                    break;
                case 7:
                case 8:
                    if (GameScene.monsters[scene.visibleOrder[idx]] != this && ((Enemy) GameScene.monsters[scene.visibleOrder[idx]]).active && collidesWithBounds(tx, ty, GameScene.monsters[scene.visibleOrder[idx]])) {
                        blockingActor = GameScene.monsters[scene.visibleOrder[idx]];
                        return true;
                    }
                    break;
            }
        }
        return false;
    }

    /**
     * Used by the slide probes in moveBy. It carries the same side effects as the real checks:
     * blockingActor updates, pushes by type 7 movers and tile script triggers.
     */
    private boolean isBlocked(int x, int y) {
        if (collidesWithTerrain(x, y)) { return true; }
        return collidesWithActors(x, y);
    }

    /** Returns the opposite of the given direction value. */
    public static final byte oppositeDirection(int direction) {
        // Pairs 0 with 1, 2 with 3, 4 with 7 and 5 with 6. Any other value returns 1.
        switch (direction) {
            case 0: return 1;
            case 1: return 0;
            case 2: return 3;
            case 3: return 2;
            case 4: return 7;
            case 5: return 6;
            case 6: return 5;
            case 7: return 4;
            default: return 1;
        }
    }

    /** Returns Manhattan distance to another character. */
    public final int distanceTo(MapCharacter other) {
        // For example, (10, 5) and (4, 9) give 6 + 4 = 10.
        return Math.abs(this.x - other.x) + Math.abs(this.y - other.y);
    }

    /** Maps a logical facing to the sprite sequence index (implemented by subclasses). */
    public abstract int mapDirection(int facing);

    /** Offsets a sequence index by the heading angle, split according to the given segment mode. */
    public final int adjustForHeading(int seqIndex, int segments) {
        // Segments 1 and 2 split the angle into two halves. Segment 3 uses four 90-degree sectors
        // centred on 0, 90, 180 and 270, with offsets 3, 1, 2 and 0. Segment 4 uses eight
        // 45-degree sectors with a non-sequential offset table. Any other segment value leaves the
        // index unchanged.
        switch (segments) {
            case 1:
                if (this.angle >= 180) { seqIndex++; }
                break;
            case 2:
                if (this.angle <= 90 || this.angle > 270) { seqIndex++; }
                break;
            case 3:
                if (this.angle > 45 && this.angle <= 135) { seqIndex++; }
                else if (this.angle > 135 && this.angle <= 225) { seqIndex += 2; }
                else if (this.angle > 315 || this.angle <= 45) { seqIndex += 3; }
                break;
            case 4:
                // For example, seqIndex 10 with angle 140 falls in (112, 157] and becomes 16.
                // Angles above 337 or at most 22 fall to the final else and add 3.
                if (this.angle > 22 && this.angle <= 67) { seqIndex += 7; }
                else if (this.angle > 67 && this.angle <= 112) { seqIndex++; }
                else if (this.angle > 112 && this.angle <= 157) { seqIndex += 6; }
                else if (this.angle > 157 && this.angle <= 202) { seqIndex += 2; }
                else if (this.angle > 202 && this.angle <= 247) { seqIndex += 4; }
                else if (this.angle > 247 && this.angle <= 292) {}
                else if (this.angle > 292 && this.angle <= 337) { seqIndex += 5; }
                else { seqIndex += 3; }
                break;
        }
        return seqIndex;
    }
}
