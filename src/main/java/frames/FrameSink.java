/*
 * Takes frames to encode between start and stop; each step may throw IOException.
 */
package frames;

import java.io.IOException;

public interface FrameSink {
    void start() throws IOException;

    void encode(byte[] frame) throws IOException;

    void stop() throws IOException;
}
