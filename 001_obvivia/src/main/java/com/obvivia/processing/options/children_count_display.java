/*
 * Appends " (n)" to the entity's display text, where n is the number of entities with the
 * descendant_component rule relation below the entity. A primary entity, one whose id equals its
 * primary entity id, uses a flat query on primary_entity_id. Any other entity walks its subtree
 * with an Oracle START WITH / CONNECT BY query. The count is read from theCount and stays 0 when
 * no row comes back.
 */
package com.obvivia.processing.options;

import com.obvivia.design.ObviviaEntity;
import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcessingOptionData;
import com.obvivia.utilities.utilities;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

//*****************************************************************************
//				PUBLIC CLASSES
//*****************************************************************************

public class children_count_display extends BaseOption
{
    /**
	 * @param _data
	 * @throws com.obvivia.exceptions.ObviviaOptionNotFoundException
	 */
	public void fireProcessingOption(ProcessingOptionData _data) throws ObviviaOptionNotFoundException
	{
        CheckOptionEventSupport( "children_count_display", "navigator_display", _data );
        CheckOptionParameters( "children_count_display", _data, 1160 );

        String descendantRRIdString = _data.getProcessintOption().getParameters().getParameterValueString( "descendant_component" );

        ObviviaEntity entity = _data.getObviviaEntity();
        String       selectSQL = null;
        // The ids are compared as doubles, so a primary entity is one whose own id is its primary
        // entity id.
        boolean      isPrimary = entity.getId().doubleValue() == entity.getPrimaryEntityId().doubleValue();

        if ( isPrimary )
        {
            // primary entity: count its descendants through primary_entity_id instead of the hierarchical connect
            selectSQL = new StringBuffer( "SELECT count(entity_id) as theCount FROM prod_entity " +
                            "WHERE primary_entity_id = ?" ).append(
                            " AND rule_relation_id = ?" ).append(
                            " AND parent_entity_id IS NOT NULL " ).toString();
        }
        else
        {
            // start with the parent and count the occurances of the requested rule relation id that connect to the parent
            selectSQL = new String("SELECT count(entity_id) as theCount FROM prod_entity " +
                    "WHERE rule_relation_id = ?" +
                    " START WITH entity_id = ?" +
                    " CONNECT BY PRIOR entity_id = parent_entity_id ");
    	}                            

        double count = 0;
		try
		{
			//get the descendant count from db
			PreparedStatement select = _data.getConnection().prepareStatement( selectSQL );
			// The two statements take their placeholders in opposite order, so the bindings must
			// be swapped to match.
			if ( isPrimary )
			{
				select.setObject( 1, entity.getId() );
				select.setString( 2, descendantRRIdString );
			}
			else
			{
				select.setString( 1, descendantRRIdString );
				select.setObject( 2, entity.getId() );
			}


            if ( select.execute() )
			{
				ResultSet results = select.getResultSet();

				if ( results.next() )
				{
					count = results.getDouble( "theCount" );
				}

				results.close();
			}

			select.close();
		}
		catch( Exception ex )
		{
			// Any query failure stops the option before the text is changed.
			throw new ObviviaOptionNotFoundException( "Error in child_text_display : " + ex.getMessage() );
		}

		String text = _data.getText();

        // The double count is turned into integer form before it is appended in parentheses after
        // the current text.
        text = text + " (" + utilities.toIntegerString( new Double( count ) ) + ")";

        _data.setText( text );
    }
}
