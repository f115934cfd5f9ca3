/*
 * Reads resources from a source picked by bits of an int id: the record store when the sign bit is
 * set, a packed block file when bits 16 to 30 are non-zero, otherwise a resource file named by the
 * decimal id. Packed blocks come from a blockData window that prepareBlock fills and isBlockLoaded
 * checks, and openStream and loadBlock leave activeBuffer, activeOffset and activeLength
 * describing the current resource. Strings come from four cached pages, and PNG palettes are
 * recoloured, re-checksummed and restored after decoding. initialize must run first.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class ResourceLoader {
   /**
    * Set by selectEntry to the chars, start and length of the selected string, inside a cached
    * page or fallbackText.
    */
   public static char[] textBuffer;
   public static int textOffset;
   public static int textLength;
   public static char[] fallbackText = new char[]{'?', '?', '?'};
   public static char[] charBuffer = new char[256];
   /**
    * Offset and size of each block of the packed file read last, taken from its header; a header
    * may list at most 18 blocks.
    */
   private static int[] blockOffsets;
   private static int[] blockSizes;
   private static int loadedKey;
   /**
    * Absolute file offset where the blockData window starts; blockOffset subtracts it to place a
    * block inside the window.
    */
   private static int blockBase;
   private static byte[] blockData;
   /**
    * Set when a large record or file was read into blockData, so the window no longer holds
    * packed-file bytes.
    */
   private static boolean blockStale = false;
   /**
    * Four page slots of decoded chars, per-string start offsets and page key, where a key of -1
    * marks a free slot.
    */
   private static char[][] pageChars;
   private static short[][] pageIndex;
   private static int[] pageKeys;
   public static byte[] smallBuffer;
   /**
    * Describe the resource last opened by openStream or loadBlock; palette code rewrites these
    * bytes in place.
    */
   private static byte[] activeBuffer;
   private static int activeOffset;
   private static int activeLength;
   private static long[] crcTable;
   public static Image placeholderImage;
   public static char[] scratchChars;
   public static Point scratchPoint;
   public static Point3 scratchPoint3;
   public static Bounds scratchBounds;
   public static RecordStore recordStore;
   public static RecordEnumeration recordEnum;

   /**
    * Allocates the caches, draws a 4x4 outlined placeholder returned when image decoding fails,
    * preloads string page 65536 and fills the CRC table.
    */
   public static final void initialize() {
      blockOffsets = new int[18];
      blockSizes = new int[18];
      blockData = new byte[34816];
      loadedKey = -1;
      pageChars = new char[4][];
      pageIndex = new short[4][];
      pageKeys = new int[4];

      for(int slot = 0; slot < 4; ++slot) {
         pageKeys[slot] = -1;
      }

      smallBuffer = new byte[8192];
      placeholderImage = Image.createImage(4, 4);
      placeholderImage.getGraphics().setColor(16711935);
      placeholderImage.getGraphics().drawRect(0, 0, 3, 3);
      scratchChars = new char[32];
      scratchPoint = new Point();
      scratchPoint3 = new Point3();
      scratchBounds = new Bounds();
      ensurePage(65536);
      initCrcTable();
   }

   public static final void selectEntry(int id) {
      // The page key is built from the sign bit and the two upper bit fields of the id;
      // the low 12 bits index the string inside the page.
      int page = findPage(id & Integer.MIN_VALUE | (id & 0x7fc00000) >> 6 | (id & 0x3ff000) >> 12);
      // Example: id 0x00403005 gives page key 0x10003 and entry 5; the length is the gap to the
      // next stored offset, so entry + 1 must exist.
      int entry = id & 0xfff;
      if (page >= 0) {
         textBuffer = pageChars[page];
         textOffset = pageIndex[page][entry];
         textLength = pageIndex[page][entry + 1] - textOffset;
      } else {
         textBuffer = fallbackText;
         textOffset = 0;
         textLength = 3;
      }
   }

   public static final String readString(int id) {
      selectEntry(id);
      return new String(textBuffer, textOffset, textLength);
   }

   public static final void layoutText(int id, FontBase font, Bounds bounds, int anchor) {
      selectEntry(id);
      TextRenderer.layoutText(textBuffer, textOffset, textLength, font, bounds, anchor);
   }

   /**
    * Loads a string page into the first free slot unless already cached: a count n, then n + 1
    * shorts marking string starts and the final end, then ISO-8859-1 chars. Returns false only
    * when all four slots are taken; nothing here frees a slot after initialize.
    */
   public static final boolean ensurePage(int key) {
      if (findPage(key) >= 0) {
         return true;
      } else {
         int slot;
         if ((slot = findFreeSlot()) >= 0) {
            pageKeys[slot] = key;
            DataInputStream stream = openStream(key);

            try {
               short count = stream.readShort();
               pageIndex[slot] = new short[count + 1];

               for(int k = 0; k <= count; ++k) {
                  pageIndex[slot][k] = stream.readShort();
               }

               int charCount = pageIndex[slot][count] - pageIndex[slot][0];
               pageChars[slot] = new char[charCount];
               InputStreamReader reader;
               (reader = new InputStreamReader(stream, "ISO-8859-1")).read(pageChars[slot], 0, charCount);
               reader.close();
               return true;
            } catch (IOException e) {
               return true;
            }
         } else {
            return false;
         }
      }
   }

   private static final int findPage(int key) {
      for(int slot = 0; slot < 4; ++slot) {
         if (key == pageKeys[slot]) {
            return slot;
         }
      }

      return -1;
   }

   private static final int findFreeSlot() {
      for(int slot = 0; slot < 4; ++slot) {
         if (pageKeys[slot] == -1) {
            return slot;
         }
      }

      return -1;
   }

   /**
    * Builds the reflected CRC-32 table: each byte is shifted right eight times, XORing in
    * polynomial 0xEDB88320 whenever the bit shifted out was set.
    */
   private static final void initCrcTable() {
      crcTable = new long[256];

      for(int n = 0; n < 256; ++n) {
         long value = n;

         for(int bit = 0; bit < 8; ++bit) {
            if ((value & 1L) != 0L) {
               value = 0xedb88320L ^ value >> 1;
            } else {
               value >>= 1;
            }
         }

         crcTable[n] = value;
      }

   }

   private static final long updateCrc(long crc, byte[] data, int offset, int length) {
      long value = crc;

      for(int k = 0; k < length; ++k) {
         value = crcTable[(int)(value ^ (long)data[offset + k]) & 255] ^ value >> 8;
      }

      return value;
   }

   private static final int crc32(byte[] data, int offset, int length) {
      return (int)(updateCrc(4294967295L, data, offset, length) ^ 4294967295L);
   }

   /**
    * Reads a PNG id and count pairs of unsigned-byte index and short value into table, after
    * clearing entries 0 to 223, so table must reach the largest index read. Returns the PNG shaded
    * by tint, or null if the read fails.
    */
   public static final Image loadImageTable(int id, short[] table, int tint) {
      DataInputStream stream = openStream(id);
      int imageId;

      try {
         imageId = stream.readInt();
         int count = stream.readUnsignedByte();

         for(int k = 0; k < 224; ++k) {
            table[k] = 0;
         }

         for(int k = 0; k < count; ++k) {
            table[stream.readUnsignedByte()] = stream.readShort();
         }

         stream.close();
      } catch (IOException e) {
         return null;
      }

      return loadShaded(imageId, tint);
   }

   /**
    * Leaves activeBuffer, activeOffset and activeLength describing the whole resource for id. A
    * record or resource file of 8192 bytes or more is placed in blockData and sets blockStale,
    * which invalidates the cached block.
    */
   private static final void loadBlock(int id) {
      activeOffset = 0;
      if ((id & Integer.MIN_VALUE) != 0) {
         // Records of 8192 bytes or more go into blockData and mark it stale; smaller ones use
         // smallBuffer.
         activeLength = getRecordSize(0, id & 0xFFFF);
         if (activeLength < 8192) {
            activeBuffer = smallBuffer;
         } else {
            activeBuffer = blockData;
            blockStale = true;
         }

         readRecord(0, id & 0xFFFF, activeBuffer, activeOffset);
      } else if ((id & 2147418112) == 0) {
         // Plain file: openStream has set activeLength from the file's two-byte header.
         DataInputStream stream = openStream(id);

         try {
            if (activeLength < 8192) {
               activeBuffer = smallBuffer;
            } else {
               activeBuffer = blockData;
               blockStale = true;
            }

            stream.readFully(activeBuffer, activeOffset, activeLength);
            stream.close();
            return;
         } catch (IOException e) {
            return;
         }
      } else {
         // Packed block: after prepareBlock its bytes sit in the window at its offset minus
         // blockBase.
         prepareBlock(id);
         activeBuffer = blockData;
         activeLength = blockSizes[id & 0xFFFF];
         activeOffset = blockOffset(id & 0xFFFF);
      }

   }

   /**
    * Calls collectGarbage before decoding; any exception or out-of-memory error gives the
    * placeholder, so the result is never null.
    */
   public static final Image createImageSafe(byte[] data, int offset, int length) {
      Image image = null;

      try {
         try {
            EANCAAFB08Midlet.collectGarbage();
            image = Image.createImage(data, offset, length);
         } catch (OutOfMemoryError e) {
            offset = length = offset = 0;
            image = placeholderImage;
         }
      } catch (Exception e) {
         image = placeholderImage;
      }

      return image;
   }

   public static final Image loadImage(int id) {
      loadBlock(id);
      return createImageSafe(activeBuffer, activeOffset, activeLength);
   }

   /**
    * Position of the PNG palette chunk tag in the range, or -1.
    */
   private static final int findPaletteChunk(byte[] data, int offset, int length) {
      for(int pos = offset; pos < offset + length - 4; ++pos) {
         if (data[pos] == 80 && data[pos + 1] == 76 && data[pos + 2] == 84 && data[pos + 3] == 69) {
            return pos;
         }
      }

      return -1;
   }

   /**
    * Stores the range's CRC-32 big-endian right after it, into activeBuffer, so data must be
    * activeBuffer.
    */
   private static final void writeCrc(byte[] data, int offset, int length) {
      int crc = crc32(data, offset, length);
      offset += length;
      activeBuffer[offset] = (byte)(crc >> 24 & 255);
      activeBuffer[offset + 1] = (byte)(crc >> 16 & 255);
      activeBuffer[offset + 2] = (byte)(crc >> 8 & 255);
      activeBuffer[offset + 3] = (byte)(crc & 255);
   }

   /**
    * Loads a PNG, recolours its palette, decodes it and puts the palette back. Each entry's first
    * byte is a level, replaced by the three bytes at paletteOffset + level * 3, or without a table
    * by level times each tint byte, shifted right 8. Null when no palette chunk exists.
    */
   private static final Image buildPngImage(int id, byte[] palette, int paletteOffset, int tint) {
      Image image = null;
      loadBlock(id);
      int chunk;
      if ((chunk = findPaletteChunk(activeBuffer, activeOffset, activeLength)) >= 0) {
         // the chunk length precedes the tag; three bytes per colour
         int colorCount = ((activeBuffer[chunk - 2] & 255) << 8 | activeBuffer[chunk - 1] & 255) / 3;
         // Example: a chunk length of 48 gives 16 colours.
         int chunkStart = chunk;
         int savedOffset = 0;
         byte[] saved;
         // Originals are saved after the resource in smallBuffer if they fit, else in a new array,
         // or at smallBuffer's start when the image is in blockData.
         if (activeBuffer == smallBuffer) {
            if (activeLength + colorCount * 3 < 8192) {
               saved = smallBuffer;
               savedOffset = activeLength;
            } else {
               saved = new byte[colorCount * 3];
            }
         } else {
            saved = smallBuffer;
         }

         chunk += 4;

         for(int k = 0; k < colorCount * 3; ++k) {
            saved[savedOffset + k] = activeBuffer[chunk + k];
         }

         for(int k = 0; k < colorCount; ++k) {
            int level = saved[savedOffset + k * 3] & 255;
            if (palette != null) {
               activeBuffer[chunk++] = palette[paletteOffset + level * 3];
               activeBuffer[chunk++] = palette[paletteOffset + level * 3 + 1];
               activeBuffer[chunk++] = palette[paletteOffset + level * 3 + 2];
            } else {
               // Example: level 200 with tint 0x80FF40 gives red 100, green 199 and blue 50.
               activeBuffer[chunk++] = (byte)((level & 255) * (tint >> 16) >> 8 & 255);
               activeBuffer[chunk++] = (byte)((level & 255) * (tint >> 8 & 255) >> 8 & 255);
               activeBuffer[chunk++] = (byte)((level & 255) * (tint & 255) >> 8 & 255);
            }
         }

         // The chunk CRC covers tag and colours, so it is recomputed to match the new colours.
         writeCrc(activeBuffer, chunkStart, 4 + colorCount * 3);
         EANCAAFB08Midlet.collectGarbage();
         image = createImageSafe(activeBuffer, activeOffset, activeLength);
         EANCAAFB08Midlet.collectGarbage();
         // Restoring matters because blockData may stay the cached window, which a later load of
         // the same id reuses without rereading, and recolouring needs the original levels.
         int pos = chunkStart + 4;

         // put the original palette bytes and their CRC back into the shared buffer
         for(int k = 0; k < colorCount * 3; ++k) {
            activeBuffer[pos] = saved[savedOffset + k];
            ++pos;
         }

         writeCrc(activeBuffer, chunkStart, 4 + colorCount * 3);
      }

      return image;
   }

   /**
    * palette must hold at least paletteOffset + 3 * (largest level + 1) bytes.
    */
   public static final Image loadTinted(int id, byte[] palette, int paletteOffset) {
      return buildPngImage(id, palette, paletteOffset, 0);
   }

   public static final Image loadShaded(int id, int tint) {
      return buildPngImage(id, null, 0, tint);
   }

   /**
    * Copies a resource into dest and returns the byte count, the whole resource when length is
    * zero. skip counts past a file's length header or inside a block; a failed file read returns
    * 0.
    */
   public static final int readResource(int id, byte[] dest, int skip, int length, int destOffset) {
      if ((id & Integer.MIN_VALUE) != 0) {
         if (length == 0) {
            length = getRecordSize(0, id & 0xFFFF);
         }

         return readRecord(0, id & 0xFFFF, dest, destOffset);
      } else if ((id & 2147418112) == 0) {
         DataInputStream stream = openStream(id);
         if (length == 0) {
            length = activeLength;
         }

         try {
            stream.skip((long)skip);
            stream.readFully(dest, destOffset, length);
            stream.close();
            return length;
         } catch (IOException e) {
            return 0;
         }
      } else {
         prepareBlock(id);
         if (length == 0) {
            length = blockSizes[id & 0xFFFF];
         }

         System.arraycopy(blockData, blockOffset(id & 0xFFFF) + skip, dest, destOffset, length);
         return length;
      }
   }

   /**
    * Allocates length bytes, or the full resource size when length is zero, and fills them via
    * readResource.
    */
   public static final byte[] readBytes(int id, int skip, int length) {
      if (length == 0) {
         length = getResourceSize(id);
      }

      byte[] data = new byte[length];
      readResource(id, data, skip, length, 0);
      return data;
   }

   /**
    * Returns the record size, the length in a plain file's two-byte header read by openStream, or
    * the size in the packed file's header.
    */
   public static final int getResourceSize(int id) {
      if ((id & Integer.MIN_VALUE) != 0) {
         return getRecordSize(0, id & 32767);
      } else if ((id & 2147418112) == 0) {
         DataInputStream stream = openStream(id);

         try {
            stream.close();
            return activeLength;
         } catch (IOException e) {
            return activeLength;
         }
      } else {
         prepareBlock(id);
         return blockSizes[id & 0xFFFF];
      }
   }

   public static final void readChars(DataInputStream stream, char[] dest, int offset, int length) throws IOException {
      new InputStreamReader(stream, "ISO-8859-1").read(dest, offset, length);
   }

   /**
    * Returns the requested or whole length even when reading fails, which only prints the error.
    */
   public static final int loadTextFile(int id, char[] dest, int offset, int length) {
      if (length == 0) {
         length = getResourceSize(id);
      }

      try {
         DataInputStream stream = openStream(id);
         readChars(stream, dest, offset, length);
         stream.close();
      } catch (Exception e) {
         System.err.println("loadTextFileAsChars Exception : " + e.getMessage());
      }

      return length;
   }

   // Ids with the sign bit come from the record store, ids with a block key from a packed
   // block file, all others from a single resource file.
   public static final DataInputStream openStream(int id) {
      // prepareBlock returns at once for record and plain-file ids, and otherwise fills the window
      // the packed branch reads from.
      prepareBlock(id);
      if ((id & Integer.MIN_VALUE) != 0) {
         // A record is read fully into memory and wrapped; using blockData for a large one marks
         // the window stale.
         activeLength = getRecordSize(0, id & 0xFFFF);
         if (activeLength < 8192) {
            activeBuffer = smallBuffer;
         } else {
            activeBuffer = blockData;
            blockStale = true;
         }

         activeOffset = 0;
         readRecord(0, id & 0xFFFF, activeBuffer, 0);
         return new DataInputStream(new ByteArrayInputStream(activeBuffer, 0, activeLength));
      } else if ((id & 2147418112) != 0) {
         int index = id & 0xFFFF;
         activeBuffer = blockData;
         activeOffset = blockOffset(index);
         activeLength = blockSizes[index];
         return new DataInputStream(new ByteArrayInputStream(activeBuffer, activeOffset, activeLength));
      } else {
         activeBuffer = null;
         // The first two bytes give the length, consumed here so the caller starts at the data.
         DataInputStream stream = new DataInputStream(EANCAAFB08Midlet.instance.getClass().getResourceAsStream("/" + id));

         try {
            activeLength = stream.readUnsignedShort();
         } catch (IOException e) {
         }

         return stream;
      }
   }

   /**
    * Fills blockData with up to 34816 bytes of the packed file holding the block, rereading its
    * header (a count, then offset and size per block) only when loadedKey differs. The window
    * starts at the first block's offset if the block ends within 34816 bytes of file offset zero,
    * else at the block: block 5 at 30000 with size 8000 ends at 38000, so blockBase is 30000 and
    * blockOffset(5) is 0.
    */
   private static final void prepareBlock(int id) {
      int key = blockKey(id);
      int index = id & 0xFFFF;
      int reloaded = 0;
      if (key == 0) {
         return;
      }

      try {
         if (isBlockLoaded(id)) {
            return;
         }

         if ((key & Integer.MIN_VALUE) != 0) {
            return;
         }

         InputStream in = EANCAAFB08Midlet.instance.getClass().getResourceAsStream("/" + key);
         if (loadedKey != key) {
            DataInputStream header;
            int count = (header = new DataInputStream(in)).readInt();

            for(int k = 0; k < count; ++k) {
               blockOffsets[k] = header.readInt();
               blockSizes[k] = header.readInt();
            }

            loadedKey = key;
            reloaded = 1;
         }

         if (blockOffsets[index] + blockSizes[index] > 34816) {
            blockBase = blockOffsets[index];
         } else {
            blockBase = blockOffsets[0];
         }

         // when the header was just read, the stream already stands at the first block
         int skip = blockBase;
         if (reloaded != 0) {
            skip -= blockOffsets[0];
         }

         // A read may return fewer bytes than requested, so reads go on until the window is full
         // or the file ends; the window can extend past the file's end.
         in.skip((long)skip);
         int filled = 0;
         int read;
         while(filled < 34816 && (read = in.read(blockData, filled, 34816 - filled)) > 0) {
            filled += read;
         }

         blockStale = false;
         in.close();
      } catch (IOException e) {
      }

   }

   /**
    * Returns the first four-byte int of the file named by id, or 0 for id zero or a read error.
    */
   public static final int readSize(int id) {
      if (id == 0) {
         return 0;
      } else {
         try {
            InputStream in = EANCAAFB08Midlet.instance.getClass().getResourceAsStream("/" + id);
            int size = new DataInputStream(in).readInt();
            in.close();
            return size;
         } catch (IOException e) {
            return 0;
         }
      }
   }

   /**
    * True only when nothing overwrote the window, it holds this id's packed file, and the whole
    * block lies within its 34816 bytes.
    */
   private static final boolean isBlockLoaded(int id) {
      int index = id & 0xFFFF;
      return !(blockStale || loadedKey != blockKey(id) || blockOffset(index) < 0 || blockOffset(index) + blockSizes[index] > 34816);
   }

   private static final int blockOffset(int index) {
      return blockOffsets[index] - blockBase;
   }

   /**
    * Sign bit plus bits 16 to 30 moved down: id 0x00030005 gives key 3 and index 5.
    */
   private static final int blockKey(int id) {
      return id & Integer.MIN_VALUE | id >> 16 & 32767;
   }

   public static final boolean appendRecord(int storeId, byte[] data, int offset, int length) {
      if (openStore(storeId)) {
         try {
            recordStore.addRecord(data, offset, length);
            return true;
         } catch (Exception e) {
            return false;
         }
      } else {
         return false;
      }
   }

   /**
    * Rebuilds an enumeration over the open store and copies the record it yields first into dest
    * at offset, returning its size, or 0 on failure.
    */
   public static final int readRecord(int storeId, int recordId, byte[] dest, int offset) {
      int size = 0;
      if (openStore(storeId)) {
         try {
            if (recordStore.getNumRecords() > 0) {
               recordEnum = recordStore.enumerateRecords(null, null, false);
               recordEnum.rebuild();
            }
         } catch (Exception e) {
            return 0;
         }

         try {
            if (recordEnum.hasNextElement()) {
               size = recordStore.getRecord(recordEnum.nextRecordId(), dest, offset);
            }

            recordEnum.destroy();
         } catch (Exception e) {
         }
      }

      return size;
   }

   public static final int getRecordSize(int storeId, int recordId) {
      if (openStore(storeId)) {
         try {
            return recordStore.getRecordSize(recordId);
         } catch (Exception e) {
            return 0;
         }
      }

      return 0;
   }

   public static final void closeStore() {
      if (recordStore != null) {
         try {
            recordStore.closeRecordStore();
         } catch (Exception e) {
         }
      }

      recordStore = null;
   }

   /**
    * Deletes all records but keeps the store, closing it first if it is the one open; false when
    * counting or enumeration throws.
    */
   public static final boolean clearStore(int storeId) {
      if (recordStore != null) {
         try {
            if (recordStore.getName().compareTo(Integer.toString(storeId)) == 0) {
               closeStore();
            }
         } catch (RecordStoreNotOpenException e) {
            recordStore = null;
         }
      }

      try {
         if (openStore(storeId) && recordStore.getNumRecords() > 0) {
            RecordEnumeration records;
            (records = recordStore.enumerateRecords(null, null, false)).rebuild();

            while(records.hasNextElement()) {
               deleteRecord(records.nextRecordId());
            }

            records.destroy();
         }

         return true;
      } catch (Exception e) {
         return false;
      }
   }

   public static final void deleteRecord(int recordId) {
      try {
         recordStore.deleteRecord(recordId);
      } catch (Exception e) {
      }

   }

   /**
    * Keeps one store open, named by the decimal storeId: a differently named or no-longer-open
    * store is dropped and the named one is opened, created if missing.
    */
   public static final boolean openStore(int storeId) {
      if (recordStore != null) {
         try {
            if (recordStore.getName().compareTo(Integer.toString(storeId)) != 0) {
               closeStore();
            }
         } catch (RecordStoreNotOpenException e) {
            recordStore = null;
         }
      }

      if (recordStore == null) {
         try {
            recordStore = RecordStore.openRecordStore(Integer.toString(storeId), true);
         } catch (Exception e) {
            return false;
         }
      }

      return true;
   }

   /**
    * Opens the named store without creating it, so it fails when the store does not exist.
    */
   public static final boolean reopenStore(int storeId) {
      try {
         if (recordStore != null) {
            recordStore.closeRecordStore();
         }

         recordStore = null;
         recordStore = RecordStore.openRecordStore(Integer.toString(storeId), false);
         return true;
      } catch (Exception e) {
         return false;
      }
   }
}
