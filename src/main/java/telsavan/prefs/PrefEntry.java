/*
 * Holds one preference as a name and a string value, which may be null; setId comes from
 * StoredEntity.
 */
package telsavan.prefs;

public class PrefEntry extends StoredEntity {


    private String name;
    private String value;


    public PrefEntry(String name, String value){
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

}
