package unnamed;

/** Shared steps of the generated hashCode and toString of the tracking value classes. */
public final class HashCombiner {
    private HashCombiner() {
    }

    /** Adds the hash of value to the running hash and multiplies by the factor. */
    public static int combine(int value, int hash, int factor) {
        return (hash + Integer.hashCode(value)) * factor;
    }

    /** Appends the last field and the closing text, and returns the whole string. */
    public static String finish(StringBuilder builder, long value, String suffix) {
        return builder.append(value).append(suffix).toString();
    }
}
