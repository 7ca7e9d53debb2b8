// Stand-in for the QN scale SDK's log listener.
package com.dravanex.qnble.utils;

public interface QNExternalLogListener {
    int maxFileSave();

    void onExternalLog(String message);
}
