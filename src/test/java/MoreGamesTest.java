/*
 * Starts the phone with a JAD that sets MoreGames_Impl to static. The tests check that the sixth
 * main-menu row opens its page, state 22, and that the about page, state 7, starts with the JAD's
 * version.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * With MoreGames_Impl=static the main menu has a sixth row, "More games", that opens a text page.
 */
public class MoreGamesTest {
    @BeforeClass
    public static void start() {
        Phone.start("src/test/resources/static.jad");
    }

    @Test
    public void theStaticEntryOpensItsPage() {
        assertEquals(6, GameLoop.itemCount);
        // Row 5 is the sixth row, after about at row 4.
        Phone.choose(5);
        Phone.waitForState(22);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForState(3);
    }

    @Test
    public void aboutShowsTheVersionOfTheJad() {
        Phone.choose(4);
        Phone.waitForState(7);
        // The version line is followed by a blank line.
        assertTrue(new String(GameLoop.textChars).startsWith("Version 1.0.0\n\n"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForState(3);
    }
}
