package collect;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

// An immutable map that keeps the order of the map it was copied from.
public class CommonTags {
    public static final CommonTags EMPTY = new CommonTags(Collections.emptyMap());

    private final Map<Object, Object> entries;

    public CommonTags(Map<?, ?> source) {
        entries = Collections.unmodifiableMap(new LinkedHashMap<>(source));
    }

    public Object get(Object key) {
        return entries.get(key);
    }

    public FixedList keySet() {
        return FixedList.copyOf(entries.keySet());
    }
}
