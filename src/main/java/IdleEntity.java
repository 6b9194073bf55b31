/**
 * Actor that has no boxes, never flies or lets others pass, and whose update always returns false.
 */
public final class IdleEntity extends Actor {

	public final void applyFrame() {
	}

	public final boolean isFlying() {
		return false;
	}

	public final boolean isPassable() {
		return false;
	}

	public final boolean update() {
		if (isBlocked()) {
			return false;
		}
		return false;
	}

	public final byte[][] getBoxes() {
		return null;
	}

	public final void initStats() {
	}

}
