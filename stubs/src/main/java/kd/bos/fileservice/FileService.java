package kd.bos.fileservice;

import java.io.InputStream;

/* Stand-in of the platform's FileService: stores files by path. */
public interface FileService {
    InputStream getInputStream(String path);

    /** Stores the stream under the path and gives the path back. */
    String upload(String path, InputStream in);
}
