/*
 * Animates one unit by interpreting short-array scripts from the static scripts table. Each
 * runScript call counts waitTicks down, and when it reaches zero it executes instructions until
 * one sets a new wait; those instructions change flags, motion, position, unit mode or control
 * flow. After that loop, a changed pose or frame offset is decoded into an image group, a row and
 * a mirror bit, and the matching six-value record in frameData sets the sprite's bounds, transform
 * and offset. Frame tables are static, shared by every player and read once on first construction.
 * motion and sprite.pos refer to the owner's vel and pos objects, so script writes act on the unit
 * itself.
 */
import java.io.DataInputStream;

public final class AnimationPlayer {
    public Unit owner;
    public Sprite sprite;
    public int pc;
    public int waitTicks;
    public int flags;
    public int pose;
    public int group;
    public int frameOffset;
    public int facing;
    public short lastGroup;
    public int facingOverride;
    public int cycleCount;
    public boolean flipped;
    public Point3 motion;
    public int scriptIndex;
    public int frameBase;
    public static boolean dataLoaded;
    /**
     * Records per row for each image group, used as the row stride in runScript; stays 0 for
     * groups that loadFrameData skips.
     */
    public static int[] frameCounts = new int[18];
    /**
     * One flat array of six-value frame records per image group; null for groups whose image id is
     * -1.
     */
    public static int[][] frameData;
    public static int[] xOffsets;
    public static int[] yOffsets;
    public static short[][] scripts;

    static {
        AnimationPlayer.dataLoaded = false;
        AnimationPlayer.frameData = new int[18][];
        AnimationPlayer.scripts = new short[148][];
    }

    public AnimationPlayer(final Unit owner) {
        if (this.owner == null) {
            // motion is the owner's vel object itself, so every motion write in runScript changes
            // the unit's velocity.
            this.motion = (this.owner = owner).vel;
        }
        // Only the first player loads the shared tables; later players reuse them.
        if (!AnimationPlayer.dataLoaded) {
            this.loadFrameData();
        }
        this.sprite = new Sprite(ResourceLoader.placeholderImage, null, null, null, null);
        this.sprite.bounds.set(AnimationPlayer.frameData[0][4], AnimationPlayer.frameData[0][5], AnimationPlayer.frameData[0][2], AnimationPlayer.frameData[0][3]);
        // The sprite shares the owner's position object, so moving the unit moves the sprite.
        this.sprite.pos = this.owner.pos;
        this.scriptIndex = 16;
        this.pc = 0;
        this.waitTicks = 1;
        // Runs the start of script 16 immediately, because waitTicks is 1 and startScript
        // decrements it to zero.
        this.startScript(16);
        // These resets run after script 16 has started, so they overwrite whatever flags, pose or
        // frame offset its first instructions set.
        this.flags = 0;
        // As the stored pose, 514 decodes in runScript as group 1 (514 & 0xFF00 is 512, shifted
        // right 8 gives 2, minus 1) and row 2; the sprite is redrawn only when a later instruction
        // picks a different pose or offset.
        this.pose = 514;
        this.facing = 4;
        this.facingOverride = -1;
        this.flipped = false;
        // -1 can never equal groupBits, whose low byte is always zero, so the first pose change
        // always loads an image.
        this.lastGroup = -1;
        this.group = 0;
        this.frameOffset = 0;
        this.frameBase = 0;
        this.cycleCount = 0;
    }

    /**
     * Setting waitTicks to 1 lets runScript's decrement reach zero, so the new script runs from
     * its first instruction in this same call.
     */
    public final void startScript(final int n) {
        this.scriptIndex = n;
        this.pc = 0;
        this.waitTicks = 1;
        this.runScript();
    }

    /**
     * True when bit 1 or bit 2 of the flags word set by opcode 16384 is on.
     */
    public final boolean isFlagged() {
        if ((this.flags & 0x6) != 0x0) {
            return true;
        }
        return false;
    }

    // Interprets the current script until an instruction sets a new wait count.
    public final void runScript() {
        // Kept to detect whether the loop changed the displayed frame; if neither changed, the
        // sprite is left untouched.
        final int prevPose = this.pose;
        final int prevFrameOffset = this.frameOffset;
        short[] script = AnimationPlayer.scripts[this.scriptIndex];
        // The loop runs only when this decrement reaches zero. A wait of -1 from opcode 16409 goes
        // further negative on each call, so that script stays halted until startScript.
        --this.waitTicks;
        while (this.waitTicks == 0) {
            // Values 16384 to 16409 are opcodes, with their operands following; any other value
            // starts a three-short frame instruction handled by default.
            switch (script[this.pc]) {
                case 0: {
                    ++this.pc;
                    continue;
                }
                case 16384: {
                    ++this.pc;
                    // Bit 1 of the operand is kept only when the owner is spotted and is cleared
                    // by the XOR otherwise, so operand 3 gives flags 3 or 1.
                    if ((script[this.pc] & 0x2) != 0x0) {
                        if (this.owner.spotted) {
                            this.flags = script[this.pc++];
                        }
                        else {
                            this.flags = (script[this.pc++] ^ 0x2);
                        }
                    }
                    else {
                        this.flags = script[this.pc++];
                    }
                    // Bit 0 of the flags drives flipped, which turns off the slowed waits of
                    // default frame instructions.
                    if ((this.flags & 0x1) != 0x0) {
                        this.flipped = true;
                    }
                    else {
                        this.flipped = false;
                    }
                    this.cycleCount = 0;
                    continue;
                }
                // Stops all motion and drops any facing override, taking no operands.
                case 16385: {
                    this.facingOverride = -1;
                    this.motion.x = 0;
                    this.motion.y = 0;
                    this.motion.z = 0;
                    ++this.pc;
                    continue;
                }
                case 16386: {
                    ++this.pc;
                    this.motion.x = script[this.pc++];
                    this.motion.y = script[this.pc++];
                    this.motion.z = script[this.pc++];
                    continue;
                }
                case 16387: {
                    ++this.pc;
                    this.motion.y = script[this.pc++];
                    continue;
                }
                case 16388: {
                    ++this.pc;
                    this.motion.x = script[this.pc++];
                    this.motion.z = script[this.pc++];
                    continue;
                }
                case 16389: {
                    // Restarts the same script from its first short, looping until an instruction
                    // waits.
                    this.pc = 0;
                    continue;
                }
                case 16390: {
                    ++this.pc;
                    this.scriptIndex = script[this.pc];
                    this.pc = 0;
                    script = AnimationPlayer.scripts[this.scriptIndex];
                    continue;
                }
                case 16391: {
                    ++this.pc;
                    int conditionMet = 0;
                    // Selector 0 tests facing below 4, and 1 tests whether this unit is the focus
                    // unit; any other selector counts as false.
                    switch (script[this.pc++]) {
                        case 0: {
                            conditionMet = (this.facing < 4) ? 1 : 0;
                            break;
                        }
                        case 1: {
                            conditionMet = (this.owner.index == BattleEngine.focusIndex) ? 1 : 0;
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    // Operands are the true and false targets; each is an index into this script
                    // whose value names the next script, and -1 means fall through past both.
                    final short jumpSlot = script[this.pc + ((conditionMet != 0) ? 0 : 1)];
                    if (jumpSlot == -1) {
                        this.pc += 2;
                        continue;
                    }
                    this.scriptIndex = script[jumpSlot];
                    this.pc = 0;
                    script = AnimationPlayer.scripts[this.scriptIndex];
                    continue;
                }
                case 16392: {
                    // pc is not advanced while waiting, so this same check runs again one tick
                    // later until vertical motion and height are both zero.
                    if (this.motion.y == 0 && this.owner.pos.y == 0) {
                        ++this.pc;
                        continue;
                    }
                    this.waitTicks = 1;
                    continue;
                }
                case 16393: {
                    // Holds one tick at a time while moving upward, then moves on.
                    if (this.motion.y > 0) {
                        this.waitTicks = 1;
                        continue;
                    }
                    ++this.pc;
                    continue;
                }
                case 16394: {
                    ++this.pc;
                    // Shifts the position directly by the x and z operands without touching
                    // motion.
                    this.owner.pos.x += script[this.pc++];
                    this.owner.pos.z += script[this.pc++];
                    continue;
                }
                case 16395: {
                    ++this.pc;
                    // Clears vertical motion and sets horizontal motion from the offset tables at
                    // turnTarget; a turnTarget of -1 stops horizontal motion instead.
                    this.motion.y = 0;
                    if (this.owner.turnTarget == -1) {
                        this.motion.x = 0;
                        this.motion.z = 0;
                        continue;
                    }
                    this.motion.x = AnimationPlayer.xOffsets[this.owner.turnTarget];
                    this.motion.z = AnimationPlayer.yOffsets[this.owner.turnTarget];
                    continue;
                }
                case 16396: {
                    // Waits one tick at a time, rechecking here, until the owner is spotted.
                    if (this.owner.spotted) {
                        ++this.pc;
                        continue;
                    }
                    this.waitTicks = 1;
                    continue;
                }
                case 16397: {
                    ++this.pc;
                    this.owner.ai.attackOrHold();
                    continue;
                }
                case 16398: {
                    ++this.pc;
                    // Picks one of three pose operands: the first when not spotted, the second
                    // when spotted and on sideIndex's side, the third when spotted on another
                    // side. Unlike default frames, its wait is never scaled.
                    int poseChoice = 0;
                    if (this.owner.spotted) {
                        poseChoice = ((this.owner.side == BattleEngine.sideIndex) ? 1 : 2);
                    }
                    this.pose = script[this.pc + poseChoice];
                    // Skips all three pose operands before reading the frame offset and the wait.
                    this.pc += 3;
                    this.frameOffset = script[this.pc++];
                    this.waitTicks = script[this.pc++];
                    continue;
                }
                case 16399: {
                    ++this.pc;
                    // An engaged unit and its target both go to mode 0 before the owner is set to
                    // mode 3.
                    if (this.owner.engaged) {
                        BattleEngine.units[this.owner.targetIndex].setMode(0);
                        this.owner.setMode(0);
                    }
                    this.owner.setMode(3);
                    continue;
                }
                case 16400: {
                    // Forms a block laid out as 16400, selector, branch, optional 16401 and else
                    // branch, then 16402. Selector 0 tests ready and 1 tests command idleness;
                    // others leave pc on the selector and count as false.
                    ++this.pc;
                    boolean conditionMet = false;
                    switch (script[this.pc]) {
                        case 0: {
                            ++this.pc;
                            conditionMet = this.owner.ready;
                            break;
                        }
                        case 1: {
                            ++this.pc;
                            conditionMet = BattleEngine.isCommandIdle();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    if (!conditionMet) {
                        // When false, scans forward to the first 16401 or 16402 and steps past it,
                        // so execution resumes in the else branch or after the block.
                        while (script[this.pc] != 16401 && script[this.pc] != 16402) {
                            ++this.pc;
                        }
                        ++this.pc;
                    }
                    continue;
                }
                case 16401: {
                    // Reached at the end of a taken branch: skips the else branch up to 16402,
                    // which the next iteration steps over.
                    while (script[this.pc] != 16402) {
                        ++this.pc;
                    }
                    continue;
                }
                case 16402: {
                    ++this.pc;
                    continue;
                }
                case 16403: {
                    this.cycleCount = script[this.pc + 1];
                    this.pc += 2;
                    continue;
                }
                case 16404: {
                    ++this.pc;
                    continue;
                }
                case 16405: {
                    ++this.pc;
                    ShotController.fireAt(this.owner);
                    continue;
                }
                case 16406: {
                    ++this.pc;
                    // Cuts horizontal motion to three quarters under these battle conditions; the
                    // arithmetic shift rounds down, so 8 becomes 6 and -5 becomes -4.
                    if (this.owner.pos.z > Settings.centerY && BattleEngine.battleMode == 3 && BattleEngine.movePoints == 0) {
                        this.motion.x = this.motion.x * 3 >> 2;
                        this.motion.z = this.motion.z * 3 >> 2;
                    }
                    continue;
                }
                case 16407: {
                    ++this.pc;
                    // Example: ticksToTarget 8 gives halfTicks 4 and a vertical speed of 48 / 4 >> 1 = 6;
                    // a zero divisor from no horizontal motion throws here.
                    final int ticksToTarget = GameLoop.sqrt(this.owner.distanceSqToTarget()) / GameLoop.sqrt(this.motion.x * this.motion.x + this.motion.z * this.motion.z);
                    final int halfTicks = ticksToTarget >> 1;
                    if (halfTicks != 0) {
                        this.motion.y = 48 / halfTicks >> 1;
                        continue;
                    }
                    this.motion.y = 0;
                    continue;
                }
                case 16408: {
                    // When not engaged, the operands are a direction index into the trig tables
                    // and a speed, and each table product is shifted right 8 bits to give x and z
                    // motion. When engaged, the opcode and both operands are skipped.
                    if (!this.owner.engaged) {
                        int direction = script[++this.pc];
                        final short speed = script[++this.pc];
                        // Direction -1 falls back to facingOverride and then to facing.
                        if (direction == -1) {
                            direction = this.facingOverride;
                        }
                        if (direction == -1) {
                            direction = this.facing;
                        }
                        this.motion.x = GameLoop.cosineTable[direction] * speed >> 8;
                        this.motion.z = GameLoop.sineTable[direction] * speed >> 8;
                        ++this.pc;
                        continue;
                    }
                    this.pc += 3;
                    continue;
                }
                case 16409: {
                    // Ends the loop with waitTicks negative, so later calls execute nothing.
                    this.waitTicks = -1;
                    continue;
                }
                default: {
                    // A frame instruction: pose, frame offset and wait count, consumed in that
                    // order.
                    this.pose = script[this.pc++];
                    this.frameOffset = script[this.pc++];
                    this.waitTicks = script[this.pc++];
                    // Waits are quadrupled for a spotted, unflipped unit in aiMode 2 that is
                    // moving horizontally; for example, 3 ticks become 12.
                    if (this.owner.spotted && !this.flipped && this.owner.aiMode == 2 && (this.motion.x != 0 || this.motion.z != 0)) {
                        this.waitTicks <<= 2;
                    }
                    continue;
                }
            }
        }
        if (this.pose != prevPose || this.frameOffset != prevFrameOffset) {
            // The high byte minus 1 is the image group, the low 7 bits are the row, and bit 7
            // mirrors; pose 645 (0x0285) gives group 1, row 5, mirrored.
            final short groupBits = (short)(this.pose & 0xFF00);
            final short row = (short)(this.pose & 0x7F);
            final int mirrored = ((this.pose & 0x80) != 0) ? 1 : 0;
            // The image is fetched only when the group changes, selected by group and the owner's
            // side.
            if (this.lastGroup != groupBits) {
                this.group = ((this.pose & 0xFF00) >> 8) - 1;
                this.sprite.setImage(FrameTable.getImage(this.group, this.owner.side));
            }
            this.lastGroup = groupBits;
            // Each record is six ints and a row holds frameCounts[group] records; with 4 per row,
            // row 2 and offset 1 give (2*4+1)*6 = 54.
            this.frameBase = row * AnimationPlayer.frameCounts[this.group] * 6 + this.frameOffset * 6;
            // Record fields 0 to 3 go to the bounds, and fields 4 and 5 go to the sprite offset.
            this.sprite.bounds.set(AnimationPlayer.frameData[this.group][this.frameBase], AnimationPlayer.frameData[this.group][this.frameBase + 1], AnimationPlayer.frameData[this.group][this.frameBase + 2], AnimationPlayer.frameData[this.group][this.frameBase + 3]);
            this.sprite.transform = ((mirrored != 0) ? 2 : 0);
            this.sprite.offset.x = AnimationPlayer.frameData[this.group][this.frameBase + 4];
            this.sprite.offset.y = AnimationPlayer.frameData[this.group][this.frameBase + 5];
        }
    }

    /**
     * Reads stream 20. For each group with an image id it reads an unsigned short record length,
     * an unsigned byte per-row count, then that many unsigned bytes widened to int.
     */
    private final void loadFrameData() {
        DataInputStream in = null;
        try {
            in = ResourceLoader.openStream(20);
            for (int i = 0; i < 18; ++i) {
                if (FrameTable.imageIds[i] != -1) {
                    AnimationPlayer.frameData[i] = new int[in.readUnsignedShort()];
                    AnimationPlayer.frameCounts[i] = in.readUnsignedByte();
                    for (int j = 0; j < AnimationPlayer.frameData[i].length; ++j) {
                        AnimationPlayer.frameData[i][j] = in.readUnsignedByte();
                    }
                }
            }
            in.close();
        }
        catch (Exception ex) {}
        // Set even when reading throws, so loading is tried only once and groups not yet reached
        // stay null.
        AnimationPlayer.dataLoaded = true;
    }
}
