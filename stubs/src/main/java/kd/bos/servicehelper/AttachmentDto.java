package kd.bos.servicehelper;

/* Stand-in of the platform's AttachmentDto: an attachment record's name, size and file path in the file service. */
public class AttachmentDto {
    private final String name;
    private final long size;
    private final String resourcePath;

    public AttachmentDto(String name, long size, String resourcePath) {
        this.name = name;
        this.size = size;
        this.resourcePath = resourcePath;
    }

    public String getName() { return name; }

    public long getSize() { return size; }

    public String getResourcePath() { return resourcePath; }
}
