// Stand-in for the update-manager library: the log format of the tool's FileHandler.
package com.adventnet.tools.update.installer.log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * One line a record: time, level, logger name and the message with its parameters filled, then
 * the stack trace of a thrown exception.
 */
public class LogFormatter extends Formatter {

    @Override
    public String format(LogRecord record) {
        StringWriter out = new StringWriter();
        out.write(String.format("[%1$tF %1$tT.%1$tL] %2$s %3$s :: %4$s%n", record.getMillis(), record.getLevel(), record.getLoggerName(), formatMessage(record)));
        if (record.getThrown() != null) {
            record.getThrown().printStackTrace(new PrintWriter(out));
        }
        return out.toString();
    }
}
