package kd.bos.dataentity.entity;

/* Stand-in of the platform's OrmLocaleValue: the multi-language value held by a multi-language text field. */
public class OrmLocaleValue extends LocaleString {
    public OrmLocaleValue() {
    }

    public OrmLocaleValue(String value) {
        super(value);
    }

    @Override
    public boolean isEmpty() {
        return values().stream().allMatch(v -> v == null || v.isEmpty());
    }
}
