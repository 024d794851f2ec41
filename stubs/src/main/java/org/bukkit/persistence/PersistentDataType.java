package org.bukkit.persistence;

/** Stand-in for Paper's PersistentDataType: names the stored type. */
public final class PersistentDataType<P, C> {
    /**
     * Only the byte type exists in this stub, and it offers no conversion between primitive and
     * complex values.
     */
    public static final PersistentDataType<Byte, Byte> BYTE = new PersistentDataType<>(Byte.class);
    private final Class<C> complexType;

    private PersistentDataType(Class<C> complexType) {
        this.complexType = complexType;
    }

    public Class<C> getComplexType() {
        return complexType;
    }
}
