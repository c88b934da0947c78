// Stand-in for Twitter Kit's BindingValuesAdapter: reads a card's binding values ({"name": {"type": "STRING", "string_value": ...}}); writing them is not supported.
package com.twitter.sdk.android.core.models;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class BindingValuesAdapter implements JsonSerializer<BindingValues>, JsonDeserializer<BindingValues> {

    @Override
    public JsonElement serialize(BindingValues src, Type typeOfSrc, JsonSerializationContext context) {
        return null;
    }

    @Override
    public BindingValues deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        if (!json.isJsonObject()) {
            return new BindingValues();
        }
        Map<String, Object> values = new HashMap<>();
        for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
            values.put(entry.getKey(), readValue(entry.getValue()));
        }
        return new BindingValues(values);
    }

    private static Object readValue(JsonElement element) {
        if (!element.isJsonObject()) {
            return null;
        }
        JsonObject object = element.getAsJsonObject();
        if (object.has("string_value")) {
            return object.get("string_value").getAsString();
        }
        if (object.has("boolean_value")) {
            return object.get("boolean_value").getAsBoolean();
        }
        // IMAGE and USER values are kept as their JSON.
        for (String key : new String[]{"image_value", "user_value"}) {
            if (object.has(key)) {
                return object.get(key);
            }
        }
        return null;
    }
}
