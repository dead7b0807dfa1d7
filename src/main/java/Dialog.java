/*
 * Draws the game's message boxes and a timed title banner on a 240x320 screen, with one shared
 * instance holding the state of whichever box is open. The show methods pick a mode, load the
 * text, reset the reveal state and set GameScene.awaitingInput. render, called each frame, reveals
 * text and paints the box for that mode. update answers a key press by finishing the current page
 * or moving to the next, and clears awaitingInput after the last page. Text may contain
 * two-character color escapes: a backslash followed by a code that UiStyle.colorOf turns into a
 * color.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class Dialog {
    private static Dialog instance;

    /**
     * The message being shown; in modes -1, 0, 1, 2 and 3 it may contain backslash escapes that
     * color the characters after them.
     */
    private char[] text;
    /**
     * Second line in mode 4, and a five-character scratch row in mode 5.
     */
    private char[] line2;
    /**
     * Last row of a mode 5 text, which may be shorter than five characters.
     */
    private char[] remainderLine;
    private char[] valueChars;
    private short[] glyphs;

    private byte mode;      // current show() kind
    private int phase;      // typewriter reveal state
    private int blinkTimer; // arrow blink
    private int readPos;    // revealed chars
    private int frameCount;
    private String caption; // optional caption shown above the text
    private int pageIndex;  // first char of the current page, or the reward list index
    private int color;      // current render color
    private int savedColor; // color picked by the last inline escape
    private int accentColor; // glyph accent color
    /**
     * Counts reveal steps; each time it reaches a multiple of charsPerPage, the reveal pauses for
     * a key press, which ends a page.
     */
    private int tickCounter;
    /**
     * Characters per page: two rows of charsPerRow.
     */
    private int charsPerPage;
    private int textX;
    private int charsPerRow;
    private int titleColor;
    /**
     * Frames left for the title banner; renderTitle counts it down.
     */
    private int timer;
    private int style;
    private int boxHeight;
    private String title;
    private String subtitle;

    /**
     * Rows whose first two bytes resolveFlag matches. The first constructor call loads it from a
     * resource, and it is then shared.
     */
    public static byte[][] rewardTable;

    /**
     * Defaults to white text, no caption and title style 0. A failed table read only prints its
     * stack trace, which leaves rewardTable null.
     */
    private Dialog() {
        this.mode = 0;
        this.phase = 0;
        this.blinkTimer = 0;
        this.color = 0xFFFFFF;
        this.accentColor = this.color;
        this.savedColor = this.color;
        this.caption = "";
        this.timer = 0;
        this.style = 0;
        if (rewardTable == null) {
            DataInputStream input = new DataInputStream(this.getClass().getResourceAsStream("/s/nh.hy"));
            try {
                rewardTable = ByteUtils.readArray(input, rewardTable);
                input.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static Dialog getInstance() {
        if (instance == null) {
            instance = new Dialog();
        }
        return instance;
    }

    /**
     * In phase 0 each call reveals one more character; in phase 1 it animates the continue arrow.
     * After that it paints the box for the current mode.
     */
    public final void render(Graphics g) {
        switch (phase) {
            case 0:
                // An escape is revealed together with the character it colors, so a step never
                // stops between a code and its character: backslash, code and the next character
                // move readPos on by three.
                char ch = text[readPos];
                if (ch == '\\') {
                    readPos += 2;  // skip the escape and its color code
                }
                readPos++;
                if (readPos >= text.length) readPos = text.length;
                tickCounter++;
                // The reveal stops at each page boundary or at the end of the text, then waits in
                // phase 1 for update.
                if (tickCounter % charsPerPage == 0 || readPos == text.length) {
                    phase = 1;
                }
                break;
            case 1:
                // blinkTimer cycles from 0 to 10, and the arrow below is shown for values 6 to 10.
                blinkTimer = ++blinkTimer > 10 ? 0 : blinkTimer;
                break;
        }

        switch (mode) {
            case -1:
            case 0:
                // Modes -1 and 0 add a caption tab above the box and then fall through to the
                // shared text box of modes 2 and 3. The tab is the caption's width in charWidth
                // units plus 20, with the caption centered in it.
                if (!caption.equals("")) {
                    GameMenu.getInstance();
                    GameMenu.drawBorderedRect(g, 0, 229, caption.length() * UiStyle.charWidth + 20, 26, 1110514, 993345);
                    UiDraw.drawText(
                        g, caption, 10 + (caption.length() * UiStyle.charWidth >> 1), 240 - UiStyle.halfLineHeight, 17, 0xFFFFFF
                    );
                }
            case 2:
            case 3: {
                GameMenu.getInstance();
                GameMenu.drawBorderedRect(g, 0, 255, 240, 65, 1110514, 993345);
                // Only the current page, from pageIndex to readPos, is drawn. Characters are
                // placed by how many have been drawn, so escapes take no space: with charsPerRow
                // 17, the 20th drawn character lands in row 1, column 2, 25 pixels below the first
                // row.
                int start = pageIndex;
                int shown = pageIndex;  // counts drawn chars, escapes excluded
                int x0 = 15 + textX;
                int dy = 277 - UiStyle.halfLineHeight;

                g.setColor(color);

                for (int i = start; i < readPos; i++) {
                    char cur = text[i];
                    if (cur == '\\') {
                        // The escape's color applies to the rest of this page and is kept in
                        // savedColor.
                        savedColor = UiStyle.colorOf(text[i + 1], color);
                        g.setColor(savedColor);
                        i += 2;
                    }

                    int col = (shown - start) % charsPerRow;
                    int row = (shown - start) / charsPerRow;
                    int px = x0 + col * UiStyle.charWidth;
                    int py = dy + row * 25;
                    g.drawChar(text[i], px, py, Graphics.TOP | Graphics.LEFT);
                    shown++;
                }

                // Green arrow at the bottom center while a page waits for a key.
                if (phase == 1 && blinkTimer > 5) {
                    g.setColor(0xFF00);
                    g.fillTriangle(120, 315, 115, 312, 125, 312);
                }
                break;
            }
            // A single line centered on screen. It ignores the reveal and draws the whole text,
            // placing each character by its array index, so escape characters count toward the
            // centering and the spacing.
            case 1:
                GameMenu.getInstance().paintBox(g, 22, 138, 196, 52, false);
                g.setColor(color);
                int charW = UiStyle.charWidth;

                for (int i = 0; i < text.length; i++) {
                    if (text[i] == '\\') {
                        savedColor = UiStyle.colorOf(text[i + 1], color);
                        g.setColor(savedColor);
                        i += 2;
                    }

                    if (i < text.length) {
                        g.drawChar(text[i], 120 - (charW * text.length >> 1) + i * charW, 162 - UiStyle.halfLineHeight, Graphics.TOP | Graphics.LEFT);
                    }
                }
                break;
            case 4:
                GameMenu.getInstance().paintBox(g, 0, 123, 240, 72, false);
                g.setColor(color);
                g.drawChars(text, 0, text.length, 120, 148 - UiStyle.halfLineHeight, Graphics.TOP | Graphics.HCENTER);
                g.drawChars(line2, 0, line2.length, 120, 172 - UiStyle.halfLineHeight, Graphics.TOP | Graphics.HCENTER);
                break;
            // Lays the text out five characters per row, centered. Each full row is copied through
            // line2, and the final one to five characters come from remainderLine, which show
            // builds.
            case 5:
                GameMenu.getInstance().paintBox(
                    g,
                    68,
                    131 - (text.length - 1) / 9 * UiStyle.halfLineHeight,
                    110,
                    56 + (text.length - 1) / 9 * UiStyle.lineHeight,
                    false
                );
                g.setColor(color);
                // A 12-character text has (12 - 1) / 5 = 2 full rows holding characters 0 to 9,
                // and remainderLine holds 10 and 11. With exactly 10 characters, only one full row
                // is drawn here and the remainder holds the last five.
                int lineCount = (text.length - 1) / 5;

                for (int row = 0; row < lineCount; row++) {
                    for (int j = row * 5; j < (row + 1) * 5; j++) {
                        line2[j - row * 5] = text[j];
                    }

                    int yPos = 160 - UiStyle.halfLineHeight - (text.length - 1) / 5 * UiStyle.halfLineHeight + row * UiStyle.lineHeight;
                    g.drawChars(line2, 0, line2.length, 120, yPos, Graphics.TOP | Graphics.HCENTER);
                }

                // The last row sits as far below the line at 160 - halfLineHeight as the first row
                // sits above it.
                int yPos = 160 - UiStyle.halfLineHeight + (text.length - 1) / 5 * UiStyle.halfLineHeight;
                g.drawChars(remainderLine, 0, remainderLine.length, 120, yPos, Graphics.TOP | Graphics.HCENTER);
                break;
            // A grid of every character, charsPerRow across (sized by show for 160 pixels), with
            // no reveal and no escape handling.
            case 6:
                GameMenu.getInstance().paintBox(g, 33, 106, 174, 101, false);
                g.setColor(color);

                for (short i = 0; i < text.length; i++) {
                    int col = i % charsPerRow;
                    int row = i / charsPerRow;
                    g.drawChar(text[i], 40 + textX + col * UiStyle.charWidth, 120 + row * UiStyle.lineHeight, Graphics.TOP | Graphics.LEFT);
                }
                break;
            // One centered line above a glyph row drawn in accentColor.
            case 7:
                GameMenu.getInstance().paintBox(g, 0, 123, 240, 72, false);
                g.setColor(color);
                g.drawChars(text, 0, text.length, 120, 148 - UiStyle.halfLineHeight, Graphics.TOP | Graphics.HCENTER);
                g.setColor(accentColor);
                UiDraw.drawSprite(g, glyphs, -1, 120, 172, 2);
                break;
            // Lists the entries of GameData.lootTables[pageIndex] under a fixed header, two per
            // row at x 85 and 173 with 13 pixels between rows. Each entry passes its three values
            // to drawCountedItem.
            case 9:
                GameMenu.getInstance().paintBox(g, 32, 160 - (boxHeight >> 1) - 10, 176, boxHeight + 12, false);
                g.setColor(0xFFFFFF);
                g.drawString("真可惜,未能获得:", 120, 160 - (boxHeight >> 1) + 4, Graphics.TOP | Graphics.HCENTER);

                for (byte i = 0; i < GameData.lootTables[pageIndex].length; i++) {
                    GameMenu.getInstance()
                        .drawCountedItem(
                            g,
                            GameData.lootTables[pageIndex][i][0],
                            GameData.lootTables[pageIndex][i][1],
                            85 + 88 * (i & 1),
                            160 - (boxHeight >> 1) + 6 + UiStyle.lineHeight + (i >> 1) * 13,
                            GameData.lootTables[pageIndex][i][2],
                            0
                        );
                }
                break;
            // Same as mode 7, with valueChars also drawn centered at x 192.
            case 10:
                GameMenu.getInstance().paintBox(g, 0, 123, 240, 72, false);
                g.setColor(color);
                g.drawChars(text, 0, text.length, 120, 148 - UiStyle.halfLineHeight, Graphics.TOP | Graphics.HCENTER);
                g.setColor(accentColor);
                UiDraw.drawSprite(g, glyphs, -1, 120, 172, 2);
                g.setColor(color);
                g.drawChars(valueChars, 0, valueChars.length, 192, 163, Graphics.TOP | Graphics.HCENTER);
                break;
            case 11:
                GameMenu.getInstance().paintBox(g, 0, 160 - UiStyle.lineHeight - UiStyle.halfLineHeight - 5, 240, (UiStyle.lineHeight * 3) + 10, false);
                g.setColor(color);
                g.drawChars(text, 0, text.length, 120, 160 - UiStyle.lineHeight - UiStyle.halfLineHeight, Graphics.TOP | Graphics.HCENTER);
                g.drawChars(
                    remainderLine,
                    0,
                    remainderLine.length,
                    120 - UiStyle.charWidth - 33,
                    160 - UiStyle.halfLineHeight,
                    Graphics.TOP | Graphics.HCENTER
                );
                g.setColor(accentColor);
                UiDraw.drawSprite(g, (short[]) null, -1, 120, 160, 2);
                UiDraw.drawSprite(g, (short[]) null, -1, 120 + UiStyle.charWidth + 17, 160, 2);
                UiDraw.drawNumber(g, 0, 120 + UiStyle.charWidth + 24, 158, 7, 3);
                g.setColor(color);
                g.drawChars(null, 0, ((char[]) null).length, 120, 160 - UiStyle.halfLineHeight + UiStyle.lineHeight, Graphics.TOP | Graphics.HCENTER);
                break;
            default:
                break;
        }
    }

    /**
     * Does nothing until GameCanvas.isPressed(4112) returns true. In phase 0 the key finishes the
     * current page at once, stepping the same way render does; in phase 1 it starts the next page
     * at readPos.
     */
    public final void update() {
        if (GameCanvas.isPressed(4112)) {
            switch (phase) {
                case 0:
                    do {
                        char ch = text[readPos];
                        if (ch == '\\') {
                            readPos += 2;
                        }
                        readPos++;
                        if (readPos >= text.length) readPos = text.length;
                        tickCounter++;
                    } while (tickCounter % charsPerPage != 0 && readPos != text.length);
                    phase = 1;
                    return;
                case 1:
                    // Once the whole text has been shown, the scene stops waiting on the dialog
                    // and the menu panel image is dropped.
                    if (readPos == text.length) {
                        GameScene.messageShown = false;
                        GameMenu.panelImage = null;
                    }

                    pageIndex = readPos;
                    frameCount++;
                    // Render starts each page with color, so this carries the last escape color
                    // onto the next page.
                    color = savedColor;
                    phase = 0;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * For a nonzero kind, returns -1 if a rewardTable row starts with kind and then value, and 0
     * otherwise. For kind 0, values 0, 1 and 2 map to 2, 3 and 1, and anything else to 0. A
     * nonzero kind needs rewardTable loaded, which happens when an instance is first created.
     */
    public static byte resolveFlag(byte kind, byte value) {
        byte flag = 0;
        if (kind != 0) {
            for (int i = 0; i < rewardTable.length; i++) {
                if (rewardTable[i][0] == kind && rewardTable[i][1] == value) {
                    flag = -1;
                    break;
                }
            }
        } else {
            switch (value) {
                case 0:
                    flag = 2;
                    break;
                case 1:
                    flag = 3;
                    break;
                case 2:
                    flag = 1;
            }
        }

        return flag;
    }

    /**
     * Mode 12 is drawn as mode 3 but starts fully revealed. Mode 2 text is red, mode 3 yellow and
     * every other mode white.
     */
    public final void show(int mode, char[] text) {
        int requested = mode;
        if (mode == 12) {
            mode = 3;
        }

        this.mode = (byte)mode;
        switch (mode) {
            case 2:
                color = 0xFF0000;
                break;
            case 3:
                color = 0xFFFF00;
                break;
            // Builds the row buffer and the last row; the remainder length is the text length
            // minus the full rows, so 12 characters give 12 - 10 = 2.
            case 5:
                color = 0xFFFFFF;
                line2 = new char[5];
                char[] tail = remainderLine = new char[text.length - (text.length - 1) / 5 * 5];

                for (int j = 0; j < tail.length; j++) {
                    tail[j] = text[j + (text.length - 1) / 5 * 5];
                }
                break;
            // Returns before the shared reset. The grid shows at once in phase 1 with rows sized
            // for 160 pixels, while pageIndex, savedColor and blinkTimer keep their old values.
            case 6:
                color = 0xFFFFFF;
                this.text = text;
                phase = 1;
                frameCount = 0;
                readPos = 0;
                tickCounter = 0;
                charsPerRow = 160 / UiStyle.charWidth;
                textX = 160 - UiStyle.charWidth * charsPerRow >> 1;
                charsPerPage = charsPerRow << 1;
                GameScene.messageShown = true;
                return;
            default:
                color = 0xFFFFFF;
        }

        this.text = text;
        savedColor = color;
        tickCounter = 0;
        frameCount = 0;
        readPos = 0;
        pageIndex = 0;
        phase = 0;
        blinkTimer = 0;
        // Rows are sized for a 210-pixel width and centered in it, and the shift binds after the
        // subtraction. With charWidth 12, this gives 17 characters per row, textX (210 - 204) >> 1
        // = 3 and a 34-character page.
        charsPerRow = 210 / UiStyle.charWidth;
        textX = 210 - UiStyle.charWidth * charsPerRow >> 1;
        charsPerPage = charsPerRow << 1;
        GameScene.messageShown = true;
        if (requested == 12) { // mode 12 opens with the text already revealed
            // Starting one character before the end makes the next render reveal the last
            // character and switch to phase 1.
            readPos = this.text.length - 1;
        }
    }

    /**
     * Only this method and the constructor set caption, so a caption stays on later mode -1 and 0
     * boxes until it is replaced here.
     */
    public final void show(int mode, char[] text, String caption) {
        this.caption = caption;
        show(mode, text);
    }

    /**
     * Opens straight in phase 1, with pageIndex holding the list index. The box height is 14
     * pixels per row of two entries, rounded up, plus one line and 22 pixels: three entries give 2
     * * 14 + lineHeight + 22.
     */
    public final void showRewardPage(int listIndex) {
        mode = 9;
        phase = 1;
        boxHeight = (GameData.lootTables[listIndex].length + 1 >> 1) * 14 + UiStyle.lineHeight + 22;
        pageIndex = listIndex;
        GameScene.messageShown = true;
    }

    /**
     * The reveal only serves to reach phase 1 here, since mode 7 draws the whole line whatever
     * readPos is.
     */
    public final void show(char[] text, short[] glyphs, int accent) {
        mode = 7;
        frameCount = 0;
        readPos = 0;
        tickCounter = 0;
        phase = 0;
        blinkTimer = 0;
        this.text = text;
        this.glyphs = glyphs;
        color = 0xFFFFFF;
        savedColor = 0xFFFFFF;
        accentColor = accent;
        charsPerRow = 210 / UiStyle.charWidth;
        charsPerPage = charsPerRow << 1;
        GameScene.messageShown = true;
    }

    /**
     * Same setup as showGlyphs, with valueChars added for mode 10.
     */
    public final void show(char[] text, short[] glyphs, char[] values, int accent) {
        mode = 10;
        frameCount = 0;
        readPos = 0;
        tickCounter = 0;
        phase = 0;
        blinkTimer = 0;
        this.text = text;
        this.glyphs = glyphs;
        valueChars = values;
        color = 0xFFFFFF;
        savedColor = 0xFFFFFF;
        accentColor = accent;
        charsPerRow = 210 / UiStyle.charWidth;
        charsPerPage = charsPerRow << 1;
        GameScene.messageShown = true;
    }

    /**
     * Mode 4 box showing two whole lines; as in mode 7, the reveal only leads to phase 1.
     */
    public final void show(char[] first, char[] second) {
        mode = 4;
        frameCount = 0;
        readPos = 0;
        tickCounter = 0;
        phase = 0;
        blinkTimer = 0;
        text = first;
        line2 = second;
        color = 0xFFFFFF;
        savedColor = 0xFFFFFF;
        charsPerRow = 210 / UiStyle.charWidth;
        charsPerPage = charsPerRow << 1;
        GameScene.messageShown = true;
    }

    /**
     * Starts the title banner. renderTitle then draws it each frame and counts timer down, and
     * GameScene.showHud stays true until timer reaches 0.
     */
    public final void show(String title, String subtitle, int timer, int style) {
        titleColor = 0xFFFFFF;
        this.title = title;
        this.subtitle = subtitle;
        this.timer = timer;
        this.style = style;
        GameScene.showHud = true;
    }

    /**
     * Style 0 draws the title on a colored block at the top; style 1 slides the title and subtitle
     * apart from a black line at y 53.
     */
    public final void renderTitle(Graphics g) {
        switch (style) {
            case 0:
                GameMenu menu = GameMenu.getInstance();
                menu.drawColorBlock(g, 26, 120 - (UiStyle.charWidth << 2), 10, UiStyle.charWidth << 3, 30);
                g.setColor(titleColor);
                g.drawString(title, 120, 25 - UiStyle.halfLineHeight, Graphics.TOP | Graphics.HCENTER);
                break;
            case 1:
                g.setColor(0);
                g.drawLine(120 - (UiStyle.charWidth << 2), 53, 120 + (UiStyle.charWidth << 2), 53);
                g.drawLine(120 - (UiStyle.charWidth << 2), 54, 120 + (UiStyle.charWidth << 2), 54);
                g.setClip(0, 0, 240, 53);
                // Progress is min(40 - timer, 20) / 20 of a line height. At timer 40 the title
                // sits a line low and, clipped to the strip above y 53, shows only its top 4
                // pixels; from timer 20 down it rests with its bottom at y 49. The subtitle
                // mirrors this below the line and ends with its top at y 57.
                UiDraw.drawOutlinedText(
                    g,
                    title,
                    120,
                    53 + UiStyle.lineHeight - 4 - UiStyle.lineHeight * (40 - timer > 20 ? 20 : 40 - timer) / 20,
                    Graphics.BOTTOM | Graphics.HCENTER,
                    3083577,
                    13511234
                );
                g.setClip(0, 53, 240, 53);
                UiDraw.drawOutlinedText(
                    g,
                    subtitle,
                    120,
                    53 - UiStyle.lineHeight + 4 + UiStyle.lineHeight * (40 - timer > 20 ? 20 : 40 - timer) / 20,
                    Graphics.TOP | Graphics.HCENTER,
                    3083577,
                    13511234
                );
                // Restores the full-screen clip for whatever is drawn next.
                g.setClip(0, 0, 240, 320);
        }

        // Clamped at 0 and the HUD flag cleared there, so later calls leave both unchanged.
        timer--;
        if (timer < 0) {
            timer = 0;
            GameScene.showHud = false;
        }
    }
}
