package org.bukkit.inventory;

/** Stand-in for Paper's EquipmentSlot: the hands that can interact. */
public enum EquipmentSlot {
    HAND,
    OFF_HAND
}
