/*
 * Interprets a chapter's bytecode script, one byte-array row per instruction with the opcode in
 * byte 0, together with a string table. The script drives the camera, sprites, dialogs, menus,
 * progress variables and scene changes. triggerEvent, triggerEventAt, triggerGroup, seekLabel and
 * handleKeys choose a start row and call advance(). Each frame, run() decodes instructions with
 * executeInstruction() until one needs time, and execute() ticks that one through the eleven
 * shared registers until it calls advance() again. Instant instructions call advance(), timed ones
 * call stall(), and pause() leaves the script idle. Between the opcode 9 start and end markers,
 * register snapshots of several timed instructions are captured, and run() replays them each frame
 * while the frozen flag holds the main script's state still.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * 脚本执行器（命令解释器）
 * 
 * 解析并执行 /s/e*.hy 中的字节码指令，/s/d*.hy 为对应的字符串表。
 * 每条指令以 opcode 开头，后跟若干参数字节。
 */
public final class ScriptRunner {
    /**
     * Single runner. getInstance() creates it on first use and returns the same object on every
     * later call.
     */
    private static ScriptRunner instance;

    /**
     * Private, so getInstance() is the only way to get a runner.
     */
    private ScriptRunner(){
    }

    public static ScriptRunner getInstance() { 
        if (instance == null) instance = new ScriptRunner(); 
        return instance; 
    }

    /**
     * Scratch registers for the one timed instruction being ticked, with a meaning that depends on
     * the opcode. For camera moves, [0] is the frames left, [1] the mode, [2]/[3] the target and
     * [5]/[6] the per-frame step. During parallel playback run() points this field at a snapshot
     * row, so writes land in that snapshot.
     */
    private int[] registers = new int[11];  // 状态寄存器
    /**
     * Row index of the current instruction. advance() adds one, so jump code sets pc to the row
     * before its target, or onto a marker row, and lets advance() step past it.
     */
    private int pc; 									  // 程序计数器
    /**
     * One row per instruction: byte 0 is the opcode and the rest are its arguments. run()
     * overwrites byte 0 of the current row for a moment during parallel playback.
     */
    private byte[][] script;                            // 当前脚本字节码
    /**
     * Strings referenced by index from dialog, choice and soft-key instructions. They are read
     * from the d file of the same chapter.
     */
    private String[] stringTable;                       // 字符串表
	/**
	 * advancing means run() keeps decoding the next instruction. running means the current
	 * instruction is timed and execute() ticks it. frozen makes advance(), pause() and stall() do
	 * nothing while snapshots replay. inBlock marks that a parallel block is playing.
	 */
	private boolean running = false, inBlock = false, advancing = true, frozen = false;
    /**
     * Set by opcode 13 after it switches to state 1 and seeks a label. Nothing in this class
     * clears it.
     */
    public static boolean jumpPending = false;
    /**
     * Comes from the block terminator: opcode 9/1 gives 0 and opcode 9/2 gives 1.
     */
    private byte depth = 0;// 并行块模式：0=等待块结束，1=不等待
    private GameData state = GameData.getInstance();
    /**
     * Set when the block terminator runs and cleared when playback ends. While it is true, a new
     * block start captures no snapshots.
     */
    private boolean blocked = false;                      // 并行块已开始执行
    /**
     * A slot is filled by a timed group move whose kind is not 3, 5, 6 or 8. It is freed on the
     * move's last frame, or for all slots when a parallel block ends. With all five slots taken,
     * no group is made.
     */
    private int[][] targetIndices = new int[5][];          // 多角色移动的索引组（5个槽位）
    /**
     * Rows of {kind, value}: kind 0 is an experience change and kind 1 a new level. Built by
     * opcode 4/2 and shown one row per closed dialog, then dropped.
     */
    private int[][] choiceTable;               // 经验与升级提示列表
    /**
     * Index 0 is the left soft key and index 1 the right, matching the x positions paint() uses.
     */
    private boolean[] textVisible = new boolean[2];      // 左右软键文字是否显示
    private String[] textLines = new String[2];         
    /**
     * Label for each side, sought by handleKeys() when that side's key is down.
     */
    private byte[] textKeys = new byte[2];
    /**
     * Up to twenty snapshots of all eleven registers. A row whose [0] is 0 counts as free during
     * capture and as finished during playback, so a snapshot keeps replaying only while its
     * countdown in [0] is positive.
     */
    private int[][] frames;	       // 并行块中各指令的寄存器快照
    /**
     * Opcode captured with each snapshot. It is written into the current row's byte 0 while that
     * snapshot replays.
     */
    private byte[] frameOps;
    /**
     * One past the highest occupied snapshot slot, so playback skips the unused tail.
     */
    private int frameCount;
    /**
     * Set by opcode 6/5 when the wave is off. The next advance() turns the wave on and clears this
     * flag, which delays the switch by one instruction.
     */
    private boolean returnPending;
    
    
    /** 
     * 重置执行器状态
     * 清空脚本与字符串表
     */
    public final void reset(){
        stringTable = null;
        script = null;
        returnPending = false;
    }
    
    /**
     * Ends the current instruction: running goes off, decoding goes on and pc moves one row.
     * Inside run() this means the next instruction is decoded in the same frame.
     */
    private void advance() {
    	// 并行块回放期间不改变执行状态
        if (frozen) return;
        running = false; advancing = true; pc++;     
        if (returnPending){Camera.getInstance().waveEnabled=true;returnPending=false;}
    }
    
    /**
     * Stops both decoding and ticking. The script stays idle until a trigger or checkConditionJump
     * sets advancing again.
     */
    private void pause() { 
        if (frozen) return; 
        advancing = false; running = false; 
    }
    
    /**
     * Marks the current instruction as timed: run() stops decoding, and execute() ticks it each
     * frame until it calls advance().
     */
    private void stall() { 		 
        if (frozen) return; 
        running = true; advancing = false; 
    }

    /**
     * Called once per frame. First it decodes instructions until one stalls or pauses, then it
     * replays parallel snapshots, then it ticks the main timed instruction.
     */
    public final void run() {
        while (advancing) executeInstruction();
        ScriptRunner self = this;

        if (inBlock){
            // frozen stops each replayed instruction's advance() or stall() from changing the main
            // script's pc and flags.
            self.frozen = true;
            // Stays 1 only if no snapshot has frames left.
            int allDone = 1;
            // The current row's opcode and the register array are saved here because replay
            // borrows both.
            boolean wasRunning = self.running; byte savedOp = self.script[self.pc][0]; int[] savedRegisters = self.registers;
            for (int i = 0; i < self.frameCount; i++){
                // A snapshot is live while its countdown in [0] is positive. execute() decrements
                // that countdown in place, because registers now is the snapshot row; a snapshot
                // with [0] = 3 replays on three more frames.
                if (self.frames[i][0] > 0){
                    // execute() dispatches on script[pc][0], so the snapshot's opcode is written
                    // there for this call.
                    self.script[self.pc][0] = self.frameOps[i];
                    self.registers = self.frames[i];
                    // Forced to true because execute() returns at once otherwise.
                    self.running = true;
                    self.execute();
                    allDone = 0;
                }
            }
            // Restored before the main instruction is ticked below; otherwise it would run with
            // the last snapshot's opcode and registers.
            self.script[self.pc][0] = savedOp; self.registers = savedRegisters;self.running = false;self.frozen = false;
            // Once every snapshot has ended, all block state is dropped, including group slots
            // that moves inside the block held.
            if (allDone != 0){
                self.frames = null;
                self.frameOps = null;
                for (int i = 0; i < self.targetIndices.length; i++){
                    self.targetIndices[i] = null;
                }
                self.inBlock = false;self.blocked = false;
                // Only a waiting block (depth 0) turns decoding back on. A non-waiting block never
                // stopped decoding.
                switch (self.depth){
                    case 0:
                        self.advancing = true;
                        break;
                    default:
                        break;
                }
            }
            // For a non-waiting block the main instruction's running flag is put back, because
            // replay left running false.
            switch (self.depth){
                case 1:
                    self.running = wasRunning;
            }
        }
        // Ticks the main script's timed instruction, if there is one.
        execute();
    }

    /**
     * Runs one frame of the current timed instruction. Most cases count registers[0] down or poll
     * a UI flag, and call advance() when done. run() also calls this for each parallel snapshot,
     * with registers pointing at that snapshot.
     */
    private void execute() {
        if (!this.running) return;

        switch (script[pc][0]) {
            case 1:  // 镜头移动
                // Mode 3 was fully handled by setViewBounds when the instruction started, so it
                // ends on its first tick.
                switch (registers[1]){
                    case 3:
                        advance();
                        return;
                    case 0:
                        // The step is recomputed from the distance still left divided by the
                        // frames left, so integer remainders land on the last frame: 10 pixels
                        // over 3 frames moves 3, 3 and then 4.
                        registers[5] = (registers[2] - GameScene.cameraX) / registers[0];
                        registers[6] = (registers[3] - GameScene.cameraY) / registers[0];
                        break;
                    case 2:
                        // The target follows the actor's current position every frame. It is
                        // offset by 120 and 160, half of the 240 and 320 used in the clamp, so the
                        // actor ends up centred.
                        registers[5] = (GameScene.monsters[registers[4]].x - 120 - GameScene.cameraX) / registers[0];
                        registers[6] = (GameScene.monsters[registers[4]].y - 160 - GameScene.cameraY) / registers[0];
                        break;
                }
                // Mode 1 has no case above, so its fixed steps from registers 5 and 6 are added
                // unchanged each frame.
                GameScene.cameraX += registers[5];GameScene.cameraY += registers[6];
                // Keeps cameraX within 0 to mapPixelWidth - 240, and at 0 when the map is narrower
                // than 240. The Y line does the same with 320.
                GameScene.cameraX = (GameScene.cameraX < 0) ? 0 : (GameScene.cameraX > Camera.getInstance().mapPixelWidth - 240) ? (Camera.getInstance().mapPixelWidth - 240 > 0) ? Camera.getInstance().mapPixelWidth - 240 : 0 : GameScene.cameraX;
                GameScene.cameraY = (GameScene.cameraY < 0) ? 0 : (GameScene.cameraY > Camera.getInstance().mapPixelHeight - 320)? (Camera.getInstance().mapPixelHeight - 320 > 0) ? Camera.getInstance().mapPixelHeight - 320 : 0 : GameScene.cameraY;
                // The move ends when the frame countdown set at decode time runs out.
                registers[0]--;
                if (registers[0] <= 0) {
                    advance();
                }
                break;
            case 2:  // 角色移动
                switch (registers[1]) {
                    // 移动方式（0=到坐标，1=按固定步长，2=到另一角色处，3/4=到屏幕相对位置）
                    case 0:
                        // Kind 7 keeps a group slot in registers[2], so distance is measured from
                        // the group's first sprite. Other kinds measure from
                        // monsters[registers[2]].
                        if (registers[10] == 7) {
                            registers[6] = (registers[3] - GameScene.monsters[targetIndices[registers[2]][0]].x) / registers[0];
                            registers[7] = (registers[4] - GameScene.monsters[targetIndices[registers[2]][0]].y) / registers[0];
                            break;
                        } else {
                            // Same scheme as the camera: the remaining distance is divided by the
                            // frames left, on every frame.
                            registers[6] = (registers[3] - GameScene.monsters[registers[2]].x) / registers[0];
                            registers[7] = (registers[4] - GameScene.monsters[registers[2]].y) / registers[0];
                            break;
                        }
                    // registers[8] is the target actor found at decode time. It is read live, so a
                    // moving target is tracked.
                    case 2:
                        if (registers[10] == 7) {
                            registers[6] = (GameScene.monsters[registers[8]].x - GameScene.monsters[targetIndices[registers[2]][0]].x) / registers[0];
                            registers[7] = (GameScene.monsters[registers[8]].y - GameScene.monsters[targetIndices[registers[2]][0]].y) / registers[0];
                            break;
                        } else {
                            registers[6] = (GameScene.monsters[registers[8]].x - GameScene.monsters[registers[2]].x) / registers[0];
                            registers[7] = (GameScene.monsters[registers[8]].y - GameScene.monsters[registers[2]].y) / registers[0];
                            break;
                        }
                    // Fixed per-frame step taken straight from the instruction's x and y.
                    case 1:
                        registers[6] = registers[3]; registers[7] = registers[4];
                        break;
                    // registers[8]/[9] are screen-relative offsets. They are turned into world
                    // positions with the current camera each frame, so the target moves with the
                    // camera.
                    case 3:
                    case 4:
                        if (registers[10] == 7) {
                            registers[6] = (GameScene.cameraX + registers[8] - GameScene.monsters[targetIndices[registers[2]][0]].x) / registers[0];
                            registers[7] = (GameScene.cameraY + registers[9] - GameScene.monsters[targetIndices[registers[2]][0]].y) / registers[0];
                            break;
                        } else {
                            registers[6] = (GameScene.cameraX + registers[8] - GameScene.monsters[registers[2]].x) / registers[0];
                            registers[7] = (GameScene.cameraY + registers[9] - GameScene.monsters[registers[2]].y) / registers[0];
                            break;
                        }
                }
                switch (registers[10]) {
                	// 这些角色类型只移动单个角色，其余类型按索引组移动
                    case 3:
                    case 5:
                    case 6:
                    case 8:
                        // For these kinds registers[2] is a sprite index. The camera follows when
                        // the mode is not 3 and the anchor byte kept in registers[5] was 0.
                        GameScene.monsters[registers[2]].translate(registers[6], registers[7]);
                        if (registers[1] != 3 && registers[5] == 0) {
                            GameScene.followTarget(GameScene.monsters[registers[2]].x, GameScene.monsters[registers[2]].y);
                            break;
                        }
                        break;
                    default:
                        if (registers[0] == 0) {
                        	 GameScene.monsters[registers[2]].translate(registers[6], registers[7]);
                        	 if (registers[1] != 3 && registers[5] == 0) {
                                 GameScene.followTarget(GameScene.monsters[registers[2]].x, GameScene.monsters[registers[2]].y);
                             }
                             break;
                        }
                        // Every sprite in the slot moves by the same step, so the group keeps its
                        // spacing.
                        if (targetIndices[registers[2]] != null) {
                            for (int i = 0; i < targetIndices[registers[2]].length; i++) {
                                GameScene.monsters[targetIndices[registers[2]][i]].translate(registers[6], registers[7]);// 平移相对位移
                            }
                            // The camera follows a group only when it holds a single sprite.
                            if (targetIndices[registers[2]].length == 1 && registers[1] != 3 && registers[5] == 0) {
                                GameScene.followTarget(GameScene.monsters[targetIndices[registers[2]][0]].x, GameScene.monsters[targetIndices[registers[2]][0]].y);
                            }
                            // The slot is released on the final frame, before the countdown below
                            // reaches 0, so a later move can reuse it.
                            if (registers[0] <= 1) {
                            	targetIndices[registers[2]] = null;
                            }
                        }
                        break;
                }
                registers[0]--;// 帧计数倒计时
                if (registers[0] <= 0) {
                    advance();
                }
                break;
            case 3:  // 等待计时
                // Countdown set by opcode 3 op 2 from the effect's length. The instruction ends
                // when it runs out.
                registers[0]--;
                if (registers[0] <= 0) {
                    advance();
                }
                break;
            case 4:  // 依次显示经验与升级提示
                // Mode 1 (hero selection) has nothing to wait for here. Mode 2 shows the queued
                // experience rows, one per closed dialog.
                switch (registers[1]) {
                    case 1:
                        break;
                    case 2:
                        // Waits while the previous message is still open, so each row gets its own
                        // dialog.
                        if (GameScene.messageShown) {
                            return;
                        }
                        // registers[0] is the next row to show and registers[2] the number of
                        // rows. One gain row plus two level-ups gives three dialogs in turn.
                        if (registers[0] < registers[2]) {
                            switch (choiceTable[registers[0]][0]) {
                                case 0:
                                    StringBuffer sb;
                                    // The sign of the stored value picks the loss or gain wording,
                                    // and the absolute value is shown.
                                    if (choiceTable[registers[0]][1] < 0) {
                                        sb = new StringBuffer().append("失去经验:").append(-choiceTable[registers[0]][1]);
                                    } else {
                                        sb = new StringBuffer().append("获得经验:").append(choiceTable[registers[0]][1]);
                                    }
                                    // The speaker name comes from heroNames, indexed by
                                    // GameState.flags[0].
                                    Dialog.getInstance().show(GameData.heroNames[GameState.flags[0]].toCharArray(), sb.toString().toCharArray());
                                    break;
                                case 1:
                                    Dialog.getInstance().show(GameData.heroNames[GameState.flags[0]].toCharArray(), new StringBuffer().append("升级到:").append(choiceTable[registers[0]][1]).append("级！").toString().toCharArray());
                                    break;
                            }
                            registers[0] = registers[0] + 1;
                            break;
                        }
                        // The table is dropped only after every row has been shown and the last
                        // dialog has closed.
                        choiceTable = null;
                        advance();
                        break;
                }
                break;
            case 5:  // 等待对话关闭
                // Mode 0 comes from opcode 5/0: the instruction ends once the gain dialog has
                // closed.
                switch (registers[1]) {
                    case 0:
                        if (GameScene.messageShown) {
                            return;
                        }
                        advance();
                        break;
                }
                break;
            case 6:  // 0: 等待画面震动结束后推进，1: 等待计时归零后推进
                // Mode 0 comes from opcode 6/0. Mode 1 comes from 6/1, whose counter equals the
                // shakeTicks it set.
                switch (registers[1]) {
                    case 0:
                        if (GameCanvas.getInstance().shaking) {
                            return;
                        }
                        advance();
                        break;
                    case 1:
                        registers[0]--;
                        if (registers[0] <= 0) {
                            advance();
                        }
                        break;
                }
                break;
            case 8:  // 菜单与界面交互
                // registers[1] holds opcode 8's sub-op. Each case polls its UI until it reports
                // done.
                switch (registers[1]) {
                  case 0: {
                        int choice;
                       	// A non-negative result is the chosen option index. It is stored in the
                       	// progress variable named by bytes 2 and 3.
                       	if ((choice = GameScene.getInstance().updateDialogChoice()) >= 0) {
                            GameData.progressA[ByteUtils.combine((int) script[pc][2], (int) script[pc][3])] = choice;
                            advance();
                            break;
                        }return;
                    }
                    case 1:
                    	// update() returns true while the purchase menu is still open.
                    	if (PurchaseMenu.getInstance().update()) {
                            return;
                        }
                    	GameScene.purchaseActive = false;
                        advance();
                        break;
                    case 2:
                        // Shop input is handled here each frame until shopOpen turns false.
                        if (GameScene.shopOpen) {
                        	GameMenu.getInstance().handleShopInput();
                            break;
                        }
                        advance();
                        break; 
                    case 3:
                    	if (GameMenu.textPageShown) {
                        	GameScene.refreshView();
                        	GameMenu.getInstance().tickText();
                        	break;
                        } 
                    	// Calling run() right after advance() decodes the following instructions
                    	// in this same frame instead of the next one. The later cases use the same
                    	// pairing.
                    	advance();run();
                    break;
                    case 4:
                    	if (GameScene.showWorldMap) {
                            // A result other than -1 sets scene state 0 but does not advance here.
                            // The wait ends on a later frame once showWorldMap is false.
                            if (GameMenu.getInstance().handleWorldMapInput() != -1) {
                            	GameScene.getInstance().setState(0);
                                break;
                            } else {
                            	return;
                            }
                        }
                    	advance();
                    	run();
                    	break;
                    case 5:
                    	// Three states end the wait at once: menuMode 1, GameMenu mode 0 (which
                    	// also clears showMenu), and menuIndex 1 set by opcode 8/5 with byte 2
                    	// equal to 3.
                    	if (GameScene.menuMode == 1) {
                    		advance();run();
                    		break; 
                        }
                    	if (GameMenu.getInstance().mode == 0) {
                    		advance();
                    		run();
                    		GameScene.showMenu = false;
                    		break; 
                        }
                    	if (GameScene.menuIndex == 1) {
                    		advance();run();
                    		break; 
                        }
                    	GameMenu.getInstance().handleInput();
                    	// A tab's RSK closes the in-game menu with setState(1), which stops this wait
                    	// with the tab still up; back in state 6, mode 0 ends it as above.
                    	if (GameScene.state == 1) {
                    		GameScene.getInstance().setState(6);
                    		GameMenu.getInstance().mode = 0;
                    	}
                    	break;
                    case 6:
                        // advanceHold() returns true while the hold started by opcode 8/6 is still
                        // running. Painting resumes once it ends.
                        if (GameMenu.getInstance().advanceHold()) {
                            return;
                        }
                        advance();run();
                        GameScene.paintSuspended = false;
                        break;
                    case 7: {
                        int selection;
                    	// -1 means nothing is selected yet. Otherwise the selection goes to one
                    	// progress variable and the value of ByteUtils.randomRange(0, 4) to
                    	// another.
                    	if ((selection = GameScene.getInstance().updateSelection()) == -1) {
                            return;
                        }
                    	GameData.progressA[ByteUtils.combine((int) script[pc][2], (int) script[pc][3])] = selection;
                    	GameData.progressA[ByteUtils.combine((int) script[pc][4], (int) script[pc][5])] = ByteUtils.randomRange(0, 4);
                    	advance();
                    	break;
                    }
                    case 8:
                    	// Sub-op 8 has no wait, so the instruction ends on its first tick.
                    	advance();
                    	return;
                }          
                break; 
            case 11:  // 等待计时
                // Delay loaded from opcode 11's two-byte argument.
                registers[0]--;
                if (registers[0] <= 0) {
                    advance();
                }
                break;
            case 16:  // 等待画面震动结束后回到初始状态
                // Reached after checkTriggerAndStart stalls on a scene change. Once shaking is
                // false, the runner goes back to row 0 and pauses, ready for the next trigger.
                if (!GameCanvas.getInstance().shaking) {
                	GameState.getInstance().inMenu = false;
                	GameScene.getInstance().setState(0);
                	GameCanvas.getInstance().shakeForever = false;
                	pc = 0;
                	pause();
                	return;
                }
                break;
            case 20:  // 等待对话结束
                // reserveFlag is cleared only after the dialog started by opcode 20 has closed.
                if (GameScene.messageShown) {
                    return;
                }
                GameScene.reserveFlag = false;
                advance();
                break;
            default:
                break;
        }
    }

    /**
     * Draws each visible soft-key label twice, one pixel apart and in two colours, with the second
     * pass on top. The left label is near x 5 and the right near x 235, on row 315.
     */
    public final void paint(Graphics graphics) {
        if (textVisible[0]) {
            UiDraw.drawText(graphics, textLines[0], 5, 315, 68, 16777215);
            UiDraw.drawText(graphics, textLines[0], 4, 314, 68, 12649224);
        }
        if (textVisible[1]) {
            UiDraw.drawText(graphics, textLines[1], 235, 315, 72, 16777215);
            UiDraw.drawText(graphics, textLines[1], 234, 314, 72, 12649224);
        }
    }

    /**
     * A visible side whose key bit is down jumps to that side's label. The right side is checked
     * last, so if both fire in one call its seek decides pc.
     */
    public final void handleKeys() {
        if (textVisible[0] && GameCanvas.isKeyDown(4096)) {
            seekLabel(textKeys[0]);
        }
        if (textVisible[1] && GameCanvas.isKeyDown(8192)) {
            seekLabel(textKeys[1]);
        }
    }

    /**
     * Reads /s/d<chapter>.hy into the string table and /s/e<chapter>.hy into the script; chapter 3
     * reads d3.hy and e3.hy. If readArray throws an IOException, the assignment is skipped and the
     * previous array stays in place.
     */
    public final void loadChapter(int chapter) {
        String stringsName = new StringBuffer().append("d").append(chapter).toString();
        try {
            DataInputStream dataInputStream = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/s/").append(stringsName).append(".hy").toString()));
            stringTable = ByteUtils.readArray(dataInputStream, stringTable);
            dataInputStream.close();
        } catch (IOException e) {
        }
        String scriptName = new StringBuffer().append("e").append(chapter).toString();
        // pc = -1, so a single advance() lands on row 0.
        pc = -1;
        try {
            DataInputStream dataInputStream = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/s/").append(scriptName).append(".hy").toString()));
            script = ByteUtils.readArray(dataInputStream, script);
            dataInputStream.close();
        } catch (IOException e) {
        }
    }

    /**
     * Starts at the first opcode-19 header with this id whose conditions all hold. Byte 2 is the
     * condition count, and each condition is a two-byte progress index plus an expected value,
     * starting at byte 3: with two conditions they fill bytes 3-5 and 6-8. A count of 0 always
     * matches. Execution begins on the row after the header in state 6; with no match nothing
     * changes.
     */
    public final void triggerEvent(int id) {
        for (int i = 0; i < script.length; i++) {
            if (script[i][0] == 19 && script[i][1] == id) {
                boolean matched = true;
                for (int j = 0; j < (int) script[i][2]; j++) {
                    if (GameData.progressA[ByteUtils.combine((int) script[i][j * 3 + 3], (int) script[i][j * 3 + 4])] != (int) script[i][j * 3 + 5]) {
                        matched = false;
                        break;
                    }
                }
                if (matched) {
                    pc = i;
                    GameScene.getInstance().setState(6);
                    advance();
                    return;
                }
            }
        }
    }

    /**
     * Same scan for opcode-18 headers keyed by x and y in bytes 1 and 2, with the count in byte 3
     * and conditions from byte 4. The comparison is against signed bytes, so only coordinates from
     * -128 to 127 can match. With no match, checkConditionJump() decides what runs.
     */
    public final void triggerEventAt(int x, int y) {
        for (int i = 0; i < script.length; i++) {
            if (script[i][0] == 18 && script[i][1] == x && script[i][2] == y) {
                boolean matched = true;
                for (int j = 0; j < (int) script[i][3]; j++) {
                    if (GameData.progressA[ByteUtils.combine((int) script[i][j * 3 + 4], (int) script[i][j * 3 + 5])] != (int) script[i][j * 3 + 6]) {
                        matched = false;
                        break;
                    }
                }
                if (matched) {
                    pc = i;
                    GameScene.getInstance().setState(6);
                    advance();
                    return;
                }
            }
        }
        checkConditionJump();
    }

    /**
     * Starts at the first opcode-16 row whose byte 1 equals group, without testing conditions
     * here. pc is set one row before it, so advance() lands on the row itself and opcode 16 does
     * the condition test. Key state is cleared and the hero mode switched first.
     */
    public final void triggerGroup(byte group) {
        for (int i = 0; i < script.length; i++) {
            if (script[i][0] == 16 && script[i][1] == group) {
                pc = i - 1;
                GameState.hero.changeMode(1);
                GameCanvas.keyState = 0;
                GameScene.getInstance().setState(6);
                advance();
                return;
            }
        }
    }

    /**
     * Decodes the instruction at pc once. Instant instructions finish with advance(), so run()
     * goes straight on; timed ones fill registers and call stall(); cases that end in break reach
     * the advance() at the bottom. An unlisted opcode returns without calling either, leaving the
     * flags as they were.
     */
    private void executeInstruction() {
        switch (script[pc][0]) {
            case 1: {  // 镜头移动
                // Operands: mode in byte 1, then x, y and duration, each formed from two bytes.
                byte mode = script[pc][1];
                int x = ByteUtils.combine((int) script[pc][2], (int) script[pc][3]);
                int y = ByteUtils.combine((int) script[pc][4], (int) script[pc][5]);
                int duration = ByteUtils.combine((int) script[pc][6], (int) script[pc][7]);
                switch (mode) {
                    case 0:
                    	break;
                    case 1:
                        // Mode 1 pans by a fixed x, y step each frame for duration frames, and
                        // execute() never recomputes that step.
                        registers[1] = mode;registers[5] = x;registers[6] = y;registers[0] = duration;stall();
                        return;
                    case 2:
                    	// Mode 2 looks up the actor whose kind and attribute are x and y, then
                    	// aims at that actor's current position.
                    	registers[4] = findActor(x, y);
                        x = GameScene.monsters[registers[4]].x;
                        y = GameScene.monsters[registers[4]].y;
                        break;
                    case 3:
                        // Mode 3 passes the bounds to setViewBounds with an instant flag when
                        // duration is 0, and ends on the first tick.
                        registers[1] = mode;GameScene.setViewBounds(x, y, duration == 0);
                        stall();
                        return;
                    default:	
                    	return;
                }
                // Duration 0 snaps at once, centring on (x, y) by subtracting 120 and 160 and then
                // clamping.
                if (duration == 0) {
                    GameScene.cameraX = x - 120;
                    GameScene.cameraY = y - 160;
                    // This clamp caps cameraX at mapPixelWidth - 240 only when that bound is not
                    // negative.
                    GameScene.cameraX = (GameScene.cameraX < 0) ? 0 : (GameScene.cameraX > Camera.getInstance().mapPixelWidth - 240 && Camera.getInstance().mapPixelWidth - 240 >= 0) ? Camera.getInstance().mapPixelWidth - 240 : GameScene.cameraX;
                    GameScene.cameraY = (GameScene.cameraY < 0) ? 0 : (GameScene.cameraY > Camera.getInstance().mapPixelHeight - 320 && Camera.getInstance().mapPixelHeight - 320 >= 0) ? Camera.getInstance().mapPixelHeight - 320 : GameScene.cameraY;
                    advance();
                    return;
                }

                // Registers 2 and 3 hold the target already centred, so execute() compares them
                // directly with cameraX and cameraY.
                registers[1] = mode;registers[2] = x - 120;registers[3] = y - 160;registers[0] = duration;
                stall();
                return;
            }
            case 2: {  // 角色移动
                // Operands: move mode, sprite kind and attribute, x, y and duration from two bytes
                // each, then animation sequence and anchor.
                byte moveMode = script[pc][1];
                byte kind = script[pc][2];
                byte attr = script[pc][3];
                int x = ByteUtils.combine((int) script[pc][4], (int) script[pc][5]);
                int y = ByteUtils.combine((int) script[pc][6], (int) script[pc][7]);
                int duration = ByteUtils.combine((int) script[pc][8], (int) script[pc][9]);
                byte sequence = script[pc][10];  // 动画序列，-1 表示不变
                byte anchor = script[pc][11];    // 屏幕分区；为 0 时镜头跟随
                // registers[10] keeps the kind, so execute() knows whether registers[2] is a
                // sprite index or a group slot.
                registers[10] = kind;
                switch (kind) {
                    case 3:
                    case 5:
                    case 6:
                    case 8:
                        // These kinds move only the first matching sprite, even when a duration is
                        // given.
                        registers[2] = findActor((int) kind, (int) attr);
                        GameScene.monsters[registers[2]].setEnabled(true);
                        if (sequence != -1) {
                            GameScene.monsters[registers[2]].setSequence(sequence);
                            break;
                        }
                        break;
                    default:
                        // With duration 0, other kinds also move only their first match, because
                        // the move is applied at once below.
                        if (duration == 0) {
                            registers[2] = findActor((int) kind, (int) attr);
                            GameScene.monsters[registers[2]].setEnabled(true);
                            if (sequence != -1) {
                                GameScene.monsters[registers[2]].setSequence(sequence);
                                break;
                            }
                            break;
                        } else {
                            // A timed move of any other kind groups every sprite with this kind
                            // and attribute. The sprites are counted first so the array fits
                            // exactly: three matches give a 3-element array in the first free
                            // slot.
                            for (int slot = 0; slot < targetIndices.length; slot++) {
                                if (targetIndices[slot] == null) {
                                    // 收集所有同类型同属性的角色到一个空槽位
                                    int count = 0;
                                    for (int m = 0; m < GameScene.spriteCount; m++) {
                                        if (GameScene.monsters[m].type == kind && GameScene.monsters[m].attribute == attr) {
                                            count++;
                                        }
                                    }
                                    int[] group = new int[count];
                                    int found = 0;
                                    for (int m = 0; m < GameScene.spriteCount; m++) {
                                        if (GameScene.monsters[m].type == kind && GameScene.monsters[m].attribute == attr) {
                                            group[found] = m;
                                            found++;
                                            GameScene.monsters[m].setEnabled(true);
                                            if (sequence != -1) {
                                                GameScene.monsters[m].setSequence(sequence);
                                            }
                                            if (found == group.length) {
                                                break;
                                            }
                                        }
                                    }
                                    targetIndices[slot] = group;
                                    // From here on registers[2] holds the slot number, not a
                                    // sprite index.
                                    registers[2] = slot;
                                    break;
                                }
                            }
                            break;
                        }
                }
                // Instant placement, then the instruction ends without stalling.
                if (duration == 0) {
                    switch (moveMode) {
                        case 0:
                        	GameScene.monsters[registers[2]].setPosition(x, y);
                            break;
                        case 2:
                            registers[3] = findActor(x, y);
                            GameScene.monsters[registers[2]].setPosition(GameScene.monsters[registers[3]].x, GameScene.monsters[registers[3]].y);
                            break;
                        case 3:
                        	// The anchor picks a cell in a three-column grid of 120 by 160 cells
                        	// relative to the camera. Anchor 4 is column 1, row 1, so x and y are
                        	// added to an offset of (120, 160).
                        	GameScene.monsters[registers[2]].setPosition(anchor % 3 * 120 + x + GameScene.cameraX, anchor / 3 * 160 + y + GameScene.cameraY);
                            break;
                        case 4:
                        	// Mode 4 is relative to the point 120 right and 160 down from the
                        	// camera.
                        	GameScene.monsters[registers[2]].setPosition(x + 120 + GameScene.cameraX, y + 160 + GameScene.cameraY);
                            break;
                    }
                    // The camera follows only when the anchor byte is 0 and the mode is not the
                    // grid-based 3.
                    if (moveMode != 3 && anchor == 0) {
                        GameScene.followTarget(GameScene.monsters[registers[2]].x, GameScene.monsters[registers[2]].y);
                    }
                    advance();
                    return;
                }
                // Timed move: registers 0-5 and 8-9 carry the arguments, and execute() derives the
                // per-frame step from them.
                registers[0] = duration;
                registers[1] = moveMode;
                registers[3] = x;
                registers[4] = y;
                registers[5] = anchor;
                switch (moveMode) {
                    case 2:
                    	registers[8] = findActor(x, y);
                        break;
                    case 3:
                    	// Anchor 5 is column 2, row 1, giving a screen target of (240 + x, 160 +
                    	// y).
                    	registers[8] = (anchor % 3) * 120 + x;
                    	registers[9] = (anchor / 3) * 160 + y;
                        break;
                    case 4:
                    	registers[8] = x + 120;
                    	registers[9] = y + 160;
                        break;
                }
                stall();
                return;
            }
            case 3:  // 批量修改角色状态
                // Sub-op 7 does nothing and falls through to the advance() at the end.
                if (script[pc][1] != 7) {
                    if (script[pc][1] == 6) {
                        // Sub-op 6 passes every byte from index 5 to the end as arguments, so the
                        // row's length sets the argument count: a 9-byte row gives 4.
                        int[] args = new int[(script[pc].length - 5)];
                        for (int n = 0; n < args.length; n++) {
                            args[n] = (int) script[pc][n + 5];
                        }
                        GameState.getInstance();
                        GameState.notifyObject(script[pc][2], script[pc][3], script[pc][4], args);
                        break;
                    }
                    byte op = script[pc][1];
                    byte kind = script[pc][2];
                    byte attr = script[pc][3];
                    byte value = script[pc][4];
                    // Ops 4 and 5 change characters, and ops 0-3 change sprites. An attribute of
                    // -1 matches any attribute.
                    switch (op) {
                        case 4:
                        case 5:
                            for (int n = 0; n < GameScene.characterCount; n++) {
                                if (GameScene.characters[n].type == kind && (attr == -1 || GameScene.characters[n].attribute == attr)) {
                                    switch (op) {
                                        case 4:
                                        	GameScene.characters[n].direction = value;
                                            break;
                                        case 5:
                                            // Maps facing values 0-3 to angles 270, 90, 180 and 0,
                                            // using registers[1] as scratch.
                                            switch (value) {
                                                case 0:
                                                	registers[1] = 270;
                                                	break;
                                                case 1:
                                                	registers[1] = 90;
                                                	break;
                                                case 2:
                                                	registers[1] = 180;
                                                	break;
                                                case 3:
                                                	registers[1] = 0;
                                                	break;
                                            }
                                            GameScene.characters[n].facing = value;
                                            GameScene.characters[n].angle = registers[1];
                                            break;
                                    }
                                }
                            }
                            break;
                        default:
                            for (int n = 0; n < GameScene.spriteCount; n++) {
                                if (GameScene.monsters[n].type == kind && (attr == -1 || GameScene.monsters[n].attribute == attr)) {
                                    switch (op) {
                                        case 0:
                                        	GameScene.monsters[n].setSequence(ByteUtils.toSequence(value));
                                            break;
                                        case 1:
                                        	GameScene.monsters[n].setEnabled(value == 1);
                                            break;
                                        case 2:
                                        	GameData.loadFaceSheet();
                                        	// The wait is (sequence length + 1) * 2 + 1 frames,
                                        	// because << binds looser than +; a 3-frame sequence
                                        	// gives 9. Returning here means only the first
                                        	// matching sprite gets the effect, and execute()
                                        	// counts registers[0] down.
                                        	registers[0] = (GameData.faceSheet.frameSequences[value].length + 1 << 1) + 1;
                                        	GameScene.monsters[n].startEffect(value, 0);
                                            stall();
                                            return;
                                        case 3:
                                        	GameScene.monsters[n].drawLayer = value;
                                            break;
                                    }
                                }
                            }
                            break;
                    }
                    advance();
                    return;
                }
                break;
            case 4:  // 等级与经验
                switch (script[pc][1]) {
                    case 0:
                    	// Sub-op 0 sets the stage directly and zeroes experience.
                    	GameState.stage = script[pc][2];GameState.advanceStage(0);GameState.experience = 0;
                        break;
                    case 1:
                    	registers[1] = 1;
                    	// Heroes 2 and 3 turn fighting on, and any other choice turns it off.
                    	if (script[pc][2] != 2 && script[pc][2] != 3) {
                    		GameState.fighting = false;
                        } else {
                        	GameState.fighting = true;
                        }
                    	GameState.hero.selectHero(script[pc][2]);
                        break;
                    case 2: {
                        // Three unsigned bytes form a 24-bit gain, high byte first: bytes 0, 1 and
                        // 44 give 300.
                        int gained = (script[pc][2] & 255) << 16 | (script[pc][3] & 255) << 8 | script[pc][4] & 255;
                        // Ten rows hold the gain row plus at most nine level-up rows.
                        choiceTable = new int[10][2];
                        registers[1] = 2;
                        registers[2] = 0;
                        // Experience is clamped at 0 if the sum goes negative.
                        if ((GameState.experience += gained) < 0) {
                            GameState.experience = 0;
                        }
                        choiceTable[registers[2]][0] = 0;
                        choiceTable[registers[2]][1] = gained;
                        registers[2] = registers[2] + 1;
                        // Each pass pays for one level. With 50 experience, 300 gained and costs
                        // of 100 and then 200, two level-ups leave 50, and a row is added for each
                        // new stage.
                        while (true) {
                            int needed = GameState.expForNextLevel();
                            if (GameState.experience < needed) {
                                break;
                            }
                            GameState.experience -= needed;
                            GameState.advanceStage(1);
                            choiceTable[registers[2]][0] = 1;
                            choiceTable[registers[2]][1] = GameState.stage;
                            registers[2] = registers[2] + 1;
                        }
                        // registers[0] is the next row to show; execute() shows the rows one
                        // dialog at a time.
                        registers[0] = 0;
                        stall();
                        return;
                    }
                    case 3:
                    	GameState.advanceStage(0);
                        break;
                    case 5:
                    	GameState.getInstance();
                    	GameState.setFirstSlot((short) script[pc][2]);
                    	break;
                    case 6: {
                        int amount = ByteUtils.combine((int) script[pc][2], (int) script[pc][3]);
                        GameState.changeEnergy(amount);
                        break;
                    }
                }
                advance();
                return;
            case 5:  // 物品与金钱
                // Sub-op 0 gives something and waits for its dialog. Sub-ops 1 and 2 change
                // inventory or flags and end at once.
                switch (script[pc][1]) {
                    case 0: {
                    	byte itemType = script[pc][2];
                        byte itemId = script[pc][3];
                        int amount = ByteUtils.combine((int) script[pc][4], (int) script[pc][5]);
                        // registers[1] = 0 makes execute() wait for the gain dialog to close.
                        registers[1] = 0;
                        if (itemType == 7) {
                        	GameState.getInstance();
                        	GameState.addGold(amount);
                        	Dialog.getInstance().show("获得金钱:".toCharArray(), new StringBuffer().append("").append(amount).toString().toCharArray());
                        } else if (itemType == 8) {
                        	Dialog.getInstance().show("习得技能".toCharArray(), GameData.hsTable[itemId], 16711680);
                        } else if (itemType == 9) {
                        	// Type 9 only increments GameState.frameCount and shows no dialog, so
                        	// the wait ends on the next tick.
                        	GameState.frameCount++;
                        } else {
                             GameState.getInstance().addItem(LevelData.createUnitRecord(itemType, itemId, amount));
                             // The item name is looked up at altStats[type][id * 2].
                             Dialog.getInstance().show("获得".toCharArray(), LevelData.altStats[itemType][itemId << 1], new StringBuffer().append("x").append(amount).toString().toCharArray(), LevelData.getColor(itemType, itemId));
                        }
                        stall();
                        return;
                    }
                    case 1:
                        GameState.getInstance().consumeItem(script[pc][2], script[pc][3], ByteUtils.combine((int) script[pc][4], (int) script[pc][5]));
                        break;
                    case 2:
                        switch (script[pc][2]) {
                            case 8:
                            	GameState.getInstance();
                            	// Argument order differs from the bytes: slot byte 4 first, then
                            	// type and id.
                            	GameState.setItemSlot(script[pc][4], script[pc][2], script[pc][3]);
                                break; 
                            case 10:
                                switch (script[pc][3]) {
                                    case 0:
                                    	GameState.flags[1] = script[pc][4];
                                        break;
                                    case 2:
                                        // A value of -1 clears energyDrainOff; any other value
                                        // sets it.
                                        if (script[pc][4] == -1) {
                                        	GameState.energyDrainOff = false;
                                            break;
                                        } else {
                                        	GameState.energyDrainOff = true;
                                            break;
                                        }
                                    case 3:
                                    	GameState.teleportBlocked = script[pc][4] == 1;
                                        break;
                                }
                                break;
                            default: {
                                // Other types are added as one unit and also applied through
                                // applyEvent.
                                short[] item = LevelData.createUnitRecord((int) script[pc][2], (int) script[pc][3], 1);
                                GameState.getInstance().addItem(item);
                                GameState.getInstance().applyEvent(item);
                                break;
                            }
                        }
                        break;
                    default:
                        // Unknown sub-ops return without advancing.
                        return;
                }
                advance();
                return;
           case 6:  // 场景与画面控制
                switch (script[pc][1]) {
                    // Negative sub-ops hide the overlay or clear the background region and end at
                    // once.
                    case -4:
                    	GameScene.showOverlay = false;
                        advance();
                        return;
                    case -3:
                    	GameScene.getInstance().backgroundRegion = -1;
                        advance();
                        return;
                    case 0:
                    	registers[1] = 0;
                    	// Waits in execute() until GameCanvas.shaking is false.
                    	GameCanvas.getInstance().setFrame((int) script[pc][2]);
                        stall();
                        return;
                    case 1:
                    	registers[1] = 1;
                        registers[0] = ByteUtils.combine((int) script[pc][2], (int) script[pc][3]);
                        // The countdown matches the shake length given in ticks.
                        GameScene.getInstance().shakeTicks = registers[0];
                        stall();
                        return;
                    case 2:
                    	GameScene.getInstance().setTimer(script[pc][2], -1);
                        advance();
                        return;
                    case 3:
                        // Three unsigned bytes form a 24-bit region value, read the same way as
                        // the opcode 4/2 gain.
                        registers[1] = (script[pc][2] & 255) << 16 | (script[pc][3] & 255) << 8 | script[pc][4] & 255;
                        GameScene.getInstance().backgroundRegion = registers[1];
                        advance();
                        return;
                    case 4:
                        registers[1] = (script[pc][2] & 255) << 16 | (script[pc][3] & 255) << 8 | script[pc][4] & 255;
                        GameScene.getInstance().overlayRegion = registers[1];
                        GameScene.showOverlay = true;
                        advance();
                        return;
                    case 5:
                    	// advance() runs first, so returnPending set here is honoured only by the
                    	// following instruction's advance(). A wave that is on turns off now; one
                    	// that is off turns on one instruction later.
                    	advance();
                            if (Camera.getInstance().waveEnabled) {
                            	Camera.getInstance().waveEnabled = false;
                                return;
                            } else {
                            	returnPending = true;
                                return;
                            }
                    case 6:
                        // Values 3 and 4 go to setFrame as -1 and 1; any other value sets the
                        // scene phase.
                        if (script[pc][2] == 3) {
                        	GameCanvas.getInstance().setFrame(-1);
                        } else if (script[pc][2] == 4) {
                        	GameCanvas.getInstance().setFrame(1);
                        } else {
                        	GameScene.getInstance().setPhase(script[pc][2]);
                        }
                        advance();
                        return;
                    case 8:
                        // 1 starts the fade counter at tick 1 with ready set; any other value
                        // zeroes it with ready cleared.
                        if (script[pc][2] == 1) {
                        	GameCanvas.fadeTick = 1;
                            GameCanvas.fadeTotal = 0;
                            GameState.getInstance().ready = true;
                        } else {
                        	GameCanvas.fadeTick = 0;
                            GameCanvas.fadeTotal = 0;
                            GameState.getInstance().ready = false;
                        }
                        advance();
                        return;
                    case 9: {
                        int ticks = ByteUtils.combine((int) script[pc][2], (int) script[pc][3]);
                        GameState.getInstance().ready = false;
                        // Fade length in ticks. The break leads to the return below, so the
                        // advance() above is the only one.
                        GameCanvas.fadeTotal = ticks;
                        advance();
                        break;
                    }
                }
                return;
            case 7:  // 条件比较，结果写入进度变量
                switch (script[pc][1]) {
                    case 0:
                        // Three-way compare of two progress variables, stored in a third: -1 if
                        // the first is smaller, 0 if larger, 1 if equal. 3 against 5 gives a
                        // difference of -2, so -1 is stored.
                        registers[2] = GameData.progressA[ByteUtils.combine((int) script[pc][4], (int) script[pc][5])] - GameData.progressA[ByteUtils.combine((int) script[pc][6], (int) script[pc][7])];
                        registers[3] = ByteUtils.combine((int) script[pc][2], (int) script[pc][3]);
                        if (registers[2] < 0) {
                            GameData.progressA[registers[3]] = -1;
                            break;
                        } else if (registers[2] > 0) {
                            GameData.progressA[registers[3]] = 0;
                            break;
                        } else {
                            GameData.progressA[registers[3]] = 1;
                            break;
                        }
                    case 1:
                        // Stores 1 when the level held for item byte 4 is negative, otherwise 0.
                        if (PurchaseMenu.itemLevels[script[pc][4]] < 0) {
                            GameData.progressA[ByteUtils.combine((int) script[pc][2], (int) script[pc][3])] = 1;
                            break;
                        }
                        GameData.progressA[ByteUtils.combine((int) script[pc][2], (int) script[pc][3])] = 0;
                        break;
                    case 2:
                        // Stores 1 when hasItemCount accepts bytes 4 and 5 and the two-byte count
                        // from bytes 6-7, otherwise 0.
                        if (GameState.getInstance().hasItemCount(script[pc][4], script[pc][5], ByteUtils.combine((int) script[pc][6], (int) script[pc][7]))) {
                        	GameData.progressA[ByteUtils.combine((int) script[pc][2], (int) script[pc][3])] = 1;
                            break;
                        }
                        GameData.progressA[ByteUtils.combine((int) script[pc][2], (int) script[pc][3])] = 0;
                        break;
                }
                advance();
                return;
            case 8:  // 对话与菜单
                // registers[1] keeps the sub-op so execute() knows what to wait for. Every path
                // stalls except the list close in sub-op 5.
                registers[1] = script[pc][1];
                switch (registers[1]) {
                    case 0: {
                        // The prompt is string registers[2] and the options are the next
                        // registers[3] strings: index 40 with 3 options uses strings 40 to 43.
                        registers[2] = ByteUtils.combine((int) script[pc][4], (int) script[pc][5]);
                        registers[3] = (int) script[pc][6];
                        String[] options = new String[registers[3]];
                        for (int n = 0; n < registers[3]; n++) {
                            options[n] = stringTable[registers[2] + 1 + n];
                        }
                        GameScene.getInstance().showText(stringTable[registers[2]], options);
                        break;
                    }
                    case 1:
                    	GameScene.purchaseActive = true;
                    	// The single item byte is wrapped in a one-element array for enter().
                    	PurchaseMenu.getInstance().enter(new byte[]{script[pc][2]}, 2);
                        break;
                    case 2:
                    	GameMenu.getInstance().openShop((int) script[pc][2], (int) script[pc][3]);
                        break;
                    case 3:
                    	GameMenu.getInstance().loadPage(script[pc][2], script[pc][3]);
                        break;
                    case 4:
                    	GameMenu.getInstance().setupWorldMap();
                        break;
                    case 5:
                        // Byte 2 = 1 toggles menuMode and showMenu together.
                        if (script[pc][2] == 1) {
                            if (GameScene.menuMode != 1) {
                            	GameScene.menuMode = 1;GameScene.showMenu = true;
                                break;
                            } else {
                            	GameScene.menuMode = 0;GameScene.showMenu = false;
                                break;
                            }
                        } else if (script[pc][2] == 3) {
                            // Byte 2 = 3 opens the list picked by byte 3 (0 tasks, 1 notes, other
                            // records), or closes the task list when menuIndex is already 1. Byte
                            // 3 = -1 closes all three lists and moves on at once, with no wait.
                            if (script[pc][3] != -1) {
                                if (GameScene.menuIndex != 1) {
                                	GameScene.menuIndex = 1;
                                    if (script[pc][3] == 0) {
                                    	GameScene.showTasks = true;
                                    	GameMenu.getInstance().buildTaskList(0);
                                        break;
                                    } else if (script[pc][3] == 1) {
                                    	GameScene.showNotes = true;GameMenu.getInstance().buildNoteList(0);
                                        break;
                                    } else {
                                    	GameScene.showRecords = true;GameMenu.getInstance().buildRecordList(0);
                                        break;
                                    }
                                } else {
                                	GameScene.menuIndex = 0;GameScene.showTasks = false;
                                    break;
                                }
                            } else {
                            	GameScene.menuIndex = 0;GameScene.showTasks = false;GameScene.showNotes = false;GameScene.showRecords = false;
                                advance();
                                run();
                                return;
                            }
                        } else {
                        	// Other values open the game menu with screen and mode set to target +
                        	// 1, so target 0 opens mode 1.
                        	GameMenu.getInstance().resetState();
                            byte target = script[pc][2];
                            GameMenu.getInstance().targetMode = target;
                            GameMenu.getInstance().applyScreen(target + 1);
                            GameMenu.getInstance().setMode(target + 1);//设置菜单样式
                            GameScene.showMenu = true;
                            break;
                        }
                    case 6:
                    	// Starts the hold that execute() polls through advanceHold().
                    	GameMenu.getInstance().beginHold(script[pc][2], script[pc][3]);
                        break;
                    case 7:
                    	GameScene.getInstance().resetSelection();
                        break;
                    case 8:
                    	GameScene.getInstance();
                    	// The timer value comes from bytes 2-3 and its kind from byte 4.
                    	GameScene.setTimer(ByteUtils.combine((int) script[pc][2], (int) script[pc][3]), script[pc][4]);
                        break;
                }
                // All sub-ops that reach here wait in execute() under the sub-op in registers[1].
                stall();
                return;
 
            case 9:  // 并行块
                switch (script[pc][1]) {  
                    case 0: {
                        // Snapshot storage from an earlier block is reused when it is still
                        // allocated.
                        if (frames == null) {
                        	frames = new int[20][11];
                        	frameOps = new byte[20];
                        }
                        // 逐条执行块内指令，记录仍在运行的指令的寄存器快照
                        int next;
                        // Each instruction up to the next 9/1 or 9/2 row is decoded once. Its own
                        // advance() moves pc, but the loop resets pc on each pass. While a
                        // previous block is still playing, blocked stops the loop at once and
                        // nothing is captured.
                        for (next = pc + 1; !blocked && (script[next][0] != 9 || script[next][1] != 1 && script[next][1] != 2); next++) {
                            pc = next;
                            executeInstruction();
                            // running means the instruction stalled, so its registers and opcode
                            // are copied into the first free slot. Instant instructions leave
                            // nothing to replay.
                            if (running) {
                                // When all twenty slots are busy, the snapshot is not stored.
                                for (byte slot = 0; slot < frames.length; slot++) {
                                    if (frames[slot][0] == 0) {
                                    	frameOps[slot] = script[pc][0];
                                        for (byte k = 0; k < 11; k++) {
                                            frames[slot][k] = registers[k];
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                        // Scans from the top slot down for the last occupied one.
                        for (byte slot = (byte) (frames.length - 1); slot >= 0; slot--) {
                            if (frames[slot][0] != 0) {
                            	frameCount = slot + 1;
                                break;
                            }
                        }
                        // pc = next - 1, so advance() lands on the terminator, which run()'s loop
                        // decodes next.
                        pc = next - 1;
                        advance();
                        return;
                    }
                    case 1:
                    case 2:
                    	// 9/1 gives depth 0 and 9/2 gives depth 1.
                    	depth = (byte) (script[pc][1] - 1);
                    	inBlock = true;
                    	// pc skips past the terminator itself. blocked prevents a new capture
                    	// until this block ends.
                    	pc++;blocked = true;
                        switch (depth) {
                            case 0:
                            	// Depth 0 stops decoding, so the main script resumes only when
                            	// run() finds every snapshot finished.
                            	advancing = false;
                                return;
                            case 1:
                            	advancing = true;
                                return;
                        }
                        return;
                    case 3:
                    	// Sub-op 3 discards the snapshots and leaves block mode at once.
                    	frames = null;frameOps = null;inBlock = false;advance();
                        break;
                }
                return;
            case 11:  // 延时
                // Delay in frames, counted down by execute().
                registers[0] = ByteUtils.combine((int) script[pc][1], (int) script[pc][2]);
                stall();
                return;
            case 12:  // 停止脚本
            	haltScript();
                return;
            case 13:  // 跳转到标签并切换场景
            	// State 1 is set before the jump, and jumpPending records that this path was
            	// taken.
            	GameScene.getInstance().setState(1);
            	seekLabel(script[pc][1]);
            	jumpPending = true;
            	return;
            case 14:  // 跳转
            	// Same jump, but in state 6.
            	GameScene.getInstance().setState(6);
            	seekLabel(script[pc][1]);
            	return;
            case 15:
            	GameScene.getInstance().setState(1);
            	// startEffect receives byte 1, and the break reaches the common advance().
            	GameState.getInstance().startEffect(script[pc][1]);
                break;
            case 16: {  // 条件触发并进入关卡
                // Byte 3 counts the conditions, each 3 bytes from byte 4. With 2 conditions they
                // fill bytes 4-9, startX is bytes 10-11, startY 12-13 and the facing byte 14.
                int count = (int) script[pc][3];
                short[][] conditions = new short[count][2];
                for (int n = 0; n < (int) script[pc][3]; n++) {
                    conditions[n][0] = (short) ByteUtils.combine((int) script[pc][n * 3 + 4], (int) script[pc][n * 3 + 5]);
                    conditions[n][1] = (short) script[pc][n * 3 + 6];
                }
                int startX = ByteUtils.combine((int) script[pc][script[pc][3] * 3 + 4], (int) script[pc][script[pc][3] * 3 + 5]);
                int startY = ByteUtils.combine((int) script[pc][script[pc][3] * 3 + 6], (int) script[pc][script[pc][3] * 3 + 7]);
                // Byte 2 is passed as val; -1 means no scene change.
                checkTriggerAndStart(script[pc][2], conditions, startX, startY, script[pc][script[pc][3] * 3 + 8]);
                return;
            }
            case 17:  // 切换到标题画面
            	// Switches to the title screen and leaves the script idle.
            	GameCanvas.getInstance().setScreen(TitleScreen.getInstance());
            	pause();
            	return;
            case 20: {  // 显示对话
                byte speakerType = script[pc][1];
                byte speakerId = script[pc][2];
                // Text index in bytes 5 and 6. Speaker type and id in bytes 1 and 2 pick the name
                // table.
                String text = stringTable[ByteUtils.combine((int) script[pc][5], (int) script[pc][6])];
                Dialog.getInstance();
                byte textIndex = Dialog.resolveFlag(speakerType, speakerId);
                Dialog dialog = Dialog.getInstance();
                char[] chars = text.toCharArray();
                String name;
                switch (speakerType) {
                    case 5:
                        name = GameData.nameTexts[speakerId];
                        break;
                    case 6:
                        name = GameData.heroNames[speakerId];
                        break;
                    case 7:
                    case 8:
                        name = GameData.enemyNames[speakerId];
                        break;
                    default:
                        name = "";
                        break;
                }
                dialog.show(textIndex, chars, name);
                // Speakers other than types 0 and 6 also play animation 8 on the sprite found by
                // type and id, and registers[0] holds its length in the same (n + 1) * 2 + 1 form.
                // The instruction still ends only when the dialog closes.
                if (speakerType != 6 && speakerType != 0) {
                    GameData.loadFaceSheet();
                    registers[0] = (GameData.faceSheet.frameSequences[8].length + 1 << 1) + 1;
                    registers[1] = findActor((int) speakerType, (int) speakerId);
                    GameScene.monsters[registers[1]].startEffect(8, 0);
                    stall();
                    return;
                }
                stall();
                return;
            }
            case 21: {  // 角色转向另一角色
                // Both actors are found by kind and a two-byte attribute; the first turns toward
                // the second.
                registers[1] = findActor((int) script[pc][1], ByteUtils.combine((int) script[pc][2], (int) script[pc][3]));
                registers[2] = findActor((int) script[pc][4], ByteUtils.combine((int) script[pc][5], (int) script[pc][6]));
                Sprite actor = GameScene.monsters[registers[1]];
                int dx = GameScene.monsters[registers[2]].x - GameScene.monsters[registers[1]].x;
                int dy = GameScene.monsters[registers[2]].y - GameScene.monsters[registers[1]].y;
                // The angle from ByteUtils.atan2 sets the facing, and that facing value is also
                // passed as the animation sequence.
                actor.angle = ByteUtils.atan2(dx, dy);
                GameScene.monsters[registers[1]].updateFacing();
                GameScene.monsters[registers[1]].setSequence(GameScene.monsters[registers[1]].facing);//方向转换，变更角色帧
                break;
            }
            case 22:
            	EffectPool.getInstance().releaseAll();
                break;
            case 23: // 存档
            	// The save name depends on currentSlot: slot 0 uses the first name, any other slot
            	// the second.
            	GameData.getInstance().save(GameData.currentSlot == 0 ? "2012_1" : "2012_2");
            	break;
            case 24: 
                // Label marker found by seekLabel and opcode 25; running over it just moves on.
                advance();
                return;
            case 25: // 跳转到标签（0=向后查找，1=向前查找，2=从头查找）
                // Byte 1 is the label and byte 2 the search direction. With no match pc stays put,
                // and advance() lands on the row after the label, or after this row.
                switch (script[pc][2]) {
                    case 0:
                        for (int n = pc + 1; n < script.length; n++) {
                            if (script[n][0] == 24 && script[n][1] == script[pc][1]) {
                                pc = n;
                                break;
                            }
                        }
                        break;
                    case 1:
                        // Backward search starts one row up, so row 0 has nothing behind it.
                        if (pc > 0) {
                            for (int n = pc - 1; n >= 0; n--) {
                                if (script[n][0] == 24 && script[n][1] == script[pc][1]) {
                                    pc = n;
                                    break;
                                }
                            }
                        }
                        break;
                    case 2:
                        for (int n = 0; n < script.length; n++) {
                            if (script[n][0] == 24 && script[n][1] == script[pc][1]) {
                                pc = n;
                                break;
                            }
                        }
                        break;
                }
                advance();
                return;
            case 26: { // 改变进度 -|0|+
                // The same operation is applied to all three progress arrays at this index, so
                // they are equal after a set.
                int index = ByteUtils.combine((int) script[pc][1], (int) script[pc][2]);
                byte op = script[pc][3];
                byte value = script[pc][4];
                switch (op) {
                    case -1:
                        GameData.progressA[index] = GameData.progressA[index] - (int) value;
                        GameData.progressB[index] = GameData.progressB[index] - (int) value;
                        GameData.progressC[index] = GameData.progressC[index] - (int) value;
                        break;
                    case 0:
                        GameData.progressA[index] = (int) value;
                        GameData.progressB[index] = (int) value;
                        GameData.progressC[index] = (int) value;
                        break;
                    case 1:
                        GameData.progressA[index] = GameData.progressA[index] + (int) value;
                        GameData.progressB[index] = GameData.progressB[index] + (int) value;
                        GameData.progressC[index] = GameData.progressC[index] + (int) value;
                        break;
                    default:
                        break;
                }
                advance();
                return;
            }
            case 27: 
                advance();
                return;
            case 28: // 解锁奖励项
            	// Byte 1 indexes the destination flag to set.
            	GameData.destinationsUnlocked[script[pc][1]] = true;
                break;
            case 29: {  // 条件判断，不满足时跳到对应的 else/end
                boolean matched = true;
                // Byte 2 counts the conditions, each a two-byte index and a value from byte 3. An
                // empty list always matches.
                for (int n = 0; n < (int) script[pc][2]; n++) {
                    if (GameData.progressA[ByteUtils.combine((int) script[pc][n * 3 + 3], (int) script[pc][n * 3 + 4])] != (int) script[pc][n * 3 + 5]) {
                        matched = false;
                        break;
                    }
                }
                if (!matched) {
                    // On failure, pc jumps to the first 30 (else) or 31 (end) row with the same id
                    // in byte 1, and advance() moves past it. A false test therefore runs the else
                    // body if there is one, or otherwise continues after the end.
                    for (int n = pc; n < script.length; n++) {
                        if ((script[n][0] == 30 || script[n][0] == 31) && script[n][1] == script[pc][1]) {
                            pc = n;
                            break;
                        }
                    }
                }
                advance();
                return;
            }
            case 30:
                // A 30 row is reached by running off the end of a true branch, so it skips to the
                // matching 31.
                for (int n = pc; n < script.length; n++) {
                    if (script[n][0] == 31 && script[n][1] == script[pc][1]) {
                        pc = n;
                        break;
                    }
                }
                advance();
                return;
            case 31:
                // End marker for opcodes 29 and 30.
                advance();
                return;
            case 32:  // 多路分支：按进度变量值跳到对应分支，否则跳到结尾
                // registers[0] records whether a case matched; registers[1] holds the progress
                // index being tested.
                registers[0] = 0;
                registers[1] = ByteUtils.combine((int) script[pc][2], (int) script[pc][3]);
                for (int n = pc + 1; n < script.length; n++) {
                    // Case rows are opcode 33 with the same id and a value byte equal to the
                    // progress value. With a value of 2, the 33 row whose byte 2 is 2 is taken.
                    if (script[n][0] == 33 && script[n][1] == script[pc][1] && (int) script[n][2] == GameData.progressA[registers[1]]) {
                    	registers[0] = 1;
                        pc = n;
                        break;
                    }
                }
                // No case matched, so pc jumps to the 36 end marker with the same id.
                if (registers[0] == 0) {
                    for (int n = pc + 1; n < script.length; n++) {
                        if (script[n][0] == 36 && script[n][1] == script[pc][1]) {
                            pc = n;
                            break;
                        }
                    }
                }
                advance();
                return;
            case 33: 
                advance();
                return;
            case 34: 
                // A 34 row ends a case body by jumping to the matching 35. With no 35 found it
                // returns without advancing.
                for (int n = pc + 1; n < script.length; n++) {
                    if (script[n][0] == 35 && script[n][1] == script[pc][1]) {
                        pc = n;
                        advance();
                        return;
                    }
                }
                return;
            case 35: 
                // Markers 35 and 36 only move on.
                advance();
                return;
            case 36: 
                advance();
                return;
            case 37: { // 设置软键文字及其跳转标签
                // Side 0 is the left soft key and 1 the right, as paint() draws them. label is the
                // opcode-24 label that handleKeys() seeks.
                byte side = script[pc][3];
                String text = stringTable[ByteUtils.combine((int) script[pc][1], (int) script[pc][2])];
                byte label = script[pc][4];
                textVisible[side] = true;
                textLines[side] = text;
                textKeys[side] = label;
                break;
            }
            case 38: { // 隐藏软键文字
                byte side = script[pc][1];
            	// Byte 1 picks the side whose label is hidden.
            	textVisible[side] = false;
                textLines[side] = null;
                break;
            }
            case 41:
                advance();
                return;
            case 42:
                switch (script[pc][1]) {
                    case 0:
                    	// Byte 2 non-zero sets the flag; zero clears it.
                    	GameScene.auxFlag = script[pc][2] != 0;
                        advance();
                        return;
                    case 1:
                    	GameScene.extraFlag = script[pc][2] != 0;
                        advance();
                        return;
                    default:
                        advance();
                        return;
                }
            default:
                // Unknown opcodes neither advance nor stall.
                return;
        }
        // Common exit for the cases that end with break.
        advance();
    }

    /**
     * Finds the first opcode-24 row with this label, searching from the top; with no match pc is
     * unchanged. advance() then moves to the row after the label, or after the current row.
     */
    public final void seekLabel(int label) {
        for (int i = 0; i < script.length; i++) {
            if (script[i][0] == 24 && script[i][1] == label) {
                pc = i;
                break;
            }
        }
        advance();
    }

    /**
     * Puts the scene in state 1 and leaves the script idle.
     */
    private void haltScript() {
    	GameScene.getInstance().setState(1);
    	pause();
    }

    /**
     * Tries the conditions in order and acts on the first match. With val other than -1 it skips
     * rows forward and advances; with val -1 a match halts the script. With no match, -1 just
     * moves on, while any other value records spawn position, facing and target scene, stalls so
     * execute() waits for the shake to end, and clears four progress entries.
     */
    private void checkTriggerAndStart(byte val, short[][] indices, int startX, int startY, byte startDir) {
        for (int i = 0; i < indices.length; i++) {
            if (GameData.progressA[indices[i][0]] == indices[i][1]) {
                if (val != -1) {
                    // Skips 2 * i rows and then advances: match 0 runs the next row and match 1
                    // the third row after this one.
                    pc = pc + (i << 1);
                    advance();
                    return;
                }
                haltScript();
                return;
            }
        }
        if (val == -1) {
            advance();
            return;
        }
        GameData.spawnX = startX;
        GameData.spawnY = startY;
        GameData.savedFacing = startDir;
        GameData.targetScene = val;
        // Timer and frame are reset before the stall that opcode 16 ticks in execute().
        GameScene.getInstance().setTimer((byte) -1, 0);
        GameCanvas.getInstance().setFrame(-1);
        stall();
        // The hero's exit hook runs only when a hero exists.
        if (GameState.hero != null) {
        	GameState.hero.onLevelExit();
        }
        GameScene.progressVisible = false;
        // These four progress entries are reset on the way to the new scene.
        GameData.progressA[119] = 0;
        GameData.progressA[118] = 0;
        GameData.progressA[97] = 0;
        GameData.progressA[98] = 0;
    }

    /**
     * Returns the first sprite with this kind and, except for kind 6, this attribute. When nothing
     * matches it returns 0, so a missing actor resolves to sprite 0.
     */
    private static int findActor(int kind, int attr) {
        switch (kind) {
            case 6:  // 类型 6 只按类型查找
                for (int i = 0; i < GameScene.spriteCount; i++) {
                    if (GameScene.monsters[i].type == kind) {
                        return i;
                    }
                }
                break;
            default:
                for (int i = 0; i < GameScene.spriteCount; i++) {
                    if (GameScene.monsters[i].type == kind && GameScene.monsters[i].attribute == attr) {
                        return i;
                    }
                }
                break;
        }
        return 0;
    }

    /**
     * Starts on the row after the first opcode-10 row whose conditions hold (count in byte 1,
     * triples from byte 2). It sets the flags directly instead of through advance(), so it works
     * even while frozen. With no match the script halts in state 1.
     */
    public final void checkConditionJump() {
        for (int i = 0; i < script.length; i++) {
            if (script[i][0] == 10) {
                boolean matched = true;
                for (int j = 0; j < (int) script[i][1]; j++) {
                    if (GameData.progressA[ByteUtils.combine((int) script[i][j * 3 + 2], (int) script[i][j * 3 + 3])] != (int) script[i][j * 3 + 4]) {
                        matched = false;
                        break;
                    }
                }
                if (matched) {
                    pc = i;
                    running = false;
                    advancing = true;
                    pc++;
                    return;
                }
            }
        }
        haltScript();
    }
}
