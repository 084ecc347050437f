package com.obvivia;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

/**
 * The test database (system properties obvivia.databaseUrl, obvivia.databaseUser,
 * obvivia.databasePassword): reloads the Oracle stand-in's catalog objects and the schema, and opens
 * connections the way the program does in test mode (the Oracle stand-in driver, autocommit off).
 */
public final class TestDatabase
{
   private TestDatabase() { }

   /** Drops and creates the schema afresh: oracle-standin.sql, then obvivia-schema.sql. */
   public static void reload() throws Exception
   {
      try (Connection connection = connect();
           Statement statement = connection.unwrap(Connection.class).createStatement())
      {
         // Runs in this order. Each file's whole text goes to a single execute, so the driver must
         // take several statements in one call.
         for (String file : new String[] {"/oracle-standin.sql", "/obvivia-schema.sql"})
            statement.execute(new String(TestDatabase.class.getResourceAsStream(file).readAllBytes(), StandardCharsets.UTF_8));
         // Autocommit is off, so the reload is only kept through this commit.
         connection.commit();
      }
   }

   public static Connection connect() throws Exception
   {
      Class.forName("oracle.jdbc.OracleDriver");
      Connection connection = DriverManager.getConnection(System.getProperty("obvivia.databaseUrl", "jdbc:oracle:thin:@localhost:5432:obvivia"),
         System.getProperty("obvivia.databaseUser", "obvivia"), System.getProperty("obvivia.databasePassword", "obvivia"));
      // Callers commit their own changes. The tests commit before every read and after every setup
      // write.
      connection.setAutoCommit(false);
      return connection;
   }
}
