import org.microemu.app.Headless;

/**
 * Starts the game's MIDlet inside MicroEmulator's headless phone, in this JVM and class loader, and
 * presses its keys. Each test class runs in a fresh JVM with its record stores in memory, so each
 * starts the game once, on an empty phone.
 */
public final class Phone {
    /**
     * These key codes go straight to the canvas's keyPressed and keyReleased.
     */
    public static final int UP = -1;
    public static final int DOWN = -2;
    public static final int LEFT = -3;
    public static final int RIGHT = -4;
    public static final int FIRE = -5;
    public static final int LEFT_SOFT = -6;
    public static final int RIGHT_SOFT = -7;

    /**
     * Starts the MIDlet with the given JAD properties file (or none) and waits for the main menu.
     */
    public static void start(String jad) {
        if (jad == null) {
            Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "EANCAAFB08Midlet"});
        } else {
            Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "EANCAAFB08Midlet", "--propertiesjad", jad});
        }
        waitForState(3);
        // From here the tests run the loop at a frame per millisecond, as fast as it ran before it
        // was paced; a test of the game's own pace sets GameLoop.framePeriod back for itself.
        GameLoop.framePeriod = 1L;
    }

    /** Moves the menu selection to the row and presses fire on it. */
    public static void choose(int row) {
        // This relies on GameLoop.selected following each press, which press gives frames to do.
        while (GameLoop.selected < row) {
            press(DOWN);
        }
        while (GameLoop.selected > row) {
            press(UP);
        }
        press(FIRE);
    }

    /** Presses and releases a key, leaving the loop a few frames for each. */
    public static void press(int keyCode) {
        betweenFrames(() -> TextRenderer.instance.keyPressed(keyCode));
        frames(3);
        betweenFrames(() -> TextRenderer.instance.keyReleased(keyCode));
        frames(3);
    }

    /**
     * Runs the action between two frames, such as a key event: a soft key that comes in while a
     * frame updates is cleared at the frame's end unread, and a test must not hang on that timing.
     * While this thread holds the loop's lock no frame starts, and once the loop waits or blocks on
     * that lock its frame is done.
     */
    public static void betweenFrames(Runnable action) {
        GameLoop loop = GameLoop.instance;
        synchronized (loop) {
            // This spins until the loop thread is sleeping, waiting or blocked on this lock. Then
            // its frame is over.
            while (loop.getState() == Thread.State.RUNNABLE) {
                Thread.yield();
            }
            action.run();
        }
    }

    /** From the fixture, tosses the coin, takes the first choice and waits for the first play call. */
    public static void kickOff() {
        press(FIRE);
        waitForState(20);
        waitForPlayCall(FIRE);
    }

    /**
     * Presses the key (0: none) until the match waits for a play call with no message up (a key
     * there only clears the message).
     */
    public static void waitForPlayCall(int keyCode) {
        // The wait is bounded at 60 s, and the failure reports the state and battle phase it stuck
        // in.
        long end = System.currentTimeMillis() + 60000;
        do {
            if (keyCode != 0) {
                press(keyCode);
            }
            frames(1);
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + GameLoop.state + " phase " + BattleEngine.battlePhase);
            }
        } while (GameLoop.state != 4 || GameLoop.loading || BattleEngine.battlePhase != 2 || BattleEngine.turnTicks == 0 || Audio.messageActive);
    }

    /** Runs the clock of the last quarter out with the given score and presses on to the match's end. */
    public static void finish(int us, int them) {
        Settings.scores[0] = us;
        Settings.scores[1] = them;
        // Quarters count from 0, so 3 is the last. With no time left, the match ends.
        Settings.quarter = 3;
        Settings.timeLeftMs = 0;
        long end = System.currentTimeMillis() + 60000;
        // Fire clears each screen until gameFinished. After 60 s it gives up without failing, and
        // the caller's waitForState then fails.
        while (!FootballGame.gameFinished && System.currentTimeMillis() < end) {
            press(FIRE);
        }
    }

    public static void frames(int count) {
        // This is 40 ms a frame whatever GameLoop.framePeriod is, so with a 1 ms period the loop
        // gets many frames.
        sleep(count * 40);
    }

    /** Waits until the screen state machine has settled in the given state. */
    public static void waitForState(int state) {
        long end = System.currentTimeMillis() + 20000;
        // GameLoop's statics read RaceView's layout, so it must not be touched before that exists.
        while (RaceView.bottomRect == null) {
            sleep(20);
        }
        // A state counts only once its fade has reached phase 1 and nothing is loading.
        while (GameLoop.state != state || GameLoop.fadePhase != 1 || GameLoop.loading) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + GameLoop.state + " instead of " + state);
            }
            sleep(20);
        }
        // A few more frames let the new screen run before the test acts on it.
        frames(3);
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The checked exception is wrapped so that callers need not declare it.
            throw new RuntimeException(e);
        }
    }
}
