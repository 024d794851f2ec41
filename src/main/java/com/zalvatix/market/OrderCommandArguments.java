/*
 * Parses an order command's argument array into an item, a positive quantity, and an optional
 * price and enchantment list, both kept as unparsed strings. Any argument containing '=' is
 * treated as enchantments. Malformed input throws IllegalArgumentException with a readable
 * message.
 */
package com.zalvatix.market;

record OrderCommandArguments(String item, long quantity, String price, String enchantments) {
    /** Expected shapes are [item, quantity], [item, quantity, price-or-enchantments], and all three. */
    static OrderCommandArguments parse(String[] args) {
        if (args.length < 2 || args.length > 4) throw new IllegalArgumentException("expected 2 to 4 arguments");

        long quantity;
        try {
            // Non-numeric, overflowing, zero and negative quantities all produce the same message.
            quantity = Long.parseLong(args[1]);
        } catch (NumberFormatException invalid) {
            throw new IllegalArgumentException("Quantity must be a positive whole number.");
        }
        if (quantity < 1) {
            throw new IllegalArgumentException("Quantity must be a positive whole number.");
        }

        String price = null;
        String enchantments = null;
        if (args.length == 3) {
            // With three arguments the third is classified by '=': sharpness=5 becomes the
            // enchantments and 250 becomes the price.
            if (args[2].contains("=")) {
                enchantments = args[2];
            } else {
                price = args[2];
            }
        } else if (args.length == 4) {
            // With four arguments the order is fixed: the price comes first, then the
            // enchantments.
            if (args[2].contains("=")) {
                throw new IllegalArgumentException("Put the optional price before the enchantment list.");
            }
            price = args[2];
            enchantments = args[3];
        }
        return new OrderCommandArguments(args[0], quantity, price, enchantments);
    }
}
