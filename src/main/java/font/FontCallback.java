/*
 * Receives a typeface once font retrieval delivers it.
 */
package font;

import android.graphics.Typeface;

public interface FontCallback {
    void onFontRetrieved(Typeface typeface);
}
