package kd.bos.dataentity.resource;

import kd.bos.dataentity.entity.LocaleString;

/* Stand-in of the platform's ResManager: resource texts; the given text is the Chinese text, {0}.. are filled in. */
public class ResManager {
    public static String loadKDString(String text, String key, String project, Object... args) {
        String s = text;
        if (s != null && args != null) {
            for (int i = 0; i < args.length; i++) s = s.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return s;
    }

    public static LocaleString getLocaleString(String text, String key, String project) {
        return new LocaleString(text);
    }
}
