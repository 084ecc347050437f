/*
 * For extract_attribute, reads the current entity's text data through an ObviviaEntityFactory
 * built on the option's connection, and puts it in the option's text. A null or empty result
 * leaves the existing text as it was.
 */
package com.obvivia.processing.options;

import com.obvivia.design.ObviviaEntityFactory;
import com.obvivia.exceptions.ObviviaException;
import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcessingOptionData;

public class text_to_attribute extends BaseOption
{ 
	public void fireProcessingOption(ProcessingOptionData _data)
		throws ObviviaOptionNotFoundException
	{
		 //check supported events
		CheckOptionEventSupport("text_to_attribute", "extract_attribute", _data);
		//check for params
		CheckOptionParameters("text_to_attribute", _data, 1152);

		ObviviaEntityFactory vef = new ObviviaEntityFactory(_data.getConnection());
		if(vef != null)
		{
			try
			{
				String text = vef.getTextData(_data.getObviviaEntity());
				if (text != null && text.length() > 0)
				{
					_data.setText(text);
				}
			}
			catch (ObviviaException ex)
			{
				// A read failure is only sent to debugOut and is not rethrown, so the option ends
				// quietly with the text unchanged.
				_data.getDataService().debugOut(ex);
			}
		}
	}
}
