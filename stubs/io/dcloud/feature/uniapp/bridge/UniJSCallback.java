// Stand-in for the uni-app runtime, the host that loads this plug-in: not served anywhere here.
package io.dcloud.feature.uniapp.bridge;

/** A JavaScript function handed to a module method; the page implements it. */
public interface UniJSCallback {
    /** Sends data to the page and keeps the callback usable for later calls. */
    void invokeAndKeepAlive(Object data);
}
