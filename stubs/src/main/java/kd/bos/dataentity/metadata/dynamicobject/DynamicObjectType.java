/*
 * Adds a lowercase name index, ordinals in insertion order, a table alias and a route key taken
 * from a DynamicObjectType parent when unset.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.clr.DataEntityType;

/* Stand-in of the platform's DynamicObjectType: a runtime type of DynamicObjects (properties, table alias, DB route). */
public class DynamicObjectType extends DataEntityType {
    private final Map<String, DynamicProperty> byName = new HashMap<>();
    protected String alias;
    protected String dbRouteKey;

    public DynamicObjectType() {
        this.properties = new DynamicPropertyCollection();
    }

    public DynamicObjectType(String name) {
        this();
        this.name = name;
    }

    @Override
    public DynamicPropertyCollection getProperties() {
        return (DynamicPropertyCollection) properties;
    }

    public DynamicProperty getProperty(String name) {
        return name == null ? null : byName.get(name.toLowerCase());
    }

    public void addProperty(DynamicProperty p) {
        p.setOrdinal(properties.size());
        p.setParent(this);
        properties.add(p);
        byName.put(p.getName().toLowerCase(), p);
    }

    @Override
    public DynamicProperty getPrimaryKey() {
        return getProperty("id");
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getDBRouteKey() {
        if (dbRouteKey == null && parent instanceof DynamicObjectType) return ((DynamicObjectType) parent).getDBRouteKey();
        return dbRouteKey;
    }

    public void setDBRouteKey(String dbRouteKey) {
        this.dbRouteKey = dbRouteKey;
    }
}
