/**
 * Sampled sound data that GameLoop loads: the rows of resource 65537's tail, and the offsets and
 * lengths in 1/8 ms of the six sounds of resource 262144.
 */
public final class SoundBank {
    public static byte[][] data = new byte[0][];
    public static int[] offsets = new int[6];
    public static int[] durations = new int[6];
    public static boolean resetPending;
}
