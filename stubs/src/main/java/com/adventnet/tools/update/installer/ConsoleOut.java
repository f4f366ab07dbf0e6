// Stand-in for the update-manager library: prints to the console that System.out no longer reaches.
package com.adventnet.tools.update.installer;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;

public class ConsoleOut {

    /**
     * The process's real standard output: System.out is redirected into the log before the first
     * message.
     */
    private static final PrintStream OUT = new PrintStream(new FileOutputStream(FileDescriptor.out), true);

    public static void println(String message) {
        OUT.println(message);
    }
}
