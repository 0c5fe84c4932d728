package kd.bos.openapi.api.plugin;

/* Stand-in of the platform's SerializerResult: content type and body of an API response. */
public class SerializerResult {
    private final String contentType;
    private final String body;

    public SerializerResult(String contentType, String body) {
        this.contentType = contentType;
        this.body = body;
    }

    public String getContentType() { return contentType; }

    public String getBody() { return body; }
}
