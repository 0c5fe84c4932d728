package kd.bos.lang;

/* Stand-in of the platform's Lang: the languages; get() is the current one (zh_CN unless set). */
public enum Lang {
    zh_CN, en_US, zh_TW;

    private static volatile Lang current = zh_CN;

    public static Lang get() {
        return current;
    }
}
