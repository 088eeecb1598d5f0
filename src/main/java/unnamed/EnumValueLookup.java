package unnamed;

/** Finds an enum element by its public int field {@code value}. */
public enum EnumValueLookup {
    INSTANCE;

    /** The element of values whose value matches, or null. */
    public Object find(int value, Enum<?>[] values) {
        for (Enum<?> element : values) {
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
