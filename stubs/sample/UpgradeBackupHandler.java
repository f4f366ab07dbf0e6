// Stand-in for the host: a plain sample of the health-check hook that a patch carries.
package com.me.opmanager.migration;

import com.me.opmanager.server.DiskSpace;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Properties;

/**
 * Writes the report named by standalone.healthcheck.report into home/logs/ServerHealthCheck, one
 * row a check.
 */
public class UpgradeBackupHandler {

    public void install(Properties props) throws Exception {
        String home = props.getProperty("home");
        File report = new File(home + File.separator + "logs" + File.separator + "ServerHealthCheck", props.getProperty("standalone.healthcheck.report"));
        try (PrintWriter out = new PrintWriter(new FileWriter(report))) {
            out.println("Check,Result");
            out.println("Product," + props.getProperty("product") + " " + props.getProperty("version"));
            out.println("Patch version," + props.getProperty("patchversion"));
            out.println("Context," + props.getProperty("context"));
            out.println("Server live," + props.getProperty("is.server.live.for.health.check"));
            out.println("Free disk space (bytes)," + DiskSpace.getFreeSpace(home));
        }
    }
}
