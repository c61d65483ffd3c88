/*
 * Each constant stores the integer given in its declaration, and getCode returns it. No two
 * constants share a value: the MASS_ entries use numbers below 5000, and the others lie between
 * 5002 and 5008.
 */
package app.auth;

/*This file contains FMC error codes*/
public enum ErrorCode {

    ERROR_CONNECTION_FAILED(5002),
    ERROR_SERVER_COMMUNICATION_FAILED(5004),
    ERROR_INTERNET_CONNECTION_DOESNT_EXIST(5005),
    ERROR_CONNECTION_TIMEOUT(5006),
    ERROR_CERTIFICATE_VALIDATION_FAILED(5007),
    ERROR_SSL_CANNOT_BE_ESTABLISHED(5008),
    MASS_ERROR_1002_SESSION_NOT_FOUND(1002),
    MASS_ERROR_1029_SERVER_DOES_NOT_SUPPORT_ANY_MOBILE_PROTOCOL(1029),
    MASS_ERROR_600_URL_NOT_FOUND(600);

    ErrorCode(int value) {
        this.code = value;

    }

    private int code;

    public int getCode() {
        return code;
    }

}
