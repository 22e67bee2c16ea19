// Stand-in for the uni-app runtime, the host that loads this plug-in: not served anywhere here.
package io.dcloud.feature.uniapp.common;

import android.content.Context;

/** The page instance that the host hands to a module. */
public class UniSDKInstance {
    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    /** The page's Context, an Activity. */
    public Context getContext() {
        return context;
    }
}
