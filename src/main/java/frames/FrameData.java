/*
 * Wraps one frame's bytes so the frame can wait in a queue until a sink takes it.
 */
package frames;

public class FrameData {
    public final byte[] data;

    public FrameData(byte[] data) {
        this.data = data;
    }
}
