package org.bukkit.inventory;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Stand-in for Paper's ItemStack: a material, an amount and an optional meta. Empty meta counts as
 * no meta. The byte form is deterministic, so equal items give equal bytes; names and lore are kept
 * as plain text.
 */
public class ItemStack implements Cloneable {
    private static final int MAGIC = 0x53544953;
    private Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = Objects.requireNonNull(type, "type");
        this.amount = amount;
    }

    public static ItemStack empty() {
        return new ItemStack(Material.AIR, 0);
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getMaxStackSize() {
        return type.getMaxStackSize();
    }

    public boolean isEmpty() {
        return type.isAir() || amount <= 0;
    }

    /** A fresh copy of the meta, or null for air. */
    public ItemMeta getItemMeta() {
        if (type.isAir()) return null;
        if (meta != null) return meta.clone();
        if (type == Material.ENCHANTED_BOOK) return new EnchantmentStorageMeta();
        if (isContainer(type)) return new BlockStateMeta();
        return new ItemMeta();
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        this.meta = itemMeta == null || itemMeta.isEmpty() ? null : itemMeta.clone();
        // Always true here, keeping meta of any kind; Paper returns false and applies nothing when
        // the meta does not suit the material.
        return true;
    }

    public Map<Enchantment, Integer> getEnchantments() {
        return meta == null ? Map.of() : meta.getEnchants();
    }

    public boolean isSimilar(ItemStack other) {
        return other != null && other.type == type && Objects.equals(other.meta, meta);
    }

    public ItemStack asOne() {
        return asQuantity(1);
    }

    public ItemStack asQuantity(int quantity) {
        ItemStack copy = clone();
        copy.amount = quantity;
        return copy;
    }

    /** The custom name, or else the material's readable name. */
    public Component effectiveName() {
        if (meta != null && meta.displayName() != null) return meta.displayName();
        return Component.text(readableName(type));
    }

    public static String readableName(Material material) {
        return Arrays.stream(material.name().toLowerCase(Locale.ROOT).split("_"))
                .map(word -> Character.toUpperCase(word.charAt(0)) + word.substring(1))
                .collect(Collectors.joining(" "));
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta == null ? null : meta.clone();
            return copy;
        } catch (CloneNotSupportedException impossible) {
            throw new AssertionError(impossible);
        }
    }

    /**
     * Only type, amount, name, lore, enchantments, stored enchantments and repair cost are
     * written, in this stub's own layout; Paper writes the item's full data in another format.
     */
    public byte[] serializeAsBytes() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeInt(MAGIC);
            out.writeUTF(type.name());
            out.writeInt(amount);
            ItemMeta written = meta == null ? new ItemMeta() : meta;
            writeText(out, written.displayName());
            List<Component> lore = written.lore();
            out.writeInt(lore == null ? -1 : lore.size());
            if (lore != null) for (Component line : lore) writeText(out, line);
            writeEnchantments(out, written.getEnchants());
            writeEnchantments(out, written instanceof EnchantmentStorageMeta storage
                    ? storage.getStoredEnchants() : Map.of());
            out.writeInt(written.getRepairCost());
        } catch (IOException impossible) {
            throw new IllegalStateException(impossible);
        }
        return bytes.toByteArray();
    }

    public static ItemStack deserializeBytes(byte[] bytes) {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            if (in.readInt() != MAGIC) throw new IllegalArgumentException("Not an item stack");
            Material material = Material.valueOf(in.readUTF());
            ItemStack stack = new ItemStack(material, in.readInt());
            ItemMeta meta = stack.getItemMeta();
            Component name = readText(in);
            if (name != null) meta.displayName(name);
            int loreSize = in.readInt();
            if (loreSize >= 0) {
                List<Component> lore = new ArrayList<>();
                for (int i = 0; i < loreSize; i++) lore.add(readText(in));
                meta.lore(lore);
            }
            readEnchantments(in).forEach((enchantment, level) -> meta.addEnchant(enchantment, level, true));
            Map<Enchantment, Integer> stored = readEnchantments(in);
            if (meta instanceof EnchantmentStorageMeta storage) {
                stored.forEach((enchantment, level) -> storage.addStoredEnchant(enchantment, level, true));
            }
            meta.setRepairCost(in.readInt());
            if (in.available() > 0) throw new IllegalArgumentException("Trailing item data");
            stack.setItemMeta(meta);
            return stack;
        } catch (IOException | RuntimeException invalid) {
            if (invalid instanceof IllegalArgumentException illegal) throw illegal;
            throw new IllegalArgumentException("Invalid item data", invalid);
        }
    }

    private static void writeText(DataOutputStream out, Component text) throws IOException {
        out.writeBoolean(text != null);
        if (text != null) out.writeUTF(PlainTextComponentSerializer.plainText().serialize(text));
    }

    private static Component readText(DataInputStream in) throws IOException {
        return in.readBoolean() ? Component.text(in.readUTF()) : null;
    }

    private static void writeEnchantments(DataOutputStream out, Map<Enchantment, Integer> enchantments)
            throws IOException {
        out.writeInt(enchantments.size());
        for (Map.Entry<Enchantment, Integer> entry : enchantments.entrySet()) {
            out.writeUTF(entry.getKey().getKey().asString());
            out.writeInt(entry.getValue());
        }
    }

    private static Map<Enchantment, Integer> readEnchantments(DataInputStream in) throws IOException {
        int count = in.readInt();
        Map<Enchantment, Integer> enchantments = new java.util.LinkedHashMap<>();
        for (int i = 0; i < count; i++) {
            Enchantment enchantment = Registry.ENCHANTMENT.get(NamespacedKey.fromString(in.readUTF()));
            if (enchantment == null) throw new IllegalArgumentException("Unknown enchantment");
            enchantments.put(enchantment, in.readInt());
        }
        return enchantments;
    }

    private static boolean isContainer(Material material) {
        return switch (material) {
            case CHEST, TRAPPED_CHEST, BARREL, HOPPER, SHULKER_BOX -> true;
            default -> false;
        };
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ItemStack that && amount == that.amount && isSimilar(that);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, amount, meta);
    }

    @Override
    public String toString() {
        return "ItemStack{" + type + " x " + amount + (meta == null ? "" : ", meta") + "}";
    }
}
