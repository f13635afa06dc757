// Stand-in for the engine's DSSlope: one slope of the store's ds/slopes.json (an unknown id gives an invalid slope).
package de.jalmetix.scarpedAPI;

public class DSSlope {
    private final boolean valid;
    private final long pid;
    private final long number;
    private final String name;
    private final ShapeDatabaseAPI.Difficulty difficulty;

    DSSlope() {
        this(false, 0, 0, "", null);
    }

    DSSlope(boolean valid, long pid, long number, String name, ShapeDatabaseAPI.Difficulty difficulty) {
        this.valid = valid;
        this.pid = pid;
        this.number = number;
        this.name = name;
        this.difficulty = difficulty;
    }

    public boolean isValid() {
        return valid;
    }

    public long getPid() {
        return pid;
    }

    public long getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public ShapeDatabaseAPI.Difficulty getDifficulty() {
        return difficulty;
    }
}
