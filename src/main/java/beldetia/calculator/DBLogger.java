package beldetia.calculator;

/**
 * Logs into a database table.
 */
public class DBLogger extends CalculatorLogger {

    /**
     * @param url JDBC URL
     * @param user user
     * @param password password
     */
    public DBLogger(String url, String user, String password) {
    }
}
