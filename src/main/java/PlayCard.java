/**
 * Holds one card's id, name, initial, type and eight ratings, with the group looked up from the
 * type in LeagueData.positionGroups. A new card has id -1 until set overwrites every field; set
 * does not read its slot argument. getName puts the initial and ". " before the name unless the
 * initial is a space, so 'A' and "Name" give "A. Name".
 */
public final class PlayCard {
    public int id;
    public char initial;
    public String name;
    public int group;
    public int type;
    public int rating1;
    public int rating2;
    public int rating3;
    public int rating4;
    public int rating5;
    public int rating6;
    public int rating7;
    public int rating8;

    public PlayCard() {
        this.id = -1;
    }

    public final void set(int slot, int id, String name, char initial, int type, int rating1, int rating2, int rating3, int rating4, int rating5, int rating6, int rating7, int rating8) {
        this.id = id;
        this.name = name;
        this.initial = initial;
        this.type = type;
        // The group follows from the type, so type has to be a valid index into
        // LeagueData.positionGroups.
        this.group = LeagueData.positionGroups[this.type];
        this.rating1 = rating1;
        this.rating2 = rating2;
        this.rating3 = rating3;
        this.rating4 = rating4;
        this.rating5 = rating5;
        this.rating6 = rating6;
        this.rating7 = rating7;
        this.rating8 = rating8;
    }

    public final String getName() {
        return this.initial == ' ' ? this.name : this.initial + ". " + this.name;
    }
}
