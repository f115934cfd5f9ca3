/**
 * Holds the state of one of sixteen field units, split by spawn into side 0 (indices 0–7) and side
 * 1 (indices 8–15), and advances it one frame at a time through update(). Each update applies
 * queued or held input through command and cancelCommand, ticks timers, runs updateAI and the
 * animation script, then calls updatePosition. updatePosition scales vel by getSpeed, clamps the
 * step to the field and uses tryBlockPath to stop or slide against other units, handing contacts
 * to handleEncounter, startClash, resolveDuel or bounceApart. Engaged units are linked in pairs
 * through targetIndex, and only the one whose actionStep is odd resolves the pair in updateAI.
 * Chance functions combine lookupRating entries by multiplying and then shifting right by 8 or 16.
 * All static Point, Point3 and array fields are scratch buffers or tables shared by every
 * instance, so a result held in one, such as scratchPos from predictPosition, lasts only until the
 * next call that writes it.
 */
public final class Unit {
    /**
     * Indexed by type.rating1 in getSpeed, or by 3 in game mode 1 while ShotController.state is
     * 32; updatePosition multiplies velocity by the entry and shifts right by 8.
     */
    public static int[] baseSpeeds;
    /**
     * bounceApart indexes powerScales with the first unit's rating6 and speedScales with the
     * second unit's rating6, multiplies both into the base chance and shifts right by 16, so two
     * entries of 256 leave the chance unchanged.
     */
    public static int[] speedScales;
    public static int[] powerScales;
    /**
     * lookupRating first picks a rating index from the unit type, then returns the entry from this
     * table, or from ratingTableStrong when its strong flag is set.
     */
    public static int[] ratingTable;
    public static int[] ratingTableStrong;
    public static int[] attackFrames;
    public static int[] recoilFrames;
    public static int[] knockFrames;
    /**
     * getRadius returns entries of this table: the entry at rating7 for type groups 0–4, entry 0
     * for any other group.
     */
    public static int[] turnRates;
    /**
     * Output of predictPosition and isOutOfBounds; in predictPosition its y holds a z coordinate.
     */
    public static Point scratchPos;
    /**
     * Role code read throughout: beginAttack sets 3 or 4, beginSpecial sets 6 and command sets 1
     * after a fire or launch; values 2 and 5 are only read in this class.
     */
    public int state;
    /**
     * setMode keeps ready and engaged in step with this: 0 is free and ready, 1 and 2 are engaged
     * with a partner, and 3 is recovery, during which tryBlockPath lets the unit pass through
     * others.
     */
    public int aiMode;
    /**
     * Frame countdown used by updateAI: in modes 1 and 2 it delays the next resolution of the
     * pair, in mode 3 it counts the recovery.
     */
    public int timer;
    /**
     * updateAI acts only when the low bit is set; setMode clears it, and handleEncounter and
     * startClash set it on the initiating unit only, so one unit of each pair drives the
     * resolution.
     */
    public int actionStep;
    /**
     * Partner index while engaged, -1 when none; pairs are always set both ways, and because
     * setMode resets it to -1, callers assign it after setMode.
     */
    public int targetIndex;
    /**
     * When not -1, computeAttackChance returns it as the chance and assessThreat uses that chance;
     * update resets it to -1 whenever BattleEngine.hasFocus is set.
     */
    public int guardIndex;
    /**
     * Slot in BattleEngine.units, -1 until spawn assigns it.
     */
    public int index;
    /**
     * setFacing stores values below 4 as given and anything else as -2, the same value the
     * constructor starts with.
     */
    public int facing;
    /**
     * Frames left before the stand animation is restarted; cancelCommand sets 10 or 1, and when it
     * runs out while anim.flipped is set it is re-armed at 1 so the restart waits for the flip to
     * end.
     */
    public int idleTimer;
    /**
     * Read as 1, 2 or 3 by resolveFacing and chooseNextFacing to pick a clash direction; update
     * counts holdTimer down while this is non-zero and clears this when holdTimer reaches zero.
     */
    public int holdFlag;
    public int holdTimer;
    /**
     * Direction chosen by chooseNextFacing for a unit that did not yield; resolveFacing resets
     * both units to -1 first.
     */
    public int turnTarget;
    /**
     * Counts frames spent engaged and is reset to 0 otherwise; at 15 or more it changes
     * handleEncounter's choice and forces updateAI to resolve at once, and rollHit adds 262 to its
     * threshold per frame.
     */
    public short idleFrames;
    /**
     * 0 for indices 0–7 and 1 for 8–15, so the opposing units always occupy indices (side ^ 1) * 8
     * up to eight more.
     */
    public int side;
    /**
     * Bit set changed through setFlag and clearFlag; bit 512 also moves the active unit, bits 0x4
     * and 0x200000 gate computeAttackChance near the centre line, and bit 0x2 selects startClash
     * in updatePosition.
     */
    public int statusFlags;
    public boolean engaged;
    public boolean ready;
    /**
     * When true, update applies pendingAction once per frame; when false, update reads the keys
     * directly. attachToTarget clears it and disengage sets it.
     */
    public boolean grounded;
    /**
     * Gates most of the field-line, range and mode checks in update; spawn clears it.
     */
    public boolean spotted;
    /**
     * Applied once by update while grounded, through command if holding is true and cancelCommand
     * otherwise, then reset to 0.
     */
    public int pendingAction;
    public boolean holding;
    /**
     * x is across the field, z along it and y is height; Point copies of a position carry z in
     * their y field.
     */
    public Point3 pos;
    public Point3 vel;
    /**
     * Created by spawn only when absent, so a respawn keeps the existing player and controller.
     */
    public AnimationPlayer anim;
    public MobController ai;
    public Node formationSlot;
    public PlayCard type;
    /**
     * Written by findBestTarget with the first non-zero compareWith result, or the result that set
     * blockFound.
     */
    public int bestTarget;
    public int queued;
    /**
     * Latch set when a spotted unit first passes Settings.centerY, so applyAttackPhase runs once
     * until reset clears it.
     */
    public boolean attacked;
    /**
     * Set by the roll in startClash; resolveFacing and chooseNextFacing read it to decide which
     * unit holds its ground.
     */
    public boolean yielded;
    /**
     * One-element out parameters for findNearest, so callers read the distance from index 0 after
     * the call.
     */
    public static int[] nearestDist;
    public static int[] secondDist;
    public static int[] nearestCost;
    /**
     * Working vectors for predictPosition: the offset to the other unit and this unit's x–z
     * velocity.
     */
    public static Point relVec;
    public static Point velVec;
    /**
     * Receives the indices of the two closest advancing opponents from findClosestPair, -1 where
     * fewer exist.
     */
    public static Point closestPair;
    public static int[] threatIds;
    public static int[] scratchDist;
    /**
     * nextPos is the candidate position for this frame; tryBlockPath fills stopPos and slidePos
     * when a move is blocked.
     */
    public static Point3 nextPos;
    public static Point3 stopPos;
    public static Point3 slidePos;
    /**
     * Partner's current and moved x–z position, used to test a paired move.
     */
    public static Point3 otherPos;
    public static Point3 otherNext;
    /**
     * Its x receives the index of the unit hit by the first non-test tryBlockPath call in
     * updatePosition.
     */
    public static Point pathPoint;
    /**
     * Passed as both stop and slide to test-only tryBlockPath calls, which return before writing
     * any output, so it stays at the origin.
     */
    public static Point3 zeroPos;
    /**
     * snapB is where a blocked unit is finally placed: the slide point when that is free,
     * otherwise the stop point or the unchanged position.
     */
    public static Point3 snapA;
    public static Point3 snapB;
    public static Point clampPoint;
    /**
     * Added to the step in updatePosition for an engaged, spotted unit in state 4, indexed by the
     * partner's facing.
     */
    public static int[] dxBias;
    public static int[] dyBias;
    /**
     * Indexed by an octant 0–7 and subtracted from a midpoint, once to place two units either side
     * of it or doubled to place one unit relative to the other.
     */
    public static int[] cosTable;
    public static int[] sinTable;
    /**
     * Indices of the fifteen units other than the mover, rebuilt by each tryBlockPath call.
     */
    public static int[] candidateIds;
    public static Point lineHit;
    /**
     * Filled by collectNearby; collectNearby scans only the eight opposing units, so at most eight
     * entries are used.
     */
    public static Unit[] nearbyUnits;
    public static int[] sortDist;
    public static Point probe;
    /**
     * Reset before each compareWith call in findBestTarget and read after it.
     */
    public static boolean blockFound;
    
    static {
        // Scratch buffers are created once here and shared by every Unit; the rating, speed, bias
        // and trigonometry tables are not assigned in this class and must be set before update or
        // the chance methods use them.
        Unit.scratchPos = new Point();
        Unit.nearestDist = new int[1];
        Unit.secondDist = new int[1];
        Unit.nearestCost = new int[1];
        Unit.relVec = new Point();
        Unit.velVec = new Point();
        Unit.closestPair = new Point();
        Unit.threatIds = new int[2];
        Unit.scratchDist = new int[1];
        Unit.nextPos = new Point3();
        Unit.stopPos = new Point3();
        Unit.slidePos = new Point3();
        Unit.otherPos = new Point3();
        Unit.otherNext = new Point3();
        Unit.pathPoint = new Point();
        Unit.zeroPos = new Point3();
        Unit.snapA = new Point3();
        Unit.snapB = new Point3();
        Unit.clampPoint = new Point();
        Unit.candidateIds = new int[15];
        Unit.lineHit = new Point();
        Unit.nearbyUnits = new Unit[11];
        Unit.sortDist = new int[11];
        Unit.probe = new Point();
    }
    
    /**
     * A new unit is free (mode 0) and ready, with no slot, partner or turn target until spawn and
     * the engagement code fill them in.
     */
    public Unit() {
        this.state = 0;
        this.aiMode = 0;
        this.actionStep = 0;
        this.targetIndex = -1;
        this.guardIndex = -1;
        this.index = -1;
        this.facing = -2;
        this.idleTimer = 0;
        this.holdFlag = 0;
        this.holdTimer = 0;
        this.turnTarget = -1;
        this.idleFrames = 0;
        this.engaged = false;
        this.ready = true;
        this.pendingAction = 0;
        this.holding = false;
        this.pos = new Point3();
        this.vel = new Point3();
    }
    
    /**
     * Assigns the slot and side and places the unit on its starting line. Worked: index 10 is side
     * 1, x = 1792 * (10 % 8 - 4) = -3584, z = 256 * 10 = 2560; index 3 is side 0 at x = -1792, z =
     * -2560. It always returns true.
     */
    public final boolean spawn(final short index) {
        this.index = index;
        this.side = ((this.index < 8) ? 0 : 1);
        this.grounded = true;
        this.spotted = false;
        if (this.anim == null) {
            this.anim = new AnimationPlayer(this);
        }
        this.pos.x = 1792 * (this.index % 8 - 4);
        this.pos.y = 0;
        this.pos.z = 256 * ((this.index < 8) ? -10 : 10);
        this.vel.x = 0;
        this.vel.y = 0;
        this.vel.z = 0;
        if (this.ai == null) {
            this.ai = new MobController(this);
        }
        return true;
    }
    
    /**
     * Runs once per frame in a fixed order: input first, then timers and updateAI, then the
     * animation script, and movement after that, so the move uses vel as it stands after
     * runScript. Everything after the battlePhase test runs only in phase 4.
     */
    public final void update() {
        if (this.grounded) {
            // Queued input is consumed here only while grounded; the queue is cleared after one
            // use.
            if (this.pendingAction != 0) {
                if (this.holding) {
                    this.command(this.pendingAction);
                }
                else {
                    this.cancelCommand(this.pendingAction);
                }
                this.pendingAction = 0;
            }
        }
        else if (!this.anim.flipped) {
            // Only direction bits are kept by this mask; a held key that differs from the facing
            // override re-issues the command.
            if ((TextRenderer.keysDown & 0xF0FF) != 0x0000) {
                if ((TextRenderer.keysDown & TextRenderer.actionPressedThisFrame) != 0x0000 && this.anim.facingOverride != TextRenderer.keyToDirection(TextRenderer.actionPressedThisFrame)) {
                    this.command(TextRenderer.actionPressedThisFrame);
                }
            }
            else if (this.anim.facingOverride != -1 && (this.idleTimer == 0 || (!this.grounded && (ShotController.state & 0x1C0) != 0x0))) {
                this.cancelCommand(BattleEngine.bitMasks[this.anim.facingOverride]);
            }
        }
        // If holdTimer is non-zero when holdFlag is set, the flag lasts exactly that many frames.
        if (this.holdFlag != 0) {
            --this.holdTimer;
            if (this.holdTimer == 0) {
                this.holdFlag = 0;
            }
        }
        this.updateAI();
        // On expiry the override is dropped and the stand script restarts; game mode 1 with no
        // blocker forces facing 4 for every type group except 16.
        if (this.idleTimer != 0) {
            --this.idleTimer;
            if (this.idleTimer == 0) {
                if (this.anim.flipped) {
                    this.idleTimer = 1;
                }
                else {
                    this.anim.facingOverride = -1;
                    int facing = this.anim.facing;
                    if (Settings.gameMode == 1 && BattleEngine.blockerIndex == -1 && this.type.group != 16) {
                        facing = 4;
                    }
                    this.anim.startScript(BattleEngine.standFrames[facing]);
                }
            }
        }
        this.anim.runScript();
        this.updatePosition();
        // idleFrames is a short, so it counts engaged frames from zero after every disengagement.
        if (this.engaged) {
            ++this.idleFrames;
        }
        else {
            this.idleFrames = 0;
        }
        if (this.guardIndex != -1 && BattleEngine.hasFocus) {
            this.guardIndex = -1;
        }
        if (BattleEngine.battlePhase != 4) {
            return;
        }
        // A spotted, ready, grounded unit not facing sideways (2 or 6) with a ready opponent
        // within 384 units (147456 = 384 squared) starts actionFrames[24 + facing], but only when
        // facing forward deep in the opponent's half: facings 7, 0 or 1 at z <= -8960 for the
        // sideIndex side, 3, 4 or 5 at z >= 8960 for the other.
        if (this.spotted && this.ready && this.anim.facing != 2 && this.anim.facing != 6 && this.findNearest(Unit.nearestDist, true, false) != -1 && Unit.nearestDist[0] < 147456 && this.grounded) {
            if (this.side == BattleEngine.sideIndex) {
                if ((this.anim.facing == 7 || this.anim.facing == 0 || this.anim.facing == 1) && this.pos.z <= -8960 && !this.anim.flipped) {
                    this.anim.startScript(BattleEngine.actionFrames[24 + this.anim.facing]);
                }
            }
            else if ((this.anim.facing == 3 || this.anim.facing == 4 || this.anim.facing == 5) && this.pos.z >= 8960 && !this.anim.flipped) {
                this.anim.startScript(BattleEngine.actionFrames[24 + this.anim.facing]);
            }
        }
        // While flagged or engaged, rangeCounter only moves one way: toward lower z for the
        // sideIndex side, higher z for the other. Otherwise it follows the unit every frame; for
        // example z = -3000 with cycleCount 100 sets it to -2900.
        if (this.spotted) {
            if (this.anim.isFlagged() || this.engaged) {
                if (this.side == BattleEngine.sideIndex) {
                    if (this.pos.z < BattleEngine.rangeCounter) {
                        BattleEngine.rangeCounter = this.pos.z + this.anim.cycleCount;
                    }
                }
                else if (this.pos.z > BattleEngine.rangeCounter) {
                    BattleEngine.rangeCounter = this.pos.z + this.anim.cycleCount;
                }
            }
            else {
                BattleEngine.rangeCounter = this.pos.z + this.anim.cycleCount;
            }
        }
        // isActive is cleared the first time a spotted unit comes within 9600 of the centre along
        // z.
        if (this.spotted && BattleEngine.isActive && Math.abs(this.pos.z) < 9600) {
            BattleEngine.isActive = false;
        }
        if (this.spotted && this.pos.z < Settings.centerY && BattleEngine.getPlayerUnitType().width != 2 && !this.attacked) {
            this.attacked = true;
            BattleEngine.applyAttackPhase();
            if ((BattleEngine.lastUnitType.cost & 0x1) == 0x0) {
                BattleEngine.broadcastAction(2);
                Audio.setMarkersVisible(false);
            }
        }
        // The first time a state-4 unit is away from the front (more than 640 in x from cameraYaw)
        // with no combo running, comboCount becomes 1 and every unit on its side gets onEvent(0,
        // 0), which zeroes the timer of those in aiMode 1 so they resolve on their next updateAI.
        if (this.state == 4 && BattleEngine.comboCount == 0 && !this.isNearFront()) {
            BattleEngine.comboCount = 1;
            for (int end = (this.side + 1) * 8, i = this.side * 8; i < end; ++i) {
                BattleEngine.units[i].onEvent(0, 0);
            }
        }
        // Leaving the same rectangle isInBounds accepts ends play: mode 1 when z times sideSign is
        // below 9600, otherwise 5, or 9 while isActive; nothing is set while commandState is 6.
        if (this.spotted && (this.pos.x < -5120 || this.pos.x > 5120 || this.pos.z < -11520 || this.pos.z > 11520)) {
            int mode = (this.pos.z * BattleEngine.sideSign() < 9600) ? 1 : 5;
            if (mode == 5 && BattleEngine.isActive) {
                mode = 9;
            }
            if (BattleEngine.commandState != 6) {
                BattleEngine.setBattleMode(mode, this.pos.x, BattleEngine.rangeCounter);
            }
        }
        int range = BattleEngine.rangeCounter;
        // The sign flip lets the tests below compare range against fixed thresholds regardless of
        // which side is attacking.
        if (BattleEngine.sideIndex != Settings.activeSide) {
            range = -range;
        }
        // Animation flag 0x2 ends play with mode 3 below 9600 or 5 and 9 above it, recording the
        // event unit as supportIndex when the pending event type is 4.
        if (this.spotted && (this.anim.flags & 0x2) != 0x0) {
            int mode = (range < 9600) ? 3 : 5;
            if (mode == 5 && BattleEngine.isActive) {
                mode = 9;
            }
            if (mode == 3 && BattleEngine.pendingEventType == 4) {
                BattleEngine.supportIndex = BattleEngine.eventUnit.index;
            }
            BattleEngine.setBattleMode(mode, this.pos.x, BattleEngine.rangeCounter);
        }
        // rangeCounter is clamped to -9600..9600 before mode 4 is set, and a unit on the sideIndex
        // side that is not flipped starts script 130.
        if (this.spotted && range <= -9600) {
            MidiPlayer.requestTrack(3735556);
            if (BattleEngine.rangeCounter > 9600) {
                BattleEngine.rangeCounter = 9600;
            }
            if (BattleEngine.rangeCounter < -9600) {
                BattleEngine.rangeCounter = -9600;
            }
            BattleEngine.setBattleMode(4, this.pos.x, BattleEngine.rangeCounter);
            BattleEngine.commanderIndex = this.index;
            if (this.side == BattleEngine.sideIndex && !this.anim.flipped) {
                this.anim.startScript(130);
            }
        }
        if (this.spotted && BattleEngine.lastTargetIndex == this.index) {
            BattleEngine.lastTargetIndex = -1;
        }
        // A state-5 unit within 256 units (65536 = 256 squared) of the focused unit whose
        // animation has flag 0x400 becomes the blocker and ShotController.kickAtGoal is called.
        if (this.state == 5 && BattleEngine.hasFocus && this.distanceSqToIndex(BattleEngine.focusIndex) < 65536 && (BattleEngine.getFocusedUnit().anim.flags & 0x400) != 0x0) {
            BattleEngine.blockerIndex = this.index;
            ShotController.kickAtGoal();
        }
    }
    
    /**
     * Direction bits (mask 0xF0FF) set the facing override and start a run or dodge; any other
     * bits are actions whose effect depends on state. A flipped unit ignores commands unless it is
     * the active unit in aiMode 1.
     */
    public final void command(final int cmd) {
        if ((BattleEngine.activeIndex != this.index || this.aiMode != 1) && this.anim.flipped) {
            return;
        }
        if ((cmd & 0xF0FF) != 0x0) {
            final int target = TextRenderer.keyToDirection(cmd);
            // In battle phase 3 a direction is refused while isClear reports false.
            if (BattleEngine.battlePhase == 3 && !this.isClear()) {
                return;
            }
            this.idleTimer = 0;
            int oldPose = this.anim.facingOverride;
            this.anim.facingOverride = target;
            this.anim.facing = this.ai.adjustDirection(target);
            // A chasing unit that is not the active one only dodges left (2) or right (6): targets
            // 5–7 give 6, targets 1–3 give 2, and 0, 4 or anything else keeps 2 if the previous
            // override was 2 and gives 6 otherwise; dodgeFrames[0] is played for 2 and
            // dodgeFrames[1] for 6.
            if (this.ai.isChasing() && BattleEngine.activeIndex != this.index) {
                if (target <= 7 && target > 4) {
                    oldPose = 6;
                }
                else if (target <= 0 || target >= 4) {
                    oldPose = ((oldPose == 2) ? 2 : 6);
                }
                else {
                    oldPose = 2;
                }
                this.anim.facingOverride = oldPose;
                this.anim.facing = oldPose;
                this.anim.startScript(BattleEngine.dodgeFrames[(oldPose == 2) ? 0 : 1]);
            }
            else if (this.aiMode != 1 || this.isAdjacentDir(target)) {
                this.anim.startScript(BattleEngine.runFrames[this.anim.facing]);
            }
        }
        else {
            switch (this.state) {
                case 3: {
                    if (this.anim.flipped) {
                        return;
                    }
                    // Action bits 0x10100 choose a play; 147 marks that none was chosen and is
                    // never started.
                    if ((cmd & 0x10100) != 0x0) {
                        if (this.engaged) {
                            return;
                        }
                        int frame = 147;
                        final int dir = this.anim.facing;
                        // Deep in the opponent's half and facing forward, the same forward action
                        // as in update is used.
                        if ((this.side == BattleEngine.sideIndex && this.pos.z < -8960 && (dir == 7 || dir == 0 || dir == 1)) || (this.side != BattleEngine.sideIndex && this.pos.z > 8960 && (dir == 5 || dir == 4 || dir == 3))) {
                            frame = BattleEngine.actionFrames[dir + 24];
                        }
                        else {
                            switch (this.anim.facing) {
                                case 0:
                                case 1:
                                case 2:
                                case 6:
                                case 7: {
                                    // Facing forward or sideways, a nearest opponent within 512
                                    // units (262144 = 512 squared) lying exactly to the side
                                    // (direction 2 or 6) selects script 126 or 127, but only when
                                    // sideIndex equals activeSide; otherwise a coin flip picks
                                    // passFrames at facing or facing + 8.
                                    final int other = this.findNearest(Unit.secondDist, false, false);
                                    final int dirToOther = this.directionToIndex(other);
                                    if (Unit.secondDist[0] < 262144 && BattleEngine.sideIndex == Settings.activeSide && (dirToOther == 2 || dirToOther == 6)) {
                                        frame = ((dirToOther == 6) ? 127 : 126);
                                        break;
                                    }
                                    frame = BattleEngine.passFrames[this.anim.facing + (BattleEngine.randomBool() ? 0 : 8)];
                                    break;
                                }
                                case 3:
                                case 4:
                                case 5: {
                                    frame = BattleEngine.passFrames[this.anim.facing + (BattleEngine.randomBool() ? 0 : 8)];
                                    break;
                                }
                            }
                        }
                        if (frame != 147) {
                            // With no override held, the current facing becomes the override
                            // before the play starts.
                            if (this.anim.facingOverride == -1) {
                                this.anim.facingOverride = this.anim.facing;
                            }
                            this.anim.startScript(frame);
                        }
                        break;
                    }
                    break;
                }
                case 4: {
                    if (this.anim.flipped) {
                        return;
                    }
                    // Bits are tested in order 0x10100, 0x200, 0x400, 0x800, so the first match
                    // picks primarySlots 0, 1, 2 or 3.
                    int slot = -1;
                    if ((cmd & 0x10100) != 0x0) {
                        slot = BattleEngine.primarySlots[0];
                    }
                    else if ((cmd & 0x200) != 0x0) {
                        slot = BattleEngine.primarySlots[1];
                    }
                    else if ((cmd & 0x400) != 0x0) {
                        slot = BattleEngine.primarySlots[2];
                    }
                    else if ((cmd & 0x800) != 0x0) {
                        slot = BattleEngine.primarySlots[3];
                    }
                    if (slot != -1) {
                        // With cost bit 0 set the unit fires at the slot and is refused unless
                        // attackPending is set or the slot's z is beyond the focused unit's;
                        // otherwise it launches only to a unit of its own side, clearing the focus
                        // and, if it was this unit, the active unit.
                        if ((BattleEngine.lastUnitType.cost & 0x1) != 0x0) {
                            if (!BattleEngine.attackPending && BattleEngine.units[slot].pos.z <= BattleEngine.units[BattleEngine.focusIndex].pos.z) {
                                return;
                            }
                            this.ai.runCommand(3, 0);
                            ShotController.fire(this.index, slot);
                            Audio.setMarkersVisible(false);
                            this.state = 1;
                            Audio.showPlayText(slot);
                        }
                        else {
                            if (this.side != BattleEngine.units[slot].side) {
                                return;
                            }
                            BattleEngine.setFocusedUnit(-1);
                            if (BattleEngine.activeIndex == this.index) {
                                BattleEngine.setActiveUnit(-1);
                            }
                            this.ai.runCommand(3, 0);
                            final Unit unit = BattleEngine.units[slot];
                            unit.ai.runCommand(4, 0);
                            ShotController.launch(this.index, slot);
                            Audio.setMarkersVisible(false);
                            this.state = 1;
                            Audio.showPlayText(slot);
                        }
                        // An engaged unit is pulled out of its pair; the partner's setMode runs
                        // first because this unit's setMode resets targetIndex to -1.
                        if (this.engaged) {
                            this.anim.startScript(BattleEngine.tackleFrames[this.anim.facing]);
                            BattleEngine.units[this.targetIndex].setMode(0);
                            this.setMode(0);
                        }
                    }
                    break;
                }
                case 6: {
                    if (this.anim.flipped) {
                        return;
                    }
                    if ((cmd & 0x10100) != 0x0) {
                        // Within 960 units of ShotController.currentPos (921600 = 960 squared)
                        // while ShotController.state is 2, the attack script from playAttack is
                        // used instead.
                        if (ShotController.state == 2 && this.distanceSqToTarget() <= 921600) {
                            this.playAttack();
                            break;
                        }
                        int dir = this.anim.facingOverride;
                        if (dir == -1) {
                            dir = this.anim.facing;
                        }
                        // Uses actionFrames at offset 24 while isCommandIdle reports true and
                        // offset 32 otherwise, for the held override or the facing.
                        this.anim.startScript(BattleEngine.actionFrames[dir + (BattleEngine.isCommandIdle() ? 24 : 32)]);
                        break;
                    }
                    break;
                }
                case 1: {
                    if ((cmd & 0x10100) != 0x0) {
                        this.anim.startScript(BattleEngine.actionFrames[24 + this.anim.facing]);
                        break;
                    }
                    break;
                }
            }
        }
    }
    
    /**
     * Only releasing the direction that currently owns facingOverride has an effect; releasing any
     * other direction is ignored.
     */
    public final void cancelCommand(int cmd) {
        if (this.anim.flipped) {
            return;
        }
        if ((cmd & 0xF0FF) != 0x0) {
            final int target = TextRenderer.keyToDirection(cmd);
            if (target == this.anim.facingOverride) {
                // Grounded, state 4 or phase 3 units snap back at once to facing 0 on activeSide
                // or 4 on the other side; grounded units in phase 3 use script 18.
                if (this.grounded || this.state == 4 || BattleEngine.battlePhase == 3) {
                    final int dir = (this.side == Settings.activeSide) ? 0 : 4;
                    this.anim.facingOverride = -1;
                    this.anim.facing = dir;
                    if (this.grounded && BattleEngine.battlePhase == 3) {
                        this.anim.startScript(18);
                    }
                    else {
                        this.anim.startScript(BattleEngine.standFrames[dir]);
                    }
                }
                else if (this.grounded || (ShotController.state & 0x1C0) == 0x0) {
                    this.idleTimer = 10;
                }
                else {
                    this.idleTimer = 1;
                }
            }
        }
    }
    
    /**
     * Also resets actionStep, timer and targetIndex, so a caller building a pair must set those
     * after calling this.
     */
    public final void setMode(final int aiMode) {
        this.actionStep = 0;
        this.timer = 0;
        this.aiMode = aiMode;
        if (aiMode == 0) {
            this.ready = true;
            this.engaged = false;
        }
        else if (aiMode == 1 || aiMode == 2) {
            this.ready = false;
            this.engaged = true;
        }
        else {
            this.ready = false;
            this.engaged = false;
        }
        this.targetIndex = -1;
    }
    
    /**
     * Values 0–3 are kept, anything from 4 up becomes -2.
     */
    public final void setFacing(final int facing) {
        if (facing < 4) {
            this.facing = facing;
        }
        else {
            this.facing = -2;
        }
    }
    
    /**
     * Returns the unit to a free state and passes speed to ai.runCommand with command 1.
     */
    public final void reset(final int speed) {
        this.attacked = false;
        this.holdFlag = 0;
        this.targetIndex = -1;
        this.setMode(0);
        this.idleTimer = 0;
        this.guardIndex = -1;
        this.idleFrames = 0;
        this.pendingAction = 0;
        this.holding = false;
        this.ai.runCommand(1, speed);
    }
    
    /**
     * If the action key pressed this frame is still held, it is replayed through command with the
     * new airborne state.
     */
    public final void attachToTarget() {
        this.grounded = false;
        this.ai.actionState = 1;
        if ((TextRenderer.keysDown & TextRenderer.actionPressedThisFrame) != 0x0) {
            this.command(TextRenderer.actionPressedThisFrame);
        }
    }
    
    /**
     * Each held direction bit is cancelled while grounded is still false, so cancelCommand applies
     * its airborne rules; the mask shifts left until it overflows to 0 after 32 steps.
     */
    public final void disengage() {
        for (int mask = 0x0001, heldDirs = TextRenderer.keysDown & 0xF0FF; mask != 0; mask <<= 1) {
            if ((heldDirs & mask) != 0x0) {
                this.cancelCommand(mask);
            }
        }
        this.grounded = true;
        this.ai.actionState = 0;
    }
    
    /**
     * Needs a facing override; near the right edge (destX >= 4544 and within 448 of it, facing 2)
     * script 135 replaces the shoot script, near the left edge (destX <= -4544, facing 6) script
     * 136.
     */
    public final void playAttack() {
        final int pose = this.anim.facingOverride;
        if (pose == -1) {
            return;
        }
        int frame = BattleEngine.shootFrames[pose];
        final int destX = this.ai.destX;
        if (destX >= 4544) {
            if (this.pos.x > destX - 448 && pose == 2) {
                frame = 135;
            }
        }
        else if (destX <= -4544 && this.pos.x < destX + 448 && pose == 6) {
            frame = 136;
        }
        this.anim.startScript(frame);
    }
    
    /**
     * rangeCounter restarts at this unit's z; state 4 when ShotController.state is 4, otherwise
     * state 3 with findBestTarget run for the sideIndex side.
     */
    public final void beginAttack() {
        BattleEngine.rangeCounter = this.pos.z;
        if (ShotController.state == 4) {
            this.state = 4;
        }
        else {
            this.state = 3;
            if (this.side == BattleEngine.sideIndex) {
                this.findBestTarget();
            }
        }
    }
    
    /**
     * Puts the unit into state 6 and records its index and z in BattleEngine before the message,
     * track request and broadcast.
     */
    public final void beginSpecial() {
        ShotController.dropLoose(this.index);
        BattleEngine.applyAttackPhase();
        Audio.setMarkersVisible(false);
        this.state = 6;
        BattleEngine.guardIndex = this.index;
        BattleEngine.hitCount = this.pos.z;
        Audio.message = ResourceLoader.readString(4194460);
        Audio.showMessage(30);
        MidiPlayer.requestTrack(3735562);
        BattleEngine.broadcastAction(6);
    }
    
    /**
     * Height is zeroed and the AI is told through runCommand(9, 0) after the position changes.
     */
    public final void setPosition(final int x, final int z) {
        this.pos.x = x;
        this.pos.y = 0;
        this.pos.z = z;
        this.ai.runCommand(9, 0);
    }
    
    /**
     * The same rectangle update uses to end play: |x| <= 5120 and |z| <= 11520.
     */
    public final boolean isInBounds() {
        return this.pos.x >= -5120 && this.pos.x <= 5120 && this.pos.z >= -11520 && this.pos.z <= 11520;
    }
    
    /**
     * Squared x–z distance to ShotController.currentPos, with no capping.
     */
    public final int distanceSqToTarget() {
        final int dx = this.pos.x - ShotController.currentPos.x;
        final int dz = this.pos.z - ShotController.currentPos.z;
        return dx * dx + dz * dz;
    }
    
    /**
     * Each squared term is capped at 1073676289 (32767 squared) so the sum stays within int; for
     * example dx = 33000 gives 1089000000, which is capped. Indices 16 and above return the
     * largest sum, 2147352578.
     */
    public final int distanceSqToIndex(final int i) {
        if (i >= 16) {
            return 2147352578;
        }
        final Point3 p = BattleEngine.units[i].pos;
        int dx = this.pos.x - p.x;
        int dz = this.pos.z - p.z;
        dx *= dx;
        dz *= dz;
        if (dx > 1073676289) {
            dx = 1073676289;
        }
        if (dz > 1073676289) {
            dz = 1073676289;
        }
        return dx + dz;
    }
    
    /**
     * Same capped squared distance to a Point whose y carries z.
     */
    public final int distanceSqTo(final Point p) {
        int dx = this.pos.x - p.x;
        int dz = this.pos.z - p.y;
        dx *= dx;
        dz *= dz;
        if (dx > 1073676289) {
            dx = 1073676289;
        }
        if (dz > 1073676289) {
            dz = 1073676289;
        }
        return dx + dz;
    }
    
    /**
     * Direction from this unit to the other, as computed by GameLoop.directionOf on the x and z
     * differences.
     */
    public final int directionTo(final Unit unit) {
        return GameLoop.directionOf(unit.pos.x - this.pos.x, unit.pos.z - this.pos.z, false);
    }
    
    public final int directionToIndex(final int i) {
        return this.directionTo(BattleEngine.units[i]);
    }
    
    /**
     * Octant difference between facing and the direction to the unit, folded into 0..4. Worked:
     * facing 1, direction 6 gives (6 + 8 - 1) & 7 = 5, folded to 8 - 5 = 3.
     */
    public final int relativeFacing(final Unit unit) {
        int dirDiff = (this.directionTo(unit) + 8 - this.anim.facing & 0x7);
        if (dirDiff > 4) {
            dirDiff = 8 - dirDiff;
        }
        return dirDiff;
    }
    
    /**
     * Same fold as relativeFacing, measured to ShotController.currentPos.
     */
    public final int relativeFacingToTarget() {
        int dirDiff = (GameLoop.directionOf(ShotController.currentPos.x - this.pos.x, ShotController.currentPos.z - this.pos.z, false) + 8 - this.anim.facing & 0x7);
        if (dirDiff > 4) {
            dirDiff = 8 - dirDiff;
        }
        return dirDiff;
    }
    
    /**
     * Guarding is animation flag 0x80; handleEncounter clears it on a counter.
     */
    public final boolean isGuarded() {
        return (this.anim.flags & 0x80) != 0x0;
    }
    
    /**
     * Returns a pressure level 0, 1 or 2, higher meaning closer or less likely to succeed. A
     * flagged unit that is not ready always returns 2. Otherwise one of three scores is bucketed:
     * squared distance to the nearest opponent, computeMoveChance, or computeAttackChance.
     */
    public final int assessThreat() {
        if (!this.ready && this.anim.isFlagged()) {
            return 2;
        }
        boolean aiControlled = false;
        // aiControlled can be true only while FootballGame.buttonHeld and cost bit 0 are both set.
        if (FootballGame.buttonHeld) {
            aiControlled = (BattleEngine.lastUnitType.cost & 0x1) != 0x0;
        }
        if (this.state != 2 && this.guardIndex == -1 && (!aiControlled || this.spotted)) {
            int temp;
            if (this.state != 4 && (!aiControlled || !this.spotted)) {
                // Distance bands: beyond 768 units (589824) gives 0, beyond 384 units (147456)
                // gives 1, closer gives 2; no opponent at all gives 0.
                if ((temp = this.findNearest(Unit.nearestCost, false, false)) == -1) {
                    return 0;
                }
                if (Unit.nearestCost[0] > 589824) {
                    return 0;
                }
                if (Unit.nearestCost[0] > 147456) {
                    return 1;
                }
                return 2;
            }
            else {
                // Move chance is 0 or 76–256 after computeMoveChance's rounding, so 205 and up
                // gives 0, 78 and up gives 1, and lower gives 2.
                if ((temp = this.computeMoveChance()) >= 205) {
                    return 0;
                }
                if (temp >= 78) {
                    return 1;
                }
                return 2;
            }
        }
        else {
            int chance;
            // computeAttackChance yields 0, 128 or 255 unless guardIndex is set, so 255 maps to 0,
            // 128 to 1 and 0 to 2.
            if ((chance = this.computeAttackChance()) >= 206) {
                return 0;
            }
            if (chance >= 77) {
                return 1;
            }
            return 2;
        }
    }
    
    /**
     * If either velocity component is zero the current position is returned. The result is written
     * into the shared scratchPos.
     */
    public final Point predictPosition(final Unit unit) {
        if (this.vel.x == 0 || this.vel.z == 0) {
            Unit.scratchPos.x = this.pos.x;
            Unit.scratchPos.y = this.pos.z;
            return Unit.scratchPos;
        }
        Unit.relVec.x = unit.pos.x - this.pos.x;
        Unit.relVec.y = unit.pos.z - this.pos.z;
        Unit.velVec.x = this.vel.x;
        Unit.velVec.y = this.vel.z;
        // For dot > 0 the frame count is distance squared over twice the dot product, which
        // reaches the point on this unit's path equally far from its start and from the other
        // unit. Worked: vel (10, 0), other unit 100 ahead: 73 * 10000 / 2000 = 365, and x moves 10
        // * 365 / 73 = 50, the midpoint.
        final int dot = Unit.velVec.dot(Unit.relVec);
        // An opponent behind or level gives a fixed look-ahead of 20 frames of velocity.
        if (dot <= 0) {
            Unit.scratchPos.x = this.pos.x + 20 * this.vel.x;
            Unit.scratchPos.y = this.pos.z + 20 * this.vel.z;
            return Unit.scratchPos;
        }
        // The factor 73 keeps precision through the integer division; the quotient is divided back
        // by 73 when applied to the velocity. Both are taken in long, as 73 times a squared
        // distance over about 5400 units does not fit an int.
        final long scaledFrames = 73L * this.distanceSqToIndex(unit.index) / (dot << 1);
        Unit.scratchPos.x = this.pos.x + (int) (this.vel.x * scaledFrames / 73);
        Unit.scratchPos.y = this.pos.z + (int) (this.vel.z * scaledFrames / 73);
        return Unit.scratchPos;
    }
    
    /**
     * True only in state 1 with ai.mode 3; in ai.subMode 4 it also requires index to equal
     * ai.actionArg and not be -1.
     */
    public final boolean canAttackTarget(final int index) {
        if (this.state != 1) {
            return false;
        }
        if (this.ai.mode != 3) {
            return false;
        }
        if (this.ai.subMode == 4 && (index != this.ai.actionArg || index == -1)) {
            return false;
        }
        return true;
    }
    
    public final boolean isClear() {
        // False only for the last unit of a side (index side * 8 + 7) when width bit 0x2 is set
        // and the other side's fallback target is a special type.
        if (this.index == this.side * 8 + 8 - 1 && (BattleEngine.lastUnitType.width & 0x2) != 0x0 && BattleEngine.isSpecialType(BattleEngine.fallbackTargets[BattleEngine.sideIndex ^ 0x1])) {
            return false;
        }
        return true;
    }
    
    public final boolean isOutOfBounds(final int r) {
        // Uses RaceView screen coordinates, so r is a margin in screen units against bottomRect.
        RaceView.placeOnScreen(this.pos, Unit.scratchPos);
        final int x = Unit.scratchPos.x;
        final int y = Unit.scratchPos.y;
        return x - r < 0 || x + r > RaceView.bottomRect.width || y - r < 0 || y + r > RaceView.bottomRect.height;
    }
    
    public final int getSpeed() {
        int speedIndex = this.type.rating1;
        // Game mode 1 with ShotController.state 32 uses speed entry 3 for every unit.
        if (Settings.gameMode == 1 && ShotController.state == 32) {
            speedIndex = 3;
        }
        return Unit.baseSpeeds[speedIndex];
    }
    
    /**
     * Maps a column and the type group to a rating index, 0 when the group does not apply: column
     * 0 uses rating2 for groups 0–4; columns 1–3 apply to groups 8–15 (rating2, rating6, or
     * rating4 or rating7 for actionState 5 or 6); columns 4 and 5 use rating6 and rating3 for
     * groups 0–7; columns 6 and 7 use rating4 and rating3 for any group.
     */
    public final int lookupRating(final int column, final boolean strong) {
        int rating = 0;
        final int kind = this.type.group;
        switch (column) {
            case 0: {
                if (kind >= 0 && kind <= 4) {
                    rating = this.type.rating2;
                }
                break;
            }
            case 1:
            case 2:
            case 3: {
                // Column 2 starts at index 1, so groups outside 8–15 get table entry 1 rather than
                // 0.
                if (column == 2) {
                    ++rating;
                }
                if (kind >= 8 && kind <= 15) {
                    if (column == 1) {
                        rating = this.type.rating2;
                        break;
                    }
                    if (column == 2) {
                        rating = this.type.rating6;
                        break;
                    }
                    int actionState;
                    if ((actionState = this.ai.actionState) == 5) {
                        rating = this.type.rating4;
                        break;
                    }
                    if (actionState == 6) {
                        rating = this.type.rating7;
                    }
                }
                break;
            }
            case 4:
            case 5: {
                if (kind >= 0 && kind <= 7) {
                    if (column == 4) {
                        rating = this.type.rating6;
                        break;
                    }
                    rating = this.type.rating3;
                }
                break;
            }
            case 6: {
                rating = this.type.rating4;
                break;
            }
            case 7: {
                rating = this.type.rating3;
                break;
            }
        }
        if (strong) {
            return Unit.ratingTableStrong[rating];
        }
        return Unit.ratingTable[rating];
    }
    
    /**
     * Returns 255, 128 or 0 from a rating times ShotController.getPower, cut by up to two nearby
     * advancing opponents and by distance to the focused unit. Worked: rating 200, power 256 gives
     * 200; one opponent at 300 units (90000, under 262144) on side 0 with rating 256 gives 200 *
     * 125 * 256 >> 16 = 97, which lies in 77..205 and returns 128.
     */
    public final int computeAttackChance() {
        if (this.guardIndex != -1) {
            return this.guardIndex;
        }
        // Before z reaches -9600 no line rule applies; past it, status bit 0x4 returns 0 within
        // 384 of centerY, otherwise bit 0x200000 returns 0 within 960.
        if (this.pos.z > -9600) {
            if ((this.statusFlags & 0x4) != 0x0) {
                if (this.pos.z > Settings.centerY - 384) {
                    return 0;
                }
            }
            else if ((this.statusFlags & 0x200000) != 0x0 && this.pos.z > Settings.centerY - 960) {
                return 0;
            }
        }
        int chance = 256 * this.lookupRating(5, false) * ShotController.getPower() >> 16;
        if (this.aiMode == 3) {
            chance /= 2;
        }
        this.findClosestPair(Unit.closestPair);
        Unit.threatIds[0] = Unit.closestPair.x;
        Unit.threatIds[1] = Unit.closestPair.y;
        for (int i = 0; i < 2; ++i) {
            // Distance bands set the weight: under 256 units 90, under 512 units 125 or 140 by
            // side, under 768 units 180 or 200, and farther opponents are skipped.
            if (Unit.threatIds[i] != -1) {
                final int dis = this.distanceSqToIndex(Unit.threatIds[i]);
                int weight;
                if (dis < 65536) {
                    weight = ((this.side == 0) ? 90 : 90);
                }
                else if (dis < 262144) {
                    weight = ((this.side == 0) ? 125 : 140);
                }
                else {
                    if (dis >= 589824) {
                        continue;
                    }
                    weight = ((this.side == 0) ? 180 : 200);
                }
                chance = chance * weight * BattleEngine.units[Unit.threatIds[i]].lookupRating(3, true) >> 16;
                final Unit threat = BattleEngine.units[Unit.threatIds[i]];
                // An airborne opponent scales the chance by 230/256 and one whose ai.hasTarget is
                // set by 205/256.
                if (!threat.grounded) {
                    chance = chance * 230 >> 8;
                }
                if (threat.ai.hasTarget) {
                    chance = chance * 205 >> 8;
                }
            }
        }
        if (BattleEngine.focusIndex != -1) {
            final int radius = BattleEngine.units[BattleEngine.focusIndex].getRadius();
            int radiusSq = radius * radius;
            // With cost bit 0 set the focus radius squared is divided by 32, or by 16 for type
            // group 3.
            if ((BattleEngine.lastUnitType.cost & 0x1) != 0x0) {
                if (this.type.group != 3) {
                    radiusSq >>= 5;
                }
                else {
                    radiusSq >>= 4;
                }
            }
            // Beyond three quarters of the squared radius the chance is halved, and beyond the
            // full squared radius it becomes 0.
            if (this.distanceSqToIndex(BattleEngine.focusIndex) > radiusSq - (radiusSq >> 2)) {
                if (this.distanceSqToIndex(BattleEngine.focusIndex) > radiusSq) {
                    chance = 0;
                }
                else {
                    chance >>= 1;
                }
            }
        }
        if (chance >= 206) {
            return 255;
        }
        if (chance < 77) {
            return 0;
        }
        return 128;
    }
    
    /**
     * Scores closeness to ShotController.targetIndex: under 192 units (36864) weight 256, under
     * 384 (147456) weight 179, under 576 (331776) weight 77, and 0 farther or with no current
     * target; the product with the rating and ShotController.getSpread is shifted right by 16.
     */
    public final int computeFlankChance() {
        if (ShotController.getCurrentTarget() == null) {
            return 0;
        }
        int weight;
        final int distSq = this.distanceSqToIndex(ShotController.targetIndex);
        if (distSq < 36864) {
            weight = 256;
        }
        else if (distSq < 147456) {
            weight = 179;
        }
        else {
            if (distSq >= 331776) {
                return 0;
            }
            weight = 77;
        }
        int chance = this.lookupRating(3, true) * weight * ShotController.getSpread() >> 16;
        // Airborne units are scaled by 282/256, raising the chance.
        if (!this.grounded) {
            chance = chance * 282 >> 8;
        }
        return chance;
    }
    
    /**
     * Grows linearly with distance d to the nearest ready opponent from 76 at d = 192 to 256 at d
     * = 768, clamped, then multiplied by rating column 0 over 256 and rounded to 256 at 205 or
     * more and to 0 at 77 or less. Worked: if GameLoop.sqrt gives 480, 76 + 288 * 180 / 576 = 166;
     * with rating 256 it stays 166.
     */
    public final int computeMoveChance() {
        this.findNearest(Unit.scratchDist, true, false);
        int chance = 76 + (GameLoop.sqrt(Unit.scratchDist[0]) - 192) * 180 / 576;
        if (chance < 76) {
            chance = 76;
        }
        if (chance > 256) {
            chance = 256;
        }
        chance = this.lookupRating(0, false) * chance >> 8;
        if (chance >= 205) {
            chance = 256;
        }
        if (chance <= 77) {
            chance = 0;
        }
        return chance;
    }
    
    /**
     * Requires attackPending and, unless skipLineCheck, a position at or before the line (centerY
     * when grounded, centerY - 384 when airborne); the activeSide never advances, airborne units
     * always do, and grounded ones only in actionState 5 or 6.
     */
    public final boolean canAdvance(final boolean skipLineCheck) {
        if (!BattleEngine.attackPending) {
            return false;
        }
        if (!skipLineCheck) {
            if (this.grounded) {
                if (this.pos.z > Settings.centerY) {
                    return false;
                }
            }
            else if (this.pos.z > Settings.centerY - 384) {
                return false;
            }
        }
        if (this.side == Settings.activeSide) {
            return false;
        }
        if (!this.grounded) {
            return true;
        }
        switch (this.ai.actionState) {
            case 5:
            case 6: {
                return true;
            }
            default: {
                return false;
            }
        }
    }
    
    /**
     * Returns false only when there is no motion and the unit is on the ground; every other path
     * moves, slides or resolves contact and returns true, except a paired move that is blocked.
     */
    public final boolean updatePosition() {
        // Phase 3 keeps the activeSide at or beyond centerY and, unless Settings flag 8192 is set,
        // the other side at or before centerY - 384.
        int minZ = -11584;
        int maxZ = 11584;
        if (BattleEngine.battlePhase == 3) {
            if (this.side == Settings.activeSide) {
                minZ = Settings.centerY;
            }
            else if (!Settings.isSet(8192)) {
                maxZ = Settings.centerY - 384;
            }
        }
        final int velX = this.vel.x;
        final int velY = this.vel.y;
        final int velZ = this.vel.z;
        final int spd = this.getSpeed();
        // Step is velocity times speed over 256; for example vel.x 512 at speed 64 gives 128.
        int dx = velX * spd >> 8;
        final int dy = velY * spd >> 8;
        int dz = velZ * spd >> 8;
        if (this.spotted && !this.anim.flipped && this.aiMode == 2) {
            dx >>= 2;
            dz >>= 2;
        }
        if (this.spotted && this.engaged && !this.anim.flipped && this.state == 4) {
            final int dir = BattleEngine.units[this.targetIndex].anim.facing;
            dx += Unit.dxBias[dir];
            dz += Unit.dyBias[dir];
        }
        // While ShotController.state is 64, units opposing the activeSide move 4/3 as far.
        if (ShotController.state == 64 && this.side != Settings.activeSide) {
            dx = (dx << 2) / 3;
            dz = (dz << 2) / 3;
        }
        // Further multipliers: airborne, unpaired units when activeSide is not 0 get 1.2 or 1.4;
        // opponents of the activeSide get 333/256 or 307/256 depending on where that side's first
        // unit stands; a group-3 unit of the activeSide past centerY in phase 4 gets 307/256.
        if (!this.grounded && Settings.activeSide != 0 && !this.engaged) {
            if (BattleEngine.attackPending && this.pos.z >= Settings.centerY) {
                dx = dx * 12 / 10;
                dz = dz * 12 / 10;
            }
            else {
                dx = dx * 14 / 10;
                dz = dz * 14 / 10;
            }
        }
        else if (this.side != Settings.activeSide && (!BattleEngine.attackPending || BattleEngine.units[BattleEngine.sideIndex * 8].isNearFront() || BattleEngine.units[BattleEngine.sideIndex * 8].pos.z > Settings.centerY + 1344)) {
            if (BattleEngine.units[BattleEngine.sideIndex * 8].pos.z > Settings.centerY + 1344) {
                dx = dx * 333 >> 8;
                dz = dz * 333 >> 8;
            }
            else {
                dx = dx * 307 >> 8;
                dz = dz * 307 >> 8;
            }
        }
        else if (this.side == Settings.activeSide && this.pos.z > Settings.centerY && BattleEngine.battlePhase == 4 && this.type.group == 3) {
            dx = dx * 307 >> 8;
            dz = dz * 307 >> 8;
        }
        if (dx == 0 && dy == 0 && dz == 0 && this.pos.y == 0) {
            return false;
        }
        int nx = this.pos.x + dx;
        // Gravity: 6 is taken from the new height and 12 from vel.y while above ground; landing at
        // height 0 resets vel.y.
        int ny = this.pos.y + dy - 6;
        int nz = this.pos.z + dz;
        // A unit beyond x = ±5504 may move back in but not farther out; inside, the step is
        // clamped at the edge. For example at x = -5600 a step to -5650 keeps -5600.
        if (this.pos.x < -5504) {
            if (this.pos.x > nx) {
                nx = this.pos.x;
            }
        }
        else if (-5504 > nx) {
            nx = -5504;
        }
        if (this.pos.x > 5504) {
            if (this.pos.x < nx) {
                nx = this.pos.x;
            }
        }
        else if (5504 < nx) {
            nx = 5504;
        }
        if (ny <= 0) {
            ny = 0;
            this.vel.y = 0;
        }
        if (this.pos.y > 0) {
            this.vel.y -= 12;
        }
        // The same rule as for x holds z within minZ and maxZ.
        if (this.pos.z < minZ) {
            if (this.pos.z > nz) {
                nz = this.pos.z;
            }
        }
        else if (minZ > nz) {
            nz = minZ;
        }
        if (this.pos.z > maxZ) {
            if (this.pos.z < nz) {
                nz = this.pos.z;
            }
        }
        else if (maxZ < nz) {
            nz = maxZ;
        }
        Unit.stopPos.z = 0;
        Unit.stopPos.y = 0;
        Unit.stopPos.x = 0;
        Unit.slidePos.z = 0;
        Unit.slidePos.y = 0;
        Unit.slidePos.x = 0;
        Unit.nextPos.x = nx;
        Unit.nextPos.y = ny;
        Unit.nextPos.z = nz;
        // A grounded unit outside phase 4, or a spotted group-0 unit near the front, stops on
        // ai.destX and ai.destY rather than overshooting: a product of at least 0 means the new
        // coordinate reached or passed the destination. Worked: x 100, destX 150, next 170 gives
        // 20 * 50 >= 0, so x becomes 150.
        if (this.grounded && (BattleEngine.battlePhase != 4 || (this.type.group == 0 && this.isNearFront() && this.spotted))) {
            final int destX = this.ai.destX;
            final int destY = this.ai.destY;
            if ((Unit.nextPos.x - destX) * (destX - this.pos.x) >= 0) {
                Unit.nextPos.x = destX;
            }
            if ((Unit.nextPos.z - destY) * (destY - this.pos.z) >= 0) {
                Unit.nextPos.z = destY;
            }
            this.ai.clampTarget(Unit.nextPos);
        }
        // A paired unit and its partner move together by the same dx and dz, and only when neither
        // test-only check finds a blocker; tryBlockPath skips each unit's own partner.
        if (this.targetIndex != -1) {
            final Unit partner = BattleEngine.units[this.targetIndex];
            Unit.otherPos.x = partner.pos.x;
            Unit.otherPos.y = 0;
            Unit.otherPos.z = partner.pos.z;
            Unit.otherNext.x = Unit.otherPos.x + dx;
            Unit.otherNext.y = 0;
            Unit.otherNext.z = Unit.otherPos.z + dz;
            final boolean blockedA = !tryBlockPath(this, this.pos, Unit.nextPos, Unit.stopPos, Unit.slidePos, Unit.pathPoint, true);
            final boolean blockedB = !tryBlockPath(partner, Unit.otherPos, Unit.otherNext, Unit.stopPos, Unit.slidePos, Unit.pathPoint, true);
            if (blockedA && blockedB) {
                this.pos.x = Unit.nextPos.x;
                this.pos.y = Unit.nextPos.y;
                this.pos.z = Unit.nextPos.z;
                partner.pos.x += dx;
                partner.pos.z += dz;
                return true;
            }
            return false;
        }
        // With no blocker the full step is taken; otherwise the stop and slide points decide the
        // final spot.
        if (!tryBlockPath(this, this.pos, Unit.nextPos, Unit.stopPos, Unit.slidePos, Unit.pathPoint, false)) {
            this.pos.x = Unit.nextPos.x;
            this.pos.y = Unit.nextPos.y;
            this.pos.z = Unit.nextPos.z;
            return true;
        }
        // If even the stop point is blocked the unit stays put; otherwise it slides from the stop
        // point when that path is free.
        if (tryBlockPath(this, this.pos, Unit.stopPos, Unit.zeroPos, Unit.zeroPos, Unit.clampPoint, true)) {
            Unit.snapA.x = (Unit.snapB.x = this.pos.x);
            Unit.snapA.y = (Unit.snapB.y = this.pos.y);
            Unit.snapA.z = (Unit.snapB.z = this.pos.z);
        }
        else {
            Unit.snapA.x = Unit.stopPos.x;
            Unit.snapA.y = Unit.stopPos.y;
            Unit.snapA.z = Unit.stopPos.z;
            if (!tryBlockPath(this, Unit.stopPos, Unit.slidePos, Unit.zeroPos, Unit.zeroPos, Unit.clampPoint, true)) {
                Unit.snapB.x = Unit.slidePos.x;
                Unit.snapB.y = Unit.slidePos.y;
                Unit.snapB.z = Unit.slidePos.z;
            }
            else {
                Unit.snapB.x = Unit.stopPos.x;
                Unit.snapB.y = Unit.stopPos.y;
                Unit.snapB.z = Unit.stopPos.z;
            }
        }
        int blockerIdx = Unit.pathPoint.x;
        int attackerIdx = this.index;
        // On the activeSide this unit is treated as the blocker and the hit unit as the attacker;
        // otherwise the roles are reversed.
        if (this.side == Settings.activeSide) {
            attackerIdx = Unit.pathPoint.x;
            blockerIdx = this.index;
        }
        final Unit defender = BattleEngine.units[Unit.pathPoint.x];
        final Unit blocker = BattleEngine.units[blockerIdx];
        final Unit attacker = BattleEngine.units[attackerIdx];
        // Contact outcomes are skipped in phases 3 and 5 and while ShotController.state is 256 or
        // 16; the unit just takes snapB.
        if (BattleEngine.battlePhase != 3 && BattleEngine.battlePhase != 5 && ShotController.state != 256 && ShotController.state != 16) {
            if (blocker.side == attacker.side) {
                this.pos.x = Unit.snapB.x;
                this.pos.y = Unit.snapB.y;
                this.pos.z = Unit.snapB.z;
                return true;
            }
            // A spotted blocker goes to handleEncounter, which places both units itself, so snapB
            // is not applied here.
            if (blocker.spotted) {
                handleEncounter(blocker, attacker, true);
            }
            else if (defender.engaged) {
                this.pos.x = Unit.snapB.x;
                this.pos.y = Unit.snapB.y;
                this.pos.z = Unit.snapB.z;
            }
            else if (blocker.state == 1) {
                if (this.canBlock(blocker, attacker)) {
                    if ((blocker.statusFlags & 0x2) != 0x0 && (BattleEngine.focusIndex == -1 || BattleEngine.units[BattleEngine.focusIndex].pos.z >= Settings.centerY + 192) && !blocker.isGuarded()) {
                        this.startClash(blocker, attacker);
                    }
                    else {
                        this.resolveDuel(blocker, attacker);
                    }
                }
                else {
                    this.pos.x = Unit.snapB.x;
                    this.pos.y = Unit.snapB.y;
                    this.pos.z = Unit.snapB.z;
                }
            }
            else if (blocker.state == 2 && attacker.isGuarded()) {
                if (ShotController.state == 2 && BattleEngine.pendingEventType != 4) {
                    if (!blocker.anim.flipped) {
                        blocker.anim.startScript(BattleEngine.tackleFrames[attacker.anim.facing]);
                    }
                    if (BattleEngine.pendingTarget == blocker.index) {
                        BattleEngine.setEventUnit((byte)4, attacker);
                    }
                }
            }
            else if (blocker.state == 2 && attacker.canAdvance(true) && attacker.ai.halted) {
                bounceApart(blocker, attacker);
            }
            else {
                this.pos.x = Unit.snapB.x;
                this.pos.y = Unit.snapB.y;
                this.pos.z = Unit.snapB.z;
            }
            return true;
        }
        this.pos.x = Unit.snapB.x;
        this.pos.y = Unit.snapB.y;
        this.pos.z = Unit.snapB.z;
        return true;
    }
    
    /**
     * True when the first unit is airborne or can attack the second, and the second faces it
     * within two octants.
     */
    public final boolean canBlock(final Unit unit, final Unit unit2) {
        return (!unit.grounded || unit.canAttackTarget(unit2.index)) && unit2.relativeFacing(unit) < 3;
    }
    
    /**
     * The chance starts at 76 or 179 for side 0 and is scaled by the two speed and power table
     * entries; above a random byte both units are set around their midpoint facing each other with
     * bounce scripts, otherwise fixed scripts play. b.ai.halted is cleared either way.
     */
    private static final void bounceApart(final Unit a, final Unit b) {
        b.ai.halted = false;
        int chance = 76;
        if (a.side == 0) {
            chance = 179;
        }
        chance = chance * Unit.powerScales[a.type.rating6] * Unit.speedScales[b.type.rating6] >> 16;
        if (chance > BattleEngine.randomByte()) {
            final int aToB = GameLoop.directionOf(b.pos.x - a.pos.x, b.pos.z - a.pos.z, false);
            final int bToA = aToB + 4 & 0x7;
            final int midX = a.pos.x + b.pos.x >> 1;
            final int midZ = a.pos.z + b.pos.z >> 1;
            a.pos.x = midX - Unit.cosTable[aToB];
            a.pos.y = 0;
            a.pos.z = midZ - Unit.sinTable[aToB];
            b.pos.x = midX - Unit.cosTable[bToA];
            b.pos.y = 0;
            b.pos.z = midZ - Unit.sinTable[bToA];
            a.anim.facing = aToB;
            a.anim.facingOverride = -1;
            a.anim.startScript(BattleEngine.bounceFrames[a.anim.facing]);
            b.anim.facing = bToA;
            b.anim.facingOverride = -1;
            b.anim.startScript(BattleEngine.bounceFrames[b.anim.facing]);
        }
        else {
            a.anim.startScript(BattleEngine.randomBool() ? 125 : 117);
            b.anim.startScript(137);
        }
    }
    
    private static final void handleEncounter(final Unit a, final Unit b, final boolean fromMove) {
        // scoreAttack gives 0 attack, 1 move or 2 counter; a flagged first unit always attacks.
        int action = BattleEngine.scoreAttack(a, b);
        if (a.anim.isFlagged()) {
            action = 0;
        }
        // After 15 or more engaged frames a move becomes an attack, or a counter when
        // randomRange(0, 3) returns 0.
        if (a.idleFrames >= 15 && action == 1) {
            action = (BattleEngine.randomRange(0, 3) != 0) ? 0 : 2;
        }
        boolean attack = false;
        boolean move = false;
        boolean counter = false;
        switch (action) {
            case 0: {
                attack = true;
                break;
            }
            case 1: {
                move = true;
                break;
            }
            case 2: {
                counter = true;
                break;
            }
        }
        // Counter: a guarding second unit just loses its guard flag; otherwise it plays an action
        // or tackle script, entering mode 3 in some cases. When not called from movement the first
        // unit is freed and the second sent to recovery.
        if (counter) {
            if (b.isGuarded()) {
                b.anim.flags &= ~0x80;
            }
            else if ((a.anim.flags & 0x70) != 0x0) {
                b.anim.startScript(BattleEngine.actionFrames[b.anim.facing]);
                b.setMode(3);
            }
            else if (a.relativeFacing(b) > 1) {
                b.anim.startScript(BattleEngine.tackleFrames[b.anim.facing]);
            }
            else {
                b.anim.startScript(BattleEngine.tackleFrames[b.anim.facing + 8]);
                b.setMode(3);
            }
            if (!fromMove) {
                a.setMode(0);
                b.setMode(3);
            }
            return;
        }
        if (attack) {
            // A flagged first unit only makes the second play its action script, unless it is
            // guarding.
            if (a.anim.isFlagged()) {
                if (!b.isGuarded()) {
                    b.anim.startScript(BattleEngine.actionFrames[b.anim.facing]);
                }
                return;
            }
            BattleEngine.supportIndex = b.index;
            // The animated unit is the first unit's current partner when it has a valid one,
            // otherwise the second unit.
            final Unit incomingAttacker = (a.engaged && GameLoop.isValidIndex(a.targetIndex)) ? BattleEngine.units[a.targetIndex] : BattleEngine.units[b.index];
            incomingAttacker.anim.startScript(BattleEngine.actionFrames[incomingAttacker.anim.facing]);
            if (rollEvasion(a, b)) {
                a.beginSpecial();
            }
            // The first unit's old pair is broken before any new pairing.
            if (a.engaged && GameLoop.isValidIndex(a.targetIndex)) {
                final Unit unit = BattleEngine.units[a.targetIndex];
                unit.setMode(0);
                a.setMode(0);
            }
            // From movement, half the time against an unguarded unit, the first unit is set two
            // table steps back from the second and goes to recovery instead of pairing.
            if (fromMove && BattleEngine.randomBool() && !b.isGuarded()) {
                final int aToB = GameLoop.directionOf(b.pos.x - a.pos.x, b.pos.z - a.pos.z, false);
                final int bToA = aToB + 4 & 0x7;
                a.pos.x = b.pos.x - (Unit.cosTable[aToB] << 1);
                a.pos.y = 0;
                a.pos.z = b.pos.z - (Unit.sinTable[aToB] << 1);
                a.anim.facing = aToB;
                a.anim.facingOverride = -1;
                a.setMode(3);
                a.anim.startScript(BattleEngine.tackleFrames[aToB + 8]);
                b.anim.facing = bToA;
                b.anim.facingOverride = -1;
                b.anim.startScript(BattleEngine.actionFrames[bToA + 16]);
                MidiPlayer.requestTrack(3735553);
                BattleEngine.vibrateDevice(200);
                return;
            }
            // Pairs in mode 2 when spotted, otherwise mode 1; setMode runs before targetIndex and
            // actionStep are set because it resets them.
            if (a.spotted) {
                a.setMode(2);
                b.setMode(2);
            }
            else {
                a.setMode(1);
                b.setMode(1);
            }
            a.targetIndex = b.index;
            b.targetIndex = a.index;
            a.actionStep = 1;
            final int aToB = GameLoop.directionOf(b.pos.x - a.pos.x, b.pos.z - a.pos.z, false);
            final int bToA = aToB + 4 & 0x7;
            final int midX = a.pos.x + b.pos.x >> 1;
            final int midZ = a.pos.z + b.pos.z >> 1;
            a.pos.x = midX - Unit.cosTable[aToB];
            a.pos.y = 0;
            a.pos.z = midZ - Unit.sinTable[aToB];
            b.pos.x = midX - Unit.cosTable[bToA];
            b.pos.y = 0;
            b.pos.z = midZ - Unit.sinTable[bToA];
            a.anim.facingOverride = -1;
            a.anim.startScript(BattleEngine.tackleFrames[a.anim.facing]);
            if (!b.isGuarded()) {
                b.anim.facingOverride = -1;
                b.anim.facing = bToA;
                if (a.relativeFacing(b) > 1) {
                    b.anim.startScript(BattleEngine.actionFrames[bToA]);
                }
                else {
                    b.anim.startScript(BattleEngine.actionFrames[bToA + 8]);
                }
            }
            MidiPlayer.requestTrack(3735553);
            BattleEngine.vibrateDevice(200);
            return;
        }
        // Move: both units pair in mode 2, and the second unit is set two table steps from the
        // first using its bToA entry and plays the push script.
        if (move) {
            a.setMode(2);
            b.setMode(2);
            a.targetIndex = b.index;
            b.targetIndex = a.index;
            a.actionStep = 1;
            final int aToB = GameLoop.directionOf(b.pos.x - a.pos.x, b.pos.z - a.pos.z, false);
            final int bToA = aToB + 4 & 0x7;
            final int pusherX = a.pos.x;
            final int pusherZ = a.pos.z;
            b.pos.x = pusherX - (Unit.cosTable[bToA] << 1);
            b.pos.y = 0;
            b.pos.z = pusherZ - (Unit.sinTable[bToA] << 1);
            b.anim.facing = bToA;
            b.anim.startScript(BattleEngine.pushFrames[bToA]);
        }
    }
    
    /**
     * Returns true when it has ended the engagement, either through retreatToCover or retreat.
     */
    public final boolean isIdleReady() {
        boolean mustRetreat = false;
        if (!this.grounded) {
            // Airborne, the unit must break off when its override is within one octant of the
            // partner's facing.
            mustRetreat = this.isAdjacentDir(this.anim.facingOverride);
        }
        int level;
        if (!mustRetreat) {
            level = this.relativeFacingToTarget();
            // At exactly two octants from ShotController.currentPos, with that point farther
            // toward the sideline on this unit's half (x <= 0 and lower x, or x > 0 and higher x),
            // it runs for cover instead.
            if (level == 2) {
                if ((this.pos.x <= 0 && ShotController.currentPos.x < this.pos.x) || (this.pos.x > 0 && ShotController.currentPos.x > this.pos.x)) {
                    this.retreatToCover();
                    return true;
                }
            }
            else if (level > 2) {
                mustRetreat = true;
            }
        }
        level = this.targetIndex;
        // level is reused for the partner index; a partner that cannot attack this unit also
        // forces a retreat.
        if (!BattleEngine.units[level].canAttackTarget(this.index)) {
            mustRetreat = true;
        }
        if (mustRetreat) {
            this.retreat();
        }
        return mustRetreat;
    }
    
    /**
     * Both units return to stand scripts in mode 0; the partner is fetched before this unit's
     * setMode resets targetIndex, and this unit's override turns toward ShotController.currentPos.
     */
    public final void retreat() {
        final Unit unit = BattleEngine.units[this.targetIndex];
        unit.anim.startScript(BattleEngine.standFrames[unit.anim.facing]);
        unit.setMode(0);
        unit.anim.facingOverride = -1;
        this.anim.startScript(BattleEngine.standFrames[this.anim.facing]);
        this.setMode(0);
        this.anim.facingOverride = GameLoop.directionOf(ShotController.currentPos.x - this.pos.x, ShotController.currentPos.z - this.pos.z, false);
    }
    
    // Checks the move from 'from' to 'to' against the other units; unless testOnly, fills stop and slide with the contact points
    private static final boolean tryBlockPath(final Unit unit, final Point3 from, final Point3 to, final Point3 stop, final Point3 slide, final Point hit, final boolean testOnly) {
        // Without testOnly, true means a unit blocks and stop, slide and hit are filled. With
        // testOnly nothing is written, and true means the end point lies within 255 of an eligible
        // unit, unless the start is also inside that box and the move goes farther from the unit's
        // centre.
        if (unit.aiMode == 3) {
            return false;
        }
        // Units whose animation has flag 0x8 neither block nor are blocked.
        if ((unit.anim.flags & 0x8) != 0x0) {
            return false;
        }
        int j = 0;
        for (int i = 0; i < 16; ++i) {
            if (i != unit.index) {
                Unit.candidateIds[j++] = i;
            }
        }
        for (int i = 0; i < 15; ++i) {
            final Unit unit2 = BattleEngine.units[Unit.candidateIds[i]];
            // Skips units outside a 255 box around the end point, in recovery, the mover's own
            // partner, two free same-side units, a free mover against an unspotted mode-2 unit, a
            // flipped unguarded unit, pairs excused by state 2, halting or canAdvance, two free
            // state-6 units, and any unit in state 5.
            if (to.x + 255 < unit2.pos.x || to.x - 255 > unit2.pos.x || to.z + 255 < unit2.pos.z || to.z - 255 > unit2.pos.z || unit2.aiMode == 3 || unit.targetIndex == unit2.index || (unit2.anim.flags & 0x8) != 0x0 || (unit.aiMode == 0 && unit2.aiMode == 0 && unit.side == unit2.side) || (unit.aiMode == 0 && unit2.aiMode == 2 && !unit2.spotted) || ((unit.side == Settings.activeSide) ? (unit2.anim.flipped && !unit2.isGuarded()) : (unit.anim.flipped && !unit.isGuarded())) || ((unit.state == 2) ? (!unit2.ai.halted && !unit2.isGuarded()) : ((unit2.state == 2) ? (!unit.ai.halted && !unit.isGuarded()) : (unit.canAdvance(true) && unit2.canAdvance(true)))) || (unit.state == 6 && unit2.state == 6 && unit.aiMode == 0 && unit2.aiMode == 0) || unit.state == 5 || unit2.state == 5) {
                continue;
            }
            final int left = unit2.pos.x - 255;
            final int right = unit2.pos.x + 255;
            final int near = unit2.pos.z - 255;
            final int far = unit2.pos.z + 255;
            if (from.x >= left && from.x <= right && from.z >= near && from.z <= far) {
                final int fromDx = from.x - unit2.pos.x;
                final int fromDz = from.z - unit2.pos.z;
                final int toDx = to.x - unit2.pos.x;
                final int toDz = to.z - unit2.pos.z;
                // Starting inside the box, moving away from the unit's centre stops at the end
                // point and moving closer stops at the start.
                if (toDx * toDx + toDz * toDz > fromDx * fromDx + fromDz * fromDz) {
                    if (testOnly) {
                        return false;
                    }
                    stop.x = to.x;
                    stop.y = to.y;
                    stop.z = to.z;
                    slide.x = to.x;
                    slide.y = to.y;
                    slide.z = to.z;
                }
                else {
                    if (testOnly) {
                        return true;
                    }
                    stop.x = from.x;
                    stop.y = from.y;
                    stop.z = from.z;
                    slide.x = from.x;
                    slide.y = from.y;
                    slide.z = from.z;
                }
                hit.x = unit2.index;
                return true;
            }
            if (testOnly) {
                return true;
            }
            // Edges are tried in the order near, right, far, left; the stop point is nudged one
            // unit outside the crossed edge, and the slide point keeps the end point's coordinate
            // along that edge.
            if (BattleEngine.intersectSegments(from.x, from.z, to.x, to.z, left, near, right, near, Unit.lineHit)) {
                stop.x = Unit.lineHit.x;
                stop.z = Unit.lineHit.y;
                --stop.z;
                slide.x = to.x;
                slide.z = stop.z;
            }
            else if (BattleEngine.intersectSegments(from.x, from.z, to.x, to.z, right, near, right, far, Unit.lineHit)) {
                stop.x = Unit.lineHit.x;
                stop.z = Unit.lineHit.y;
                ++stop.x;
                slide.x = stop.x;
                slide.z = to.z;
            }
            else if (BattleEngine.intersectSegments(from.x, from.z, to.x, to.z, left, far, right, far, Unit.lineHit)) {
                stop.x = Unit.lineHit.x;
                stop.z = Unit.lineHit.y;
                ++stop.z;
                slide.x = to.x;
                slide.z = stop.z;
            }
            else {
                if (!BattleEngine.intersectSegments(from.x, from.z, to.x, to.z, left, near, left, far, Unit.lineHit)) {
                    return false;
                }
                stop.x = Unit.lineHit.x;
                stop.z = Unit.lineHit.y;
                --stop.x;
                slide.x = stop.x;
                slide.z = to.z;
            }
            stop.y = 0;
            slide.y = 0;
            hit.x = unit2.index;
            return true;
        }
        return false;
    }
    
    /**
     * Mode 1 runs every frame, mode 2 only while isCommandIdle, mode 3 counts recovery, and any
     * other mode does nothing.
     */
    public final void updateAI() {
        switch (this.aiMode) {
            case 1: {
                break;
            }
            case 2: {
                if (!BattleEngine.isCommandIdle()) {
                    return;
                }
                break;
            }
            case 3: {
                // Recovery length is 40 frames when either width bit 0x1 or 0x2 is set, 25
                // otherwise, and 8 when neither grounded nor spotted.
                if (this.timer == 0) {
                    if (this.grounded || this.spotted) {
                        if ((BattleEngine.lastUnitType.width & 0x1) != 0x0 || (BattleEngine.lastUnitType.width & 0x2) != 0x0) {
                            this.timer = 40;
                        }
                        else {
                            this.timer = 25;
                        }
                    }
                    else {
                        this.timer = 8;
                    }
                }
                else if (this.timer == 1) {
                    // At 1 the timer holds until isCommandIdle, then the recover script plays and
                    // the unit returns to mode 0.
                    if (BattleEngine.isCommandIdle()) {
                        this.anim.startScript(BattleEngine.recoverFrames[this.anim.facing]);
                        this.setMode(0);
                    }
                }
                else {
                    --this.timer;
                }
                return;
            }
            default: {
                return;
            }
        }
        // An engaged unit opposing the activeSide may break off through isIdleReady before any
        // resolution.
        if (this.side != Settings.activeSide && this.aiMode == 1 && this.isIdleReady()) {
            return;
        }
        // The partner with an even actionStep returns here, leaving the pair to the initiating
        // unit.
        if ((this.actionStep & 0x1) == 0x0) {
            return;
        }
        // A spotted unit that has stood still for 15 or more engaged frames resolves at once.
        if (this.spotted && this.state != 4 && this.vel.x == 0 && this.vel.z == 0 && this.idleFrames >= 15) {
            this.timer = 0;
        }
        final Unit unit = BattleEngine.units[this.targetIndex];
        if (this.timer == 0) {
            if (this.aiMode == 1) {
                this.resolveAttack(this, unit);
            }
            else {
                handleEncounter(this, unit, false);
            }
            // Next resolution comes after 1..6 frames during a combo and 4..8 otherwise; a unit
            // that the resolution sent to mode 3 keeps its cleared timer for the recovery count.
            if (this.aiMode != 3) {
                this.timer = BattleEngine.randomRange((BattleEngine.comboCount != 0) ? 1 : 4, (BattleEngine.comboCount != 0) ? 6 : 8);
            }
        }
        else {
            --this.timer;
        }
    }
    
    /**
     * Collects opposing units within maxDistance (a squared distance) that are neither engaged nor
     * recovering and pass the heading test, sorted by squared distance, nearest first; returns how
     * many, at most eight.
     */
    public final int collectNearby(final Point heading, final Point origin, final int maxDistance) {
        final int startIndex = (this.side ^ 0x1) * 8;
        final int endIndex = startIndex + 8;
        int count = 0;
        for (int i = startIndex; i < endIndex; ++i) {
            int dis = this.distanceSqToIndex(i);
            if (dis < maxDistance) {
                final Unit unit = BattleEngine.units[i];
                if (!unit.engaged) {
                    if (unit.aiMode != 3) {
                        // A zero distance is raised to 1 before it divides the offset.
                        if (dis == 0) {
                            dis = 1;
                        }
                        Unit.probe.x = (this.pos.x - origin.x) / dis;
                        Unit.probe.y = (this.pos.z - origin.y) / dis;
                        // Keeps units whose scaled offset dotted with heading is at most 181.
                        if (heading.dot(Unit.probe) <= 181) {
                            Unit.nearbyUnits[count] = unit;
                            Unit.sortDist[count] = dis;
                            ++count;
                        }
                    }
                }
            }
        }
        int i = 0;
        int j = 0;
        // Selection sort swaps units and distances together so each entry keeps its distance.
        while (i != count) {
            j = i + 1;
            while (j != count) {
                if (Unit.sortDist[j] < Unit.sortDist[i]) {
                    final int t = Unit.sortDist[j];
                    Unit.sortDist[j] = Unit.sortDist[i];
                    Unit.sortDist[i] = t;
                    final Unit u = Unit.nearbyUnits[j];
                    Unit.nearbyUnits[j] = Unit.nearbyUnits[i];
                    Unit.nearbyUnits[i] = u;
                }
                ++j;
            }
            ++i;
        }
        return count;
    }
    
    /**
     * The first flag allows only ready opposing units or the current target; the second allows
     * only units not past this one in the attacking direction. distOut[0] receives the best squared
     * distance, or 2147352578 with -1 returned when none qualify.
     */
    public final int findNearest(final int[] distOut, final boolean readyOnly, final boolean notPastOnly) {
        // Ties keep the lower index because only a strictly smaller distance replaces the best;
        // the notPastOnly direction follows BattleEngine.sideIndex, not this unit's side.
        final int startIndex = (this.side ^ 0x1) * 8;
        final int endIndex = startIndex + 8;
        int bestDistance = 2147352578;
        int candidate = -1;
        for (int i = startIndex; i < endIndex; ++i) {
            final Unit unit = BattleEngine.units[i];
            if (!readyOnly || unit.ready || this.targetIndex == i) {
                if (!notPastOnly || ((BattleEngine.sideIndex == Settings.activeSide) ? (unit.pos.z <= this.pos.z) : (unit.pos.z >= this.pos.z))) {
                    final int dis = this.distanceSqToIndex(i);
                    if (dis < bestDistance) {
                        bestDistance = dis;
                        candidate = i;
                    }
                }
            }
        }
        distOut[0] = bestDistance;
        return candidate;
    }
    
    /**
     * Keeps the two smallest squared distances among opposing units that are not engaged and can
     * advance; a distance equal to the best becomes the second.
     */
    public final void findClosestPair(final Point point) {
        final int startIndex = (this.side ^ 0x1) * 8;
        final int endIndex = startIndex + 8;
        final int INF = 2147352578;
        int bestDistance = INF;
        int secondDistance = INF;
        int bestIndex = -1;
        int secondIndex = -1;
        for (int i = startIndex; i < endIndex; ++i) {
            final int dis = this.distanceSqToIndex(i);
            final Unit unit = BattleEngine.units[i];
            if (!unit.engaged) {
                if (unit.canAdvance(true)) {
                    if (dis < bestDistance) {
                        secondDistance = bestDistance;
                        bestDistance = dis;
                        secondIndex = bestIndex;
                        bestIndex = i;
                    }
                    else if (dis < secondDistance) {
                        secondDistance = dis;
                        secondIndex = i;
                    }
                }
            }
        }
        point.x = bestIndex;
        point.y = secondIndex;
    }
    
    /**
     * Type groups 0–4 use their own rating7 entry; every other group uses entry 0.
     */
    public final int getRadius() {
        switch (this.type.group) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4: {
                return Unit.turnRates[this.type.rating7];
            }
            default: {
                return Unit.turnRates[0];
            }
        }
    }
    
    /**
     * Pairs both units in mode 1 with the first unit driving, rolls which one yields, places and
     * faces them, and sets both timers to 1 so the next resolution waits one extra frame.
     */
    public final void startClash(final Unit unit, final Unit unit2) {
        unit.setMode(1);
        unit2.setMode(1);
        unit.actionStep = 1;
        unit.targetIndex = unit2.index;
        unit2.targetIndex = unit.index;
        int secondYields = 0;
        int noneYields = 0;
        int firstYields = 0;
        // Weights compare the second unit's column-2 rating with the first unit's column-4 rating;
        // with neither special case, the weights are 0, 0 and 1, so the roll range is 0..0 and a
        // roll of 0 makes the first unit yield.
        if (unit.ai.isStuckInChase()) {
            if (!unit2.grounded) {
                secondYields = 50 * unit2.lookupRating(2, false) * unit.lookupRating(4, true) >> 16;
                noneYields = 50 * unit2.lookupRating(2, false) * unit.lookupRating(4, true) >> 16;
                firstYields = 0;
            }
            else {
                secondYields = 50 * unit2.lookupRating(2, false) * unit.lookupRating(4, true) >> 16;
                noneYields = 25 * unit2.lookupRating(2, false) * unit.lookupRating(4, true) >> 16;
                firstYields = 25 * unit.lookupRating(4, false) * unit2.lookupRating(2, true) >> 16;
            }
        }
        else if (!unit2.grounded) {
            secondYields = 50 * unit2.lookupRating(2, false) * unit.lookupRating(4, true) >> 16;
            noneYields = 50 * unit2.lookupRating(2, false) * unit.lookupRating(4, true) >> 16;
            firstYields = 0;
        }
        else {
            firstYields = 1;
        }
        final int result = BattleEngine.randomRange(0, secondYields + noneYields + firstYields - 1);
        // The three weights split the roll: below secondYields the first unit holds and the second
        // yields, in the middle neither yields, and otherwise the first unit yields.
        if (result < secondYields) {
            unit.yielded = false;
            unit2.yielded = true;
        }
        else if (result < noneYields + secondYields) {
            unit.yielded = false;
            unit2.yielded = false;
        }
        else {
            unit.yielded = true;
            unit2.yielded = false;
        }
        this.resolveFacing(unit, unit2);
        unit.timer = 1;
        unit2.timer = 1;
    }
    
    /**
     * offset starts as the direction from the first unit to the second. An airborne second unit
     * sets the goal facing to offset and places both around their midpoint; otherwise a yielding
     * first unit keeps its place with the second set two table steps away, and the goal comes from
     * holdFlag or the direction from ShotController.currentPos to the first unit.
     */
    public final void resolveFacing(final Unit unit, final Unit unit2) {
        int facing = 0;
        int otherFacing = 0;
        int result = 0;
        int offset = GameLoop.directionOf(unit2.pos.x - unit.pos.x, unit2.pos.z - unit.pos.z, false);
        unit.turnTarget = -1;
        unit2.turnTarget = -1;
        if (!unit2.grounded) {
            facing = offset;
            result = 1;
        }
        else {
            result = (unit.yielded ? 0 : 1);
            if (BattleEngine.isLeadUnitReady()) {
                switch (unit.holdFlag) {
                    case 1: {
                        facing = 7;
                        break;
                    }
                    case 2: {
                        facing = 0;
                        break;
                    }
                    case 3: {
                        facing = 2;
                        break;
                    }
                    default: {
                        facing = GameLoop.directionOf(unit.pos.x - ShotController.currentPos.x, unit.pos.z - ShotController.currentPos.z, false);
                        break;
                    }
                }
            }
            else {
                facing = GameLoop.directionOf(unit.pos.x - ShotController.currentPos.x, unit.pos.z - ShotController.currentPos.z, false);
            }
        }
        // diff is the clockwise octant distance from offset to facing in 0..7; offset is turned one
        // step toward facing, and at exactly 4 the direction is chosen at random.
        final int diff = (facing < offset ? facing + 8 : facing) - offset;
        if (diff > 4) {
            offset = (offset + 7 & 0x7);
        }
        else if (diff == 4) {
            if (BattleEngine.randomBool()) {
                offset = (offset + 7 & 0x7);
            }
            else {
                offset = (offset + 1 & 0x7);
            }
        }
        else if (diff > 0) {
            offset = (offset + 1 & 0x7);
        }
        facing = offset;
        otherFacing = (offset + 4 & 0x7);
        switch (result) {
            case 0: {
                unit2.pos.x = unit.pos.x - (Unit.cosTable[otherFacing] << 1);
                unit2.pos.y = 0;
                unit2.pos.z = unit.pos.z - (Unit.sinTable[otherFacing] << 1);
                break;
            }
            case 1: {
                final int x = (unit.pos.x + unit2.pos.x) / 2;
                final int z = (unit.pos.z + unit2.pos.z) / 2;
                unit.pos.x = x - Unit.cosTable[facing];
                unit.pos.y = 0;
                unit.pos.z = z - Unit.sinTable[facing];
                unit2.pos.x = x - Unit.cosTable[otherFacing];
                unit2.pos.y = 0;
                unit2.pos.z = z - Unit.sinTable[otherFacing];
                break;
            }
            case 2: {
                unit.pos.x = unit2.pos.x - (Unit.cosTable[facing] << 1);
                unit.pos.y = 0;
                unit.pos.z = unit2.pos.z - (Unit.sinTable[facing] << 1);
                break;
            }
        }
        unit.anim.facing = facing;
        unit2.anim.facing = otherFacing;
        unit.anim.startScript(BattleEngine.clashFrames[facing]);
        unit2.anim.startScript(BattleEngine.clashFrames[otherFacing]);
        this.chooseNextFacing(unit, unit2);
    }
    
    /**
     * Only a unit that did not yield gets a turn target: the reverse of its facing when the
     * partner is airborne or yielded and it is not stuck, 4 when stuck in a chase, otherwise one
     * derived from the partner's facing and holdFlag.
     */
    public final void chooseNextFacing(final Unit unit, final Unit unit2) {
        if (!unit.yielded) {
            if (!unit2.grounded || (unit2.yielded && !unit.ai.isStuckInChase())) {
                unit.turnTarget = (unit.anim.facing + 4 & 0x7);
                return;
            }
            if (unit.ai.isStuckInChase()) {
                unit.turnTarget = 4;
                return;
            }
            switch (unit.holdFlag) {
                case 1: {
                    unit.turnTarget = (unit2.anim.facing + 1 & 0x7);
                    break;
                }
                case 2: {
                    // For holdFlag 2 a partner facing above 4 is reversed then turned one step up,
                    // facings 1–3 are reversed then turned one step down, and 0 or 4 is copied;
                    // for example facing 6 gives 2 then 3.
                    final int facing = unit2.anim.facing;
                    if (facing > 4) {
                        unit.turnTarget = ((facing + 4 & 0x7) + 1 & 0x7);
                        break;
                    }
                    if (facing < 4 && facing != 0) {
                        unit.turnTarget = ((facing + 4 & 0x7) + 7 & 0x7);
                        break;
                    }
                    unit.turnTarget = facing;
                    break;
                }
                case 3: {
                    unit.turnTarget = (unit2.anim.facing + 7 & 0x7);
                    break;
                }
                default: {
                    unit.turnTarget = unit2.anim.facing;
                    break;
                }
            }
        }
    }
    
    /**
     * Three outcomes from a roll over 0..1200: below chance the second unit recovers, below chance
     * + chance2 the first does, otherwise both. Worked: with all ratings 256 and weights 250 each
     * chance is 250, so rolls 0–249, 250–499 and the rest split the outcomes.
     */
    public final void resolveDuel(final Unit unit, final Unit unit2) {
        final int secondWeight = 250 + (((BattleEngine.lastUnitType.width & 0x1) != 0x0) ? 250 : 0);
        final int firstWeight = 250 + (((BattleEngine.lastUnitType.width & 0x1) == 0x0 && unit.type.group == 2) ? 250 : 0);
        final int chance = firstWeight * unit2.lookupRating(2, true) * unit.lookupRating(4, false) >> 16;
        final int chance2 = secondWeight * unit2.lookupRating(2, false) * unit.lookupRating(4, true) >> 16;
        final int result = BattleEngine.randomRange(0, 1200);
        if (result < chance) {
            unit2.anim.startScript(BattleEngine.tackleFrames[unit2.anim.facing + 8]);
            unit.anim.startScript(BattleEngine.actionFrames[unit.anim.facing + 16]);
            unit.setMode(0);
            unit2.setMode(3);
        }
        else if (result < chance + chance2) {
            unit.anim.startScript(BattleEngine.tackleFrames[unit.anim.facing + 8]);
            // The second unit's action script plays unless randomRange(0, 3) returns 0.
            if (BattleEngine.randomRange(0, 3) != 0) {
                unit2.anim.startScript(BattleEngine.actionFrames[unit2.anim.facing + 16]);
            }
            unit.setMode(3);
            unit2.setMode(0);
        }
        else {
            unit.anim.startScript(BattleEngine.actionFrames[unit.anim.facing]);
            unit2.anim.startScript(BattleEngine.tackleFrames[(unit2.anim.facing + 4 & 0x7) + 8]);
            unit.setMode(3);
            unit2.setMode(3);
        }
    }
    
    /**
     * Chance per 1000 is 15 + 5 * (defender - attacker rating5), or 1 when the attacker leads by 3
     * or more; game mode 2 never evades. Each penalty lowers the attacker by one, or raises the
     * defender up to 7 once the attacker is at 0. Worked: both 4, attacker flagged: 4 - 3 = 1
     * gives 20, a 2% roll.
     */
    private static final boolean rollEvasion(final Unit a, final Unit d) {
        if (Settings.gameMode == 2) {
            return false;
        }
        boolean evaded = false;
        int attackerSkill = a.type.rating5;
        int defenderSkill = d.type.rating5;
        if (a.anim.isFlagged() || a.engaged) {
            if (attackerSkill > 0) {
                --attackerSkill;
            }
            else if (defenderSkill < 7) {
                ++defenderSkill;
            }
            if ((d.anim.flags & 0x80) != 0x0) {
                if (attackerSkill > 0) {
                    --attackerSkill;
                }
                else if (defenderSkill < 7) {
                    ++defenderSkill;
                }
            }
        }
        if ((a.anim.flags & 0x70) != 0x0) {
            if (attackerSkill > 0) {
                --attackerSkill;
            }
            else if (defenderSkill < 7) {
                ++defenderSkill;
            }
        }
        final int diff = defenderSkill - attackerSkill;
        int chance;
        if (diff <= -3) {
            chance = 1;
        }
        else {
            chance = 15 + diff * 5;
        }
        final int roll = BattleEngine.randomRange(0, 1000);
        // Adds 150 out of 1000 when the own side is open and the catch happened within the last 5
        // frames.
        if (BattleEngine.isOwnSideOpen() && ShotController.catchFrame > FootballGame.elapsedMs - 5) {
            chance += 150;
        }
        if (roll < chance) {
            evaded = true;
        }
        return evaded;
    }
    
    /**
     * Event 0 zeroes the timer of a unit in aiMode 1 so its pair resolves on the next updateAI;
     * other events and n2 are ignored.
     */
    public final void onEvent(final int event, final int n2) {
        if (event == 0) {
            if (this.aiMode == 1) {
                this.timer = 0;
            }
        }
    }
    
    /**
     * Clearing flag 512 makes this unit active when none is active and it holds the focus.
     */
    public final void clearFlag(final int flag) {
        this.statusFlags &= ~flag;
        if (flag == 512) {
            if (BattleEngine.activeIndex == -1 && BattleEngine.focusIndex == this.index) {
                BattleEngine.setActiveUnit(this.index);
            }
        }
    }
    
    /**
     * Setting flag 512 on the active unit leaves no active unit.
     */
    public final void setFlag(final int flag) {
        this.statusFlags |= flag;
        if (flag == 512) {
            if (BattleEngine.activeIndex == this.index) {
                BattleEngine.setActiveUnit(-1);
            }
        }
    }
    
    public final boolean isNearFront() {
        // True within 640 of the ball spot (cameraYaw) in x.
        return Math.abs(this.pos.x - Settings.cameraYaw) <= 640;
    }
    
    public final boolean isAdjacentDir(final int dir) {
        // With no direction or no partner the answer is false.
        if (dir == -1 || this.targetIndex == -1) {
            return false;
        }
        final int facing = BattleEngine.units[this.targetIndex].anim.facing;
        // True when dir is the target's facing or one octant either side of it.
        return dir == facing || dir == (facing + 1 & 0x7) || dir == (facing + 7 & 0x7);
    }
    
    /**
     * The partner is fetched before retreat resets targetIndex; afterwards this unit runs toward
     * ShotController.currentPos and the partner, sent to recovery, plays a tackle script.
     */
    public final void retreatToCover() {
        final Unit unit = BattleEngine.units[this.targetIndex];
        this.retreat();
        this.anim.facing = GameLoop.directionOf(ShotController.currentPos.x - this.pos.x, ShotController.currentPos.z - this.pos.z, false);
        this.anim.startScript(BattleEngine.runFrames[this.anim.facing]);
        unit.anim.startScript(BattleEngine.tackleFrames[unit.anim.facing]);
        unit.setMode(3);
        this.setMode(0);
    }
    
    /**
     * A unit stuck in a chase rolls with rollHit, any other with chooseOutcome; either may leave
     * the pair unchanged.
     */
    public final void resolveAttack(final Unit unit, final Unit unit2) {
        if (unit.ai.isStuckInChase()) {
            rollHit(unit, unit2);
        }
        else {
            chooseOutcome(unit, unit2);
        }
    }
    
    /**
     * strikeFirst and counterStrike both send the first unit to recovery and free the second; they
     * differ only in the scripts played.
     */
    public static final void strikeFirst(final Unit unit, final Unit unit2) {
        unit.anim.startScript(BattleEngine.tackleFrames[unit.anim.facing]);
        unit2.anim.startScript(BattleEngine.runFrames[unit2.anim.facing]);
        unit.setMode(3);
        unit2.setMode(0);
    }
    
    public static final void counterStrike(final Unit unit, final Unit unit2) {
        unit.anim.startScript(BattleEngine.standFrames[unit.anim.facing]);
        unit2.anim.startScript(BattleEngine.tackleFrames[unit2.anim.facing]);
        unit.setMode(3);
        unit2.setMode(0);
    }
    
    /**
     * Out of 65536: below 3276 (about 5%) strikeFirst, below the threshold counterStrike,
     * otherwise nothing. The threshold grows by 1966 per turnTick from 25 on; at 30 ticks it is
     * 16382, so counterStrike covers about 20%.
     */
    public static final void chooseOutcome(final Unit unit, final Unit unit2) {
        int threshold = 6552;
        if (BattleEngine.turnTicks >= 25) {
            threshold = 6552 + 1966 * (BattleEngine.turnTicks - 25);
        }
        final int r = BattleEngine.randomRange(0, 65535);
        if (r < 3276) {
            strikeFirst(unit, unit2);
        }
        else if (r < threshold) {
            counterStrike(unit, unit2);
        }
    }
    
    public static final void rollHit(final Unit unit, final Unit unit2) {
        // Threshold is 50 plus 262 per engaged frame plus 150 against an airborne partner; for
        // example 10 frames gives 2670, then the next 50 values give counterStrike.
        final int threshold = 50 + unit.idleFrames * 262 + (unit2.grounded ? 0 : 150);
        final int r = BattleEngine.randomRange(0, 65535);
        if (r < threshold) {
            strikeFirst(unit, unit2);
        }
        else if (r < threshold + 50) {
            counterStrike(unit, unit2);
        }
    }
    
    /**
     * Scans the units opposing BattleEngine.sideIndex; the first non-zero compareWith result is
     * kept unless a later call sets blockFound, whose result is taken at once.
     */
    public final void findBestTarget() {
        int index = (BattleEngine.sideIndex ^ 0x1) * 8;
        final int last = index + 8;
        int result = 0;
        while (index != last) {
            // compareWith may set blockFound
            Unit.blockFound = false;
            final int order = BattleEngine.units[index].ai.compareWith(this);
            if (Unit.blockFound) {
                result = order;
                break;
            }
            if (result == 0 && order != 0) {
                result = order;
            }
            ++index;
        }
        this.bestTarget = result;
    }
}
