package unnamed;

/** Finds an enum element by its public int field {@code value}. */
public enum EnumValueLookup {
    INSTANCE;

    /** The element of values whose value matches, or null. */
    public <T extends Enum<?>> T find(int value, T[] values) {
        for (T element : values) {
            try {
                if (element.getDeclaringClass().getField("value").getInt(element) == value) {
                    return element;
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return null;
    }
}
