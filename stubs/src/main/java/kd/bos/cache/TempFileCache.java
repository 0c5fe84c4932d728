package kd.bos.cache;

import java.io.InputStream;

/* Stand-in of the platform's TempFileCache: temporary files reachable by a url. */
public interface TempFileCache {
    /** Stores the stream as a temporary file kept for timeoutSeconds; returns its url. */
    String saveAsUrl(String name, InputStream in, int timeoutSeconds);

    InputStream getInputStream(String url);

    boolean exists(String url);

    void remove(String url);
}
