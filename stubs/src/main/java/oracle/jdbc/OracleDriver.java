package oracle.jdbc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.sql.BLOB;

/**
 * Stand-in for the Oracle JDBC driver (thin): a java.sql.Driver for jdbc:oracle:thin:@HOST:PORT:SID
 * URLs that hands on to PostgreSQL's driver at jdbc:postgresql://HOST:PORT/SID. A failed statement
 * leaves the transaction usable (autosave=always) and strings may be bound to number columns
 * (stringtype=unspecified), as with Oracle. Every SQL text passes OracleSql; a string bound as ""
 * is NULL; call statements read their OUT parameters with any getter, as Oracle's driver allows.
 * An anonymous block DECLARE PRAGMA AUTONOMOUS_TRANSACTION; BEGIN statement; COMMIT; END; runs its
 * statement in a session of its own beside the connection's, which commits it at once.
 */
public class OracleDriver implements Driver
{
   /**
    * Only the thin HOST:PORT:SID form matches; Oracle's driver also accepts forms such as
    * jdbc:oracle:thin:@//HOST:PORT/SERVICE, which get no connection here.
    */
   private static final Pattern URL = Pattern.compile("jdbc:oracle:thin:@([^:]+):(\\d+):(\\w+)");

   static
   {
      try
      {
         DriverManager.registerDriver(new OracleDriver());
      }
      catch (SQLException e)
      {
         throw new ExceptionInInitializerError(e);
      }
   }

   public Connection connect(String url, Properties info) throws SQLException
   {
      Connection pg = postgres(url, info);
      if (pg == null) return null;
      Handler handler = new Handler(pg, null);
      handler.url = url;
      handler.info = info;
      return (Connection) Proxy.newProxyInstance(OracleDriver.class.getClassLoader(), new Class<?>[] {Connection.class}, handler);
   }

   private static Connection postgres(String url, Properties info) throws SQLException
   {
      Matcher m = URL.matcher(url);
      if (!m.matches()) return null;
      return new org.postgresql.Driver().connect("jdbc:postgresql://" + m.group(1) + ":" + m.group(2) + "/" + m.group(3)
         + "?autosave=always&stringtype=unspecified", info);
   }

   public boolean acceptsURL(String url) { return URL.matcher(url).matches(); }

   public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) { return new DriverPropertyInfo[0]; }

   /**
    * Fixed at 1.0 here; Oracle's driver reports its own release numbers.
    */
   public int getMajorVersion() { return 1; }

   public int getMinorVersion() { return 0; }

   /**
    * Oracle's driver reports true.
    */
   public boolean jdbcCompliant() { return false; }

   public Logger getParentLogger() throws SQLFeatureNotSupportedException { throw new SQLFeatureNotSupportedException(); }

   private static Object wrap(Object target, Class<?> type, String blobUpdate)
   {
      return Proxy.newProxyInstance(OracleDriver.class.getClassLoader(), new Class<?>[] {type}, new Handler(target, blobUpdate));
   }

   private static final class Handler implements InvocationHandler
   {
      private final Object target;
      /** For the BLOB block: the UPDATE that writes the column (parameter 1). */
      private final String blobUpdate;
      /** For a connection: how it was opened, and the session of its autonomous transactions. */
      private String url;
      private Properties info;
      private Connection autonomous;

      Handler(Object target, String blobUpdate)
      {
         this.target = target;
         this.blobUpdate = blobUpdate;
      }

      public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
      {
         String name = method.getName();
         Class<?> type = method.getReturnType();
         try
         {
            if (target instanceof Connection && args != null && args[0] instanceof String
               && (name.equals("prepareStatement") || name.equals("prepareCall")))
            {
               String statement = OracleSql.autonomous((String) args[0]);
               if (statement != null)
               {
                  if (autonomous == null || autonomous.isClosed()) autonomous = postgres(url, info);
                  args[0] = OracleSql.translate(statement);
                  return wrap(method.invoke(autonomous, args), type, null);
               }
               String update = name.equals("prepareCall") ? OracleSql.blobUpdate((String) args[0]) : null;
               if (update != null)
                  return wrap(((Connection) target).prepareStatement(update), CallableStatement.class, update);
               args[0] = OracleSql.translate((String) args[0]);
               return wrap(method.invoke(target, args), type, null);
            }
            if (name.equals("createStatement")) return wrap(method.invoke(target, args), type, null);
            if (name.equals("close") && autonomous != null) autonomous.close();
            if (target instanceof Statement && args != null && args[0] instanceof String
               && (name.startsWith("execute") || name.equals("addBatch")))
               args[0] = OracleSql.translate((String) args[0]);
            if (blobUpdate != null)
            {
               // empty_blob is an empty value; the BLOB it returns writes the row when its stream closes
               PreparedStatement update = (PreparedStatement) target;
               if (name.equals("registerOutParameter")) return null;
               if (name.equals("executeUpdate"))
               {
                  update.setBytes(1, new byte[0]);
                  return update.executeUpdate();
               }
               if (name.equals("getBlob")) return new BLOB(update.getConnection().prepareStatement(blobUpdate));
            }
            if (name.equals("setString") && args[0] instanceof Integer && "".equals(args[1]))
            {
               ((PreparedStatement) target).setNull((Integer) args[0], Types.VARCHAR);
               return null;
            }
            if (method.getDeclaringClass() == CallableStatement.class && name.startsWith("get") && args != null
               && args.length == 1 && args[0] instanceof Integer)
               return value(((CallableStatement) target).getObject((Integer) args[0]), type);
            return method.invoke(target, args);
         }
         catch (InvocationTargetException e)
         {
            throw e.getCause();
         }
      }

      /** An OUT parameter as the getter's type. */
      private static Object value(Object o, Class<?> type)
      {
         if (type == double.class) return o == null ? 0.0 : ((Number) o).doubleValue();
         if (type == int.class) return o == null ? 0 : ((Number) o).intValue();
         if (type == long.class) return o == null ? 0L : ((Number) o).longValue();
         if (type == String.class) return o == null ? null : o.toString();
         if (type == Timestamp.class) return o == null ? null : new Timestamp(((java.util.Date) o).getTime());
         return o;
      }
   }
}
