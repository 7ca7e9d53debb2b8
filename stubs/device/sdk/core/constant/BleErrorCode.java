// Stand-in for the QN scale SDK's result codes: OK is 0, every error a code of its own.
package device.sdk.core.constant;

public enum BleErrorCode {
    OK(0, "成功"),
    ERROR_NOT_INIT_SDK(1001, "未初始化SDK"),
    ERROR_INVALIDATE_APP_ID(1002, "appId无效"),
    ERROR_PACKAGE_NAME(1003, "包名未授权"),
    ERROR_INIT_FILE(1004, "授权文件无效"),
    ERROR_FIRST_DATA_FILE_URI(1005, "授权文件地址错误"),
    ERROR_ILLEGAL_ARGUMENT(1006, "参数错误"),
    ERROR_BLUETOOTH_UNSUPPORTED(1101, "不支持蓝牙BLE"),
    ERROR_BLUETOOTH_CLOSED(1102, "蓝牙未开启"),
    ERROR_LOCATION_PERMISSION(1103, "没有定位权限"),
    ERROR_MISS_DISCOVERY_LISTENER(1104, "没有设置扫描监听"),
    ERROR_MISS_DATA_LISTENER(1105, "没有设置数据监听"),
    ERROR_BLE_CONNECT_OVERTIME(1106, "连接超时"),
    ERROR_USER_GENDER(1201, "性别错误"),
    ERROR_USER_ID_EMPTY(1202, "用户ID为空"),
    ERROR_USER_BIRTHDAY(1203, "生日错误"),
    ERROR_USER_ATHLETE_TYPE(1204, "用户类型错误"),
    ERROR_USER_SHAPE_GOAL_TYPE(1205, "体型与目标不匹配");

    private final int code;
    private final String message;

    BleErrorCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
