package app.auth;

/**
 * Marks the beans that travel as the data of a {@link SessionRequest}.
 */
public interface RequestPayload {
}
