package util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Database layer: one embedded H2 connection. The JDBC URL comes from the system property
 * sortea.db.url (default jdbc:h2:./data/sortea); a new database gets the schema in sortea.sql.
 */
public class DBUtil {

    private static final String JDBC_DRIVER = "org.h2.Driver";
    private static Connection conn = null;
    private static String connUrl = null;

    private static void dbConnect() throws SQLException, ClassNotFoundException {
        String url = System.getProperty("sortea.db.url", "jdbc:h2:./data/sortea");
        if (conn != null && !conn.isClosed() && url.equals(connUrl)) {
            return;
        }
        Class.forName(JDBC_DRIVER);
        conn = DriverManager.getConnection(url, "sa", "");
        connUrl = url;
        if (!checkDatabaseObject("table", "TBLSETTINGS", "")) {
            conn.createStatement().execute("RUNSCRIPT FROM 'classpath:/sortea.sql'");
        }
    }

    /**
     * The result set is scrollable, so callers may use first(), last() and getRow().
     */
    public static ResultSet dbExecuteQuery(String queryStmt) throws SQLException, ClassNotFoundException {
        dbConnect();
        Statement stmt = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        return stmt.executeQuery(queryStmt);
    }

    public static void dbExecuteUpdate(String sqlStmt) throws SQLException, ClassNotFoundException {
        dbConnect();
        try (Statement stmt = conn.createStatement()) {
            stmt.executeUpdate(sqlStmt);
        }
    }

    /**
     * Binds value to the first placeholder and id to the second, as in
     * "update ... set column = ? where id = ?".
     */
    public static void dbExecutePreparedStatementUpdate(String sqlStmt, String value, int id) throws SQLException {
        try {
            dbConnect();
        } catch (ClassNotFoundException e) {
            throw new SQLException(e);
        }
        try (PreparedStatement stmt = conn.prepareStatement(sqlStmt)) {
            stmt.setString(1, value);
            stmt.setInt(2, id);
            stmt.executeUpdate();
        }
    }

    /**
     * Tells whether a "column" (of table) or any other object type, taken as a table, exists.
     */
    public static Boolean checkDatabaseObject(String objectType, String table, String column) throws SQLException, ClassNotFoundException {
        dbConnect();
        boolean isColumn = objectType.equals("column");
        String sql = isColumn
                ? "select count(*) from information_schema.columns where table_name = ? and column_name = ?"
                : "select count(*) from information_schema.tables where table_name = ?";
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, table);
            if (isColumn) {
                stmt.setString(2, column);
            }
            ResultSet rs = stmt.executeQuery();
            rs.next();
            return rs.getInt(1) > 0;
        }
    }
}
