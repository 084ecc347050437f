package com.obvivia.processing.options;

import com.obvivia.design.ObviviaAttribute;
import com.obvivia.design.ObviviaParameters;
import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcessingOptionData;

/*
//----------------------------------------------------------------------- 
// Purpose 	To change the name of the attribute while extracting from a component
//			during extract.
// Type 	Option
// Parameters	name.
// Events Used 	Extract Attribute 
//----------------------------------------------------------------------- 
 */
public class change_attribute_name extends BaseOption {
	
	/**
	 * Renames the attribute object itself, so whatever reads it after this option sees the new
	 * name.
	 */
	public void fireProcessingOption(ProcessingOptionData _data) throws ObviviaOptionNotFoundException {
		
		CheckOptionEventSupport(this.getClass().toString(), "extract_attribute", _data);
		CheckOptionParameters(this.getClass().toString(), _data, 8192);
		
		// change the attribute name
		ObviviaAttribute va = _data.getObviviaAttribute();	// attribute
		ObviviaParameters params = _data.getProcessintOption().getParameters();
		
		if (params != null) {
			String newName = params.getParameterValueString("name");
			
			// A missing or empty name leaves the attribute name unchanged.
			if (newName != null && newName.length() > 0) {
				// Name's good, go!
				va.setName(newName);
			}
			
		}
		
	}
	
} // end change_attribute_name
