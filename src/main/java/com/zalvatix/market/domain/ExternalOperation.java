package com.zalvatix.market.domain;

import java.time.Instant;
import java.util.UUID;

/**
 * Record of one operation, keyed by UUID, holding its type, current state, actor and reference
 * strings, detail text, and creation and update times.
 */
public record ExternalOperation(
        UUID id,
        OperationType type,
        OperationState state,
        String actorId,
        String referenceId,
        String detail,
        Instant createdAt,
        Instant updatedAt
) {
}
