/*
 * Holds a list of MassEntryResponse entries behind a setter and a getter. toString puts each entry
 * on its own line, preceded by CRLF and a tab, so the list prints indented; an empty list prints
 * as an empty string.
 */
package app.auth;

import com.ralvivia.freja.mobile.core.wsHandler.beans.general.response.MassEntryResponse;

import java.util.List;

public class MassResponseList {

    private List<MassEntryResponse> massList;

    public List<MassEntryResponse> getMassList() {
        return massList;
    }

    public void setMassList(final List<MassEntryResponse> massList) {
        this.massList = massList;
    }

    @Override
    public String toString() {
        StringBuilder resultString = new StringBuilder();
        for (MassEntryResponse massEntry : massList) {
            resultString.append("\r\n\t").append(massEntry);
        }
        return resultString.toString();
    }
}
