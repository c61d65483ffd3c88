package com.ralvivia.freja.mobile.core.wsHandler;

/**
 * What the handler of the negotiated protocol version offers beyond protocol 1.1.
 */
public class FmcAvailableFunctionalities {
    private final boolean resetPinAvailable;
    private final boolean transactionDurationAvailable;

    /**
     * @param resetPinAvailable            getResetPinPinPolicy and resetPin work (from 1.2)
     * @param transactionDurationAvailable a transaction validity of 0 means no time left rather
     *                                     than an unknown duration (from 1.4)
     */
    public FmcAvailableFunctionalities(boolean resetPinAvailable, boolean transactionDurationAvailable) {
        this.resetPinAvailable = resetPinAvailable;
        this.transactionDurationAvailable = transactionDurationAvailable;
    }

    public boolean isResetPinAvailable() {
        return resetPinAvailable;
    }

    public boolean isTransactionDurationAvailable() {
        return transactionDurationAvailable;
    }
}
