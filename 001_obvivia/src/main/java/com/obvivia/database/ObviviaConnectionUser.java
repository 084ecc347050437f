package com.obvivia.database;

import com.obvivia.exceptions.ObviviaException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import oracle.jdbc.driver.OracleDriver;

/**
 * Opens JDBC connections for ObviviaPD code, either through the server's default connection or, in
 * test mode, through the static test settings.
 */
public class ObviviaConnectionUser
{
   /**
    * The schema owner under which ObviviaPD database entities will be accessed
    */
   protected String schemaName = null;

   /**
    * The schema password to log on to the database
    */
   private String schemaPassword = null;

   /**
    * The Oracle Instance Name
    */
   protected String instanceName = null;

   /**
    * The server on which the Oracle database is located
    */
   protected String serverName = null;

   /**
    * The listener port by which JBoss and Oracle connect - needed to get a Connection from serverside JBoss
    */
   protected String oracleListenerPort = null;

   /**
    * Wether this program is being run locally for test purposes or on the server by an end user
    */
   protected boolean test = false;

   /**
    * The java class to use as the jdbc driver
    */
   private static String driverClassName = "oracle.jdbc.OracleDriver";

   /**
    * Only when running in "test" mode outside the application server, the url of the database to connect to in order to instantiate proper ObviviaPD Java Objects
    */
   private static String databaseUrl = System.getProperty("obvivia.databaseUrl", "jdbc:oracle:thin:@db-host.example:1521:produ");

   /**
    * Only when running in "test" mode outside the application server, the database user to connect with in order to instantiate ObviviaPD Java Objects
    */
   private static String databaseUser = System.getProperty("obvivia.databaseUser", "<db-user>");

   /**
    * Only when running in "test" mode outside the application server, the database password to connect with in order to instantiate ObviviaPD Java Objects
    */
   private static String databasePassword = System.getProperty("obvivia.databasePassword", "<db-password>");


   /**
    * Default constructor for ObviviaConnectionUser.
    */
   public ObviviaConnectionUser()
   {
      // Find out if this is on the server or used for running local test harnesses
      if (System.getProperty("oracle.jserver.version") == null)
      {
         // Running in stand-alone Java VM. Test mode.
         System.out.println("oracle.jserver.version isnull");
         this.test = true;
      }
   }

   /**
    * Get a Connection to the database on which this ObviviaConnectionUser is 
    * currently operating
    * 
    * @return a java.sql.Connection to the database on which this ObviviaConnectionUser is 
    * currently operating
    * 
    * @throws ObviviaException
    */
   protected Connection getBaseConnection() 
   throws ObviviaException
   {
      // In test mode a JDBC connection is opened with the test settings, falling back to the
      // server's default connection; otherwise the server's default connection is used
      
      Connection baseConnection = null;
      
      try
      {
         // Test mode tries the static URL first. On any failure it falls back to the server's
         // default connection and leaves test mode for the rest of this instance's life.
         if (this.test)
         {
            // Earlier JDBC driver versions needed the following line to load driver into memory.
            try
            {
               Class.forName(driverClassName);
               baseConnection = DriverManager.getConnection(databaseUrl, databaseUser, databasePassword);
               baseConnection.setAutoCommit(false);
            }
            catch (Exception e)
            {
               // If this fallback also throws, the outer catch sets the connection to null and the
               // test message below is skipped, because test is still true only when the fallback
               // never got this far.
               baseConnection = new OracleDriver().defaultConnection();
               // When coming back from a test in which jdbc connections were assigned, need to set isTest back to false
               baseConnection.setAutoCommit(false);
               this.test = false;
            }
         }
         else
         {
           baseConnection = new OracleDriver().defaultConnection();
           baseConnection.setAutoCommit(false);
         }
      }
      catch(Exception e)
      {
         // Every failure ends up as a null connection, so callers see a single ObviviaException
         // instead of the driver's own exception.
         baseConnection = null;
      }

      if(baseConnection == null)
      {
         if (this.test)
         {
            throw new ObviviaException("Could not get a local database connection for " + databaseUrl);
         }
         else
         {
            throw new ObviviaException("Could not get a database connection on the server in call to ObviviaConnectionUser.getBaseConnection");
         }
      }
      
      return baseConnection;
   }

   /**
    * This method is used to get an additional database Connection to be used to obtain server info rather than use the base connection
    * Used when we need multiple transactions simultaneously, so we do not have to reset autocommit to true, then back to false, in order to reuse base connection
    * 
    * @param baseConnection
    * @return java.sql.Connection, or null if the server info was already loaded or is incomplete
    * 
    * @throws ObviviaException
    */
   protected Connection getSeparateConnection(Connection baseConnection) 
   throws ObviviaException   
   {
      Connection separateConnection = null;

      try
      {
         // Server info is loaded only once per instance. After the first call succeeds, serverName
         // is non-null and later calls return null without opening a connection.
         if (this.serverName == null)
         {
            // The schema owner must be loaded first, because loadOracleServerInfo builds its port
            // query from schemaName.
            this.GetSchemaOwnerInfo(baseConnection);
            this.loadOracleServerInfo(baseConnection);

            // Every part of the thin URL and the credentials must be non-empty. Otherwise no
            // connection is opened and null is returned without an exception.
            if (this.serverName != null && this.serverName.length() > 0 && this.instanceName != null && this.instanceName.length() > 0
            && this.schemaName != null && this.schemaName.length() > 0 && this.schemaPassword != null && this.schemaPassword.length() > 0
            && this.oracleListenerPort != null && this.oracleListenerPort.length() > 0)
            {
               Class.forName("oracle.jdbc.OracleDriver"); // Earlier JDBC driver versions needed the following line to load driver into memory.
               // Produces a thin URL of the form host:port:instance, for example server "dbsrv",
               // port "1521" and instance "orcl" give jdbc:oracle:thin:@dbsrv:1521:orcl.
               separateConnection = DriverManager.getConnection("jdbc:oracle:thin:@" + this.serverName + ":" + this.oracleListenerPort + ":" + this.instanceName, this.schemaName ,this.schemaPassword);
               separateConnection.setAutoCommit(false);
            }
         }
      }
      catch(Exception e)
      {
         separateConnection = null;
         // Any failure, including one raised by loadOracleServerInfo, reaches the caller as a
         // ObviviaException with the cause's message.
         throw new ObviviaException("Could not get a database connection on the server: " + e.getMessage());
      }
      
      return separateConnection;
   }

   /**
    * Maps each character after the first through the two character tables,
    * using a window of the first table that starts at the first character.
    * 
    * @param inText The original value
    * @return String The transformed value, or "" if it cannot be transformed
    */
   private String transformText(String inText)
   {
      String theA = ""; String retVal = "";
      String theSource = reverse(sourceTableOne());
      String theTarget = reverse(sourceTableTwo());
      String theWindow = theSource;
      // The window size of 92 is fixed, and the doubled source table lets a window that starts
      // near the end wrap around to the start.
      int theIndx = 0, theSize = 92;
      
      // The first character only selects the window, so input of fewer than two characters has
      // nothing to map and yields "".
      if(inText == null || inText.length()<2)
        return retVal;
      
      theA = inText.substring(0, 1);
      theIndx = theSource.indexOf(theA);
      theSource += theSource;
      // The window starts where the first character sits in the reversed first table, so the same
      // tail maps differently under different leading characters.
      theWindow = theSource.substring(theIndx, theIndx+theSize);
      retVal = new String(); 
 
      // Each later character is found in the reversed second table, and the character at that same
      // position in the window is appended. Five characters of input give four of output.
      for(int i = 1; i < inText.length(); i++)
      {
       theA = inText.substring(i, i+1);
       theIndx = theTarget.indexOf(theA);
       retVal += theWindow.substring(theIndx, theIndx+1);
      }
      if(retVal.length() == inText.length()-1)
       return retVal;
      else 
       return "";
    }
    
    /**
     * Reverses a string
     * 
     * @param inValue String
     * @return String the inverse value
     */
    private String reverse(String inValue)
    {
     String retVal = "";
     for(int i = inValue.length()-1; i >= 0; i--)
       retVal += inValue.charAt(i);
     return retVal;
    }

   /**
    * This method loads the name and password of the schema-owner from the database.
    * 
    * @param baseConnection
    */
   protected void GetSchemaOwnerInfo(Connection baseConnection)
   {
      try
      {
         // Without a connection nothing is loaded and schemaName and schemaPassword keep their
         // current values.
         if (baseConnection != null)
         {
         	 String sqlString = new String("SELECT param_value FROM global WHERE param_id = '" +
               transformText("W4mr8OU.|8HU%r") + "'");
           	PreparedStatement stmntByis = baseConnection.prepareStatement(sqlString);
           	ResultSet rsByis = stmntByis.executeQuery();
           	if (rsByis.next())
           	{
            	String tempSchemaName = rsByis.getString(1);
            	// The stored values pass through transformText before use. Empty or missing rows
            	// leave the fields unchanged.
            	if (tempSchemaName != null && tempSchemaName.length() > 0)
            		this.schemaName = transformText(tempSchemaName);
            }
            rsByis.close();
            stmntByis.close();

            sqlString = new String("SELECT param_value FROM global WHERE param_id = '" +
               transformText("?gBn[|7VAnppKgB`") + "'");
		      stmntByis = baseConnection.prepareStatement(sqlString);
		      rsByis = stmntByis.executeQuery();
		      if (rsByis.next())
		      {
		         String tempSchemaPassword = rsByis.getString(1);
		  			if (tempSchemaPassword != null && tempSchemaPassword.length() > 0)
		            this.schemaPassword = transformText(tempSchemaPassword);
            }
            rsByis.close();
            stmntByis.close();
         }
         else
         {
           System.out.println("Failed while trying to get schema owner info - could not get connection");
           return;
         }
      }
      catch(Exception e)
      {
         // Failures are only printed and not rethrown. The caller's completeness check on the
         // fields then decides whether a connection is made.
         System.out.println("Failed while trying to get schema owner info" + e.getMessage());
      }
   }
   
   private String segmentOne()
   {
   	 String retVal = "3@Kj4iJ\\G1F>E/D5Ys%0B{Az(y)x";
   	 
   	 return retVal;
   }

   private String segmentTwo()
   {
   	 String retVal = ".!v|TR[P6f^e2IdOnl_k`";

   	 return retVal;
   }

   private String segmentThree()
   {
   	 String retVal = "o#C$}m*u+t9MH,L8h?gU=&aQ-cjb";
   	 
   	 return retVal;
   }

   private String segmentFour()
   {
   	 String retVal = "Zr:q;p";
   	 
   	 return retVal;
   }

   private String segmentFive()
   {
   	 String retVal = "wXS<7WVN";
   	 
   	 return retVal;
   }

   private String sourceTableOne()
   {
     String retVal = "";
     retVal = "Zr:q;p3@Kj4iJ\\G1F>E/D5Ys%0B{Az(y)x wXS<7WVN.!v|TR[P6f^e2IdOnl_k`o#C$}m*u+t9MH,L8h?gU=&aQ-c]b";
     return retVal;
   }

   private String sourceTableTwo()
   {
     String retVal = "";
     retVal = "#*,IXS}mJ\\l_kj5TR4iN.260L8h<7f`oYs%HdOn/u+t9MD;p3@K^G1F>C$B{Az(y)x ?gUWV=&aQ[PZr:q-c]b!v|Eew";
     return retVal;
   }
   /**
    * This method loads the Oracle Instance Name, the server name and the listener port
    * for the database this jdbc connection is pointing to.
    * 
    * @param baseConnection
    * @throws ObviviaException if any of these values cannot be obtained
    */
   private void loadOracleServerInfo(Connection baseConnection) 
   throws ObviviaException
   {
      try
      {
         if (baseConnection != null)
         {
            String sqlString = new String("SELECT instance_name, host_name FROM sys.v_$instance");
            PreparedStatement stmntByis = baseConnection.prepareStatement(sqlString);
            ResultSet rsByis = stmntByis.executeQuery();
            if (rsByis.next())
            {
               this.instanceName = rsByis.getString(1);
               this.serverName = rsByis.getString(2);
            }
            rsByis.close();
            stmntByis.close();
            // Reads the instance and host from the V$INSTANCE view. Both must be non-empty,
            // because they become parts of the connection URL.
            if (this.instanceName == null || this.instanceName.length() < 1)
            {
               throw new ObviviaException("Failed while trying to get Oracle instance name - this should be available in the Oracle view V_$INSTANCE. " +
               "Instance Name was null. Perhaps the schema owner does not have rights to this view.");
            }
            if (this.serverName == null || this.serverName.length() < 1)
            {
               throw new ObviviaException("Failed while trying to get Oracle server name - this should be available in the Oracle view V_$INSTANCE. " +
               "Server name was null. Perhaps the schema owner does not have rights to this view.");
            }

            // The record in the system profile table holding the port the JBoss server uses to connect to the Oracle database
            sqlString = new String("SELECT profile_value FROM " + this.schemaName + ".system_profile WHERE profile_id = 'ORACLE_LISTENER_PORT'");
            stmntByis = baseConnection.prepareStatement(sqlString);
            rsByis = stmntByis.executeQuery();
            if (rsByis.next())
            {
               this.oracleListenerPort = rsByis.getString(1);
            }
            rsByis.close();
            stmntByis.close();
            if (this.oracleListenerPort == null || this.oracleListenerPort.length() < 1)
            {
               throw new ObviviaException("Failed while trying to get Oracle listener port number - the port to connect to Oracle from the JBoss server must be " +
               "stored as a record in the SYSTEM_PROFILES table where PROFILE_ID='ORACLE_LISTENER_PORT'");
            }
            
         }
         else
         {
            throw new ObviviaException("Failed while trying to get Oracle server info - no connection available ???");
         }
      }
      catch(Exception e)
      {
         // Every error, including the specific ObviviaExceptions thrown above, is rewrapped here,
         // so the caller always receives this general message followed by the original text.
         throw new ObviviaException("Failed while trying to get Oracle server info - this should be available in the Oracle view V_$INSTANCE. " +
         "Perhaps the schema owner does not have rights to this view." + e.getMessage());
      }
   }

   /**
    * Returns the name of the ObviviaPD schema owner.
    * 
    * @return String
    */
   public String getSchemaName()
   {
      return this.schemaName;
   }

   /**
    * Returns the instanceName.
    * 
    * @return String
    */
   public String getInstanceName()
   {
      return this.instanceName;
   }

   /**
    * Returns the serverName.
    * 
    * @return String
    */
   public String getServerName()
   {
      return this.serverName;
   }

   /**
    * Returns the oracleListenerPort.
    * The port to connect to oracle - from SYSTEM_PROFILES
    * 
    * @return String
    */
   public String getOracleListenerPort()
   {
      return this.oracleListenerPort;
   }

   /**
    * Returns the value indicating wether this Object is being run outside the application server for ObviviaPD test or development purposes
    * 
    * @return boolean
    */
   public boolean IsTest()
   {
   	  return this.test;
   }
}
