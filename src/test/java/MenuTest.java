/*
 * Drives the main menu of a headless phone started once for the class, one job per test. Each test
 * starts and ends at state 3, the main menu that Phone.start waits for, so each one begins there
 * whatever ran before it. Every step is a Phone.choose or Phone.press followed by
 * Phone.waitForState, which waits until the screen has settled. Because of that wait, the next key
 * never lands on a screen that is still fading in or loading. Some tests also read or set the
 * game's static fields, such as Settings flags or TextRenderer's line lengths.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The menu jobs, each from the main menu and back to it. Rows without a continue entry: 0 new
 * game, 1 quick game, 2 options, 3 settings, 4 about; options: 0 help, 1 instructions, 2 squad,
 * 3 statistics, 4 reset statistics.
 */
public class MenuTest {
    @BeforeClass
    public static void start() {
        // null passes no JAD properties file, so the main menu has five rows, as
        // moreGamesIsHiddenWithoutItsProperty checks.
        Phone.start(null);
    }

    @Test
    public void settingsToggleOnLeftRightAndBackSavesThem() {
        // Row 3 opens settings, state 5; the keys then change three rows in turn: RIGHT on the
        // first, LEFT on the second, RIGHT on the third.
        Phone.choose(3);
        Phone.waitForState(5);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT);
        // Masking compares just these three bits, whatever the other flags hold.
        assertEquals(4 | 8 | 0x2000, Settings.flags & (4 | 8 | 0x2000));
        // Left soft leaves settings for the main menu, and the reload below checks that leaving
        // wrote the flags.
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForState(3);
        // A restart reads the flags back from their record store.
        Settings.flags = 0;
        Settings.load();
        // Since flags was zeroed just before load, a match can only come from the record store.
        assertEquals(4 | 8 | 0x2000, Settings.flags & (4 | 8 | 0x2000));
    }

    @Test
    public void teamSelectBacksOutToTheMainMenu() {
        // Row 0 is new game here, as this menu has no continue entry; it opens team select, state
        // 12, and left soft backs out of it.
        Phone.choose(0);
        Phone.waitForState(12);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForState(3);
    }

    @Test
    public void helpAndInstructionsScroll() {
        // Options rows 0 (help) and 1 (instructions) take the same path; help settles in state 9
        // and instructions in state 10, and both return to options, state 6.
        int[] rows = {0, 1};
        for (int i = 0; i < rows.length; i++) {
            Phone.choose(2);
            Phone.waitForState(6);
            Phone.choose(rows[i]);
            Phone.waitForState(rows[i] == 0 ? 9 : 10);
            assertTrue(TextRenderer.scrollable);
            // DOWN is held for 20 frames, 800 ms of sleep, before it is released, and scrollPos
            // must then have moved past 0.
            TextRenderer.instance.keyPressed(Phone.DOWN);
            Phone.frames(20);
            TextRenderer.instance.keyReleased(Phone.DOWN);
            assertTrue(TextRenderer.scrollPos > 0);
            // Right soft returns from the text page to options, and left soft from options to the
            // main menu.
            Phone.press(Phone.RIGHT_SOFT);
            Phone.waitForState(6);
            Phone.press(Phone.LEFT_SOFT);
            Phone.waitForState(3);
        }
    }

    @Test
    public void squadListsYourRosterAndOpensAPlayer() {
        Phone.choose(2);
        Phone.waitForState(6);
        // Options row 2 opens the squad list, state 11, which must hold more than one entry so
        // DOWN has somewhere to move.
        Phone.choose(2);
        Phone.waitForState(11);
        assertTrue(GameLoop.itemCount > 1);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitForState(19);
        // The player page must show the entry of playerSlots row 0 at the index the list selected.
        assertEquals(LeagueData.playerSlots[0][GameLoop.selectedPlayer], GameLoop.player);
        assertTrue(GameLoop.player.getName().length() > 0);
        // Backing out takes three soft keys: player page to list (11), list to options (6),
        // options to main menu (3).
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForState(11);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForState(6);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForState(3);
    }

    @Test
    public void resetStatisticsAsksFirstAndSavesTheZeros() {
        // Non-zero counts give the reset something to clear.
        Settings.gamesPlayed = 3;
        Settings.gamesWon = 2;
        Phone.choose(2);
        Phone.waitForState(6);
        // Statistics, options row 3, opens state 8, and its right soft key returns to options.
        Phone.choose(3);
        Phone.waitForState(8);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForState(6);
        // Reset statistics, row 4, asks first in state 17; left soft declines and leaves
        // gamesPlayed at 3.
        Phone.choose(4);
        Phone.waitForState(17);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForState(6);
        assertEquals(3, Settings.gamesPlayed);
        Phone.choose(4);
        Phone.waitForState(17);
        // Right soft accepts the reset.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForState(6);
        // gamesPlayed is set back to 3 before load, so reading 0 shows the zeros came from the
        // record store and not from memory.
        Settings.gamesPlayed = 3;
        Settings.load();
        assertEquals(0, Settings.gamesPlayed);
        assertEquals(0, Settings.gamesWon);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForState(3);
    }

    @Test
    public void moreGamesIsHiddenWithoutItsProperty() {
        // Five rows: the five in the class comment, with no More games row, since this start
        // passed no JAD.
        Phone.waitForState(3);
        assertEquals(5, GameLoop.itemCount);
    }

    @Test
    public void pausingTheMidletHidesTheCanvasAndResumingReturnsToTheMenu() throws Exception {
        Phone.choose(2);
        Phone.waitForState(6);
        // pauseApp and startApp are called on the running instance through MicroEmulator's MIDlet
        // access, and paused is read right after each call.
        MIDletBridge.getMIDletAccess(EANCAAFB08Midlet.instance).pauseApp();
        assertTrue(GameLoop.paused);
        Phone.frames(5);
        MIDletBridge.getMIDletAccess(EANCAAFB08Midlet.instance).startApp();
        assertFalse(GameLoop.paused);
        // Resuming returns to the main menu, not to the options screen the pause left.
        Phone.waitForState(3);
    }

    @Test
    public void aWrappedLineKeepsTheCharacterBeforeALineFeed() {
        // The fifth 'x' overflows the line and is directly followed by a line feed. The loop's
        // frames lay out text too: this runs between two of them.
        Phone.betweenFrames(() -> {
            Bounds box = new Bounds();
            // The box is 4 pixels plus five x-widths wide; with a 6-pixel x, for example, that is
            // 4 + 5 * 6 = 34.
            box.set(0, 0, 4 + 5 * TextRenderer.mediumFont.charWidth('x'), 100);
            TextRenderer.layoutChars("xxxxx\nend".toCharArray(), TextRenderer.mediumFont, box, 0);
            assertEquals(5, TextRenderer.lineLengths[0] + TextRenderer.lineLengths[1]);
        });
    }
}
