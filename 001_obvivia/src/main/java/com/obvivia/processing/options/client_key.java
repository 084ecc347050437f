package com.obvivia.processing.options;

import com.obvivia.design.ObviviaEntity;
import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcOptInterface;
import com.obvivia.processing.ProcessingOptionData;

/**
 * Set the text of this entity to the client key value.
 * 
 */

//*****************************************************************************
//				PUBLIC CLASSES
//*****************************************************************************

public class client_key extends BaseOption implements ProcOptInterface 
{

    /**
     * Copies the entity's client key into the text.
     */
    public void fireProcessingOption( ProcessingOptionData _data) throws ObviviaOptionNotFoundException
	{
        CheckOptionEventSupport( "client_key", "extract_attribute", _data );
        CheckOptionParameters( "client_key", _data, 9344 );

        ObviviaEntity entity = _data.getObviviaEntity();
		// Only set the text if there is something there to get.
        if ( entity.getClientKey() != null && entity.getClientKey().length() > 0 )
        {
		    _data.setText( _data.getObviviaEntity().getClientKey() );
        }
	}
}
