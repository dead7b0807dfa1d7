/*
 * Base for map sprites drawn from one image cut into parts. frameSequences maps a sequence and
 * step to a frame id, frameParts lists each frame's parts with flags and offsets, partSizes gives
 * each part's size and source position, and partBounds gives each frame's boxes. setup reads
 * position, type, bounds and flags from a level record, then passes the record to the subclass
 * parseData. updateAnimation advances frames on a timer, and paint draws the current frame offset
 * by the camera with any face effect on top. The bound methods test visibility and overlap.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Sprite {
	/**
	 * Angle in degrees; 270 matches facing 0 in setFacing.
	 */
	public int angle = 270;
	public boolean inCharacterList = false;
	public byte moveMode;
	public boolean looping;
	public int frame;
	public int x;
	public int y;
	public int sequence;
	/**
	 * Per part, columns 0 and 1 are the two size values and columns 2 and 3 are the source
	 * position in image.
	 */
	public byte[][] partSizes;
	public byte[][][] frameParts;
	public byte[][] frameSequences;
	/**
	 * Per frame id, entries 0-3 form the attack box and entries 4-7 the body box. Each box is top,
	 * bottom, left, right as offsets from the position.
	 */
	public short[][] partBounds;
	public Image image;
	/**
	 * Box set in setup and read by isInView and by other sprites in touches.
	 */
	private short boundTop;
	private short boundLeft;
	private short boundRight;
	private short boundBottom;
	public byte facing;
	public byte type;
	public short attribute = 0;
	public byte frameDelay = 2;
	public byte frameTimer = 0;
	public byte drawLayer = 0;
	public boolean ignoreHits;
	public boolean disabled = false;
	public int effect = -1;
	private byte partFlags;
	private int partX;
	private int partY;
	private int partIndex;
	private int frameIndex;
	private byte effectIndex = 0;
	private byte effectFrame = 0;
	/**
	 * Frame count at which the face effect expires.
	 */
	private int effectStart;
	private boolean effectActive = false;
	private byte effectTick = 0;

	public final void setAngleTo(int dx, int dy) {
		this.angle = ByteUtils.atan2(dx, dy);
	}

	public Sprite(Image image, byte[][] partSizes, byte[][][] frameParts, byte[][] frameSequences,
			short[][] partBounds) {
		this.image = image;
		this.partSizes = partSizes;
		this.frameParts = frameParts;
		this.frameSequences = frameSequences;
		this.partBounds = partBounds;
	}

	public Sprite(Image image) {
		this.image = image;
	}

	public Sprite() {
	}

	public int getFrameCount(int seq) {
		return this.frameSequences[seq].length;
	}

	public final void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	/**
	 * Angles above 45 up to 135 give 1, up to 225 give 2, and up to 315 give 0. Everything else,
	 * including exactly 45, gives 3. setFacing maps these back to 90, 180, 270 and 0.
	 */
	public final void updateFacing() {
		if (this.angle > 45 && this.angle <= 135) {
			this.facing = 1;
		} else if (this.angle > 135 && this.angle <= 225) {
			this.facing = 2;
		} else if (this.angle <= 315 && this.angle > 45) {
			this.facing = 0;
		} else {
			this.facing = 3;
		}

	}

	/**
	 * Values 4 to 7 set diagonal angles and keep facing at that value, which updateFacing never
	 * produces. Any other value leaves angle unchanged.
	 */
	public final void setFacing(byte facing) {
		this.facing = facing;
		switch (facing) {
		case 0:
			this.angle = 270;
			break;
		case 1:
			this.angle = 90;
			break;
		case 2:
			this.angle = 180;
			break;
		case 3:
			this.angle = 0;
			break;
		case 4:
			this.angle = 225;
			break;
		case 5:
			this.angle = 315;
			break;
		case 6:
			this.angle = 135;
			break;
		case 7:
			this.angle = 45;
		}

	}

	/**
	 * data needs at least 14 bytes. Byte 0 is the sequence. Byte 1 holds flags: bit 0 is disabled
	 * and bits 1-7 are the type. Bytes 2-9 are four bound pairs, 10-11 the attribute, and a
	 * hit-flag byte follows.
	 */
	public final void setup(short[] position, byte[] data) {
		setPosition(position[0], position[1]);
		sequence = data[0];
		disabled = (data[1] & 1) != 0;
		// A preset type 11 is kept and not replaced by the record.
		if (type != 11) {
			type = findTypeBit(data[1]);
		}

		if (type == 8) {
			GameScene.getInstance().healthShown = true;
		}

		switch (type) {
		case 3:
		case 4:
		case 5:
			// Types 3 to 5 take their bounds from the current frame's attack box. An inverted box
			// is zeroed so that the default below applies.
			boundTop = getPartBound(0);
			boundBottom = getPartBound(1);
			boundLeft = getPartBound(2);
			boundRight = getPartBound(3);
			if (boundTop > boundBottom || boundLeft > boundRight) {
				boundTop = 0;
				boundBottom = 0;
				boundLeft = 0;
				boundRight = 0;
			}
			break;
		default:
			boundTop = (short) ByteUtils.combine(data[2], data[3]);
			boundBottom = (short) ByteUtils.combine(data[4], data[5]);
			boundLeft = (short) ByteUtils.combine(data[6], data[7]);
			boundRight = (short) ByteUtils.combine(data[8], data[9]);
		}

		// An all-zero box becomes 46 wide and 58 tall around the position.
		if (boundTop == 0 && boundBottom == 0 && boundLeft == 0 && boundRight == 0) {
			boundBottom = 23;
			boundLeft = -23;
			boundRight = 23;
			boundTop = -35;
		}

		attribute = (short) ByteUtils.combine(data[10], data[11]);
		// Bit 1 of byte 15, 14 or 13, picked by record length, marks the sprite as ignoring hits.
		if (data.length >= 16) {
			ignoreHits = (data[15] & 2) != 0;
		} else if (data.length >= 15) {
			ignoreHits = (data[14] & 2) != 0;
		} else {
			ignoreHits = (data[13] & 2) != 0;
		}

		// Runs last, so the subclass sees position, type and bounds already set.
		this.parseData(data);
	}

	// Maps the lowest set bit among bits 1-7 to a type id; 0 if none is set.
	public static byte findTypeBit(byte value) {
		// Bit 0 is the disabled flag and is skipped. For example, 0x05 has bits 0 and 2 set, so
		// the type is 3.
		int bits = value & 255;
		for (byte bit = 1; bit < 8; ++bit) {
			if ((bits & 1 << bit) != 0) {
				return (byte) (bit + 1);
			}
		}

		return 0;
	}

	public abstract void parseData(byte[] data);

	public final void translate(int x, int y) {
		this.x += x;
		this.y += y;
	}

	/**
	 * When frame has reached the sequence end, the timer is forced to frameDelay so the frame
	 * wraps at once. Otherwise the frame advances every frameDelay calls, which is every second
	 * call by default.
	 */
	public void updateAnimation() {
		++this.frameTimer;
		if (this.frame >= this.frameSequences[this.sequence].length) {
			this.frameTimer = this.frameDelay;
		}

		if (this.frameTimer >= this.frameDelay) {
			this.frameTimer = 0;
			this.advanceFrame();
		}

	}

	public final void setSequence(int sequence) {
		this.sequence = sequence;
		this.frame = 0;
		this.frameTimer = 0;
	}

	/**
	 * Leaves a running sequence untouched, so calling this every tick does not restart the
	 * animation.
	 */
	public final void setSkill(int sequence) {
		if (this.sequence != sequence) {
			this.setSequence(sequence);
		}

	}

	public void advanceFrame() {
		++this.frame;
		this.frame = this.frame >= this.frameSequences[this.sequence].length ? 0 : this.frame;
	}

	/**
	 * Draws step index of sequence seq at world position x, y minus the camera. Part state is held
	 * in fields that paint and drawAt also overwrite.
	 */
	public void drawFrame(Graphics graphics, int seq, int index, int x, int y) {
		this.frameIndex = this.frameSequences[seq][index] & 255;

		for (int i = 0; i < this.frameParts[this.frameIndex].length; ++i) {
			this.partIndex = this.frameParts[this.frameIndex][i][0];
			this.partFlags = this.frameParts[this.frameIndex][i][1];
			this.partX = x + this.frameParts[this.frameIndex][i][2] - GameScene.cameraX;
			this.partY = y + this.frameParts[this.frameIndex][i][3] - GameScene.cameraY;
			// Flags above 3 swap which size column shifts x and which shifts y. Above 3, flag 2
			// cancels the x shift by column 0 and flag 1 shifts y by column 1. Below 4, flag 1
			// shifts x by column 1 and flag 2 shifts y by column 0.
			if (this.partFlags > 3) {
				this.partX -= this.partSizes[this.partIndex][0] & 255;
				if ((this.partFlags & 2) != 0) {
					this.partX += this.partSizes[this.partIndex][0] & 255;
				}

				if ((this.partFlags & 1) != 0) {
					this.partY -= this.partSizes[this.partIndex][1] & 255;
				}
			} else {
				if ((this.partFlags & 1) != 0) {
					this.partX -= this.partSizes[this.partIndex][1] & 255;
				}

				if ((this.partFlags & 2) != 0) {
					this.partY -= this.partSizes[this.partIndex][0] & 255;
				}
			}

			// Passes source x and y, then size columns 1 and 0, then the flags.
			UiDraw.drawClippedRegion(graphics, this.image, this.partSizes[this.partIndex][2] & 255,
					this.partSizes[this.partIndex][3] & 255, this.partSizes[this.partIndex][1] & 255,
					this.partSizes[this.partIndex][0] & 255, this.partFlags, this.partX, this.partY);
		}

	}

	/**
	 * Runs the same part loop as drawFrame for the current sequence and frame at this position,
	 * then draws the face effect over it.
	 */
	public void paint(Graphics graphics) {
		this.frameIndex = this.frameSequences[this.sequence][this.frame] & 255;

		for (int i = 0; i < this.frameParts[this.frameIndex].length; ++i) {
			this.partIndex = this.frameParts[this.frameIndex][i][0];
			this.partFlags = this.frameParts[this.frameIndex][i][1];
			this.partX = this.x + this.frameParts[this.frameIndex][i][2] - GameScene.cameraX;
			this.partY = this.y + this.frameParts[this.frameIndex][i][3] - GameScene.cameraY;
			if (this.partFlags > 3) {
				this.partX -= this.partSizes[this.partIndex][0] & 255;
				if ((this.partFlags & 2) != 0) {
					this.partX += this.partSizes[this.partIndex][0] & 255;
				}

				if ((this.partFlags & 1) != 0) {
					this.partY -= this.partSizes[this.partIndex][1] & 255;
				}
			} else {
				if ((this.partFlags & 1) != 0) {
					this.partX -= this.partSizes[this.partIndex][1] & 255;
				}

				if ((this.partFlags & 2) != 0) {
					this.partY -= this.partSizes[this.partIndex][0] & 255;
				}
			}

			UiDraw.drawClippedRegion(graphics, this.image, this.partSizes[this.partIndex][2] & 255,
					this.partSizes[this.partIndex][3] & 255, this.partSizes[this.partIndex][1] & 255,
					this.partSizes[this.partIndex][0] & 255, this.partFlags, this.partX, this.partY);
		}

		this.drawEffect(graphics);
	}

	/**
	 * Enabled type 8 sprites, and enabled looping type 7 sprites, always count as in view.
	 * Otherwise, disabled sprites other than type 2 and sprites with ignoreHits are out. The rest
	 * test their box against a 240 by 320 view at the camera. For example, x 250 with boundLeft
	 * -23 and cameraX 0 gives 227 < 240, so the sprite is in view.
	 */
	public boolean isInView() {
		if (!this.disabled && this.type == 7) {
			if (this.looping) {
				return true;
			}
		} else if (!this.disabled && this.type == 8) {
			return true;
		}

		if (this.disabled && this.type != 2) {
			return false;
		} else if (this.ignoreHits) {
			return false;
		} else {
			return this.boundRight + this.x > GameScene.cameraX && this.boundLeft + this.x < GameScene.cameraX + 240
					&& this.boundTop + this.y < GameScene.cameraY + 320
					&& this.boundBottom + this.y > GameScene.cameraY;
		}
	}

	public final void setEnabled(boolean enabled) {
		this.disabled = !enabled;
	}

	/**
	 * Tests this sprite's body box, placed at the candidate position x, y, against the other
	 * sprite's setup box at its own position.
	 */
	public final boolean touches(int x, int y, Sprite sprite) {
		return this.getPartBound(4) + y < sprite.boundBottom + sprite.y
				&& this.getPartBound(5) + y > sprite.boundTop + sprite.y
				&& this.getPartBound(6) + x < sprite.boundRight + sprite.x
				&& this.getPartBound(7) + x > sprite.boundLeft + sprite.x;
	}

	/**
	 * Works like touches, but against the other sprite's current body box.
	 */
	public final boolean collidesWithBounds(int x, int y, Sprite sprite) {
		return this.getPartBound(4) + y < sprite.getPartBound(5) + sprite.y
				&& this.getPartBound(5) + y > sprite.getPartBound(4) + sprite.y
				&& this.getPartBound(6) + x < sprite.getPartBound(7) + sprite.x
				&& this.getPartBound(7) + x > sprite.getPartBound(6) + sprite.x;
	}

	/**
	 * Read from the current frame, so the box changes as the animation runs.
	 */
	public short getPartBound(int boundIndex) {
		return this.partBounds[this.frameSequences[this.sequence][this.frame] & 255][boundIndex];
	}

	public short getPartBoundAt(int seq, int index, int boundIndex) {
		return this.partBounds[this.frameSequences[seq][index] & 255][boundIndex];
	}

	public abstract void tick();

	public void update() {
		this.updateAnimation();
	}

	/**
	 * Types 7 and 8 are cast to Enemy for releaseEnemy, so they must be Enemy instances.
	 */
	public void release() {
		this.partSizes = null;
		this.frameParts = null;
		this.frameSequences = null;
		this.partBounds = null;
		this.image = null;
		switch (this.type) {
		case 7:
		case 8:
			((Enemy) this).releaseEnemy();
		}
	}

	/**
	 * Here seq indexes frameParts directly as a frame id, without going through frameSequences. x
	 * and y are used with no camera offset.
	 */
	public void drawAt(Graphics graphics, int seq, int x, int y) {
		for (int i = 0; i < this.frameParts[seq].length; ++i) {
			this.partX = x + this.frameParts[seq][i][2];
			this.partY = y + this.frameParts[seq][i][3];
			this.partFlags = this.frameParts[seq][i][1];
			this.partIndex = this.frameParts[seq][i][0];
			if (this.partFlags > 3) {
				this.partX -= this.partSizes[this.partIndex][0] & 255;
				if ((this.partFlags & 2) != 0) {
					this.partX += this.partSizes[this.partIndex][0] & 255;
				}

				if ((this.partFlags & 1) != 0) {
					this.partY -= this.partSizes[this.partIndex][1] & 255;
				}
			} else {
				if ((this.partFlags & 1) != 0) {
					this.partX -= this.partSizes[this.partIndex][1] & 255;
				}

				if ((this.partFlags & 2) != 0) {
					this.partY -= this.partSizes[this.partIndex][0] & 255;
				}
			}

			UiDraw.drawClippedRegion(graphics, this.image, this.partSizes[this.partIndex][2] & 255,
					this.partSizes[this.partIndex][3] & 255, this.partSizes[this.partIndex][1] & 255,
					this.partSizes[this.partIndex][0] & 255, this.partFlags, this.partX, this.partY);
		}

	}

	/**
	 * Draws the face sheet 5 left of and 50 above the position. effectTick cycles from 0 to
	 * frameDelay, and the frame advances when it equals frameDelay. With delay 2, the frame
	 * advances on the second call and then on every third. The effect ends when its frames run out
	 * or GameCanvas.frameCount passes effectStart.
	 */
	public final void drawEffect(Graphics graphics) {
		if (this.effectActive) {
			if (this.effectStart < GameCanvas.frameCount) {
				this.effectActive = false;
				return;
			}

			if (this.effectFrame < GameData.faceSheet.getFrameCount(this.effectIndex)) {
				GameData.faceSheet.drawFrame(graphics, this.effectIndex, this.effectFrame, this.x - 5, this.y - 50);
				++this.effectTick;
				this.effectTick = this.effectTick > GameData.faceSheet.frameDelay ? 0 : this.effectTick;
				if (this.effectTick == GameData.faceSheet.frameDelay) {
					++this.effectFrame;
				}
			} else {
				this.effectActive = false;
			}
		}

	}

	/**
	 * Sets the shared face sheet's sequence and schedules expiry after frame count times
	 * frameDelay ticks, so 4 frames at delay 2 expire 8 ticks later. The second argument is not
	 * read.
	 */
	public final void startEffect(int effectIndex, int unused) {
		this.effectIndex = (byte) effectIndex;
		this.effectFrame = 0;
		this.effectActive = true;
		GameData.faceSheet.setSequence(effectIndex);
		GameData.faceSheet.frame = 0;
		this.effectStart = GameCanvas.frameCount + GameData.faceSheet.getFrameCount(effectIndex)
				* GameData.faceSheet.frameDelay;
	}

	/**
	 * Gives the same result as getFrameCount; Mover uses it to wrap its frames.
	 */
	public int getSequenceLength(int seq) {
		return this.frameSequences[seq].length;
	}
}
