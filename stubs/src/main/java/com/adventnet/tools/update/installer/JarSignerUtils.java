// Stand-in for the update-manager library: checks a signed archive with java.util.jar.
package com.adventnet.tools.update.installer;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.CodeSigner;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;

public class JarSignerUtils {

    private static Logger logger = Logger.getLogger(JarSignerUtils.class.getName());

    /**
     * True when the archive is signed and every entry outside META-INF carries a signature that
     * verifies.
     */
    public static boolean isTrustedArchive(String archive) throws Exception {
        return getEntrySigners(archive) != null;
    }

    /**
     * The signers of each entry outside META-INF, or null when the archive has no such entry,
     * one is unsigned, or one does not match its signature.
     */
    static List<CodeSigner[]> getEntrySigners(String archive) throws Exception {
        List<CodeSigner[]> entrySigners = new ArrayList<>();
        try (JarFile jarFile = new JarFile(archive, true)) {
            for (JarEntry entry : Collections.list(jarFile.entries())) {
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) {
                    continue;
                }
                // The signers are known only once the entry has been read to its end.
                try (InputStream in = jarFile.getInputStream(entry)) {
                    in.transferTo(OutputStream.nullOutputStream());
                }
                if (entry.getCodeSigners() == null) {
                    logger.log(Level.INFO, "The entry [{0}] of [{1}] is not signed", new Object[]{entry.getName(), archive});
                    return null;
                }
                entrySigners.add(entry.getCodeSigners());
            }
        } catch (SecurityException e) {
            logger.log(Level.INFO, "The archive [" + archive + "] does not match its signature", e);
            return null;
        }
        return entrySigners.isEmpty() ? null : entrySigners;
    }
}
