// Stand-in for the engine's DSSkiCircuit: one ski circuit of the store's ds/skicircuits.json.
package de.jalmetix.scarpedAPI;

import java.util.Date;

/**
 * Immutable holder: the package-private constructor sets every field, and each getter,
 * getInfo_text included, only returns its field.
 */
public class DSSkiCircuit {
    private final String title;
    private final DSOpenState state;
    private final String colorString;
    private final String colorKey;
    private final Date updateDate;
    private final String infoText;

    DSSkiCircuit(String title, DSOpenState state, String colorString, String colorKey, Date updateDate, String infoText) {
        this.title = title;
        this.state = state;
        this.colorString = colorString;
        this.colorKey = colorKey;
        this.updateDate = updateDate;
        this.infoText = infoText;
    }

    public String getTitle() {
        return title;
    }

    public DSOpenState getState() {
        return state;
    }

    public String getColorString() {
        return colorString;
    }

    public String getColorKey() {
        return colorKey;
    }

    public Date getUpdateDate() {
        return updateDate;
    }

    public String getInfo_text() {
        return infoText;
    }
}
