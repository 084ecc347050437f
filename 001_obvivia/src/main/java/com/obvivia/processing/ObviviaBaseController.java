package com.obvivia.processing;

import com.obvivia.database.DataService;
import com.obvivia.design.PointerInfo;
import com.obvivia.design.ResortRecord;
import com.obvivia.design.ObviviaComponent;
import com.obvivia.design.ObviviaEntity;
import com.obvivia.exceptions.ObviviaCheckOutException;
import com.obvivia.exceptions.ObviviaException;
import com.obvivia.exceptions.ObviviaSimultaneousLoadException;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.TreeMap;
import java.util.Vector;

/**
 * shared setup and checkout or ownership checks for the processing controllers; subclasses must
 * call initialize before using connection or dataAPI
 */
public class ObviviaBaseController {

	/**
	 * the processing manager
	 */
	protected ObviviaProcessorManager manager = null;

	/**
	 * the data service to use
	 */
	protected DataService dataAPI = null;

	/**
	 * the current user 
	 */
	protected String currentUser = null;

	/**
	 * the connection to use
	 */
	protected Connection connection = null;
	
	private boolean validation;

	/**
	 * initialize the controller
	 * @param _dataAPI - the data service to use
	 * @param _connection  - the database connection to use
	 */
	protected void initialize(DataService _dataAPI, Connection _connection) {
		this.manager = new ObviviaProcessorManager();
		this.dataAPI = _dataAPI;

		//  make sure the stored item table is empty
		this.dataAPI.emptyStoredItemTable();

		this.connection = _connection;

		this.manager.setConnection(this.connection);
		this.manager.setDataService(this.dataAPI);

		// dataAPI keeps a reference back to this controller
		this.dataAPI.setController(this);
		this.sortedMapResortEntities = new TreeMap();
	}

	/**
	 * set the current user
	 * @param _currentUser - the user
	 */
	protected void setCurrentUser(String _currentUser) {
		this.currentUser = _currentUser;
		//also set the context in the db session. 
		if (currentUser != null && connection != null) {
			// the database session user is set only when both the user and the connection are
			// present
			setDBUserName(connection,currentUser);
		}
	
	}
	
	
	/** 
	 * sets the userName in the DB session context.
	 * 
	 * @param db Connection - database connection to use
	 * @param userName String - the username to assign to the session
	 * 
	 * @return boolean - true if successful
	 */
	protected boolean setDBUserName( Connection db, String userName )
	{
	
		int storedProcResult = -1;
		boolean retVal = false;
		
		try {
			CallableStatement pStmt = db.prepareCall("{? = call GLOBAL_SETTINGS.Set_Username(?)}");
	
			pStmt.registerOutParameter( 1, java.sql.Types.INTEGER );
	
			pStmt.setString( 2,userName );
	
			pStmt.execute();
			storedProcResult = pStmt.getInt( 1);
	
			// only a procedure result of 1 counts as success; a SQL error is logged and returns
			// false
			if ( storedProcResult == 1 ) {
				retVal = true;
			}
			pStmt.close();
		}
		catch( SQLException sqlEx ) {
			this.dataAPI.debugOut(sqlEx);
		}
		return retVal;
	}

	/**
	 * get the current user
	 * @return the current user
	 */
	public String getCurrentUser() {
		return this.currentUser;
	}

	/**
	 * get the pointee entity id
	 * @param _component - the component that has the pointer info
	 * @param _text - the text to match to
	 * @param _clientKey - the client key to match to
	 * @param _primaryEntityId - the id of the primary entity these entities belong to
	 * @return the entity id of the pointee
	 * @throws ObviviaException
	 */
	public Double getPointeeEntityId(ObviviaComponent _component, String _text, String _clientKey, double _primaryEntityId) throws ObviviaException {
		Double pointeeEntityId = null;

		Vector pointees = _component.getPointerInfoList();

		if (pointees != null) {
			for (int nI = 0; nI < pointees.size(); nI++) {
				PointerInfo pointerInfo = (PointerInfo)pointees.get(nI);
				if (pointerInfo != null) {
					String linkCriteria = pointerInfo.getLinkCriteria();
					if (linkCriteria != null) {
						// pointers are tried in list order and the first non-null match wins; "ck"
						// matches by client key and "rt" by raw text
						if (linkCriteria.equalsIgnoreCase("ck")) {
							if (_clientKey != null && _clientKey.length() > 0) {
								pointeeEntityId = this.dataAPI.getEntityIdOfPointeeByClientKey(this.connection, _clientKey, _primaryEntityId, pointerInfo);
								if (pointeeEntityId != null) {
									break;
								}
							}
						}
						else if (linkCriteria.equalsIgnoreCase("rt")) {
							if (_text != null && _text.length() > 0) {
								pointeeEntityId = this.dataAPI.getEntityIdOfPointeeByRawText(this.connection, _text, _primaryEntityId, pointerInfo);
							}
							// for "rt", a null or empty _text leaves pointeeEntityId as left by
							// the previous pointer, which is null because a non-null value would
							// have ended the loop
							if (pointeeEntityId != null) {
								break;
							}
						}
					}
				}
			}
		}
		return pointeeEntityId;
	}

	/**
	 * get the checked out user of an ancestor (parent or greater)
	 * @param _entityId - the id of the entity to check
	 * @return the user it is checked out to
	 * @throws ObviviaSimultaneousLoadException
	 * @throws ObviviaCheckOutException
	 */
	public String getAncestorCheckOutUser(double _entityId) throws ObviviaSimultaneousLoadException, ObviviaCheckOutException {
		// an empty string means no checkout was found
		String retVal = "";

		String sqlSelect = new String(new StringBuffer("SELECT username ")
		.append(" FROM\tcheck_out ")
		.append(" WHERE entity_id IN ")
		.append(" (SELECT\tentity_id FROM  prod_entity ")
		.append(" START WITH entity_id = ").append(_entityId)
		.append(" CONNECT BY PRIOR parent_entity_id = entity_id)")
		.toString());
		try {
			Statement stmt = connection.createStatement();
			if ( stmt != null
					&& stmt.execute(sqlSelect) ) {
				 
				ResultSet results = stmt.getResultSet();

				// when several ancestors are checked out, the last row returned wins, and the
				// query sets no row order
				while ( results.next() ) {
					String checkedOutUser = results.getString("username");
					if (checkedOutUser != null) {
						retVal = checkedOutUser;
					}
				}

				results.close();
			}
			stmt.close();
		}
		catch (SQLException ex) {
			this.dataAPI.debugOut(ex);
			throw new ObviviaCheckOutException("Check out error - cannot determine ancestor checkout");
		}
		return retVal;
	}


	
	/**
	 * throws unless verify_ownership returns nonzero for currentUser; a SQL error leaves the
	 * result at 0, so it is treated as not owned
	 */
	public void verifyOwnership(double _entityId)  throws ObviviaCheckOutException {
		 	CallableStatement stmnt = null;
		 	int nRetVal = 0;
	    	try {   	
	    		stmnt = this.connection.prepareCall("{? = call verify_ownership( ?, ? )}");
	    		stmnt.setDouble(2, _entityId);
	    		stmnt.setString(3, currentUser);
	    		stmnt.registerOutParameter(1,java.sql.Types.INTEGER);
	   	         stmnt.executeUpdate();
	   	         nRetVal = stmnt.getInt(1);
	   	        stmnt.close();
	    	}
	    	catch(SQLException e) {}
			finally {
            	try {
                    if( stmnt != null ) {
                    	stmnt.close();
                    }
                }
                catch( SQLException sqlEx ) {}
			}
	    	
	    	if ((nRetVal == 0)) {
				throw new ObviviaCheckOutException(new StringBuffer("Ownership error - Primary entity ID is not owned by user ").append(currentUser).toString());
			}
				
	}

	/**
	 * throw an error if an ancestor is checked out to someone else
	 * @param _entityId - the entity id to check
	 * @throws ObviviaSimultaneousLoadException
	 * @throws ObviviaCheckOutException
	 */
	public void getAncestorCheckOutStatus(double _entityId) throws ObviviaSimultaneousLoadException, ObviviaCheckOutException {

		//  first check all of the ancestors (parent + greater) for the checkout status.  
		//  If any are checked out to a different user, throw a ObviviaCheckOutException .
		String checkedOutUser = this.getAncestorCheckOutUser(_entityId);
		if ((checkedOutUser != null) && (checkedOutUser.length() > 0) && (!checkedOutUser.equalsIgnoreCase(this.currentUser)) && (!checkedOutUser.equalsIgnoreCase("VASONTSERVERPROCESS"))) {
			throw new ObviviaCheckOutException(new StringBuffer("Check out error - Ancestor entity ID is checked out to user ")
			.append(checkedOutUser).toString());
		}
	}

	/**
	 * get the descendant user who has it checked out
	 * @param _entityId - the entity id to check
	 * @return the user has it checked out
	 * @throws ObviviaSimultaneousLoadException
	 * @throws ObviviaCheckOutException
	 */
	public String getDescendantChildCheckOutUser(double _entityId) throws ObviviaSimultaneousLoadException, ObviviaCheckOutException {
		String retVal = "";

		if (this.connection != null) {

			CallableStatement pStmt = null;
			try {
				double checkedOutEntityId = 0;

				pStmt = this.connection.prepareCall("{call CHILD_CHECKED_OUT( ?, ?, ?, ?)}");

				pStmt.setDouble(1,_entityId);
				pStmt.setString(2,this.currentUser);
				pStmt.registerOutParameter(3,java.sql.Types.NUMERIC);
				pStmt.registerOutParameter(4,java.sql.Types.VARCHAR);

				pStmt.execute();

				//  a nonzero entity id means a child entity is checked out
				checkedOutEntityId = pStmt.getDouble( 3);
				// the procedure reports the checked-out child through a nonzero id in out
				// parameter 3 and its user in parameter 4; any exception raises a checkout error
				if (checkedOutEntityId != 0) {
					String checkedOutUser = pStmt.getString( 4 );
					if (checkedOutUser != null) {
						retVal = checkedOutUser;
					}
				}
				pStmt.close();
			}
			catch( Exception e ) {
				throw new ObviviaCheckOutException("Check out error - cannot determine descendant checkout");
			}
		}
		return retVal;
	}

	public void getDescendantChildCheckOutStatus(double _entityId) throws ObviviaSimultaneousLoadException, ObviviaCheckOutException {

		//  next check all of the descendants (child, grandchildren,...) to see if they are checked out.  If they are, thrown an exception
		String checkoutUser = this.getDescendantChildCheckOutUser(_entityId);
		if ((checkoutUser != null) && (checkoutUser.length() > 0)) {
			// a descendant held by the load account is reported as a simultaneous load rather than
			// a checkout, and it takes priority over the current-user comparison
			if (checkoutUser.equalsIgnoreCase("ObviviaLoadAdmin")) {
				throw new ObviviaSimultaneousLoadException("Check out error - Descendant entity is currently being loaded");
			}
			else if (!checkoutUser.equalsIgnoreCase(this.currentUser)) {
				throw new ObviviaCheckOutException(new StringBuffer("Check out error - Descendant entity is checked out to user ")
												.append(checkoutUser).toString());
			}
		}
	}

	
	/**
	 * throw an error if a descendant or ancestor is checked out to someone else or the entity is not owned by the current user
	 * @param _entity   -the entity to check
	 * @throws ObviviaException
	 */
	public void verifyCheckOutStatus(ObviviaEntity _entity) throws ObviviaException {
	
		if (_entity == null) {
			throw new ObviviaException("Check out error - cannot determine checkout");
		}
		// descendants are checked first, then ancestors, then ownership; the first failing check
		// throws and stops the rest
		getDescendantChildCheckOutStatus(_entity.getId());
		getAncestorCheckOutStatus(_entity.getId());
		verifyOwnership(_entity.getId());

		return;
	}

	/**
	 * define error message if The server process has cancelled
	 * @param _procType  - the process type
	 * @return the error message
	 */
	public static String getServerCancelError(String _procType) {
		return new StringBuffer("Server ").append(_procType).append(" cancelled at user's request!").toString();
	}

	/**
	 * return if the user cancels the process
	 * @param _procType  - the process type
	 * @return the error message
	 */
	public static String getCancelError(String _procType) {
		return new StringBuffer(String.valueOf(_procType)).append(" cancelled at user's request!").toString();
	}

	/**
	 * define the generic error message
	 * @param _procType the process type
	 * @return the error message
	 */
	public static String getGenericError(String _procType) {
		return new StringBuffer(String.valueOf(_procType)).append(" could not process the submitted XML!").toString();
	}

	/**
	 * @return the isValidation
	 */
	public boolean isValidation() {
		return validation;
	}

	/**
	 * @param isValidation1 the isValidation to set
	 */
	public void setValidation(boolean isValidation1) {
		this.validation = isValidation1;
	}
	
	// TreeMap of parent entity IDs to their resort requests, which keeps the requests sorted and free of duplicates.
	// first level is keyed by parent entity ID; each value is a TreeMap of ResortRecords keyed by nav order
	protected TreeMap sortedMapResortEntities;

	public TreeMap getSortedMapResortEntities() {
		return sortedMapResortEntities;
	}

	public void setSortedMapResortEntities(TreeMap sortedMapResortEntities) {
		this.sortedMapResortEntities = sortedMapResortEntities;
	}
	
	/**
	 * the first record for a parent and nav order is kept; later duplicates are ignored, and each
	 * parent's records iterate in nav-order order
	 */
	public void AddResortEntityEntry(ResortRecord resortRecord) {
		
		// For the parent entity id do we have entry ?
		TreeMap subMap = (TreeMap)sortedMapResortEntities.get(resortRecord.getParentEntityId());
		if (subMap == null) {
			subMap = new TreeMap();
			subMap.put(resortRecord.getNavOrder(), resortRecord);
			sortedMapResortEntities.put(resortRecord.getParentEntityId(), subMap);
		} else {
			// entry exists for the parent entity id, check if the nav order exists as well
			if (subMap.get(resortRecord.getNavOrder()) == null) {
				subMap.put(resortRecord.getNavOrder(), resortRecord);
			}
		}
		
	}
	
	/**
	 * @return the manager
	 */
	public ObviviaProcessorManager getManager() {
		return manager;
	}
	
	
}
