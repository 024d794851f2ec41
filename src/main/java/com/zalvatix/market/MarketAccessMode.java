package com.zalvatix.market;

import java.util.Locale;

/** Controls which market entry paths are enabled. */
public enum MarketAccessMode {
    /** Only the command path is available. */
    COMMAND,
    /** Only market NPCs are available. */
    NPC,
    /** Commands and NPCs are both available. */
    BOTH;

    /**
     * Case and surrounding whitespace are ignored; a null or unknown value becomes an
     * IllegalArgumentException that lists the accepted values.
     */
    public static MarketAccessMode fromConfig(String value) {
        try {
            return valueOf(value.strip().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException | NullPointerException failure) {
            throw new IllegalArgumentException("market.access-mode must be command, npc, or both", failure);
        }
    }

    public boolean allowsCommands() {
        return this != NPC;
    }
}
