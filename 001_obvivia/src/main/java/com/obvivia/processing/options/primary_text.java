/*
 * During component extraction, replaces the option data's text with the text of the entity's
 * primary entity. If the entity has no primary entity id, or the lookup returns null, the text is
 * left unchanged. Any exception from the lookup is only written to debug output, so extraction
 * goes on.
 */
package com.obvivia.processing.options;

import com.obvivia.design.ObviviaEntity;
import com.obvivia.design.ObviviaEntityFactory;
import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcessingOptionData;

public class primary_text extends BaseOption
{
  public primary_text() 
  {
  }
  
  
  public void fireProcessingOption(ProcessingOptionData _data) throws ObviviaOptionNotFoundException 
  {
    final String OPTION_NAME = "primary_text";
    CheckOptionEventSupport(OPTION_NAME,"extract_component",_data);
    CheckOptionParameters(OPTION_NAME,_data,(1164));
  
	  Double primaryEntityId = _data.getObviviaEntity().getPrimaryEntityId();
	  if (primaryEntityId != null)
	  {
		  ObviviaEntityFactory vef = new ObviviaEntityFactory(_data.getConnection()); 
		  if (vef != null)
		  {
			try
			{
				ObviviaEntity primary = vef.getEntityFromId(primaryEntityId);
				if (primary != null)
				{
					String text = vef.getTextData(primary);
					// A null result from getTextData is still passed to setText.
					_data.setText(text);
				}
			}
			catch(Exception ex)
			{
				_data.getDataService().debugOut(new StringBuffer("Error calling parent_text processing option: ").append(ex.getMessage()).toString() );
			}
		  }
	  }
  }
}
