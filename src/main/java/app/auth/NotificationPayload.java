/*
 * Request payload for a notification: it carries a caller-supplied serial number, notification id
 * and message HMAC, plus a platform id that is always "android".
 */
package app.auth;

public class NotificationPayload implements RequestPayload {

    public static final String PLATFORM_ID = "android";

    private String serialNumber;
    private String notificationId;
    /**
     * Final and set from the constant, so every instance reports the same platform id and the
     * constructor cannot change it.
     */
    private final String platformId = PLATFORM_ID;
    private String messageHmac;

    public NotificationPayload(String serialNumber, String notificationId, String messageHmac) {
        this.serialNumber = serialNumber;
        this.notificationId = notificationId;
        this.messageHmac = messageHmac;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getNotificationId() {
        return notificationId;
    }

    public String getPlatformId() {
        return platformId;
    }

    public String getMessageHmac() {
        return messageHmac;
    }
}
