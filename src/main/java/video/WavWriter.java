/*
 * Writes raw frames as a WAV file. start writes a 44-byte header as a placeholder, and encode
 * appends frames and counts their bytes. stop closes the stream and overwrites the header with the
 * final sizes. stop does nothing unless start has set open.
 */
package video;

import frames.FrameSink;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

// A 16-bit PCM WAV file; the sizes in its header are written once the data is complete.
public class WavWriter implements FrameSink {
    public final String path;
    public final int sampleRate;
    public final int channels;
    public boolean open;
    public FileOutputStream outputStream;
    public long dataLength;

    public WavWriter(String path, int sampleRate, int channels) {
        this.path = path;
        this.sampleRate = sampleRate;
        this.channels = channels;
    }

    @Override
    public void start() throws IOException {
        outputStream = new FileOutputStream(path);
        outputStream.write(header());
        dataLength = 0;
        open = true;
    }

    @Override
    public void encode(byte[] frame) throws IOException {
        outputStream.write(frame);
        dataLength += frame.length;
    }

    @Override
    public void stop() throws IOException {
        if (!open) {
            return;
        }
        open = false;
        outputStream.close();
        // Mode "rw" does not truncate the file, so writing 44 bytes at offset 0 replaces only the
        // header.
        try (RandomAccessFile file = new RandomAccessFile(path, "rw")) {
            file.write(header());
        }
    }

    private byte[] header() {
        // Builds the standard 44-byte PCM header: the RIFF size is 36 plus the data, and the fmt
        // chunk is 16 bytes with format 1. For 16000 Hz mono, the byte rate is 32000 and the block
        // align is 2.
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt((int) (36 + dataLength));
        header.put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) channels);
        header.putInt(sampleRate).putInt(sampleRate * channels * 2).putShort((short) (channels * 2)).putShort((short) 16);
        header.put("data".getBytes(StandardCharsets.US_ASCII)).putInt((int) dataLength);
        return header.array();
    }
}
