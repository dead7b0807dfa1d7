/*
 * Runs the in-game scene as a singleton screen: update advances a byte state machine (0 loads a
 * stage over eleven frames, 1 is live play, 2 a menu, 3 chest, purchase and message prompts, 4 a
 * message before the title screen, 6 scripted play, 7 a panel) and draw paints whatever that state
 * needs. Scene sprites live in the static monsters array; on odd frames they and the EffectPool
 * effects are insertion-sorted by depth, and painting merges the two sorted lists. Camera
 * position, flags and sprite lists are public statics read and written by other classes. The scene
 * also runs weather particles, floating texts, a queue of action notices, a text prompt with
 * options and an on-screen countdown.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScene implements GameScreen {
   /**
    * Lazily created by getInstance; the constructor is private, so this is the only instance.
    */
   private static GameScene instance;

   /**
    * Top-left of the 240 by 320 view in map pixels; followTarget keeps it inside the map, and
    * screen positions are world positions minus this value.
    */
   public static int cameraX;

   public static int cameraY;

   /**
    * Current scene state, 0 to 7 as dispatched by draw and update; set through setState so that
    * held keys are cleared on each change.
    */
   public static byte state = 0;

   /**
    * Scene sprites; only the first spriteCount entries are live, and addMonster grows the array
    * five slots at a time.
    */
   public static Sprite[] monsters;

   public static int spriteCount;

   /**
    * Indices into monsters in ascending order of y plus drawLayer shifted left by ten, so each
    * layer step outweighs 1024 pixels of y. Its length must stay equal to that of monsters,
    * because addMonster grows the two together.
    */
   public short[] sortOrder;

   /**
    * The entries of sortOrder whose sprite is in view, in the same depth order; only the first
    * visibleCount slots are valid, and sortVisible rebuilds them.
    */
   public short[] visibleOrder;

   public static int visibleCount;

   /**
    * Sprites flagged inCharacterList, in insertion order; each one's characterIndex holds the slot
    * it was given here when it was added.
    */
   public static MapCharacter[] characters = new MapCharacter[300];

   /**
    * Indices into characters of those in view, first visibleCharacterCount slots valid; unlike
    * visibleOrder they are kept in list order, not depth order.
    */
   public static short[] visibleCharacters = new short[300];

   public static int characterCount;

   public static int visibleCharacterCount;

   /**
    * Shared GameData singleton, used to clear and load stage tables during the loading steps.
    */
   private GameData dataStore;

   /**
    * Next loading step, 0 to 10; state 0 runs one step per update, so the loading screen, which
    * also receives this value, repaints between steps.
    */
   private byte loadStep;

   public static boolean showHud = false;

   /**
    * In states 1 and 6, draw checks showMenu, showTasks, showNotes and showRecords in that order,
    * and the first one set replaces the rest of the scene paint for that frame.
    */
   public static boolean showMenu = false;

   public static boolean showTasks = false;

   public static boolean showNotes = false;

   public static boolean showRecords = false;

   public static int menuIndex;

   /**
    * When 1 while showMenu is set, draw paints the wobble bar in place of the full menu.
    */
   public static int menuMode;

   /**
    * While set, draw paints the Dialog on top in every state, and states 3 and 6 pass updates to
    * it; states 3 and 4 also wait on it before moving on.
    */
   public static boolean messageShown = false;

   /**
    * Paints the shop over the scene and, in state 6, hides the health, progress and skill bars.
    */
   public static boolean shopOpen = false;

   public static boolean showWorldMap = false;

   public static boolean purchaseActive = false;

   private static boolean spareFlag = false;

   public static boolean auxFlag = false;

   public static boolean extraFlag = false;

   /**
    * When set, states 1 and 6 skip everything after the menu and tab checks, so only the Dialog
    * and purchase overlays are painted.
    */
   public static boolean paintSuspended = false;

   public static boolean reserveFlag = false;

   public static boolean backupFlag = false;

   /**
    * Frames of weather left. -1 keeps the weather running with no end, and when a positive count
    * reaches 0 the particle array is dropped; 0 or any other negative value draws nothing.
    */
   private int weatherTimer = 0;

   /**
    * When 0 or more, drawWorld fills the screen with this value through UiDraw.fillRect instead of
    * painting the map; load step 2 resets it to -1.
    */
   public int backgroundRegion = -1;

   public int overlayRegion = 0;

   public static boolean showOverlay = false;

   private int shakeX;

   private int shakeY;

   /**
    * Frames of camera shake left; shakeX and shakeY hold the offset currently added to the camera,
    * so that it can be taken off again on the next frame.
    */
   public int shakeTicks = 0;

   /**
    * Allocated by loadImages with 576 entries of one fixed value, and dropped by unload.
    */
   private int[] lightMap;

   /**
    * Loading-screen tips; setState(0) picks tipIndex at random among them.
    */
   public static final char[][] tips = {"强化武器可以提高攻击力和电量上限。".toCharArray(), "合理利用妖之眼可以解开很多难题。".toCharArray(), "提升各项属性都会强化自身能力。".toCharArray(), "携带充足的补给才能更安全。".toCharArray(), "提升技能等级可以同时提升属性。".toCharArray(), "商店提供了更多的强化选择。".toCharArray(), "使用电池或地图上的充电器补充电量".toCharArray(), "善用技能，事半功倍。".toCharArray(), "更大的电池容量是持续战斗的保障。".toCharArray(), "电量耗尽后会失去战斗能力。".toCharArray()};

   public static byte tipIndex;

   /**
    * Entry 0 is the frames left at 25 per second; entry 1 is the script label that ScriptRunner
    * seeks when the count runs out; see setTimer.
    */
   public static int[] timer = {0, 0};

   /**
    * One-shot request: each state that checks it paints the world once and then clears it;
    * refreshView and setState(2) raise it.
    */
   private static boolean redrawRequested = false;

   /**
    * 0 is idle, 1 a silent count-up, and 2 and 3 black bars closing over the screen;
    * transitionStep moves by 2 per painted frame, and setPhase seeds it.
    */
   private int transitionPhase;

   private int transitionStep;

   /**
    * Entry [0][0] caps the phase 1 count at 12 fifths and [1][0] sets where phase 2 starts; phase
    * 3 uses the length of row 1, not its value.
    */
   private int[][] transitionLengths = {{12}, {100}};

   /**
    * Counts update calls while progressA[1] is 2; draw divides it by 25 to get the elapsed seconds
    * for the countdown display.
    */
   private int countdownTicks = 0;

   private int countdownSeconds = 0;

   /**
    * Screen distances that the camera keeps between the target and each edge when followMargins is
    * set; see setViewBounds.
    */
   private static int viewMarginX;

   private static int viewMarginY;

   public static boolean followMargins;

   /**
    * One row per particle, 60 rows; column 0 is the remaining life, and 0 marks the row for
    * respawn on the next painted frame. The other columns depend on particleType, as laid out in
    * draw.
    */
   private short[][] particles;

   private byte particleType;

   /**
    * Horizontal slant factor for type 0 streaks; type 1 overwrites it for each particle, using it
    * as a scratch inner diameter.
    */
   private int particleWind;

   private boolean floatingTextsActive = false;

   /**
    * Columns: 0 frames left, 1 kind, 2 value, 3 and 4 world position, 5 and 6 per-frame motion, 7
    * starting duration, so column 7 minus column 0 is the elapsed frame count passed to the
    * drawer. The table grows by five rows when full.
    */
   private int[][] floatingTexts = new int[10][8];

   public boolean healthShown = false;

   /**
    * Set by setHealth; drawHealthBar paints only while this is set and then clears it, so the bar
    * is drawn on the frame after a change.
    */
   private boolean healthDirty = false;

   static boolean progressVisible = false;

   private int healthValue;

   private int healthMax;

   private int progressValue;

   private int progressMax;

   private int comboCount = 0;

   /**
    * Frames left in the combo window; state 1 update counts it down and zeroes comboCount once it
    * has run out.
    */
   private int comboTimer = 0;

   /**
    * Screen y of the skill bar, which slides between 320 and 350; see drawBackground.
    */
   private short skillBarY = 320;

   /**
    * Set when the player accepts a chest without enough gold, so dismissing the resulting message
    * opens the gold purchase menu; cleared when the reward page is shown.
    */
   private boolean goldShort = false;

   private boolean chestPromptActive = false;

   private boolean chestFlag = false;

   private Chest chest;

   private int chestPrice;

   private byte textLineCount = 0;

   private boolean textDialogVisible = false;

   private boolean selectionVisible = false;

   /**
    * Shared by the five-spot selection grid and the prompt options, so showing either one resets
    * the cursor the other used.
    */
   private byte cursor;

   /**
    * Wrapped prompt text, at most five lines; textLineCount of them are valid.
    */
   private char[][] textLines = new char[5][];

   private String[] textOptions = new String[2];

   /**
    * Circular queue over actionQueue: head is the notice on screen and tail the next free slot.
    * Equal values mean the queue is empty, and one slot always stays free, so a full queue holds
    * 39.
    */
   private byte queueHead = 0;

   private byte queueTail = 0;

   private int queueSize = 0;

   /**
    * Countdown from 25 for the notice at the head; each frame it is reduced by the queue length,
    * capped at 25.
    */
   private byte queueTimer = 25;

   private short[][] actionQueue = new short[40][];

   /**
    * Glyph index rows drawn by UiDraw.drawSprite, selected by the first value of a queued notice.
    */
   private static final short[][] actionGlyphs = {{243, 55, 152, 153, 165}, {4, 5, 154, 155, 156, 165}, {157, 158, 159, 160}, {66, 14}, {161, 77}, {161, 77, 162, 163}, {164, 89, 152, 153, 165}, {166, 167, 168, 152, 5, 96, 38, 4, 5}, {24, 14, 224, 225}, {157, 158, 244, 243}, {4, 5, 154, 114, 245}, {166, 254, 5, 154, 114, 245}};

   public static short[][] slotTable = new short[5][4];

   private GameScene() {
      // Binds the shared GameData store once.
      this.dataStore = GameData.getInstance();
   }

   public static GameScene getInstance() {
      // Creates the scene on first use; later calls return the same object.
      if (instance == null) {
         instance = new GameScene();
      }
      return instance;
   }

   public final void unload() {
      // Drops the scene-only buffer and the loaded stage and releases the camera's resources;
      // loadImages rebuilds the buffer and restarts loading.
      this.lightMap = null;
      GameData.getInstance().clearStage();
      Camera.getInstance().release();
   }

   public final void loadImages() {
      // Fills the 576-entry buffer with one constant, then enters state 0 so that update starts
      // the stepwise stage load.
      this.lightMap = new int[576];
      for (int idx = 0; idx < this.lightMap.length; idx++) {
         this.lightMap[idx] = -1728053248;
      }
      this.setState(0);
   }

   public static void setTimer(int minutes, int label) {
      // Minutes of 0 stop the timer, since drawWorld only counts while entry 0 is positive.
      if (minutes == 0) {
         timer[0] = 0;
      } else {
         // One extra minute is added, and drawWorld forces the count to 0 once it drops below 1500
         // frames, so the timer runs for the given minutes and shows whole minutes left. With
         // minutes 2 the count starts at 4499, shows 2 down to 3000 and then 1, and fires 3000
         // frames later on reaching 1499.
         timer[0] = (minutes + 1) * 25 * 60 - 1;
      }
      timer[1] = label;
   }

   // Draws monsters and effects merged by depth, then the countdown timer.
   private void drawWorld(Graphics graphics) {
      // A non-negative backgroundRegion replaces the map with a flat fill; otherwise the camera
      // buffer is moved to the current view and painted at the origin.
      if (this.backgroundRegion >= 0) {
         UiDraw.fillRect(graphics, this.backgroundRegion, 0, 0, 240, 320);
      } else {
         UiDraw.fillRect(graphics, 0, 0, 0, 240, 320);
         Camera.getInstance().moveTo(cameraX, cameraY);
         Camera.getInstance().paint(graphics, 0, 0);
      }
      int effectCount = EffectPool.getInstance().activeCount;
      int idx = 0;
      int effIdx = 0;
      EffectPool effectPool = EffectPool.getInstance();
      // Merges two lists that are already sorted by depth: monsters through visibleOrder, keyed on
      // y plus drawLayer shifted by ten, and effects through effectIndices, keyed on originY plus
      // depthOffset. The smaller key is always painted next.
      while (idx < visibleCount && effIdx < effectCount) {
         // The comparison is strict, so on equal keys the effect is drawn first and ends up behind
         // the sprite. Example: a sprite at y 200 with layer 1 has key 1224 and is painted after
         // an effect with key 500.
         if (monsters[visibleOrder[idx]].y + (monsters[visibleOrder[idx]].drawLayer << 10) < effectPool.effects[effectPool.effectIndices[effIdx]].originY + effectPool.effects[effectPool.effectIndices[effIdx]].depthOffset) {
            // Sprites with attribute -2 are not painted but still advance the merge.
            if (monsters[visibleOrder[idx]].attribute != -2) {
               monsters[visibleOrder[idx]].paint(graphics);
            }
            idx++;
         } else {
            effectPool.effects[effectPool.effectIndices[effIdx]].draw(graphics);
            effIdx++;
         }
      }

      // Whichever list remains after the merge is painted in its order.
      while (idx < visibleCount) {
         if (monsters[visibleOrder[idx]].attribute != -2) {
            monsters[visibleOrder[idx]].paint(graphics);
         }
         idx++;
      }

      while (effIdx < effectCount) {
         effectPool.effects[effectPool.effectIndices[effIdx]].draw(graphics);
         effIdx++;
      }

      // The countdown only advances on frames that call drawWorld, and it shows whole minutes at
      // 25 frames per second.
      if (timer[0] > 0) {
         UiDraw.drawNumberDigits(graphics, timer[0] / 25 / 60, 220, 160, 0, 40, 0, 0);
         timer[0]--;
         // Anything under one minute ends the timer at once; see setTimer.
         if (timer[0] < 1500) {
            timer[0] = 0;
         }

         // When the count reaches 0, the scene switches to scripted state 6 and the script jumps
         // to the label stored by setTimer.
         if (timer[0] == 0) {
            getInstance().setState(6);
            ScriptRunner.getInstance().seekLabel(timer[1]);
         }
      }
   }

   private void drawMonsters(Graphics graphics) {
      int idx = 0;
      // Repaints sprites with drawLayer 100 or more, then every active effect, over the transition
      // bars so that they stay visible.
      for (idx = 0; idx < visibleCount; idx++) {
         if (monsters[visibleOrder[idx]].drawLayer >= 100) {
            monsters[visibleOrder[idx]].paint(graphics);
         }
      }
      for (idx = 0; idx < EffectPool.getInstance().activeCount; idx++) {
         EffectPool.getInstance().effects[EffectPool.getInstance().effectIndices[idx]].draw(graphics);
      }
   }

   public static void refreshView() {
      // Asks the states that check redrawRequested to repaint the world once on the next draw.
      redrawRequested = true;
   }

   // Draws one segment-style digit; any other pattern draws a separator dot.
   private void redrawMarker(Graphics graphics, int pattern, int x, int y, int size) {
      // Stroke positions are built from the size plus 2-pixel gaps and reach 2*size+6 below y; the
      // countdown passes size 8 for digits, and pattern 10 with size 1 for each colon dot.
      switch(pattern) {
         case 0:
            UiDraw.drawDoubleLineEdge(graphics, x, y, size, true, false);
            UiDraw.drawDoubleLineEdge(graphics, x, y + 2, size, false, false);
            UiDraw.drawDoubleLineEdge(graphics, x + size, y + 2, size, false, true);
            UiDraw.drawDoubleLineEdge(graphics, x, y + 2 + size + 2, size, false, false);
            UiDraw.drawDoubleLineEdge(graphics, x + size, y + size + 4, size, false, true);
            UiDraw.drawDoubleLineEdge(graphics, x, y + size + 6 + size, size, true, true);
            break;
         case 1:
            UiDraw.drawDoubleLineEdge(graphics, x + size / 2, y, size + 2, false, false);
            UiDraw.drawDoubleLineEdge(graphics, x + size / 2, y + size + 4, size + 2, false, false);
            break;
         case 2:
            UiDraw.drawDoubleLineEdge(graphics, x, y, size, true, false);
            UiDraw.drawDoubleLineEdge(graphics, x + size, y + 2, size, false, true);
            UiDraw.drawDoubleLineEdge(graphics, x, y + size + 2 + 2, size, true, true);
            UiDraw.drawDoubleLineEdge(graphics, x, y + 2 + size + 2, size, false, false);
            UiDraw.drawDoubleLineEdge(graphics, x, y + size + 6 + size, size, true, true);
            break;
         case 3:
            UiDraw.drawDoubleLineEdge(graphics, x, y, size, true, false);
            UiDraw.drawDoubleLineEdge(graphics, x + size, y, size, false, true);
            UiDraw.drawDoubleLineEdge(graphics, x, y + 2 + size, size, true, true);
            UiDraw.drawDoubleLineEdge(graphics, x + size, y + 2 + size + 2, size, false, true);
            UiDraw.drawDoubleLineEdge(graphics, x, y + size + 4 + size + 2, size, true, true);
            break;
         case 4:
            UiDraw.drawDoubleLineEdge(graphics, x, y, size, false, false);
            UiDraw.drawDoubleLineEdge(graphics, x, y + 2 + size, size, true, false);
            UiDraw.drawDoubleLineEdge(graphics, x + size + 2, y, size, false, true);
            UiDraw.drawDoubleLineEdge(graphics, x + size + 2, y + 2 + size + 2, size, false, true);
            break;
         case 5:
            UiDraw.drawDoubleLineEdge(graphics, x, y, size, true, false);
            UiDraw.drawDoubleLineEdge(graphics, x, y + 2, size, false, false);
            UiDraw.drawDoubleLineEdge(graphics, x, y + 2 + size + 2, size, true, true);
            UiDraw.drawDoubleLineEdge(graphics, x + size, y + 2 + size + 2, size, false, true);
            UiDraw.drawDoubleLineEdge(graphics, x, y + size + 4 + size + 2, size, true, true);
            break;
         case 6:
            UiDraw.drawDoubleLineEdge(graphics, x, y, size, true, false);
            UiDraw.drawDoubleLineEdge(graphics, x, y + 2, size, false, false);
            UiDraw.drawDoubleLineEdge(graphics, x, y + 2 + size + 2, size, true, true);
            UiDraw.drawDoubleLineEdge(graphics, x, y + 2 + size + 2, size, false, false);
            UiDraw.drawDoubleLineEdge(graphics, x, y + size + 4 + size + 2, size, true, true);
            UiDraw.drawDoubleLineEdge(graphics, x + size, y + size + 4, size, false, true);
            break;
         case 7:
            UiDraw.drawDoubleLineEdge(graphics, x, y, size, true, false);
            UiDraw.drawDoubleLineEdge(graphics, x + size + 2, y, size + 2, false, true);
            UiDraw.drawDoubleLineEdge(graphics, x + size + 2, y + 2 + size, size + 2, false, true);
            break;
         case 8:
            UiDraw.drawDoubleLineEdge(graphics, x, y, size, true, false);
            UiDraw.drawDoubleLineEdge(graphics, x, y + 2, size, false, false);
            UiDraw.drawDoubleLineEdge(graphics, x + size, y + 2, size, false, true);
            UiDraw.drawDoubleLineEdge(graphics, x, y + 2 + size + 2, size, true, true);
            UiDraw.drawDoubleLineEdge(graphics, x, y + 2 + size + 2, size, false, false);
            UiDraw.drawDoubleLineEdge(graphics, x + size, y + size + 4, size, false, true);
            UiDraw.drawDoubleLineEdge(graphics, x, y + size + 4 + size + 2, size, true, true);
            break;
         case 9:
            UiDraw.drawDoubleLineEdge(graphics, x, y, size, true, false);
            UiDraw.drawDoubleLineEdge(graphics, x, y + 2, size, false, false);
            UiDraw.drawDoubleLineEdge(graphics, x + size, y + 2, size, false, true);
            UiDraw.drawDoubleLineEdge(graphics, x, y + 2 + size + 2, size, true, true);
            UiDraw.drawDoubleLineEdge(graphics, x + size, y + size + 4, size, false, true);
            UiDraw.drawDoubleLineEdge(graphics, x, y + size + 4 + size + 2, size, true, true);
            break;
         default:
            UiDraw.drawHLines(graphics, x, y, size, true);
            UiDraw.drawHLines(graphics, x, y + 1, size, true);
      }
   }

   private static void drawVignette(Graphics graphics) {
      // Four fills frame a 120 by 106 window at the screen centre: left and right bands 60 wide,
      // top and bottom bands 107 high. While fadeTotal is positive the bands shrink as fadeTick
      // grows. With fadeTotal 10 and fadeTick 5, the side bands are 30 wide and the top band is 54
      // high; when fadeTick equals fadeTotal, the sides vanish and the top and bottom bands are 1
      // pixel high.
      if (GameCanvas.fadeTotal > 0) {
         UiDraw.fillRect(graphics, 0, 0, 0, 60 - GameCanvas.fadeTick * 240 / 4 / GameCanvas.fadeTotal, 321);
         UiDraw.fillRect(graphics, 0, 0, 0, 240, 106 - GameCanvas.fadeTick * 320 / 3 / GameCanvas.fadeTotal + 1);
         UiDraw.fillRect(graphics, 0, 0, 213 + GameCanvas.fadeTick * 320 / 3 / GameCanvas.fadeTotal, 240, 106 - GameCanvas.fadeTick * 320 / 3 / GameCanvas.fadeTotal + 1);
         UiDraw.fillRect(graphics, 0, 180 + GameCanvas.fadeTick * 240 / 4 / GameCanvas.fadeTotal, 0, 60 - GameCanvas.fadeTick * 240 / 4 / GameCanvas.fadeTotal, 321);
      } else {
         UiDraw.fillRect(graphics, 0, 0, 0, 60, 321);
         UiDraw.fillRect(graphics, 0, 0, 0, 240, 107);
         UiDraw.fillRect(graphics, 0, 0, 213, 240, 107);
         UiDraw.fillRect(graphics, 0, 180, 0, 60, 321);
      }
   }

   // 绘制游戏场景.
   public final void draw(Graphics g) {
      // Menus and the world are painted per state; after the switch, the Dialog and purchase menu
      // are painted on top in every state, including when a case ends early with break.
      switch (state) {
         // The loading screen is shown with the current load step.
         case 0:
            GameMenu.getInstance();
            GameMenu.drawLoadingScreen(g, this.loadStep);
            break;
         case 1:
         case 6:
            // A pending one-shot repaint is served here too, although the play states below
            // usually repaint the world again.
            if (redrawRequested) {
               this.drawWorld(g);
               redrawRequested = false;
            }
            // The first overlay flag that is set takes the frame; break still lets the Dialog and
            // purchase overlays paint after the switch.
            if (showMenu) {
               if (menuMode == 1) {
                  GameMenu.getInstance().drawWobbleBar(g);
                  break;
               }
               GameMenu.getInstance().paint(g);
               break;
            }
            if (showTasks) {
               menuIndex = 0;
               GameMenu.getInstance().drawTaskTab(g);
               break;
            }
            if (showNotes) {
               menuIndex = 0;
               GameMenu.getInstance().drawNoteTab(g);
               break;
            }
            if (showRecords) {
               menuIndex = 0;
               GameMenu.getInstance().drawRecordTab(g);
               break;
            }
            if (!paintSuspended) {
               // camera shake
               if (this.shakeTicks > 0) {
                  // The previous offset is removed before a new one is added, so shaking never
                  // drifts the camera. Even frames pick a fresh offset of -1 to 1 horizontally and
                  // 3 to 4 vertically, and odd frames mirror it, giving a back-and-forth jolt.
                  cameraX -= this.shakeX;
                  cameraY -= this.shakeY;
                  if ((GameCanvas.frameCount & 1) == 0) {
                     this.shakeX = ByteUtils.randomRange(-1, 1);
                     this.shakeY = ByteUtils.randomRange(3, 4);
                  } else {
                     this.shakeX = -this.shakeX;
                     this.shakeY = -this.shakeY;
                  }
                  cameraX += this.shakeX;
                  cameraY += this.shakeY;
                  this.shakeTicks--;
               }

               // A full text page replaces the rest of the frame.
               if (GameMenu.textPageShown) {
                  GameMenu.getInstance().drawPageText(g);
                  break;
               }
               if (showWorldMap) {
                  GameMenu.getInstance().drawWorldMap(g);
               } else {
                  // The screen is cleared before the world, so areas the map does not cover are
                  // blank.
                  UiDraw.fillRect(g, 0, 0, 0, 240, 320);
                  this.drawWorld(g);
                  // The flag is cleared and set again only by an entry that is still alive, so
                  // this loop stops running once all texts have expired.
                  if (this.floatingTextsActive) {
                     this.floatingTextsActive = false;

                     for (int idx = 0; idx < this.floatingTexts.length; idx++) {
                        if (this.floatingTexts[idx][0] > 0) {
                           UiDraw.drawStatusIcon(g, this.floatingTexts[idx][1], this.floatingTexts[idx][2], this.floatingTexts[idx][3] - cameraX, this.floatingTexts[idx][4] - cameraY, this.floatingTexts[idx][7] - this.floatingTexts[idx][0], idx);
                           // Entries whose value column is 1 stay where they were placed; the
                           // others move by their per-frame step.
                           if (this.floatingTexts[idx][2] != 1) {
                              this.floatingTexts[idx][3] += this.floatingTexts[idx][5];
                              this.floatingTexts[idx][4] += this.floatingTexts[idx][6];
                           }

                           this.floatingTexts[idx][0]--;
                           this.floatingTextsActive = true;
                        }
                     }
                  }
                  // weather particles
                  if (this.weatherTimer > 0 || this.weatherTimer == -1) {
                     // Each particle type gives the row columns its own meaning; a row with life 0
                     // is respawned this frame and not drawn until the next one.
                     switch (this.particleType) {
                        case 0:
                           g.setColor(16777215);

                           for (byte idx = 0; idx < this.particles.length; idx++) {
                              // Type 0: column 1 is x, 2 is y and 3 is speed. A spawn x below 240
                              // starts on the top edge; beyond 240, y is set to the life and x is
                              // shifted left by it. Example: x 100 starts at (100, 0), and x 400
                              // with life 15 starts at (385, 15).
                              if (this.particles[idx][0] == 0) {
                                 this.particles[idx][0] = (short)ByteUtils.randomRange(13, 17);
                                 this.particles[idx][1] = (short)ByteUtils.randomRange(0, 560);
                                 this.particles[idx][2] = (short)(this.particles[idx][1] - 240);
                                 if (this.particles[idx][2] < 0) {
                                    this.particles[idx][2] = 0;
                                 } else {
                                    this.particles[idx][2] = this.particles[idx][0];
                                 }

                                 this.particles[idx][1] -= this.particles[idx][2];
                                 this.particles[idx][3] = (short)ByteUtils.randomRange(4, 20);
                              } else if (this.particles[idx][2] <= 320 && this.particles[idx][1] >= 0) {
                                 // The last four life frames draw an ellipse whose width doubles
                                 // each frame as the shift shrinks: speed 16 gives 2 by 1 at life
                                 // 4 and 16 by 8 at life 1.
                                 if (this.particles[idx][0] < 5) {
                                    g.drawArc(this.particles[idx][1] - (this.particles[idx][3] >> this.particles[idx][0]), this.particles[idx][2] - (this.particles[idx][3] >> this.particles[idx][0] >> 1), this.particles[idx][3] >> this.particles[idx][0] << 1, this.particles[idx][3] >> this.particles[idx][0], 0, 360);
                                 } else {
                                    // Above life 4 the code draws a streak slanted by particleWind
                                    // and moves it left by speed*wind/8 and down by twice the
                                    // speed; with wind 6 and speed 16 that is 12 left and 32 down
                                    // per frame.
                                    g.drawLine(this.particles[idx][1], this.particles[idx][2], this.particles[idx][1] + (this.particles[idx][3] * this.particleWind >> 4), this.particles[idx][2] - this.particles[idx][3]);
                                    this.particles[idx][1] -= this.particles[idx][3] * this.particleWind >> 3;
                                    this.particles[idx][2] += this.particles[idx][3] << 1;
                                 }

                                 this.particles[idx][0]--;
                              } else {
                                 this.particles[idx][0] = 0;
                              }
                           }
                           break;
                        case 1:
                           for (byte idx = 0; idx < this.particles.length; idx++) {
                              // Type 1: column 1 is a diameter of 4 to 8, column 2 is x, column 3
                              // is y starting up to 80 above the screen, and column 4 is a frame
                              // counter; each particle lives 45 frames.
                              if (this.particles[idx][0] == 0) {
                                 this.particles[idx][0] = 45;
                                 this.particles[idx][1] = (short)ByteUtils.randomRange(4, 8);
                                 this.particles[idx][2] = (short)ByteUtils.randomRange(-30, 270);
                                 this.particles[idx][3] = (short)ByteUtils.randomRange(-80, 0);
                                 this.particles[idx][4] = this.particles[idx][1];
                              } else {
                                 // Particles fall by their own diameter per frame, and every
                                 // fourth frame they shift sideways by up to twice the diameter.
                                 this.particles[idx][3] += this.particles[idx][1];
                                 if (this.particles[idx][4] > 2) {
                                    this.particles[idx][2] += ByteUtils.randomRange(-this.particles[idx][1] << 1, this.particles[idx][1] << 1);
                                    this.particles[idx][4] = 0;
                                 } else {
                                    this.particles[idx][4]++;
                                 }

                                 g.setColor(5592575);
                                 g.fillArc(this.particles[idx][2] - (this.particles[idx][1] >> 1), this.particles[idx][3] - (this.particles[idx][1] >> 1), this.particles[idx][1], this.particles[idx][1], 0, 360);
                                 g.setColor(16777215);
                                 // The inner disc is the diameter less 2 and less an eighth, so 8
                                 // gives 5; particleWind only holds it for these two calls.
                                 this.particleWind = (byte)(this.particles[idx][1] - 2 - (this.particles[idx][1] >> 3));
                                 g.fillArc(this.particles[idx][2] - (this.particleWind >> 1), this.particles[idx][3] - (this.particleWind >> 1), this.particleWind, this.particleWind, 0, 360);
                                 this.particles[idx][0]--;
                                 // Leaving the bottom or either side ends the particle early.
                                 if (this.particles[idx][3] > 320 || this.particles[idx][2] < 0 || this.particles[idx][2] > 240) {
                                    this.particles[idx][0] = 0;
                                 }
                              }
                           }
                           break;
                        case 2:
                           for (byte idx = 0; idx < this.particles.length; idx++) {
                              // Type 2: life of 300 to 500, column 1 a size of 1 to 5, 2 x, 3 y,
                              // and 4 a frame counter. A draw from 0 to 560 spreads spawns along
                              // the top edge and, past 240, down the right edge, so 400 spawns at
                              // (240, 160).
                              if (this.particles[idx][0] == 0) {
                                 this.particles[idx][0] = (short)ByteUtils.randomRange(300, 500);
                                 this.particles[idx][1] = (short)ByteUtils.randomRange(1, 5);
                                 this.particles[idx][2] = (short)ByteUtils.randomRange(0, 560);
                                 if (this.particles[idx][2] < 240) {
                                    this.particles[idx][3] = 0;
                                 } else {
                                    this.particles[idx][3] = (short)(this.particles[idx][2] - 240);
                                 }

                                 if (this.particles[idx][2] > 240) {
                                    this.particles[idx][2] = 240;
                                 }

                                 this.particles[idx][4] = this.particles[idx][1];
                              } else {
                                 // The counter is never reset, so after the first few frames every
                                 // frame adds jitter of up to three quarters of the size.
                                 if (this.particles[idx][4] > 2) {
                                    this.particles[idx][2] += ByteUtils.randomRange(-(this.particles[idx][1] * 6 >> 3), this.particles[idx][1] * 6 >> 3);
                                 } else {
                                    this.particles[idx][4]++;
                                 }

                                 // Drift is left by three eighths of the size and down by half of
                                 // it: size 4 moves 1 left and 2 down.
                                 this.particles[idx][2] -= this.particles[idx][1] * 3 >> 3;
                                 this.particles[idx][3] += this.particles[idx][1] >> 1;
                                 this.particles[idx][0]--;

                                 // Each frame picks one of three colours at random, so the
                                 // particles flicker.
                                 switch (ByteUtils.randomRange(0, 2)) {
                                    case 0:
                                       g.setColor(12679365);
                                       break;
                                    case 1:
                                       g.setColor(7035029);
                                       break;
                                    case 2:
                                       g.setColor(9004471);
                                       break;
                                    default:
                                       break;
                                 }

                                 // Two crossing rectangles form a small plus shape.
                                 g.fillRect(this.particles[idx][2] + (this.particles[idx][1] >> 2), this.particles[idx][3], this.particles[idx][1] >> 1, this.particles[idx][1]);
                                 g.fillRect(this.particles[idx][2], this.particles[idx][3] + (this.particles[idx][1] >> 2), this.particles[idx][1], this.particles[idx][1] >> 1);
                                 // Particles expire 20 pixels past the left edge or 15 below the
                                 // bottom; otherwise they expire when their life reaches 0.
                                 if (this.particles[idx][2] < -20 || this.particles[idx][3] > 335) {
                                    this.particles[idx][0] = 0;
                                 }
                              }
                           }
                           break;
                        case 4:
                           // Type 4 blacks out the screen without using particle rows; type 3 and
                           // any other type draw nothing.
                           g.setColor(0);
                           g.fillRect(0, 0, 240, 320);
                           break;
                        default:
                           break;
                     }

                     // Only a positive timer counts down; the -1 setting never expires.
                     if (this.weatherTimer > 0 && --this.weatherTimer == 0) {
                        this.particles = null;
                     }
                  }
               }
               // Play state 1 paints the HUD. Scripted state 6 paints it only while neither the
               // selection grid nor the shop is open, then lets the script paint.
               switch (state) {
                  case 1:
                     this.drawHealthBar(g);
                     this.drawProgressBar(g);
                     drawPanel(g);
                     this.drawBackground(g);
                     break;
                  case 6:
                     if (!this.selectionVisible && !shopOpen) {
                        this.drawHealthBar(g);
                        this.drawProgressBar(g);
                        this.drawBackground(g);
                     }
                     ScriptRunner.getInstance().paint(g);
                     break;
                  default:
                     break;
               }

               // Draws one of two UI image frames at (190, 50), chosen by progress flags; other
               // values draw neither.
               if (GameData.progressA[8] == 1 || GameData.progressA[8] == 2) {
                  if (GameData.progressA[165] == 0) {
                     GameMenu.uiImage.draw(g, 0, 190, 50);
                  } else if (GameData.progressA[165] == 1) {
                     GameMenu.uiImage.draw(g, 1, 190, 50);
                  }
               }

               if (GameData.progressA[1] == 2) {
                  // Shows two minutes counting down as 00:0M:SS from the elapsed ticks; from 120
                  // seconds on, it stops drawing and sets two progress entries instead.
                  this.countdownSeconds = this.countdownTicks / 25;
                  if (this.countdownSeconds < 120) {
                     int minutes = this.countdownSeconds / 60;
                     int decs = this.countdownSeconds / 10;
                     int units = this.countdownSeconds % 10;
                     int[] shade = new int[144];

                     for (int idx = 0; idx < shade.length; idx++) {
                        shade[idx] = 1358485624;
                     }

                     GameMenu.getInstance();
                     GameMenu.drawBorderedRect(g, 125, 10, 96, 28, 1110514, 993345);
                     this.redrawMarker(g, 0, 135, 11, 8);
                     this.redrawMarker(g, 0, 147, 11, 8);
                     this.redrawMarker(g, 10, 160, 18, 1);
                     this.redrawMarker(g, 10, 160, 30, 1);
                     this.redrawMarker(g, 0, 167, 11, 8);
                     // Minute digit: 2 at the start, 1 up to and including second 60, then 0.
                     if (this.countdownSeconds <= 0 && minutes == 0) {
                        this.redrawMarker(g, 2, 179, 11, 8);
                     } else if (minutes == 0) {
                        this.redrawMarker(g, 1, 179, 11, 8);
                     } else if (minutes == 1) {
                        if (this.countdownSeconds == 60) {
                           this.redrawMarker(g, 1, 179, 11, 8);
                        } else {
                           this.redrawMarker(g, 0, 179, 11, 8);
                        }
                     }

                     this.redrawMarker(g, 10, 191, 18, 1);
                     this.redrawMarker(g, 10, 191, 30, 1);
                     // Seconds shown are 120 minus the elapsed seconds, within the current minute.
                     // Traces: elapsed 1 shows 01:59, 10 shows 01:50, 60 shows 01:00, 61 shows
                     // 00:59 and 119 shows 00:01.
                     if (decs <= 5 && this.countdownSeconds > 0) {
                        if (units == 0) {
                           this.redrawMarker(g, 5 - decs + 1, 196, 11, 8);
                        } else {
                           this.redrawMarker(g, 5 - decs, 196, 11, 8);
                        }
                     } else if (decs <= 12 && this.countdownSeconds > 0 && this.countdownSeconds != 60) {
                        if (units == 0) {
                           this.redrawMarker(g, 5 - (decs - 6) + 1, 196, 11, 8);
                        } else {
                           this.redrawMarker(g, 5 - (decs - 6), 196, 11, 8);
                        }
                     } else {
                        this.redrawMarker(g, 0, 196, 11, 8);
                     }

                     if (units == 0) {
                        this.redrawMarker(g, 0, 208, 11, 8);
                     } else {
                        this.redrawMarker(g, 10 - units, 208, 11, 8);
                     }
                  } else {
                     GameData.progressA[1] = 3;
                     GameData.progressA[212] = 1;
                  }
               }

               // Once a press has lasted more than 13 short ticks and long ticks have begun, a bar
               // is drawn 55 pixels above the hero: a 50-pixel dark track with a fill of two
               // pixels per long tick, so 10 ticks fill 20 pixels.
               if (GameCanvas.shortPressTicks > 13 && GameCanvas.longPressTicks > 0) {
                  int charge = GameCanvas.longPressTicks;
                  g.setColor(0);
                  g.fillRect(GameState.hero.x - cameraX, GameState.hero.y - cameraY - 55, 50, 5);
                  g.setColor(16711680);
                  g.fillRect(GameState.hero.x - cameraX, GameState.hero.y - cameraY - 55, charge * 2, 5);
               }

               // The static frame is drawn whenever GameState is ready; during a fade, the
               // shrinking frame is drawn and fadeTick advances one step per painted frame.
               if (GameState.getInstance().ready) {
                  drawVignette(g);
               }

               if (GameCanvas.fadeTick < GameCanvas.fadeTotal) {
                  drawVignette(g);
                  GameCanvas.fadeTick++;
               }

               if (showHud) {
                  Dialog.getInstance().renderTitle(g);
               }

               if (showOverlay) {
                  UiDraw.fillRect(g, this.overlayRegion, 0, 0, 240, 320);
               }

               if (this.textDialogVisible) {
                  this.drawDialog(g);
               }

               // Five cursor spots: 0 and 1 on a top row 109 pixels apart, 2 in the centre, and 3
               // and 4 on a bottom row.
               if (this.selectionVisible) {
                  if (this.cursor <= 1) {
                     GameMenu.getInstance().paintCursor(g, 0, 45, 60, 43 + this.cursor * 109, 69);
                  } else if (this.cursor == 2) {
                     GameMenu.getInstance().paintCursor(g, 0, 45, 60, 98, 130);
                  } else {
                     GameMenu.getInstance().paintCursor(g, 0, 45, 60, 43 + (this.cursor - 3) * 109, 189);
                  }
               }

               if (shopOpen) {
                  GameMenu.getInstance().paintShop(g);
               }

               // queued action notices
               if (this.queueHead != this.queueTail) {
                  GameMenu.getInstance().drawColorBlock(g, 7, 60, 264, 120, 20);
                  // Only the head notice is shown, and column 0 picks its glyph row. Kind 4 adds
                  // an item icon from columns 1 and 2, plus a count from column 3 placed after the
                  // item name's width at 12 pixels per character; kind 5 adds the number in column
                  // 1.
                  switch (this.actionQueue[this.queueHead][0]) {
                     case 0:
                     case 1:
                     case 2:
                     case 3:
                     case 6:
                     case 7:
                     case 9:
                     case 10:
                     case 11:
                        UiDraw.drawSprite(g, actionGlyphs[this.actionQueue[this.queueHead][0]], 5, 120, 274, 2);
                        break;
                     case 4:
                        UiDraw.drawSprite(g, actionGlyphs[4], 0, 70, 274, 1);
                        GameMenu.getInstance();
                        GameMenu.drawIconPiece(g, this.actionQueue[this.queueHead][1], this.actionQueue[this.queueHead][2], 106, 274, 1);
                        UiDraw.drawSprite(g, 3, 106 + LevelData.altStats[this.actionQueue[this.queueHead][1]][this.actionQueue[this.queueHead][2] << 1].length * 12, 274, 1, 6);
                        UiDraw.drawNumber(g, this.actionQueue[this.queueHead][3], 113 + LevelData.altStats[this.actionQueue[this.queueHead][1]][this.actionQueue[this.queueHead][2] << 1].length * 12, 274, 1, 6);
                        break;
                     case 5:
                        UiDraw.drawSprite(g, actionGlyphs[5], 0, 70, 274, 1);
                        UiDraw.drawNumber(g, this.actionQueue[this.queueHead][1], 130, 274, 1, 6);
                        break;
                     default:
                        break;
                  }

                  // Queue length with wrap-around: tail 3 and head 38 give 3 + 40 - 38 = 5.
                  if (this.queueTail > this.queueHead) {
                     this.queueSize = this.queueTail - this.queueHead;
                  } else {
                     this.queueSize = this.queueTail + this.actionQueue.length - this.queueHead;
                  }

                  // A longer queue drains faster: a single notice stays 26 frames, with 5 queued
                  // each lasts 6 frames, and with 25 or more queued each lasts 2.
                  this.queueTimer -= this.queueSize > 25 ? 25 : this.queueSize;
                  if (this.queueTimer < 0) {
                     this.queueHead = ++this.queueHead >= this.actionQueue.length ? (byte) 0 : this.queueHead;
                     this.queueTimer = 25;
                  }
               }

               // Phase 1 only counts up, two per frame, until step/5 reaches 12; it then pins the
               // step at 59 and returns to phase 0, repainting just the top-layer sprites and
               // effects meanwhile.
               if (this.transitionPhase == 1) {
                  this.transitionStep++;
                  this.transitionStep++;
                  if (this.transitionStep / 5 >= this.transitionLengths[0][0]) {
                     this.transitionStep = this.transitionLengths[0][0] * 5 - 1;
                     this.transitionPhase = 0;
                  }

                  this.drawMonsters(g);
                  break;
               }
               // Any phase other than 2 or 3 ends the scene paint here.
               if (this.transitionPhase != 2 && this.transitionPhase != 3) {
                  break;
               }
               // Seventeen black bands, one every 20 pixels, grow as the step falls: their height
               // is 143 minus the step, so they appear at 143 and fully cover the screen by 123.
               // setPhase(2) starts at 499, leaving 178 frames before any bands show; setPhase(3)
               // starts at 4, which is already black.
               if (this.transitionStep <= 143) {
                  g.setColor(0);

                  for (int idx = 0; idx < 17; idx++) {
                     g.fillRect(0, idx * 20, 240, 143 - this.transitionStep);
                  }
               }

               // The step stops at 0, so the screen stays covered until another phase is set.
               this.transitionStep--;
               this.transitionStep--;
               if (this.transitionStep / 5 <= 0) {
                  this.transitionStep = 0;
               }

               this.drawMonsters(g);
            }
            break;
         // Menu state: the world is repainted once on request, then the menu every frame.
         case 2:
            if (redrawRequested) {
               this.drawWorld(g);
               redrawRequested = false;
            }

            GameMenu.getInstance().paint(g);
            break;
         // Prompt state: the world and HUD are painted only on request, and the prompt every frame
         // on top of what is already there.
         case 3:
            if (redrawRequested) {
               this.drawWorld(g);
               this.drawHealthBar(g);
               drawPanel(g);
               redrawRequested = false;
            }

            if (this.textDialogVisible) {
               this.drawDialog(g);
            }
            break;
         // State 4 paints only a requested world repaint; the Dialog follows after the switch.
         case 4:
            if (redrawRequested) {
               this.drawWorld(g);
               redrawRequested = false;
            }
            break;
         // Panel state: the world, panel and skill bar are painted once on request, and the panel
         // every frame.
         case 7:
            if (redrawRequested) {
               this.drawWorld(g);
               drawPanel(g);
               this.drawBackground(g);
               redrawRequested = false;
            }

            GameMenu.getInstance();
            GameMenu.paintPanel(g);
            break;
         default:
            break;
      }

      // Overlays painted last, in every state.
      if (messageShown) {
         Dialog.getInstance().render(g);
      }

      if (purchaseActive) {
         PurchaseMenu.getInstance().paint(g);
      }
   }

   public final void setPhase(int phase) {
      // Seeds transitionStep for the phase before storing the phase. Phases 0 and 1 count from 0,
      // phase 2 from transitionLengths[1][0]*5-1, which is 499, and phase 3 from that row's length
      // times 5 minus 1, which is 4.
      switch (phase) {
         case 0:
         case 1:
            this.transitionStep = 0;
            break;
         case 2:
            this.transitionStep = this.transitionLengths[1][0] * 5 - 1;
            break;
         case 3:
            this.transitionStep = this.transitionLengths[1].length * 5 - 1;
            break;
         default:
            break;
      }

      this.transitionPhase = phase;
   }

   // 游戏场景的主更新方法
   public final void update() {
      // Counts frames for the countdown display while progress entry 1 is 2, whatever the state.
      if (GameData.progressA[1] == 2) {
         this.countdownTicks++;
      }

      switch (state) {
         case 0:
            // One loading step per update: each case runs, then loadStep is bumped below, except
            // step 10, which leaves through return.
            switch (this.loadStep) {
               case 0:
                  // Step 0 marks the canvas busy and clears weather, music, tiles, stage data,
                  // keys and shake before anything new loads.
                  GameCanvas.setBusy(true);
                  this.setParticleEffect((byte) -1, 0);
                  SoundSettings.stopMusic();
                  GameData.clearTiles();
                  this.dataStore.clearStage();
                  GameCanvas.keyState = 0;
                  this.shakeTicks = 0;
                  break;
               case 1:
                  GameCanvas.getInstance().reset();
                  break;
               case 2:
                  // The scene id must be set before steps 2 and 3 load the tables and stage for
                  // it.
                  GameData.setSceneId(GameData.targetScene);
                  this.dataStore.loadAllTables();
                  this.backgroundRegion = -1;
                  break;
               case 3:
                  this.dataStore.loadStage(GameData.targetScene);
                  break;
               case 4:
                  GameData.loadSceneScript(GameData.targetScene);
                  // Once the scene script is loaded, every sprite starts out counted as visible.
                  // The order arrays are sized to monsters so that addMonster can grow all three
                  // together, and sortOrder starts as the identity order.
                  visibleCount = spriteCount;
                  this.sortOrder = new short[monsters.length];
                  this.visibleOrder = new short[monsters.length];

                  for (short idx = 0; idx < spriteCount; idx++) {
                     this.sortOrder[idx] = idx;
                  }

                  // A pet is loaded when the first slot holds an id other than -1.
                  if (GameState.slots != null && GameState.slots[0][0] != -1) {
                     Pet pet;
                     (pet = new Pet()).load(GameState.slots[0][0]);
                  }

                  GameData.loadEffectSheet();
                  GameData.loadSkillSheets();
                  GameData.loadDigitSheets();
                  break;
               case 5:
                  // The hero is placed, faced and given its sequence for direction 0, and the
                  // camera is moved onto the spawn point before step 7 snaps the camera buffer to
                  // it.
                  GameState.hero.setPosition(GameData.spawnX, GameData.spawnY);
                  GameState.hero.setFacing((byte) GameData.savedFacing);
                  GameState.hero.setSequence(GameState.hero.mapDirection(0));
                  followTarget(GameData.spawnX, GameData.spawnY);
                  GameState.hero.onUpdate();
                  break;
               case 6:
                  ScriptRunner.getInstance().checkConditionJump();
                  break;
               case 7:
                  Camera.getInstance().clearBuffer();
                  Camera.getInstance().snapTo(cameraX, cameraY);
                  break;
               case 8:
                  GameState.getInstance().setAnimation(GameState.flags[0]);
                  EffectPool.getInstance().releaseAll();
                  break;
               case 9:
                  // Clears floating texts, the combo and the GameState state, so nothing carries
                  // over from the previous stage.
                  this.floatingTextsActive = false;

                  for (int idx = 0; idx < this.floatingTexts.length; idx++) {
                     this.floatingTexts[idx][0] = 0;
                  }

                  this.comboCount = 0;
                  GameCanvas.getInstance().reset();
                  GameState.state = 0;
                  break;
               case 10:
                  // Last step: ends busy mode, starts the stage music, shows the stage name and
                  // description, enters scripted state 6, runs the script once and builds the
                  // visible lists; loadStep goes back to 0 for the next load.
                  GameCanvas.setBusy(false);
                  SoundSettings.setTrack(GameData.musicTrack);
                  this.loadStep = 0;
                  Dialog.getInstance().show(GameData.stageName, GameData.stageDescription, 40, 1);
                  this.setState(6);
                  ScriptRunner.getInstance().run();
                  this.sortVisible();
                  this.loadStep = 0;
                  return;
               default:
                  break;
            }

            this.loadStep++;
            return;
         case 1:
            // Live play: every sprite ticks and updates, then the game state updates, then the
            // camera follows the hero.
            for (int idx = 0; idx < spriteCount; idx++) {
               monsters[idx].tick();
               monsters[idx].update();
            }

            GameState.getInstance().update();
            followTarget(GameState.hero.x, GameState.hero.y);
            // A script jump requested during play is run straight away.
            if (ScriptRunner.jumpPending) {
               ScriptRunner.getInstance().run();
            }

            // The combo count survives only while the timer set by flashCombo is still running.
            if (this.comboTimer > 0) {
               this.comboTimer--;
            } else {
               this.comboCount = 0;
            }

            EffectPool pool = EffectPool.getInstance();

            // Effects that can no longer move are reset and removed by shifting later indices
            // left; idx is stepped back so that the entry shifted into the same position is
            // checked too.
            for (int idx = 0; idx < pool.activeCount; idx++) {
               if (!pool.effects[pool.effectIndices[idx]].canMove()) {
                  pool.effects[pool.effectIndices[idx]].reset();

                  for (int next = idx; next < pool.activeCount - 1; next++) {
                     pool.effectIndices[next] = pool.effectIndices[next + 1];
                  }

                  idx--;
                  pool.activeCount--;
               }
            }

            // insertion sort of the effects by depth
            if ((GameCanvas.frameCount & 1) != 0) {
               // One forward pass of insertion sort keeps effectIndices ascending by originY plus
               // depthOffset. The prefix before pos is always sorted, so each out-of-order entry
               // is inserted once. Example keys 10, 30, 20: at pos 1, the 20 is moved back to just
               // after 10, giving 10, 20, 30.
               for (short pos = 0; pos < pool.activeCount - 1; pos++) {
                  if (pool.effects[pool.effectIndices[pos]].originY + pool.effects[pool.effectIndices[pos]].depthOffset > pool.effects[pool.effectIndices[pos + 1]].originY + pool.effects[pool.effectIndices[pos + 1]].depthOffset) {
                     short moved = pool.effectIndices[pos + 1];

                     // Scans back for the last entry whose key is not above the moved one;
                     // inserting after it keeps equal keys in their old order.
                     for (short back = pos; back >= 0; back--) {
                        if (pool.effects[moved].originY + pool.effects[moved].depthOffset >= pool.effects[pool.effectIndices[back]].originY + pool.effects[pool.effectIndices[back]].depthOffset) {
                           for (int shift = pos + 1; shift > back + 1; shift--) {
                              pool.effectIndices[shift] = pool.effectIndices[shift - 1];
                           }

                           pool.effectIndices[back + 1] = moved;
                           break;
                        }

                        // If there is no such entry, the moved index goes to the front.
                        if (back == 0) {
                           for (int shift = pos + 1; shift > back; shift--) {
                              pool.effectIndices[shift] = pool.effectIndices[shift - 1];
                           }

                           pool.effectIndices[back] = moved;
                        }
                     }
                  }
               }
            }

            // Effects are refreshed and sortVisible is called every frame, although sortVisible
            // itself only works on odd frames.
            EffectPool.getInstance().refreshAll();
            this.sortVisible();
            return;
         case 2:
            GameMenu.getInstance().handleInput();
            return;
         case 3:
            // The purchase menu has priority over the chest prompt and messages. When its update
            // returns false it has closed, and the item it was opened for decides what follows.
            if (purchaseActive) {
               if (!PurchaseMenu.getInstance().update()) {
                  purchaseActive = false;
                  PurchaseMenu.getInstance();
                  switch (PurchaseMenu.currentItemId()) {
                     case 3:
                        // Item 3 with the hero dead sets health to getStat(3), the value drawPanel
                        // divides health by, and restarts the stage by re-entering loading state
                        // 0.
                        if (GameState.hero.health <= 0) {
                           GameState.hero.health = GameState.hero.getStat((byte) 3);
                           // When the current slot's first info entry is 0, the game data is
                           // reloaded and GameState is recreated and installed with this screen;
                           // otherwise the slot's save is loaded by its fixed name.
                           if (GameData.slotInfo[GameData.currentSlot][0] == 0) {
                              GameData.getInstance().reload();
                              GameState.getInstance().inMenu = false;
                              GameState.create();
                              GameCanvas.getInstance().setScreen(getInstance());
                              getInstance().setState(0);
                              return;
                           }
                           switch (GameData.currentSlot) {
                              case 0:
                                 GameData.getInstance().load("2012_1");
                                 break;
                              case 1:
                                 GameData.getInstance().load("2012_2");
                                 break;
                              default:
                                 break;
                           }

                           GameState.getInstance().inMenu = false;
                           getInstance().setState(0);
                           return;
                        }
                        this.setState(1);
                        return;
                     default:
                        this.setState(1);
                        return;
                  }
               }
               break;
            }
            // Chest prompt: while a message is up it waits for confirmation; otherwise it reads
            // the two-option choice.
            if (this.chestPromptActive) {
               if (messageShown) {
                  if (GameCanvas.isPressed(12304)) {
                     this.chestPromptActive = false;
                     messageShown = false;
                     this.textDialogVisible = false;
                     // Confirming a shortage message opens the gold purchase menu; any other
                     // dismissal returns to play.
                     if (GameState.gold < this.chestPrice) {
                        if (this.goldShort) {
                           PurchaseMenu.getInstance().enter(PurchaseMenu.goldItems, 2);
                           purchaseActive = true;
                           break;
                        }
                        this.setState(1);
                        break;
                     }
                     this.setState(1);
                     break;
                  }
               } else {
                  // The cancel key leaves the prompt without buying.
                  if (GameCanvas.isPressed(8192)) {
                     this.setState(1);
                     this.chestPromptActive = false;
                     this.textDialogVisible = false;
                     break;
                  }
                  switch (this.updateDialogChoice()) {
                     case 0:
                        // Option 0 buys when affordable: the gold is taken, the loot table's
                        // effects are spawned, effect 6 is added on the chest, the chest's
                        // attribute is marked unlocked, and play resumes.
                        if (GameState.gold >= this.chestPrice) {
                           GameState.getInstance();
                           GameState.addGold(-this.chestPrice);
                           LevelData.spawnSpriteEffects(this.chest.lootTableId, this.chest);
                           EffectPool.getInstance().addEffect(this.chest, 6);
                           GameData.unlocked[this.chest.attribute] = true;
                           this.setState(1);
                           this.chestPromptActive = false;
                           return;
                        }
                        // Otherwise a shortage message is shown, and goldShort makes its dismissal
                        // open the purchase menu.
                        Dialog.getInstance().show(5, "金钱不足!".toCharArray());
                        this.goldShort = true;
                        return;
                     case 1:
                        // Option 1 shows the chest's reward page; dismissing it ends the prompt
                        // without buying.
                        Dialog.getInstance().showRewardPage(this.chest.lootTableId);
                        this.goldShort = false;
                        break;
                     default:
                        break;
                  }
               }
               return;
            }
            // A plain message returns to play once the Dialog clears messageShown.
            if (messageShown) {
               Dialog.getInstance().update();
               if (!messageShown) {
                  this.setState(1);
                  return;
               }
            }
            break;
         case 4:
            // Confirming the message leaves the scene for the title screen.
            if (messageShown && GameCanvas.isPressed(12304)) {
               messageShown = false;
               GameCanvas.getInstance().setScreen(TitleScreen.getInstance());
               return;
            }
            break;
         case 6:
            // Scripted play: the script runs, and sprites of type 11 tick and update. Then the
            // Dialog and script keys are handled, the lists are refreshed, and every sprite gets
            // an update, so type 11 sprites update twice per frame.
            ScriptRunner.getInstance().run();

            for (int idx = 0; idx < spriteCount; idx++) {
               if (monsters[idx].type == 11) {
                  monsters[idx].tick();
                  monsters[idx].update();
               }
            }

            GameMenu.getInstance();
            if (messageShown) {
               Dialog.getInstance().update();
            }

            ScriptRunner.getInstance().handleKeys();
            EffectPool.getInstance().refreshAll();
            this.sortVisible();

            for (int idx = 0; idx < spriteCount; idx++) {
               monsters[idx].update();
            }
            return;
         case 7:
            GameMenu.getInstance();
            GameMenu.refreshMenu();
            break;
         default:
            break;
      }
   }

   public static void setViewBounds(int marginX, int marginY, boolean follow) {
      followMargins = follow;
      // A horizontal margin of 120 is stored as 112, which leaves a 16-pixel band in the middle of
      // the 240-pixel view instead of none.
      if (marginX == 120) {
         viewMarginX = 112;
      } else {
         viewMarginX = marginX;
      }

      viewMarginY = marginY;
   }

   public static void followTarget(int targetX, int targetY) {
      // With margins, the target's screen position is kept between the margin and the screen size
      // minus it; for example, viewMarginX 40 keeps its screen x within 40 to 200.
      if (followMargins) {
         if (targetX - cameraX < viewMarginX) {
            cameraX = targetX - viewMarginX;
         } else if (targetX - cameraX > 240 - viewMarginX) {
            cameraX = targetX - (240 - viewMarginX);
         }

         if (targetY - cameraY < viewMarginY) {
            cameraY = targetY - viewMarginY;
         } else if (targetY - cameraY > 320 - viewMarginY) {
            cameraY = targetY - (320 - viewMarginY);
         }
      } else {
         // Otherwise a fixed 16-pixel dead zone sits around the centre. When the target leaves x
         // 112 to 128 or y 152 to 168, the camera moves so the target sits on the nearest zone
         // edge: a screen x of 100 becomes 112.
         if (targetX - cameraX < 112) {
            cameraX = targetX + 8 - 120;
         } else if (targetX - cameraX > 128) {
            cameraX = targetX - 8 - 120;
         }

         if (targetY - cameraY < 152) {
            cameraY = targetY + 8 - 160;
         } else if (targetY - cameraY > 168) {
            cameraY = targetY - 8 - 160;
         }
      }

      // Finally the view is clamped to the map; for a map narrower or shorter than the screen,
      // that axis is pinned to 0.
      if (cameraX < 0) {
         cameraX = 0;
      }

      if (cameraX > Camera.getInstance().mapPixelWidth - 240) {
         if (Camera.getInstance().mapPixelWidth - 240 > 0) {
            cameraX = Camera.getInstance().mapPixelWidth - 240;
         } else {
            cameraX = 0;
         }
      }

      if (cameraY < 0) {
         cameraY = 0;
      }

      if (cameraY > Camera.getInstance().mapPixelHeight - 320) {
         if (Camera.getInstance().mapPixelHeight - 320 > 0) {
            cameraY = Camera.getInstance().mapPixelHeight - 320;
         } else {
            cameraY = 0;
         }
      }

   }

   public final void setState(int newState) {
      // Every path clears keyState and stores the new state, so a key held during the switch is
      // not seen by the new state.
      switch (newState) {
         // Entering loading hides the health bar, restarts at step 0 and picks the tip to show.
         case 0:
            this.healthShown = false;
            this.loadStep = 0;
            tipIndex = (byte)ByteUtils.randomRange(0, tips.length - 1);
            break;
         // Entering the menu requests a world repaint under it and resets the menu.
         case 2:
            redrawRequested = true;
            GameMenu.getInstance().resetMenu();
            break;
         case 6:
            // Entering scripted play first returns GameState to state 0 when it is in state 1 or
            // 3.
            switch (GameState.state) {
               case 1:
               case 3:
                  GameState.getInstance().setState((byte)0);
                  GameCanvas.keyState = 0;
                  state = (byte)newState;
                  return;
               default:
                  GameCanvas.keyState = 0;
                  state = (byte)newState;
                  return;
            }
         default:
            break;
      }

      GameCanvas.keyState = 0;
      state = (byte)newState;
   }

   // Re-sorts monsters by depth and collects the ones in view.
   private void sortVisible() {
      // Sorting runs only on odd frames, and the visible lists are rebuilt on those same frames.
      if ((GameCanvas.frameCount & 1) == 0) {
         return;
      }

      // Same one-pass insertion sort as the effect sort in update, applied to sortOrder, with
      // System.arraycopy shifting the block between the insertion point and pos one place right.
      for (short pos = 0; pos < spriteCount - 1; pos++) {
         if (monsters[this.sortOrder[pos]].y + (monsters[this.sortOrder[pos]].drawLayer << 10) > monsters[this.sortOrder[pos + 1]].y + (monsters[this.sortOrder[pos + 1]].drawLayer << 10)) {
            short moved = this.sortOrder[pos + 1];

            for (int back = pos; back >= 0; back--) {
               if (monsters[moved].y + (monsters[moved].drawLayer << 10) >= monsters[this.sortOrder[back]].y + (monsters[this.sortOrder[back]].drawLayer << 10)) {
                  System.arraycopy(this.sortOrder, back + 1, this.sortOrder, back + 2, pos - back);
                  this.sortOrder[back + 1] = moved;
                  break;
               }

               if (back == 0) {
                  System.arraycopy(this.sortOrder, back, this.sortOrder, back + 1, pos - back + 1);
                  this.sortOrder[back] = moved;
               }
            }
         }
      }

      // visibleOrder keeps sortOrder's depth order, so drawWorld can merge it with the effects
      // directly.
      visibleCount = 0;

      for (short idx = 0; idx < spriteCount; idx++) {
         if (monsters[this.sortOrder[idx]].isInView()) {
            this.visibleOrder[visibleCount] = this.sortOrder[idx];
            visibleCount++;
         }
      }

      visibleCharacterCount = 0;

      for (short idx = 0; idx < characterCount; idx++) {
         if (characters[idx].isInView()) {
            visibleCharacters[visibleCharacterCount] = idx;
            visibleCharacterCount++;
         }
      }
   }

   public final void setParticleEffect(byte type, int duration) {
      // Type -1 stops the weather and frees the particles.
      if (type == -1) {
         this.weatherTimer = 0;
         this.particles = null;
         return;
      }
      // A duration of -1 runs without end; see draw.
      this.weatherTimer = duration;
      this.particleType = type;
      switch (type) {
         case 0:
            this.particles = new short[60][4];
            this.particleWind = 6;
            return;
         // Type 0 and type 1 rows start with life 0, so every particle spawns on the first painted
         // frame.
         case 1:
            this.particles = new short[60][5];
            return;
         case 2:
            this.particles = new short[60][5];
            this.particleWind = 6;

            // Type 2 particles are pre-seeded with the same spawn rule as draw, plus up to 30
            // pixels of scatter each way, so the screen starts out populated rather than every
            // particle entering at the edges together.
            for (int idx = 0; idx < this.particles.length; idx++) {
               this.particles[idx][0] = (short)ByteUtils.randomRange(300, 500);
               this.particles[idx][1] = (short)ByteUtils.randomRange(1, 5);
               this.particles[idx][2] = (short)ByteUtils.randomRange(0, 560);
               if (this.particles[idx][2] < 240) {
                  this.particles[idx][3] = 0;
               } else {
                  this.particles[idx][3] = (short)(this.particles[idx][2] - 240);
               }

               if (this.particles[idx][2] > 240) {
                  this.particles[idx][2] = 240;
               }

               this.particles[idx][3] += ByteUtils.randomRange(-30, 30);
               this.particles[idx][2] += ByteUtils.randomRange(-30, 30);
               this.particles[idx][4] = this.particles[idx][1];
            }
            break;
         default:
            break;
      }
   }

   public final void addFloatingText(int duration, int kind, int value, int x, int y, int dx, int dy) {
      // Finds the first row with no frames left. When every row is in use, reaching the last one
      // grows the table by five rows and fills the first new row.
      this.floatingTextsActive = true;

      for (int idx = 0; idx < this.floatingTexts.length; idx++) {
         if (this.floatingTexts[idx][0] > 0) {
            if (idx == this.floatingTexts.length - 1) {
               int[][] grown = new int[this.floatingTexts.length + 5][8];

               for (int idx2 = 0; idx2 < this.floatingTexts.length; idx2++) {
                  grown[idx2] = this.floatingTexts[idx2];
               }

               this.floatingTexts = grown;
               idx++;
               this.floatingTexts[idx][7] = duration;
               this.floatingTexts[idx][0] = duration;
               this.floatingTexts[idx][1] = kind;
               this.floatingTexts[idx][2] = value;
               this.floatingTexts[idx][3] = x;
               this.floatingTexts[idx][4] = y;
               this.floatingTexts[idx][5] = dx;
               this.floatingTexts[idx][6] = dy;
               if (kind == 1) {
                  // duration grows with the number of digits
                  int digits = 0;
                  int rest = this.floatingTexts[idx][2];

                  do {
                     digits++;
                  } while ((rest /= 10) > 0);

                  // Kind 1 ignores the given duration and uses 3 frames per decimal digit plus 12:
                  // 250 lasts 21 frames, and 0 or any negative value lasts 15.
                  this.floatingTexts[idx][7] = this.floatingTexts[idx][0] = digits * 3 + 12;
               }
               return;
            }
         } else {
            this.floatingTexts[idx][7] = duration;
            this.floatingTexts[idx][0] = duration;
            this.floatingTexts[idx][1] = kind;
            this.floatingTexts[idx][2] = value;
            this.floatingTexts[idx][3] = x;
            this.floatingTexts[idx][4] = y;
            this.floatingTexts[idx][5] = dx;
            this.floatingTexts[idx][6] = dy;
            // Kinds other than 1 keep the given duration.
            if (kind != 1) {
               break;
            }

            int digits = 0;
            int rest = this.floatingTexts[idx][2];

            do {
               digits++;
            } while ((rest /= 10) > 0);

            this.floatingTexts[idx][7] = this.floatingTexts[idx][0] = digits * 3 + 12;
            return;
         }
      }
   }

   public final void setHealth(int value, int max) {
      // Stores the values and marks the bar for a repaint on the next play frame.
      this.healthValue = value;
      this.healthMax = max;
      this.healthDirty = true;
      if (!this.healthShown) {
         this.healthShown = true;
      }
   }

   public final void setProgress(int value, int max) {
      // Makes the progress bar visible; drawing divides by max, so max must not be 0.
      this.progressValue = value;
      this.progressMax = max;
      progressVisible = true;
   }

   private void drawProgressBar(Graphics g) {
      if (progressVisible) {
         g.setClip(0, 0, 240, 320);
         g.setColor(0);
         g.fillRect(17, 274, 206, 6);
         g.setColor(65280);
         // The fill width scales to 206 pixels: 30 of 60 gives 103.
         g.fillRect(17, 275, this.progressValue * 206 / this.progressMax, 4);
      }
   }

   private void drawHealthBar(Graphics g) {
      if (this.healthDirty) {
         this.healthDirty = false;
         g.setColor(0);
         g.drawRect(16, 272, 207, 4);
         g.setColor(4473924);
         g.fillRect(17, 273, 206, 3);
         // Up to half health, the two lower layers are value*412/max wide; above half they are
         // full width, and a top layer (2*value - max)*206/max wide is drawn over them. With max
         // 100, a value of 25 gives 103 lower-layer pixels and a value of 75 gives 103 top-layer
         // pixels.
         if (this.healthValue > this.healthMax / 2) {
            g.setColor(15874591);
            g.fillRect(17, 273, 206, 1);
            g.setColor(10299161);
            g.fillRect(17, 274, 206, 2);
         } else {
            g.setColor(15874591);
            g.fillRect(17, 273, (this.healthValue * 206 << 1) / this.healthMax, 1);
            g.setColor(10299161);
            g.fillRect(17, 274, (this.healthValue * 206 << 1) / this.healthMax, 2);
         }

         if (this.healthValue > this.healthMax / 2) {
            g.setColor(65280);
            g.fillRect(17, 273, ((this.healthValue << 1) - this.healthMax) * 206 / this.healthMax, 3);
         }

      }
   }

   public final void flashCombo() {
      // Each call extends the combo window to 38 frames.
      this.comboCount++;
      this.comboTimer = 38;
   }

   private static void drawPanel(Graphics g) {
      // Skipped when progress entry 1 is 1. The fill frames are clipped from x 40: health to
      // 100*health/getStat(3) pixels and energy to 115*energy/maxEnergy, so half health shows 50
      // pixels.
      if (GameData.progressA[1] != 1) {
         GameData.bloodBarSheet.drawAt(g, 0, 0, 40);
         GameData.bloodBarSheet.drawAt(g, 2, 38, 20);
         GameData.bloodBarSheet.drawAt(g, 4, 38, 35);
         GameData.bloodBarSheet.drawAt(g, 5, 5, 35);
         GameMenu.shoujiImage.draw(g, 52, 205, 25);
         UiDraw.setClipEnabled(true);
         UiDraw.setClipRect(40, 0, 100 * GameState.hero.health / GameState.hero.getStat((byte)3), 320);
         GameData.bloodBarSheet.drawAt(g, 1, 38, 20);
         UiDraw.setClipRect(40, 0, 115 * GameState.energy / GameState.maxEnergy, 320);
         GameData.bloodBarSheet.drawAt(g, 3, 38, 35);
         UiDraw.setClipEnabled(false);
      }
   }

   private void drawBackground(Graphics g) {
      // The bar slides down 6 pixels per frame, to at most 350, while the hero's screen y is past
      // 290, and slides back up to 320 otherwise.
      if (GameState.hero.y - cameraY > 290) {
         this.skillBarY = (short)(this.skillBarY + 6);
         if (this.skillBarY > 350) {
            this.skillBarY = 350;
         }
      } else {
         this.skillBarY = (short)(this.skillBarY - 6);
         if (this.skillBarY < 320) {
            this.skillBarY = 320;
         }
      }

      // Four numbers are drawn 32 pixels above the bar, 32 pixels apart.
      GameData.skillSheet.drawAt(g, 0, 60, this.skillBarY);
      UiDraw.drawNumber(g, 1, 78, this.skillBarY - 32, 4, 0);
      UiDraw.drawNumber(g, 3, 110, this.skillBarY - 32, 4, 0);
      UiDraw.drawNumber(g, 7, 142, this.skillBarY - 32, 4, 0);
      UiDraw.drawNumber(g, 9, 174, this.skillBarY - 32, 4, 0);
   }

   public final void openDialog(Chest target) {
      this.chestPromptActive = true;
      this.chest = target;
      // The price is the sum, over the chest's loot entries, of the item's stat column 2 times 20
      // times the count; an entry with stat 5 and count 2 adds 200.
      this.chestPrice = 0;

      for (int idx = 0; idx < GameData.lootTables[target.lootTableId].length; idx++) {
         this.chestPrice += LevelData.unitStats[GameData.lootTables[target.lootTableId][idx][0]][GameData.lootTables[target.lootTableId][idx][1]][2] * 20 * GameData.lootTables[target.lootTableId][idx][2];
      }

      // Shows a two-option prompt with the price embedded and enters state 3, where update reads
      // the answer.
      this.showText(new StringBuffer().append("是否花费").append(this.chestPrice).append("金钱开启神秘宝箱，获取强力隐藏装备").toString(), new String[]{"是", "否"});
      this.setState(3);
   }

   public final int updateSelection() {
      // Returns -1 until confirmed. Two keys step the cursor through 0 to 4 with clamping, and two
      // others jump between rows: from the top row to the centre to bottom-left, and from the
      // bottom row to the centre to top-left.
      if (GameCanvas.isPressed(1)) {
         this.cursor = ++this.cursor > 4 ? (byte) 4 : this.cursor;
      } else if (GameCanvas.isPressed(2)) {
         this.cursor = --this.cursor < 0 ? (byte) 0 : this.cursor;
      } else if (GameCanvas.isPressed(4)) {
         if (this.cursor <= 1) {
            this.cursor = 2;
         } else if (this.cursor == 2) {
            this.cursor = 3;
         }
      } else if (GameCanvas.isPressed(8)) {
         if (this.cursor >= 3) {
            this.cursor = 2;
         } else if (this.cursor == 2) {
            this.cursor = 0;
         }
      } else if (GameCanvas.isPressed(4112)) {
         this.selectionVisible = false;
         return this.cursor;
      }

      return -1;
   }

   public final void resetSelection() {
      // Shows the five-spot selection grid with the cursor on spot 0.
      this.cursor = 0;
      this.selectionVisible = true;
   }

   public final int updateDialogChoice() {
      // Returns -1 until confirmed; the cursor is clamped to the option range, and confirming
      // hides the prompt.
      if (GameCanvas.isPressed(8)) {
         this.cursor = --this.cursor <= 0 ? (byte) 0 : this.cursor;
      } else if (GameCanvas.isPressed(4)) {
         this.cursor = ++this.cursor >= this.textOptions.length ? (byte) (this.textOptions.length - 1) : this.cursor;
      } else if (GameCanvas.isPressed(4112)) {
         this.textDialogVisible = false;
         return this.cursor;
      }

      return -1;
   }

   // Wraps the text into lines of at most 152 pixels.
   public final void showText(String text, String[] options) {
      try {
         // A character that pushes the running width past 152 ends the line before it and starts
         // the next line; the last character always closes the final line.
         char[] chars = text.toCharArray();
         int width = 0;
         int lineStart = 0;
         this.textLineCount = 0;

         for (int idx = 0; idx < chars.length; idx++) {
            if ((width += UiStyle.font.charWidth(chars[idx])) > 152) {
               this.textLines[this.textLineCount] = new char[idx - lineStart];

               for (int pos = 0; pos < this.textLines[this.textLineCount].length; pos++) {
                  this.textLines[this.textLineCount][pos] = chars[lineStart + pos];
               }

               width = UiStyle.font.charWidth(chars[idx]);
               lineStart = idx;
               this.textLineCount++;
            }

            if (idx == chars.length - 1) {
               this.textLines[this.textLineCount] = new char[idx - lineStart + 1];

               for (int pos = 0; pos < this.textLines[this.textLineCount].length; pos++) {
                  this.textLines[this.textLineCount][pos] = chars[lineStart + pos];
               }

               this.textLineCount++;
            }
         }

         // The options are copied, so later changes to the caller's array do not affect the
         // prompt.
         this.textOptions = new String[options.length];

         for (int idx = 0; idx < options.length; idx++) {
            this.textOptions[idx] = options[idx];
         }

         // Reached only when wrapping succeeded; any exception above, such as text needing more
         // than five lines, is swallowed and the prompt is not shown.
         this.cursor = 0;
         this.textDialogVisible = true;
      } catch (Exception e) {
      }
   }

   private void drawDialog(Graphics g) {
      GameMenu.getInstance().drawColorBlock(g, 7, 32, 58, 176, 204);
      g.setColor(2237484);
      // The text box height grows by 32 for each option fewer than four: two options give 116
      // pixels, four give 52.
      g.fillRect(40, 70, 160, 52 - (this.textOptions.length - 4 << 5));
      g.setColor(8395583);
      g.drawRect(40, 70, 160, 52 - (this.textOptions.length - 4 << 5));
      g.setColor(16777215);

      for (byte line = 0; line < this.textLineCount; line++) {
         g.drawChars(this.textLines[line], 0, this.textLines[line].length, 120, 72 + line * (UiStyle.lineHeight + 2), Graphics.TOP | Graphics.HCENTER);
      }

      // Options stack 32 pixels apart, upward from the bottom: with two options the labels sit at
      // 207 and 239 minus half a line height, and the cursor box for the first is at 197.
      for (byte option = 0; option < this.textOptions.length; option++) {
         if (option == this.cursor) {
            GameMenu.getInstance().paintCursor(g, 2, 74, 18, 83, 261 - (this.textOptions.length << 5) + (option << 5));
         }

         g.setColor(16777215);
         g.drawString(this.textOptions[option], 120, 271 - (this.textOptions.length << 5) - UiStyle.halfLineHeight + (option << 5), Graphics.TOP | Graphics.HCENTER);
      }

   }

   public final void enqueueActions(short[] actions) {
      // The length is computed as in draw; when head equals tail the queue is empty and this
      // yields 40.
      if (this.queueTail > this.queueHead) {
         this.queueSize = this.queueTail - this.queueHead;
      } else {
         this.queueSize = this.queueTail + this.actionQueue.length - this.queueHead;
      }

      // With 39 queued, the new notice is dropped.
      if (this.queueSize == this.actionQueue.length - 1) {
         return;
      }
      // The caller's array is stored by reference.
      this.actionQueue[this.queueTail] = actions;
      this.queueTail = ++this.queueTail >= this.actionQueue.length ? (byte) 0 : this.queueTail;
   }

   public final void addMonster(Sprite sprite) {
      // Adding a sprite that is already present does nothing.
      for (short idx = 0; idx < spriteCount; idx++) {
         if (sprite == monsters[idx]) {
            return;
         }
      }

      // Growing by five keeps monsters and sortOrder the same length; visibleOrder is replaced by
      // an empty array that the next sortVisible refills.
      if (++spriteCount > monsters.length) {
         Sprite[] grown = new Sprite[monsters.length + 5];
         System.arraycopy(monsters, 0, grown, 0, monsters.length);
         monsters = grown;
         short[] grownOrder = new short[this.sortOrder.length + 5];
         System.arraycopy(this.sortOrder, 0, grownOrder, 0, this.sortOrder.length);
         this.sortOrder = grownOrder;
         this.visibleOrder = new short[this.sortOrder.length];
      }

      monsters[spriteCount - 1] = sprite;
      // New sprites join the end of sortOrder and move to their depth place on the next odd-frame
      // sort.
      this.sortOrder[spriteCount - 1] = (short)(spriteCount - 1);
      if (sprite.inCharacterList) {
         if (++characterCount > characters.length) {
            MapCharacter[] grownCharacters = new MapCharacter[characters.length + 5];
            System.arraycopy(characters, 0, grownCharacters, 0, characters.length);
            characters = grownCharacters;
            short[] grownVisibleCharacters = new short[visibleCharacters.length + 5];
            System.arraycopy(visibleCharacters, 0, grownVisibleCharacters, 0, visibleCharacters.length);
            visibleCharacters = grownVisibleCharacters;
         }

         characters[characterCount - 1] = (MapCharacter)sprite;
         // Each character records its slot here; findNearestOpponent hands this value back for the
         // hero.
         characters[characterCount - 1].characterIndex = characterCount - 1;
         visibleCharacters[characterCount - 1] = (short)(characterCount - 1);
      }

   }

   public final void removeMonster(Sprite sprite) {
      // Character entries after the removed one shift down one slot.
      if (sprite.inCharacterList) {
         for (short idx = 0; idx < characterCount; idx++) {
            if (characters[idx] == sprite) {
               System.arraycopy(characters, idx + 1, characters, idx, characterCount - idx - 1);
               characterCount--;
               characters[characterCount] = null;
               break;
            }
         }
      }

      // The sprite is released and later sprites shift down, and sortOrder is reset to the
      // identity because its indices are stale after the shift; sortVisible then re-sorts it if
      // the frame is odd.
      for (short idx = 0; idx < spriteCount; idx++) {
         if (sprite == monsters[idx]) {
            sprite.release();
            System.arraycopy(monsters, idx + 1, monsters, idx, spriteCount - idx - 1);
            spriteCount--;
            monsters[spriteCount] = null;

            for (short pos = 0; pos < spriteCount; pos++) {
               this.sortOrder[pos] = pos;
            }

            this.sortVisible();
            return;
         }
      }

   }

   public static int findLivingBoss() {
      // Returns the index in characters of the first character of type 8 with positive health, or
      // -1.
      for (int idx = 0; idx < characterCount; idx++) {
         if (characters[idx].type == 8 && characters[idx].health > 0) {
            return idx;
         }
      }

      return -1;
   }

   public static int findCharacter(int type, int attribute) {
      // Index of the first character matching both type and attribute, or -1.
      for (int idx = 0; idx < characterCount; idx++) {
         if (characters[idx].type == type && characters[idx].attribute == attribute) {
            return idx;
         }
      }

      return -1;
   }

   public static int findNearestOpponent(MapCharacter source) {
      // Targets 30000 or more away are never chosen. Team 1 looks at characters sharing no team
      // bit with 1; team 2 looks at those sharing none with 2, and also at the hero. Other teams
      // get -1.
      int nearest = 30000;
      int found = -1;
      switch (source.team) {
         case 1:
            for (int idx = 0; idx < characterCount; idx++) {
               int distance;
               // Only characters that can act count, and the nearest one wins; on an equal
               // distance, the earlier index is kept.
               if (MapCharacter.noBitOverlap((byte) 1, characters[idx].team) && characters[idx].canAct() && (distance = source.distanceTo(characters[idx])) < nearest) {
                  nearest = distance;
                  found = idx;
               }
            }
            break;
         case 2:
            for (int idx = 0; idx < characterCount; idx++) {
               int distance;
               if (MapCharacter.noBitOverlap((byte) 2, characters[idx].team) && characters[idx].canAct() && (distance = source.distanceTo(characters[idx])) < nearest) {
                  nearest = distance;
                  found = idx;
               }
            }

            // The hero replaces the best character found only when strictly closer.
            if (source.distanceTo(GameState.hero) < nearest) {
               found = GameState.hero.characterIndex;
            }
            break;
         default:
            break;
      }

      return found;
   }
}
