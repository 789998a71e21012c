/*
 * Tests the calculator logger: which entries each log level and the time limit let through, the
 * log file written by a command-line run, and the database logger. The log helper writes one
 * error, one warning and one time entry to an in-memory buffer and returns the printed text, so
 * each test varies only the level, time logging and limit.
 */
package beldetia.calculator;

import beldetia.marvin.Calculator;
import beldetia.struc.Molecule;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import org.junit.Assume;
import org.junit.Test;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smiles.SmilesParser;

import static org.junit.Assert.*;

public class CalculatorLoggerTest {

    /**
     * The input and calculation name passed by both command-line tests; the tests expect the
     * charge calculation to log an error for this molecule.
     */
    private static final String[] FAILING = {"[Xe]", "charge"}; //NOI18N

    /** Logs an error, a warning and a time (ms) at the level, returns the log. */
    private static String log(String level, boolean time, int limit, long ms) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        CalculatorLogger logger = new CalculatorLogger(new PrintStream(b, true), "smiles");
        logger.setLogLevel(level);
        logger.setTimeLogging(time);
        logger.setTimeLimit(limit);
        Molecule mol = new Molecule(new SmilesParser(SilentChemObjectBuilder.getInstance())
                .parseSmiles("CCO"));
        logger.log(mol, "charge", new IllegalStateException("bad atom"));
        logger.log(mol, "charge", new String[] {"a remark"});
        logger.log(mol, "charge", ms);
        // The buffer is read only after close, so anything the logger writes on closing is part of
        // the returned text.
        logger.close();
        return b.toString();
    }

    @Test
    public void levelsFilterEntries() throws Exception {
        // The error level keeps the error line, which starts with level, calculation name and
        // exception, but drops the warning and time lines.
        String error = log("error", false, 0, 7);
        assertTrue(error, error.startsWith("ERROR\tcharge\tjava.lang.IllegalStateException: bad atom"));
        assertFalse(error, error.contains("WARNING") || error.contains("TIME"));
        // Level names match without regard to case, so "Warning" works and lets both errors and
        // warnings through.
        String warning = log("Warning", false, 0, 7);
        assertTrue(warning, warning.contains("ERROR\tcharge\t")
                && warning.contains("WARNING\tcharge\ta remark"));
        // OFF prints nothing, even with time logging switched on.
        assertEquals("", log("OFF", true, 0, 7));
    }

    @Test
    public void onlyTimesAboveTheLimitAreLogged() throws Exception {
        // A limit of 0 lets every time through, even 0 ms; with a limit of 500, 501 ms is logged
        // and 500 ms is not, so a nonzero limit must be exceeded.
        assertTrue(log("error", true, 0, 0).contains("TIME\tcharge\t0 ms"));
        assertTrue(log("error", true, 500, 501).contains("TIME\tcharge\t501 ms"));
        assertFalse(log("error", true, 500, 500).contains("TIME"));
    }

    @Test
    public void logFileGetsCommandLineAndSdfEntries() throws Exception {
        File file = File.createTempFile("calc", ".log");
        file.deleteOnExit();
        Calculator.main(new String[] {"--log", file.getPath(), FAILING[0], FAILING[1]});
        String s = new String(Files.readAllBytes(file.toPath()));
        // The file starts with a comment line that echoes the command line, and the failing
        // molecule's molfile text follows its error entry.
        assertTrue(s, s.startsWith("# cxcalc --log " + file.getPath() + " [Xe] charge\n"));
        assertTrue(s, s.contains("ERROR\tcharge\t") && s.contains("M  END"));
    }

    private static long count(Connection c) throws SQLException {
        ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM calclog");
        rs.next();
        return rs.getLong(1);
    }

    @Test
    public void dbLoggerAddsRow() throws Exception {
        // The URL comes from the system property, then the environment variable, then a local
        // default.
        String url = System.getProperty("CALCLOG_DB_URL", System.getenv("CALCLOG_DB_URL"));
        url = url == null ? "jdbc:mariadb://localhost:3306/calclog" : url;
        Connection c;
        try {
            c = DriverManager.getConnection(url, "root", "DB_PASSWORD_PLACEHOLDER");
        } catch (SQLException e) {
            // Without a reachable database the test is skipped, unless CI is "true"; there the
            // connection error is rethrown and fails the test.
            Assume.assumeTrue("no database: " + e, "true".equals(System.getenv("CI")));
            throw e;
        }
        try {
            new DBLogger(url, "root", "DB_PASSWORD_PLACEHOLDER").close(); // creates the table
            long before = count(c);
            Calculator.main(new String[] {"--logdb", url, FAILING[0], FAILING[1]});
            // One run with one failing molecule adds exactly one row.
            assertEquals(before + 1, count(c));
        } finally {
            c.close();
        }
    }
}
