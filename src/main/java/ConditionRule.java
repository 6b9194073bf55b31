/**
 * Level rule actor that checks game conditions each frame and ends the level once. initStats
 * copies start and end conditions from attrs into stats, then update() tests them and reports the
 * outcome through Game.finishLevel. The result lives in the static state, which every instance
 * shares. initStats must therefore run first to reset it, and once state becomes 1 or -1, update
 * does nothing more.
 */
public final class ConditionRule extends Actor {
	//0:未定，1:开始条件已满足，-1:结束条件已满足
	public static byte state;

	public final void initStats() {
		stats = new short[42];
		stats[19] = attrs[14];
		stats[20] = attrs[15];
		stats[21] = attrs[16];
		stats[22] = attrs[17];
		stats[23] = 0;
		stats[24] = attrs[18];
		// Only the values at 25 and 34 are scaled by 60000 / Game.FRAME_TICKS before being
		// narrowed to short. For example, attrs 2 with FRAME_TICKS 100 gives 1200.
		stats[25] = (short)(attrs[19] * 60000 / Game.FRAME_TICKS);
		stats[26] = attrs[20];
		stats[27] = attrs[21];
		stats[28] = attrs[22];	
		stats[29] = attrs[23];
		stats[30] = attrs[24];
		stats[31] = attrs[25];
		
		////////////////////////
		stats[32] = 0;
		stats[33] = attrs[26];
		stats[34] = (short)(attrs[27] * 60000 / Game.FRAME_TICKS);
		stats[35] = attrs[28];
		stats[36] = attrs[29];
		stats[37] = attrs[30];
		stats[38] = attrs[31];
		stats[39] = attrs[32];
		stats[40] = attrs[33];
		
		clearFlag(16);
		// Because state is static, this resets the result for every instance, so a new level
		// starts undecided.
		state = 0;
	}

	public final void applyFrame() {
	}
	
	//状态改变时返回true：开始条件满足时state=1，结束条件满足时state=-1
	public final boolean update() {
		if (state == 0) {
			//开始条件：player有效，且所有已设置(不为-1)的条件都满足
			boolean met = true;

			// A player flagged 4096 blocks the start, and the same flag alone ends the level in
			// the second block.
			met &= !Game.player.hasFlag(4096);

			//没有设置任何条件
			if(stats[24]==-1
					&& stats[26]==-1
					&& stats[28]==-1
					&& stats[30]==-1
					) {

				// When all four start slots are -1, nothing is configured, so the start never
				// fires instead of firing at once.
				met = false;
			}

			//条件1：经过的帧数------------------------------------------
			if(met && stats[24]!=-1){
				// Each configured start condition is ANDed in and is skipped once met is already
				// false. A -1 in its first slot marks it unset.
				met &= Game.compare(
						Game.elapsedFrames,
						stats[24],
						stats[25]);
			}

			//条件2：第一组中有效单位的数量--------------------------------------------
			if(met && stats[26]!=-1){
				int num=0;
				for (int i=0;i<Game.firstGroupSize;i++) {
					Actor _a = Game.actors[Game.firstGroup[i]];
					if (_a != null && !_a.hasFlag(4096)) num++;
				}
				met &= Game.compare(
						num,
						stats[26],
						stats[27]);
			}

			//条件3：第二组中有效单位的数量--------------------------------------------
			if(met && stats[28]!=-1){
				int num=0;
				for (int i=0;i<Game.secondGroupSize;i++) {
					Actor _a = Game.actors[Game.secondGroup[i]];
					if (_a != null && !_a.hasFlag(4096)) num++;
				}
				met &= Game.compare(
						num,
						stats[28],
						stats[29]);
			}

			//条件4：第三组中有效单位的数量--------------------------------------------
			if(met && stats[30]!=-1){
				int num=0;
				for (int i=0;i<Game.thirdGroupSize;i++) {
					// If a lookup fails, the index is printed and that unit is not counted, so
					// counting continues with the next one.
					try {
						Actor _a = Game.actors[Game.thirdGroup[i]];
						if (_a != null && !_a.hasFlag(4096)) num++;
					} catch(Exception e) {
						System.out.println("" + i);
					}
				}
				met &= Game.compare(
						num,
						stats[30],
						stats[31]);
			}
			
			if(met){
				state = 1;
			
				onStateChanged();
				return true;
			}
		}

		// This block runs in the same call when the start check fails, since state is still 0.
		// Once state is 1 or -1, both blocks are skipped and update returns false.
		if (state == 0) {
			//结束条件：player失效，或任一已设置的条件满足

			boolean met = false;
			
			// End conditions are ORed, so the first one that holds skips the rest. Unlike the
			// start, no condition has to be configured.
			met |= Game.player.hasFlag(4096);
			
			//条件1：经过的帧数------------------------------------------
			if(!met && stats[33]!=-1)
			{
				met |= Game.compare(
						Game.elapsedFrames,
						stats[33],
						stats[34]);
			}

			//条件2：第一组中有效单位的数量--------------------------------------------
			if(!met && stats[35]!=-1)
			{
				int num = 0;
				for (int i=0; i<Game.firstGroupSize; i++) {
					Actor _a = Game.actors[Game.firstGroup[i]];
					if (_a != null && !_a.hasFlag(4096))num++;
				}
				met |= Game.compare(
						num,
						stats[35],
						stats[36]);
			}

			//条件3：第二组中有效单位的数量--------------------------------------------
			if(!met && stats[37]!=-1)
			{
				int num = 0;
				for (int i=0; i<Game.secondGroupSize; i++) {
					Actor _a = Game.actors[Game.secondGroup[i]];
					if (_a != null && !_a.hasFlag(4096))num++;
				}
				met |= Game.compare(
						num,
						stats[37],
						stats[38]);
			}	

			//条件4：第三组中有效单位的数量--------------------------------------------
			if(!met && stats[39]!=-1)
			{
				int num = 0;
				for (int i=0; i<Game.thirdGroupSize; i++) {
					Actor _a = Game.actors[Game.thirdGroup[i]];
					if (_a != null && !_a.hasFlag(4096))num++;
				}
				met |= Game.compare(
						num,
						stats[39],
						stats[40]);
			}	
			
			if(met){
				state = -1;
				onStateChanged();
				return true;
			}
		}
		return false;
	}

	//通知游戏：关卡规则已触发
	private void onStateChanged() {
		// Passes 1 or -1, the value update has just stored.
		Game.finishLevel(state);
	}

	public final boolean isPassable() {
		return false;
	}

	public final byte[][] getBoxes() {
		return null;
	}
	
	public final boolean isFlying()
	{
		return false;
	}
}
