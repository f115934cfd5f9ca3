/*
 * Starts the MIDlet with no record-store or JAD arguments and skips the logo (state 1) and the
 * title (state 2) with one fire key each. The main menu must then come up with text 4194318 on the
 * selected row, in under the 3 s each screen stays alone.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.app.Headless;

public class StartTest {
    @Test
    public void loadsThenKeysSkipTheLogoAndTitleToTheMainMenu() {
        Headless.main(new String[] {"--usesystemclassloader", "EANCAAFB08Midlet"});
        Phone.waitForState(1);
        assertTrue(GameLoop.resourcesLoaded);
        long shown = System.currentTimeMillis();
        Phone.press(Phone.FIRE);
        Phone.waitForState(2);
        Phone.press(Phone.FIRE);
        Phone.waitForState(3);
        // Logo and title each stay 3 s without a key.
        assertTrue(System.currentTimeMillis() - shown < 3000);
        assertEquals(4194318, GameLoop.mainMenuItems[GameLoop.selected + 1]);
    }
}
