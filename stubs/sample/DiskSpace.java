// Stand-in for the host: a class of the server's own jars that the sample hook needs.
package com.me.opmanager.server;

import java.io.File;

public class DiskSpace {

    public static long getFreeSpace(String folder) {
        return new File(folder).getUsableSpace();
    }
}
