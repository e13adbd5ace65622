package util;

import com.google.gson.Gson;

/**
 * Gson wrapper: parses a reply body into a bean. Malformed text throws; an empty body gives null.
 */
public class JsonParser {

    private static final Gson GSON = new Gson();

    public static <T> T fromJson(String json, Class<T> type) {
        return GSON.fromJson(json, type);
    }
}
