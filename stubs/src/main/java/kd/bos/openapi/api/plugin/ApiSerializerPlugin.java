package kd.bos.openapi.api.plugin;

/* Stand-in of the platform's ApiSerializerPlugin: turns an API's result into the response text. */
public interface ApiSerializerPlugin {
    SerializerResult serialize(Object response, String accept, String contentType);
}
