package kd.bos.entity;

/* Stand-in of the platform's SubEntryType: a sub-entry (rows below an entry row). */
public class SubEntryType extends EntryType {
    public SubEntryType() {
    }

    public SubEntryType(String name) {
        super(name);
    }
}
