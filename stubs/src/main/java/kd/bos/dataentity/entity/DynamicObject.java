package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDException;

/* Stand-in of the platform's DynamicObject: a data entity whose values follow its DynamicObjectType. */
public class DynamicObject extends DataEntityBase {
    private final DynamicObjectType type;
    private Object[] values;
    private Object parent;
    private final DataEntityState state;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        int n = type.getProperties().size();
        this.values = new Object[n];
        this.state = new DataEntityState(n);
        for (int i = 0; i < n; i++) {
            values[i] = ((DynamicProperty) type.getProperties().get(i)).newValue(this);
        }
    }

    private Object[] vals() {
        int n = type.getProperties().size();
        if (values.length < n) {
            int old = values.length;
            values = Arrays.copyOf(values, n);
            for (int i = old; i < n; i++) values[i] = ((DynamicProperty) type.getProperties().get(i)).newValue(this);
        }
        return values;
    }

    private DynamicProperty prop(String name) {
        DynamicProperty p = type.getProperty(name);
        if (p == null) throw new KDException("实体“" + type.getName() + "”不存在属性“" + name + "”。");
        return p;
    }

    /** The base data property behind a "xxx_id" name, or null. */
    private BasedataProp idProp(String name) {
        if (name != null && name.endsWith("_id") && type.getProperty(name) == null) {
            DynamicProperty p = type.getProperty(name.substring(0, name.length() - 3));
            if (p instanceof BasedataProp) return (BasedataProp) p;
        }
        return null;
    }

    /** Value of a property; "xxx_id" gives a base data field's id; "a.b" reads b of the record a refers to. */
    public Object get(String name) {
        BasedataProp ip = idProp(name);
        if (ip != null) return ip.getRefId(vals()[ip.getOrdinal()]);
        int dot = name.indexOf('.');
        if (dot > 0 && type.getProperty(name) == null) {
            String head = name.substring(0, dot);
            String rest = name.substring(dot + 1);
            if ("id".equals(rest) && type.getProperty(head) instanceof BasedataProp) return get(head + "_id");
            DynamicObject ref = (DynamicObject) get(head);
            return ref == null ? null : ref.get(rest);
        }
        return get(prop(name));
    }

    public Object get(DynamicProperty p) {
        return p.fromStored(this, vals()[p.getOrdinal()]);
    }

    public Object get(int index) {
        return get((DynamicProperty) type.getProperties().get(index));
    }

    public void set(String name, Object value) {
        BasedataProp ip = idProp(name);
        set(ip != null ? ip : prop(name), value);
    }

    public void set(DynamicProperty p, Object value) {
        int i = p.getOrdinal();
        vals()[i] = p.toStored(this, values[i], value);
        state.setDirty(i, true);
    }

    /** Sets a value as read from storage: no dirty flag. */
    public void setRaw(DynamicProperty p, Object stored) {
        vals()[p.getOrdinal()] = stored;
    }

    public Object getRaw(DynamicProperty p) {
        return vals()[p.getOrdinal()];
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null || idProp(name) != null;
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v instanceof ILocaleString ? ((ILocaleString) v).getLocaleValue()
                : v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) v = ((DynamicObject) v).getPkValue();
        return v == null ? 0L : (Long) DynamicProperty.convert(v, Long.class, name);
    }

    public int getInt(String name) {
        Object v = get(name);
        return v == null ? 0 : (Integer) DynamicProperty.convert(v, Integer.class, name);
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        return v != null && (Boolean) DynamicProperty.convert(v, Boolean.class, name);
    }

    public BigDecimal getBigDecimal(String name) {
        return (BigDecimal) DynamicProperty.convert(get(name), BigDecimal.class, name);
    }

    public Date getDate(String name) {
        return DynamicProperty.toDate(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v instanceof LocaleString) return (LocaleString) v;
        return v instanceof ILocaleString ? new LocaleString(((ILocaleString) v).getLocaleValue()) : new LocaleString(v == null ? null : v.toString());
    }

    @Override
    public Object getPkValue() {
        DynamicProperty pk = type.getPrimaryKey();
        return pk == null ? null : get(pk);
    }

    @Override
    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    @Override
    public String toString() {
        return type.getName() + "[" + getPkValue() + "]";
    }
}
