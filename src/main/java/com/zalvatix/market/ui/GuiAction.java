/*
 * Defines the closed set of actions a market GUI element can carry. GuiAction is a sealed
 * interface whose permitted types are records holding only the data each action needs. Because the
 * permits list is fixed, a switch over GuiAction can be checked for completeness, and every new
 * action must be added to that list. Records give value equality, so two actions with equal
 * components compare equal.
 */
package com.zalvatix.market.ui;

import com.zalvatix.market.domain.OrderSide;
import com.zalvatix.market.domain.TimeInForce;
import com.zalvatix.market.gui.MarketGuiScreen;

import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;

/**
 * Each name in the permits clause must match a record declared below.
 */
public sealed interface GuiAction
		permits GuiAction.OpenProduct, GuiAction.OpenCategory, GuiAction.BackCategory, GuiAction.ChangePage,
				GuiAction.ChangeCatalogPage, GuiAction.SelectVanillaItem, GuiAction.ChangeEnchantmentPage,
				GuiAction.AdjustEnchantment, GuiAction.ConfirmEnchantments, GuiAction.ChangeInboxPage,
				GuiAction.ChangeOwnOrdersPage, GuiAction.ChangeAdminOrdersPage, GuiAction.ChangeAdminServerShopPage,
				GuiAction.ChangeAdminTransactionsPage, GuiAction.ChangeAdminPage, GuiAction.StartOrder,
				GuiAction.ChooseQuantity, GuiAction.CustomQuantity, GuiAction.ChoosePrice, GuiAction.CustomPrice,
				GuiAction.CancelOrder, GuiAction.AdminCancelOrder, GuiAction.ToggleMarketFrozen,
				GuiAction.SearchAdminOrders, GuiAction.CycleAdminOrderSide, GuiAction.OpenAdminOperation,
				GuiAction.ToggleEmergencyControl, GuiAction.RequestAdminConfirmation,
				GuiAction.ExecuteAdminConfirmation, GuiAction.CancelAdminConfirmation, GuiAction.ToggleItemBlacklist,
				GuiAction.SetItemPriceBound, GuiAction.ConfirmOrder, GuiAction.OpenView, GuiAction.ClaimDelivery,
				GuiAction.ChooseClaimQuantity, GuiAction.CustomClaimQuantity, GuiAction.ClaimCredit,
				GuiAction.ClaimAll, GuiAction.Search, GuiAction.SearchCatalog, GuiAction.CycleOrderFilter,
				GuiAction.CycleProductSort, GuiAction.CycleCollection, GuiAction.ToggleFavorite,
				GuiAction.ToggleWatchlist, GuiAction.CycleOwnOrderSideFilter, GuiAction.CycleOwnOrderStatusFilter,
				GuiAction.Refresh {

	/**
	 * Products are identified by a string key rather than a material.
	 */
	record OpenProduct(String productKey) implements GuiAction {
	}

	record OpenCategory(String categoryKey) implements GuiAction {
	}

	record BackCategory() implements GuiAction {
	}

	/**
	 * Page numbers are plain ints. Nothing here checks their range.
	 */
	record ChangePage(int page) implements GuiAction {
	}

	record ChangeCatalogPage(int page) implements GuiAction {
	}

	/**
	 * Carries a material plus no other data.
	 */
	record SelectVanillaItem(Material material) implements GuiAction {
	}

	record ChangeEnchantmentPage(int page) implements GuiAction {
	}

	/**
	 * Identifies the enchantment by its namespaced key, not by the enchantment object.
	 */
	record AdjustEnchantment(NamespacedKey enchantmentKey) implements GuiAction {
	}

	record ConfirmEnchantments() implements GuiAction {
	}

	record ChangeInboxPage(int page) implements GuiAction {
	}

	record ChangeOwnOrdersPage(int page) implements GuiAction {
	}

	record ChangeAdminOrdersPage(int page) implements GuiAction {
	}

	record ChangeAdminServerShopPage(int page) implements GuiAction {
	}

	record ChangeAdminTransactionsPage(int page) implements GuiAction {
	}

	record ChangeAdminPage(int page) implements GuiAction {
	}

	/**
	 * Carries the order side and time in force chosen when an order begins, and later steps repeat
	 * them.
	 */
	record StartOrder(OrderSide side, TimeInForce timeInForce) implements GuiAction {
	}

	/**
	 * immediateLimit is a boxed Long, so it may be null, unlike the primitive quantity.
	 */
	record ChooseQuantity(OrderSide side, TimeInForce timeInForce, long quantity, Long immediateLimit)
			implements GuiAction {
	}

	/**
	 * Same order context as ChooseQuantity but without a quantity field. The amount is not part of
	 * this action.
	 */
	record CustomQuantity(OrderSide side, TimeInForce timeInForce, Long immediateLimit) implements GuiAction {
	}

	/**
	 * Quantity and unit price are both longs, so both fit the range of a long.
	 */
	record ChoosePrice(OrderSide side, long quantity, long unitPrice) implements GuiAction {
	}

	/**
	 * Carries the quantity but no price.
	 */
	record CustomPrice(OrderSide side, long quantity) implements GuiAction {
	}

	/**
	 * Orders are addressed by UUID. The admin variant below uses the same identifier type.
	 */
	record CancelOrder(UUID orderId) implements GuiAction {
	}

	record AdminCancelOrder(UUID orderId) implements GuiAction {
	}

	record ToggleMarketFrozen() implements GuiAction {
	}

	record SearchAdminOrders() implements GuiAction {
	}

	record CycleAdminOrderSide() implements GuiAction {
	}

	record OpenAdminOperation(UUID operationId) implements GuiAction {
	}

	/**
	 * The control is an untyped string, so only exact string matches can select it.
	 */
	record ToggleEmergencyControl(String control) implements GuiAction {
	}

	/**
	 * The request and execute actions share the same action and target string pair.
	 */
	record RequestAdminConfirmation(String action, String target) implements GuiAction {
	}

	record ExecuteAdminConfirmation(String action, String target) implements GuiAction {
	}

	/**
	 * Records which screen to show when the confirmation is dismissed.
	 */
	record CancelAdminConfirmation(MarketGuiScreen returnView) implements GuiAction {
	}

	record ToggleItemBlacklist(String productKey) implements GuiAction {
	}

	/**
	 * true selects the minimum bound, false the other bound for the same product key.
	 */
	record SetItemPriceBound(String productKey, boolean minimum) implements GuiAction {
	}

	record ConfirmOrder() implements GuiAction {
	}

	record OpenView(MarketGuiScreen type) implements GuiAction {
	}

	/**
	 * Deliveries use a long id, unlike orders, which use UUIDs.
	 */
	record ClaimDelivery(long deliveryId) implements GuiAction {
	}

	/**
	 * Pairs a delivery id with a chosen quantity.
	 */
	record ChooseClaimQuantity(long deliveryId, long quantity) implements GuiAction {
	}

	record CustomClaimQuantity(long deliveryId) implements GuiAction {
	}

	/**
	 * This and the other empty records have no components, so all instances of one type are equal.
	 */
	record ClaimCredit() implements GuiAction {
	}

	record ClaimAll() implements GuiAction {
	}

	record Search() implements GuiAction {
	}

	record SearchCatalog() implements GuiAction {
	}

	record CycleOrderFilter() implements GuiAction {
	}

	record CycleProductSort() implements GuiAction {
	}

	record CycleCollection() implements GuiAction {
	}

	record ToggleFavorite() implements GuiAction {
	}

	record ToggleWatchlist() implements GuiAction {
	}

	record CycleOwnOrderSideFilter() implements GuiAction {
	}

	record CycleOwnOrderStatusFilter() implements GuiAction {
	}

	record Refresh() implements GuiAction {
	}
}
