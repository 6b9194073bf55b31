/*
 * Coordinates an encounter and keeps the ids of up to 127 member actors. activate locks the
 * camera, picks a music track, arms members and registers itself as Game.leader. Each update while
 * flag 8 is set advances stateTimer and lets notifyMembers arm waiting members by their trigger
 * type in attrs[16]. It also counts down cooldowns and asks chooseState for a result. A chosen
 * state starts the stats[28] countdown, and when that expires the leader is marked with flag 4096
 * and update returns true once.
 */
import javax.microedition.lcdui.Graphics;

public final class LeaderEntity extends Actor {

	private short[] members;
	private short memberCount;
	public byte state;

	public LeaderEntity() {
		members = new short[127];
	}

	public final void bind(short[] attrs) {
		super.bind(attrs);
	}

	/**
	 * Ids past the 127th member are dropped without notice.
	 */
	public final void addMember(Actor actor) {
		short id = actor.attrs[1];
		if (memberCount < 127) {
			members[memberCount++] = id;
		}
	}

	/**
	 * True when the group is non-empty and no remaining member has flag 512 without flag 4096; ids
	 * that find no actor count as idle, so a group whose actors are all gone returns true.
	 */
	private boolean allMembersIdle() {
		if (memberCount == 0) {
			return false;
		}
		for (int i = 0; i < memberCount; i++) {
			Actor member;
			if ((member = Game.getActor(members[i])) == null) {
				continue;
			}
			if (member.hasFlag(4096)) {
				continue;
			}
			if (!member.hasFlag(512)) {
				continue;
			}
			return false;
		}
		return true;
	}

	public final void applyFrame() {
	}

	public final byte[][] getBoxes() {
		return null;
	}

	public final boolean update() {
		if (hasFlag(8)) {
			if (isBlocked()) {
				return false;
			}
			stateTimer++;
			notifyMembers(false);

			// While the end countdown runs, the cooldowns and chooseState are paused; the update
			// on which it reaches zero is the only one that returns true.
			if (stats[28] > 0) {
				stats[28]--;
				if (stats[28] == 0) {
					if (stats[21] == 1) {
						for (int i = 0; i < memberCount; i++) {
							Actor member;
							if ((member = Game.getActor(members[i])) == null) {
								continue;
							}
							if (member.hasFlag(4096)) {
								continue;
							}
							if (member instanceof Enemy) {
								member.setState((short) 12);
							}
						}
					}
					resetCollisionFlags();
					setFlag(4096);
					return true;
				}
				return false;
			}
			if (stats[25] > 0) {
				stats[25]--;
			}
			if (stats[26] > 0) {
				stats[26]--;
			}
			if (chooseState()) {
				if (stats[27] <= 0) {
					// A countdown of at least one frame makes sure the finish branch runs on a
					// later update, even when stats[27] is zero or negative.
					stats[28] = 1;
				} else {
					stats[28] = stats[27];
				}
				setFlag(8192);
			}
		}
		return false;
	}

	public final boolean chooseState() {
		// Checks in priority order: all members idle gives 0, an expired stats[25] cooldown gives
		// 1, and an expired stats[26] cooldown gives 2; a zero in stats[22] or stats[23] disables
		// that state.
		state = -1;
		if (allMembersIdle()) {
			state = 0;
		} else if (stats[22] > 0 && stats[25] == 0) {
			state = 1;
		} else if (stats[23] > 0 && stats[26] == 0) {
			state = 2;
		}
		if (state != -1) {
			return true;
		}
		return false;
	}

	public final boolean isPassable() {
		return false;
	}

	public final void activate() {
		if (hasFlag(8) || hasFlag(4096)) {
			return;
		}
		stateTimer = 0;
		// Loading the cooldowns here means state 1 can first be chosen only after stats[22]
		// updates.
		stats[25] = stats[22];
		stats[26] = stats[23];

		Game.lockCamera(getBounds(), 15);
		int musicId = 14;
		if (stats[20] == 1) {
			musicId = 15;
		}
		Game.setMusicTrack(musicId);

		for (int i = 0; i < memberCount; i++) {
			Actor member;
			if ((member = Game.getActor(members[i])) == null) {
				continue;
			}
			if (member.hasFlag(4096)) {
				continue;
			}
			// Only members with trigger type 0 are armed at once; the others wait for
			// notifyMembers.
			if (member.attrs[16] != 0) {
				continue;
			}
			member.setCollisionFlags();
		}

		setCollisionFlags();
		Game.leader = this;
	}

	public final void notifyMembers(boolean checkIdle) {
		for (int i = 0; i < memberCount; i++) {
			Actor member;
			if ((member = Game.getActor(members[i])) == null) {
				continue;
			}
			if (member.hasFlag(4096)) {
				continue;
			}
			if (member.hasFlag(8) || member.hasFlag(16)) {
				continue;
			}
			// checkIdle limits the pass to members that are triggered by overlapping the player
			// box.
			if (checkIdle && member.attrs[16] != 1) {
				continue;
			}
			Actor ref;
			switch (member.attrs[16]) {
				case 1: {
					if (MathUtil.intersects(Game.playerBox, member.getBounds())) {
						member.setCollisionFlags();
					}
					break;
				}
				case 2: {
					if ((ref = Game.getActor(member.attrs[18])) == null) {
						continue;
					}
					if (ref.hasFlag(4096)) {
						member.setCollisionFlags();
					}
					break;
				}
				case 3: {
					// attrs[17] is scaled like the leader's own timers; for example, 2 with a
					// FRAME_TICKS of 100 waits until stateTimer reaches 20.
					if (stateTimer >= (member.attrs[17] * 1000 / Game.FRAME_TICKS)) {
						member.setCollisionFlags();
					}
					break;
				}
				case 4: {
					if ((ref = Game.getActor(member.attrs[18])) == null) {
						continue;
					}
					if (ref.stats[4] < member.attrs[17]) {
						member.setCollisionFlags();
					}
					break;
				}
				default:
					break;
			}
		}
	}

	public final void initStats() {
		stats = new short[29];
		stats[19] = attrs[14];
		stats[20] = attrs[15];
		stats[21] = attrs[16];
		// Durations are scaled by 1000 / Game.FRAME_TICKS and cast to short, so only the low 16
		// bits of a large result survive.
		stats[22] = (short) (attrs[17] * 1000 / Game.FRAME_TICKS);
		stats[23] = (short) (attrs[18] * 1000 / Game.FRAME_TICKS);
		stats[24] = attrs[19];
		stats[27] = (short) (attrs[20] * 1000 / Game.FRAME_TICKS);
	}

	public final void paint(Graphics g, int px, int py) {
	}

	public final boolean isFlying() {
		return false;
	}
}
