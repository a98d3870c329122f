package collect;

import java.util.ArrayList;

// Collects lines in order and fixes them into a TrackList.
public class ResponseBuilder {
    private final ArrayList<Object> items = new ArrayList<>();

    public ResponseBuilder add(Object item) {
        items.add(item);
        return this;
    }

    public TrackList build() {
        return new TrackList(items.toArray());
    }
}
