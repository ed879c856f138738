// Paper API stand-in: YAML read by dotted paths.
package org.bukkit.configuration.file;

import java.util.Map;

public record FileConfiguration(Object root) {
    private Object get(String path) {
        Object value = root;
        for (String key : path.split("\\.")) {
            value = value instanceof Map<?, ?> map ? map.get(key) : null;
        }
        return value;
    }

    public String getString(String path, String def) {
        // Non-string values give def, whereas Bukkit returns their toString().
        return get(path) instanceof String value ? value : def;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean value ? value : def;
    }

    public long getLong(String path, long def) {
        return get(path) instanceof Number value ? value.longValue() : def;
    }
}
