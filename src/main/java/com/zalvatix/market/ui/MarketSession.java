/*
 * Holds the mutable state of one player's market menu: paging, search text, order and admin
 * filters, category navigation, the item and order being prepared, and the slot-to-action map for
 * the current render. Most filter and query setters go through page(0), so each change restarts at
 * the first page and refreshes touchedAt. Category navigation keeps a stack of earlier categories,
 * with the empty string standing for the root (a null category). As a result, openCategory
 * followed by backCategory returns to where the player was. resetActions clears every slot binding
 * and returns the incremented generation number.
 */
package com.zalvatix.market.ui;

import com.zalvatix.market.domain.OrderSide;
import com.zalvatix.market.domain.OrderStatus;
import com.zalvatix.market.domain.ProductCollection;
import com.zalvatix.market.domain.ProductSort;
import com.zalvatix.market.gui.MarketGuiScreen;
import com.zalvatix.market.paper.EncodedItem;

import java.time.Instant;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.inventory.ItemStack;

/** Mutable state belonging to one player's market menu instance. */
public final class MarketSession {
    /**
     * Pushed onto categoryHistory in place of a null category, because ArrayDeque rejects null
     * elements; backCategory turns it back into null.
     */
    private static final String ROOT_CATEGORY = "";

    /**
     * A fresh random id is created for each instance, so two sessions for the same player still
     * have different ids.
     */
    private final UUID id = UUID.randomUUID(), playerId;
    private final boolean readOnly;
    /**
     * Filled by action(int, GuiAction), which does not refresh touchedAt, and emptied only by
     * resetActions.
     */
    private final Map<Integer, GuiAction> actions = new HashMap<>();
    private int page;
    private String query = "";
    private OrderSide orderFilter;
    private boolean otherOrdersOnly;
    private ProductSort productSort = ProductSort.NAME;
    private ProductCollection collection = ProductCollection.ALL;
    private OrderSide ownOrderSideFilter;
    /**
     * The own-order status filter starts at OPEN, while the side filters start as null.
     */
    private OrderStatus ownOrderStatusFilter = OrderStatus.OPEN;
    private String adminQuery = "";
    private OrderSide adminOrderSideFilter;
    private MarketGuiScreen adminConfirmReturn = MarketGuiScreen.ADMIN;
    private String category;
    private final Deque<String> categoryHistory = new ArrayDeque<>();
    private EncodedItem selectedItem;
    private ItemStack enchantmentDraft;
    private PendingOrder pendingOrder;
    private Long pendingUnitPrice;
    /**
     * Refreshed by touch() from the page setter, the other setters that go through it, and the
     * draft, selection and action-reset methods.
     */
    private Instant touchedAt = Instant.now();
    /**
     * Starts at 0, so the first resetActions call returns 1.
     */
    private long generation;

    /** Creates a full-access player session. */
    public MarketSession(UUID playerId) {
        this(playerId, false);
    }

    /** Creates a player session, optionally read-only. */
    public MarketSession(UUID playerId, boolean readOnly) {
        this.playerId = playerId;
        this.readOnly = readOnly;
    }

    public UUID id() {
        return id;
    }

    public UUID playerId() {
        return playerId;
    }

    public boolean readOnly() {
        return readOnly;
    }

    public int page() {
        return page;
    }

    public void page(int page) {
        // Negative pages clamp to 0, so page(-3) stores 0; no upper bound is applied here.
        this.page = Math.max(0, page);
        touch();
    }

    public String query() {
        return query;
    }

    public void query(String query) {
        // Null becomes "", and surrounding whitespace is stripped, so "  iron " is stored as
        // "iron" before paging restarts.
        this.query = query == null ? "" : query.strip();
        page(0);
    }

    public OrderSide orderFilter() {
        return orderFilter;
    }

    public void orderFilter(OrderSide orderFilter) {
        this.orderFilter = orderFilter;
        page(0);
    }

    public boolean otherOrdersOnly() {
        return otherOrdersOnly;
    }

    public void otherOrdersOnly(boolean otherOrdersOnly) {
        this.otherOrdersOnly = otherOrdersOnly;
        page(0);
    }

    public ProductSort productSort() {
        return productSort;
    }

    public void productSort(ProductSort productSort) {
        this.productSort = productSort;
        page(0);
    }

    public ProductCollection collection() {
        return collection;
    }

    public void collection(ProductCollection collection) {
        this.collection = collection;
        // Going through category(null) also clears the back history and resets the page.
        category(null);
    }

    /**
     * Writes the fields directly and then calls page(0) once, so touchedAt is refreshed once; the
     * order, own-order and admin filters are left as they are.
     */
    public void returnToCategories() {
        query = "";
        productSort = ProductSort.NAME;
        collection = ProductCollection.ALL;
        category = null;
        categoryHistory.clear();
        page(0);
    }

    public OrderSide ownOrderSideFilter() {
        return ownOrderSideFilter;
    }

    public void ownOrderSideFilter(OrderSide filter) {
        this.ownOrderSideFilter = filter;
        page(0);
    }

    public OrderStatus ownOrderStatusFilter() {
        return ownOrderStatusFilter;
    }

    public void ownOrderStatusFilter(OrderStatus filter) {
        this.ownOrderStatusFilter = filter;
        page(0);
    }

    public String adminQuery() {
        return adminQuery;
    }

    public void adminQuery(String query) {
        this.adminQuery = query == null ? "" : query.strip();
        page(0);
    }

    public OrderSide adminOrderSideFilter() {
        return adminOrderSideFilter;
    }

    public void adminOrderSideFilter(OrderSide filter) {
        this.adminOrderSideFilter = filter;
        page(0);
    }

    public MarketGuiScreen adminConfirmReturn() {
        return adminConfirmReturn;
    }

    public void adminConfirmReturn(MarketGuiScreen view) {
        // Unlike the filter setters, this keeps the current page.
        adminConfirmReturn = view;
        touch();
    }

    public String category() {
        return category;
    }

    public void category(String category) {
        this.category = category;
        // Setting a category directly discards the back history, so a later backCategory lands on
        // the root.
        categoryHistory.clear();
        page(0);
    }

    public void openCategory(String category) {
        // Starting at the root, openCategory("ores") pushes "" and openCategory("gems") then
        // pushes "ores"; two backCategory calls go to "ores" and then to null.
        categoryHistory.push(this.category == null ? ROOT_CATEGORY : this.category);
        this.category = category;
        page(0);
    }

    public void backCategory() {
        // With an empty history, back resolves to the root, so repeated back calls stay on a null
        // category.
        String previous = categoryHistory.isEmpty() ? ROOT_CATEGORY : categoryHistory.pop();
        category = previous.equals(ROOT_CATEGORY) ? null : previous;
        page(0);
    }

    public EncodedItem selectedItem() {
        return selectedItem;
    }

    public void selectedItem(EncodedItem selectedItem) {
        this.selectedItem = selectedItem;
        touch();
    }

    public ItemStack enchantmentDraft() {
        // The draft is cloned on both read and write, so callers cannot change the stored stack
        // through a shared reference.
        return enchantmentDraft == null ? null : enchantmentDraft.clone();
    }

    public void enchantmentDraft(ItemStack enchantmentDraft) {
        this.enchantmentDraft = enchantmentDraft == null ? null : enchantmentDraft.clone();
        touch();
    }

    public PendingOrder pendingOrder() {
        return pendingOrder;
    }

    public void pendingOrder(PendingOrder pendingOrder) {
        this.pendingOrder = pendingOrder;
        touch();
    }

    public Long pendingUnitPrice() {
        return pendingUnitPrice;
    }

    public void pendingUnitPrice(Long pendingUnitPrice) {
        this.pendingUnitPrice = pendingUnitPrice;
        touch();
    }

    public Instant touchedAt() {
        return touchedAt;
    }

    public long generation() {
        return generation;
    }

    /** Clears registered slot actions and starts a new action generation. */
    public long resetActions() {
        actions.clear();
        generation += 1;
        touch();
        return generation;
    }

    public void action(int slot, GuiAction action) {
        actions.put(slot, action);
    }

    public GuiAction action(int slot) {
        return actions.get(slot);
    }

    private void touch() {
        touchedAt = Instant.now();
    }
}
