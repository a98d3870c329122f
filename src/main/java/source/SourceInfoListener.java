/*
 * Callback for a source's duration in microseconds, whether it can seek, and whether it is live.
 */
package source;

public interface SourceInfoListener {
    void onSourceInfoRefreshed(long durationUs, boolean seekable, boolean live);
}
