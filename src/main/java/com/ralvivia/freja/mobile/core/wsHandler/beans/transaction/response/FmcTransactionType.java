/*
 * Classifies a transaction by whether reading needs a PIN and whether signing is required, and
 * gives the string name of each type.
 */
package com.ralvivia.freja.mobile.core.wsHandler.beans.transaction.response;

import app.auth.ConfigStorage;
import app.auth.ProtocolVersion;

import com.ralvivia.freja.mobile.core.exceptions.FmcInternalException;

public enum FmcTransactionType {
    SECURE_MSG,
    TRANSACTION,
    SECURE_TRANSACTION;

    public static FmcTransactionType getTransactionType(boolean readRequirePin, boolean signRequired) throws FmcInternalException {

        // The protocol version is read from the stored configuration on every call. Before v1_6
        // the flags are ignored and the result is always TRANSACTION.
        ProtocolVersion protocolVersion = ConfigStorage.getConfiguration(false).getProtocolVersion();
        if (protocolVersion.isBefore(ProtocolVersion.v1_6)) {
            return TRANSACTION;
        } else if (readRequirePin && !signRequired) {
            return SECURE_MSG;
        } else if (!readRequirePin && signRequired) {
            return TRANSACTION;
        } else if (readRequirePin && signRequired) {
            return SECURE_TRANSACTION;
        } else {
            throw new IllegalArgumentException("Illegal combination of readRequirePin and signRequired flags" +
                    readRequirePin + " ," + signRequired);
        }
    }

    private final static String transactionString = "TRANSACTION";
    private final static String secureMsgString = "SECURE_MSG";
    private final static String secureTransaction = "SECURE_TRANSACTION";

    /**
     * The returned strings match the constant names.
     */
    public static String getTransactionTypeString(FmcTransactionType transactionType) {
        switch (transactionType) {
            case TRANSACTION:
                return transactionString;
            case SECURE_MSG:
                return secureMsgString;
            case SECURE_TRANSACTION:
                return secureTransaction;
            default:
                throw new IllegalArgumentException("Illegal transaction type " + transactionType);
        }
    }

}
