/*
 * Four operation categories: provisioning, transaction, settings and notifications.
 */
package app.auth;

public enum OperationCategory {

    PROVISIONING,
    TRANSACTION,
    SETTINGS,
    NOTIFICATIONS;

}
