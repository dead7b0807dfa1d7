/*
 * Runs the startup sequence as a stage counter. Stages -1 and 0 each show one logo for 50 updates,
 * and stage 1 shows a background with a second image. Stage 2 asks whether to turn on music and
 * then hands over to the title screen, and stage 3 blinks a press-any-key prompt. update advances
 * the timer and stage and releases each image when its stage ends; draw paints the current stage.
 * loadImages must run before drawing and skips the logos of stages already passed.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Loading/splash screen shown at startup.
 */
public final class SplashScreen implements GameScreen {
    /**
     * Grows by 40 per update in stages -1 to 1. In stage 3 it grows by 1 and wraps within 0 to 31
     * to drive the blinking.
     */
    private int timer = 0;
    private Image stageImageA;
    private Image stageImageB;
    private Image bgImage;
    private Image clipImage;
    /**
     * Static, so setStage can position the sequence before or without an instance.
     */
    private static int stage;
    private static SplashScreen instance;
    /**
     * These three images are loaded by loadImages but not drawn here; they are public statics for
     * use by other classes.
     */
    public static Image cvImage;
    public static Image menuImage;
    public static Image bnImage;

    private SplashScreen() {
    }

    public static SplashScreen getInstance() {
        if (instance == null) {
            instance = new SplashScreen();
        }
        return instance;
    }

    /**
     * Releases only the instance images; the static cv, menu and bn images stay loaded.
     */
    public final void unload() {
        stageImageA = null;
        stageImageB = null;
        bgImage = null;
        clipImage = null;
    }

    public final void loadImages() {
        // Starting at stage -1 loads both logos and starting at 0 loads only the second. After
        // setStage(1), neither logo is loaded.
        if (stage < 0) {
            stageImageA = ByteUtils.loadImage("/l/l0");
        }
        if (stage < 1) {
            stageImageB = ByteUtils.loadImage("/l/l1");
        }
        bgImage = ByteUtils.loadImage("/l/l");
        clipImage = ByteUtils.loadImage("/l/c");
        cvImage = ByteUtils.loadImage("/l/cv");
        menuImage = ByteUtils.loadImage("/l/menu");
        bnImage = ByteUtils.loadImage("/l/bn");
    }

    public static void setStage(int s) {
        stage = s;
    }

    public final void draw(Graphics g) {
        Image img;
        switch (stage) {
            case -1:
                img = stageImageA;
                // Each stage clears the full 240 by 320 screen before centring its image at (120,
                // 160).
                UiDraw.fillRect(g, 16777215, 0, 0, 240, 320);
                UiDraw.drawImageCentered(g, img, 0, 120, 160, 3);
                break;
            case 0:
                img = stageImageB;
                UiDraw.fillRect(g, PurchaseMenu.foreColor, 0, 0, 240, 320);
                UiDraw.drawImageCentered(g, img, 0, 120, 160, 3);
                break;
            case 1:
                img = bgImage;
                UiDraw.fillRect(g, 0, 0, 0, 240, 320);
                UiDraw.drawImageCentered(g, img, 0, 120, 160, 3);
                // The second image is anchored at the bottom centre of the screen, point (120,
                // 320).
                UiDraw.drawImageCentered(g, clipImage, 0, 120, 320, 33);
                break;
            case 2:
                UiDraw.fillRect(g, 0, 0, 0, 240, 320);
                // The yes and no labels sit in the bottom left and bottom right corners. The
                // centred line between them says the default is no.
                UiDraw.drawText(g, "是否开启音乐", 120, 160, 65, 16439945);
                UiDraw.drawText(g, "是", 0, 314 - UiStyle.lineHeight, 20, 65280);
                UiDraw.drawText(g, "否", 240, 314 - UiStyle.lineHeight, 24, 65280);
                g.drawString("默认否", 120, 314 - UiStyle.lineHeight, Graphics.TOP | Graphics.HCENTER);
                break;
            case 3:
                g.setColor(0);
                g.fillRect(0, 0, 240, 350);
                // With timer cycling through 0 to 31, the prompt shows for values 0 to 15 and is
                // hidden for 16 to 31.
                if ((timer >> 4) % 2 == 0) {
                    UiDraw.drawOutlinedText(g, "-按任意键继续-", 120, 316, 65, 16711680, 16777215);
                    // Repaints the same text in color 0 inside a strip at the bottom edge, then
                    // restores the full-screen clip for later drawing.
                    g.setClip(0, 320 - UiStyle.halfLineHeight - 4, 240, (UiStyle.halfLineHeight) + 4);
                    UiDraw.drawText(g, "-按任意键继续-", 120, 316, 65, 0);
                    g.setClip(0, 0, 240, 320);
                    break;
                }
            default:
                break;
        }
    }

    public final void update() {
        switch (stage) {
            case -1:
                // 2000 / 40 means each timed stage lasts 50 updates.
                timer += 40;
                if (timer >= 2000) {
                    timer = 0;
                    // The logo is released as soon as its stage ends, and the advanced stage keeps
                    // loadImages from loading it again.
                    stageImageA = null;
                    stage++;
                    return;
                }
                break;
            case 0:
                timer += 40;
                if (timer >= 2000) {
                    timer = 0;
                    stageImageB = null;
                    stage++;
                    return;
                }
                break;
            case 1:
                timer += 40;
                if (timer >= 2000) {
                    timer = 0;
                    stage++;
                    bgImage = null;
                    clipImage = null;
                    return;
                }
                break;
            case 2:
                // Either key mask sets the music choice (3 or 0) and track 1 before switching
                // screens. With neither key down, the prompt stays.
                if (GameCanvas.isKeyDown(4096)) {
                    SoundSettings.musicOn = 3;
                    SoundSettings.setTrack((byte) 1);
                    GameCanvas.getInstance().setScreen(TitleScreen.getInstance());
                    return;
                }
                if (GameCanvas.isKeyDown(8208)) {
                    SoundSettings.musicOn = 0;
                    SoundSettings.setTrack((byte) 1);
                    GameCanvas.getInstance().setScreen(TitleScreen.getInstance());
                    return;
                }
                break;
            case 3:
                // Pre-increments, then wraps: 31 becomes 32, which is over 31, so it resets to 0.
                timer = ++timer > 31 ? 0 : timer;
                // The key state is cleared before the switch, so the same press is consumed here.
                if (GameCanvas.keyState != 0) {
                    GameCanvas.keyState = 0;
                    GameCanvas.getInstance().setScreen(TitleScreen.getInstance());
                }
                break;
            default:
                break;
        }
    }
}
