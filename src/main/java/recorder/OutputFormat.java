/*
 * WAV makes start open a file writer; PCM skips that writer.
 */
package recorder;

public enum OutputFormat {
    WAV,
    PCM
}
