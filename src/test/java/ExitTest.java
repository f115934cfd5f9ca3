/*
 * Drives the exit prompt through the Phone helper. The left soft key opens state 17 with prompt
 * 4194310, and pressing it again there returns to state 3 with the loop still running. The right
 * soft key at the prompt ends the midlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExitTest {
    @Test
    public void exitAsksFirstNoReturnsToTheMenuYesEndsTheMidlet() {
        Phone.start(null);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForState(17);
        assertEquals(4194310, GameLoop.promptText);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForState(3);
        assertFalse(GameLoop.stopped);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForState(17);
        Phone.press(Phone.RIGHT_SOFT);
        // The canvas instance clears some time after the key press, so it is polled for up to five
        // seconds.
        long end = System.currentTimeMillis() + 5000;
        while (TextRenderer.instance != null && System.currentTimeMillis() < end) {
            Phone.sleep(20);
        }
        assertNull(TextRenderer.instance);
        assertTrue(GameLoop.stopped);
    }
}
