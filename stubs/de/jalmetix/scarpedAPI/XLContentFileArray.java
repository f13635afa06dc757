// Stand-in for the engine's XLContentFileArray (SWIG std::vector<XLContentFile> wrapper).
package de.jalmetix.scarpedAPI;

public class XLContentFileArray extends SwigVector<XLContentFile> {
    public XLContentFileArray() {
    }
}
