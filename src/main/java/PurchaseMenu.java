/*
 * Runs the in-game shop as a singleton: enter takes a list of item ids and either shows a
 * selectable list (mode 0) or acts on the first item at once. Each update reads keys for the
 * current state and returns false when the menu should close. setMenuState switches screens, and
 * for states 1 and -1 it hands the chosen item to the pay canvas. State 5 sends the configured
 * SMS, and completePurchase grants the item, marks it in itemLevels and saves the game and
 * purchases. loadConfig fills the SMS number, content and display settings from a resource.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import javax.microedition.io.Connector;

public final class PurchaseMenu {
   /**
    * Indexed by item id; negative means owned, so useItem shows the owned screen or equip path
    * instead of paying. All entries start at 0, meaning buyable.
    */
   public static byte[] itemLevels = new byte[10];
   /**
    * Id lists meant for enter; each entry indexes itemNames, itemLevels, itemPrices and payCodes.
    */
   public static final byte[] shopItems = new byte[]{1, 6, 7, 2};
   public static final byte[] goldItems = new byte[]{2};
   public static final byte[] reviveItems = new byte[]{3};
   public static boolean sendingSms = false;
   private static final String[] itemNames = new String[]{"开启关卡", "双倍经验", "金钱礼包", "复活", "连升十级", "弑魂套装", "炎月之力", "超级电量", "武器3", "武器4"};
   private static final String[] itemDescriptions = new String[]{"平凡的少年与落魄的妖族公主，其中究竟发生了怎样地纠葛爱恋？穿越时光隧道，开启末日传说全部剧情，并赠送游戏币20000。", "获得双倍经验，使你升级更轻松，更迅速。", "立即获得30000金币，并赠送10000金币。", "满状态原地复活，同时连升三级。", "连升十级，免去繁琐刷怪升级。", "装备弑魂套装，体验击杀快感！", "获得炎月之力，体验杀敌快感！（增加力量，最大生命，防御属性）", "立即拥有超级电力，并回复全部能量。（增加最大电量上限）", "", ""};
   private static final String[] alreadyOwnedLines = new String[]{"该服务已开启", "无需重复购买"};
   public static String appName;
   public static String channelCode;
   private static boolean hasNumber = false;
   public static int foreColor = 16777215;
   /**
    * Indexed by item id and passed as the price to paySms.
    */
   private static byte[] itemPrices = new byte[]{4, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2};
   private static PurchaseMenu instance;
   private static String smsNumber;
   private static String smsContent;
   private boolean smsSent = false;
   private static byte[] items;
   public static String configHeader;
   /**
    * Current screen: 0 list, 1 or -1 pay hand-off, 2 already owned, 3 success, 4 send failed, 5
    * sending, 7 equip prompt, 8 after a dialog.
    */
   private byte state;
   /**
    * Static, so the cursor is shared with currentItemId and indexes the static items list.
    */
   private static byte cursor;
   private byte itemCount;
   public byte mode;
   public boolean closeRequested = false;
   private boolean redraw = true;
   /**
    * Indexed by item id and passed to paySms alongside the item's name and price.
    */
   private static String[] payCodes = new String[]{"02", "05", "06", "07", "08", "09", "10", "11", "", "", "12", ""};

   private PurchaseMenu() {
   }

   public static PurchaseMenu getInstance() {
      if (instance == null) {
         instance = new PurchaseMenu();
      }

      return instance;
   }

   public static boolean canSendSms() {
      // Sending through a null connection always throws, so this reports false.
      try {
         MessageConnection connection = null;
         connection.send(null);
         return true;
      } catch (Exception e) {
         return false;
      }
   }

   /**
    * Returns 1 only after send completes and smsSent is set; any exception while opening, building
    * or sending returns 0 with smsSent still false.
    */
   private synchronized int sendSms(String phone, String content) {
      this.smsSent = false;
      String address = "sms://" + phone;

      try {
         MessageConnection connection = (MessageConnection)Connector.open(address);
         TextMessage message;
         (message = (TextMessage)connection.newMessage("text")).setAddress(address);
         message.setPayloadText(content);
         connection.send(message);
         this.smsSent = true;
         connection.close();
         return 1;
      } catch (Exception e) {
         return 0;
      }
   }

   /**
    * Fields are read in fixed order, so the file layout must match exactly; the second string and
    * the byte are read only to advance the stream.
    */
   public static void loadConfig() {
      DataInputStream stream = new DataInputStream((PurchaseMenu.getInstance().getClass()).getResourceAsStream("/config.hy"));

      try {
         configHeader = stream.readUTF();
         stream.readUTF();
         channelCode = stream.readUTF();
         appName = stream.readUTF();
         foreColor = stream.readInt();
         // This flag picks splash stage 0 when true and stage 1 when false.
         if (stream.readBoolean()) {
            SplashScreen.setStage(0);
         } else {
            SplashScreen.setStage(1);
         }

         stream.readByte();
         // The SMS number and content are read only when this flag is true; otherwise they keep
         // their earlier values.
         if (hasNumber = stream.readBoolean()) {
            smsNumber = stream.readUTF();
            smsContent = stream.readUTF();
            stream.readUTF().toCharArray();
         }

         stream.close();
      } catch (IOException e) {
      }

   }

   /**
    * Ids 5, 8 and 9 are equipment sets whose set index is the id minus 5, so id 8 reads set 3. A
    * non-negative level means not yet bought, so both branches go to pay state 1 in that case.
    */
   private void useItem() {
      switch(items[cursor]) {
      case 5:
      case 8:
      case 9:
         if (itemLevels[items[cursor]] >= 0) {
            this.setMenuState(1);
         } else {
            int set = items[cursor] - 5;
            if (LevelData.mapData == null) {
               LevelData.loadMapData();
            }

            // the set can be equipped only if no piece needs a higher level
            boolean canEquip = true;

            for(byte piece = 0; piece < LevelData.mapData[set].length; ++piece) {
               // Index 1 of the unit stats is compared with GameState.stage; one piece above it
               // blocks equipping.
               if (LevelData.unitStats[LevelData.mapData[set][piece][0]][LevelData.mapData[set][piece][1]][1] > GameState.stage) {
                  canEquip = false;
                  break;
               }
            }

            if (canEquip) {
               this.setMenuState(7);
            } else {
               // When the set cannot be equipped, each piece is added to the inventory and a
               // dialog reports it.
               for(byte piece = 0; piece < LevelData.mapData[set].length; ++piece) {
                  GameState.getInstance().addItem(LevelData.createUnitRecord(LevelData.mapData[set][piece][0], LevelData.mapData[set][piece][1], 1));
               }

               Dialog.getInstance().show("等级不足无法装备".toCharArray(), "物品已保存至背包".toCharArray());
               this.setMenuState(8);
            }
         }
         break;
      default:
         if (itemLevels[items[cursor]] >= 0) {
            this.setMenuState(1);
         } else {
            this.setMenuState(2);
         }
      }

   }

   /**
    * The cursor is reset to 0, so any mode other than 0 acts on items[0] at once through useItem.
    * The items list is static and replaces any earlier one.
    */
   public final void enter(byte[] items, int mode) {
      this.mode = (byte)mode;
      cursor = 0;
      PurchaseMenu.items = items;
      this.itemCount = (byte)PurchaseMenu.items.length;
      this.redraw = true;
      switch(mode) {
      case 0:
         this.setMenuState(0);
         break;
      default:
         this.useItem();
      }

   }

   public static int currentItemId() {
      return items[cursor];
   }

   /**
    * Called each frame; returns true while the menu stays open. A closeRequested flag set by
    * completePurchase is consumed here, so the next call returns false and asks the game menu to
    * redraw.
    */
   public final boolean update() {
      this.redraw = true;
      if (this.closeRequested) {
         this.closeRequested = false;
         GameMenu.needsRedraw = true;
         return false;
      } else {
         switch(this.state) {
         case 0:
            if (GameScene.messageShown) {
               if (GameCanvas.isPressed(12304)) {
                  GameScene.messageShown = false;
               }
               break;
            }

            if (GameCanvas.isPressed(8)) {
               // The cursor wraps both ways: with 3 items, moving up from 0 gives 2 and moving
               // down from 2 gives 0.
               cursor = --cursor < 0 ? (byte)(this.itemCount - 1) : cursor;
            } else if (GameCanvas.isPressed(4)) {
               cursor = ++cursor >= this.itemCount ? (byte)0 : cursor;
            } else if (GameCanvas.isPressed(4112)) {
               this.useItem();
            } else if (GameCanvas.isPressed(8192)) {
               return false;
            }
            break;
         case 2:
            if (GameCanvas.isPressed(12304)) {
               if (this.mode == 0) {
                  this.setMenuState(0);
               } else {
                  return false;
               }
            }
            break;
         case 3:
            if (GameCanvas.isPressed(12304)) {
               if (this.mode == 0) {
                  this.setMenuState(0);
               } else {
                  return false;
               }
            }
            break;
         case 4:
            if (GameCanvas.isPressed(4096)) {
               this.setMenuState(5);
            } else if (GameCanvas.isPressed(8192)) {
               // Backing out returns to the list in mode 0 and closes the menu in any other mode.
               if (this.mode == 0) {
                  this.setMenuState(0);
               } else {
                  return false;
               }
            }
            break;
         case 5:
            // sendingSms stays true only around the blocking send; success grants the item, and
            // failure shows the retry prompt of state 4.
            sendingSms = true;
            if (this.sendSms(smsNumber, smsContent) == 1 && this.smsSent) {
               this.completePurchase();
            } else {
               this.setMenuState(4);
            }

            sendingSms = false;
            break;
         case 7:
            if (GameCanvas.isPressed(4112)) {
               // mapData is already loaded here, because useItem loads it before choosing state 7.
               byte set = (byte)(items[cursor] - 5);

               for(byte piece = 0; piece < LevelData.mapData[set].length; ++piece) {
                  GameState.getInstance().applyEvent(LevelData.createUnitRecord(LevelData.mapData[set][piece][0], LevelData.mapData[set][piece][1], 1));
               }

               Dialog.getInstance().show("装备成功".toCharArray(), "请及时存档".toCharArray());
               this.setMenuState(8);
            } else if (GameCanvas.isPressed(8192)) {
               int set = items[cursor] - 5;
               if (LevelData.mapData == null) {
                  LevelData.loadMapData();
               }

               for(byte piece = 0; piece < LevelData.mapData[set].length; ++piece) {
                  GameState.getInstance().addItem(LevelData.createUnitRecord(LevelData.mapData[set][piece][0], LevelData.mapData[set][piece][1], 1));
               }

               // Setting state 7 and then 8 leaves the menu in state 8 once the dialog is shown.
               this.setMenuState(7);
               Dialog.getInstance().show("物品已保存至背包".toCharArray(), "请及时存档".toCharArray());
               this.setMenuState(8);
            }
            break;
         case 8:
            if (GameCanvas.isPressed(12304)) {
               GameScene.messageShown = false;
               if (this.mode == 0) {
                  this.setMenuState(0);
               } else {
                  return false;
               }
            }
         }

         return true;
      }
   }

   /**
    * States 1 and -1 pass the item's name, description, price and pay code to the pay canvas and
    * show that canvas; states 0 and 8 refresh the scene. Every call stores the new state.
    */
   public final void setMenuState(int state) {
      switch(state) {
      case -1:
      case 1:
         byte itemId = items[cursor];
         sendingSms = true;
         GameCanvas.getInstance().payCanvas.paySms(false, itemId, itemNames[itemId], itemDescriptions[itemId], itemPrices[itemId], 16439945, 5127726, '\n', payCodes[itemId], "5", false, "10086");
         Display.getDisplay(Midlet.instance).setCurrent(GameCanvas.getInstance().payCanvas);
         break;
      case 0:
         GameScene.refreshView();
         break;
      case 8:
         GameScene.refreshView();
      }

      this.state = (byte)state;
   }

   /**
    * States 2 to 7 draw a full 240 by 320 panel and return. State 8 shows the list only in mode 0,
    * and state 0 always shows it.
    */
   public final void paint(Graphics g) {
      switch(this.state) {
      case 0:
         break;
      case 2:
         UiDraw.fillRect(g, 0, 0, 0, 240, 320);
         for(byte each = 0; each < alreadyOwnedLines.length; ++each) {
            UiDraw.drawText(g, alreadyOwnedLines[each], 120, 160 - UiStyle.halfLineHeight + each * 25, 65, 16439945);
         }

         UiDraw.drawText(g, "返回", 2, 314 - UiStyle.lineHeight, 20, 65280);
         return;
      case 3:
         UiDraw.fillRect(g, 0, 0, 0, 240, 320);
         UiDraw.drawText(g, "购买成功!", 120, 152 - UiStyle.halfLineHeight, 17, 16439945);
         UiDraw.drawText(g, "请注意存盘", 120, 177 - UiStyle.halfLineHeight, 17, 16711680);
         UiDraw.drawText(g, "返回", 2, 314 - UiStyle.lineHeight, 20, 65280);
         return;
      case 4:
         UiDraw.fillRect(g, 0, 0, 0, 240, 320);
         UiDraw.drawText(g, "发送失败", 120, 152 - UiStyle.halfLineHeight, 17, 16439945);
         UiDraw.drawText(g, "是否重新发送？", 120, 177 - UiStyle.halfLineHeight, 17, 16711680);
         UiDraw.drawConfirmLabels(g);
         return;
      case 5:
         UiDraw.fillRect(g, 0, 0, 0, 240, 320);
         UiDraw.drawText(g, "发送中", 120, 152 - UiStyle.halfLineHeight, 17, 16439945);
         return;
      case 7:
         UiDraw.fillRect(g, 0, 0, 0, 240, 320);
         UiDraw.drawText(g, "购买成功", 120, 152 - UiStyle.halfLineHeight - UiStyle.lineHeight, 17, 16439945);
         UiDraw.drawText(g, "是否立即装备?", 120, 152 - UiStyle.halfLineHeight, 17, 16439945);
         UiDraw.drawConfirmLabels(g);
         return;
      default:
         return;
      case 8:
         if (this.mode != 0) {
            return;
         }
         break;
      }

      // the item list is drawn only once per update
      if (this.redraw) {
         this.redraw = false;
         GameMenu.getInstance().drawPanelBack(g);
         // Cursor and rows share the offset 150 * index / itemCount, spreading rows over 150
         // pixels; with 4 items, row 2 sits 75 pixels below row 0, and the cursor sits 3 pixels
         // above its row.
         GameMenu.getInstance().paintCursor(g, 0, (UiStyle.charWidth << 2) + 10, UiStyle.lineHeight + 6, 120 - (UiStyle.charWidth << 1) - 5, 91 - UiStyle.halfLineHeight + 150 * cursor / this.itemCount);

         for(byte i = 0; i < this.itemCount; ++i) {
            UiDraw.drawText(g, itemNames[items[i]], 120, 94 - UiStyle.halfLineHeight + i * 150 / this.itemCount, 17, 16777215);
         }
      }

   }

   /**
    * Item 0 counts as owned once its level turns negative, which completePurchase does by setting
    * it to -100.
    */
   public static boolean isFirstItemOwned() {
      return itemLevels[0] < 0;
   }

   /**
    * Items 0, 1, 6 and 7 get level -100 and then show as owned, while items 2 and 3 reset to 0 and
    * can be bought again.
    */
   public final void completePurchase() {
      switch(items[cursor]) {
      case 0:
         GameState.getInstance();
         GameState.addGold(20000);
         itemLevels[items[cursor]] = -100;
         break;
      case 1:
         itemLevels[items[cursor]] = -100;
         break;
      case 2:
         itemLevels[items[cursor]] = 0;
         GameState.getInstance();
         GameState.addGold(40000);
         break;
      case 3:
         itemLevels[items[cursor]] = 0;
         GameState.advanceStage(3);
         GameState.hero.resetStats();
         GameState.hero.applyDamage(99999);
         GameState.changeEnergy(GameState.maxEnergy);
         GameState.hero.setStatus(0, 0, 75);
         GameState.getInstance().inMenu = false;
         break;
      case 6:
         GameState.hero.statModifiers[0][4] += 750;
         GameState.hero.statModifiers[0][7] += 1380;
         GameState.hero.statModifiers[0][3] += 4920;
         GameState.hero.applyDamage(99999);
         itemLevels[items[cursor]] = -100;
         break;
      case 7:
         // maxEnergy is raised by 2200 first, and the new maximum is then passed to changeEnergy.
         GameState.changeEnergy(GameState.maxEnergy += 2200);
         itemLevels[items[cursor]] = -100;
      }

      // The save name depends on whether slot 0 is the current slot.
      GameData.getInstance().save(GameData.currentSlot == 0 ? "2012_1" : "2012_2");
      // Buying item 0 always closes the menu, even in mode 0; other items in mode 0 return to the
      // list.
      if (this.mode == 0 && items[cursor] != 0) {
         this.setMenuState(0);
      } else {
         this.closeRequested = true;
      }

      GameData.getInstance();
      GameData.savePurchases();
   }

   static {
      // leftover initializers with no effect
      (new byte[1])[0] = 6;
      (new byte[1])[0] = 7;
      (new byte[1])[0] = 0;
      (new byte[1])[0] = 1;
      (new byte[1])[0] = 5;
      (new byte[1])[0] = 5;
   }
}
