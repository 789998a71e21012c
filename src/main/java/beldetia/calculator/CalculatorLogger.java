package beldetia.calculator;

import beldetia.struc.Molecule;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 * Logs calculation failures, warnings and times to a stream or a file.
 * Each entry names the level, the calculation, the message and the molecule
 * written in the logger's molecule format.
 */
public class CalculatorLogger {

    /** Log levels: ERROR logs errors, WARNING also warnings, OFF nothing. */
    public enum Level { ERROR, WARNING, OFF }

    private PrintStream out;
    private final String format;
    private boolean ownStream;
    private Level level = Level.ERROR;
    private boolean timeLogging;
    private int timeLimit;
    /** The command line, null if not set. */
    protected String commandLine;

    /** Creates the default logger: errors to the error stream, molecules as SMARTS. */
    public CalculatorLogger() {
        this(System.err, "smarts"); //NOI18N
    }

    /**
     * Creates a logger writing to a stream.
     * @param out the stream
     * @param format the molecule format of the entries
     */
    public CalculatorLogger(PrintStream out, String format) {
        this.out = out;
        this.format = format;
    }

    /**
     * Creates a logger writing to a file, which is created or overwritten.
     * If the file cannot be opened, logs to the error stream.
     * @param fileName the log file
     * @param format the molecule format of the entries
     */
    public CalculatorLogger(String fileName, String format) {
        this(System.err, format);
        try {
            out = new PrintStream(new FileOutputStream(fileName), true, "UTF-8"); //NOI18N
            ownStream = true;
        } catch (IOException e) {
            System.err.println("Cannot open the log file " + fileName + " (" + e.getMessage()
                    + "), logging to the error stream.");
        }
    }

    /**
     * Logs the time of a calculation if time logging is on and the time is
     * above the time limit.
     * @param mol molecule @param name calculation @param time time in ms
     */
    public void log(Molecule mol, String name, long time) {
        if (timeLogging && level != Level.OFF && (timeLimit <= 0 || time > timeLimit)) {
            write("TIME", mol, name, time + " ms"); //NOI18N
        }
    }

    /**
     * Logs warnings (result messages, remarks) at level WARNING.
     * @param mol molecule @param name calculation @param messages messages
     */
    public void log(Molecule mol, String name, String[] messages) {
        if (level == Level.WARNING) {
            write(Level.WARNING.toString(), mol, name, String.join("; ", messages)); //NOI18N
        }
    }

    /**
     * Logs an error at levels ERROR and WARNING.
     * @param mol molecule @param name calculation @param e error
     */
    public void log(Molecule mol, String name, Throwable e) {
        if (level != Level.OFF) {
            write(Level.ERROR.toString(), mol, name, e.toString());
        }
    }

    /**
     * Writes an entry.
     * @param lev level name @param mol molecule @param name calculation, may be null
     * @param message message
     */
    protected synchronized void write(String lev, Molecule mol, String name, String message) {
        String m = moleculeText(mol);
        out.println(lev + "\t" + (name == null ? "-" : name) + "\t" + message //NOI18N
                + (m.indexOf('\n') < 0 ? "\t" : "\n") + m); //NOI18N
    }

    /**
     * @param mol molecule
     * @return the molecule in the log format, or its index if it cannot be written
     */
    protected String moleculeText(Molecule mol) {
        try {
            return mol.toFormat(format).stripTrailing();
        } catch (RuntimeException e) {
            String count = mol == null ? null : mol.getProperty("_MOLCOUNT"); //NOI18N
            return count == null ? "<molecule>" : "#" + count; //NOI18N
        }
    }

    /**
     * Sets the level.
     * @param level level name: error, warning or off in any case; an
     *        unknown name is reported and leaves the level unchanged
     */
    public void setLogLevel(String level) {
        try {
            this.level = Level.valueOf(level.toUpperCase());
        } catch (IllegalArgumentException e) {
            System.err.println("Unknown log level: " + level + " (use error, warning or off).");
        }
    }

    /** @param on whether times are logged */
    public void setTimeLogging(boolean on) {
        timeLogging = on;
    }

    /** @param limit only times above this limit (ms) are logged, 0 logs all */
    public void setTimeLimit(int limit) {
        timeLimit = limit;
    }

    /**
     * Sets the command line, written at the top of a log file.
     * @param args command line
     */
    public void setCommandLineParameters(String[] args) {
        commandLine = String.join(" ", args); //NOI18N
        if (ownStream) {
            out.println("# cxcalc " + commandLine); //NOI18N
        }
    }

    /** @return whether times are logged */
    public boolean isTimeLoggingOn() {
        return timeLogging;
    }

    /** Flushes the log and closes a log file. */
    public void close() {
        out.flush();
        if (ownStream) {
            out.close();
        }
    }
}
