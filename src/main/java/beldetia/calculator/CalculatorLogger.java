package beldetia.calculator;

import beldetia.struc.Molecule;

import java.io.PrintStream;

/**
 * Logs calculation failures, warnings and times.
 */
public class CalculatorLogger {

    /** Log levels. */
    public enum Level { ERROR, WARNING, OFF }

    /** Creates the default logger: errors to the error stream. */
    public CalculatorLogger() {
    }

    /**
     * @param out the stream
     * @param format the molecule format of the entries
     */
    public CalculatorLogger(PrintStream out, String format) {
    }

    /**
     * @param fileName the log file
     * @param format the molecule format of the entries
     */
    public CalculatorLogger(String fileName, String format) {
    }

    /** @param mol molecule @param name calculation @param time time in ms */
    public void log(Molecule mol, String name, long time) {
    }

    /** @param mol molecule @param name calculation @param messages messages */
    public void log(Molecule mol, String name, String[] messages) {
    }

    /** @param mol molecule @param name calculation @param e error */
    public void log(Molecule mol, String name, Throwable e) {
    }

    /** @param level level name */
    public void setLogLevel(String level) {
    }

    /** @param on whether times are logged */
    public void setTimeLogging(boolean on) {
    }

    /** @param limit time limit in ms */
    public void setTimeLimit(int limit) {
    }

    /** @param args command line */
    public void setCommandLineParameters(String[] args) {
    }

    /** @return whether times are logged */
    public boolean isTimeLoggingOn() {
        return false;
    }

    /** Closes the log. */
    public void close() {
    }
}
