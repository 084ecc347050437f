package com.obvivia.api;

import com.obvivia.database.DataService;
import com.obvivia.design.ObviviaComponent;
import com.obvivia.design.ObviviaEditView;
import com.obvivia.design.ObviviaElement;
import com.obvivia.design.ObviviaEntity;
import com.obvivia.design.ObviviaEntityFactory;
import com.obvivia.design.ObviviaExtractView;
import com.obvivia.exceptions.ObviviaException;
import com.obvivia.exceptions.ObviviaUserCancelException;
import com.obvivia.processing.ObviviaExtractController;
import com.obvivia.utilities.DataUtilities;
import com.obvivia.utilities.ElapsedTimer;
import com.obvivia.utilities.ObviviaVersion;

import java.sql.Connection;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The ObviviaExtractAPI is a driver class for acting upon extract
 * operations on the data based upon a given rule.  
 * @see SetupConnection()         
 * @see Extract(String _user, String _encoding, Double _entityId, Double _versionId, String[] _errors)
 * @see ObviviaExtractView
 *
 */
public class ObviviaExtractAPI extends ObviviaBaseAPI {

	/**
	 * Uses a connection owned by the caller; SetupConnection is not called, so no base connection
	 * is opened here.
	 */
	public ObviviaExtractAPI(Connection _connection) throws ObviviaException {
		connection = _connection;
		dataAPI = new DataService(connection);
	}


	public static final String PARAM_ENTITY_ID = "entityId";
	public static final String PARAM_VERSION_ID = "versionId";
	public static final String PARAM_ENCODING = "encoding";

	/**
	 * Constructor that gets a single connection to the database 
	 * and the data access object for that connection to be used 
	 * throughout this class
	 * 
	 * @see SetupConnection()
	 * @throws ObviviaException
	 */
	public ObviviaExtractAPI() throws ObviviaException {
		SetupConnection();
	}

	public Connection getDBConnection() {
		return connection;
	}

	/**
	 * Extracts a top-level entity of the version's product and copies
	 * any attachments into _blobHash. Returns null if the entity cannot
	 * be extracted or an error occurs.
	 */
	public String extract(Double _entityId, Double _versionId, Hashtable _blobHash) {
		try {
			// Every check below falls through to return null; only a top-level element of the
			// version's own product reaches the controller.
			ObviviaExtractView extractView = dataAPI.getExtractView(connection, _versionId);
			ObviviaEntityFactory factory = new ObviviaEntityFactory(connection);
			if (factory != null) {
				ObviviaEntity entity = factory.getEntityFromId(_entityId);
				if (entity != null) {
					Double prodId = entity.getProductId();
					// Compared as doubles, not with Double.equals, so two boxed ids with the same
					// value match.
					if (prodId != null && prodId.doubleValue() == extractView.getProductId().doubleValue()) {
						Double ruleRelationId = entity.getRuleRelationId();
						if (ruleRelationId != null) {
							ObviviaEditView editView = extractView.getEditView();
							if (editView != null) {
								ObviviaComponent component = editView.getMappedItem(ruleRelationId);
								if (component != null) {
									ObviviaElement ve = component.getObviviaElement();
									if (ve != null && ve.isTopLevel()) {
										ObviviaExtractController extractController = new ObviviaExtractController(getDataService(), connection);
										if (extractController != null) {
											// Passes no user and false, unlike the driver Extract
											// which passes the user and true.
											String returnXml = extractController.extract(extractView, _entityId, null, false);
											Hashtable hashBlobs = extractController.GetBlobHash();
											// The caller's table is merged into, not cleared; a
											// null _blobHash just skips the copy.
											if (hashBlobs != null && _blobHash != null) {
												_blobHash.putAll(hashBlobs);
											}

											return returnXml;
										}
									}
								}
							}
						}


					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Main driver method that can be used for asynchronous
	 * extract operations.  Method logs all information and status
	 * messages to database or to Log file (when debug mode is on).
	 * 
	 * Raw data is extracted based upon Extract Rule View and placed into
	 * image data based upon parameters provided.
	 * 
	 * @param _imageId Id of the asynchronous process.
	 * @param _errors A return digest of what happened.
	 * 
	 * @return Return value is 1 upon success, <0 for failure
	 * 
	 * @see ObviviaBaseAPI
	 * @see DataService
	 * @see Extract(String _user, String _encoding, Double _entityId, Double _versionId, String[] _errors)
	 * 
	 */
	public double Extract(Double _imageId, String[] _errors) {
		// Stays 0 until the inner Extract returns, so any exception before then sets it to -1 or
		// -2 and skips the commit.
		double retVal = 0;

		try {
			// Get asynchronous process parameters
			boolean paramsFound = dataAPI.RetrieveAsynchParameters(_imageId);
			if (!paramsFound)
				throw new ObviviaException("Could not find or parse parameters for asynchronous process.");

			user = dataAPI.GetAsynchParameterValue("user");
			if (user == null)
				throw new ObviviaException("Could not determine user for asynchronous process.");

			// Only "yes", ignoring case, turns debug mode on; any other value or a missing one
			// leaves it off.
			debugMode = false;
			String value = dataAPI.GetAsynchParameterValue("debugMode");
			if (value != null && value.length() > 0) {
				if (value.equalsIgnoreCase("yes")) {
					debugMode = true;
				}
			}

			value = dataAPI.GetAsynchParameterValue(PARAM_ENTITY_ID);
			// Ids below 1 are rejected, e.g. "0" or "-5"; a non-numeric value makes parseDouble
			// throw and lands in the generic error branch.
			if (value == null || value.length() == 0 || Double.parseDouble(value) < 1)
				throw new ObviviaException("Could not determine entity id for extract process.");
			Double entityId = new Double(value);

			value = dataAPI.GetAsynchParameterValue(PARAM_VERSION_ID);
			if (value == null || value.length() == 0 || Double.parseDouble(value) < 1)
				throw new ObviviaException("Could not determine version id for extract process.");
			Double versionId = new Double(value);

			value = dataAPI.GetAsynchParameterValue(PARAM_ENCODING);
			if (value == null || value.length() == 0)
				throw new ObviviaException("Could not determine encoding for extract process.");
			String encoding = value;

			// Set global variables for this workflow
			dataAPI.setDebugMode(debugMode);
			// Set before the inner Extract, which reads the load image id to update image data and
			// write attachment rows.
			dataAPI.setLoadImageId(_imageId);
			if (debugMode) {
				dataAPI.debugOut("ObviviaJava Extract method initiated. Debug mode on. Code version: " + ObviviaVersion.getVersion());
				dataAPI.debugOut("Asynch ID = " + _imageId);
			}

			// Initialize status messages
			dataAPI.initializeStatusMessages(_imageId);

			// encoding is always UTF-8, whatever the parameter says
			encoding = "utf-8";

			// Returns 1 on success or -1 on failure; a failure is reported and rolled back here.
			retVal = Extract(user, encoding, entityId, versionId, _errors);
			if (retVal < 0) {
				dataAPI.writeStatusMessageToDB(_imageId, ObviviaExtractController.getGenericError("Extract"), 0);
				connection.rollback();
			}
		} catch (ObviviaUserCancelException uce) {
			_errors[0] = uce.getMessage();
			// A user cancel writes the cancel status at 0 percent and returns -2, kept apart from
			// the generic -1.
			dataAPI.writeStatusMessageToDB(_imageId, ObviviaExtractController.getCancelError("Extract"), 0);

			try {
				System.out.println("Commiting User Cancelled");
				connection.rollback();
			} catch (Exception exce) {
				System.out.println("Error commiting the transaction while reporting user cancel exception : " + exce.getMessage());
			}
			retVal = -2;
		} catch (Exception e) {
			e.printStackTrace();

			// Falls back to the exception's toString when its message is null or empty.
			if (e.getMessage() == null || e.getMessage().length() < 1)
				_errors[0] = new String("Error of type: " + e.toString());
			else
				_errors[0] = DataUtilities.GetCompleteErrorString(e);
			dataAPI.writeStatusMessageToDB(_imageId, ObviviaExtractController.getGenericError("Extract"), 0);

			try {
				connection.rollback();
			} catch (Exception exce) {
				System.out.println("Error commiting the transaction while reporting load exception : " + exce.getMessage());
			}
			retVal = -1;
		}
		// Commit happens only here, after the success status row is written; both error branches
		// roll back instead.
		if (retVal >= 0) {
			// reporting success
			dataAPI.writeStatusMessageToDB(_imageId, "Server Extract completed successfully", 100);
			try {
				connection.commit();
			} catch (Exception ex) {
				System.out.println("Error commiting the transaction while extracting : " + ex.getMessage());
			}

		}

		return retVal;
	}

	/**
	 * Main driver method that can be used for generic extract operations.
	 * Method logs debug information to the Log file (when debug mode is on).
	 * 
	 * Raw data is extracted based upon Extract Rule View and placed into
	 * image data based upon parameters provided.  
	 * 
	 * @param _user User extraction performed under
	 * @param _encoding Encoding used when initiating extract request
	 * @param _entityId Entity to extract.
	 * @param _versionId Version whose extract view is used.
	 * @param _errors A return digest of what happened.
	 * 
	 * @return Return value is 1 upon success, -1 for failure
	 * 
	 * @see ObviviaBaseAPI
	 * @see DataService
	 * 
	 */
	public double Extract(String _user, String _encoding, Double _entityId, Double _versionId, String[] _errors) {
		double retVal = 0;
		try {
			if (dataAPI.getDebugMode()) {
				dataAPI.debugOut("ObviviaJava Extract method initiated. Debug mode on. Code version: " + ObviviaVersion.getVersion());
				dataAPI.debugOut("Extract called with parameters: ");
				dataAPI.debugOut("    _EntityId = " + _entityId);
				dataAPI.debugOut("    _user = " + _user);
				dataAPI.debugOut("    _encoding = " + _encoding);
				dataAPI.debugOut("    _versionId = " + _versionId);
			}

			ElapsedTimer extractTimer = new ElapsedTimer(dataAPI);

			// Get the extract view for the version
			ObviviaExtractView extractView = dataAPI.getExtractView(connection, _versionId);

			ObviviaEntityFactory factory = new ObviviaEntityFactory(connection);
			// If this test fails, retVal stays 0 and _errors[0] is still set to "Success".
			if (factory != null) {
				ObviviaEntity entity = factory.getEntityFromId(_entityId);
				if (entity == null)
					throw new ObviviaException("Server extract was passed an invalid entity ID: " + _entityId);

				ObviviaExtractController extractController = new ObviviaExtractController(getDataService(), connection);
				if (extractController == null)
					throw new ObviviaException("Could not create an Extract Controller object");

				String extractedXML = extractController.extract(extractView, _entityId, _user, true);
				// Image data is written before attachments, so a failing attachment row throws
				// after the XML is already stored; rollback is left to the caller.
				extractController.updateImageDataInDB(dataAPI.getLoadImageId(), _encoding, extractedXML);

				// Write out attachments if any exist
				Hashtable blobHash = extractController.GetBlobHash();
				if (blobHash != null) {
					Enumeration en = blobHash.keys();
					while (en != null && en.hasMoreElements()) {
						String filename = (String) en.nextElement();
						Double rawId = (Double) blobHash.get(filename);
						// Only positive raw ids get an attachment row; a 0 id returned from
						// writeAttachmentRow counts as a failed write.
						if (rawId != null && rawId > 0) {
							double attachmentId = dataAPI.writeAttachmentRow(connection, dataAPI.getLoadImageId(), filename, rawId);
							if (attachmentId == 0)
								throw new ObviviaException("Failed while trying to write attachment information for file name=" + filename + " and raw ID=" + rawId);
						}
					}
				}

				retVal = 1;

				System.out.println(extractedXML);
			}
			extractTimer.Finish("Elapsed time for total extract");
		} catch (Exception e) {
			e.printStackTrace();
			// Uses toString when there is no message, so _errors[0] is never null after a failure.
			_errors[0] = new String(e.getMessage() != null ? e.getMessage() : e.toString());
			return -1;
		}
		_errors[0] = new String("Success");
		return retVal;
	}
}
