/*
 * Lists the screens the market GUI can show, from browsing and order entry through the admin
 * pages.
 */
package com.zalvatix.market.gui;

/** Screen identifiers used by the market GUI. */
public enum MarketGuiScreen {
    BROWSE,
    CATEGORIES,
    BUY_CATALOG,
    ENCHANTMENTS,
    PRODUCT,
    ORDER_BOOK,
    OWN_ORDERS,
    INBOX,
    QUANTITY,
    PRICE,
    CONFIRM_ORDER,
    ADMIN,
    ADMIN_ORDERS,
    ADMIN_RECOVERY,
    ADMIN_OPERATION,
    ADMIN_RULES,
    ADMIN_EMERGENCY,
    ADMIN_AUDIT,
    ADMIN_CONFIRM,
    ADMIN_SERVER_SHOP
}
