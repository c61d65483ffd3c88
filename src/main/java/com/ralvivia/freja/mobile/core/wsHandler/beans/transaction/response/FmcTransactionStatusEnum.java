/*
 * Maps transaction status strings from the server to enum constants and back, with NON_APPLICABLE
 * standing for a missing status.
 */
package com.ralvivia.freja.mobile.core.wsHandler.beans.transaction.response;

public enum FmcTransactionStatusEnum {
    NON_APPLICABLE,
    STARTED,
    MOBILE_NOTIFIED,
    DELIVERED_TO_MOBILE,
    EXPIRED,
    CANCELED,
    APPROVED;
    
    /**
     * Trims and upper-cases the input first, so " approved " gives APPROVED. Null or blank input
     * gives NON_APPLICABLE, and any other text throws IllegalArgumentException.
     */
    public static FmcTransactionStatusEnum getStateEnum4String(String stateString) {
        if (stateString == null) {
            return FmcTransactionStatusEnum.NON_APPLICABLE;
        }
        String formattedStateString = stateString.trim().toUpperCase();
        switch (formattedStateString) {
            case "STARTED":
                return FmcTransactionStatusEnum.STARTED;
            case "MOBILE_NOTIFIED":
                return FmcTransactionStatusEnum.MOBILE_NOTIFIED;
            case "DELIVERED_TO_MOBILE":
                return FmcTransactionStatusEnum.DELIVERED_TO_MOBILE;
            case "EXPIRED":
                return FmcTransactionStatusEnum.EXPIRED;
            case "CANCELED":
                return FmcTransactionStatusEnum.CANCELED;
            case "APPROVED":
                return FmcTransactionStatusEnum.APPROVED;
            // Reached by empty or whitespace-only input once it has been trimmed.
            case "":
                return FmcTransactionStatusEnum.NON_APPLICABLE;
            default:
                throw new IllegalArgumentException("Invalid transaction stateString  " + formattedStateString);
        }
    }

    /**
     * Returns the constant's name, except that NON_APPLICABLE gives null, so the result
     * round-trips through getStateEnum4String. A null argument fails at the switch with a
     * NullPointerException.
     */
    public static String getString4StateEnum(FmcTransactionStatusEnum transactionState) {
        switch (transactionState) {
            case STARTED:
                return "STARTED";
            case MOBILE_NOTIFIED:
                return "MOBILE_NOTIFIED";
            case DELIVERED_TO_MOBILE:
                return "DELIVERED_TO_MOBILE";
            case EXPIRED:
                return "EXPIRED";
            case CANCELED:
                return "CANCELED";
            case APPROVED:
                return "APPROVED";
            case NON_APPLICABLE:
                return null;
            default:
                throw new IllegalArgumentException("Invalid state of the transaction: " + transactionState);
        }
    }

}
