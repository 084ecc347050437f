package com.obvivia.processing.options;

import com.obvivia.exceptions.ObviviaException;
import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcessingOptionData;
import com.obvivia.utilities.DataUtilities;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class check_out_required extends BaseOption {
	
	/**
	 * Returns normally only when the element's entity or one of its ancestors is checked out to
	 * the current user; otherwise it throws, including when the entity id is missing or not above
	 * zero.
	 */
	public void fireProcessingOption(ProcessingOptionData _data) throws ObviviaOptionNotFoundException {
		
		CheckOptionEventSupport("check_out_required", "load_match", _data);
		CheckOptionParameters("check_out_required", _data, 13);
		
		// the component or one of its ancestors must be checked out to the current user
		
		Double entityId = DataUtilities.getEntityId(_data.getElement());	
		
		String userName = null;
		
		// if we have a value, see if it is checked out to the current user
		if(entityId != null && entityId.doubleValue() > 0)
		{
			
			try {
				userName = getAncestorCheckOutUserName(_data.getConnection(), entityId);
			}
			catch(ObviviaException ex)
			{
				// Lookup errors reject the match the same way a missing checkout does.
				throw new ObviviaOptionNotFoundException (ex.getMessage());
							
			}
			
			
			if(userName != null && userName.equalsIgnoreCase(_data.getDataService().getUserName()))
			{
				// yay, it's checked out to us!
				return;
			}		
		}
		
		// we failed to find the user in the ancestors.
		throw new ObviviaOptionNotFoundException ("The component <" + _data.getElement().getName() + ">" +
					" or an ancestor must be checked out to the current user - " + _data.getDataService().getUserName());

		
	}
	
	/**
	 * START WITH / CONNECT BY PRIOR walks from the entity up through parent_entity_id; returns the
	 * first non-empty username found, or null.
	 */
	public String getAncestorCheckOutUserName(Connection _connection, Double _entityId) throws ObviviaException
	{
		String userName = null;
									
		String sqlSelect = new String("SELECT entity_id, username  FROM\tcheck_out "	+
										" WHERE entity_id IN  ("   +
										"SELECT\tentity_id FROM  prod_entity  START WITH entity_id = "    +
										_entityId    +     
										" CONNECT BY PRIOR parent_entity_id = entity_id)");  
		
		Statement stmt = null;
		try	{
			stmt = _connection.createStatement();                          						
			
			// execute returns true only when the statement yields a result set.
			if (stmt != null && stmt.execute(sqlSelect)) {
				
				ResultSet results = stmt.getResultSet();					
				
				// get through our values
				while (results.next()) {
					// The query has no ORDER BY, so with several checkouts in the chain the user
					// returned is whichever row comes first.
					userName = results.getString("username");
					if(userName != null && userName.length() > 0)
						break;
				}
			}			
		}
		catch(SQLException ex)
		{
			throw new ObviviaException ("Error while executing getAncestorCheckOutUserName : " + ex.getMessage());
		}
		finally
		{
			// closing the statement also closes its result set
			if (stmt != null) {
				// A failing close is ignored so it cannot replace the result or the
				// ObviviaException already thrown.
				try { stmt.close(); } catch (SQLException e) { }
			}
		}
		
		return userName;
	}
} // end class check_out_required
