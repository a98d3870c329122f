/*
 * Holds a SurfaceTexture, its Surface and the PlayerTrack listeners. The listeners sit in a
 * copy-on-write list, so iterating never meets concurrent changes.
 */
package surface;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import java.util.concurrent.CopyOnWriteArrayList;
import player.PlayerTrack;

public class VideoSurfaceHolder {
    public SurfaceTexture surfaceTexture;
    public Surface surface;
    public final CopyOnWriteArrayList<PlayerTrack> listeners = new CopyOnWriteArrayList<>();
}
