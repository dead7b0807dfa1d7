/*
 * Runs the title screen as a state machine that update advances and draw renders; loadImages must
 * run first because it builds frameOffsets and the images both depend on. State 0 cycles a
 * highlight through frameOffsets, and confirming enters the state stored in the highlighted entry.
 * Other states show the save-slot flow, sound bar, two scrolling text lists and an exit prompt, or
 * pass a PurchaseMenu string to GameCanvas.dial and go back to state 0. Every state change goes
 * through setState, which resets subState and selection.
 */
import javax.microedition.lcdui.Graphics;

public final class TitleScreen implements GameScreen {
    private byte state;
    /**
     * subState is read only in state 1, where it steps through the save-slot prompts.
     */
    private byte subState;
    /**
     * selection is a menu choice, a scroll offset or a slot number, depending on the state.
     */
    private int selection;
    private byte frameIndex;
    private boolean ready = false;
    private int[] pixelBuffer;
    private int animTick;
    /**
     * Built only once, so later changes to the PurchaseMenu strings leave the menu entries
     * unchanged.
     */
    private static byte[] frameOffsets;
    private static boolean initialized;
    public static String[] infoLines;

    private static TitleScreen instance;
    
    private TitleScreen() {
    }
    
    public static TitleScreen getInstance() {
    	if (instance == null)
    		instance = new TitleScreen();
    	return instance;
    }
    public final void unload() {
        // These images live in shared SplashScreen fields, and loadImages reloads any that are
        // null.
        SplashScreen.cvImage = null;
        SplashScreen.menuImage = null;
        SplashScreen.bnImage = null;
        pixelBuffer = null;
    }

    public final void loadImages() {
        // Entries 1 and 2 to 5 are always present; 6 is added when channelCode is non-empty and 7
        // when configHeader is non-empty, so both non-empty give {1, 6, 7, 2, 3, 4, 5}.
        if (frameOffsets == null)
            if (PurchaseMenu.channelCode.equals("")) {
                if (PurchaseMenu.configHeader.equals(""))
                    frameOffsets = new byte[]{1, 2, 3, 4, 5};
                else
                    frameOffsets = new byte[]{1, 7, 2, 3, 4, 5};
            } else if (PurchaseMenu.configHeader.equals(""))
                frameOffsets = new byte[]{1, 6, 2, 3, 4, 5};
            else
                frameOffsets = new byte[]{1, 6, 7, 2, 3, 4, 5};
        if (SplashScreen.cvImage == null)
            SplashScreen.cvImage = ByteUtils.loadImage("/l/cv");
        if (SplashScreen.menuImage == null)
            SplashScreen.menuImage = ByteUtils.loadImage("/l/menu");
        if (SplashScreen.bnImage == null)
            SplashScreen.bnImage = ByteUtils.loadImage("/l/bn");
        pixelBuffer = new int[3200];
        for (int index = 0; index < pixelBuffer.length; index++)
            pixelBuffer[index] = 0x99000033;
        GameMenu.needsRedraw = true;
        GameData.getInstance().loadWordTable();
        // The slot flag that the save-slot flow clears is saved back under this same name.
        GameData.getInstance().load("2012_lv");
        setState(0);
    }

    public final void draw(Graphics g2d) {
        UiDraw.fillRect(g2d, 0, 0, 0, 240, 320);
        if (SplashScreen.cvImage != null)
            UiDraw.drawImageCentered(g2d, SplashScreen.cvImage, 0, 120, 160, 3);
        animTick++;
        if (animTick >= 10)
            animTick = 0;
        // Only a 19-pixel band is visible, and the menu image is raised by 19 pixels per offset,
        // so one strip shows: offset 2 puts the top at 276 and shows image rows 19 to 37.
        g2d.setClip(0, 295, 240, 19);
        g2d.drawImage(SplashScreen.menuImage, 120, 314 - frameOffsets[frameIndex] * 19, Graphics.TOP | Graphics.HCENTER);
        // Resetting the clip keeps the state-specific drawing below from being cut to the band.
        g2d.setClip(0, 0, 240, 320);
        
        // States 0, 6, 7, 8 and 11 draw only the background and menu band.
        switch (state) {
            case 1:
                GameMenu.getInstance().paintMenu(g2d, subState, selection);
				return;
            case 2:
            	GameMenu.getInstance().drawSoundBar(g2d);
				return;
            case 3:
            	GameMenu.getInstance().paintHelpList(g2d, selection);				
				return;
            case 4:
            	GameMenu.getInstance().drawHelp(g2d, selection);
				return;
            case 5:
                // State 5 is the prompt whose confirm keys call requestStop in update.
                GameMenu.getInstance().paintBox(g2d, 50, 85, 148, 168, true);
                UiDraw.drawSprite(g2d, GameMenu.spriteTable[10][12], 0, 130, 160, 2);
                GameMenu.getInstance();
                GameMenu.uiImage.draw(g2d, 1, 175, 250);
                GameMenu.getInstance();
                GameMenu.uiImage.draw(g2d, 0, 65, 250);
                break;
        }
    }

    public final void update() {
        // Any held key forces a redraw, even one that does nothing in the current state.
        if (GameCanvas.keyState != 0)
            GameMenu.needsRedraw = true;
        switch (state) {
            case 2:
                if (GameCanvas.isPressed(12304))
                    setState(0);
                GameMenu.getInstance();
                // Volume is adjusted on every tick in this state, even on the tick that returns to
                // state 0.
                GameMenu.adjustVolume();
                break;
            case 6:
                // The state resets to 0 before dialing, and dial is called only for a non-null,
                // non-empty channelCode.
                setState(0);
                if (PurchaseMenu.channelCode != null && !PurchaseMenu.channelCode.equals(""))
                    GameCanvas.getInstance().dial(PurchaseMenu.channelCode);
                return;
            case 1:
            	switch (subState) {
					case 0:
				        if (GameCanvas.isPressed(8)) {
				            selection = 0;
				            break;
				        }
				        if (GameCanvas.isPressed(4)) {
				            selection = 1;
				            break;
				        }
				        // Confirming records the chosen slot; a slot whose first info value is
				        // non-zero opens the next prompt, otherwise the data is reloaded and a new
				        // game starts.
				        if (GameCanvas.isPressed(4112)) {
				            GameData.currentSlot = (byte) selection;
				            if ((selection == -1) || (GameData.slotInfo[GameData.currentSlot][0] != 0)) {
				                selection = 0;
				                subState = 1;
				                break;
				            }
				            GameData.getInstance().reload();
				            GameState.create();
				            GameCanvas.getInstance().setScreen(GameScene.getInstance());
				            GameScene.getInstance().setState(0);
				            break;
				        }
				        if (GameCanvas.isPressed(8192)) {
				            setState(0);
				            break;
				        }
				        break;
					case 1:
				        if (GameCanvas.isPressed(8)) {
				            selection = 0;
				            break;
				        }
				        if (GameCanvas.isPressed(4)) {
				            selection = 1;
				            break;
				        }
				        if (GameCanvas.isPressed(8192)) {
				            subState = 0;
				            // Going back puts the cursor on the slot chosen before.
				            selection = GameData.currentSlot;
				            break;
				        }
				        if (GameCanvas.isPressed(4112)) {
				            switch (selection) {
				                case 0:
				                    // Slot 0 loads "2012_1" and slot 1 loads "2012_2"; any other
				                    // slot loads nothing before the scene is shown.
				                    switch (GameData.currentSlot) {
				                        default:
				                            break;
				                        case 0:
				                            GameData.getInstance().load("2012_1");
				                            break;
				                        case 1:
				                            GameData.getInstance().load("2012_2");
				                            break;
				                    }
				                    GameCanvas.getInstance().setScreen(GameScene.getInstance());
				                    GameScene.getInstance().setState(0);
				                    break;
				                case 1:
				                    subState = 2;
				                    selection = 0;

				            }
				        }
						break;
					case 2:
				        if (GameCanvas.isPressed(8)) {
				            selection = 0;
				            break;
				        }
				        if (GameCanvas.isPressed(4)) {
				            selection = 1;
				            break;
				        }
				        if (GameCanvas.isPressed(8192)) {
				            selection = 0;
				            subState = 1;
				            break;
				        }
				        if (GameCanvas.isPressed(4112)) {
				            switch (selection) {
				                case 0:
				                    // Clearing the first info value marks the slot free, and the
				                    // shared record is saved at once.
				                    GameData.slotInfo[GameData.currentSlot][0] = 0;
				                    GameData.getInstance().save("2012_lv");
				                    selection = GameData.currentSlot;
				                    subState = 0;
				                    break;
				                case 1:
				                    subState = 1;
				                    selection = 1;
				                    break;
				            }
				        }
						break;
				}
                return;
            case 3:
                if (GameCanvas.isPressed(4)) {
                    // The offset is capped at length minus 5 and never goes below 0: 12 help texts
                    // allow offsets 0 to 7, and 3 texts keep it at 0.
                    selection = ++selection > GameMenu.getInstance().helpTexts.length - 5 ? (GameMenu.getInstance().helpTexts.length - 5 > 0 ? (byte) (GameMenu.getInstance().helpTexts.length - 5) : 0) : selection;
                    return;
                }
                if (GameCanvas.isPressed(8)) {
                    selection = --selection < 0 ? 0 : selection;
                    return;
                }
                if (GameCanvas.isPressed(8192))
                    setState(0);
                return;
            case 4:
                if (GameCanvas.isPressed(4)) {
                    // With the 16 info lines, the offset runs from 0 to 11.
                    selection = ++selection > infoLines.length - 5 ? (infoLines.length - 5 > 0 ? (byte) (infoLines.length - 5) : 0) : selection;
                    return;
                }
                if (GameCanvas.isPressed(8)) {
                    selection = --selection < 0 ? 0 : selection;
                    return;
                }
                if (GameCanvas.isPressed(8192))
                    setState(0);
                return;
            case 7:
            case 8:
            case 11:
                setState(0);
                // States 7, 8 and 11 share this path and dial configHeader only when it is
                // non-null and non-empty.
                if (PurchaseMenu.configHeader != null && !PurchaseMenu.configHeader.equals(""))
                    GameCanvas.getInstance().dial(PurchaseMenu.configHeader);
                return;
            case 5:
                if (GameCanvas.isPressed(4096) || GameCanvas.isPressed(16)) {
                    GameCanvas.getInstance().requestStop();
                    return;
                }
                if (GameCanvas.isPressed(8192))
                    setState(0);
                return;
            case 0:
                if (GameCanvas.isPressed(8) || GameCanvas.isPressed(2)) {
                    // Up wraps from the first entry to the last and down wraps back to 0; setState
                    // leaves frameIndex alone, so the highlight stays put after returning.
                    frameIndex = --frameIndex < 0 ? (byte) (frameOffsets.length - 1) : frameIndex;
                    return;
                } else {
                    if (GameCanvas.isPressed(4) || GameCanvas.isPressed(1)) {
                        frameIndex = ++frameIndex >= frameOffsets.length ? (byte) 0 : frameIndex;
                        return;
                    } else {
                        if (GameCanvas.isPressed(16) || GameCanvas.isPressed(4096))
                            setState(frameOffsets[frameIndex]);
                        return;
                    }
                }
        }
    }

    private void setState(int newState) {
        // Every transition forces a redraw and starts the new state with subState and selection at
        // 0.
        GameMenu.needsRedraw = true;
        state = (byte) newState;
        subState = 0;
        selection = 0;
    }

    public static final short[][] frameTable = {new short[0], {114, 115, 25, 26}, {64, 65}, {101, 102}, {169, 170}, {103, 67}, {138, 139, 137, 109}, {140, 12, 108, 109}, {134, 134, 25, 26, 27, 141}, {128, 129, 142, 143}, {144, 145, 146, 147}, {148, 149, 25, 26, 27, 141}, {150, 151, 144, 145}, {134, 134, 137, 109}, {150, 151, 144, 145}};

    static {
        byte[] reserved = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        // State 4 shows these lines, and their count bounds its scroll offset.
        infoLines = new String[]{"<游戏名称>", "2012", "-末日传说", "版本：1.00", "", "<游戏", "开发商>", "示例互动", "娱乐", "工作室", "<客服电话>", "000-0000", "0000-000", "<客服邮箱>", "support@", "game.example"};
        initialized = false;
    }
}
