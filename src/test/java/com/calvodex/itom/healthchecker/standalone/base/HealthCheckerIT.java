package com.calvodex.itom.healthchecker.standalone.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.itom.healthchecker.standalone.base.HealthCheckPatchVerifier.PatchVerificationState;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the packaged tool through serverhealthchecker.sh, as a user does, from a server home.
 */
class HealthCheckerIT {

    private static final Path PROJECT = Paths.get("").toAbsolutePath();
    private static final String USAGE = "Usage: serverhealthchecker.sh [-p <patchfile> [-c <certificatefile>]]";

    @TempDir
    Path home;

    private static String exec(Path dir, String javaOpts, String... command) throws Exception {
        ProcessBuilder builder = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true);
        builder.environment().put("JAVA_OPTS", javaOpts);
        Process process = builder.start();
        String output = new String(process.getInputStream().readAllBytes());
        assertEquals(0, process.waitFor(), output);
        return output;
    }

    private String startTool(String javaOpts, String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList("sh", PROJECT.resolve("serverhealthchecker.sh").toString()));
        command.addAll(Arrays.asList(args));
        return exec(home, javaOpts, command.toArray(new String[0]));
    }

    private void assertEndsWith(String output, PatchVerificationState state, boolean withUsage) {
        assertTrue(output.contains(state.getStatus()), output);
        assertEquals(withUsage, output.contains(USAGE), output);
    }

    /**
     * Each of the run's folders that the tool names after its timestamp, e.g. Patch/ServerHealth_Mar5_142301.
     */
    private File runFolder(String parent) {
        File[] folders = home.resolve(parent).toFile().listFiles((dir, name) -> name.startsWith("ServerHealth_"));
        assertEquals(1, folders.length, Arrays.toString(folders));
        return folders[0];
    }

    @Test
    void argumentFaultsPrintTheirMessageAndUsage() throws Exception {
        String output = startTool("", "-x");
        assertTrue(output.startsWith("Invalid argument: -x"), output);
        assertTrue(output.contains(USAGE), output);
        String log = Files.readString(runFolder("logs/ServerHealthCheck").toPath().resolve("serverhealth_0.txt"));
        assertTrue(Pattern.compile("(?m)^\\[[-0-9 :.]+\\] INFO " + HealthCheckUtil.class.getName() + " :: Invalid argument: -x$").matcher(log).find(), log);

        Files.createFile(home.resolve("patch.ppm"));
        assertEndsWith(startTool(""), PatchVerificationState.INVALID_PATCH_FILE, true);
        assertEndsWith(startTool("", "-p", "patch.zip"), PatchVerificationState.INVALID_PATCH_FILE, true);
        assertEndsWith(startTool("", "-p", "missing.ppm"), PatchVerificationState.PATCH_FILE_DOES_NOT_EXIST, true);
        assertEndsWith(startTool("", "-p", "patch.ppm", "-c", "signer.pem"), PatchVerificationState.INVALID_CERTIFICATE_FILE, true);
        assertEndsWith(startTool("", "-p", "patch.ppm", "-c", "missing.cer"), PatchVerificationState.CERTIFICATE_FILE_DOES_NOT_EXIST, true);
    }
}
