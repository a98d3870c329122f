/*
 * Reports the outcome of a save: either the saved path, or an error message with its detail.
 */
package files;

public interface SaveResultHandler {
    void onSaved(String path);

    void onError(String message, String detail);
}
