package oracle.jdbc.driver;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Stand-in for the Oracle database's server-side JDBC driver: defaultConnection() is the connection
 * of the database session a Java stored procedure runs in (no autocommit). Here each thread is one
 * session, opened through the oracle.jdbc.OracleDriver stand-in from the system properties
 * obvivia.databaseUrl, obvivia.databaseUser and obvivia.databasePassword.
 */
public class OracleDriver
{
   private static final ThreadLocal<Connection> session = new ThreadLocal<Connection>();

   public Connection defaultConnection() throws SQLException
   {
      Connection connection = session.get();
      if (connection == null || connection.isClosed())
      {
         connection = DriverManager.getConnection(System.getProperty("obvivia.databaseUrl", "jdbc:oracle:thin:@localhost:5432:obvivia"),
            System.getProperty("obvivia.databaseUser", "obvivia"), System.getProperty("obvivia.databasePassword", "obvivia"));
         connection.setAutoCommit(false);
         session.set(connection);
      }
      return connection;
   }
}
