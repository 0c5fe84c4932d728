/*
 * A property with a name, type, default and optional alias, counted as DB-ignored when it has no
 * alias. convert keeps null, Object-typed and already-matching values and turns other text,
 * numbers and booleans into String, Boolean, Date, BigDecimal, Integer or Long, wrapping any
 * failure in KDException. toDate accepts numbers, java.time values, digit strings and four fixed
 * text patterns, picking a pattern by its length.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.exception.KDException;

/* Stand-in of the platform's DynamicProperty: a property of a DynamicObjectType; converts values to its type. */
public class DynamicProperty implements IDataEntityProperty {
    protected String name;
    protected LocaleString displayName = new LocaleString();
    protected String alias;
    protected Class<?> propertyType = Object.class;
    protected Object defaultValue;
    protected int ordinal;
    protected DynamicObjectType parent;
    protected boolean dbIgnore;

    public DynamicProperty() {
    }

    public DynamicProperty(String name, Class<?> propertyType, Object defaultValue) {
        this.name = name;
        this.propertyType = propertyType;
        this.defaultValue = defaultValue;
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
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public Class<?> getPropertyType() {
        return propertyType;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = convert(defaultValue);
    }

    @Override
    public DynamicObjectType getParent() {
        return parent;
    }

    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    @Override
    public int getOrdinal() {
        return ordinal;
    }

    public void setOrdinal(int ordinal) {
        this.ordinal = ordinal;
    }

    public boolean isDbIgnore() {
        return dbIgnore || alias == null;
    }

    @Override
    public Object getValue(Object dataEntity) {
        return ((DynamicObject) dataEntity).get(this);
    }

    @Override
    public void setValue(Object dataEntity, Object value) {
        ((DynamicObject) dataEntity).set(this, value);
    }

    /** Value a new object starts with. */
    public Object newValue(DynamicObject owner) {
        return defaultValue;
    }

    /** Turns a value given to set() into the value held by the object. */
    public Object toStored(DynamicObject owner, Object current, Object value) {
        return convert(value);
    }

    /** Turns the held value into the value get() returns. */
    public Object fromStored(DynamicObject owner, Object stored) {
        return stored;
    }

    public Object convert(Object v) {
        return convert(v, propertyType, name);
    }

    /**
     * Worked case: "12.50" for Integer becomes BigDecimal 12.50, then 12; blank text gives 0; true
     * gives 1. A Date subclass matches isInstance but is still copied to a plain Date through
     * toDate.
     */
    public static Object convert(Object v, Class<?> type, String name) {
        if (v == null || type == Object.class || type.isInstance(v) && !(v instanceof Date && v.getClass() != Date.class)) return v;
        try {
            if (type == String.class) return v instanceof ILocaleString ? ((ILocaleString) v).getLocaleValue()
                    : v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
            if (type == Boolean.class) return v instanceof Number ? ((Number) v).intValue() != 0
                    : "1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim());
            if (type == Date.class) return toDate(v);
            if (v instanceof Boolean) v = (Boolean) v ? 1 : 0;
            BigDecimal d = v instanceof BigDecimal ? (BigDecimal) v : v.toString().trim().isEmpty() ? BigDecimal.ZERO : new BigDecimal(v.toString().trim());
            if (type == BigDecimal.class) return d;
            if (type == Integer.class) return d.intValue();
            if (type == Long.class) return d.longValue();
        } catch (RuntimeException e) {
            throw new KDException("属性 " + name + " 不能取值 " + v + "：" + e.getMessage());
        }
        return v;
    }

    public static Date toDate(Object v) {
        if (v == null || v.getClass() == Date.class) return (Date) v;
        if (v instanceof Date) return new Date(((Date) v).getTime());
        if (v instanceof Number) return new Date(((Number) v).longValue());
        if (v instanceof java.time.LocalDateTime) return java.sql.Timestamp.valueOf((java.time.LocalDateTime) v);
        if (v instanceof java.time.LocalDate) return java.sql.Date.valueOf((java.time.LocalDate) v);
        String s = v.toString().trim();
        if (s.isEmpty()) return null;
        for (String f : new String[] {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"}) {
            try {
                SimpleDateFormat fmt = new SimpleDateFormat(f);
                fmt.setLenient(false);
                if (s.length() == f.replace("'", "").length()) return fmt.parse(s);
            } catch (ParseException ignored) {
                // next format
            }
        }
        if (s.matches("-?\\d+")) return new Date(Long.parseLong(s));
        throw new IllegalArgumentException("日期格式不正确：" + s);
    }

    @Override
    public String toString() {
        return name;
    }
}
