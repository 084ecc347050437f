package com.obvivia.processing.options;

import com.obvivia.design.ObviviaParameter;
import com.obvivia.design.ObviviaParameters;
import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcOptInterface;
import com.obvivia.processing.ProcessingOptionData;

import java.util.Vector;

//----------------------------------------------------------------------- 
// Purpose 	To change the name of the tag while extracting from a component
//			during extract.
// Type 	Option
// Parameters	the new tag name (first parameter).
// Events Used 	Wrapper.
//-----------------------------------------------------------------------
public class change_tag_name extends BaseOption  implements ProcOptInterface {
	
	/**
	 * Sets the wrapper tag text from the first configured parameter; a missing or empty value
	 * leaves the tag unchanged.
	 */
	public void fireProcessingOption(ProcessingOptionData _data) throws ObviviaOptionNotFoundException {
		
		CheckOptionEventSupport("change_tag_name", "extract_wrapper", _data);
		CheckOptionParameters("change_tag_name", _data, WRAPPER);
		
		// change the tag name
		
		// parameter 0
		ObviviaParameters params = _data.getProcessintOption().getParameters();
		if (params != null) {
			Vector victor = params.getParameters();
			if (victor != null) { 
				// Only position 0 is read and the parameter's name is ignored, so the order in
				// which parameters are configured matters.
				ObviviaParameter param = (ObviviaParameter)victor.get(0);	// is there a parameter?
				if (param != null) {
					String newTagName = param.getValue();						// is there value?
					if (newTagName != null && newTagName.length() > 0) {
						_data.getWrapperData().setTagText(newTagName);
					}
				}
			}
		}
		
	}
	
}
