/*
 * Pairs a session id with a RequestPayload object kept as given; the data string starts null, is
 * filled only by setDataJSONIgnore, and getData returns whatever was last set.
 */
package app.auth;

public class SessionRequest {

    protected String sessionId;
    protected String data;

    protected RequestPayload dataBean;


    public SessionRequest(String sessionId, RequestPayload dataBean) {
        this.sessionId = sessionId;
        this.dataBean = dataBean;
    }

    public String getSessionId() {
        return sessionId;
    }


    public String getData() {
        return this.data;
    }

    public void setDataJSONIgnore(String newData) {
        this.data = newData;
    }

    public RequestPayload getDataBeanJSONIgnore() {
        return dataBean;
    }
}
