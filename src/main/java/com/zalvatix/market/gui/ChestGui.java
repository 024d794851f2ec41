/*
 * Holds the state of one chest menu apart from any rendering: a size fixed at rows times 9,
 * slot-keyed item and action maps, a replaceable view value, a title, a page position and a
 * one-shot cursor-reset flag. Setters validate the slot and return this so calls can chain.
 * Actions live in their own map, so a slot can hold an item without an action or an action without
 * an item; clearItem and clearItems remove both.
 */
package com.zalvatix.market.gui;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/** A transport-neutral chest-menu model. */
public class ChestGui<I, A, V> {
    public static final int COLUMNS = 9;

    private final int rows;
    private final int size;
    /**
     * The LinkedHashMap keeps insertion order, so items() iterates slots in the order they were
     * first set.
     */
    private final Map<Integer, I> items = new LinkedHashMap<>();
    private final Map<Integer, A> actions = new LinkedHashMap<>();

    private V view;
    private String name;
    /**
     * Starts at page 0 of 1; changePage keeps 0 <= page < pageCount.
     */
    private int page;
    private int pageCount = 1;
    private boolean cursorResetRequested;

    public ChestGui(V view, int rows, String name) {
        this.view = Objects.requireNonNull(view, "view");
        // Rows are capped at MarketGuiLayout.ROWS, so size is at most 54.
        if (rows < 1 || rows > MarketGuiLayout.ROWS) {
            throw new IllegalArgumentException("rows must be between 1 and " + MarketGuiLayout.ROWS);
        }

        this.rows = rows;
        this.size = rows * COLUMNS;
        this.name = requireName(name);
    }

    public V view() {
        return view;
    }

    public int rows() {
        return rows;
    }

    public int size() {
        return size;
    }

    public String name() {
        return name;
    }

    public int page() {
        return page;
    }

    public int pageCount() {
        return pageCount;
    }

    /**
     * An empty Optional means nothing is set; an out-of-range slot throws
     * IndexOutOfBoundsException instead.
     */
    public Optional<I> item(int slot) {
        checkSlot(slot);
        return Optional.ofNullable(items.get(slot));
    }

    public Optional<A> action(int slot) {
        checkSlot(slot);
        return Optional.ofNullable(actions.get(slot));
    }

    /**
     * A read-only view that reflects later changes to the menu.
     */
    public Map<Integer, I> items() {
        return Collections.unmodifiableMap(items);
    }

    public Map<Integer, A> actions() {
        return Collections.unmodifiableMap(actions);
    }

    public ChestGui<I, A, V> changeView(V view) {
        this.view = Objects.requireNonNull(view, "view");
        return this;
    }

    public ChestGui<I, A, V> changeName(String name) {
        this.name = requireName(name);
        return this;
    }

    /**
     * Both values are checked before either field changes, so a failed call leaves the page
     * untouched. Example: changePage(2, 3) is accepted, while changePage(3, 3) throws.
     */
    public ChestGui<I, A, V> changePage(int zeroBasedPage, int pageCount) {
        if (pageCount < 1) {
            throw new IllegalArgumentException("pageCount must be positive");
        }
        if (zeroBasedPage < 0 || zeroBasedPage >= pageCount) {
            throw new IllegalArgumentException("page must be within pageCount");
        }

        this.page = zeroBasedPage;
        this.pageCount = pageCount;
        return this;
    }

    public ChestGui<I, A, V> setItem(int slot, I item) {
        checkSlot(slot);
        items.put(slot, Objects.requireNonNull(item, "item"));
        return this;
    }

    /**
     * The item is stored first, so a null action throws after the item has already been placed.
     */
    public ChestGui<I, A, V> setItem(int slot, I item, A action) {
        return setItem(slot, item).setAction(slot, action);
    }

    /**
     * Applied entry by entry, so a bad slot or null item partway through leaves the earlier
     * entries applied. Slots not in the map are left as they are.
     */
    public ChestGui<I, A, V> changeItems(Map<Integer, ? extends I> replacements) {
        Objects.requireNonNull(replacements, "replacements");
        replacements.forEach(this::setItem);
        return this;
    }

    public ChestGui<I, A, V> setAction(int slot, A action) {
        checkSlot(slot);
        actions.put(slot, Objects.requireNonNull(action, "action"));
        return this;
    }

    public ChestGui<I, A, V> changeActions(Map<Integer, ? extends A> replacements) {
        Objects.requireNonNull(replacements, "replacements");
        replacements.forEach(this::setAction);
        return this;
    }

    public ChestGui<I, A, V> clearItem(int slot) {
        checkSlot(slot);
        items.remove(slot);
        actions.remove(slot);
        return this;
    }

    public ChestGui<I, A, V> clearItems() {
        items.clear();
        actions.clear();
        return this;
    }

    /**
     * Overwrites every item slot but leaves all actions in place.
     */
    public ChestGui<I, A, V> fill(I item) {
        Objects.requireNonNull(item, "item");
        for (int slot = 0; slot < size; slot++) {
            items.put(slot, item);
        }

        return this;
    }

    /**
     * Only sets a flag; consumeCursorReset reads and clears it, so each request is reported once.
     */
    public ChestGui<I, A, V> resetCursor() {
        cursorResetRequested = true;
        return this;
    }

    public boolean cursorResetRequested() {
        return cursorResetRequested;
    }

    public boolean consumeCursorReset() {
        boolean requested = cursorResetRequested;
        cursorResetRequested = false;
        return requested;
    }

    private void checkSlot(int slot) {
        if (slot < 0 || slot >= size) {
            throw new IndexOutOfBoundsException("slot " + slot + " is outside GUI size " + size);
        }
    }

    private static String requireName(String name) {
        String value = Objects.requireNonNull(name, "name").strip();
        if (value.isEmpty()) {
            throw new IllegalArgumentException("name must not be blank");
        }

        return value;
    }
}
