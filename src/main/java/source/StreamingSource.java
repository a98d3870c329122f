/*
 * Mutable holder for a streaming source's seek map, metadata, duration and length.
 * continuePreparing only marks it as prepared.
 */
package source;

import seek.SeekableSource;

public class StreamingSource {
    public SeekableSource seekMap;
    public Object streamMetadata;
    public long durationUs;
    public boolean isLive;
    // -1 when the length is unknown.
    public long length = -1;
    public int dataType;
    public SourceInfoListener listener;
    public boolean prepared;

    public void continuePreparing() {
        prepared = true;
    }
}
