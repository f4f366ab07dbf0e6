// Stand-in for the update-manager library: file helpers.
package com.zoho.tools.util;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

public class FileUtil {

    /**
     * Deletes each path, a folder with its contents.
     */
    public static void deleteFiles(String[] paths) throws Exception {
        for (String path : paths) {
            try (Stream<Path> files = Files.walk(new File(path).toPath())) {
                for (Path file : (Iterable<Path>) files.sorted(Comparator.reverseOrder())::iterator) {
                    Files.delete(file);
                }
            }
        }
    }
}
