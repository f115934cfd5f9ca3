/**
 * Sampled sound data that GameLoop loads: the rows of resource 65537's tail, and the flag that a
 * new season sets.
 */
public final class SoundBank {
    /**
     * Starts empty rather than null, so length checks work before anything is loaded.
     */
    public static byte[][] data = new byte[0][];
    public static boolean resetPending;
}
