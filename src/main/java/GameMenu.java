/*
 * Runs a singleton menu layer. handleInput advances a two-level state machine, with mode picking
 * the tab and subState the step inside it, and paint redraws the matching screen only while
 * needsRedraw is set. Tabs 0 and 2 to 10 form a ring walked with key masks 2 and 1. Each move
 * passes through setMode, which clears the shared cursor fields and rebuilds itemTotal and
 * itemList. Item, shop, skill and weapon screens change GameState and GameData directly and open
 * PurchaseMenu after a gold shortfall. The same object also runs a standalone shop, a world-map
 * picker, a typed text page and a timed hold counter.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One shared instance holds every cursor field. Each screen reuses the same ones (selected,
 * scrollRow, cursorCol, pageOffset, itemTotal, itemList) with its own meaning. Any path that
 * changes screen must therefore clear them before the new screen reads them, as setMode,
 * resetState and the reset helpers do. Handlers and painters meet only through these fields and
 * needsRedraw, so a value one handler leaves behind is what the next paint draws.
 */
public final class GameMenu {
    /**
     * Private, so getInstance is the only way to build the menu. The teleport table gets nine
     * coordinate pairs and holdCounts gets the five counters that advanceHold fills.
     */
    private GameMenu() {
        // Spawn coordinates used by the teleport option, one pair per map group.
        menuSlots = new int[][]{{292, 289}, {190, 220}, {192, 129}, {162, 72}, {81, 201}, {226, 108}, {261, 176}, {109, 87}, {123, 188}};

        holdCounts = new int[5];
        slotData = new short[5][4];
        // Each of the five slotData rows starts with -1 in column 0; the other three columns keep
        // Java's default of 0.
        for (int i = 0; i < slotData.length; ++i) {
            slotData[i][0] = -1;
        }
    }
    /**
     * Puts mode back to 0 and the cursor on the first entry. It leaves subState, pageOffset and
     * the list data untouched; resetState and setMode clear more of the state.
     */
    public final void resetCursor() {
        mode = 0;
        selected = 0;
        scrollRow = 0;
        cursorCol = 0;
    }
    /**
     * Builds the menu on first use. The instance is stored before loadTable and the resource loads
     * run, so any getInstance call reached from inside those loads gets this same object instead
     * of starting a second build. The closing resetState leaves mode and subState at 0, which is
     * the status tab. Later calls only return the stored instance.
     */
    public static GameMenu getInstance() {
        if (instance == null) {
            GameMenu menu = new GameMenu();
            instance = menu;
            menu.loadTable();
            // Raising needsRedraw here makes the first paint after creation draw a full frame.
            needsRedraw = true;
            shoujiImage = SpriteSheet.load("/u/shouji");
            uiImage = SpriteSheet.load("/u/ui73");
            // bfImage is static and may have been set before, so it is loaded only while it is
            // still null.
            if (bfImage == null) {
                bfImage = ByteUtils.loadImage("/u/bf");
            }
            shopAtlas = DataSprite.load("/u/shop");
            GameData.getInstance();
            GameData.loadNameImages();
            menu.resetState();
        }
        return instance;
    }
    /**
     * Reads the shared tileTable once from a bundled resource; later calls return at once because
     * the static field is already set. If readArray throws, the assignment never happens and close
     * is skipped, so tileTable stays null and a later call tries the read again. The exception is
     * printed and not passed on.
     */
    private void loadTable() {
        if (tileTable != null) {
            return;
        }
        // Wrapping the resource stream in DataInputStream lets ByteUtils.readArray read typed
        // values from it.
        DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/s/h.hy"));
        try {
            tileTable = ByteUtils.readArray(stream, tileTable);
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Each call forces a repaint and steps PurchaseMenu once. When update returns false, GameScene
     * is put into state 1.
     */
    public static void refreshMenu() {
        needsRedraw = true;
        if (!PurchaseMenu.getInstance().update()) {
            GameScene.getInstance().setState(1);
        }
    }
    public static void paintPanel(Graphics g) {
        PurchaseMenu.getInstance().paint(g);
    }
    /**
     * Draws one of three small panels chosen by type, with choice as the highlighted row. Type 0
     * lists two save slots, type 1 a two-option list and type 2 a titled two-option prompt. Rows
     * step by 65, 30 and 20 pixels, and each cursor uses the same step, so the cursor always sits
     * on the highlighted row.
     */
    public final void paintMenu(Graphics g, int type, int choice) {
        switch (type) {
            case 0: {
                g.setColor(2237484);
                g.fillRect(32, 56, 176, 208);
                UiDraw.drawFramedBox(g, 32, 56, 176, 208, false);
                GameMenu.getInstance();
                GameMenu.uiImage.draw(g, 1, 175, 255);
                GameMenu.getInstance();
                GameMenu.uiImage.draw(g, 0, 60, 255);
                UiDraw.drawSprite(g, spriteTable[7][5], 1, 120, 91, 3);
                for (int i = 0; i < 2; ++i) {
                    g.setColor(2237484);
                    g.fillRect(45, 110 + i * 65, 150, 60);
                    UiDraw.drawFramedBox(g, 45, 110 + i * 65, 150, 60, true);
                    // The highlight frame goes only around the chosen slot. It is drawn before the
                    // slot text so the text lands on top of it.
                    if (i == choice) {
                        paintCursor(g, 0, 151, 61, 44, 109 + i * 65);
                    }
                    g.setColor(choice == i ? 16705972 : 8164493);
                    // A 0 in the first slotInfo field marks an empty slot. That slot gets one
                    // centred label and skips the number and name drawn below.
                    if (GameData.slotInfo[i][0] == 0) {
                        UiDraw.drawSprite(g, spriteTable[9][2], -1, 120, 138 + i * 65, 2);
                        continue;
                    }
                    UiDraw.drawSprite(g, spriteTable[10][1], -1, 80, 123 + i * 65, 0);
                    // A filled slot shows the number from slotInfo column 2 and a label from
                    // wordTable at (id << 1) + 1, where id is column 1; for id 3 that is entry 7.
                    UiDraw.drawNumber(g, GameData.slotInfo[i][2], 120, 130 + i * 65, 4, 3);
                    UiDraw.drawSprite(g, spriteTable[1][37], 3, 130, 124 + i * 65, 0);
                    UiDraw.drawSprite(g, GameData.wordTable[(GameData.slotInfo[i][1] << 1) + 1], 2, 100, 145 + i * 65, 0);
                }
                break;
            }
            case 1: {
                g.setColor(2237484);
                g.fillRect(70, 118, 100, 96);
                UiDraw.drawFramedBox(g, 70, 118, 100, 96, false);
                for (int i = 0; i < 2; ++i) {
                    UiDraw.drawSprite(g, spriteTable[9][i], choice == i ? 3 : 0, 120, 150 + i * 30, 2);
                }
                // The cursor y is 142 + choice * 30, eight pixels above the labels drawn at 150 +
                // i * 30, so choice 1 puts it at 172.
                paintCursor(g, 2, 60, 14, 90, 142 + choice * 30);
                break;
            }
            case 2: {
                g.setColor(2237484);
                g.fillRect(70, 118, 100, 96);
                UiDraw.drawFramedBox(g, 70, 118, 100, 96, false);
                UiDraw.drawSprite(g, spriteTable[9][3], 0, 120, 139, 2);
                for (int i = 0; i < 2; ++i) {
                    UiDraw.drawSprite(g, spriteTable[0][i + 4], choice == i ? 3 : 0, 120, 160 + i * 20, 2);
                }
                paintCursor(g, 2, 26, 14, 107, 152 + choice * 20);
            }
        }
    }
    /**
     * Handles menu input. Any key sets needsRedraw, then mode and subState pick the handler. A
     * shown message (GameScene.messageShown) blocks most handlers until 12304 closes it, and
     * several handlers use that close to move to their next step. For that reason the message test
     * comes first in each step: otherwise a key that closes a message would also act on the screen
     * underneath it.
     */
    public final void handleInput() {
        if (GameCanvas.keyState != 0) {
            GameMenu.needsRedraw = true;
        }
        switch (mode) {
            case 0: {
                // While a message is up on the status tab, every key except 12304 is ignored;
                // 12304 closes the message and refreshes the scene view.
                if (GameScene.messageShown) {
                    if (GameCanvas.isPressed(12304)) {
                        GameScene.messageShown = false;
                        GameScene.refreshView();
                    }
                    return;
                }
                // Masks 2 and 1 step to the previous and next tab of the ring 0, 2, 3 ... 10,
                // which from here are modes 10 and 2. targetMode is set before setMode because
                // mode 7 later re-enters it through setMode(targetMode).
                if (GameCanvas.isPressed(2)) {
                    targetMode = 10;
                    GameScene.refreshView();
                    setMode(targetMode);
                    return;
                }
                if (GameCanvas.isPressed(1)) {
                    targetMode = 2;
                    GameScene.refreshView();
                    setMode(targetMode);
                    return;
                }
                // Mask 8192 on the status tab hands GameScene state 1 and leaves mode unchanged.
                if (GameCanvas.isPressed(8192)) {
                    GameScene.getInstance().setState(1);
                }
                break;
            }
            case 1: {
                // Mode 1 has three steps. Step 0 picks an action by selected, step 1 is the
                // item-based upgrade and step 2 only waits for 8192. Nothing in this handler
                // changes selected, so it keeps the value it had when mode 1 was entered.
                switch (subState) {
                    case 0: {
                        GameMenu.needsRedraw = true;
                        if (GameScene.messageShown) {
                            if (GameCanvas.isPressed(12304)) {
                                GameScene.messageShown = false;
                            }
                            return;
                        }
                        // A press matching mask 12 returns here, before the 8192 and 4112 tests
                        // below can run.
                        if (GameCanvas.isPressed(12)) {
                            return;
                        }
                        if (GameCanvas.isPressed(8192)) {
                            setMode(0);
                            return;
                        }
                        if (GameCanvas.isPressed(4112)) {
                            // Three gates run before any action. Option 0 is refused once the
                            // level counter eventTable[0][3] is above 8. Option 1 is refused
                            // before stage 36 or while GameState.teleportBlocked is set. Each
                            // refusal shows a message and stays on this step.
                            if (selected == 0 && GameState.eventTable[0][3] > 8) {
                                Dialog.getInstance().show(5, "\u7384\u91cd\u5c3a\u5df2\u8fbe\u6700\u9ad8\u7ea7\u522b".toCharArray());
                                return;
                            }
                            if (selected == 1 && GameState.stage < 36) {
                                Dialog.getInstance().show(5, "\u5b9e\u529b\u672a\u8fbe\u5230\u6597\u738b".toCharArray());
                                return;
                            }
                            if (selected == 1 && GameState.teleportBlocked) {
                                Dialog.getInstance().show(5, "\u6b64\u65f6\u4e0d\u80fd\u4f7f\u7528".toCharArray());
                                return;
                            }
                            // Option 1 teleports. targetScene is mapped to one of the nine
                            // menuSlots pairs by scene-number ranges tested in this order, so
                            // scene 37 matches the first branch before any later range. For
                            // example, targetScene 50 falls in 48..54 and gives spawn (190, 220).
                            // A scene no branch covers, such as 60, leaves spawnX and spawnY as
                            // they were.
                            if (selected == 1) {
                                if (GameData.targetScene <= 14 || GameData.targetScene == 37) {
                                    GameData.spawnX = menuSlots[0][0];
                                    GameData.spawnY = menuSlots[0][1];
                                } else if (GameData.targetScene >= 15 && GameData.targetScene <= 26 || GameData.targetScene >= 48 && GameData.targetScene <= 54) {
                                    GameData.spawnX = menuSlots[1][0];
                                    GameData.spawnY = menuSlots[1][1];
                                } else if (GameData.targetScene >= 28 && GameData.targetScene <= 36 || (GameData.targetScene == 77)) {
                                    GameData.spawnX = menuSlots[2][0];
                                    GameData.spawnY = menuSlots[2][1];
                                } else if (GameData.targetScene >= 40 && GameData.targetScene <= 47) {
                                    GameData.spawnX = menuSlots[3][0];
                                    GameData.spawnY = menuSlots[3][1];
                                } else if (GameData.targetScene == 55 || GameData.targetScene == 27) {
                                    GameData.spawnX = menuSlots[4][0];
                                    GameData.spawnY = menuSlots[4][1];
                                } else if (GameData.targetScene == 38 || GameData.targetScene == 39 || GameData.targetScene == 56 || GameData.targetScene == 57) {
                                    GameData.spawnX = menuSlots[5][0];
                                    GameData.spawnY = menuSlots[5][1];
                                } else if (GameData.targetScene >= 78 && GameData.targetScene <= 82) {
                                    GameData.spawnX = menuSlots[6][0];
                                    GameData.spawnY = menuSlots[6][1];
                                } else if (GameData.targetScene >= 64 && GameData.targetScene <= 76 || GameData.targetScene == 84) {
                                    GameData.spawnX = menuSlots[7][0];
                                    GameData.spawnY = menuSlots[7][1];
                                } else if (GameData.targetScene == 83) {
                                    GameData.spawnX = menuSlots[8][0];
                                    GameData.spawnY = menuSlots[8][1];
                                }
                                // Scene 62 is the destination of every teleport; only the spawn
                                // point depends on the starting scene. GameScene state 0 then
                                // carries out the move.
                                GameData.targetScene = 62;
                                GameScene.getInstance().setState(0);
                                return;
                            }
                            // Any other option opens its own step, so selected 0 becomes subState
                            // 1.
                            subState = selected + 1;
                            return;
                        }
                        break;
                    }
                    case 1: {
                        if (GameScene.messageShown) {
                            if (GameCanvas.isPressed(12304)) {
                                GameScene.messageShown = false;
                            }
                            return;
                        }
                        // 8192 returns from the upgrade step to the option step at no cost.
                        if (GameCanvas.isPressed(8192)) {
                            subState = 0;
                            return;
                        }
                        if (GameCanvas.isPressed(4112)) {
                            // The upgrade costs level + 1 units of item (4, 0), so at level 2 it
                            // checks for and takes 3. Both calls read the level before it is
                            // raised, so they see the same cost. recalcStats runs after the
                            // increment so the hero's stats pick up the new level.
                            if (GameState.getInstance().hasItemCount(4, 0, GameState.eventTable[0][3] + 1)) {
                                GameState.getInstance().consumeItem(4, 0, GameState.eventTable[0][3] + 1);
                                GameState.eventTable[0][3]++;
                                Dialog.getInstance().show(5, "\u5f3a\u5316\u6210\u529f".toCharArray());
                                GameState.hero.recalcStats();
                                subState = 0;
                                return;
                            }
                            // When the items are short, a message is shown and the step stays open
                            // for another try.
                            Dialog.getInstance().show(5, "\u708e\u661f\u77f3\u4e0d\u8db3".toCharArray());
                            return;
                        }
                        break;
                    }
                    case 2: {
                        if (GameCanvas.isPressed(8192)) {
                            subState = 0;
                        }
                        break;
                    }
                }
                break;
            }
            // Inventory tab. Step 0 is the tab row, step 1 moves a cursor over a six-column grid
            // of GameState.inventory[1] with three visible rows, step 2 is the action popup, step
            // 4 picks a sell quantity and step 5 runs PurchaseMenu. The slot under the cursor is
            // (pageOffset + scrollRow) * 6 + cursorCol, where pageOffset counts rows scrolled off
            // the top.
            case 2: {
                GameMenu.needsRedraw = true;
                switch (subState) {
                    case 0: {
                        if (GameScene.messageShown) {
                            if (GameCanvas.isPressed(12304)) {
                                GameScene.messageShown = false;
                            }
                            return;
                        }
                        // From the tab row, 8192 leaves through GameScene state 1, and masks 2 and
                        // 1 move to tabs 0 and 3.
                        if (GameCanvas.isPressed(8192)) {
                            GameScene.getInstance().setState(1);
                            return;
                        }
                        if (GameCanvas.isPressed(2)) {
                            targetMode = 0;
                            GameScene.refreshView();
                            setMode(targetMode);
                            return;
                        }
                        if (GameCanvas.isPressed(1)) {
                            targetMode = 3;
                            GameScene.refreshView();
                            setMode(targetMode);
                            return;
                        }
                        // The grid opens only when at least one slot is counted (itemTotal > 0).
                        // It starts at column 0 and keeps the current row.
                        if (GameCanvas.isPressed(4116) && itemTotal > 0) {
                            cursorCol = 0;
                            subState = 1;
                            return;
                        }
                        break;
                    }
                    case 1: {
                        if (GameCanvas.isPressed(8192)) {
                            subState = 0;
                            return;
                        }
                        if (GameCanvas.isPressed(4)) {
                            // Moving down: when the cursor already sits on the last visible row
                            // (2) and more rows exist below, pageOffset grows. Here rows is
                            // itemTotal / 6 rounded up. The next line then bumps scrollRow, clamps
                            // it at 2, and undoes the step if it passed the last row. With
                            // itemTotal 20 (4 rows), scrollRow 2 and pageOffset 0, pageOffset
                            // becomes 1 and scrollRow stays 2.
                            pageOffset = scrollRow == 2 && pageOffset < (itemTotal % 6 == 0 ? itemTotal / 6 : itemTotal / 6 + 1) - 3 ? ++pageOffset : pageOffset;
                            scrollRow = ++scrollRow > 2 ? 2 : scrollRow < (itemTotal % 6 == 0 ? itemTotal / 6 : itemTotal / 6 + 1) ? scrollRow : scrollRow - 1;
                            // Whenever the new slot index passes the last slot, the column is
                            // pulled back to the last slot of that row. Continuing the example
                            // with cursorCol 4: (1 + 2) * 6 + 4 = 22 exceeds 19, so cursorCol
                            // becomes 20 - 18 - 1 = 1.
                            if ((pageOffset + scrollRow) * 6 + cursorCol > itemTotal - 1) {
                                cursorCol = itemTotal - (pageOffset + scrollRow) * 6 - 1;
                                return;
                            }
                            break;
                        }
                        if (GameCanvas.isPressed(8)) {
                            // Pressing up on the very first row leaves the grid for step 0. The
                            // scroll lines below still run, but with both values at 0 they leave
                            // them at 0.
                            if (pageOffset == 0 && scrollRow == 0) {
                                subState = 0;
                            }
                            // The view scrolls back only when the cursor is on visible row 0 and
                            // rows are hidden above. Otherwise the cursor row moves up, clamped at
                            // 0.
                            pageOffset = scrollRow == 0 && pageOffset > 0 ? --pageOffset : pageOffset;
                            scrollRow = --scrollRow < 0 ? 0 : scrollRow;
                            if ((pageOffset + scrollRow) * 6 + cursorCol > itemTotal - 1) {
                                cursorCol = itemTotal - (pageOffset + scrollRow) * 6 - 1;
                                return;
                            }
                            break;
                        }
                        if (GameCanvas.isPressed(1)) {
                            // Right wraps from column 5 to column 0 of the same row. The clamp
                            // then keeps the cursor on a real slot.
                            cursorCol = ++cursorCol > 5 ? 0 : cursorCol;
                            if ((pageOffset + scrollRow) * 6 + cursorCol > itemTotal - 1) {
                                cursorCol = itemTotal - (pageOffset + scrollRow) * 6 - 1;
                                return;
                            }
                            break;
                        }
                        if (GameCanvas.isPressed(2)) {
                            // Left wraps from column 0 to column 5, and the clamp then drops back
                            // to the row's last slot. On a short last row holding slots 18 and 19,
                            // a left press from column 0 lands on column 1.
                            cursorCol = --cursorCol < 0 ? 5 : cursorCol;
                            if ((pageOffset + scrollRow) * 6 + cursorCol > itemTotal - 1) {
                                cursorCol = itemTotal - (pageOffset + scrollRow) * 6 - 1;
                                return;
                            }
                            break;
                        }
                        // The item popup uses subMenuOptions row 4, whose codes are 16, 2 and 11.
                        if (GameCanvas.isPressed(4112)) {
                            subMenuIndex = 4;
                            subState = 2;
                            return;
                        }
                        break;
                    }
                    case 2: {
                        if (GameScene.messageShown) {
                            if (GameCanvas.isPressed(12304)) {
                                GameScene.messageShown = false;
                                subIndex = 0;
                                subState = 0;
                            }
                            return;
                        }
                        // 8192 closes the popup and resets its highlight, so the next popup opens
                        // on its first option.
                        if (GameCanvas.isPressed(8192)) {
                            subIndex = 0;
                            subState = 1;
                            return;
                        }
                        if (GameCanvas.isPressed(4)) {
                            // Up and down wrap subIndex within the popup row. The row length comes
                            // from subMenuOptions, so rows of different sizes share this code.
                            subIndex = ++subIndex >= subMenuOptions[subMenuIndex].length ? 0 : subIndex;
                            return;
                        }
                        if (GameCanvas.isPressed(8)) {
                            subIndex = --subIndex < 0 ? subMenuOptions[subMenuIndex].length - 1 : subIndex;
                            return;
                        }
                        if (GameCanvas.isPressed(4112)) {
                            // The code stored at the highlighted position, not the position
                            // itself, picks the action: 2 prepares a sale, 11 returns to the grid
                            // and 16 uses the item.
                            switch (subMenuOptions[subMenuIndex][subIndex]) {
                                case 2: {
                                    // itemList is reused to hold the inventory record itself:
                                    // entry 0 is the type, 1 the id and 2 the count. The sale
                                    // starts with the whole stack, priced at the unitStats column
                                    // 2 value with no markup, so a stack of 4 at 30 each gives
                                    // 120.
                                    itemList = GameState.inventory[1][(scrollRow + pageOffset) * 6 + cursorCol];
                                    quantity = itemList[2];
                                    totalPrice = LevelData.unitStats[itemList[0]][itemList[1]][2] * quantity;
                                    subState = 4;
                                    break;
                                }
                                case 11: {
                                    subIndex = 0;
                                    subState = 1;
                                    break;
                                }
                                case 16: {
                                    itemList = GameState.inventory[1][(scrollRow + pageOffset) * 6 + cursorCol];
                                    // Column 6 of the unitStats row is the item's effect category.
                                    // Category 8 is refused while health is at or above stat 3,
                                    // category 0 while energy is full, and category 20 while
                                    // statusEffects[13][0] is positive. Each refusal shows a
                                    // message and consumes nothing.
                                    if (LevelData.unitStats[itemList[0]][itemList[1]][6] == 8 && GameState.hero.health >= GameState.hero.getStat((byte) 3)) {
                                        Dialog.getInstance().show(5, "\u751f\u547d\u503c\u5df2\u6ee1\uff01".toCharArray());
                                        break;
                                    }
                                    if (LevelData.unitStats[itemList[0]][itemList[1]][6] == 0 && GameState.energy >= GameState.maxEnergy) {
                                        Dialog.getInstance().show(5, "\u7535\u91cf\u5df2\u6ee1\uff01".toCharArray());
                                        break;
                                    }
                                    if (LevelData.unitStats[itemList[0]][itemList[1]][6] == 20 && GameState.hero.statusEffects[13][0] > 0) {
                                        Dialog.getInstance().show(5, "\u51b7\u5374\u4e2d\uff01".toCharArray());
                                        break;
                                    }
                                    GameState.getInstance().applyEffects(itemList[0], itemList[1]);
                                    // After applyEffects the list length is rebuilt. itemTotal
                                    // becomes one past the highest slot with a nonzero count, so
                                    // empty gaps below that slot still count, and an empty
                                    // inventory gives 0.
                                    itemTotal = 0;
                                    for (int i = GameState.inventory[1].length - 1; i >= 0; --i) {
                                        if (GameState.inventory[1][i][2] == 0) continue;
                                        itemTotal = i + 1;
                                        break;
                                    }
                                    // If nothing is left, the popup closes to the tab row. If the
                                    // cursor now points past the last slot, it steps one column
                                    // left, and from column 0 it moves up a row (scrolling back
                                    // when pageOffset allows) to column 5. Example: using up the
                                    // last item at slot 12 (row 2, column 0, no scroll) gives
                                    // itemTotal 12, so the cursor moves to row 1, column 5, which
                                    // is slot 11.
                                    if (itemTotal <= 0) {
                                        subIndex = 0;
                                        subState = 0;
                                    } else if ((scrollRow + pageOffset) * 6 + cursorCol >= itemTotal && --cursorCol < 0) {
                                        if (pageOffset > 0) {
                                            --pageOffset;
                                        } else {
                                            --scrollRow;
                                        }
                                        cursorCol = 5;
                                    }
                                    Dialog.getInstance().show(5, "\u7269\u54c1\u4f7f\u7528\u6210\u529f\uff01".toCharArray());
                                    if (selected == 1) {
                                        recountItems();
                                    }
                                    return;
                                }
                            }
                            return;
                        }
                        break;
                    }
                    case 4: {
                        // Closing the sale message rebuilds itemTotal. It then returns to the
                        // grid, or to the tab row if the inventory is now empty.
                        if (GameScene.messageShown) {
                            if (GameCanvas.isPressed(12304)) {
                                GameScene.messageShown = false;
                                itemTotal = 0;
                                for (int i = GameState.inventory[1].length - 1; i >= 0; --i) {
                                    if (GameState.inventory[1][i][2] == 0) continue;
                                    itemTotal = i + 1;
                                    break;
                                }
                                if (itemTotal <= 0) {
                                    subIndex = 0;
                                    subState = 0;
                                    return;
                                }
                                subIndex = 0;
                                subState = 1;
                            }
                            return;
                        }
                        if (GameCanvas.isPressed(2)) {
                            // Quantity wraps between 1 and the stack size: below 1 it jumps to the
                            // full count, and above the count it goes back to 1. The price is
                            // recomputed on every change as unit value times quantity.
                            quantity = --quantity < 1 ? (int) itemList[2] : quantity;
                            totalPrice = LevelData.unitStats[itemList[0]][itemList[1]][2] * quantity;
                            return;
                        }
                        if (GameCanvas.isPressed(1)) {
                            quantity = ++quantity > itemList[2] ? 1 : quantity;
                            totalPrice = LevelData.unitStats[itemList[0]][itemList[1]][2] * quantity;
                            return;
                        }
                        if (GameCanvas.isPressed(4112)) {
                            // Gold is added before the stock is removed, both using the values
                            // fixed on this step. The list length and cursor are then repaired the
                            // same way as after using an item.
                            GameState.getInstance();
                            GameState.addGold(totalPrice);
                            GameState.getInstance().consumeItem(itemList[0], itemList[1], quantity);
                            itemTotal = 0;
                            for (int i = GameState.inventory[1].length - 1; i >= 0; --i) {
                                if (GameState.inventory[1][i][2] == 0) continue;
                                itemTotal = i + 1;
                                break;
                            }
                            if (itemTotal <= 0) {
                                subIndex = 0;
                                subState = 0;
                            } else if ((scrollRow + pageOffset) * 6 + cursorCol >= itemTotal && --cursorCol < 0) {
                                if (pageOffset > 0) {
                                    --pageOffset;
                                } else {
                                    --scrollRow;
                                }
                                cursorCol = 5;
                            }
                            if (selected == 1) {
                                recountItems();
                            }
                            Dialog.getInstance().show(5, "\u51fa\u552e\u6210\u529f\uff01".toCharArray());
                            return;
                        }
                        // 8192 returns from the quantity prompt to the popup without selling.
                        if (GameCanvas.isPressed(8192)) {
                            subState = 2;
                            return;
                        }
                        if (GameCanvas.isPressed(4112)) {
                            subIndex = 0;
                            subState = 1;
                            return;
                        }
                        break;
                    }
                    case 5: {
                        // While PurchaseMenu.update returns true, PurchaseMenu keeps control. When
                        // it returns false, backupFlag is cleared, the view refreshed and the
                        // popup step shown again.
                        if (!PurchaseMenu.getInstance().update()) {
                            GameScene.backupFlag = false;
                            GameScene.refreshView();
                            subState = 2;
                        }
                        break;
                    }
                }
                break;
            }
            case 3: {
                // Skill tab. itemList holds skill ids from buildSkillList and selected picks one
                // of the first four. Step 4 is the upgrade prompt, step 2 assigns the skill to one
                // of four slots, and steps 3 and 5 run PurchaseMenu.
                GameMenu.needsRedraw = true;
                switch (subState) {
                    case 0: {
                        if (GameScene.messageShown) {
                            if (GameCanvas.isPressed(12304)) {
                                GameScene.messageShown = false;
                                // buyResult 1 records that an upgrade failed for lack of gold.
                                // Closing that message opens PurchaseMenu on its gold items and
                                // waits in step 5 until it ends.
                                if (buyResult == 1) {
                                    PurchaseMenu.getInstance().enter(PurchaseMenu.goldItems, 2);
                                    GameScene.backupFlag = true;
                                    buyResult = 0;
                                    subState = 5;
                                }
                            }
                            return;
                        }
                        if (GameCanvas.isPressed(8192)) {
                            GameScene.getInstance().setState(1);
                            return;
                        }
                        // Up and down wrap selected through the four skill rows, 0 to 3.
                        if (GameCanvas.isPressed(4)) {
                            selected = ++selected > 3 ? 0 : selected;
                            return;
                        }
                        if (GameCanvas.isPressed(8)) {
                            selected = --selected < 0 ? 3 : selected;
                            return;
                        }
                        if (GameCanvas.isPressed(2)) {
                            targetMode = 2;
                            GameScene.refreshView();
                            setMode(targetMode);
                            return;
                        }
                        if (GameCanvas.isPressed(1)) {
                            targetMode = 4;
                            GameScene.refreshView();
                            setMode(targetMode);
                            return;
                        }
                        if (GameCanvas.isPressed(4112)) {
                            // Skills 0 and 2 are refused while GameData.sceneId is between 0 and
                            // 5; other skills, or these two in any other scene, go on. A skill
                            // whose level in GameState.buffer is 6 or more gets a message instead
                            // of the upgrade prompt.
                            if (selected != 0 && selected != 2 || GameData.sceneId < 0 || GameData.sceneId > 5) {
                                if (scrollRow == 0 && GameState.buffer[itemList[pageOffset + selected]] >= 6) {
                                    Dialog.getInstance().show(5, "\u8be5\u6280\u80fd\u5df2\u6ee1\u7ea7".toCharArray());
                                    subState = 0;
                                    return;
                                }
                                // The prompt opens with subMenuIndex 0, which puts the highlight
                                // on the upgrade choice.
                                subState = 4;
                                subMenuIndex = 0;
                                return;
                            }
                            Dialog.getInstance().show(5, "\u8be5\u6280\u80fd\u672a\u5f00\u542f".toCharArray());
                            return;
                        }
                        break;
                    }
                    case 2: {
                        if (GameScene.messageShown) {
                            if (GameCanvas.isPressed(12304)) {
                                GameScene.messageShown = false;
                            }
                            return;
                        }
                        if (GameCanvas.isPressed(8192)) {
                            subState = 0;
                            return;
                        }
                        if (GameCanvas.isPressed(1)) {
                            cursorCol = ++cursorCol > 3 ? 0 : cursorCol;
                            return;
                        }
                        if (GameCanvas.isPressed(2)) {
                            cursorCol = --cursorCol < 0 ? 3 : cursorCol;
                            return;
                        }
                        if (GameCanvas.isPressed(4112)) {
                            GameState.getInstance();
                            // Binds the skill to slot cursorCol (0 to 3), passing 8 as the second
                            // argument and the skill id as the third.
                            GameState.setItemSlot(cursorCol, 8, itemList[pageOffset + selected]);
                            Dialog.getInstance().show(5, "\u8bbe\u7f6e\u6210\u529f\uff01".toCharArray());
                            return;
                        }
                        break;
                    }
                    case 3: {
                        // The PurchaseMenu step ends back on the skill list.
                        if (!PurchaseMenu.getInstance().update()) {
                            GameScene.backupFlag = false;
                            subState = 0;
                        }
                        break;
                    }
                    case 4: {
                        if (GameCanvas.isPressed(4112)) {
                            switch (subMenuIndex) {
                                case 0: {
                                    // The upgrade price is (1 + (level - 1)^2) * 1000 plus column
                                    // 7 of the skill's hsUnlockTable row; at level 3 that is 5000
                                    // plus the table value. paint draws the same formula, so both
                                    // must change together. If gold is short, buyResult 1 makes
                                    // closing the message open PurchaseMenu. On success the gold
                                    // is taken before the level rises, and the stats are then
                                    // recalculated.
                                    int cost = (1 + (GameState.buffer[itemList[selected]] - 1) * (GameState.buffer[itemList[selected]] - 1)) * 1000 + GameData.hsUnlockTable[itemList[selected]][7];
                                    if (GameState.gold < cost) {
                                        Dialog.getInstance().show(5, "\u91d1\u94b1\u4e0d\u8db3\uff01".toCharArray());
                                        subState = 0;
                                        buyResult = 1;
                                        break;
                                    }
                                    GameState.getInstance();
                                    GameState.addGold(-cost);
                                    GameState.buffer[itemList[selected]]++;
                                    GameState.hero.recalcStats();
                                    Dialog.getInstance().show(5, "\u6280\u80fd\u5347\u7ea7\u6210\u529f".toCharArray());
                                    break;
                                }
                                case 1: {
                                    subState = 0;
                                    break;
                                }
                            }
                            // Success, shortfall and the second choice all end on the skill list.
                            subState = 0;
                            return;
                        }
                        if (GameCanvas.isPressed(8192)) {
                            subState = 0;
                            return;
                        }
                        // Up and down only toggle between the two prompt choices: 0 upgrades and 1
                        // leaves.
                        if (GameCanvas.isPressed(8)) {
                            subMenuIndex = 0;
                            return;
                        }
                        if (GameCanvas.isPressed(4)) {
                            subMenuIndex = 1;
                            return;
                        }
                        break;
                    }
                    case 5: {
                        if (!PurchaseMenu.getInstance().update()) {
                            GameScene.backupFlag = false;
                            GameScene.refreshView();
                            subState = 0;
                            return;
                        }
                        break;
                    }
                }
                break;
            }
            case 4: {
                // Modes 4, 5 and 6 share one list control over itemList with four visible rows.
                // selected is the visible row (0 to 3) and pageOffset is the first entry shown.
                if (GameCanvas.isPressed(8192)) {
                    GameScene.getInstance().setState(1);
                    return;
                }
                if (GameCanvas.isPressed(4)) {
                    // Moving down scrolls when the cursor is on row 3, and pageOffset is raised
                    // only while it is below itemTotal - 4. Otherwise selected moves down, only
                    // while it is below itemTotal - 1, and is capped at row 3. With 6 entries, two
                    // presses on row 3 give pageOffset 1 and then 2, and a third press changes
                    // nothing. With 0 entries, selected stays 0.
                    pageOffset = selected == 3 && pageOffset < itemTotal - 4 ? ++pageOffset : pageOffset;
                    selected = selected < itemTotal - 1 && ++selected > 3 ? 3 : selected;
                    return;
                }
                if (GameCanvas.isPressed(8)) {
                    // The view scrolls back only from row 0. selected then drops and is clamped at
                    // 0.
                    pageOffset = selected == 0 && pageOffset > 0 ? --pageOffset : pageOffset;
                    selected = --selected < 0 ? 0 : selected;
                    return;
                }
                if (GameCanvas.isPressed(2)) {
                    targetMode = 3;
                    GameScene.refreshView();
                    setMode(targetMode);
                    return;
                }
                if (GameCanvas.isPressed(1)) {
                    targetMode = 5;
                    GameScene.refreshView();
                    setMode(targetMode);
                }
                break;
            }
            case 5: {
                if (GameCanvas.isPressed(8192)) {
                    GameScene.getInstance().setState(1);
                    return;
                }
                if (GameCanvas.isPressed(4)) {
                    pageOffset = selected == 3 && pageOffset < itemTotal - 4 ? ++pageOffset : pageOffset;
                    selected = selected < itemTotal - 1 && ++selected > 3 ? 3 : selected;
                    return;
                }
                if (GameCanvas.isPressed(8)) {
                    pageOffset = selected == 0 && pageOffset > 0 ? --pageOffset : pageOffset;
                    selected = --selected < 0 ? 0 : selected;
                    return;
                }
                if (GameCanvas.isPressed(2)) {
                    targetMode = 4;
                    GameScene.refreshView();
                    setMode(targetMode);
                    return;
                }
                if (GameCanvas.isPressed(1)) {
                    targetMode = 6;
                    GameScene.refreshView();
                    setMode(targetMode);
                }
                break;
            }
            case 6: {
                if (GameCanvas.isPressed(8192)) {
                    GameScene.getInstance().setState(1);
                    return;
                }
                if (GameCanvas.isPressed(4)) {
                    pageOffset = selected == 3 && pageOffset < itemTotal - 4 ? ++pageOffset : pageOffset;
                    selected = selected < itemTotal - 1 && ++selected > 3 ? 3 : selected;
                    return;
                }
                if (GameCanvas.isPressed(8)) {
                    pageOffset = selected == 0 && pageOffset > 0 ? --pageOffset : pageOffset;
                    selected = --selected < 0 ? 0 : selected;
                    return;
                }
                if (GameCanvas.isPressed(2)) {
                    targetMode = 5;
                    GameScene.refreshView();
                    setMode(targetMode);
                    return;
                }
                if (GameCanvas.isPressed(1)) {
                    targetMode = 7;
                    GameScene.refreshView();
                    setMode(targetMode);
                }
                break;
            }
            case 7: {
                // Skill-group tab. Step 0 waits. Step 1 moves over a 2x2 grid where selected 0 and
                // 1 are the top row and 2 and 3 the bottom row, with tabSelect holding the row.
                // Step 2 confirms the group.
                switch (subState) {
                    case 0: {
                        // From the idle step, masks 2 and 1 move to tabs 6 and 8, and mask 4
                        // enters the grid on row 0.
                        if (GameCanvas.isPressed(2)) {
                            targetMode = 6;
                            GameScene.refreshView();
                            setMode(targetMode);
                            return;
                        }
                        if (GameCanvas.isPressed(1)) {
                            targetMode = 8;
                            GameScene.refreshView();
                            setMode(targetMode);
                            return;
                        }
                        if (GameCanvas.isPressed(4)) {
                            subState = 1;
                            tabSelect = 0;
                            return;
                        }
                        if (GameCanvas.isPressed(8192)) {
                            GameScene.getInstance().setState(1);
                            return;
                        }
                        break;
                    }
                    case 1: {
                        if (GameScene.messageShown) {
                            if (GameCanvas.isPressed(12304)) {
                                GameScene.messageShown = false;
                            }
                            return;
                        }
                        if (GameCanvas.isPressed(8)) {
                            // Up and down jump straight to the first cell of a row: selected 0
                            // with row 0, or selected 2 with row 1.
                            selected = 0;
                            if (--tabSelect <= 0) {
                                tabSelect = 0;
                            }
                            return;
                        }
                        if (GameCanvas.isPressed(4)) {
                            selected = 2;
                            if (++tabSelect > 1) {
                                tabSelect = 1;
                            }
                            return;
                        }
                        if (GameCanvas.isPressed(2)) {
                            // Left and right wrap selected through 0..3 and recompute the row from
                            // it, so moving from 1 to 2 also switches tabSelect to 1.
                            selected = --selected < 0 ? 3 : selected;
                            if (selected < 2) {
                                tabSelect = 0;
                                return;
                            }
                            tabSelect = 1;
                            return;
                        }
                        if (GameCanvas.isPressed(1)) {
                            selected = ++selected > 3 ? 0 : selected;
                            if (selected >= 2) {
                                tabSelect = 1;
                                return;
                            }
                            tabSelect = 0;
                            return;
                        }
                        if (GameCanvas.isPressed(4112)) {
                            // Row 0 opens once GameData.progressA[198] reaches 1, and row 1 once
                            // it reaches 3. Otherwise a message is shown and the step stays.
                            if (tabSelect == 0) {
                                if (GameData.progressA[198] >= 1) {
                                    subState = 2;
                                    return;
                                }
                                Dialog.getInstance().show(5, "\u8be5\u7ec4\u6280\u80fd\u672a\u5f00\u542f!!".toCharArray());
                                return;
                            }
                            if (tabSelect == 1) {
                                if (GameData.progressA[198] >= 3) {
                                    subState = 2;
                                    return;
                                }
                                Dialog.getInstance().show(5, "\u8be5\u7ec4\u6280\u80fd\u672a\u5f00\u542f!!".toCharArray());
                                return;
                            }
                            return;
                        }
                        // 8192 re-enters targetMode, the tab last reached through the ring, via
                        // setMode. That resets subState to 0 along with the cursor fields.
                        if (GameCanvas.isPressed(8192)) {
                            setMode(targetMode);
                            return;
                        }
                        break;
                    }
                    case 2: {
                        // Closing the confirmation message drops back to step 0.
                        if (GameScene.messageShown) {
                            if (GameCanvas.isPressed(12304)) {
                                GameScene.messageShown = false;
                                subState = 0;
                            }
                            return;
                        }
                        // The two flags are set as a pair, one true and one false, so only the
                        // chosen group stays enabled.
                        if (GameCanvas.isPressed(4096) | GameCanvas.isPressed(16)) {
                            switch (tabSelect) {
                                case 0: {
                                    GameState.skillGroupA = true;
                                    GameState.skillGroupB = false;
                                    break;
                                }
                                case 1: {
                                    GameState.skillGroupB = true;
                                    GameState.skillGroupA = false;
                                    break;
                                }
                            }
                            Dialog.getInstance().show(5, "\u8bbe\u7f6e\u6210\u529f\uff01".toCharArray());
                            return;
                        }
                        if (GameCanvas.isPressed(8192)) {
                            subState = 0;
                            return;
                        }
                        if (GameCanvas.isPressed(8192)) {
                            subState = 0;
                        }
                        break;
                    }
                }
                break;
            }
            case 8: {
                // Buy tab. The grid shows GameData.shopItems[0] and moves like the inventory grid.
                // Its popup (subMenuOptions row 1) offers only buy (7) and back (11), and step 3
                // picks a quantity.
                switch (subState) {
                    case 0: {
                        if (GameScene.messageShown) {
                            if (GameCanvas.isPressed(12304)) {
                                GameScene.messageShown = false;
                            }
                            return;
                        }
                        if (GameCanvas.isPressed(8192)) {
                            GameScene.getInstance().setState(1);
                            return;
                        }
                        if (GameCanvas.isPressed(2)) {
                            targetMode = 7;
                            GameScene.refreshView();
                            setMode(targetMode);
                            return;
                        }
                        if (GameCanvas.isPressed(1)) {
                            targetMode = 9;
                            GameScene.refreshView();
                            setMode(targetMode);
                            return;
                        }
                        // As on the inventory tab, the grid opens only when itemTotal is above 0.
                        // Here itemTotal is the length of shopItems[0], set by resetShopCursors.
                        if (GameCanvas.isPressed(4116) && itemTotal > 0) {
                            cursorCol = 0;
                            subState = 1;
                            return;
                        }
                        break;
                    }
                    case 1: {
                        if (GameCanvas.isPressed(8192)) {
                            subState = 0;
                            return;
                        }
                        if (GameCanvas.isPressed(4)) {
                            pageOffset = scrollRow == 2 && pageOffset < (itemTotal % 6 == 0 ? itemTotal / 6 : itemTotal / 6 + 1) - 3 ? ++pageOffset : pageOffset;
                            scrollRow = ++scrollRow > 2 ? 2 : scrollRow < (itemTotal % 6 == 0 ? itemTotal / 6 : itemTotal / 6 + 1) ? scrollRow : scrollRow - 1;
                            if ((pageOffset + scrollRow) * 6 + cursorCol > itemTotal - 1) {
                                cursorCol = itemTotal - (pageOffset + scrollRow) * 6 - 1;
                                return;
                            }
                            break;
                        }
                        if (GameCanvas.isPressed(8)) {
                            if (pageOffset == 0 && scrollRow == 0) {
                                subState = 0;
                            }
                            pageOffset = scrollRow == 0 && pageOffset > 0 ? --pageOffset : pageOffset;
                            scrollRow = --scrollRow < 0 ? 0 : scrollRow;
                            if ((pageOffset + scrollRow) * 6 + cursorCol > itemTotal - 1) {
                                cursorCol = itemTotal - (pageOffset + scrollRow) * 6 - 1;
                                return;
                            }
                            break;
                        }
                        if (GameCanvas.isPressed(1)) {
                            cursorCol = ++cursorCol > 5 ? 0 : cursorCol;
                            if ((pageOffset + scrollRow) * 6 + cursorCol > itemTotal - 1) {
                                cursorCol = itemTotal - (pageOffset + scrollRow) * 6 - 1;
                                return;
                            }
                            break;
                        }
                        if (GameCanvas.isPressed(2)) {
                            cursorCol = --cursorCol < 0 ? 5 : cursorCol;
                            if ((pageOffset + scrollRow) * 6 + cursorCol > itemTotal - 1) {
                                cursorCol = itemTotal - (pageOffset + scrollRow) * 6 - 1;
                                return;
                            }
                            break;
                        }
                        // Confirming a cell opens the buy popup, subMenuOptions row 1.
                        if (GameCanvas.isPressed(4112)) {
                            subMenuIndex = 1;
                            subState = 2;
                            return;
                        }
                        break;
                    }
                    case 2: {
                        if (GameScene.messageShown) {
                            if (GameCanvas.isPressed(12304)) {
                                GameScene.messageShown = false;
                                subIndex = 0;
                                subState = 1;
                            }
                            return;
                        }
                        if (GameCanvas.isPressed(8192)) {
                            subIndex = 0;
                            subState = 1;
                            return;
                        }
                        if (GameCanvas.isPressed(4)) {
                            subIndex = ++subIndex >= subMenuOptions[subMenuIndex].length ? 0 : subIndex;
                            return;
                        }
                        if (GameCanvas.isPressed(8)) {
                            subIndex = --subIndex < 0 ? subMenuOptions[subMenuIndex].length - 1 : subIndex;
                            return;
                        }
                        if (GameCanvas.isPressed(4112)) {
                            switch (subMenuOptions[subMenuIndex][subIndex]) {
                                case 7: {
                                    quantity = 1;
                                    // The first quote is one unit at 1.5 times the unitStats
                                    // price, rounded down by integer division, so a base of 33
                                    // gives 49.
                                    totalPrice = LevelData.unitStats[GameData.shopItems[0][(scrollRow + pageOffset) * 6 + cursorCol][0]][GameData.shopItems[0][(scrollRow + pageOffset) * 6 + cursorCol][1]][2] * 15 / 10;
                                    subState = 3;
                                    return;
                                }
                                case 11: {
                                    subIndex = 0;
                                    subState = 1;
                                    break;
                                }
                            }
                            return;
                        }
                        break;
                    }
                    case 3: {
                        if (GameScene.messageShown) {
                            if (GameCanvas.isPressed(12304)) {
                                GameScene.messageShown = false;
                                // The code set by the last confirm decides where closing the
                                // message leads. 1 opens PurchaseMenu (the later subState 5
                                // replaces the 2), 2 goes back to the grid, and any other value
                                // just closes the message.
                                switch (buyResult) {
                                    case 1: {
                                        subState = 2;
                                        PurchaseMenu.getInstance().enter(PurchaseMenu.goldItems, 2);
                                        GameScene.backupFlag = true;
                                        buyResult = 0;
                                        subState = 5;
                                        break;
                                    }
                                    case 2: {
                                        subIndex = 0;
                                        subState = 1;
                                        return;
                                    }
                                }
                            }
                            return;
                        }
                        if (GameCanvas.isPressed(2)) {
                            // Quantity wraps within 1..100. The total multiplies quantity by the
                            // base before applying 15 / 10, so it is rounded only once: 3 units at
                            // 33 cost 99 * 15 / 10 = 148, one more than three single quotes of 49.
                            quantity = --quantity < 1 ? 100 : quantity;
                            totalPrice = quantity * LevelData.unitStats[GameData.shopItems[0][(pageOffset + scrollRow) * 6 + cursorCol][0]][GameData.shopItems[0][(pageOffset + scrollRow) * 6 + cursorCol][1]][2] * 15 / 10;
                            return;
                        }
                        if (GameCanvas.isPressed(1)) {
                            quantity = ++quantity > 100 ? 1 : quantity;
                            totalPrice = quantity * LevelData.unitStats[GameData.shopItems[0][(pageOffset + scrollRow) * 6 + cursorCol][0]][GameData.shopItems[0][(pageOffset + scrollRow) * 6 + cursorCol][1]][2] * 15 / 10;
                            return;
                        }
                        if (GameCanvas.isPressed(4112)) {
                            // With too little gold, buyResult becomes 1 and the purchase is
                            // skipped. A successful purchase takes the gold, adds the stack and
                            // sets buyResult 2, so closing the message returns to the grid.
                            if (GameState.gold < totalPrice) {
                                Dialog.getInstance().show(5, "\u91d1\u94b1\u4e0d\u8db3\uff01".toCharArray());
                                buyResult = 1;
                                return;
                            }
                            Dialog.getInstance().show(5, "\u8d2d\u4e70\u6210\u529f\uff01".toCharArray());
                            GameState.getInstance();
                            GameState.addGold(-totalPrice);
                            // The stack passed to addItem comes from LevelData.createUnitRecord,
                            // built from the grid item's type and id and the chosen quantity.
                            GameState.getInstance().addItem(LevelData.createUnitRecord(GameData.shopItems[0][(pageOffset + scrollRow) * 6 + cursorCol][0], GameData.shopItems[0][(pageOffset + scrollRow) * 6 + cursorCol][1], quantity));
                            buyResult = 2;
                            return;
                        }
                        if (GameCanvas.isPressed(8192)) {
                            subState = 2;
                            return;
                        }
                        break;
                    }
                    case 5: {
                        if (!PurchaseMenu.getInstance().update()) {
                            GameScene.backupFlag = false;
                            GameScene.refreshView();
                            subState = 2;
                        }
                        break;
                    }
                }
                break;
            }
            case 9: {
                // Weapon tab. Step 0 shows the current level, eventTable[0][3], step 1 is the
                // upgrade prompt, and step 5 runs PurchaseMenu and then falls into the prompt's
                // handling in the same call.
                switch (subState) {
                    case 0: {
                        GameMenu.needsRedraw = true;
                        if (GameScene.messageShown) {
                            if (GameCanvas.isPressed(12304)) {
                                GameScene.messageShown = false;
                            }
                            return;
                        }
                        if (GameCanvas.isPressed(2)) {
                            targetMode = 8;
                            GameScene.refreshView();
                            setMode(targetMode);
                            return;
                        }
                        if (GameCanvas.isPressed(1)) {
                            targetMode = 10;
                            GameScene.refreshView();
                            setMode(targetMode);
                            return;
                        }
                        if (GameCanvas.isPressed(4)) {
                            subMenuIndex = 0;
                            return;
                        }
                        // Up sets subMenuIndex to 1 and returns to the status tab through
                        // setMode(0).
                        if (GameCanvas.isPressed(8)) {
                            subMenuIndex = 1;
                            setMode(0);
                            return;
                        }
                        if (GameCanvas.isPressed(8192)) {
                            GameScene.getInstance().setState(1);
                            return;
                        }
                        if (GameCanvas.isPressed(4096) | GameCanvas.isPressed(16)) {
                            // The prompt opens only while the level is 6 or lower, which keeps
                            // every seven-entry table the prompt indexes by level in range. At
                            // level 7 a message is shown instead.
                            if (GameState.eventTable[0][3] > 6) {
                                Dialog.getInstance().show(5, "\u6b66\u5668\u5df2\u8fbe\u6700\u9ad8\u7ea7\u522b".toCharArray());
                                return;
                            }
                            subMenuIndex = 0;
                            subState = 1;
                            return;
                        }
                        break;
                    }
                    case 5: {
                        if (!PurchaseMenu.getInstance().update()) {
                            GameScene.backupFlag = false;
                            GameScene.refreshView();
                            subState = 1;
                        }
                        // falls through to the upgrade screen input
                    }
                    // This step is reached directly or by falling through from step 5. Right after
                    // PurchaseMenu ends, the same key press is therefore also checked here.
                    case 1: {
                        if (GameScene.messageShown) {
                            if (GameCanvas.isPressed(12304)) {
                                GameScene.messageShown = false;
                                // After a gold shortfall (buyResult 1), closing the message opens
                                // PurchaseMenu. Other messages just close and leave the prompt
                                // open.
                                if (buyResult == 1) {
                                    PurchaseMenu.getInstance().enter(PurchaseMenu.goldItems, 2);
                                    GameScene.backupFlag = true;
                                    buyResult = 0;
                                    subState = 5;
                                    return;
                                }
                            }
                        } else {
                            // 8192 leaves the prompt for the weapon overview and resets its
                            // choice.
                            if (GameCanvas.isPressed(8192)) {
                                subMenuIndex = 0;
                                subState = 0;
                                return;
                            }
                            if (GameCanvas.isPressed(4112)) {
                                // Each level needs a minimum stage: 10, 25, 35, 45, 55, 65 and 75
                                // for levels 0 to 6. Because the thresholds rise, the chain of ORs
                                // reduces to stage >= the threshold of the current level. Level 2
                                // at stage 40 passes; level 3 at stage 40 does not.
                                if (GameState.eventTable[0][3] == 0 && GameState.stage >= 10 || GameState.eventTable[0][3] <= 1 && GameState.stage >= 25
                                        || GameState.eventTable[0][3] <= 2 && GameState.stage >= 35 || GameState.eventTable[0][3] <= 3 && GameState.stage >= 45
                                        || GameState.eventTable[0][3] <= 4 && GameState.stage >= 55 || GameState.eventTable[0][3] <= 5 && GameState.stage >= 65
                                        || GameState.eventTable[0][3] <= 6 && GameState.stage >= 75) {
                                    // The price is (1 + level^2) * 1000 + 6000, so level 2 costs
                                    // 11000. Gold is taken straight from GameState.gold rather
                                    // than through addGold, and then the level rises.
                                    if (GameState.gold >= (1 + GameState.eventTable[0][3] * GameState.eventTable[0][3]) * 1000 + 6000) {
                                        GameState.gold -= (1 + GameState.eventTable[0][3] * GameState.eventTable[0][3]) * 1000 + 6000;
                                        GameState.eventTable[0][3]++;
                                        Dialog.getInstance().show(5, "\u5f3a\u5316\u6210\u529f".toCharArray());
                                        GameState.hero.recalcStats();
                                        // After the level rises, the stats are recalculated and
                                        // energy is refilled through changeEnergy(maxEnergy)
                                        // before the prompt closes.
                                        GameState.changeEnergy(GameState.maxEnergy);
                                        subState = 0;
                                        return;
                                    }
                                    // When gold is short, buyResult 1 makes the next message close
                                    // open PurchaseMenu and move to step 5.
                                    Dialog.getInstance().show(5, "\u91d1\u94b1\u4e0d\u8db3".toCharArray());
                                    buyResult = 1;
                                    return;
                                }
                                // Below the stage threshold a message is shown, and neither gold
                                // nor level changes.
                                Dialog.getInstance().show(5, "\u7b49\u7ea7\u4e0d\u591f,\u65e0\u6cd5\u4f7f\u7528\u66f4\u9ad8\u7ea7\u6b66\u5668.".toCharArray());
                                return;
                            }
                        }
                        break;
                    }
                    case 2: {
                        if (GameCanvas.isPressed(8192)) {
                            subState = 0;
                        }
                        break;
                    }
                }
                break;
            }
            // System tab. selected picks the buy list, save, volume, help or quit entry, stored as
            // subState 1 to 5. subState 6 runs PurchaseMenu.
            case 10: {
                GameMenu.needsRedraw = true;
                switch (subState) {
                    case 0: {
                        if (GameCanvas.isPressed(8192)) {
                            GameScene.getInstance().setState(1);
                            return;
                        }
                        if (GameCanvas.isPressed(2)) {
                            targetMode = 9;
                            GameScene.refreshView();
                            setMode(targetMode);
                            return;
                        }
                        if (GameCanvas.isPressed(1)) {
                            targetMode = 0;
                            GameScene.refreshView();
                            setMode(targetMode);
                            return;
                        }
                        if (GameCanvas.isPressed(4)) {
                            // selected wraps over the five system entries, 0 to 4, in both
                            // directions.
                            selected = ++selected > 4 ? 0 : selected;
                            return;
                        }
                        if (GameCanvas.isPressed(8)) {
                            selected = --selected < 0 ? 4 : selected;
                            return;
                        }
                        if (GameCanvas.isPressed(4112)) {
                            switch (selected) {
                                case 0: {
                                    // resetShopList clears the cursor fields and sets itemTotal
                                    // from shopItems[0] before the list opens. It also sets
                                    // subState 0, which the next line replaces.
                                    resetShopList();
                                    subState = 1;
                                    return;
                                }
                                case 1: {
                                    subState = 2;
                                    return;
                                }
                                case 2: {
                                    subState = 3;
                                    return;
                                }
                                case 3: {
                                    subState = 4;
                                    return;
                                }
                                case 4: {
                                    subState = 5;
                                    return;
                                }
                            }
                            return;
                        }
                        break;
                    }
                    case 1: {
                        // From here on, input goes to handleShopList, which keeps its own step in
                        // listState.
                        handleShopList();
                        return;
                    }
                    case 2: {
                        if (GameScene.messageShown) {
                            if (GameCanvas.isPressed(12304)) {
                                GameScene.messageShown = false;
                                scrollRow = 0;
                                subState = 0;
                            }
                            return;
                        }
                        // Up and down set the yes/no choice directly rather than moving it.
                        if (GameCanvas.isPressed(8)) {
                            scrollRow = 0;
                            return;
                        }
                        if (GameCanvas.isPressed(4)) {
                            scrollRow = 1;
                            return;
                        }
                        if (GameCanvas.isPressed(4112)) {
                            switch (scrollRow) {
                                case 0: {
                                    // Saving is refused while GameScene.healthShown is set, when
                                    // sceneId is 0 to 5 other than 3, and in scenes 7, 11, 29 and
                                    // 30. The record name depends on whether GameData.currentSlot
                                    // is 0, and the boolean result of save picks the message
                                    // shown.
                                    if (!GameScene.getInstance().healthShown && (GameData.sceneId < 0 || GameData.sceneId > 5 || GameData.sceneId == 3) && GameData.sceneId != 7
                                            && GameData.sceneId != 11 && GameData.sceneId != 29 && GameData.sceneId != 30) {
                                        if (GameData.getInstance().save(GameData.currentSlot == 0 ? "2012_1" : "2012_2")) {
                                            Dialog.getInstance().show(5, "\u5b58\u6863\u6210\u529f!".toCharArray());
                                        } else {
                                            Dialog.getInstance().show(5, "\u5b58\u6863\u5931\u8d25!".toCharArray());
                                        }
                                    } else {
                                        Dialog.getInstance().show(5, "\u5f53\u524d\u573a\u666f\u4e0d\u80fd\u5b58\u6863".toCharArray());
                                    }
                                    return;
                                }
                                case 1: {
                                    // Choice 1 cancels without saving and returns to the system
                                    // list.
                                    scrollRow = 0;
                                    subState = 0;
                                    return;
                                }
                            }
                            return;
                        }
                        if (!GameCanvas.isPressed(8192)) break;
                        scrollRow = 0;
                        subState = 0;
                        return;
                    }
                    case 3: {
                        // adjustVolume reads the keys itself on every call, before the 8192 test.
                        adjustVolume();
                        if (GameCanvas.isPressed(8192)) {
                            subState = 0;
                            return;
                        }
                        break;
                    }
                    case 4: {
                        if (GameCanvas.isPressed(8)) {
                            scrollRow = --scrollRow < 0 ? 0 : scrollRow;
                            return;
                        }
                        if (GameCanvas.isPressed(4)) {
                            // Help scrolls one line per press, clamped so the five-line window
                            // stays inside helpTexts. With 23 lines, scrollRow runs from 0 to 18.
                            scrollRow = ++scrollRow >= helpTexts.length - 5 ? helpTexts.length - 5 : scrollRow;
                            return;
                        }
                        if (GameCanvas.isPressed(8192)) {
                            scrollRow = 0;
                            subState = 0;
                            return;
                        }
                        break;
                    }
                    case 5: {
                        if (GameCanvas.isPressed(8)) {
                            scrollRow = 0;
                            return;
                        }
                        if (GameCanvas.isPressed(4)) {
                            scrollRow = 1;
                            return;
                        }
                        if (GameCanvas.isPressed(4112)) {
                            switch (scrollRow) {
                                case 0: {
                                    // Quitting releases the hero, switches the canvas to the title
                                    // screen and then resets GameState, in that order.
                                    GameState.hero.release();
                                    GameCanvas.getInstance().setScreen(TitleScreen.getInstance());
                                    GameState.getInstance().reset();
                                    return;
                                }
                                case 1: {
                                    scrollRow = 0;
                                    subState = 0;
                                    return;
                                }
                            }
                            return;
                        }
                        if (!GameCanvas.isPressed(8192)) break;
                        scrollRow = 0;
                        subState = 0;
                        return;
                    }
                    case 6: {
                        GameMenu.needsRedraw = true;
                        // PurchaseMenu keeps control while update returns true. Afterwards
                        // backupFlag is cleared and the system list comes back.
                        if (PurchaseMenu.getInstance().update()) break;
                        GameScene.backupFlag = false;
                        GameScene.refreshView();
                        subState = 0;
                        return;
                    }
                }
            }
        }
    }
    /**
     * Sums 200, 400, 600 and so on for each level below the given one, which equals 100 * level *
     * (level + 1). Level 3 gives 1200; level 0 or any negative value gives 0.
     */
    public static int totalExpUpTo(int level) {
        int total = 0;
        for (int i = 0; i < level; ++i) {
            total += (i + 1) * 200;
        }
        return total;
    }
    /**
     * Prepares the inventory tab. itemTotal becomes one past the highest non-empty slot in
     * GameState.inventory[1], and the grid cursor and preview fields return to the top-left.
     */
    private void resetOnEnter() {
        itemTotal = 0;
        for (int i = GameState.inventory[1].length - 1; i >= 0; --i) {
            if (GameState.inventory[1][i][2] == 0) continue;
            itemTotal = i + 1;
            break;
        }
        pageOffset = 0;
        scrollRow = 0;
        cursorCol = 0;
        cursorX = 0;
        cursorY = 0;
    }
    /**
     * Runs the same last-slot scan as resetOnEnter but leaves every cursor field alone.
     */
    private void recountItems() {
        itemTotal = 0;
        for (int i = GameState.inventory[1].length - 1; i >= 0; --i) {
            if (GameState.inventory[1][i][2] == 0) continue;
            itemTotal = i + 1;
            break;
        }
    }
    /**
     * Buy list opened from the system tab. It follows the mode 8 grid step for step (0 tab row, 1
     * grid, 2 popup, 3 quantity, 5 PurchaseMenu) but keeps its step in listState, so subState can
     * stay at 1 and keep routing input here. 8192 on step 0 sets subState 0, which returns to the
     * system list.
     */
    private void handleShopList() {
        switch (listState) {
            case 0: {
                if (GameScene.messageShown) {
                    if (GameCanvas.isPressed(12304)) {
                        GameScene.messageShown = false;
                    }
                    return;
                }
                if (GameCanvas.isPressed(8192)) {
                    subState = 0;
                    return;
                }
                if (GameCanvas.isPressed(4116) && itemTotal > 0) {
                    cursorCol = 0;
                    listState = 1;
                    return;
                }
                break;
            }
            case 1: {
                if (GameCanvas.isPressed(8192)) {
                    listState = 0;
                    return;
                }
                if (GameCanvas.isPressed(4)) {
                    // Scrolls like the three-row inventory grid: pageOffset stops at rows - 3, and
                    // the column is clamped to the last slot of a short row.
                    pageOffset = scrollRow == 2 && pageOffset < (itemTotal % 6 == 0 ? itemTotal / 6 : itemTotal / 6 + 1) - 3 ? ++pageOffset : pageOffset;
                    scrollRow = ++scrollRow > 2 ? 2 : scrollRow < (itemTotal % 6 == 0 ? itemTotal / 6 : itemTotal / 6 + 1) ? scrollRow : scrollRow - 1;
                    if ((pageOffset + scrollRow) * 6 + cursorCol > itemTotal - 1) {
                        cursorCol = itemTotal - (pageOffset + scrollRow) * 6 - 1;
                        return;
                    }
                    break;
                }
                if (GameCanvas.isPressed(8)) {
                    if (pageOffset == 0 && scrollRow == 0) {
                        listState = 0;
                    }
                    pageOffset = scrollRow == 0 && pageOffset > 0 ? --pageOffset : pageOffset;
                    scrollRow = --scrollRow < 0 ? 0 : scrollRow;
                    if ((pageOffset + scrollRow) * 6 + cursorCol > itemTotal - 1) {
                        cursorCol = itemTotal - (pageOffset + scrollRow) * 6 - 1;
                        return;
                    }
                    break;
                }
                if (GameCanvas.isPressed(1)) {
                    cursorCol = ++cursorCol > 5 ? 0 : cursorCol;
                    if ((pageOffset + scrollRow) * 6 + cursorCol > itemTotal - 1) {
                        cursorCol = itemTotal - (pageOffset + scrollRow) * 6 - 1;
                        return;
                    }
                    break;
                }
                if (GameCanvas.isPressed(2)) {
                    cursorCol = --cursorCol < 0 ? 5 : cursorCol;
                    if ((pageOffset + scrollRow) * 6 + cursorCol > itemTotal - 1) {
                        cursorCol = itemTotal - (pageOffset + scrollRow) * 6 - 1;
                        return;
                    }
                    break;
                }
                if (GameCanvas.isPressed(4112)) {
                    subMenuIndex = 1;
                    listState = 2;
                    return;
                }
                break;
            }
            case 2: {
                if (GameScene.messageShown) {
                    if (GameCanvas.isPressed(12304)) {
                        GameScene.messageShown = false;
                        subIndex = 0;
                        listState = 1;
                    }
                    return;
                }
                if (GameCanvas.isPressed(8192)) {
                    subIndex = 0;
                    listState = 1;
                    return;
                }
                if (GameCanvas.isPressed(4)) {
                    subIndex = ++subIndex >= subMenuOptions[subMenuIndex].length ? 0 : subIndex;
                    return;
                }
                if (GameCanvas.isPressed(8)) {
                    subIndex = --subIndex < 0 ? subMenuOptions[subMenuIndex].length - 1 : subIndex;
                    return;
                }
                if (GameCanvas.isPressed(4112)) {
                    switch (subMenuOptions[subMenuIndex][subIndex]) {
                        case 7: {
                            quantity = 1;
                            // The first quote is one unit at 1.5 times the base price, rounded
                            // down.
                            totalPrice = LevelData.unitStats[GameData.shopItems[0][(scrollRow + pageOffset) * 6 + cursorCol][0]][GameData.shopItems[0][(scrollRow + pageOffset) * 6 + cursorCol][1]][2] * 15 / 10;
                            listState = 3;
                            break;
                        }
                        case 11: {
                            subIndex = 0;
                            listState = 1;
                            return;
                        }
                    }
                    return;
                }
                break;
            }
            case 3: {
                if (GameScene.messageShown) {
                    if (GameCanvas.isPressed(12304)) {
                        GameScene.messageShown = false;
                        // Closing the purchase message: 1 opens PurchaseMenu and waits in step 5,
                        // and 2 returns to the grid.
                        switch (buyResult) {
                            case 1: {
                                listState = 2;
                                PurchaseMenu.getInstance().enter(PurchaseMenu.goldItems, 2);
                                GameScene.backupFlag = true;
                                buyResult = 0;
                                listState = 5;
                                return;
                            }
                            case 2: {
                                subIndex = 0;
                                listState = 1;
                                break;
                            }
                        }
                    }
                    return;
                }
                if (GameCanvas.isPressed(2)) {
                    quantity = --quantity < 1 ? 100 : quantity;
                    // The total is quantity times base, then times 15 / 10 with a single rounding.
                    // Quantity wraps within 1..100.
                    totalPrice = quantity * LevelData.unitStats[GameData.shopItems[0][(pageOffset + scrollRow) * 6 + cursorCol][0]][GameData.shopItems[0][(pageOffset + scrollRow) * 6 + cursorCol][1]][2] * 15 / 10;
                    return;
                }
                if (GameCanvas.isPressed(1)) {
                    quantity = ++quantity > 100 ? 1 : quantity;
                    totalPrice = quantity * LevelData.unitStats[GameData.shopItems[0][(pageOffset + scrollRow) * 6 + cursorCol][0]][GameData.shopItems[0][(pageOffset + scrollRow) * 6 + cursorCol][1]][2] * 15 / 10;
                    return;
                }
                if (GameCanvas.isPressed(4112)) {
                    if (GameState.gold < totalPrice) {
                        Dialog.getInstance().show(5, "\u91d1\u94b1\u4e0d\u8db3\uff01".toCharArray());
                        buyResult = 1;
                        return;
                    }
                    Dialog.getInstance().show(5, "\u8d2d\u4e70\u6210\u529f\uff01".toCharArray());
                    GameState.getInstance();
                    GameState.addGold(-totalPrice);
                    GameState.getInstance().addItem(LevelData.createUnitRecord(GameData.shopItems[0][(pageOffset + scrollRow) * 6 + cursorCol][0], GameData.shopItems[0][(pageOffset + scrollRow) * 6 + cursorCol][1], quantity));
                    buyResult = 2;
                    return;
                }
                if (GameCanvas.isPressed(8192)) {
                    listState = 2;
                    return;
                }
                break;
            }
            case 5: {
                // When PurchaseMenu ends, control returns to the popup step.
                if (PurchaseMenu.getInstance().update()) break;
                GameScene.backupFlag = false;
                GameScene.refreshView();
                listState = 2;
            }
        }
    }
    /**
     * Builds itemList from GameData.progressC entries 1 to 89 whose value is 1 to 98 or exactly
     * -1; 0, values of 99 and above, and other negatives are left out. Active entries come first,
     * then -1 entries, each group from the highest index down. For example, 5 at index 3, -1 at 10
     * and 2 at 7 give {7, 3, 10} with itemTotal 3. The first pass only counts, so the array is
     * sized exactly before filling.
     */
    public final void buildRecordList(int tab) {
        itemTotal = 0;
        resetPaging();
        for (int i = 1; i < 90; ++i) {
            if (GameData.progressC[i] > 0 && GameData.progressC[i] < 99 || GameData.progressC[i] == -1) {
                ++itemTotal;
            }
        }
        itemList = new short[itemTotal];
        int count = 0;
        for (int i = 89; i > 0; --i) {
            if (GameData.progressC[i] > 0 && GameData.progressC[i] < 99) {
                itemList[count++] = (short) i;
            }
        }
        for (int i = 89; i > 0; --i) {
            if (GameData.progressC[i] == -1) {
                itemList[count++] = (short) i;
            }
        }
    }
    /**
     * Sets every list cursor field, including subMenuIndex, subIndex and pageOffset, back to 0.
     */
    private void resetPaging() {
        this.selected = 0;
        this.scrollRow = 0;
        this.cursorCol = 0;
        this.subMenuIndex = 0;
        this.subIndex = 0;
        this.pageOffset = 0;
    }
    /**
     * Uses the same selection and order as buildRecordList, reading GameData.progressB.
     */
    public final void buildNoteList(int tab) {
        itemTotal = 0;
        resetPaging();
        for (int i = 1; i < 90; ++i) {
            if (GameData.progressB[i] > 0 && GameData.progressB[i] < 99 || GameData.progressB[i] == -1) {
                ++itemTotal;
            }
        }
        itemList = new short[itemTotal];
        int count = 0;
        for (int i = 89; i > 0; --i) {
            if (GameData.progressB[i] > 0 && GameData.progressB[i] < 99) {
                itemList[count++] = (short) i;
            }
        }
        for (int i = 89; i > 0; --i) {
            if (GameData.progressB[i] == -1) {
                itemList[count++] = (short) i;
            }
        }
    }

    /**
     * Uses the same selection and order, reading GameData.progressA, but without resetPaging. The
     * cursor fields stay as the caller left them; setMode clears them before calling this.
     */
    public final void buildTaskList(int tab) {
        itemTotal = 0;
        for (int i = 1; i < 90; ++i) {
            if (GameData.progressA[i] > 0 && GameData.progressA[i] < 99 || GameData.progressA[i] == -1) {
                ++itemTotal;
            }
        }
        itemList = new short[itemTotal];
        int count = 0;
        for (int i = 89; i > 0; --i) {
            if (GameData.progressA[i] > 0 && GameData.progressA[i] < 99) {
                itemList[count++] = (short) i;
            }
        }
        for (int i = 89; i > 0; --i) {
            if (GameData.progressA[i] == -1) {
                itemList[count++] = (short) i;
            }
        }
    }
    /**
     * Prepares the system-tab buy list: cursor and popup fields to 0, subState 0, and itemTotal
     * set to the plain length of shopItems[0] rather than a last-slot scan.
     */
    private void resetShopList() {
        blinkTick = 0;
        subState = 0;
        selected = 0;
        subMenuIndex = 0;
        subIndex = 0;
        pageOffset = 0;
        itemTotal = GameData.shopItems[0].length;
        scrollRow = 0;
        cursorCol = 0;
        cursorX = 0;
        cursorY = 0;
    }
    /**
     * Like resetShopList, but leaves subState, selected and the popup fields untouched.
     */
    private void resetShopCursors() {
        itemTotal = GameData.shopItems[0].length;
        pageOffset = 0;
        scrollRow = 0;
        cursorCol = 0;
        cursorX = 0;
        cursorY = 0;
    }
    /**
     * Fills itemList with skill ids 0, 1, 2, 3 and 5. The loop stops one entry short of the end,
     * and the last entry is set separately to 5.
     */
    private void buildSkillList() {
        itemTotal = 5;
        itemList = new short[itemTotal];
        for (short i = 0; i < itemList.length - 1; ++i) {
            itemList[i] = i;
        }
        itemList[4] = 5;
        cursorX = 0;
        cursorY = 0;
    }
    /**
     * Builds list data for a screen number without changing mode or clearing the cursor fields.
     * Screen 2 sizes its list from the shop list, unlike setMode(2), which scans the inventory.
     */
    public final void applyScreen(int screen) {
        switch (screen) {
            case 2: {
                resetShopCursors();
                break;
            }
            case 3: {
                buildSkillList();
                break;
            }
            case 4: {
                buildTaskList(0);
                break;
            }
            case 5: {
                buildNoteList(0);
                break;
            }
            case 6: {
                buildRecordList(0);
            }
        }
    }
    /**
     * The music level runs from 0 to 8, and each change calls setTrack with the current track
     * number. Mask 1 is tested first, so when both masks match only the increase happens.
     */
    public static void adjustVolume() {
        if (GameCanvas.isPressed(1)) {
            if (SoundSettings.musicOn < 8) {
                ++SoundSettings.musicOn;
                SoundSettings.setTrack(SoundSettings.trackNumber);
            }
        } else if (GameCanvas.isPressed(2) && SoundSettings.musicOn > 0) {
            --SoundSettings.musicOn;
            SoundSettings.setTrack(SoundSettings.trackNumber);
        }
    }
    /**
     * Clears mode, subState, targetMode and the cursor and popup fields, but not pageOffset,
     * itemTotal, itemList or listState.
     */
    void resetState() {
        mode = 0;
        subState = 0;
        targetMode = 0;
        selected = 0;
        scrollRow = 0;
        cursorCol = 0;
        subMenuIndex = 0;
        subIndex = 0;
    }
    /**
     * Tab changes in handleInput go through here. The shared cursor fields are cleared first and
     * the tab's list is rebuilt afterwards, so the builders start from a clean state. Tabs 2 to 6
     * and 8 get their list data, and mode 0 refreshes the scene view. needsRedraw is raised last
     * so the new tab gets painted.
     */
    public final void setMode(int newMode) {
        mode = (byte) newMode;
        blinkTick = 0;
        subState = 0;
        selected = 0;
        scrollRow = 0;
        cursorCol = 0;
        subMenuIndex = 0;
        subIndex = 0;
        pageOffset = 0;
        switch (newMode) {
            case 0: {
                GameScene.refreshView();
                break;
            }
            case 3: {
                buildSkillList();
                break;
            }
            case 2: {
                resetOnEnter();
                break;
            }
            case 8: {
                resetShopCursors();
                break;
            }
            case 4: {
                buildTaskList(0);
                break;
            }
            case 5: {
                buildNoteList(0);
                break;
            }
            case 6: {
                buildRecordList(0);
            }
        }
        GameMenu.needsRedraw = true;
    }
    /**
     * Draws only while needsRedraw is set and clears it at the end, so handlers must raise it for
     * every visible change. Modes 0 and 1 share the status screen. The other modes draw their tab
     * frame, the content and an overlay for the current step.
     */
    public final void paint(Graphics g) {
        if (needsRedraw) {
            switch (mode) {
                case 0: {
                    drawMain(g);
                    break;
                }
                case 1: {
                    drawMain(g);
                    break;
                }
                case 2: {
                    uiImage.draw(g, 2, 50, 220);
                    uiImage.draw(g, 3, 51, 102);
                    drawFrameWithTabs(g, 1);
                    drawFrameBox(g);
                    for (int i = 0; i < 3; ++i) {
                        for (int j = 0; j < 6; ++j) {
                            uiImage.draw(g, 27, 60 + j * 21, 130 + i * 18);
                        }
                    }
                    // Only the three visible rows are drawn, from slot pageOffset * 6 up to the
                    // lower of (pageOffset + 3) * 6 and itemTotal. Slot 8 with no scroll lands at
                    // x 69 + 2 * 21 = 111, y 123 + 18 = 141.
                    int end = itemTotal;
                    if ((pageOffset + 3) * 6 < itemTotal) {
                        end = (pageOffset + 3) * 6;
                    }
                    for (int i = pageOffset * 6; i < end; ++i) {
                        drawCountItem(g, GameState.inventory[1][i][0], GameState.inventory[1][i][1], GameState.inventory[1][i][2], 69 + i % 6 * 21, 123 + (i / 6 - pageOffset) * 18);
                    }
                    // The record under the cursor supplies cursorX and cursorY, its type and id,
                    // which drive the preview below.
                    short[] item = GameState.inventory[1][(scrollRow + pageOffset) * 6 + cursorCol];
                    cursorX = item[0];
                    cursorY = item[1];
                    if (itemTotal > 0) {
                        drawIconPiece(g, cursorX, cursorY, 58, 182, 0);
                        UiDraw.drawSprite(g, spriteTable[8][8], 3, 58, 210, 0);
                        // The price shown is base * 15 / 10 while selected is 0, and base * 15 /
                        // 15, the plain base, otherwise. A base of 40 shows 60 or 40.
                        UiDraw.drawNumber(g, LevelData.unitStats[cursorX][cursorY][2] * 15 / (selected == 0 ? 10 : 15), 105, 210, 7, 0);
                        drawIconLine(g, cursorX, cursorY, 58, 195, 14);
                    }
                    uiImage.draw(g, 26, 105, 245);
                    drawGold(g, 120, 238);
                    // blinkTick cycles from 0 to 5 on each painted frame. On ticks 0 and 5 the two
                    // quantity arrows are drawn moved inward.
                    ++blinkTick;
                    if (blinkTick > 5) {
                        blinkTick = 0;
                    }
                    switch (subState) {
                        case 1: {
                            // The grid cursor is an 18-pixel box at x 59 + 21 * cursorCol and y
                            // 113 + 18 * scrollRow.
                            paintCursor(g, 1, 18, 18, 24 + cursorCol * 21 + 35, 68 + scrollRow * 18 + 45);
                            break;
                        }
                        case 2: {
                            paintCursor(g, 1, 18, 18, 24 + cursorCol * 21 + 35, 68 + scrollRow * 18 + 45);
                            // The popup is centred on y 160. For n options its box starts at 160 -
                            // 9n - 20 and is 18n + 34 tall, and option i is drawn at 160 - 9n + 6
                            // + 18i. With three options the box spans 113 to 201 and the labels
                            // sit at 139, 157 and 175.
                            paintBox(g, 90, 160 - subMenuOptions[subMenuIndex].length * 18 / 2 - 20, 60, subMenuOptions[subMenuIndex].length * 18 + 34, false);
                            paintCursor(g, 2, 26, 14, 106, 160 - subMenuOptions[subMenuIndex].length * 18 / 2 - 2 + subIndex * 18);
                            for (int i = 0; i < subMenuOptions[subMenuIndex].length; ++i) {
                                // Option codes double as label indices into spriteTable[8], which
                                // has 18 entries, so every code must stay below 18.
                                UiDraw.drawSprite(g, spriteTable[8][subMenuOptions[subMenuIndex][i]], subIndex == i ? 3 : 0, 120, 160 - subMenuOptions[subMenuIndex].length * 18 / 2 + 6 + i * 18, 2);
                            }
                            break;
                        }
                        case 3: {
                            paintCursor(g, 1, 18, 18, 24 + cursorCol * 21 + 35, 68 + scrollRow * 18 + 45);
                            paintBox(g, 60, 104, 120, 106, true);
                            UiDraw.drawSprite(g, spriteTable[8][7], 0, 120, 124, 2);
                            UiDraw.drawSprite(g, spriteTable[8][3], 0, 90, 143, 2);
                            UiDraw.drawSprite(g, spriteTable[8][4], 0, 90, 161, 2);
                            UiDraw.drawNumber(g, quantity, 137, 143, 1, 3);
                            UiDraw.drawNumber(g, totalPrice, 137, 161, 1, 3);
                            UiDraw.drawArrow(g, 115 + (blinkTick % 5 == 0 ? 2 : 0), 138, 5, 0);
                            UiDraw.drawArrow(g, 157 - (blinkTick % 5 == 0 ? 2 : 0), 138, 5, 1);
                            break;
                        }
                        case 4: {
                            paintCursor(g, 1, 18, 18, 24 + cursorCol * 21 + 35, 68 + scrollRow * 18 + 45);
                            paintBox(g, 60, 104, 120, 106, true);
                            UiDraw.drawSprite(g, spriteTable[8][2], 0, 120, 124, 2);
                            UiDraw.drawSprite(g, spriteTable[8][3], 0, 90, 143, 2);
                            UiDraw.drawSprite(g, spriteTable[8][4], 0, 90, 161, 2);
                            UiDraw.drawNumber(g, quantity, 137, 143, 1, 3);
                            UiDraw.drawNumber(g, totalPrice, 137, 161, 1, 3);
                            // The sell prompt moves its arrows inward by 5 rather than 2 and draws
                            // both whatever the quantity.
                            UiDraw.drawArrow(g, 115 + (blinkTick % 5 == 0 ? 5 : 0), 138, 5, 0);
                            UiDraw.drawArrow(g, 157 - (blinkTick % 5 == 0 ? 5 : 0), 138, 5, 1);
                        }
                    }
                    break;
                }
                case 3: {
                    // Step 4 repeats the step 0 skill list and adds the cost box over it.
                    switch (subState) {
                        case 0: {
                            uiImage.draw(g, 2, 50, 220);
                            uiImage.draw(g, 3, 51, 102);
                            drawFrameWithTabs(g, 2);
                            drawFrameBox(g);
                            for (int i = 0; i < 4; ++i) {
                                g.setColor(946272);
                                g.drawLine(57, 125 + i * 14, 189, 125 + i * 14);
                            }
                            paintCursor(g, 2, 135, 15, 56, 110 + selected * 15);
                            for (int i = 0; i < 4; ++i) {
                                uiImage.draw(g, 30, 140, 124 + i * 14);
                            }
                            // Marker frame 29 is drawn over the plain frame 30 on the selected
                            // row. Below it, GameData.tabTexts[selected] wraps at ten glyphs per
                            // 13-pixel line.
                            uiImage.draw(g, 29, 140, 124 + selected * 14);
                            for (int i = 0; i < GameData.tabTexts[selected].length; ++i) {
                                UiDraw.drawGlyphCell(g, GameData.tabTexts[selected][i], 11, 60 + i % 10 * 13, 178 + i / 10 * 13);
                            }
                            for (int i = 0; i < 4; ++i) {
                                UiDraw.drawSprite(g, GameData.hsTable[i], 10, 100, 124 + i * 15, 3);
                            }
                            uiImage.draw(g, 26, 105, 245);
                            drawGold(g, 120, 238);
                            break;
                        }
                        case 4: {
                            uiImage.draw(g, 2, 50, 220);
                            uiImage.draw(g, 3, 51, 102);
                            drawFrameWithTabs(g, 2);
                            drawFrameBox(g);
                            for (int i = 0; i < 4; ++i) {
                                g.setColor(946272);
                                g.drawLine(57, 125 + i * 14, 189, 125 + i * 14);
                            }
                            paintCursor(g, 2, 135, 15, 56, 110 + selected * 15);
                            for (int i = 0; i < 4; ++i) {
                                uiImage.draw(g, 30, 140, 124 + i * 14);
                            }
                            uiImage.draw(g, 29, 140, 124 + selected * 14);
                            for (int i = 0; i < GameData.tabTexts[selected].length; ++i) {
                                UiDraw.drawGlyphCell(g, GameData.tabTexts[selected][i], 11, 60 + i % 10 * 13, 178 + i / 10 * 13);
                            }
                            for (int i = 0; i < 4; ++i) {
                                UiDraw.drawSprite(g, GameData.hsTable[i], 10, 100, 124 + i * 15, 3);
                            }
                            uiImage.draw(g, 26, 105, 245);
                            drawGold(g, 120, 238);
                            // Type 15 draws a block pulled in by 7 pixels at the top and 6 at the
                            // bottom, then nests type 20 inside, which is a plain panel.
                            drawColorBlock(g, 15, 56, 105, 128, 116);
                            clearFlag();
                            g.setColor(16705972);
                            UiDraw.drawSprite(g, spriteTable[3][10], -1, 73, 122, 0);
                            UiDraw.drawSprite(g, spriteTable[3][16], -1, 110, 155, 0);
                            UiDraw.drawSprite(g, spriteTable[3][11], -1, 110, 185, 0);
                            // Uses the same price formula as the upgrade handler.
                            UiDraw.drawNumber(g, (1 + (GameState.buffer[itemList[selected]] - 1) * (GameState.buffer[itemList[selected]] - 1)) * 1000 + GameData.hsUnlockTable[itemList[selected]][7], 133, 123, 1, 0);
                            for (int i = 0; i < 2; ++i) {
                                paintCursor(g, 2, 50, 20, 95, 150 + i * 30);
                            }
                            paintCursor(g, 1, 50, 20, 95, 150 + subMenuIndex * 30);
                        }
                    }
                    break;
                }
                case 4: {
                    drawTaskTab(g);
                    break;
                }
                case 5: {
                    drawNoteTab(g);
                    break;
                }
                case 6: {
                    drawRecordTab(g);
                    break;
                }
                case 7: {
                    switch (subState) {
                        case 0: {
                            uiImage.draw(g, 2, 50, 220);
                            uiImage.draw(g, 3, 51, 102);
                            drawFrameWithTabs(g, 6);
                            drawFrameBox(g);
                            for (int i = 0; i < 2; ++i) {
                                uiImage.draw(g, 30, 120, 130 + i * 30);
                            }
                            for (int i = 0; i < 2; ++i) {
                                for (int j = 0; j < 2; ++j) {
                                    uiImage.draw(g, i + 32 + (j << 1), 80 + j * 70, 135 + i * 30);
                                }
                            }
                            break;
                        }
                        case 1: {
                            uiImage.draw(g, 2, 50, 220);
                            uiImage.draw(g, 3, 51, 102);
                            drawFrameWithTabs(g, 6);
                            drawFrameBox(g);
                            for (int i = 0; i < 2; ++i) {
                                uiImage.draw(g, 30, 120, 130 + i * 30);
                            }
                            // tabSelect picks which row marker is highlighted. The cell cursor
                            // uses selected, with cells 70 pixels apart and rows at y 117 and 147.
                            uiImage.draw(g, 29, 120, 130 + tabSelect * 30);
                            for (int i = 0; i < 2; ++i) {
                                for (int j = 0; j < 2; ++j) {
                                    uiImage.draw(g, i + 32 + (j << 1), 80 + j * 70, 135 + i * 30);
                                }
                            }
                            if (selected < 2) {
                                paintCursor(g, 1, 16, 16, 82 + selected * 70, 117);
                            } else {
                                paintCursor(g, 1, 16, 16, 82 + (selected - 2) * 70, 147);
                            }
                            // Cell descriptions use tabTexts entries 4 to 7, offset by 4 from
                            // those of the skill tab.
                            for (int i = 0; i < GameData.tabTexts[selected + 4].length; ++i) {
                                UiDraw.drawGlyphCell(g, GameData.tabTexts[selected + 4][i], 11, 60 + i % 10 * 13, 178 + i / 10 * 13);
                            }
                            break;
                        }
                        case 2: {
                            uiImage.draw(g, 2, 50, 220);
                            uiImage.draw(g, 3, 51, 102);
                            drawFrameWithTabs(g, 6);
                            drawFrameBox(g);
                            for (int i = 0; i < 2; ++i) {
                                uiImage.draw(g, 30, 120, 130 + i * 30);
                            }
                            uiImage.draw(g, 29, 120, 130 + tabSelect * 30);
                            for (int i = 0; i < 2; ++i) {
                                for (int j = 0; j < 2; ++j) {
                                    uiImage.draw(g, i + 32 + (j << 1), 80 + j * 70, 135 + i * 30);
                                }
                            }
                            if (selected < 2) {
                                paintCursor(g, 1, 16, 16, 82 + selected * 70, 117);
                            } else {
                                paintCursor(g, 1, 16, 16, 82 + (selected - 2) * 70, 147);
                            }
                            for (int i = 0; i < GameData.tabTexts[selected + 4].length; ++i) {
                                UiDraw.drawGlyphCell(g, GameData.tabTexts[selected + 4][i], 11, 60 + i % 10 * 13, 178 + i / 10 * 13);
                            }
                            paintBox(g, 70, 110, 100, 120, false);
                            for (int i = 0; i < spriteTable[4][2].length; ++i) {
                                UiDraw.drawGlyphCell(g, spriteTable[4][2][i], 5, 80 + i * 12, 130);
                            }
                            for (int i = 0; i < spriteTable[4][5].length; ++i) {
                                UiDraw.drawGlyphCell(g, spriteTable[4][5][i], 5, 85 + i * 12, 150);
                            }
                            for (int i = 0; i < spriteTable[4][8].length; ++i) {
                                UiDraw.drawGlyphCell(g, spriteTable[4][8][i], 5, 90 + i * 12, 170);
                            }
                            for (int i = 0; i < spriteTable[4][10].length; ++i) {
                                UiDraw.drawGlyphCell(g, spriteTable[4][10][i], 5, 90 + i * 12, 185);
                            }
                            // The confirm box shows two extra lines that depend on the row being
                            // set: spriteTable[4] entries 9 and 11 for row 0, and 13 and 12 for
                            // row 1.
                            if (tabSelect == 0) {
                                for (int i = 0; i < spriteTable[4][9].length; ++i) {
                                    UiDraw.drawGlyphCell(g, spriteTable[4][9][i], 5, 135 + i * 12, 170);
                                }
                                for (int i = 0; i < spriteTable[4][11].length; ++i) {
                                    UiDraw.drawGlyphCell(g, spriteTable[4][11][i], 5, 125 + i * 12, 185);
                                }
                            } else if (tabSelect == 1) {
                                for (int i = 0; i < spriteTable[4][13].length; ++i) {
                                    UiDraw.drawGlyphCell(g, spriteTable[4][13][i], 5, 135 + i * 12, 170);
                                }
                                for (int i = 0; i < spriteTable[4][12].length; ++i) {
                                    UiDraw.drawGlyphCell(g, spriteTable[4][12][i], 5, 120 + i * 12, 185);
                                }
                            }
                            for (int i = 0; i < spriteTable[4][3].length; ++i) {
                                UiDraw.drawGlyphCell(g, spriteTable[4][3][i], 10, 80, 215);
                            }
                            for (int i = 0; i < spriteTable[4][4].length; ++i) {
                                UiDraw.drawGlyphCell(g, spriteTable[4][4][i], 10, 150, 215);
                            }
                        }
                    }
                    break;
                }
                case 8: {
                    uiImage.draw(g, 2, 50, 220);
                    uiImage.draw(g, 3, 51, 102);
                    drawFrameWithTabs(g, 7);
                    drawFrameBox(g);
                    for (int i = 0; i < 3; ++i) {
                        for (int j = 0; j < 6; ++j) {
                            uiImage.draw(g, 27, 60 + j * 21, 130 + i * 18);
                        }
                    }
                    int end = itemTotal;
                    if ((pageOffset + 3) * 6 < itemTotal) {
                        end = (pageOffset + 3) * 6;
                    }
                    for (int i = pageOffset * 6; i < end; ++i) {
                        drawCountedSprite(g, GameData.shopItems[0][i][0], GameData.shopItems[0][i][1], 69 + i % 6 * 21, 123 + (i / 6 - pageOffset) * 18);
                    }
                    // The preview reads shopItems[0] at the cursor index, the same list the grid
                    // shows.
                    cursorX = GameData.shopItems[0][(scrollRow + pageOffset) * 6 + cursorCol][0];
                    cursorY = GameData.shopItems[0][(scrollRow + pageOffset) * 6 + cursorCol][1];
                    if (itemTotal > 0) {
                        drawIconPiece(g, cursorX, cursorY, 58, 182, 0);
                        UiDraw.drawSprite(g, spriteTable[8][8], 3, 58, 210, 0);
                        UiDraw.drawNumber(g, LevelData.unitStats[cursorX][cursorY][2] * 15 / (selected == 0 ? 10 : 15), 105, 210, 7, 0);
                        drawIconLine(g, cursorX, cursorY, 58, 195, 14);
                    }
                    uiImage.draw(g, 26, 105, 245);
                    drawGold(g, 120, 238);
                    ++blinkTick;
                    if (blinkTick > 5) {
                        blinkTick = 0;
                    }
                    switch (subState) {
                        case 1: {
                            paintCursor(g, 1, 18, 18, 24 + cursorCol * 21 + 35, 68 + scrollRow * 18 + 45);
                            break;
                        }
                        case 2: {
                            paintCursor(g, 1, 18, 18, 24 + cursorCol * 21 + 35, 68 + scrollRow * 18 + 45);
                            paintBox(g, 90, 160 - subMenuOptions[subMenuIndex].length * 18 / 2 - 20, 60, subMenuOptions[subMenuIndex].length * 18 + 34, false);
                            paintCursor(g, 2, 26, 14, 106, 160 - subMenuOptions[subMenuIndex].length * 18 / 2 - 2 + subIndex * 18);
                            for (int i = 0; i < subMenuOptions[subMenuIndex].length; ++i) {
                                UiDraw.drawSprite(g, spriteTable[8][subMenuOptions[subMenuIndex][i]], subIndex == i ? 3 : 0, 120, 160 - subMenuOptions[subMenuIndex].length * 18 / 2 + 6 + i * 18, 2);
                            }
                            break;
                        }
                        case 3: {
                            paintCursor(g, 1, 18, 18, 24 + cursorCol * 21 + 35, 68 + scrollRow * 18 + 45);
                            paintBox(g, 60, 104, 120, 106, true);
                            UiDraw.drawSprite(g, spriteTable[8][7], 0, 120, 124, 2);
                            UiDraw.drawSprite(g, spriteTable[8][3], 0, 90, 143, 2);
                            UiDraw.drawSprite(g, spriteTable[8][4], 0, 90, 161, 2);
                            UiDraw.drawNumber(g, quantity, 137, 143, 1, 3);
                            UiDraw.drawNumber(g, totalPrice, 137, 161, 1, 3);
                            // An arrow appears only where the quantity can still move without
                            // wrapping: the left one above 1, the right one below 100.
                            if (quantity > 1) {
                                UiDraw.drawArrow(g, 115 + (blinkTick % 5 == 0 ? 2 : 0), 138, 5, 0);
                            }
                            if (quantity < 100) {
                                UiDraw.drawArrow(g, 157 - (blinkTick % 5 == 0 ? 2 : 0), 138, 5, 1);
                            }
                        }
                    }
                    break;
                }
                case 9: {
                    switch (subState) {
                        case 0: {
                            uiImage.draw(g, 2, 50, 220);
                            uiImage.draw(g, 3, 51, 102);
                            drawFrameWithTabs(g, 8);
                            // Weapon overview at the current level. uiImage frame 41 + level is
                            // the picture, and the figures come from the eight-entry costTable and
                            // priceTable, which cover levels 0 to 7.
                            UiDraw.drawRoundBox(g, 59, 109, 73, 110, 1527405, 946272);
                            uiImage.draw(g, 31, 135, 135);
                            UiDraw.fillBox(g, 136, 140, 55, 80, true);
                            uiImage.draw(g, 36, 60, 217);
                            if (subMenuIndex == 0) {
                                paintCursor(g, 1, 50, 23, 134, 112);
                            }
                            UiDraw.drawSprite(g, spriteTable[1][0], 3, 148, 118, 0);
                            uiImage.draw(g, 41 + GameState.eventTable[0][3], 65, 230);
                            UiDraw.drawSprite(g, spriteTable[1][2], 3, 150, 150, 0);
                            // This figure is unitStats[1][0][7] plus costTable[level]; at level 0
                            // it is the base value alone.
                            UiDraw.drawNumber(g, LevelData.unitStats[1][0][7] + costTable[GameState.eventTable[0][3]], 150, 165, 4, 0);
                            UiDraw.drawSprite(g, spriteTable[1][44], 3, 139, 180, 0);
                            UiDraw.drawNumber(g, priceTable[GameState.eventTable[0][3]], 150, 198, 4, 0);
                            uiImage.draw(g, 26, 105, 245);
                            drawGold(g, 120, 238);
                            break;
                        }
                        case 1: {
                            uiImage.draw(g, 2, 50, 220);
                            uiImage.draw(g, 3, 51, 102);
                            drawFrameWithTabs(g, 8);
                            paintBox(g, 60, 110, 130, 125, true);
                            uiImage.draw(g, 0, 63, 232);
                            uiImage.draw(g, 1, 172, 232);
                            UiDraw.drawSprite(g, LevelData.altStats[1][0], 10, 105, 120, 0);
                            UiDraw.drawSprite(g, spriteTable[1][44], 3, 80, 175, 0);
                            // The handler opens this step only at levels 0 to 6, which fits the
                            // seven entries of statTable, upgradeCostTable and levelExpTable. The
                            // gold figure below uses the same (1 + level^2) * 1000 + 6000 as the
                            // handler.
                            UiDraw.drawNumber(g, statTable[GameState.eventTable[0][3]], 140, 175, 1, 0);
                            UiDraw.drawNumber(g, (1 + GameState.eventTable[0][3] * GameState.eventTable[0][3]) * 1000 + 6000, 140, 205, 1, 0);
                            UiDraw.drawSprite(g, spriteTable[1][47], 3, 175, 203, 0);
                            UiDraw.drawSprite(g, spriteTable[1][2], 3, 120, 160, 0);
                            UiDraw.drawNumber(g, upgradeCostTable[GameState.eventTable[0][3]], 150, 160, 1, 0);
                            UiDraw.drawSprite(g, spriteTable[1][34], 3, 80, 190, 0);
                            UiDraw.drawSprite(g, spriteTable[1][45], 3, 80, 140, 0);
                            UiDraw.drawSprite(g, spriteTable[1][46], 3, 115, 140, 0);
                            UiDraw.drawSprite(g, spriteTable[1][48], 3, 80, 160, 0);
                            g.setColor(16711680);
                            UiDraw.drawNumber(g, GameState.eventTable[0][3], 95, 140, 7, 0);
                            UiDraw.drawNumber(g, GameState.eventTable[0][3] + 1, 160, 140, 7, 17);
                            UiDraw.drawSprite(g, spriteTable[1][35], 3, 100, 220, 0);
                            for (int i = 0; i < 2; ++i) {
                                UiDraw.drawSprite(g, spriteTable[1][37], 3, 102 + i * 62, 140, 0);
                            }
                            UiDraw.drawSprite(g, spriteTable[1][37], 3, 125, 205, 0);
                            UiDraw.drawSprite(g, spriteTable[1][49], 3, 80, 205, 0);
                            // levelExpTable holds 10, 25, 35 ... 75, the same values as the stage
                            // thresholds the weapon handler checks, so both lists must stay in
                            // step.
                            UiDraw.drawNumber(g, GameMenu.levelExpTable[GameState.eventTable[0][3]], 110, 207, 1, 0);
                        }
                    }
                    break;
                }
                case 10: {
                    uiImage.draw(g, 2, 50, 220);
                    uiImage.draw(g, 3, 51, 102);
                    drawFrameWithTabs(g, 9);
                    for (int i = 0; i < 5; ++i) {
                        uiImage.draw(g, 39, 85, 130 + i * 25);
                    }
                    // Marker frame 40 is drawn over the plain frame 39 on the selected entry, 25
                    // pixels per row.
                    uiImage.draw(g, 40, 85, 130 + selected * 25);
                    for (int i = 0; i < 5; ++i) {
                        UiDraw.drawSprite(g, spriteTable[7][i + 6], selected == i ? 2 : 4, 125, 121 + i * 25, 2);
                    }
                    // The system list is drawn first and each step's overlay on top of it. Step 1
                    // repaints the whole buy grid over the list and uses listState for its own
                    // overlay.
                    switch (subState) {
                        case 1: {
                            uiImage.draw(g, 2, 50, 220);
                            uiImage.draw(g, 3, 51, 102);
                            drawFrameWithTabs(g, 7);
                            drawFrameBox(g);
                            for (int i = 0; i < 3; ++i) {
                                for (int j = 0; j < 6; ++j) {
                                    uiImage.draw(g, 27, 60 + j * 21, 130 + i * 18);
                                }
                            }
                            int end = itemTotal;
                            if ((pageOffset + 3) * 6 < itemTotal) {
                                end = (pageOffset + 3) * 6;
                            }
                            for (int i = pageOffset * 6; i < end; ++i) {
                                drawCountedSprite(g, GameData.shopItems[0][i][0], GameData.shopItems[0][i][1], 69 + i % 6 * 21, 123 + (i / 6 - pageOffset) * 18);
                            }
                            cursorX = GameData.shopItems[0][(scrollRow + pageOffset) * 6 + cursorCol][0];
                            cursorY = GameData.shopItems[0][(scrollRow + pageOffset) * 6 + cursorCol][1];
                            if (itemTotal > 0) {
                                drawIconPiece(g, cursorX, cursorY, 58, 182, 0);
                                UiDraw.drawSprite(g, spriteTable[8][8], 3, 58, 210, 0);
                                UiDraw.drawNumber(g, LevelData.unitStats[cursorX][cursorY][2] * 15 / (selected == 0 ? 10 : 15), 105, 210, 7, 0);
                                drawIconLine(g, cursorX, cursorY, 58, 195, 14);
                            }
                            uiImage.draw(g, 26, 105, 245);
                            drawGold(g, 120, 238);
                            ++blinkTick;
                            if (blinkTick > 5) {
                                blinkTick = 0;
                            }
                            switch (listState) {
                                case 1: {
                                    paintCursor(g, 1, 18, 18, 24 + cursorCol * 21 + 35, 68 + scrollRow * 18 + 45);
                                    break;
                                }
                                case 2: {
                                    paintCursor(g, 1, 18, 18, 24 + cursorCol * 21 + 35, 68 + scrollRow * 18 + 45);
                                    paintBox(g, 90, 160 - subMenuOptions[subMenuIndex].length * 18 / 2 - 20, 60, subMenuOptions[subMenuIndex].length * 18 + 34, false);
                                    paintCursor(g, 2, 26, 14, 106, 160 - subMenuOptions[subMenuIndex].length * 18 / 2 - 2 + subIndex * 18);
                                    for (int i = 0; i < subMenuOptions[subMenuIndex].length; ++i) {
                                        UiDraw.drawSprite(g, spriteTable[8][subMenuOptions[subMenuIndex][i]], subIndex == i ? 3 : 0, 120, 160 - subMenuOptions[subMenuIndex].length * 18 / 2 + 6 + i * 18, 2);
                                    }
                                    break;
                                }
                                case 3: {
                                    paintCursor(g, 1, 18, 18, 24 + cursorCol * 21 + 35, 68 + scrollRow * 18 + 45);
                                    paintBox(g, 60, 104, 120, 106, true);
                                    UiDraw.drawSprite(g, spriteTable[8][7], 0, 120, 124, 2);
                                    UiDraw.drawSprite(g, spriteTable[8][3], 0, 90, 143, 2);
                                    UiDraw.drawSprite(g, spriteTable[8][4], 0, 90, 161, 2);
                                    UiDraw.drawNumber(g, quantity, 137, 143, 1, 3);
                                    UiDraw.drawNumber(g, totalPrice, 137, 161, 1, 3);
                                    if (quantity > 1) {
                                        UiDraw.drawArrow(g, 115 + (blinkTick % 5 == 0 ? 2 : 0), 138, 5, 0);
                                    }
                                    if (quantity < 100) {
                                        UiDraw.drawArrow(g, 157 - (blinkTick % 5 == 0 ? 2 : 0), 138, 5, 1);
                                    }
                                }
                            }
                            break;
                        }
                        case 2: {
                            // scrollRow doubles as the yes/no choice in the save and quit boxes.
                            // The cursor follows it at y 156 + 14 * choice.
                            int choice = scrollRow;
                            paintBox(g, 58, 118, 124, 96, false);
                            UiDraw.drawSprite(g, spriteTable[0][3], 0, 120, 139, 2);
                            for (byte i = 0; i < 2; ++i) {
                                g.setColor(choice == i ? 16705972 : 10385735);
                                UiDraw.drawSprite(g, spriteTable[0][i + 4], -1, 120, 164 + i * 14, 2);
                            }
                            paintCursor(g, 2, 26, 14, 107, 156 + scrollRow * 14);
                            break;
                        }
                        case 3: {
                            drawSoundBar(g);
                            break;
                        }
                        case 4: {
                            paintHelpList(g, scrollRow);
                            break;
                        }
                        case 5: {
                            int choice = scrollRow;
                            // GameMenu.getInstance() here returns this same object, so the box is
                            // drawn as in every other step.
                            GameMenu.getInstance().paintBox(g, 50, 85, 148, 168, true);
                            UiDraw.drawSprite(g, spriteTable[0][6], 0, 130, 139, 2);
                            for (byte i = 0; i < 2; ++i) {
                                g.setColor(choice == i ? 16705972 : 10385735);
                                UiDraw.drawSprite(g, spriteTable[0][i + 4], -1, 130, 164 + i * 14, 2);
                            }
                            paintCursor(g, 2, 26, 14, 117, 156 + scrollRow * 14);
                            break;
                        }
                        case 6: {
                            PurchaseMenu.getInstance().paint(g);
                        }
                    }
                }
            }
            // Cleared only after a full draw, so a handler must raise it again to get another
            // frame.
            GameMenu.needsRedraw = false;
        }
    }
    /**
     * Draws five lines of helpTexts starting at start, 25 pixels apart and centred on x 120. Lines
     * past the end are skipped, so a window near the end draws fewer.
     */
    public final void paintHelpList(Graphics g, int start) {
        skipBackground = true;
        paintBox(g, 50, 85, 148, 168, true);
        uiImage.draw(g, 1, 175, 250);
        g.setColor(3026497);
        g.fillRect(52, 95, 144, 140);
        UiDraw.drawFramedBox(g, 65, 105, 120, 125, false);
        drawDivider(g, 123, 167, 105);
        UiDraw.drawSprite(g, spriteTable[0][2], 1, 107, 92, 0);
        g.setColor(5206952);
        for (byte i = 0; i < 5; ++i) {
            if (i + start >= helpTexts.length) continue;
            g.drawString(helpTexts[i + start], 120, 108 + i * 25, Graphics.TOP | Graphics.HCENTER);
        }
    }
    /**
     * Same layout as paintHelpList, but the lines come from TitleScreen.infoLines and the title
     * from TitleScreen.frameTable[4].
     */
    public final void drawHelp(Graphics g, int start) {
        paintBox(g, 50, 85, 148, 168, true);
        uiImage.draw(g, 1, 175, 250);
        g.setColor(3026497);
        g.fillRect(52, 95, 144, 140);
        UiDraw.drawFramedBox(g, 65, 105, 120, 125, false);
        drawDivider(g, 123, 167, 105);
        UiDraw.drawSprite(g, TitleScreen.frameTable[4], 1, 107, 92, 0);
        g.setColor(5206952);
        for (byte i = 0; i < 5; ++i) {
            if (i + start >= TitleScreen.infoLines.length) continue;
            g.drawString(TitleScreen.infoLines[i + start], 120, 108 + i * 25, Graphics.TOP | Graphics.HCENTER);
        }
    }
    /**
     * Four rows from pageOffset are listed: -1 entries in the dim colour 6519725, the rest in
     * 16777215, and rows past itemTotal as the placeholder spriteTable[3][12]. Below, the text of
     * entry selected + pageOffset wraps at ten glyphs per 12-pixel row.
     */
    public final void drawNoteTab(Graphics g) {
        uiImage.draw(g, 2, 50, 220);
        uiImage.draw(g, 3, 51, 102);
        drawFrameWithTabs(g, 4);
        drawFrameBox(g);
        for (int i = 0; i < 3; ++i) {
            g.setColor(946272);
            g.drawLine(57, 125 + i * 14, 187, 125 + i * 14);
            g.drawLine(57, 126 + i * 14, 187, 126 + i * 14);
        }
        paintCursor(g, 2, 133, 15, 56, 110 + selected * 15);
        uiImage.draw(g, 37, 185, 165);
        uiImage.draw(g, 50, 181, 160);
        uiImage.draw(g, 51, 181, 130);
        for (int i = 0; i < 4; ++i) {
            if (itemTotal > 0) {
                if (i + pageOffset < itemTotal) {
                    if (GameData.progressB[itemList[i + pageOffset]] == -1) {
                        g.setColor(6519725);
                    } else {
                        g.setColor(16777215);
                    }
                    UiDraw.drawSprite(g, GameData.newsIndex[itemList[i + pageOffset]], -1, 120, 118 + i * 15, 2);
                    continue;
                }
                g.setColor(6519725);
                UiDraw.drawSprite(g, spriteTable[3][12], -1, 125, 118 + i * 15, 2);
                continue;
            }
            g.setColor(16777215);
            UiDraw.drawSprite(g, spriteTable[3][12], -1, 125, 118 + i * 15, 2);
        }
        g.setColor(16777215);
        if (selected + pageOffset < itemTotal) {
            for (int i = 0; i < GameData.newsData[itemList[selected + pageOffset]].length; ++i) {
                UiDraw.drawGlyphCell(g, GameData.newsData[itemList[selected + pageOffset]][i], -1, 60 + i % 10 * 12, 180 + i / 10 * 12);
            }
        } else {
            g.setColor(6519725);
            UiDraw.drawSprite(g, spriteTable[3][12], -1, 60, 180, 0);
        }
    }
    /**
     * Same layout as drawNoteTab, reading progressC, smsIndex and smsData.
     */
    public final void drawRecordTab(Graphics g) {
        uiImage.draw(g, 2, 50, 220);
        uiImage.draw(g, 3, 51, 102);
        drawFrameWithTabs(g, 5);
        drawFrameBox(g);
        for (int i = 0; i < 3; ++i) {
            g.setColor(946272);
            g.drawLine(57, 125 + i * 14, 187, 125 + i * 14);
            g.drawLine(57, 126 + i * 14, 187, 126 + i * 14);
        }
        paintCursor(g, 2, 133, 15, 56, 110 + selected * 15);
        uiImage.draw(g, 37, 185, 165);
        uiImage.draw(g, 50, 181, 160);
        uiImage.draw(g, 51, 181, 130);
        for (int i = 0; i < 4; ++i) {
            if (itemTotal > 0) {
                if (i + pageOffset < itemTotal) {
                    if (GameData.progressC[itemList[i + pageOffset]] == -1) {
                        g.setColor(6519725);
                    } else {
                        g.setColor(16777215);
                    }
                    UiDraw.drawSprite(g, GameData.smsIndex[itemList[i + pageOffset]], -1, 120, 118 + i * 15, 2);
                } else {
                    g.setColor(6519725);
                    UiDraw.drawSprite(g, spriteTable[3][12], -1, 125, 118 + i * 15, 2);
                }
                continue;
            }
            g.setColor(16777215);
            UiDraw.drawSprite(g, spriteTable[3][12], -1, 125, 118 + i * 15, 2);
        }
        g.setColor(16777215);
        if (selected + pageOffset < itemTotal) {
            for (int i = 0; i < GameData.smsData[itemList[selected + pageOffset]].length; ++i) {
                UiDraw.drawGlyphCell(g, GameData.smsData[itemList[selected + pageOffset]][i], -1, 60 + i % 10 * 12, 180 + i / 10 * 12);
            }
        } else {
            g.setColor(6519725);
            UiDraw.drawSprite(g, spriteTable[3][12], -1, 60, 180, 0);
        }
    }
    /**
     * Shared background of the list tabs: a rounded upper box for the rows, a filled lower box for
     * the text, and a header image.
     */
    private static void drawFrameBox(Graphics g) {
        UiDraw.drawRoundBox(g, 55, 110, 137, 60, 1527405, 946272);
        UiDraw.fillBox(g, 55, 175, 137, 55, true);
        uiImage.draw(g, 28, 85, 111);
    }
    /**
     * Same layout as drawNoteTab, reading progressA, textIndex and textData.
     */
    public final void drawTaskTab(Graphics g) {
        uiImage.draw(g, 2, 50, 220);
        uiImage.draw(g, 3, 51, 102);
        drawFrameWithTabs(g, 3);
        drawFrameBox(g);
        for (int i = 0; i < 3; ++i) {
            g.setColor(946272);
            g.drawLine(57, 125 + i * 14, 187, 125 + i * 14);
            g.drawLine(57, 126 + i * 14, 187, 126 + i * 14);
        }
        paintCursor(g, 2, 133, 15, 56, 110 + selected * 15);
        uiImage.draw(g, 37, 185, 165);
        uiImage.draw(g, 50, 181, 160);
        uiImage.draw(g, 51, 181, 130);
        for (int i = 0; i < 4; ++i) {
            if (itemTotal > 0) {
                if (i + pageOffset < itemTotal) {
                    if (GameData.progressA[itemList[i + pageOffset]] == -1) {
                        g.setColor(6519725);
                    } else {
                        g.setColor(16777215);
                    }
                    UiDraw.drawSprite(g, GameData.textIndex[itemList[i + pageOffset]], -1, 120, 118 + i * 15, 2);
                } else {
                    g.setColor(6519725);
                    UiDraw.drawSprite(g, spriteTable[3][12], -1, 125, 118 + i * 15, 2);
                }
                continue;
            }
            g.setColor(16777215);
            UiDraw.drawSprite(g, spriteTable[3][12], -1, 125, 118 + i * 15, 2);
        }
        g.setColor(16777215);
        if (selected + pageOffset < itemTotal) {
            for (int i = 0; i < GameData.textData[itemList[selected + pageOffset]].length; ++i) {
                UiDraw.drawGlyphCell(g, GameData.textData[itemList[selected + pageOffset]][i], -1, 60 + i % 10 * 12, 180 + i / 10 * 12);
            }
        } else {
            g.setColor(6519725);
            UiDraw.drawSprite(g, spriteTable[3][12], -1, 60, 180, 0);
        }
    }
    /**
     * Draws a 50-pixel green zone centred on x 120 (95 to 145) inside the 130-pixel track, with a
     * core 15 percent as wide: 50 * 15 / 100 = 7 pixels starting 25 * 15 / 100 = 3 left of centre.
     * It then advances wobbleX, which is kept between 60 and 180.
     */
    public final void drawWobbleBar(Graphics g) {
        barWidth = 50;
        paintBox(g, 40, 80, 160, 160, true);
        g.setColor(11346242);
        g.fillRect(55, 190, 130, 8);
        g.setColor(6519725);
        g.drawRect(55, 190, 130, 8);
        g.setColor(65280);
        g.fillRect(120 - (barWidth >> 1), 191, barWidth, 7);
        g.setColor(8855416);
        g.fillRect(120 - (barWidth >> 1) * 15 / 100, 191, barWidth * 15 / 100, 7);
        // The direction flips at either edge, and also whenever wobbleTick is a multiple of 20,
        // before the tick advances.
        if (wobbleX >= 180 || wobbleX <= 60 || wobbleTick % 20 == 0) {
            wobbleDir = !wobbleDir;
        }
        ++wobbleTick;
        if (wobbleTick % 5 == 0) {
            // Every fifth tick the step size is redrawn. A slow step (below 5) becomes 5 plus
            // randomRange(0, 20), and a faster one 5 plus randomRange(0, 10).
            wobbleSpeed = wobbleSpeed < 5 ? 5 + ByteUtils.randomRange(0, 20) : 5 + ByteUtils.randomRange(0, 10);
        }
        if (wobbleDir) {
            wobbleX += wobbleSpeed;
        } else {
            wobbleX -= wobbleSpeed;
        }
        // The clamp keeps wobbleX inside 60..180 even when a large step overshoots.
        if (wobbleX >= 180) {
            wobbleX = 180;
        }
        if (wobbleX <= 60) {
            wobbleX = 60;
        }
    }
    /**
     * Draws the shop icon named in column 0 of the item's unitStats row. Types 0 and 8 draw
     * nothing, which leaves empty slots blank.
     */
    private static void drawCountedSprite(Graphics g, int type, int id, int x, int y) {
        switch (type) {
            case 0: {
                return;
            }
            case 8: {
                return;
            }
        }
        shopAtlas.drawAt(g, LevelData.unitStats[type][id][0], x, y);
    }
    /**
     * A stack with a positive count gets its icon and the count at (x + 4, y - 2). An empty slot
     * passes type 0, so nothing is drawn.
     */
    private void drawCountItem(Graphics g, int type, int id, int count, int x, int y) {
        if (count > 0) {
            drawCountedSprite(g, type, id, x, y);
            UiDraw.drawNumber(g, count, x + 4, y - 2, 5, 24);
        } else {
            drawCountedSprite(g, 0, 0, x, y);
        }
    }
    private static void drawGold(Graphics g, int x, int y) {
        UiDraw.drawNumber(g, GameState.gold, 120, 238, 1, 20);
    }
    /**
     * Status screen for modes 0 and 1. Each bar image is clipped to 67 * value / maximum pixels,
     * so health 30 of 120 shows 16 pixels. Stage is measured against a fixed 100, experience
     * against expForNextLevel, health against hero stat statIndex[4] (stat 3) and energy against
     * maxEnergy.
     */
    private void drawMain(Graphics g) {
        uiImage.draw(g, 2, 50, 220);
        uiImage.draw(g, 3, 51, 102);
        drawFrameWithTabs(g, 0);
        uiImage.draw(g, 4, 55, 177);
        UiDraw.drawText(g, "LV", 110, 110, 0, 16439945);
        UiDraw.drawText(g, "HP", 110, 128, 0, 16439945);
        UiDraw.drawText(g, "SP", 110, 146, 0, 16439945);
        UiDraw.drawText(g, "EX", 110, 164, 0, 16439945);
        for (int i = 0; i < 4; ++i) {
            uiImage.draw(g, 5, 127, 122 + i * 18);
        }
        for (int i = 0; i < 2; ++i) {
            UiDraw.drawSprite(g, spriteTable[1][i + 38], 15, 58 + i * 66, 190, 0);
            // The two numbers shown are hero stats statIndex[0] and statIndex[1], which are stats
            // 4 and 7.
            UiDraw.drawNumber(g, GameState.hero.getStat((byte) statIndex[i]), 90 + i * 70, 190, 2, 3);
        }
        for (int i = 0; i < 2; ++i) {
            uiImage.draw(g, 10, 70 + i * 66, 200);
        }
        uiImage.draw(g, 41 + GameState.eventTable[0][3], 65, 230);
        uiImage.draw(g, 25, 67, 172);
        uiImage.draw(g, 49, 67, 223);
        uiImage.draw(g, 26, 105, 245);
        drawGold(g, 120, 238);
        // Clipping is switched on only around the four bar images and off again before the ratios,
        // so the text is drawn in full.
        UiDraw.setClipEnabled(true);
        UiDraw.setClipRect(127, 0, 67 * GameState.stage / 100, 140);
        uiImage.draw(g, 6, 127, 122);
        UiDraw.setClipRect(127, 0, 67 * GameState.experience / GameState.expForNextLevel(), 190);
        uiImage.draw(g, 9, 127, 176);
        UiDraw.setClipRect(127, 0, 67 * GameState.hero.health / GameState.hero.getStat((byte) statIndex[4]), 150);
        uiImage.draw(g, 7, 127, 140);
        UiDraw.setClipRect(127, 0, 67 * GameState.energy / GameState.maxEnergy, 170);
        uiImage.draw(g, 8, 127, 158);
        UiDraw.setClipEnabled(false);
        UiDraw.drawRatio(g, GameState.stage, 100, 160, 115);
        UiDraw.drawRatio(g, GameState.hero.health, GameState.hero.getStat((byte) statIndex[4]), 165, 133);
        UiDraw.drawRatio(g, GameState.energy, GameState.maxEnergy, 165, 150);
        UiDraw.drawRatio(g, GameState.experience, GameState.expForNextLevel(), 160, 170);
    }
    /**
     * The outline uses width - 1 and height - 1, because drawRect spans one pixel more than its
     * size; this keeps the outline on the last filled pixel.
     */
    public static void drawBorderedRect(Graphics g, int x, int y, int width, int height, int borderColor, int fillColor) {
        g.setColor(fillColor);
        g.fillRect(x, y, width, height);
        g.setColor(borderColor);
        g.drawRect(x, y, width - 1, height - 1);
    }
    /**
     * Draws the standard panel fill and frame. With clear set, clearFlag resets skipBackground, so
     * the next tab frame draws its lower-left image again.
     */
    public final void paintBox(Graphics g, int x, int y, int width, int height, boolean clear) {
        g.setColor(3026497);
        g.fillRect(x, y, width, height);
        UiDraw.drawFramedBox(g, x, y, width, height, true);
        if (clear) {
            clearFlag();
        }
    }
    public final void resetMenu() {
        resetState();
        GameMenu.needsRedraw = true;
    }
    public final void drawPanelBack(Graphics g) {
        paintBox(g, 32, 56, 176, 208, true);
    }
    /**
     * Eight volume bars, each 2 pixels taller than the last. Bar i starts at x 84 + 10i and y 146
     * + 2(7 - i) with height 2(i + 1), so every bar ends on y 162. Bars below
     * SoundSettings.musicOn are lit, and the arrow at each end of the 0..8 range is hidden once
     * that end is reached.
     */
    public final void drawSoundBar(Graphics g) {
        skipBackground = true;
        paintBox(g, 52, 85, 144, 168, true);
        uiImage.draw(g, 1, 175, 245);
        UiDraw.drawSprite(g, spriteTable[0][1], 1, 100, 110, 0);
        for (int i = 0; i < 8; ++i) {
            UiDraw.fillRect(g, i < SoundSettings.musicOn ? 16776960 : 0, 80 + i * 10 + 4, 146 + ((7 - i) << 1), 9, i + 1 << 1);
        }
        g.setColor(16711680);
        if (SoundSettings.musicOn != 0) {
            UiDraw.drawArrow(g, 75, 147, 8, 0);
        }
        if (SoundSettings.musicOn != 8) {
            UiDraw.drawArrow(g, 175, 147, 8, 1);
        }
    }
    /**
     * Frames a tab page and draws its header image, frame tab + 13. The lower-left image 0 is
     * skipped once while skipBackground is set, and the same call clears the flag.
     */
    private void drawFrameWithTabs(Graphics g, int tab) {
        drawBorderedRect(g, 52, 80, 145, 175, 16777215, 0);
        uiImage.draw(g, tab + 13, 99, 100);
        uiImage.draw(g, 11, 52, 97);
        uiImage.draw(g, 12, 186, 97);
        if (!skipBackground) {
            uiImage.draw(g, 0, 55, 250);
        } else {
            skipBackground = false;
        }
        uiImage.draw(g, 1, 177, 250);
    }
    private void clearFlag() {
        if (skipBackground) {
            skipBackground = false;
        }
    }
    /**
     * Styles 0 and 1 draw animated frames. When animTick is 0 or 6, a rounded outline sits on the
     * box; otherwise there is a square outline plus a rounded one a pixel outside. animTick then
     * advances and wraps to 0 after 6, and every cursor drawn in a frame shares the counter. Style
     * 2 is one static rounded outline.
     */
    public final void paintCursor(Graphics g, int style, int width, int height, int x, int y) {
        switch (style) {
            case 0: {
                g.setColor(16777215);
                g.drawRect(x + 1, y + 1, width - 2, height - 2);
                if (animTick % 6 == 0) {
                    g.setColor(16772897);
                    g.drawRoundRect(x, y, width, height, 2, 2);
                } else {
                    g.drawRect(x, y, width, height);
                    g.setColor(16772897);
                    g.drawRoundRect(x - 1, y - 1, width + 2, height + 2, 2, 2);
                }
                g.drawRect(x + 2, y + 2, width - 4, height - 4);
                ++animTick;
                if (animTick > 6) {
                    animTick = 0;
                    return;
                }
                break;
            }
            case 1: {
                g.setColor(16777215);
                g.drawRect(x + 1, y + 1, width - 2, height - 2);
                if (animTick % 6 == 0) {
                    g.setColor(16772897);
                    g.drawRoundRect(x, y, width, height, 2, 2);
                } else {
                    g.drawRect(x, y, width, height);
                    g.setColor(16772897);
                    g.drawRoundRect(x - 1, y - 1, width + 2, height + 2, 2, 2);
                }
                g.setColor(16772897);
                g.drawRect(x + 2, y + 2, width - 4, height - 4);
                g.setColor(12999168);
                g.drawRect(x + 3, y + 3, width - 6, height - 6);
                ++animTick;
                if (animTick > 6) {
                    animTick = 0;
                    return;
                }
                break;
            }
            case 2: {
                g.setColor(16772897);
                g.drawRoundRect(x, y, width, height, 2, 2);
            }
        }
    }
    /**
     * Draws a scroll rail: lines at x and x + 12 from y + 5 to y + height - 5, and a thumb at x +
     * 5 starting 27 pixels down. Callers pass height before x and y.
     */
    private static void drawDivider(Graphics g, int height, int x, int y) {
        g.setColor(8395583);
        g.drawLine(x, y + 5, x, y + height - 5);
        g.drawLine(x + 12, y + 5, x + 12, y + height - 5);
        g.setColor(13511234);
        g.drawRoundRect(x + 5, y + 27, 2, height - 54, 3, 3);
        g.setColor(8395583);
        g.drawLine(x + 6, y + 28, x + 6, y + height - 28);
    }
    /**
     * Draws a decorated block whose colours come from colorTable[type]. The types fall into
     * groups: top-lit stacks, plain panels through paintBox, a bevel, stripe rows, slanted bars,
     * and nested frames that recurse into the type stored first in their row. Recursion ends
     * because those first entries name types 20, 24 and 25, none of which recurse.
     */
    public final void drawColorBlock(Graphics g, int type, int x, int y, int width, int height) {
        switch (type) {
            case 0: 
            case 1: 
            case 2: 
            case 3: 
            case 14: 
            case 18: 
            case 21: 
            case 24: {
                g.setColor(colorTable[type][0]);
                g.fillRect(x, y, width, 1);
                g.setColor(colorTable[type][1]);
                g.fillRect(x, y + 1, width, 1);
                // Colours from the third on are nested fills, each one pixel narrower on both
                // sides and starting one row lower: colour i fills from x + (i - 2), y + i. Table
                // 3 has four colours, so its last fill is inset by 1.
                for (int i = 2; i < colorTable[type].length; ++i) {
                    g.setColor(colorTable[type][i]);
                    g.fillRect(x + (i - 2), y + i, width - 2 * (i - 2), height - i);
                }
                break;
            }
            case 4: 
            case 5: 
            case 7: 
            case 13: 
            case 20: 
            case 22: 
            case 23: 
            case 25: {
                paintBox(g, x, y, width, height, false);
                break;
            }
            case 6: {
                g.setColor(colorTable[type][0]);
                g.fillRect(x, y, width, height);
                g.setColor(colorTable[type][1]);
                g.fillRect(x + 1, y + 1, width - 2, 1);
                g.fillRect(x + 1, y + 1, 1, height - 2);
                g.setColor(colorTable[type][2]);
                g.fillRect(x + 2, y + height - 2, width - 3, 1);
                g.fillRect(x + width - 2, y + 2, 1, height - 3);
                g.setColor(colorTable[type][3]);
                g.fillRect(x + 3, y + 3, width - 6, height - 6);
                g.setColor(colorTable[type][4]);
                g.fillRect(x + 4, y + 4, width - 8, 1);
                // Colours from the sixth on draw nested fills inside the bevel, each inset one
                // pixel further.
                for (int i = 5; i < colorTable[type].length; ++i) {
                    g.setColor(colorTable[type][i]);
                    g.fillRect(x + (i - 5) + 3, y + 3 + (i - 5), width - 2 * (i - 5) - 6, height - 6 - (i - 5));
                }
                break;
            }
            case 8: 
            case 9: {
                for (int i = 0; i < colorTable[type].length; ++i) {
                    g.setColor(colorTable[type][i]);
                    g.fillRect(x, y + i, width, 1);
                }
                break;
            }
            case 10: 
            case 11: 
            case 12: {
                // A width of 0 or less draws nothing. Otherwise each colour draws one line shifted
                // one pixel left per row, which slants the bar.
                if (width <= 0) break;
                for (int i = 0; i < colorTable[type].length; ++i) {
                    g.setColor(colorTable[type][i]);
                    g.drawLine(x + 5 - i, y + i, x - i + 4 + width, y + i);
                }
                break;
            }
            case 15: 
            case 16: 
            case 17: 
            case 19: {
                // The block is pulled in by 7 pixels at the top and 6 at the bottom. Each
                // remaining colour draws a fill inset one pixel further, and the inner area left
                // over is drawn with the type held in the row's first entry. Type 15 has three
                // colours, so its inner area is inset 3 on each side.
                y += 7;
                height -= 13;
                for (int i = 0; i < colorTable[type].length - 1; ++i) {
                    g.setColor(colorTable[type][i + 1]);
                    g.fillRect(x + i, y + i, width - (i << 1), height - (i << 1));
                }
                drawColorBlock(g, colorTable[type][0], x + (colorTable[type].length - 1), y + (colorTable[type].length - 1), width - 2 * (colorTable[type].length - 1), height - 2 * (colorTable[type].length - 1));
                break;
            }
            case 26: {
                drawColorBlock(g, colorTable[type][0], x, y, width, height);
                break;
            }
            // Types 100 and 101 treat x and y as the centre and draw two nested outlines.
            case 100: {
                g.setColor(16777215);
                g.drawRect(x - (width >> 1), y - (height >> 1), width - 1, height - 1);
                g.setColor(15914139);
                g.drawRect(x - (width >> 1) + 1, y - (height >> 1) + 1, width - 3, height - 3);
                break;
            }
            case 101: {
                g.setColor(38539);
                g.drawRect(x - (width >> 1), y - (height >> 1), width - 1, height - 1);
                g.setColor(7077876);
                g.drawRect(x - (width >> 1) + 1, y - (height >> 1) + 1, width - 3, height - 3);
            }
        }
    }
    /**
     * altStats[type] holds two entries per id: entry id * 2 is drawn here as one sprite, and entry
     * id * 2 + 1 is drawn by drawIconLine. Type 0 is an empty slot and draws nothing.
     */
    public static void drawIconPiece(Graphics g, int type, int id, int x, int y, int anchor) {
        if (type == 0) {
            return;
        }
        UiDraw.drawSprite(g, LevelData.altStats[type][id << 1], 12, x, y, anchor);
    }
    /**
     * Draws the second entry of the item's pair as glyphs, perLine per 12-pixel row. With perLine
     * 14, glyph 15 starts the second row back at x.
     */
    private static void drawIconLine(Graphics g, int type, int id, int x, int y, int perLine) {
        if (type == 0) {
            return;
        }
        for (int i = 0; i < LevelData.altStats[type][(id << 1) + 1].length; ++i) {
            UiDraw.drawGlyphCell(g, LevelData.altStats[type][(id << 1) + 1][i], 12, x + i % perLine * 12, y + i / perLine * 12);
        }
    }
    /**
     * Draws the item's sprite and then a count placed after it at countX = x + glyph count * 12 +
     * 12. A four-glyph sprite at x 40 puts the count at x 100, 6 pixels lower.
     */
    public final void drawCountedItem(Graphics g, int type, int id, int x, int y, int count, int extra) {
        drawIconPiece(g, type, id, x, y, 0);
        int countX = x + LevelData.altStats[type][id << 1].length * 12 + 12;
        int countY = y + 6;
        UiDraw.drawSprite(g, 3, countX, countY, 1, 10);
        UiDraw.drawNumber(g, count, countX, countY, 1, 6);
    }
    /**
     * Fills the 240x320 screen and writes the current tip. perLine is the number of characters
     * that fit in 234 pixels. A shorter tip is centred on x 120; a longer one starts at x 3 and
     * wraps, and any tip of one full line or more moves up 8 pixels. progress counts tenths, so 7
     * draws 70 followed by a percent sign.
     */
    public static void drawLoadingScreen(Graphics g, int progress) {
        UiDraw.fillRect(g, 0, 0, 0, 240, 320);
        g.setColor(16777215);
        byte perLine = (byte) (234 / UiStyle.charWidth);
        for (byte i = 0; i < GameScene.tips[GameScene.tipIndex].length; ++i) {
            g.drawChar(GameScene.tips[GameScene.tipIndex][i], 120 - (GameScene.tips[GameScene.tipIndex].length * UiStyle.charWidth < 234 ? GameScene.tips[GameScene.tipIndex].length * UiStyle.charWidth / 2 : 117) + UiStyle.charWidth * (i % perLine), 160 - (GameScene.tips[GameScene.tipIndex].length / perLine >= 1 ? 8 : 0) + UiStyle.lineHeight * (i / perLine), Graphics.TOP | Graphics.LEFT);
        }
        UiDraw.drawText(g, new StringBuffer().append("\u52a0\u8f7d\u4e2d     ").append(progress * 10).append("%").toString(), 235, 317 - UiStyle.lineHeight, 24, 16777215);
    }
    /**
     * Opens the world map. The first pass counts unlocked destinations and remembers the last
     * unlocked one whose scene equals the current sceneId. That destination, or destination 0 when
     * none matched, goes first in itemList, and the other unlocked ones follow in index order. The
     * preview cursor comes from the first row: cursorX = -120 + row[0] / 2 + row[2] / 4, and
     * cursorY likewise from entries 1 and 3.
     */
    public final void setupWorldMap() {
        GameMenu.needsRedraw = true;
        GameScene.showWorldMap = true;
        itemTotal = 0;
        selected = -1;
        for (int i = 0; i < GameData.destinations.length; ++i) {
            if (!GameData.destinationsUnlocked[i]) continue;
            ++itemTotal;
            if (GameData.destinations[i][0] != GameData.sceneId) continue;
            selected = i;
        }
        itemList = new short[itemTotal];
        if (selected == -1) {
            itemList[0] = 0;
        } else {
            itemList[0] = (short) selected;
        }
        itemTotal = 1;
        for (short i = 0; i < GameData.destinations.length; ++i) {
            if (!GameData.destinationsUnlocked[i] || i == itemList[0]) continue;
            itemList[itemTotal] = i;
            ++itemTotal;
        }
        selected = 0;
        short[] bounds = GameData.destinations[itemList[selected]];
        cursorX = -120 + (bounds[0] >> 1) + (bounds[2] >> 2);
        cursorY = -176 + (bounds[1] >> 1) + (bounds[3] >> 2);
    }
    // World map: the open destinations' scene names, the chosen one marked
    public final void drawWorldMap(Graphics g) {
        // Row i sits at y 100 + 20i, and the marker arrow at x 60 follows selected with the same
        // step.
        UiDraw.fillRect(g, 0, 0, 0, 240, 320);
        for (int i = 0; i < itemTotal; ++i) {
            UiDraw.drawSprite(g, GameData.wordTable[(GameData.destinations[itemList[i]][0] << 1) + 1], selected == i ? 2 : 4, 120, 100 + i * 20, 2);
        }
        UiDraw.drawArrow(g, 60, 100 + selected * 20, 5, 1);
    }
    /**
     * Returns the scene number to travel to, or -1 while browsing and when leaving. Up and down
     * clamp instead of wrapping and recompute the preview offset the same way setupWorldMap does.
     */
    public final int handleWorldMapInput() {
        if (GameCanvas.keyState != 0) {
            GameMenu.needsRedraw = true;
        }
        if (GameCanvas.isPressed(8)) {
            selected = --selected < 0 ? 0 : selected;
            short[] bounds = GameData.destinations[itemList[selected]];
            cursorX = -120 + (bounds[0] >> 1) + (bounds[2] >> 2);
            cursorY = -176 + (bounds[1] >> 1) + (bounds[3] >> 2);
            return -1;
        }
        if (GameCanvas.isPressed(4)) {
            // Moving down stops at the last destination, itemTotal - 1.
            selected = ++selected >= itemTotal ? itemTotal - 1 : selected;
            short[] bounds = GameData.destinations[itemList[selected]];
            cursorX = -120 + (bounds[0] >> 1) + (bounds[2] >> 2);
            cursorY = -176 + (bounds[1] >> 1) + (bounds[3] >> 2);
            return -1;
        }
        if (GameCanvas.isPressed(4112)) {
            GameScene.showWorldMap = false;
            // Choosing the current scene only closes the map. Any other choice first sets spawnX,
            // spawnY and targetScene from the destination row (entries 1, 2 and 0) and then
            // returns its scene.
            if (GameData.destinations[itemList[selected]][0] != GameData.sceneId) {
                GameData.spawnX = GameData.destinations[itemList[selected]][1];
                GameData.spawnY = GameData.destinations[itemList[selected]][2];
                GameData.targetScene = GameData.destinations[itemList[selected]][0];
                return GameData.destinations[itemList[selected]][0];
            }
            return -1;
        }
        if (GameCanvas.isPressed(8192)) {
            GameScene.showWorldMap = false;
            return -1;
        }
        return -1;
    }
    /**
     * Starts a text page. A non-negative textId loads lines from a numbered resource and sets
     * totalLength to five steps per glyph, so 40 glyphs give 200; a negative textId sets a fixed
     * 60. A non-negative imageId loads a numbered image. Read errors are printed and not passed
     * on.
     */
    public final void loadPage(byte textId, byte imageId) {
        textPageShown = true;
        if (textId >= 0) {
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/s/tt").append(textId).append(".hy").toString()));
            try {
                pageLines = ByteUtils.readArray(stream, pageLines);
                stream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            totalLength = 0;
            for (int i = 0; i < pageLines.length; ++i) {
                totalLength += pageLines[i].length * 5;
            }
            pageIndex = 0;
            lineIndex = 0;
        } else {
            totalLength = 60;
        }
        scrollPos = 0;
        if (imageId >= 0) {
            pageImage = ByteUtils.loadImage(new StringBuffer().append("/u/tt").append(imageId).toString());
        }
    }
    /**
     * Reveals text five lines at a time. pageOffset becomes the first line of the current
     * five-line block and itemTotal the line being typed; both menu fields hold these values after
     * any call. Earlier lines of the block are drawn whole, the current one up to glyph lineIndex.
     * Each glyph is drawn four times in black, one pixel off in each direction, then once in white
     * on top. A six-glyph line starts at x 120 - 36 = 84.
     */
    public final void drawPageText(Graphics g) {
        if (pageImage != null) {
            UiDraw.drawImageCentered(g, pageImage, 0, 120, 160, 3);
        }
        if (pageLines != null) {
            itemTotal = pageIndex % 5;
            pageOffset = pageIndex / 5 * 5;
            g.setColor(0);
            int line = 0;
            while (line <= itemTotal) {
                if (line == itemTotal) {
                    for (int i = 0; i <= lineIndex; ++i) {
                        g.setColor(0);
                        UiDraw.drawGlyphCell(g, pageLines[pageOffset + line][i], -1, 120 - pageLines[pageOffset + line].length * 12 / 2 + i * 12, 112 + line * 20 - 1);
                        UiDraw.drawGlyphCell(g, pageLines[pageOffset + line][i], -1, 120 - pageLines[pageOffset + line].length * 12 / 2 + i * 12, 112 + line * 20 + 1);
                        UiDraw.drawGlyphCell(g, pageLines[pageOffset + line][i], -1, 120 - pageLines[pageOffset + line].length * 12 / 2 + i * 12 - 1, 112 + line * 20);
                        UiDraw.drawGlyphCell(g, pageLines[pageOffset + line][i], -1, 120 - pageLines[pageOffset + line].length * 12 / 2 + i * 12 + 1, 112 + line * 20);
                        g.setColor(16777215);
                        UiDraw.drawGlyphCell(g, pageLines[pageOffset + line][i], -1, 120 - pageLines[pageOffset + line].length * 12 / 2 + i * 12, 112 + line * 20);
                    }
                } else {
                    for (int i = 0; i < pageLines[pageOffset + line].length; ++i) {
                        g.setColor(0);
                        UiDraw.drawGlyphCell(g, pageLines[pageOffset + line][i], -1, 120 - pageLines[pageOffset + line].length * 12 / 2 + i * 12, 112 + line * 20 - 1);
                        UiDraw.drawGlyphCell(g, pageLines[pageOffset + line][i], -1, 120 - pageLines[pageOffset + line].length * 12 / 2 + i * 12, 112 + line * 20 + 1);
                        UiDraw.drawGlyphCell(g, pageLines[pageOffset + line][i], -1, 120 - pageLines[pageOffset + line].length * 12 / 2 + i * 12 - 1, 112 + line * 20);
                        UiDraw.drawGlyphCell(g, pageLines[pageOffset + line][i], -1, 120 - pageLines[pageOffset + line].length * 12 / 2 + i * 12 + 1, 112 + line * 20);
                        g.setColor(16777215);
                        UiDraw.drawGlyphCell(g, pageLines[pageOffset + line][i], -1, 120 - pageLines[pageOffset + line].length * 12 / 2 + i * 12, 112 + line * 20);
                    }
                }
                ++line;
            }
        }
        g.setColor(16777215);
        UiDraw.drawSprite(g, spriteTable[13][0], -1, 215, 320 - UiStyle.lineHeight - 2, 0);
    }
    /**
     * Advances the text page once per call. At the end (scrollPos within 2 of totalLength), a page
     * with text closes at once, while an image-only page waits for 4112. Before the end, 8192
     * closes the page. Holding 16 with text moves scrollPos by 4 * scrollSpeed and one glyph per
     * call; otherwise scrollPos moves one step and a glyph is added on every fifth step.
     */
    public final void tickText() {
        if (scrollPos >= totalLength - 2) {
            if (pageLines != null) {
                closeText();
                return;
            }
            if (GameCanvas.isPressed(4112)) {
                closeText();
                return;
            }
        } else {
            if (GameCanvas.isPressed(8192)) {
                closeText();
            } else if (GameCanvas.isKeyDown(16) && pageLines != null) {
                scrollPos += scrollSpeed << 2;
                ++lineIndex;
            } else {
                scrollPos += scrollSpeed;
                if (scrollPos % 5 == 0) {
                    ++lineIndex;
                }
            }
            // Finishing a line moves on to the next one. After every fifth line, and after the
            // last, the calling thread sleeps one second, and past the last line the page closes.
            // The null check matters because closeText may already have run above.
            if (pageLines != null && lineIndex >= pageLines[pageIndex].length) {
                lineIndex = 0;
                ++pageIndex;
                if (pageIndex % 5 == 0 || pageIndex >= pageLines.length) {
                    if (pageIndex >= pageLines.length) {
                        closeText();
                    }
                    try {
                        Thread.sleep(1000L);
                    }
                    catch (Exception e) {}
                }
            }
        }
    }
    /**
     * Drops the page data and image and clears the static textPageShown flag.
     */
    private void closeText() {
        GameMenu.textPageShown = false;
        pageImage = null;
        pageLines = null;
    }
    /**
     * Opens the standalone shop on one section of GameData.shopItems. resetShopCursors sizes
     * itemTotal from section 0, so itemTotal is set again from the chosen section. resetState does
     * not touch itemTotal and leaves selected at 0, the buy side.
     */
    public final void openShop(int target, int section) {
        targetId = target;
        sectionIndex = section;
        resetShopCursors();
        itemTotal = GameData.shopItems[section].length;
        resetState();
        GameScene.shopOpen = true;
        subState = 0;
    }
    /**
     * Starts the hold sequence: all five counters, the timer and the index go to 0, and
     * GameScene.paintSuspended is set.
     */
    public final void beginHold(int target, int section) {
        targetId = target;
        sectionIndex = section;
        resetState();
        GameScene.paintSuspended = true;
        holdTimer = 0;
        holdIndex = 0;
        for (int i = 0; i < holdCounts.length; ++i) {
            holdCounts[i] = 0;
        }
    }
    /**
     * Every 21st call adds one to the current counter. When a counter would pass 2, it stays at 2
     * and the next counter starts. Each counter therefore takes 63 calls and all five take 315;
     * the call that completes the fifth returns false, and earlier calls return true.
     */
    public final boolean advanceHold() {
        ++holdTimer;
        if (holdTimer > 20) {
            holdCounts[holdIndex]++;
            holdTimer = 0;
            if (holdCounts[holdIndex] > 2) {
                holdCounts[holdIndex] = 2;
                ++holdIndex;
            }
        }
        if (holdIndex == holdCounts.length) {
            return false;
        }
        return true;
    }
    /**
     * Input for the shop opened by openShop. selected is the side: 0 buys from
     * shopItems[sectionIndex], 1 sells from the inventory. The grid shows four rows, so scrollRow
     * runs 0 to 3 and pageOffset stops at rows - 4. Steps: 0 side choice, 1 grid, 2 popup, 3 buy
     * quantity, 4 sell quantity, 5 PurchaseMenu, 6 slot assignment.
     */
    public final void handleShopInput() {
        switch (subState) {
            case 0: {
                if (GameScene.messageShown) {
                    if (GameCanvas.isPressed(12304)) {
                        GameScene.messageShown = false;
                    }
                    return;
                }
                if (GameCanvas.isPressed(8192)) {
                    GameScene.shopOpen = false;
                    return;
                }
                // Mask 3 flips the side and resizes the list: the buy side uses the section
                // length, the sell side the inventory's last-slot scan. Both reset the cursor.
                if (GameCanvas.isPressed(3)) {
                    selected = selected == 1 ? 0 : 1;
                    if (selected == 0) {
                        resetShopCursors();
                        itemTotal = GameData.shopItems[sectionIndex].length;
                    } else {
                        resetOnEnter();
                    }
                    return;
                }
                if (GameCanvas.isPressed(4116) && itemTotal > 0) {
                    cursorCol = 0;
                    subState = 1;
                    return;
                }
                break;
            }
            case 1: {
                if (GameCanvas.isPressed(8192)) {
                    subState = 0;
                    return;
                }
                if (GameCanvas.isPressed(4)) {
                    // Uses the same scrolling rule as the three-row grids, with row 3 as the last
                    // visible one. With 30 items (5 rows), pageOffset can reach 1.
                    pageOffset = scrollRow == 3 && pageOffset < (itemTotal % 6 == 0 ? itemTotal / 6 : itemTotal / 6 + 1) - 4 ? ++pageOffset : pageOffset;
                    scrollRow = ++scrollRow > 3 ? 3 : scrollRow < (itemTotal % 6 == 0 ? itemTotal / 6 : itemTotal / 6 + 1) ? scrollRow : scrollRow - 1;
                    if ((scrollRow + pageOffset) * 6 + cursorCol > itemTotal - 1) {
                        cursorCol = itemTotal - (scrollRow + pageOffset) * 6 - 1;
                        return;
                    }
                    break;
                }
                if (GameCanvas.isPressed(8)) {
                    if (pageOffset == 0 && scrollRow == 0) {
                        subState = 0;
                    }
                    pageOffset = scrollRow == 0 && pageOffset > 0 ? --pageOffset : pageOffset;
                    scrollRow = --scrollRow < 0 ? 0 : scrollRow;
                    if ((scrollRow + pageOffset) * 6 + cursorCol > itemTotal - 1) {
                        cursorCol = itemTotal - (scrollRow + pageOffset) * 6 - 1;
                        return;
                    }
                    break;
                }
                if (GameCanvas.isPressed(1)) {
                    cursorCol = ++cursorCol > 5 ? 0 : cursorCol;
                    if ((scrollRow + pageOffset) * 6 + cursorCol > itemTotal - 1) {
                        cursorCol = itemTotal - (scrollRow + pageOffset) * 6 - 1;
                        return;
                    }
                    break;
                }
                if (GameCanvas.isPressed(2)) {
                    cursorCol = --cursorCol < 0 ? 5 : cursorCol;
                    if ((scrollRow + pageOffset) * 6 + cursorCol > itemTotal - 1) {
                        cursorCol = itemTotal - (scrollRow + pageOffset) * 6 - 1;
                        return;
                    }
                    break;
                }
                if (GameCanvas.isPressed(4112)) {
                    // The popup row depends on the side and the item. Buying uses row 1 (buy,
                    // back), and selling anything other than type 3 uses row 3 (sell, back). A
                    // type 3 item is usable unless its category is 23 or 25, it is category 22
                    // after stage 36, or it is category 24 outside stages 37 to 62. Usable
                    // categories 8 and 21 get row 2 (slot, use, sell, back), other usable ones row
                    // 4, and unusable ones row 3.
                    subMenuIndex = 1 + selected;
                    if (selected == 1) {
                        itemList = GameState.inventory[1][(scrollRow + pageOffset) * 6 + cursorCol];
                        if (itemList[0] != 3) {
                            subMenuIndex = 3;
                        } else if (LevelData.unitStats[itemList[0]][itemList[1]][6] != 23 && LevelData.unitStats[itemList[0]][itemList[1]][6] != 25
                                && (LevelData.unitStats[itemList[0]][itemList[1]][6] != 22 || GameState.stage <= 36)
                                && (LevelData.unitStats[itemList[0]][itemList[1]][6] != 24 || GameState.stage > 36 && GameState.stage < 63)) {
                            if (LevelData.unitStats[itemList[0]][itemList[1]][6] != 8 && LevelData.unitStats[itemList[0]][itemList[1]][6] != 21) {
                                subMenuIndex = 4;
                            } else {
                                subMenuIndex = 2;
                            }
                        } else {
                            subMenuIndex = 3;
                        }
                    }
                    subState = 2;
                    return;
                }
                break;
            }
            case 2: {
                if (GameScene.messageShown) {
                    if (GameCanvas.isPressed(12304)) {
                        GameScene.messageShown = false;
                        if (itemTotal <= 0) {
                            subState = 0;
                        } else {
                            subIndex = 0;
                            subState = 1;
                        }
                    }
                    return;
                }
                if (GameCanvas.isPressed(8192)) {
                    subIndex = 0;
                    subState = 1;
                    return;
                }
                if (GameCanvas.isPressed(4)) {
                    subIndex = ++subIndex >= subMenuOptions[subMenuIndex].length ? 0 : subIndex;
                    return;
                }
                if (GameCanvas.isPressed(8)) {
                    subIndex = --subIndex < 0 ? subMenuOptions[subMenuIndex].length - 1 : subIndex;
                    return;
                }
                if (GameCanvas.isPressed(4112)) {
                    switch (subMenuOptions[subMenuIndex][subIndex]) {
                        // Code 0 opens slot assignment at slot 0, 2 prepares a sale of the whole
                        // stack, 7 quotes one unit at 1.5 times the base, 11 returns to the grid
                        // and 16 uses the item.
                        case 0: {
                            tabIndex = 0;
                            subState = 6;
                            break;
                        }
                        case 2: {
                            itemList = GameState.inventory[1][(scrollRow + pageOffset) * 6 + cursorCol];
                            quantity = itemList[2];
                            totalPrice = LevelData.unitStats[itemList[0]][itemList[1]][2] * quantity;
                            subState = 4;
                            break;
                        }
                        case 7: {
                            quantity = 1;
                            totalPrice = LevelData.unitStats[GameData.shopItems[sectionIndex][(scrollRow + pageOffset) * 6 + cursorCol][0]][GameData.shopItems[sectionIndex][(scrollRow + pageOffset) * 6 + cursorCol][1]][2] * 15 / 10;
                            subState = 3;
                            break;
                        }
                        case 11: {
                            subIndex = 0;
                            subState = 1;
                            break;
                        }
                        case 16: {
                            // Applies the inventory tab's refusals for full health and for
                            // cooldown; this path has no full-energy check.
                            if (LevelData.unitStats[itemList[0]][itemList[1]][6] == 8 && GameState.hero.health >= GameState.hero.getStat((byte) 3)) {
                                Dialog.getInstance().show(5, "\u751f\u547d\u503c\u5df2\u6ee1\uff01".toCharArray());
                                break;
                            }
                            if (LevelData.unitStats[itemList[0]][itemList[1]][6] == 20 && GameState.hero.statusEffects[13][0] > 0) {
                                Dialog.getInstance().show(5, "\u51b7\u5374\u4e2d\uff01".toCharArray());
                                break;
                            }
                            GameState.getInstance().applyEffects(itemList[0], itemList[1]);
                            itemTotal = 0;
                            for (int i = GameState.inventory[1].length - 1; i >= 0; --i) {
                                if (GameState.inventory[1][i][2] == 0) continue;
                                itemTotal = i + 1;
                                break;
                            }
                            if (itemTotal <= 0) {
                                subIndex = 0;
                                subState = 0;
                            } else if ((scrollRow + pageOffset) * 6 + cursorCol >= itemTotal && --cursorCol < 0) {
                                if (pageOffset > 0) {
                                    --pageOffset;
                                } else {
                                    --scrollRow;
                                }
                                cursorCol = 5;
                            }
                            Dialog.getInstance().show(5, "\u7269\u54c1\u4f7f\u7528\u6210\u529f\uff01".toCharArray());
                            if (selected != 1) break;
                            recountItems();
                        }
                    }
                    return;
                }
                break;
            }
            case 3: {
                if (GameScene.messageShown) {
                    if (GameCanvas.isPressed(12304)) {
                        GameScene.messageShown = false;
                        // Closing the buy message: 1 opens PurchaseMenu (subState 5 replaces the 2
                        // just set), and 2 returns to the grid.
                        switch (buyResult) {
                            case 1: {
                                subState = 2;
                                PurchaseMenu.getInstance().enter(PurchaseMenu.goldItems, 2);
                                GameScene.backupFlag = true;
                                subState = 5;
                                return;
                            }
                            case 2: {
                                subIndex = 0;
                                subState = 1;
                                return;
                            }
                        }
                    }
                    return;
                }
                if (GameCanvas.isPressed(2)) {
                    quantity = --quantity < 1 ? 100 : quantity;
                    totalPrice = quantity * LevelData.unitStats[GameData.shopItems[sectionIndex][(pageOffset + scrollRow) * 6 + cursorCol][0]][GameData.shopItems[sectionIndex][(pageOffset + scrollRow) * 6 + cursorCol][1]][2] * 15 / 10;
                    return;
                }
                if (GameCanvas.isPressed(1)) {
                    quantity = ++quantity > 100 ? 1 : quantity;
                    totalPrice = quantity * LevelData.unitStats[GameData.shopItems[sectionIndex][(pageOffset + scrollRow) * 6 + cursorCol][0]][GameData.shopItems[sectionIndex][(pageOffset + scrollRow) * 6 + cursorCol][1]][2] * 15 / 10;
                    return;
                }
                if (GameCanvas.isPressed(4112)) {
                    // Checks gold against the quoted total, then takes the gold and adds the
                    // stack. buyResult tells the message handler where to go next.
                    if (GameState.gold < totalPrice) {
                        Dialog.getInstance().show(5, "\u91d1\u94b1\u4e0d\u8db3\uff01".toCharArray());
                        buyResult = 1;
                        return;
                    }
                    Dialog.getInstance().show(5, "\u8d2d\u4e70\u6210\u529f\uff01".toCharArray());
                    GameState.getInstance();
                    GameState.addGold(-totalPrice);
                    GameState.getInstance().addItem(LevelData.createUnitRecord(GameData.shopItems[sectionIndex][(pageOffset + scrollRow) * 6 + cursorCol][0], GameData.shopItems[sectionIndex][(pageOffset + scrollRow) * 6 + cursorCol][1], quantity));
                    buyResult = 2;
                    return;
                }
                if (GameCanvas.isPressed(8192)) {
                    subState = 2;
                    return;
                }
                break;
            }
            case 4: {
                // After the sale message the list is measured again, and the grid is shown, or the
                // side choice if the list is now empty.
                if (GameScene.messageShown) {
                    if (GameCanvas.isPressed(12304)) {
                        GameScene.messageShown = false;
                        itemTotal = 0;
                        for (int i = GameState.inventory[1].length - 1; i >= 0; --i) {
                            if (GameState.inventory[1][i][2] == 0) continue;
                            itemTotal = i + 1;
                            break;
                        }
                        if (itemTotal <= 0) {
                            subIndex = 0;
                            subState = 0;
                        } else {
                            subIndex = 0;
                            subState = 1;
                        }
                    }
                    return;
                }
                if (GameCanvas.isPressed(2)) {
                    quantity = --quantity < 1 ? (int) itemList[2] : quantity;
                    totalPrice = LevelData.unitStats[itemList[0]][itemList[1]][2] * quantity;
                    return;
                }
                if (GameCanvas.isPressed(1)) {
                    quantity = ++quantity > itemList[2] ? 1 : quantity;
                    totalPrice = LevelData.unitStats[itemList[0]][itemList[1]][2] * quantity;
                    return;
                }
                // Pays the gold first, then reduces the stack and repairs the list length and
                // cursor. On the sell side, recountItems runs the scan once more.
                if (GameCanvas.isPressed(4112)) {
                    GameState.getInstance();
                    GameState.addGold(totalPrice);
                    GameState.getInstance().consumeItem(itemList[0], itemList[1], quantity);
                    itemTotal = 0;
                    for (int i = GameState.inventory[1].length - 1; i >= 0; --i) {
                        if (GameState.inventory[1][i][2] == 0) continue;
                        itemTotal = i + 1;
                        break;
                    }
                    if (itemTotal <= 0) {
                        subIndex = 0;
                        subState = 0;
                    } else if ((scrollRow + pageOffset) * 6 + cursorCol >= itemTotal && --cursorCol < 0) {
                        if (pageOffset > 0) {
                            --pageOffset;
                        } else {
                            --scrollRow;
                        }
                        cursorCol = 5;
                    }
                    if (selected == 1) {
                        recountItems();
                    }
                    Dialog.getInstance().show(5, "\u51fa\u552e\u6210\u529f\uff01".toCharArray());
                    return;
                }
                if (GameCanvas.isPressed(8192)) {
                    subState = 2;
                    return;
                }
                if (GameCanvas.isPressed(4112)) {
                    subIndex = 0;
                    subState = 1;
                    return;
                }
                break;
            }
            // When PurchaseMenu ends, control returns to the popup.
            case 5: {
                if (PurchaseMenu.getInstance().update()) break;
                GameScene.backupFlag = false;
                GameScene.refreshView();
                subState = 2;
                break;
            }
            case 6: {
                if (GameScene.messageShown) {
                    if (GameCanvas.isPressed(12304)) {
                        GameScene.messageShown = false;
                        tabIndex = 0;
                        subState = 1;
                    }
                    return;
                }
                if (GameCanvas.isPressed(2)) {
                    // tabIndex picks one of four slots and wraps in both directions.
                    tabIndex = --tabIndex < 0 ? 3 : tabIndex;
                    return;
                }
                if (GameCanvas.isPressed(1)) {
                    tabIndex = ++tabIndex > 3 ? 0 : tabIndex;
                    return;
                }
                if (GameCanvas.isPressed(4112)) {
                    // The record is read again at the grid position, so the slot receives the type
                    // and id of the item under the cursor.
                    itemList = GameState.inventory[1][(scrollRow + pageOffset) * 6 + cursorCol];
                    GameState.getInstance();
                    GameState.setItemSlot(tabIndex, itemList[0], itemList[1]);
                    Dialog.getInstance().show(5, "\u8bbe\u7f6e\u6210\u529f\uff01".toCharArray());
                    return;
                }
                if (GameCanvas.isPressed(8192)) {
                    tabIndex = 0;
                    subState = 2;
                }
            }
        }
    }
    /**
     * Draws the standalone shop: two side tabs, a 4x6 grid of 30-pixel cells, a preview of the
     * item under the cursor and the overlay for the current step. Visible slots run from
     * pageOffset * 6 to the lower of (pageOffset + 4) * 6 and itemTotal. Slot 7 with no scroll is
     * drawn at x 52 + 30 = 82, y 96 + 30 = 126.
     */
    public final void paintShop(Graphics g) {
        g.setColor(2237484);
        g.fillRect(10, 60, 220, 135);
        g.fillRect(10, 197, 220, 70);
        UiDraw.drawFramedBox(g, 10, 60, 220, 135, false);
        UiDraw.drawFramedBox(g, 10, 197, 220, 70, true);
        drawDivider(g, 135, 214, 60);
        g.setColor(2237484);
        g.fillRect(12 + selected * 111, 40, 105, 23);
        for (int i = 0; i < 4; ++i) {
            for (int j = 0; j < 6; ++j) {
                g.setColor(8395583);
                g.drawRect(23 + j * 30, 67 + i * 30, 29, 29);
                UiDraw.fillBox(g, 24 + j * 30, 68 + i * 30, 28, 28, false);
            }
        }
        for (int i = 0; i < 2; ++i) {
            UiDraw.drawSprite(g, spriteTable[6][1 - i], selected == i ? 2 : 4, 65 + i * 111 - (selected == i ? 0 : 2), 51 + (selected == i ? 0 : 1), 2);
        }
        int end = itemTotal;
        if ((pageOffset + 4) * 6 < itemTotal) {
            end = (pageOffset + 4) * 6;
        }
        if (selected == 0) {
            for (int i = pageOffset * 6; i < end; ++i) {
                drawCountedSprite(g, GameData.shopItems[sectionIndex][i][0], GameData.shopItems[sectionIndex][i][1], 52 + i % 6 * 30, 96 + (i / 6 - pageOffset) * 30);
            }
            cursorX = GameData.shopItems[sectionIndex][(scrollRow + pageOffset) * 6 + cursorCol][0];
            cursorY = GameData.shopItems[sectionIndex][(scrollRow + pageOffset) * 6 + cursorCol][1];
        } else {
            for (int i = pageOffset * 6; i < end; ++i) {
                drawCountItem(g, GameState.inventory[1][i][0], GameState.inventory[1][i][1], GameState.inventory[1][i][2], 52 + i % 6 * 30, 96 + (i / 6 - pageOffset) * 30);
            }
            short[] item = GameState.inventory[1][(scrollRow + pageOffset) * 6 + cursorCol];
            cursorX = item[0];
            cursorY = item[1];
        }
        if (itemTotal > 0) {
            drawIconPiece(g, cursorX, cursorY, 25, 205, 0);
            UiDraw.drawSprite(g, spriteTable[8][8], 3, 120, 205, 0);
            UiDraw.drawNumber(g, LevelData.unitStats[cursorX][cursorY][2] * 15 / (selected == 0 ? 10 : 15), 145, 205, 7, 0);
            drawIconLine(g, cursorX, cursorY, 19, 220, 17);
        }
        ++blinkTick;
        if (blinkTick > 5) {
            blinkTick = 0;
        }
        switch (subState) {
            case 0: {
                // Step 0 frames the active side tab, 111 pixels per side.
                paintCursor(g, 2, 74, 16, 27 + selected * 111, 42);
                break;
            }
            case 1: {
                paintCursor(g, 1, 27, 27, 24 + cursorCol * 30, 68 + scrollRow * 30);
                break;
            }
            case 2: {
                paintCursor(g, 2, 27, 27, 24 + cursorCol * 30, 68 + scrollRow * 30);
                paintBox(g, 90, 160 - subMenuOptions[subMenuIndex].length * 18 / 2 - 20, 60, subMenuOptions[subMenuIndex].length * 18 + 34, false);
                paintCursor(g, 2, 26, 14, 106, 160 - subMenuOptions[subMenuIndex].length * 18 / 2 - 2 + subIndex * 18);
                for (int i = 0; i < subMenuOptions[subMenuIndex].length; ++i) {
                    UiDraw.drawSprite(g, spriteTable[8][subMenuOptions[subMenuIndex][i]], subIndex == i ? 3 : 0, 120, 160 - subMenuOptions[subMenuIndex].length * 18 / 2 + 6 + i * 18, 2);
                }
                break;
            }
            case 3: {
                paintCursor(g, 2, 27, 27, 24 + cursorCol * 30, 68 + scrollRow * 30);
                paintBox(g, 60, 104, 120, 106, true);
                UiDraw.drawSprite(g, spriteTable[8][7], 0, 120, 124, 2);
                UiDraw.drawSprite(g, spriteTable[8][3], 0, 90, 143, 2);
                UiDraw.drawSprite(g, spriteTable[8][4], 0, 90, 161, 2);
                UiDraw.drawNumber(g, quantity, 137, 143, 1, 3);
                UiDraw.drawNumber(g, totalPrice, 137, 161, 1, 3);
                if (quantity > 1) {
                    UiDraw.drawArrow(g, 115 + (blinkTick % 5 == 0 ? 2 : 0), 138, 5, 0);
                }
                if (quantity < 100) {
                    UiDraw.drawArrow(g, 157 - (blinkTick % 5 == 0 ? 2 : 0), 138, 5, 1);
                }
                break;
            }
            case 4: {
                paintCursor(g, 2, 27, 27, 24 + cursorCol * 30, 68 + scrollRow * 30);
                paintBox(g, 60, 104, 120, 106, true);
                UiDraw.drawSprite(g, spriteTable[8][2], 0, 120, 124, 2);
                UiDraw.drawSprite(g, spriteTable[8][3], 0, 90, 143, 2);
                UiDraw.drawSprite(g, spriteTable[8][4], 0, 90, 161, 2);
                UiDraw.drawNumber(g, quantity, 137, 143, 1, 3);
                UiDraw.drawNumber(g, totalPrice, 137, 161, 1, 3);
                if (quantity > 1) {
                    UiDraw.drawArrow(g, 115 + (blinkTick % 5 == 0 ? 5 : 0), 138, 5, 0);
                }
                // The sell quantity's right arrow is hidden once the quantity reaches the stack
                // size in itemList[2].
                if (quantity < itemList[2]) {
                    UiDraw.drawArrow(g, 157 - (blinkTick % 5 == 0 ? 5 : 0), 138, 5, 1);
                }
            }
        }
    }
    private static GameMenu instance;
    /**
     * Current tab: 0 is the status screen, 1 the upgrade and teleport page, and 2 to 10 the tab
     * ring. Both handleInput and paint switch on it.
     */
    public int mode;
    /**
     * Step within the current mode. Each mode gives it its own meaning, and setMode resets it to
     * 0.
     */
    private int subState;
    /**
     * Step of the system-tab buy list in handleShopList. It is kept apart from subState, which
     * stays 1 while that list is open.
     */
    private int listState;
    private int mNum = 0;
    /**
     * Filled once by loadTable and shared by every call after that.
     */
    private static short[][] tileTable;
    /**
     * The tab last reached through the ring; mode 7 returns to it with setMode(targetMode).
     */
    public int targetMode;
    /**
     * Highlighted row or option. In the standalone shop it is the side (0 buy, 1 sell), which also
     * sets the factor of the price shown.
     */
    private int selected;
    /**
     * Visible grid row under the cursor. It also serves as the yes/no choice in the save and quit
     * boxes and as the first help line shown.
     */
    private int scrollRow;
    /**
     * Grid column 0 to 5; in the skill tab's slot step it is the slot, 0 to 3.
     */
    private int cursorCol;
    /**
     * Row of subMenuOptions for the open popup. In the skill and weapon tabs it holds the prompt
     * choice instead.
     */
    private int subMenuIndex;
    private int subIndex;
    /**
     * Amount in the open buy or sell prompt; totalPrice is recomputed each time it changes.
     */
    private int quantity;
    private int totalPrice;
    /**
     * Outcome of the last purchase attempt, read when its message is closed: 1 means gold was
     * short (open PurchaseMenu), 2 means bought (back to the grid), 0 means nothing is pending.
     */
    private int buyResult;
    private int tabIndex;
    /**
     * Row of the skill-group grid, 0 or 1. It is static, so resetState and setMode leave it alone;
     * entering the grid sets it.
     */
    private static int tabSelect = 0;
    /**
     * Type and id of the item under the grid cursor, set by paint for its preview. The world map
     * stores its scroll offsets here.
     */
    private int cursorX;
    private int cursorY;
    /**
     * Holds either a list of ids (tasks, notes, records, skills or map destinations) or, in the
     * item popups, one inventory record of type, id and count.
     */
    private short[] itemList;
    /**
     * Glyph index lists grouped by screen; each spriteTable[group][entry] is passed to UiDraw as
     * one label.
     */
    public static final short[][][] spriteTable;
    public static SpriteSheet panelImage;
    public static SpriteAnimation buttonImage;
    public static SpriteSheet shoujiImage;
    public static SpriteSheet uiImage;
    public static DataSprite shopAtlas;
    /**
     * Raised by handlers to request a frame and cleared by paint once it has drawn one.
     */
    public static boolean needsRedraw;
    /**
     * Size of the active list. For the inventory it is one past the last non-empty slot, not a
     * count of items.
     */
    private int itemTotal = 0;
    /**
     * Rows scrolled past the top in the grids, or entries scrolled past in the lists.
     */
    private int pageOffset = 0;
    public static Image bfImage;
    private int[][] menuSlots;
    /**
     * Popup rows selected by subMenuIndex. Each code is both the label index in spriteTable[8] and
     * the action: 0 slot, 2 sell, 7 buy, 11 back, 16 use.
     */
    private static final byte[][] subMenuOptions;
    /**
     * wobbleX moves by wobbleSpeed in the direction wobbleDir, and wobbleTick times its flips and
     * speed changes.
     */
    private int wobbleX = 55;
    private int wobbleSpeed = 4;
    private int wobbleTick;
    private boolean wobbleDir = true;
    public final String[] helpTexts = new String[]{"<\u64cd\u4f5c", "\u8bf4\u660e>", "", "\u65b9\u5411\u952e", "\u4e0a\u4e0b\u5de6\u53f3", "\u6570\u5b57\u952e", "2,8,4,6", "\u63a7\u5236\u65b9\u5411", "", "\u4e2d\u5fc3\u952e", "\u6570\u5b57\u952e5", "\u653b\u51fb/\u5bf9\u8bdd", "", "\u5feb\u6377\u680f\uff1a", "\u6570\u5b57\u952e", "1,3,7,9", "\u4f7f\u7528\u6280\u80fd", "0\u952e\u5996\u773c", "", "\u5de6\u8f6f\u952e", "\u786e\u5b9a/\u83dc\u5355", "\u53f3\u8f6f\u952e", "\u8fd4\u56de/\u7cfb\u7edf"};
    public static int shopSpeedA;
    public static int shopSpeedB;
    public static int shopSpeedC;
    public static int shopSpeedD;
    /**
     * Shared by all animated cursors; it wraps after 6.
     */
    private int animTick = 0;
    private int blinkTick = 0;
    private int barWidth = 20;
    /**
     * Weapon tables indexed by the level eventTable[0][3].
     */
    private static int[] priceTable;
    private static int[] costTable;
    private static int[] upgradeCostTable;
    private static int[] statTable;
    private static int[] levelExpTable;
    /**
     * Hero stat numbers read by the status screen: the first two are shown as figures, and index 4
     * is the health maximum.
     */
    private int[] statIndex = new int[]{4, 7, 6, 0, 3};
    public boolean flagged = false;
    /**
     * When set, the next tab frame skips its lower-left image once.
     */
    private boolean skipBackground = false;
    private static final int[][] colorTable;
    public static boolean textPageShown;
    private short[][] pageLines;
    /**
     * Reveal step per call; 1 gives one glyph every five calls.
     */
    private byte scrollSpeed = 1;
    /**
     * totalLength is where the reveal ends and scrollPos how far it has gone.
     */
    private short totalLength = 0;
    private short scrollPos = 0;
    /**
     * pageIndex is the line being typed and lineIndex the glyph within that line.
     */
    private byte pageIndex;
    private byte lineIndex;
    private Image pageImage;
    private int targetId;
    /**
     * Section of GameData.shopItems that the standalone shop shows.
     */
    private int sectionIndex;
    /**
     * holdTimer counts calls toward the next step, holdCounts holds the five counters, and
     * holdIndex is the counter being filled.
     */
    private int holdTimer;
    private int[] holdCounts;
    private int holdIndex;
    private short[][] slotData;
    static {
        byte[] byArray = new byte[]{6, 2, 3, 4, 5};
        // Label groups: entries of spriteTable[8] are popup and price labels, spriteTable[3][12]
        // is the empty-row placeholder, and spriteTable[4] holds the skill-group confirm lines.
        spriteTable = new short[][][]{{{99, 100}, {113, 55, 64, 65}, {101, 102}, {110, 111, 99, 100, 112}, {110}, {111}, {110, 111, 103, 67, 25, 26, 112}, {112, 112, 112}, {226, 23}, {4, 5}, {227, 212}, {8, 9}, {228, 229}, {232, 61}, {186, 233}, {234, 235, 236}, {217, 229, 61, 19, 20}, {19, 20}}, {{39, 36}, {96, 38}, {54, 55}, {57, 58}, {59, 60}, {179, 18}, {46, 47}, {214, 54}, {179, 180}, {179, 181}, {182, 179, 181}, {179, 6}, {179, 183}, {179, 184}, {179, 185}, {187, 178}, {188, 178}, {189, 178}, {190, 178}, {191, 178}, {192, 178}, {193, 178}, {194, 178}, {195, 178}, {186, 164, 181}, {187, 89}, {188, 89}, {189, 89}, {190, 89}, {191, 89}, {192, 89}, {193, 89}, {194, 89}, {195, 89}, {219, 40, 39, 36, 220, 221}, {110, 111, 222, 223, 112}, {218}, {14}, {54}, {59}, {57}, {230, 231, 178, 232}, {243}, {16}, {243, 55, 130, 251}, {246}, {247, 66, 248}, {249}, {247, 66}, {24, 14}}, {{43, 17}, {44, 45}, {46, 47}, {48, 49}, {50, 51}, {52, 47}, {53, 17}, {15, 16}, {54, 55}, {56, 54}, {57, 58}, {59, 60}, {63, 62}, {61, 62}, {52, 62}, {53, 62}, {15, 16}}, {{64, 65}, {66, 14}, {67, 68}, {41, 55}, {69, 70}, {64, 65, 71, 58, 30}, {42, 38, 24, 14}, {72, 73}, {74, 75}, {76, 77, 24, 14}, {66, 14, 37, 38}, {78, 43}, {79}, {80, 81}, {39, 36}, {2, 3}, {66, 14}}, {{4, 5}, {238, 239, 240}, {110, 111, 252, 166, 253, 4, 5}, {110}, {111}, {253, 69, 248, 238, 240, 27}, {220, 221, 250, 37}, {249}, {255, 28}, {258, 259}, {234, 28}, {256, 257, 240}, {260, 261, 239, 240}, {262, 238}}, {{8, 9}, {118, 233}, {234, 235}}, {{236, 237, 13}, {227, 212}}, {{99, 100}, {241, 242, 99, 100}, {113, 55}, {101, 102}, {103, 67}, {114, 115, 25, 26}, {12, 13}, {99, 100}, {113, 55}, {101, 102}, {103, 67}, {12, 13}, {99, 100}, {101, 102}, {103, 67}}, {{64, 65}, {66, 14}, {67, 68}, {41, 55}, {69, 70}, {64, 65, 71, 58, 30}, {42, 38, 24, 14}, {72, 73}, {74, 75}, {76, 77, 24, 14}, {66, 14, 37, 38}, {78, 43}, {79}, {80, 81}, {39, 36}, {2, 3}, {96, 38}, {232, 61}}, {{114, 115, 25, 26}, {116, 117, 99, 100}, {118, 25, 26}, {116, 117, 99, 100, 112}, {119, 120}}, {{97, 98, 10, 11}, {99, 100}, {64, 65}, {101, 102}, {103, 67}, {104, 105, 12, 13}, {106, 107, 108, 109}, {101, 102}, {110, 111, 99, 100, 112}, {110}, {111}, {113, 55, 64, 65}, {110, 111, 103, 67, 25, 26, 112}}, {{198}, {208}, {199}, {200}, {201}, {202}, {203}, {204}, {205}, {206}, {207}}, {{197, 89, 196, 164}, {187, 89, 196, 164}, {188, 89, 196, 164}, {189, 89, 196, 164}, {190, 89, 196, 164}, {191, 89, 196, 164}, {192, 89, 196, 164}, {193, 89, 196, 164}, {194, 89, 196, 164}, {195, 89, 196, 164}}, {{119, 120}}, {{82, 83}, {84, 85}, {86, 87}, {88, 89}, {90, 136}}, {{39, 36}, {92, 93}, {94, 95}, {2, 3}, {96, 38}, {71, 58, 30}, {67, 68}}, {{39, 36, 40, 41}, {39, 36, 37, 38}, {80, 81, 41, 55}, {92, 93, 37, 38}}, {{97, 98, 10, 11}, {99, 100}, {64, 65}, {101, 102}, {103, 67}, {104, 105, 12, 13}, {106, 107, 108, 109}, {101, 102}, {110, 111, 99, 100, 112}, {110}, {111}, {113, 55, 64, 65}, {110, 111, 103, 67, 25, 26, 112}}, {{114, 115, 25, 26}, {116, 117, 99, 100}, {118, 25, 26}, {116, 117, 99, 100, 112}, {119, 120}}, {new short[0], {121, 122, 123, 124}, {125, 126, 127}, {128, 129, 130, 131}, {134, 134, 137, 109}}};

        // Rows are picked by subMenuIndex: row 4 serves the inventory tab, row 1 both buy lists,
        // and rows 2 to 4 the shop's sell side.
        subMenuOptions = new byte[][]{{16, 11}, {7, 11}, {0, 16, 2, 11}, {2, 11}, {16, 2, 11}, {17, 11}};

        // Indexed by weapon level. priceTable and costTable have eight entries for levels 0 to 7,
        // and the other three tables have seven for levels 0 to 6, the only levels at which the
        // upgrade prompt draws them.
        priceTable = new int[]{500, 700, 1100, 1700, 2500, 3500, 4700, 6100};
        costTable = new int[]{0, 90, 250, 500, 860, 1290, 1790, 2390};
        upgradeCostTable = new int[]{90, 160, 250, 360, 430, 500, 600};
        statTable = new int[]{200, 400, 600, 800, 1000, 1200, 1400};
        levelExpTable = new int[]{10, 25, 35, 45, 55, 65, 75};
        // One row per drawColorBlock type from 0 to 26. For the recursive types 15, 16, 17, 19 and
        // 26, the first entry is the inner type, not a colour.
        colorTable = new int[][]{{6629906, 9000244, 12424296, 14794634, 15914139}, {2165765, 2889999, 4008735, 4732969, 5127726}, {987146, 1318687, 1783613, 2115154, 2313820}, {6316906, 9339775, 11246738, 13024168}, {1, 0, 7034414, 0}, {2, 0, 7034414, 0}, {0, 11510399, 7034414, 0, 2889999, 4008735, 4732969, 5127726}, {14, 16777215, 15914139, 0}, {8939581, 13742458, 16777215}, {3823706, 6651771, 14931887}, {6621456, 15642240, 14507264, 11278080, 6621456}, {6621456, 16706433, 16635651, 14507264, 6621456}, {80480, 8437998, 32989, 89249, 80480}, {3, 0, 7034414, 0}, {5579535, 7683613, 9129767, 9129767, 9852972}, {20, 0, 7034414, 0}, {20, 0, 7034414, 0}, {20, 0, 8158332, 0}, {269110, 402499, 602712, 736101, 802924}, {24, 0, 0, 0}, {13277014, 11224610, 8468579, 4926052, 13277014}, {7680013, 9914628, 12083200, 13859584, 15111170}, {21, 0, 8158332, 0}, {18, 0, 8158332, 0}, {0, 0, 0, 0, 0}, {24, 0, 8158332, 0}, {25, 0, 8158332, 0}};
        // Statics start with a repaint pending and no text page shown.
        needsRedraw = true;
        shopSpeedA = 1;
        shopSpeedB = 1;
        shopSpeedC = 1;
        shopSpeedD = 1;
        textPageShown = false;
    }
}
