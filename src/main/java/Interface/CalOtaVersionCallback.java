/*
 * Declares a callback that receives a failure flag with a URL, version string and integer.
 */
package Interface;

public interface CalOtaVersionCallback {

    /**
     *
     * @param fail 是否失败
     */
    void result(boolean fail, String url, String ver, int product_range);
}
