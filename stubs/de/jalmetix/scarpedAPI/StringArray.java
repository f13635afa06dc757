// Stand-in for the engine's SWIG vector StringArray (std::vector<std::string>).
package de.jalmetix.scarpedAPI;

public class StringArray extends SwigVector<String> {
    public StringArray() {
    }
}
