/*
 * Keeps uploaded files on local disk under the kd.fileservice.root folder (default
 * target/attachments), not on the platform's file server; a path resolving outside that folder
 * throws IllegalArgumentException.
 */
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/* Stand-in of the platform's FileServiceFactory: the attachment file service keeps files in target/attachments. */
public class FileServiceFactory {
    private static final Path ROOT = Paths.get(System.getProperty("kd.fileservice.root", "target/attachments"));

    public static FileService getAttachmentFileService() {
        return new FileService() {
            public InputStream getInputStream(String path) {
                try {
                    return Files.newInputStream(file(path));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }

            public String upload(String path, InputStream in) {
                try {
                    Path file = file(path);
                    Files.createDirectories(file.getParent());
                    Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
                    return path;
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        };
    }

    private static Path file(String path) {
        Path file = ROOT.resolve(path.replaceFirst("^/+", "")).normalize();
        if (!file.startsWith(ROOT.normalize())) {
            throw new IllegalArgumentException("bad path " + path);
        }
        return file;
    }
}
