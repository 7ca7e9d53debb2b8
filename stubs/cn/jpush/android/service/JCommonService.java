// Stand-in for JPush's JCommonService (the SDK is not served): the user service the SDK binds to
// keep its connection; with no server there is nothing to bind.
package cn.jpush.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class JCommonService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
