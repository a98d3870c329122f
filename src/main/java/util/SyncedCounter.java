package util;

// A value that readers and writers share under its lock.
public class SyncedCounter {
    public final Object lock = new Object();
    public int value;
}
