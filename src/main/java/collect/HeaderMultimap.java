/*
 * Freezes a name-to-values map into CommonTags, turning each value list into a FixedList snapshot
 * while keeping the order of the names. get on an unknown name returns the shared empty TrackList
 * instead of null.
 */
package collect;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// Header names, in order, each with all its values.
public class HeaderMultimap {
    public final CommonTags map;

    public HeaderMultimap(Map<String, List<String>> values) {
        Map<String, FixedList> fixed = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> entry : values.entrySet()) {
            fixed.put(entry.getKey(), FixedList.copyOf(entry.getValue()));
        }
        map = new CommonTags(fixed);
    }

    public FixedList get(String name) {
        FixedList values = (FixedList) map.get(name);
        return values != null ? values : TrackList.EMPTY;
    }
}
