/*
 * Gives a track a fixed reference to the engine it belongs to.
 */
package player;

public class PlayerTrack {
    public final PlayerEngine engine;

    public PlayerTrack(PlayerEngine engine) {
        this.engine = engine;
    }
}
