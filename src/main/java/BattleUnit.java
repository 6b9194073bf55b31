/*
 * Runs a player-controlled fighter once per frame. update() first turns held keys and completed
 * key sequences into actionState (chooseAction) and derives facing from it (updateFacing). It then
 * keeps the combo counter and score-based stats[20] bonus, and dispatches on the state in attrs[3]
 * to one handler per state. Handlers move between states only through setState, which resets
 * per-state counters, picks the frame row from stateFrames and copies the row's frame delay into
 * stats[2], the step size given to moveWithCollision. While mount is set, every frame query reads
 * the mount's sprite sheet at row attrs[7] + mount.getType(). attackNearby, findTarget and
 * hitObjects test getAttackRect against Game's actor lists and deal damage through canCollideWith.
 */
import javax.microedition.lcdui.Graphics;

/** Player-controlled fighter: turns held keys into actions and runs one handler per state each frame. Can ride a mount, whose animations then drive its frames. */
public final class BattleUnit extends Actor
{
	/**
	 * Row index is the state number; applyFrame passes element 0 of the row to setFrame. Rows 12
	 * and 13 hold 13 and 12, row 25 holds 27, and row 36 holds 20, so the value is not always the
	 * index. There are 39 rows, and the empty ones (26-28, 30-32, 35) match states that update()
	 * never dispatches; setState must not be given those states, because applyFrame reads element
	 * 0.
	 */
	public static final short[][] stateFrames =
	{
		{
			0
		},
		{
		1
        }
		,
        {
            2
        }
		,
        {
            3
        }
		,
        {
            4
        }
		,
        {
            5
        }
		,
        {
            6
        }
		,
        {
            7
        }
		,
        {
            8
        }
		,
        {
            9
        }
		,
        {
            10
        }
		,
        {
            11
        }
		,
        {
            13
        }
		,
        {
            12
        }
		,
        {
            14
        }
		,
        {
            15
        }
		,
        {
            16
        }
		,
        {
            17
        }
		,
        {
            18
        }
		,
        {
            19
        }
		,
        {
            20
        }
		,
        {
            21
        }
		,
        {
            22
        }
		,
        {
            23
        }
		,
        {
            24
        }
		,
        {
            27
        }
		,
        new short[0],
		new short[0],
		new short[0],
		{
		31
        }
		,
        new short[0],
		new short[0],
		new short[0],
		{
		34
        }
		,
        {
            34
        }
		,
        new short[0],
		{
		20
        }
		,
        {
            36
        }
		,
        {
            37
        }
	};

	/** When mounted, frame data comes from the mount's animation set. */
	public final boolean isFrameReached()
	{
		// Unmounted actors use Actor's logic. Mounted ones read the mount's sheet (index
		// mount.attrs[6]) at the rider's row shifted by the mount type, at frame animOffset[0].
		if (mount == null) {
			return super.isFrameReached();
		}
		boolean visible = Actor.animations[mount.attrs[6]].isVisibleAt(attrs[7]+mount.getType(), animOffset[0]);
		// True only on the first sub-tick of a frame (animOffset[1] == 0) for which isVisibleAt
		// holds. update() then moves animOffset[1] off zero with getFrameStep, so the event fires
		// once per frame.
		if (animOffset[1] == 0 && visible) {
			return true;
		}
		return false;
	}

	public final boolean hasFrameEvent()
	{
		if (mount == null) {
			return super.hasFrameEvent();
		}
		// The same high nibble is read elsewhere as totalHits to size the extra damage, so any
		// nonzero value marks a hit frame.
		int hit = Actor.animations[mount.attrs[6]].getNibbleHigh(attrs[7]+mount.getType(), animOffset[0]);
		if (animOffset[1] == 0 && hit != 0) {
			return true;
		}
		return false;
	}

	public final int getFrameRange()
	{
		if (mount == null) {
			return super.getFrameRange();
		}
		return Actor.animations[mount.attrs[6]].getNibbleMid(attrs[7]+mount.getType(), animOffset[0]);
	}

	public final short[] getAttackRect()
	{
		if (mount == null) {
			return super.getAttackRect();
		}
		// Reads rect slot 2 of the mount's sheet. When facing flag attrs[15] is 1, both elements 0
		// and 2 are shifted by |x0 + x2|. For example x0 = -10 and x2 = 4 give a shift of 6, which
		// yields -4 and 10. The rect is then moved to the actor's position attrs[8], attrs[9].
		short[] hurtbox = Actor.animations[mount.attrs[6]].getSlotValues((byte) 2, attrs[7]+mount.getType(), animOffset[0]);
		if (hurtbox[0] != 0 || hurtbox[0] != hurtbox[2]) {
			if (attrs[15] == 1) {
				short difference = (short) (hurtbox[0]+hurtbox[2]);
				if (difference < 0) {
					difference = (short) (-difference);
				}
				hurtbox[0] += difference;
				hurtbox[2] += difference;
			}
		}
		MathUtil.offsetRect(hurtbox, attrs[8], attrs[9]);
		return hurtbox;
	}

	public final void syncAnimation()
	{
		if (mount == null) {
			super.syncAnimation();
			return;
		}
		// Leaves animOffset untouched when the atlas index is 0 or less, when the row is negative,
		// or when the sheet slot is empty. Otherwise the sheet's advance updates the frame and
		// sub-tick in animOffset.
		short atlas = mount.attrs[6];
		short frame = (short) (attrs[7]+mount.getType());
		if (atlas <= 0 || frame < 0) {
			return;
		}
		SpriteSheet sheet = Actor.animations[atlas];
		if (sheet == null) {
			return;
		}
		sheet.advance(frame, animOffset);
	}

	public final int getFrameDelay()
	{
		if (mount == null) {
			return super.getFrameDelay();
		}
		// setState stores this row value in stats[2], so while mounted the move step of every
		// moving state comes from the mount's sheet.
		SpriteSheet sheet = Actor.animations[mount.attrs[6]];
		return sheet.getRowValue(attrs[7]+mount.getType());
	}

	public final int getTriggerFrame()
	{
		if (mount == null) {
			// The unmounted path reads the actor's own sheet directly. The value is added to 13 to
			// choose the hit-reaction state of a struck actor.
			return Actor.animations[attrs[6]].getNibbleLow(attrs[7], animOffset[0]);
		}
		SpriteSheet sheet = Actor.animations[mount.attrs[6]];
		return sheet.getNibbleLow(attrs[7]+mount.getType(), animOffset[0]);
	}

	public final void initStats()
	{
		// Must run before setState or update, because both write into stats. Health stats[4] and
		// its maximum stats[5] start at attrs[20], and stats[8] is the attack power that
		// canCollideWith subtracts from a target. score, livesEarned and flashTimer are static, so
		// this resets them for every BattleUnit.
		livesEarned = 0;
		stats = new short[22];
		defaultDirection = attrs[14];
		defaultFlip = attrs[15];
		stats[8] = attrs[21];
		stats[4] = stats[5] = attrs[20];
		stats[6] = 0;
		stats[7] = attrs[20];
		stats[20] = attrs[22];
		stats[21] = attrs[23];
		score = 0;
		flashTimer = -1;
	}

	/** Applies the frame row for the current state; state 100 uses row 1. */
	public final void applyFrame()
	{
		// stateFrames has only 39 rows, so state 100 cannot index it.
		if (attrs[3] == 100) {
			super.setFrame((short) 1);
			return;
		}
		super.setFrame(stateFrames[attrs[3]][0]);
	}

	public final boolean update()
	{
		// Order matters: updateFacing derives defaultFlip, defaultDirection and blocked from the
		// actionState that chooseAction has just set.
		chooseAction();
		updateFacing();
		// tickCount holds hits × 20 plus the frames since the last hit, because attackNearby adds
		// 20 and rounds down. After 3 hits it is 60; 19 quiet frames later it reaches 79, and 79 %
		// 20 == 19 records 3 in Game.bestCombo if that is higher and ends the combo. Frames in
		// state 20 do not count.
		if (attrs[3] != 20) {
			tickCount += 1;
		}
		if (tickCount % 20 == 19) {
			if (tickCount / 20 > Game.bestCombo) {
				Game.bestCombo = tickCount / 20;
			}
			tickCount = 0;
		}
		// each further 60000 points adds one to stats[20]
		if (score >= (livesEarned + 1) * 60000 && isAnimFinished())
		{
			stats[20] += 1;
			livesEarned += 1;
			if (attrs[3] != 37) {
				setState((short) 20);
			}
			Game.showText(1, ":1", 2031360, 16711680);
			return false;
		}
		if (isFrameReached()) {
			previewMove();
		}
		// Set to 40 by setState for states 20, 33 and 34, and counted down to -1. Negative means
		// no flashing. paint and isPassable read it.
		if (flashTimer >= 0) {
			flashTimer -= 1;
		}
		// Per-state handler dispatch; several states share a handler.
		switch (attrs[3])
		{
		case 0: 		updateIdle();     break;
		case 1: 		walk();      break;
		case 2: 		updateGuard();      break;
		case 3: 		updateCharge();      break;
		case 4: 		updateBlock();      break;
		case 5: 
		case 6: 
		case 7: 		updateAttack();      break;
		case 8: 		updateCombo();      break;
		case 9: 		updateLunge();    break;
		case 10: 		updateSpin();     break;
		case 11: 		updateEvade();    break;
		case 12: 		updateFlinch();      break;
		case 13: 		updateLeap();      break;
		case 14: 				updateWindup();    break;
		case 15: 
		case 16: 
		case 17: 				updateProjectile();    break;
		case 18: 		updateThrow();      break;
		case 19: 		updateRest();      break;
		case 20: 		updateCast();      break;
		case 21: 		updateRetreat();      break;
		case 22: 		updateRoar();      break;
		case 23: 
		case 24: 				updateDash();      break;
		case 25: 		updateSlam();      break;
		case 29: 		updateStomp();    break;
		case 33: 
		case 34: 
			onDeath();
			break;
		case 36: 				updateEnrage();     break;
		case 37: 			updateHeal();     break;
		case 38: 			updateBurst();   break;
		case 100: 				onFinish();     break;
		default:
			break;
		}
		// While a hit has landed (hitFlag), the sub-tick is not advanced here.
		if (isFrameReached() && !hitFlag) {
			animOffset[1] += getFrameStep();
		}
		// Tile value 3 on layer 2 under the actor adds effect 10 once on entry. Leaving the tile
		// clears ready and removes effect slot 0. While ready, setState swaps that effect between
		// ids 10 and 11.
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

	public final void updateIdle()
	{
		switch (actionState)
		{
		case 0:
			// setState zeroes stateTimer, so 41 consecutive frames without input in idle lead to
			// state 21.
			stateTimer += 1;
			if (stateTimer > 40) {
				setState((short) 21);
				return;
			}
			break;
		// Directional actions 1-8 lead to state 1. When the wanted direction differs from the
		// current one, the actor turns before switching.
		case 1: 		case 2: 		case 3: 		case 4: 		case 5: 		case 6: 		case 7: 		case 8:
			if (attrs[14] != defaultDirection) {
				applyFlip();
				applyDirection();
				setState((short) 1);
			}
			else {
				setState((short) 1);
			}
			break;
		case 9: 		case 10: 		case 11: 		case 12: 		case 13: 		case 14: 		case 15: 		case 16:
			setState((short) 2);
			break;
		case 17:
			setState((short) 3);
			break;
		case 18:
			// Tries each entry of Game.listIndices in order and grabs the first whose canGrab
			// accepts this actor; getActor must return a ShooterEntity there or the cast throws. A
			// grab switches the player to 19; with no taker the player starts the first chain
			// attack, state 5.
			int count = 0;
			for (int i = 0; i < Game.listCount; i += 1)
			{
				ShooterEntity e = (ShooterEntity) Game.getActor(Game.listIndices[i]);
				if (e != null && 
						e.canGrab(this))
				{
					e.setState(Game.playerAction);
					count = 1;
					break;
				}
			}
			if (count == 0) {
				setState((short) 5);
			} else {
				setState((short) 19);
			}
			break;
		case 19:
			setState((short) 11);
			break;
		case 20:
			setState((short) 12);
			break;
		default:
			break;
		}
	}

	public final void walk()
	{
		// On a reached frame with no held target, the first passable actor in the attack rect is
		// pinned. It gets state 10, is turned opposite to this actor's flip, and is placed one
		// unit to the side the flip selects (x - 1 for flip 0, x + 1 for flip 1) and one unit up.
		// The player then enters state 14.
		if (isFrameReached())
		{
			if (targetIndex == -1 && 	findTarget(0))
			{
				Game.actors[targetIndex].defaultFlip = invertBit(attrs[15]);
				Game.actors[targetIndex].setState((short) 10);
				if (attrs[15] == 0) {
					Game.actors[targetIndex].attrs[8] = (short) (attrs[8] - 1);
				}
				else {
					Game.actors[targetIndex].attrs[8] = (short) (attrs[8] + 1);
				}
				Game.actors[targetIndex].attrs[9] = (short) (attrs[9] - 1);
				setState((short) 14);
				return;
			}
		}
		// blocked is set by updateFacing when the input points opposite the current direction, so
		// reversing drops to idle for a frame instead of walking backwards.
		if (blocked)
		{
			setState((short) 0);
			return;
		}
		switch (actionState)
		{
		case 0:
			setState((short) 0);
			break;
		case 1: 		case 2: 		case 3: 		case 4: 		case 5: 		case 6: 		case 7: 		case 8:
			if (attrs[14] != defaultDirection)
			{
				applyFlip();
				applyDirection();
			}
			moveWithCollision(attrs[14], stats[2], stats[2]);
			break;
		case 9: 		case 10: 		case 11: 		case 12: 		case 13: 		case 14: 		case 15: 		case 16:
			break;
		case 17:
			setState((short) 3);
			break;
		case 18:
			setState((short) 5);
			break;
		case 19:
			setState((short) 11);
			break;
		case 20:
			setState((short) 12);
			break;
		default:
			break;
		}
	}

	public final void updateGuard()
	{
		if (blocked) {
			setState((short) 0);
			return;
		}
		switch (actionState)
		{
		case 0:
			// Input-free frames count stateTimer down from -1. setState leaves it at 0, so frames
			// one to six give -1 to -6, and on the sixth the value -6 < -5 returns to idle while
			// the step still moves this frame.
			if (stateTimer > 0) {
				stateTimer = -1;
			} else {
				stateTimer -= 1;
			}
			if (stateTimer < -5) {
				setState((short) 0);
			}
			moveWithCollision(attrs[14], stats[2], stats[2]);
			break;
		case 1: 		case 2: 		case 3: 		case 4: 		case 5: 		case 6: 		case 7: 		case 8:
			if (attrs[14] != defaultDirection)
			{
				applyFlip();
				applyDirection();
			}
			moveWithCollision(attrs[14], stats[2], stats[2]);
			break;
		case 9: 		case 10: 		case 11: 		case 12: 		case 13: 		case 14: 		case 15: 		case 16:
			if (attrs[14] != defaultDirection)
			{
				applyFlip();
				applyDirection();
			}
			moveWithCollision(attrs[14], stats[2], stats[2]);
			break;
		case 17:
			setState((short) 4);
			break;
		case 18:
			// Faces the side chosen by the current flip before the lunge state 9.
			defaultDirection = selectBit(attrs[15]);
			applyDirection();
			setState((short) 9);
			break;
		case 19:
			setState((short) 11);
			break;
		case 20:
			setState((short) 12);
			break;
		default:
			break;
		}
	}

	public final void updateCharge()
	{
		switch (actionState)
		{
		case 0:
			if (isAnimFinished()) {
				setState((short) 0);
			} break;
		case 1: 		case 2: 		case 5: 		case 6: 		case 7: 		case 8:
			if (isAnimFinished()) {
				setState((short) 1);
			}
			if (attrs[14] != defaultDirection)
			{
				applyFlip();
				applyDirection();
			}
			moveWithCollision(attrs[14], stats[2], stats[2]);
			break;
		// Actions 3, 11 and 25 force facing 0 (and 4, 12 and 26 force facing 1) at the next
		// reached frame, then leap into state 13.
		case 3: 		case 11: 		case 25:
			if (isFrameReached())
			{
				defaultFlip = 0;
				defaultDirection = 0;
				applyFlip();
				applyDirection();
				setState((short) 13);
				return;
			}
			break;
		case 4: 		case 12: 		case 26:
			if (isFrameReached())
			{
				defaultFlip = 1;
				defaultDirection = 1;
				applyFlip();
				applyDirection();
				setState((short) 13);
			}
			break;
		case 9: 		case 10: 		case 13: 		case 14: 		case 15: 		case 16:
			if (isAnimFinished()) {
				setState((short) 2);
			}
			if (attrs[14] != defaultDirection)
			{
				applyFlip();
				applyDirection();
			}
			moveWithCollision(attrs[14], stats[2], stats[2]);
			break;
		case 17:
			if (isAnimFinished()) {
				setState((short) 0);
			} break;
		case 18:
			// Faces the side chosen by the current flip at the next reached frame, then enters the
			// combo state 8.
			if (isFrameReached())
			{
				defaultDirection = selectBit(attrs[15]);
				applyDirection();
				setState((short) 8);
			}
			break;
		case 19:
			if (isAnimFinished()) {
				setState((short) 0);
			} break;
		case 20:
			if (isAnimFinished()) {
				setState((short) 0);
			} break;
		case 21:
			setState((short) 13);
			break;
		default:
			break;
		}
	}

	public final void updateBlock()
	{
		switch (actionState)
		{
		case 0:
			if (isAnimFinished()) {
				setState((short) 0);
			}
			moveWithCollision(attrs[14], stats[2], stats[2]);
			break;
		case 1: 		case 2: 		case 3: 		case 4: 		case 5: 		case 6: 		case 7: 		case 8:
			if (isAnimFinished()) {
				setState((short) 2);
			}
			moveWithCollision(attrs[14], stats[2], stats[2]);
			break;
		case 9: 		case 10: 		case 11: 		case 12: 		case 13: 		case 14: 		case 15: 		case 16:
			if (isAnimFinished()) {
				setState((short) 2);
			}
			moveWithCollision(attrs[14], stats[2], stats[2]);
			break;
		case 17:
			if (isAnimFinished()) {
				setState((short) 0);
			} break;
		case 18:
			// Same turn as in updateCharge, but it leads to the spin state 10.
			if (isFrameReached())
			{
				defaultDirection = selectBit(attrs[15]);
				applyDirection();
				setState((short) 10);
			}
			break;
		case 19:
			if (isAnimFinished()) {
				setState((short) 0);
			} break;
		case 20:
			if (isAnimFinished()) {
				setState((short) 0);
			} break;
		case 21:
			if (isAnimFinished()) {
				setState((short) 0);
			} break;
		default:
			break;
		}
	}

	public final void updateAttack()
	{
		// A mounted actor whose mount has stats[13] >= 0 fires through the mount on event frames,
		// using rect elements 0 and 1 and the actor's y. Every other case strikes in melee. In
		// both cases the default direction is reset to the flip side.
		if (isFrameReached())
		{
			if (mount != null && mount.stats[13] >= 0) {
				if (mount != null && hasFrameEvent())
				{
					short startX = getAttackRect()[0];
					short endX = getAttackRect()[1];
					mount.fire(attrs[15] == 1, startX, attrs[9], Math.abs(endX - attrs[9]));
				}
			} else {
				attackNearby();
			}
			defaultDirection = selectBit(attrs[15]);
			applyDirection();
		}
		switch (actionState)
		{
		case 0:
			if (isAnimFinished()) {
				// Chain rule: a landed hit plus a buffered holdCount advances comboStep, and
				// states 5, 6 and 7 are 5 + comboStep. For example, state 5 with a hit and
				// holdCount 1 goes to state 6, while past step 2 it returns to idle. setState for
				// 5-7 reseeds comboStep to 0, 1 or 2 and zeroes holdCount.
				if (hitFlag && holdCount > 0)
				{
					holdCount -= 1;
					comboStep += 1;
					if (comboStep > 2)
					{
						comboStep = 0;
						setState((short) 0);
					} else {
						setState((short) (5+comboStep));
					}
				} else {
					setState((short) 0);
				}
			}
			break;
		case 1: 		case 9: 		case 23:
			// In mode 1, findTarget looks for an actor whose isFlying holds; the grab then goes to
			// state 18 facing the flip side.
			if (targetIndex == -1 && 			findTarget(1))
			{
				if (defaultFlip == 0) {
					defaultDirection = 0;
				}
				else {
					defaultDirection = 1;
				}
				applyFlip();
				applyDirection();
				setState((short) 18);
				return;
			}
			break;
		case 2: 		case 10: 		case 24:
			// Same grab, but it turns the actor to the opposite side first.
			if (targetIndex == -1 && 			findTarget(1))
			{
				if (defaultFlip == 0)
				{
					defaultFlip = 1;
					defaultDirection = 1;
				}
				else
				{
					defaultFlip = 0;
					defaultDirection = 0;
				}
				applyFlip();
				applyDirection();
				setState((short) 18);
				return;
			}
			break;
		case 3: 		case 4: 		case 5: 		case 6: 		case 7: 		case 8:
			if (isAnimFinished()) {
				setState((short) 1);
			}
			if (attrs[14] != defaultDirection)
			{
				applyFlip();
				applyDirection();
			}
			return;
		case 11: 		case 12: 		case 13: 		case 14: 		case 15: 		case 16:
			if (isAnimFinished()) {
				setState((short) 2);
			}
			if (attrs[14] != defaultDirection)
			{
				applyFlip();
				applyDirection();
			}
			return;
		case 17:
			setState((short) 3);
			break;
		case 18:
			// Each frame with action 18 buffers one press. When the animation ends, a landed hit
			// spends one press to advance the chain; otherwise the chain restarts. Both branches
			// enter 5 + comboStep, so a step of 3 wraps to state 5.
			holdCount += 1;
			if (isAnimFinished()) {
				if (hitFlag && holdCount > 0)
				{
					holdCount -= 1;
					comboStep += 1;
				} else {
					comboStep = 0;
				}
				if (comboStep > 2)
				{
					comboStep = 0;
					setState((short) (5+comboStep));
				} else {
					setState((short) (5+comboStep));
				}
			}
			break;
		case 19:
			setState((short) 11);
			break;
		case 20:
			setState((short) 12);
			return;
		case 21:
			return;
		default:
			break;
		}
	}

	public final void updateCombo()
	{
		// The handler runs every frame, but attackNearby only acts on hit-event frames. The input
		// then chooses idle, walk (1) or guard (2) once the animation ends.
		attackNearby();
		switch (actionState)
		{
		case 0:
			if (isAnimFinished()) {
				setState((short) 0);
			} break;
		case 1: 		case 2: 		case 3: 		case 4: 		case 5: 		case 6: 		case 7: 		case 8:
			if (isAnimFinished()) {
				setState((short) 1);
			} break;
		case 9: 		case 10: 		case 11: 		case 12: 		case 13: 		case 14: 		case 15: 		case 16:
			if (isAnimFinished()) {
				setState((short) 2);
			} break;
		case 17:
			if (isAnimFinished()) {
				setState((short) 0);
			} break;
		case 18:
			if (isAnimFinished()) {
				setState((short) 0);
			} break;
		case 19:
			if (isAnimFinished()) {
				setState((short) 0);
			} break;
		case 20:
			if (isAnimFinished()) {
				setState((short) 0);
			} break;
		case 21:
			if (isAnimFinished()) {
				setState((short) 0);
			} break;
		default:
			break;
		}
	}

	public final void updateLunge()
	{
		// Same melee-then-return pattern as updateCombo, with movement at the row's step size each
		// frame.
		attackNearby();
		switch (actionState)
		{
		case 0:
			if (isAnimFinished()) {
				setState((short) 0);
			}
			moveWithCollision(attrs[14], stats[2], stats[2]);
			break;
		case 1: 		case 2: 		case 3: 		case 4: 		case 5: 		case 6: 		case 7: 		case 8:
			if (isAnimFinished()) {
				setState((short) 2);
			}
			moveWithCollision(attrs[14], stats[2], stats[2]);
			break;
		case 9: 		case 10: 		case 11: 		case 12: 		case 13: 		case 14: 		case 15: 		case 16:
			if (isAnimFinished()) {
				setState((short) 2);
			}
			moveWithCollision(attrs[14], stats[2], stats[2]);
			break;
		case 17:
			if (isAnimFinished()) {
				setState((short) 0);
			} break;
		case 18:
			if (isAnimFinished()) {
				setState((short) 0);
			} break;
		case 19:
			if (isAnimFinished()) {
				setState((short) 0);
			} break;
		case 20:
			if (isAnimFinished()) {
				setState((short) 0);
			} break;
		case 21:
			if (isAnimFinished()) {
				setState((short) 0);
			} break;
		default:
			break;
		}
	}

	public final void updateSpin()
	{
		// Identical in behaviour to updateLunge apart from the state that dispatches it.
		attackNearby();
		switch (actionState)
		{
		case 0:
			if (isAnimFinished()) {
				setState((short) 0);
			}
			moveWithCollision(attrs[14], stats[2], stats[2]);
			break;
		case 1: 		case 2: 		case 3: 		case 4: 		case 5: 		case 6: 		case 7: 		case 8:
			if (isAnimFinished()) {
				setState((short) 2);
			}
			moveWithCollision(attrs[14], stats[2], stats[2]);
			break;
		case 9: 		case 10: 		case 11: 		case 12: 		case 13: 		case 14: 		case 15: 		case 16:
			if (isAnimFinished()) {
				setState((short) 2);
			}
			moveWithCollision(attrs[14], stats[2], stats[2]);
			break;
		case 17:
			if (isAnimFinished()) {
				setState((short) 0);
			} break;
		case 18:
			if (isAnimFinished()) {
				setState((short) 0);
			} break;
		case 19:
			if (isAnimFinished()) {
				setState((short) 0);
			} break;
		case 20:
			if (isAnimFinished()) {
				setState((short) 0);
			} break;
		case 21:
			if (isAnimFinished()) {
				setState((short) 0);
			} break;
		default:
			break;
		}
	}

	/** Costs 100 of stats[4] on entry; falls back to idle when that is not available. */
	public final void updateEvade()
	{
		// stateTimer is 1 on the first frame after setState. With stats[4] = 150 the evade leaves
		// 50; with 80 it returns to idle at no cost.
		stateTimer += 1;
		if (stateTimer == 1 && stats[4] - 100 < 0)
		{
			setState((short) 0);
			return;
		}
		if (stateTimer == 1)
		{
			stats[4] -= 100;
			if (mount != null) {
				mount.checkTrigger();
			}
		}
		attackNearby();
		if (isAnimFinished()) {
			setState((short) 0);
		}
	}

	public final void updateFlinch()
	{
		stateTimer += 1;
		attackNearby();
		if (isAnimFinished()) {
			setState((short) 0);
		}
		moveWithCollision(attrs[14], stats[2], stats[2]);
	}

	public final void updateLeap()
	{
		attackNearby();
		if (isAnimFinished()) {
			setState((short) 0);
		}
		moveWithCollision(attrs[14], stats[2], stats[2]);
	}

	public final void updateWindup()
	{
		// A side input held for more than three frames (stateTimer 4) turns the actor and starts
		// the grab state 18. Sequence actions 25 and 26 do this at once.
		stateTimer += 1;
		switch (actionState)
		{
		case 0:
			return;
		case 1: 		case 2: 		case 5: 		case 6: 		case 7: 		case 8:
			return;
		case 3: 		case 11:
			if (stateTimer > 3)
			{
				defaultFlip = 0;
				defaultDirection = 0;
				applyFlip();
				applyDirection();
				setState((short) 18);
				return;
			}
			break;
		case 4: 		case 12:
			if (stateTimer > 3)
			{
				defaultFlip = 1;
				defaultDirection = 1;
				applyFlip();
				applyDirection();
				setState((short) 18);
				return;
			}
			break;
		case 9: 		case 10: 		case 13: 		case 14: 		case 15: 		case 16:
			return;
		case 17:
			return;
		case 18:
			// A grab in the windup state throws by entering state 15 + comboStep, one of the
			// projectile states 15-17.
			setState((short) (15+comboStep));
			return;
		case 19:
			setState((short) 11);
			return;
		case 20:
			setState((short) 12);
			return;
		case 25:
			defaultFlip = 0;
			defaultDirection = 0;
			applyFlip();
			applyDirection();
			setState((short) 18);
			return;
		case 26:
			defaultFlip = 1;
			defaultDirection = 1;
			applyFlip();
			applyDirection();
			setState((short) 18);
			break;
		default:
			break;
		}
	}

	public final void updateProjectile()
	{
		// Copies the current facing into the defaults so the applyFlip and applyDirection calls
		// inside setState keep it.
		defaultDirection = attrs[14];
		defaultFlip = attrs[15];
		if (isFrameReached())
		{
			Game.sound.play(1);
			// On the trigger frame the held actor is turned, sent to hit state 13 + trigger, and
			// damaged with no extra amount.
			if (targetIndex != -1)
			{
				Game.actors[targetIndex].defaultDirection = selectBit(attrs[15]);
				Game.actors[targetIndex].defaultFlip = invertBit(attrs[15]);
				Game.actors[targetIndex].setState((short) (13+getTriggerFrame()));
				Game.actors[targetIndex].canCollideWith(this, 0);
			}
		}
		if (isAnimFinished())
		{
			// After throws one and two the actor returns to windup (14) for another; the third
			// resets comboStep and goes idle. A held actor that ended in state 12 is released and
			// also ends the sequence.
			comboStep += 1;
			if (comboStep > 2)
			{
				comboStep = 0;
				setState((short) 0);
			}
			else {
				setState((short) 14);
			}
			if (targetIndex != -1 && Game.actors[targetIndex].attrs[3] == 12)
			{
				targetIndex = -1;
				setState((short) 0);
			}
		}
	}

	public final void updateRest()
	{
		if (isAnimFinished()) {
			setState((short) 0);
		}
	}

	public final void updateThrow()
	{
		// Places the held actor one unit to the flip side and one unit up, in state 20. It is then
		// damaged with an extra (high nibble − 1) × 20; a nibble of 3 adds 40.
		if (isFrameReached() && targetIndex != -1)
		{
			Game.actors[targetIndex].defaultDirection = selectBit(attrs[15]);
			Game.actors[targetIndex].defaultFlip = attrs[15];
			if (attrs[15] == 0) {
				Game.actors[targetIndex].attrs[8] = (short) (attrs[8] - 1);
			}
			else {
				Game.actors[targetIndex].attrs[8] = (short) (attrs[8] + 1);
			}
			Game.actors[targetIndex].attrs[9] = (short) (attrs[9] - 1);
			Game.actors[targetIndex].setState((short) 20);
			int totalHits = 0;
			if (mount == null) {
				totalHits = Actor.animations[attrs[6]].getNibbleHigh(attrs[7], animOffset[0]);
			} else {
				totalHits = Actor.animations[mount.attrs[6]].getNibbleHigh(attrs[7]+mount.getType(), animOffset[0]);
			}
			Game.actors[targetIndex].canCollideWith(this, (totalHits - 1) * 20);
		}
		if (isAnimFinished()) {
			setState((short) 0);
		}
		switch (actionState)
		{
		// Unlike most handlers, this one lets action 20 interrupt the throw.
		case 20:
			setState((short) 12);
			break;
		default:
			break;
		}
	}

	public final void updateCast()
	{
		attackNearby();
		if (isAnimFinished()) {
			setState((short) 0);
		}
	}

	public final void updateRoar()
	{
		if (isAnimFinished()) {
			setState((short) 0);
		}
		moveWithCollision(attrs[14], stats[2], stats[2]);
	}

	public final void updateRetreat()
	{
		if (isAnimFinished()) {
			setState((short) 0);
		}
		// Any input at all leaves this state at once.
		if (actionState > 0) {
			setState((short) 0);
		}
	}

	public final void updateDash()
	{
		if (isAnimFinished()) {
			setState((short) 0);
		}
		moveWithCollision(attrs[14], stats[2], stats[2]);
	}

	public final void updateSlam()
	{
		// Slam and stomp both end in state 22, not idle.
		if (isAnimFinished()) {
			setState((short) 22);
		}
		moveWithCollision(attrs[14], stats[2], stats[2]);
	}

	public final void updateStomp()
	{
		if (isAnimFinished()) {
			setState((short) 22);
		}
		moveWithCollision(attrs[14], stats[2], stats[2]);
	}

	/** At the end of the death animation takes one from stats[20]; at zero the actor is flagged removed, otherwise health is restored and state 38 follows. */
	public final void onDeath()
	{
		if (isAnimFinished())
		{
			// Flag 4096 is checked by paint, isPassable, isFlying, canCollideWith and applyDamage.
			// Clearing flags 16 and 8 also fails the first checks of isPassable and isFlying. A
			// revive restores health to stats[5].
			stats[20] -= 1;
			if (stats[20] <= 0)
			{
				setFlag(4096);
				clearFlag(16);
				clearFlag(8);
			}
			else {
				stats[4] = stats[5];
				setState((short) 38);
			}
		}
		moveWithCollision(attrs[14], stats[2], stats[2]);
	}

	public final void updateEnrage()
	{
		// Applied every frame of this state. Nothing in this class but initStats sets stats[8] or
		// stats[20] back afterwards.
		stats[8] = (short) (attrs[21] + 5000);
		stats[20] = 10;
		attackNearby();
		if (isAnimFinished()) {
			setState((short) 0);
		}
	}

	public final void updateHeal()
	{
		switch (actionState)
		{
		case 0:
			// Each branch fixes the step at 12 and sets a default direction from the input (1, 5
			// or 7) before the shared strike and move.
			stats[2] = 12;
			defaultDirection = 1;
			applyDirection();
			break;
		case 1: 		case 6: 		case 9: 		case 14:
			stats[2] = 12;
			defaultDirection = 5;
			applyDirection();
			break;
		case 2: 		case 8: 		case 10: 		case 16:
			stats[2] = 12;
			defaultDirection = 7;
			applyDirection();
			break;
		case 3: 		case 11:
			stats[2] = 12;
			defaultDirection = 1;
			applyDirection();
			break;
		case 4: 		case 12:
			stats[2] = 12;
			defaultDirection = 1;
			applyDirection();
			break;
		case 5: 		case 13:
			stats[2] = 12;
			defaultDirection = 5;
			applyDirection();
			break;
		case 7: 		case 15:
			stats[2] = 12;
			defaultDirection = 7;
			applyDirection();
			break;
		default:
			break;
		}
		attackNearby();
		moveWithCollision(attrs[14], stats[2], stats[2]);
	}

	public final void updateBurst()
	{
		// Pins x to 120 past the camera unless layer-2 tile 1 lies there.
		if (Level.getTile((byte) 2, Game.cameraX + 120, attrs[9]) != 1) {
			attrs[8] = (short) (Game.cameraX + 120);
		}
		if (isAnimFinished()) {
			setState((short) 0);
		}
		if (isFrameReached() && hasFrameEvent())
		{
			// Unlike attackNearby, this strikes every locked, passable actor without a row or rect
			// test and with no block roll. It also adds Game.addBonus(1, 400) per event frame.
			Game.addBonus(1, 400);
			hitFlag = false;
			for (int i = 0; i < Game.activeCount; i += 1)
			{
				Actor e = Game.actors[Game.activeIndices[i]];
				if (e != null && 
						e.isLocked() && e.isPassable())
				{
					e.defaultDirection = isGreater(e.attrs[8], attrs[8]);
					e.setState((short) (13 + getTriggerFrame()));
					int totalHits = 0;
					if (mount == null) {
						totalHits = Actor.animations[attrs[6]].getNibbleHigh(attrs[7], animOffset[0]);
					}
					else {
						totalHits = Actor.animations[mount.attrs[6]].getNibbleHigh(attrs[7]+mount.getType(), animOffset[0]);
					}
					e.canCollideWith(this, (totalHits - 1) * 20);
				}
			}
		}
	}

	public final void onFinish()
	{
		// State 100 is handled by walking back to (targetX, targetY).
		returnToHome();
	}

	/** Steps toward (targetX, targetY); gives up after four blocked steps, then goes idle facing nextState. */
	public final void returnToHome()
	{
		// The x gap is closed before the y gap; direction 1 is taken when x is below the target, 0
		// when above, then 3 and 2 for y.
		int lastDir = 1;
		if (attrs[8] < targetX) {
			lastDir = 1;
		} else if (attrs[8] > targetX) {
			lastDir = 0;
		} else if (attrs[9] < targetY) {
			lastDir = 3;
		} else if (attrs[9] > targetY) {
			lastDir = 2;
		}
		if (lastDir != attrs[14]) {
			setDirection((short) lastDir);
		}
		// A failed move counts toward giving up; stuckCount is not reset here.
		if (!moveWithCollision(attrs[14], 0, 0)) {
			stuckCount += 1;
		}
		// Snaps the position onto the target when posX or posY has passed it in the direction of
		// travel, so the equality test below can succeed.
		switch (attrs[14])
		{
		case 0:
			if (posX < targetX) {
				attrs[8] = targetX;
			}
			break;
		case 1:
			if (posX > targetX) {
				attrs[8] = targetX;
			}
			break;
		case 2:
			if (posY < targetY) {
				attrs[9] = targetY;
			}
			break;
		case 3:
			if (posY > targetY) {
				attrs[9] = targetY;
			}
			break;
		default:
			break;
		}
		if (stuckCount >= 4 || 
				attrs[8] == targetX && attrs[9] == targetY)
		{
			setState((short) 0);
			setDirection(nextState);
			// Flag 2048 marks a held lock; it is released once by lowering the shared
			// Actor.lockCount.
			if (hasFlag(2048))
			{
				clearFlag(2048);
				Actor.lockCount -= 1;
			}
		}
	}

	public final void paint(Graphics g, int camX, int camY)
	{
		if (mount == null)
		{
			SpriteSheet sheet = getAnimation();
			if (sheet == null) {
				return;
			}
			if (matchesKind(4))
			{
				// Blinking: frames are drawn while flashTimer is negative or a positive even
				// number, so 40, 38 and so on show, while odd values and 0 are skipped. Kind 4
				// paints with the actor's palette; other kinds paint by parts.
				if (flashTimer < 0 || flashTimer > 0 && flashTimer % 2 == 0) {
					sheet.paint(g, attrs[7], animOffset[0], camX, camY, attrs[15] == 1, palette);
				}
			}
			else if (flashTimer < 0 || flashTimer > 0 && flashTimer % 2 == 0) {
				sheet.paintParts(g, attrs[7], animOffset[0], camX, camY, attrs[15] == 1);
			}
		}
		if (mount != null)
		{
			// The rider is drawn from the mount's sheet before the mount paints itself, so the
			// mount appears on top.
			if (flashTimer < 0 || flashTimer > 0 && flashTimer % 2 == 0) {
				mount.getAnimation().paintParts(g, attrs[7] + mount.getType(), animOffset[0], camX, camY, attrs[15] == 1);
			}
			mount.paint(g, camX, camY);
		}
		// Text, overlay and status bars are drawn only for actors not flagged 4096; they sit 50
		// and 55 units above.
		if (!hasFlag(4096))
		{
			drawFloatingText(g, camX, camY);
			drawOverlay(g, camX, camY - 50);
			drawStatus(g, camX, camY - 55);
		}
		drawEffects(g, camX, camY, 100);
	}

	public final byte[][] getBoxes()
	{
		return null;
	}

	public final boolean isPassable()
	{
		// A health of exactly -1 excludes the actor from being hit. It must also carry flags 16
		// and 8, not be flagged 4096, not be in a hurt, dying or special state, and have
		// flashTimer at 0 or below. flashTimer is static, so one unit's flash affects all.
		if (stats != null && stats[4] == -1) {
			return false;
		}
		if (hasFlag(16) && hasFlag(8) && !hasFlag(4096) && attrs[3] != 33 && attrs[3] != 20 && attrs[3] != 34 && attrs[3] != 23 && attrs[3] != 25
				&& attrs[3] != 11 && attrs[3] != 22 && attrs[3] != 37 && flashTimer <= 0)
		{
			return true;
		}
		return false;
	}

	public final boolean isFlying()
	{
		if (stats != null && stats[4] == -1) {
			return false;
		}
		// Accepts any state outside 22-34, so it admits some states that isPassable rejects.
		if (hasFlag(16) && hasFlag(8) && !hasFlag(4096) && 
				(attrs[3] < 22 || attrs[3] > 34))
		{
			return true;
		}
		return false;
	}

	/** Derives facing from the chosen action; sets blocked when it points opposite the current direction. */
	public final void updateFacing()
	{
		blocked = false;
		switch (actionState)
		{
		// The same key mapping serves plain actions 1-8 and sequence actions 9-16: 3, 5, 7 and
		// their sequence twins set flip 0, and the even side sets flip 1.
		case 3: 		case 5: 		case 7: 		case 11: 		case 13: 		case 15:
			defaultFlip = 0;
			break;
		case 4: 		case 6: 		case 8: 		case 12: 		case 14: 		case 16:
			defaultFlip = 1;
			break;
		default:
			break;
		}
		switch (actionState)
		{
		case 1: 		case 9:
			defaultDirection = 2;
			break;
		case 2: 		case 10:
			defaultDirection = 3;
			break;
		case 3: 		case 11:
			defaultDirection = 0;
			break;
		case 4: 		case 12:
			defaultDirection = 1;
			break;
		case 5: 		case 13:
			defaultDirection = 4;
			break;
		case 6: 		case 14:
			defaultDirection = 5;
			break;
		case 7: 		case 15:
			defaultDirection = 6;
			break;
		case 8: 		case 16:
			defaultDirection = 7;
			break;
		default:
			break;
		}
		// Opposite direction pairs are 2/3, 0/1, 4/7 and 5/6; input in the reverse of the current
		// direction sets blocked.
		if (defaultDirection == 2 && attrs[14] == 3)
		{
			blocked = true;
			return;
		}
		if (defaultDirection == 3 && attrs[14] == 2)
		{
			blocked = true;
			return;
		}
		if (defaultDirection == 0 && attrs[14] == 1)
		{
			blocked = true;
			return;
		}
		if (defaultDirection == 1 && attrs[14] == 0)
		{
			blocked = true;
			return;
		}
		if (defaultDirection == 4 && attrs[14] == 7)
		{
			blocked = true;
			return;
		}
		if (defaultDirection == 7 && attrs[14] == 4)
		{
			blocked = true;
			return;
		}
		if (defaultDirection == 5 && attrs[14] == 6)
		{
			blocked = true;
			return;
		}
		if (defaultDirection == 6 && attrs[14] == 5)
		{
			blocked = true;
		}
	}

	/** Maps held keys to an action, then lets completed key sequences in slotTable override it by priority. */
	public final void chooseAction()
	{
		int _maxSlot = 0;
		actionState = 0;
		// && binds tighter than ||, so each test is (A && B) || C. A held pair of codes or its
		// single code gives 5-8, and these outrank the single directions 1-4 by order of the
		// checks.
		if (KeyInput.isHeld(65) && 
				KeyInput.isHeld(260) || 
				KeyInput.isHeld(32))
		{
			actionState = 5;
		}
		else if (KeyInput.isHeld(65) && 
				KeyInput.isHeld(1032) || 
				KeyInput.isHeld(128))
		{
			actionState = 6;
		}
		else if (KeyInput.isHeld(4098) && 
				KeyInput.isHeld(260) || 
				KeyInput.isHeld(2048))
		{
			actionState = 7;
		}
		else if (KeyInput.isHeld(4098) && 
				KeyInput.isHeld(1032) || 
				KeyInput.isHeld(8192))
		{
			actionState = 8;
		}
		else if (KeyInput.isHeld(65)) {
			actionState = 1;
		} else if (KeyInput.isHeld(4098)) {
			actionState = 2;
		} else if (KeyInput.isHeld(260)) {
			actionState = 3;
		} else if (KeyInput.isHeld(1032)) {
			actionState = 4;
		}
		// A phase of -1 means a key sequence completed in advanceSlots. _maxSlot starts at slot 0,
		// whose priority is -1, so any completed slot overrides a key-derived action, and later
		// completed slots replace it only with a strictly higher priority. A slot is reset unless
		// its flag is 1 and its last key is still held, which lets it repeat while held.
		for (int i = 0; i < slotTable.length; i += 1) {
			if (slotTable[i][phaseIndex] == -1)
			{
				if (actionState == 0)
				{
					actionState = slotTable[i][roleIndex];
					_maxSlot = i;
					if (slotTable[i][flagIndex] != 1 || 
							!KeyInput.isHeld(stateWindows[i][stateWindows[i].length - 1])) {
						clearSlots(i);
					}
				}
				else if (slotTable[i][priorityIndex] > slotTable[_maxSlot][priorityIndex])
				{
					clearSlots(_maxSlot);
					actionState = slotTable[i][roleIndex];
					_maxSlot = i;
					if (slotTable[i][flagIndex] != 1 || 
							!KeyInput.isHeld(stateWindows[i][stateWindows[i].length - 1])) {
						clearSlots(i);
					}
				}
			}
			else if (slotTable[i][phaseIndex] >= 0)
			{
				// Counts frames since the last key step (advanceSlots zeroes it) and resets the
				// slot on each multiple of its period. With period 6 a half-entered sequence
				// lapses after 6 frames; with period 1 it lapses on the next frame.
				slotTable[i][counterIndex] += 1;
				if (slotTable[i][counterIndex] % slotTable[i][periodIndex] == 0) {
					clearSlots(i);
				}
			}
		}
		if (KeyInput.isHeld(16384) && 
				KeyInput.isHeld(262656))
		{
			actionState = 19;
		}
		// During the chain attacks 5-7, and in windup 14 or charge 3, key pairs override
		// everything with 23/24 or 25/26. These return early so later checks cannot replace them.
		if (attrs[3] == 5 || attrs[3] == 6 || attrs[3] == 7)
		{
			if (KeyInput.isHeld(65) && 
					KeyInput.isHeld(262656))
			{
				actionState = 23;
				return;
			}
			if (KeyInput.isHeld(4098) && 
					KeyInput.isHeld(262656))
			{
				actionState = 24;
				return;
			}
		}
		if (attrs[3] == 14 || attrs[3] == 3) {
			if (KeyInput.isHeld(260) && 
					KeyInput.isHeld(262656))
			{
				actionState = 25;
				return;
			}
			if (KeyInput.isHeld(1032) && 
					KeyInput.isHeld(262656)) {
				actionState = 26;
			}
		}
	}

	/** Resets one slot, or all slots for -1; slots marked -2 are left alone. */
	public final void clearSlots(int _idx)
	{
		if (_idx == -1)
		{
			for (int i = 0; i < slotTable.length; i += 1) {
				if (slotTable[i][phaseIndex] != -2)
				{
					slotTable[i][phaseIndex] = 0;
					slotTable[i][counterIndex] = 0;
				}
			}
			return;
		}
		int slot = _idx;
		if (slotTable[slot][phaseIndex] != -2)
		{
			slotTable[slot][phaseIndex] = 0;
			slotTable[slot][counterIndex] = 0;
		}
	}

	public final void advanceSlots()
	{
		for (int i = 0; i < slotTable.length; i += 1)
		{
			// Phases -1 (complete) and -2 (disabled) are skipped. A slot advances one key per call
			// only if the expected key is held, and any miss restarts it. Slot 13, for instance,
			// needs its three keys held on three consecutive calls to reach -1.
			int phase = slotTable[i][phaseIndex];
			if (phase >= 0) {
				if (KeyInput.isHeld(stateWindows[i][phase]))
				{
					slotTable[i][phaseIndex] += 1;
					slotTable[i][counterIndex] = 0;
					if (slotTable[i][phaseIndex] >= stateWindows[i].length) {
						slotTable[i][phaseIndex] = -1;
					}
				}
				else {
					clearSlots(i);
				}
			}
		}
	}

	/** Switches to a new state and resets the per-state counters, frame and effects. */
	public final void setState(short _newState)
	{
		// prevState is recorded before overwriting; leaving idle (0) always restarts the chain at
		// step 0.
		prevState = attrs[3];
		attrs[3] = _newState;
		stateTimer = 0;
		applyFlip();
		applyDirection();
		switch (prevState)
		{
		case 0:
			comboStep = 0;
			break;
		default:
			break;
		}
		switch (attrs[3])
		{
		case 1:
			targetIndex = -1;
			break;
		case 5:
			holdCount = 0;
			comboStep = 0;
			targetIndex = -1;
			break;
		case 6:
			holdCount = 0;
			comboStep = 1;
			targetIndex = -1;
			break;
		case 7:
			holdCount = 0;
			comboStep = 2;
			targetIndex = -1;
			break;
		case 20:
			flashTimer = 40;
			break;
		case 33:
			flashTimer = 40;
			break;
		case 34:
			flashTimer = 40;
			break;
		default:
			break;
		}
		// applyFrame must come before getFrameDelay, since the delay is read from the row of the
		// new state; the result becomes the move step in stats[2].
		applyFrame();
		stats[2] = (short) getFrameDelay();
		if (ready)
		{
			boolean altEffect = false;
			switch (attrs[3])
			{
			case 3: 		case 4: 		case 8: 		case 9: 		case 10: 		case 11: 		case 25: 		case 33: 		case 34:
				altEffect = true;
				break;
			default:
				break;
			}
			if (altEffect)
			{
				updateEffect(0, Game.effectId, (short) 11, attrs[8], attrs[9], false, (byte) -1);
				return;
			}
			updateEffect(0, Game.effectId, (short) 10, attrs[8], attrs[9], false, (byte) -1);
		}
	}

	/** Looks for an actor inside the attack rect; mode 0 checks isPassable, mode 1 isFlying. */
	public final boolean findTarget(int mode)
	{
		// targetIndex is cleared first, so a failed search leaves -1. The first match in
		// Game.activeIndices order wins, and the actor must be on the same row and locked.
		targetIndex = -1;
		switch (mode)
		{
		case 0:
			for (int i = 0; i < Game.activeCount; i += 1)
			{
				if (Game.actors[Game.activeIndices[i]] != null && isSameRow(Game.actors[Game.activeIndices[i]]) && Game.actors[Game.activeIndices[i]].isLocked() && Game.actors[Game.activeIndices[i]].isPassable()
						&& MathUtil.intersects(getAttackRect(), Game.actors[Game.activeIndices[i]].getBodyRect()))
				{
					targetIndex = Game.activeIndices[i];
					return true;
				}
			}
			break;
		case 1:
			for (int i = 0; i < Game.activeCount; i += 1)
			{
				if (Game.actors[Game.activeIndices[i]] != null && isSameRow(Game.actors[Game.activeIndices[i]]) && Game.actors[Game.activeIndices[i]].isLocked() && Game.actors[Game.activeIndices[i]].isFlying()
						&& MathUtil.intersects(getAttackRect(), Game.actors[Game.activeIndices[i]].getBodyRect()))
				{
					targetIndex = Game.activeIndices[i];
					return true;
				}
			}
			break;
		default:
			break;
		}
		return false;
	}

	/** On an attack frame, hits every overlapping actor, scores the combo and plays the hit sound. */
	public final void attackNearby()
	{
		// hitFlag is cleared here and set again by each landed hit and by hitObjects, so it
		// reports whether this swing connected. A target that blocks goes to state 9 instead.
		if (isFrameReached() && hasFrameEvent())
		{
			hitFlag = false;
			for (int i = 0; i < Game.activeCount; i += 1)
			{
				Actor e = Game.actors[Game.activeIndices[i]];
				if (e != null && isSameRow(e) && e.isLocked() && e.isPassable() && MathUtil.intersects(getAttackRect(), e.getBodyRect()))
				{
					// targets may block: stats[18] percent, a third of that while in states 4-8
					if ((e.attrs[3] != 4 && e.attrs[3] != 5 && e.attrs[3] != 6 && e.attrs[3] != 7 && e.attrs[3] != 8
							|| !MathUtil.chance(e.stats[18] / 3, 100)) && (e.attrs[3] == 4 || e.attrs[3] == 5 || e.attrs[3] == 6 || e.attrs[3] == 7
							|| e.attrs[3] == 8 || !MathUtil.chance(e.stats[18], 100)))
					{
						e.defaultDirection = isGreater(e.attrs[8], attrs[8]);
						e.setState((short) (13 + getTriggerFrame()));
						int totalHits = 0;
						if (mount == null) {
							totalHits = Actor.animations[attrs[6]].getNibbleHigh(attrs[7], animOffset[0]);
						}
						else {
							totalHits = Actor.animations[mount.attrs[6]].getNibbleHigh(attrs[7]+mount.getType(), animOffset[0]);
						}
						e.canCollideWith(this, (totalHits - 1) * 20);
						hitFlag = true;
						// Adding 20 and rounding down drops the idle-frame remainder, so tickCount
						// / 20 is the hit count n. When n is a positive multiple of 10, (n/10)² ×
						// 100 points are awarded: 10 hits give 100, 20 give 400 and 30 give 900.
						// tickCount % 10 is always 0 after the rounding.
						tickCount += 20;
						tickCount = tickCount / 20 * 20;
						if (tickCount / 20 / 10 > 0 && tickCount / 20 % 10 == 0 && tickCount % 10 == 0)
						{
							addPoints(tickCount / 20 / 10 * (tickCount / 20 / 10) * 100);
							Game.showText(4, new StringBuffer().append(":").append(tickCount / 20 / 10 * (tickCount / 20 / 10) * 100).toString(),
									16774656, 16711680);
						}
						// Per-hit points in states 5-13 are 2 + 2n, so the fifth hit of a combo is
						// worth 12; state 37 scores a flat 500.
						switch (attrs[3])
						{
						case 5:
							addPoints(2 + tickCount / 20 * 2);
							break;
						case 6:
							addPoints(2 + tickCount / 20 * 2);
							break;
						case 7:
							addPoints(2 + tickCount / 20 * 2);
							break;
						case 8:
							addPoints(2 + tickCount / 20 * 2);
							break;
						case 9:
							addPoints(2 + tickCount / 20 * 2);
							break;
						case 10:
							addPoints(2 + tickCount / 20 * 2);
							break;
						case 11:
							addPoints(2 + tickCount / 20 * 2);
							break;
						case 12:
							addPoints(2 + tickCount / 20 * 2);
							break;
						case 13:
							addPoints(2 + tickCount / 20 * 2);
							break;
						case 37:
							addPoints(500);
							break;
						default:
							break;
						}
						// Sleeps 30 ms for each actor hit, so one swing that hits three actors
						// pauses about 90 ms.
						setHitStop(30);
					}
					else {
						e.setState((short) 9);
					}
				}
			}
			hitObjects();
			// Sound choice after the scan: a landed hit plays the state's hit sound and a miss
			// plays 0. Mounted states 5 and 6, and misses in 9, 13 and 37, play nothing.
			switch (attrs[3])
			{
			case 5: 		case 6:
				if (mount == null) {
					if (hitFlag) {
						Game.sound.play(1);
						return;
					}
					Game.sound.play(0);
					return;
				}
				break;
			case 7:
				if (hitFlag) {
					Game.sound.play(2);
					return;
				}
				Game.sound.play(0);
				return;
			case 8: 		case 10: 		case 12:
				if (hitFlag) {
					Game.sound.play(3);
					return;
				}
				Game.sound.play(0);
				return;
			case 9: 		case 13:
				if (hitFlag) {
					Game.sound.play(1);
					return;
				}
				break;
			case 11:
				if (hitFlag) {
					Game.sound.play(4);
					return;
				}
				Game.sound.play(0);
				break;
			case 37:
				if (hitFlag) {
					Game.sound.play(1);
					return;
				}
				break;
			default:
				break;
			}
		}
	}

	/** Takes a hit from the attacker; drops any held target. */
	public final boolean canCollideWith(Actor attacker, int extraDamage)
	{
		if (hasFlag(4096)) {
			return false;
		}
		if (mount != null) {
			mount.checkTrigger();
		}
		// Damage is the attacker's stats[8] plus the extra amount. Health at or below 0 starts the
		// death state 33 and sets flag 8192. Any held actor is let go into state 1. The method
		// returns true whenever the actor is not flagged 4096.
		stats[4] -= attacker.stats[8] + extraDamage;
		if (stats[4] <= 0) {
			setState((short) 33);
			setFlag(8192);
		}
		if (targetIndex != -1) {
			Game.actors[targetIndex].setState((short) 1);
			targetIndex = -1;
		}
		Game.sound.play(5);
		return true;
	}

	public final void applyDamage(int amount)
	{
		if (hasFlag(4096)) {
			return;
		}
		if (mount != null) {
			mount.checkTrigger();
		}
		// Same health rule as canCollideWith, but a held actor stays held and no sound plays.
		stats[4] -= amount;
		if (stats[4] <= 0) {
			setState((short) 33);
			setFlag(8192);
		}
	}

	private void hitObjects()
	{
		// Objects are hit without the lock check or block roll used for actors, with the same
		// nibble-based extra damage.
		for (int i = 0; i < Game.objectCount; i += 1)
		{
			Actor e = Game.actors[Game.objectIndices[i]];
			if (e != null && isSameRow(e) && e.isPassable() && MathUtil.intersects(getAttackRect(), e.getBodyRect()))
			{
				int totalHits = 0;
				if (mount == null) {
					totalHits = Actor.animations[attrs[6]].getNibbleHigh(attrs[7], animOffset[0]);
				}
				else {
					totalHits = Actor.animations[mount.attrs[6]].getNibbleHigh(attrs[7]+mount.getType(), animOffset[0]);
				}
				e.canCollideWith(this, (totalHits - 1) * 20);
				hitFlag = true;
			}
		}
	}

	public final void addPoints(int points)
	{
		score += points;
	}

	/** The short pause of the frame after a blow lands. */
	public final void setHitStop(int millis)
	{
		try
		{
			// Blocks the calling thread for the given milliseconds. An interrupt is swallowed, so
			// the pause may end early.
			Thread.sleep(millis);
		}
		catch (InterruptedException e)
		{
		}
	}

	/**
	 * Recomputed at the start of every updateFacing.
	 */
	private boolean blocked = false;
	/**
	 * 0 means no input, 1-8 come from held keys, and 9-26 come from completed slots and the
	 * key-pair overrides in chooseAction.
	 */
	private int actionState;
	private int comboStep = 0;
	public ShooterEntity mount;
	/**
	 * Hits × 20 plus frames since the last hit; see update and attackNearby.
	 */
	public int tickCount = 0;
	/**
	 * These three are static, shared by every BattleUnit, and reset by initStats.
	 */
	public static int score = 0;
	public static int livesEarned = 0;
	public static int flashTimer = -1;
	public boolean hitFlag = false;
	/**
	 * Presses of action 18 buffered during a chain attack; each landed hit at the end of an
	 * animation spends one.
	 */
	public int holdCount = 0;
	/**
	 * Row i is the key sequence for slot i of slotTable. Row 0 is empty, matching the disabled
	 * slot 0.
	 */
	public int[][] stateWindows =
	{
		new int[0], {
			65, 65
		}, {
			4098, 4098
		}, {
			260, 260
		}, {
			1032, 1032
		}, {
			32, 32
		}, {
			128, 128
		}, {
			2048, 2048
		}, {
			8192, 8192
		}, {
			16384
		}, {
			262656
		}, {
			32768
		}, {
			16
		}, {
			4098, 65, 262656
		}, {
			32768
		}

	};
	/**
	 * Column indices into each slotTable row.
	 */
	public static int phaseIndex = 0;
	public static int priorityIndex = 1;
	public static int counterIndex = 2;
	public static int flagIndex = 3;
	public static int roleIndex = 4;
	public static int periodIndex = 5;
	/**
	 * Each row holds phase (-2 disabled, -1 complete, otherwise the index of the next key),
	 * priority, frame counter, repeat-while-held flag, the resulting actionState and the reset
	 * period. Slots 1-8 give 9-16, slots 9-10 give 17-18, and slots 11-14 give 19, 20, 20 and 21.
	 */
	public int[][] slotTable =
	{
		new int[] {
			-2, -1, 0, 1, 0, 1
		}, new int[] {
			0, 1, 0, 0, 9, 6
		}, new int[] {
			0, 1, 0, 0, 10, 6
		}, new int[] {
			0, 1, 0, 0, 11, 6
		}, new int[] {
			0, 1, 0, 0, 12, 6
		}, new int[] {
			0, 1, 0, 0, 13, 6
		}, new int[] {
			0, 1, 0, 0, 14, 6
		}, new int[] {
			0, 1, 0, 0, 15, 6
		}, new int[] {
			0, 1, 0, 0, 16, 6
		}, new int[] {
			0, 2, 0, 0, 17, 1
		}, new int[] {
			0, 2, 0, 0, 18, 1
		}, new int[] {
			0, 5, 0, 0, 19, 5
		}, new int[] {
			0, 5, 0, 0, 20, 5
		}, new int[] {
			0, 5, 0, 0, 20, 5
		}, new int[] {
			0, 5, 0, 0, 21, 5
		}
	};
	/**
	 * Index into Game.actors of the grabbed or pinned actor, or -1 when none is held.
	 */
	public int targetIndex = -1;
}
