/*
 * Supplies the entity's multimedia description as the information the inherited
 * filename_text_attribute handling works with.
 */
package com.obvivia.processing.options;

import com.obvivia.design.ObviviaEntityFactory;
import com.obvivia.exceptions.ObviviaException;
import com.obvivia.processing.ProcessingOptionData;

public class mm_description_text_attribute extends filename_text_attribute
{
	protected String GetInfo(ProcessingOptionData _data) throws com.obvivia.exceptions.ObviviaException 
	{
        com.obvivia.design.ObviviaEntityFactory vef = new com.obvivia.design.ObviviaEntityFactory(_data.getConnection());
        if ( vef != null )
        {
            // The entity's multimedia details must be populated before getMmDescription can return
            // the description.
            vef.populateMMInfo(_data.getObviviaEntity());
		    return _data.getObviviaEntity().getMmDescription();
        }
	    return null;
	}
}
