package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

/* Stand-in of the platform's CacheFactory: gives the temp file cache, whose files live in target/tempfiles. */
public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();
    private static final String PREFIX = "tempfile/download.do?id=";
    private static final Path dir = Paths.get(System.getProperty("kd.tempfile.dir", "target/tempfiles"));

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public TempFileCache getTempFileCache() {
        return new TempFileCache() {
            private Path file(String url) {
                if (url == null || !url.contains(PREFIX)) throw new IllegalArgumentException("不是临时文件地址：" + url);
                return dir.resolve(url.substring(url.indexOf(PREFIX) + PREFIX.length()).replaceAll("[^\\w.-]", "_"));
            }

            // timeoutSeconds is ignored in this stub: the file stays under the temp directory
            // until remove is called, unlike the platform's temp file cache, which drops a file
            // once that time has passed.
            public String saveAsUrl(String name, InputStream in, int timeoutSeconds) {
                try {
                    Files.createDirectories(dir);
                    String id = UUID.randomUUID().toString().replace("-", "");
                    String url = PREFIX + id;
                    Files.copy(in, file(url), StandardCopyOption.REPLACE_EXISTING);
                    return url;
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }

            public InputStream getInputStream(String url) {
                try {
                    return Files.newInputStream(file(url));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }

            public boolean exists(String url) {
                return Files.exists(file(url));
            }

            public void remove(String url) {
                try {
                    Files.deleteIfExists(file(url));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        };
    }
}
