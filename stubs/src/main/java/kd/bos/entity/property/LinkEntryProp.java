package kd.bos.entity.property;

import kd.bos.entity.EntryType;

/* Stand-in of the platform's LinkEntryProp: the property holding the link rows of an entry. */
public class LinkEntryProp extends EntryProp {
    public LinkEntryProp() {
    }

    public LinkEntryProp(String name, EntryType itemType) {
        super(name, itemType);
    }
}
