/*
 * Lays tiles into a chest menu. categories sizes the slot list from the tile count, then passes
 * each tile to place. place sets the item and, only when the tile has an action, binds it on the
 * menu and reports it to the caller's registrar.
 */
package com.zalvatix.market.gui;

import java.util.List;
import java.util.Objects;
import java.util.function.BiConsumer;

/** Places category tiles and their actions into a chest menu. */
public final class MarketMenuComposer {
    private MarketMenuComposer() {
    }

    public record Tile<I, A>(I item, A action) {
        public Tile {
            Objects.requireNonNull(item, "item");
        }
    }

    /** Places All first, then the categories in order, then the optional other tile. */
    public static <I, A, V> void categories(
            final ChestGui<I, A, V> menu,
            final BiConsumer<Integer, A> actionRegistrar,
            final Tile<I, A> all,
            final List<Tile<I, A>> categories,
            final Tile<I, A> other) {
        Objects.requireNonNull(menu, "menu");
        Objects.requireNonNull(actionRegistrar, "actionRegistrar");
        Objects.requireNonNull(all, "all");
        // Copying fixes the count used for slots to the tiles actually placed; List.copyOf also
        // rejects null elements.
        final var orderedCategories = List.copyOf(Objects.requireNonNull(categories, "categories"));
        // All always takes one slot and other adds one only when present, so three categories plus
        // other need five slots.
        final int tileCount = 1 + orderedCategories.size() + (other == null ? 0 : 1);
        final var slots = MarketGuiLayout.categorySlots(tileCount);
        int index = 0;
        place(menu, actionRegistrar, slots.get(index++), all);
        for (final Tile<I, A> category : orderedCategories) {
            place(menu, actionRegistrar, slots.get(index++), category);
        }
        if (other != null) {
            place(menu, actionRegistrar, slots.get(index), other);
        }
    }

    public static <I, A, V> void place(
            final ChestGui<I, A, V> menu,
            final BiConsumer<Integer, A> actionRegistrar,
            final int slot,
            final Tile<I, A> tile) {
        menu.setItem(slot, tile.item());
        // A tile without an action is display-only: its item is shown but nothing is bound or
        // registered.
        if (tile.action() != null) {
            menu.setAction(slot, tile.action());
            actionRegistrar.accept(slot, tile.action());
        }
    }
}
