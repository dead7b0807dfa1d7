/*
 * A speech-bubble banner that shows lines from GameData.bannerLines[attribute] above scene
 * monsters in turn. initSequence resolves the anchor monsters and resets the counters. After that,
 * update counts frameCountdown down each frame, and at zero it moves to the next line, or the next
 * run of lines, and the next anchor. paint then draws a bordered plate and text for every visible
 * row above its anchor. The banner disables itself once the sequence wraps to its first line, or
 * when parseData is called.
 */
import javax.microedition.lcdui.Graphics;

public final class ScrollingBanner extends Sprite {

    // Indices
    private int startIndex;
    /**
     * Index of the last line of the current run within bannerLines[attribute].
     */
    private int sequenceIndex;

    // Counters
    private int visibleCount = 1;
    /**
     * Frames left for the current lines. A line lasts 8 frames per element unless fixedTicks
     * overrides it.
     */
    private int frameCountdown = 20;
    /**
     * -1 means durations come from line length. Any other value is used for every line.
     */
    private int fixedTicks = -1;
    
    // State
    private int colorStyle;
    private Sprite[] anchors;

    public ScrollingBanner() {
        // The image is loaded once and shared through GameMenu.bfImage.
        if (GameMenu.bfImage == null) {
            GameMenu.bfImage = ByteUtils.loadImage("/u/bf");
        }
    }
   
    public final void tick() {}

    // Ticks the display logic
    public final void update() {
        if (disabled) return;

        // Decrement countdown
        frameCountdown--;
        if (frameCountdown <= 0) {
            // Shift rows
            if (visibleCount > 1) {
                // Skips the anchors used by the run. With 3 anchors, startIndex 2 and visibleCount
                // 2, it becomes 0 here and then 1 below.
                startIndex = (startIndex + visibleCount - 1 >= anchors.length) 
                    ? startIndex + visibleCount - 1 - anchors.length 
                    : startIndex + visibleCount - 1;
            }
            startIndex++;
            startIndex = (startIndex >= anchors.length) ? 0 : startIndex;

            // Advance sequence
            sequenceIndex++;
            sequenceIndex = (sequenceIndex >= GameData.bannerLines[attribute].length) ? 0 : sequenceIndex;
            if (sequenceIndex == 0) disabled = true;

            // Check for special codes (counts of 2-9 rows)
            if (GameData.bannerLines[attribute][sequenceIndex].length == 1) {
                switch (GameData.bannerLines[attribute][sequenceIndex][0]) {
                    case 200: advanceRun(2); break;
                    case 201: advanceRun(3); break;
                    case 202: advanceRun(4); break;
                    case 203: advanceRun(5); break;
                    case 204: advanceRun(6); break;
                    case 205: advanceRun(7); break;
                    case 206: advanceRun(8); break;
                    case 207: advanceRun(9); break;
                    case 208: // Reset to 1 row
                        visibleCount = 1;
                        frameCountdown = 1;
                        break;
                    default: // Single entry line
                        visibleCount = 1;
                        // Example: a 5-element line stays for 40 frames.
                        frameCountdown = GameData.bannerLines[attribute][sequenceIndex].length << 3;
                        break;
                }
            } else {
                // Reset to default
                visibleCount = 1;
                frameCountdown = GameData.bannerLines[attribute][sequenceIndex].length << 3;
            }

            // A countdown of 1 from code 208 is kept, so the next line follows on the next frame.
            if (fixedTicks != -1 && frameCountdown != 1) {
                frameCountdown = fixedTicks;
            }
        }

        // The banner position tracks the current anchor offset by 2 px.
        y = anchors[startIndex].y + 2;
        x = anchors[startIndex].x + 2;
    }

    // Advances to a specific run length
    private void advanceRun(int e) {
        visibleCount = e;
        sequenceIndex += visibleCount;
        
        // Find largest width among rows in the run
        frameCountdown = GameData.bannerLines[attribute][sequenceIndex - visibleCount + 1].length << 3;
        for (int i = 0; i < visibleCount - 1; i++) {
            if ((GameData.bannerLines[attribute][(sequenceIndex - i)].length << 3) > frameCountdown) {
                frameCountdown = GameData.bannerLines[attribute][(sequenceIndex - i)].length << 3;
            }
        }
    }

    /**
     * ints holds (type, attribute) pairs. Six values give three anchors, and the first matching
     * monster wins for each pair.
     */
    public final void initSequence(int ticks, int style, int[] ints) {
        if (ticks != -1) {
            fixedTicks = ticks;
            frameCountdown = ticks;
        } else {
            fixedTicks = -1;
            // Duration of the first line, at 8 frames per element.
            frameCountdown = GameData.bannerLines[attribute][0].length << 3;
        }
        
        colorStyle = style;
        disabled = false;
        
        startIndex = 0;
        sequenceIndex = 0;
        visibleCount = 1;

        // Resolve each (category, attribute) pair to a scene entity
        anchors = new Sprite[ints.length >> 1];
        for (int i = 0; i < anchors.length; i++) {
            int category = ints[i << 1];
            int attr = ints[(i << 1) + 1];
            Sprite found = null;
            for (int k = 0; k < GameScene.monsters.length; k++) {
                if (GameScene.monsters[k].type == category && GameScene.monsters[k].attribute == attr) {
                    found = GameScene.monsters[k];
                    break;
                }
            }
            anchors[i] = found;
        }
    }

    // Stops the banner
    public final void parseData(byte[] bs) {
        disabled = true;
    }

    public final void paint(Graphics graphics) {
        if (disabled) return;

        int[] npcEntry = new int[18 << 3];
        for (int i = 0; i < npcEntry.length; i++) {
            npcEntry[i] = 1879120687;
        }

        // Other style values keep the current color.
        switch (colorStyle) {
            case 0: graphics.setColor(16646015); break;
            case 1: graphics.setColor(0); break;
            case 2: graphics.setColor(0xFFFFFF); break;
        }

        // Row i shows line sequenceIndex - (visibleCount - i - 1), so row 0 is the first line of
        // the run, above anchor startIndex + i wrapped around the anchor count.
        for (int i = 0; i < visibleCount; i++) {
            // Skip rows that start with the blank marker
            if (GameData.bannerLines[attribute][(sequenceIndex - (visibleCount - i - 1))][0] == GameMenu.spriteTable[11][1][0]) continue;

            // Get current row index
            int idxThis = (startIndex + i >= anchors.length) 
                ? startIndex + i - anchors.length 
                : startIndex + i;

            int lineWidth = GameData.bannerLines[attribute][(sequenceIndex - (visibleCount - i - 1))].length;
            
            // Draw border plate
            if (lineWidth > 8) {
                GameMenu.getInstance().drawBorderedRect(graphics, 
                    anchors[idxThis].x - GameScene.cameraX - 24 - 5, 
                    anchors[idxThis].y - GameScene.cameraY - 57 - 24, 
                    101, 28, 1110514, 993345);
            } else {
                GameMenu.getInstance().drawBorderedRect(graphics, 
                    anchors[idxThis].x - GameScene.cameraX 
                        - (lineWidth < 5 ? lineWidth * 12 / 2 
                                         : lineWidth * 12 / 2 - 24) - 5, 
                    anchors[idxThis].y - GameScene.cameraY - 55 - 12 - 2, 
                    lineWidth * 12 + 7, 17, 1110514, 993345);
            }

            // Draw text
            if (lineWidth > 8) {
                short[] rowEnt = new short[8];
                for (int j = 0; j < 8; j++) rowEnt[j] = GameData.bannerLines[attribute][(sequenceIndex - (visibleCount - i - 1))][j];
                
                UiDraw.drawSprite(graphics, rowEnt, -1, 
                    anchors[idxThis].x - GameScene.cameraX + 24, 
                    anchors[idxThis].y - GameScene.cameraY - 55 - 12, 3);

                rowEnt = new short[GameData.bannerLines[attribute][(sequenceIndex - (visibleCount - i - 1))].length - 8];
                for (int j = 0; j < GameData.bannerLines[attribute][(sequenceIndex - (visibleCount - i - 1))].length - 8; j++) {
                    rowEnt[j] = GameData.bannerLines[attribute][(sequenceIndex - (visibleCount - i - 1))][j + 8];
                }
                
                UiDraw.drawSprite(graphics, rowEnt, -1, 
                    anchors[idxThis].x - GameScene.cameraX + 24, 
                    anchors[idxThis].y - GameScene.cameraY - 55, 3);
            } else {
                // Short lines start at the anchor, and lines of 5 to 8 elements start 24 px to the
                // right, matching their plate offset.
                UiDraw.drawSprite(graphics, GameData.bannerLines[attribute][(sequenceIndex - (visibleCount - i - 1))], -1, 
                    anchors[idxThis].x - GameScene.cameraX + ((lineWidth < 5) ? 0 : 24), 
                    anchors[idxThis].y - GameScene.cameraY - 55, 3);
            }
        }
    }
}
