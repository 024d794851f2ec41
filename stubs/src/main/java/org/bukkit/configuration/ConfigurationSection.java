package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for Paper's ConfigurationSection: values in file order under dotted paths, nested maps
 * held as sections. Setting a path to null removes it.
 */
public class ConfigurationSection {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public Object get(String path) {
        return get(path, null);
    }

    public Object get(String path, Object fallback) {
        int dot = path.indexOf('.');
        // An empty path looks up the key "" here, whereas Bukkit's get returns the section itself.
        if (dot < 0) return values.getOrDefault(path, fallback);
        Object child = values.get(path.substring(0, dot));
        return child instanceof ConfigurationSection section ? section.get(path.substring(dot + 1), fallback) : fallback;
    }

    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot >= 0) {
            String head = path.substring(0, dot);
            Object child = values.get(head);
            if (!(child instanceof ConfigurationSection)) {
                if (value == null) return;
                child = new ConfigurationSection();
                values.put(head, child);
            }
            ((ConfigurationSection) child).set(path.substring(dot + 1), value);
            return;
        }
        if (value == null) {
            values.remove(path);
        } else if (value instanceof Map<?, ?> map) {
            ConfigurationSection section = new ConfigurationSection();
            map.forEach((key, nested) -> section.set(String.valueOf(key), nested));
            values.put(path, section);
        } else {
            values.put(path, value);
        }
    }

    public boolean contains(String path) {
        return get(path) != null;
    }

    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        values.forEach((key, value) -> {
            keys.add(key);
            if (deep && value instanceof ConfigurationSection section) {
                section.getKeys(true).forEach(nested -> keys.add(key + "." + nested));
            }
        });
        return keys;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    public String getString(String path) {
        return getString(path, null);
    }

    public String getString(String path, String fallback) {
        Object value = get(path);
        return value == null || value instanceof ConfigurationSection ? fallback : String.valueOf(value);
    }

    public int getInt(String path) {
        return getInt(path, 0);
    }

    public int getInt(String path, int fallback) {
        return get(path) instanceof Number number ? number.intValue() : fallback;
    }

    public long getLong(String path) {
        return getLong(path, 0L);
    }

    public long getLong(String path, long fallback) {
        return get(path) instanceof Number number ? number.longValue() : fallback;
    }

    public boolean getBoolean(String path) {
        return getBoolean(path, false);
    }

    public boolean getBoolean(String path, boolean fallback) {
        return get(path) instanceof Boolean flag ? flag : fallback;
    }

    public boolean isList(String path) {
        return get(path) instanceof List;
    }

    public List<String> getStringList(String path) {
        List<String> strings = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            // Nested lists and other values become strings here; Bukkit keeps only strings,
            // numbers, booleans and characters.
            for (Object item : list) if (item != null && !(item instanceof Map)) strings.add(String.valueOf(item));
        }
        return strings;
    }

    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> maps = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object item : list) if (item instanceof Map<?, ?> map) maps.add(map);
        }
        return maps;
    }

    /** The section as plain nested maps, for writing. */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        values.forEach((key, value) -> map.put(key, value instanceof ConfigurationSection section ? section.toMap() : value));
        return map;
    }
}
