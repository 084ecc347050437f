package com.obvivia.api;

import com.obvivia.database.DataService;
import com.obvivia.design.ObviviaDesignFactory;
import com.obvivia.design.ObviviaEditView;
import com.obvivia.design.ObviviaEntity;
import com.obvivia.design.ObviviaEntityFactory;
import com.obvivia.exceptions.ObviviaException;
import com.obvivia.processing.ObviviaApproveController;
import com.obvivia.processing.processor.AnalyzeProcessor;
import com.obvivia.utilities.DataUtilities;
import com.obvivia.utilities.ObviviaVersion;

import java.util.Vector;

/**
 *     This class is the main point for communicating with the Server for
 *     the purposes of approving components.  It doesn't do any actual work other
 *     than making controller classes to do the work and passing on the parameters
 *     as received from the outside and the controller return values
 *     received from the controller methods.
 */

public class ObviviaApproveAPI extends ObviviaBaseAPI
{
    /**
     * Names of the asynch parameters this class reads; the last two are written back as results by
     * ApproveDescendants.
     */
    public static final String PARAM_ENTITY_ID = "entityId";
    public static final String PARAM_PARENT_ENTITY_ID = "parentEntityId";
    public static final String PARAM_FIRST_INCOMPLETE = "firstIncompleteId";
    public static final String PARAM_APPROVAL_MESSAGE = "approveMessage";

	/**
	* Constructor.
    * Default constructor gets an entirely separate connection.
	* @exception ObviviaException
	*/
	public ObviviaApproveAPI() throws ObviviaException
    {
		//call the base to get started
		SetupConnection();
	}
    
    /**
	* Constructor.
    * This constructor can use the main connection if asked to.
	* @exception ObviviaException
	*/
	public ObviviaApproveAPI(boolean _useBaseConnection) throws ObviviaException
	{
		// With the base connection, commit and rollback here act on the caller's own transaction.
		// The data service, schema owner info and memory size, which SetupConnection handles
		// otherwise, must be set up by hand here.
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
    
    
    //approve id used when doing a sync approve
    private double approveId = 0;
    
    /**
     * Stays 0 unless SynchronousApproveDescendants sets it; ApproveDescendants passes it to the
     * controller as is.
     */
    public double getApproveId()
    {
        return approveId;
    }
    public void setApproveId(double _approveId)
    {
        approveId = _approveId;
    }
    
    //this method makes full tree out of it - getting children for this entity, and 
    //it's children, etc. It calls recursively for each children
  private void addChildrenRecursively(ObviviaEntityFactory _vef, ObviviaEntity _entity) throws ObviviaException
  {
    // Replaces the entity's children with the sorted list from the factory. Recursion depth equals
    // tree depth, and null children are skipped.
    _entity.setChildren(_vef.getEntityChildrenSorted(_entity.getId(), _entity.getProductId()));
	if (_entity.getChildren() != null) {
	    Vector children = _entity.getChildren();
	    for (int i = 0; i < children.size(); i++) {
	        ObviviaEntity child = (ObviviaEntity)children.get(i);
	        if (child != null) {
	            // The parent link is set before recursing, so each child already points up when
	            // its own children are loaded.
	            child.setParentObviviaEntity(_entity);
	            addChildrenRecursively(_vef, child);
            }
	    } // for
	} // if
  }

    
	/***********************************************************************
		Function:	ValidateEntity
		Purpose:	This method runs a validation on the given entity, returning
                the entity's id if all is okay, -1 otherwise.
                
		Parameters:	_asynchId      => asynch process ID
                _errors        => out variable for error msgs
    
	***********************************************************************/
    public double ValidateEntity(Double _asynchId, String[] _errors)
	{
		// Returns the entity id on success and -1 on any failure; _errors needs at least one slot.
		double retVal = -1;
                     
		//parameters we need
		Double entityId = null;
        
		//setup with params.
		try
		{
			// Phase one only reads parameters. Any failure writes the generic status at 0
			// progress, rolls back and returns -1 before debug mode reaches the data service.
			if (!dataAPI.RetrieveAsynchParameters(_asynchId))
			{
				throw new ObviviaException("Could not find or parse parameters for asynchronous process.");
			}
			else
			{
				//get the specific parameters that we need		
				String value;

				// Only a case-insensitive "yes" changes debugMode; any other value leaves the
				// field as it was.
				value = dataAPI.GetAsynchParameterValue(PARAM_DEBUG_MODE);
				if ((value != null) && (value.length() > 0) && (value.equalsIgnoreCase("yes")))
				{
					debugMode = true;
				}

				//if we don't have an entity id throw an exception
				value = dataAPI.GetAsynchParameterValue(PARAM_ENTITY_ID);
				if ((value != null) && (value.length() > 0))
				{
					// Non-numeric text throws NumberFormatException here, which the catch below
					// turns into -1.
					entityId = new Double(value);
				}
				else
				{
					throw new ObviviaException("Could not find entity ID parameter for asynchronous process.");
				}

				value = dataAPI.GetAsynchParameterValue(PARAM_USER);
				if ((value != null) && (value.length() > 0))
				{
					user = value;
				}
				else
				{
					throw new ObviviaException("Could not find user parameter for asynchronous process.");
				}
			}
		} 
		catch (Exception ex)
		{
			// Only the raw message is returned here, with no fallback text when it is null.
			_errors[0] = ex.getMessage();
			dataAPI.writeStatusMessageToDB(_asynchId, ObviviaApproveController.getGenericError("Approve"), 0);
			try
			{
				connection.rollback();
			}
			catch (Exception exce)
			{
				System.out.println("Error rolling back the transaction while recovering from error : " +
						exce.getMessage());
			}
			return -1;
		}

		try
		{
			
            //see if we need to do debugging
            dataAPI.setDebugMode(debugMode);
            
	  		if (debugMode)
			{
				dataAPI.debugOut("ObviviaJava ValidateEntity method initiated. Debug mode on. Code version: " + 
                                 ObviviaVersion.getVersion());
				dataAPI.debugOut("ValidateEntity called with parameters: ");
				dataAPI.debugOut("    _EntityId = " + entityId);
				dataAPI.debugOut("    _user = " + user);
			}


			//get the initial edit view from the server.
            ObviviaDesignFactory vdf = new ObviviaDesignFactory(connection, dataAPI);
            // A null edit view means no entity with this id was found, so validation cannot go on.
            ObviviaEditView editView = vdf.createEditViewFromEntityId(entityId);
            if (editView == null) {
                throw new ObviviaException("Could not create edit view from entity id - " +
                               entityId + ". Does entity exist in the system?");
            }
            
            AnalyzeProcessor processor = new AnalyzeProcessor(connection, dataAPI);
            if (processor == null)
            {
                throw new ObviviaException("Could not create AnalyzeProcessor. Cannot continue validation");
            }
            //create an entity from the entity ID
            ObviviaEntityFactory vef = new ObviviaEntityFactory(connection);
            if (processor == null)
            {
                throw new ObviviaException("Could not create ObviviaEntityFactory. Cannot continue validation");
            }
            
            // The full tree is built first, then the untracked pointer hash is reset, then Analyze
            // runs. The pointers are validated only after Analyze, in that order.
            ObviviaEntity entity = vef.getEntityFromId(entityId);

            //now, get all children recursively
            if (entity != null)
              addChildrenRecursively(vef, entity);
                                    
            //create the hash
		    dataAPI.initializeUntrackedPointersHash();

		    //now, we need to analyze this against what's on the server.
           processor.Analyze(editView, entity);
            
		    //now that we've analyzed each entity, it's time to validate the untracked pointers
		    //such as attachments, etc. 
		    dataAPI.validateUntrackedPointers(entity.getPrimaryEntityId());
        

			//write the final asynch message
			dataAPI.writeStatusMessageToDB(_asynchId, "Successfully completed validation operation", 100);
			
			//if we got here, we made it all the way through
			connection.commit();
            
            // Reached only after the final status and the commit succeed; if the commit throws,
            // the catch returns -1.
            retVal = entity.getId();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			String err = ex.getMessage();
			// When the exception has no message, its toString text is used so the caller still
			// gets something to show.
			if ((err == null) || (err.length() < 1))
			{
				_errors[0] = new String("Error during ValidateEntity: " + ex.toString());
			}
			else
			{
				_errors[0] = DataUtilities.GetCompleteErrorString(ex);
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
			dataAPI.writeStatusMessageToDB(_asynchId, ObviviaApproveController.getGenericError("Approve"), 0);
			retVal = -1;
		}
		return retVal;
	}
    
    /**
     * Re-reads the stored parameters, adds the error (if any) and returnValue, then saves them. It
     * does not commit, does nothing if the parameters are not found, and only prints its own
     * failures.
     */
    public void WriteRetValAndError(Double _asynchId, String[] _error, double _retVal)
    {
        //write the error and retval into the database 
        if (dataAPI != null)
        {
            try
            {
                //get the parameters and add the error message if we have one
                if (dataAPI.RetrieveAsynchParameters(_asynchId))
                {
                    // Empty or null errors are not stored, so a successful run records only
                    // returnValue.
                    if (_error[0]!=null && _error[0].length() > 0)
                    {
                        dataAPI.AddErrorMessageToParams(_error[0]);
                    }
                    // Example: a retVal of -1 is stored as the text "-1.0".
                    dataAPI.AddParameterToAsynchParams("returnValue", Double.toString(_retVal));
                    dataAPI.UpdateAsynchParametersInDB(connection, _asynchId);
                }
            }
            catch (Exception ex)
            {
                System.out.println("Error while trying to write error messages in ObviviaApproveAPI.WriteError : " + 
                                   ex.getMessage());
            }
        }
    }
    
    /**********************************************************************
	 * a sync version of Approve Descendants
	 * <p>
     * 
	 * @param _imageID = asynch id of the process, also used as the approve id
     * @return 0 for success, -1 for failure
	 ***********************************************************************/
    public static double SynchronousApproveDescendants(double _imageID)
    {
        // Synchronous entry point that runs on the caller's base connection. The asynch id is also
        // used as the approve id.
        System.out.println("In SynchronousApproveDescendants");
        
        double retVal = 0;
        String[] error = new String[1];
    
        try
            {
                ObviviaApproveAPI api = new ObviviaApproveAPI(true);
                if (api != null)
                {
                    //set the approve ID
                    api.setApproveId(_imageID);
                
                    // The result and error are written back only after the approve has fully
                    // returned, so returnValue matches what the caller gets.
                    retVal = api.ApproveDescendants(new Double(_imageID), error);
                    api.WriteRetValAndError(new Double(_imageID), error, retVal);
                }
            }
            catch (Exception ex)
            {
                error[0] = new String("Approve Descendants error : " + ex.getMessage());
                // The error is kept only locally here; nothing reaches the database because no api
                // object exists to write it.
                retVal = -1;
            }
        
        return retVal;
    }
    
    /**********************************************************************
	 * Approve Descendants of the given Entity
	 * <p>
	 * Given the parent entity id from the asynch parameters, this method
	 * approves its descendants.
	 * <p>
	 * @param			_asynchId			unique id of this process from client
	 * @param			_errors				out variable for error msgs
	 * @return			number				0 for success, -1 for failure
	 ***********************************************************************/
	public double ApproveDescendants(Double _asynchId, String[] _errors)
	{
		// Runs in three phases: read parameters, approve, then store the result parameters and
		// commit. Each phase rolls back and returns -1 on failure; 0 means success.
		double retVal = -1;
                     
		//parameters we need
		Double parentEntityId = null;
        // Set from the controller and always written back as PARAM_FIRST_INCOMPLETE on success.
        Double firstIncompleteId = null;
        
		//setup with params.
		try
		{
			if (!dataAPI.RetrieveAsynchParameters(_asynchId))
			{
				throw new ObviviaException("Could not find or parse parameters for asynchronous process.");
			}
			else
			{
				//get the specific parameters that we need		
				String value;

				value = dataAPI.GetAsynchParameterValue(PARAM_DEBUG_MODE);
				if ((value != null) && (value.length() > 0) && (value.equalsIgnoreCase("yes")))
				{
					debugMode = true;
				}

				value = dataAPI.GetAsynchParameterValue(PARAM_PARENT_ENTITY_ID);
				if ((value != null) && (value.length() > 0))
				{
					parentEntityId = new Double(value);
				}
				else
				{
					throw new ObviviaException("Could not find parent entity ID parameter for asynchronous process.");
				}

				value = dataAPI.GetAsynchParameterValue(PARAM_USER);
				if ((value != null) && (value.length() > 0))
				{
					user = value;
				}
				else
				{
					throw new ObviviaException("Could not find user parameter for asynchronous process.");
				}
			}
		} 
		catch (Exception ex)
		{
			_errors[0] = ex.getMessage();
			dataAPI.writeStatusMessageToDB(_asynchId, ObviviaApproveController.getGenericError("Approve"), 0);
			try
			{
				connection.rollback();
			}
			catch (Exception exce)
			{
				System.out.println("Error rolling back the transaction while recovering from error : " +
						exce.getMessage());
			}
			return -1;
		}
                
        //Now create message string for ApprovedMessage param
        StringBuffer buf = new StringBuffer();

		try
		{
			
            //see if we need to do debugging
            dataAPI.setDebugMode(debugMode);
            
	  		if (debugMode)
			{
				dataAPI.debugOut("ObviviaJava approveDescendants method initiated. Debug mode on. Code version: " + 
                                 ObviviaVersion.getVersion());
				dataAPI.debugOut("approveDescendants called with parameters: ");
				dataAPI.debugOut("    _parentEntityId = " + parentEntityId);
				dataAPI.debugOut("    _user = " + user);
			}


			//Now create instance of the controller
            ObviviaApproveController vac = new ObviviaApproveController(dataAPI, connection);
            if (vac == null)
            {
                throw new ObviviaException("Could not create ObviviaApproveController object");
            }
            
            // Must be set before ApproveDescendants runs; it is 0 when this object was not created
            // through the synchronous path.
            vac.setApproveId(approveId);
            
		    //Now approve the descendants
            vac.ApproveDescendants(user, parentEntityId);
            
            //Now build output message for approveMessage parm
            //Get approve result info
            double approved = vac.getApprovedCount();
            double incomplete = vac.getIncompleteCount();
            double checkedOut = vac.getCheckedOutCount();
            double pending = vac.getPendingCount();
            double failed = vac.getFailedCount();
            
            // All five counts at zero means there was nothing left to approve.
            if ((approved==0) && (incomplete==0) && (checkedOut==0) && (pending==0) && (failed==0))
            {
            	buf.append("All approved already.");
            }
            
            // Each nonzero count adds a separator, the count as an int and a singular or plural
            // phrase. Example: approved = 3 appends "/n3 - Components were approved".
            if (approved > 0)
            {
            	buf.append("/n");
                buf.append((int) approved);
                if (approved==1)
	                buf.append(" - Component was approved");
                else
                	buf.append(" - Components were approved");
            }
            
            if (incomplete > 0)
            {
            	buf.append("/n");
                buf.append((int) incomplete);
                if (incomplete==1)
	                buf.append(" - Component was Incomplete and could not be Approved");
                else
                	buf.append(" - Components were Incomplete and could not be Approved");
            }
            
            if (checkedOut > 0)
            {
            	buf.append("/n");
                buf.append((int) checkedOut);
                if (checkedOut==1)
	                buf.append(" - Component was Checked Out and could not be Approved");
                else
                	buf.append(" - Components were Checked Out and could not be Approved");
            }
            
            if (pending > 0)
            {
            	buf.append("/n");
                buf.append((int) pending);
                if (pending==1)
	                buf.append(" - Component was Pending and could not be Approved");
                else
                	buf.append(" - Components were Pending and could not be Approved");
            }
            
            if (failed > 0)
            {
            	buf.append("/n");
                buf.append((int) failed);
                if (failed==1)
	                buf.append(" - Component Approval failed during the Approval Process");
                else
                	buf.append(" - Component Approvals failed during the Approval Process");
            }
            
            //get the results
            firstIncompleteId = new Double(vac.getFirstIncomplete().doubleValue());
		}
		catch (Exception ex)
		{
			String err = ex.getMessage();
			if ((err == null) || (err.length() < 1))
			{
				_errors[0] = new String("Error during approveDescendants: " + ex.toString());
			}
			else
			{
				_errors[0] = DataUtilities.GetCompleteErrorString(ex);
			}

			dataAPI.writeStatusMessageToDB(_asynchId, ObviviaApproveController.getGenericError("Approve"), 0);
			try
			{
				connection.rollback();
			}
			catch (Exception exce)
			{
				System.out.println("Error rolling back the transaction while recovering from error : " +
						exce.getMessage());
			}
			return -1;
		}

        //write the results into the database and commit
        try 
        {
            //get the parameters
            if (dataAPI.RetrieveAsynchParameters(_asynchId))
            {
                
                //now add the approve Message to the params, if we have one
                if (buf.length() > 0)
                {
                    // The approval message is stored only when non-empty, but the first incomplete
                    // id is always stored.
                    dataAPI.AddParameterToAsynchParams(PARAM_APPROVAL_MESSAGE, buf.toString());
                }
                
                //now add the firstIncompleteId
                dataAPI.AddParameterToAsynchParams(PARAM_FIRST_INCOMPLETE, firstIncompleteId.toString());
    
                dataAPI.UpdateAsynchParametersInDB(connection, _asynchId);
            }
            else
            {
                // The parameters were read in phase one but could not be found again here, so the
                // run is treated as failed and rolled back.
                _errors[0] = new String("Error during approveDescendants: Could not retrieve asynch parameters");
                dataAPI.writeStatusMessageToDB(_asynchId, ObviviaApproveController.getGenericError("Approve"), 0);
                try
                {
                    connection.rollback();
                }
                catch (Exception exce)
                {
                    System.out.println("Error rolling back the transaction while recovering from error : " +
                            exce.getMessage());
                }
                return -1;
            }
            
            //write the final asynch message
            dataAPI.writeStatusMessageToDB(_asynchId, "Successfully completed approving descendants operation", 100);
            
            //if we got here, we made it all the way through
            connection.commit();
            // 0 is set only after the status write and the commit have both succeeded.
            retVal = 0;
        }
        catch (Exception ex)
        {
            String err = ex.getMessage();
            if ((err == null) || (err.length() < 1))
            {
                _errors[0] = new String("Error during approveDescendants: " + ex.toString());
            }
            else
            {
                _errors[0] = DataUtilities.GetCompleteErrorString(ex);
            }   
            dataAPI.writeStatusMessageToDB(_asynchId, ObviviaApproveController.getGenericError("Approve"), 0);
            try
            {
                connection.rollback();
            }
            catch (Exception exce)
            {
                System.out.println("Error rolling back the transaction while recovering from error : " +
                        exce.getMessage());
            }
            return -1;
        }
        	
            
        return retVal;
    }
}
