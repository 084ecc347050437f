/*
 * Finds out who has the processed entity checked out and, when that user is not the controller's
 * current user, sets the component text to that user's name. If there is no check-out row, or the
 * current user holds it, the existing text is left as it is.
 */
package com.obvivia.processing.options;

import com.obvivia.database.DataService;
import com.obvivia.design.ObviviaEntity;
import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcessingOptionData;
import com.obvivia.processing.ObviviaBaseController;

import java.sql.ResultSet;
import java.sql.Statement;

//*****************************************************************************
//				PUBLIC CLASSES
//*****************************************************************************

public class check_out_user extends BaseOption 
{
    /**
	 * @param _data
	 * @throws com.obvivia.exceptions.ObviviaOptionNotFoundException
	 */
	public void fireProcessingOption(ProcessingOptionData _data) throws ObviviaOptionNotFoundException
	{
        CheckOptionEventSupport( getClass().toString(), "extract_attribute", _data );
        CheckOptionParameters( getClass().toString(), _data, 1164 );

		DataService ds = _data.getDataService();
		
		ObviviaBaseController controller = ds.getController();

		// The comparison below uses this controller user, not the data service's user name.
		String user = controller.getCurrentUser();
		ObviviaEntity entity = _data.getObviviaEntity();

		String sqlSelect = new String( "SELECT username " +
										" FROM\tcheck_out " +
										" WHERE entity_id = " + entity.getId() );

		try
		{
			Statement stmt = _data.getConnection().createStatement();
			// execute returns true only when the statement produced a result set, so results are
			// read only in that case.
			if ( stmt != null && stmt.execute( sqlSelect ) )
			{
				ResultSet results = stmt.getResultSet();
				// Only the first row is consulted. With no row, the text is not touched.
				if ( results.next() )
				{
					String checkedOutUser;

					checkedOutUser = results.getString( "username" );

					// The match ignores case, so "Admin" and "admin" count as the same user and
					// the text is left unchanged.
					if ( !checkedOutUser.equalsIgnoreCase( user ) )
					{
						_data.setText( checkedOutUser );						
					}
				}

				results.close();
			}

			stmt.close();
		}
		catch ( Exception ex )
		{
		}
	}

}
