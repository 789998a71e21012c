package beldetia.calculator;

import beldetia.struc.Molecule;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Logs into the database table <tt>calclog</tt> (MariaDB), created from the
 * schema resource <tt>calclog.sql</tt> when missing. Logs to the error stream
 * if the database cannot be reached.
 */
public class DBLogger extends CalculatorLogger {

    private static final String INSERT = "INSERT INTO calclog" //NOI18N
            + " (level, calculation, molecule, message, command_line) VALUES (?, ?, ?, ?, ?)"; //NOI18N

    private Connection connection;

    /**
     * Connects to the database and creates the log table when missing.
     * @param url JDBC URL
     * @param user user
     * @param password password
     */
    public DBLogger(String url, String user, String password) {
        // The stream is opened first so that try-with-resources closes it on every path, including
        // when the connection fails.
        try (InputStream in = DBLogger.class.getResourceAsStream("calclog.sql")) { //NOI18N
            connection = DriverManager.getConnection(url, user, password);
            try (Statement st = connection.createStatement()) {
                // The whole schema resource runs as one statement on every construction, so it has
                // to hold a single statement that does nothing when the table already exists.
                st.execute(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (SQLException | IOException e) {
            System.err.println("Cannot log to the database " + url + " (" + e.getMessage()
                    + "), logging to the error stream.");
            // After a failed setup the connection is null, so every later write goes to the error
            // stream through the parent logger.
            close();
        }
    }

    /**
     * Inserts the entry as a row; writes it to the error stream on failure.
     * @param lev level name @param mol molecule @param name calculation, may be null
     * @param message message
     */
    @Override
    protected synchronized void write(String lev, Molecule mol, String name, String message) {
        // The connection is null when setup failed or the logger was closed.
        if (connection != null) {
            try (PreparedStatement ps = connection.prepareStatement(INSERT)) {
                ps.setString(1, lev);
                ps.setString(2, name);
                ps.setString(3, moleculeText(mol));
                ps.setString(4, message);
                ps.setString(5, commandLine);
                ps.executeUpdate();
                // Returns only once the row is stored. A failed insert falls through, so the entry
                // still reaches the error stream.
                return;
            } catch (SQLException e) {
                System.err.println("Cannot write the log into the database: " + e.getMessage());
            }
        }
        super.write(lev, mol, name, message);
    }

    /** Closes the database connection. */
    @Override
    public void close() {
        super.close();
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (SQLException e) {
            // nothing to do
        }
        // Cleared even when closing fails, so later writes fall back to the parent logger and a
        // second close does nothing here.
        connection = null;
    }
}
