/*
 * Builds a zip with one entry named ../outside.txt in a temporary folder and checks
 * HealthCheckUtil.unzip against it. An entry that would resolve outside the target folder must be
 * refused before anything is written, and asking for an entry the archive lacks must throw
 * FileNotFoundException.
 */
package com.calvodex.itom.healthchecker.standalone.base;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HealthCheckUtilTest {

    @Test
    void unzipRefusesEntriesOutsideTheTargetAndNamesMissingFromTheArchive(@TempDir Path dir) throws Exception {
        Path patch = dir.resolve("patch.ppm");
        // Only the name patch.ppm is given to unzip. The content is a plain zip, and seen from
        // dir/target its entry resolves to dir/outside.txt.
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(patch))) {
            out.putNextEntry(new ZipEntry("../outside.txt"));
            out.write('x');
            out.closeEntry();
        }
        String target = dir.resolve("target").toString();

        Exception outside = assertThrows(Exception.class, () -> HealthCheckUtil.unzip(patch.toString(), target, "../outside.txt"));
        assertTrue(outside.getMessage().startsWith("Entry is outside of the target directory"), outside.getMessage());
        // Shows that the refusal came before any byte was written beside the target.
        assertFalse(Files.exists(dir.resolve("outside.txt")));

        assertThrows(FileNotFoundException.class, () -> HealthCheckUtil.unzip(patch.toString(), target, "inf.xml"));
    }
}
