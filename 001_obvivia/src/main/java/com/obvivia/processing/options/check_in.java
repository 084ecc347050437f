package com.obvivia.processing.options;

import com.obvivia.design.ObviviaParameters;
import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcessingOptionData;
import com.obvivia.utilities.DataUtilities;

import java.sql.Statement;
import java.util.Vector;

/**
 * Deletes the check_out row for the element's entity when it is checked out to the current user;
 * with extract=yes, also only when its extra info marks an extract.
 */
public class check_in extends BaseOption {
	
	/* Possible parameters:
	 *   extract
	 *   
	 * Used for
	 * 		load entity post
	 * 		component load post 
	 * 
	 * 
	 */
	public void fireProcessingOption(ProcessingOptionData _data) throws ObviviaOptionNotFoundException {
		
		// option event check
		Vector supportedEvents = new Vector(2);
		supportedEvents.add("load_entity_post");
		supportedEvents.add("comp_load_post");
		CheckOptionEventSupport("check_in", supportedEvents, _data);   
		CheckOptionParameters("check_in", _data, 21);
		
		// if flag is set, we behave a bit differently 
		
		// get entity ID
		Double entityId = DataUtilities.getEntityId(_data.getElement());	 
		
		try {
			
			boolean checkItIn = false;
			boolean checkForExtract = false;
			
			// see if we have a parameter
			ObviviaParameters params = _data.getProcessintOption().getParameters();
			if (params != null) {
				String arg = params.getParameterValueString("extract");
				// Only "yes", in any case, turns on extract checking; other values are ignored.
				if (arg != null && arg.compareToIgnoreCase("yes") == 0) {
					// see if we need to check for extracts
					// we might be working on another task
					// if we found extracts and it isn't us, we shouldn't delete the record
					checkForExtract = true;
				}
			}
			
			
			// get the user that it should be checked out to (may not be the real one)
			// because we may have checked it out simply to adjust the size of a piece
			Vector infoList = _data.getDataService().GetCheckoutInfo(entityId);
			String userName = null;
			if (infoList != null && infoList.size() > 0) {
				// Index 0 is the checkout user and index 1 the additional info.
				userName = (String)infoList.get(0);
				
				// For this account the original checkout user saved on the data service is
				// compared instead.
				if (userName.compareToIgnoreCase("VASONTSERVERPROCESS") == 0) {
					userName = _data.getDataService().getOriginalCheckoutUser();
				}
			}
			
			if (checkForExtract) {
				
				// make sure we found extracts 
				
				// get addiotional data from the table to see if we have one with id </extract>
				String additionalInfo = null;
				if (infoList != null && infoList.size() > 1) {
					additionalInfo = (String)infoList.get(1);				
				}
				
				// if we have additional info and we don't find </extract>, we don't touch
				if (additionalInfo != null) {
					// Upper-cased so "</extract>" matches in any case.
					additionalInfo = additionalInfo.toUpperCase();

					if (additionalInfo.indexOf("</EXTRACT>") > -1) {
						// we found an extract; only check it in if it is ours
						
						if (_data.getDataService().getUserName().equalsIgnoreCase(userName)) {
							checkItIn = true;
						}
		
					}
				}else {
					// Without additional info nothing is checked in while extract checking is on.
					checkItIn = false; // don't do it, one of our guys did a checkout to adjust size
				}
				
				
			}else {
				// just see if we can do it
				if (_data.getDataService().getUserName().equalsIgnoreCase(userName)) {
					checkItIn = true;
				}
			}
			
			
			// do the checkin
			if (checkItIn) {
				
				// build sql statement
				String sqlDelete = new String("DELETE FROM check_out WHERE entity_id = ");
				sqlDelete +=  entityId;
				
				// build in our statement
				Statement stmt = _data.getDataService().getConnection().createStatement();
				
				
				stmt.executeUpdate(sqlDelete);	
	
				stmt.close();		
				
				// clear our forced checkout user name
				_data.getDataService().setOriginalCheckoutUser(null);
			}
			
			
			
		}
		catch (Exception ex) {
			// Any failure here, SQL or not, surfaces as ObviviaOptionNotFoundException.
			throw new ObviviaOptionNotFoundException("SQL error in processing option analyze_incompletes:" + ex.getMessage());
		}				 		
		
		
	} // end fireProcessingOption
	
} // end class check_in
