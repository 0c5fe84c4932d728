/*
 * A named type with a parent and ordered properties; getDataEntityType keeps one type per Java
 * class, named by its simple name, and the primary key is the property named id.
 */
package kd.bos.dataentity.metadata.clr;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

/* Stand-in of the platform's DataEntityType: a data entity type; for plain Java classes it just names the class. */
public class DataEntityType implements IDataEntityType {
    private static final Map<Class<?>, DataEntityType> CLR = new ConcurrentHashMap<>();
    protected String name;
    protected LocaleString displayName = new LocaleString();
    protected IDataEntityType parent;
    protected DataEntityPropertyCollection properties;
    private Class<?> clrType;

    public DataEntityType() {
        this.properties = new DataEntityPropertyCollection();
    }

    public DataEntityType(String name) {
        this();
        this.name = name;
    }

    public static DataEntityType getDataEntityType(Class<?> type) {
        return CLR.computeIfAbsent(type, t -> {
            DataEntityType dt = new DataEntityType(t.getSimpleName());
            dt.clrType = t;
            return dt;
        });
    }

    public Class<?> getClrType() {
        return clrType;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    @Override
    public IDataEntityProperty getPrimaryKey() {
        return properties.get("id");
    }

    @Override
    public String toString() {
        return name;
    }
}
