package kd.bos.entity;

/* Stand-in of the platform's EntryType: an entry of an entity (rows with id and seq). */
public class EntryType extends EntityType {
    public EntryType() {
    }

    public EntryType(String name) {
        super(name);
    }
}
