import javax.microedition.lcdui.Graphics;

// An invisible trigger area (object type 2): bounds from its header, no image and no frames.
public final class MarkerSprite extends Sprite {
	public MarkerSprite() {
	}

	public void parseData(byte[] data) {
	}

	public void tick() {
	}

	public void update() {
	}

	public void paint(Graphics graphics) {
	}
}
