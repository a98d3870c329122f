package video;

// The message that job 3 hands on to the player's listeners.
public class TrackMessage {
}
