package oracle.sql;

/**
 * Stand-in for the Oracle JDBC driver's BLOB (placeholder, to be completed).
 */
public abstract class BLOB implements java.sql.Blob
{
   public abstract java.io.OutputStream getBinaryOutputStream() throws java.sql.SQLException;
}
