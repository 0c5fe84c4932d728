package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

/* Stand-in of the platform's EntityMetadata: the design metadata of an entity; getItems() lists every item
   (header items, entries and the items inside entries). */
public class EntityMetadata {
    private final String key;
    private final List<EntityItem> items = new ArrayList<>();

    public EntityMetadata(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public String getId() {
        return key;
    }

    public List<EntityItem> getItems() {
        return items;
    }
}
