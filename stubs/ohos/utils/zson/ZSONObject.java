/*
 * Stand-in for the device SDK's ZSONObject, which hands the JSON work on to Gson.
 */
package ohos.utils.zson;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * A parsed JSON object.
 */
public class ZSONObject {
    private static final Gson GSON = new Gson();
    private final JsonObject object;

    private ZSONObject(JsonObject object) {
        this.object = object;
    }

    public static ZSONObject stringToZSON(String text) {
        return new ZSONObject(JsonParser.parseString(text).getAsJsonObject());
    }

    public static String toZSONString(Object value) {
        return GSON.toJson(value);
    }

    /**
     * Read a member as the given type.
     *
     * @param key member name
     * @param type type to read it as, a primitive one giving its boxed value
     * @param <T> that type
     * @return the value, or null when the member is missing
     */
    public <T> T getObject(String key, Class<T> type) {
        return GSON.fromJson(object.get(key), type);
    }
}
