// Stand-in for the YC band SDK's BluetoothLeService (an Android service in the SDK; here a plain object): it holds
// the callbacks the SDK core (e.s.a.c.a_2) reports the band's results through.
package com.yc.pedometer.sdk;

import e.s.a.b.l_2;
import e.s.a.c.f_2;

public class BluetoothLeService {
    public f_2 callback;
    public l_2 wristListener;

    public void X0(f_2 callback) {
        this.callback = callback;
    }

    public void Z0(l_2 listener) {
        wristListener = listener;
    }
}
