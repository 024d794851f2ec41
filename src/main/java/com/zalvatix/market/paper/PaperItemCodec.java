/*
 * An item stack becomes a stored market form in steps: it is checked, items holding inventories
 * can be refused, and it is normalized to one item with a fixed enchantment order and, optionally,
 * no anvil cost. Enchantment legality can then be checked before the stack is serialized under a
 * byte cap. The result is the bytes with their SHA-256 hex digest, namespaced material key and
 * plain-text name. matches normalizes a candidate the same way and compares it with the decoded
 * stored stack.
 */
package com.zalvatix.market.paper;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Material;
import org.bukkit.block.Container;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.Repairable;

/** Validates and serialises complete Paper item stacks for market persistence. */
public final class PaperItemCodec {

  /**
   * Caps both encoded and decoded payloads, so lowering it makes larger payloads already stored
   * fail to decode, and matches then throws for them.
   */
  private final int maximumBytes;
    private final boolean rejectContainerItems;
  private final boolean includeAnvilUses;
  private final boolean requireValidEnchantments;

  public PaperItemCodec(
      int maximumBytes,
      boolean rejectContainerItems,
      boolean includeAnvilUses,
      boolean requireValidEnchantments) {
    if (maximumBytes < 1024) {
      throw new IllegalArgumentException("maximumBytes must be at least 1024");
    }
        this.maximumBytes = maximumBytes;
        this.rejectContainerItems = rejectContainerItems;
    this.includeAnvilUses = includeAnvilUses;
    this.requireValidEnchantments = requireValidEnchantments;
  }

  public EncodedItem encode(ItemStack source) {
    if (source == null || source.getType().isAir() || source.getAmount() < 1) {
            throw new IllegalArgumentException("An item is required");
        }
        if (rejectContainerItems && isInventoryBearing(source)) {
            throw new IllegalArgumentException("Container items are not supported yet");
        }

    ItemStack normalized = normalize(source);
    if (requireValidEnchantments) {
      validateEnchantments(normalized);
    }
    // This runs whether or not requireValidEnchantments is set, so an enchanted book storing no
    // enchantments is refused in every configuration.
    if (normalized.getType() == Material.ENCHANTED_BOOK
        && (!(normalized.getItemMeta() instanceof EnchantmentStorageMeta storage)
            || !storage.hasStoredEnchants())) {
      throw new IllegalArgumentException("An enchanted book must have at least one enchantment");
    }
    // Serializing after normalizing keeps stack size out of the payload and its hash, and keeps
    // repair cost out as well when anvil uses are excluded.
    byte[] payload = normalized.serializeAsBytes();
        if (payload.length > maximumBytes) {
            throw new IllegalArgumentException("This item's data is too large for the market");
        }

    String displayName = PlainTextComponentSerializer.plainText().serialize(normalized.effectiveName());
    return new EncodedItem(
        sha256(payload),
        payload,
        normalized.getType().getKey().asString(),
        displayName);
  }

    public ItemStack decode(byte[] payload) {
        if (payload == null || payload.length == 0 || payload.length > maximumBytes) {
            throw new IllegalArgumentException("Invalid stored item payload");
        }
        return ItemStack.deserializeBytes(payload);
    }

  /** Compares a candidate item against a stored normalized payload using Bukkit's similarity check. */
  public boolean matches(ItemStack candidate, byte[] normalizedPayload) {
    if (candidate == null || candidate.getType().isAir()) {
      return false;
    }
    // Normalizing the candidate lets a stack of 64 match a stored single item; when anvil uses are
    // excluded, a different repair cost also still matches, and isSimilar ignores amount anyway.
    return normalize(candidate).isSimilar(decode(normalizedPayload));
  }

  private ItemStack normalize(ItemStack source) {
    // asOne gives an amount-one stack, so the stored form describes a single item however many
    // were offered.
    ItemStack normalized = source.asOne();
    ItemMeta meta = normalized.getItemMeta();
    // Setting the prior-work cost to 0 makes items that differ only in how often they went through
    // an anvil normalize alike.
    if (!includeAnvilUses && meta instanceof Repairable repairable && repairable.hasRepairCost()) {
      repairable.setRepairCost(0);
    }
    sortEnchantments(meta);
    normalized.setItemMeta(meta);
    return normalized;
  }

  private static void sortEnchantments(ItemMeta meta) {
    Map<Enchantment, Integer> direct = meta.getEnchants();
    if (!direct.isEmpty()) {
      // Direct enchantments are cleared and re-added sorted by namespaced key, for example
      // minecraft:mending before minecraft:unbreaking, so one set always ends in one order.
      // Passing true keeps levels above the normal maximum instead of refusing them. Stored
      // enchantments below get the same treatment.
      meta.removeEnchantments();
      direct.entrySet().stream()
          .sorted(Comparator.comparing(entry -> entry.getKey().getKey().asString()))
          .forEach(entry -> meta.addEnchant(entry.getKey(), entry.getValue(), true));
    }
    if (meta instanceof EnchantmentStorageMeta storage && storage.hasStoredEnchants()) {
      Map<Enchantment, Integer> stored = storage.getStoredEnchants();
      stored.keySet().forEach(storage::removeStoredEnchant);
      stored.entrySet().stream()
          .sorted(Comparator.comparing(entry -> entry.getKey().getKey().asString()))
          .forEach(entry -> storage.addStoredEnchant(entry.getKey(), entry.getValue(), true));
    }
  }

  private static void validateEnchantments(ItemStack item) {
    ItemMeta meta = item.getItemMeta();
    // Books are judged by stored enchantments and every other item by direct ones; an item with
    // none passes.
    Map<Enchantment, Integer> enchantments =
        meta instanceof EnchantmentStorageMeta storage ? storage.getStoredEnchants() : meta.getEnchants();
    List<Enchantment> selected = List.copyOf(enchantments.keySet());
    for (int i = 0; i < selected.size(); i++) {
      Enchantment enchantment = selected.get(i);
      int level = enchantments.get(enchantment);
      // A level must lie between start and max level, so level 6 of an enchantment whose max is 5
      // is refused.
      if (level < enchantment.getStartLevel() || level > enchantment.getMaxLevel()) {
        throw new IllegalArgumentException(enchantment.getKey().getKey() + " level " + level + " is not obtainable");
      }
      // Books skip this check and are tested only for level and conflicts.
      if (item.getType() != Material.ENCHANTED_BOOK && !enchantment.canEnchantItem(item)) {
        throw new IllegalArgumentException(enchantment.getKey().getKey() + " is not valid for "
            + item.getType().getKey().getKey());
      }
      // Each pair is compared once, with j running past i, and either side reporting the conflict
      // is enough; three enchantments give three pair checks.
      for (int j = i + 1; j < selected.size(); j++) {
        Enchantment other = selected.get(j);
        if (enchantment.conflictsWith(other) || other.conflictsWith(enchantment)) {
          throw new IllegalArgumentException(enchantment.getKey().getKey()
              + " cannot be combined with " + other.getKey().getKey());
        }
      }
    }
  }

    private boolean isInventoryBearing(ItemStack stack) {
        Material material = stack.getType();
        String name = material.name();
        // Name matching covers every shulker box colour and any material ending in BUNDLE; other
        // items count when their meta holds a Container block state, such as a chest or barrel
        // item.
        if (name.contains("SHULKER_BOX") || name.endsWith("BUNDLE")) {
            return true;
        }
        return stack.getItemMeta() instanceof BlockStateMeta meta
                && meta.getBlockState() instanceof Container;
    }

    private static String sha256(byte[] value) {
        try {
            // The digest is 64 lowercase hex characters, and SHA-256 is required on every Java
            // platform.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(value));
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 is unavailable", impossible);
        }
    }
}
