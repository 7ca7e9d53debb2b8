// Stand-in for JPush's NotificationMessage (the SDK is not served): the notification fields.
package cn.jpush.android.api;

public class NotificationMessage {
    public String msgId;
    public String notificationTitle;
    public String notificationContent;
    public String notificationExtras;
}
