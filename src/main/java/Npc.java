/*
 * Map NPC that can carry a marker icon chosen by a progress flag.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Npc extends Sprite {
public Npc(Image image, byte[][] frameInfo, byte[][][] animations, byte[][] frameOffsets, short[][] rectTable) {
	super(image, frameInfo, animations, frameOffsets, rectTable);
}

public final void parseData(byte[] data) {
	// Byte 13 is the flag index read as 0..255, except -1, which means none. The shared marker
	// image loads on first need only.
	effect = data[13] == -1 ? -1 : data[13] & 0xff;
	if (effect > 0 && GameMenu.buttonImage == null) {
		GameMenu.buttonImage = SpriteAnimation.load("/u/biaozhi");
	}
}

public final void paint(Graphics g) {
	super.paint(g);
	if (effect > 0) {
		// The frame drawn equals the flag value; values outside 0..2 draw nothing.
		switch (GameData.progressA[effect]) {
			case 0:
				GameMenu.buttonImage.draw(g, x - GameScene.cameraX, y - GameScene.cameraY, 0);
				break;
			case 1:
				GameMenu.buttonImage.draw(g, x - GameScene.cameraX, y - GameScene.cameraY, 1);
				break;
			case 2:
				GameMenu.buttonImage.draw(g, x - GameScene.cameraX, y - GameScene.cameraY, 2);
				break;
		}
	}
}

public final void tick() {
}
}
