package kd.bos.entity.property;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.lang.Lang;

/* Stand-in of the platform's MuliLangTextProp: a multi-language text; its value is an OrmLocaleValue (never null),
   its column holds the zh_CN text. */
public class MuliLangTextProp extends TextProp {
    public MuliLangTextProp() {
        propertyType = OrmLocaleValue.class;
        defaultValue = null;
    }

    @Override
    public Object newValue(DynamicObject owner) {
        return new OrmLocaleValue();
    }

    @Override
    public Object convert(Object v) {
        OrmLocaleValue r = new OrmLocaleValue();
        if (v instanceof Map) {
            ((Map<?, ?>) v).forEach((k, x) -> r.put(String.valueOf(k), x == null ? null : x.toString()));
        } else if (v instanceof ILocaleString) {
            r.put(Lang.zh_CN.toString(), ((ILocaleString) v).getLocaleValue());
        } else if (v != null) {
            r.put(Lang.zh_CN.toString(), v.toString());
        }
        return r;
    }

    /** The text kept in the column. */
    public String toColumn(Object value) {
        return value instanceof ILocaleString ? ((ILocaleString) value).getItem(Lang.zh_CN.toString()) : null;
    }
}
