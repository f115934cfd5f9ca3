/*
 * Caches per-team images for the 18 slots in imageIds, loading each through
 * ResourceLoader.loadTinted with that team's 192 bytes from imageData. initImages sizes the cache,
 * and loadImageData reads the team data from a resource stream. preloadLayer fills one layer's
 * slots in slotOrder until the worker is asked to stop, and getImage loads any slot still missing
 * on first use. clearImages empties the cache but keeps the arrays.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class FrameTable {
    
    /**
     * Indexed [team][slot]; team 0 uses the home data and team 1 the away data read by
     * loadImageData.
     */
    private static Image[][] images = null;
    /**
     * 192 bytes per team, as four 48-byte blocks, passed whole to loadTinted.
     */
    private static byte[][] imageData = null;
    private static int imageCount = 0;

    public static final int[] imageIds = {
        2293772, 2293774, 2293771, 2293760, 2293777,
        2293776, 2293762, 2293764, 2293761, 2293768,
        2293770, 2293769, 2293773, 2293766, 2293765,
        2293775, 2293763, 2293767
    };

    /**
     * The order preloadLayer visits slots in; each slot from 0 to 17 appears once.
     */
    public static final int[] slotOrder = {
        0, 8, 3, 6, 12, 7, 15, 4, 13, 14, 5, 16, 11, 10, 2, 9, 1, 17
    };

    public static final void initImages() {
        imageCount = imageIds.length;
        images = new Image[2][imageCount];
    }

    /**
     * loadImageData must run first, because imageData[team] is read without a null check. Slots 13
     * and 14 are never preloaded and come only through getImage.
     */
    public static final void preloadLayer(int layer) {
        for (int index = 0; index < imageCount; index++) {
            // bit "slot" of the -380 mask tells which layer a slot is preloaded with
            if ((-380 >> slotOrder[index] & 1) == layer && imageIds[slotOrder[index]] != -1
                    && slotOrder[index] != 13 && slotOrder[index] != 14) {
                for (int team = 0; team < 2; team++) {
                    images[team][slotOrder[index]] = ResourceLoader.loadTinted(imageIds[slotOrder[index]], imageData[team], 0);
                    EANCAAFB08Midlet.collectGarbage();
                    // Returns as soon as the worker is asked to stop, even between the two teams, so
                    // the rest load later through getImage.
                    if (WorkerThread.shouldStop()) {
                        return;
                    }
                }
            }
        }
    }

    public static final Image getImage(int index, int team) {
        // A slot still empty after loading falls back to slot 0 of the same team, which may also
        // be null.
        if (images[team][index] == null) {
            images[team][index] = ResourceLoader.loadTinted(imageIds[index], imageData[team], 0);
            EANCAAFB08Midlet.collectGarbage();
        }

        if (images[team][index] != null) {
            return images[team][index];
        } else {
            return images[team][0];
        }
    }

    public static final void clearImages() {
        // The arrays stay allocated, so getImage reloads any slot on demand afterwards.
        for (int team = 1; team >= 0; --team) {
            for (int index = imageCount - 1; index >= 0; --index) {
                images[team][index] = null;
            }
        }

        EANCAAFB08Midlet.collectGarbage();
    }

    // Reads the per-team colour data: 48-byte blocks picked by the team settings
    public static final void loadImageData() {
        try {
            // The home team uses index 1 of offsetA and offsetB, and the away team uses index 0.
            int homeOffsetA = Settings.homeTeam.offsetA[1];
            int homeOffsetB = Settings.homeTeam.offsetB[1];
            int homeOffsetC = Settings.homeTeam.offsetC;
            int awayOffsetA = Settings.awayTeam.offsetA[0];
            int awayOffsetB = Settings.awayTeam.offsetB[0];
            int awayOffsetC = Settings.awayTeam.offsetC;
            DataInputStream stream = ResourceLoader.openStream(2228224);
            // On the first call the two leading 48-byte blocks go to offsets 0 and 96, and team 1
            // starts as a copy. Later calls skip those bytes and keep what was read before.
            if (imageData == null) {
                imageData = new byte[2][192];
                stream.read(imageData[0], 0, 48);
                stream.read(imageData[0], 96, 48);
                System.arraycopy(imageData[0], 0, imageData[1], 0, imageData[0].length);
            } else {
                stream.skipBytes(96);
            }

            // Offsets count 48-byte blocks from the mark just after those 96 bytes, so offsetA 3
            // reads resource bytes 240 to 287. Each team's offsetA block fills 48..95, offsetC
            // fills 144..191 and offsetB fills 0..47, replacing the first leading block, so only
            // 96..143 keeps the shared data.
            stream.mark(ResourceLoader.getResourceSize(2228224));
            stream.skipBytes(48 * homeOffsetA);
            stream.read(imageData[0], 48, 48);
            stream.reset();
            stream.skipBytes(48 * homeOffsetC);
            stream.read(imageData[0], 144, 48);
            stream.reset();
            stream.skipBytes(48 * homeOffsetB);
            stream.read(imageData[0], 0, 48);
            stream.reset();
            stream.skipBytes(48 * awayOffsetA);
            stream.read(imageData[1], 48, 48);
            stream.reset();
            stream.skipBytes(48 * awayOffsetC);
            stream.read(imageData[1], 144, 48);
            stream.reset();
            stream.skipBytes(48 * awayOffsetB);
            stream.read(imageData[1], 0, 48);
            stream.close();
            return;
        } catch (Exception e) {
            return;
        }
    }
}
