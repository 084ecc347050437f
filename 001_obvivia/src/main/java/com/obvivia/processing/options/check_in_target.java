package com.obvivia.processing.options;

import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcessingOptionData;

import java.sql.Statement;
import java.util.Vector;

/**
 * After a clone, releases the target entity's checkout when the current user holds it, optionally
 * only for one product id.
 */
public class check_in_target extends BaseOption {
	
	/* Possible parameters:
	 *   target_prod_id
	 * 
	 * Used for
	 * 		clone post
	 * 
	 * 
	 */
	public void fireProcessingOption(ProcessingOptionData _data) throws ObviviaOptionNotFoundException {
		
		// option event check
		CheckOptionEventSupport("check_in_target", "clone_post", _data);   
		CheckOptionParameters("check_in_target", _data, 16404);
		
		// get entity ID
		Double entityId = _data.getTargetObviviaEntity().getId();	 
		
		try {
			
			boolean checkItIn = false;
			
			// see if we have a parameter
			Double targetProdSpecifier = getParameterDouble(_data, "target_prod_id");
			
				// check to see if we have our prod_id and that the current prod_id matches
			if (targetProdSpecifier == null || (targetProdSpecifier.doubleValue() == 
							                    _data.getTargetObviviaEntity().getProductId().doubleValue()))
			{
						
				// get the user that it should be checked out to (may not be the real one)
				// because we may have checked it out simply to adjust the size of a piece
				Vector infoList = _data.getDataService().GetCheckoutInfo(entityId);
				String userName = null;
				if (infoList != null && infoList.size() > 0) {
					userName = (String)infoList.get(0);
										
				}else {
					// no checkout, just return
					return;
				}
				
				// Unlike check_in, no substitution is made for the server process account; the
				// stored user must be the current user.
				if (_data.getDataService().getUserName().equalsIgnoreCase(userName)) {
						checkItIn = true;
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
					
				}
			} // end prod id passsed, matches parameter or none were specified
			
			
		}
		catch (Exception ex) {
			// Any failure here, SQL or not, surfaces as ObviviaOptionNotFoundException.
			throw new ObviviaOptionNotFoundException("SQL error in processing option analyze_incompletes:" + ex.getMessage());
		}				 		
		
		
	} // end fireProcessingOption
	
} // end class check_in_target
