/*
 * Static map sprite that parses no header data and does nothing each tick, leaving drawing to
 * Sprite.
 */
import javax.microedition.lcdui.Image;

public final class Prop extends Sprite {
public Prop(Image image, byte[][] frameInfo, byte[][][] animations, byte[][] frameOffsets, short[][] rectTable) {
	super(image, frameInfo, animations, frameOffsets, rectTable);
}

public final void parseData(byte[] data) {
}

public final void tick() {
}
}
