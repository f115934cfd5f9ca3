/*
 * Runs one ball's flight as a state machine held entirely in static fields. The launching methods
 * place the ball, set velocity, timer and a state code, and update, called once per frame, moves
 * it through step and decides who ends up with it through finishShot, intercept, fallback or
 * deflect. State codes are single bits; state 0 means a unit holds the ball and hides both
 * sprites, and 512 is the idle state left by init and cancel. init must run before any other
 * method, because all of them use currentPos, velocity and the sprites, which release sets to
 * null.
 */
import javax.microedition.lcdui.Image;

public final class ShotController {
    /**
     * Current shot state as a single bit value; update and step dispatch on it. setState ties
     * sprite visibility to it being nonzero.
     */
    public static int state;
    /**
     * Index into BattleEngine.units of the unit the flight is aimed at, or -1 for none;
     * getCurrentTarget reads it only in states 2, 4 and 8.
     */
    public static int targetIndex;
    /**
     * Frames left, counted down once per step call; pickups in states 1, 64 and 128 and
     * checkReception wait until it reaches 0.
     */
    public static int timer;
    /**
     * Shooter's move chance stored by launch; getPower, getSpread and the animation choice use it
     * only in state 2.
     */
    public static int power;
    /**
     * Set the first frame the ball enters the 384 to 960 ring around the receiver, so the pause
     * and countdown start once per pass; launch clears it.
     */
    public static boolean hitRecorded;
    /**
     * Frames until the receiver plays its attack; countdown is how many more frames the defender
     * must spend within 960 of the ball before it is commanded.
     */
    public static int pauseTimer;
    public static int countdown;
    /**
     * Remaining frames of a state 8 lead shot; update divides the remaining x and z gap by it, so
     * the ball reaches the target when it hits zero.
     */
    public static int steps;

    /**
     * Frame count from FootballGame recorded by finishShot when a unit takes the ball.
     */
    public static int catchFrame;
    /**
     * Landing point of the current throw; aimY holds a z coordinate, not a height.
     */
    public static int aimX;
    public static int aimY;

    /**
     * Three images copied from GameLoop.images; update shows frames[anim] on the ball.
     */
    public static Image[] frames;
    public static Sprite ballSprite;
    /**
     * Ground marker; update keeps it at the ball's x and z with y 0.
     */
    public static Sprite crosshair;

    /**
     * init makes currentPos the same object as startPos and as ballSprite.pos, so every change to
     * currentPos moves the ball sprite.
     */
    public static Point3 startPos;
    public static Point3 currentPos;
    /**
     * Per-frame displacement; step and the state 8 branch lower y by 12 each frame.
     */
    public static Point3 velocity;

    /**
     * One-element out buffer that Unit.findNearest fills with the defender's squared distance to
     * the receiver.
     */
    public static int[] scratch = new int[1];

    /**
     * Builds the ball and ground-marker sprites from GameLoop.images, which must already hold
     * three images. The controller starts in state 512 with the ball at rest at the origin and
     * both sprites hidden.
     */
    public static final boolean init() {
        startPos = new Point3();
        velocity = new Point3();

        frames = new Image[3];
        frames[0] = GameLoop.images[0];
        frames[1] = GameLoop.images[1];
        frames[2] = GameLoop.images[2];

        // Both sprites draw from frames[0] and pick an 8 by 8 tile by region: the ball at x 0, the
        // marker at x 32, each offset by 4,4 so the position is the tile centre.
        ballSprite = new Sprite(frames[0], null, null, null, null);
        ballSprite.pos = startPos;
        ballSprite.bounds.setRegion(0, 0, 8, 8);
        ballSprite.offset.setOffset(4, 4, true);

        crosshair = new Sprite(frames[0], null, null, null, null);
        crosshair.bounds.setRegion(32, 0, 8, 8);
        crosshair.offset.setOffset(4, 4, true);
        crosshair.drawFirst = true;

        state = 512;
        targetIndex = -1;
        power = 256;
        hitRecorded = false;
        aimY = aimX = catchFrame = steps = countdown = pauseTimer = timer = 0;
        currentPos = startPos;
        startPos.z = startPos.y = startPos.x = 0;
        velocity.z = velocity.y = velocity.x = 0;
        ballSprite.visible = crosshair.visible = false;
        return true;
    }

    /**
     * After this, any method other than init throws NullPointerException on the nulled fields.
     */
    public static final void release() {
        frames = null;
        ballSprite = null;
        crosshair = null;
        startPos = null;
        currentPos = null;
        velocity = null;
    }

    /*
     * Per-frame update, dispatched on the current shot state.
     */
    public static final void update() {
        // While BattleEngine has focus or turnLock is nonzero, the ball, timer and sprites stay
        // frozen for the frame.
        if (BattleEngine.hasFocus || BattleEngine.turnLock != 0) {
            return;
        }

        // anim chooses the ball image and spinVariant the 8-pixel tile column in the sprite update
        // below.
        int anim = 0;
        int spinVariant = 0;

        Unit unit;
        switch (state) {
            case 1:
            case 64:
            case 128: {
                // States 1, 64 and 128: the ball keeps moving, and once timer is 0 and commands
                // are idle the nearest eligible unit picks it up.
                step();
                if (timer != 0 || !BattleEngine.isCommandIdle()) {
                    break;
                }

                int nearest = -1;
                int dist = 0;
                // Scans all 16 units for the nearest with aiMode 0 within 192 (36864 is 192
                // squared), with the ball no more than 576 above it, and in bounds; on equal
                // distance the lower index wins because the comparison is strict.
                for (int i = 0; i < 16; i++) {
                    unit = BattleEngine.units[i];
                    if (unit.aiMode != 0) {
                        continue;
                    }
                    int d = GameLoop.distanceSq(currentPos.x, currentPos.z,
                            unit.pos.x, unit.pos.z);
                    if (d <= 36864 && (d < dist || nearest == -1)
                            && currentPos.y <= unit.pos.y + 576
                            && unit.isInBounds()) {
                        nearest = i;
                        dist = d;
                    }
                }

                if (nearest == -1) {
                    break;
                }

                unit = BattleEngine.units[nearest];
                // With no move points left while an escort index is set, a pickup by the side in
                // possession ends the play at the ball's spot with battle mode 3.
                if (BattleEngine.movePoints == 0 && BattleEngine.escortIndex != -1
                        && unit.side == BattleEngine.sideIndex) {
                    setState(0x200);
                    BattleEngine.setBattleMode(3, currentPos.x, currentPos.z);
                    break;
                }

                // In game mode 2, a pickup by the side not in possession also ends the play
                // instead of changing possession.
                if (Settings.gameMode == 2 && unit.side != BattleEngine.sideIndex) {
                    setState(0x200);
                    BattleEngine.setBattleMode(3, currentPos.x, currentPos.z);
                    break;
                }

                // When a guard index is set, the picker becomes the rally unit and its z is
                // stored; isActive is set only if it is not on the active side.
                if (BattleEngine.guardIndex != -1) {
                    BattleEngine.rallyIndex = nearest;
                    BattleEngine.chargeLevel = unit.pos.z;
                    if (unit.side != Settings.activeSide) {
                        BattleEngine.isActive = true;
                    }
                }

                if (BattleEngine.battleMode == 1 || BattleEngine.escortIndex != -1) {
                    BattleEngine.shieldLevel = unit.pos.z;
                    BattleEngine.isActive = true;
                }

                // All checks above passed, so the picker takes the ball.
                finishShot(unit);
                break;
            }

            case 2:
                // State 2 is a pass from launch; checkReception decides the catch once timer, set
                // to half the flight, has run out.
                step();
                checkReception();
                break;

            case 4: {
                // State 4, from aimAtTarget, has no catch roll: the target takes the ball as soon
                // as it is within 192.
                step();
                unit = BattleEngine.units[targetIndex];
                int distToUnit = GameLoop.distanceSq(currentPos.x, currentPos.z,
                        unit.pos.x, unit.pos.z);
                if (distToUnit <= 36864) {
                    finishShot(unit);
                }
                break;
            }

            case 8: {
                // State 8 does not call step, so no boundary, block or bounce check runs. Each
                // frame covers 1/steps of the remaining gap: dx 600 with steps 3 moves 200, then
                // 400/2, then 200/1, and the last divide by 1 absorbs any rounding.
                unit = getCurrentTarget();
                if (unit == null) {
                    break;
                }

                int dx = unit.pos.x - currentPos.x;
                int dz = unit.pos.z - currentPos.z;
                currentPos.y += velocity.y - 6;
                velocity.y -= 12;
                currentPos.x += dx / steps;
                currentPos.z += dz / steps;
                steps--;

                if (steps == 0) {
                    finishShot(BattleEngine.units[targetIndex]);
                }
                break;
            }

            case 16:
                // A knocked ball (fallback or deflect) just flies; its bounce in step turns it
                // into a loose ball in state 1.
                step();
                break;

            case 32: {
                // Unit index 0 of the side opposite the active side, (activeSide ^ 1) * 8, takes the
                // ball once it is within 192 units.
                unit = BattleEngine.units[(Settings.activeSide ^ 1) * 8];
                // No step call here, so the ball stays where it is until the unit comes within
                // range.
                int distToStart = GameLoop.distanceSq(currentPos.x, currentPos.z,
                        unit.pos.x, unit.pos.z);
                if (distToStart <= 36864) {
                    dropOn(unit);
                }
                break;
            }

            case 256:
            case 512:
                // State 256 is a kick from kickAtGoal and 512 is idle; their outcomes are settled
                // inside step.
                step();
                break;

            default:
                // Unknown states, including 0 while a unit holds the ball, return before the
                // sprite update, so the ball image and marker are not refreshed.
                return;
        }

        // Animation frame selection and crosshair tracking

        int speedX2 = velocity.x * velocity.x;
        int speedY2 = velocity.y * velocity.y;
        int speedZ2 = velocity.z * velocity.z;

        // Pass image by power: 77 or less uses frame 2, 78 to 204 frame 1, higher keeps frame 0.
        if (state == 2) {
            if (power <= 77) {
                anim = 2;
            } else if (power <= 204) {
                anim = 1;
            }
        }

        if (state == 32) {
            anim = 0;
            spinVariant = 1;
        } else if (state == 16 || state == 0x200 || (state == 2 && power <= 77)) {
            if (velocity.x != 0 || velocity.y != 0 || velocity.z != 0) {
                spinVariant = BattleEngine.randomRange(0, 3);
            }
        } else if (speedZ2 >= 16 * speedX2) {
            spinVariant = 1;
        } else if (velocity.z > 0 && speedZ2 * 3 > speedX2) {
            spinVariant = velocity.x > 0 ? 0 : 2;
        } else if (speedY2 < 2304) {
            spinVariant = 3;
        } else if (velocity.x > 0) {
            spinVariant = velocity.y > 0 ? 2 : 0;
        } else {
            spinVariant = velocity.y > 0 ? 0 : 2;
        }

        ballSprite.image = frames[anim];
        // Tile column spinVariant·8 selects one of the ball's 8-pixel frames.
        ballSprite.bounds.setOffset(spinVariant * 8, 0, true);
        crosshair.pos.x = currentPos.x;
        crosshair.pos.y = 0;
        crosshair.pos.z = currentPos.z;
    }

    /*
     * Launches a shot from one unit toward the predicted position of
     * another unit, limited by the shooter's range.
     */
    public static final void launch(int shooterIndex, int targetIdx) {
        // Indices of 16 or more are ignored; there are 16 units.
        if (shooterIndex >= 16 || targetIdx >= 16) {
            return;
        }

        Unit shooter = BattleEngine.units[shooterIndex];
        Unit target = BattleEngine.units[targetIdx];

        currentPos.x = shooter.pos.x;
        // The ball starts 0x140 (320) above the shooter; the vy formula below returns that height.
        currentPos.y = shooter.pos.y + 0x140;
        currentPos.z = shooter.pos.z;
        BattleEngine.pendingTarget = targetIdx;
        power = shooter.computeMoveChance();
        target.guardIndex = target.computeAttackChance();

        int dist = GameLoop.sqrt(GameLoop.distanceSq(
                shooter.pos.x, shooter.pos.z, target.pos.x, target.pos.z));
        // First estimate at 256 units per frame, then the aim moves to the target's position
        // advanced by that many frames. For example dist 2560 gives 10 frames; vel.x 128 at speed
        // 512 gives tvx 256, a lead of 2560 in x.
        int frames = dist / 256;
        int targetSpeed = target.getSpeed();
        int tvx = (target.vel.x * targetSpeed) >> 8;
        int tvz = (target.vel.z * targetSpeed) >> 8;

        dist = GameLoop.sqrt(GameLoop.distanceSq(
                shooter.pos.x, shooter.pos.z,
                target.pos.x + frames * tvx, target.pos.z + frames * tvz));
        // A prediction under 256 away still gets one frame, keeping it nonzero for the velocity
        // divisions.
        frames = dist < 256 ? 1 : dist / 256;
        int targetX = target.pos.x + frames * tvx;
        int targetZ = target.pos.z + frames * tvz;

        // clamp to field bounds
        if (targetX > 5120) {
            targetX = target.pos.x - frames * tvx;
        } else if (targetX < -5120) {
            targetX = target.pos.x - frames * tvx;
        }
        if (targetZ < -11520) {
            targetZ = -11520 - frames * tvz;
        }

        // cap at shooter's power range
        if (dist > shooter.getRadius()) {
            targetX = shooter.pos.x + ((targetX - shooter.pos.x) * shooter.getRadius()) / dist;
            targetZ = shooter.pos.z + ((targetZ - shooter.pos.z) * shooter.getRadius()) / dist;
            dist = GameLoop.sqrt(GameLoop.distanceSq(
                    shooter.pos.x, shooter.pos.z, targetX, targetZ));
            frames = dist / 256;
        }

        aimX = targetX;
        aimY = targetZ;

        velocity.x = (targetX - currentPos.x) / frames;
        // vy = 320/frames + 6·frames. With gravity 12 and the 6 half-step, 6·frames brings the ball
        // back to launch height after exactly frames frames, and 320/frames makes up the 320 of
        // height added at launch. For example, frames 20 gives 16 + 120 = 136.
        velocity.y = 320 / frames - ((-12 * (frames / 2)));
        velocity.z = (targetZ - currentPos.z) / frames;

        // Half the flight must pass before checkReception starts resolving the catch.
        timer = frames >> 1;
        hitRecorded = false;
        pauseTimer = 0;
        countdown = 0;

        // The audio side receives the landing point and the target's threat value.
        Audio.startFlight(targetX, targetZ, target.assessThreat());

        setState(2);
        targetIndex = targetIdx;
    }

    /*
     * Calculate a throw/kick velocity toward a target unit.
     */
    public static final void aimAtTarget(int index) {
        Unit target = BattleEngine.units[index];
        setState(4);
        targetIndex = index;
        // flightTime is in 1/256 frames at a fixed z speed of 156: dz 1560 gives 2560, which is 10
        // frames. The target must lie at greater z, since velocity.z is always +156 and flightTime
        // is a divisor.
        int dz = target.pos.z - currentPos.z;
        int flightTime = dz * 256 / 156;

        currentPos.y = 0;
        velocity.x = 0;
        // Worked as 256/frames + 6·frames in 8.8 form: for flightTime 2560, 6553 + 15360 = 21913,
        // and shifting right by 8 gives vy 85, starting from y 0.
        velocity.y = 0x1000000 / flightTime - ((-12 * flightTime) >> 1);
        velocity.y = velocity.y >> 8;
        velocity.z = 156;
    }

    /*
     * Lead shot — calculates a velocity vector that intercepts a moving
     * target. Predicts the target's future position based on its
     * velocity and the projectile's travel time, then launches steps
     * toward that predicted position.
     */
    public static final void fire(int shooterIndex, int targetIdx) {
        // Fires only while BattleEngine reports commands idle; otherwise nothing changes.
        if (!BattleEngine.isCommandIdle()) {
            return;
        }

        BattleEngine.setFocusedUnit(-1);
        if (Settings.activeSide == 0) {
            BattleEngine.setActiveUnit(-1);
        }

        setState(8);
        targetIndex = targetIdx;
        Unit shooter = BattleEngine.units[shooterIndex];
        Unit target = BattleEngine.units[targetIdx];

        currentPos.x = shooter.pos.x;
        // Lead shots start 0x100 above the shooter.
        currentPos.y = shooter.pos.y + 0x100;
        currentPos.z = shooter.pos.z;

        int dist = GameLoop.sqrt(GameLoop.distanceSq(
                shooter.pos.x, shooter.pos.z, target.pos.x, target.pos.z));
        // Lead shots cover 196 units per frame. steps is the frame count, so the caller must
        // ensure the shooter and target are at least 196 apart, or frames is 0.
        int frames = dist / 196;

        // Second estimate aims at the target advanced by the first frame count using raw vel,
        // which unlike launch is not scaled by the target's speed.
        dist = GameLoop.sqrt(GameLoop.distanceSq(
                shooter.pos.x, shooter.pos.z,
                target.pos.x + frames * target.vel.x,
                target.pos.z + frames * target.vel.z));
        frames = dist / 196;

        int predictX = target.pos.x + frames * target.vel.x;
        int predictZ = target.pos.z + frames * target.vel.z;

        velocity.x = (predictX - currentPos.x) / frames;
        // vy is 12·(frames/2). With the half-step update in the state 8 branch, an even frames
        // count lands back at launch height: frames 10 gives vy 60, and the rises 54, 42 and so on
        // down to -54 sum to 0. Frames 7 gives vy 36 and ends 42 below.
        velocity.y = 0 / frames - ((-12 * (frames / 2)));
        velocity.z = (predictZ - currentPos.z) / frames;

        steps = frames;
    }

    /*
     * Releases the ball from the given unit in a random direction.
     */
    public static final void dropLoose(int index) {
        Unit unit = BattleEngine.units[index];
        BattleEngine.setFocusedUnit(-1);

        currentPos.x = unit.pos.x;
        currentPos.y = unit.pos.y + 0x140;
        currentPos.z = unit.pos.z;

        // The ball becomes loose and every unit gets state 6; timer 10 blocks any pickup for ten
        // frames, and turnLock 40 keeps update from running while it is nonzero.
        setState(1);
        BattleEngine.setAllUnitStates(6);
        timer = 10;
        BattleEngine.turnLock = 40;

        // A random index 0 to 7 selects a direction from GameLoop's tables, scaled by a speed of
        // 55 to 105 and shifted right by 8. The ball starts with no vertical speed, 320 above the
        // unit.
        int angle = BattleEngine.randomByte() & 7;
        int speed = BattleEngine.randomRange(55, 105);
        velocity.x = GameLoop.cosineTable[angle] * speed >> 8;
        velocity.y = 0;
        velocity.z = GameLoop.sineTable[angle] * speed >> 8;
    }

    /*
     * Kicks the ball from the focused unit toward a randomized point.
     */
    public static final void kickAtGoal() {
        int jitterX = 0;

        // Side 0 takes its x aim from RaceView.getJitter; otherwise getShake is used after
        // verticalMode is turned off.
        if (BattleEngine.sideIndex == 0) {
            jitterX = RaceView.getJitter();
        } else {
            RaceView.verticalMode = false;
            jitterX = RaceView.getShake();
        }

        // On down 4 the sideways aim grows 3.5 times: 200 becomes 700.
        if (Settings.down == 4) {
            jitterX = jitterX * 7 / 2;
        }

        // Landing depth is ±2 rows of 192 around the side's range in yards, moved by centerY and
        // 1920 further back.
        int targetZ = BattleEngine.randomRange(
                -(BattleEngine.getRangeYards(BattleEngine.sideIndex) + 2) * 192,
                -(BattleEngine.getRangeYards(BattleEngine.sideIndex) - 2) * 192)
                + Settings.centerY - 1920;

        // A focused unit must exist here; it is read before focus is cleared and then set to state
        // 6.
        Unit unit = BattleEngine.getFocusedUnit();
        BattleEngine.applyAttackPhase();
        BattleEngine.setFocusedUnit(-1);
        setState(256);
        unit.state = 6;

        currentPos.x = unit.pos.x;
        currentPos.y = 0;
        currentPos.z = unit.pos.z;

        int speed = BattleEngine.randomRange(192, 256);
        // frames is the z distance over a random speed of 192 to 256: dz 5000 at speed 250 is 20
        // frames. vy 6·frames then brings a ball launched from y 0 back to 0 after exactly that
        // many frames, for any frame count.
        int frames = Math.abs(targetZ - currentPos.z) / speed;
        velocity.x = (jitterX - currentPos.x) / frames;
        velocity.y = -frames * -12 >> 1;
        velocity.z = (targetZ - currentPos.z) / frames;
        timer = frames;
    }

    /*
     * Throws the ball from the given unit toward a randomized point,
     * then places the receiving unit near that point.
     */
    public static final void fireAt(Unit unit) {
        // The thrower becomes both the blocker and the escort.
        BattleEngine.blockerIndex = BattleEngine.escortIndex = unit.index;

        int landZ = 0;

        if (BattleEngine.sideIndex == 0) {
            landZ = RaceView.getJitter();
        } else {
            RaceView.verticalMode = true;
            landZ = RaceView.getShake();
        }

        // The two statusFlags bits shift the landing x by minus or plus 0x1040; the first bit wins
        // when both are set.
        int shapeOffset = 0;
        if ((unit.statusFlags & 0x100000) != 0) {
            shapeOffset = -0x1040;
        } else if ((unit.statusFlags & 0x80000) != 0) {
            shapeOffset = 0x1040;
        }

        int landX = 0;
        BattleEngine.applyAttackPhase();
        BattleEngine.setFocusedUnit(-1);
        setState(128);
        unit.state = 6;

        currentPos.x = unit.pos.x;
        currentPos.y = 0;
        currentPos.z = unit.pos.z;

        // A nonzero over-distance spreads the landing x by 768 to 1152 per unit of it, in a random
        // direction; otherwise the spread is up to (12 - rating7)·96, so rating7 8 gives up to
        // ±384.
        int distFromCentre = RaceView.getOverDistance(landZ);

        if (distFromCentre != 0) {
            landX = shapeOffset
                    + distFromCentre * BattleEngine.randomRange(768, 1152)
                            * (BattleEngine.randomBool() ? -1 : 1);
        } else {
            landX = shapeOffset
                    + BattleEngine.randomRange(0, (12 - unit.type.rating7) * 192 / 2)
                            * (BattleEngine.randomBool() ? -1 : 1);
        }

        // Same arc as kickAtGoal, with z speed 128 to 192.
        int zSpeed = BattleEngine.randomRange(128, 192);
        int frames = Math.abs(landZ - currentPos.z) / zSpeed;
        velocity.x = (landX - currentPos.x) / frames;
        velocity.y = -frames * -12 >> 1;
        velocity.z = (landZ - currentPos.z) / frames;

        timer = frames;
        BattleEngine.broadcastAction(6);

        aimX = landX;
        aimY = landZ;
        targetIndex = -1;

        // If the player's unit type is special, the receiver is the last of the enemy side's eight
        // units, (side ^ 1)·8 + 7; on side 1 it also becomes the active unit in state 6.
        int enemySide = BattleEngine.sideIndex ^ 1;
        if (BattleEngine.isSpecialType(BattleEngine.getPlayerUnitType())) {
            targetIndex = enemySide * 8 + 8 - 1;
            if (BattleEngine.sideIndex == 1) {
                BattleEngine.setActiveUnit(targetIndex);
                BattleEngine.getActiveUnit().state = 6;
            }
        }

        // With a receiver chosen, updateAim moves it near the landing point.
        updateAim();
    }

    public static final void cancel() {
        // setState makes the sprites visible for any nonzero state, so they are hidden after it.
        setState(0x200);
        ballSprite.visible = crosshair.visible = false;
        targetIndex = -1;
    }

    /**
     * Visibility follows the state: only state 0 hides the ball and marker.
     */
    public static final void setState(int newState) {
        state = newState;
        ballSprite.visible = crosshair.visible = newState != 0;
    }

    /**
     * Only states 2, 4 and 8 always have a valid targetIndex; every other state gives null.
     */
    public static final Unit getCurrentTarget() {
        switch (state) {
            case 2:
            case 4:
            case 8:
                return BattleEngine.units[targetIndex];
            default:
                return null;
        }
    }

    /*
     * Returns the shot power while a shot is charged (state 2), otherwise 256.
     */
    public static final int getPower() {
        if (state == 2) {
            return power;
        }
        return 256;
    }

    /*
     * Returns shot spread factor
     */
    public static final int getSpread() {
        // Outside state 2 power reads as 256, so spread is 256. Otherwise 205 to 255 gives 281,
        // 128 to 204 gives 307, and 127 or less gives 333.
        if (getPower() >= 256) {
            return 256;
        }

        if (getPower() > 204) {
            return 281;
        }

        if (getPower() > 127) {
            return 307;
        }

        return 333;
    }

    /*
     * Per-frame shot physics step.
     *
     * Advances the shot position by the velocity, applies gravity
     * (velocity.y -= 12), and handles intermediate events: leaving the
     * field sets the battle mode, a ground bounce reflects the velocity
     * with randomization.
     */
    public static final void step() {
        // The timer runs down even while the ball is at rest.
        if (timer != 0) {
            timer--;
        }

        // A ball at rest on the ground skips movement and every block, boundary and bounce check.
        if (velocity.x == 0 && velocity.y == 0 && velocity.z == 0
                && currentPos.y == 0) {
            return;
        }

        // Saves the position from before this frame in the shared scratchPoint3. The goal-line
        // check in state 256 uses that earlier height and x.
        Point3 prevPos = ResourceLoader.scratchPoint3;
        prevPos.x = currentPos.x;
        prevPos.y = currentPos.y;
        prevPos.z = currentPos.z;

        currentPos.x += velocity.x;
        // Position moves by vy - 6, the average of this frame's and the next frame's vertical
        // speed, before gravity takes 12 off vy.
        currentPos.y += velocity.y - 6;
        currentPos.z += velocity.z;
        velocity.y -= 12;

        if (BattleEngine.isCommandIdle()) {
            // A kick or a fireAt throw lower than 640 can be blocked by a guarded unit on the side
            // opposite the active side whose squared distance to its target is under 0x64000 (640
            // squared). Only the first such unit counts; the ball pops up loose with timer 50
            // holding off pickups.
            if ((state == 256 || state == 128) && currentPos.y < 640) {
                int base = (Settings.activeSide ^ 1) * 8;
                for (int i = base; i < base + 8; i++) {
                    if (BattleEngine.units[i].isGuarded()
                            && BattleEngine.units[i].distanceSqToTarget() < 0x64000) {
                        if (Settings.activeSide == 1) {
                            BattleEngine.setActiveUnit(i);
                        }
                        setState(1);
                        velocity.x = BattleEngine.randomRange(-175, 175);
                        velocity.y = 100;
                        velocity.z = BattleEngine.randomRange(-175, 175);
                        BattleEngine.setAllUnitStates(6);
                        BattleEngine.broadcastAction(6);
                        timer = 50;
                        break;
                    }
                }
            }
        }

        // field boundary checks

        if (BattleEngine.isCommandIdle() && state != 0x200) {
            if (currentPos.x > 5120 || currentPos.x < -5120
                    || currentPos.z > 11520 || currentPos.z < -11520) {
                int action = 6;

                switch (state) {
                    // mySide is 0 when the active side has possession and atZpos is 0 for positive
                    // z. Past |z| 9600, a matching pair gives 5, or 9 in battle mode 1, and a
                    // mismatch gives 9. Shallower exits give 2 and add a move point when bit 2 of
                    // the fallback target's width is set.
                    case 1: {
                        action = 6;
                        if (currentPos.z > 9600 || currentPos.z < -9600) {
                            int mySide = Settings.activeSide == BattleEngine.sideIndex ? 0 : 1;
                            int atZpos = currentPos.z > 0 ? 0 : 1;
                            if (mySide == atZpos) {
                                action = BattleEngine.battleMode != 1 ? 5 : 9;
                            } else {
                                action = 9;
                            }
                        } else {
                            action = 2;
                            if ((BattleEngine.fallbackTargets[BattleEngine.sideIndex].width
                                    & 2) != 0) {
                                BattleEngine.movePoints += 1;
                            }
                        }
                        break;
                    }
                    case 64: {
                        Audio.hideSecondaryPanel();
                        if (currentPos.z > 9600 || currentPos.z < -9600) {
                            action = 9;
                        } else {
                            BattleEngine.setEventAt((byte) 5, currentPos.x,
                                    currentPos.z);
                            action = 2;
                        }
                        break;
                    }
                    // Out of bounds on a fireAt throw hands play to the other side and adds a move
                    // point; beyond -9600 in z it is action 9.
                    case 128:
                        Audio.hideSecondaryPanel();
                        BattleEngine.setCurrentSide(Settings.activeSide ^ 1);
                        BattleEngine.refreshUnitStates();
                        BattleEngine.movePoints++;
                        action = currentPos.z < -9600 ? 9 : 2;
                        break;
                    // Scored from the position before this frame: a kick still at 640 or higher
                    // with |x| within 592 gives 7, and any other exit gives 8. For example prevPos
                    // y 700 and x 300 gives 7.
                    case 256: {
                        if (prevPos.y >= 640) {
                            if (prevPos.x < -592 || prevPos.x > 592) {
                                action = 8;
                            } else {
                                action = 7;
                            }
                        } else {
                            action = 8;
                        }
                        break;
                    }
                    default:
                        break;
                }

                // A pass in state 2 leaving the field sets no battle mode here.
                if (state != 2) {
                    BattleEngine.setBattleMode(action, currentPos.x, currentPos.z);
                }
            }
        }

        // ground bounce

        if (currentPos.y < 0) {
            currentPos.y = 0;

            boolean throwBounce = state == 128 || state == 64 || state == 256;
            // A kick sets mode 8 on each ground contact while commands are idle, since case 256
            // leaves the state unchanged.
            if (state == 256 && BattleEngine.isCommandIdle()) {
                BattleEngine.setBattleMode(8, currentPos.x, currentPos.z);
            }

            // Cases fall through on purpose: a pass also hides the primary panel, a pass or
            // knocked ball also sets mode 6, and every case from 2 to 128 then becomes loose.
            // Unknown states return with y clamped to 0 and no damping.
            switch (state) {
                case 1:
                case 256:
                case 512:
                    break;
                case 2:
                    Audio.hidePrimaryPanel();
                case 16:
                    BattleEngine.setBattleMode(6, currentPos.x, currentPos.z);
                case 4:
                case 64:
                case 128:
                    setState(1);
                    break;
                default:
                    return;
            }

            // Horizontal speed keeps 45 to 125 percent and vertical speed reverses at 20 to 45
            // percent: vy -100 rolled at -30 becomes 30.
            velocity.x = velocity.x * BattleEngine.randomRange(45, 125) / 100;
            velocity.y = velocity.y * BattleEngine.randomRange(-45, -20) / 100;
            velocity.z = velocity.z * BattleEngine.randomRange(45, 125) / 100;

            // throwBounce was read before setState(1), so it reflects the state at impact, not the
            // new loose state.
            if (throwBounce) {
                // z roll: 0 reverses and divides by 5, 1 divides by 5, 2 to 5 divide by 3, and any
                // other roll keeps it. x roll: 1 or 2 divide by 3, 3 reverses and divides by 5.
                switch (BattleEngine.randomRange(0, 7)) {
                    case 0:
                        velocity.z = -velocity.z;
                        velocity.z /= 5;
                        break;
                    case 1:
                        velocity.z /= 5;
                        break;
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        velocity.z /= 3;
                        break;
                }

                switch (BattleEngine.randomRange(0, 3)) {
                    case 1:
                    case 2:
                        velocity.x /= 3;
                        break;
                    case 3:
                        velocity.x = -velocity.x;
                        velocity.x /= 5;
                        break;
                }
            } else {
                if (BattleEngine.randomBool()) {
                    velocity.x = -velocity.x;
                    velocity.x /= 3;
                }

                if (BattleEngine.randomBool()) {
                    velocity.z = -velocity.z;
                    velocity.z /= 3;
                }
            }

            // Components under 5 drop to 0, so the ball eventually rests with all zero and y 0,
            // and step's early return then stops it.
            if (Math.abs(velocity.x) < 5) {
                velocity.x = 0;
            }

            if (Math.abs(velocity.y) < 5) {
                velocity.y = 0;
            }

            if (Math.abs(velocity.z) < 5) {
                velocity.z = 0;
            }

            Audio.hideSecondaryPanel();
        }
    }

    /*
     * Checks the receiver and the nearest other unit while a pass is in
     * flight, and resolves the reception once the ball is close enough.
     */
    public static final void checkReception() {
        // The catch is only resolved after the timer launch set to half the flight has run out,
        // and while commands are idle.
        if (timer != 0) {
            return;
        }
        if (!BattleEngine.isCommandIdle()) {
            return;
        }

        Unit unit = BattleEngine.units[ShotController.targetIndex];
        int ballToReceiverSq = GameLoop.distanceSq(currentPos.x, currentPos.z, unit.pos.x,
                unit.pos.z);

        // findNearest returns the defender's index and writes its squared distance to the receiver
        // into scratch[0].
        int defenderIndex = unit.findNearest(scratch, true, false);
        int defenderToReceiverSq = scratch[0];
        Unit defender = BattleEngine.units[defenderIndex];
        int ballToDefenderSq = GameLoop.distanceSq(currentPos.x, currentPos.z, defender.pos.x,
                defender.pos.z);

        boolean cancel = false;

        // While the defender is more than 960 from the ball, is not flipped, pendingEventType is
        // not 4 and setting 8192 is on, a defender within 960 of an unthreatened receiver turns
        // toward it on a roll under 655 of 65536, roughly 1 percent a frame.
        if (ballToDefenderSq > 960 * 960) {
            if (!defender.anim.flipped && BattleEngine.pendingEventType != 4) {
                if (Settings.isSet(8192)) {
                    if (defenderToReceiverSq < 960 * 960 && unit.assessThreat() == 0
                            && BattleEngine.randomRange(0, 65535) < 655) {
                        cancel = true;
                        defender.anim.facingOverride = defender.directionToIndex(unit.index);
                    }
                }
            }
        }

        // On the first frame inside the ring, pauseTimer 1 is taken down to 0 straight away below,
        // so the receiver plays its attack on that same frame; countdown starts at 1 to 4.
        if (ballToReceiverSq <= 960 * 960 && ballToReceiverSq >= 384 * 384 && !hitRecorded) {
            hitRecorded = true;
            pauseTimer = 1;
            countdown = BattleEngine.randomRange(1, 4);
        }

        if (pauseTimer != 0 && --pauseTimer == 0) {
            unit.playAttack();
        }

        // Each frame the defender stays within 960 of the ball uses up one countdown step;
        // reaching 0 triggers its command.
        if (ballToDefenderSq <= 960 * 960) {
            if (countdown != 0 && --countdown == 0) {
                cancel = true;
            }
        }

        // The player's active unit is never given this command.
        if (cancel && defender.index != BattleEngine.activeIndex) {
            defender.command(65792);
        }

        if (ballToReceiverSq > 960 * 960) {
            return;
        }

        // The catch is resolved only once the ball is within 128 of the receiver.
        if (ballToReceiverSq > 128 * 128) {
            return;
        }

        Audio.hidePrimaryPanel();

        int action = 0;
        // A side-0 receiver becomes the active unit in state 6.
        if (unit.side == 0) {
            BattleEngine.setActiveUnit(targetIndex);
            unit.state = 6;
        }

        int takerIndex = -1;
        // findClosestPair writes two nearby unit indices to scratchPoint x and y, with -1 for
        // none.
        unit.findClosestPair(ResourceLoader.scratchPoint);
        int near1 = ResourceLoader.scratchPoint.x;
        int near2 = ResourceLoader.scratchPoint.y;

        // A roll at or below the receiver's attack chance is a clean catch. Otherwise a nearby
        // unit may flank in and deflect, and about 1 in 5 of those becomes an interception unless
        // down is 3.
        if (BattleEngine.randomByte() <= unit.computeAttackChance()) {
            action = 1;
            takerIndex = near1;
        } else {
            if (near1 != -1 && BattleEngine.randomByte() < BattleEngine.units[near1]
                    .computeFlankChance() && !BattleEngine.units[near1].isGuarded()) {
                action = 4;
                takerIndex = near1;
            }

            if (action == 0 && near2 != -1 && BattleEngine.randomByte() < BattleEngine.units[near2]
                    .computeFlankChance() && !BattleEngine.units[near2].isGuarded()) {
                action = 4;
                takerIndex = near2;
            }

            if (action == 4 && Settings.down != 3
                    && BattleEngine.randomByte() < 0x33) {
                action = 3;
            }
        }

        // No catch and no flank leaves the ball knocked back by fallback.
        if (action == 0) {
            action = 2;
        }

        // Game mode 2 never allows an interception; it turns into a deflection instead.
        if (Settings.gameMode == 2 && action == 3) {
            action = 4;
        }

        switch (action) {
            case 1:
                finishShot(unit);
                break;
            case 2:
                fallback();
                break;
            case 3:
                intercept(BattleEngine.units[takerIndex]);
                break;
            case 4:
                deflect(BattleEngine.units[takerIndex]);
                break;
        }
    }

    /*
     * Gives the ball to the unit that received it and ends the shot.
     */
    public static final void finishShot(Unit unit) {
        // The previous state is kept because setState(0) below overwrites it and the later checks
        // depend on it.
        int prev = state;

        // Outside battle mode 1, a loose ball or fireAt throw taken by a unit not on the active
        // side adds a move point unless the own side is open.
        if (BattleEngine.battleMode != 1
                && (prev == 1 || prev == 128)
                && unit.side != Settings.activeSide
                && !BattleEngine.isOwnSideOpen()) {
            BattleEngine.movePoints++;
        }

        BattleEngine.selectUnit(unit.index);
        unit.beginAttack();

        // A state 4 handoff from aimAtTarget skips applyAttackPhase.
        if (prev != 4) {
            BattleEngine.applyAttackPhase();
        }

        setState(0);
        targetIndex = -1;

        if (prev == 1 || prev == 64 || prev == 128) {
            BattleEngine.refreshUnitStates();
            BattleEngine.broadcastAction(8);
            Audio.hideSecondaryPanel();
        }

        // Own side open, taker on the blocker's side, ball past z 0x3c0 and no move points: mode 2
        // at the mirrored z, returning before catchFrame and timerRunning are set.
        if (BattleEngine.isOwnSideOpen()
                && unit.side == BattleEngine.units[BattleEngine.blockerIndex].side
                && currentPos.z > 0x3c0
                && BattleEngine.movePoints == 0) {
            BattleEngine.setBattleMode(2, currentPos.x, -currentPos.z);
            return;
        }

        if (prev == 2) {
            MidiPlayer.requestTrack(3735555);
        }

        // A pass or lead shot caught out of bounds sets mode 6 at the catcher's position.
        if (prev == 2 || prev == 8) {
            if (!unit.isInBounds()) {
                BattleEngine.setBattleMode(6, unit.pos.x, unit.pos.z);
            }
        }

        if (prev == 2) {
            BattleEngine.attackerIndex = unit.index;
        }

        catchFrame = FootballGame.getFrameCount();

        if (BattleEngine.battleMode == 1) {
            BattleEngine.timerRunning = true;
        }
    }

    /*
     * Knocks the ball away in a random backward direction.
     */
    public static final void fallback() {
        // Knocked backward toward -z at 75 to 150. The high timer is never reached; state 16 ends
        // at its bounce, not on the timer.
        setState(16);
        targetIndex = -1;

        velocity.x = BattleEngine.randomRange(-150, 150);
        velocity.y = BattleEngine.randomRange(-75, 64);
        velocity.z = BattleEngine.randomRange(-150, -75);
        timer = 10000;
    }

    /*
     * Lets the unit take the ball if it is in bounds, otherwise deflects it.
     */
    public static final void intercept(Unit unit) {
        // A unit out of bounds deflects the ball instead of taking it.
        if (!unit.isInBounds()) {
            deflect(unit);
            return;
        }

        setState(0);
        targetIndex = -1;
        BattleEngine.applyAttackPhase();
        BattleEngine.selectUnit(unit.index);
        unit.beginAttack();

        // Possession moves to the intercepting unit's side, a move point is added and turnLock 40
        // pauses update.
        BattleEngine.setCurrentSide(unit.side);
        BattleEngine.refreshUnitStates();
        BattleEngine.isActive = true;

        BattleEngine.broadcastAction(5);
        Audio.message = ResourceLoader.readString(4194459);
        Audio.showMessage(30);
        MidiPlayer.requestTrack(3735562);

        BattleEngine.attackerIndex = unit.index;
        BattleEngine.movePoints++;
        BattleEngine.turnLock = 40;
    }

    /*
     * Knocks the ball away forward off the given unit.
     */
    public static final void deflect(Unit unit) {
        // Unlike fallback, the ball goes forward at +75 to +150 in z, the device vibrates, and the
        // unit is recorded as secondaryTarget.
        setState(16);
        targetIndex = -1;
        BattleEngine.vibrateDevice(200);

        velocity.x = BattleEngine.randomRange(-150, 150);
        velocity.y = BattleEngine.randomRange(-75, 64);
        velocity.z = BattleEngine.randomRange(75, 150);

        BattleEngine.secondaryTarget = unit.index;
        timer = 10000;
    }

    /*
     * Places the unit at the ball's position and throws the ball on
     * toward a computed landing point.
     */
    public static final void dropOn(Unit unit) {
        BattleEngine.blockerIndex = unit.index;
        // Read before applyAttackPhase, so the branch below uses the value from before that call.
        boolean ownOpen = BattleEngine.isOwnSideOpen();

        BattleEngine.applyAttackPhase();
        BattleEngine.setFocusedUnit(-1);

        unit.state = 6;
        // The unit is moved onto the ball's spot on the ground before the throw is worked out.
        unit.pos.x = currentPos.x;
        unit.pos.y = 0;
        unit.pos.z = currentPos.z;

        int zSpeed = 0;
        int landZ = 0;
        int landX = 0;
        int frames = 0;

        // When the player's own side is open, the ball is thrown short, toward the front, with its
        // landing x clamped to 0–4800. The player's units are placed again at their own positions.
        if (ownOpen) {
            BattleEngine.randomRange(0, 5);

            int jitter;
            if (BattleEngine.sideIndex == 0) {
                jitter = RaceView.getJitter();
            } else {
                jitter = RaceView.getShake();
            }

            if (BattleEngine.sideIndex == 0) {
                BattleEngine.setActiveUnit(7);
            } else {
                BattleEngine.setActiveUnit(0);
            }

            // Landing x moves 64 for every 192 of jitter from 1920, clamped to 0 to 4800; landing
            // z is 960 plus the jitter, no lower than -2880. Jitter 960 gives x 2240 and z 1920.
            landX = 1920 + (jitter / 192) * 64;
            if (landX < 0) {
                landX = 0;
            } else if (landX > 4800) {
                landX = 4800;
            }

            landZ = 960 + jitter;
            if (landZ < -2880) {
                landZ = -2880;
            }

            zSpeed = 128;
            targetIndex = -1;

            // Each of the active side's eight units other than the active one is set again at its
            // own x and z.
            for (int j = Settings.activeSide * 8;
                    j != Settings.activeSide * 8 + 8;
                    j++) {
                if (BattleEngine.activeIndex == j) {
                    continue;
                }

                int x = BattleEngine.units[j].pos.x;
                int z = BattleEngine.units[j].pos.z;
                BattleEngine.units[j].setPosition(x, z);
            }
        } else {
            if (BattleEngine.sideIndex == 0) {
                landZ = RaceView.getJitter();
            } else {
                landZ = RaceView.getShake();
            }

            // In this branch the landing z is never above -2880.
            if (landZ > -2880) {
                landZ = -2880;
            }

            landX = 0;

            int shapeOffset = 0;
            if ((unit.statusFlags & 0x100000) != 0) {
                shapeOffset = -0x1040;
            } else if ((unit.statusFlags & 0x80000) != 0) {
                shapeOffset = 0x1040;
            }

            int targetDist = RaceView.getOverDistance(landZ);

            // Same spread as fireAt but wider, 960 to 1248 per unit of over-distance; the receiver
            // is the first unit of the other side.
            if (targetDist != 0) {
                landX = shapeOffset + targetDist * BattleEngine.randomRange(960, 1248)
                        * (BattleEngine.randomBool() ? -1 : 1);
            } else {
                landX = shapeOffset
                        + BattleEngine.randomRange(0, (12 - unit.type.rating7) * 192 / 2)
                                * (BattleEngine.randomBool() ? -1 : 1);
            }

            zSpeed = 192;
            targetIndex = (BattleEngine.sideIndex ^ 1) * 8;
            if (BattleEngine.sideIndex == 1) {
                BattleEngine.setActiveUnit(targetIndex);
            } else {
                BattleEngine.setActiveUnit(0);
            }

            BattleEngine.getActiveUnit().state = 6;
        }

        // Same arc as kickAtGoal. When the own side is open, the timer ends 5 frames early but
        // never below 1: frames 3 gives -2, raised to 1.
        frames = Math.abs(landZ - currentPos.z) / zSpeed;
        velocity.x = (landX - currentPos.x) / frames;
        velocity.y = -frames * -12 / 2;
        velocity.z = (landZ - currentPos.z) / frames;

        timer = frames - (ownOpen ? 5 : 0);
        if (timer < 1) {
            timer = 1;
        }

        aimX = landX;
        aimY = landZ;

        Audio.moveTo(landX, landZ, targetIndex);
        // setState(64) comes after the throw is set up, and updateAim then moves the receiver when
        // one was chosen.
        setState(64);
        updateAim();
    }

    /*
     * Moves the receiving unit to a point near the aim point, kept inside
     * the field, and passes the aim point on to the audio.
     */
    public static final void updateAim() {
        // The receiver is placed at the aim point moved by a random ±864 on each axis, then pulled
        // 320 inside any edge it crosses: jx 5500 becomes 4800.
        if (targetIndex != -1) {
            Unit unit = BattleEngine.units[targetIndex];
            int jxOrig = aimX;
            int jzOrig = aimY;
            int jx = 0;
            int jz = 0;

            if (jxOrig < 0) {
                jx = jxOrig + BattleEngine.randomRange(-864, 864);
                jz = jzOrig + BattleEngine.randomRange(-864, 864);
            } else {
                jx = jxOrig + BattleEngine.randomRange(-864, 864);
                jz = jzOrig + BattleEngine.randomRange(-864, 864);
            }

            if (jx < -5120) {
                jx = -5120 + 320;
            }

            if (jx > 5120) {
                jx = 5120 - 320;
            }

            if (jz < -11520) {
                jz = -11520 + 320;
            }

            if (jz > 11520) {
                jz = 11520 - 320;
            }

            unit.setPosition(jx, jz);
        }

        // Audio gets the aim point without the receiver's random offset.
        Audio.moveTo(aimX, aimY, targetIndex);
        MidiPlayer.requestTrack(3735555);
    }
}
