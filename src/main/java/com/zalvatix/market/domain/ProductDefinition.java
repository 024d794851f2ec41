package com.zalvatix.market.domain;

import java.util.Objects;

/**
 * Product identity: a non-blank key, non-empty exemplar bytes, a non-null display name, and a
 * material name that is never null.
 */
public record ProductDefinition(String productKey, byte[] exemplar, String displayName, String materialName) {
    public ProductDefinition(String productKey, byte[] exemplar, String displayName) {
        // The three-argument form leaves materialName empty.
        this(productKey, exemplar, displayName, "");
    }

    public ProductDefinition {
        if (productKey == null || productKey.isBlank()) {
            throw new IllegalArgumentException("productKey is blank");
        }
        // Copying the bytes here and in the accessor means a caller cannot change the stored array
        // after construction.
        exemplar = Objects.requireNonNull(exemplar, "exemplar").clone();
        if (exemplar.length == 0) {
            throw new IllegalArgumentException("exemplar is empty");
        }
        displayName = Objects.requireNonNull(displayName, "displayName");
        // A null material name becomes empty; any other value loses its leading and trailing
        // whitespace.
        materialName = materialName == null ? "" : materialName.strip();
    }

    @Override
    public byte[] exemplar() {
        return exemplar.clone();
    }
}
