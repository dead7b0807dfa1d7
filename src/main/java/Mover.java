/*
 * Drives a short-lived projectile or effect that starts at an origin, moves by a fixed-point
 * velocity, counts down a timer, plays a frame sequence and can hit map characters. canMove spends
 * one timer step and tests for hits, and returns false once the mover is finished. step steers and
 * moves it, advanceFrame animates it, and draw renders it. init and setBehavior configure an
 * instance, a hit can take a second instance from EffectPool as a trailing hit effect, and reset
 * clears an instance for reuse.
 */
import javax.microedition.lcdui.Graphics;

public final class Mover {
	private int originX;
	public int originY;
	/**
	 * Selects the sheet and the collision mode. Value 6 draws from GameData.effectSheet. Values 0
	 * and 6 never collide, and 3 sends a message. Value 5 hits team 2, and 4 hits on every other
	 * step without stopping. Any other value hits characters whose team shares no bit with the
	 * owner's team.
	 */
	private byte behavior = 0;
	private byte flag;
	/**
	 * Selects steering in step. Value 1 homes on target, 2 arrives at target as the timer ends,
	 * and 3 snaps onto target. Value 4 drifts away from the hero and then closes on the hero; when
	 * its timer expires it also applies an amount to the hero.
	 */
	private byte trigger = 0;
	/**
	 * When non-negative, this is a GameData.battleData row for status effects. For behavior 3 it
	 * is the first message argument. pathArgA is the damage percentage.
	 */
	private int pathIndex;
	private int pathArgA;
	private int pathArgB;
	private int spriteIndex;
	private int effectId;
	private int frameIndex;
	private int timer;
	private int velocityX;
	private int velocityY;
	private int speed;
	private int angle;
	/**
	 * advanceFrame leaves this at 1 and then 0 on alternate calls, so frames advance on every
	 * second call and behavior 4 hits only while it is 1.
	 */
	private byte stepCounter = 0;
	public int depthOffset = 0;
	public Sprite sprite;
	public Sprite target;

	public final void init(Sprite sprite, int spriteIndex, int effectId, int speed, int angle, int originX,
			int originY, int timer, int depthOffset) {
		this.sprite = sprite;
		this.spriteIndex = spriteIndex;
		this.effectId = effectId;
		this.speed = speed;
		this.angle = angle;
		// The product is shifted right by 10, which divides by 1024, so the trig result is treated
		// as fixed point with that scale.
		this.velocityX = speed * ByteUtils.cos(angle) >> 10;
		this.velocityY = speed * ByteUtils.sin(angle) >> 10;
		this.originX = originX;
		this.originY = originY;
		this.timer = timer;
		this.depthOffset = depthOffset;
		this.frameIndex = 0;
		this.stepCounter = 0;
	}

	/**
	 * Stores only the path row and both arguments and leaves trigger untouched. pathArgB is read
	 * only by the behavior 3 message.
	 */
	public final void setTrigger(int pathIndex, int pathArgA, int pathArgB) {
		this.pathIndex = pathIndex;
		this.pathArgA = pathArgA;
		this.pathArgB = pathArgB;
	}

	/**
	 * Each value is narrowed to a byte, so it must fit -128..127. pathArgB keeps whatever value it
	 * had before.
	 */
	public final void setBehavior(int behavior, int flag, int trigger, int pathIndex, int pathArgA) {
		this.behavior = (byte) behavior;
		this.flag = (byte) flag;
		this.trigger = (byte) trigger;
		this.pathIndex = pathIndex;
		this.pathArgA = pathArgA;
	}

	public final void draw(Graphics graphics) {
		switch (this.behavior) {
		case 6:
			GameData.effectSheet.drawFrame(graphics, this.spriteIndex, this.frameIndex, this.originX, this.originY);
			return;
		default:
			this.sprite.drawFrame(graphics, this.spriteIndex, this.frameIndex, this.originX, this.originY);
		}
	}

	/**
	 * Returns false when the timer is at zero or a hit has ended the mover. A timer already at
	 * zero stays zero, so a mover after reset always reports false.
	 */
	public final boolean canMove() {
		if (this.timer > 0) {
			--this.timer;
			if (this.timer == 0) {
				switch (this.trigger) {
				case 4:
					// Amount is stat 3 times (3 + 10 * (40 / (40 + stage))) percent, plus 100.
					// With integer division the factor is 13 at stage 0 and 3 at stage 1 or
					// higher. For example, stat 200 at stage 2 gives 600 / 100 + 100 = 106.
					GameState.hero.applyDamage(GameState.hero.getStat((byte) 3) * (3 + 10 * (40 / (40 + GameState.stage))) / 100 + 100);
					break;
				}
			}
		}

		if (this.timer == 0) {
			return false;
		} else {
			switch (this.behavior) {
			case 0:
			case 6:
				break;
			case 3:
				// Timer 1 is the last tick before expiry, so the message goes out once.
				if (this.timer == 1) {
					GameState.getInstance();
					GameState.sendMessage(this.pathIndex, this.pathArgA, this.pathArgB);
				}
				break;
			case 5:
				// The scan ends the mover at the first disabled character even when there was no
				// hit, and no character after it is tested.
				for (int index = 0; index < GameScene.characterCount; ++index) {
					if (GameScene.characters[index].team == 2 && this.checkHit(GameScene.characters[index])) {
						return false;
					}

					if (GameScene.characters[index].disabled) {
						return false;
					}
				}
				break;
			default:
				for (short index = 0; index < GameScene.characterCount; ++index) {
					// The owner sprite is cast to MapCharacter here, so any mover using this mode
					// needs a character owner.
					if (MapCharacter.noBitOverlap(((MapCharacter) this.sprite).team, GameScene.characters[index].team)
							&& this.checkHit(GameScene.characters[index])) {
						return false;
					}
				}
				break;
			}

			return true;
		}
	}

	/**
	 * Tests the character's body box (bounds 4 to 7: top, bottom, left, right) against this
	 * frame's attack box (bounds 0 to 3) placed at the origin. On overlap it applies damage and
	 * spawns a hit effect, and it returns true only when the hit should end the mover.
	 */
	private boolean checkHit(MapCharacter character) {
		if (character.canAct()) {
			boolean overlaps = (character.getPartBound(4) + character.y < this.sprite.getPartBoundAt(this.spriteIndex,
					this.frameIndex, 1) + this.originY)
					&& (character.getPartBound(5) + character.y > this.sprite.getPartBoundAt(this.spriteIndex,
							this.frameIndex, 0) + this.originY)
					&& (character.getPartBound(6) + character.x < this.sprite.getPartBoundAt(this.spriteIndex,
							this.frameIndex, 3) + this.originX)
					&& (character.getPartBound(7) + character.x > this.sprite.getPartBoundAt(this.spriteIndex,
							this.frameIndex, 2) + this.originX);

			if (overlaps) {
				Mover effect;
				switch (this.behavior) {
				case 4:
					// only every other step deals damage
					if ((this.stepCounter & 1) != 1) {
						return false;
					}
				case 1:
				case 2:
				case 5:
					int attack = ((MapCharacter) this.sprite).getStat((byte) 4);
					// Damage is attack squared over attack plus defense. Attack 100 against
					// defense 100 gives 10000 / 200 = 50, and pathArgA 150 then makes 75.
					int reduced = attack * attack / (attack + character.getStat((byte) 7));
					int damage = reduced * this.pathArgA / 100;
					if (this.pathIndex >= 0) {
						this.checkPathEffect(this.pathIndex, character, this.angle);
					}

					// The number is placed 50 above the target. Its second argument is 2 for team
					// 1 targets and 0 for all others.
					GameScene.getInstance().addFloatingText(8, character.team == 1 ? 2 : 0, damage, character.x,
							character.y - 50, 0, -2);
					// The damage is passed to applyDamage negated.
					character.applyDamage(-damage);
					if (this.effectId != -1) {
						// The effect lasts one pass of its sequence: 6 frames at frameDelay 2 give
						// 12 ticks. Type 6 owners keep their sequences in TiledSprite.frameTable.
						effect = EffectPool.getInstance().acquire();
						Sprite owner = (MapCharacter) this.sprite;
						int effectSequence = this.effectId;
						int startSpeed = 0;
						int startAngle = 0;
						int startX = 0;
						int startY = 0;
						int duration;
						switch (owner.type) {
						case 6:
							duration = ((TiledSprite) owner).frameTable[effectSequence].length * owner.frameDelay;
							break;
						default:
							duration = owner.frameSequences[effectSequence].length * owner.frameDelay;
						}

						effect.init(owner, effectSequence, -1, startSpeed, startAngle, startX, startY, duration, 0);
						// Behavior 0 never collides, and trigger 3 moves the effect onto its
						// target on every step. So the effect follows the struck character, and
						// the 0,0 origin is replaced on its first step.
						effect.setBehavior(0, -1, 3, 0, 0);
						effect.target = character;
					}
					break;
				default:
					break;
				}

				switch (this.behavior) {
				case 4:
					// Behavior 4 keeps flying after a hit, so it can strike again on later odd
					// steps.
					return false;
				default:
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * For triggers 1 to 3, a character target that is dead and disabled sets the timer to 0 so
	 * that canMove ends the mover. Control then falls through, so this tick's steering and move
	 * still happen.
	 */
	public final void step() {
		switch (this.trigger) {
		case 1:
		case 2:
		case 3:
			switch (this.target.type) {
			case 6:
			case 7:
			case 8:
			case 10:
				MapCharacter character;
				if ((character = (MapCharacter) this.target).health <= 0 && ((MapCharacter) this.target).disabled) {
					this.timer = 0;
				}
			}
		case 0:
		default:
			switch (this.trigger) {
			case 1:
				this.angle = ByteUtils.atan2(this.target.x - this.originX, this.target.y - this.originY);
				this.velocityX = this.speed * ByteUtils.cos(this.angle) >> 10;
				this.velocityY = this.speed * ByteUtils.sin(this.angle) >> 10;
				break;
			case 2:
				// Divides the remaining gap by the ticks left: a 100 pixel gap with timer 4 moves
				// 20 per step.
				this.velocityX = (this.target.x - this.originX) / (this.timer + 1);
				this.velocityY = (this.target.y - this.originY) / (this.timer + 1);
				break;
			case 3:
				this.velocityX = this.target.x - this.originX;
				// Covers the whole gap in one step and lands one pixel below the target.
				this.velocityY = this.target.y + 1 - this.originY;
				break;
			case 4:
				if (this.timer > 20) {
					this.angle = ByteUtils.atan2(GameState.hero.x - this.originX, GameState.hero.y - this.originY);
					// Moves away from the hero at 80 / (41 - timer), so timer 40 gives 80 and
					// timer 30 gives 7. The timer must stay at 40 or below for the divisor to stay
					// positive.
					this.velocityX = -(80 / (40 - this.timer + 1) * ByteUtils.cos(this.angle) >> 10);
					this.velocityY = -(80 / (40 - this.timer + 1) * ByteUtils.sin(this.angle) >> 10);
				} else {
					// From timer 20 down, it closes on a point 25 above the hero and arrives as
					// the timer ends.
					this.velocityX = (GameState.hero.x - this.originX) / (this.timer + 1);
					this.velocityY = (GameState.hero.y - this.originY - 25) / (this.timer + 1);
				}
			}

			int dx = this.velocityX;
			int dy = this.velocityY;
			int stepX = dx;
			Mover mover = this;
			this.originX += stepX;
			mover.originY += dy;
		}
	}

	// Rolls the path's chance and applies its status effects to the target.
	private void checkPathEffect(int pathIndex, MapCharacter target, int attackAngle) {
		// In the row, column 0 is the percent chance, column 1 is passed to every setStatus call,
		// and column 2 is the effect count. Id and value pairs follow from column 3, so two
		// effects read columns 3-4 and 5-6.
		if (ByteUtils.randomRange(0, 99) < GameData.battleData[pathIndex][0]) {
			for (int effectIndex = 0; effectIndex < GameData.battleData[pathIndex][2]; ++effectIndex) {
				switch (GameData.battleData[pathIndex][3 + (effectIndex << 1)]) {
				case 12:
					int hitAngle = attackAngle;
					// Effect 12 first turns the target by the attack angle: 45 to 134 gives facing
					// 0, 135 to 224 gives 3, 225 to 315 gives 1, and any other angle gives 2.
					// setStatus below still runs for it.
					target.facing = attackAngle >= 45 && hitAngle <= 315 ? (hitAngle >= 45 && hitAngle < 135 ? (byte) 0
							: (hitAngle >= 135 && hitAngle < 225 ? (byte) 3 : (byte) 1)) : (byte) 2;
				}

				target.setStatus(GameData.battleData[pathIndex][3 + (effectIndex << 1)],
						GameData.battleData[pathIndex][4 + (effectIndex << 1)], GameData.battleData[pathIndex][1]);
			}

		}
	}

	/**
	 * Frames advance on every second call. Once frameIndex is past the sequence end, the counter
	 * is forced to 2 so the frame wraps to 0 at once.
	 */
	public final void advanceFrame() {
		Mover self = this;
		++this.stepCounter;
		switch (self.behavior) {
		case 6:
			if (self.frameIndex >= GameData.effectSheet.frameSequences[self.spriteIndex].length) {
				self.stepCounter = 2;
			}
			break;
		default:
			if (self.frameIndex >= self.sprite.getSequenceLength(self.spriteIndex)) {
				self.stepCounter = 2;
			}
		}

		Mover checked;
		if ((checked = this).stepCounter >= 2) {
			checked.stepCounter = 0;
			Mover updated = this;
			switch (this.behavior) {
			case 6:
				++updated.frameIndex;
				updated.frameIndex = updated.frameIndex >= GameData.effectSheet.frameSequences[updated.spriteIndex].length
						? 0
						: updated.frameIndex;
				break;
			default:
				++updated.frameIndex;
				updated.frameIndex = updated.frameIndex >= updated.sprite.getSequenceLength(updated.spriteIndex) ? 0
						: updated.frameIndex;
			}
		}

	}

	/**
	 * With timer 0, canMove returns false. Clearing sprite and target drops both references while
	 * the instance waits for reuse.
	 */
	public final void reset() {
		this.timer = 0;
		this.frameIndex = 0;
		this.stepCounter = 0;
		this.sprite = null;
		this.target = null;
	}
}
