/*
 * Each test gets a fresh temporary home. For most tests, copySample fills that home from a sample
 * built once per class into the shared samples folder. startTool runs the script with home as its
 * working directory and passes the given JAVA_OPTS. It returns stdout and stderr together, and it
 * fails the test on any nonzero exit code, so even the refused runs must exit 0. Each outcome is
 * judged from the printed status text of a PatchVerificationState, whether the usage line is
 * present, and the timestamped run folders that runFolder finds under home.
 */
package com.calvodex.itom.healthchecker.standalone.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.itom.healthchecker.standalone.base.HealthCheckPatchVerifier.PatchVerificationState;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the packaged tool through serverhealthchecker.sh, as a user does, from sample server
 * homes made by stubs/sample/make-sample.sh.
 */
class HealthCheckerIT {

    /**
     * The test JVM's working directory is taken as the project root, and both
     * serverhealthchecker.sh and make-sample.sh are resolved against it.
     */
    private static final Path PROJECT = Paths.get("").toAbsolutePath();
    private static final String USAGE = "Usage: serverhealthchecker.sh [-p <patchfile> [-c <certificatefile>]]";
    private static final String COMPLETED = "server health check has been completed successfully";
    /**
     * Group 1 captures the report path that the tool prints.
     */
    private static final Pattern REPORT = Pattern.compile("Server health check report is created and placed in \\[(.*)\\]");

    @TempDir
    static Path samples;

    @TempDir
    Path home;

    @BeforeAll
    static void makeSample() throws Exception {
        // Runs from the project root and passes make-sample.sh the folder to build into, here
        // samples/sample.
        exec(PROJECT, "", "sh", "stubs/sample/make-sample.sh", samples.resolve("sample").toString());
    }

    private static String exec(Path dir, String javaOpts, String... command) throws Exception {
        // Stderr is merged into stdout, and all output is read before waitFor, so the child never
        // blocks on a full pipe. The output then becomes the failure message of every assertion.
        ProcessBuilder builder = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true);
        builder.environment().put("JAVA_OPTS", javaOpts);
        Process process = builder.start();
        String output = new String(process.getInputStream().readAllBytes());
        assertEquals(0, process.waitFor(), output);
        return output;
    }

    private String startTool(String javaOpts, String... args) throws Exception {
        // The script is given by absolute path because the process runs in home, not in the
        // project.
        List<String> command = new ArrayList<>(Arrays.asList("sh", PROJECT.resolve("serverhealthchecker.sh").toString()));
        command.addAll(Arrays.asList(args));
        return exec(home, javaOpts, command.toArray(new String[0]));
    }

    private void copySample() throws Exception {
        // The trailing "/." copies the contents of sample into home, not the sample folder itself.
        exec(samples, "", "cp", "-r", "sample/.", home.toString());
    }

    private void assertEndsWith(String output, PatchVerificationState state, boolean withUsage) {
        // Checks only that the status text appears somewhat in the output. The usage line must be
        // present exactly when withUsage is true.
        assertTrue(output.contains(state.getStatus()), output);
        assertEquals(withUsage, output.contains(USAGE), output);
    }

    /**
     * The one folder under parent that the run named after its timestamp, e.g. Patch/ServerHealth_Mar5_142301.
     */
    private File runFolder(String parent) {
        File[] folders = home.resolve(parent).toFile().listFiles((dir, name) -> name.startsWith("ServerHealth_"));
        // Exactly one run folder must exist, so a caller may use this only while home has seen a
        // single run that writes under that parent.
        assertEquals(1, folders.length, Arrays.toString(folders));
        return folders[0];
    }

    private void assertRunKeystoreRemoved() {
        File patchFolder = runFolder("Patch");
        // After the run, the per-run Patch folder must keep neither the keystore nor the instance
        // config.
        assertFalse(new File(patchFolder, "calvodex.keyStore").exists());
        assertFalse(new File(patchFolder, "um_instance.config").exists());
    }

    @Test
    void argumentFaultsPrintTheirMessageAndUsage() throws Exception {
        String output = startTool("", "-x");
        assertTrue(output.startsWith("Invalid argument: -x"), output);
        assertTrue(output.contains(USAGE), output);
        // Read right after the first run, while only one ServerHealth_ folder exists under the
        // logs.
        String log = Files.readString(runFolder("logs/ServerHealthCheck").toPath().resolve("serverhealth_0.txt"));
        // Matches LogFormatter's line layout of time, level, logger name and message, and requires
        // the logger to be HealthCheckUtil's.
        assertTrue(Pattern.compile("(?m)^\\[[-0-9 :.]+\\] INFO " + HealthCheckUtil.class.getName() + " :: Invalid argument: -x$").matcher(log).find(), log);

        // The empty patch.ppm lets the cases that name it pass the existence check and reach the
        // certificate checks. Run with no arguments, the tool reports an invalid patch file. A
        // .zip name is refused as invalid, while a missing .ppm is reported as absent. For
        // certificates, a .pem name is refused, while a missing .cer is reported as absent.
        Files.createFile(home.resolve("patch.ppm"));
        assertEndsWith(startTool(""), PatchVerificationState.INVALID_PATCH_FILE, true);
        assertEndsWith(startTool("", "-p", "patch.zip"), PatchVerificationState.INVALID_PATCH_FILE, true);
        assertEndsWith(startTool("", "-p", "missing.ppm"), PatchVerificationState.PATCH_FILE_DOES_NOT_EXIST, true);
        assertEndsWith(startTool("", "-p", "patch.ppm", "-c", "signer.pem"), PatchVerificationState.INVALID_CERTIFICATE_FILE, true);
        assertEndsWith(startTool("", "-p", "patch.ppm", "-c", "missing.cer"), PatchVerificationState.CERTIFICATE_FILE_DOES_NOT_EXIST, true);
    }

    @Test
    void trustedPatchRunsTheHookAndBundlesItsReportWithTheLogs() throws Exception {
        copySample();
        String output;
        // Port 0 binds a free port. The socket stays open while the tool runs, so the port written
        // to Ports.properties is listening and the report row reads Server live,true.
        try (ServerSocket server = new ServerSocket(0)) {
            Files.writeString(home.resolve("conf/OpManager/Ports.properties"), "WEBSERVER_PORT=" + server.getLocalPort());
            output = startTool("", "-p", "sample.ppm");
        }
        assertTrue(output.contains(COMPLETED), output);
        Matcher announced = REPORT.matcher(output);
        assertTrue(announced.find(), output);
        File bundle = runFolder("logs/ServerHealthCheck");
        File report = new File(announced.group(1));
        // The report must sit in the same logs bundle as serverhealth_0.txt.
        assertEquals(bundle, report.getParentFile());
        // Only the first five rows are compared, because the sixth holds the free disk space,
        // which changes from run to run.
        assertEquals(Arrays.asList("Check,Result", "Product,Sample Server 1.0", "Patch version,1.0.1", "Context,Base", "Server live,true"),
                Files.readAllLines(report.toPath()).subList(0, 5));
        assertTrue(new File(bundle, "serverhealth_0.txt").isFile());
        assertRunKeystoreRemoved();
    }

    @Test
    void patchSignedByAnotherKeyOrChangedAfterSigningFails() throws Exception {
        copySample();
        // Builds a second sample in home/other with its own signing key, which the copied conf
        // keystore does not trust.
        exec(home, "", "sh", PROJECT.resolve("stubs/sample/make-sample.sh").toString(), "other");
        assertEndsWith(startTool("", "-p", "other/sample.ppm"), PatchVerificationState.FAILURE, false);

        Files.copy(home.resolve("sample.ppm"), home.resolve("changed.ppm"));
        Files.writeString(home.resolve("inf.xml"), "<Patch version=\"6.6.6\"/>");
        // jar uf adds a new inf.xml to the copy, so that entry no longer matches its signed
        // digest.
        exec(home, "", "jar", "uf", "changed.ppm", "inf.xml");
        assertEndsWith(startTool("", "-p", "changed.ppm"), PatchVerificationState.FAILURE, false);
    }

    @Test
    void classPathConfNamesTheServerJarsThatTheHookNeeds() throws Exception {
        copySample();
        // Moving lib hides the server jars, which hold DiskSpace, the class the sample hook calls.
        Files.move(home.resolve("lib"), home.resolve("serverlib"));
        // Without it the hook can't load the server's class, and the run fails.
        assertTrue(startTool("", "-p", "sample.ppm").contains("server health check has been failed"));
        // jars=serverlib names the moved folder, so the hook's class loader can find those jars
        // again.
        Files.writeString(home.resolve("conf/classpath.conf"), "jars=serverlib");
        String output = startTool("", "-p", "sample.ppm");
        assertTrue(REPORT.matcher(output).find(), output);
    }

    @Test
    void userCertificateIsImportedUnlessSelfSignedOrInvalid() throws Exception {
        copySample();
        // With no keystore in conf, verification rests on the certificate given with -c, or else
        // on a download.
        Files.delete(home.resolve("conf/calvodex.keyStore"));
        Files.writeString(home.resolve("empty.crt"), "no certificate");

        // signer.crt is imported and trusts the sample's signature. ca.crt is self-signed, so it
        // is refused unless the system property in JAVA_OPTS allows it. empty.crt holds no
        // certificate and expired.crt is not valid today, so both fail verification.
        assertTrue(startTool("", "-p", "sample.ppm", "-c", "signer.crt").contains(COMPLETED));
        assertEndsWith(startTool("", "-p", "sample.ppm", "-c", "ca.crt"), PatchVerificationState.PROVIDED_CERTIFICATE_IS_SELF_SIGNED, true);
        assertTrue(startTool("-Dallow.self.signed.certificate.for.health.check.execution=true", "-p", "sample.ppm", "-c", "ca.crt").contains(COMPLETED));
        assertEndsWith(startTool("", "-p", "sample.ppm", "-c", "empty.crt"), PatchVerificationState.CERTIFICATE_VERIFICATION_FAILED, true);
        assertEndsWith(startTool("", "-p", "sample.ppm", "-c", "expired.crt"), PatchVerificationState.CERTIFICATE_VERIFICATION_FAILED, true);
    }

    @Test
    void vendorCertificateIsDownloadedWhenConfHasNoKeystore() throws Exception {
        copySample();
        // With neither the keystore nor um_instance.config in conf, the tool has to download the
        // vendor certificate.
        Files.delete(home.resolve("conf/calvodex.keyStore"));
        Files.delete(home.resolve("conf/um_instance.config"));
        // The vendor's server, stood in for on this machine with a key for its name.
        exec(home, "", "keytool", "-genkeypair", "-keystore", "tls.p12", "-storepass", "changeit",
                "-keyalg", "RSA", "-alias", "tls", "-dname", "CN=updates.vendor.example", "-ext", "san=dns:updates.vendor.example");
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(KeyStore.getInstance(home.resolve("tls.p12").toFile(), "changeit".toCharArray()), "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        // A local HTTPS server answers for updates.vendor.example on port 443, using a key made
        // for that name. It serves signer.crt at /certificates/latest.crt, so the downloaded
        // certificate trusts the sample patch.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        byte[] certificate = Files.readAllBytes(home.resolve("signer.crt"));
        server.createContext("/certificates/latest.crt", exchange -> {
            exchange.sendResponseHeaders(200, certificate.length);
            exchange.getResponseBody().write(certificate);
            exchange.close();
        });
        // Loaded through jdk.net.hosts.file, this file maps the vendor name to loopback. Its
        // relative path, and that of tls.p12, resolve against home, where the tool runs.
        Files.writeString(home.resolve("hosts"), "127.0.0.1 updates.vendor.example localhost\n");
        server.start();
        String output;
        try {
            // Setting tls.p12 as the trust store makes the tool's JVM accept the self-made server
            // key.
            output = startTool("-Djdk.net.hosts.file=hosts -Djavax.net.ssl.trustStore=tls.p12 -Djavax.net.ssl.trustStorePassword=changeit", "-p", "sample.ppm");
        } finally {
            // Stopping the server in finally frees port 443 even when the tool's run fails.
            server.stop(0);
        }
        assertTrue(output.contains(COMPLETED), output);
        assertRunKeystoreRemoved();
    }

    @Test
    void unreachableVendorCertificateWithoutUserCertificateEndsTheRun() throws Exception {
        copySample();
        Files.delete(home.resolve("conf/calvodex.keyStore"));
        // Without the local server of the test above, the download cannot succeed, and with no -c
        // certificate the run ends with that status and the usage line.
        assertEndsWith(startTool("", "-p", "sample.ppm"), PatchVerificationState.UNABLE_TO_DOWNLOAD_CERTIFICATE_FILE, true);
    }
}
