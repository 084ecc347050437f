/*
 * Serializes entity check-out among asynchronous processes that share the same tables. CheckOut
 * maps the entity to its primary entity and purges old lock rows. It then claims a row in
 * asynch_checkout keyed by primary entity and process id, so one caller at a time inspects a
 * hierarchy. Holding that row, it looks for a server-process check-out on the entity, then its
 * ancestors, then its children. It then performs the check-out through a stored procedure or
 * returns a wait or cancel marker. CheckIn undoes a check-out through another procedure.
 */
package com.obvivia.asynch;

import com.obvivia.api.ObviviaBaseAPI;
import com.obvivia.exceptions.ObviviaException;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;

public class ProcessSynchronizer {
	
	/**
	 * Returns the user name that the check-out procedure reports as the previous holder. The date
	 * out-parameter is fetched but not kept, and the process id only appears in the debug text.
	 * Any failure is printed and yields null. Being synchronized, it never runs on two threads of
	 * the same instance at once.
	 */
	private synchronized String callCheckOutProcedure(ObviviaBaseAPI _api, Double _processID, Double _entityID)
	{		
		String previousUserName = null;
		CallableStatement pStmt = null;	
		try {
			pStmt = _api.connection.prepareCall("{call ASYNCHPROCESSES.Process_checkout ( ?, ?, ?)}");	
			pStmt.setDouble(1, _entityID.doubleValue());
			pStmt.registerOutParameter(2, java.sql.Types.VARCHAR);			
			pStmt.registerOutParameter(3, java.sql.Types.DATE);	
			pStmt.execute();				
			previousUserName = pStmt.getString(2);
			pStmt.getTimestamp(3);			
			pStmt.close();	
			_api.dataAPI.debugOut("ProcessSynchronizer checked out EntityID " + _entityID + " for process ID " + _processID);
		} catch (Exception ex) {
			System.out.println("Could not call stored procedure for check out. Error occurred while calling stored procedure - ASYNCH_LOAD_CHECKOUT  " + ex.getMessage());		
		} finally {
			try {
				if( pStmt != null ) pStmt.close();
			} catch (SQLException e) {
				//do nothing 
			}				
		}
		return previousUserName;
	}
	
	// Returns the previous check-out user name, or "WAITWAITWAIT" / "CANCELCANCELCANCEL"
	// when another server process already holds a check-out in this hierarchy.
	public String CheckOut(ObviviaBaseAPI _api, Double _processID, Double _entityID) throws ObviviaException {
		String previousUserName = "";
		// Null or non-positive ids skip all work and return the empty string. A primary id of 0
		// means no prod_entity row was found or the query failed, so no lock row can be keyed and
		// the call aborts.
		if (_entityID != null && _processID != null && _processID > 0 && _entityID > 0) {
			double primaryEntityID = this.getPrimaryEntityId(_api.connection, _entityID);
			if (primaryEntityID == 0) {
				throw new ObviviaException("Error while trying to checkout entity " + _entityID + " in ProcessSynchronizer.CheckOut line 130. Cannot determine primary entity ID. Contact Obvivia tech support with this error message");
			}
			try {
				// Purging old lock rows first stops a row left by a process that never released it
				// from blocking lockCheckout indefinitely.
				this.clearStaleCheckouts(_api.connection);
				Double dblCheckedOutID = null;
				//attempt to register in the checkout table to hold the checkout; retries until we get the lock or the attempts run out.
				this.lockCheckout(_api, primaryEntityID, _processID);
				// The searches run from narrowest to widest and stop at the first non-zero id. For
				// example, if the entity has no server check-out but its parent does, the ancestor
				// search returns the parent's id and the child search is skipped.
				dblCheckedOutID = findServerCheckOut(_api, _entityID);
				if (dblCheckedOutID == null || dblCheckedOutID.doubleValue() == 0) 
				dblCheckedOutID = findAncestorServerCheckOut(_api, _entityID);
				if (dblCheckedOutID == null || dblCheckedOutID.doubleValue() == 0) 
				dblCheckedOutID = findChildServerCheckOut(_api, _entityID);
				// No server process holds anything in this hierarchy, so the check-out is
				// performed and the lock row is freed at once.
				if (dblCheckedOutID == null || dblCheckedOutID.doubleValue() == 0) {
					previousUserName = this.callCheckOutProcedure(_api, _processID, _entityID);
					this.releaseCheckout(_api.connection, primaryEntityID, _processID);
				} else if (_api.dataAPI.checkForCancel(_processID))
					previousUserName = "CANCELCANCELCANCEL";
				else {
					// The lock row is freed before the status write, so other callers waiting in
					// lockCheckout can proceed while this caller reports the wait marker.
					this.releaseCheckout(_api.connection, primaryEntityID, _processID);
					_api.dataAPI.writeStatusMessageToDB(_processID, "Another user or process is currently loading into this heirarchy. Waiting for simultaneous load to complete. ", 7);
					previousUserName = "WAITWAITWAIT";
				} 
			} catch (Exception exc) {
				// Any failure, including lockCheckout running out of attempts, is rethrown as the
				// declared exception with the underlying message appended. The finally block then
				// deletes the lock row on every path.
				throw new ObviviaException("Error while trying to checkout entity " + _entityID + " in ProcessSynchronizer.CheckOut line 153. Cannot proceed. Contact Obvivia tech support with this error message: " + exc.getMessage());
			} finally {
				//release our checkout lock
				this.releaseCheckout(_api.connection, primaryEntityID, _processID);
			} 
		} 
		return (previousUserName == null) ? "" : previousUserName;
	}

	/**
	 * Passes the stored previous user, or an empty string when it is null or empty. Errors are
	 * printed and swallowed, so the caller cannot tell whether the check-in took effect.
	 */
	public synchronized void CheckIn(ObviviaBaseAPI _api, Double _processID, Double _entityID, String previousCheckOutUser) {
		PreparedStatement pStmt = null;	
		try {
			pStmt = _api.connection.prepareCall("{call ASYNCHPROCESSES.Process_Checkin ( ?, ?)}");	
			pStmt.setDouble(1, _entityID);
			if (previousCheckOutUser != null && previousCheckOutUser.length() > 0) pStmt.setString(2, previousCheckOutUser);
			else pStmt.setString(2, "" );	
			pStmt.execute();
			pStmt.close();	
			_api.dataAPI.debugOut("ProcessSynchronizer checked in EntityID " + _entityID + " for process ID " + _processID);
		} catch (Exception ex) {
			System.out.println("The following message only indicates an error for already existing content. New content will always produce this message but it is meaningless");
			System.out.println("Could not call stored procedure for check out. Error occurred while calling stored procedure - ASYNCH_LOAD_CHECKIN  " + ex.getMessage());		
		} finally {
			try {
				if( pStmt != null ) pStmt.close();
			} catch (SQLException e) {
				//do nothing 
			}				
		}
	}
	
	/**
	 * Returns the entity id from the CHILD_CHECKED_OUT procedure only when it is non-zero and the
	 * reported user equals the server-process name, ignoring case. A null api, a zero id, another
	 * user or any exception yields null.
	 */
	private Double findChildServerCheckOut(ObviviaBaseAPI _api, Double _entityId) throws ObviviaException {
		Double retVal = null;
		if (_api != null) {
			CallableStatement pStmt = null;
			try {
				double checkedOutEntityId = 0;
				pStmt = _api.connection.prepareCall("{call CHILD_CHECKED_OUT( ?, ?, ?, ?)}");
				pStmt.setDouble(1, _entityId.doubleValue());
				pStmt.setString(2, "");
				pStmt.registerOutParameter(3, java.sql.Types.NUMERIC);
				pStmt.registerOutParameter(4, java.sql.Types.VARCHAR);
				pStmt.execute();
				checkedOutEntityId = pStmt.getDouble(3);
				if (checkedOutEntityId != 0) {
					String checkedOutUser = pStmt.getString(4);
					if (checkedOutUser != null && checkedOutUser.equalsIgnoreCase("VASONTSERVERPROCESS"))
						retVal = new Double(checkedOutEntityId);
				} 
				pStmt.close();
			}catch (Exception e) {}
		} 
		return retVal;
	}

	/**
	 * Checks for a server-process check-out on exactly this entity. Only the first row is read and
	 * only an id above 0 is returned. No row, or an SQL error logged through debugOut, gives null.
	 */
	private Double findServerCheckOut(ObviviaBaseAPI _api, Double _entityId) {
		Double retVal = null;
		String sqlSelect = new String("SELECT entity_id  FROM\tcheck_out  WHERE username = 'VASONTSERVERPROCESS'  AND entity_id = " + _entityId.toString());
		Statement stmnt = null;
		ResultSet rs = null;
		try {
			stmnt = _api.connection.createStatement();
			if (stmnt != null && stmnt.execute(sqlSelect)) {
				rs = stmnt.getResultSet();
				if (rs.next()) {
					double entityID = rs.getDouble(1);
					if (entityID > 0) retVal = new Double(entityID); 
				} 
				rs.close();
			}
			stmnt.close();
		} catch (SQLException ex) {
			_api.dataAPI.debugOut("Error in LoadSynchronizer.getAncestorObviviaLoadCheckOut: " + ex.getMessage());
		} finally {
			try {
				if (rs != null) rs.close(); 
			} catch (SQLException error) {}
			try {
				if (stmnt != null) stmnt.close();
			} catch (SQLException error) {}
		} 
		return retVal;
	}
	
	private Double findAncestorServerCheckOut(ObviviaBaseAPI _api, Double _entityId) {
		Double retVal = null;
		// CONNECT BY PRIOR parent_entity_id = entity_id walks from the start entity up through
		// each parent to the root, so the entity itself is included. For a chain 30 -> 20 -> 10
		// starting at 30, the set is 30, 20 and 10, and the id from the first server check-out row
		// among them is returned.
		String sqlSelect = new String("SELECT entity_id  FROM\tcheck_out  WHERE username = 'VASONTSERVERPROCESS'  AND entity_id IN  (SELECT\tentity_id FROM  prod_entity  START WITH entity_id = " + _entityId.toString() + " CONNECT BY PRIOR parent_entity_id = entity_id)");
		Statement stmnt = null;
		ResultSet rs = null;
		try {
			stmnt = _api.connection.createStatement();
			if (stmnt != null && stmnt.execute(sqlSelect)) {
				rs = stmnt.getResultSet();
				if (rs.next()) {
					double entityID = rs.getDouble(1);
					if (entityID > 0) retVal = new Double(entityID);	
				} 
				rs.close();
			} 
			stmnt.close();
		} catch (SQLException ex) {
			_api.dataAPI.debugOut("Error in LoadSynchronizer.getAncestorObviviaLoadCheckOut: " + ex.getMessage());
		} finally {
			try {
				if (rs != null) rs.close();
			} catch (SQLException error) {}
			try {
				if (stmnt != null) stmnt.close(); 
			} catch (SQLException error) {}
		} 
		return retVal;
	}

	private boolean isAncestor(ObviviaBaseAPI _api, Double _ancestorEntityId, Double _possibleDescendantEntityID) {
		System.out.println("          About to call isAncestor with _ancestorEntityId = " + _ancestorEntityId + " _possibleDescendantEntityID = " + _possibleDescendantEntityID);
		boolean retVal = false;
		// Counts whether the candidate ancestor lies on the upward path from the possible
		// descendant, using the same walk as the ancestor search. A count above 0 gives true, so
		// an entity counts as its own ancestor.
		String sqlSelect = new String("SELECT count(entity_id)  FROM\tprod_entity  WHERE entity_id = " + _ancestorEntityId + " AND entity_id IN " + " (SELECT\tentity_id FROM " + " prod_entity " + " START WITH entity_id = " + _possibleDescendantEntityID.toString() + " CONNECT BY PRIOR parent_entity_id = entity_id)");
		Statement stmnt = null;
		ResultSet rs = null;
		try {
			stmnt = _api.connection.createStatement();
			if (stmnt != null && stmnt.execute(sqlSelect)) {
				rs = stmnt.getResultSet();
				if (rs.next()) {
					int count = rs.getInt(1);
					if (count > 0) retVal = true; 
				} 
				rs.close();
			} 
			stmnt.close();
		} catch (SQLException ex) {
			_api.dataAPI.debugOut("Error in LoadSynchronizer.isAncestor: " + ex.getMessage());
		} finally {
			try {
				if (rs != null) rs.close(); 
			} catch (SQLException error) {}
			try {
				if (stmnt != null) stmnt.close(); 
			} catch (SQLException error) {}
		} 
		System.out.println("          About to return from call to isAncestor with retval = " + retVal);
		return retVal;
	}
	
	/**
	 * Inserts and commits a lock row, so other connections see it at once. An insert that throws
	 * leaves rowcount at 0, and the loop sleeps 5 seconds before retrying. After 50 failed
	 * attempts, roughly 250 seconds, it throws rather than returning false, so the return value is
	 * only ever true.
	 */
	private boolean lockCheckout(ObviviaBaseAPI _api, double primaryEntityID, double asynchID) throws ObviviaException {
		boolean locked = false;
		int attemptCounter = 0;
		try {
			while (!locked && attemptCounter < 50) {
				int rowcount = 0;
				String cmd = "INSERT INTO asynch_checkout (primary_entity_id, asynch_id, time_stamp ) VALUES ( ?, ?, ? )";
				PreparedStatement pstmt = null;
				try {
					pstmt = _api.connection.prepareStatement(cmd);
					pstmt.setDouble(1, primaryEntityID);
					pstmt.setDouble(2, asynchID);
					pstmt.setTimestamp(3, new Timestamp((new Date()).getTime()));
					rowcount = pstmt.executeUpdate();
					_api.connection.commit();
				} catch (Exception e) {
					System.out.println("Error while in ProcessSynchronizer.LockCheckout - this is normal if we cannot lock the checkout :" + e.getMessage());
				} finally {
					if (pstmt != null) try {
						pstmt.close();
					} catch (SQLException e) {}
				} 
				if (rowcount > 0) {
					locked = true;
				} else if (rowcount == 0) {
					try {
						Thread.sleep(5000L);
						Thread.yield();
					} catch (Exception e) {}
					attemptCounter++;
				} 
			} 
		} catch (Exception ex) {
			throw new ObviviaException("Error in LockCheckout: " + ex.getMessage());
		} 
		if (!locked) throw new ObviviaException("Error while trying to lock process for checkout. Cannot proceed. Contact Obvivia tech support with this error message"); 
		return locked;
	}
	
	private boolean clearStaleCheckouts(Connection connection) {
		Statement stmnt = null;
		try {
			// In database date arithmetic, SYSDATE minus 0.01 is a hundredth of a day earlier, so
			// rows stamped more than about 14.4 minutes ago are deleted.
			String deleteSql = "DELETE FROM\tasynch_checkout WHERE time_stamp < SYSDATE - 0.01 ";
			stmnt = connection.createStatement();
			stmnt.execute(deleteSql);
			connection.commit();
			return true;
		} catch (Exception exc) {
			System.out.println("################## Could not unlock Checkout system #####################");
			return false;
		} finally {
			try {
				if (stmnt != null) stmnt.close();
			} catch (SQLException error) {}
		} 
	}

	private boolean releaseCheckout(Connection connection, double primaryEntityID, double asynchID) {
		Statement stmnt = null;
		try {
			// Deletes by primary entity and asynch id, so only the row this process inserted is
			// removed.
			String deleteSql = "DELETE FROM\tasynch_checkout WHERE primary_entity_id = " + primaryEntityID + " AND asynch_id = " + asynchID;
			stmnt = connection.createStatement();
			// Deleting no rows is not an error, which lets CheckOut call this again in its finally
			// block after an earlier release.
			stmnt.executeUpdate(deleteSql);
			connection.commit();
			return true;
		} catch (Exception exc) {
			System.out.println("################## Could not unlock Checkout system #####################");
			return false;
		} finally {
			try {
				if (stmnt != null) stmnt.close();
			} catch (SQLException error) {}
		} 
	}

	/**
	 * Returns 0 when no row exists, when the column is SQL NULL (getDouble gives 0), or when the
	 * query fails. CheckOut treats 0 as failure.
	 */
	private double getPrimaryEntityId(Connection _connection, Double _entityId) {
		double primaryEntityID = 0;
		String selectSQL = new String("SELECT primary_entity_id FROM prod_entity WHERE entity_id = " + _entityId);
		Statement select = null;
		ResultSet results = null;
		try {
			select = _connection.createStatement();
			if (select.execute(selectSQL)) {
				results = select.getResultSet();
				if (results.next()) primaryEntityID = results.getDouble(1);
				results.close();
				select.close();
			} 
		} catch (Exception e) {
			System.out.println("Error while trying to get primary entity id in ProcessSynchronizer.GetPrimaryEntityID : " + e.getMessage());
		} finally {
			try {
				if (results != null) results.close();
			} catch (SQLException error) {}
			try {
				if (select != null) select.close();
			} catch (SQLException error) {}
		} 
		return primaryEntityID;
	}	
}
