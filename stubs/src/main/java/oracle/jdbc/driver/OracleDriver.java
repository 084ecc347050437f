package oracle.jdbc.driver;

/**
 * Stand-in for the Oracle JDBC driver's server-side entry (placeholder, to be completed).
 */
public class OracleDriver
{
   public java.sql.Connection defaultConnection() throws java.sql.SQLException
   {
      throw new java.sql.SQLException("no default connection");
   }
}
