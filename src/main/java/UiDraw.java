/*
 * Provides static drawing helpers for a 240x320 MIDP canvas: framed boxes and bevelled edges,
 * arrows, clipped or transformed image regions, digit strings cut from sprite sheets, an animated
 * rolling counter, an 11x11 bitmap font and a camera-relative HP bar. Callers pass the Graphics on
 * every call, and the class keeps only shared scratch values and clip settings. setClipEnabled and
 * setClipRect store a rectangle that drawClippedImage and drawClippedRegion apply, so set both
 * before those calls. The font bytes are loaded once in the static initializer and read by
 * drawGlyphCell. The image and number methods end by resetting the clip to the screen or to a
 * 30000-pixel square, so a clip set by the caller does not survive them.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class UiDraw {
/**
 * When true, drawClippedImage replaces the Graphics clip with the stored rectangle and
 * drawClippedRegion intersects the screen with it; the rectangle fields must be filled by
 * setClipRect first.
 */
private static boolean clipEnabled = false;
private static int clipX;
private static int clipY;
private static int clipWidth;
private static int clipHeight;
/**
 * One row per image in GameData.nameImages (row 8 serves the digit sheet in drawNumberDigits): [0]
 * is the cell pitch in the sheet and the clip width, [1] the cell height, [2] the horizontal
 * advance used for anchoring and digit spacing.
 */
private static final byte[][] glyphMetrics = {
    {26, 25, 26},
    {6, 8, 7},
    {6, 7, 5},
    {12, 17, 12},
    {9, 12, 9},
    {5, 7, 4},
    {24, 31, 20},
    {8, 8, 8},
    {18, 14, 18}
};

/**
 * Scratch value divided by 10 to count digits while anchoring; drawNumberDigits reaches it as
 * UiDraw.numberValue because its parameter has the same name.
 */
private static int numberValue;
/**
 * Number of frames a rolling digit spends animating in drawNumberDigits; with 3 frames per step it
 * yields phases 0, 1 and 2 before settling on phase 3.
 */
private static int digitSlots = 9;
private static byte[] fontBitmap = null;
/**
 * Scratch state of drawGlyphCell: the read position in fontBitmap and the pixel being plotted.
 */
private static int fontBitIndex,pixelX,pixelY;

/**
 * Sixteen colour rows of 11 entries, one entry per glyph row, so drawGlyphCell can shade a glyph
 * from top to bottom; rows with differing entries give a vertical gradient.
 */
private static final int[][] palette = {
    { 5206952, 5206952, 5206952, 5206952, 5206952, 5206952, 5206952, 5206952, 5206952, 5206952, 5206952 },
    { 16641115, 16641115, 16641115, 16641115, 16641115, 16641115, 16641115, 16641115, 16641115, 16641115, 16641115 },
    { 16733307, 16733307, 16733307, 16733307, 15155819, 15155819, 15155819, 15155819, 11809371, 11809371, 11809371 },
    { 16766582, 16766582, 16766582, 16766582, 16766582, 16766582, 16766582, 16766582, 16766582, 16766582, 16766582 },
    { 9193044, 9193044, 9193044, 9193044, 8335686, 8335686, 8335686, 8335686, 5315363, 5315363, 5315363 },
    { 16777215, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215 },
    { 12434894, 12434894, 12434894, 12434894, 12434894, 12434894, 12434894, 12434894, 12434894, 12434894, 12434894 },
    { 16710624, 16710624, 16510922, 16112550, 16112550, 15577193, 15577193, 15577193, 14909011, 14241873, 14241873 },
    { 11009530, 11009530, 11009530, 5961978, 3142650, 253943, 253943, 253943, 46320, 298474, 298474 },
    { 16727454, 16727454, 16727454, 16588409, 16588409, 16725760, 16725760, 16725760, 16725760, 16725760, 16725760 },
    { 65364, 65364, 65364, 65364, 65364, 65364, 65364, 65364, 65364, 65364, 65364 },
    { 16757760, 16757760, 16757760, 16757760, 16757760, 16757760, 16757760, 16757760, 16757760, 16757760, 16757760 },
    { 7312639, 7312639, 7312639, 7312639, 7312639, 7312639, 7312639, 7312639, 7312639, 7312639, 7312639 },
    { 16104448, 16104448, 16104448, 16104448, 16104448, 16104448, 16104448, 16104448, 16104448, 16104448, 16104448 },
    { 9211026, 9211026, 9211026, 9211026, 9211026, 9211026, 9211026, 9211026, 9211026, 9211026, 9211026 },
    { 65533, 65533, 65533, 65533, 65533, 65533, 65533, 65533, 65533, 65533, 65533 }
};


public static void drawConfirmLabels(Graphics graphics) {
    // Anchor 20 is TOP|LEFT and 24 is TOP|RIGHT, putting the two labels in the bottom-left and
    // bottom-right corners one line above y=314.
    drawText(graphics, "是", 0, 314 - UiStyle.lineHeight, 20, 65280);
    drawText(graphics, "否", 240, 314 - UiStyle.lineHeight, 24, 65280);
}
public static void drawArrow(Graphics g,int x, int y, int radius, int direction){
	// Direction 0 points left and 1 points right, each 2*radius tall with the tip on x; 2 has its
	// apex at (x,y) with the base below, 3 has its apex at (x,y) with the base above; any other
	// value draws nothing.
	switch (direction) {
	case 0:
		g.fillTriangle(x, y, x - radius, y + radius, x, y + radius * 2);
		break;
	case 1:
		g.fillTriangle(x, y, x + radius, y + radius, x, y + radius * 2);
		break;
	case 2:
		g.fillTriangle(x, y, x - radius, y + radius, x + radius, y + radius);
		break;
	case 3:
		g.fillTriangle(x, y, x - radius, y - radius, x + radius, y - radius);
		break;
	}
}

public static void drawFramedBox(final Graphics g, final int x, final int y, final int w, final int h, boolean rounded) {
    g.setColor(0x0494b4);
    g.drawRect(x, y, w - 1, h - 1);
    for (int i = 0; i < 2; i++) {
        g.drawLine(rounded ? x + 10 : x + 8, y + 2 + i * (h - 5), x + w - (rounded ? 10 : 8), y + 2 + i * (h - 5));
        g.drawLine(x + 2 + i * (w - 5), y + (rounded ? 10 : 6), x + 2 + i * (w - 5), y + h - (rounded ? 10 : 6));
    }
    g.setColor(0x0494b4);
    g.drawRect(x + 1, y + 1, w - 3, h - 3);
}

public static void drawRoundBox(Graphics g,int x, int y, int width, int height,int c1,int c2) {
	g.setColor(c1);
	g.fillRoundRect(x, y, width, height, 2, 2);
	g.setColor(c2);
	// Width-3 and height-3 keep the outline one pixel inside the filled area on every side.
	g.drawRoundRect(x + 1, y + 1, width - 3, height - 3, 2, 2);
}

public static void fillBox(Graphics g,int x, int y, int w, int h, boolean rounded) {
	if (rounded) {
		g.setColor(0x22242c);
		g.fillRoundRect(x, y, w, h, 2, 2);
		g.setColor(0x637bad);
		g.drawRoundRect(x + 1, y + 1, w - 3, h - 3, 2, 2);
	} else {
		g.setColor(0x22242c);
		g.fillRect(x, y, w, h);
		g.setColor(0x637bad);
		g.drawRect(x + 1, y + 1, w - 3, h - 3);
	}
}

public static void drawDoubleLineEdge(Graphics g,int x, int y, int length, boolean horizontal, boolean reverse) {
	g.setColor(7471361);
	if (horizontal) {
		if (!reverse) {
			// Each pass moves one pixel diagonally inward and shortens the far end by one, giving
			// a two-pixel band with bevelled ends; reverse grows the band upward (horizontal) or
			// leftward (vertical).
			for (int j = 0; j < 2; j++) {
				g.drawLine(x + j, y + j, x + length - j, y + j);
			}
		} else {
			for (int k = 0; k < 2; k++) {
				g.drawLine(x + k, y - k, x + length - k, y - k);
			}
		}
	} else {
		if (!reverse) {
			for (int l = 0; l < 2; l++) {
				g.drawLine(x + l, y + l, x + l, y + length - l);
			}
		} else {
			for (int i1 = 0; i1 < 2; i1++) {
				g.drawLine(x - i1, y + i1, x - i1, y + length - i1);
			}
		}
	}
}

public static void drawHLines(Graphics g,int x, int y, int width, boolean flag) {
	g.setColor(7471361);
	// drawLine includes both end points, so the band is width+1 pixels long and two rows thick.
	g.drawLine(x, y, x + width, y);
	g.drawLine(x, y + 1, x + width, y + 1);
}

public static void drawImageCentered(Graphics g,Image image, int x, int y, int drawY, int anchor) {
	// Limits drawing to the 240x320 screen, then draws at x=120 with the given anchor; with flip
	// fixed at 0 the plain drawImage branch is the one that runs.
	g.setClip(0, 0, 240, 320);
	int flip = 0;
	switch (flip) {
	case 0:
		g.drawImage(image, 120, drawY, anchor);
		break;
	default:
		g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), remapFrame(flip), 120, drawY, anchor);
		break;
	}
	g.setClip(0, 0, 30000, 30000);
}
/**
 * Maps local flip codes to MIDP Sprite transform constants: 1 mirror, 2 mirror plus 180, 3 rotate
 * 180, 4 rotate 90, 5 mirror plus 90, 6 mirror plus 270, 7 rotate 270. Codes 4 to 7 turn the
 * region a quarter turn and swap its on-screen width and height; unknown codes give no transform.
 */
private final static int remapFrame(int flip)
{
	switch(flip)
	{
	case 1:
		return 2;
	case 2:
		return 1;
	case 3:
		return 3;
	case 4:
		return 5;
	case 5:
		return 7;
	case 6:
		return 4;
	case 7:
		return 6;
	default:
		return 0;
	}
}
public static void drawClippedImage(Graphics g,Image image, int srcX, int srcY, int width, int height, int flip, int destX, int destY) {
	// Returns before touching the clip, so an empty region leaves the Graphics state unchanged.
	if (width <= 0 || height <= 0)
		return;
	if (clipEnabled) {
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}
	switch (flip) {
	case 0:
		// clipRect intersects with the current clip, and the whole image is shifted by the source
		// offset so only the wanted region lands inside the destination rectangle.
		g.clipRect(destX, destY, width, height);
		g.drawImage(image, destX - srcX, destY - srcY, 0);
		break;
	default:
		g.drawRegion(image, srcX, srcY, width, height, remapFrame(flip), destX, destY, 0);
		break;
	}
	g.setClip(0, 0, 30000, 30000);
}

public static void setClipEnabled(boolean enabled)
{
    clipEnabled = enabled;
}

public static void setClipRect(int x, int y, int width, int height)
{
    clipX = x;
    clipY = y;
    clipWidth = width;
    clipHeight = height;
}
public static void drawClippedRegion(Graphics g,Image image, int rx, int ry, int rw, int rh, int flip, int x, int y) {
	if (rw <= 0 || rh <= 0)
		return;
	// Starts from the full screen so the stored rectangle is intersected with a known clip, not
	// with what the previous caller left.
	g.setClip(0, 0, 240, 320);
	if(clipEnabled) 
	{
		g.clipRect(clipX, clipY, clipWidth, clipHeight);
	}
	switch (flip) {
	case 0:
		g.clipRect(x, y, rw, rh);
		g.drawImage(image, x - rx, y - ry, 0);
		break;
	default:
		if (flip < 4) {
			g.clipRect(x, y, rw, rh);
		} else {
			// A quarter-turn transform makes the drawn region rh wide and rw tall, e.g. rw=40,
			// rh=22 with flip 4 needs a 22x40 clip.
			g.clipRect(x, y, rh, rw);
		}
		g.drawRegion(image, rx, ry, rw, rh, remapFrame(flip), x, y, 0);
		break;
	}
	g.setClip(0, 0, 30000, 30000);
}
public static void drawSprite(Graphics g,int frameId, int x, int y, int roleId, int anchor) {
	// Anchor values are Graphics flag sums (3 HCENTER|VCENTER, 6 VCENTER|LEFT, 10 VCENTER|RIGHT,
	// 17 TOP|HCENTER, 24 TOP|RIGHT, 33 BOTTOM|HCENTER, 36 BOTTOM|LEFT, 40 BOTTOM|RIGHT); any other
	// value treats (x,y) as the top-left corner.
	switch (anchor) {
	case 3:
		x -= glyphMetrics[roleId][2] >> 1;
		y -= glyphMetrics[roleId][1] >> 1;
		break;
	case 6:
		y -= glyphMetrics[roleId][1] >> 1;
		break;
	case 10:
		x -= glyphMetrics[roleId][2];
		y -= glyphMetrics[roleId][1] >> 1;
		break;
	case 17:
		x -= glyphMetrics[roleId][2] >> 1;
		break;
	case 24:
		x -= glyphMetrics[roleId][2];
		break;
	case 33:
		x -= glyphMetrics[roleId][2] >> 1;
		y -= glyphMetrics[roleId][1];
		break;
	case 36:
		y -= glyphMetrics[roleId][1];
		break;
	case 40:
		x -= glyphMetrics[roleId][2];
		y -= glyphMetrics[roleId][1];
		break;
	}
	g.setClip(x, y, glyphMetrics[roleId][0], glyphMetrics[roleId][1]);
	// Columns 0 to 9 of the sheet hold the digits drawn by drawNumber, so frameId counts from
	// column 10; for row 2 (pitch 6) frameId 0 shifts the image 60 pixels left.
	g.drawImage(GameData.nameImages[roleId], x -  (frameId + 10) * glyphMetrics[roleId][0], y, Graphics.TOP | Graphics.LEFT);
	g.setClip(0, 0, 240, 320);
}

public static void drawNumber(Graphics g,final int animFrameIndex, int x, int y, int animIndex, int positionType) {
	numberValue = animFrameIndex;
	// The first pass only moves x to the right edge of the number (or half its width for centred
	// anchors), since the drawing loop below works from the last digit leftward. Right-aligned
	// anchors 10 and 40 already give that edge.
	switch (positionType) {
	default:
		break;
	case 6:
		do {
			x += glyphMetrics[animIndex][2];
		} while ((numberValue /= 10) != 0);
		y -= glyphMetrics[animIndex][1] >> 1;
		break;
	case 33:
		do {
			x += glyphMetrics[animIndex][2] >> 1;
		} while ((numberValue /= 10) != 0);
		y -= glyphMetrics[animIndex][1];
		break;
	case 17:
		do {
			x += glyphMetrics[animIndex][2] >> 1;
		} while ((numberValue /= 10) != 0);
		break;
	case 0:
	case 20:
		do {
			// Example: 305 with row 2 (advance 5) and anchor 20 moves x right by 15, and the loop
			// then draws 5 at x+10, 0 at x+5 and 3 at x.
			x += glyphMetrics[animIndex][2];
		} while ((numberValue /= 10) != 0);
		break;
	case 3:
		do {
			x += glyphMetrics[animIndex][2] >> 1;
		} while ((numberValue /= 10) != 0);
		y -= glyphMetrics[animIndex][1] >> 1;
		break;
	case 40:
		y -= glyphMetrics[animIndex][1];
		break;
	case 10:
		y -= glyphMetrics[animIndex][1] >> 1;
		break;
	case 36:
		do {
			x += glyphMetrics[animIndex][2];
		} while ((numberValue /= 10) != 0);
		y -= glyphMetrics[animIndex][1];
		break;
	}
	int currentRemainder = animFrameIndex;
	// A do-while so that zero still draws a single 0; each digit is the column remainder%10 of the
	// sheet.
	do {
		x -= glyphMetrics[animIndex][2];
		if (animIndex == 7) {
			// Row 7 draws each digit through drawSprite with an entry of GameMenu.spriteTable row
			// 11, not from its own sheet.
			drawSprite(g, GameMenu.spriteTable[11][1 + currentRemainder % 10], -1, x, y, 0);
		} else {
			g.setClip(x, y, glyphMetrics[animIndex][0], glyphMetrics[animIndex][1]);
			g.drawImage(GameData.nameImages[animIndex], x - currentRemainder % 10 * glyphMetrics[animIndex][0], y, Graphics.TOP | Graphics.LEFT);
		}
	} while ((currentRemainder /= 10) != 0);
	g.setClip(0, 0, 240, 320);
}

public static void drawNumberDigits(Graphics g,int numberValue, int x, int y, int index, int anchor, int currentWaveFrame, int waveFrame) {
    int baseTravelY;
    int digitCount;

    switch (index) {
        case 0: {
            UiDraw.numberValue = numberValue;
            switch (anchor) {
                case 0:
                case 20:
                    do {
                        x += glyphMetrics[8][2];
                    } while ((UiDraw.numberValue /= 10) != 0);
                    break;
                case 3:
                    do {
                        x += glyphMetrics[8][2] >> 1;
                    } while ((UiDraw.numberValue /= 10) != 0);
                    y -= glyphMetrics[8][1] >> 1;
                    break;
                case 6:
                    do {
                        x += glyphMetrics[8][2];
                    } while ((UiDraw.numberValue /= 10) != 0);
                    y -= glyphMetrics[8][1] >> 1;
                    break;
                case 10:
                    y -= glyphMetrics[8][1] >> 1;
                    break;
                case 17:
                    do {
                        x += glyphMetrics[8][2] >> 1;
                    } while ((UiDraw.numberValue /= 10) != 0);
                    break;
                case 33:
                    do {
                        x += glyphMetrics[8][2] >> 1;
                    } while ((UiDraw.numberValue /= 10) != 0);
                    y -= glyphMetrics[8][1];
                    break;
                case 36:
                    do {
                        x += glyphMetrics[8][2];
                    } while ((UiDraw.numberValue /= 10) != 0);
                    y -= glyphMetrics[8][1];
                    break;
                case 40:
                    y -= glyphMetrics[8][1];
                    break;
                default:
                    break;
            }
            do {
                x -= glyphMetrics[8][2];
                g.setClip(x, y, glyphMetrics[8][0], glyphMetrics[8][1]);
                // This sheet stores 1 to 9 first and 0 last, so digit 0 maps to column 9 and digit
                // d to column d-1; drawing at y-24 shows a strip 24 pixels down in the sheet.
                g.drawImage(GameData.digitSheets[0].image, x - (numberValue % 10 == 0 ? 9 * glyphMetrics[8][0] : (numberValue % 10 - 1) * glyphMetrics[8][0]), y - 24, Graphics.TOP | Graphics.LEFT);
            } while ((numberValue /= 10) != 0);
            break;
        }
        case 1: {
			baseTravelY = currentWaveFrame;
			int headWaveIndex = waveFrame;
			int currentValue = numberValue;
			int currentY = y;
			int currentX = x;
			Graphics g2 = g;
            // Rolling counter: waveFrame picks the sheet and lifts the row 10 pixels per sheet
            // index, while currentWaveFrame is the elapsed frame count driving the roll.
            int digitsHead = headWaveIndex % GameData.digitSheets.length;
            int travelY  = currentY - digitsHead * 10;
			digitCount = 0;
            // Counts digits minus one, with a floor of 1: 5 and 12 give 1, 1234 gives 3, 12345
            // gives 4.
            int tempValue  = currentValue / 10;
            do {
                digitCount++;
            } while ((tempValue  /= 10) > 0);
            int travelDigitsY ;
            // The row rises one pixel every 3 frames until it reaches its rest height of
            // digitCount+3 pixels up; both formulas agree at frame digitCount*3+9, so there is no
            // jump.
            if (baseTravelY < digitCount * 3 + 9) {
				travelDigitsY = travelY - baseTravelY  / 3;
			} else {
				travelDigitsY = travelY - (digitCount + 3);
			}
			// The five columns sit 15 pixels apart, from x-30 to x+30, with the ones at the right;
			// each starts 3 frames after its left neighbour. Its sheet frame is digit*4 plus the
			// phase while animating, then digit*4+3. Example: 1234 at frame 7 shows the tens digit
			// 3 with elapsed 1, phase 0, frame 12.
			if (digitCount >= 4 && currentValue > 9999 && baseTravelY  >= (digitCount - 4) * 3) {
				GameData.digitSheets[digitsHead].drawAt(g2,
						(baseTravelY  >= (digitCount - 4) * 3 && baseTravelY  < (digitCount - 4) * 3 + digitSlots) ? (((currentValue  / 10000) % 10 << 2) + (((baseTravelY  - (digitCount - 4) * 3) / 3) % 4)) : ((currentValue  / 10000) % 10 << 2) + 3, currentX - 30,
						travelDigitsY);
			}
            if (digitCount >= 3 && currentValue > 999 && baseTravelY  >= (digitCount - 3) * 3) {
                GameData.digitSheets[digitsHead].drawAt(g2, (baseTravelY >= (digitCount - 3) * 3 && baseTravelY  < ((digitCount - 3) * 3) + digitSlots) ? (((currentValue /1000) % 10 << 2) + (((baseTravelY  - ((digitCount - 3)  * 3)) / 3 % 4))) : ((currentValue/ 1000 %  10) << 2) + 3, currentX - 15 , travelDigitsY );
            }
            if (digitCount >= 2 && currentValue > 99 && baseTravelY  >= (digitCount - 2) * 3) {
                GameData.digitSheets[digitsHead].drawAt(g2, (baseTravelY  >= ((digitCount - 2) * 3) && baseTravelY  < ((digitCount - 2) * 3) + digitSlots) ? (((currentValue/100 % 10) << 2) + ((baseTravelY  - ((digitCount - 2) * 3)) / 3 % 4)) : ((currentValue/100 % 10) << 2) + 3, currentX, travelDigitsY );
            }
			if (digitCount >= 1 && currentValue > 9 && baseTravelY  >= (digitCount - 1) * 3) {
				GameData.digitSheets[digitsHead].drawAt(g2,
						(baseTravelY  >= ((digitCount - 1) * 3) && baseTravelY  < ((digitCount - 1) * 3)
								+ digitSlots) ? (((currentValue  / 10 % 10) << 2)
								+ ((baseTravelY  - ((digitCount - 1) * 3)) / 3 % 4))
								: ((currentValue  / 10 % 10) << 2) + 3, currentX + 15,
						travelDigitsY );
			}
			if (baseTravelY  >= digitCount * 3) {
				GameData.digitSheets[digitsHead].drawAt(g2, (baseTravelY  >= (digitCount * 3) && baseTravelY  < (digitCount * 3) + digitSlots) ? (((currentValue  % 10) << 2) + (((baseTravelY  - (digitCount * 3)) / 3) % 4)) : ((currentValue  % 10)  << 2) + 3, currentX + 30, travelDigitsY );
            }
            break;
        }
        default:
            break;
    }
    g.setClip(0, 0, 240, 320);
}
public static void drawRatio(Graphics g,int gameStateIndex, int score, int x, int y) {
	// Draws cell 0 of row 2 bottom-centred at x, then the first number right-aligned ending 10
	// pixels left of it and the second left-aligned 5 pixels right of it, all resting on y.
	drawSprite(g, 0, x, y, 2, 33);
	drawNumber(g, gameStateIndex, x - 10, y, 2, 40);
	drawNumber(g, score, x + 5, y, 2, 36);
}

public static void fillRect(Graphics g, int color, int x, int y, int width, int height) {
	g.setColor(color);
	g.fillRect(x, y, width, height);
}

public static void drawText(Graphics g, String text, int x, int y, int anchorX, int color) {
	g.setColor(color);
	g.drawString(text, x, y, anchorX);
}

public static void drawStatusIcon(Graphics g,int textId, int frameId, int x, int y, int animStartFrame, int animCycle) {
	switch (textId) {
	// Cases 0 and 1 draw frameId as a number with the bottom-centre anchor, 0 static and 1
	// rolling; case 2 uses row 4 of nameImages; case 3 shows a 40x22 cell or a text label.
	case 0:
		drawNumberDigits(g,frameId, x, y, 0, 33, animStartFrame, animCycle);
		break;
	case 1:
		drawNumberDigits(g,frameId, x, y, 1, 33, animStartFrame, animCycle);
		break;
	case 2:
		drawNumber(g,frameId, x, y, 4, 33);
		break;
	case 3:
        switch (frameId) {
            case 0:
                drawClippedRegion(g, GameData.nameImages[0], 180, 0, 40, 22, 0, x - 20, y - 20);
                break;
            default:
                g.setColor(0xff);
                // 0x40|1 is BASELINE|HCENTER.
                g.drawString("其他状态", x, y, 0x40 | 1);
                break;
        }
        break;
    }
}

public static void drawOutlinedText(Graphics g,String text, int textId, int y, int anchor, int color, int outlineColor) {
	g.setFont(UiStyle.font);
	// Eight copies offset by one pixel around x=120 form the outline; the coloured copy comes last
	// so it covers their centre.
	g.setColor(outlineColor);
	g.drawString(text, 120, y - 1, anchor);
	g.drawString(text, 120 - 1, y, anchor);
	g.drawString(text, 120 - 1, y - 1, anchor);
	g.drawString(text, 120 - 1, y + 1, anchor);
	g.drawString(text, 120 + 1, y - 1, anchor);
	g.drawString(text, 120, y + 1, anchor);
	g.drawString(text, 120 + 1, y, anchor);
	g.drawString(text, 120 + 1, y + 1, anchor);
	g.setColor(color);
	g.drawString(text, 120, y, anchor);
}

// Each glyph is an 11x11 bitmap packed into 18 bytes; rows alternate between 8+3 and 4+7 bit splits.
public static void drawGlyphCell(Graphics graphics, int glyphIndex, int colorOverride, int x, int y) {
	// Two rows share three bytes: an even row takes a whole byte for columns 0-7 and the top 3
	// bits of the next for columns 8-10, and the odd row takes the low 4 bits of that same byte,
	// then 7 bits of a third. Example: glyph 2 starts at byte 36.
	fontBitIndex = glyphIndex *  18;
	for (int row = 0; row < 11; row++) {
		// -1 keeps the caller's colour; otherwise each of the 11 rows takes its own palette entry.
		if (colorOverride != -1) {
			graphics.setColor(palette[colorOverride][row]);
		}
		if ((row & 1) ==  0) {
			for (int bit = 0; bit < 8; bit++) {
				if ((fontBitmap[fontBitIndex] & (1 << (7 - bit))) != 0) {
					pixelX = x + bit;
					pixelY = y + row;
					// A zero-length line plots one pixel.
					graphics.drawLine(pixelX, pixelY, pixelX, pixelY);
				}
			}
			fontBitIndex++;
			for (int bit = 0; bit < 3; bit++) {
				if ((fontBitmap[fontBitIndex] & (1 << (7 - bit))) != 0) {
					pixelX = x + bit + 8;
					pixelY = y + row;
					graphics.drawLine(pixelX, pixelY, pixelX, pixelY);
				}
			}
		} else {
			for (int bit = 0; bit < 4; bit++) {
				if ((fontBitmap[fontBitIndex] & (1 << (3 - bit))) != 0) {
					pixelX = x + bit;
					pixelY = y + row;
					graphics.drawLine(pixelX, pixelY, pixelX, pixelY);
				}
			}
			fontBitIndex++;
			for (int bit = 0; bit < 7; bit++) {
				if ((fontBitmap[fontBitIndex] & (1 << (7 - bit))) != 0) {
					pixelX = x + bit + 4;
					pixelY = y + row;
					graphics.drawLine(pixelX, pixelY, pixelX, pixelY);
				}
			}
			fontBitIndex++;
		}
	}
}

public static void drawSprite(Graphics g,short[] glyphs, int colorOverride, int x, int y, int anchor) {
	// Glyphs advance 12 pixels (11 plus a gap), so length*6 is half the string width: anchor 1
	// centres vertically, 2 centres on both axes, 3 centres horizontally with the bottom at y.
	// Example: 4 glyphs with anchor 2 move x left by 24.
	switch (anchor) {
	case 1:
		y -= 6;
		break;
	case 2:
		x -= glyphs.length * 6;
		y -= 6;
		break;
	case 3:
		x -= glyphs.length * 6;
		y -= 12;
		break;
	default:
		break;
	}
	for (int i = 0; i < glyphs.length; i++) {
		drawGlyphCell(g, glyphs[i], colorOverride, x, y);
		x += 12;
	}
}

public static void drawHpBar(Graphics g,int current, int max, int x, int y) {
	// x and y are world coordinates; subtracting the camera gives a 26x5 frame centred on x, from
	// y-3 to y+1 on screen.
	g.setClip(0, 0, 240, 320);
	g.setColor(0);
	g.drawRect(x - GameScene.cameraX - 13, y - GameScene.cameraY - 3, 25, 4);
	g.setColor(0x444444);
	g.fillRect(x - GameScene.cameraX - 13 + 1, y - GameScene.cameraY - 3 + 1, 25 - 1, 3);
	g.setColor(0xf23a1f);
	// The fill is current*24/max pixels long, e.g. 30 of 60 gives 12; max must be nonzero. The
	// darker row at y overlays the bottom of the gray track under the two brighter rows.
	g.fillRect(x - GameScene.cameraX - 13 + 1, y - GameScene.cameraY - 3 + 1, current * 24 / max, 2);
	g.setColor(0x9d2719);
	g.fillRect(x - GameScene.cameraX - 13 + 1, y - GameScene.cameraY, current * 24 / max, 1);
	g.setClip(0, 0, 30000, 30000);
}
static {
	// Runs once when the class is first used: the resource starts with an int byte count followed
	// by that many bytes. If reading fails the trace is printed and drawGlyphCell has no complete
	// font to read.
	if (fontBitmap == null) {
		DataInputStream dis = new DataInputStream(SplashScreen.getInstance().getClass().getResourceAsStream("/u/font.hy"));
		try {
			fontBitmap = new byte[dis.readInt()];
			dis.readFully(fontBitmap);
			dis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
}
