package com.obvivia.processing.options;

import com.obvivia.design.ObviviaComponent;
import com.obvivia.design.ObviviaEditView;
import com.obvivia.design.ObviviaElement;
import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcOptInterface;
import com.obvivia.processing.ProcessingOptionData;

// ----------------------------------------------------------------------- 
// Purpose:
//   Align the imported component with the language component matching the value of the scanned attribute
//
// Events Used:
// 	 Load Attribute
// ----------------------------------------------------------------------- 

public class change_language_component extends BaseOption  implements ProcOptInterface  {		
	/**
	 * Points the loaded element at the wrapper tag of the language component whose code equals the
	 * scanned attribute value.
	 */
	public void fireProcessingOption(ProcessingOptionData _data) throws ObviviaOptionNotFoundException {

		CheckOptionEventSupport("change_language_component", "load_attribute", _data);
		CheckOptionParameters("change_language_component", _data, 19);
	
// ----------------------------------------------------------------------- 
// Get the value of the scanned attribute
// ----------------------------------------------------------------------- 
		String language = _data.getAttribute().getValue();
		// A null value, and each failed lookup below, leaves the element unchanged.
		if ( language != null ) {
// ----------------------------------------------------------------------- 
// Get the Edit View for the loaded component
// ----------------------------------------------------------------------- 
			ObviviaEditView editView = _data.getLoadView().getEditView();		
			if ( editView != null ) {    
// ----------------------------------------------------------------------- 
// Find the language component in the edit view which matches the language code
// ----------------------------------------------------------------------- 
				ObviviaComponent component = editView.findLanguageComponent(language);		
				if ( component != null ) { 
// ----------------------------------------------------------------------- 
// Find the laguage component element in the load view
// ----------------------------------------------------------------------- 
					ObviviaElement obviviaElement = _data.getLoadView().find(component);		
					if ( obviviaElement != null ) { 
// ----------------------------------------------------------------------- 
// Set the newTagName to the wrapper tag and set the rematch attribute
// ----------------------------------------------------------------------- 
						String originalName = _data.getElement().getName();
						// originalName is read before the rename so the old tag can be recorded
						// below.
						_data.getElement().setName(obviviaElement.getWrapper().getTag()); 
						// Same obvivia.ruleRelationId and obvivia.original.tagname attributes that
						// change_load_component writes, plus a rematch flag.
						_data.getElement().setAttribute("obvivia.rematch","y");
						_data.getElement().setAttribute("obvivia.ruleRelationId",component.getRuleRelationId().toString());
						_data.getElement().setAttribute("obvivia.original.tagname",originalName);
					}
				}
			}
		}
	}
} // end of change_language_component
