/*
 * Holds the paths and names that one health-check run shares: folders under the JVM working
 * directory, the per-run patch folder, and the report and log bundle names. FORMATTED_DATE_TIME is
 * computed once when the class loads, so every name built from it in one run carries the same
 * timestamp.
 */
package com.calvodex.itom.healthchecker.standalone.base;

import java.io.File;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class HealthCheckConstants {

    /**
     * The pattern gives the abbreviated month name in the default locale, the unpadded day, an
     * underscore, then two-digit hour, minute and second, so folder and file names of one run sort
     * together and differ between runs started in different seconds.
     */
    private static final String FORMATTED_DATE_TIME = LocalDateTime.now().format(DateTimeFormatter.ofPattern("MMMd_HHmmss"));
    /**
     * Every path below resolves against the directory the JVM was started in, so conf, logs and
     * Patch are looked up there.
     */
    public static final String SERVER_HOME = System.getProperty("user.dir");
    public static final String SERVER_HEALTH_PATCH = SERVER_HOME + File.separator + "Patch" + File.separator + "ServerHealth_" + FORMATTED_DATE_TIME;
    public static final String PATCH_INF_CONFIG = "inf.xml";
    public static final String UPDATE_CONF = SERVER_HOME + File.separator + "conf" + File.separator + "update_conf.xml";
    public static final String PRE_CHECK_CLASS = "com/me/opmanager/migration/UpgradeBackupHandler.class";
    public static final String PRE_CHECK_METHOD = "install";
    public static final String HEALTH_CHECK_JAR = "ITOMHealthChecker_Base.jar";
    public static final String DEFAULT_STATUS_MSG = "Validating the given patch.";
    public static final String SERVER_HEALTH_CHECK_REPORT = "ServerHealthReport_" + FORMATTED_DATE_TIME + ".csv";
    public static final String LOG_FOLDER_PATH = SERVER_HOME + File.separator + "logs" + File.separator + "ServerHealthCheck";
    public static final String LOG_FILE_NAME_PREFIX = "serverhealth_";
    public static final String LOG_BUNDLE_NAME = "ServerHealth_" + FORMATTED_DATE_TIME;
}
