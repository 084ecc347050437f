package com.obvivia.api;

import com.obvivia.asynch.ProcessSynchronizer;
import com.obvivia.database.DataService;
import com.obvivia.design.ObviviaDocument;
import com.obvivia.design.ObviviaLoadView;
import com.obvivia.exceptions.ObviviaCheckOutException;
import com.obvivia.exceptions.ObviviaException;
import com.obvivia.exceptions.ObviviaSimultaneousLoadException;
import com.obvivia.exceptions.ObviviaUserCancelException;
import com.obvivia.processing.ObviviaLoadController;
import com.obvivia.processing.ObviviaProcessingOption;
import com.obvivia.utilities.DataUtilities;
import com.obvivia.utilities.ElapsedTimer;
import com.obvivia.utilities.ObviviaVersion;

import java.sql.Connection;
import java.util.Vector;

import org.jdom.Element;

/**
 * Load entry points for one asynchronous image, keyed by the image id. Status messages and
 * percentage values are written to the database at each step, and 0 percent marks an error.
 */
public class ObviviaLoadAPI extends ObviviaBaseAPI
{
	// Parameter names unique to the Load process
	public static final String PARAM_VERSIONID = "versionId";
	public static final String PARAM_PRIMARYSEQNO = "primarySequenceNumber";
	public static final String PARAM_ALPHATAG = "alphaTag";
	public static final String PARAM_ENCODING = "encoding";
	public static final String PARAM_FILENAME = "fileName";
	public static final String PARAM_PRIMARY_TEXT = "primaryText";
	public static final String PARAM_PASSED_ENTITY_ID = "passedEntityID";
	public static final String PARAM_ROOT_ENTITY_ID = "rootEntityID";

	/**
	 * ObviviaLoadAPI class constructor. This constructor does some initialization of the connection, establishes
	 * a connection to the Obvivia database and, when the base connection is used, gets the schema owner info
	 * using that connection.
	 */
	public ObviviaLoadAPI(boolean _useBaseConnection) throws ObviviaException
	{	
		// Only the base-connection path reads the schema owner info. The other path leaves
		// connection and dataAPI to SetupConnection().
		if ( _useBaseConnection )
		{
			connection = getBaseConnection(); // get connection from base class
			dataAPI = new DataService(connection);
			GetSchemaOwnerInfo(connection);
			SetMaxMemorySize();
		}
		else
		{
			SetupConnection();
			SetMaxMemorySize();
		}
	}
	
	/**
	 * Allows an existing connection to be used in place of a new one.
	 * 
	 * @param _connection Used to specify an alternate database connection object.
	 * @throws ObviviaException If an error occurs during processing.
	 */
	public ObviviaLoadAPI(Connection _connection) throws ObviviaException
	{
		// The caller's connection is used as given. Schema owner info and the memory size are not
		// set up here, unlike the other constructor.
		connection = _connection;
		dataAPI = new DataService(connection);
	}
	
	/**
	 * Gets the Connection object used by the data API.
	 * 
	 * @return The database Connection object used by the database API.
	 */
	public Connection getDBConnection()
	{
		return connection;
	}

	/**
	 * Static method to perform an image load (NOT in Application Server)
	 */
	public static double SynchronousLoad(double id)
	{
		System.out.println("In SynchronousLoad");
		// Stays 0.0 if the constructor or the load throws, so callers cannot tell that failure
		// from a load that returned 0.
		double	retVal = 0.0;
		String[]	error = new String[1];
		try {
			ObviviaLoadAPI api = new ObviviaLoadAPI(true);
			if ( api != null )
			{
				api.test = false;
				System.out.println("Schema = " + api.getSchemaName());
				// load() refuses to run when not in test mode and no synchronizer is set, so one
				// must be supplied here.
				api.SetProcessSynchronizer(new ProcessSynchronizer());
				retVal = api.load(new Double(id), error);
				api.WriteRetValAndError(new Double(id), error, retVal);
			}
		}
		// catches constructor exceptions also; no SynchronousLoad status is written out for them
		catch ( Exception ex ) {
			// The message only goes into the local array and is never written out or returned.
			error[0] = new String("Could not create ObviviaLoadAPI object while attempting to load : " +
									ex.getMessage());
		}
		return retVal;
	}
	
	/**
	 * Loads an image. This method is runned under an Application Server.
	 * 
	 * @param _imageId The image id of the image to load.
	 * @param _errors An array of strings that can be used to store error info.
	 * 
	 * @return A double value reflecting the status of the process: a positive value indicates success,
	 * 			-1 indicates an error during processing, -2 indicates a user
	 * 			cancellation request during processing and -799 indicates that the load process should be
	 * 			rescheduled (waiting for an entity in the same hierarchy to be checked in).
	 */
	public double load(Double _imageId, String[] _errors)
	{	
		// Holds the user that owned the hierarchy before this process checked it out. It is passed
		// back to CheckIn on every exit path so the original owner can be restored.
		String	previousCheckOutUser = null;
		// Stays -1 when there is no document, no root entity to load, or loadController.load
		// returns a non-positive value. Any value <= 0 falls into the final rollback branch.
		double 	retVal = -1;
		// Stays null when the root has no entity id, the id is not positive, or no check-out is
		// needed. CheckIn is still called with it on the error paths.
		Double	rootEntityID = null;
		
		// create a timer for debug timing
		ElapsedTimer	timer = new ElapsedTimer(dataAPI);
		
		// Without a synchronizer, simultaneous loads in one hierarchy cannot be serialized. The
		// test flag skips this requirement along with every CheckOut and CheckIn in test mode.
		if(synchronizer == null && !test)
		{
			_errors[0] = "Could not get a handle to load synchronizer object - contact your system administrator about this error";
			dataAPI.writeStatusMessageToDB(_imageId, ObviviaLoadController.getGenericError("Load"), 0); // 0 percentage complete == error
		}
		else {
			int	doValidation = 0;
			try {
				boolean paramsFound = dataAPI.RetrieveAsynchParameters(_imageId);
				if ( paramsFound == false ) {
					throw new ObviviaException("Could not find or parse parameters for asynchronous process.");
				}
				user = dataAPI.GetAsynchParameterValue("user");
				if ( user == null ) {
					throw new ObviviaException("Could not determine user for asynchronous process.");
				}
				debugMode = false;
				String value = dataAPI.GetAsynchParameterValue("debugMode");
				if ( (value != null) && (value.length() > 0) && value.equalsIgnoreCase("yes") ) {
					debugMode = true;
					dataAPI.debugOut(("Obvivia User = " + user));
				}
				if ( test ) {
					dataAPI.debugOut("TESTING");
				}
				else {
					dataAPI.debugOut("NOT TESTING");
				}
				// see if validation has been turned on for this process
				value = dataAPI.GetAsynchParameterValue("validation");
				// Any value other than "yes" (case-insensitive), including a missing parameter,
				// leaves validation off.
				if ( (value != null) && value.equalsIgnoreCase("yes") ) {
					doValidation = 1;
				}

				dataAPI.setDebugMode(debugMode);
				dataAPI.setLoadImageId(_imageId);
				
				// let other threads run
				Thread.currentThread().yield();
				
				dataAPI.writeStatusMessageToDB(_imageId, "Parsing XML", 4); // 4 percentage complete

				// get a obvivia document file
				ObviviaDocument document = dataAPI.getObviviaDocument(_imageId, false);
					
				// let other threads run
				Thread.currentThread().yield();
				
				// create a load controller
				dataAPI.writeStatusMessageToDB(_imageId, "Creating Load Controller", 5); // 5 percentage complete
				
				// With a null document, retVal stays -1 and the method ends in the rollback branch
				// with a "no entity ID" message.
				if ( document != null ) {
					ObviviaLoadController loadController = new ObviviaLoadController(dataAPI, connection);
					if(loadController != null) {

						// let other threads run
						Thread.currentThread().yield();
					
						dataAPI.writeStatusMessageToDB(_imageId, "Completing load and edit views", 6); // 6 percentage complete
						ObviviaLoadView loadView = dataAPI.getLoadView(connection, document.getLoadId());

						// perform a check to see if another process has this particular hierarchy checked out
						Element docRoot = document.getRoot();
						if ( docRoot != null ) {
							boolean needsCheckOut = true;
							String entityIdString = docRoot.getAttributeValue("obvivia.entityId");
							String primaryIdString = docRoot.getAttributeValue("obvivia.primaryEntityId");
							// An ADDED root with no primary id is new, so there is no existing
							// hierarchy to lock. CHANGED or NOT CHANGED roots still go through the
							// check-out test.
							if ( ( ( primaryIdString == null ) || ( primaryIdString.length() == 0 ) ) &&
									DataUtilities.isAddedAction(docRoot) ) {
								// only no primary id for things that really are have an ADDED action
								// not for CHANGED and even NOT CHANGED which can have both entity
								// id and no primary id for any component w/o a primary entity ref number
								needsCheckOut = false;
							}
							if ( ( entityIdString != null ) && entityIdString.length() > 0 && needsCheckOut == true )
							{
								// Throws NumberFormatException for a non-numeric attribute. That
								// is caught by the generic handler below and gives -1.
								rootEntityID = new Double(entityIdString);
								if ( rootEntityID.doubleValue() > 0 ) {
									// get the check out info
									Vector checkOutInfoList = dataAPI.GetCheckoutInfo(rootEntityID);
									if ( checkOutInfoList != null && checkOutInfoList.size() > 0 ) {
										// check out info has a list of - check out user
										// see if we need to do a check out test
										boolean bypassCheckOutTest = false;
										// Only the presence of this processing option counts; its
										// value is not read.
										ObviviaProcessingOption option = loadView.getProcessingOption("bypass_checkout_test", "load_check_out");
										if ( option != null ) {
											bypassCheckOutTest = true;
										}
										// Only the first element of the check-out info is read. A
										// check-out by the special server-process user or by the
										// current user does not block the load.
										if ( bypassCheckOutTest == false ) {											
											// check out user is in list
											String checkOutUser = (String)checkOutInfoList.get(0);
											// entity is checked out - check its user against current
											if ( checkOutUser != null && checkOutUser.length() > 0 
													&& checkOutUser.equalsIgnoreCase("VASONTSERVERPROCESS") == false
													 && checkOutUser.equalsIgnoreCase(user) == false ) {
												// someone with name other than the special name is checked out
												// or not in ObviviaServerProcess
												previousCheckOutUser = checkOutUser; // for potential error message (below) 
												// Throwing after previousCheckOutUser has been set
												// means the handler below checks the hierarchy in
												// with that user.
												throw new ObviviaCheckOutException("Check out error - Root entity ID is currently checked out to user " + checkOutUser);
											}
										}
									}
									// perform a check to see if another process has this particular hierarchy checked out
									// let other threads run
									Thread.currentThread().yield();

									dataAPI.writeStatusMessageToDB(_imageId, "Checking for simultaneous loads in our hierarchy", 5);
									if ( test != true )
									{
										// Returns a control string, or the previous owner. A null
										// return would throw NullPointerException on compareTo and
										// end up in the generic handler.
										previousCheckOutUser = synchronizer.CheckOut(this, _imageId, rootEntityID);
										if(previousCheckOutUser.compareTo("WAITWAITWAIT") == 0) {
											// Returns before any transaction work, with no
											// rollback or CheckIn, so the caller can reschedule
											// this image.
											return -799;
										}
										else
										if(previousCheckOutUser.compareTo("CANCELCANCELCANCEL") == 0) {
											throw new ObviviaUserCancelException(ObviviaLoadController.getCancelError("Load"));
										}
										// Kept in dataAPI so the commit path can read it back
										// after loadController.load, instead of relying on the
										// local variable.
										dataAPI.setOriginalCheckoutUser(previousCheckOutUser);
									}
								}
							}
						}
						loadController.setValidation( ( doValidation != 0 ? true : false ) );
						loadController.setLoadId(_imageId);
						retVal = loadController.load(loadView, document, user, true, false);
					}
				}
			}
			catch (ObviviaUserCancelException uce) {
				// A cancel thrown before the hierarchy was checked out still reaches CheckIn, with
				// a null or unchanged rootEntityID.
				_errors[0] = uce.getMessage();
				dataAPI.writeStatusMessageToDB(_imageId, ObviviaLoadController.getCancelError("Load"), 0); // percentage complete 0
				
				// roll back the changes that have been done because user cancelled
				try {
					System.out.println("User Cancelled - rolling back changes");
					// Rollback comes before ClearTransactionInfo here; the generic handler does
					// the two in the opposite order.
					connection.rollback();
					dataAPI.ClearTransactionInfo();
				}
				catch (Exception exce){
					System.out.println("Error rolling back the transaction while reporting user cancel exception : " + exce.getMessage());
				}
				System.out.println("Calling Checkin now.");
				// check this hierarchy back in now
				synchronizer.CheckIn(this, _imageId, rootEntityID, previousCheckOutUser);

				// return -2 indicated successful user cancellation
				return -2;
			}
			catch (ObviviaCheckOutException excoe) {
				excoe.printStackTrace();
				// put the error message into the _errors parameter
				if ( (excoe.getMessage() != null) && (excoe.getMessage().length() >= 1) ) {
					// I need to see the whole stack at times, hence GetCompleteErrorString()
					_errors[0] = DataUtilities.GetCompleteErrorString(excoe);
				}
				else
				_errors[0] = new String("Error of type: " + excoe.toString());
				
				dataAPI.writeStatusMessageToDB(_imageId, ObviviaLoadController.getGenericError("Load"), 0); // percentage complete 0
				// Unlike the generic handler below, this CheckIn is not guarded by the test flag.
				// With a null synchronizer in test mode it throws NullPointerException.
				synchronizer.CheckIn(this,_imageId, rootEntityID, previousCheckOutUser);
				return -1;
			}
			catch (Exception e) {
				e.printStackTrace();
				// put the error message into the _errors parameter
				if ( (e.getMessage() != null) && (e.getMessage().length() >= 1) ) {
					// I need to see the whole stack at times, hence GetCompleteErrorString()
					_errors[0] = DataUtilities.GetCompleteErrorString(e);
				}
				else
					_errors[0] = new String("Error of type: " + e.toString());
				
				dataAPI.writeStatusMessageToDB(_imageId, ObviviaLoadController.getGenericError("Load"), 0); // percentage complete 0
				// make sure the changes are rolled back
				
				try {
					dataAPI.ClearTransactionInfo();
					connection.rollback();
				}
				catch (Exception exce){
					System.out.println("Error rolling back the transaction while reporting load exception : " + exce.getMessage());
				}
				
				// Test mode never checked out, so there is nothing to check back in.
				if(test!=true)
				{
					// check this hierarchy back in now
					synchronizer.CheckIn(this, _imageId, rootEntityID, previousCheckOutUser);
				}
				return -1;
			}
			
			// a positive return value means the load succeeded
			if ( retVal > 0 ) {
				
				// check for a cancel request before committing
				if ( dataAPI.checkForCancel(_imageId) == true ) {
					_errors[0] = "Load cancelled at user request";
					dataAPI.writeStatusMessageToDB(_imageId, ObviviaLoadController.getCancelError("Load"), 0); // percentage complete 0

					// roll back the changes that have been done because user cancelled
					try {
						System.out.println("User Cancelled - rolling back changes");
						connection.rollback();
						dataAPI.ClearTransactionInfo();
					}
					catch (Exception exce){
						System.out.println("Error rolling back the transaction while reporting user cancel exception : " + exce.getMessage());
					}
					
					if(test!=true)
					// check this hierarchy back in now
					synchronizer.CheckIn(this, _imageId, rootEntityID, previousCheckOutUser);

					// return -2 indicated successful user cancellation
					return -2;
				}

				// commit the load and check the hierarchy back in
				try
				{
					dataAPI.debugOut(("Process ID = " + _imageId));
					// let this class know it succeeded
					dataAPI.writeStatusMessageToDB(_imageId, "Load completed successfully", 100); // percentage complete 100
					if ( test ) {
						dataAPI.debugOut("TESTING");
					}
					else {
						dataAPI.debugOut("NOT TESTING");
					}

					// Test mode never commits. The changes stay pending on the connection.
					if(test != true)
					{
						// COMMIT ALL CHANGES
						connection.commit();
						// remove the root Entity from the list of in progress hierarchies.
						previousCheckOutUser = dataAPI.getOriginalCheckoutUser();
						synchronizer.CheckIn(this, _imageId, rootEntityID, previousCheckOutUser);
					}
					dataAPI.ClearTransactionInfo();
					timer.Finish("Overall time to load:");
				}
				catch (Exception ex) {
					// If commit itself failed, the transaction is neither rolled back nor
					// committed here.
					_errors[0] = new String("Error while commiting load data: " + ex.getMessage());
					dataAPI.writeStatusMessageToDB(_imageId, ObviviaLoadController.getGenericError("Load"), 0); // percentage complete 0
					if(test!=true)
					{
						// check this hierarchy back in now
						synchronizer.CheckIn(this, _imageId, rootEntityID, previousCheckOutUser);
					}
					try {
						dataAPI.ClearTransactionInfo();
					}
					catch (Exception exce) {
						//ignore
					}
					return -1;
				}
			}
			else {
				// Reached for any non-positive retVal, not only a missing root entity id. The
				// hierarchy is checked back in outside test mode.
				_errors[0] = new String("Load failed - no entity ID for root element");
				dataAPI.writeStatusMessageToDB(_imageId, ObviviaLoadController.getGenericError("Load"), 0); // percentage complete 0

				// rollback any changes
				try {
					dataAPI.ClearTransactionInfo();
					connection.rollback();
				}
				catch (Exception exce){
					System.out.println("Error rolling back the transaction while reporting load exception : " + exce.getMessage());
				}
				if(test!=true)
				{
					// check this hierarchy back in now
					synchronizer.CheckIn(this, _imageId, rootEntityID, previousCheckOutUser);
				}
			}
		}
		return retVal;
	}

	/**
	 * Gets the version of the ObviviaJava code.
	 *
	 * @param	_version	An array whose first element receives the version of the ObviviaJava code.
	 */
	public static void getObviviaJavaVersion(String[] _version) {
		_version[0] = new String("ObviviaJava code version: " + ObviviaVersion.getVersion());
	}
 	  
	/**
	 * Prepares an image for loading.
	 * 
	 * @param _imageId The id of the image to process.
	 * @param _entityId The entity id for the image.
	 * @param _debugOn Indicates whether debug will be on.
	 * @param _errors An array of strings that can be used to store error info.
	 * 
	 * @return A double value indicating the status (of processing): values >= 0 indicate the process was
	 * 			completed, -1 indicates an error of some sort, -2 indicates that a user cancelled,
	 * 			-3 indicates a simultaneous load error occurred.
	 */
	public static double prepareImageForLoad(Double _imageId, Double _entityId, int _debugOn, String[] _errors)
	{
		// Stays null if the constructor throws. The generic handler then returns -1 at once.
		ObviviaLoadAPI	loadAPI = null; 
		double nRetVal = 0;

		try { 
			loadAPI = new ObviviaLoadAPI(true); 

			// do a check to see if we want to turn on debug mode
			if ( _debugOn == 0 ) {
				// In debug mode only, the asynch parameters are read early to log the user.
				// Otherwise loadAPI.user stays unset.
				loadAPI.dataAPI.setDebugMode(false);
			}
			else {
				loadAPI.dataAPI.setDebugMode(true);
				loadAPI.dataAPI.debugOut("ObviviaJava prepareImageForLoad method initiated. Debug mode on. Code version: " + ObviviaVersion.getVersion());
				loadAPI.dataAPI.debugOut("Asynch ID = " + _imageId);
				boolean paramsFound = loadAPI.dataAPI.RetrieveAsynchParameters(_imageId);
				if ( paramsFound ) {
					loadAPI.user = loadAPI.dataAPI.GetAsynchParameterValue("user");
					loadAPI.dataAPI.debugOut(("Obvivia User = " + loadAPI.user));
				}
			}
			loadAPI.dataAPI.setLoadImageId(_imageId);
			ElapsedTimer	timer = new ElapsedTimer(loadAPI.dataAPI);
			// Status messages are reset once per image, before the first status write.
			loadAPI.dataAPI.initializeStatusMessages(_imageId);
			loadAPI.dataAPI.writeStatusMessageToDB(_imageId, "Getting document file", 1); // percentage complete
			// get the document
			ObviviaDocument	obviviaDoc = loadAPI.dataAPI.getObviviaDocument(_imageId, true);
			if(obviviaDoc != null)
			{		
				// let other threads run
				Thread.currentThread().yield();
				
				loadAPI.dataAPI.writeStatusMessageToDB(_imageId, "Setting views", 2); // percentage complete
				// get the load view
				ObviviaLoadView loadView = loadAPI.dataAPI.getLoadView(loadAPI.connection, obviviaDoc.getLoadId());
				if ( loadView == null ) {
					throw new ObviviaException("Could not find load and edit views");
				}
				
				// prepare the top level entity of the document
				loadAPI.dataAPI.prepareTopLevelComponent(obviviaDoc, loadView, _entityId);

				// if the root element has an ADDED action, remove the obvivia entity id attributes from it
				// & set the return value indicating this
				Element element = obviviaDoc.getRoot();
				if ( (element != null) && DataUtilities.isAddedAction(element) ) {
					// get rid of these special attributes to cause new entity id's to be used
					element.removeAttribute("obvivia.entityId");
					element.removeAttribute("obvivia.primaryEntityId");
					nRetVal = 1;
				}
				// save the entity ID...we'll use it later
				loadAPI.dataAPI.AddParameterToAsynchParams(PARAM_PASSED_ENTITY_ID, _entityId.toString());

				// write the primary text and alpha tag of the document to the database
				loadAPI.dataAPI.writePrimaryTextAndAlphaToDB(_imageId, obviviaDoc, loadView);
				
				// let other threads run
				Thread.currentThread().yield();
				
				// parse the document for attachments
				loadAPI.dataAPI.writeStatusMessageToDB(_imageId, "Determining attachment files", 3); // percentage complete
				// A -1 from the attachment parse becomes a generic error, which the generic
				// handler maps to -1.
				if ( loadAPI.dataAPI.parseImageForAttachments(loadView, _imageId.doubleValue(), obviviaDoc, true, _errors) == -1 )
				{
					throw new ObviviaException(ObviviaLoadController.getGenericError("Load"));
				}
				timer.Finish("Overall time for prepareImageForLoad : ");
			}
			else
				_errors[0] = new String("Cannot parse document or document does not exist.");
		}
		catch (ObviviaSimultaneousLoadException sle) {
			_errors[0] = sle.getMessage();
			// Falls through to the shared write, commit and close.
			nRetVal = -3;
		}
		catch (ObviviaUserCancelException uce) {
			_errors[0] = uce.getMessage();
			nRetVal = -2;
		}
		catch (Exception ex) {
			ex.printStackTrace();
			if ( loadAPI == null ) {
				_errors[0] = new String("Could not create ObviviaLoadAPI object: " + ex.getMessage());
				return -1;
			}

			// for a server cancel the status message is not updated
			String err = ex.getMessage();
			if ( (err != null) && (err.length() >= 1) ) {
				// I need to see the whole stack at times, hence GetCompleteErrorString()
				_errors[0] = DataUtilities.GetCompleteErrorString(ex);
				// A server cancel only records the error text. The status message is left as it
				// was.
				if( err.equalsIgnoreCase(ObviviaLoadController.getServerCancelError("Load")) )
					;
				else
					loadAPI.dataAPI.writeStatusMessageToDB(_imageId, ObviviaLoadController.getGenericError("Load"), 0); // percentage complete 0
			}
			else {
				_errors[0] = new String("Error during prepareImageForLoad: " + ex.toString());
				loadAPI.dataAPI.writeStatusMessageToDB(_imageId, ObviviaLoadController.getGenericError("Load"), 0); // percentage complete 0
			}
			nRetVal = -1;
		}
				
		// Written whether or not the preparation succeeded, then committed together with the
		// status messages.
		loadAPI.WriteRetValAndError(_imageId, _errors, nRetVal);
		try {
			loadAPI.connection.commit();
			loadAPI.connection.close();
		}
		catch (Exception ex) {
		}
		return( nRetVal );
	}
	
	// Other methods
	
	/**
	 * An internal method to store any error message back into the database.
	 *
	 * @param	_asynchId	Asynch. process ID.
	 * @param	_error		Error message to save in the database.
	 * @param	_retVal		Return value to store in the database.
	 */
	public void WriteRetValAndError(Double _asynchId, String[] _error, double _retVal)
	{
		// Does nothing if the asynch parameters cannot be found. _error must have at least one
		// element, or an exception is thrown and only printed.
		if ( dataAPI != null ) {
			try {
				if ( dataAPI.RetrieveAsynchParameters(_asynchId) ) {
					// A null or empty message adds no error entry. The return value is always
					// added.
					if ( ( _error[0] != null ) && ( _error[0].length() > 0 ) ) { 
						dataAPI.AddErrorMessageToParams(_error[0]);
					}
					dataAPI.AddParameterToAsynchParams("returnValue", Double.toString(_retVal));
					dataAPI.UpdateAsynchParametersInDB(connection, _asynchId);
				}
			} catch (Exception ex) {
				System.out.println("Error while trying to write error messages in ObviviaLoadAPI.WriteError : " +
				ex.getMessage());
			}
		}
	}
	// End of - Other methods
}
