package com.obvivia.api;

import com.obvivia.asynch.ProcessSynchronizer;
import com.obvivia.database.DataService;
import com.obvivia.database.ObviviaConnectionUser;
import com.obvivia.exceptions.ObviviaException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import oracle.aurora.vm.OracleRuntime;

import org.jdom.input.SAXBuilder;

/** Base class for the API classes. It holds the connection, the data service
* and the common asynch parameter names used by each subclass.
*/
public class ObviviaBaseAPI extends ObviviaConnectionUser
{
//Asynch parameters. 
    public static final String PARAM_USER = "user";
    /**
     * Parameter names shared by all API subclasses for reading asynch parameter sets.
     */
    public static final String PARAM_VALIDATION = "validation";
    public static final String PARAM_DEBUG_MODE = "debugMode";
    public static final String PARAM_ASYNCH_TYPE = "asynch_type";


    //properties all APIs may need
    public Connection connection = null;
    public DataService dataAPI = null;
    protected String user = null;
    /**
     * Starts as true; the subclasses' parameter parsing only ever sets it to true.
     */
    protected boolean debugMode = true;

    //private instance of a parser, set up so it doesn't load external DTDs
    private SAXBuilder saxBuilder = new SAXBuilder("org.apache.xerces.parsers.SAXParser");
    
    //properties for transporter and merger
    protected ProcessSynchronizer synchronizer = null;
    
/**
 * Constructor
 */
    public ObviviaBaseAPI()
    {
        //now, set it so the parser doesn't go out on the network for the DTD
        saxBuilder.setFeature("http://xml.org/sax/features/validation", false);
        // External DTDs are not fetched, so parsing does not depend on network access.
        saxBuilder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        
        //turn on namespaces and namespace prefixes
        saxBuilder.setFeature("http://xml.org/sax/features/namespaces", true);
        // Namespaces and their prefixes are kept so that prefixed names survive parsing.
        saxBuilder.setFeature("http://xml.org/sax/features/namespace-prefixes", true);

	}
    
    /**
     * Setup a separate connection for the API class, derived from the
     * base connection.
     */
    protected void SetupConnection() throws ObviviaException{
        // If there is no base connection, connection stays null but a DataService is still created
        // on it.
        try {
            //logon to the database        	
            Connection baseConnection = getBaseConnection();
            if (baseConnection != null) {
                connection = getSeparateConnection(baseConnection);

                //set the Oracle maximum memory size to something big
                //this value can be set in the system_profile table with the
                //profile id of JAVA_MEMORY_SIZE
                SetMaxMemorySize();
            }

            //create the data service on the connection
            dataAPI = new DataService(connection);

        } catch (Exception ex) {
        	
            // Any failure is rethrown as ObviviaException, with fixed text when the original has no
            // message.
            if (ex.getMessage() != null && ex.getMessage().length()>0)
            	throw new ObviviaException(ex.getMessage());
            else
            	throw new ObviviaException("Could not establish a database connection");
        }
        
    }

    
/**
 * method sets maximum memory size for JVM.  
 * 
 */
protected void SetMaxMemorySize()
{

	// Tests skip this step and never touch the Oracle runtime.
	if (IsTest())
        return;
        
    
    String selectSql;
    String javaMemorySizeString = null;
    
    if (connection != null) 
    {
        //get the memory size from the system profile table
        Statement stmnt = null;
        ResultSet rs = null;
        try {
            
            //first, let's get the max memory size out of the system profile table
            selectSql =
                "SELECT profile_value FROM system_profile WHERE lower(profile_id) = 'java_memory_size'";
            stmnt = connection.createStatement();
            rs = stmnt.executeQuery(selectSql);
            if (rs.next()) 
            {
                // Only the first matching row is used; with no row, the default below applies.
                javaMemorySizeString = rs.getString(1);
            }
            rs.close();
            stmnt.close();
        } 
        catch (Exception ex) 
        {
            System.out.println("Error while trying to get data from system_profile table: " +
                               ex.getMessage());
        }
        finally 
        {
            // The finally block closes the result set and statement again on the error path; close
            // failures are ignored.
            try 
            {
                if (rs != null) 
                    rs.close();
            } catch (SQLException e) 
            {
            }
            try 
            {
                if (stmnt != null) 
                    stmnt.close();
            } catch (SQLException e) 
            {
            }
        }
    }
        
    //now, set it 
    try
    {
        //if nothing is defined in the system_profile table, set it to 256000000 bytes
        if ((javaMemorySizeString == null) || (javaMemorySizeString.length()==0))
            javaMemorySizeString = "256000000";
                
        // Non-numeric profile text throws here and is caught below, leaving the VM limit
        // unchanged. With no profile value, the limit is 256000000 bytes.
        Long javaMemorySize = new Long(javaMemorySizeString);
            
        // The limit is only ever raised, never lowered below its current value.
        System.out.println("Max VM memory size: " + OracleRuntime.getMaxMemorySize());

        //if we're below it, set it
        if (OracleRuntime.getMaxMemorySize() < javaMemorySize)
        {
        	System.out.println("Changing Max VM memory size to " + javaMemorySizeString);
            OracleRuntime.setMaxMemorySize(javaMemorySize);
        	System.out.println("Now Max VM memory size: " + OracleRuntime.getMaxMemorySize());
        }
    }
    catch (Exception exc)
    {
	System.out.println("Error while trying to set Oracle max memory size: " + exc.getMessage());
    }
    
    
}

    public com.obvivia.database.DataService getDataService() {
        return this.dataAPI;
    }


    public void SetProcessSynchronizer(ProcessSynchronizer _synchronizer)
    {
        synchronizer = _synchronizer;
    }
}
