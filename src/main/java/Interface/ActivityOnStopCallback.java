/*
 * Declares a callback with one done() method that takes no arguments.
 */
package Interface;

public interface ActivityOnStopCallback {
    void done();
}
