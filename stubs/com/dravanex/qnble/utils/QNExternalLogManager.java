// Stand-in for the QN scale SDK's holder of the app's log listener.
package com.dravanex.qnble.utils;

public class QNExternalLogManager {
    private static final QNExternalLogManager INSTANCE = new QNExternalLogManager();
    private volatile QNExternalLogListener listener;

    public static QNExternalLogManager getInstance() {
        return INSTANCE;
    }

    public void setQnExternalLogListener(QNExternalLogListener listener) {
        this.listener = listener;
    }

    public QNExternalLogListener getQnExternalLogListener() {
        return listener;
    }
}
