/*
 * Decides whether a .ppm patch may be run by checking the arguments and then the patch signature
 * against a keystore. verifyPatch validates file names and existence, then loads the instance
 * config whose keystore password every keystore call needs. If a keystore exists in the server
 * conf folder, the patch is checked against it. Otherwise a certificate is downloaded into a
 * keystore in the per-run patch folder. When the first check points elsewhere, the user-supplied
 * certificate is imported into the per-run keystore and the patch is checked again. Outcomes are
 * PatchVerificationState values whose status text the executor prints.
 */
package com.calvodex.itom.healthchecker.standalone.base;

import com.adventnet.tools.update.UpdateManagerUtil;
import com.adventnet.tools.update.installer.InstanceConfig;
import com.adventnet.tools.update.installer.JarSignerUtils;
import com.adventnet.tools.update.installer.PatchIntegrityState;
import com.adventnet.tools.update.installer.PatchIntegrityVerifier;
import com.zoho.tools.CertificateUtil;
import com.zoho.tools.util.FileUtil;
import com.zoho.tools.util.NetworkUtil;
import com.zoho.tools.util.ProxyProperties;

import java.io.File;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HealthCheckPatchVerifier {

    private static Logger logger = Logger.getLogger(HealthCheckPatchVerifier.class.getName());
    private static HealthCheckPatchVerifier healthCheckPatchVerifier = null;
    /**
     * Set only by readInstanceConfig. getInstanceConfig throws while it is null, so
     * readInstanceConfig must run before importCertificate or getPatchState.
     */
    private static InstanceConfig instanceConfig = null;
    private HealthCheckPatchVerifier() {

    }
    public static HealthCheckPatchVerifier getInstance() {
        if (healthCheckPatchVerifier == null) {
            healthCheckPatchVerifier = new HealthCheckPatchVerifier();
        }
        return healthCheckPatchVerifier;
    }

    /**
     * Checks run in order, and the first one that fails decides the state. For example, "x.zip"
     * gives INVALID_PATCH_FILE, and an existing "x.ppm" with certificate "y.pem" gives
     * INVALID_CERTIFICATE_FILE. A null certFile skips both certificate checks.
     */
    protected PatchVerificationState verifyPatch(String patchFile, String certFile) {

        logger.log(Level.INFO, "Going to verify the given patch and certificate files :: patchFile [ {0} ] :: certFile [ {1} ]", new Object[]{patchFile, certFile});
        // endsWith is case-sensitive, so a name ending in ".PPM" is rejected.
        if (patchFile == null || !patchFile.endsWith(".ppm")) {
            return  PatchVerificationState.INVALID_PATCH_FILE;
        }

        if (!HealthCheckUtil.isFileExists(patchFile)) {
            return PatchVerificationState.PATCH_FILE_DOES_NOT_EXIST;
        }

        if (certFile != null && ( !certFile.endsWith(".crt") && !certFile.endsWith(".cer") ) ) {
            return PatchVerificationState.INVALID_CERTIFICATE_FILE;
        }

        if ((certFile != null) && (!HealthCheckUtil.isFileExists(certFile))) {
            return PatchVerificationState.CERTIFICATE_FILE_DOES_NOT_EXIST;
        }

        HealthCheckUtil.showProgress("Integrity is being verified", null, 5);

        try {
            // The config is read before any keystore access because it supplies the keystore
            // password. An exception here reaches the catch below and gives FAILURE.
            readInstanceConfig();
            boolean validatePatchByCustomCertificate = false;

            if (CertificateUtil.isKeyStoreExists(HealthCheckConstants.SERVER_HOME + File.separator + "conf")) {
                logger.log(Level.INFO, "The calvodex.keystore file exists in conf folder. Hence validating the given patch using the same.");
                // Validate the given patch signature with the certificate which is already in the conf keystore.
                PatchIntegrityState patchState = getPatchState(patchFile, HealthCheckConstants.SERVER_HOME + File.separator + "conf");
                logger.log(Level.INFO, "The state of the given patch file is :: {0}" , patchState);
                // A trusted archive that is not a signature mismatch must verify as SUCCESS
                // against the conf keystore, or the result is FAILURE; NO_KEYSTORE_FILE, for
                // instance, fails here. A signature mismatch or an untrusted archive instead moves
                // on to the supplied certificate.
                if (patchState != PatchIntegrityState.SIGNATURE_DOES_NOT_MATCH && JarSignerUtils.isTrustedArchive(patchFile) ) {
                    if (patchState != PatchIntegrityState.SUCCESS) {
                        return PatchVerificationState.FAILURE;
                    }
                } else {
                    validatePatchByCustomCertificate = true;
                }
            } else {
                logger.log(Level.INFO, "The calvodex.keystore file does exists in conf folder. Hence going to auto import the certificate to keystore under [ {0} ].", HealthCheckConstants.SERVER_HEALTH_PATCH );
                // A failed download ends the check only when no certificate file was given.
                // Otherwise the check below still runs against the per-run folder, and a
                // SIGNATURE_DOES_NOT_MATCH or NO_KEYSTORE_FILE result routes it to the supplied
                // certificate.
                if (!autoImportCertificate(HealthCheckConstants.SERVER_HEALTH_PATCH)) {
                    if (certFile == null) {
                        return PatchVerificationState.UNABLE_TO_DOWNLOAD_CERTIFICATE_FILE;
                    }
                }
                // Validate the given patch signature with the downloaded default certificate.
                PatchIntegrityState patchState = getPatchState(patchFile, HealthCheckConstants.SERVER_HEALTH_PATCH);
                logger.log(Level.INFO, "The state of the given patch file is :: {0}" , patchState);
                if (patchState == PatchIntegrityState.SIGNATURE_DOES_NOT_MATCH || patchState == PatchIntegrityState.NO_KEYSTORE_FILE) {
                    validatePatchByCustomCertificate = true;
                } else if (patchState != PatchIntegrityState.SUCCESS) {
                    return PatchVerificationState.FAILURE;
                }
            }
            logger.log(Level.INFO, "validatePatchByCustomCertificate :: {0}" , validatePatchByCustomCertificate);
            // This second pass always uses the per-run keystore, even when the first check used
            // the conf keystore. It needs a certificate file, imports that file, and then requires
            // the patch to verify as SUCCESS.
            if (validatePatchByCustomCertificate) {

                if (certFile == null) {
                    return PatchVerificationState.FAILURE;
                }

                // Boolean.getBoolean reads a system property and is true only when the value is
                // "true" in any case, for example
                // -Dallow.self.signed.certificate.for.health.check.execution=true.
                if (!Boolean.getBoolean("allow.self.signed.certificate.for.health.check.execution") && CertificateUtil.isSelfSigned(certFile)) {
                    return PatchVerificationState.PROVIDED_CERTIFICATE_IS_SELF_SIGNED;
                } else {
                    if (!importCertificate(certFile, HealthCheckConstants.SERVER_HEALTH_PATCH)) {
                        return PatchVerificationState.CERTIFICATE_VERIFICATION_FAILED;
                    }
                }

                if (getPatchState(patchFile, HealthCheckConstants.SERVER_HEALTH_PATCH) != PatchIntegrityState.SUCCESS) {
                    return PatchVerificationState.FAILURE;
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while validating the given patch", e);
            return PatchVerificationState.FAILURE;
        }
        logger.log(Level.INFO, "The given patch has been verified successfully");
        return PatchVerificationState.SUCCESS;
    }

    /**
     * Downloads the certificate into a temporary folder under the per-run patch folder, trying a
     * direct connection first and then the configured proxy, and imports it into keystoreDir. The
     * temporary folder is removed in finally whether or not the download worked. Returns false
     * when neither route reaches the address, when the import fails, or on any exception.
     */
    private boolean autoImportCertificate(String keystoreDir) {
        boolean isCertificateFetchedAndImported = true;
        Path certTempDir = Paths.get(HealthCheckConstants.SERVER_HEALTH_PATCH, "certTempDir");
        Path certFilePath = Paths.get(certTempDir.toString(), "ppmsigner_publickey.crt");
        String certFile = certFilePath.toString();
        HttpURLConnection conn = null;
        try {
            // mkdirs returns false when the folder already exists, so a false here does not by
            // itself mean the download will fail.
            logger.log(Level.INFO, "Certificate temporary directory created for server health check execution :: {0}" , certTempDir.toFile().mkdirs());
            ProxyProperties properties = NetworkUtil.getProxy();
            if (NetworkUtil.urlReachable("https://updates.vendor.example/certificates/latest.crt", null)) {
                logger.log(Level.INFO, "Going to download certificate without proxy");
                conn = NetworkUtil.getConnection("https://updates.vendor.example/certificates/latest.crt", null);
                conn.connect();
                NetworkUtil.downloadFile(certFile, conn);
                logger.log(Level.INFO, "Certificate downloaded without proxy :: {0}", Files.exists(certFilePath));
            } else if (properties != null && NetworkUtil.urlReachable("https://updates.vendor.example/certificates/latest.crt", properties)) {
                logger.log(Level.INFO, "Going to download certificate with proxy");
                conn = NetworkUtil.getConnection("https://updates.vendor.example/certificates/latest.crt", NetworkUtil.getProxy());
                conn.connect();
                NetworkUtil.downloadFile(certFile, conn);
                logger.log(Level.INFO, "Going to download certificate with proxy :: {0}", Files.exists(certFilePath));
            } else {
                logger.info("Net Connection not active or the site not reachable, so skipping auto import of certificate from manage-engine site");
                isCertificateFetchedAndImported  = false;
            }
            // The import runs only when a file was actually written, and its result replaces the
            // flag.
            if (Files.exists(certFilePath)) {
                isCertificateFetchedAndImported = importCertificate(certFile, keystoreDir);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while downloading certificate from configured URL", e);
            isCertificateFetchedAndImported  = false;
        } finally {
            // The connection and temporary folder are released on every path. A failed delete is
            // only logged and does not change the returned value.
            if(conn != null){
                conn.disconnect();
            }
            if(Files.exists(certTempDir)) {
                try {
                    logger.log(Level.INFO, "Going to delete the temperory folder where the certificate file was downloaded.");
                    FileUtil.deleteFiles(new String[]{certTempDir.toString()});
                    logger.log(Level.INFO, "Temperory folder where the certificate file was downloaded was deleted {0}", Files.exists(certTempDir));
                } catch (Exception e) {
                    logger.log(Level.INFO, "Deletion of downloaded certificate {0} failed. The certificate could be held by some other process(es)", certFilePath.toFile().getAbsolutePath());
                }
            }
        }
        return isCertificateFetchedAndImported;
    }

    /**
     * Imports the certificate into the keystore in keystoreDir using the instance config's
     * password, then reads back its alias for the log. An exception from either call, or from
     * getInstanceConfig when the config was never read, gives false.
     */
    private boolean importCertificate(String certFile, String keystoreDir) {
        try {
            CertificateUtil.importCertificate(certFile, keystoreDir, getInstanceConfig().getKeyStorePassword());
            String alias = CertificateUtil.getAlias(certFile, keystoreDir, getInstanceConfig().getKeyStorePassword());
            logger.log(Level.INFO, "Certificate imported successfully with alias :: {0}", alias);
            return true;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while importing the certificate", e);
        }
        return false;
    }

    /**
     * Prefers um_instance.config in the server conf folder and otherwise uses a path in the
     * per-run patch folder. The exception is rethrown after logging so that verifyPatch turns it
     * into FAILURE.
     */
    private void readInstanceConfig() throws Exception {
        try {
            if (Files.exists(Paths.get(HealthCheckConstants.SERVER_HOME, "conf", "um_instance.config"))) {
                logger.log(Level.INFO, "The um_instance.config file is already exists in conf folder. Hence using the same for server health check execution.");
                instanceConfig = UpdateManagerUtil.getInstanceConfig(HealthCheckConstants.SERVER_HOME + File.separator + "conf" + File.separator + "um_instance.config");
            } else {
                logger.log(Level.INFO, "The um_instance.config file is does not exists in conf folder. Hence creating the um_instance.config under [ {0} ] for server health check execution.", HealthCheckConstants.SERVER_HEALTH_PATCH);
                instanceConfig = UpdateManagerUtil.getInstanceConfig(HealthCheckConstants.SERVER_HEALTH_PATCH + File.separator + "um_instance.config");
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Problem while reading/generating instance config", e);
            throw e;
        }
    }

    private InstanceConfig getInstanceConfig() throws Exception {
        if (instanceConfig != null) return instanceConfig;
        throw new IllegalStateException("Instance Config is not initialized");
    }

    /**
     * Every signature check goes through here, pairing the given keystore folder with the instance
     * config's keystore password.
     */
    private PatchIntegrityState getPatchState(String patchFile, String keystoreDir) throws Exception {
        return PatchIntegrityVerifier.verifyPatch(patchFile, keystoreDir, getInstanceConfig().getKeyStorePassword());
    }

    /**
     * Each state carries the text the executor prints on failure. For FAILURE the executor omits
     * the usage text, and for the other non-success states it adds it.
     */
    public enum PatchVerificationState {
        INVALID_PATCH_FILE("Invalid or missing patch file argument."),
        PATCH_FILE_DOES_NOT_EXIST("The Service pack does not exist in the provided path."),
        INVALID_CERTIFICATE_FILE("Invalid certificate file argument."),
        CERTIFICATE_FILE_DOES_NOT_EXIST("The certificate file does not exist in the provided path."),
        UNABLE_TO_DOWNLOAD_CERTIFICATE_FILE("Unable to fetch certificate from web address [https://updates.vendor.example/certificates/latest.crt] due to net Connection is not active or the site not reachable.\nPlease download the certificate from the from the web address [https://updates.vendor.example/certificates/latest.crt] and try again with import certificate option."),
        PROVIDED_CERTIFICATE_IS_SELF_SIGNED("The provided certificate is self signed. Please retry with the valid certificate."),
        CERTIFICATE_VERIFICATION_FAILED("Failed to validate the provided certificate. Please ensure that certificate file is valid.") ,
        SUCCESS("PPM validated successfully.") ,
        FAILURE("The Service pack validation has been failed. Please ensure that the service pack is not tampered and retry again.");
        String status;
        PatchVerificationState(String status) {
            this.status = status;
        }
        public String getStatus() {
            return status;
        }
    }
}
