/*
 * Plays MIDI tracks on a background thread. requestTrack loads a track's bytes on first use and,
 * only when the run loop is blocked in wait, records the index and notifies it. run then stops the
 * current Player, builds a new one if the index changed, and starts it. The constructor must run
 * first, since it sets instance and the per-track arrays; until run first waits, waiting stays
 * true and requests only load data.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class MidiPlayer implements Runnable {
    public static InputStream trackStream;
    public static Player player;
    public static int requestedIndex;
    public static int currentIndex;
    public static byte[][] trackData;
    public static int[] trackOffsets;
    public static int[] trackLengths;
    public static int trackCount;
    /**
     * True whenever the run loop is not blocked in wait; requests arriving then are dropped.
     */
    public static boolean waiting;
    public static MidiPlayer instance;

    public MidiPlayer() {
        super();
        MidiPlayer.instance = this;
        MidiPlayer.trackCount = ResourceLoader.readSize(57);
        MidiPlayer.trackOffsets = new int[MidiPlayer.trackCount];
        MidiPlayer.trackLengths = new int[MidiPlayer.trackCount];
        MidiPlayer.trackData = new byte[MidiPlayer.trackCount][];
        for (int i = 0; i < MidiPlayer.trackCount; ++i) {
            MidiPlayer.trackLengths[i] = 0;
        }
        MidiPlayer.waiting = true;
        MidiPlayer.currentIndex = -1;
    }

    public static final void loadTrack(final int trackId) {
        // Only the low 16 bits index the arrays, while the full id goes to the loader; id 0x10003
        // uses slot 3.
        final int index = trackId & 0xFFFF;
        MidiPlayer.trackOffsets[index] = 0;
        MidiPlayer.trackData[index] = ResourceLoader.readBytes(trackId, 0, 0);
        MidiPlayer.trackLengths[index] = MidiPlayer.trackData[index].length;
    }

    public static final void requestTrack(final int trackId) {
        final int index = trackId & 0xFFFF;
        if (!Settings.isSet(4)) {
            return;
        }
        // A zero length marks a track not yet loaded, as the constructor sets for every slot.
        if (MidiPlayer.trackLengths[index] == 0) {
            loadTrack(trackId);
        }
        if (MidiPlayer.waiting) {
            return;
        }
        MidiPlayer.requestedIndex = index;
        // notify requires holding the instance's monitor, the same one run waits on.
        synchronized (MidiPlayer.instance) {
            MidiPlayer.instance.notify();
        }
    }

    public final void stopAndRelease() throws MediaException {
        MidiPlayer.player.stop();
        MidiPlayer.player.deallocate();
        MidiPlayer.player.close();
        MidiPlayer.player = null;
        // Resetting currentIndex forces the next request to build a new Player.
        MidiPlayer.currentIndex = -1;
        System.gc();
    }

    public final void run() {
        while (true) {
            try {
                while (true) {
                    synchronized (this) {
                        // Cleared under the lock, so a request sees it only once the thread waits.
                        MidiPlayer.waiting = false;
                        this.wait();
                    }
                    // Set right after waking, so requests made during player setup are dropped.
                    MidiPlayer.waiting = true;
                    // An index of -1 stops playback without releasing the Player.
                    if (MidiPlayer.requestedIndex == -1) {
                        MidiPlayer.player.stop();
                        continue;
                    }
                    if (MidiPlayer.player != null) {
                        MidiPlayer.player.stop();
                    }
                    // The same track is only restarted; a different one replaces the Player.
                    if (MidiPlayer.requestedIndex != MidiPlayer.currentIndex) {
                        if (MidiPlayer.player != null) {
                            this.stopAndRelease();
                        }
                        MidiPlayer.trackStream = new ByteArrayInputStream(MidiPlayer.trackData[MidiPlayer.requestedIndex], MidiPlayer.trackOffsets[MidiPlayer.requestedIndex], MidiPlayer.trackLengths[MidiPlayer.requestedIndex]);
                        MidiPlayer.player = Manager.createPlayer(MidiPlayer.trackStream, "audio/midi");
                        MidiPlayer.player.prefetch();
                        MidiPlayer.currentIndex = MidiPlayer.requestedIndex;
                    }
                    MidiPlayer.player.start();
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
