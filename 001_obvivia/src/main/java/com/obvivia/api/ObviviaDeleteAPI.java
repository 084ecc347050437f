package com.obvivia.api;

import com.obvivia.database.DataService;
import com.obvivia.exceptions.ObviviaException;
import com.obvivia.exceptions.ObviviaUserCancelException;
import com.obvivia.processing.ObviviaDeleteController;
import com.obvivia.processing.processor.DeleteProcessor;
import com.obvivia.utilities.DataUtilities;
import com.obvivia.utilities.ObviviaVersion;

/**
 *     This class is the main point for communicating with the Server for
 *     the purposes of deleting components.  It doesn't do any actual work other
 *     than making controller classes to do the work and passing on the parameters
 *     as received from the outside and the controller return values
 *     received from the controller methods.
 */

public class ObviviaDeleteAPI extends ObviviaBaseAPI
{
	public static final String PARAM_ENTITY_ID = "entityId";
    
    public DeleteProcessor deleteProcessor = null;
    
	/**
	* Constructor.
    * This constructor can use the main connection if asked to.
	* @exception ObviviaException
	*/
	public ObviviaDeleteAPI(boolean _useBaseConnection) throws ObviviaException
	{
		// Same setup as ObviviaApproveAPI: the base connection shares the caller's transaction and
		// needs manual setup.
		if (_useBaseConnection)
        {
    
            //use the base connection
            connection = getBaseConnection();
            dataAPI = new DataService(connection);
            GetSchemaOwnerInfo(connection);
            SetMaxMemorySize();
            
        }
        else
        {
            SetupConnection();
        }
	}

    
    /**********************************************************************
	 * a sync version of Delete
	 * <p>
     * 
	 * @param _deleteID = asynch id of the delete process
     * @return the value returned by delete
	 ***********************************************************************/
    public static double SynchronousDelete(double _deleteID)
    {
        // Returns whatever delete returns and writes it with any error back to the asynch
        // parameters.
        System.out.println("In SynchronousDelete");
        
        double retVal = 0;
        String[] error = new String[1];

        try
            {
                ObviviaDeleteAPI api = new ObviviaDeleteAPI(true);
                if (api != null)
                {
                    // Write-back happens after delete has committed or rolled back.
                    retVal = api.delete(new Double(_deleteID), error);
                    api.WriteRetValAndError(new Double(_deleteID), error, retVal);
                }
            }
            catch (Exception ex)
            {
                error[0] = new String("Delete error : " + ex.getMessage());
            }
        
        return retVal;
    }

    

    /**********************************************************************
	 * delete the component given in the asynch parameters
	 ********************************************************************
	 * @param			_deleteId			unique id of this process from client
	 * @param			_errors				out variable for error msgs
	  * @return			number				controller result on success, -1 for failure, or -2 for user cancelled
	 ***********************************************************************/
	public double delete(Double _deleteId, String[] _errors)
	{
		// Returns the controller result if it is positive. It returns -1 on failure and -2 on user
		// cancel.
		double retVal = -1;
        Double entityId = null; 
        
        // initialize asynch parameters
		try {
			if (!dataAPI.RetrieveAsynchParameters(_deleteId)) {
				throw new ObviviaException("Could not find or parse parameters for asynchronous process.");
            } else {
                //get parameters
				String value = dataAPI.GetAsynchParameterValue(PARAM_ENTITY_ID);
				// The entity id is checked first, so if it is missing, debug mode and user are
				// never read.
				if ((value != null) && (value.length() > 0)) {
					entityId = new Double(value);
				} else {
					throw new ObviviaException("Could not find EntityId parameter for asynchronous process.");
				}

                value = dataAPI.GetAsynchParameterValue(PARAM_DEBUG_MODE);
				
                if ((value != null) && (value.length() > 0) && (value.equalsIgnoreCase("yes"))) {
					debugMode = true;
				}

                value = dataAPI.GetAsynchParameterValue(PARAM_USER);
                if ((value != null) && (value.length() > 0)) {
    					user = value;
    				} else {
    					throw new ObviviaException("Could not find user parameter for asynchronous process.");
    				}

			}
		} 
		catch (Exception ex) {
			_errors[0] = ex.getMessage();
			dataAPI.writeStatusMessageToDB(_deleteId, ObviviaDeleteController.getGenericError(), 0);
			try {
				connection.rollback();
			}
			catch (Exception exce) {
				System.out.println("Error rolling back the transaction while recovering from error : " +
						exce.getMessage());
			}
			return -1;
		}

		// delete
		try
		{
			//set debug mode
            dataAPI.setDebugMode(debugMode);
            
            if (debugMode) {
                dataAPI.setDebugMode(true);
				dataAPI.debugOut("ObviviaJava DeleteEntity method initiated. Debug mode on. Code version: " + 
                                 ObviviaVersion.getVersion());
				dataAPI.debugOut("DeleteEntity called with parameters: ");
                dataAPI.debugOut("    _deleteId = " + _deleteId);
				dataAPI.debugOut("    entityId = " + entityId);
				dataAPI.debugOut("    _user = " + user);
				dataAPI.debugOut("    Debug Mode = On");
			}


			//Now create instance of the controller
            ObviviaDeleteController vdc = new ObviviaDeleteController(dataAPI, connection);
            if (vdc == null) {
                throw new ObviviaException("Could not create ObviviaDeleteController object");
            }
            // Commit and the success status happen only when the controller returns more than 0. A
            // zero or negative result leaves the transaction as it is and writes no status here.
            retVal = vdc.DeleteEntity(_deleteId, entityId, user);
            if (retVal > 0) {
                //if we got here, we made it all the way through
                connection.commit();

                //write the final status message
                dataAPI.writeStatusMessageToDB(_deleteId, "Server Delete completed successfully", 100);
              	if (debugMode)
        			dataAPI.debugOut("ObviviaJava DeleteEntity method succeeded. Returning value " + retVal);
            }
		} catch (ObviviaUserCancelException uce) {
			// A user cancel gets its own status text and returns -2, so callers can tell it apart
			// from a failure.
			_errors[0] = uce.getMessage();
			dataAPI.writeStatusMessageToDB(_deleteId, "User cancelled server delete", 0);
			try {
				connection.rollback();
			}
			catch (Exception exce) {
				System.out.println("Error rolling back the transaction while cancelling : " +
								exce.getMessage());
			}
			retVal = -2;
		} catch (Exception ex) {
			ex.printStackTrace();
			String err = ex.getMessage();
			if ((err == null) || (err.length() < 1)) {
				_errors[0] = new String("Error during DeleteEntity: " + ex.toString());
				dataAPI.writeStatusMessageToDB(_deleteId, ObviviaDeleteController.getGenericError(), 0);
			}
			else {
				_errors[0] = DataUtilities.GetCompleteErrorString(ex);
				// No generic status is written when the message matches the server cancel error;
				// the rollback still happens.
				if (!err.equalsIgnoreCase(ObviviaDeleteController.getServerCancelError())) {
					dataAPI.writeStatusMessageToDB(_deleteId, ObviviaDeleteController.getGenericError(), 0);
				}
				
			}

			try
			{
				connection.rollback();
			}
			catch (Exception exce)
			{
				System.out.println("Error rolling back the transaction while recovering from error : " +
						exce.getMessage());
			}
			retVal = -1;
		}
		return retVal;
	}
    

    /**
     * Same write-back as ObviviaApproveAPI: it is not committed here, is skipped if the parameters
     * are missing, and its failures are only printed.
     */
    public void WriteRetValAndError(Double _asynchId, String[] _error, double _retVal)
    {
        //write the error and retval into the database 
        if (dataAPI != null) {
            try
            {
                //get the parameters and add the error message if we have one
                if (dataAPI.RetrieveAsynchParameters(_asynchId)) {
                    if (_error[0]!=null && _error[0].length() > 0) {
                        dataAPI.AddErrorMessageToParams(_error[0]);
                    }
                    dataAPI.AddParameterToAsynchParams("returnValue", Double.toString(_retVal));
                    dataAPI.UpdateAsynchParametersInDB(connection, _asynchId);
                }
            }
            catch (Exception ex) {
                System.out.println("Error while trying to write error messages in ObviviaDeleteAPI.WriteError : " + 
                                   ex.getMessage());
            }
        }
    }
}
