package decoder;

// Decoder counters; readers lock on the stats object itself.
public class DecodeStats {
}
