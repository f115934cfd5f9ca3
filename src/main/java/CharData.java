import java.io.DataInputStream;
import java.io.IOException;

/**
 * One team of the league, read from resource 40, with its record for the season. Names are
 * ranges of the shared chars; the first four characters of a name serve as its short form.
 */
public final class CharData {
    /**
     * Shared by every team, so it must be filled before any getName or getShortName.
     */
    public static char[] chars;
    public int code;
    public int team;
    public int level;
    public int rank;
    public int attack;
    public int defense;
    public int nameOffset;
    public int nameLength;
    /**
     * Colour blocks of resource 2228224 for the team's kits: index 0 away, 1 at home.
     */
    public int[] offsetA = new int[2];
    public int[] offsetB = new int[2];
    public int offsetC;
    public int wins;
    public int losses;
    public int games;

    /**
     * The record is 14 bytes, read in a fixed order: six single bytes, a two-byte name offset, the
     * name length, two offsetA/offsetB pairs and offsetC.
     */
    public CharData(DataInputStream stream) throws IOException {
        this.code = stream.readUnsignedByte();
        this.team = stream.readUnsignedByte();
        this.level = stream.readUnsignedByte();
        this.rank = stream.readUnsignedByte();
        this.attack = stream.readUnsignedByte();
        this.defense = stream.readUnsignedByte();
        this.nameOffset = stream.readUnsignedShort();
        this.nameLength = stream.readUnsignedByte();
        // The file alternates the two arrays: A0, B0, A1, B1.
        for (int i = 0; i < 2; ++i) {
            this.offsetA[i] = stream.readUnsignedByte();
            this.offsetB[i] = stream.readUnsignedByte();
        }
        this.offsetC = stream.readUnsignedByte();
    }

    public final String getName() {
        return new String(chars, this.nameOffset, this.nameLength);
    }

    public final String getShortName() {
        // This always takes four chars from nameOffset, whatever nameLength is.
        return new String(chars, this.nameOffset, 4);
    }
}
