/*
 * Stand-in for the platform's kd.bos.util.JSONUtils: reads JSON text through Jackson.
 */
package kd.bos.util;

import java.io.IOException;
import java.util.Collection;

import com.fasterxml.jackson.databind.ObjectMapper;

public final class JSONUtils {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private JSONUtils() {
    }

    /**
     * Reads a JSON array into a collection of the given class holding elements of the given class;
     * malformed text throws IOException.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T> T cast(String json, Class<? extends Collection> collectionClass, Class<?> elementClass) throws IOException {
        return (T) MAPPER.readValue(json, MAPPER.getTypeFactory().constructCollectionType(collectionClass, elementClass));
    }
}
