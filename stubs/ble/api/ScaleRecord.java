// Stand-in for the QN scale SDK's stored measurement record: keeps the raw data and the device,
// and computes the body metrics (QNScaleData.initData) for the user set by f(), else setUser().
package ble.api;

import com.dravanex.scale.model.BleScaleData;
import com.qn.device.out.QNBleDevice;
import com.qn.device.out.QNScaleData;
import com.qn.device.out.QNUser;

public class ScaleRecord {
    private QNUser user;
    private QNUser calcUser;
    private boolean hasUser;
    private BleScaleData data;
    private QNBleDevice device;

    public void setUser(QNUser user) {
        this.user = user;
    }

    public void setHasUser(boolean hasUser) {
        this.hasUser = hasUser;
    }

    public void initData(BleScaleData data, QNBleDevice device) {
        this.data = data;
        this.device = device;
    }

    /** Sets the user the metrics are computed for. */
    public ScaleRecord f(QNUser user) {
        this.calcUser = user;
        return this;
    }

    /** The record's metrics. */
    public QNScaleData e() {
        QNScaleData scaleData = new QNScaleData();
        scaleData.initData(device, data, calcUser != null ? calcUser : user);
        return scaleData;
    }
}
