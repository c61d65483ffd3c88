package com.ralvivia.freja.mobile.core.session;

import java.util.EnumMap;
import java.util.Map;

/**
 * Process-wide store of the state that links the calls of one flow, such as a provisioning run or
 * a fetched transaction and its approval.
 */
public class SessionManager {

    public enum SessionKey {
        ACTIVE_SESSION,
        GET_MASS_LIST_RESPONSE,
        GET_ACTIVATION_CODE_RESPONSE,
        GET_TOKEN_PARAMETERS_RESPONSE,
        INTERNAL_TRANSACTION_RESPONSE,
        INTERNAL_SESSION_TRANSACTION_LIST_INTERNAL_RESPONSE,
        TOKEN_WITH_NEW_KEY,
        INIT_CHANGE_PIN_RESPONSE,
        RESET_PIN__GET_PIN_POLICY_RESPONSE,
        RESET_PIN_INIT_RESPONSE,
        NEW_PIN_DATA
    }

    private static final SessionManager instance = new SessionManager();

    private final Map<SessionKey, Object> values = new EnumMap<>(SessionKey.class);

    public static SessionManager getInstance() {
        return instance;
    }

    public synchronized Object get(SessionKey key) {
        return values.get(key);
    }

    public synchronized void put(SessionKey key, Object value) {
        values.put(key, value);
    }

    /**
     * @return the value that was removed, or null
     */
    public synchronized Object remove(SessionKey key) {
        return values.remove(key);
    }

    /**
     * Drops every value, the active session included.
     */
    public synchronized void reset() {
        values.clear();
    }
}
