package app.auth;

import com.ralvivia.freja.mobile.core.wsHandler.beans.general.response.MassEntry;

import java.util.List;

public class MassResponseList {

    private List<MassEntry> massList;

    public List<MassEntry> getMassList() {
        return massList;
    }

    public void setMassList(final List<MassEntry> massList) {
        this.massList = massList;
    }

    @Override
    public String toString() {
        // Each entry goes on its own tab-indented line after CRLF; massList must be set first, or
        // the loop throws.
        StringBuilder resultString = new StringBuilder();
        for (MassEntry massEntry : massList) {
            resultString.append("\r\n\t").append(massEntry);
        }
        return resultString.toString();
    }
}
