package com.zalvatix.market.paper;

/**
 * A normalized item as PaperItemCodec encodes it: the SHA-256 hex of the payload is the product key.
 */
public record EncodedItem(String key, byte[] payload, String materialKey, String displayName) {
}
