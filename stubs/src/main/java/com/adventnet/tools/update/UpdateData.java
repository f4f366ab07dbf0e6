// Stand-in for the update-manager library: the hooks of one context of inf.xml.
package com.adventnet.tools.update;

public class UpdateData {

    private final Object[] preInstallArray;

    UpdateData(Object[] preInstallArray) {
        this.preInstallArray = preInstallArray;
    }

    /**
     * Four slots a hook, in document order: class file path (String), dependencies
     * (ArrayList of String), class path entries (ArrayList of String), properties (Properties, or
     * null when the hook has none).
     */
    public Object[] getPreInstallArray() {
        return preInstallArray;
    }
}
