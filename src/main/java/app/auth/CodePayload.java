/*
 * Request payload wrapping a single code string, fixed at construction.
 */
package app.auth;

public class CodePayload implements RequestPayload{

    private String code;

    public CodePayload(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
