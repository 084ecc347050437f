/*
 * After an entity or a whole load completes, sets the primary entity's entity_status_date row in
 * prod_entity to the data service's create date. The update runs only for a positive primary
 * entity id, and errors from preparing or running it are ignored.
 */
package com.obvivia.processing.options;

import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcessingOptionData;
import com.obvivia.utilities.DataUtilities;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Vector;

public class load_change_primary_date extends BaseOption
{

    public load_change_primary_date() {}

    public void fireProcessingOption(ProcessingOptionData _data)
        throws ObviviaOptionNotFoundException
    {
        Vector supportedEvents = new Vector(2);
        supportedEvents.add("load_entity_post");
        supportedEvents.add("load_post");
        CheckOptionEventSupport("load_change_primary_date", supportedEvents, _data);
        CheckOptionParameters("load_change_primary_date", _data, 21);
        // The primary entity id is read from the element, and a value of zero or less skips the
        // update.
        Double primaryEntityId = new Double(DataUtilities.getPrimaryEntityId(_data.getElement()));
        if(primaryEntityId != null && primaryEntityId.doubleValue() > 0.0D)
        {
            PreparedStatement pstmt = null;
            try
            {
                // The statement is parameterised, so the timestamp and the id are bound, not
                // concatenated.
                String sqlUpdate = "UPDATE prod_entity SET " + "entity_status_date = ? " + "WHERE " + "entity_id= ?";
                pstmt = _data.getConnection().prepareStatement(sqlUpdate);
                pstmt.setTimestamp(1, _data.getDataService().getCreateDate());
                pstmt.setDouble(2, primaryEntityId.doubleValue());
                pstmt.executeUpdate();
            }
            catch(Exception exception) { }
            finally
            {
                // The finally block closes the statement whether or not the update succeeded, and
                // it also ignores errors from close.
                try
                {
                    if(pstmt != null)
                        pstmt.close();
                }
                catch(SQLException e) { }
            }
        }
    }
}
