package org.bukkit;

import org.bukkit.enchantments.Enchantment;

import java.util.Iterator;
import java.util.Map;
import java.util.stream.Stream;

/** Stand-in for Paper's Registry: keyed values looked up by key. */
public interface Registry<T extends Keyed> extends Iterable<T> {
    Registry<Enchantment> ENCHANTMENT = new Registry<>() {
        // Holds only the sixteen enchantments built in Enchantment, not every vanilla one.
        private final Map<NamespacedKey, Enchantment> values = Enchantment.standInValues();

        @Override
        public Enchantment get(NamespacedKey key) {
            return values.get(key);
        }

        @Override
        public Stream<Enchantment> stream() {
            return values.values().stream();
        }

        @Override
        public Iterator<Enchantment> iterator() {
            return values.values().iterator();
        }
    };

    T get(NamespacedKey key);

    Stream<T> stream();
}
