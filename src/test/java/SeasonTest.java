/*
 * Plays whole seasons through the menus, each test taking up the screen and Settings the one
 * before left, so the methods run in name order. Every match starts with Phone.kickOff and is
 * forced to its end by Phone.finish, which sets the score and empties the last quarter's clock.
 * That lets each test choose the result. playTo then waits for the screen that follows. That
 * screen is 16, where standingsPage turns, after a season game; 15 for an outcome text; or 14 for
 * the next fixture. The assertions read the stage, standings, flags and outcome text ids the game
 * records.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Three 5-game seasons from the main menu, in the order the methods are named: one won through the
 * play-off, one lost in it, one that misses it. Each match is ended at its last whistle with the
 * score the test needs.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SeasonTest {
    @BeforeClass
    public static void start() {
        Phone.start(null);
    }

    @Test
    public void a_afterEachGameTheRoundIsPlayedAndTheStandingsRankByLosses() {
        Phone.choose(0);
        Phone.waitForState(12);
        while (Settings.homeIndex != 0) {   // the top-rated team, first among those with as few losses
            Phone.press(Phone.LEFT);
        }
        // Two rows down, RIGHT must change Settings.phase to 1 before FIRE starts the season.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT);
        assertEquals(1, Settings.phase);
        Phone.press(Phone.FIRE);
        Phone.waitForState(14);
        // Starting a season sets flag 0x8000, which d and e check is clear again once a season
        // ends.
        assertTrue(Settings.isSet(0x8000));
        // The first opponent is kept to check that the next fixture brings a different one.
        CharData opponent = Settings.awayTeam;
        playTo(21, 7, 16);
        assertEquals(1, Settings.stageState);
        // The round played with the match leaves 16 results, none of them a draw.
        assertEquals(16, LeagueData.gameCount);
        for (int i = 0; i < LeagueData.gameCount; i++) {
            assertTrue(LeagueData.homeScores[i] != LeagueData.awayScores[i]);
        }
        // Every ordered pair is checked, so each pair is tested both ways; for example, with a[2]
        // = 1 and b[2] = 3 the pair holds only if a[6] < b[6].
        for (int i = 0; i < LeagueData.playerCount; i++) {
            for (int j = 0; j < LeagueData.playerCount; j++) {
                byte[] a = LeagueData.buildPlayerStats(i);
                byte[] b = LeagueData.buildPlayerStats(j);
                assertTrue(a[2] >= b[2] || a[6] < b[6]);
            }
        }
        // RIGHT turns the standings to page 1; right soft then leads on to the next fixture.
        Phone.press(Phone.RIGHT);
        assertEquals(1, GameLoop.standingsPage);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForState(14);
        assertNotSame(opponent, Settings.awayTeam);
    }

    @Test
    public void b_theSeasonIsContinuedAfterARestart() {
        CharData opponent = Settings.awayTeam;
        // Left soft leaves the fixture for the main menu; the fields are cleared, and load must
        // bring back the season with one match played.
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForState(3);
        LeagueData.gameCount = 0;
        Settings.playCount = 0;
        Settings.flags = 0;
        Settings.load();
        assertEquals(16, LeagueData.gameCount);
        assertEquals(1, Settings.playCount);
        // Row 0 now goes straight to the fixture, state 14, not team select, and the opponent must
        // be the very same object.
        Phone.choose(0);
        Phone.waitForState(14);
        assertSame(opponent, Settings.awayTeam);
    }

    @Test
    public void c_fourMoreWinsQualifyAndTwoPlayOffRoundsEndInTheChampion() {
        // Games 2 to 4 are wins that keep stageState at 1; the fifth win sets it to 3 and flag 32.
        for (int game = 2; game < 5; game++) {
            playTo(14, 10, 16);
            assertEquals(1, Settings.stageState);
            Phone.press(Phone.RIGHT_SOFT);
            Phone.waitForState(14);
        }
        playTo(14, 10, 16);
        assertEquals(3, Settings.stageState);
        assertTrue(Settings.isSet(32));
        Phone.press(Phone.RIGHT_SOFT);
        // After the fifth game, right soft shows outcome text 4194483, then goes on to the next
        // fixture.
        Phone.waitForState(15);
        assertEquals(4194483, GameLoop.outcomeText);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForState(14);
        // "2 rounds": the first play-off win leads to the final.
        assertFalse(Settings.isSet(0x40));
        // One-point wins are enough: the first sets 0x40 and leads to another fixture, and the
        // second ends on outcome text 4194481.
        playTo(28, 27, 14);
        assertTrue(Settings.isSet(0x40));
        playTo(28, 27, 15);
        assertEquals(4194481, GameLoop.outcomeText);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForState(3);
        // Once the season is won, its flags are clear and the menu is back to five rows.
        assertFalse(Settings.isSet(0x18000));
        assertEquals(5, GameLoop.itemCount);
    }

    @Test
    public void d_aPlayOffDefeatEliminates() {
        startSeason();
        for (int game = 0; game < 5; game++) {
            playTo(14, 10, 16);
            Phone.press(Phone.RIGHT_SOFT);
            // The first four wins lead back to a fixture, and the fifth to the outcome screen.
            Phone.waitForState(game < 4 ? 14 : 15);
        }
        assertEquals(4194483, GameLoop.outcomeText);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForState(14);
        // A single defeat after qualifying ends the season, with stageState 4.
        playTo(3, 10, 15);
        assertEquals(4, Settings.stageState);
        assertEquals(4194482, GameLoop.outcomeText);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForState(3);
        assertFalse(Settings.isSet(0x8000));
    }

    @Test
    public void e_fiveDefeatsMissThePlayOffs() {
        startSeason();
        for (int game = 0; game < 4; game++) {
            // Four defeats lead on to the next fixture; the fifth goes to state 15 with outcome
            // 4194364.
            playTo(3, 10, 16);
            Phone.press(Phone.RIGHT_SOFT);
            Phone.waitForState(14);
        }
        playTo(3, 10, 15);
        assertEquals(4194364, GameLoop.outcomeText);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForState(3);
        assertFalse(Settings.isSet(0x8000));
    }

    /** Starts a new season with the team and settings team select shows, up to its first fixture. */
    private static void startSeason() {
        Phone.choose(0);
        Phone.waitForState(12);
        // FIRE accepts team select as it stands, with whatever team and phase the earlier tests
        // left.
        Phone.press(Phone.FIRE);
        Phone.waitForState(14);
    }

    /** Plays the fixture's match to the given score and waits for the screen that follows it. */
    private static void playTo(int us, int them, int next) {
        // kickOff reaches the first play call, and finish then forces the last whistle.
        Phone.kickOff();
        Phone.finish(us, them);
        Phone.waitForState(next);
    }
}
