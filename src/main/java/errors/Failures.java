package errors;

public final class Failures {
    // Marks a branch that must never be reached.
    public static void fail() {
        throw new IllegalStateException();
    }
}
