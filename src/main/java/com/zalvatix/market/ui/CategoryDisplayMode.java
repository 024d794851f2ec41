/*
 * Names the two category display modes and parses a configured string into one of them.
 */
package com.zalvatix.market.ui;

import java.util.Locale;

public enum CategoryDisplayMode {
	EXPAND_SINGLE_ITEMS,
	THRESHOLD_ROLLUP;

	public static CategoryDisplayMode fromConfig(String configured) {
		// Whitespace is stripped and case ignored, so " Threshold-Rollup " parses. Any other text,
		// including empty, throws, and null fails on strip().
		return switch (configured.strip().toLowerCase(Locale.ROOT)) {
			case "expand-single-items" -> EXPAND_SINGLE_ITEMS;
			case "threshold-rollup" -> THRESHOLD_ROLLUP;
			default -> throw new IllegalArgumentException(
					"gui.category-display-mode must be 'expand-single-items' or 'threshold-rollup'");
		};
	}
}
