import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A single game and quick games, from the main menu to the match's end, in the order the methods
 * are named: each starts where the one before it stopped.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MatchTest {
    /**
     * One phone session serves every test in this class, so each test inherits the state the last
     * one left.
     */
    @BeforeClass
    public static void start() {
        Phone.start(null);
    }

    @Test
    public void a_newGameGoesFromTeamSelectThroughTheCoinTossToThePlayCall() {
        Phone.choose(0);
        Phone.waitForState(12);
        int team = Settings.homeIndex;
        // A right press on team select must change the home pick.
        Phone.press(Phone.RIGHT);
        assertTrue(team != Settings.homeIndex);
        Phone.press(Phone.FIRE);
        Phone.waitForState(14);
        assertNotSame(Settings.homeTeam, Settings.awayTeam);
        assertFalse(Settings.isSet(0x8000));
        Phone.kickOff();
        // Bit 65536 is set while a match is under way; f checks that the end clears it.
        assertTrue(Settings.isSet(65536));
        assertEquals(0, Settings.quarter);
    }

    @Test
    public void b_calledPlaysAreSnappedAndResolvedWhileTheClockRuns() {
        int plays = 0;
        // A play stopped by an incompletion or out of bounds gives back the part of a second it used.
        while (Settings.gameMode != 3 || plays < 3 || Settings.timeLeftMs == 180000 && plays < 12) {
            int down = Settings.down;
            int line = Settings.centerY;
            int side = Settings.activeSide;
            Phone.waitForPlayCall(Phone.FIRE);
            if (Settings.gameMode == 3) {
                plays++;
                // A play where the ball changed hands (movePoints) may end where it began.
                assertTrue(Settings.down != down || Settings.centerY != line || Settings.activeSide != side || BattleEngine.movePoints != 0);
            }
        }
        assertTrue(Settings.timeLeftMs < 180000);
        // A timeout ('#') at the play call is spent once per call.
        int timeouts = Settings.challenges;
        // A second '#' at the same call must not spend another timeout.
        Phone.press('#');
        Phone.press('#');
        assertEquals(timeouts - 1, Settings.challenges);
    }

    @Test
    public void c_aTouchdownScoresSixAndIsFollowedByItsConversion() {
        boolean converted = false;
        for (int plays = 0; !converted && plays < 100; plays++) {
            // Starting from the negated scores, adding the scores after the play leaves each
            // side's gain.
            int[] points = {-Settings.scores[0], -Settings.scores[1]};
            int side = Settings.activeSide;
            boolean converting = Settings.gameMode == 2;
            boolean kicking = Settings.gameMode == 1;
            // Refilling the clock keeps the period from ending mid-search.
            Settings.timeLeftMs = 180000;
            Phone.waitForPlayCall(Phone.FIRE);
            // The CPU kicks off with no play call, so a call after its conversion or field goal
            // also takes in the kick-off, whose return may score for either side.
            boolean twoPlays = BattleEngine.battleMode == 1 && !kicking;
            points[0] += Settings.scores[0];
            points[1] += Settings.scores[1];
            for (int i = 0; i < 2; i++) {
                // On its own, one play adds 0, 1, 2, 3 or 6 points to either side.
                assertTrue(twoPlays || points[i] == 0 || points[i] == 1 || points[i] == 2 || points[i] == 3 || points[i] == 6);
            }
            if (converting) {
                assertTrue(twoPlays || points[side] <= 2);
                converted = true;
            } else if (points[0] == 6 || points[1] == 6) {
                // A touchdown leaves the scorer with the ball, in conversion mode 2 and down 4.
                assertEquals(2, Settings.gameMode);
                assertEquals(4, Settings.down);
                assertEquals(6, points[Settings.activeSide]);
            } else if (Settings.gameMode == 3) {
                assertTrue(Settings.down <= 3);
                // Downs count from 0, so 3 is 4th down. The ball changes sides only with a fresh
                // 1st down.
                assertTrue(Settings.activeSide == side || Settings.down == 0);
            }
        }
        assertTrue(converted);
    }

    @Test
    public void d_quitKeepsTheMatchAndTheLearnedCallsUntilItIsContinued() {
        // These marker values show that the saved match, not a fresh one, comes back.
        Settings.scores[1] = 10;
        ChoiceMenu.weights[0][0] = 77;
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForState(3);
        int clock = Settings.timeLeftMs;
        int down = Settings.down;
        int line = Settings.centerY;
        // A restart reads the flags and the learned calls back from their record stores.
        Settings.flags = 0;
        ChoiceMenu.savedStatsPending = false;
        Settings.load();
        assertTrue(ChoiceMenu.savedStatsPending);
        assertTrue(Settings.isSet(65536));
        // The live match is clobbered, so continuing must reload every field.
        Settings.scores[1] = 0;
        Settings.timeLeftMs = 0;
        Settings.down = -1;
        ChoiceMenu.weights[0][0] = 0;
        Phone.choose(0);
        Phone.waitForPlayCall(0);
        assertEquals(10, Settings.scores[1]);
        assertEquals(clock, Settings.timeLeftMs);
        assertEquals(down, Settings.down);
        assertEquals(line, Settings.centerY);
        assertEquals(77, ChoiceMenu.weights[0][0]);
    }

    @Test
    public void e_halftimeAndOvertimeFollowTheLastWhistleOfTheirPeriods() {
        // Quarter 1 is the second; ending it must bring halftime, 3 timeouts and a nearly full
        // clock.
        Settings.quarter = 1;
        Settings.timeLeftMs = 0;
        Settings.challenges = 0;
        Phone.waitForPlayCall(Phone.FIRE);
        assertEquals(2, Settings.quarter);
        assertEquals(3, Settings.challenges);
        assertTrue(Settings.timeLeftMs > 170000);
        Settings.quarter = 3;
        Settings.timeLeftMs = 0;
        // A tie when quarter 3 (the fourth) ends must lead into overtime: quarter 4, 1 timeout, a
        // scrimmage 1st down, 1800000 ms.
        Settings.scores[0] = 7;
        Settings.scores[1] = 7;
        Phone.waitForPlayCall(Phone.FIRE);
        assertEquals(4, Settings.quarter);
        assertEquals(1, Settings.challenges);
        assertEquals(3, Settings.gameMode);
        assertEquals(0, Settings.down);
        assertEquals(1800000, Settings.timeLeftMs);
    }

    @Test
    public void f_theWinnerIsNamedAndTheGameCountsInTheCareer() {
        int played = Settings.gamesPlayed;
        int won = Settings.gamesWon;
        Phone.finish(20, 13);
        Phone.waitForState(3);
        assertTrue(Audio.message.endsWith(" Wins.\n 20 - 13"));
        assertEquals(played + 1, Settings.gamesPlayed);
        assertEquals(won + 1, Settings.gamesWon);
        // Finishing the match clears bit 65536.
        assertFalse(Settings.isSet(65536));
    }

    @Test
    public void g_aQuickGameDrawsAnOpponentAndCountsInTheCareerButNotInTheLeague() {
        int played = Settings.gamesPlayed;
        int leagueGames = leagueGames();
        Phone.choose(1);
        Phone.waitForState(14);
        // Bit 0x100 marks a quick game. It must not touch the teams' wins and losses.
        assertTrue(Settings.isSet(0x100));
        assertNotSame(Settings.homeTeam, Settings.awayTeam);
        Phone.kickOff();
        Phone.finish(0, 3);
        Phone.waitForState(3);
        assertEquals(played + 1, Settings.gamesPlayed);
        assertEquals(leagueGames, leagueGames());
        assertFalse(Settings.isSet(0x100));
    }

    @Test
    public void h_aTackleWithNoTacklerAfterAChangeOfPossessionIsStillAnnounced() {
        // Back at the menu, the last match's players are still there and the match loop is idle.
        BattleEngine.supportIndex = -1;
        BattleEngine.movePoints = 1;
        FootballGame.messageTarget = 0;
        Audio.message = "";
        FootballGame.showMessage(4194433);
        assertTrue(Audio.message.startsWith("Tackled by "));
    }

    @Test
    public void i_atTheGamesOwnPaceTheCpuSnapsOnlyAfterItsFortyUpdates() {
        Phone.choose(1);
        Phone.waitForState(14);
        Phone.press(Phone.FIRE);
        Phone.waitForState(20);
        while (GameLoop.state == 20) {
            Phone.press(Phone.FIRE);
        }
        // A 66 ms frame period slows the loop enough to time the CPU's wait; 1 is restored
        // afterwards for speed.
        GameLoop.framePeriod = 66L;
        // The CPU snaps its kick-off and its offence's plays; fire does the rest.
        while (GameLoop.state != 4 || GameLoop.loading || BattleEngine.battlePhase != 3
                || (Settings.gameMode == 1) != (Settings.activeSide == 0)) {
            Phone.press(Phone.FIRE);
        }
        long lineUp = System.currentTimeMillis();
        while (BattleEngine.battlePhase == 3) {
            Phone.sleep(1);
        }
        long snap = System.currentTimeMillis();
        GameLoop.framePeriod = 1L;
        // At 39 × 60 = 2340 ms, the bound leaves slack for timer granularity below the 66 ms
        // period.
        assertTrue(snap - lineUp > 39 * 60);
    }

    @Test
    public void j_aReturnedPuntIsCalledOnByTheSideThatCaughtIt() {
        changeOfHands(true);
    }

    @Test
    public void k_anInterceptionOrAFumbleRecoveredByTheOtherSideIsItsBall() {
        changeOfHands(false);
    }

    /**
     * Plays on with fire until a scrimmage play that changed hands, by a kick or not, ends in a
     * tackle or out of bounds, then checks that the side holding the ball calls the next play from
     * that spot, 1st and 10.
     */
    private static void changeOfHands(boolean kick) {
        long end = System.currentTimeMillis() + 240000;
        // The loop holds until a scrimmage (mode 3) result (phase 5) with an odd movePoints, ended
        // by command state 1 or 3, and a message that matches the kind of play sought.
        while (BattleEngine.battlePhase != 5 || BattleEngine.battleMode != 3 || BattleEngine.movePoints % 2 == 0
                || BattleEngine.commandState != 1 && BattleEngine.commandState != 3
                || Audio.message.indexOf("returns the kick") >= 0 != kick) {
            assertTrue(System.currentTimeMillis() < end);
            // Refilling the clock keeps the search from running into halftime or the end.
            Settings.timeLeftMs = 180000;
            // Quick taps for more plays: a tap begun before a play ended does not end its result.
            TextRenderer.instance.keyPressed(Phone.FIRE);
            Phone.sleep(20);
            TextRenderer.instance.keyReleased(Phone.FIRE);
            Phone.sleep(20);
        }
        int holder = Settings.activeSide;
        // cursorOffset is measured for sideIndex, so it is negated for the other side.
        int spot = BattleEngine.sideIndex == holder ? BattleEngine.cursorOffset : -BattleEngine.cursorOffset;
        Phone.waitForPlayCall(Phone.FIRE);
        assertEquals(holder, Settings.activeSide);
        assertEquals(spot, Settings.centerY);
        assertEquals(0, Settings.down);
        assertEquals(3, Settings.gameMode);
    }

    private static int leagueGames() {
        int games = 0;
        for (int i = 0; i < LeagueData.players.length; i++) {
            games += LeagueData.players[i].wins + LeagueData.players[i].losses;
        }
        return games;
    }

    @Test
    public void l_aGainIsCreditedOnce() {
        // A play that reaches its goal credits the target's points once, at the play call's spot.
        Phone.betweenFrames(() -> {
            BattleEngine.saveState();
            BattleEngine.movePoints = 0;
            BattleEngine.supportIndex = -1;
            BattleEngine.pendingTarget = BattleEngine.attackerIndex = 0;
            BattleEngine.slideOffset = BattleEngine.lastUnitType.gridX;
            BattleEngine.units[0].bestTarget = 1;
            int points = BattleEngine.units[0].queued;
            BattleEngine.restoreState();
            // The target's queue must grow by exactly one.
            assertEquals(points + 1, BattleEngine.units[0].queued);
        });
    }

    @Test
    public void l_theLanesOfAFormationRunInOrderAcrossTheField() {
        // At a play call the lanes are still those of the last play's formation.
        while (BattleEngine.battleMode != 3 || (BattleEngine.lastUnitType.width & 1) != 0) {
            Phone.waitForPlayCall(Phone.FIRE);
        }
        int[] lanes = BattleEngine.laneXPositions;
        for (int i = 1; i < lanes.length; i++) {
            // Each step between lanes must have the sign of the first-to-last span (lanes 0 to
            // 14); equal lanes pass.
            assertTrue((lanes[i] - lanes[i - 1]) * (lanes[14] - lanes[0]) >= 0);
        }
    }

    @Test
    public void m_aPasserWithNoRusherFreeHoldsAndAMirroredZoneStillRunsLeftToRight() {
        Phone.betweenFrames(() -> {
            MobController ai = BattleEngine.units[Settings.activeSide * 8].ai;
            for (int i = 0; i < 8; i++) {
                // Making every opposing unit unready leaves no rusher free.
                BattleEngine.units[(Settings.activeSide ^ 1) * 8 + i].ready = false;
            }
            // Mode 7 holding in the pocket, its pass delay not yet run out.
            ai.script = new int[] {4096};
            ai.scriptPos = 0;
            ai.mode = 7;
            ai.subMode = 4;
            ai.boundLeft = 1000;
            ai.tick();
            assertEquals(ai.entity.pos.z, ai.destY);
            // A box from 4 steps left to 10 right of the ball, for a formation facing the other way.
            ai.script = new int[] {4106, -4, 10, -5, 5, 4096};
            ai.scriptPos = 0;
            ai.mode = 1;
            BattleEngine.facingDirection = -1;
            ai.tick();
            // Facing -1 turns the box into -10 to 4 steps, at 64 units a step: -640 and +256.
            assertEquals(Settings.cameraYaw - 640, ai.boundLeft);
            assertEquals(Settings.cameraYaw + 256, ai.boundRight);
        });
    }

    @Test
    public void m_aFarUnitsMeetingPointIsForeseenAndALostTackleIsFullyRecoveredFrom() {
        Phone.betweenFrames(() -> {
            Unit unit = BattleEngine.units[Settings.activeSide * 8 + 1];
            Unit other = BattleEngine.units[(Settings.activeSide ^ 1) * 8 + 1];
            // 12000 apart in z, at 10 a frame on both axes: 600 frames on.
            unit.pos.x = other.pos.x = 0;
            unit.pos.z = -6000;
            other.pos.z = 6000;
            unit.vel.x = unit.vel.z = 10;
            Point point = unit.predictPosition(other);
            assertEquals(6000, point.x);
            assertEquals(0, point.y);
            // Held so long that the next resolution surely puts it down, in mode 3.
            int ticks = BattleEngine.turnTicks;
            unit.setMode(1);
            unit.targetIndex = other.index;
            unit.actionStep = 1;
            unit.idleFrames = 300;
            BattleEngine.turnTicks = 100;
            unit.updateAI();
            unit.updateAI();
            // turnTicks is restored before asserting, so a failure does not leak into later tests.
            BattleEngine.turnTicks = ticks;
            assertEquals(3, unit.aiMode);
            assertTrue(unit.timer >= 25);
        });
    }

    @Test
    public void n_aLongPassKickOverthrowAndEndZoneFoulLandAlongTheirOwnLines() {
        // At the play call, with the loop held between two frames.
        Phone.betweenFrames(() -> {
            // A pass beyond the passer's range falls short on the line from him to his receiver.
            Unit passer = BattleEngine.units[0];
            passer.pos.x = 0;
            passer.pos.z = 4000;
            Unit receiver = BattleEngine.units[1];
            receiver.pos.x = 0;
            receiver.pos.z = -9700;
            receiver.vel.x = 0;
            receiver.vel.z = 0;
            ShotController.launch(0, 1);
            ShotController.setState(0x200);
            // The aim point should be within 200 of the passer's z minus his radius.
            assertTrue(Math.abs(ShotController.aimY - (4000 - passer.getRadius())) < 200);
            // A kick meter stopped 40 pixels past its 20-pixel maximum kicks less than 40 pixels far.
            RaceView.verticalMode = true;
            RaceView.sliderMax = 1280;
            // The meter counts 64 units per pixel: 40 pixels past the maximum is 2560.
            RaceView.swingOffset = 1280 + 64 * 40;
            // In int arithmetic, 40 * 10 / 7 * 192 is 10944.
            assertTrue(RaceView.getJitter() > Settings.centerY - 40 * 10 / 7 * 192);
            // Interference on him in the end zone, from the 1-yard line, moves the ball toward the goal.
            int line = Settings.centerY;
            // -9408 is 49 × 192 and the goal line is at -9600 (50 × 192), so the bound keeps the
            // ball inside the last yard.
            Settings.centerY = -9408;
            BattleEngine.pendingEventType = 4;
            RaceView.overlayFlags = 0x14;
            RaceView.overlayTimer = 0;
            RaceView.tickOverlay();
            assertTrue(BattleEngine.savedDepth < -9408 && BattleEngine.savedDepth > -9600);
            Settings.centerY = line;
            BattleEngine.pendingEventType = 0;
            BattleEngine.saveState();
        });
    }

    @Test
    public void o_aCpuPlayPickWithNoUnitFittingItsRecordStillPicksOne() throws Exception {
        byte[][] records = ChoiceMenu.cellRecords;
        int side = Settings.activeSide;
        // Each record is 12 bytes, all -1.
        ChoiceMenu.cellRecords = new byte[records.length][12];
        for (byte[] record : ChoiceMenu.cellRecords) {
            Arrays.fill(record, (byte) -1);   // a cost mask that no unit has
        }
        Settings.activeSide = 1;
        // The pick runs on a daemon thread with a 10 s join, so an endless pick fails the test
        // instead of hanging the run.
        Thread pick = new Thread(() -> ChoiceMenu.pickOpponentItem(0));
        pick.setDaemon(true);
        pick.start();
        pick.join(10000);
        // Records and side are restored before asserting, so later tests see the real ones even on
        // failure.
        ChoiceMenu.cellRecords = records;
        Settings.activeSide = side;
        assertFalse(pick.isAlive());
    }

    @Test
    public void o_bANewZoneFormationSendsTheNearestUnitsLeftToItsSlots() {
        long end = System.currentTimeMillis() + 240000;
        boolean[] checked = {false};
        while (!checked[0]) {
            assertTrue(System.currentTimeMillis() < end);
            Settings.timeLeftMs = 180000;
            TextRenderer.instance.keyPressed(Phone.FIRE);
            Phone.sleep(20);
            TextRenderer.instance.keyReleased(Phone.FIRE);
            Phone.betweenFrames(() -> {
                // In a play, with all seven of the focus unit's teammates free to take a slot.
                if (BattleEngine.battlePhase == 4 && ableTeammates() == 7) {
                    // Setting zoneType to -1 makes assignZones lay out a new zone formation.
                    FootballGame.zoneType = -1;
                    FootballGame.assignZones();
                    Unit[] units = FootballGame.formationUnits;
                    for (int i = 0; i < 7; i++) {
                        Point slot = new Point();
                        slot.x = units[i].ai.destX;
                        slot.y = units[i].ai.destY;
                        for (int k = i + 1; k < 7; k++) {
                            // Units must come out nearest first: none is closer to slot i than
                            // unit i.
                            assertTrue(units[i].distanceSqTo(slot) <= units[k].distanceSqTo(slot));
                        }
                    }
                    checked[0] = true;
                }
            });
            Phone.sleep(20);
        }
        // This returns to a play call, where the next test expects to start.
        Phone.waitForPlayCall(Phone.FIRE);
    }

    private static int ableTeammates() {
        int focus = BattleEngine.focusIndex;
        int able = 0;
        // There are 16 units, 8 per side. An invalid focus counts no teammates.
        for (int i = 0; GameLoop.isValidIndex(focus) && i < 16; i++) {
            if (i != focus && BattleEngine.units[i].side == BattleEngine.units[focus].side && BattleEngine.units[i].ai.isIdleReady()) {
                able++;
            }
        }
        return able;
    }
}
