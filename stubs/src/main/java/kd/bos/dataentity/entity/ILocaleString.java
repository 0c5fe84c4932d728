package kd.bos.dataentity.entity;

/* Stand-in of the platform's ILocaleString: a text with one value per language. */
public interface ILocaleString {
    String getLocaleValue();

    String getItem(String lang);

    void setItem(String lang, String value);
}
