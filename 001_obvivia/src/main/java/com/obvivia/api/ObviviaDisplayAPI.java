package com.obvivia.api;

import com.obvivia.database.DataService;
import com.obvivia.design.ObviviaDesignFactory;
import com.obvivia.design.ObviviaEditView;
import com.obvivia.design.ObviviaEntity;
import com.obvivia.design.ObviviaEntityFactory;
import com.obvivia.exceptions.ObviviaException;
import com.obvivia.processing.DisplayProcessorManager;

/**
 * The ObviviaDisplayAPI is a driver class for acting upon display
 * operations on the data based upon a given rule.  
 * @see SetupConnection()         
 *
 */
public class ObviviaDisplayAPI extends ObviviaBaseAPI {
	/**
	 * Factories and manager are built in the constructor, on the connection opened by
	 * SetupConnection, and are shared by the static procedure below.
	 */
	public ObviviaEntityFactory vef;
	public ObviviaDesignFactory vdf;
	public DisplayProcessorManager mgr;


	/**
	 * Constructor that establish a database connection,
	 * entity, design and display factories.
	 * 
	 * @throws ObviviaException
	 */
	public ObviviaDisplayAPI() throws ObviviaException {
		super();
		// Must run before the factories are built; they take connection and dataAPI, which are set
		// only here.
		SetupConnection();

		vef = new ObviviaEntityFactory(connection);
		vdf = new ObviviaDesignFactory(connection, dataAPI);
		mgr = new DisplayProcessorManager(connection);
	}

	/**
	 * Retrieves the display text of an entity.  The calling Procedure
	 * or Function is expected to pass in the entity id as a _input_. 
	 * The display text of the entity will be returned. 
	 *
	 * @param: _entityID  - The entity ID.
	 *
	 * @return The display text, or null if it could not be produced.
	 */
	
	public static String GetEntityDisplayText(double _entityID)
	{
		System.out.println("Inside function");
		// Single-element arrays act as output parameters for the procedure overload; errMsg is
		// filled but never read, so a failure shows only as a null return.
		String text[]=new String[1];
		String errMsg[]=new String[1];
		
		GetEntityDisplayText(_entityID, text, errMsg);
		System.out.println("function returns "+text[0]);
		return text[0];
		
	}
	
	/**
	 * Retrieves the display text of an entity.  The calling Procedure
	 * or Function is expected to pass in the entity id as a _input_. 
	 * The display text of the entity will be returned through two
	 * _output_ parameters. The second one
	 * being _errMessage which will only contain a non-null
	 * value if an exception occurs, in which case that exception's
	 * message will be placed there. 
	 *
	 * @param: _entityID  - The entity ID.
	 * @param: _displayText - Receives the display text of the entity.
	 * @param: _errMessage  - Contains the value of any errors that might have
	 *                        occurred while running this particular method.
	 */
	public static void GetEntityDisplayText(double _entityID, String []_displayText, String _errMessage[])
	{
	
		System.out.println("Inside Procedure");
		try {
			
			// Open the DB connection.
			ObviviaDisplayAPI api=new ObviviaDisplayAPI();
			// Each call builds a new API object and with it a new connection; the entity's product
			// id picks the edit view used for display text.
			ObviviaEntity entity=api.vef.getEntityFromId(new Double(_entityID));
			ObviviaEditView editView=api.vdf.createEditView(entity.getProductId());
			
			System.out.println("Deep Inside Procedure");
			// On any exception _displayText[0] is left untouched, so callers must check
			// _errMessage[0] rather than the text.
			_displayText[0]=new String(api.mgr.GetEntityDisplayText(editView, entity, api.vef, true));
			
			
			System.out.println("Inside Procedure returns "+_displayText[0]);
			
		} catch (Exception ex) {
			System.out.println("Inside procedure error");
			_errMessage[0] = new String("Error while calling GetEntityDisplayText: " + ex.getMessage());
		}
	}
	

	/**
	 * Opens the base database connection and the data
	 * service used for it.
	 * 
	 * @throws ObviviaException
	 */
	protected void SetupConnection() throws ObviviaException {

		try {
			connection = this.getBaseConnection();
			dataAPI = new DataService(connection);
		}
		catch (Exception ex) {
			// An empty or null cause message is replaced by a fixed text so the thrown
			// ObviviaException always carries a readable message.
			if (ex.getMessage() != null && ex.getMessage().length() > 0)
				throw new ObviviaException(ex.getMessage());
			else {
				throw new ObviviaException("Could not establish a database connection");
			}
		}
	}

}
