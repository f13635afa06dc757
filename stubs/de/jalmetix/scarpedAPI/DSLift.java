// Stand-in for the engine's DSLift: one lift of the store's ds/lifts.json (an unknown id gives an invalid lift).
package de.jalmetix.scarpedAPI;

import java.util.Date;

public class DSLift {
    private final boolean valid;
    private final long pid;
    private final String name;
    private final String number;
    private final Date openStart;
    private final Date openEnd;
    private final String typeName;
    private final int typeCode;
    private final String infoText;
    private final long capacity;
    private final DSOpenState state;

    DSLift() {
        this(false, 0, "", "", new Date(0), new Date(0), "", 0, "", 0, DSOpenState.closed);
    }

    DSLift(boolean valid, long pid, String name, String number, Date openStart, Date openEnd, String typeName, int typeCode,
           String infoText, long capacity, DSOpenState state) {
        this.valid = valid;
        this.pid = pid;
        this.name = name;
        this.number = number;
        this.openStart = openStart;
        this.openEnd = openEnd;
        this.typeName = typeName;
        this.typeCode = typeCode;
        this.infoText = infoText;
        this.capacity = capacity;
        this.state = state;
    }

    public boolean isValid() {
        return valid;
    }

    public long getPid() {
        return pid;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public Date getOpenStart() {
        return openStart;
    }

    public Date getOpenEnd() {
        return openEnd;
    }

    public String getTypeName() {
        return typeName;
    }

    public int getTypeCode() {
        return typeCode;
    }

    public String getInfoText() {
        return infoText;
    }

    public long getCapacity() {
        return capacity;
    }

    public DSOpenState getState() {
        return state;
    }
}
