/*
 * Declares a callback that reports a single boolean result through done().
 */
package Interface;

public interface CheckVersionCallback {
    void done(boolean version_result);
}
