/*
 * Writes known values into Settings and LeagueData, saves them, sets the fields to other values
 * and loads them back, asserting each value returns. saveLeague with load covers the season and
 * career, and saveProgress with loadProgress covers the match in progress.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * What the record stores keep: each save is read back after its store is closed and opened again.
 */
public class SaveTest {
    @BeforeClass
    public static void start() {
        Phone.start(null);
    }

    @Test
    public void theSeasonAndTheCareerComeBackOnLoad() {
        // setTeams takes indices into LeagueData.players, as the checks after load show.
        Settings.setTeams(3, 7);
        Settings.phase = 2;
        Settings.playCount = 4;
        Settings.setFlag(0x8000, true);
        Settings.gamesPlayed = 9;
        LeagueData.gameCount = 1;
        LeagueData.pairHomeIds[0] = 3;
        LeagueData.homeScores[0] = 21;
        Settings.saveLeague();
        // The fields are set to other values here, so each match below can only come from the
        // store.
        Settings.setTeams(0, 1);
        Settings.phase = 0;
        Settings.playCount = 0;
        Settings.flags = 0;
        Settings.gamesPlayed = 0;
        LeagueData.gameCount = 0;
        LeagueData.homeScores[0] = 0;
        Settings.load();
        assertEquals(LeagueData.players[3], Settings.homeTeam);
        assertEquals(LeagueData.players[7], Settings.awayTeam);
        assertEquals(2, Settings.phase);
        assertEquals(4, Settings.playCount);
        // After load, isSet(0x18000) must hold, though only 0x8000 was set before the save.
        assertTrue(Settings.isSet(0x18000));
        assertEquals(9, Settings.gamesPlayed);
        assertEquals(1, LeagueData.gameCount);
        assertEquals(21, LeagueData.homeScores[0]);
    }

    @Test
    public void theMatchInProgressComesBackWhenContinued() {
        Settings.scores[0] = 14;
        Settings.scores[1] = 3;
        Settings.timeLeftMs = 61000;
        Settings.quarter = 2;
        Settings.down = 2;
        // A negative value checks that the saved position keeps its sign.
        Settings.centerY = -1920;
        Settings.saveProgress();
        Settings.scores[0] = 0;
        Settings.timeLeftMs = 0;
        Settings.quarter = 0;
        Settings.down = 0;
        Settings.centerY = 0;
        Settings.loadProgress();
        assertEquals(14, Settings.scores[0]);
        assertEquals(3, Settings.scores[1]);
        assertEquals(61000, Settings.timeLeftMs);
        assertEquals(2, Settings.quarter);
        assertEquals(2, Settings.down);
        assertEquals(-1920, Settings.centerY);
    }
}
