package player;

// What the playback thread reports back to the engine.
public class PositionUpdate {
    public int operationAcks;
    public boolean positionDiscontinuity;
    public int discontinuityReason;
    public boolean hasPlayWhenReadyChangeReason;
    public int playWhenReadyChangeReason;
    public MediaItemInfo playbackInfo;
}
