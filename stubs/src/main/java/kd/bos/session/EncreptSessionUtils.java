package kd.bos.session;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import kd.bos.context.RequestContext;

/* Stand-in of the platform's EncreptSessionUtils: adds the caller's session token to a url and takes it off again. */
public class EncreptSessionUtils {
    private static final String PARAM = "kdsession=";

    public static String encryptSession(String url) {
        String token = Base64.getUrlEncoder().encodeToString(
            String.valueOf(RequestContext.get().getCurrUserId()).getBytes(StandardCharsets.UTF_8));
        return url + (url.contains("?") ? "&" : "?") + PARAM + token;
    }

    /** The url without the session token. */
    public static String decryptSession(String url) {
        int i = url.indexOf(PARAM);
        return i < 0 ? url : url.substring(0, i - 1);
    }
}
