// Stand-in for the Paper server API: turns registered objects into maps tagged with their class
// under "==" for saving, and back again on loading.
package org.bukkit.configuration.serialization;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Location;

public final class ConfigurationSerialization {

    private static final String ALIAS = "==";
    private static final Map<String, Class<? extends ConfigurationSerializable>> classes =
            new HashMap<>(Map.of(Location.class.getName(), Location.class));

    private ConfigurationSerialization() {
    }

    public static void registerClass(Class<? extends ConfigurationSerializable> type) {
        classes.put(type.getName(), type);
    }

    public static Object serialize(Object value) {
        if (value instanceof ConfigurationSerializable object) {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put(ALIAS, object.getClass().getName());
            map.putAll(object.serialize());
            value = map;
        }
        if (value instanceof Map<?, ?> map) {
            Map<String, Object> copy = new LinkedHashMap<>();
            map.forEach((key, child) -> copy.put(String.valueOf(key), serialize(child)));
            return copy;
        }
        return value instanceof List<?> list ? list.stream().map(ConfigurationSerialization::serialize).toList() : value;
    }

    public static Object deserialize(Object value) {
        if (value instanceof List<?> list) {
            return list.stream().map(ConfigurationSerialization::deserialize).toList();
        }
        if (!(value instanceof Map<?, ?> map)) {
            return value;
        }
        Map<String, Object> copy = new LinkedHashMap<>();
        map.forEach((key, child) -> copy.put(String.valueOf(key), deserialize(child)));
        Class<?> type = classes.get(copy.get(ALIAS));
        if (type == null) {
            // A map whose "==" names an unregistered class stays a plain map here; Paper rejects
            // it with an IllegalArgumentException.
            return copy;
        }
        try {
            // Only a static deserialize(Map) is tried; Paper also accepts valueOf(Map) or a
            // constructor taking a Map.
            return type.getMethod("deserialize", Map.class).invoke(null, copy);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            throw new IllegalArgumentException("Cannot deserialize " + type.getName(), e);
        }
    }
}
