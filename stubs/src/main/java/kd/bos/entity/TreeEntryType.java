package kd.bos.entity;

/* Stand-in of the platform's TreeEntryType: a tree entry (rows with a parent row). */
public class TreeEntryType extends EntryType {
    public TreeEntryType() {
    }

    public TreeEntryType(String name) {
        super(name);
    }
}
