/*
 * Callback that receives a single integer value each time it fires.
 */
package listener;

public interface ValueListener {
    void onValue(int value);
}
