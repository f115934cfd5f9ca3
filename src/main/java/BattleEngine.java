/*
 * Holds the whole battle state in static fields and drives it through a match. resetBattleState
 * and startBattle set up clocks, sides, lookup tables and the sixteen units, and setupFormations
 * places both sides from two formation definitions before applyAttackPhase switches them into
 * play. updateTurnState runs each tick's AI decisions and then unit updates, while tickTimers
 * counts down the phase timer and the game clock and charges possession seconds to the active
 * side. The private loaders read the formation ids for the current home and away team codes, load
 * only the definitions and frame tables those ids need, and group them by class. saveState,
 * restoreState and creditPlay snapshot field position around a play and credit its result into the
 * per-unit stat tables in Settings.statTable.
 */
import java.io.DataInputStream;
import java.util.Random;

// Giant static-state class containing all global battle data
public final class BattleEngine
{
    public static int[] actionFrames;
    public static int[] passFrames;
    public static int[] standFrames;
    public static int[] runFrames;
    public static int[] bounceFrames;
    public static int[] clashFrames;
    public static int[] pushFrames;
    public static int[] tackleFrames;
    public static int[] recoverFrames;
    public static int[] shootFrames;
    public static int[] dodgeFrames;
    public static int[] targetFacingFrames;

    // Flags
    public static boolean hasFocus;

    // Mode
    public static int battlePhase;
    /**
     * A nonzero value is moved into battlePhase by the next advanceTurnCounter call, which also
     * zeroes turnTicks; 0 means no phase change is queued.
     */
    public static int pendingPhase;

    // State
    public static int turnLock;
    /**
     * Counted up by advanceTurnCounter and set back to 0 when a queued phase takes effect, in
     * startBattle and in resetBattleState.
     */
    public static int turnTicks;
    public static int lastTargetIndex;
    /**
     * Index into units of the focused unit, or -1; setFocusedUnit keeps this, hasFocus, each
     * unit's spotted flag and ShotController.currentPos in step.
     */
    public static int focusIndex;
    /**
     * Unit index 0..15 attached to its target, or -1; change it only through setActiveUnit so the
     * old unit disengages and the new one attaches.
     */
    public static int activeIndex;

    // Ticker
    public static int rangeCounter;
    /**
     * Side 0 or 1 whose unit at sideIndex * 8 is the lead unit; startBattle sets it to the
     * opponent of the starting side, and saveState and restoreState carry it across a play.
     */
    public static int sideIndex;
    /**
     * Set by setupFormations for formations without width bit 1 and consumed once by
     * applyAttackPhase.
     */
    public static boolean attackPending;

    // Pause
    public static boolean isActive;

    // Timer
    public static int phaseTimer;
    /**
     * Ceiling reported by effectivePhaseTimer; startPhaseTimer sets it to the timer's value just
     * before adding the clock's sub-second remainder.
     */
    public static int phaseTimerLimit;
    /**
     * Gates the game clock in tickTimers; resetGameClock and roundTimerUp clear it.
     */
    public static boolean timerRunning;
    /**
     * Gates the phase timer countdown in tickTimers; startPhaseTimer sets it and resetPhaseTimer
     * clears it.
     */
    public static boolean timerActive;

    // Locks
    public static boolean inputLocked;
    /**
     * Raised by setFirstDownLine and resetBattleState, lowered by clearNeedsRefresh.
     */
    public static boolean needsRefresh;
    /**
     * Number of filled primary slots: setupFormations recounts it from zero and assignToOpenSlots
     * adds one for each slot it fills.
     */
    public static int placedCount;

    // Random
    public static Random random;

    // Tables
    public static ItemDef[] fallbackTargets;
    /**
     * Filled with 1 << i for i from 0 to 7 by resetBattleState.
     */
    public static int[] bitMasks;
    public static int[] slotFlags;
    /**
     * For each secondary slot 0..3, the index of the defending unit placed to cover it, or -1.
     */
    public static int[] slotUnits;
    /**
     * Offense unit index held in each of the four primary slots, or -1 when the slot is empty.
     */
    public static int[] primarySlots;
    /**
     * Offense unit index held in each of the four secondary slots, or -1; defenders read it to
     * decide which slots they cover.
     */
    public static int[] secondarySlots;
    /**
     * Fifteen lane x coordinates that setupFormations builds around the unit at slot index 10,
     * reversed when the offense leans to negative x.
     */
    public static int[] laneXPositions;

    /**
     * startBattle points this at GameLoop.font.
     */
    public static FontBase activeScreen = null;

    // Others
    public static int[] unitIdTable;
    /**
     * Sorted unique ids from both team records in the second formation resource, followed by four
     * entries for the file's last four definitions; positions match spriteTypes.
     */
    public static int[] unitSpriteIds;
    /**
     * Loaded definitions in the same order as unitIdTable, so findUnitIndex yields the matching
     * index into this array.
     */
    public static ItemDef[] unitTypes;
    public static ItemDef[] spriteTypes;
    /**
     * Five frame sets shared by both loaders but filled only from the player frame resource; the
     * outer array is created once, on the first load.
     */
    public static int[][] animFrames;
    /**
     * Player frame sets indexed by set number; entries 0..4 stay null because those sets go to
     * animFrames.
     */
    public static int[][] frameSets;
    public static int[][] spriteFrameSets;
    /**
     * unitTypes indices of the home team's formations, split into four classes by their cost bits.
     */
    public static int[][] unitIdsByClass;
    /**
     * spriteTypes indices of the home team's entries, split by their gridX value 0..3.
     */
    public static int[][] spriteIdsByClass;
    public static int unitIdCount;
    public static int spriteIdCount;
    public static int pathCount;
    public static int pathPointCount;
    /**
     * Byte pairs from the away team's record in the first formation resource, stored as two ints
     * per entry.
     */
    public static int[] pathPoints;
    /**
     * The away team's ids from the second resource, sorted in place with duplicates pushed to the
     * end; the first pathPointCount of them are unique.
     */
    public static int[] pathIndices;
    /**
     * Indices of the last four sprite definitions; enemyGroups holds the same for the last two
     * unit definitions.
     */
    public static int[][] spawnGroups;
    public static int[][] enemyGroups;
    /**
     * Offense formation from the last setupFormations call; applyAttackPhase reads its cost bit 1
     * and restoreState its gridX.
     */
    public static ItemDef lastUnitType;
    /**
     * Each unit's distanceSqToTarget, refreshed at the start of every updateTurnState.
     */
    public static int[] unitBallDistancesSq;
    /**
     * Engagement partner of each unit or -1, rebuilt in both directions by buildUnitPriority.
     */
    public static short[] pairedUnits;
    /**
     * Sixteen units: indices 0..7 are side 0 and 8..15 side 1, so index / 8 is the side and side *
     * 8 its first unit. Most loops here dereference every entry, so startBattle must have filled
     * them first.
     */
    public static Unit[] units;
    /**
     * Scratch list of up to seven offense units whose slot index is 8..15, sorted by x for lane
     * building.
     */
    public static Unit[] sortedUnits;
    /**
     * Per side, reset to 179 and raised by 20, capped at 255, each time setupFormations finds the
     * first secondary slot empty for a non-special formation.
     */
    public static int[] rallyValues;
    public static boolean startedFlag;
    /**
     * The sign of the offense's left-right vote, 1 or -1 after setupFormations; it mirrors defense
     * x offsets and the lane order.
     */
    public static int facingDirection;
    /**
     * Multipliers in 1/256 steps, from 1.0 (256) to about 1.4 (358), applied with >> 8 in
     * scoreAttack during battle phase 4.
     */
    public static final int[] damageScales;

    // Object instance for functions that need an output point
    public static Point tmpPoint;

    // Table allocations
    static {
        // These sizes are fixed by the code that uses them: 16 units, four slots of each kind, 15
        // lanes and seven sorted units.
        bitMasks = new int[8];
        slotUnits = new int[4];
        primarySlots = new int[4];
        secondarySlots = new int[4];
        laneXPositions = new int[15];
        unitIdsByClass = new int[4][6];
        spriteIdsByClass = new int[4][6];
        spawnGroups = new int[1][4];
        enemyGroups = new int[1][2];
        slotFlags = new int[8];
        fallbackTargets = new ItemDef[2];
        random = new Random();
        unitBallDistancesSq = new int[16];
        pairedUnits = new short[16];
        units = new Unit[16];
        rallyValues = new int[2];
        damageScales = new int[] { 256, 282, 307, 332, 358 };
        tmpPoint = new Point();
        sortedUnits = new Unit[7];
        // Assigning pendingDeltas here, ahead of its declaration, is legal for a simple
        // assignment, and the declaration has no initializer that would replace it.
        pendingDeltas = new short[2];
    }

    /**
     * Per-play unit indices, -1 when unset; resetPlayTracking clears them, and creditPlay and the
     * stat helpers read them.
     */
    public static int pendingTarget;
    public static int secondaryTarget;
    public static int attackerIndex;
    public static int guardIndex;
    public static int blockerIndex;
    public static int escortIndex;
    public static int rallyIndex;
    public static int supportIndex;
    /**
     * Per-play counters that resetPlayTracking sets back to 0; a nonzero movePoints changes how
     * creditPlay and saveState treat the play.
     */
    public static int comboCount;
    public static int movePoints;
    public static int hitCount;
    public static int chargeLevel;
    public static int shieldLevel;
    /**
     * Play mode copied into savedMode by saveState; mode 3 is the one for which slideOffset is
     * computed.
     */
    public static int battleMode;
    public static int commanderIndex;
    /**
     * 0 means idle for isCommandIdle; values 1, 5 and 6 keep slidingFlag false, and 6 also blocks
     * slideOffset and home-point credit.
     */
    public static int commandState;
    public static int commandParam;
    /**
     * Kept on a 192-unit grid by snapCursorOffset whenever setBattleMode or clearCommand runs.
     */
    public static int cursorOffset;
    public static byte pendingEventType;
    public static Unit eventUnit;
    /**
     * True after saveRestoreState: creditPlay then records nothing and restoreState makes
     * sideIndex the active side.
     */
    public static boolean restoring;
    public static boolean slidingFlag;
    public static int slideOffset;
    public static int savedMode;
    public static int savedDepth;
    public static int savedFirstDownLine;
    public static int savedYaw;
    public static int savedSide;
    public static int savedActiveSide;
    public static int savedDown;
    /**
     * Score changes per side, zeroed by saveState and added to the scores by restoreState.
     */
    public static short[] pendingDeltas;

    public static final boolean isCommandIdle()
    {
        if (commandState == 0)
            return true;
        return false;
    }

    // Returns the smaller of the phase timer and its limit
    public static final int effectivePhaseTimer() {
        // After startPhaseTimer adds the clock's spare milliseconds, phaseTimer can exceed the
        // limit: 15456 against 15000 reports 15000 until 456 ms have run.
        if (phaseTimer > phaseTimerLimit)
            return phaseTimerLimit;

        return phaseTimer;
    }

    // Yards from the line of scrimmage to the line to gain, in 192-unit steps
    public static final int rangeYards() {
        // Example: centerY 1920 and firstDownLine 0 give 10.
        return (Settings.centerY - Settings.firstDownLine) / 192;
    }

    /**
     * 1 when the active side is sideIndex, otherwise -1, which includes any case where only one of
     * them is still -1.
     */
    public static final int sideSign() {
        if (Settings.activeSide != sideIndex)
            return -1;
        return 1;
    }

    /**
     * Adds points to the side's sideYards. Only side 0 is recorded in stats: the lead unit's type
     * gets the points in column 1 of table 0, and in table 2 the commander, or the focused unit
     * when there is no commander, gets one count in column 3 and the points in column 1.
     */
    public static final void addHomePoints(int index, int points) {
        Settings.sideYards[index] = Settings.sideYards[index] + points;
        if (index == 0) {
            // getLeadUnit reads units[sideIndex * 8], so sideIndex must be 0 or 1 here.
            addUnitStat(0, getLeadUnit().type.id, 1, points);
            Unit lead;
            if (commanderIndex != -1)
                lead = units[commanderIndex];
            else
                lead = getFocusedUnit();
            addUnitStat(2, lead.type.id, 3, 1);
            addUnitStat(2, lead.type.id, 1, points);
        }
    }

    /**
     * Like addHomePoints but into yardsExtra, and for side 0 only the commander or focused unit is
     * credited, in table 1: one count in column 3 and the points in column 1.
     */
    public static final void addAwayPoints(int index, int points) {
        Settings.yardsExtra[index] = Settings.yardsExtra[index] + points;
        if (index == 0) {
            Unit lead;
            if (commanderIndex != -1)
                lead = units[commanderIndex];
            else
                lead = getFocusedUnit();
            addUnitStat(1, lead.type.id, 3, 1);
            addUnitStat(1, lead.type.id, 1, points);
        }
    }

    /**
     * A zero bonus returns before anything changes. For side 0 a bonus of exactly 6 also adds 1 to
     * column 2: when the pending target is the attacker, for unit 0 in table 0 and the commander
     * in table 2, otherwise for the commander in table 1. commanderIndex must be a valid index on
     * that path.
     */
    public static final void applyCommandBonus(int index, short bonus) {
        if (bonus == 0)
            return;
        Settings.scores[index] += bonus;
        if (index == 0 && bonus == 6) {
            if (pendingTarget == attackerIndex && pendingTarget != -1) {
                addUnitStat(0, units[0].type.id, 2, 1);
                addUnitStat(2, units[commanderIndex].type.id, 2, 1);
                return;
            }
            addUnitStat(1, units[commanderIndex].type.id, 2, 1);
        }
    }

    /**
     * Adds one to column 3 for the attacker in table 3 when side 0 is active, otherwise for unit 0
     * in table 0.
     */
    public static final void issueAttackOrder() {
        if (Settings.activeSide == 0)
            addUnitStat(3, units[attackerIndex].type.id, 3, 1);
        else
            addUnitStat(0, units[0].type.id, 3, 1);
    }

    /**
     * Adds points to sideYards; for side 0, unit 0 gets one count in column 3 and the points in
     * column 1 of table 1, and for side 1 the support unit gets one count in column 1 of table 3,
     * so supportIndex must then be valid.
     */
    public static final void addSidePoints(int index, int points) {
        Settings.sideYards[index] = Settings.sideYards[index] + points;
        if (index == 0) {
            addUnitStat(1, units[0].type.id, 3, 1);
            addUnitStat(1, units[0].type.id, 1, points);
        } else {
            addUnitStat(3, units[supportIndex].type.id, 1, 1);
        }
    }

    /**
     * Only side 0 is recorded: one count in column 2 of table 3 for the support unit.
     */
    public static final void triggerCommandTick(int index) {
        if (index == 0)
            addUnitStat(3, units[supportIndex].type.id, 2, 1);
    }

    /**
     * With Settings flag 65536 set, the match state (clock, scores, down, sides, phases) is left
     * as it is, and only the unit slots and lookup tables are reset.
     */
    public static final void resetBattleState() {
        if (!Settings.isSet(65536)) {
            turnLock = 0;
            turnTicks = 0;
            Settings.gameMode = 0;
            focusIndex = -1;
            Settings.activeSide = -1;
            Settings.centerY = 0;
            Settings.firstDownLine = 0;
            Settings.cameraYaw = 0;
            rangeCounter = 0;
            sideIndex = -1;
            Settings.down = 0;
            attackPending = false;
            battlePhase = 0;
            pendingPhase = 0;
            // 180000 ms is the same default that resetGameClock uses when minutesSetting is 0.
            Settings.timeLeftMs = 180000;
            phaseTimer = 15000;
            phaseTimerLimit = 15000;
            Settings.quarter = 0;
            Settings.overtimeRound = 0;
            Settings.challenges = 3;
            timerRunning = false;
            timerActive = false;
            inputLocked = false;
            needsRefresh = true;
            for (int a = 0; a < 2; a++) {
                Settings.scores[a] = 0;
                Settings.yardsExtra[a] = 0;
                Settings.sideYards[a] = 0;
                Settings.timeSeconds[a] = 0;
            }
        }
        // The units are dropped here and startBattle creates new ones, so no per-unit method may
        // run in between.
        for (int a = 0; a < 16; a++)
            units[a] = null;
        // Both sides start each battle at the same rally value, which setupFormations raises from
        // here.
        rallyValues[0] = 179;
        rallyValues[1] = 179;
        // Each entry i holds 1 << i, so bitMasks[7] is 128.
        bitMasks[0] = 1;
        bitMasks[1] = 2;
        bitMasks[2] = 4;
        bitMasks[3] = 8;
        bitMasks[4] = 16;
        bitMasks[5] = 32;
        bitMasks[6] = 64;
        bitMasks[7] = 128;
        // -1 marks an empty slot for assignToOpenSlots and setupFormations.
        primarySlots[0] = -1;
        primarySlots[1] = -1;
        primarySlots[2] = -1;
        primarySlots[3] = -1;
        slotUnits[0] = -1;
        slotUnits[1] = -1;
        slotUnits[2] = -1;
        slotUnits[3] = -1;
    }

    /**
     * Drops all sixteen units without touching any other state, so the same rule holds: no
     * per-unit method may run until they are recreated.
     */
    public static final void clearUnitSlots()
    {
        for (int a = 0; a < 16; a++)
            units[a] = null;
    }

    /**
     * Prepares a match and always returns true. With flag 65536 set it resumes: only the phase
     * timer and turn counters restart, and startedFlag records whether play has already begun.
     * Otherwise it zeroes scores, clock, down and quarter, picks the starting side and depth 2880,
     * and clears the stat tables. Both paths then load the tables for the current home and away
     * teams and create all sixteen units.
     */
    public static final boolean startBattle() {
        FootballGame.tiebreakPending = false;
        FootballGame.winnerShown = false;
        lastTargetIndex = -1;
        if (Settings.isSet(65536)) {
            resetPhaseTimer();
            battlePhase = 2;
            turnTicks = 0;
            // A resume counts as a fresh start only if the quarter is 0 and the clock still reads the
            // full configured time.
            if (Settings.quarter == 0 && Settings.timeLeftMs == (Settings.minutesSetting != 0 ? Settings.minutesSetting * 60 * 1000 : 180000))
                startedFlag = false;
            else
                startedFlag = true;
        } else {
            startedFlag = false;
            Settings.scores[0] = 0;
            Settings.scores[1] = 0;
            resetGameClock();
            resetPhaseTimer();
            // setCurrentSide also fills startingSide when it is -1, so the next line sees 0 rather
            // than -1: with no starting side chosen, side 0 is active and sideIndex becomes 1.
            if (Settings.startingSide == -1)
                setCurrentSide(0);
            else
                setCurrentSide(Settings.startingSide);
            sideIndex = Settings.startingSide ^ 1;
            battlePhase = 1;
            Settings.down = 0;
            Settings.quarter = 0;
            Settings.overtimeRound = 0;
            Settings.gameMode = 1;
            setDepth(2880);
            clearNeedsRefresh();
            MidiPlayer.requestTrack(3735559);
            // Each cleared stat table is rebuilt on first use by findOrAddEntry.
            for (int a = 0; a < Settings.statTable.length; a++)
                Settings.statTable[a] = null;
            enableInput();
        }
        activeScreen = GameLoop.font;
        // The loaders read Settings.homeTeam and Settings.awayTeam codes; on a read error they
        // return quietly and leave their tables partly built.
        loadUnitTypes();
        loadUnitPaths();
        // Fresh Unit objects replace any from a previous battle; later loops assume no entry is
        // null.
        for (int a = 0; a < 16; a++)
            units[a] = new Unit();
        focusIndex = -1;
        hasFocus = false;
        turnLock = 0;
        pendingPhase = 0;
        turnTicks = 0;
        RaceView.resetCamera();
        setYaw(0);
        return true;
    }

    /**
     * Negative values are negated so that callers can take the result modulo a range size.
     */
    public static final int nextPositiveRandom() {
        int result;
        if ((result = random.nextInt()) < 0)
            result = -result;
        return result;
    }

    /**
     * Value 0..255, compared in scoreAttack against chances on the same 256-step scale.
     */
    public static final short randomByte() {
        return (short)randomRange(0, 255);
    }

    /**
     * Uses only the lowest bit of the next random int.
     */
    public static final boolean randomBool() {
        if ((random.nextInt() & 1) != 0)
            return true;
        return false;
    }

    /**
     * The range is inclusive, and when min > max min is returned. Example: randomRange(3, 5) takes
     * the random value modulo 3 and adds 3, giving 3, 4 or 5.
     */
    public static final int randomRange(int min, int max) {
        if (min > max)
            return min;
        return min + nextPositiveRandom() % (max + 1 - min);
    }

    /**
     * The phase timer moves only while timerActive and stops at 0. The game clock moves only while
     * timerRunning and the phase timer is still nonzero, so an expired phase timer also stops the
     * clock.
     */
    public static final void tickTimers(int ticks) {
        // elapsed comes out equal to ticks, so ticks are counted in the timers' milliseconds.
        int elapsed = ticks * 1000 / 1000;
        if (timerActive) {
            if (phaseTimer > elapsed) {
                phaseTimer -= elapsed;
            } else if (phaseTimer != 0) {
                phaseTimer = 0;
            }
        }
        if (timerRunning && phaseTimer != 0) {
            int previousMs = Settings.timeLeftMs;
            if (Settings.timeLeftMs > elapsed) {
                Settings.timeLeftMs -= elapsed;
            } else if (Settings.timeLeftMs != 0) {
                Settings.timeLeftMs = 0;
            }
            // Rounding up to whole seconds charges the active side one second of possession each
            // time the displayed second changes. None is recorded in overtime (quarter 4 and up).
            int oldSeconds = (previousMs + 999) / 1000;
            int newSeconds = (Settings.timeLeftMs + 999) / 1000;
            if (oldSeconds > newSeconds && Settings.quarter < 4)
                Settings.timeSeconds[Settings.activeSide] += oldSeconds - newSeconds;
        }
    }

    /**
     * Skipped entirely while turnLock is nonzero. Every grounded unit's AI decides before any
     * unit's update runs, so all decisions see the same positions.
     */
    public static final void updateTurnState() {
        if (turnLock != 0)
            return;

        // Record unit states and pair up engaged units
        buildUnitPriority();

        // Execute
        for (int a = 15; a >= 0; a--) {
            Unit unit;
            if ((unit = units[a]).grounded) {
                // pendingAction is cleared first so each AI tick starts from no action.
                unit.pendingAction = 0;
                unit.ai.tick();
            }
        }

        // Update
        for (int a = 15; a >= 0; a--) {
            units[a].update();
        }
    }

    // Places both teams from the two formations; returns 2 if the first secondary slot stays empty, else 1
    public static final int setupFormations(ItemDef offense, ItemDef defense) {
        // Offense units are the eight at activeSide * 8, taking offense.children in order; the
        // other eight take defense.children. Positions are relative to cameraYaw for x and centerY
        // for z, in 64-unit steps of each child's offsets, with defense z counted the other way.
        // Width bit 1 of the offense marks a special formation, which changes animations and
        // states and skips lane building.
        lastUnitType = offense;
        int isSpecial = (offense.width & 1) != 0 ? 1 : 0;
        int result = 1;
        int spotZ = Settings.centerY;
        int spotX = Settings.cameraYaw;
        // activeSide must be 0 or 1 here, since both start indices address the units array.
        int ownStart = Settings.activeSide * 8;
        int altStart = (Settings.activeSide ^ 1) * 8;
        // All slot tables start empty so only this formation's flags fill them.
        for (int a = 3; a >= 0; a--) {
            primarySlots[a] = -1;
            slotUnits[a] = -1;
            secondarySlots[a] = -1;
        }
        placedCount = 0;
        attackPending = isSpecial == 0;
        int sortedCount = 0;
        facingDirection = 0;
        for (int a = 0; a < 8; a++) {
            Unit unit;
            (unit = units[ownStart + a]).formationSlot = offense.children[a];
            unit.type = LeagueData.playerSlots[unit.side][unit.formationSlot.slotIndex];
            unit.statusFlags = unit.formationSlot.flags;
            int flags = unit.statusFlags;
            // Only slot indices 8..15 join the lane sort, and sortedUnits has room for seven of
            // them.
            if (unit.formationSlot.slotIndex >= 8 && unit.formationSlot.slotIndex <= 15) {
                sortedUnits[sortedCount++] = unit;
            }
            // Flags 0x8000, 0x10000, 0x20000 and 0x40000 pick primary slot 0..3; when several are
            // set the highest wins because later tests overwrite.
            int primarySlot = -2;
            if ((flags & 0x8000) != 0)
                primarySlot = 0;
            if ((flags & 0x10000) != 0)
                primarySlot = 1;
            if ((flags & 0x20000) != 0)
                primarySlot = 2;
            if ((flags & 0x40000) != 0)
                primarySlot = 3;
            if (primarySlot != -2) {
                primarySlots[primarySlot] = unit.index;
                ++placedCount;
            }
            // Flags 8, 0x10, 0x20 and 0x40 pick secondary slot 0..3 the same way.
            int secondarySlot = -2;
            if ((flags & 8) != 0)
                secondarySlot = 0;
            if ((flags & 0x10) != 0)
                secondarySlot = 1;
            if ((flags & 0x20) != 0)
                secondarySlot = 2;
            if ((flags & 0x40) != 0)
                secondarySlot = 3;
            if (secondarySlot != -2)
                secondarySlots[secondarySlot] = unit.index;
            // secondarySlot is -2 when no secondary bit is set, and it is passed to setFacing as
            // is.
            unit.setFacing(secondarySlot);
            // Example: cameraYaw 128 and offsetX -3 put the unit at x = 128 - 192 = -64.
            unit.pos.x = spotX + 64 * offense.children[a].offsetX;
            unit.pos.y = 0;
            unit.pos.z = spotZ + 64 * offense.children[a].offsetY;
            // Units in position group 5 don't count in the facing vote. The sign of the vote decides
            // which way the lanes are mirrored.
            if (unit.type.group != 5) {
                if (unit.pos.x >= spotX) {
                    ++facingDirection;
                } else {
                    --facingDirection;
                }
            }
            unit.reset(unit.formationSlot.frameIndex);
            // The first matching case wins, in this order: special formation, 0x200, 0x1000,
            // 0x2000, 0x80, 1; afterwards a unit with both 0x80 and 0x2000 is set to 146.
            int animState = 21;
            if (isSpecial != 0) {
                animState = 18;
            } else if ((flags & 0x200) != 0) {
                animState = 17;
            } else if ((flags & 0x1000) != 0) {
                animState = 128;
            } else if ((flags & 0x2000) != 0) {
                animState = 129;
            } else if ((flags & 0x80) != 0) {
                animState = 22;
            } else if ((flags & 1) != 0) {
                animState = 19;
            }

            if ((flags & 0x80) != 0 && (flags & 0x2000) != 0) {
                animState = 146;
            }

            unit.anim.startScript(animState);
            // 0x3080 covers the 0x1000, 0x2000 and 0x80 bits, and 0x78 covers the four
            // secondary-slot bits.
            int mode = 1;
            if ((offense.width & 1) != 0) {
                mode = 6;
            } else if ((flags & 0x3080) != 0) {
                mode = 4;
            } else if ((flags & 0x4000) != 0) {
                mode = 5;
            } else if ((flags & 0x78) != 0) {
                mode = 2;
            }
            unit.state = mode;
        }

        if ((offense.width & 1) == 0) {
            sortByX(sortedCount);
            int centreRank;
            // centreRank is the position of slot index 10 among the x-sorted units. If there is
            // none, it equals sortedCount and the read below goes one past the filled entries.
            for (centreRank = 0; centreRank != sortedCount && sortedUnits[centreRank].formationSlot.slotIndex != 10; ++centreRank){
            }
            // Lane 7 is the x of the unit at slot index 10.
            laneXPositions[7] = sortedUnits[centreRank].pos.x;
            int leftLane = 6;
            // Walking left from the centre, each unit adds a midpoint lane and then its own x.
            // Example: centre x 0 and a unit at -640 give lane 6 at -320 and lane 5 at -640.
            for (int j = centreRank - 1; j >= 0; --j) {
                int unitX = sortedUnits[j].pos.x;
                int innerX = laneXPositions[leftLane + 1];
                laneXPositions[leftLane--] = innerX - (innerX - unitX) / 2;
                laneXPositions[leftLane--] = unitX;
            }
            // Lanes left over on the outside continue 510 apart.
            for (int j = leftLane; j >= 0; --j) {
                laneXPositions[j] = laneXPositions[j + 1] - 510;
            }
            int rightLane = 8;
            // The right side mirrors the left: a midpoint lane, then the unit's x, filling upward
            // from lane 8.
            for (int j = centreRank + 1; j != sortedCount; ++j) {
                int unitX = sortedUnits[j].pos.x;
                int innerX = laneXPositions[rightLane - 1];
                laneXPositions[rightLane++] = innerX + (unitX - innerX) / 2;
                laneXPositions[rightLane++] = unitX;
            }
            for (int j = rightLane; j != laneXPositions.length; ++j) {
                laneXPositions[j] = laneXPositions[j - 1] + 510;
            }
        }

        // The defending side's rally value rises by 20 and reaches 255 at most: 179 becomes 199,
        // and any value from 235 up becomes 255.
        if ((offense.width & 1) == 0 && secondarySlots[0] == -1) {
            result = 2;
            if (rallyValues[Settings.activeSide ^ 1] >= 235) {
                rallyValues[Settings.activeSide ^ 1] = 255;
            } else {
                rallyValues[Settings.activeSide ^ 1] = rallyValues[Settings.activeSide ^ 1] + 20;
            }
        }

        // A tied vote of 0 counts as facing positive x.
        if (facingDirection < 0) {
            facingDirection = -1;
        } else {
            facingDirection = 1;
        }
        // Reversing swaps entries i and 14 - i, leaving lane 7 in place.
        if (facingDirection != 1) {
            int start = 0;
            for (int j = laneXPositions.length - 1; start != j; ++start, --j) {
                int temp = laneXPositions[j];
                laneXPositions[j] = laneXPositions[start];
                laneXPositions[start] = temp;
            }
        }
        for (int a = 0; a < 8; a++) {
            Unit unit;
            (unit = units[altStart + a]).formationSlot = defense.children[a];
            unit.type = LeagueData.playerSlots[unit.side][unit.formationSlot.slotIndex];
            unit.statusFlags = unit.formationSlot.flags;
            int flags2 = unit.statusFlags;
            // A defender covers a secondary slot only if the offense filled that slot; with
            // several bits, the highest filled one wins.
            int coverSlot = -2;
            if ((flags2 & 8) != 0 && secondarySlots[0] != -1)
                coverSlot = 0;
            if ((flags2 & 0x10) != 0 && secondarySlots[1] != -1)
                coverSlot = 1;
            if ((flags2 & 0x20) != 0 && secondarySlots[2] != -1)
                coverSlot = 2;
            if ((flags2 & 0x40) != 0 && secondarySlots[3] != -1)
                coverSlot = 3;
            if (coverSlot != -2)
                slotUnits[coverSlot] = altStart + a;
            // facingDirection mirrors defense x offsets to the side the offense leans to.
            int cx = spotX + 64 * defense.children[a].offsetX * facingDirection;
            if (coverSlot != -2) {
                // A covering defender lines up on its offense unit's x but is pushed out to at
                // least 892 from ShotController.currentPos.x. Example: centre 0 moves x 300 to 892
                // and x -300 to -892, while x 1000 stays.
                cx = units[secondarySlots[coverSlot]].pos.x;
                int pCenter = ShotController.currentPos.x;
                if (cx > pCenter - 892 && cx < pCenter + 892) {
                    if (cx < pCenter)
                        cx = pCenter - 892;
                    else
                        cx = pCenter + 892;
                }
            }
            // With offense width bit 2 set and a defense whose label passes isSpecialType, the
            // eighth defender stands 5760 behind centerY at cameraYaw's x.
            if ((offense.width & 2) != 0 && a == 7 && isSpecialType(defense)) {
                unit.pos.x = spotX;
                unit.pos.y = 0;
                unit.pos.z = spotZ - 5760;
                // -11520 is the deepest z any defender may take.
                if (unit.pos.z < -11520)
                    unit.pos.z = -11520;
            } else {
                unit.pos.x = cx;
                unit.pos.y = 0;
                unit.pos.z = spotZ - 64 * defense.children[a].offsetY;
                if (unit.pos.z < -11520)
                    unit.pos.z = -11520;
            }
            unit.reset(defense.children[a].frameIndex);
            unit.setFacing(coverSlot);
            // Flag 0x400 starts the defender's AI with a target and flag 0x800 starts it halted.
            if ((flags2 & 0x400) != 0)
                unit.ai.hasTarget = true;
            if ((flags2 & 0x800) != 0)
                unit.ai.halted = true;
            int animState2 = 20;
            if (isSpecial != 0) {
                animState2 = 19;
            } else if ((flags2 & 1) != 0) {
                animState2 = 18;
            }
            unit.anim.startScript(animState2);
            // Every defender starts in state 6, whatever its flags.
            unit.state = 6;
        }
        return result;
    }

    /**
     * Moves the spotted mark from the old focus to the new one. ShotController.currentPos is given
     * the unit's own position object, so it follows the unit as it moves; with index -1 it goes
     * back to ShotController.startPos.
     */
    public static final void setFocusedUnit(int index) {
        if (focusIndex != -1)
            units[focusIndex].spotted = false;
        focusIndex = index;
        if (focusIndex != -1) {
            Unit unit;
            (unit = units[focusIndex]).spotted = true;
            hasFocus = true;
            ShotController.currentPos = unit.pos;
            return;
        }
        hasFocus = false;
        ShotController.currentPos = ShotController.startPos;
    }

    /**
     * Focuses the unit, makes its side active and sends it command 7; a side-0 unit other than the
     * current active one also becomes the active unit.
     */
    public static final void selectUnit(int index) {
        setFocusedUnit(index);
        // index / 8 is the side: 0..7 give 0 and 8..15 give 1.
        setCurrentSide(index / 8);
        units[index].ai.runCommand(7, 0);
        if (index < 8 && index != -1) {
            if (index == activeIndex)
                return;
            setActiveUnit(index);
        }
    }

    /**
     * The old unit disengages first. A unit with status flag 0x200 can't become active, and asking
     * for one leaves activeIndex at -1.
     */
    public static final void setActiveUnit(int index) {
        if (activeIndex == index)
            return;
        if (hasActiveUnit())
            getActiveUnit().disengage();
        if (GameLoop.isValidIndex(index)) {
            if ((units[index].statusFlags & 0x200) != 0) {
                activeIndex = -1;
                return;
            }
        }
        activeIndex = index;
        if (hasActiveUnit())
            getActiveUnit().attachToTarget();
    }

    /**
     * The first side ever set also becomes startingSide, unless startingSide already holds a side.
     */
    public static final void setCurrentSide(int side) {
        if (Settings.startingSide == -1)
            Settings.startingSide = side;
        Settings.activeSide = side;
    }

    /**
     * Stores the yaw clamped to -640..640; setupFormations uses it as the x origin of both
     * formations.
     */
    public static final void setYaw(int yaw) {
        Settings.cameraYaw = yaw;
        if (Settings.cameraYaw < -640)
            Settings.cameraYaw = -640;
        if (Settings.cameraYaw > 640)
            Settings.cameraYaw = 640;
    }

    /**
     * Stores depth clamped to -9408..9408; the tests use the argument, so an out-of-range value
     * ends up stored as the bound.
     */
    public static final void setDepth(int depth) {
        Settings.centerY = depth;
        if (depth < -9408)
            Settings.centerY = -9408;
        if (depth > 9408)
            Settings.centerY = 9408;
    }

    /**
     * Clamped to -9600..9600, a wider range than setDepth, and needsRefresh is raised every time.
     */
    public static final void setFirstDownLine(int line) {
        Settings.firstDownLine = line;
        if (line < -9600)
            Settings.firstDownLine = -9600;
        if (line > 9600)
            Settings.firstDownLine = 9600;
        needsRefresh = true;
    }

    public static final void clearNeedsRefresh() {
        needsRefresh = false;
    }

    /**
     * The active side's eight units get the command first, then the other side's eight.
     */
    public static final void broadcastAction(int request) {
        int start;
        int end = (start = Settings.activeSide * 8) + 8;
        for (int a = start; a < end; a++) {
            units[a].ai.runCommand(request, 0);
        }

        int start2;
        int end2 = (start2 = (Settings.activeSide ^ 1) * 8) + 8;
        for (int a = start2; a < end2; a++) {
            units[a].ai.runCommand(request, 0);
        }
    }

    /**
     * Runs at most once per setupFormations, since attackPending is cleared before any other
     * check. A formation with cost bit 1 stops there; otherwise every unit gets command 2, offense
     * units without flag 0x80000 switch to state 1, or 3 if spotted, and all defenders to state 6.
     */
    public static final void applyAttackPhase() {
        if (!attackPending)
            return;
        attackPending = false;
        if ((lastUnitType.cost & 1) != 0)
            return;
        broadcastAction(2);
        int playerStart = Settings.activeSide * 8;
        int enemyStart = (Settings.activeSide ^ 1) * 8;

        for (int a = 7; a >= 0; a--) {
            Unit playerUnit;
            if (((playerUnit = units[playerStart + a]).statusFlags & 0x80000) == 0) {
                playerUnit.state = 1;
                if (playerUnit.spotted) {
                    playerUnit.state = 3;
                }
            }

            units[enemyStart + a].state = 6;
        }
    }

    public static final void resetGameClock() {
        // minutesSetting 0 means the 180000 ms default, and minutesSetting 5 gives 300000. From
        // quarter 4 on, the clock is set to 1800000 instead.
        Settings.timeLeftMs = Settings.minutesSetting != 0 ? Settings.minutesSetting * 60 * 1000 : 180000;
        if (Settings.quarter >= 4)
            Settings.timeLeftMs = 1800000;
        timerRunning = false;
    }

    /**
     * The limit is left alone; startPhaseTimer sets it when the timer starts.
     */
    public static final void resetPhaseTimer() {
        phaseTimer = 15000;
        timerActive = false;
    }

    public static final void startPhaseTimer() {
        // Does nothing while a challenge is in use or the timer is already running.
        if (FootballGame.challengeUsed)
            return;
        if (timerActive)
            return;
        phaseTimerLimit = phaseTimer;
        // Adding the clock's sub-second part, 456 for timeLeftMs 123456, lines up the phase
        // timer's second changes with the game clock's, and effectivePhaseTimer hides the extra.
        phaseTimer += Settings.timeLeftMs % 1000;
        timerActive = true;
    }

    /**
     * Stops the clock and rounds the remaining time up to a whole second: 12001 becomes 13000,
     * while 12000 stays.
     */
    public static final void roundTimerUp() {
        timerRunning = false;
        Settings.timeLeftMs += 999;
        Settings.timeLeftMs /= 1000;
        Settings.timeLeftMs *= 1000;
    }

    /**
     * Active-side units go to state 3 if spotted, else 1, and all others to state 6, the same
     * split that applyAttackPhase makes.
     */
    public static final void refreshUnitStates() {
        for (int a = 0; a < 16; a++) {
            if (units[a].side == Settings.activeSide) {
                if (units[a].spotted)
                    units[a].state = 3;
                else
                    units[a].state = 1;
            } else {
                units[a].state = 6;
            }
        }
    }

    /**
     * Unlike most loops here, this one skips empty unit slots.
     */
    public static final void setAllUnitStates(int state) {
        for (int a = 0; a < 16; a++) {
            if (units[a] != null)
                units[a].state = state;
        }
    }

    /**
     * Sets Settings flag 1 and clears flag 1024.
     */
    public static final void enableInput() {
        Settings.setFlag(1, true);
        Settings.setFlag(1024, false);
    }

    /**
     * Every unit goes to mode 0 and restarts animation script 16, so all sixteen units must exist.
     */
    public static final void resetUnitCommands() {
        for (int a = 0; a < 16; a++) {
            Unit unit;
            (unit = units[a]).setMode(0);
            unit.anim.startScript(16);
        }
    }

    /**
     * Picks a new active unit among 0..7 and announces it. In battle phase 3 it takes the next
     * index after the current one, wrapping at 8, whose isClear accepts. Otherwise it takes the
     * ready unit, other than the current one, nearest to the target unit when ShotController is in
     * state 2 with a target, and nearest to ShotController.currentPos otherwise.
     */
    public static final void chooseTargetUnit() {
        int nearestRank = 0;
        int destIndex = -1;
        if (battlePhase == 3) {
            destIndex = activeIndex;
            // This keeps cycling until a unit's isClear accepts, and never ends if none ever
            // does.
            do {
                // Starting from activeIndex -1, the search begins at unit 0.
                destIndex = (destIndex + 1) % 8;
            } while (!units[destIndex].isClear());
        } else {
            int targetSlot;
            int refX;
            int refY;
            if (ShotController.state == 2 && (targetSlot = ShotController.targetIndex) != -1) {
                refX = units[targetSlot].pos.x;
                refY = units[targetSlot].pos.z;
            } else {
                refX = ShotController.currentPos.x;
                refY = ShotController.currentPos.z;
            }
            int bestDist = 0;
            // The first ready unit is taken whatever its distance, then any unit at an equal or
            // smaller squared distance replaces it, so ties go to the higher index.
            for (short j = 0; j < 8; j++) {
                int dist;
                if (units[j].ready && j != activeIndex
                        && ((dist = GameLoop.distanceSq(refX, refY, units[j].pos.x, units[j].pos.z)) <= bestDist
                        || destIndex == -1)) {
                    bestDist = dist;
                    destIndex = j;
                }
            }
        }
        // When no unit is ready, nothing changes.
        if (destIndex == -1)
            return;
        // A chosen unit in state 1 is switched to state 6 before it becomes active.
        if (units[destIndex].state == 1)
            units[destIndex].state = 6;
        setActiveUnit(destIndex);
        Audio.showPlayText(destIndex);
    }

    /**
     * turnTicks counts calls since the last phase change; a queued phase applies here and restarts
     * the count at 0.
     */
    public static final void advanceTurnCounter() {
        ++turnTicks;
        if (pendingPhase != 0) {
            battlePhase = pendingPhase;
            pendingPhase = 0;
            turnTicks = 0;
        }
    }

    public static final boolean hasActiveUnit() {
        if (activeIndex < 16 && activeIndex >= 0)
            return true;
        return false;
    }

    /**
     * True when lastTargetIndex passes GameLoop.isValidIndex or there is an active unit.
     */
    public static final boolean hasTarget() {
        if (GameLoop.isValidIndex(lastTargetIndex))
            return true;
        return hasActiveUnit();
    }

    /**
     * Falls back to units[0] so callers always get a unit, even when none is active.
     */
    public static final Unit getActiveUnit() {
        if (hasActiveUnit())
            return units[activeIndex];
        return units[0];
    }

    /**
     * Prefers the last target and falls back to the active unit, and from there to units[0].
     */
    public static final Unit getTargetUnit() {
        if (GameLoop.isValidIndex(lastTargetIndex))
            return units[lastTargetIndex];
        return getActiveUnit();
    }

    public static final Unit getFocusedUnit() {
        // hasFocus is the guard here; focusIndex alone isn't checked.
        if (hasFocus)
            return units[focusIndex];
        return units[0];
    }

    public static final Unit getCameraUnit() {
        return ShotController.getCurrentTarget();
    }

    public static final int getTargetIndex() {
        if (GameLoop.isValidIndex(lastTargetIndex))
            return lastTargetIndex;
        return activeIndex;
    }

    /**
     * The XOR of two ints is non-negative exactly when their sign bits match, and zero counts as
     * positive: sameSign(0, -5) is false.
     */
    public static final boolean sameSign(int a, int b) {
        if ((a ^ b) >= 0)
            return true;
        return false;
    }

    // Tests two segments for intersection and stores the rounded crossing point in result
    public static final boolean intersectSegments(int dx1, int dy1, int dx2, int dy2,
                                           int sx1, int sy1, int sx2, int sy2, Point result)
    {
        // Test for fast reject. If the bounding boxes do not intersect, the segments do not intersect
        int bx = dx2 - dx1;
        // Segment D runs from (dx1, dy1) to (dx2, dy2) and segment S from (sx1, sy1) to (sx2,
        // sy2). sdx and sdy are S's start minus its end, so their sign tells which S endpoint to
        // compare against D's bounding box.
        int sdx = sx1 - sx2;
        int minX;
        int maxX;
        if (bx < 0) {
            minX = dx2;
            maxX = dx1;
        } else {
            minX = dx1;
            maxX = dx2;
        }

        if (sdx > 0) {
            if (maxX < sx2 || sx1 < minX) {
                return false;
            }
        } else if (maxX < sx1 || sx2 < minX) {
            return false;
        }

        int by = dy2 - dy1;
        int sdy = sy1 - sy2;
        int minY;
        int maxY;
        if (by < 0) {
            minY = dy2;
            maxY = dy1;
        } else {
            minY = dy1;
            maxY = dy2;
        }

        if (sdy > 0) {
            if (maxY < sy2 || sy1 < minY) {
                return false;
            }
        } else if (maxY < sy1 || sy2 < minY) {
            return false;
        }
        // ax, ay is the offset from S's start to D's start. num / denom is the fraction along D
        // where the lines cross and num2 / denom the fraction along S; both must lie in 0..1,
        // which is checked without dividing, by comparing against denom with its sign.
        int ax = dx1 - sx1;
        int ay = dy1 - sy1;
        int num = sdy * ax - sdx * ay;
        int denom;
        if ((denom = by * sdx - bx * sdy) > 0) {
            if (num < 0 || num > denom) {
                return false;
            }
        } else if (num > 0 || num < denom) {
            return false;
        }
        int num2 = bx * ay - by * ax;
        if (denom > 0) {
            if (num2 < 0 || num2 > denom) {
                return false;
            }
        } else if (num2 > 0 || num2 < denom) {
            return false;
        }
        // Parallel or collinear segments (denom 0) pass the range checks only when num and num2
        // are both 0, and are rejected here.
        if (denom == 0) {
            return false;
        }
        int offX;
        // Adding half of denom with the quotient's sign rounds to the nearest point. Example: D
        // (0,0)-(10,0) and S (5,-5)-(5,5) give num 50 and denom 100, so x = 0 + (500 + 50) / 100 =
        // 5 and y = 0.
        int roundX = sameSign(offX = num * bx, denom) ? denom / 2 : -denom / 2;
        result.x = dx1 + (offX + roundX) / denom;
        int offY;
        int roundY = sameSign(offY = num * by, denom) ? denom / 2 : -denom / 2;
        result.y = dy1 + (offY + roundY) / denom;
        return true;
    }

    // Resolves an attack attempt: 0 = no effect, 1 = normal hit, 2 = strong hit
    public static final int scoreAttack(Unit attacker, Unit defender) {
        // No effect when the defender isn't grounded, the attacker is engaged with another unit,
        // or the attacker has no velocity in x or z.
        if (!defender.grounded)
            return 0;
        if (attacker.engaged && attacker.targetIndex != defender.index)
            return 0;
        if (attacker.vel.x == 0 && attacker.vel.z == 0)
            return 0;
        int toughness = 0;
        // Animation flags 0x300 against a defender whose relativeFacing to the attacker is 0 or 1
        // always give a strong hit.
        if ((attacker.anim.flags & 0x300) != 0 && defender.relativeFacing(units[attacker.index]) <= 1)
            return 2;

        if (defender.isGuarded() && (attacker.anim.flags & 0x10) != 0)
            return 2;

        if ((attacker.anim.flags & 0x30) != 0)
            toughness = 1;
        // defScore is the defender's chance, out of 256, to stop the attack: rating 1 times the
        // attacker's power scale, shifted down by 16. Flags 0x20 and 0x40 each cut it to 90% and
        // then scale it by powerScales[rating6] over 256, and flag 0x10 doubles it.
        int defScore = 64 * defender.lookupRating(1, false) * Unit.powerScales[attacker.type.rating4] >> 16;
        if ((attacker.anim.flags & 0x20) != 0)
            defScore = defScore * 9 / 10 * Unit.powerScales[attacker.type.rating6] >> 8;
        if ((attacker.anim.flags & 0x40) != 0)
            defScore = defScore * 9 / 10 * Unit.powerScales[attacker.type.rating6] >> 8;
        if ((attacker.anim.flags & 0x10) != 0)
            defScore = defScore * 2 / 1;
        if (battlePhase == 4) {
            int scaleIndex = 0;
            if (defender.engaged) {
                // In phase 4 an engaged defender's idle frames raise defScore: scaleIndex is
                // idleFrames * 77 / 512, capped at 4. Example: 20 idle frames give 1540 >> 9 = 3,
                // so damageScales[3] = 332 multiplies by about 1.3.
                scaleIndex = defender.idleFrames * 77 >> 9;
            }
            if (scaleIndex > 4) {
                scaleIndex = 4;
            }
            defScore = defScore * damageScales[scaleIndex] >> 8;
        }
        // randomByte is 0..255, so a defScore of 256 or more always blocks and 0 never does.
        if (randomByte() < defScore) {
            return 0;
        }
        int atkScore;
        // atkScore is the chance out of 256 of a strong hit: flag 0x10 or 0x20 attacks with
        // rating6 above 3 use the square of speedScales[rating6], all others speedScales[rating4]
        // times the defender's rating 1.
        if (toughness != 0 && attacker.type.rating6 > 3) {
            atkScore = 50 * Unit.speedScales[attacker.type.rating6] * Unit.speedScales[attacker.type.rating6] >> 16;
        } else {
            atkScore = 8 * Unit.speedScales[attacker.type.rating4] * defender.lookupRating(1, true) >> 16;
        }
        if (randomByte() < atkScore)
            return 2;
        // Past the strong-hit roll, 0x10 or 0x20 attacks have no effect, guarded defenders take a
        // strong hit half the time and none otherwise, and all others take a normal hit.
        if (toughness != 0)
            return 0;
        if (defender.isGuarded()) {
            if (randomBool())
                return 2;
            return 0;
        }
        return 1;
    }

    public static final void buildUnitPriority() {
        // Fills the distance table for all units and resets every pairing, then links each unit of
        // the side that isn't active, whose AI action state is 5 or 6, with the unit named by its
        // action argument, in both directions. A later link to the same partner overwrites the
        // earlier one.
        for (int a = 0; a < 16; a++) {
            unitBallDistancesSq[a] = units[a].distanceSqToTarget();
            pairedUnits[a] = -1;
        }

        int fromIndex;
        int toIndex = (fromIndex = (Settings.activeSide ^ 1) * 8) + 8;
        for (int a = fromIndex; a < toIndex; a++) {
            switch (units[a].ai.actionState) {
                case 5:
                case 6: {
                    int partner;
                    if ((partner = units[a].ai.actionArg) != -1) {
                        pairedUnits[a] = (short) partner;
                        pairedUnits[partner] = (short) a;
                    }
                    break;
                }

                default:
                    break;
            }
        }
    }

    // Loads the formation ids of both team slots and groups them by class
    private static final void loadUnitTypes() {
        // Everything runs inside one try, so any exception returns quietly and leaves whatever
        // tables were already assigned.
        DataInputStream input = null;
        try {
            // Read the formation ids of the first slot
            input = ResourceLoader.openStream(196609);
            int[] buf;
            buf = new int[100];
            int idCount = 0;
            input.skipBytes(4 * Settings.homeTeam.code);
            int homeOffset = input.readInt();
            input.reset();
            input.skipBytes(homeOffset);
            // Home record: a count, then that many byte pairs of which only the first byte is
            // kept.
            int len = input.readUnsignedByte();
            for (int d = 0; d < len; d++) {
                buf[idCount++] = input.readUnsignedByte();
                input.skipBytes(1);
            }
            int[] unitIds = new int[idCount];
            System.arraycopy(buf, 0, unitIds, 0, idCount);
            input.reset();
            input.skipBytes(4 * Settings.awayTeam.code);
            int awayOffset = input.readInt();
            input.reset();
            input.skipBytes(awayOffset);
            // Away record: a count, then byte pairs kept whole in pathPoints, whose first bytes
            // are also appended to buf after the home ids; together they must fit buf's 100
            // entries.
            pathCount = input.readUnsignedByte();
            pathPoints = new int[pathCount * 2];
            for (int d = 0; d < pathPoints.length; d += 2) {
                buf[idCount++] = input.readUnsignedByte();
                pathPoints[d] = buf[idCount - 1];
                pathPoints[d + 1] = input.readUnsignedByte();
            }
            input.close();
            // buf now holds both slots' ids back to back; after folding, only the first
            // uniqueCount entries are kept as the unique id table.
            int uniqueCount = sortUnique(buf, idCount);
            // The two spare entries are filled by loadSpriteTable with the indices of the file's
            // last two definitions.
            unitIdTable = new int[uniqueCount + 2];
            System.arraycopy(buf, 0, unitIdTable, 0, uniqueCount);
            loadSpriteTable(131074, unitIdTable, uniqueCount, 2);
            // Only the home team's ids are classed; unitIds is sorted in place so its first
            // unitIdCount entries are unique.
            unitIdCount = sortUnique(unitIds, unitIds.length);
            int[] counter = new int[4];
            for (int d = 0; d < unitIdCount; d++) {
                ItemDef typeData;
                // findUnitIndex returns 0 for an id it can't find, and a null definition falls
                // back to unitTypes[0].
                if ((typeData = unitTypes[findUnitIndex(unitIds[d])]) == null)
                    typeData = unitTypes[0];
                int type;
                // Class from cost: exactly 1 is class 0, bit 4 class 2, bit 2 class 1, anything
                // else class 3. Example: cost 6 has bit 4, giving class 2, and cost 3 has only bit
                // 2, giving class 1.
                if (typeData.cost == 1) {
                    type = 0;
                } else if ((typeData.cost & 6) != 0) {
                    if ((typeData.cost & 4) != 0) {
                        type = 2;
                    } else {
                        type = 1;
                    }
                } else {
                    type = 3;
                }
                counter[type]++;
            }
            // The first pass only counts per class; each class array is then sized exactly and the
            // counters reused as fill positions, so both passes must classify the same way.
            for (int d = 0; d < 4; d++) {
                unitIdsByClass[d] = new int[counter[d]];
                counter[d] = 0;
            }
            for (int d = 0; d < unitIdCount; d++) {
                int typeIndex = findUnitIndex(unitIds[d]);
                ItemDef typeData;
                if ((typeData = unitTypes[typeIndex]) == null)
                    typeData = unitTypes[0];
                int type;
                if (typeData.cost == 1) {
                    type = 0;
                } else if ((typeData.cost & 6) != 0) {
                    if ((typeData.cost & 4) != 0) {
                        type = 2;
                    } else {
                        type = 1;
                    }
                } else {
                    type = 3;
                }
                unitIdsByClass[type][counter[type]] = typeIndex;
                counter[type]++;
            }
            enemyGroups = new int[1][2];
            // The last two loaded definitions are the trailing entries loadSpriteTable appended.
            enemyGroups[0][0] = findUnitIndex(unitTypes[unitTypes.length - 2].kind);
            enemyGroups[0][1] = findUnitIndex(unitTypes[unitTypes.length - 1].kind);
            return;
        } catch (Exception ex) {
            return;
        }
    }

    // Sorts ids in place, replacing duplicates with values above 10000; returns the number of unique ids
    private static final int sortUnique(int[] dest, int count) {
        // Exchange sort that turns every repeat of a value into 10000 plus the current unique
        // count, which then drops by one, so replacements stay distinct and sort after the
        // byte-sized ids. Example: [3, 1, 3] becomes [1, 3, 10003] and 2 is returned.
        int uniqueCount = count;
        for (int a = 0; a < count; a++) {
            for (int b = a + 1; b != count; b++) {
                if (dest[b] == dest[a]) {
                    dest[b] = 10000 + uniqueCount--;
                } else if (dest[b] < dest[a]) {
                    int temp = dest[a];
                    dest[a] = dest[b];
                    dest[b] = temp;
                }
            }
        }
        return uniqueCount;
    }

    // Loads the sprite formation ids of both team slots and groups them by class
    private static final void loadUnitPaths() {
        // Same layout as loadUnitTypes, but each record is a count followed by single-byte ids,
        // and the away list is kept apart.
        DataInputStream input = null;
        try {
            input = ResourceLoader.openStream(196608);
            // Both teams' lists go into buf, so together they must fit its 48 entries.
            int[] buf = new int[48];
            int idCount = 0;
            input.skipBytes(4 * Settings.homeTeam.code);
            int homeOffset = input.readInt();
            input.reset();
            input.skipBytes(homeOffset);
            int len = input.readUnsignedByte();
            for (int b = 0; b < len; b++) {
                buf[idCount++] = input.readUnsignedByte();
            }
            int[] assetIds = new int[len];
            System.arraycopy(buf, 0, assetIds, 0, len);
            input.reset();
            input.skipBytes(4 * Settings.awayTeam.code);
            int awayOffset = input.readInt();
            input.reset();
            input.skipBytes(awayOffset);
            int len2 = input.readUnsignedByte();
            for (int b = 0; b < len2; b++)
                buf[idCount++] = input.readUnsignedByte();
            int[] assetIds2 = new int[len2];
            // The away ids start right after the home ones in buf.
            System.arraycopy(buf, assetIds.length, assetIds2, 0, len2);
            input.close();
            int uniqueCount = sortUnique(buf, idCount);
            // Four spare entries for the last four sprite definitions.
            unitSpriteIds = new int[uniqueCount + 4];
            System.arraycopy(buf, 0, unitSpriteIds, 0, uniqueCount);
            loadSpriteTable(131075, unitSpriteIds, uniqueCount, 4);
            // Only the home team's ids are grouped by class; the first spriteIdCount entries of
            // assetIds are unique.
            spriteIdCount = sortUnique(assetIds, assetIds.length);
            int[] counter = new int[4];
            for (int b2 = 0; b2 < spriteIdCount; b2++) {
                // gridX must be 0..3, because it indexes the four-entry counter.
                ++counter[spriteTypes[findSpriteIndex(assetIds[b2])].gridX];
            }
            for (int b2 = 0; b2 < 4; b2++) {
                spriteIdsByClass[b2] = new int[counter[b2]];
                counter[b2] = 0;
            }
            for (int b2 = 0; b2 < spriteIdCount; b2++) {
                int spriteIndex = findSpriteIndex(assetIds[b2]);
                ItemDef spriteType = spriteTypes[spriteIndex];
                spriteIdsByClass[spriteType.gridX][counter[spriteType.gridX]] = spriteIndex;
                ++counter[spriteType.gridX];
            }
            // assetIds2 is sorted in place and kept as pathIndices.
            pathPointCount = sortUnique(assetIds2, assetIds2.length);
            pathIndices = assetIds2;
            // The last four loaded definitions are the trailing entries loadSpriteTable appended.
            spawnGroups = new int[1][4];
            spawnGroups[0][0] = findSpriteIndex(spriteTypes[spriteTypes.length - 4].kind);
            spawnGroups[0][1] = findSpriteIndex(spriteTypes[spriteTypes.length - 3].kind);
            spawnGroups[0][2] = findSpriteIndex(spriteTypes[spriteTypes.length - 2].kind);
            spawnGroups[0][3] = findSpriteIndex(spriteTypes[spriteTypes.length - 1].kind);
            return;
        } catch (Exception ex) {
            return;
        }
    }

    // Reads the formation definitions listed in table and then their frame tables
    private static final void loadSpriteTable(int assetId, int[] table, int start, int extraCount) {
        // Asset 131074 loads unit definitions and any other asset sprite definitions; the
        // follow-up frame resource is chosen the same way.
        int isPlayer = (assetId == 131074) ? 1 : 0;
        DataInputStream input = null;
        try {
            input = ResourceLoader.openStream(assetId);
            byte defCount = input.readByte();
            for (int a = 0; a < extraCount; a++) {
                // The trailing extraCount entries get defCount - extraCount through defCount - 1, so
                // the last extraCount definitions in the file are always loaded. enemyGroups and
                // spawnGroups read them back from the end of the loaded array.
                table[start + a] = defCount - (extraCount - a);
            }
            // The definitions array holds the start wanted ids plus the extra ones.
            int size = start + extraCount;
            input.skipBytes(2);
            ItemDef[] typeDataArr;
            if (isPlayer != 0) {
                unitTypes = new ItemDef[size];
                typeDataArr = unitTypes;
            } else {
                spriteTypes = new ItemDef[size];
                typeDataArr = spriteTypes;
            }
            byte[] nameBytes = new byte[20];
            String name = null;
            Node[] children = new Node[8];
            int loadedCount = 0;
            // A definition is loaded only when its position in the file equals the next wanted
            // entry, so table must be ascending for every wanted definition to be reached.
            for (int h = 0; h < defCount; h++) {
                if (h != table[loadedCount]) {
                    // A skipped record is still parsed for its length: the name and packed size
                    // byte, eight children of 5 or 8 bytes, and three trailing bytes.
                    byte charCount = input.readByte();
                    input.skipBytes(charCount + 1);
                    for (int i = 0; i < 8; i++) {
                        input.skipBytes(4);
                        if ((input.readUnsignedByte() & 0xC0) != 192) {
                            input.skipBytes(3);
                        }
                    }
                    input.skipBytes(3);
                } else {
                    byte charCount = input.readByte();
                    input.readFully(nameBytes, 0, charCount);
                    name = new String(nameBytes, 0, charCount, "ISO-8859-1");
                    int packed;
                    // The high nibble is width and the low nibble height: 0x52 gives width 5 and
                    // height 2.
                    int width = (packed = input.readUnsignedByte()) >> 4;
                    int height = packed & 0xF;
                    for (int i = 0; i < 8; i++) {
                        byte offsetX = input.readByte();
                        byte offsetY = input.readByte();
                        byte slotIndex = input.readByte();
                        byte frameIndex = input.readByte();
                        int slotFlags;
                        // A flag byte with both top bits set is the short form, holding the flags
                        // in its low 6 bits; otherwise it is the top byte of a 4-byte big-endian
                        // flag word.
                        if (((packed = input.readUnsignedByte()) & 0xC0) == 192) {
                            slotFlags = (packed & 0x3F);
                        } else {
                            slotFlags = packed << 24;
                            slotFlags |= input.readUnsignedByte() << 16;
                            slotFlags |= input.readUnsignedByte() << 8;
                            slotFlags |= input.readUnsignedByte();
                        }
                        children[i] = new Node((short) offsetX, (short) offsetY, slotIndex, frameIndex, slotFlags);
                    }
                    byte gridX = input.readByte();
                    int gridY = input.readUnsignedByte();
                    int cost = input.readUnsignedByte();
                    // h, the definition's position in the file, is stored with it.
                    typeDataArr[loadedCount++] = new ItemDef(name, width, height, children, gridX, gridY, cost, h);
                }
            }
            input.close();
            // The frame resource matching the definition kind is opened next.
            assetId = (isPlayer != 0) ? 131072 : 131073;
            int resourceSize = ResourceLoader.getResourceSize(assetId);
            input = ResourceLoader.openStream(assetId);
            int headerSize = input.readUnsignedShort();
            int setCount = input.readUnsignedShort();
            int[][] frameRefArr;
            if (isPlayer != 0) {
                frameSets = new int[setCount][];
                frameRefArr = frameSets;
            } else {
                spriteFrameSets = new int[setCount][];
                frameRefArr = spriteFrameSets;
            }
            if (animFrames == null)
                animFrames = new int[5][];
            int position = 0;
            input.reset();
            // The mark is set just past the header, so each later reset returns here, where the
            // table of 2-byte start-word offsets begins.
            input.skipBytes(headerSize);
            input.mark(resourceSize);
            for (int setIndex = 0; setIndex < setCount; setIndex++) {
                input.reset();
                input.skipBytes(position);
                int startWord;
                startWord = input.readUnsignedShort();
                int len;
                // Each set runs from its start word to the next set's, and the last one runs to
                // the end of the resource. Example: start word 100 and next 130 give 30 shorts
                // read from byte 200.
                if (setIndex == setCount - 1) {
                    len = (resourceSize - startWord * 2) / 2;
                } else {
                    int endWord;
                    endWord = input.readUnsignedShort();
                    len = endWord - startWord;
                }
                int startByte = startWord * 2;
                // Sets 0..4 go to the shared animFrames and are kept only from the player
                // resource; the rest fill frameSets or spriteFrameSets by set number.
                if (setIndex < 5) {
                    if (isPlayer != 0) {
                        animFrames[setIndex] = new int[len];
                    }
                } else {
                    frameRefArr[setIndex] = new int[len];
                }
                input.reset();
                // Offsets are absolute word positions, but the stream was marked headerSize bytes
                // in, so headerSize is subtracted to get the skip.
                input.skipBytes(startByte - headerSize);
                for (int a4 = 0; a4 < len; a4++) {
                    if (setIndex < 5) {
                        if (isPlayer != 0) {
                            animFrames[setIndex][a4] = input.readShort();
                        }
                    } else {
                        frameRefArr[setIndex][a4] = input.readShort();
                    }
                }
                // Moves to the next 2-byte entry of the offset table.
                position += 2;
            }
            input.close();
            return;
        } catch (Exception ex) {
            return;
        }
    }

    public static final int findSpriteIndex(int id) {
        // Searches from the end and returns 0 when the id is absent, so a missing id maps to the
        // first entry.
        for (int a = unitSpriteIds.length - 1; a >= 0; a--) {
            if (unitSpriteIds[a] == id) {
                return a;
            }
        }
        return 0;
    }

    public static final int findUnitIndex(int id) {
        // Same search over unitIdTable, with 0 returned for a missing id.
        for (int a = unitIdTable.length - 1; a >= 0; a--) {
            if (unitIdTable[a] == id) {
                return a;
            }
        }
        return 0;
    }

    public static final boolean isOwnSideOpen() {
        // True only in game mode 1 when the active side's player type label starts with 'O'.
        if (Settings.gameMode == 1 && getPlayerUnitType().label.charAt(0) == 'O') {
            return true;
        }
        return false;
    }

    public static final void sortByX(int count) {
        // Exchange sort of the first count entries of sortedUnits by ascending pos.x.
        for (int a = 0; a != count; a++) {
            for (int b = a + 1; b != count; b++) {
                if (sortedUnits[b].pos.x < sortedUnits[a].pos.x) {
                    Unit temp = sortedUnits[b];
                    sortedUnits[b] = sortedUnits[a];
                    sortedUnits[a] = temp;
                }
            }
        }
    }

    // Smallest distance from the given point to a unit of the opposing side
    public static final int minDistanceToSide(int side, int x, int y) {
        // Returns the squared distance from distanceSqTo, over the eight units of side ^ 1, so
        // side must be 0 or 1. The starting value is returned only if every distance is at least
        // that large.
        tmpPoint.x = x;
        tmpPoint.y = y;
        int start;
        int end = (start = (side ^ 1) * 8) + 8;
        int best = 268435455;
        for (int a = start; a < end; a++) {
            int dist = units[a].distanceSqTo(tmpPoint);
            if (best > dist) {
                best = dist;
            }
        }
        return best;
    }

    public static final void assignToOpenSlots(Unit unit) {
        // Puts the unit in the first empty primary slot, counting it and showing that slot's
        // sprite, and in the first empty secondary slot, facing it by that slot number. Full
        // tables are skipped without notice, and the unit ends in state 2 either way.
        for (int a = 0; a != 4; a++) {
            if (primarySlots[a] == -1) {
                primarySlots[a] = unit.index;
                placedCount++;
                Audio.sprites[a].setVisible(true);
                break;
            }
        }
        for (int a = 0; a != 4; a++) {
            if (secondarySlots[a] == -1) {
                secondarySlots[a] = unit.index;
                unit.setFacing(a);
                break;
            }
        }
        unit.state = 2;
    }

    public static final int getRangeYards(int side) {
        // Base of 40 plus rating8 of entry 31 in the side's player slots.
        return 40 + LeagueData.playerSlots[side][31].rating8;
    }

    public static final void resetPlayTracking() {
        // Every index goes to -1 and every counter to 0, ready for the next play.
        pendingTarget = -1;
        secondaryTarget = -1;
        attackerIndex = -1;
        commanderIndex = -1;
        guardIndex = -1;
        blockerIndex = -1;
        escortIndex = -1;
        rallyIndex = -1;
        supportIndex = -1;
        movePoints = 0;
        comboCount = 0;
        hitCount = 0;
        chargeLevel = 0;
        shieldLevel = 0;
        battleMode = 0;
    }

    public static final void clearCommand() {
        // Also re-snaps cursorOffset to the 192-unit grid.
        commandState = 0;
        snapCursorOffset();
    }

    public static final void setBattleMode(int state, int param, int offset) {
        commandState = state;
        commandParam = param;
        cursorOffset = offset;
        snapCursorOffset();
    }

    // Rounds the cursor offset to the nearest 192-unit step
    public static final void snapCursorOffset() {
        int value;
        // Values strictly inside -9408..9408 get half a step toward their sign before truncation,
        // which rounds to the nearest 192: 300 becomes 384, 250 becomes 192 and -300 becomes -384.
        if ((value = cursorOffset) > 0 && value < 9408) {
            value += 96;
        }
        if (value < 0 && value > -9408) {
            value -= 96;
        }
        // Outside that range no half step is added and the division truncates toward zero: 9500
        // becomes 9408.
        cursorOffset = value / 192 * 192;
    }

    public static final void setEventAt(byte type, int x, int y) {
        // Ignored unless Settings flag 8192 is set; type 0 only records the type, and any other
        // type launches with no unit at (x, y).
        if (!Settings.isSet(8192)) {
            return;
        }
        pendingEventType = type;
        eventUnit = null;
        if (type != 0) {
            RaceView.launchBall(null, x, y);
        }
    }

    public static final void setEventUnit(byte type, Unit unit) {
        // Ignored unless Settings flag 8192 is set; a nonzero type launches from the unit's x and
        // z.
        if (!Settings.isSet(8192)) {
            return;
        }
        pendingEventType = type;
        eventUnit = unit;
        if (type != 0 && Settings.isSet(8192)) {
            RaceView.launchBall(unit, unit.pos.x, unit.pos.z);
        }
    }

    public static final void saveState() {
        // Snapshots field position, sides and down before a play is resolved, and works out
        // slideOffset for creditPlay.
        restoring = false;
        // Taken when the play ends, before announcePlay; recorded for creditPlay.
        slidingFlag = hasFocus && getFocusedUnit().state == 4 && cursorOffset > Settings.centerY
                && commandState != 6 && commandState != 5 && commandState != 1;
        // slideOffset is computed only with no move points, no blocker, battle mode 3 and command
        // state other than 6: centerY minus the cursor clamped to ±9600. Example: centerY 1000 and
        // cursorOffset -2000 give 3000.
        if (movePoints == 0 && blockerIndex == -1 && battleMode == 3 && commandState != 6) {
            int target;
            if ((target = cursorOffset) < -9600) {
                target = -9600;
            } else if (target > 9600) {
                target = 9600;
            }
            slideOffset = Settings.centerY - target;
        } else {
            slideOffset = 0;
        }
        savedMode = battleMode;
        savedDepth = Settings.centerY;
        savedFirstDownLine = Settings.firstDownLine;
        savedYaw = Settings.cameraYaw;
        savedSide = sideIndex;
        savedActiveSide = Settings.activeSide;
        savedDown = Settings.down;
        pendingDeltas[0] = 0;
        pendingDeltas[1] = 0;
    }

    public static final void saveRestoreState() {
        // Same snapshot, but with no gain and restoring set, so creditPlay records nothing and
        // restoreState reactivates the saved sideIndex.
        saveState();
        slideOffset = 0;
        slidingFlag = false;
        restoring = true;
    }

    public static final void restoreState() {
        // Applies the pending score changes, puts back down, sides, yaw, first-down line and depth
        // through their clamping setters, then credits the play.
        applyCommandBonus(0, pendingDeltas[0]);
        applyCommandBonus(1, pendingDeltas[1]);
        Settings.down = savedDown;
        // While restoring, the saved sideIndex becomes the active side; otherwise the active side
        // from before the play returns.
        setCurrentSide(restoring ? savedSide : savedActiveSide);
        sideIndex = savedSide;
        setYaw(savedYaw);
        setFirstDownLine(savedFirstDownLine);
        setDepth(savedDepth);
        Settings.gameMode = savedMode;
        // A play counts as reaching the goal when the saved gain is at least the formation's gridX
        // value.
        creditPlay(slideOffset >= lastUnitType.gridX);
        startedFlag = true;
    }

    public static final void creditPlay(boolean reachedGoal) {
        // Nothing is credited while restoring. Otherwise the other side's support unit is credited
        // first; with move points, the attack order is credited when pending target and attacker
        // are set and differ. Without move points, a pending target that is the attacker earns
        // home points, a pending target with no attacker earns nothing, slidingFlag earns side
        // points, and away points go in only when there is neither blocker nor escort.
        if (!restoring) {
            if (supportIndex != -1) {
                triggerCommandTick(Settings.activeSide ^ 1);
            }
            if (movePoints != 0) {
                if (pendingTarget != -1 && attackerIndex != pendingTarget && attackerIndex != -1) {
                    issueAttackOrder();
                    return;
                }
            } else {
                if (pendingTarget != -1 && attackerIndex == pendingTarget && commandState != 6) {
                    if (reachedGoal) {
                        // On reaching the goal, the attacker's bestTarget is added to its queued
                        // value before the home points.
                        units[attackerIndex].queued += units[attackerIndex].bestTarget;
                    }
                    addHomePoints(Settings.activeSide, slideOffset);
                    return;
                }
                if (attackerIndex == -1 && pendingTarget != -1) {
                    return;
                }
                if (slidingFlag) {
                    addSidePoints(Settings.activeSide, slideOffset);
                    return;
                }
                if (blockerIndex == -1 && escortIndex == -1) {
                    addAwayPoints(Settings.activeSide, slideOffset);
                }
            }
        }
    }

    public static final boolean checkQuota() {
        // savedDown counts up to 3 and stays there; true means it was already at 3.
        if (savedDown == 3) {
            return true;
        }
        savedDown++;
        return false;
    }

    public static final void setSavedFirstDownLine() {
        // 1920 is ten 192-unit steps toward negative z from savedDepth; savedDepth -8000 would
        // give -9920 and is clamped to -9600.
        savedFirstDownLine = savedDepth - 1920;
        if (savedFirstDownLine < -9600) {
            savedFirstDownLine = -9600;
        }
    }

    public static final int savedRangeYards() {
        // Example: savedDepth 0 with the line at -1920 gives -10, and savedDepth -8000 with the
        // line clamped to -9600 gives -8.
        return (savedFirstDownLine - savedDepth) / 192;
    }

    /**
     * Gives the next play, a kickoff or a try, its down: 4 for a try (saved mode 2), else 0. After
     * a failed try the saved down would otherwise still be the try's 4.
     */
    public static final void resetDownState() {
        if (savedMode == 2)
            savedDown = 4;
        else
            savedDown = 0;
    }

    public static final void setSavedDepth(int depth) {
        // A depth at or beyond -9600 is replaced by a point derived from the previous savedDepth:
        // a previous -9000 gives -600 / 2 + 64 = -236.
        if (depth <= -9600) {
            depth = (-9600 - savedDepth) / 2 + 64;
        }
        savedDepth = depth;
    }

    public static final void vibrateDevice(int duration) {
        // Runs only when Settings flag 8 is set; the duration goes to the platform display's
        // vibrate call.
        if (Settings.isSet(8)) {
            EANCAAFB08Midlet.display.vibrate(duration);
        }
    }

    public static final void addUnitStat(int table, int id, int column, int amount) {
        // Each stat table is a flat int array of 4-int rows, the id followed by columns 1..3, so
        // column must be 1..3 to stay inside the id's row.
        int row = findOrAddEntry(table, id);
        Settings.statTable[table][row + column] += amount;
    }

    public static final int findOrAddEntry(int table, int id) {
        // Returns the row's offset, a multiple of 4. An unknown id gets a new zeroed row at the
        // end, with the old rows copied into an array one row longer; a null table becomes a
        // single row. Example: a table of 2 rows gives the new id offset 8.
        boolean isNew = false;
        int found = 0;
        int offset = 0;
        if (Settings.statTable[table] == null) {
            isNew = true;
        }
        if (!isNew) {
            for (int a = 0; a < Settings.statTable[table].length; a += 4) {
                if (Settings.statTable[table][a] == id) {
                    offset = a;
                    found = 1;
                    break;
                }
            }
        }
        if (found == 0) {
            int[] oldRows = Settings.statTable[table];
            int rowCount = 0;
            if (!isNew) {
                rowCount = oldRows.length / 4;
            }
            Settings.statTable[table] = new int[(rowCount + 1) * 4];
            if (!isNew) {
                System.arraycopy(oldRows, 0, Settings.statTable[table], 0, oldRows.length);
            }
            offset = rowCount * 4;
            Settings.statTable[table][offset] = id;
        }
        return offset;
    }

    public static final int pickBestUnit(int mode) {
        // Returns the offset of the winning row, not its id, or -1 when the table is null; ties
        // keep the earlier row. Mode 0 ranks by column 1, then 2, then lower column 3; mode 1 by 1
        // then 2; mode 2 by 1, 2, then higher 3; mode 3 by columns 1 plus 3, then 2. Any other
        // mode returns 0.
        int[] tab = Settings.statTable[mode];
        int index = 0;
        if (tab == null)
            return -1;
        switch (mode) {
            case 0:
                for (int a = 4; a < tab.length; a += 4) {
                    if (tab[a + 1] > tab[index + 1]) {
                        index = a;
                    } else if (tab[a + 1] == tab[index + 1]) {
                        if (tab[a + 2] > tab[index + 2]) {
                            index = a;
                        } else if (tab[a + 2] == tab[index + 2] && tab[a + 3] < tab[index + 3]) {
                            index = a;
                        }
                    }
                }
                break;
            case 1:
                for (int a = 4; a < tab.length; a += 4) {
                    if (tab[a + 1] > tab[index + 1]) {
                        index = a;
                    } else if (tab[a + 1] == tab[index + 1]) {
                        if (tab[a + 2] > tab[index + 2]) {
                            index = a;
                        }
                    }
                }
                break;
            case 2:
                for (int a = 4; a < tab.length; a += 4) {
                    if (tab[a + 1] > tab[index + 1]) {
                        index = a;
                    } else if (tab[a + 1] == tab[index + 1]) {
                        if (tab[a + 2] > tab[index + 2]) {
                            index = a;
                        } else if (tab[a + 2] == tab[index + 2] && tab[a + 3] > tab[index + 3]) {
                            index = a;
                        }
                    }
                }
                break;
            case 3:
                for (int a = 4; a < tab.length; a += 4) {
                    if (tab[a + 1] + tab[a + 3] > tab[index + 1] + tab[index + 3]) {
                        index = a;
                    } else if (tab[a + 1] + tab[a + 3] == tab[index + 1] + tab[index + 3]) {
                        if (tab[a + 2] > tab[index + 2]) {
                            index = a;
                        }
                    }
                }
                break;
            default:
                break;
        }
        return index;
    }

    public static final ItemDef getPlayerUnitType() {
        // Active side 1 gets primaryPlayer; side 0, and -1 before any side is set, get
        // secondaryPlayer.
        if (Settings.activeSide != 1) {
            return FootballGame.secondaryPlayer;
        }
        return FootballGame.primaryPlayer;
    }

    public static final boolean isLeadUnitReady() {
        Unit unit;
        // The lead unit must be spotted, or ShotController in state 4, and then pass isClear.
        if (!(unit = units[sideIndex * 8]).spotted && ShotController.state != 4)
            return false;
        return unit.isClear();
    }

    public static final Unit getLeadUnit() {
        return units[sideIndex * 8];
    }

    public static final boolean isSpecialType(ItemDef type) {
        // True for labels starting with "PU" whose sixth character isn't 'B'; such a label must
        // have at least six characters or charAt throws.
        if (type.label.charAt(0) == 'P' && type.label.charAt(1) == 'U' && type.label.charAt(5) != 'B')
            return true;
        return false;
    }
}
