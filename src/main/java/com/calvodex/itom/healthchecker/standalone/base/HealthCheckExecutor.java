/*
 * Entry point of the standalone health check: it configures logging, reads the -p patch and -c
 * certificate options, asks the verifier to check the patch, and hands the patch to the processor
 * only when that check returns SUCCESS. After verification, whatever its outcome, logger handlers
 * are closed, logs are moved and copied, and cleanup runs before the final banner and a
 * System.exit with status 0. The two early returns for bad arguments skip that ending.
 */
package com.calvodex.itom.healthchecker.standalone.base;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HealthCheckExecutor {

    private static Logger logger;

    private static HealthCheckLogger healthCheckLogger;

    private static HealthCheckProcessor healthCheckProcessor;

    private static HealthCheckPatchVerifier healthCheckPatchVerifier;

    static {
        logger = Logger.getLogger(HealthCheckExecutor.class.getName());
        healthCheckLogger = HealthCheckLogger.getInstance();
        healthCheckProcessor = HealthCheckProcessor.getInstance();
        healthCheckPatchVerifier = HealthCheckPatchVerifier.getInstance();
    }

    public static void main(String[] args) {
        HealthCheckPatchVerifier.PatchVerificationState patchVerificationState;
        String patchFile = null;
        String certificateFile = null;
        boolean isHealthCheckSuccess  = false;
        // Logging is set up before anything else, so the argument line logged next already goes to
        // the configured file handler, and System.out and System.err are redirected from here on.
        healthCheckLogger.initLogger();
        logger.log(Level.INFO, "Going to invoke server health check execution :: args [ {0} ]", Arrays.toString(args));
        if (args == null) {
            HealthCheckUtil.printMessage("Invalid argument passed.");
            HealthCheckUtil.printToolUsage();
            return;
        }
        // Options are read as value pairs, and a repeated option overwrites the earlier value. For
        // example, "-p a.ppm -c b.crt" sets both and advances i by two each time. A lone "-p" at
        // the end, or any other token, stops the run with the usage text. No arguments at all
        // leaves patchFile null, which the verifier reports as INVALID_PATCH_FILE.
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-p") && i + 1 < args.length) {
                patchFile = args[i + 1];
                i++;
                continue;
            }
            if (args[i].equals("-c") && i + 1 < args.length) {
                certificateFile = args[i + 1];
                i++;
                continue;
            }
            HealthCheckUtil.printMessage("Invalid argument: " + args[i]);
            HealthCheckUtil.printToolUsage();
            // This path closes handlers and moves logs but returns without cleanup or System.exit.
            HealthCheckUtil.closeLoggerHandlers();
            HealthCheckUtil.moveAndCopyLogs();
            return;
        }

        HealthCheckUtil.printMessage("\n!!!==================== server health check has been started successfully ======================!!!\n");

        patchVerificationState = healthCheckPatchVerifier.verifyPatch(patchFile, certificateFile);

        // isHealthCheckSuccess stays false for every state other than SUCCESS, so the failure
        // banner is printed.
        if (patchVerificationState == HealthCheckPatchVerifier.PatchVerificationState.SUCCESS) {
            isHealthCheckSuccess = healthCheckProcessor.executePatch(patchFile);
        } else {
            HealthCheckUtil.printMessage("\n\n" + patchVerificationState.getStatus() + "\n");
            // FAILURE concerns the patch contents or signature, so only its status text is shown.
            // The other non-success states stem from arguments, certificate download or a
            // self-signed certificate, and they also print the usage text.
            if (patchVerificationState != HealthCheckPatchVerifier.PatchVerificationState.FAILURE) {
                HealthCheckUtil.printToolUsage();
            }
        }

        // Handlers are closed before moveAndCopyLogs so that the log files it handles are no
        // longer held open by this run's handlers.
        HealthCheckUtil.closeLoggerHandlers();

        HealthCheckUtil.moveAndCopyLogs();

        HealthCheckUtil.cleanup();

        if (isHealthCheckSuccess) {
            HealthCheckUtil.printMessage("\n\n!!!==================== server health check has been completed successfully ====================!!!");
        } else {
            HealthCheckUtil.printMessage("\n\n!!!============================ server health check has been failed ============================!!!");
        }
        // The exit status is 0 for both success and failure; only the printed banner tells them
        // apart.
        System.exit(0);

    }
}
