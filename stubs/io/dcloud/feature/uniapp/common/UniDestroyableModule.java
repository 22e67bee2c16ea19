// Stand-in for the uni-app runtime, the host that loads this plug-in: not served anywhere here.
package io.dcloud.feature.uniapp.common;

/** A module that the host creates for a page and destroys with it. */
public abstract class UniDestroyableModule {
    /** Set by the host before it calls the module's methods. */
    public UniSDKInstance mUniSDKInstance;

    /** The host's teardown. */
    public abstract void destroy();

    /** The host forwards the page's permission results here. */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
