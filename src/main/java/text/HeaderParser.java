/*
 * Joins items with a fixed separator between them and none at the ends. ["a", "b"] with "\r\n"
 * gives "a\r\nb", and an empty list gives no text.
 */
package text;

import java.util.List;

public class HeaderParser {
    public final String separator;

    public HeaderParser(String separator) {
        this.separator = separator;
    }

    public String join(List items) {
        StringBuilder builder = new StringBuilder();
        for (int index = 0; index < items.size(); index++) {
            if (index > 0) {
                builder.append(separator);
            }
            builder.append(items.get(index));
        }
        return builder.toString();
    }
}
