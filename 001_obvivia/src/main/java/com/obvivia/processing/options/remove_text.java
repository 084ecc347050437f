package com.obvivia.processing.options;

import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcessingOptionData;

/******************************************************************************
 * This option removes all the text contents when this post processing option is fired in extract_component view. 
 *****************************************************************************/
public class remove_text extends BaseOption
{
	public remove_text()
	{}
	
	/**
	 * Clears the extracted text, so the component is written out with empty content.
	 */
	public void fireProcessingOption(ProcessingOptionData _data) throws ObviviaOptionNotFoundException
	{
		CheckOptionEventSupport("remove_text", "extract_component", _data);
		CheckOptionParameters("remove_text", _data, TEXT);
		
		_data.setText("");
	}

}
