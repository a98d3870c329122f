package runtime;

public final class ArgumentChecks {
    // Always throws: the property was read before anything set it.
    public static void throwUninitialized(String property) {
        throw new IllegalStateException("Property " + property + " has not been initialized");
    }
}
