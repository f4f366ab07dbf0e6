/*
 * Configures java.util.logging for a health-check run and then redirects System.out and System.err
 * into it. initLogger builds logger properties from system properties with defaults, writes them
 * to a props file in the per-run patch folder, and loads that file into the global LogManager. It
 * then replaces both standard streams with StreamLogger instances that turn each print call into
 * an INFO record on the loggers named SYSOUT or SYSERR. The singleton is created lazily on first
 * getInstance with no locking.
 */
package com.calvodex.itom.healthchecker.standalone.base;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

public class HealthCheckLogger {

    private static HealthCheckLogger healthCheckLogger = null;

    private static Logger logger = Logger.getLogger(HealthCheckLogger.class.getName());

    private HealthCheckLogger() {
    }

    public static HealthCheckLogger getInstance() {
        if (healthCheckLogger == null) {
            healthCheckLogger = new HealthCheckLogger();
        }
        return healthCheckLogger;
    }

    protected void initLogger() {
        String logFolderPath = HealthCheckConstants.LOG_FOLDER_PATH;
        // %g is the FileHandler generation number, so with the default count of 10 the files
        // rotate through serverhealth_0.txt to serverhealth_9.txt, with 0 the current one.
        String logFile = logFolderPath + File.separator + HealthCheckConstants.LOG_FILE_NAME_PREFIX + "%g.txt";
        String logLevel = "INFO";
        String logFileCount = System.getProperty("health.check.log.file.count", "10");
        // The limit is in bytes, so each file rotates after about 10,000,000 bytes unless the
        // system property overrides it.
        String logMaxLimit = System.getProperty("health.check.log.file.maxlimit", "10000000");
        String logFileHandler = System.getProperty("health.check.log.file.handler", "java.util.logging.FileHandler");
        String logFormatterClass = System.getProperty("health.check.log.formatter", "com.adventnet.tools.update.installer.log.LogFormatter");

        Properties properties = new Properties();
        // readConfiguration resets the LogManager, so these properties replace any earlier logging
        // configuration in the JVM, and the root logger gets only the handler named here.
        properties.setProperty("handlers", logFileHandler);
        properties.setProperty(".level", logLevel);
        properties.setProperty("java.util.logging.FileHandler.pattern", logFile);
        properties.setProperty("java.util.logging.FileHandler.limit", logMaxLimit);
        properties.setProperty("java.util.logging.FileHandler.count", logFileCount);
        properties.setProperty("java.util.logging.FileHandler.formatter", logFormatterClass);
        try {
            // The patch folder must exist before the props file is written into it. A failure here
            // is only logged, and the FileOutputStream below then throws into the catch at the
            // end.
            HealthCheckUtil.createFolder(HealthCheckConstants.SERVER_HEALTH_PATCH);
        } catch (Exception ex){
            logger.log(Level.SEVERE, "Exception occurred while creating the server health check patch folder",ex);
        }
        // The output stream is opened first, which creates the file so that the input stream on
        // the same path can open. Properties.store flushes its writer, so the written bytes are in
        // the file before readConfiguration reads them.
        try (FileOutputStream fos = new FileOutputStream(HealthCheckConstants.SERVER_HEALTH_PATCH + File.separator + "serverhealthlogger.props");
             InputStream in = new FileInputStream(HealthCheckConstants.SERVER_HEALTH_PATCH + File.separator + "serverhealthlogger.props")) {
            // The log folder is created before the configuration is loaded, because FileHandler
            // does not create missing parent directories for its pattern.
            HealthCheckUtil.createFolder(logFolderPath);
            properties.store(fos,"Logger configuration for server health check execution");
            LogManager.getLogManager().readConfiguration(in);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occurred while loading the server health check logger configuration",ex);
        }
        // From here on, text printed to either standard stream goes to the log handlers as INFO
        // records instead of to the console.
        System.setOut(new StreamLogger(true));
        System.setErr(new StreamLogger(false));
    }

    /**
     * PrintStream whose print, println and write overloads forward text to a java.util.logging
     * logger. System.err is passed to super, but none of the overridden methods write to that
     * stream.
     */
    private class StreamLogger extends PrintStream {
        /**
         * Instance field that shadows the outer static logger; it is bound to SYSOUT or SYSERR by
         * the constructor.
         */
        Logger logger = null;

        public StreamLogger(boolean isSysOut) {
            super(System.err);
            if (isSysOut) {
                logger = Logger.getLogger("SYSOUT");
            } else {
                logger = Logger.getLogger("SYSERR");
            }
        }

        @Override
        public void println(String x) {
            log(x);
        }

        @Override
        public void println(Object x) {
            log(String.valueOf(x));
        }

        @Override
        public void println(long x) {
            log(String.valueOf(x));
        }

        @Override
        public void println(int x) {
            log(String.valueOf(x));
        }

        @Override
        public void println(float x) {
            log(String.valueOf(x));
        }

        @Override
        public void println(double x) {
            log(String.valueOf(x));
        }

        @Override
        public void println(char[] x) {
            log(String.valueOf(x));
        }

        @Override
        public void println(char x) {
            log(String.valueOf(x));
        }

        @Override
        public void println(boolean x) {
            log(x ? "true" : "false");
        }

        @Override
        public void println() {
        }

        @Override
        public void print(String s) {
            log(s);
        }

        @Override
        public void print(Object x) {
            log(String.valueOf(x));
        }

        @Override
        public void print(long x) {
            log(String.valueOf(x));
        }

        @Override
        public void print(int x) {
            log(String.valueOf(x));
        }

        @Override
        public void print(float x) {
            log(String.valueOf(x));
        }

        @Override
        public void print(double x) {
            log(String.valueOf(x));
        }

        @Override
        public void print(char[] s) {
            log(String.valueOf(s));
        }

        @Override
        public void print(char x) {
            log(String.valueOf(x));
        }

        @Override
        public void print(boolean x) {
            log(x ? "true" : "false");
        }

        /**
         * Nothing is buffered here, so there is nothing to flush. close likewise leaves the
         * handlers and the wrapped stream open.
         */
        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }

        /**
         * Always reports no error, because setError is also a no-op.
         */
        @Override
        public boolean checkError() {
            return false;
        }

        @Override
        protected void setError() {
        }

        /**
         * Each single byte becomes its own record, so a multi-byte character written byte by byte
         * is split across records.
         */
        @Override
        public void write(int b) {
            // Decoded like the bytes below, so 'A' is logged as "A".
            log(new String(new byte[]{(byte) b}));
        }

        @Override
        public void write(byte[] buf, int off, int len) {
            // The bytes are decoded with the platform default charset before logging.
            log(new String(buf, off, len));
        }

        /**
         * Records from both SYSOUT and SYSERR are logged at INFO, so error output is not raised to
         * a higher level.
         */
        private void log(String logMessage) {
            logger.log(Level.INFO, logMessage);
        }
    }
}
