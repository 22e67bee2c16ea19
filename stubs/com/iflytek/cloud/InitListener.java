// Stand-in for the iFlytek MSC SDK, a client of iFlytek's cloud speech service: not served anywhere here.
package com.iflytek.cloud;

/** Told once whether an engine could be created: 0, or an error code. */
public interface InitListener {
    void onInit(int code);
}
