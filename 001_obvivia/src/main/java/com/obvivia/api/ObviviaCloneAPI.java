/*
 * Runs three kinds of clone for an asynchronous process record. Each public clone method loads
 * that record's stored parameters through the DataService and turns the "yes" flags and numeric
 * ids into typed values. It then configures an ObviviaCloneController and runs the matching
 * controller call. A positive controller result commits and writes a 100 status; a user cancel, a
 * relink failure or any other exception rolls back and maps to -2, -3 or -1, with the message put
 * in the caller's one-slot error array. SynchronousClone is the static driver: it builds an
 * instance on the base connection, picks the method by message type, then calls
 * WriteRetValAndError to store the result in the same record. Only the overwrite path gets a
 * ProcessSynchronizer here, and cloneOverwrite uses it to check the target out and back in.
 */
package com.obvivia.api;

import com.obvivia.asynch.ObviviaAsynchMessageType;
import com.obvivia.asynch.ProcessSynchronizer;
import com.obvivia.database.DataService;
import com.obvivia.exceptions.ObviviaException;
import com.obvivia.exceptions.ObviviaRelinkPointerException;
import com.obvivia.exceptions.ObviviaUserCancelException;
import com.obvivia.processing.ObviviaCloneController;
import com.obvivia.utilities.DataUtilities;
import com.obvivia.utilities.ElapsedTimer;
import com.obvivia.utilities.ObviviaVersion;

import java.sql.Connection;

/**
 * Uses the fields connection, dataAPI, debugMode and synchronizer without declaring them here, so
 * they come from ObviviaBaseAPI; every clone method assumes the constructor has set connection and
 * dataAPI.
 */
public class ObviviaCloneAPI extends ObviviaBaseAPI 
{
	/**
	 * Keys under which the asynchronous record stores clone parameters; each clone method reads
	 * its own subset, and the debugMode, validation and user keys are read by literal string
	 * instead of a constant.
	 */
	public final static String PARAM_SOURCE_ENTITY_ID = "sourceEntityId";
	public final static String PARAM_PRIMARY_SEQ_NO = "primarySequenceNumber";
	public final static String PARAM_ALPHATAG = "alphaTag";
	/**
	 * Read as a flag: only a value equal to "yes", in any case, turns pointer relinking on;
	 * anything else, including absence, leaves it off.
	 */
	public final static String PARAM_RELINK = "relinkPointers";
	/**
	 * Read only by cloneOverwrite, where the parsed id is also the one checked out and back in
	 * through the synchronizer.
	 */
	public final static String PARAM_TARGET_ENTITY_ID = "targetEntityId";
	/**
	 * Read only by cloneAddPrimary, where the parsed number must be at least 1.
	 */
	public final static String PARAM_TARGET_PROD_ID = "targetProdId";
	/**
	 * This key and the next two are read only by cloneAddComponent.
	 */
	public final static String PARAM_TARGET_PARENTID = "targetParentId";
	public final static String PARAM_TARGET_RULE_RELATION = "targetRuleRelation";
	public final static String PARAM_SEQ_NO = "sequenceNumber"; 
	public final static String PARAM_IGNORE_DESCENDANTS = "ignoreDescendants";
	public final static String PARAM_CREATE_VARIANTS = "createVariants";
	
	/**
	 * With _useBaseConnection true, the instance reuses the base connection, wraps that same
	 * connection in a new DataService, then loads schema owner info and sets the memory limit
	 * before any clone can run; otherwise the base class's SetupConnection prepares the
	 * connection.
	 */
	public ObviviaCloneAPI(boolean _useBaseConnection) 
	throws ObviviaException
	{
		if(_useBaseConnection)
		{
			connection = this.getBaseConnection();
			dataAPI = new DataService(this.connection);
			GetSchemaOwnerInfo(connection);
			SetMaxMemorySize();
		}
		else
		{
			SetupConnection();
		}
	}
	
    /**
     * Returns the connection that commit and rollback in this class act on.
     */
    public Connection getDBConnection()
    {
        return connection;
    }
    
	/*	Runs a clone of the given type directly and stores its return value and error
	 *  message with the asynchronous process record.
	 */
    public static double SynchronousClone(double _cloneID, double cloneType) 
	{
		System.out.println("In SynchronousClone");
		// Stays 0 when the type matches no case or the instance cannot be built, since only the
		// three handled cases assign it.
		double retVal = 0;
		// One-slot array that lets the called clone method hand back its error text as an out
		// parameter; it stays null on success.
		String[] error = new String[1]; 
		try
		{
			ObviviaCloneAPI api = new ObviviaCloneAPI(true);
			if(api != null)
			{
				// The type arrives as a double and is truncated to int, e.g. 2.9 becomes 2, before
				// it is matched against the message-type constants.
				int nCloneType = (int) cloneType;
				switch(nCloneType)
				{
					case ObviviaAsynchMessageType.CLONEPRIMARYMESSAGE:
						System.out.println("In SynchronousClone cloneOverwrite");
						System.out.println("Schema = " + api.getSchemaName());
						retVal = api.cloneAddPrimary(new Double(_cloneID), error);
						// Stores the result and any error in the same asynchronous record the
						// clone read its parameters from.
						api.WriteRetValAndError(new Double(_cloneID), error, retVal);
						break;
					case ObviviaAsynchMessageType.CLONECOMPONENTMESSAGE:
						System.out.println("In SynchronousClone cloneAddComponent");
						System.out.println("Schema = " + api.getSchemaName());
						retVal = api.cloneAddComponent(new Double(_cloneID), error);
						api.WriteRetValAndError(new Double(_cloneID), error, retVal);
						break;
					case ObviviaAsynchMessageType.CLONEOVERWRITEMESSAGE:
						System.out.println("In SynchronousClone cloneOverwrite");
						System.out.println("Schema = " + api.getSchemaName());
						// Only this case installs a synchronizer, so cloneOverwrite's check-out
						// and check-in run only when reached through this path.
						api.SetProcessSynchronizer(new ProcessSynchronizer());
						retVal = api.cloneOverwrite(new Double(_cloneID), error);
						api.WriteRetValAndError(new Double(_cloneID), error, retVal);
						break;
					// An unmatched type runs and writes nothing, and the method returns 0.
					default:
						break;
				}
			}
		}
		catch(Exception ex)
		{
			// The message goes only into the local array; the return value keeps whatever it held,
			// 0 if the failure came before a clone method returned.
			error[0] = "Clone error : " + ex.getMessage();
		}
		
		return retVal;
	}
	
	/**
	 * Clones a source entity as a new primary under a target product, driven by the parameters
	 * stored for _cloneId. With no exception it returns the controller's result as is, so a
	 * non-positive result is returned with neither commit nor rollback here; -2, -3 and -1 mark
	 * cancel, relink failure and other errors, with the message in _errors[0], which must have at
	 * least one slot.
	 */
	public double cloneAddPrimary(Double _cloneId, String[] _errors) 
	{
		double retVal = -1;
		Double sourceEntityId = null;
		Double targetProductId = null;
		Double primarySequenceNumber = null;
		String alphaTag = null;
		String user = null;
		int relinkPointers = 0;
  		int doValidation = 0;
  		boolean doCreateVariant = false;
  		boolean doIgnoreDescendants = false;
  		String value;
  		
		try
		{
			// Loading must succeed before the lookups below; a false result throws and ends in the
			// general handler with -1.
			if(!dataAPI.RetrieveAsynchParameters(_cloneId))
			{
				throw new ObviviaException("Could not find or parse parameters for asynchronous process.");
			}
    		
    		dataAPI.SetAndGetTransactionID();
    		
			value = dataAPI.GetAsynchParameterValue("debugMode");
			// Debug mode is switched on only by "yes" in any case; this method never sets the
			// field back to false.
			if(value != null && value.length() > 0 && value.equalsIgnoreCase("yes"))
			{
				debugMode = true;
			}
    		
    		value = dataAPI.GetAsynchParameterValue(PARAM_IGNORE_DESCENDANTS);
			if(value != null && value.length() > 0 && value.equalsIgnoreCase("yes"))
			{
				doIgnoreDescendants = true;
			}
    		
    		value = dataAPI.GetAsynchParameterValue(PARAM_CREATE_VARIANTS);
			if(value != null && value.length() > 0 && value.equalsIgnoreCase("yes"))
			{
				doCreateVariant = true;
			}
    		
    		// Required ids are parsed with new Double, so "42" gives 42.0, while text such as
    		// "abc" throws NumberFormatException, which reaches the general handler and returns
    		// -1.
    		value = dataAPI.GetAsynchParameterValue(PARAM_SOURCE_ENTITY_ID);
    		if(value != null && value.length() > 0)
			{
    			sourceEntityId = new Double(value);
    		}
    		else
    		{
    			throw new ObviviaException("Could not find sourceEntityId parameter for asynchronous process.");
    		}
    		
    		value = dataAPI.GetAsynchParameterValue(PARAM_TARGET_PROD_ID);
    		if(value != null && value.length() > 0)
			{
    			targetProductId = new Double(value);
    		}
    		else
    		{
    			throw new ObviviaException("Could not find targetProductId parameter for asynchronous process.");
    		}
    		
    		value = dataAPI.GetAsynchParameterValue(PARAM_PRIMARY_SEQ_NO);
    		if(value != null && value.length() > 0)
			{
    			primarySequenceNumber = new Double(value);
    		}
    		else
    		{
    			throw new ObviviaException("Could not find primarySequenceNumber parameter for asynchronous process.");
    		}
    		
    		value = dataAPI.GetAsynchParameterValue(PARAM_ALPHATAG);
    		if(value != null && value.length() > 0)
			{
    			alphaTag = value;
    		}
    		else
    		{
    			throw new ObviviaException("Could not find alphaTag parameter for asynchronous process.");
    		}
    		
    		value = dataAPI.GetAsynchParameterValue(PARAM_RELINK);
			// Unlike the flags above there is no length check, but an empty string still fails the
			// "yes" test, so absent, empty and any other text all give 0.
			if(value != null && value.equalsIgnoreCase("yes"))
			{
				relinkPointers = 1;
			}
			else
			{
				relinkPointers = 0;
			}
    		
    		value = dataAPI.GetAsynchParameterValue("validation");
			if(value != null && value.equalsIgnoreCase("yes"))
			{
				doValidation = 1;
			}
			else
			{
				doValidation = 0;
			}
    		
    		value = dataAPI.GetAsynchParameterValue("user");
    		if(value != null && value.length() > 0)
			{
    			user = value;
    		}
    		else
    		{
    			throw new ObviviaException("Could not find user parameter for asynchronous process.");
    		}  
    		
    		// Logging happens only after every parameter has parsed, so a missing or malformed
    		// parameter fails before anything is logged.
    		if (debugMode)
    		{
    			dataAPI.setDebugMode(true);
    			dataAPI.debugOut("ObviviaJava cloneAddPrimary method initiated. Debug mode on. Code version: " + ObviviaVersion.getVersion());
    			dataAPI.debugOut("cloneAddPrimary called with parameters: ");
    			dataAPI.debugOut("    _cloneId = " + _cloneId);
    			dataAPI.debugOut("    _sourceEntityId = " + sourceEntityId);
    			dataAPI.debugOut("    _targetProductId = " + targetProductId);
    			dataAPI.debugOut("    _primarySequenceNumber = " + primarySequenceNumber);
    			dataAPI.debugOut("    _alphaTag = " + alphaTag);
    			dataAPI.debugOut("    _doValidation = " + doValidation);
    			dataAPI.debugOut("    _doIgnoreDescendants = " + doIgnoreDescendants);
    			dataAPI.debugOut("    _doCreateVariant = " + doCreateVariant);
    			dataAPI.debugOut("    _relinkPointers = " + relinkPointers);
    			dataAPI.debugOut("    _user = " + user);
    		}
    		
    		if(alphaTag == null || alphaTag.length() < 1)
    		{
    			throw new ObviviaException("An alpha tag for the new primary must be provided for the clone");
    		}
    		
    		// The ids are doubles, so 0 or 0.5 fail this check while 1 passes; the primary
    		// sequence number is not range-checked.
    		if(sourceEntityId == null || targetProductId == null 
    				|| sourceEntityId < 1 || targetProductId < 1)
    		{
    			throw new ObviviaException("Source Entity ID and Target Product must be provided for clone");
    		}
    		
    		ObviviaCloneController vcc = new ObviviaCloneController(dataAPI, connection);
    		if(vcc == null)
    		{
    			throw new ObviviaException("Could not create ObviviaCloneController object");
    		}
    		
    		// Options go onto the controller before the clone call; the int flags become booleans
    		// by comparison with 0.
    		vcc.setDoValidation(doValidation != 0);
    		vcc.setRelinkOn(relinkPointers != 0);
    		vcc.setDoVariant(doCreateVariant);
    		vcc.setIgnoreDescendants(doIgnoreDescendants);
    		
    		retVal = vcc.CloneAddPrimary(_cloneId, sourceEntityId, targetProductId, primarySequenceNumber, alphaTag, user); 
    		
    		// Only a positive result commits and records the 100 completion status; a result of 0
    		// or less is returned unchanged.
    		if(retVal > 0)
    		{
				connection.commit();
				dataAPI.writeStatusMessageToDB(_cloneId, "Clone completed successfully", 100);
    		}
		}
		catch(ObviviaUserCancelException uce) 
    	{
    		//an exception was thrown because the user canceled the transaction from the job or the application
    		try
    		{
    			// Cancel rolls back all uncommitted work on the connection; a rollback failure is
    			// only printed, and -2 is still returned.
    			connection.rollback();
    		}
    		catch(Exception exce)
    		{
    			System.out.println("Error rolling back the transaction while cancelling : " + exce.getMessage());
    		}
    		_errors[0] = uce.getMessage();
    		retVal = -2;
    	}
		catch(ObviviaRelinkPointerException relinkEx) 
    	{
    		//We will roll back here as well.
    		try
    		{
    			// A relink failure also rolls back and returns -3 with the exception's message.
    			connection.rollback();
    		}
    		catch(Exception exce)
    		{
    			System.out.println("Error rolling back the transaction while relinking pointers : " + exce.getMessage());
    		}
    		_errors[0] = relinkEx.getMessage();
    		retVal = -3;
    	}
    	catch(Exception ex)
    	{
    		// Every other failure ends here, including missing parameters, failed checks and
    		// number parsing errors.
    		ex.printStackTrace();
    		String err = ex.getMessage();
        	// A non-empty message gives the caller the full error string, and the status record
        	// gets the generic error text with progress 0, unless the message equals the
        	// controller's server-cancel error, compared ignoring case, in which case no status is
        	// written.
        	if(err != null && err.length() >= 1)
        	{
        		_errors[0] = DataUtilities.GetCompleteErrorString(ex);
        		if(!err.equalsIgnoreCase(ObviviaCloneController.getServerCancelError()))
        		{
        			dataAPI.writeStatusMessageToDB(_cloneId, ObviviaCloneController.getGenericError(), 0);
        		}
        	}
        	else
        	{
            	// A null or empty message falls back to the exception's toString, and the generic
            	// status is always written.
            	_errors[0] = new String("Error during cloneOverwrite: " + ex.toString());
            	dataAPI.writeStatusMessageToDB(_cloneId, ObviviaCloneController.getGenericError(), 0);
        	}
    		try
    		{
    			// Rollback comes after the status write, and a rollback failure is only printed,
    			// so the method still returns -1.
    			connection.rollback();
    		}
    		catch(Exception exce)
    		{
    			System.out.println("Error rolling back the transaction while recovering from error : " + exce.getMessage());
    		}
    		retVal = -1;
    	}
		
		return retVal;
	}
	
	/**
	 * Clones a source entity as a component under a target parent, using a rule relation and
	 * sequence number from the stored parameters; the return codes, error slot and commit rule
	 * match cloneAddPrimary.
	 */
	public double cloneAddComponent(Double _cloneId, String[] _errors) 
	{
    	double retVal = -1;
    	Double sourceEntityId = null;
    	Double targetParentEntityId = null;
		Double targetRuleRelationID = null; 
		Double sequenceNumber = null;
		boolean doCreateVariant = false;
		boolean doIgnoreDescendants = false;
		String user = null;
    	int relinkPointers = 0;
  		int doValidation = 0;
  		String value;
    
    	try
        {
    		if(!dataAPI.RetrieveAsynchParameters(_cloneId))
			{
				throw new ObviviaException("Could not find or parse parameters for asynchronous process.");
			}
    		
    		dataAPI.SetAndGetTransactionID();
    		
			value = dataAPI.GetAsynchParameterValue("debugMode");
			if(value != null && value.length() > 0 && value.equalsIgnoreCase("yes"))
			{
				debugMode = true;
			}
    		
    		value = dataAPI.GetAsynchParameterValue(PARAM_IGNORE_DESCENDANTS);
			if(value != null && value.length() > 0 && value.equalsIgnoreCase("yes"))
			{
				doIgnoreDescendants = true;
			}
    		
    		value = dataAPI.GetAsynchParameterValue(PARAM_CREATE_VARIANTS);
			if(value != null && value.length() > 0 && value.equalsIgnoreCase("yes"))
			{
				doCreateVariant = true;
			}
    		
    		value = dataAPI.GetAsynchParameterValue(PARAM_SOURCE_ENTITY_ID);
    		if(value != null && value.length() > 0)
			{
    			sourceEntityId = new Double(value);
    		}
    		else
    		{
    			throw new ObviviaException("Could not find sourceEntityId parameter for asynchronous process.");
    		}
    		
    		value = dataAPI.GetAsynchParameterValue(PARAM_TARGET_PARENTID);
    		if(value != null && value.length() > 0)
			{
    			targetParentEntityId = new Double(value);
    		}
    		else
    		{
    			throw new ObviviaException("Could not find targetParentEntityId parameter for asynchronous process.");
    		}
    		
    		// The rule relation and sequence number are required, but neither is later compared
    		// with a minimum, so a value such as 0 is passed on.
    		value = dataAPI.GetAsynchParameterValue(PARAM_TARGET_RULE_RELATION);
    		if(value != null && value.length() > 0)
			{
    			targetRuleRelationID = new Double(value);
    		}
    		else
    		{
    			throw new ObviviaException("Could not find targetRuleRelationID parameter for asynchronous process.");
    		}
    		
    		value = dataAPI.GetAsynchParameterValue(PARAM_SEQ_NO);
    		if(value != null && value.length() > 0)
			{
    			sequenceNumber = new Double(value);
    		}
    		else
    		{
    			throw new ObviviaException("Could not find sequenceNumber parameter for asynchronous process.");
    		}
    		
			value = dataAPI.GetAsynchParameterValue(PARAM_RELINK);
			if(value != null && value.equalsIgnoreCase("yes"))
			{
				relinkPointers = 1;
			}
			else
			{
				relinkPointers = 0;
			}
    		
    		value = dataAPI.GetAsynchParameterValue("validation");
			if(value != null && value.equalsIgnoreCase("yes"))
			{
				doValidation = 1;
			}
			else
			{
				doValidation = 0;
			}
    		
    		value = dataAPI.GetAsynchParameterValue("user");
    		if(value != null && value.length() > 0)
			{
    			user = value;
    		}
    		else
    		{
    			throw new ObviviaException("Could not find user parameter for asynchronous process.");
    		}  
    		
	    	// Source and parent ids must be at least 1; unlike cloneAddPrimary, this check runs
	    	// before the debug output, so rejected ids are never logged.
	    	if(sourceEntityId == null || targetParentEntityId == null || targetRuleRelationID == null || sourceEntityId < 1 || targetParentEntityId < 1)
			{
				throw new ObviviaException("Source and Parent Target Entity IDs and Target RuleRelation ID must be provided for clone add");
			}
	    	
	    	if (debugMode)
    		{
    			// dataAPI's debug mode is set only inside this branch, so without the debugMode
    			// parameter dataAPI keeps the setting it already had.
    			dataAPI.setDebugMode(debugMode);
    			dataAPI.debugOut("ObviviaJava cloneAddComponent method initiated. Debug mode on. Code version: " + ObviviaVersion.getVersion());
    			dataAPI.debugOut("cloneAddComponent called with parameters: ");
    			dataAPI.debugOut("    _cloneId = " + _cloneId);
    			dataAPI.debugOut("    _sourceEntityId = " + sourceEntityId);
    			dataAPI.debugOut("    _targetParentEntityId = " + targetParentEntityId);
    			dataAPI.debugOut("    _targetRuleRelationID = " + targetRuleRelationID);
    			dataAPI.debugOut("    _sequenceNumber = " + sequenceNumber);
    			dataAPI.debugOut("    _relinkPointers = " + relinkPointers);
    			dataAPI.debugOut("    _doIgnoreDescendants = " + doIgnoreDescendants);
    			dataAPI.debugOut("    _doCreateVariant = " + doCreateVariant);
    			dataAPI.debugOut("    _doValidation = " + doValidation);
    			dataAPI.debugOut("    _user = " + user);
    			dataAPI.debugOut("    _debugOn = " + debugMode);
    		}
	    	
	    	ObviviaCloneController vcc = new ObviviaCloneController(dataAPI, connection);
    		if(vcc == null)
    		{
    			throw new ObviviaException("Could not create ObviviaCloneController object");
    		}
    		
    		vcc.setDoValidation(doValidation != 0);
    		vcc.setDoVariant(doCreateVariant);
    		vcc.setIgnoreDescendants(doIgnoreDescendants);
    		vcc.setRelinkOn(relinkPointers != 0);
    		
    		// The controller result decides the commit below, as in cloneAddPrimary.
    		retVal = vcc.CloneAddComponent(_cloneId, sourceEntityId, targetParentEntityId, targetRuleRelationID, sequenceNumber, user); 
    		
    		if(retVal > 0)
    		{
    			connection.commit();
    			dataAPI.writeStatusMessageToDB(_cloneId, "Clone completed successfully", 100);
    		}
    		
        }
    	catch(ObviviaUserCancelException uce) 
    	{
    		//an exception was thrown because the user canceled the transaction from the job or the application
    		_errors[0] = uce.getMessage();
    		// The cancel message is stored before the rollback attempt, so the caller gets it even
    		// if rollback fails.
    		try
    		{
    			connection.rollback();
    		}
    		catch(Exception exce)
    		{
    			System.out.println("Error rolling back the transaction while cancelling : " + exce.getMessage());
    		}
    		// -2 marks a user cancel.
    		retVal = -2;
    	}
    	catch(ObviviaRelinkPointerException relinkEx) 
    	{
    		//We will roll back here as well.
    		_errors[0] = relinkEx.getMessage();
    		// The relink message is likewise stored before rollback, and the method reports -3.
    		try
    		{
    			connection.rollback();
    		}
    		catch(Exception exce)
    		{
    			System.out.println("Error rolling back the transaction while relinking pointers : " + exce.getMessage());
    		}
    		retVal = -3;
    	}
    	catch(Exception ex)
    	{
    		ex.printStackTrace();
    		String err = ex.getMessage();
        	// Same reporting as cloneAddPrimary: full error string to the caller, generic status
        	// with progress 0 unless the message matches the server-cancel error.
        	if(err != null && err.length() >= 1)
        	{
        		_errors[0] = DataUtilities.GetCompleteErrorString(ex);
        		if(!err.equalsIgnoreCase(ObviviaCloneController.getServerCancelError()))
        		{
        			dataAPI.writeStatusMessageToDB(_cloneId, ObviviaCloneController.getGenericError(), 0);
        		}
        	}
        	else
        	{
            	_errors[0] = new String("Error during cloneOverwrite: " + ex.toString());
            	dataAPI.writeStatusMessageToDB(_cloneId, ObviviaCloneController.getGenericError(), 0);
        	}
    		try
    		{
    			// Rollback failures are only printed; the method still returns -1.
    			connection.rollback();
    		}
    		catch(Exception exce)
    		{
    			System.out.println("Error rolling back the transaction while recovering from error : " + exce.getMessage());
    		}
    		retVal = -1;
    	}
    	
    	return retVal;
	}
	
	/**
	 * does a clone overwrite
	 * 
	 * @param _cloneId id of the asynchronous clone process
	 * @param _errors receives the error message, if any
	 * @return the clone result; -1 on error, -2 on cancel, -3 on a relink error
	 */
    public double cloneOverwrite(Double _cloneId, String[] _errors) 
	{
		double retVal = -1;
    	Double sourceEntityId = null;
    	Double targetEntityId = null;
    	String user = null;
    	int relinkPointers = 0;
  		int doValidation = 0;
  		String value;
  		// Holds what CheckOut returns so that each CheckIn can pass it back; it stays null when no
  		// synchronizer is set.
  		String previousCheckOutUser = null;
  		boolean doCreateVariant = false;
		boolean doIgnoreDescendants = false;
  		
		try
		{
			if(!dataAPI.RetrieveAsynchParameters(_cloneId))
			{
				throw new ObviviaException("Could not find or parse parameters for asynchronous process.");
			}
			
			value = dataAPI.GetAsynchParameterValue("debugMode");
			if(value != null && value.length() > 0 && value.equalsIgnoreCase("yes"))
			{
				debugMode = true;
			}
			
			value = dataAPI.GetAsynchParameterValue(PARAM_IGNORE_DESCENDANTS);
			if(value != null && value.length() > 0 && value.equalsIgnoreCase("yes"))
			{
				doIgnoreDescendants = true;
			}
			
			value = dataAPI.GetAsynchParameterValue(PARAM_CREATE_VARIANTS);
			if(value != null && value.length() > 0 && value.equalsIgnoreCase("yes"))
			{
				doCreateVariant = true;
			}
    		
    		value = dataAPI.GetAsynchParameterValue(PARAM_SOURCE_ENTITY_ID);
    		if(value != null && value.length() > 0)
			{
    			sourceEntityId = new Double(value);
    		}
    		else
    		{
    			throw new ObviviaException("Could not find sourceEntityId parameter for asynchronous process.");
    		}
    		
    		value = dataAPI.GetAsynchParameterValue(PARAM_TARGET_ENTITY_ID);
    		if(value != null && value.length() > 0)
			{
    			targetEntityId = new Double(value);
    		}
    		else
    		{
    			throw new ObviviaException("Could not find targetEntityId parameter for asynchronous process.");
    		}
    		
			value = dataAPI.GetAsynchParameterValue(PARAM_RELINK);
			if(value != null && value.equalsIgnoreCase("yes"))
			{
				relinkPointers = 1;
			}
			else
			{
				relinkPointers = 0;
			}
    		
    		value = dataAPI.GetAsynchParameterValue("validation");
			if(value != null && value.equalsIgnoreCase("yes"))
			{
				doValidation = 1;
			}
			else
			{
				doValidation = 0;
			}
    		
    		value = dataAPI.GetAsynchParameterValue("user");
    		if(value != null && value.length() > 0)
			{
    			user = value;
    		}
    		else
    		{
    			throw new ObviviaException("Could not find user parameter for asynchronous process.");
    		}
    		
    		// Unlike the add methods, dataAPI's debug mode is always set from the field here, so
    		// it follows it whether true or false.
    		dataAPI.setDebugMode(debugMode);

    		if(debugMode)
    		{
    			dataAPI.debugOut("ObviviaJava cloneOverwrite method initiated. Debug mode on. Code version: " + ObviviaVersion.getVersion());
    			dataAPI.debugOut("cloneOverwrite called with parameters: ");
    			dataAPI.debugOut("    _cloneId = " + _cloneId);
    			dataAPI.debugOut("    _sourceEntityId = " + sourceEntityId);
    			dataAPI.debugOut("    _targetParentEntityId = " + targetEntityId);
    			dataAPI.debugOut("    _relinkPointers = " + relinkPointers);
    			dataAPI.debugOut("    _doValidation = " + doValidation);
    			dataAPI.debugOut("    _doIgnoreDescendants = " + doIgnoreDescendants);
    			dataAPI.debugOut("    _doCreateVariant = " + doCreateVariant);
    			dataAPI.debugOut("    _user = " + user);
    			dataAPI.debugOut("    _debugOn = " + debugMode);
    		}
    		
    		// Check-out happens only when a synchronizer is installed, which in this class only
    		// SynchronousClone does for overwrite messages, and only after all parameters have
    		// parsed.
    		if(synchronizer != null)
    		{
    			previousCheckOutUser = synchronizer.CheckOut(this, _cloneId, targetEntityId);
    		}
    		
    		// Built before the controller, so that on a successful debug run the Finish call below
    		// reports time measured from this point.
    		ElapsedTimer timer = new ElapsedTimer(dataAPI);
    		
    		ObviviaCloneController vcc = new ObviviaCloneController(dataAPI, dataAPI.getConnection());
    		
    		if(vcc == null)
    		{
    			throw new ObviviaException("Could not create ObviviaCloneController object");
    		}
    		
    		// The transaction id is set here and cleared on each path out of the try: after the
    		// commit check and before each rollback.
    		dataAPI.SetAndGetTransactionID();
    		vcc.setRelinkOn(relinkPointers != 0);
    		vcc.setDoVariant(doCreateVariant);
    		vcc.setIgnoreDescendants(doIgnoreDescendants);
    		vcc.setDoValidation(doValidation != 0);
    		
    		// The clone replaces the target entity's content with a copy of the source; its result
    		// decides the commit below.
    		retVal = vcc.CloneOverwrite(_cloneId, sourceEntityId, targetEntityId, user); 
    		
    		if(retVal > 0) // If the user did not cancel or get some kind of error, then commit the changes
    		{
    			// If anything else above fails, the transaction will be rolled back by the general exception handler below.
    			connection.commit();	
    			dataAPI.writeStatusMessageToDB(_cloneId, "Clone completed successfully", 100);
    		}
    		
    		// Cleared whether or not the result was positive, so a non-positive result also leaves
    		// no transaction info set.
    		dataAPI.ClearTransactionInfo();
    		
    		// Timing is reported only for a committed run with dataAPI in debug mode.
    		if((retVal > 0) && dataAPI.getDebugMode())
    		{
    			timer.Finish("Overall time to load:");
    		}
		}
    	catch(ObviviaUserCancelException uce) 
    	{
    		//an exception was thrown because the user canceled the transaction from the job or the application
    		_errors[0] = uce.getMessage();
    		try
    		{
    			// Each handler clears transaction info and rolls back, then checks the target back
    			// in with the earlier user before returning its code.
    			dataAPI.ClearTransactionInfo();
    			connection.rollback();
    		}
    		catch(Exception exce)
    		{
    			System.out.println("Error rolling back the transaction while cancelling : " + exce.getMessage());
    		}
    		// targetEntityId is still null only when the failure came before it was parsed, which
    		// is also before any check-out.
    		if(targetEntityId != null && synchronizer != null)
    		{
    			synchronizer.CheckIn(this, _cloneId, targetEntityId, previousCheckOutUser);
    		}
    		// Returning from the handler skips the check-in after the try, so each path checks the
    		// target in at most once.
    		return -2;
    	}
    	catch(ObviviaRelinkPointerException relinkEx) 
    	{
    		//We will roll back here as well.
    		_errors[0] = relinkEx.getMessage();
    		try
    		{
    			dataAPI.ClearTransactionInfo();
    			connection.rollback();
    		}
    		catch(Exception exce)
    		{
    			System.out.println("Error rolling back the transaction while relinking pointers : " + exce.getMessage());
    		}
    		if(targetEntityId != null && synchronizer != null)
    		{
    			synchronizer.CheckIn(this, _cloneId, targetEntityId, previousCheckOutUser);
    		}
    		// -3 marks a relink failure, returned after rollback and check-in.
    		return -3;
    	}
    	catch(Exception ex)
    	{
    		ex.printStackTrace();
    		String err = ex.getMessage();
        	// Same reporting as the add methods: full error string to the caller, generic status
        	// with progress 0 unless the message matches the server-cancel error.
        	if(err != null && err.length() >= 1)
        	{
        		_errors[0] = DataUtilities.GetCompleteErrorString(ex);
        		if(!err.equalsIgnoreCase(ObviviaCloneController.getServerCancelError()))
        		{
        			dataAPI.writeStatusMessageToDB(_cloneId, ObviviaCloneController.getGenericError(), 0);
        		}
        	}
        	else
        	{
            	_errors[0] = new String("Error during cloneOverwrite: " + ex.toString());
            	dataAPI.writeStatusMessageToDB(_cloneId, ObviviaCloneController.getGenericError(), 0);
        	}

        	try
    		{
        		dataAPI.ClearTransactionInfo();
    			connection.rollback();
    		}
    		catch(Exception exce)
    		{
    			System.out.println("Error rolling back the transaction while recovering from error : " + exce.getMessage());
    		}

    		// The target is checked in even on a general failure, so the synchronizer's hold is
    		// released before -1 is returned.
    		if(targetEntityId != null && synchronizer != null)
    		{
    			synchronizer.CheckIn(this, _cloneId, targetEntityId, previousCheckOutUser);
    		}
    		return -1;
    	}
    	
    	// Reached only on normal completion, including a non-positive controller result, which is
    	// checked in without a commit.
    	if(targetEntityId != null && synchronizer != null) // If the target entity ID was set, check it back in
    	{
    		synchronizer.CheckIn(this, _cloneId, targetEntityId, previousCheckOutUser);
    	}
		return retVal;
	}
	
	/**
	 * Writes a clone's outcome into the parameter record of _asynchId: it reloads the stored
	 * parameters, adds the error text when there is one, always adds returnValue, then saves the
	 * set through this instance's connection. Failures are printed and swallowed, and nothing
	 * happens when dataAPI is null.
	 */
	public void WriteRetValAndError(Double _asynchId, String[] _error, double _retVal)
	{
		if(dataAPI != null)
		{
			try
			{
				// If the record cannot be loaded, nothing is added or written.
				if(dataAPI.RetrieveAsynchParameters(_asynchId))
	    		{
					// The error needs non-empty text, while returnValue is always added as
					// Double.toString text, e.g. -2 becomes "-2.0" and 1 becomes "1.0".
					if(_error[0] != null && _error[0].length() > 0)
					{
						dataAPI.AddErrorMessageToParams(_error[0]);
					}
					
					//store the error if there is one and the return value
					dataAPI.AddParameterToAsynchParams("returnValue", Double.toString(_retVal));
		    		// The update runs on this instance's connection, and this method issues no
		    		// commit.
		    		dataAPI.UpdateAsynchParametersInDB(connection, _asynchId);
	    		}
			}
			catch(Exception ex)
			{
				System.out.println("Error while trying to write error messages in ObviviaCloneAPI.WriteError : " + ex.getMessage());
			}
		}
	}
}
