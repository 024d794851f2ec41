package org.bukkit;

import org.bukkit.plugin.Plugin;

import java.util.Locale;
import java.util.regex.Pattern;

/** Stand-in for Paper's NamespacedKey: a namespace and a path, compared by value. */
public final class NamespacedKey {
    private static final Pattern NAMESPACE = Pattern.compile("[a-z0-9._-]+");
    private static final Pattern PATH = Pattern.compile("[a-z0-9/._-]+");
    private final String namespace;
    private final String key;

    public NamespacedKey(String namespace, String key) {
        if (!NAMESPACE.matcher(namespace).matches() || !PATH.matcher(key).matches()) {
            throw new IllegalArgumentException("Invalid key " + namespace + ":" + key);
        }
        this.namespace = namespace;
        this.key = key;
    }

    public NamespacedKey(Plugin plugin, String key) {
        this(plugin.getName().toLowerCase(Locale.ROOT), key.toLowerCase(Locale.ROOT));
    }

    public static NamespacedKey minecraft(String key) {
        return new NamespacedKey("minecraft", key);
    }

    /** Parses "key" (minecraft namespace) or "namespace:key"; null when malformed. */
    public static NamespacedKey fromString(String value) {
        // Null or empty input returns null in this stub, where Bukkit's fromString throws
        // IllegalArgumentException.
        if (value == null || value.isEmpty()) return null;
        String[] parts = value.split(":", -1);
        if (parts.length > 2) return null;
        String namespace = parts.length == 2 ? (parts[0].isEmpty() ? "minecraft" : parts[0]) : "minecraft";
        String path = parts[parts.length - 1];
        if (!NAMESPACE.matcher(namespace).matches() || !PATH.matcher(path).matches()) return null;
        return new NamespacedKey(namespace, path);
    }

    public String getNamespace() {
        return namespace;
    }

    public String getKey() {
        return key;
    }

    public String asString() {
        return namespace + ":" + key;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof NamespacedKey that && namespace.equals(that.namespace) && key.equals(that.key);
    }

    @Override
    public int hashCode() {
        return asString().hashCode();
    }

    @Override
    public String toString() {
        return asString();
    }
}
