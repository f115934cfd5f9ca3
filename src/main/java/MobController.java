/**
 * Drives one unit's movement and action choices through a mode machine fed by a small script
 * interpreter. Each tick runs runScript on the int script chosen by runCommand, then calls the
 * handler for the current mode until one returns true; a handler that returns false has changed
 * mode or sub-mode, and the switch runs again in the same tick. Handlers report through destX and
 * destY, the squared arrive and stop radii, actionState with actionArg, and the inCombat and
 * snapToTarget flags, which tick then turns into entity.pendingAction and entity.holding. The
 * constructor leaves script null, so runCommand must install a script before the first tick. The
 * static Point and array fields are scratch shared by every controller, and
 * BattleEngine.pairedUnits holds claims that findBestTarget writes for other controllers to read.
 */
public final class MobController {

	/**
	 * Action bits sent when inCombat is set, indexed by flagIndex; findMostUrgent and findFreeSlot
	 * return primary-slot positions 0 to 3, so the four entries line up with those slots. Entry 0
	 * is also the value sent for snapToTarget.
	 */
	public static final int[] actionFlags = { 65792, 512, 1024, 2048 };

	public Unit entity;
	/**
	 * Words read from scriptPos by runScript: values from 4096 up are opcodes, each followed by
	 * its operands. Commands take it from animFrames, frameSets or spriteFrameSets depending on
	 * the argument and the side.
	 */
	public int[] script;
	public int scriptPos = 0;
	/**
	 * Handler selector for tick, 0 to 14; change it through setMode so that subMode, modeTicks and
	 * actionState restart with it.
	 */
	public int mode = 0;
	public int subMode = 0;
	/**
	 * Ticks since the last setMode. Handlers treat 0 as the entry tick for one-off setup; changing
	 * only subMode does not reset it, so delays such as the one in tryFlagAttack count from mode
	 * entry.
	 */
	public int modeTicks;
	/**
	 * The four bound fields form a box in modes 10 and 11, with boundTop the larger z and
	 * boundBottom the smaller, set by opcodes 4106 and 4124. Other code reuses them: boundLeft as
	 * a unit index (4122, queueAttack, attackOrHold), a pending-point counter in mode 4 and a tick
	 * delay in mode 7; boundRight as a 0/1 flag in mode 9; boundTop and boundBottom as the run
	 * point for walk sub-mode 1.
	 */
	public int boundLeft;
	public int boundRight;
	public int boundTop;
	public int boundBottom;
	/**
	 * Unit followed while waitTicks counts down (set by chaseTarget), and the chosen target in
	 * modes 10 and 11; -1 means none.
	 */
	public int targetIndex;
	/**
	 * Tick countdown; while nonzero the walk, chase and corner handlers only track targetIndex.
	 * Also the delay before pickMoveTarget leaves sub-mode 7.
	 */
	public int waitTicks;
	public int destX;
	public int destY;
	/**
	 * atDestination holds when the squared distance to the destination is at most this value;
	 * stopDistSq is the tighter radius at which tick releases movement. Most handlers use 4664 and
	 * 2856; zero for both means the unit settles only when exactly on the point.
	 */
	public int arriveDistSq;
	public int stopDistSq;
	public boolean atDestination;
	/**
	 * Ticks since tick last issued a move or turn; a new heading needs idleTicks above turnDelay.
	 */
	public int idleTicks;
	/**
	 * Z offset added to a followed target's z by followOffset, which clamps it to -960..512;
	 * opcode 4107 sets it in 64-unit steps and command 1 sets 256.
	 */
	public int offsetY;
	public boolean hasTarget;
	/**
	 * When set, mode 4 matches the target's z without offset until the target passes below centerY
	 * - 960.
	 */
	public boolean halted;
	/**
	 * Cleared at the start of each tick; when set by the script or a handler, tick sends
	 * actionFlags[flagIndex] in place of any movement.
	 */
	public boolean inCombat;
	public int flagIndex;
	/**
	 * Cleared each tick; when set and inCombat is not, tick sends 65792.
	 */
	public boolean snapToTarget;
	/**
	 * Role code other controllers read through BattleEngine.units[i].ai: 13 marks a unit in mode 5
	 * and makes commands and chase handlers give way, 14 freezes tick while actionArg counts down,
	 * 9 guards actionArg, 10 holds a formation slot, 12 comes from setRunTarget.
	 */
	public int actionState;
	public int actionArg;
	/**
	 * Set by command 2 in modes 4, 10 and 11; while set, those modes reset through command 8 once
	 * the target leaves action 13, and the shared command reset shortens its random wait by 3.
	 */
	public boolean facingLocked;

	/**
	 * Scratch points shared by all controllers: search offsets, probe centers and the
	 * pickTargetPoints result. A value here holds only until the next call by any controller, so
	 * each is filled and read within one method call.
	 */
	public static Point tempPointA = new Point();
	public static Point tempPointB = new Point();
	public static int[] nearestDistOut = new int[1];
	private static Point tempPointC = new Point();
	public static Point pointCache = new Point();

	/**
	 * Work arrays for the sort in findNearestOpponent: distances to the box center and the
	 * matching unit indices.
	 */
	public static int sortDist[] = new int[4];
	public static int sortIndex[] = new int[4];

	public static Point midPoint = new Point();
	/**
	 * findNearestOpponent leaves its chosen unit index in x, or -1.
	 */
	public static Point nearestSlot = new Point();

	/**
	 * Zeroes all state explicitly and starts with the destination on the unit's own position, so
	 * the first tick sees atDestination as true with a zero arrival radius.
	 */
	public MobController(Unit unit) {
		flagIndex = 0;
		offsetY = 0;
		idleTicks = 0;
		stopDistSq = 0;
		arriveDistSq = 0;
		waitTicks = 0;
		targetIndex = 0;
		boundBottom = 0;
		boundTop = 0;
		boundRight = 0;
		boundLeft = 0;
		modeTicks = 0;
		this.script = null;
		snapToTarget = false;
		facingLocked = false;
		inCombat = false;
		hasTarget = false;
		halted = false;
		atDestination = false;
		actionState = 0;

		entity = unit;
		destX = entity.pos.x;
		destY = entity.pos.z;
	}

	public final void tick() {
		// Counts handler passes; from 100 on, runCommand(10, 0) is issued so that an unhandled
		// mode ends in mode 1.
		int passes = 0;

		inCombat = false;
		snapToTarget = false;

		// Computed before the script so opcodes 4099, 4100 and 4118 judge arrival against last
		// tick's destination; it is computed again after the handlers.
		atDestination = GameLoop.distanceSq(entity.pos.x, entity.pos.z,
				destX, destY) <= arriveDistSq;

		// Outside mode 1, an active command switches to mode 1 on a randomRange(0, 20) roll of 0,
		// or at once when the shot state is 256.
		if (mode != 1 && !BattleEngine.isCommandIdle()
				&& (BattleEngine.randomRange(0, 20) == 0 || ShotController.state == 256)) {
			setMode(1);
		}
		// Action 14 (opcode 4108) freezes the unit: no script, handlers or action until actionArg,
		// lowered by 63 each tick, reaches 0 or less; for example 200 runs 137, 74, 11, -52 and
		// clears on the fourth tick.
		if (actionState == 14) {
			actionArg -= 63;
			if (actionArg <= 0) {
				actionState = 0;
				actionArg = 0;
			}
			return;
		} else {
			// The script runs first so a mode, sub-mode or destination it sets is seen by the
			// handler in this same tick.
			runScript();
			boolean flag = false;
			// A handler returning false has changed mode or sub-mode, so the switch runs again for
			// the new state in this tick.
			while (!flag) {
				switch (mode) {
				case 1:
					// Mode 1 holds still: the destination is the current position with zero radii.
					destX = entity.pos.x;
					destY = entity.pos.z;
					arriveDistSq = 0;
					stopDistSq = 0;
					flag = true;
					break;

				case 2:
					flag = updateWalk();
					break;

				case 3:
					flag = updateIdle();
					break;

				case 4:
					flag = updateTarget();
					break;

				case 5:
					flag = updateFace();
					break;

				case 6:
					// Mode 6 takes the aim point only on its entry tick and keeps it even if the
					// aim moves.
					if (modeTicks == 0) {
						destX = ShotController.aimX;
						destY = ShotController.aimY;
						arriveDistSq = 4664;
						stopDistSq = 2856;
					}
					flag = true;
					break;

				case 7:
					flag = updateByPhase();
					break;

				case 8:
					flag = updateCombat();
					break;

				case 9:
					// Mode 9 lines up on the x of the unit in the secondary slot we face, keeping
					// our own z, but only for the non-active side and only while that unit is
					// moving.
					if (entity.side != BattleEngine.sideIndex && entity.facing != -2
							&& BattleEngine.units[BattleEngine.secondarySlots[entity.facing]].anim.facingOverride != -1) {
						destX = BattleEngine.units[BattleEngine.secondarySlots[entity.facing]].pos.x;
						destY = entity.pos.z;
						arriveDistSq = 0;
						stopDistSq = 0;
					}
					flag = true;
					break;

				case 10:
					flag = updateChase();
					break;

				case 14:
					flag = updateSpawnApproach();
					break;

				case 11:
					flag = updateCorner();
					break;

				case 12:
					flag = updateFollowOwner();
					break;

				case 13:
					// Mode 13 heads 192 below the x of unit side * 8, at that unit's z, with the
					// standard radii.
					Point3 point3d = BattleEngine.units[entity.side * 8].pos;
					destX = point3d.x - 192;
					destY = point3d.z;
					arriveDistSq = 4664;
					stopDistSq = 2856;
					flag = true;
					break;

				case 0:
					// Mode 0 is never kept: it becomes mode 1 at once.
					setMode(1);
					flag = true;
					break;

				// An unknown mode leaves flag false, so the loop repeats until passes reaches 100.
				default:
					break;
				}
				passes++;
				// runCommand(10, 0) reaches the default command case, which installs animFrames[0]
				// and sets mode 1 for the next pass.
				if (passes >= 100) {
					runCommand(10, 0);
				}
			}

			// Measured again because the handlers may have moved the destination; destDirection is
			// the heading index used with bitMasks.
			int destDistSq = GameLoop.distanceSq(entity.pos.x, entity.pos.z, destX, destY);
			int destDirection = GameLoop.directionOf(destX - entity.pos.x, destY - entity.pos.z, false);
			atDestination = destDistSq <= arriveDistSq;
			// turnDelay is how many idle ticks must pass before the facing changes. Idle mode with action
			// 9 (moving to a unit) may turn every tick.
			int turnDelay = 3;
			if (mode == 3 && actionState == 9) {
				turnDelay = 0;
			}
			// Random engagement for spotted group-0 units after 5 mode ticks, when bit 0 of
			// lastUnitType.cost is set and something is placed: an enemy under 262144 squared
			// distance gets a randomRange(0, 4) roll, one under 65536 a second randomRange(0, 2)
			// roll, and a pending attack a randomRange(0, 500) roll, or randomRange(0, 3) on mode
			// tick 6.
			if (modeTicks > 5) {
				if ((BattleEngine.lastUnitType.cost & 1) != 0 && BattleEngine.placedCount != 0 && entity.spotted
						&& entity.type.group == 0) {
					int closestEnemy = findClosestEnemy(false);
					if (GameLoop.isValidIndex(closestEnemy)) {
						int closestDistSq;
						// Both near-enemy checks set flagIndex to 0 whether or not their roll
						// succeeds and assign inCombat outright, so an earlier true from the
						// script or a handler can be replaced.
						if ((closestDistSq = entity.distanceSqToIndex(closestEnemy)) < 262144) {
							inCombat = BattleEngine.randomRange(0, 4) == 0;
							flagIndex = 0;
						}
						if (!inCombat && closestDistSq < 65536) {
							inCombat = BattleEngine.randomRange(0, 2) == 0;
							flagIndex = 0;
						}
						if (!inCombat && BattleEngine.attackPending) {
							// This roll keeps whatever flagIndex already holds.
							inCombat = BattleEngine.randomRange(0, modeTicks != 6 ? 500 : 3) == 0;
						}
					}
				}
			}
			// Precedence: combat action, then snap, then starting to move when there is no
			// heading, then steering or stopping while a heading is set.
			if (inCombat) {
				entity.pendingAction = actionFlags[flagIndex];
				entity.holding = true;
			} else if (snapToTarget) {
				entity.pendingAction = 65792;
				entity.holding = true;
			} else if (entity.anim.facingOverride == -1 && destDistSq > arriveDistSq && idleTicks > turnDelay) {
				idleTicks = 0;
				entity.pendingAction = BattleEngine.bitMasks[destDirection];
				entity.holding = true;
			} else if (entity.anim.facingOverride != -1) {
				// In mode 9, an active-side unit other than index 0 turns toward the destination
				// on its first arrival and marks boundRight 1, which isChasing reads.
				if (mode == 9 && atDestination && boundRight != 1 && entity.side == Settings.activeSide
						&& entity.index != 0) {
					boundRight = 1;
					idleTicks = 0;
					entity.pendingAction = BattleEngine.bitMasks[destDirection];
					entity.holding = true;
				} else if (destDistSq <= stopDistSq && (mode != 9 || entity.side != Settings.activeSide)) {
					idleTicks = 0;
					entity.pendingAction = BattleEngine.bitMasks[entity.anim.facingOverride];
					entity.holding = false;
				} else if (entity.anim.facingOverride != destDirection && idleTicks > turnDelay) {
					idleTicks = 0;
					entity.pendingAction = BattleEngine.bitMasks[destDirection];
					entity.holding = true;
				}
			}
			// idleTicks counts from the last issued move or turn, modeTicks from the last setMode.
			idleTicks++;
			modeTicks++;
		}
	}

	/**
	 * Applies an external command with argument arg, which is a script index for several cases.
	 * The command is ignored only when the unit is in mode 8 sub-mode 1 and either is spotted or
	 * is the current shot target in state 8.
	 */
	public final void runCommand(int command, int arg) {
		if (!entity.spotted && (ShotController.state != 8 || ShotController.targetIndex != entity.index)
				|| mode != 8 || subMode != 1) {
			// Set only by command 2 in modes 10 and 11; asks the shared reset below for a random
			// wait.
			boolean addDelay = false;
			switch (command) {
			// Command 1 picks a script (arg below 5 from animFrames, else by side), resets
			// movement state with the standard radii and enters mode 9 with offsetY 256 and
			// boundRight 0, so the first-arrival turn in tick can happen again.
			case 1:
				if (arg < 5) {
					script = BattleEngine.animFrames[arg];
				} else if (Settings.activeSide == entity.side) {
					script = BattleEngine.frameSets[arg];
				} else {
					script = BattleEngine.spriteFrameSets[arg];
				}
				scriptPos = 0;
				destX = entity.pos.x;
				destY = entity.pos.z;
				offsetY = 256;
				facingLocked = false;
				halted = false;
				hasTarget = false;
				arriveDistSq = 4664;
				stopDistSq = 2856;
				setMode(9);
				targetIndex = -1;
				boundRight = 0;
				waitTicks = 0;
				boundLeft = 0;
				return;

			case 2:
				// Command 2 does nothing while idle. In other modes it may set facingLocked or
				// addDelay, and then falls into the reset shared with commands 5 and 8.
				if (mode == 3) {
					return;
				}
				// While the shot state is 2 only status flag 0x80000 is cleared; the reset below
				// still runs.
				if (ShotController.state == 2) {
					if ((entity.statusFlags & 0x80000) != 0) {
						entity.clearFlag(0x80000);
					}
				} else if (mode != 5) {
					if (mode != 10 && mode != 11) {
						// In mode 4 the command sets facingLocked and ends there if the followed
						// unit (actionArg) is in action 13; otherwise the reset runs with a
						// shortened wait.
						if (mode == 4) {
							facingLocked = true;
							if (BattleEngine.units[actionArg].ai.actionState == 13) {
								return;
							}
						}
					} else {
						int bestTarget;
						// In the chase modes the reset is skipped when the best target is already
						// facing (action 13); otherwise addDelay asks for a random delay after the reset.
						if ((bestTarget = findBestTarget()) != -1
								&& BattleEngine.units[bestTarget].ai.actionState == 13) {
							facingLocked = true;
							return;
						}
						addDelay = true;
					}
				} else {
					// In mode 5 the command is ignored while status flag 0x80000 is set; otherwise
					// the facing role 13 is dropped before the reset.
					if ((entity.statusFlags & 0x80000) != 0) {
						return;
					}
					actionState = 0;
				}
				// fall through

			case 5:
			// Shared reset: animFrames 1 for the non-active side, 2 when not spotted, 3 when
			// spotted; the target is cleared and the unit returns to mode 1.
			case 8:
				if (entity.side != Settings.activeSide) {
					script = BattleEngine.animFrames[1];
				} else if (!entity.spotted) {
					script = BattleEngine.animFrames[2];
				} else {
					script = BattleEngine.animFrames[3];
				}
				targetIndex = -1;
				waitTicks = 0;
				scriptPos = 0;
				// Example: randomRange(8, 12) gives 10, and a locked facing takes 3 off for a wait
				// of 7.
				if (addDelay || facingLocked) {
					waitTicks = BattleEngine.randomRange(8, 12);
					if (facingLocked) {
						waitTicks -= 3;
					}
				}
				setMode(1);
				return;

			// Commands 6, 3 and 7 only swap in a fixed animFrames script and enter mode 1; command
			// 7 is ignored while an attack is pending.
			case 6:
				script = BattleEngine.animFrames[1];
				scriptPos = 0;
				setMode(1);
				return;

			case 3:
				script = BattleEngine.animFrames[2];
				scriptPos = 0;
				setMode(1);
				return;

			case 7:
				if (BattleEngine.attackPending) {
					return;
				}
				script = BattleEngine.animFrames[3];
				scriptPos = 0;
				setMode(1);
				return;

			// Command 4 selects a script like command 1 but without the side choice, and enters
			// mode 6, which takes the aim point on its first tick.
			case 4:
				if (arg < 5) {
					script = BattleEngine.animFrames[arg];
				} else {
					script = BattleEngine.frameSets[arg];
				}
				scriptPos = 0;
				setMode(6);
				return;

			// Command 9 walks to the aim point; updateWalk then sets its own radii each tick and
			// normally its own destination.
			case 9:
				destX = ShotController.aimX;
				destY = ShotController.aimY;
				arriveDistSq = 0;
				stopDistSq = 0;
				setMode(2);
				return;

			// Other commands, including 10 from the pass limit in tick, pick a script like command
			// 1 and enter mode 1.
			default:
				if (arg < 5) {
					script = BattleEngine.animFrames[arg];
				} else if (Settings.activeSide == entity.side) {
					script = BattleEngine.frameSets[arg];
				} else {
					script = BattleEngine.spriteFrameSets[arg];
				}
				scriptPos = 0;
				setMode(1);
				return;
			}
		}
	}

	/**
	 * Every mode change restarts subMode, modeTicks and actionState together, so entry-tick checks
	 * on modeTicks == 0 fire and no role code carries into the new mode.
	 */
	private void setMode(int newMode) {
		mode = newMode;
		subMode = 0;
		modeTicks = 0;
		actionState = 0;
	}

	/**
	 * Script interpreter. Opcodes are values from 4096 up. Each one either consumes its operands
	 * and continues, or sets addDelay to pause until the next tick. An opcode that waits leaves
	 * scriptPos on itself so the test is repeated next tick.
	 */
	private void runScript() {
		// paused stays false while opcodes keep consuming words, so several opcodes can run in one
		// tick.
		for (boolean paused = false; !paused;) {
			switch (script[scriptPos]) {
			case 4096:
				// 4096 waits until battlePhase is 4.
				if (BattleEngine.battlePhase == 4) {
					scriptPos++;
				} else {
					paused = true;
				}
				break;

			case 4118:
				// 4118 never advances: each arrival picks a new destY between centerY + 960 and
				// min(centerY + 9600, 10944), so the unit wanders in z until a command replaces
				// the script; 4100 does the same in x within ±4864.
				if (atDestination) {
					destY = BattleEngine.randomRange(Settings.centerY + 960, Math.min(Settings.centerY + 9600, 10944));
				}
				paused = true;
				break;

			case 4099:
				// 4099 waits for arrival, judged against the tick-start value unless 4097 has
				// cleared it.
				if (atDestination) {
					scriptPos++;
				} else {
					paused = true;
				}
				break;

			case 4100:
				if (atDestination) {
					destX = BattleEngine.randomRange(-4864, 4864);
				}
				paused = true;
				break;

			case 4125:
				// 4125 waits until mode equals its operand; [4125, 3] continues past both words
				// once mode is 3.
				if (mode == script[scriptPos + 1]) {
					scriptPos += 2;
				} else {
					paused = true;
				}
				break;

			case 4126:
				// 4126 runs setRunTarget with the lane operand; setRunTarget sets nothing in mode
				// 1.
				scriptPos++;
				setRunTarget(script[scriptPos++]);
				break;

			case 4109:
				// 4109 stops the script for good, since scriptPos stays on it.
				paused = true;
				break;

			case 4101:
				// 4101 changes mode, resetting subMode, modeTicks and actionState; a later 4102 in
				// the same run sets subMode after that reset.
				scriptPos++;
				setMode(script[scriptPos++]);
				break;

			case 4102:
				scriptPos++;
				subMode = script[scriptPos++];
				break;

			case 4103:
				scriptPos++;
				// 4103 to 4105 set holdFlag 1, 2 or 3 with holdTimer from the operand.
				entity.holdFlag = 1;
				entity.holdTimer = script[scriptPos++];
				break;

			case 4104:
				scriptPos++;
				entity.holdFlag = 2;
				entity.holdTimer = script[scriptPos++];
				break;

			case 4105:
				scriptPos++;
				entity.holdFlag = 3;
				entity.holdTimer = script[scriptPos++];
				break;

			case 4112:
			case 4116:
				// These opcodes do nothing here and are skipped with their operands: two for 4110,
				// 4112, 4114, 4115 and 4116, one for 4117, 4120 and 4141, none for 4111, 4113 and
				// 4121.
				scriptPos += 3;
				break;

			case 4111:
			case 4113:
			case 4121:
				scriptPos++;
				break;

			case 4117:
			case 4120:
			case 4141:
				scriptPos += 2;
				break;

			case 4110:
			case 4114:
			case 4115:
				scriptPos += 3;
				break;

			case 4106:
				scriptPos++;
				// Box operands are in 64-unit steps from the center. x is mirrored about the center
				// when the facing direction is not 1, left and right trading places, then the result
				// is clamped to ±5120 in x and ±11520 in y.
				boundLeft = Settings.cameraYaw + script[scriptPos++] * 64;
				boundRight = Settings.cameraYaw + script[scriptPos++] * 64;
				if (BattleEngine.facingDirection != 1) {
					int mirroredLeft = 2 * Settings.cameraYaw - boundRight;
					boundRight = 2 * Settings.cameraYaw - boundLeft;
					boundLeft = mirroredLeft;
				}
				boundTop = Settings.centerY - script[scriptPos++] * 64;
				boundBottom = Settings.centerY - script[scriptPos++] * 64;
				if (boundLeft < -5120) {
					boundLeft = -5120;
				}
				if (boundRight > 5120) {
					boundRight = 5120;
				}
				if (boundTop > 11520) {
					boundTop = 11520;
				}
				if (boundBottom < -11520) {
					boundBottom = -11520;
				}
				break;

			default:
				// Any value not handled here pauses without moving scriptPos, so the interpreter
				// stops on the same word each tick.
				while (script[scriptPos] < 4096 && script[scriptPos] >= 4141) {
					scriptPos++;
				}
				paused = true;
				break;

			case 4107:
				scriptPos++;
				// Example: operand 4 gives offsetY 256.
				offsetY = script[scriptPos++] * 64;
				break;

			case 4119:
				// 4119 forces the combat action this tick with flagIndex 0.
				inCombat = true;
				flagIndex = 0;
				scriptPos++;
				break;

			case 4128:
				scriptPos++;
				entity.setFlag(script[scriptPos++]);
				break;

			case 4129:
				scriptPos++;
				entity.clearFlag(script[scriptPos++]);
				break;

			case 4132:
				// 4132 waits until this unit is the focus.
				if (BattleEngine.focusIndex == entity.index) {
					scriptPos++;
				} else {
					paused = true;
				}
				break;

			case 4098:
				// The first operand is stepY and the second stepX: queueAttack takes the second
				// word after the opcode first.
				queueAttack(script[scriptPos + 2], script[scriptPos + 1], script[scriptPos + 3]);
				scriptPos += 4;
				break;

			case 4133:
				// 4133 to 4140 set a fixed edge or corner destination, advance and end the tick;
				// where only one coordinate is set the other and the radii stay as they were.
				destY = -12800;
				scriptPos++;
				paused = true;
				break;

			case 4134:
				destY = -12800;
				destX = 10240;
				scriptPos++;
				paused = true;
				break;

			case 4135:
				destX = 6400;
				scriptPos++;
				paused = true;
				break;

			case 4136:
				destY = 12800;
				destX = 12800;
				scriptPos++;
				paused = true;
				break;

			case 4137:
				destY = 12800;
				scriptPos++;
				paused = true;
				break;

			case 4138:
				destY = 12800;
				destX = -12800;
				scriptPos++;
				paused = true;
				break;

			case 4139:
				destX = -6400;
				scriptPos++;
				paused = true;
				break;

			case 4140:
				destY = -12800;
				destX = -12800;
				scriptPos++;
				paused = true;
				break;

			case 4131:
				// 4131 hands the unit to BattleEngine.assignToOpenSlots and continues.
				BattleEngine.assignToOpenSlots(entity);
				scriptPos++;
				break;

			case 4097:
				scriptPos++;
				// First operand is 64-unit steps toward smaller z, second toward larger x; [4097,
				// 2, -1] targets (x - 64, z - 128). atDestination is cleared so a following 4099
				// waits for the new point instead of the arrival measured at tick start.
				destY = entity.pos.z - script[scriptPos++] * 64;
				destX = entity.pos.x + script[scriptPos++] * 64;
				arriveDistSq = 4664;
				stopDistSq = 2856;
				paused = false;
				atDestination = false;
				break;

			case 4123:
				// 4123 waits until the animation's waitTicks is negative.
				if (entity.anim.waitTicks < 0) {
					scriptPos++;
				} else {
					paused = true;
				}
				break;

			case 4122:
				// 4122 waits until this unit is the focus or its animation is flagged; afterwards
				// boundRight 0 marks the direct form of attackOrHold.
				if (BattleEngine.focusIndex != entity.index && !entity.anim.isFlagged()) {
					paused = true;
					break;
				}
				scriptPos++;
				int i;
				// Target index = operand + 8 × the active side. The alternate animation targetFacingFrames[1]
				// is used only when the direction to the target is not 1 to 3 and the target's
				// anim facing is 5 to 7.
				boundLeft = i = script[scriptPos++] + 8 * BattleEngine.sideIndex;
				int direction = entity.directionToIndex(i);
				int targetFacing = BattleEngine.units[i].anim.facing;
				int frameChoice;
				if (direction != 1 && direction != 2 && direction != 3 && (targetFacing == 7 || targetFacing == 6 || targetFacing == 5)) {
					frameChoice = 1;
				} else {
					frameChoice = 0;
				}
				entity.anim.startScript(BattleEngine.targetFacingFrames[frameChoice]);
				boundRight = 0;
				break;

			case 4108:
				// 4108 ends this tick's script and freezes later ticks while actionState stays 14.
				actionState = 14;
				actionArg = script[++scriptPos];
				scriptPos++;
				paused = true;
				break;

			case 4127:
				scriptPos++;
				int lane;
				// 4127 puts lane x and centerY + 192 into boundTop and boundBottom as the run
				// point for walk sub-mode 1, with the smaller radii 2332 and 1428.
				i = BattleEngine.laneXPositions[lane = script[scriptPos++] + 7];
				boundTop = i;
				boundBottom = Settings.centerY + 192;
				stopDistSq = 1428;
				arriveDistSq = 2332;
				actionState = 3;
				subMode = 1;
				break;

			case 4124:
				// 4124 takes a selector then a value: 0 to 3 set a bound, 4 targetIndex, 5
				// waitTicks, others skip the value; [4124, 5, 12] sets waitTicks to 12.
				i = script[++scriptPos];
				switch (i) {
				case 0:
					boundLeft = script[++scriptPos];
					break;

				case 1:
					boundRight = script[++scriptPos];
					break;

				case 2:
					boundTop = script[++scriptPos];
					break;

				case 3:
					boundBottom = script[++scriptPos];
					break;

				case 4:
					targetIndex = script[++scriptPos];
					break;

				case 5:
					waitTicks = script[++scriptPos];
					break;

				default:
					scriptPos++;
					break;
				}
				scriptPos++;
				break;
			}
		}
	}

	/**
	 * Outside state 4, this passes a scaled probability to the unit in the slot we face, provided
	 * that slot holds a unit index below 16. In state 4 with stepX equal to 0, it picks the first
	 * active-side unit whose formation slot lane matches stepY.
	 */
	private void queueAttack(int stepX, int stepY, int chance) {
		Unit unit;
		if (entity.state != 4) {
			int facedIndex = 0;
			// The faced slot must hold a unit index below 16; otherwise nothing is queued.
			if ((facedIndex = BattleEngine.slotUnits[entity.facing]) == -1) {
				return;
			}
			if (facedIndex < 16) {
				unit = BattleEngine.units[facedIndex];
			} else {
				return;
			}
			// Scales chance by two 16.16 frame factors, for example chance=200 with both factors
			// at 65536 stays 200. It is halved again when activeSide is 0.
			chance = chance * entity.lookupRating(6, false) * unit.lookupRating(7, true) >> 16;
			if (Settings.activeSide == 0) {
				chance /= 2;
			}
			// Step y is negated: stepX 2 and stepY 3 send the point (x + 128, z - 192) to that
			// unit's setTargetPoint.
			unit.ai.setTargetPoint(entity.pos.x + stepX * 64, entity.pos.z + -stepY * 64, chance);
			return;
		}
		// In state 4 only stepX 0 acts; it stores the chosen unit in boundLeft with boundRight 1,
		// the chase form of attackOrHold.
		if (stepX == 0) {
			int candidate = BattleEngine.sideIndex * 8;
			int sideEnd = candidate + 8;
			int laneMin = 0;
			int laneEnd = 0;
			switch (stepY) {
			case 1:
				laneMin = 2;
				laneEnd = 3;
				break;

			case 2:
				laneMin = 3;
				laneEnd = 4;
				break;

			default:
				return;
			}
			// Lane band: stepY=1 accepts lane 2 and stepY=2 accepts lane 3.
			for (; candidate != sideEnd && ((unit = BattleEngine.units[candidate]).formationSlot.slotIndex < laneMin || unit.formationSlot.slotIndex >= laneEnd); candidate++) {
				;
			}
			if (candidate == sideEnd) {
				return;
			}
			boundLeft = candidate;
			boundRight = 1;
			int direction = entity.directionToIndex(boundLeft);
			int targetFacing = BattleEngine.units[boundLeft].anim.facing;
			int frameChoice;
			if (direction != 1 && direction != 2 && direction != 3 && (targetFacing == 7 || targetFacing == 6 || targetFacing == 5)) {
				frameChoice = 1;
			} else {
				frameChoice = 0;
			}
			entity.anim.startScript(BattleEngine.targetFacingFrames[frameChoice]);
		}
	}

	/**
	 * Leaves in x the primary-slot unit with the lowest z below 11520, or -1 if there is none.
	 * Leaves in y the lowest such unit that also passes the pairing test, or -1.
	 */
	private void pickTargetPoints(Point point) {
		// lowestZ starts at 11520, so units at that z or beyond are never picked.
		point.x = -1;
		point.y = -1;
		int lowestZ = 11520;
		int unusedCount = 0;
		for (int j = 0; j != 4; j++) {
			int unitIndex;
			if ((unitIndex = BattleEngine.primarySlots[j]) != -1) {
				int z = BattleEngine.units[unitIndex].pos.z;
				short paired = BattleEngine.pairedUnits[unitIndex];
				if (z < lowestZ
						&& (paired != entity.index || paired != -1 || BattleEngine.slotUnits[BattleEngine.units[unitIndex].facing] != -1)) {
					point.y = unitIndex;
				}
				if (z < lowestZ) {
					point.x = unitIndex;
					lowestZ = z;
				}
			}
		}

	}

	/**
	 * Chooses a secondary-slot unit inside the bound box, preferring the higher z. Along the way
	 * it records in pairedUnits which of our teammates is paired with the candidates.
	 */
	private int findBestTarget() {
		int left = boundLeft;
		int right = boundRight;
		int top = boundTop;
		int bottom = boundBottom;
		int best = -1;
		int bestY = 0;
		// Box test is inclusive. Against a current best, a candidate not higher in z replaces it
		// unless a teammate already pairs with the candidate; a higher one replaces it only when a
		// teammate pairs with the best. So an unclaimed unit beats a claimed one; between
		// unclaimed units the lower or equal z wins, between claimed ones the strictly higher.
		for (int slot = 0; slot < 4; slot++) {
			int candidate;
			if ((candidate = BattleEngine.secondarySlots[slot]) != -1) {
				Point3 point3d = BattleEngine.units[candidate].pos;
				int x = point3d.x;
				int z = point3d.z;
				if (x <= right && x >= left && z <= top && z >= bottom) {
					if (best != -1) {
						if (bestY >= z) {
							int mate;
							int mateEnd = (mate = entity.side * 8) + 8;
							for (; mate != mateEnd; mate++) {
								if (mate != entity.index && BattleEngine.pairedUnits[mate] == candidate) {
									// Writing the pairing teammate into the candidate's own entry
									// lets pairedUnits[target] tell who claims a target, as
									// updateChase and updateCorner read it.
									BattleEngine.pairedUnits[candidate] = (short) mate;
									break;
								}
							}

							if (mate != mateEnd) {
								continue;
							}
						} else {
							int mate;
							int mateEnd = (mate = entity.side * 8) + 8;
							for (; mate != mateEnd; mate++) {
								if (mate != entity.index && BattleEngine.pairedUnits[mate] == best) {
									BattleEngine.pairedUnits[best] = (short) mate;
									break;
								}
							}

							if (mate == mateEnd) {
								continue;
							}
						}
					} else {
						int mate;
						int mateEnd = (mate = entity.side * 8) + 8;
						for (; mate != mateEnd; mate++) {
							if (mate != entity.index && BattleEngine.pairedUnits[mate] == candidate) {
								BattleEngine.pairedUnits[candidate] = (short) mate;
								break;
							}
						}

					}
					best = candidate;
					bestY = z;
				}
			}
		}

		return best;
	}

	/**
	 * Accepts an external move point with probability about chance/256, only while in mode 4 and able
	 * to advance. boundLeft is set to 1 so updateTarget waits for arrival.
	 */
	private void setTargetPoint(int x, int y, int chance) {
		if (!entity.canAdvance(true)) {
			return;
		}
		if (mode != 4) {
			return;
		}
		if (BattleEngine.randomByte() > chance) {
			return;
		} else {
			boundLeft = 1;
			destX = x;
			destY = y;
			// Clearing atDestination keeps updateTarget from dropping the pushed point on this
			// same tick.
			atDestination = false;
			return;
		}
	}

	/**
	 * Reaction of an opposing unit to attackOrHold: skipped when engaged or hasTarget; passes when
	 * randomByte is at most a chance built from the active side's rally and two lookupRating
	 * factors, and in action 5 a second roll below chance cancels. On success it follows unitIndex
	 * for 6 to 15 ticks through waitTicks and targetIndex, which the walk, chase and corner
	 * handlers honour.
	 */
	private void chaseTarget(int unitIndex) {
		if (entity.engaged || hasTarget) {
			return;
		}
		int rally;
		int chance = ((rally = BattleEngine.rallyValues[Settings.activeSide]) * BattleEngine.units[BattleEngine.sideIndex * 8].lookupRating(6, false)
				* entity.lookupRating(7, true)) >> 16;
		if (BattleEngine.randomByte() > chance) {
			return;
		}
		if (actionState == 5 && BattleEngine.randomByte() < chance) {
			return;
		} else {
			waitTicks = BattleEngine.randomRange(6, 15);
			targetIndex = unitIndex;
			Point3 point3d = BattleEngine.units[unitIndex].pos;
			destX = point3d.x;
			destY = point3d.z;
			return;
		}
	}

	private boolean updateWalk() {
		arriveDistSq = 4664;
		stopDistSq = 2856;
		// While waiting, track targetIndex (except in sub-mode 1, the lane run) and skip the rest.
		if (waitTicks != 0) {
			waitTicks--;
			if (subMode != 1 && targetIndex != -1) {
				Point3 point3d = BattleEngine.units[targetIndex].pos;
				destX = point3d.x;
				destY = point3d.z;
			}
			return true;
		}
		if (BattleEngine.hasFocus) {
			Unit focus = BattleEngine.getFocusedUnit();
			// depthAhead is positive when entity z exceeds focus z after both are multiplied by
			// sideSign.
			int depthAhead = (entity.pos.z - focus.pos.z) * BattleEngine.sideSign();
			int focusDistSq = entity.distanceSqToIndex(BattleEngine.focusIndex);
			Point point = new Point();
			// Sub-mode 1 runs to the point from opcode 4127 until the unit's z reaches centerY;
			// otherwise the point is the focus's predicted position.
			if (subMode == 1) {
				point.x = boundTop;
				point.y = boundBottom;
				if (entity.pos.z >= Settings.centerY) {
					subMode = 0;
				}
			}
			if (subMode != 1) {
				point.assign(focus.predictPosition(entity), true);
			}
			int noShadow;
			// noShadow bars the shadow role (action 4) early in a turn or during the lane run.
			if (BattleEngine.turnTicks < 20 || subMode == 1) {
				noShadow = 1;
			} else {
				noShadow = 0;
			}
			// Roles: 2 while engaged or when over 921600 away and ahead; 3 when nearer; at 921600
			// or farther but not ahead, the team balance below decides.
			if (entity.engaged) {
				actionState = 2;
			} else if (focusDistSq > 921600 && depthAhead > 0) {
				actionState = 2;
			} else if (focusDistSq < 921600) {
				actionState = 3;
				if (subMode != 2 && subMode != 1) {
					subMode = 0;
				}
			} else {
				int sideStart;
				int sideEnd = (sideStart = entity.side * 8) + 8;
				int shadowCount = 0;
				int pressCount = 0;
				int fartherPresser = 0;
				int closerShadower = 0;
				Unit mateUnit;
				// Counts teammates pressing (3) and shadowing (4), this unit included, and notes
				// whether any presser has a larger unitBallDistancesSq than our focus distance or
				// any shadower a smaller one.
				for (int mate = sideStart; mate < sideEnd; mate++) {
					switch ((mateUnit = BattleEngine.units[mate]).ai.actionState) {
					case 3:
						if (fartherPresser == 0 && BattleEngine.unitBallDistancesSq[mate] > focusDistSq) {
							fartherPresser = 1;
						}
						pressCount++;
						break;

					case 4:
						if (closerShadower == 0 && BattleEngine.unitBallDistancesSq[mate] < focusDistSq) {
							closerShadower = 1;
						}
						shadowCount++;
						break;
					}
				}

				ItemDef lastType;
				// With bit 0 or 1 of lastUnitType.height: press when nobody presses or shadowers
				// outnumber pressers by two or more, unless a nearer shadower exists and we
				// already shadow; shadow when pressers outnumber shadowers by two or more.
				// Example: 4 pressers, 1 shadower, action 2 and noShadow 0 give action 4. Anything
				// else ends as 3.
				if (((lastType = BattleEngine.lastUnitType).height & 1) != 0 || (lastType.height & 2) != 0) {
					if (actionState != 3 && (pressCount == 0 || shadowCount > pressCount + 1)) {
						if (closerShadower == 0 || actionState != 4) {
							actionState = 3;
							subMode = 0;
						}
					} else if (noShadow == 0 && actionState != 4 && pressCount > shadowCount + 1
							&& (fartherPresser == 0 || actionState != 3)) {
						actionState = 4;
						subMode = 0;
					}
					if (actionState != 3 && actionState != 4) {
						actionState = 3;
						subMode = 0;
					}
				} else {
					actionState = 3;
					subMode = 0;
				}
			}
			switch (actionState) {
			case 3:
			case 2:
				if (subMode == 0) {
					int closeIn;
					// closeIn is 1 within 0x100000 when a command is active or the focused unit
					// has anim flags 0xc00. The unit goes straight for the focus when closeIn and
					// within 0x24000, on a randomByte above 0xbf within 0x9000, or above 0xf9
					// within 0x24000; during a command it aims at the shot position jittered by up
					// to two 64-unit steps. Sub-mode 2 then sets snapToTarget on the next tick and
					// returns to 0.
					if ((closeIn = BattleEngine.isCommandIdle() && (BattleEngine.focusIndex == -1 || (BattleEngine.getFocusedUnit().anim.flags & 0xc00) == 0) || focusDistSq >= 0x100000 ? 0 : 1) != 0 && focusDistSq < 0x24000
							|| focusDistSq < 0x9000 && BattleEngine.randomByte() > 0xbf
							|| focusDistSq < 0x24000 && BattleEngine.randomByte() > 0xf9) {
						point.x = focus.pos.x;
						point.y = focus.pos.z;
						if (!BattleEngine.isCommandIdle()) {
							point.x = ShotController.currentPos.x + BattleEngine.randomRange(-2, 2) * 64;
							point.y = ShotController.currentPos.z + BattleEngine.randomRange(-2, 2) * 64;
						}
						subMode = 2;
					}
				} else if (subMode == 2) {
					snapToTarget = true;
					subMode = 0;
				}
				destX = point.x;
				destY = point.y;
				break;

			case 4:
				destX = focus.pos.x;
				int xGap;
				if ((xGap = focus.pos.x - entity.pos.x) < 0) {
					xGap = -xGap;
				}
				// Matches the focus's z only when within 384 in x. Otherwise the unit slides
				// sideways on its own row.
				if (xGap < 384) {
					destY = focus.pos.z;
				} else {
					destY = entity.pos.z;
				}
				break;
			}
		} else if ((ShotController.state == 128 || ShotController.state == 64)
				&& ShotController.currentPos.y != 0) {
			destX = ShotController.aimX;
			destY = ShotController.aimY;
		} else {
			destX = ShotController.currentPos.x;
			destY = ShotController.currentPos.z;
		}
		arriveDistSq = 4664;
		stopDistSq = 2856;
		return true;
	}

	private boolean updateIdle() {
		// Mode 3 acts only in battlePhase 4; unknown sub-modes fall to 5, the retreat search.
		if (BattleEngine.battlePhase != 4) {
			return true;
		}
		switch (subMode) {
		case 0:
		case 7:
			pickMoveTarget();
			break;

		case 1:
			searchLeft();
			break;

		case 2:
			searchRight();
			break;

		case 3:
			searchBehind();
			break;

		case 4:
			followFacing();
			break;

		case 5:
			updateRetreat();
			break;

		case 6:
			// Sub-mode 6 is sub-mode 0 with the destination kept at centerY or beyond in z.
			pickMoveTarget();
			if (destY < Settings.centerY) {
				destY = Settings.centerY;
			}
			break;
		default:
			subMode = 5;
			break;
		}
		return true;
	}

	private void pickMoveTarget() {
		// Sub-mode 7 counts waitTicks down, floored at 0, and at 0 hands over to mode 8 sub-mode
		// 2, releasing an engagement and clearing status flag 2; subMode is set after setMode
		// because setMode zeroes it.
		if (subMode == 7) {
			waitTicks--;
			if (waitTicks < 0) {
				waitTicks = 0;
			}
			if (waitTicks == 0) {
				setMode(8);
				subMode = 2;
				if (entity.engaged) {
					entity.retreat();
				}
				entity.clearFlag(2);
				return;
			}
		}
		if (entity.engaged) {
			actionState = 8;
			actionArg = entity.targetIndex;
			return;
		}
		// slotFlags gives the unit this slot should guard; without a valid focus the shot target
		// stands in during the listed shot states.
		int assigned = BattleEngine.slotFlags[entity.index % 8];
		int focus = BattleEngine.focusIndex;
		arriveDistSq = 4664;
		stopDistSq = 2856;
		if (!GameLoop.isValidIndex(focus)) {
			switch (ShotController.state) {
			case 2:
			case 4:
			case 8:
			case 64:
			case 128:
				focus = ShotController.targetIndex;
				break;
			}
		}
		if (GameLoop.isValidIndex(assigned)) {
			moveToEntity(BattleEngine.units[assigned], focus);
			return;
		}
		// A focus but no assignment: the destination stays and the guard role 9 is dropped.
		if (GameLoop.isValidIndex(focus)) {
			if (actionState == 9) {
				actionState = 0;
			}
			return;
		} else {
			destX = ShotController.currentPos.x;
			destY = ShotController.currentPos.z;
			actionState = 7;
			return;
		}
	}

	private void moveToEntity(Unit guarded, int otherIndex) {
		// Leaving a formation slot (action 10) unmarks it first. With another unit given, the
		// midpoint is used when guarded is at least 147456 away and not exactly opposite the other
		// unit; guarded (0,0) and other (512,256) give (256,128). Otherwise the unit goes onto the
		// guarded unit.
		if (actionState == 10) {
			FootballGame.unmarkPlayer(actionArg);
		}
		actionState = 9;
		actionArg = guarded.index;
		if (GameLoop.isValidIndex(otherIndex)) {
			Unit other = BattleEngine.units[otherIndex];
			if (entity.directionToIndex(actionArg) != (entity.directionToIndex(otherIndex) + 4 & 7)
					&& entity.distanceSqToIndex(actionArg) >= 147456) {
				destX = guarded.pos.x + other.pos.x >> 1;
				destY = guarded.pos.z + other.pos.z >> 1;
				return;
			}
			destX = guarded.pos.x;
			destY = guarded.pos.z;
			return;
		} else {
			destX = guarded.pos.x;
			destY = guarded.pos.z;
			return;
		}
	}

	private void searchLeft() {
		if (entity.engaged) {
			return;
		}
		// After 50 mode ticks sub-mode 5 takes over from the next tick; this tick still searches.
		if (modeTicks >= 50) {
			subMode = 5;
		}
		Unit unit = null;
		// Probes three points around the unit: (-181,-181) at once with squared radius 585225,
		// (0,-256) from mode tick 5 with 260100, (181,-181) from tick 8 with 145924; the first
		// free unit found is guarded. modeTicks counts from mode entry, so later probes may be
		// open at once.
		tempPointA.x = -181;
		tempPointA.y = -181;
		if ((unit = findEntityAt(tempPointA, 585225)) == null && modeTicks >= 5) {
			tempPointA.x = 0;
			tempPointA.y = -256;
			unit = findEntityAt(tempPointA, 260100);
		}
		if (unit == null && modeTicks >= 8) {
			tempPointA.x = 181;
			tempPointA.y = -181;
			unit = findEntityAt(tempPointA, 145924);
		}
		if (unit == null) {
			return;
		} else {
			moveToEntity(unit, -1);
			return;
		}
	}

	private void searchRight() {
		if (entity.engaged) {
			return;
		}
		if (modeTicks >= 50) {
			subMode = 5;
		}
		Unit unit = null;
		// Probes (0,-256) first with 585225, then both diagonals, at 145924 before mode tick 8 and
		// at the wider 260100 from then on.
		tempPointA.x = 0;
		tempPointA.y = -256;
		if ((unit = findEntityAt(tempPointA, 585225)) == null) {
			tempPointA.x = -181;
			tempPointA.y = -181;
			if (modeTicks >= 8) {
				if ((unit = findEntityAt(tempPointA, 260100)) == null) {
					tempPointA.x = 181;
					unit = findEntityAt(tempPointA, 260100);
				}
			} else if ((unit = findEntityAt(tempPointA, 145924)) == null) {
				tempPointA.x = 181;
				unit = findEntityAt(tempPointA, 145924);
			}
			if (unit == null) {
				return;
			}
		}
		moveToEntity(unit, -1);
	}

	private void searchBehind() {
		if (entity.engaged) {
			return;
		}
		if (modeTicks >= 50) {
			subMode = 5;
		}
		Unit unit = null;
		// Same as searchLeft with the diagonals swapped: (181,-181) first, (0,-256) from tick 5,
		// (-181,-181) from tick 8.
		tempPointA.x = 181;
		tempPointA.y = -181;
		if ((unit = findEntityAt(tempPointA, 585225)) == null && modeTicks >= 5) {
			tempPointA.x = 0;
			tempPointA.y = -256;
			unit = findEntityAt(tempPointA, 260100);
		}
		if (unit == null && modeTicks >= 8) {
			tempPointA.x = -181;
			tempPointA.y = -181;
			unit = findEntityAt(tempPointA, 145924);
		}
		if (unit == null) {
			return;
		} else {
			moveToEntity(unit, -1);
			return;
		}
	}

	private void followFacing() {
		// On the entry tick it takes role 11 with no unit. moveToEntity later stores the found
		// unit in actionArg, so later ticks follow that unit through the else branch and
		// getFollowedUnit reports it.
		if (modeTicks == 0) {
			actionState = 11;
			actionArg = -1;
		}
		if (actionArg == -1) {
			// The probe needs motion and a heading; it looks 256 ahead along the heading within
			// squared radius 589824.
			if (entity.vel.x == 0 && entity.vel.z == 0) {
				return;
			}
			// Heading 0 points to smaller z, 2 to larger x, 4 to larger z, 6 to smaller x; odd
			// headings are the diagonals between, 181 on each axis.
			switch (entity.anim.facingOverride) {
			case -1:
				return;

			case 6:
				tempPointA.x = -256;
				tempPointA.y = 0;
				break;

			case 0:
				tempPointA.x = 0;
				tempPointA.y = -256;
				break;

			case 2:
				tempPointA.x = 256;
				tempPointA.y = 0;
				break;

			case 4:
				tempPointA.x = 0;
				tempPointA.y = 256;
				break;

			case 1:
				tempPointA.x = 181;
				tempPointA.y = -181;
				break;

			case 5:
				tempPointA.x = -181;
				tempPointA.y = 181;
				break;

			case 3:
				tempPointA.x = 181;
				tempPointA.y = 181;
				break;

			case 7:
				tempPointA.x = -181;
				tempPointA.y = -181;
				break;

			default:
				break;
			}
			tempPointB.x = entity.pos.x;
			tempPointB.y = entity.pos.z;
			int found;
			if ((found = entity.collectNearby(tempPointA, tempPointB, 589824)) == 0) {
				return;
			}
			Unit nearby[] = Unit.nearbyUnits;
			int skipped = 0;
			for (int k = 0; k < found; k++) {
				if (nearby[k].engaged || nearby[k].aiMode == 3) {
					skipped++;
				}
			}

			if (skipped == found) {
				return;
			}
			moveToEntity(nearby[skipped], -1);
			return;
		} else {
			moveToEntity(BattleEngine.units[actionArg], -1);
			return;
		}
	}

	private void updateRetreat() {
		int unitIndex;
		// As soon as slotFlags gives an assignment, sub-mode 0 guards it; otherwise head for the
		// unit findNearest returns, keeping the old destination if none.
		if (GameLoop.isValidIndex(unitIndex = BattleEngine.slotFlags[entity.index % 8])) {
			subMode = 0;
			pickMoveTarget();
			return;
		}
		if (GameLoop.isValidIndex(unitIndex = entity.findNearest(nearestDistOut, true, false))) {
			Point3 point3d = BattleEngine.units[unitIndex].pos;
			destX = point3d.x;
			destY = point3d.z;
		}
	}

	/**
	 * Returns the first unit near point+unit position, within the squared distance radiusSq, that is neither
	 * engaged nor in aiMode 3. Otherwise returns null.
	 */
	private Unit findEntityAt(Point point, int radiusSq) {
		// The probe center is the unit's own position in the shared tempPointC; point is the
		// offset from it.
		tempPointC.x = entity.pos.x;
		tempPointC.y = entity.pos.z;
		int found;
		if ((found = entity.collectNearby(point, tempPointC, radiusSq)) == 0) {
			return null;
		}
		Unit nearby[] = Unit.nearbyUnits;
		int hit = -1;
		Unit unit = null;
		for (int i = 0; i < found; i++) {
			if (!(unit = nearby[i]).engaged && unit.aiMode != 3) {
				hit = i;
				break;
			}
		}

		if (hit == -1) {
			return null;
		} else {
			return unit;
		}
	}

	private boolean updateTarget() {
		// Entry tick: follow the secondary-slot unit we face, or slot 0 if that is empty; with
		// neither, or facing -2, switch to walking and return false so mode 2 runs this tick.
		if (modeTicks == 0) {
			boundLeft = 0;
			if (entity.facing == -2) {
				setMode(2);
				return false;
			}
			int target;
			if ((target = BattleEngine.secondarySlots[entity.facing]) == -1) {
				target = BattleEngine.secondarySlots[0];
			}
			if (target == -1) {
				setMode(2);
				return false;
			}
			actionState = 5;
			actionArg = target;
		}
		// A point pushed by setTargetPoint is held until arrival, boundLeft counting the ticks,
		// before the target is tracked again.
		if (boundLeft != 0) {
			if (atDestination) {
				boundLeft = 0;
			} else {
				boundLeft++;
				return true;
			}
		}
		Point3 point3d;
		// With facing locked, command 8 resets to mode 1 once the followed unit leaves action 13.
		if (BattleEngine.units[actionArg].ai.actionState != 13 && facingLocked) {
			runCommand(8, 0);
			return true;
		}
		point3d = BattleEngine.units[actionArg].pos;
		destX = point3d.x;
		if (halted) {
			if (point3d.z < Settings.centerY - 960) {
				halted = false;
				destY = point3d.z + followOffset(actionArg);
			} else {
				destY = point3d.z;
			}
		} else {
			destY = point3d.z + followOffset(actionArg);
		}
		arriveDistSq = 4664;
		stopDistSq = 2856;
		return true;
	}

	/**
	 * Mode 5 turns the unit back at the field edges: |x| above 4800 or z beyond the center limits.
	 * Diagonal headings send it toward y of −12800 instead of reversing x.
	 */
	private boolean updateFace() {
		if (modeTicks == 0) {
			actionState = 13;
		}
		// Without a heading the destination is kept.
		if (entity.anim.facingOverride == -1) {
			return true;
		}
		int x = entity.pos.x;
		int z = entity.pos.z;
		int heading = entity.anim.facingOverride;
		if (x > 4800) {
			if (heading == 2) {
				destX = -6400;
			} else if (heading == 1 || heading == 3) {
				destX = 4736;
				destY = -12800;
			}
		} else if (x < -4800) {
			if (heading == 6) {
				destX = 6400;
			} else if (heading == 7 || heading == 5) {
				destX = -4736;
				destY = -12800;
			}
		} else if (z > Settings.centerY + 1344 && heading == 4 || z > Settings.centerY + 2880) {
			destY = -12800;
		} else if (z < -11456) {
			destY = Settings.centerY + 2880;
		}
		return true;
	}

	private boolean updateByPhase() {
		// Mode 7: sub-mode 1 only tries an attack, 2 to 5 combine it with a ranged stance, others
		// pick a stance first (chooseStance leaves sub-mode 4 or 5).
		switch (subMode) {
		case 1:
			int closestDistSq = -1;
			int closestEnemy = findClosestEnemy(false);
			if (GameLoop.isValidIndex(closestEnemy)) {
				closestDistSq = entity.distanceSqToIndex(closestEnemy);
			}
			return tryFlagAttack(closestDistSq);

		case 2:
		case 3:
		case 4:
		case 5:
			return updateRanged();

		default:
			return chooseStance();
		}
	}

	private boolean chooseStance() {
		// Only a single set bit among the top five status bits gives a delay: bit 31 gives 96, 30
		// gives 64, 29 gives 32, 28 gives 16, 27 gives 8; none or several give 0. tryFlagAttack
		// waits until modeTicks reaches it.
		switch (entity.statusFlags & 0xf8000000) {
		default:
			boundLeft = 0;
			break;

		case -2147483648:
			boundLeft = 96;
			break;

		case 268435456:
			boundLeft = 16;
			break;

		case 1073741824:
			boundLeft = 64;
			break;

		case 134217728:
			boundLeft = 8;
			break;

		case 536870912:
			boundLeft = 32;
			break;
		}
		if (BattleEngine.randomByte() < 256) {
			subMode = 4;
		} else {
			subMode = 5;
		}
		return true;
	}

	private boolean updateRanged() {
		int closestEnemy = findClosestEnemy(false);
		Unit unit = null;
		int closestDistSq = -1;
		if (GameLoop.isValidIndex(closestEnemy)) {
			closestDistSq = entity.distanceSqToIndex(closestEnemy);
			unit = BattleEngine.units[closestEnemy];
		}
		arriveDistSq = 4664;
		stopDistSq = 2856;
		// The standard radii are set first; an attack chosen by tryFlagAttack ends the handler
		// without movement.
		tryFlagAttack(closestDistSq);
		if (inCombat) {
			return true;
		}
		int sidestep = -1;
		// closestDistSq is -1 without an enemy, which passes the < tests, so sub-modes 2
		// (direction 2, +x) and 3 (direction 6, -x) still step and 5 may still fire; sub-mode 4
		// stands still and steps away in x from an enemy within 1638400.
		switch (subMode) {
		case 2:
			if (closestDistSq < 3211264) {
				sidestep = 2;
			}
			break;

		case 3:
			if (closestDistSq < 3211264) {
				sidestep = 6;
			}
			break;

		case 4:
			destX = entity.pos.x;
			destY = entity.pos.z;
			if (closestDistSq != -1 && closestDistSq < 1638400) {
				if (BattleEngine.units[closestEnemy].pos.x < entity.pos.x) {
					sidestep = 2;
				} else {
					sidestep = 6;
				}
			}
			break;

		case 5:
			int freeSlot;
			if (closestDistSq < 409600 && BattleEngine.randomRange(0, 2) < 2
					&& (freeSlot = findFreeSlot()) != -2) {
				inCombat = true;
				flagIndex = freeSlot;
			}
			break;
		}
		if (sidestep != -1) {
			if (closestDistSq != -1) {
				// Against a guarded enemy, when our heading equals the step or is none, the step
				// turns two headings, and reverses when the enemy's heading is not 0 or 4 and the
				// new one is 7, 0 or 1 with our z at or above the enemy's, or 3, 4 or 5 with it at
				// or below; e.g. step 2 becomes 4, then 0. Otherwise our heading is kept.
				if (unit.isGuarded()) {
					if (entity.anim.facingOverride == sidestep || entity.anim.facingOverride == -1) {
						int unitHeading;
						if ((unitHeading = unit.anim.facingOverride) != 0 && unitHeading != 4
								&& ((((sidestep = (sidestep + 1 & 7) + 1 & 7) == 7 || sidestep == 0 || sidestep == 1)
										&& entity.pos.z >= unit.pos.z) || (sidestep == 5 || sidestep == 4 || sidestep == 3)
										&& entity.pos.z <= unit.pos.z)) {
							sidestep = sidestep + 4 & 7;
						}
					} else {
						sidestep = entity.anim.facingOverride;
					}
				} else if (entity.anim.facingOverride == -1) {
					// no facing, keep the chosen direction
				} else if ((entity.anim.facingOverride == 2 || entity.anim.facingOverride == 6)
						&& sidestep == (entity.anim.facingOverride + 4 & 7)) {
					int reversed;
					if ((reversed = sidestep + 4 & 7) == 7 || reversed == 6 || reversed == 5) {
						sidestep = reversed + 7 & 7;
					} else {
						sidestep = reversed + 1 & 7;
					}
				} else if (entity.anim.facingOverride != 2 && entity.anim.facingOverride != 6
						&& entity.anim.facingOverride != -1 && entity.anim.facingOverride != 4) {
					sidestep = entity.anim.facingOverride;
				}
			}
			destX = entity.pos.x + 64 * GameLoop.cosineTable[sidestep];
			destY = entity.pos.z + 64 * GameLoop.sineTable[sidestep];
		}
		return true;
	}

	private boolean tryFlagAttack(int closestDistSq) {
		// Chooses the combat slot: first findMostUrgent; then within 0x100000 on a randomRange(0,
		// 4) roll of 0, a findFreeSlot pick, which replaces the urgent one, or failing it within
		// 262144 a random placed index; after 220 mode ticks with nothing chosen, a random placed
		// index.
		if (BattleEngine.placedCount == 0) {
			return true;
		}
		if (modeTicks < boundLeft) {
			return true;
		}
		int urgentSlot;
		if ((urgentSlot = findMostUrgent()) != -2) {
			inCombat = true;
			flagIndex = urgentSlot;
		}
		if (closestDistSq < 0x100000 && BattleEngine.randomRange(0, 4) == 0) {
			flagIndex = findFreeSlot();
			if (flagIndex != -2) {
				inCombat = true;
			}
			if (!inCombat && closestDistSq < 262144) {
				inCombat = true;
				flagIndex = BattleEngine.randomRange(0, BattleEngine.placedCount - 1);
			}
		}
		if (!inCombat && modeTicks > 220) {
			inCombat = true;
			flagIndex = BattleEngine.randomRange(0, BattleEngine.placedCount - 1);
		}
		return true;
	}

	private boolean updateCombat() {
		switch (subMode) {
		case 1:
			// Sub-mode 1 is the lane run from setRunTarget (action 12); on arrival it drops to
			// sub-mode 0 and returns false so the step logic runs this tick. Other sub-modes keep
			// their destination.
			if (atDestination && actionState == 12) {
				subMode = 0;
				return false;
			}
			// fall through

		default:
			return true;

		case 0:
			boolean otherSide = false;
			if (entity.side != BattleEngine.sideIndex) {
				otherSide = true;
			}
			int i;
			if ((i = entity.pos.z) < 0) {
				i = -i;
			}
			// Beyond |z| 9600 while active, the destination is doubled outward with a zero radius,
			// so the unit keeps moving out.
			if (BattleEngine.isActive && i > 9600) {
				destX = entity.pos.x;
				destY = entity.pos.z * 2;
				arriveDistSq = 0;
				stopDistSq = 0;
				return true;
			}
			// Otherwise step 64 along heading 0 for our side or 4 for the other. Within 147456 of
			// the closest enemy ahead, snap when randomRange(0, 1000) times powerScales[rating6] /
			// 256 is under 500; a scale of 512 needs a roll under 250.
			int closestEnemy = findClosestEnemy(true);
			int heading = 0;
			if (otherSide) {
				heading = 4;
			}
			if (closestEnemy != -1) {
				int direction = entity.directionToIndex(closestEnemy);
				i = entity.distanceSqToIndex(closestEnemy);
				if (i < 147456
						&& BattleEngine.randomRange(0, 1000) * Unit.powerScales[entity.type.rating6] >> 8 < 500) {
					snapToTarget = true;
				}
				// Our side: enemy toward 6 or 7 gives heading 1, toward 1 or 2 gives 7; other
				// side: 5 or 6 gives 3, 2 or 3 gives 5, the diagonal on the far side from the
				// enemy.
				if (otherSide) {
					if (direction == 6 || direction == 5) {
						heading = 3;
					} else if (direction == 3 || direction == 2) {
						heading = 5;
					}
				} else if (direction == 6 || direction == 7) {
					heading = 1;
				} else if (direction == 1 || direction == 2) {
					heading = 7;
				}
			}
			// Near the x edges a diagonal toward that edge falls back to the straight heading.
			if (heading > 0 && heading < 4 && entity.pos.x > 4736) {
				heading = 0;
				if (otherSide) {
					heading = 4;
				}
			}
			if (heading > 4 && entity.pos.x < -4736) {
				heading = 0;
				if (otherSide) {
					heading = 4;
				}
			}
			destX = entity.pos.x + 64 * GameLoop.cosineTable[heading];
			destY = entity.pos.z + 64 * GameLoop.sineTable[heading];
			arriveDistSq = 0;
			stopDistSq = 0;
			return true;
		}
	}

	private boolean updateChase() {
		int left = boundLeft;
		int right = boundRight;
		int top = boundTop;
		int bottom = boundBottom;
		// While waiting, follow the unit chaseTarget chose.
		if (waitTicks != 0) {
			waitTicks--;
			Point3 point3d = BattleEngine.units[targetIndex].pos;
			destX = point3d.x;
			destY = point3d.z;
			return true;
		}
		boolean done = false;
		// Role 6 while chasing; a case that changes subMode and clears done runs the switch again
		// in this call.
		actionState = 6;
		while (!done) {
			done = true;
			switch (subMode) {
			case 1:
				// findNearestOpponent true means a primary-slot unit is inside the box's x range
				// beyond top; it is chased unless the best target is unclaimed or ours, which
				// locks on at once. Otherwise a target locks on, else the nearest primary-slot
				// unit within the box's z range, else the box center; the result is clamped into
				// the box.
				targetIndex = findBestTarget();
				boolean opponentInside = findNearestOpponent();
				int opponent = nearestSlot.x;
				if (opponentInside) {
					if (targetIndex != -1) {
						if (BattleEngine.pairedUnits[targetIndex] != entity.index
								&& BattleEngine.pairedUnits[targetIndex] != -1) {
							Point3 opponentPos = BattleEngine.units[opponent].pos;
							destX = opponentPos.x;
							destY = opponentPos.z;
						} else {
							subMode = 2;
							done = false;
							break;
						}
					} else {
						Point3 opponentPos = BattleEngine.units[opponent].pos;
						destX = opponentPos.x;
						destY = opponentPos.z;
					}
				} else if (targetIndex != -1) {
					subMode = 2;
					done = false;
					break;
				} else if (opponent != -1) {
					Point3 opponentPos = BattleEngine.units[opponent].pos;
					destX = opponentPos.x;
					destY = opponentPos.z;
				} else {
					destX = (left + right) / 2;
					destY = (bottom + top) / 2;
				}
				if (destX < left) {
					destX = left;
				} else if (destX > right) {
					destX = right;
				}
				if (destY > top) {
					destY = top;
				} else if (destY < bottom) {
					destY = bottom;
				}
				arriveDistSq = 4664;
				stopDistSq = 2856;
				actionArg = -1;
				break;

			case 2:
				// During shot state 2 the checks are skipped and the current target is followed.
				if (ShotController.state != 2) {
					boolean inBounds = false;
					if (GameLoop.isValidIndex(targetIndex)) {
						Point3 targetPos = BattleEngine.units[targetIndex].pos;
						int x = targetPos.x;
						int z = targetPos.z;
						if (x <= right && x >= left && z <= top && z >= bottom) {
							inBounds = true;
						}
					}
					// Leaving the box ends the lock, or resets through command 8 with facing
					// locked; the destination stays unchanged this tick.
					if (!inBounds) {
						if (facingLocked) {
							runCommand(8, 0);
							return true;
						}
						subMode = 1;
						break;
					}
					if (BattleEngine.units[targetIndex].ai.actionState != 13 && facingLocked) {
						runCommand(8, 0);
						return true;
					}
					// True only when modeTicks % 8 is 7 (7 to 8 flips bit 3); then a target
					// claimed by a teammate is re-chosen, and sub-mode 1 returns if none is found
					// or the new one is also claimed while an opponent is inside.
					if ((modeTicks & 8) != (modeTicks + 1 & 8) && BattleEngine.pairedUnits[targetIndex] != entity.index
							&& BattleEngine.pairedUnits[targetIndex] != -1) {
						targetIndex = findBestTarget();
						if (targetIndex == -1 || findNearestOpponent() && BattleEngine.pairedUnits[targetIndex] != -1
								&& BattleEngine.pairedUnits[targetIndex] != entity.index) {
							subMode = 1;
							break;
						}
					}
				}
				Point3 targetPos = BattleEngine.units[targetIndex].pos;
				destX = targetPos.x;
				destY = targetPos.z + followOffset(targetIndex);
				actionArg = targetIndex;
				break;

			case 0:
				targetIndex = -1;
				subMode = 1;
				actionArg = -1;
				done = false;
				break;
			}
		}
		return true;
	}

	private boolean updateCorner() {
		int left = boundLeft;
		int right = boundRight;
		int top = boundTop;
		int bottom = boundBottom;
		if (waitTicks != 0) {
			waitTicks--;
			Point3 point3d = BattleEngine.units[targetIndex].pos;
			destX = point3d.x;
			destY = point3d.z;
			return true;
		}
		boolean done = false;
		actionState = 6;
		do {
			if (done) {
				break;
			}
			done = true;
			switch (subMode) {
			default:
				break;

			case 1:
				targetIndex = findBestTarget();
				// Lock on when the best target is ours, unclaimed, or faces an empty slot.
				if (targetIndex != -1
						&& (BattleEngine.pairedUnits[targetIndex] == entity.index
								|| BattleEngine.pairedUnits[targetIndex] == -1 || BattleEngine.slotUnits[BattleEngine.units[targetIndex].facing] == -1)) {
					subMode = 2;
					done = false;
					break;
				}
				// Otherwise aim at the pairable unit from pickTargetPoints, else lock on to any
				// target, else the lowest-z unit, else the top middle of the box; a point above
				// top and outside the x range gives way to an opponent found inside.
				pickTargetPoints(pointCache);
				int pairable = pointCache.y;
				int lowest = pointCache.x;
				if (pairable == -1) {
					if (targetIndex != -1) {
						subMode = 2;
						done = false;
						break;
					}
					if (lowest != -1) {
						destX = BattleEngine.units[lowest].pos.x;
						destY = BattleEngine.units[lowest].pos.z;
						if (destY > top && (destX < left || destX > right) && findNearestOpponent()) {
							Point3 opponentPos = BattleEngine.units[nearestSlot.x].pos;
							destX = opponentPos.x;
							destY = opponentPos.z;
						}
					} else {
						destX = (left + right) / 2;
						destY = top;
					}
				} else {
					destX = BattleEngine.units[pairable].pos.x;
					destY = BattleEngine.units[pairable].pos.z;
					if (destY > top && (destX < left || destX > right) && findNearestOpponent()) {
						Point3 opponentPos = BattleEngine.units[nearestSlot.x].pos;
						destX = opponentPos.x;
						destY = opponentPos.z;
					}
				}
				if (destX < left) {
					destX = left;
				} else if (destX > right) {
					destX = right;
				}
				if (destY < bottom) {
					destY = bottom;
				} else if (destY > top) {
					destY = top;
				}
				arriveDistSq = 4664;
				stopDistSq = 2856;
				actionArg = -1;
				break;

			case 2:
				// Every 8 mode ticks outside shot state 2: if no side unit, this one included,
				// pairs with the target, the switch is left and the previous destination stands;
				// otherwise the target is re-chosen and a lost or non-13 target with facing locked
				// resets.
				if (ShotController.state != 2 && modeTicks % 8 == 0) {
					int mate;
					int mateEnd = (mate = entity.side * 8) + 8;
					for (; mate != mateEnd && BattleEngine.pairedUnits[mate] != targetIndex; mate++) {
						;
					}
					if (mate == mateEnd) {
						break;
					}
					targetIndex = findBestTarget();
					if (targetIndex == -1) {
						if (facingLocked) {
							runCommand(8, 0);
							return true;
						}
						subMode = 1;
						break;
					}
					if (BattleEngine.units[targetIndex].ai.actionState != 13 && facingLocked) {
						runCommand(8, 0);
						return true;
					}
				}
				Point3 targetPos = BattleEngine.units[targetIndex].pos;
				destX = targetPos.x;
				// followOffset negates in mode 11, so subtracting it gives target z plus the
				// clamped offset; offsetY 256 yields z + 256, as in mode 10.
				destY = targetPos.z - followOffset(targetIndex);
				actionArg = targetIndex;
				break;

			case 0:
				targetIndex = -1;
				subMode = 1;
				actionArg = -1;
				done = false;
				break;
			}
		} while (true);
		return true;
	}

	private boolean updateFollowOwner() {
		// Non-active side: the index-divisible-by-8 unit follows the shot in state 32, else stays;
		// others keep x and take the smaller z of theirs and that unit's in state 32, the aim
		// point in 64, else the shot position. Active side: all others go idle (mode 3, returning
		// false) unless in state 32; the rest stay while isOwnSideOpen is false, go to centerY +
		// 1920 in state 32, or to the aim point.
		if (entity.side != Settings.activeSide) {
			if (entity.index % 8 == 0) {
				if (modeTicks >= 0 && ShotController.state == 32) {
					destX = ShotController.currentPos.x;
					destY = ShotController.currentPos.z;
				} else {
					destX = entity.pos.x;
					destY = entity.pos.z;
				}
			} else if (ShotController.state == 32) {
				Point3 point3d = BattleEngine.units[entity.side * 8].pos;
				destX = entity.pos.x;
				if (point3d.z < entity.pos.z) {
					destY = point3d.z;
				} else {
					destY = entity.pos.z;
				}
			} else if (ShotController.state == 64) {
				destX = ShotController.aimX;
				destY = ShotController.aimY;
			} else {
				destX = ShotController.currentPos.x;
				destY = ShotController.currentPos.z;
			}
		} else {
			if (entity.index % 8 != 0 && ShotController.state != 32) {
				setMode(3);
				return false;
			}
			if (!BattleEngine.isOwnSideOpen()) {
				destX = entity.pos.x;
				destY = entity.pos.z;
			} else if (ShotController.state == 32) {
				destX = entity.pos.x;
				destY = Settings.centerY + 1920;
				arriveDistSq = 0;
				stopDistSq = 0;
			} else {
				destX = ShotController.aimX;
				destY = ShotController.aimY;
			}
		}
		return true;
	}

	/**
	 * Mode 14: moves in front of the focused (or shot) target, keeping a
	 * vertical margin between 128 and 960 from the center line.
	 */
	private boolean updateSpawnApproach() {
		int target = BattleEngine.hasFocus
				? BattleEngine.focusIndex
				: ShotController.targetIndex;
		if (!GameLoop.isValidIndex(target)) {
			setMode(2);
			return false;
		}

		Point3 tp = BattleEngine.units[target].pos;
		int tx = tp.x;

		int dx = tx - Settings.cameraYaw;
		if (dx < 0) dx = -dx;
		boolean nearCenter = dx < 960;

		// Walking resumes when the target is under 192 beyond centerY, or when away from the
		// center, under 960 beyond it and within 192 of our x. Example: dy 600 gives destY =
		// centerY - 600; dy 1500 is clamped to centerY - 960.
		int dy = tp.z - Settings.centerY;
		if (dy < 192) {
			setMode(2);
			return false;
		}

		int sx = entity.pos.x - tx;
		if (sx < 0) sx = -sx;
		if (!nearCenter && dy < 960 && sx < 192) {
			setMode(2);
			return false;
		}

		destX = ShotController.currentPos.x;
		int marginY = dy;
		if (nearCenter && marginY < 192) marginY = 192;
		if (!nearCenter && marginY < 128) marginY = 128;
		if (marginY > 960) marginY = 960;
		destY = Settings.centerY - marginY;
		return true;
	}

	/**
	 * Closest ready unit on the opposite side. With enemiesOnly, only units ahead of us in our
	 * side's z direction count. Returns -1 if there is none.
	 */
	private int findClosestEnemy(boolean enemiesOnly) {
		int sideSign = entity.side == BattleEngine.sideIndex ? 1 : -1;
		int result = -1;
		int bestDist = 0;
		// Side 0 scans units 8 to 15, side 1 scans 0 to 7; ties keep the lower index. sideSign is
		// +1 for the sideIndex side, so ahead means smaller z there and larger z for the other
		// side.
		int first = (entity.side ^ 1) * 8;
		int last = first + 8 - 1;
		for (int unitIndex = first; unitIndex <= last; unitIndex++) {
			if (!BattleEngine.units[unitIndex].ready
					|| enemiesOnly && BattleEngine.units[unitIndex].pos.z * sideSign >= entity.pos.z * sideSign) {
				continue;
			}
			int distSq = entity.distanceSqToIndex(unitIndex);
			if (result == -1 || distSq < bestDist) {
				result = unitIndex;
				bestDist = distSq;
			}
		}

		return result;
	}

	/**
	 * Ordering hook: puts the blocking or chased unit before or after this one by z. Returns 0
	 * when neither applies, and sets blockFound only in the mode-4 case.
	 */
	public final int compareWith(Unit other) {
		if (mode == 4 && other.index == BattleEngine.secondarySlots[entity.facing]) {
			Unit.blockFound = true;
			if (entity.pos.z > other.pos.z) {
				return -1;
			} else {
				return 1;
			}
		}
		Unit.blockFound = false;
		if ((mode == 10 || mode == 11) && other.index == targetIndex) {
			if (entity.pos.z > other.pos.z) {
				return -1;
			} else {
				return 1;
			}
		}
		return 0;
	}

	public final void clampTarget(Point3 projected) {
		// Keeps a projected step on the field: past x ±5120 the unit turns back across to x ∓6400
		// at its z, or with a diagonal heading toward that edge goes to (±4736, -12800); past z
		// -11520 it aims 3 to 15 steps of 64 inside, e.g. 5 gives -11200, heading 0 choosing 1 or
		// 7 at random; crossing centerY - 320 upward sends it to -12800. The projected coordinate
		// is reset so the step is dropped.
		if (entity.facing != -2) {
			int heading;
			if ((heading = entity.anim.facingOverride) == -1) {
				return;
			}
			if (projected.x < -5120) {
				if (heading != 5 && heading != 7) {
					destY = entity.pos.z;
					destX = 6400;
				} else {
					destX = -4736;
					destY = -12800;
				}
				projected.x = entity.pos.x;
			} else if (projected.x > 5120) {
				if (heading != 3 && heading != 1) {
					destY = entity.pos.z;
					destX = -6400;
				} else {
					destX = 4736;
					destY = -12800;
				}
				projected.x = entity.pos.x;
			} else if (projected.z < -11520) {
				destY = -11520 + BattleEngine.randomRange(3, 15) * 64;
				if (heading == 0) {
					heading = BattleEngine.randomBool() ? 1 : 7;
				}
				if (heading == 1) {
					destX = 6400;
				} else {
					destX = -6400;
				}
				projected.z = entity.pos.z;
			} else if (entity.pos.z < Settings.centerY - 320 && projected.z > Settings.centerY - 320) {
				destX = entity.pos.x;
				destY = -12800;
				projected.z = entity.pos.z;
			}
		}
	}

	public final boolean isChasing() {
		// True for a mode-9 unit on the sideIndex side that made its first-arrival turn in tick
		// (boundRight 1) and is at its destination.
		if (mode == 9 && boundRight == 1 && entity.side == BattleEngine.sideIndex
				&& atDestination) {
			return true;
		}
		return false;
	}

	/**
	 * Faces the unit opposite its anim facing. If boundRight is 0 it attacks unit target (slot 0 of the
	 * primary slots when boundLeft is 0): melee within 384, otherwise a shot. If boundRight is
	 * set, every opposing unit is told to chase target and the opposing rally is halved and capped at
	 * 128.
	 */
	public final void attackOrHold() {
		entity.anim.facingOverride = entity.anim.facing + 4 & 7;
		int target = boundLeft;
		if (target == 0) {
			target = BattleEngine.primarySlots[0];
		}
		if (boundRight == 0) {
			Unit targetUnit = BattleEngine.units[target];
			int distSq = entity.distanceSqToIndex(target);
			entity.state = 1;
			if (distSq < 147456) {
				BattleEngine.selectUnit(target);
				targetUnit.beginAttack();
				BattleEngine.broadcastAction(2);
				return;
			}
			ShotController.fire(entity.index, target);
			if ((entity.statusFlags & 0x200) != 0) {
				entity.clearFlag(512);
				return;
			}
		} else {
			int first;
			int end = (first = (Settings.activeSide ^ 1) * 8) + 8;
			// Every opposing unit rolls chaseTarget before the halving below; a rally of 300
			// becomes 150, then 128, while 200 becomes 100.
			for (int opponent = first; opponent < end; opponent++) {
				BattleEngine.units[opponent].ai.chaseTarget(target);
			}

			BattleEngine.rallyValues[Settings.activeSide ^ 1] /= 2;
			if (BattleEngine.rallyValues[Settings.activeSide ^ 1] > 128) {
				BattleEngine.rallyValues[Settings.activeSide ^ 1] = 128;
			}
		}
	}

	private int followOffset(int unitIndex) {
		int offset;
		// Example: offsetY -1280 gives -960, and 960 in mode 11.
		if ((offset = offsetY) < -960) {
			offset = -960;
		} else if (offset > 512) {
			offset = 512;
		}
		return offset * (mode == 11 ? -1 : 1);
	}

	private void setRunTarget(int lane) {
		// Lane is the operand plus 7 into laneXPositions. When minDistanceToSide for the lane
		// point is under 145924, lanes two below and above are measured and the lane gets a 16129
		// bonus; it moves to a neighbour with a larger value. Example: 100000 becomes 116129;
		// 130000 below and 90000 above move it down two.
		lane += 7;
		if (mode == 1) {
			return;
		}
		int nextLaneGap = 0;
		int prevLaneGap = 0;
		int laneGap = 0;
		if ((laneGap = BattleEngine.minDistanceToSide(entity.side, BattleEngine.laneXPositions[lane], Settings.centerY)) < 145924) {
			prevLaneGap = BattleEngine.minDistanceToSide(entity.side, BattleEngine.laneXPositions[lane - 2], Settings.centerY);
			nextLaneGap = BattleEngine.minDistanceToSide(entity.side, BattleEngine.laneXPositions[lane + 2], Settings.centerY);
			laneGap += 16129;
		}
		if (laneGap < prevLaneGap || laneGap < nextLaneGap) {
			if (prevLaneGap < nextLaneGap && lane < 6) {
				lane += 2;
			} else if (laneGap < prevLaneGap && lane > -6) {
				lane -= 2;
			}
		}
		destX = BattleEngine.laneXPositions[lane];
		destY = Settings.centerY;
		subMode = 1;
		// Action 12 with sub-mode 1 is what updateCombat sub-mode 1 waits for.
		actionState = 12;
		atDestination = false;
		stopDistSq = 2856;
		arriveDistSq = 4664;
	}

	public final int adjustDirection(int direction) {
		// Heading 4 becomes 0 in state 4 within 480 of cameraYaw in x and under 2880 beyond
		// centerY, or in state 1 with sub-mode 6; there 3 and 5 reverse to 7 and 1; in battle
		// phase 3 heading 0 becomes 4 for a unit off the sideIndex side.
		if (direction == 4) {
			if (entity.state == 4 && Math.abs(entity.pos.x - Settings.cameraYaw) < 480
					&& entity.pos.z - Settings.centerY < 2880) {
				return 0;
			}
			if (entity.state == 1 && subMode == 6) {
				return 0;
			}
		}
		if ((direction == 5 || direction == 3) && entity.state == 1 && subMode == 6) {
			return direction + 4 & 7;
		}
		if (BattleEngine.battlePhase == 3 && direction == 0 && entity.side != BattleEngine.sideIndex) {
			return 4;
		}
		return direction;
	}

	public final boolean findNearestOpponent() {
		// sortIndex starts as a copy of primarySlots so swaps move indices with distances. The
		// first pass returns true for a unit strictly inside the box's x range with z above top;
		// the sort places empty slots (-1) first and the last pass skips them, taking the nearest
		// unit strictly between bottom and top in z.
		System.arraycopy(BattleEngine.primarySlots, 0, sortIndex, 0, 4);
		int left = boundLeft;
		int right = boundRight;
		int top = boundTop;
		int bottom = boundBottom;
		midPoint.x = (left + right) / 2;
		midPoint.y = (bottom + top) / 2;
		for (int slot = 0; slot != 4; slot++) {
			if (BattleEngine.primarySlots[slot] == -1) {
				continue;
			}
			Point3 point3d;
			if ((point3d = BattleEngine.units[BattleEngine.primarySlots[slot]].pos).x > left
					&& point3d.x < right && point3d.z > top) {
				nearestSlot.x = BattleEngine.primarySlots[slot];
				return true;
			}
		}

		for (int slot = 0; slot != 4; slot++) {
			if (BattleEngine.primarySlots[slot] != -1) {
				sortDist[slot] = BattleEngine.units[BattleEngine.primarySlots[slot]].distanceSqTo(midPoint);
			} else {
				sortDist[slot] = -1;
			}
		}

		for (int i = 0; i != 4; i++) {
			for (int j = i + 1; j != 4; j++) {
				if (sortDist[i] > sortDist[j]) {
					int swap = sortDist[i];
					sortDist[i] = sortDist[j];
					sortDist[j] = swap;
					swap = sortIndex[i];
					sortIndex[i] = sortIndex[j];
					sortIndex[j] = swap;
				}
			}

		}

		for (int slot = 0; slot != 4; slot++) {
			int z;
			if (sortIndex[slot] != -1
					&& (z = BattleEngine.units[sortIndex[slot]].pos.z) > bottom
					&& z < top) {
				nearestSlot.x = sortIndex[slot];
				return false;
			}
		}

		nearestSlot.x = -1;
		return false;
	}

	public final boolean isStuckInChase() {
		if (mode == 3 && subMode == 6) {
			return true;
		}
		return false;
	}

	public final void moveToFormationSlot(int x, int y, int arg) {
		// Action 10 marks the slot so moveToEntity unmarks actionArg before switching to guarding;
		// ignored while engaged.
		if (entity.engaged) {
			return;
		}
		destX = x;
		destY = y;
		actionState = 10;
		actionArg = arg;
	}

	public final int getFollowedUnit() {
		if (mode == 3 && subMode == 4) {
			return actionArg;
		} else {
			return -1;
		}
	}

	public final boolean isIdleReady() {
		if (!entity.engaged && mode == 3 && subMode == 0 && actionState != 9) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Among slots that assessThreat reports as 0, picks the one with the lowest z. Each status
	 * class requires a minimum depth past the center, for example 3840 for the highest class.
	 * Returns -2 if there is none.
	 */
	private final static int findMostUrgent() {
		int best = -2;
		int bestY = 0;
		for (int k = 0; k < 4; k++) {
			if (BattleEngine.primarySlots[k] == -1) {
				continue;
			}
			Unit unit;
			if ((unit = BattleEngine.units[BattleEngine.primarySlots[k]]).assessThreat() != 0) {
				continue;
			}
			// Only an exact single class bit is checked; a unit 3000 before centerY passes with
			// 33554432 (needs 2880) but not with 67108864 (needs 3840); the lowest class needs z
			// at or below centerY. The result is the slot position k.
			switch (unit.statusFlags & 0x7c00000) {
			case 67108864:
				if (Settings.centerY - unit.pos.z < 3840) {
					continue;
				}
				break;

			case 33554432:
				if (Settings.centerY - unit.pos.z < 2880) {
					continue;
				}
				break;

			case 16777216:
				if (Settings.centerY - unit.pos.z < 1920) {
					continue;
				}
				break;

			case 8388608:
				if (Settings.centerY - unit.pos.z < 768) {
					continue;
				}
				break;

			case 4194304:
				if (unit.pos.z > Settings.centerY) {
					continue;
				}
				break;
			}
			if (best == -2 || unit.pos.z < bestY) {
				best = k;
				bestY = unit.pos.z;
			}
		}

		return best;
	}

	private final int findFreeSlot() {
		// Among slots whose assessThreat is not 2, the n-th such slot replaces the choice when
		// randomByte is below 256/n, e.g. 128 for the second and 85 for the third; -2 when none
		// qualify.
		int choice = -2;
		int count = 0;
		for (int k = 0; k < 4; k++) {
			int unitIndex;
			if ((unitIndex = BattleEngine.primarySlots[k]) == -1) {
				continue;
			}
			if (BattleEngine.units[unitIndex].assessThreat() == 2) {
				continue;
			}
			count++;
			if (BattleEngine.randomByte() < 256 / count) {
				choice = k;
			}
		}

		return choice;
	}

}
