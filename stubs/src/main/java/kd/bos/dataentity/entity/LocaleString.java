/*
 * A language-to-text map whose locale value tries Lang.get(), then zh_CN.
 */
package kd.bos.dataentity.entity;

import java.util.HashMap;

import kd.bos.lang.Lang;

/* Stand-in of the platform's LocaleString: language -> text map; the current language is Lang.get(). */
public class LocaleString extends HashMap<String, String> implements ILocaleString {
    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public LocaleString(String lang, String value) {
        put(lang, value);
    }

    @Override
    public String getLocaleValue() {
        String v = get(Lang.get().toString());
        return v != null ? v : get(Lang.zh_CN.toString());
    }

    public void setLocaleValue(String value) {
        put(Lang.get().toString(), value);
    }

    @Override
    public String getItem(String lang) {
        return get(lang);
    }

    @Override
    public void setItem(String lang, String value) {
        put(lang, value);
    }

    @Override
    public String toString() {
        String v = getLocaleValue();
        return v == null ? "" : v;
    }
}
