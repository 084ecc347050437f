/*
 * Shows, for a pointee entity in the navigator, the abbreviation of each product that owns a
 * pointer to it. It selects prod_id values from prod_entity rows joined to raw_pointer rows whose
 * entity_id is the current entity. Each product id is passed to the inherited DisplayIt, which
 * rewrites the display text once per row. Position and delimiter are read once before the query
 * and reused for every row.
 */
package com.obvivia.processing.options;

import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcessingOptionData;

import java.sql.ResultSet;
import java.sql.Statement;

/**
 * This will display a collection of pointers for a particular pointee.
 */
public class pointee_display_pointer_collection extends pointer_display_pointee_collection
{
    @Override
	public void fireProcessingOption(ProcessingOptionData _data) throws ObviviaOptionNotFoundException
    {
          //Make sure we support this event
          CheckOptionEventSupport("pointee_display_pointer_collection","navigator_display", _data);
          CheckOptionParameters("pointee_display_pointer_collection",_data,1160);


         boolean isAfter = GetIsPostionAfter(_data);
         String delimiter = GetDelimiter(_data);
         
 		String selectSQL = new String( new StringBuffer("SELECT pe.prod_id as prodId ")
                                             .append("FROM prod_entity pe, raw_pointer rp ")
                                             .append("WHERE rp.entity_id = ").append(_data.getObviviaEntity().getId())
                                             .append(" AND rp.raw_id = pe.raw_id").toString());

         try
         {
            Statement select = _data.getConnection().createStatement();
            if (select.execute(selectSQL))
            {
                ResultSet results = select.getResultSet();
                while (results.next())
                {
                    Double prodId = new Double(results.getDouble("prodId"));
                    // DisplayIt reads the text it just set, so each row wraps the previous result.
                    // With position after, original "X", delimiter "," and abbreviations A then B,
                    // the text becomes "X,A" and then "X,A,B".
                    DisplayIt(_data, prodId, isAfter, delimiter);
                }
                results.close();
            }
            select.close();
        }
        catch(Exception e)
        {
            throw new  ObviviaOptionNotFoundException("Error in processing option pointee_display_pointer_collection: "+e.getMessage());
        }
    }

}
