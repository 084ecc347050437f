/*
 * Checks the target entity out to the current user in the check_out table, and removes any
 * check-out that another user holds. If the target_prod_id parameter is set and does not equal the
 * target entity's product id, the method returns and changes nothing. If the current user already
 * holds the check-out, the method also returns without a change. Otherwise it deletes the existing
 * row and then inserts a new one, so there is at most one row per entity from this path. Any
 * failure surfaces as ObviviaOptionNotFoundException.
 */
package com.obvivia.processing.options;

import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcessingOptionData;

import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Vector;

public class check_out_target extends BaseOption
{
    public void fireProcessingOption(ProcessingOptionData _data) throws ObviviaOptionNotFoundException
	{
        CheckOptionEventSupport( "check_out_target", "clone_post", _data );
        CheckOptionParameters( "check_out_target", _data, 16412 );

        // The id comes from the target entity, not from getObviviaEntity(), and it keys both the
        // delete and the insert.
        Double entityId = _data.getTargetObviviaEntity().getId();

        try
        {
            boolean checkItIn = false;
            String  userName  = null;
       
            Double  targetProdSpecifier = getParameterDouble( _data, "target_prod_id" );
            // For example, a parameter of 5.0 against a product id of 7.0 returns here, while a
            // missing parameter lets every product through.
            if ( targetProdSpecifier != null && targetProdSpecifier.doubleValue() != _data.getTargetObviviaEntity().getProductId().doubleValue() )
                return;

            // check for existing entry in check out table
            Vector infoList = _data.getDataService().GetCheckoutInfo( entityId );
            if ( infoList != null && infoList.size() > 0)
            {
                checkItIn = true;
                // Only the first element, the user name, is read. With no existing row, userName
                // stays null and equalsIgnoreCase(null) is false, so the check-out goes ahead.
                userName  = (String) infoList.get( 0 );
            }

            //if the user executing the clone is the same as the one in check_out, we can just leave it there.
            if ( _data.getDataService().getUserName().equalsIgnoreCase( userName ) )
                return;

            // Any existing record belongs to another user; junk it.
            if ( checkItIn )
            {
                // delete current entry
                String sqlDelete = new String( "DELETE FROM check_out WHERE entity_id = "+ entityId );
                Statement stmt = _data.getDataService().getConnection().createStatement();
                stmt.executeUpdate( sqlDelete );
                stmt.close();
            }

            // Check it out to the current user
            String cmd = "INSERT INTO check_out (entity_id, check_out_date, username ) VALUES ( ?,?,? )";

            PreparedStatement pstmt = _data.getConnection().prepareStatement( cmd );
            pstmt.setDouble(    1, entityId );
            // The check-out date is the data service's create date, not the clock at the moment of
            // the insert.
            pstmt.setTimestamp( 2, _data.getDataService().getCreateDate() );
            pstmt.setString(    3, _data.getDataService().getUserName() );
            pstmt.executeUpdate();
            pstmt.close();

		}
		catch( Exception ex )
        {
            // Every exception inside the try, including a lookup failure, is wrapped here, and
            // only its message is kept.
            throw new ObviviaOptionNotFoundException( "SQL error in processing option check_out_target:" + ex.getMessage() );
		}
	}


}
