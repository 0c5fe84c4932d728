package kd.bos.entity.property;

import kd.bos.entity.EntryType;

/* Stand-in of the platform's SubEntryProp: the property holding the rows of a sub-entry. */
public class SubEntryProp extends EntryProp {
    public SubEntryProp() {
    }

    public SubEntryProp(String name, EntryType itemType) {
        super(name, itemType);
    }
}
