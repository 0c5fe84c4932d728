package kd.bos.form;

/* Stand-in of the platform's IPageCache: string values kept for one open page. */
public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    void remove(String key);
}
