package rtsp;

import collect.CommonTags;
import collect.FixedList;

public class SessionDescription {
    // Session-level a= attributes.
    public final CommonTags attributes;
    // Each media section's a= attributes.
    public final FixedList<CommonTags> media;

    public SessionDescription(CommonTags attributes, FixedList<CommonTags> media) {
        this.attributes = attributes;
        this.media = media;
    }
}
