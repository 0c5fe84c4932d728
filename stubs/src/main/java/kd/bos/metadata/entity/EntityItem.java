package kd.bos.metadata.entity;

/* Stand-in of the platform's EntityItem: an item of entity metadata (field, entry, date range); parentId is the
   entry key for items inside an entry, null for header items. */
public class EntityItem {
    private String key;
    private String name;
    private String parentId;

    public EntityItem() {
    }

    public EntityItem(String key, String name, String parentId) {
        this.key = key;
        this.name = name;
        this.parentId = parentId;
    }

    public String getId() {
        return key;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getParentId() {
        return parentId;
    }
}
