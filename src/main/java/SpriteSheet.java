/*
 * Reads a sprite sheet's binary description and its image, then draws composite frames. The data
 * is a rect count byte followed by four shorts per rect, then a frame count byte, then for each
 * frame a part count byte and four shorts per part. Each part names a rect, a flag value and an x,
 * y offset; draw shifts the anchor by the rect's extents as the flags dictate and passes the
 * rect's region to UiDraw.drawClippedRegion. The position fields are scratch state overwritten on
 * each call.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {

    private short[][] frameRects;
    private short[][][] frameParts;
    private Image image;
    private short flags;
    private int drawX;
    private int drawY;
    /**
     * drawX, drawY, partIndex and flags hold only the current part and are overwritten on every
     * iteration of draw.
     */
    private int partIndex;

    private SpriteSheet(Image image, short[][] frameRects, short[][][] frameParts) {
        this.frameRects = frameRects;
        this.frameParts = frameParts;
        this.image = image;
    }

    /**
     * Returns null if reading throws an IOException. The ".hy" suffix is added for the data, while
     * loadImage gets the bare path.
     */
    public static SpriteSheet load(String name) {
        SpriteSheet sheet = null;
        // Hero sheets are named without a folder ("h0" is /c/h0); menu sheets give their full path
        String path = name.charAt(0) == '/' ? name : "/c/" + name;
        DataInputStream stream = new DataInputStream(GameCanvas.getInstance().getClass().getResourceAsStream(path + ".hy"));
        try {
            int count;
            // Counts are unsigned bytes, so a sheet holds at most 255 rects and 255 frames.
            short[][] rects = new short[count = stream.readUnsignedByte()][4];
            for (int i = 0; i < count; i++) {
                for (int j = 0; j < 4; j++)
                    rects[i][j] = stream.readShort();

            }

            short[][][] parts = new short[count = stream.readUnsignedByte()][][];
            for (int i = 0; i < parts.length; i++) {
                int partCount = stream.readUnsignedByte();
                parts[i] = new short[partCount][4];
                for (int j = 0; j < partCount; j++) {
                    for (int k = 0; k < 4; k++)
                        parts[i][j][k] = stream.readShort();

                }

            }

            stream.close();
            Image image = ByteUtils.loadImage(path);
            sheet = new SpriteSheet(image, rects, parts);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sheet;
    }

    public final void draw(Graphics g2d, int index, int x, int y) {
        for (int k = 0; (k < frameParts[index].length); k++) {
            partIndex = frameParts[index][k][0];
            flags = frameParts[index][k][1];
            drawX = x + frameParts[index][k][2];
            drawY = y + frameParts[index][k][3];
            // For flags above 3, bit 1 undoes the x shift by column 0 and bit 0 moves y up by
            // column 1; so 5 moves x left by column 0 and y up by column 1, and 6 leaves x
            // unshifted. For flags 0 to 3 the columns swap: bit 0 moves x by column 1 and bit 1
            // moves y by column 0.
            if (flags > 3) {
                drawX -= frameRects[partIndex][0];
                if ((flags & 0x2) != 0)
                    drawX += frameRects[partIndex][0];
                if ((flags & 0x1) != 0)
                    drawY -= frameRects[partIndex][1];
            } else {
                if ((flags & 0x1) != 0)
                    drawX -= frameRects[partIndex][1];
                if ((flags & 0x2) != 0)
                    drawY -= frameRects[partIndex][0];
            }
            // The rect's columns 2 and 3 are passed first, then columns 1 and 0, in that order.
            UiDraw.drawClippedRegion(g2d, image, frameRects[partIndex][2], frameRects[partIndex][3], frameRects[partIndex][1], frameRects[partIndex][0], flags, drawX, drawY);
        }

    }
}
