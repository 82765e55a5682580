package app.json;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Collection;

import app.core.AppEnvironment;

/**
 * A JSON asset loaded by name. Values are stored with their class, {"class": ..., "value": ...},
 * so that fromJson reads back what toJson wrote without the caller naming the class.
 */
public class JsonModel {
    public static Gson gson = new Gson();

    public String name;
    public Object data;

    public JsonModel(String name, String assetName) throws Exception {
        this.name = name;
        try (Reader reader = new InputStreamReader(AppEnvironment.getInstance().openAsset(assetName), StandardCharsets.UTF_8)) {
            data = fromTree(JsonParser.parseReader(reader));
        }
    }

    public Object getData() {
        return data;
    }

    public static String toJson(Object value) {
        return gson.toJson(toTree(value));
    }

    public static Object fromJson(String json) {
        return fromTree(JsonParser.parseString(json));
    }

    public static JsonElement toTree(Object value) {
        JsonObject tree = new JsonObject();
        tree.addProperty("class", value.getClass().getName());
        if (value instanceof Collection) {
            JsonArray items = new JsonArray();
            for (Object item : (Collection<?>) value) items.add(toTree(item));
            tree.add("value", items);
        } else {
            tree.add("value", gson.toJsonTree(value));
        }
        return tree;
    }

    @SuppressWarnings("unchecked")
    public static Object fromTree(JsonElement element) {
        JsonObject tree = element.getAsJsonObject();
        try {
            Class<?> type = Class.forName(tree.get("class").getAsString());
            if (!Collection.class.isAssignableFrom(type)) return gson.fromJson(tree.get("value"), type);
            Collection<Object> items = (Collection<Object>) type.getDeclaredConstructor().newInstance();
            for (JsonElement item : tree.getAsJsonArray("value")) items.add(fromTree(item));
            return items;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
