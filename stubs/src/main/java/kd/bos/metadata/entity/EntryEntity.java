package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

/* Stand-in of the platform's EntryEntity: an entry in entity metadata, with the items inside it. */
public class EntryEntity extends EntityItem {
    private final List<EntityItem> items = new ArrayList<>();

    public EntryEntity(String key, String name, String parentId) {
        super(key, name, parentId);
    }

    public List<EntityItem> getItems() {
        return items;
    }
}
