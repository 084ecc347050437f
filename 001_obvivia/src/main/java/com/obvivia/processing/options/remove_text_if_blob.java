package com.obvivia.processing.options;

import com.obvivia.design.ObviviaEntityFactory;
import com.obvivia.design.ObviviaRawMaterial;
import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcessingOptionData;

/******************************************************************************
 * If the item that is being loaded has an image it is probably coming from a Word or PDF doc
 * We will get a lot of crap and whitespace. Might as well throw away the text and just keep the 
 * image.
 *  
 * This option removes all the text contents when this post processing option is fired in extract_component view. 
 *****************************************************************************/
public class remove_text_if_blob extends BaseOption
{
	public remove_text_if_blob()
	{}
	
	/**
	 * Clears the text only when the entity's raw material has a stored blob. Otherwise the text is
	 * kept.
	 */
	public void fireProcessingOption(ProcessingOptionData _data) throws ObviviaOptionNotFoundException
	{
		CheckOptionEventSupport(this.getClass().getName(), "extract_component", _data);
		CheckOptionParameters(this.getClass().getName(), _data, 1160);
		
		try
		{
			ObviviaEntityFactory vef = new ObviviaEntityFactory( _data.getConnection() );
			if ( vef != null )
			{
				// populate mm info on the entity so we can check the raw id
				vef.populateMMInfo( _data.getObviviaEntity() );
				Double rawId = _data.getObviviaEntity().getRawID();
				if ( rawId != null )
				{
					if ( ObviviaRawMaterial.blobExists( _data.getConnection(), rawId ) )
						_data.setText("");					
				}
			}
		}
		catch (Exception ex)
		{
			// Any failure, including a database error, is rethrown as a
			// ObviviaOptionNotFoundException with the class name added.
			throw new ObviviaOptionNotFoundException("Error in " + this.getClass().getName() + ": " + ex.getMessage() );
		}
	}

}
