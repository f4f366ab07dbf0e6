// Stand-in for the update-manager library: what XmlParser read from inf.xml.
package com.adventnet.tools.update;

import java.util.Hashtable;

public class XmlData {

    private final String patchVersion;

    private final Hashtable<String, UpdateData> contextTable;

    XmlData(String patchVersion, Hashtable<String, UpdateData> contextTable) {
        this.patchVersion = patchVersion;
        this.contextTable = contextTable;
    }

    public String getPatchVersion() {
        return patchVersion;
    }

    /**
     * Context name to its UpdateData.
     */
    public Hashtable<String, UpdateData> getContextTable() {
        return contextTable;
    }
}
