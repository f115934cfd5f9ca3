/*
 * Reads each kind of data the game stores through ResourceLoader's static methods, with the game
 * already running in the headless phone. The kinds are text entries, images, palette-tinted
 * images, a tinted font, data streams, text files and music tracks. Entries are addressed by int
 * ids. Results are mostly checked by shape: a non-placeholder image, a stream's leading count, a
 * size that matches, or the MThd header of a track.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each kind of data file, read through ResourceLoader as the game reads it.
 */
public class ResourceTest {
    @BeforeClass
    public static void start() {
        Phone.start(null);
    }

    @Test
    public void theStringPageHoldsEveryTextId() {
        // The loop's frames select text entries too: read between two of them.
        Phone.betweenFrames(() -> {
            // Id 4194318 must read "New game", the id StartTest expects for the selected main-menu
            // row.
            assertEquals("New game", ResourceLoader.readString(4194318));
            // Every id from 4194304 to 4194486 inclusive, 183 entries, must select text other than
            // fallbackText.
            for (int id = 4194304; id <= 4194486; id++) {
                ResourceLoader.selectEntry(id);
                assertTrue(ResourceLoader.textBuffer != ResourceLoader.fallbackText);
            }
        });
    }

    @Test
    public void imagesDecodeAndPaletteImagesTakeTheirPalette() {
        Image logo = ResourceLoader.loadImage(47);
        // The logo must be neither the placeholder image nor 4 or fewer pixels wide.
        assertTrue(logo != ResourceLoader.placeholderImage && logo.getWidth() > 4);
        byte[] palette = new byte[256];
        // Entry 10 is read into a 256-byte buffer, must yield at least 36 bytes, and is then used
        // as the palette for entry 11.
        assertTrue(ResourceLoader.readResource(10, palette, 0, 0, 0) >= 36);
        assertNotNull(ResourceLoader.loadTinted(11, palette, 12));
        assertNotNull(ResourceLoader.loadTinted(2293760, new byte[192], 0));
    }

    @Test
    public void theMatchFontDrawsEveryGlyphInItsTint() {
        TintedFont font = new TintedFont(65539, 0x00FF00);   // the match's GameLoop.font is white
        // Each glyph is drawn alone on a 32-pixel-wide strip cleared to black, so every non-black
        // pixel came from that glyph.
        Image image = Image.createImage(32, font.getHeight());
        Graphics g = image.getGraphics();
        int[] rgb = new int[32 * font.getHeight()];
        for (char c = '!'; c <= '~'; c++) {   // each glyph but the space sets pixels, all in the tint
            g.setColor(0);
            g.fillRect(0, 0, 32, font.getHeight());
            font.drawChars(g, new char[] {c}, 0, 1, 0, 0, Graphics.TOP | Graphics.LEFT);
            image.getRGB(rgb, 0, 32, 0, 0, 32, font.getHeight());
            int lit = 0;
            for (int p = 0; p < rgb.length; p++) {
                // Green 0x00FF00 at level 255: 255 * 255 = 65025, shifted right by 8 gives 254, so
                // a lit pixel reads 0xFE00, with red and blue at 0.
                if ((rgb[p] & 0xFFFFFF) != 0) {
                    assertEquals("" + c, 0xFE00, rgb[p] & 0xFFFFFF);   // level 255 x 255 >> 8
                    lit++;
                }
            }
            assertTrue("" + c, lit > 0);
        }
    }

    @Test
    public void tablesAndBlockEntriesReadAsStreams() throws Exception {
        // Stream 40 begins with a short that must equal the length of LeagueData.players.
        DataInputStream teams = ResourceLoader.openStream(40);
        assertEquals(LeagueData.players.length, teams.readShort());
        DataInputStream formations = ResourceLoader.openStream(131074);
        assertTrue(formations.readByte() >= 2);
        // readBytes with 0, 0 must return the whole entry, as many bytes as getResourceSize
        // reports.
        assertEquals(ResourceLoader.getResourceSize(65537), ResourceLoader.readBytes(65537, 0, 0).length);
    }

    @Test
    public void textFilesAndMusicTracksLoad() {
        // The help text is sized first, then read into a char array of exactly that length.
        int length = ResourceLoader.getResourceSize(39);
        char[] help = new char[length];
        ResourceLoader.loadTextFile(39, help, 0, length);
        assertTrue(new String(help).trim().length() > 0);
        int tracks = ResourceLoader.readSize(57);
        assertTrue(tracks >= 11);
        byte[] track = ResourceLoader.readBytes(3735554, 0, 0);
        // A track must start with the standard MIDI file header "MThd".
        assertEquals("MThd", new String(track, 0, 4));
    }

    @Test
    public void aPaletteImageTakesEachColoursLevelFromItsFirstByte() {
        byte[] grey = new byte[768];   // level L to grey L * 255 >> 8, as a white tint shades it
        for (int i = 0; i < grey.length; i++) {
            // Each level takes three bytes, for example i = 384 gives L = 128, and 128 * 255 =
            // 32640 shifted right by 8 is grey 127.
            grey[i] = (byte) (i / 3 * 255 >> 8);
        }
        Image paletted = ResourceLoader.loadTinted(37, grey, 0);   // the match font: black, white
        Image shaded = ResourceLoader.loadShaded(37, 0xFFFFFF);
        int[][] rgb = new int[2][shaded.getWidth() * shaded.getHeight()];
        paletted.getRGB(rgb[0], 0, shaded.getWidth(), 0, 0, shaded.getWidth(), shaded.getHeight());
        shaded.getRGB(rgb[1], 0, shaded.getWidth(), 0, 0, shaded.getWidth(), shaded.getHeight());
        assertTrue(shaded != ResourceLoader.placeholderImage);
        // paletted is read with shaded's width and height, so equal arrays mean the palette path
        // and the shaded path give the same pixels.
        assertArrayEquals(rgb[1], rgb[0]);
    }
}
