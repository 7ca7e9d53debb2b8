/*
 * Plain serializable fields with no logic; callers read and write them directly.
 */
package com.welsanex.lepuble.ble.obj;

import java.io.Serializable;

/**
 *
 * 配对连接状态对象
 */
public class ConnectItem implements Serializable {

    public String deviceName;

    public String deviceAddress;

    public int connectState;

    public int resultCode;


}
