/*
 * Interprets a shared bytecode script that drives one MapCharacter: run() is called once per game
 * tick, executes instructions from pc until one blocks or the script halts, then advances
 * countdown timers and re-checks the blocking instruction. Instructions are byte records whose
 * first byte is the opcode and whose later bytes are operands, 16-bit ones assembled with
 * ByteUtils.toShort. Timer opcodes fill slots in timers and timerKinds that later ticks consume,
 * so animation, movement and push-back go on over several ticks while the script moves ahead.
 * Since running starts false, seekTo must be called to start execution at a label, and again after
 * an end instruction halts the runner.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class ActionRunner {
    /**
     * Set when the instruction at pc blocks; the end of run() re-examines that instruction on each
     * call to decide when to resume.
     */
    private boolean waiting = false;
    /**
     * While true, run() keeps executing instructions within the current call.
     */
    private boolean running = false;
    private boolean active = false; // any timer active?
    /**
     * Index into program of the current instruction.
     */
    private int pc;
    /**
     * Loaded once and shared by every runner; each entry is one instruction whose byte 0 is the
     * opcode.
     */
    private static byte[][] program;
    private MapCharacter world;
    /**
     * Set by opcode 31 and cleared by seekTo, so it tells whether the script reached an end
     * instruction since the last seekTo.
     */
    public boolean restarted = false;
    /**
     * regs[0] holds the remaining ticks of a wait (opcode 23); regs[1] and regs[2] are scratch for
     * lookups and match flags.
     */
    private int[] regs = new int[10];
    /**
     * Fifteen timer slots: [0] is the remaining tick count, zero meaning the slot is free, and [1]
     * to [3] hold operands for the kind stored in timerKinds.
     */
    private int[][] timers = new int[15][4];
    private byte[] timerKinds = new byte[15];
    /**
     * Slot chosen by the last allocTimer call; the allocating opcode writes into it right after.
     */
    private byte timerSlot;

    public ActionRunner(MapCharacter world) {
        loadProgram();
        this.world = world;
    }

    private void loadProgram() {
        if (program == null) {
            // Resource layout: a 32-bit instruction count, then for each instruction a length byte
            // followed by that many bytes.
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/ai/ac.hy"));
            try {
                program = new byte[stream.readInt()][];
                for (int i = 0; i < program.length; i++) {
                    program[i] = new byte[stream.readByte()];
                    for (byte j = 0; j < program[i].length; j++) {
                        program[i][j] = stream.readByte();
                    }
                }
                stream.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Drops the per-runner arrays; run() reads them, so it must not be called afterwards.
     */
    public final void release() {
        regs = null;
        timers = null;
        timerKinds = null;
    }

    /**
     * Moves to the next instruction and lets run() keep executing in this call.
     */
    private void advance() {
        waiting = false;
        running = true;
        pc++;
    }

    /**
     * Stops the execution loop with pc still on the blocking instruction, which the end of run()
     * checks each tick.
     */
    private void block() {
        waiting = true;
        running = false;
    }

    /**
     * Called after a timer is started: marks timers active so the timer pass in run() processes
     * them, then advances if running, so the script continues while the timer counts down; if only
     * waiting, the block is kept.
     */
    private void tick() {
        active = true;
        if (running) {
            advance();
        } else if (waiting) {
            block();
        }
    }

    /**
     * Looks for a label instruction (opcode 20) whose 16-bit operand equals label and starts execution
     * just after it; e.g. label 7 at index 12 leaves pc at 13 with running set. If no label
     * matches, pc and the flags other than restarted stay as they were.
     */
    public final void seekTo(int label) {
        restarted = false;
        for (int row = 0; row < program.length; row++) {
            if (program[row][0] == 20 && ByteUtils.combine(program[row][1], program[row][2]) == label) {
                pc = row;
                advance();
                return;
            }
        }
    }

    // Executes instructions until one blocks, then updates the timers and the blocking instruction.
    public final void run() {
        // Cases ending in break, including break dispatch, reach the advance() after the switch;
        // cases ending in continue have already set pc and the flags themselves.
        while (running) {
            dispatch:
            switch (program[pc][0]) {
                // Turns the character via faceDirection and moves on.
                case 21:
                    applyEffect(program[pc][1]);
                    break;
                // Like 21, but also starts a timer lasting the rest of the current animation:
                // (sequence length − 1) × frameDelay ticks, e.g. 5 frames at delay 3 give 12
                // ticks, which opcode 26 can wait on.
                case 22:
                    applyEffect(program[pc][1]);
                    allocTimer((byte) 22);
                    timers[timerSlot][0] = (world.getSequenceLength(world.sequence) - 1) * world.frameDelay;
                    tick();
                    continue;
                // Waits for the operand's number of ticks; the decrement happens at the end of
                // run(), so an operand of 3 blocks at the end of this call and the two following
                // ones, and execution resumes in the fourth call. An operand of 0 or less resumes
                // on the next call.
                case 23:
                    regs[0] = program[pc][1];
                    block();
                    continue;
                // Starts a movement timer of delay ticks: on each tick, p1 values 2 to 5 turn the
                // character to facing 0 to 3, and it moves p2 in its facing direction.
                case 24: {
                    byte p1 = program[pc][1];
                    byte p2 = program[pc][2];
                    int delay = ByteUtils.combine(program[pc][3], program[pc][4]);
                    allocTimer((byte) 24);
                    timers[timerSlot][0] = delay;
                    timers[timerSlot][1] = p1;
                    timers[timerSlot][2] = p2;
                    tick();
                    continue;
                }
                // Damages every visible character that canInteract accepts for mode, using world's
                // attacking stats against the target's defense and evasion.
                case 25: {
                    byte mode = program[pc][1];
                    byte bonus = program[pc][2];
                    byte flag = program[pc][3];
                    int power = ByteUtils.combine(program[pc][4], program[pc][5]);
                    int xOffset = ByteUtils.combine(program[pc][6], program[pc][7]);
                    int yOffset = ByteUtils.combine(program[pc][8], program[pc][9]);
                    byte scale = program[pc][10];
                    int angle = ByteUtils.combine(program[pc][11], program[pc][12]);
                    int effectType = ByteUtils.combine(program[pc][13], program[pc][14]);
                    MapCharacter[] characters = GameScene.characters;
                    short[] order = GameScene.visibleCharacters;
                    for (int index = 0; index < GameScene.visibleCharacterCount; index++) {
                        if (characters[order[index]].canInteract(mode, world)) {
                            MapCharacter target = characters[order[index]];
                            int[] hit = new int[2];
                            int attack = world.getStat((byte) 4);
                            int critRate = world.getStat((byte) 2);
                            int defense = target.getStat((byte) 7);
                            int evasion = target.getStat((byte) 1);
                            int magic = world.getStat((byte) 5);
                            // Physical base: attack² / (attack + defense), e.g. attack 100 and
                            // defense 100 give 50.
                            hit[1] = attack * attack / (attack + defense);
                            // Bonus 0 first rolls evasion (hit[0] = 3, no damage), then a critical
                            // hit at critRate percent that roughly doubles the base (base ×
                            // 90..110 / 50, so 50 becomes 90 to 110); otherwise the base is scaled
                            // by 90 to 110 percent. Any other bonus uses magic instead, scaled by
                            // 85 to 115 percent, with no evasion or critical roll.
                            switch (bonus) {
                                case 0:
                                    if (ByteUtils.randomRange(0, 99) < evasion) {
                                        hit[0] = 3;
                                        hit[1] = 0;
                                    } else if (ByteUtils.randomRange(0, 99) < critRate) {
                                        hit[0] = 1;
                                        hit[1] = hit[1] * ByteUtils.randomRange(90, 110) / 50;
                                    } else {
                                        hit[0] = 0;
                                        hit[1] = hit[1] * ByteUtils.randomRange(90, 110) / 100;
                                    }
                                    break;
                                default:
                                    hit[0] = 0;
                                    hit[1] = magic * magic / (magic + defense) * ByteUtils.randomRange(85, 115) / 100;
                                    break;
                            }
                            if (hit[1] > 99999) {
                                hit[1] = 99999;
                            }
                            int resultType;
                            // A positive flag overrides the result type with flag − 1, except
                            // after an evasion (hit[0] = 3), which keeps type 3.
                            if (flag > 0 && hit[0] <= 2) {
                                resultType = flag - 1;
                            } else {
                                resultType = hit[0];
                            }
                            // Types 0 and 1 show the number and apply the damage; other types only
                            // show it. The amount shown and applied is hit × power / 100, e.g. 50
                            // at power 150 gives 75.
                            switch (resultType) {
                                case 0:
                                case 1:
                                    // Type 1 text stays in place; type 0 text gets a velocity from
                                    // angle and scale, the shift by 10 dividing the product by
                                    // 1024. Targets on team 1 show text kind 2 instead of the
                                    // result type.
                                    if (resultType == 1) {
                                        GameScene.getInstance().addFloatingText(effectType,
                                                characters[order[index]].team == 1 ? 2 : resultType,
                                                hit[1] * power / 100,
                                                characters[order[index]].x + xOffset,
                                                characters[order[index]].y + yOffset, 0, 0);
                                    } else if (resultType == 0) {
                                        GameScene.getInstance().addFloatingText(effectType,
                                                characters[order[index]].team == 1 ? 2 : resultType,
                                                hit[1] * power / 100,
                                                characters[order[index]].x + xOffset,
                                                characters[order[index]].y + yOffset,
                                                ByteUtils.cos(angle) * scale >> 10,
                                                ByteUtils.sin(angle) * scale >> 10);
                                    }
                                    // The negated amount is passed, so in the example above
                                    // applyDamage receives −75.
                                    characters[order[index]].applyDamage(-hit[1] * power / 100);
                                    // Hitting a team-2 target while GameState.state is 1 also
                                    // calls flashCombo.
                                    switch (characters[order[index]].team) {
                                        case 2:
                                            switch (GameState.state) {
                                                case 1:
                                                    GameScene.getInstance().flashCombo();
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                default:
                                    // Other types, such as an evasion, only show floating text;
                                    // after an evasion the shown amount is 0.
                                    GameScene.getInstance().addFloatingText(effectType, resultType,
                                            hit[1] * power / 100,
                                            characters[order[index]].x + xOffset,
                                            characters[order[index]].y + yOffset, 0, 0);
                                    break;
                            }
                        }
                    }
                    break;
                }
                // Blocks until no timer is active; the check is in the waiting step at the end of
                // run().
                case 26:
                    block();
                    continue;
                case 27:
                    // Scene commands chosen by the first operand: screen-shake length, a scene
                    // timer set to −1, background and overlay ids, releasing all pooled effects,
                    // or a flash on the hero.
                    switch (program[pc][1]) {
                        case 1:
                            GameScene.getInstance().shakeTicks = ByteUtils.combine(program[pc][2], program[pc][3]);
                            break;
                        case 2:
                            GameScene.getInstance().setTimer(program[pc][2], -1);
                            break;
                        case 3:
                            // Packs three operand bytes big-endian, e.g. 0x01, 0x02, 0x03 give
                            // 0x010203 = 66051.
                            regs[1] = (program[pc][2] & 0xff) << 16 | (program[pc][3] & 0xff) << 8
                                    | program[pc][4] & 0xff;
                            if (regs[1] == 0xFFFFFF) {
                                GameScene.getInstance().backgroundRegion = 0;
                                break;
                            }
                            GameScene.getInstance().backgroundRegion = regs[1];
                            break;
                        case 4:
                            regs[1] = (program[pc][2] & 0xff) << 16 | (program[pc][3] & 0xff) << 8
                                    | program[pc][4] & 0xff;
                            if (regs[1] == 0xFFFFFF) {
                                GameScene.showOverlay = false;
                                break;
                            }
                            GameScene.getInstance().overlayRegion = regs[1];
                            GameScene.showOverlay = true;
                            break;
                        case 5:
                            EffectPool.getInstance().releaseAll();
                            break;
                        case 6:
                            GameState.hero.flashTicks = 6;
                            break;
                        default:
                            break;
                    }
                    break;
                // Spawns a Mover from EffectPool; paramB picks how offset, direction and target
                // are resolved, and paramD, paramE, valueA and valueB go to setBehavior.
                case 29: {
                    byte kind = program[pc][1];
                    byte paramA = program[pc][2];
                    byte paramB = program[pc][3];
                    byte paramC = program[pc][4];
                    byte paramD = program[pc][5];
                    byte paramE = program[pc][6];
                    int valueA = ByteUtils.combine(program[pc][7], program[pc][8]);
                    int valueB = ByteUtils.combine(program[pc][9], program[pc][10]);
                    int valueC = ByteUtils.combine(program[pc][11], program[pc][12]);
                    int valueD = ByteUtils.combine(program[pc][13], program[pc][14]);
                    byte paramF = program[pc][15];
                    int valueE = ByteUtils.combine(program[pc][16], program[pc][17]);
                    int valueF = ByteUtils.combine(program[pc][18], program[pc][19]);
                    int valueG = ByteUtils.combine(program[pc][20], program[pc][21]);
                    byte paramG = program[pc][22];
                    byte paramH = program[pc][23];
                    Mover mover = EffectPool.getInstance().acquire();
                    // valueC/valueD: x/y offset from the owner, valueE: direction in degrees
                    switch (paramB) {
                        // For paramB 0 to 2 the direction is relative to the sprite's angle and
                        // the offset is remapped by facing: an offset of (10, 5) becomes (0, −5)
                        // for facing 0, (0, 15) for facing 1 and (−10, 5) for facing 2; other
                        // facings keep it.
                        case 0:
                        case 1:
                        case 2:
                            valueE += world.angle;
                            switch (world.facing) {
                                case 0:
                                    valueD -= valueC;
                                    valueC = 0;
                                    break;
                                case 1:
                                    valueD += valueC;
                                    valueC = 0;
                                    break;
                                case 2:
                                    valueC = -valueC;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 5:
                            // Aims from the offset spawn point at the nearest opponent; if there is
                            // none, the whole instruction is skipped.
                            regs[1] = GameScene.findNearestOpponent(world);
                            if (regs[1] != -1) {
                                MapCharacter target = GameScene.characters[regs[1]];
                                mover.target = target;
                                valueE = ByteUtils.atan2(mover.target.x - world.x - valueC, mover.target.y - world.y - valueD);
                                break;
                            }
                            advance();
                            continue;
                        // Like 0 to 2, but the offset is rotated instead: (10, 5) becomes (5, −10)
                        // for facing 0 and (5, 10) for facing 1.
                        case 6:
                            valueE += world.angle;
                            switch (world.facing) {
                                case 0: {
                                    int temp = valueD;
                                    valueD = -valueC;
                                    valueC = temp;
                                    break;
                                }
                                case 1: {
                                    int temp = valueD;
                                    valueD = valueC;
                                    valueC = temp;
                                    break;
                                }
                                case 2:
                                    valueC = -valueC;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                    // Second pass: paramB 1 to 3 choose the mover's target by paramC (nearest
                    // opponent, world itself, the hero, or the character found from paramG and paramH),
                    // and paramB 1 also adds the angle from world to that target to the direction.
                    // A character lookup that finds nothing skips the instruction.
                    switch (paramB) {
                        case 1:
                        case 2:
                        case 3:
                            switch (paramC) {
                                case 1:
                                    regs[1] = GameScene.findNearestOpponent(world);
                                    if (regs[1] != -1) {
                                        MapCharacter target = GameScene.characters[regs[1]];
                                        mover.target = target;
                                        break;
                                    }
                                    advance();
                                    continue;
                                case 2:
                                    mover.target = world;
                                    break;
                                case 3:
                                    mover.target = GameState.hero;
                                    break;
                                case 5:
                                    regs[1] = GameScene.findCharacter(paramG, paramH);
                                    if (regs[1] != -1) {
                                        MapCharacter target = GameScene.characters[regs[1]];
                                        mover.target = target;
                                        break;
                                    }
                                    advance();
                                    continue;
                                default:
                                    break;
                            }
                            switch (paramB) {
                                case 1:
                                    valueE += ByteUtils.atan2(mover.target.x - world.x, mover.target.y - world.y);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        // paramB 4 instead moves the spawn point onto a target: the nearest opponent,
                        // the hero, the point 120, 160 from the camera origin, or a found character.
                        // paramB is then reset to 0 before it reaches setBehavior.
                        case 4:
                            switch (paramC) {
                                case 1:
                                    regs[1] = GameScene.findNearestOpponent(world);
                                    if (regs[1] != -1) {
                                        valueC += GameScene.characters[regs[1]].x - world.x;
                                        valueD += GameScene.characters[regs[1]].y - world.y;
                                        break;
                                    }
                                    advance();
                                    continue;
                                case 3:
                                    valueC += GameState.hero.x - world.x;
                                    valueD += GameState.hero.y - world.y;
                                    break;
                                case 4:
                                    valueC += GameScene.cameraX + 120 - world.x;
                                    valueD += GameScene.cameraY + 160 - world.y;
                                    break;
                                case 5:
                                    regs[1] = GameScene.findCharacter(paramG, paramH);
                                    if (regs[1] != -1) {
                                        valueC += GameScene.characters[regs[1]].x - world.x;
                                        valueD += GameScene.characters[regs[1]].y - world.y;
                                        break;
                                    }
                                    advance();
                                    continue;
                                default:
                                    break;
                            }
                            paramB = 0;
                            break;
                        default:
                            break;
                    }
                    // Adding 360 before the remainder keeps directions from −360 to −1 positive,
                    // e.g. −90 becomes 270, and 450 becomes 90.
                    valueE += 360;
                    int direction = valueE % 360;
                    // paramD 6 passes kind and paramA without mapDirection and a position of 0, 0;
                    // otherwise both are mapped for world and the mover starts at world's position
                    // plus the offset.
                    switch (paramD) {
                        case 6:
                            mover.init(world, kind, paramA, paramF, direction, 0, 0, valueF, valueG);
                            break;
                        default:
                            mover.init(world, world.mapDirection(kind), world.mapDirection(paramA), paramF, direction,
                                    world.x + valueC, world.y + valueD, valueF, valueG);
                            break;
                    }
                    mover.setBehavior(paramD, paramE, paramB, valueA, valueB);
                    advance();
                    continue;
                }
                // Affects each visible character that canInteract accepts for kind, each with its own
                // chance roll in percent; mode picks the effect.
                case 30: {
                    byte kind = program[pc][1];
                    byte mode = program[pc][2];
                    byte chance = program[pc][3];
                    int valueA = ByteUtils.combine(program[pc][4], program[pc][5]);
                    int valueB = ByteUtils.combine(program[pc][6], program[pc][7]);
                    int found = 0;
                    MapCharacter[] characters = GameScene.characters;
                    short[] order = GameScene.visibleCharacters;
                    for (int index = 0; index < GameScene.visibleCharacterCount; index++) {
                        if (characters[order[index]].canInteract(kind, world) && ByteUtils.randomRange(0, 99) < chance) {
                            // Mode 0 knocks a non-stunned character away from world's facing and
                            // counts only such characters as found; every other mode counts any character
                            // that passed the roll.
                            switch (mode) {
                                case 0:
                                    if (!characters[order[index]].isStunned()) {
                                        characters[order[index]].faceDirection(MapCharacter.oppositeDirection(world.facing));
                                        found = 1;
                                    }
                                    break;
                                default:
                                    found = 1;
                                    break;
                            }
                            // Mode 0 also starts a push timer of valueB ticks that stores the
                            // character index and valueA. Modes 0 and 1 then reach the stun block
                            // below, while modes 2 and higher go on to the next character without it.
                            switch (mode) {
                                case 0:
                                    if (!characters[order[index]].isStunned()) {
                                        allocTimer((byte) 30);
                                        timers[timerSlot][0] = valueB;
                                        timers[timerSlot][1] = order[index];
                                        timers[timerSlot][2] = mode;
                                        timers[timerSlot][3] = valueA;
                                    }
                                    break;
                                case 1:
                                    break;
                                case 2:
                                    // Gives status 1 with a strength of world's attack × valueA /
                                    // 100, e.g. attack 80 and valueA 50 give 40, for valueB.
                                    if (!characters[order[index]].isStunned()) {
                                        characters[order[index]].setStatus(1, world.getStat((byte) 4) * valueA / 100, valueB);
                                    }
                                    continue;
                                case 3: {
                                    // Spawns a mover on the character whose duration is one run of
                                    // mapped sequence valueA repeated valueB times: length ×
                                    // frameDelay × valueB, e.g. 4 × 2 × 3 = 24.
                                    regs[2] = world.mapDirection(valueA);
                                    regs[1] = world.getSequenceLength(regs[2]) * world.frameDelay * valueB;
                                    Mover mover = EffectPool.getInstance().acquire();
                                    mover.init(world, world.mapDirection(valueA), -1, 0, 0, 0, 0, regs[1], 0);
                                    mover.setBehavior(0, -1, 3, 0, 0);
                                    MapCharacter target = characters[order[index]];
                                    mover.target = target;
                                    continue;
                                }
                                case 4:
                                    // Same duration rule, but for sequence valueA of the shared
                                    // effect sheet, attached with addTimedEffect.
                                    regs[1] = GameData.effectSheet.frameSequences[valueA].length
                                            * GameData.effectSheet.frameDelay * valueB;
                                    EffectPool.getInstance().addTimedEffect(characters[order[index]], valueA, regs[1]);
                                    continue;
                                default:
                                    continue;
                            }
                            // For modes 0 and 1, a non-stunned character is turned to direction 0 and
                            // given status 1 with strength 0 for valueB.
                            if (!characters[order[index]].isStunned()) {
                                characters[order[index]].faceDirection(0);
                                characters[order[index]].setStatus(1, 0, valueB);
                                characters[order[index]].onUpdate();
                            }
                        }
                    }
                    // Both branches advance while running; mode 0 goes through tick() so the push
                    // timers it started are processed in this call.
                    if (found != 0) {
                        switch (mode) {
                            case 0:
                                tick();
                                continue;
                            default:
                                advance();
                                continue;
                        }
                    }
                    advance();
                    continue;
                }
                case 31:
                    // Ends the script: clears every countdown and flag, so run() does nothing more
                    // until seekTo, and sets restarted.
                    running = false;
                    waiting = false;
                    active = false;
                    restarted = true;
                    for (int i = 0; i < timers.length; i++) {
                        timers[i][0] = 0;
                    }
                    continue;
                // With chance percent, applies status kind to world itself with valueA and valueB.
                case 32: {
                    byte kind = program[pc][1];
                    byte chance = program[pc][2];
                    int valueA = ByteUtils.combine(program[pc][3], program[pc][4]);
                    int valueB = ByteUtils.combine(program[pc][5], program[pc][6]);
                    if (ByteUtils.randomRange(0, 99) < chance) {
                        world.setStatus(kind, valueA, valueB);
                    }
                    advance();
                    continue;
                }
                case 33: {
                    // Applies the status list in row sequenceId of GameData.battleData to each
                    // matching character: [0] is the chance in percent, rolled once per character, [1] the
                    // value passed as third argument, [2] the number of pairs, and pairs start at
                    // index 3, e.g. two pairs use indices 3, 4 and 5, 6.
                    byte kind = program[pc][1];
                    byte sequenceId = program[pc][2];
                    MapCharacter[] characters = GameScene.characters;
                    short[] order = GameScene.visibleCharacters;
                    for (int i = 0; i < GameScene.visibleCharacterCount; i++) {
                        if (characters[order[i]].canInteract(kind, world)) {
                            MapCharacter target = characters[order[i]];
                            if (ByteUtils.randomRange(0, 99) < GameData.battleData[sequenceId][0]) {
                                for (int k = 0; k < GameData.battleData[sequenceId][2]; k++) {
                                    target.setStatus(GameData.battleData[sequenceId][3 + (k << 1)],
                                            GameData.battleData[sequenceId][4 + (k << 1)],
                                            GameData.battleData[sequenceId][1]);
                                }
                            }
                        }
                    }
                    break;
                }
                case 34:
                    // branch on a state value: jump to the matching case (35), else to default (38) or end (37)
                    regs[1] = GameState.buffer[program[pc][1]];
                    // regs[2] records whether a case matched. A matching 35 leaves pc just past
                    // it; otherwise pc lands on the 38 or 37 marker and the shared advance() steps
                    // past it. The search for 35 stops at the first 37, so matching cases must
                    // come before the end marker.
                    regs[2] = 0;
                    for (int i = pc + 1; i < program.length; i++) {
                        if (program[i][0] == 35 && program[i][1] == regs[1]) {
                            pc = i;
                            regs[2] = 1;
                            advance();
                            break;
                        }
                        if (program[i][0] == 37) {
                            break;
                        }
                    }
                    if (regs[2] == 0) {
                        for (int i = pc + 1; i < program.length; i++) {
                            if (program[i][0] == 38) {
                                regs[2] = 1;
                                pc = i;
                                break dispatch;
                            }
                            if (program[i][0] == 37) {
                                pc = i;
                                break dispatch;
                            }
                        }
                    }
                    continue;
                // Case, end and default markers are simply stepped over.
                case 35:
                case 37:
                case 38:
                    break;
                // Ends a case body by jumping to the next end marker 37; the shared advance() then
                // steps past it.
                case 36:
                    for (int i = pc + 1; i < program.length; i++) {
                        if (program[i][0] == 37) {
                            pc = i;
                            break dispatch;
                        }
                    }
                    continue;
                // Any other opcode, a label among them, is stepped over as well.
                default:
                    break;
            }
            advance();
        }
        // Timer pass, run only while some timer was started or is still counting: active is
        // recomputed from nonzero countdowns before they are decremented, so a timer reaching zero
        // in this call still counts as active, and opcode 26 is released only on the following
        // call.
        if (active) {
            active = false;
            for (byte t = 0; t < timers.length; t++) {
                if (timers[t][0] != 0) {
                    active = true;
                    switch (timerKinds[t]) {
                        // Animation timers only count down.
                        case 22:
                            timers[t][0]--;
                            continue;
                        // Movement timer: [1] values 2 to 5 set facing 0 to 3, then world moves
                        // [2] along its facing.
                        case 24:
                            switch (timers[t][1]) {
                                case 2:
                                    if (world.facing != 0) {
                                        world.setFacing((byte) 0);
                                    }
                                    break;
                                case 3:
                                    if (world.facing != 1) {
                                        world.setFacing((byte) 1);
                                    }
                                    break;
                                case 4:
                                    if (world.facing != 2) {
                                        world.setFacing((byte) 2);
                                    }
                                    break;
                                case 5:
                                    if (world.facing != 3) {
                                        world.setFacing((byte) 3);
                                    }
                                    break;
                                default:
                                    break;
                            }
                            world.moveBy(0, world.facing, timers[t][2]);
                            break;
                        case 30:
                            // Push timer: while [2] is mode 0, moves the stored character by [3] along
                            // world's current facing.
                            switch (timers[t][2]) {
                                case 0:
                                    GameScene.characters[timers[t][1]].moveBy(1, world.facing, timers[t][3]);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            continue;
                    }
                    timers[t][0]--;
                }
            }
        }
        // Resolves the blocking instruction: 23 counts down its wait, and 26 resumes once no timer
        // is active; advance() here makes the next call execute the following instruction.
        if (waiting) {
            switch (program[pc][0]) {
                case 23:
                    regs[0]--;
                    if (regs[0] <= 0) {
                        regs[0] = 0;
                        advance();
                    }
                    break;
                case 26:
                    if (!active) {
                        advance();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Only turns world with faceDirection; opcodes 21 and 22 use it.
     */
    private void applyEffect(byte effect) {
        world.faceDirection(effect);
    }

    /**
     * Takes the first slot whose countdown is zero and records its kind; the caller then writes
     * the countdown and operands into timers[timerSlot].
     */
    private void allocTimer(byte kind) {
        for (byte slot = 0; slot < timers.length; slot++) {
            if (timers[slot][0] == 0) {
                timerKinds[slot] = kind;
                timerSlot = slot;
                return;
            }
        }
    }
}
