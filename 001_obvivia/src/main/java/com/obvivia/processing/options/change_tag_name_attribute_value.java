package com.obvivia.processing.options;

import com.obvivia.design.ObviviaEntityAttribute;
import com.obvivia.design.ObviviaParameters;
import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcessingOptionData;

import java.util.Hashtable;

//----------------------------------------------------------------------- 
// Purpose 	To change the name of the tag while extracting from a component
//			during extract. Setable using a value in an entity attribute.
// Type 	Option
// Parameters	attribute name (link id of the entity attribute).
// Events Used 	Wrapper.
//-----------------------------------------------------------------------
public class change_tag_name_attribute_value extends change_tag_name {

	/**
	 * Same renaming as change_tag_name, but the new tag text comes from an entity attribute value
	 * rather than a parameter.
	 */
	public void fireProcessingOption(ProcessingOptionData _data) throws ObviviaOptionNotFoundException {
		CheckOptionEventSupport("change_tag_name_attribute_value", "extract_wrapper", _data);
		CheckOptionParameters("change_tag_name_attribute_value", _data, 131200);
		
		// change the tag name
		
		// parameter 
		ObviviaParameters params = _data.getProcessintOption().getParameters();
		if (params != null) {
			String attrLinkIdString = params.getParameterValueString("attribute name");
			
			if (attrLinkIdString != null && attrLinkIdString.length() > 0) {
				
				
				// get the attribute with this linkId from the entity
				Hashtable hash = _data.getObviviaEntity().getAttributes();							// attributes hashtable
				if (hash != null) {
					// The parameter is parsed into a Double because attribute keys are Doubles; a
					// non-numeric value throws NumberFormatException.
					ObviviaEntityAttribute vea = (ObviviaEntityAttribute)hash.get(new Double(attrLinkIdString)); 
					if (vea != null) {
						
						// this is from the entity tag
						String newTagName = vea.getValue();
						
						// An empty or missing attribute value keeps the existing tag text.
						if (newTagName != null && newTagName.length() > 0) {
							// we did it!
							_data.getWrapperData().setTagText(newTagName);
						}
						
					}
					
				}
			}				
		}		
	}	
}
