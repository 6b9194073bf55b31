/*
 * Runs a pickup that is either used at once or held as a weapon by a BattleUnit, with attrs[3] as
 * its mode. In mode 0 it waits on the map with an optional countdown, in mode 1 it plays an
 * animation, in mode 2 it flickers out, and in mode 3 it follows its owner. setState with
 * Game.playerAction leads to interact, which either applies an effect chosen through actionCodes
 * and removes the item, or mounts the item on the unit. fire then spends the ammo in stats[15] and
 * may release or discard the item, clearing owner and the unit's mount together.
 */
import javax.microedition.lcdui.Graphics;

public final class ShooterEntity extends Actor {

	public BattleUnit owner;
	public static final byte[] actionCodes = {-1, 20, 4, 5, 100, 19};

	public final byte[][] getBoxes() {
		return null;
	}

	/**
	 * Copies attributes 20 to 33 into stats in a fixed shuffle; stats[14] becomes the countdown in
	 * frames, or -1 for none, and stats[15] starts with the full ammo from stats[3].
	 */
	public final void initStats() {
		stats = new short[17];
		stats[0] = attrs[20];
		stats[1] = attrs[21];
		stats[2] = attrs[22];
		stats[3] = attrs[23];
		stats[4] = attrs[28];
		stats[5] = attrs[29];
		stats[6] = attrs[24];
		stats[7] = attrs[25];
		stats[8] = attrs[27];
		stats[9] = attrs[26];
		stats[10] = attrs[30];
		stats[11] = attrs[32];
		stats[12] = attrs[33];
		stats[13] = attrs[31];
		if (stats[1] >= 0) {
			stats[14] = (short) (stats[1] * 1000 / Game.FRAME_TICKS);
		} else {
			stats[14] = -1;
		}
		stats[15] = stats[3];
		setMode((short) 0);
	}

	public final int getType() {
		return 4;
	}

	public final void paint(Graphics g, int px, int py) {
		switch (attrs[3]) {
			case 0: {
				super.paint(g, px, py);
				if (stats[14] >= 0) {
					g.setColor(0x00FF0000);
					// Converts the countdown back with integer division, so 45 frames with a
					// FRAME_TICKS of 100 shows 4; anchor 33 is HCENTER | BOTTOM.
					g.drawString(String.valueOf((stats[14] * Game.FRAME_TICKS) / 1000), px, py - 10, 33);
				}
				break;
			}
			case 1: {
				super.paint(g, px, py);
				break;
			}
			case 2: {
				// Drawing only on every third frame makes the item flicker.
				if (stateTimer % 3 == 0) {
					super.paint(g, px, py);
				}
				break;
			}
			case 3: {
				Game.drawSprite(g, attrs[0], stats[15], stats[3], false);
				break;
			}
		}
		drawEffects(g, px, py, 100);
	}

	/**
	 * The requested point is first clamped into the level, placed half a tile in from any edge it
	 * went past.
	 */
	public final void setPosition(short x, short y) {
		if (x < 0) {
			x = (short) (Level.getTileWidth() >> 1);
		}
		if (x > Level.getWidth()) {
			x = (short) (Level.getWidth() - (Level.getTileWidth() >> 1));
		}
		if (y < 0) {
			y = (short) (Level.getTileHeight() >> 1);
		}
		if (y > Level.getHeight()) {
			y = (short) (Level.getHeight() - (Level.getTileHeight() >> 1));
		}

		int tileW = Level.getTileWidth();
		int tileH = Level.getTileHeight();

		// A point within two tiles outside the left or right edge of the span from cameraX to
		// cameraX + 240 is pulled half a tile inside it; for example, with tileW 16 and cameraX
		// 100, x 80 moves to 108.
		if (x <= Game.cameraX && x > Game.cameraX - (tileW << 1)) {
			x = (short) (Game.cameraX + (tileW >> 1));
		} else if (x >= Game.cameraX + 240 && x < Game.cameraX + 240 + (tileW << 1)) {
			x = (short) (Game.cameraX + 240 - (tileW >> 1));
		}

		// A blocked point searches its eight neighbours one tile apart, row by row from the lower
		// right; if all are blocked, it ends one tile right and two tiles up from where it
		// started.
		if (Level.isBlocked(x, y)) {
			x += tileW;
			y += tileH;
			boolean fl = false;
			for (int ii = 0; ii < 3; ii++) {
				for (int i = 0; i < 3; i++) {
					// the centre cell is skipped, it is the blocked one
					if ((ii != 1 || i != 1) && !Level.isBlocked(x, y)) {
						fl = true;
						break;
					}
					x -= tileW;
				}
				if (fl) {
					break;
				}
				y -= tileH;
				x += tileW * 3;
			}
		}
		super.setPosition(x, y);
		setFlag(8);
		setFlag(16);
		// Dropping the item detaches any owner and puts the item in state 1.
		release(2, 2, 10);
	}

	public final void applyFrame() {
		int frameSet;
		switch (attrs[3]) {
			case 0:
				frameSet = 0;
				break;
			case 1:
				frameSet = 1;
				break;
			case 2:
				frameSet = 2;
				break;
			default:
				return;
		}
		if (3 != attrs[3]) {
			setFrame((short) frameSet);
		}
	}

	public final void setState(short id) {
		super.setState(id);
		// Any state change to the player's action id is treated as the player picking the item up.
		if (id == Game.playerAction) {
			interact(Game.player);
		}
	}

	public final boolean update() {
		// When the countdown runs out, the item switches to state 2 and disappears; a countdown of
		// -1 or 0 never counts down.
		if (stats[14] > 0) {
			stats[14]--;
			if (stats[14] <= 0) {
				setState((short) 2);
			}
		}
		switch (attrs[3]) {
			case 1: {
				if (isAnimFinished()) {
					// With no uses left, the finished animation leads to state 2; otherwise the
					// item goes back to waiting in state 0.
					if (stats[2] == 0) {
						setState((short) 2);
					} else {
						setState((short) 0);
					}
				}
				break;
			}
			case 2: {
				// stateTimer is compared before it is incremented, so from zero the removal waits
				// at least twelve updates and then for the animation to end.
				if (stateTimer++ > 10) {
					if (isAnimFinished()) {
						clearFlag(16);
						clearFlag(8);
						setFlag(4096);
					}
				}
				break;
			}
			case 3: {
				attrs[8] = owner.attrs[8];
				attrs[9] = owner.attrs[9];
				break;
			}
		}
		// The effect is added once when the item enters a tile of value 3 on layer 2 and is
		// removed when it leaves; ready records which side it is on.
		if (Level.getTile((byte) 2, attrs[8], attrs[9]) == 3) {
			if (!ready) {
				ready = true;
				addEffect(Game.effectId, (short) 10, attrs[8], attrs[9], 0, 0, false, (byte) -1, 100);
			}
		} else {
			ready = false;
			removeEffect(0);
		}
		return false;
	}

	public final boolean isPassable() {
		return false;
	}

	public final void interact(BattleUnit other) {
		// stats[2] holds the remaining uses, with -1 meaning unlimited; an item with none left
		// ignores the interaction.
		if (stats[2] != -1 && stats[2] <= 0) {
			return;
		}
		if (stats[2] > 0) {
			stats[2]--;
		}
		if (stats[0] == 0) {
			byte code;
			// stats[11] indexes actionCodes; for example, index 1 gives code 20, which falls to
			// the default and adds stats[12] to other.stats[20].
			switch (code = actionCodes[stats[11]]) {
				case -1:
					break;
				case 19:
					if (other.mount != null && other.mount.stats[8] == 1) {
						other.stats[19] = 0;
						other.mount.stats[15] = other.mount.stats[3];
					} else {
						other.stats[19] = 1;
					}
					break;
				case 100:
					BattleUnit.score += stats[12];
					Game.showText(0, (":" + stats[12]), 16774656, 16774656);
					break;
				default:
					if (code == 4) {
						// When the unit's stats[4] has reached its stats[5], the value is paid out
						// as ten times the score instead of healing.
						if (other.stats[4] >= other.stats[5]) {
							BattleUnit.score += stats[12] * 10;
							Game.showText(0, (":" + (stats[12] * 10)), 16774656, 16774656);
						} else {
							other.changeHealth(stats[12]);
							Game.showText(3, (":" + stats[12]), 16711680, 16711680);
						}
						break;
					}
					other.stats[code] += stats[12];
					break;
			}
			clearFlag(16);
			clearFlag(8);
			setFlag(4096);
			return;
		}
		// A unit holds one mount, so the previous one is dropped first, to the side set by the
		// unit's attrs[15].
		if (other.mount != null) {
			other.mount.release(other.attrs[15] == 0 ? -2 : 2, 2, 7);
		}
		other.mount = this;
		this.owner = other;
		stats[14] = -1;
		// other.mount is this item here, so when this item's stats[8] is 1 and the unit has
		// stats[19] set, that flag is used up to refill this item's ammo.
		if (other.mount != null && other.mount.stats[8] == 1 && other.stats[19] > 0) {
			other.stats[19] = 0;
			other.mount.stats[15] = other.mount.stats[3];
		}
		clearFlag(16);
		setState((short) 3);
	}

	public final boolean canGrab(Actor other) {
		if (attrs[3] == 0) {
			if (MathUtil.isInside(other.attrs[8], other.attrs[9], getBodyRect())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Requires an owner when stats[4] is 1, since the drop direction is read from it.
	 */
	public final void checkTrigger() {
		if (stats[4] == 1) {
			release(owner.attrs[15] == 0 ? 2 : -2, 2, 7);
		}
		if (stats[5] == 1) {
			stats[2] = 0;
		}
	}

	public final void release(int ox, int oy, int mode) {
		if (owner != null) {
			owner.mount = null;
			owner = null;
		}
		setFlag(16);
		setState((short) 1);
	}

	public final boolean isFlying() {
		return false;
	}

	public final void fire(boolean facingRight, int xoff, int yoff, int mode) {
		// stats[15] of -1 means unlimited ammo; at exactly zero, an item with stats[9] set to 1 is
		// thrown as a bullet of its own and removed, and below zero nothing happens.
		if (stats[15] <= 0 && stats[15] != -1) {
			if (stats[15] == 0 && stats[9] == 1) {
				if (stats[10] == 0) {
					BulletFactory.create("selfBullet", (facingRight ? 57 : 25), attrs[6], 3, -1, xoff, yoff, mode, (facingRight ? 10 : -10), 0, 0, -1, owner, 100);
				} else {
					BulletFactory.create("grenade", (facingRight ? 57 : 25), attrs[6], 3, -1, xoff, yoff, mode, (facingRight ? 7 : -7), 0, 18, stats[12], owner, 100);
				}
				if (owner != null) {
					owner.mount = null;
					owner = null;
				}
				clearFlag(16);
				clearFlag(8);
				setFlag(4096);
			}
			return;
		} else {
			if (stats[13] >= 0) {
				BulletFactory.createAt("bulletName", stats[13], facingRight, xoff, yoff, mode, owner);
			}
			if (stats[15] > 0) {
				stats[15]--;
				// The last shot can clear the remaining uses through stats[7] and drop the item
				// through stats[6]; a dropped item with no uses goes to state 2, while otherwise
				// state 1 returns it to waiting. owner must be set here.
				if (stats[15] <= 0) {
					if (stats[7] == 1) {
						stats[2] = 0;
					}
					if (stats[6] == 1) {
						if (stats[2] == 0) {
							release(owner.attrs[15] == 0 ? -2 : 2, 2, 7);
							setState((short) 2);
						} else {
							release(owner.attrs[15] == 0 ? -2 : 2, 2, 7);
						}
					}
				}
			}
		}
	}
}
